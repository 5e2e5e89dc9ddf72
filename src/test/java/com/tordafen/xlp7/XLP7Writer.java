/*
 * Builds a signed sample document in memory for the tests and serializes it. sample() adds the
 * base64 content under the root LP7Document, then an appellation signature with a time stamp, and
 * nests an original signature with a transaction token inside it. It then nests a counter
 * signature inside the original, signing the original's SignatureValue. Each signature goes
 * through sign(), which draws its Id prefix from the shared ids counter, so the order of calls
 * fixes every Id. bytes() turns the DOM into XML, and main writes it to a file.
 */
package com.tordafen.xlp7;

import com.tordafen.test.TestPki;
import com.tordafen.test.TestPki.Party;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The tests' small XLP7 writer: signs with the JDK's XML signature API (RSA-SHA256, SHA-256).
 * main(path) writes the sample document.
 */
public class XLP7Writer
{
    /**
     * Every SigningTime and the content's LastModified use this constant, so those fields are the
     * same on every run.
     */
    public static final String TIME = "2024-05-01T12:00:00Z";
    /** Root, appellation, original and counter signers, TSA, transaction service. */
    public static Party[] parties;
    /**
     * Elements are created in and appended to this one document. The signing API marshals each
     * ds:Signature into it too.
     */
    public final Document document;
    /**
     * Only sample() sets these; on a writer built with the constructor they stay null.
     */
    public Element content, appellation, original, counter;
    /**
     * sign() increments this before use, so the first signature gets Id "s1", properties "s1p" and
     * value "s1v"; the second gets "s2", "s2p" and "s2v".
     */
    private int ids;

    /**
     * A static initializer sets the property when the class loads, before this class makes any
     * signature.
     */
    static
    {
        // base64 without CR LF line breaks in the signatures
        System.setProperty("com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true");
    }

