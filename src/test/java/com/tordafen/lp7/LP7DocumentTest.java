/*
 * Reads the LP7 sample written by LP7Writer and checks every value it put there. These cover the
 * content, the tree shape (appellation, then one original, then one counter signature), signing
 * times, special mentions, signer location, file information, and the appellation's time-stamp and
 * transaction token. A second test checks that a sample without content still parses, and that
 * asking for its content, or parsing bytes that are not an LP7 document, throws LP7Exception.
 */
package com.tordafen.lp7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.tordafen.lp7.exceptions.LP7Exception;
import com.tordafen.test.TestPki;

import java.security.cert.X509Certificate;

import org.junit.Test;

public class LP7DocumentTest
{
    /**
     * Asserts that a path is a leaf and its issuer, and returns the leaf subject's first
     * component. For example, "CN=Counter Signer,O=x" becomes "CN=Counter Signer" once everything
     * from the first comma is cut.
     */
    private static String cn(X509Certificate[] path)
    {
        assertEquals(path[0].getIssuerX500Principal(), path[1].getSubjectX500Principal());
        assertEquals(2, path.length);
        return path[0].getSubjectX500Principal().getName().replaceAll(",.*", "");
    }

    private static void check(LP7Document document) throws Exception
    {
        assertArrayEquals(LP7Writer.CONTENT, document.getSignedContent());

        LP7SignatureTreeNode root = document.getRootSignature();
        LP7AppellationSignature appellation = (LP7AppellationSignature) root.getSignature();
        assertEquals("CN=Appellation Signer", cn(appellation.getCertificatePath()));
        assertEquals(TestPki.date(2024, 3, 1), appellation.getSigningTime());
        // The hex text of the original-number bytes {0x0a, 0x1b, 0x2c} that the writer stored.
        assertEquals("0a1b2c", appellation.getOriginalNumberHex());
        assertEquals("contract", appellation.getContentFileInformation().getFileName());
        assertEquals("txt", appellation.getContentFileInformation().getFileExtension());
        assertEquals(TestPki.date(2024, 2, 28), appellation.getContentFileInformation().getFileLastModified());
        assertArrayEquals(new String[] {"1 rue de la Paix"}, appellation.getSignerLocation().getPostalAddress());
        assertEquals("Paris FR", appellation.getSignerLocation().getLocalityName() + " "
                     + appellation.getSignerLocation().getCountryName());
        // The appellation's attributes are built with a null mention, so no special mention
        // attribute exists.
        assertNull(appellation.getSpecialMention());
        assertEquals(TestPki.date(2024, 3, 2), appellation.getTimeStampToken().getGenTime());
        assertEquals("CN=Time Stamping Authority", cn(appellation.getTimeStampToken().getCertificatePath()));
        assertEquals(TestPki.date(2024, 3, 2), appellation.getTransactionToken().getSigningTime());
        assertEquals("CN=Transaction Service", cn(appellation.getTransactionToken().getCertificatePath()));

        LP7SignatureTreeNode original = root.getChildAt(0);
        LP7SignatureTreeNode counter = original.getChildAt(0);
        assertEquals("CN=Original Signer", cn(original.getSignature().getCertificatePath()));
        assertEquals("Read and approved", original.getSignature().getSpecialMention());
        assertEquals("CN=Counter Signer", cn(counter.getSignature().getCertificatePath()));
        assertEquals(TestPki.date(2024, 3, 4), counter.getSignature().getSigningTime());
        assertEquals("Seen", counter.getSignature().getSpecialMention());
        // Only the appellation receives tokens, so the counter signature has neither.
        assertNull(counter.getSignature().getTimeStampToken());
        assertNull(counter.getSignature().getTransactionToken());
        // The sample built with its defaults has a single original under the appellation.
        assertEquals(1, root.getChildCount());
        assertEquals(0, counter.getChildCount());
    }

    @Test
    public void readsTheSignatureTreeAndItsAttributes() throws Exception
    {
        check(new LP7Document(LP7Writer.sample(true)));
    }

    @Test
    public void rejectsMissingContentAndNonDocuments() throws Exception
    {
        LP7Document detached = new LP7Document(LP7Writer.sample(false));
        // The tree is still readable without the content, and the counter signature keeps index 2.
        assertEquals(2, detached.getRootSignature().getChildAt(0).getChildAt(0).getSignature().getSignatureIndex());
        try
        {
            detached.getSignedContent();
            fail("no content");
        }
        catch (LP7Exception expected)
        {
        }
        try
        {
            new LP7Document("not an LP7 document".getBytes());
            fail("not a document");
        }
        catch (LP7Exception expected)
        {
        }
    }
}
