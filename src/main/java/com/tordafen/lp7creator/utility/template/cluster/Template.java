/*
 * Holds parsed template items, with texts at even indices and tags at odd ones, and renders them
 * into one reusable buffer. bind() replaces each tag in place, in the array given to the
 * constructor, with the resolver's result. render() then needs those results to be DirectResolver
 * objects, while render(RenderResolver) hands each tag slot to the caller's resolver.
 */
package com.tordafen.lp7creator.utility.template.cluster;

import com.tordafen.lp7creator.utility.template.BindResolver;
import com.tordafen.lp7creator.utility.template.DirectResolver;
import com.tordafen.lp7creator.utility.template.RenderResolver;

public final class Template {

    private final Object texts[];
    private final StringBuffer buffer;

    public Template(final Object texts[]) {
        this.texts = texts;
        this.buffer = new StringBuffer();
    }

    public final Template bind(final BindResolver binder) {
        final int size = texts.length;
        int index = 0;
        boolean textItem = false;
        for( ; index < size; ) {
            // The toggle is true on even indices, so only odd indices reach the resolver.
            if( textItem = !textItem ) {
                ++index;
                continue;
            }
            texts[index] = binder.resolveTag((String) texts[index++]);
        }
        return this;
    }

    public final StringBuffer render() {
        final int size = texts.length;
        int index = 0;
        boolean textItem = false;
        // Each render clears and returns the same StringBuffer, so a result held from an earlier
        // call is overwritten.
        buffer.setLength(0);
        for( ; index < size; ) {
            if( textItem = !textItem ) {
                buffer.append(String.valueOf(texts[index++]));
                continue;
            }
            // Fails with ClassCastException unless bind() first stored a DirectResolver in this
            // slot.
            buffer.append
                (String.valueOf(((DirectResolver)texts[index++]).resolveObject()));
        }
        return buffer;
    }

    public final StringBuffer render(final RenderResolver resolver) {
        final int size = texts.length;
        int index = 0;
        boolean textItem = false;
        buffer.setLength(0);
        for( ; index < size; ) {
            if( textItem = !textItem ) {
                buffer.append(String.valueOf(texts[index++]));
                continue;
            }
            buffer.append
                (String.valueOf(resolver.resolveObject(texts[index++])));
        }
        return buffer;
    }
}
