package com.tordafen.stub;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * Stand-in for the applet host (a browser's Java plug-in, or appletviewer), which Java 17 lacks.
 * Usage: AppletHost applet.class.Name name=value... ; the pairs are the applet's parameters.
 * It shows the applet in a window, calls init() and start(), and stop() and destroy() when the window closes.
 */
public class AppletHost implements AppletStub
{
    private Hashtable parameters = new Hashtable();
    private boolean active = false;

    public static void main(String[] args) throws Exception
    {
        final AppletHost host = new AppletHost();
        for (int i = 1; i < args.length; i++)
        {
            int equals = args[i].indexOf('=');
            if (equals > 0)
            {
                host.parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
            }
        }
        final Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        applet.setStub(host);
        final JFrame frame = new JFrame(args[0]);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                host.active = false;
                applet.stop();
                applet.destroy();
                frame.dispose();
                System.exit(0);
            }
        });
        frame.getContentPane().add(applet);
        frame.setSize(320, 100);
        applet.init();
        applet.start();
        host.active = true;
        frame.setVisible(true);
    }

    public boolean isActive()
    {
        return active;
    }

    public URL getDocumentBase()
    {
        return null;
    }

    public URL getCodeBase()
    {
        return null;
    }

    public String getParameter(String name)
    {
        return (String) parameters.get(name);
    }

    public AppletContext getAppletContext()
    {
        return null;
    }

    public void appletResize(int width, int height)
    {
    }
}
