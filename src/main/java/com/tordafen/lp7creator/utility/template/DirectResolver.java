/*
 * Supplies a value on demand, and Template.render() calls it on each bound tag.
 */
package com.tordafen.lp7creator.utility.template;

public interface DirectResolver {

    public Object resolveObject();

}
