/*
 * Stand-in for the Java 8 plug-in's applet class loader (sun.applet.AppletClassLoader),
 * which Java 17 no longer has: a URLClassLoader and nothing more.
 */
package sun.applet;

import java.net.URL;
import java.net.URLClassLoader;

public class AppletClassLoader extends URLClassLoader
{
    public AppletClassLoader(URL[] urls)
    {
        super(urls);
    }
}