    public XLP7Writer() throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        document = factory.newDocumentBuilder().newDocument();
        // sample() hangs the content and the appellation signature directly under this root.
        document.appendChild(document.createElement("LP7Document"));
    }

    /** hello.txt enveloped, signed by an appellation time-stamped, an original with a transaction token, a counter signature. */
    public static XLP7Writer sample() throws Exception
    {
        // The PKI is built once per JVM and reused, so later samples share the same keys and
        // certificates.
        if (parties == null)
        {
            Party root = TestPki.root("XLP7 Test Root");
            parties = new Party[] {root, TestPki.party(root, "Alice Appellation"), TestPki.party(root, "Bob Original"),
                                   TestPki.party(root, "Carol Counter"), TestPki.tsa(root, "XLP7 TSA"),
                                   TestPki.party(root, "XLP7 Transaction Service")};
        }
        XLP7Writer w = new XLP7Writer();
        // "Hello, world!\n" is 14 bytes, so its base64 text is 20 characters ending in one "=".
        w.content = w.element(w.document.getDocumentElement(), "EnvelopedSignedContent",
                              new String(Base64.encode("Hello, world!\n".getBytes("UTF-8"))));
        // sign() references this Id as "#content1".
        w.content.setAttribute("Id", "content1");
        w.content.setAttribute("FileName", "hello");
        w.content.setAttribute("FileExtension", "txt");
        w.content.setAttribute("LastModified", TIME);
        Element[] contents = new Element[] {w.content};
        w.appellation = w.signature(w.document.getDocumentElement(), "AppellationSignature", parties[1], contents, "Appellation");
        // The token covers the decoded appellation SignatureValue. It is appended after signing
        // and lies outside the signed references, so it does not break that signature.
        w.element(w.appellation, "SignatureTimeStamp", new String(Base64.encode(
            TestPki.timeStamp(parties[4], value(w.appellation), TestPki.date(2024, 5, 2)).getEncoded())));
        // This is the second sign() call, so the original gets Ids s2, s2p and s2v. It signs the
        // same content as the appellation.
        w.original = w.signature(w.appellation, "OriginalSignature", parties[2], contents, "Read and approved");
        w.element(w.original, "TransactionToken", new String(Base64.encode(
            TestPki.transactionToken(parties[5], value(w.original), TestPki.date(2024, 5, 3)).getEncoded())));
        // The original's SignatureValue carries Id "s2v", so the counter signature's reference is
        // "#s2v".
        w.counter = w.signature(w.original, "CounterSignature", parties[3], new Element[] {valueElement(w.original)}, "Seen");
        return w;
    }

    /**
     * With null text the element stays empty; the new child is returned so callers can nest under
     * it.
     */
    public Element element(Element parent, String name, String text)
    {
        Element element = document.createElement(name);
        if (text != null)
            element.setTextContent(text);
        parent.appendChild(element);
        return element;
    }

    /** Appends a signature element named kind to parent, signed over the signed elements. */
    public Element signature(Element parent, String kind, Party signer, Element[] signed, String mention) throws Exception
    {
        // The wrapper is attached to its parent before signing, so the new ds:Signature becomes a
        // child of it.
        Element element = element(parent, kind, null);
        sign(element, signer, signed, mention);
        return element;
    }

    /** Appends a ds:Signature to element, referencing signed (by their Id) and its SignedProperties. */
    public void sign(Element element, Party signer, Element[] signed, String mention) throws Exception
    {
        String id = "s" + (++ids);
        Element properties = document.createElement("SignedProperties");
        properties.setAttribute("Id", id + "p");
        element(properties, "SigningTime", TIME);
        element(properties, "SpecialMention", mention);
        Element place = element(properties, "SignatureProductionPlace", null);
        element(place, "City", "Lyon");
        element(place, "StateOrProvince", "Rhone");
        element(place, "CountryName", "FR");
        // Only the appellation's properties carry OriginalNumber.
        if ("AppellationSignature".equals(element.getTagName()))
            element(properties, "OriginalNumber", "0a1b2c");
        DOMSignContext context = new DOMSignContext(signer.key, element);
        context.setDefaultNamespacePrefix("ds");
        // The properties are not yet in the document. Registering their Id lets the reference
        // "#…p" resolve once the ds:Object is marshalled.
        context.setIdAttributeNS(properties, null, "Id");
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
        List references = new ArrayList();
        for (int i = 0; i < signed.length; i++)
        {
            // Each signed element's Id attribute is registered so its "#Id" reference
            // dereferences.
            context.setIdAttributeNS(signed[i], null, "Id");
            references.add(factory.newReference("#" + signed[i].getAttribute("Id"), sha256));
        }
        // The properties reference always comes last, after one reference per signed element.
        references.add(factory.newReference("#" + id + "p", sha256));
        SignedInfo info = factory.newSignedInfo(
            factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
            factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), references);
        KeyInfoFactory keys = factory.getKeyInfoFactory();
        // KeyInfo holds the signer's certificate path, and the properties travel inside a
        // ds:Object. id becomes the Signature's Id and id+"v" the SignatureValue's Id, which a
        // counter signature can reference.
        factory.newXMLSignature(info, keys.newKeyInfo(Collections.singletonList(keys.newX509Data(Arrays.asList(signer.path)))),
                                Collections.singletonList(factory.newXMLObject(Collections.singletonList(new DOMStructure(properties)), null, null, null)),
                                id, id + "v").sign(context);
    }

    public static Element valueElement(Element signature)
    {
        // This returns the first SignatureValue under the element in document order, which is the
        // element's own signature, since it is appended before any nested one.
        return (Element) signature.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
    }

    public static byte[] value(Element signature)
    {
        return Base64.decode(valueElement(signature).getTextContent());
    }

    public byte[] bytes() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An identity transform writes the whole document as XML into the buffer.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception
    {
        // args[0] is the output file path.
        FileOutputStream out = new FileOutputStream(args[0]);
        out.write(sample().bytes());
        out.close();
    }
}
