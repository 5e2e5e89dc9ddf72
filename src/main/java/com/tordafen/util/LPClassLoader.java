/*
 * Picks the class loader for resource lookups. Under an applet loader, it builds a fresh
 * URLClassLoader over the applet's URLs minus the last one; otherwise it returns the loader of
 * this class.
 */
package com.tordafen.util;

import java.net.URL;
import java.net.URLClassLoader;

import sun.applet.AppletClassLoader;

//Applet class loader wrapper
public class LPClassLoader 
{
    public ClassLoader getClassLoader()
    {
        ClassLoader cl = this.getClass().getClassLoader();
        if (cl instanceof AppletClassLoader) 
        {
            // Drop the last URL, the applet's code base
            URL[] allURLs = ((AppletClassLoader)cl).getURLs();
            // Needs at least one URL, or the array size is negative.
            URL[] urls  = new URL[allURLs.length -1];
            System.arraycopy(allURLs, 0, urls, 0, allURLs.length-1);
            return URLClassLoader.newInstance(urls);
        }
        else
        {
            return cl;
        }
    }
}
