package com.tordafen.applet.lp7viewer;

import com.tordafen.applet.util.sigtree.lp7.LP7SignatureTreeFrame;
import com.tordafen.lp7.LP7Document;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.SwingUtilities;

/**
 * Opens the signature tree of the .lp7 file named on the command line, with
 * signature selection on, and prints the index of the signature picked with
 * the context menu's select item when the frame is closed.
 */
public class LP7SignatureTreeExample
{
    public static void main(final String[] args) throws Exception
    {
        InputStream in = new FileInputStream(args[0]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer))
        {
            bytes.write(buffer, 0, n);
        }
        in.close();
        final LP7Document document = new LP7Document(bytes.toByteArray());

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                final LP7SignatureTreeFrame frame = new LP7SignatureTreeFrame(
                        null, "LP7 signature tree", new LP7ViewerApplication(),
                        document, args[0], true, null);
                frame.addWindowListener(new WindowAdapter()
                {
                    public void windowClosed(WindowEvent e)
                    {
                        System.out.println("Signature index to be signed: "
                                + frame.getSignatureIndexToBeSigned());
                        System.exit(0);
                    }
                });
                frame.setSize(700, 500);
                frame.setVisible(true);
            }
        });
    }
}
