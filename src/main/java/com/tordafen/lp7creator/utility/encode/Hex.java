package com.tordafen.lp7creator.utility.encode;

/**
 * Hexadecimal encoding of bytes.
 */
public final class Hex
{
    /** Returns the bytes as a lower-case hexadecimal string, two characters a byte. */
    public static String toHex(byte[] bytes)
    {
        return new String(org.bouncycastle.util.encoders.Hex.encode(bytes));
    }
}
