/*
 * Maps a tag slot, whether a raw name or a bound object, to rendered output.
 */
package com.tordafen.lp7creator.utility.template;

public interface RenderResolver {

    public Object resolveObject(Object tagObj);
}
