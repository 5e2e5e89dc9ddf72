package com.tordafen.xlp7;

/**
 * Names of the cryptographic algorithms of the LP7 documents.
 */
public class LP7Crypto
{
    /** SHA-256 message digest, as the JCE names it. */
    public static final String DIGEST_SHA256 = "SHA-256";
}
