package com.tordafen.xlp7.signature;

/**
 * A node of the signature tree of an XLP7 document.
 */
public interface LP7SignatureNode
{
}
