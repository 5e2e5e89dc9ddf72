package com.tordafen.xlp7;

/**
 * Names of the cryptographic algorithms of the LP7 documents.
 */
public class LP7Crypto
{
    /** SHA-1 message digest, as the JCE names it. */
    public static final String DIGEST_SHA1 = "SHA-1";
}
