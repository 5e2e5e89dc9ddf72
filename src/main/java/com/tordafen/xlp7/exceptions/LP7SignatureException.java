package com.tordafen.xlp7.exceptions;

/**
 * Thrown when a signature of an XLP7 document is missing a part or does not verify.
 */
public class LP7SignatureException extends LP7Exception
{
    public LP7SignatureException(String message)
    {
        super(message);
    }

    public LP7SignatureException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
