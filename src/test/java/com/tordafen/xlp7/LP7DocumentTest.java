/*
 * Reads XLP7 documents built by a writer helper, verifies them, and checks that tampered or
 * malformed input is reported with a message naming the failing signature or element. The sample
 * writer yields an appellation signature over one enveloped content, an original signature as its
 * first child and a counter signature below that, with time-stamps and transaction tokens made
 * from the shared test PKI. Each case alters the writer's DOM before reading, so it starts from a
 * known-good document.
 */
package com.tordafen.xlp7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tordafen.test.TestPki;
import com.tordafen.xlp7.content.EnvelopedSignedContent;
import com.tordafen.xlp7.content.SignedContent;
import com.tordafen.xlp7.exceptions.LP7Exception;
import com.tordafen.xlp7.exceptions.LP7SignatureException;
import com.tordafen.xlp7.signature.LP7AppellationSignature;
import com.tordafen.xlp7.signature.LP7CounterSignature;
import com.tordafen.xlp7.signature.LP7Signature;
import com.tordafen.xlp7.timestamp.LP7TimeStampToken;

import java.io.ByteArrayInputStream;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.w3c.dom.Element;

public class LP7DocumentTest
{
    /**
     * Serialises the writer's current DOM and parses it, so any change made to the writer's
     * elements before the call is what gets read.
     */
    static LP7Document read(XLP7Writer writer) throws Exception
    {
        return LP7DocumentFactory.getInstance(new ByteArrayInputStream(writer.bytes()), "");
    }

    @Test
    public void readsAndVerifiesTheTree() throws Exception
    {
        XLP7Writer writer = XLP7Writer.sample();
        // a second time-stamp of the counter signature, its imprint a SHA-1 digest
        writer.element(writer.counter, "SignatureTimeStamp", new String(Base64.encode(TestPki.timeStamp(
            XLP7Writer.parties[4], XLP7Writer.value(writer.counter), TestPki.FROM, "1.3.14.3.2.26").getEncoded())));
        LP7Document document = read(writer);
        document.verify();
        SignedContent content = document.getSignedContent()[0];
        assertEquals("hello.txt", content.getFileName() + "." + content.getFileExtension());
        assertEquals("Hello, world!\n", new String(Base64.decode(((EnvelopedSignedContent) content).getContent())));
        LP7AppellationSignature appellation = (LP7AppellationSignature) document.getAppellationSignature();
        assertSame(content, appellation.getSignedContents()[0]);
        // The original number comes back as raw bytes; hex encoding makes it comparable with the
        // value the sample wrote.
        assertEquals("0a1b2c", new String(Hex.encode(appellation.getOriginalNumber())));
        LP7TimeStampToken timeStamp = (LP7TimeStampToken) appellation.getSignatureTimeStamps().iterator().next();
        assertEquals(TestPki.date(2024, 5, 2), timeStamp.getGenTime());
        assertEquals(XLP7Writer.parties[4].getCertificate(), timeStamp.getCertificate());
        assertEquals(2, timeStamp.getCertificatePath().length);
        assertNull(appellation.getTransactionToken());
        LP7Signature original = (LP7Signature) appellation.getSignatureChildAt(0);
        assertEquals(TestPki.date(2024, 5, 3), original.getTransactionToken().getSigningTime());
        assertEquals(2, original.getTransactionToken().getCertificatePath().length);
        LP7Signature counter = (LP7Signature) original.getSignatureChildAt(0);
        assertTrue(counter instanceof LP7CounterSignature);
        // The counter signature is number 2, matching the numbers used in the failure messages
        // below.
        assertEquals(new Integer(2), counter.getSignatureIndex());
        assertEquals(XLP7Writer.parties[3].getCertificate(), counter.getSignerCertificatePath()[0]);
        assertEquals(2, counter.getSignerCertificatePath().length);
        // The sample uses the content's last-modified time as the counter signature's signing
        // time.
        assertEquals(content.getFileLastDateModified(), counter.getSigningTime());
        assertEquals("Seen", counter.getSpecialMention());
        assertEquals("Rhone Lyon FR", counter.getSignatureProductionPlace().getStateOrProvince() + " "
                     + counter.getSignatureProductionPlace().getCity() + " " + counter.getSignatureProductionPlace().getCountryName());
    }

    private static void assertFails(XLP7Writer writer, String message) throws Exception
    {
        try
        {
            read(writer).verify();
            fail("verified");
        }
        catch (LP7SignatureException e)
        {
            // Only the start of the message is checked, and the full message serves as the
            // assertion's failure text.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void verifyFailsOnAlterations() throws Exception
    {
        XLP7Writer writer = XLP7Writer.sample();
        // Changing the enveloped content breaks the XML signature of signature 0, the one that
        // covers it.
        writer.content.setTextContent(new String(Base64.encode("Hello, World?\n".getBytes())));
        assertFails(writer, "Signature 0 fails: its XML signature");

        writer = XLP7Writer.sample();
        // A token over other bytes, added after the sample's own time-stamp, so it is time-stamp 1
        // of the counter signature.
        writer.element(writer.counter, "SignatureTimeStamp", new String(Base64.encode(
            TestPki.timeStamp(XLP7Writer.parties[4], "another value".getBytes(), TestPki.FROM).getEncoded())));
        assertFails(writer, "Signature 2 fails: its time-stamp 1");

        writer = XLP7Writer.sample();
        // A counter signature that references the content instead of its parent gets number 3 and
        // fails the parent-reference check.
        writer.signature(writer.original, "CounterSignature", XLP7Writer.parties[3], new Element[] {writer.content}, "");
        assertFails(writer, "Signature 3 fails: it does not reference its parent");
    }

    @Test
    public void readingErrors() throws Exception
    {
        try
        {
            LP7DocumentFactory.getInstance(new ByteArrayInputStream("<LP7Document/>".getBytes()), "");
            fail("read");
        }
        catch (LP7Exception e)
        {
            // indexOf > 0 requires the element name after the start of the message, not at its
            // first character.
            assertTrue(e.getMessage(), e.getMessage().indexOf("AppellationSignature") > 0);
        }
        try
        {
            // A document type declaration is refused outright and reported as not an XML document.
            LP7DocumentFactory.getInstance(new ByteArrayInputStream("<!DOCTYPE LP7Document><LP7Document/>".getBytes()), "");
            fail("read a document type declaration");
        }
        catch (LP7Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Not an XML document"));
        }
        // an unreadable, then a missing SigningTime
        XLP7Writer writer = XLP7Writer.sample();
        Element time = (Element) writer.counter.getElementsByTagName("SigningTime").item(0);
        time.setTextContent("yesterday");
        // The first pass reads an unparseable SigningTime, and the second, after the element is
        // removed from the writer's DOM, a missing one. Reading succeeds both times; only asking
        // for the time fails.
        for (int i = 0; i < 2; i++)
        {
            LP7Signature original = (LP7Signature) read(writer).getAppellationSignature().getSignatureChildAt(0);
            try
            {
                ((LP7Signature) original.getSignatureChildAt(0)).getSigningTime();
                fail("read a time");
            }
            catch (LP7SignatureException e)
            {
                assertTrue(e.getMessage(), e.getMessage().indexOf("SigningTime") > 0);
            }
            if (i == 0)
                time.getParentNode().removeChild(time);
        }
    }
}
