package com.tordafen.lp7creator.utility.encode;

/**
 * Hexadecimal encoding of bytes.
 */
public final class Hex
{
    private static final char[] ALPHABET = "0123456789abcdef".toCharArray();

    /** Returns the bytes as a lower-case hexadecimal string, two characters a byte. */
    public static String toHex(byte[] bytes)
    {
        StringBuffer buffer = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
        {
            buffer.append(ALPHABET[(bytes[i] >> 4) & 0x0F]);
            buffer.append(ALPHABET[bytes[i] & 0x0F]);
        }
        return buffer.toString();
    }
}
