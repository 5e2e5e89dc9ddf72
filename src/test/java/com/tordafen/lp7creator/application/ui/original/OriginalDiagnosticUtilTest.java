/*
 * Drives OriginalDiagnosticUtil.verifySignatureValidy through a one-signature document and checks
 * the colour and message of each result. diagnose builds a CMS signature of a given party, can add
 * a time-stamp token, and parses the result as an LP7Document. colours shares one CRLManager and a
 * local CRL server across cases that change only the signer's validity dates, CRL location,
 * time-stamp or revocation. Each case checks a hex colour and the prefix of a localized message.
 */
package com.tordafen.lp7creator.application.ui.original;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tordafen.crl.CRLManager;
import com.tordafen.lp7.LP7Document;
import com.tordafen.test.TestPki;
import com.tordafen.test.TestPki.Party;
import com.tordafen.xlp7.LP7DocumentFactory;
import com.tordafen.xlp7.XLP7Writer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.junit.Test;
import org.w3c.dom.Element;

/** The diagnostic colours, through an LP7 document signed by the tests. */
public class OriginalDiagnosticUtilTest
{
    /**
     * Every document here is signed at this time, 2025-06-01, so the validity dates below are
     * placed relative to it.
     */
    static final Date SIGNED = TestPki.date(2025, 6, 1);
    static final ResourceBundle texts =
        ResourceBundle.getBundle("com.tordafen.lp7creator.application.ui.original.Internationalization");

    /** The diagnostic of a one-signature LP7 document of signer, time-stamped at stampTime when not null. */
    static OriginalDiagnosticResult diagnose(Party signer, Date stampTime, CRLManager manager) throws Exception
    {
        // The transaction-token helper yields a CMS signature by signer over "contract" at SIGNED,
        // used here as the whole document.
        CMSSignedData document = TestPki.transactionToken(signer, "contract".getBytes(), SIGNED);
        if (stampTime != null)
        {
            SignerInformation info = (SignerInformation) document.getSignerInfos().getSigners().iterator().next();
            Party tsa = TestPki.tsa(TestPki.root("TSA CA"), "TSA");
            Hashtable attributes = new Hashtable();
            // The unsigned attribute OID under which the time-stamp token is attached to the
            // signer.
            DERObjectIdentifier oid = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14");
            attributes.put(oid, new Attribute(oid, new DERSet(
                TestPki.timeStamp(tsa, info.getSignature(), stampTime).toCMSSignedData().getContentInfo())));
            // SignerInformation cannot be changed in place, so the stamped signer is rebuilt and
            // swapped into a rebuilt SignedData.
            info = SignerInformation.replaceUnsignedAttributes(info, new AttributeTable(attributes));
            document = CMSSignedData.replaceSigners(document, new SignerInformationStore(java.util.Collections.singletonList(info)));
        }
        LP7Document lp7 = new LP7Document(document.getEncoded());
        return OriginalDiagnosticUtil.verifySignatureValidy(lp7.getRootSignature().getSignature(), manager);
    }

    static void assertDiagnostic(String color, String key, OriginalDiagnosticResult result)
    {
        assertEquals(color, result.getColor());
        // Only the prefix is compared, so a message that appends details after the localized text
        // still matches.
        assertEquals(texts.getString(key), result.getMessage().substring(0, texts.getString(key).length()));
    }

    @Test
    public void colours() throws Exception
    {
        final Party ca = TestPki.root("Diagnostic CA");
        final byte[][] served = {TestPki.crl(ca, TestPki.FROM, TestPki.UNTIL, null, null).getEncoded()};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves whatever CRL is in served[0], so the test can switch to a revoking CRL halfway
        // through.
        server.createContext("/ca.crl", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                exchange.sendResponseHeaders(200, served[0].length);
                exchange.getResponseBody().write(served[0]);
                exchange.close();
            }
        });
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            CRLManager manager = new CRLManager(Files.createTempDirectory("crl").toFile(), 1000000);

            // The certificate starts on 2026-01-01, after SIGNED, so it was not yet valid at
            // signing: the result is red.
            Party late = TestPki.issue(ca, "Late", TestPki.date(2026, 1, 1), TestPki.UNTIL, null, false, false);
            assertDiagnostic("ff0000", "diagnostic.invalid.cert.date.signing.time", diagnose(late, null, manager));
            // an XLP7 signature whose signing time cannot be read
            XLP7Writer unread = XLP7Writer.sample();
            ((Element) unread.appellation.getElementsByTagName("SigningTime").item(0)).setTextContent("yesterday");
            assertDiagnostic("ff0000", "diagnostic.invalid.cert.date.signing.time", OriginalDiagnosticUtil.verifySignatureValidy(
                LP7DocumentFactory.getInstance(new ByteArrayInputStream(unread.bytes()), "").getAppellationSignature(), manager));
            // The certificate ends on 2026-01-01 but the time-stamp is dated 2026-02-01, so the
            // time-stamp falls outside validity: the result is red with the time-stamp message.
            Party ending = TestPki.issue(ca, "Ending", TestPki.FROM, TestPki.date(2026, 1, 1), null, false, false);
            assertDiagnostic("ff0000", "diagnostic.invalid.cert.date.timestamp",
                             diagnose(ending, TestPki.date(2026, 2, 1), manager));

            // No context is registered for /none.crl, so the CRL cannot be fetched: the result is
            // orange.
            Party unreachable = TestPki.issue(ca, "Unreachable", TestPki.FROM, TestPki.UNTIL, base + "/none.crl", false, false);
            assertDiagnostic("ffc800", "diagnostic.cannot.control.crl", diagnose(unreachable, null, manager));

            Party signer = TestPki.issue(ca, "Signer", TestPki.FROM, TestPki.UNTIL, base + "/ca.crl", false, false);
            // Valid dates, a reachable non-revoking CRL and a time-stamp at SIGNED give green.
            assertDiagnostic("00ff00", "diagnostic.ok", diagnose(signer, SIGNED, manager));
            // The new CRL revokes the signer as of 2025-01-01, before SIGNED.
            served[0] = TestPki.crl(ca, TestPki.FROM, TestPki.UNTIL, new X509Certificate[] {signer.getCertificate()},
                                    TestPki.date(2025, 1, 1)).getEncoded();
            // Forcing a reload replaces the CRL cached by the green case. Without it the old CRL
            // would still be used, and the signer would not show as revoked.
            manager.loadCRLs(signer.getCertificate(), signer.path, new Date(), true, true);
            assertDiagnostic("ff0000", "diagnostic.cert.revocked.signing.time", diagnose(signer, SIGNED, manager));
        }
        finally
        {
            server.stop(0);
        }
    }
}
