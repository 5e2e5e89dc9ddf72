/*
 * Checks the signature trees that the XLP7 and LP7 tree transformations build from test documents,
 * reading each node's user object as a property decorator keyed by names such as
 * appellation.signing.time. A temporary folder rule gives each test a fresh application from
 * KeyStoreFixture. The last test opens the real tree frame and reuses LP7ViewerTest's popup,
 * button and click helpers, so like that class it needs a display.
 */
package com.tordafen.applet.lp7viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordafen.applet.util.sigtree.xlp7.XLP7SignatureTreeFrame;
import com.tordafen.lp7.LP7Writer;
import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.lp7creator.application.ui.original.model.LP7PropertyDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7TreeTransformation;
import com.tordafen.lp7creator.application.ui.original.model.XLP7TreeTransformation;
import com.tordafen.lp7creator.keystore.KeyStoreFixture;
import com.tordafen.test.TestPki;
import com.tordafen.xlp7.LP7Document;
import com.tordafen.xlp7.LP7DocumentFactory;
import com.tordafen.xlp7.XLP7Writer;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/** The viewer's signature trees of the sample documents. */
public class XLP7TreeTest
{
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void treeOfTheSample() throws Exception
    {
        // The document is parsed with an empty second argument and verified before its tree is
        // built.
        LP7Document document = LP7DocumentFactory.getInstance(getClass().getResourceAsStream("/sample.xlp7"), "");
        document.verify();
        LP7Application application = KeyStoreFixture.application(home.getRoot());
        assertEquals("SHA-256", application.getPreferedMessageDigestAlgorithm());
        // visit returns the root node for the appellation; the loop walks down the single chain of
        // appellation, original and counter signature.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) new XLP7TreeTransformation(application).visit(document);
        String[] names = {"Alice Appellation", "Bob Original", "Carol Counter"};
        // Each signer key ends in ".by", which the loop strips to get the prefix for the other
        // keys; for example, "original.signature.by" gives "original.signature".
        String[] prefixes = {"appellation.original.by", "original.signature.by", "counter.signature.by"};
        String[] mentions = {null, "Read and approved", "Seen"};
        Date time = TestPki.date(2024, 5, 1);
        for (int i = 0; i < 3; i++)
        {
            LP7PropertyDecorator decorator = (LP7PropertyDecorator) node.getUserObject();
            String prefix = prefixes[i].substring(0, prefixes[i].length() - 3);
            // The appellation's other keys do not share its signer key's stem, so its prefix is
            // set to "appellation" by hand.
            if (i == 0)
                prefix = "appellation";
            assertTrue(((String) decorator.getProperty(prefixes[i])).endsWith(names[i]));
            assertEquals(time, decorator.getProperty(prefix + ".signing.time"));
            assertEquals("Rhone Lyon FR", decorator.getProperty(prefix + ".signer.location").toString());
            assertEquals(mentions[i], decorator.getProperty(prefix + ".special.mention"));
            // Only the appellation has a time stamp and only the original has a witness; at the
            // other levels these keys must give null.
            assertEquals(i == 0 ? TestPki.date(2024, 5, 2) : null, decorator.getProperty(prefix + ".timestamped.on"));
            assertEquals(i == 1 ? TestPki.date(2024, 5, 3) : null, decorator.getProperty(prefix + ".witnessed.on"));
            if (i == 0)
            {
                assertTrue(((String) decorator.getProperty("appellation.timestamped.by")).endsWith("XLP7 TSA"));
                // The file size is the byte length of the sample's content text: 14 for "Hello,
                // world!\n".
                assertEquals(new Long("Hello, world!\n".length()), decorator.getProperty("appellation.file.size"));
            }
            if (i == 1)
                assertTrue(((String) decorator.getProperty("original.signature.witnessed.by")).endsWith("Transaction Service"));
            // Only the counter signature is a leaf; each node above it has exactly one child.
            assertEquals(i == 2 ? 0 : 1, node.getChildCount());
            if (i < 2)
                node = (DefaultMutableTreeNode) node.getChildAt(0);
        }
    }

    /** A detached first content, and an LP7 document without its content: a file size of 0. */
    @Test
    public void treesWithoutEnvelopedContent() throws Exception
    {
        LP7Application application = KeyStoreFixture.application(home.getRoot());
        XLP7Writer.sample();
        XLP7Writer writer = new XLP7Writer();
        Element content = writer.element(writer.document.getDocumentElement(), "DetachedSignedContent", null);
        content.setAttribute("Id", "c");
        // The detached content has only a URI and no enveloped body.
        content.setAttribute("URI", "http://127.0.0.1/detached.pdf");
        writer.signature(writer.document.getDocumentElement(), "AppellationSignature", XLP7Writer.parties[1],
                         new Element[] {content}, null);
        LP7PropertyDecorator xlp7 = (LP7PropertyDecorator) ((DefaultMutableTreeNode) new XLP7TreeTransformation(application)
            .visit(LP7DocumentFactory.getInstance(new ByteArrayInputStream(writer.bytes()), ""))).getUserObject();
        // With no enveloped content, the file size is 0 rather than absent.
        assertEquals(new Long(0), xlp7.getProperty("appellation.file.size"));
        // The LP7 sample built with false must give the same file size of 0 through the LP7
        // transformation.
        LP7PropertyDecorator lp7 = (LP7PropertyDecorator) ((DefaultMutableTreeNode) new LP7TreeTransformation(application)
            .visit(new com.tordafen.lp7.LP7Document(LP7Writer.sample(false)))).getUserObject();
        assertEquals(new Long(0), lp7.getProperty("appellation.file.size"));
    }

    /** "Select this signature" on a second original: row 2 (the first original's counter signature collapsed), index 3. */
    @Test
    public void signatureToBeSignedIsTheSelectedSignaturesIndex() throws Exception
    {
        XLP7Writer w = XLP7Writer.sample();
        // A second original signature under the appellation makes the tree's third visible row.
        w.signature(w.appellation, "OriginalSignature", XLP7Writer.parties[2], new Element[] {w.content}, null);
        XLP7SignatureTreeFrame frame = new XLP7SignatureTreeFrame(null, "tree", KeyStoreFixture.application(home.getRoot()),
            LP7DocumentFactory.getInstance(new ByteArrayInputStream(w.bytes()), ""), "", true, null);
        // The frame must be sized and showing so that the tree's rows have bounds for popup.
        frame.setSize(600, 400);
        frame.setVisible(true);
        // Row 2: the appellation is row 0 and the first original is row 1 with its counter
        // signature collapsed, so the second original is row 2.
        JPopupMenu popup = LP7ViewerTest.popup((JTree) ((JScrollPane) frame.getContentPane()).getViewport().getView(), 2);
        LP7ViewerTest.click(LP7ViewerTest.button(popup, ResourceBundle.getBundle("com.tordafen.applet.util.sigtree.Internationalization")
            .getString("lp7.menu.select.signature.to.be.signed")));
        LP7ViewerTest.click(frame.getJMenuBar().getMenu(0).getItem(0));
        // The index counts the collapsed counter signature as well: appellation 0, original 1,
        // counter 2, second original 3.
        assertEquals(new Integer(3), frame.getSignatureIndexToBeSigned());
    }
}
