/*
 * Drives the LP7Viewer applet end to end: a local HTTP server, started once for the class, serves
 * byte arrays from the shared documents table and stores each request's Cookie header in a static
 * field, while a handler on the viewer's logger copies every message into a shared buffer. load
 * resets the cookie and the buffer before calling init, so each check sees only what its own load
 * produced. The helpers click, showing, button and popup drive or poll Swing from the test thread
 * while the event thread runs the viewer, and opened polls the file that the xdg-open on PATH
 * appends to. The temp directory and home point at a fresh directory for the whole class and are
 * restored afterwards.
 */
package com.tordafen.applet.lp7viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordafen.applet.util.sigtree.xlp7.XLP7SignatureTreeFrame;
import com.tordafen.certviewer.LPCertViewer;
import com.tordafen.lp7creator.application.ui.original.model.LP7SignatureDecorator;
import com.tordafen.test.TestPki;
import com.tordafen.test.TestPki.Party;
import com.tordafen.xlp7.XLP7Writer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.bouncycastle.util.encoders.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * LP7Viewer as its host runs it, on documents served by a local HTTP server. Needs a display (xvfb-run)
 * and src/test/bin first on PATH: its xdg-open records what the browser was asked to open.
 */
public class LP7ViewerTest
{
    /**
     * Button labels are compared against this bundle, so the checks do not depend on the language
     * the viewer runs in.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.tordafen.applet.lp7viewer.Internationalization");
    /**
     * XDG_OPEN_LOG overrides the default path, and the xdg-open stub must write to the same file
     * for opened to see its lines.
     */
    private static final File OPENED = new File(System.getenv("XDG_OPEN_LOG") != null ? System.getenv("XDG_OPEN_LOG") : "/tmp/xdg-open.log");
    /**
     * Keys are request paths and values are response bytes; tests add a document before loading
     * it, and any path not found here gets a 404.
     */
    private static Hashtable documents = new Hashtable();
    /**
     * cookie holds the Cookie header of the latest request, or null when none was sent; tmpdir and
     * home keep the original system properties so stop can restore them.
     */
    private static String cookie, tmpdir, home;
    /**
     * working is the .tordafen directory under the temporary home, where the tests expect the
     * viewer to write the files it opens and exports.
     */
    private static File tmp, working;
    private static HttpServer server;
    /**
     * Filled by the logger handler from whatever thread logs; load empties it before each init.
     */
    private static StringBuffer log = new StringBuffer();
    /**
     * Set on the event thread when a clicked action returns; volatile so that the polling test
     * thread sees the change.
     */
    private static volatile boolean clicked;
    private static Logger logger;

    /**
     * Redirects tmpdir and home before any viewer runs, so the viewer writes under the fresh
     * directory; then it registers the two fixed documents and starts the server.
     */
    @BeforeClass
    public static void serve() throws Exception
    {
        tmpdir = System.getProperty("java.io.tmpdir");
        home = System.getProperty("user.home");
        tmp = Files.createTempDirectory("lp7viewer").toFile();
        working = new File(tmp, ".tordafen");
        System.setProperty("java.io.tmpdir", tmp.getPath());
        System.setProperty("user.home", tmp.getPath());
        // sample.xlp7 must be on the test classpath; if it is missing, in is null and every test
        // in the class fails here.
        InputStream in = LP7ViewerTest.class.getResourceAsStream("/sample.xlp7");
        documents.put("/sample.xlp7", in.readAllBytes());
        XLP7Writer altered = XLP7Writer.sample();
        // Replacing the enveloped content's Base64 text while keeping the signatures breaks the
        // signed data, so loading this document must fail verification, as
        // loadingFailuresLogAndShowNoButton expects.
        altered.content.setTextContent(new String(Base64.encode("Bye".getBytes())));
        documents.put("/altered.xlp7", altered.bytes());
        // Port 0 lets the system pick a free port, which load reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                // Overwritten on every request, so after load it reflects the viewer's document
                // fetch.
                cookie = exchange.getRequestHeaders().getFirst("Cookie");
                byte[] body = (byte[]) documents.get(exchange.getRequestURI().getPath());
                // A length of -1 tells HttpServer that there is no body, which suits the 404; for
                // a 200 the exact length is sent before the body is written.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null)
                    exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        logger = Logger.getLogger(LP7Viewer.class.getName()); // held here: a logger nobody holds may be collected with its handler
        logger.addHandler(new Handler()
        {
            // Only the raw message is kept, without formatting, so tests search for the literal
            // text that the viewer logs.
            public void publish(LogRecord record) { log.append(record.getMessage()).append('\n'); }
            public void flush() {}
            public void close() {}
        });
    }

