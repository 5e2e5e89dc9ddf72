/*
 * Contract for turning a tag name from a parsed template into a bound object.
 */
package com.tordafen.lp7creator.utility.template;

public interface BindResolver {

    public static final String RCSVersion =
        "$RCSfile: BindResolver.java,v $  $Revision: 1.3 $";

    public Object resolveTag(String tag);
}
