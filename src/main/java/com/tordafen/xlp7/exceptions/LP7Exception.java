package com.tordafen.xlp7.exceptions;

/**
 * Thrown when an XLP7 document cannot be read.
 */
public class LP7Exception extends Exception
{
    public LP7Exception(String message)
    {
        super(message);
    }

    /**
     * Keeps the parser or decoding failure as the cause.
     */
    public LP7Exception(String message, Throwable cause)
    {
        super(message, cause);
    }
}
