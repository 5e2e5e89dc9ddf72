/*
 * Parses an XLP7 XML document into an LP7Document. The XML is read namespace-aware with document
 * type declarations refused, the root must have local name LP7Document, and every Id attribute is
 * registered as an XML ID. The root's direct child elements are then walked once, in order:
 * content elements become SignedContent objects, kept both in document order and by Id, and the
 * first AppellationSignature element builds the whole signature tree.
 */
package com.tordafen.xlp7;

import com.tordafen.xlp7.content.DetachedSignedContent;
import com.tordafen.xlp7.content.EnvelopedSignedContent;
import com.tordafen.xlp7.content.SignedContent;
import com.tordafen.xlp7.exceptions.LP7Exception;
import com.tordafen.xlp7.signature.LP7AppellationSignature;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads XLP7 documents.
 */
public class LP7DocumentFactory
{
    /** Reads the document from stream; uri is its base URI, the parser's system id. */
    public static LP7Document getInstance(InputStream stream, String uri) throws LP7Exception
    {
        Document document;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness getLocalName gives null, so every name comparison below
            // and the signatures' ds: namespace lookups would fail.
            factory.setNamespaceAware(true);
            // no document type declaration, so no entity is read or expanded
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            InputSource source = new InputSource(stream);
            source.setSystemId(uri);
            document = factory.newDocumentBuilder().parse(source);
        }
        catch (Exception e)
        {
            throw new LP7Exception("Not an XML document: " + e, e);
        }
        Element root = document.getDocumentElement();
        if (!"LP7Document".equals(root.getLocalName()))
            throw new LP7Exception("Not an LP7Document: " + root.getNodeName());
        // Runs once over the whole tree before any signature is read, so the IDs are already in
        // place when LP7Document.verify() validates the references later.
        registerIds(root);
        Vector contents = new Vector();
        Hashtable contentsById = new Hashtable();
        LP7AppellationSignature appellation = null;
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element element = (Element) node;
            SignedContent content = null;
            // Only the first AppellationSignature is read; later ones and any other element are
            // skipped. The appellation keeps a reference to contentsById rather than a snapshot,
            // so content elements placed after it in the document are still found when its
            // references are looked up.
            if ("EnvelopedSignedContent".equals(element.getLocalName()))
                content = new EnvelopedSignedContent(element);
            else if ("DetachedSignedContent".equals(element.getLocalName()))
                content = new DetachedSignedContent(element);
            else if ("AppellationSignature".equals(element.getLocalName()) && appellation == null)
                appellation = new LP7AppellationSignature(element, contentsById);
            if (content != null)
            {
                contents.add(content);
                // An element with a repeated Id replaces the earlier one in the map, while both
                // stay in the contents list.
                contentsById.put(element.getAttribute("Id"), content);
            }
        }
        if (appellation == null)
            throw new LP7Exception("The LP7Document has no AppellationSignature");
        return new LP7Document((SignedContent[]) contents.toArray(new SignedContent[contents.size()]), appellation);
    }

    /** Makes every Id attribute an XML ID, so that the signatures' references find their elements. */
    private static void registerIds(Element element)
    {
        if (element.hasAttribute("Id"))
            element.setIdAttribute("Id", true);
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
                registerIds((Element) node);
        }
    }
}
