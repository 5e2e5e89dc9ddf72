/*
 * Turns template source text into a Template whose items alternate plain text and tag names. The
 * source is given as characters or read whole from a stream. The stream form first reads
 * everything into one string and then runs the same character scan, which tracks whether it is
 * inside a tag.
 */
package com.tordafen.lp7creator.utility.template;

import com.tordafen.lp7creator.utility.template.cluster.Template;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public final class TemplateFactory {
    private static boolean validTagCharacter(char chr) {
        return Character.isLetterOrDigit(chr) || '.' == chr || '@' == chr;
    }

    // Splits the input into alternating plain texts and '$'-prefixed tags.
    public static Template parse(final CharSequence chars) {
        final int size = chars.length();
        final List texts = new ArrayList();
        final StringBuffer buffer = new StringBuffer();
        int index = 0;
        boolean inTag = false;
        for( ; index < size; ) {
            final int code = chars.charAt(index++);
            // Inside a tag, only letters, digits, '.' and '@' continue it; for example, "Hi
            // $name!" yields ["Hi ", "name", "!"].
            if( '$' != code && (!inTag || validTagCharacter((char) code)) ) {
                buffer.append((char) code);
                continue;
            }
            // An opening '$' ends the current text item and is itself dropped.
            if( inTag = !inTag ) {
                texts.add(buffer.toString());
                buffer.setLength(0);
                continue;
            }
            // Any other break ends the tag, and that character, even a '$', starts the next text
            // item instead of opening a tag.
            texts.add(buffer.toString());
            buffer.setLength(0);
            buffer.append((char) code);
        }
        // The last buffer is added either way, so the array ends with a tag when the input ends
        // inside one.
        if( inTag = !inTag ) {
            texts.add(buffer.toString());
        } else {
            texts.add(buffer.toString());
        }
        final Object[] items = texts.toArray();
        return (new Template(items));
    }

    public static Template parse(final InputStream stream)
        throws IOException {
        return (parse(fill(new InputStreamReader(stream))));
    }

    private static String fill(final Reader reader)
        throws IOException {
        final char data[] = new char[1024];
        final StringBuffer buffer =
            new StringBuffer();
        for( int size;
             -1 != (size = reader.read(data, 0, 1024)); ) {
            buffer.append(data, 0, size);
        }
        return (buffer.toString());
    }
}
