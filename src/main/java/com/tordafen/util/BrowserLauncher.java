/*
 * Picks the platform's opener command from the os.name system property and starts it with the URL,
 * without waiting for or checking the process.
 */
package com.tordafen.util;

import java.io.IOException;

/** Opens URLs in the desktop's browser by running the platform's opener. */
public class BrowserLauncher
{
    public static void openURL(String url) throws IOException
    {
        // A missing property becomes the empty string, which falls through to xdg-open.
        String os = System.getProperty("os.name", "").toLowerCase();
        String[] command;
        if (os.startsWith("windows"))
        {
            command = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
        }
        else if (os.startsWith("mac"))
        {
            command = new String[] {"open", url};
        }
        else
        {
            command = new String[] {"xdg-open", url};
        }
        Runtime.getRuntime().exec(command);
    }
}
