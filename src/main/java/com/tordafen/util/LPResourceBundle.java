/*
 * Loads resource bundles for the default locale through the loader that LPClassLoader chooses
 * once, when this class initializes.
 */
package com.tordafen.util;

import java.util.Locale;
import java.util.ResourceBundle;

public abstract class LPResourceBundle extends ResourceBundle {

    public static ClassLoader classLoader = null;

    static 
    {
        LPClassLoader lpcl = new LPClassLoader();
        classLoader = lpcl.getClassLoader();
    }

    public static ResourceBundle getLPBundle(String basename)
    {
        // Reads the public field on each call, so reassigning it changes later lookups.
        return getBundle(basename,Locale.getDefault(),classLoader);
    }


}
