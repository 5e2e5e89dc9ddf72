/*
 * Combines both tag contracts so that one object can both bind and render.
 */
package com.tordafen.lp7creator.utility.template;

public interface Resolver extends BindResolver, RenderResolver {
}