    @AfterClass
    public static void stop()
    {
        // The temporary directory is left on disk; only the two system properties are put back.
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
        System.setProperty("user.home", home);
    }

    /** Loads the viewer as its host does: parameters are name, value pairs; "url" names a served document. */
    private static LP7Viewer load(String[] parameters)
    {
        final Hashtable values = new Hashtable();
        // Names and values are read in pairs, so the array must have an even length or
        // parameters[i + 1] goes out of bounds.
        for (int i = 0; i < parameters.length; i += 2)
            values.put(parameters[i].equals("url") ? "url_get_lp7document" : parameters[i],
                       parameters[i].equals("url") ? "http://127.0.0.1:" + server.getAddress().getPort() + parameters[i + 1] : parameters[i + 1]);
        LP7Viewer viewer = new LP7Viewer();
        viewer.setStub(new AppletStub()
        {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            // Any name not given returns null, which is how the empty case in
            // loadingFailuresLogAndShowNoButton reaches the viewer without a document URL.
            public String getParameter(String name) { return (String) values.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) {}
        });
        // Cleared before init, so a null cookie afterwards means this load sent no cookie, rather
        // than a value left from an earlier test.
        cookie = null;
        log.setLength(0);
        // Tests read the buttons, the cookie and the log as soon as this returns, so they depend
        // on init fetching and verifying the document before it returns.
        viewer.init();
        return viewer;
    }

