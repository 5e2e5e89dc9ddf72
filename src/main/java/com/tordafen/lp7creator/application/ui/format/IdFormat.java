/*
 * Turns an identifier held as a char array, byte array or BigInteger into text wrapped in braces,
 * with dashes between fixed-size groups. The public format picks a private overload by runtime
 * type, and the BigInteger path reuses the byte-array path through the number's two's-complement
 * bytes.
 */
package com.tordafen.lp7creator.application.ui.format;

import java.math.BigInteger;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public final class IdFormat extends Format  {

    public final StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
    	if(object instanceof char[]) return format((char[])object, buffer, position);
    	if(object instanceof byte[]) return format((byte[])object, buffer, position);
    	if(object instanceof BigInteger) return format((BigInteger)object, buffer, position);

    	// A null argument also reaches this point, because instanceof is false for null.
    	throw new IllegalArgumentException("Cannot format given Object as an Id");
    }

    private static StringBuffer format(char[] object, StringBuffer buffer, FieldPosition position) {
		buffer.append('{');
		for(int f=0; f < object.length; f++) {
			if(0 != f) {
				// A dash goes before every sixth character, so ABCDEFGHIJKL gives {ABCDEF-GHIJKL}
				// and an empty array gives {}.
				if(0 == f % 6) buffer.append('-');
			}
			buffer.append(object[f]);
		}
		buffer.append('}');
		return buffer;
    }

    private StringBuffer format(byte[] object, StringBuffer buffer, FieldPosition position) {
    	buffer.append('{');
		for(int f=0; f < object.length; f++) {
			if(0 != f) {
				// Each group holds three bytes, which is six hex digits, so bytes 01 02 03 04 give
				// {010203-04}.
				if(0 == f % 3) buffer.append('-');
			}
			toHex(buffer, object[f]);
		}
		buffer.append('}');
    	return buffer;
    }

    private StringBuffer format(BigInteger object, StringBuffer buffer, FieldPosition position) {
		// toByteArray can add a leading zero sign byte, so 255 becomes {00FF}.
		return format(object.toByteArray(), buffer, position);
    }

    private static final char[] ALPHABET = "0123456789ABCDEF".toCharArray();

    private void toHex(StringBuffer buffer, byte  encoded) {
		// The mask removes sign extension after the shift: byte 0xAB (-85) shifted right by 4 is
		// -6, masked gives 10, so the output is A then B.
		buffer.append(  ALPHABET[(encoded >> 4) & 0x0F] )
    		.append(ALPHABET[ encoded       & 0x0F] );
    }

    public Object parseObject(String source, ParsePosition status) {
        return null;
    }
}
