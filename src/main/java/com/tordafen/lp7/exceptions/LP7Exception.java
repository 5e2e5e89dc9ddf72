package com.tordafen.lp7.exceptions;

/**
 * Raised when an LP7 document cannot be read.
 */
public class LP7Exception extends Exception
{
    public LP7Exception(String message)
    {
        super(message);
    }

    public LP7Exception(String message, Throwable cause)
    {
        super(message, cause);
    }
}