    /** Clicks the button on the event thread; returns the message of the error dialog it showed (closed here), or null. */
    static String click(final AbstractButton button) throws Exception
    {
        clicked = false;
        // invokeLater keeps the test thread free to find and close a modal dialog; such a dialog
        // would keep doClick from returning until it is closed.
        SwingUtilities.invokeLater(new Runnable() { public void run() { button.doClick(0); clicked = true; } });
        // Up to 600 polls of 50 ms, about 30 seconds, waiting for the action to end or for a
        // dialog to appear.
        for (int n = 0; n < 600 && !clicked; n++)
        {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++)
                if (windows[i] instanceof JDialog && windows[i].isShowing())
                {
                    final Window dialog = windows[i];
                    // Expects a JOptionPane whose message is an Object array with the text first;
                    // a dialog of any other shape throws a ClassCastException here.
                    Object message = ((JOptionPane) ((JDialog) dialog).getContentPane()).getMessage();
                    // Disposing the dialog lets the blocked doClick return on the event thread.
                    SwingUtilities.invokeAndWait(new Runnable() { public void run() { dialog.dispose(); } });
                    // This empty task runs only after the event thread has handled the dispose, so
                    // the dialog is gone before click returns.
                    SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
                    return (String) ((Object[]) message)[0];
                }
            Thread.sleep(50);
        }
        // Reached only when no dialog appeared, and fails if the 30 seconds passed without the
        // action returning.
        assertTrue("the click ended", clicked);
        return null;
    }

    /** The showing window of that class, once there is one. */
    static Window showing(Class type) throws Exception
    {
        // Polls for about 30 seconds and then returns null instead of failing, so a caller that
        // casts the result and uses it fails there.
        for (int n = 0; n < 600; n++)
        {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++)
                if (type.isInstance(windows[i]) && windows[i].isShowing())
                    return windows[i];
            Thread.sleep(50);
        }
        return null;
    }

    /** The button showing text in container, or null. */
    static AbstractButton button(Container container, String text)
    {
        for (int i = 0; i < container.getComponentCount(); i++)
        {
            Component component = container.getComponent(i);
            // The search is depth first in component order and the first match wins; text must not
            // be null.
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))
                return (AbstractButton) component;
            AbstractButton found = component instanceof Container ? button((Container) component, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** Right-clicks the row of the tree, as its user opens the context menu; returns the popup menu it shows. */
    static JPopupMenu popup(final JTree tree, final int row) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // getRowBounds returns null for a row that is not visible, which would throw on
                // the next line.
                Rectangle bounds = tree.getRowBounds(row);
                // A release of button 3 with popupTrigger set, 2 pixels inside the row, is the
                // event the tree's context-menu handling gets here; it is built and sent on the
                // event thread.
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, bounds.x + 2, bounds.y + 2, 1, true, MouseEvent.BUTTON3));
            }
        });
        // Depends on the popup being shown during dispatch, so that its menu path is already
        // selected when invokeAndWait returns; the first element of that path is the popup itself.
        return (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
    }

    /** The URLs xdg-open was asked to open, once there are count of them. */
    private static List opened(int count) throws Exception
    {
        // Waits up to 100 times 50 ms, about 5 seconds, for the file to exist and hold enough
        // lines, because the stub writes it from a separate process.
        for (int i = 0; i < 100 && (!OPENED.exists() || Files.readAllLines(OPENED.toPath()).size() < count); i++)
            Thread.sleep(50);
        List lines = Files.readAllLines(OPENED.toPath());
        // The count must match exactly, so any extra opened URL also fails the test.
        assertEquals(count, lines.size());
        return lines;
    }

    @Test
    public void buttonsPerParameterAndCookie() throws Exception
    {
        // Both action flags are set, one as "TRUE", so the viewer ignores their case; it also gets
        // a session id, a content button width and colours as decimal RGB integers.
        Component[] buttons = load(new String[] {"url", "/sample.xlp7", "cookie_session_id", "abc", "view_content_action", "true",
            "view_content_button_width", "150", "view_signature_tree_action", "TRUE", "background_color", "255",
            "foreground_color", "16711680"}).getContentPane().getComponents();
        // The cookie_session_id parameter comes back as a JSESSIONID cookie on the document
        // request.
        assertEquals("JSESSIONID=abc", cookie);
        assertEquals(2, buttons.length);
        assertEquals(BUNDLE.getString("button.view.content"), ((JButton) buttons[0]).getText());
        assertEquals(new Rectangle(5, 10, 150, 30), buttons[0].getBounds());
        // Buttons sit at y 10 with height 30, starting at x 5 with a 15 px gap: 5 + 150 + 15 = 170
        // for the second, whose width defaults to 120 when no width parameter is given.
        assertEquals(new Rectangle(170, 10, 120, 30), buttons[1].getBounds());
        assertEquals(new Color(255), buttons[0].getParent().getBackground());
        assertEquals(new Color(16711680), buttons[0].getForeground());
        assertEquals(new Color(16711680), buttons[1].getForeground());
        LP7Viewer viewer = load(new String[] {"url", "/sample.xlp7", "view_signature_tree_action", "true"});
        // Without cookie_session_id the viewer sends no Cookie header.
        assertNull(cookie);
        buttons = viewer.getContentPane().getComponents();
        assertEquals(1, buttons.length);
        assertEquals(BUNDLE.getString("button.view.signature.tree"), ((JButton) buttons[0]).getText());
        assertEquals(new Rectangle(5, 10, 120, 30), buttons[0].getBounds());
        // With neither action parameter set, the viewer adds no button.
        assertEquals(0, load(new String[] {"url", "/sample.xlp7"}).getContentPane().getComponentCount());
    }

    @Test
    public void loadingFailuresLogAndShowNoButton() throws Exception
    {
        // The cases are: no parameters at all, a path the server answers with 404, and the
        // document with altered content.
        String[][] cases = {{}, {"url", "/missing.xlp7"}, {"url", "/altered.xlp7"}};
        String[] whys = {"params error: url_get_lp7document", "HTTP error #404", "error during LP7 document verification"};
        for (int i = 0; i < cases.length; i++)
        {
            String[] parameters = new String[cases[i].length + 2];
            System.arraycopy(cases[i], 0, parameters, 0, cases[i].length);
            // view_content_action is added to every case, so a button would appear if loading had
            // succeeded; finding none proves the failure path.
            parameters[cases[i].length] = "view_content_action";
            parameters[cases[i].length + 1] = "true";
            assertEquals(0, load(parameters).getContentPane().getComponentCount());
            assertTrue(log.toString(), log.indexOf(whys[i]) >= 0);
        }
    }

    /** Contents: named without extension, unnamed with one, detached, then a name leaving the working directory. */
    @Test
    public void contentsDecodedOpenedAndEscapingNameRefused() throws Exception
    {
        XLP7Writer.sample();
        XLP7Writer w = new XLP7Writer();
        // Each row gives the content kind, FileName, FileExtension and the plain text to encode;
        // the last name would climb out of the working directory.
        String[][] contents = {{"Enveloped", "notes", null, "first"}, {"Enveloped", null, "bin", "second"},
                               {"Detached", null, null, null}, {"Enveloped", "../escape", "txt", "third"}};
        Element[] elements = new Element[contents.length];
        for (int i = 0; i < contents.length; i++)
        {
            // The element is named after its kind plus SignedContent, and its text is the Base64
            // of the plain string, with no text for the detached content.
            elements[i] = w.element(w.document.getDocumentElement(), contents[i][0] + "SignedContent",
                                    contents[i][3] == null ? null : new String(Base64.encode(contents[i][3].getBytes())));
            // The Ids c0 to c3 give each content its own Id attribute.
            elements[i].setAttribute("Id", "c" + i);
            String[] names = {"FileName", "FileExtension"};
            for (int j = 0; j < 2; j++)
                if (contents[i][j + 1] != null)
                    elements[i].setAttribute(names[j], contents[i][j + 1]);
        }
        elements[2].setAttribute("URI", "http://example.org/detached.pdf");
        // One appellation signature covers all four contents.
        w.signature(w.document.getDocumentElement(), "AppellationSignature", XLP7Writer.parties[1], elements, null);
        documents.put("/contents.xlp7", w.bytes());
        // Deleting the log first makes opened count only the URLs opened by this test.
        OPENED.delete();
        LP7Viewer viewer = load(new String[] {"url", "/contents.xlp7", "view_content_action", "true"});
        // The contents that can be opened are opened, and the click reports a single error, the
        // signed-content error message.
        assertEquals(BUNDLE.getString("message.view.signed.content.error"), click((JButton) viewer.getContentPane().getComponent(0)));
        List opened = opened(3);
        // "notes" gets a .txt extension it did not have, and the unnamed second content is saved
        // as content2 with its own extension.
        String[] files = {"notes.txt", "content2.bin"};
        for (int i = 0; i < files.length; i++)
        {
            File file = new File(working, files[i]);
            assertTrue(opened.contains("file://" + file.getAbsolutePath()));
            // Each file holds the decoded text, not the Base64 form.
            assertEquals(contents[i][3], new String(Files.readAllBytes(file.toPath())));
        }
        assertTrue(opened.contains("http://example.org/detached.pdf"));
        // The name with ../ must not create a file where it would land outside working.
        assertFalse(new File(tmp, "escape.txt").exists());
        viewer.destroy();
        // After destroy, the file written for the unnamed content no longer exists.
        assertFalse(new File(working, files[1]).exists());
    }

    @Test
    public void signatureTreeExportedInTreeOrderWithIndentation() throws Exception
    {
        XLP7Writer w = XLP7Writer.sample();
        // The second original signature is added under the appellation after the sample's original
        // and its counter signature, so the tree order is appellation, original, counter, second
        // original.
        w.signature(w.appellation, "OriginalSignature", TestPki.party(XLP7Writer.parties[0], "Dave Second"), new Element[] {w.content}, null);
        documents.put("/tree.xlp7", w.bytes());
        OPENED.delete();
        LP7Viewer viewer = load(new String[] {"url", "/tree.xlp7", "view_signature_tree_action", "true"});
        // A null result means the tree opened with no error dialog.
        assertNull(click((JButton) viewer.getContentPane().getComponent(0)));
        XLP7SignatureTreeFrame frame = (XLP7SignatureTreeFrame) showing(XLP7SignatureTreeFrame.class);
        // Menu 1, item 1 exports the tree to working/document.htm, which is then opened in the
        // browser.
        assertNull(click(frame.getJMenuBar().getMenu(1).getItem(1)));
        File exported = new File(working, "document.htm");
        assertEquals("file://" + exported.getAbsolutePath(), opened(1).get(0));
        String html = new String(Files.readAllBytes(exported.toPath()));
        ResourceBundle export = ResourceBundle.getBundle("com.tordafen.lp7creator.application.ui.original.renderer.ExportSignatures");
        // row and indent are the export bundle's HTML fragments that open a table row and one
        // level of indentation.
        String row = export.getString("com.tordafen.export.signatures.html.tr.open");
        String indent = export.getString("com.tordafen.export.signatures.html.indent.open");
        String[] signers = {"Alice Appellation", "Bob Original", "Carol Counter", "Dave Second"};
        int[] depths = {0, 1, 2, 1};
        // Each signer's name must appear after the previous one, and the number of indent
        // fragments between the start of its row and its name gives its depth; for example, the
        // counter signature expects 2.
        for (int i = 0, at = 0; i < signers.length; i++)
        {
            int next = html.indexOf(signers[i]);
            assertTrue(signers[i], next > at);
            String cells = html.substring(html.lastIndexOf(row, next), next);
            // With limit -1, split keeps trailing empty strings, so k indents always give k + 1
            // parts, even when an indent sits right before the name.
            assertEquals(signers[i], depths[i], cells.split(java.util.regex.Pattern.quote(indent), -1).length - 1);
            at = next;
        }
        // Menu 0, item 0 closes the frame, after which it is no longer displayable.
        click(frame.getJMenuBar().getMenu(0).getItem(0));
        assertFalse(frame.isDisplayable());
    }

    /** The signer's certificate viewed from the tree, Update CRL, then Close: the tree shows the CRL just brought. */
    @Test
    public void updateCRLFromTheTreeRefreshesItsDiagnostic() throws Exception
    {
        Party ca = TestPki.root("Update CA");
        File crl = new File(tmp, "ca.crl");
        // The CA first publishes an empty CRL at a file URI, which the signer certificate below
        // names for revocation checks.
        Files.write(crl.toPath(), TestPki.crl(ca, TestPki.FROM, TestPki.UNTIL, null, null).getEncoded());
        Party signer = TestPki.issue(ca, "Revoked Signer", TestPki.FROM, TestPki.UNTIL, crl.toURI().toString(), false, false);
        XLP7Writer w = new XLP7Writer();
        Element content = w.element(w.document.getDocumentElement(), "EnvelopedSignedContent", "c2lnbmVk");
        content.setAttribute("Id", "c");
        w.signature(w.document.getDocumentElement(), "AppellationSignature", signer, new Element[] {content}, null);
        documents.put("/revoked.xlp7", w.bytes());
        LP7Viewer viewer = load(new String[] {"url", "/revoked.xlp7", "view_signature_tree_action", "true"});
        assertNull(click((JButton) viewer.getContentPane().getComponent(0)));
        XLP7SignatureTreeFrame frame = (XLP7SignatureTreeFrame) showing(XLP7SignatureTreeFrame.class);
        // The frame's content pane is a scroll pane whose view is the signature tree.
        JTree tree = (JTree) ((JScrollPane) frame.getContentPane()).getViewport().getView();
        LP7SignatureDecorator appellation = (LP7SignatureDecorator) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getUserObject();
        // Taken from the empty CRL: the appellation's diagnostic before any update.
        assertEquals("00ff00", appellation.getDiagnosticColor());

        // the cached CRL stays valid: only the update brings this one, revoking before the signing time
        Files.write(crl.toPath(), TestPki.crl(ca, TestPki.FROM, TestPki.UNTIL, new X509Certificate[] {signer.getCertificate()},
                                              TestPki.date(2024, 1, 1)).getEncoded());
        // Row 0 is the appellation; the first item of the first submenu of its context menu opens
        // the signer's certificate viewer.
        final JMenuItem view = ((JMenu) popup(tree, 0).getComponent(0)).getItem(0);
        clicked = false;
        // invokeLater keeps the test thread free while the view action runs; clicked turns true
        // only when that action returns, which happens after Close.
        SwingUtilities.invokeLater(new Runnable() { public void run() { view.doClick(0); clicked = true; } });
        Window certificate = showing(LPCertViewer.class);
        ResourceBundle texts = ResourceBundle.getBundle("com.tordafen.certviewer.Internationalization");
        final AbstractButton update = button(certificate, texts.getString("button.update.crl"));
        final AbstractButton close = button(certificate, texts.getString("button.close"));
        // Update and Close run in one event-thread task, so the CRL is fetched again before the
        // viewer closes.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { update.doClick(0); close.doClick(0); } });
        // Waits for the view action to return, by which time the tree's diagnostic is expected to
        // reflect the new CRL.
        for (int n = 0; n < 600 && !clicked; n++)
            Thread.sleep(50);
        // The new CRL revokes the signer before the signing time, so the diagnostic changes.
        assertEquals("ff0000", appellation.getDiagnosticColor());
        frame.dispose();
    }
}
