/*
 * Reads one signature element of an XLP7 document and, recursively, the OriginalSignature and
 * CounterSignature elements nested in it, numbering each one in depth-first preorder through a
 * counter shared by the whole recursion. The constructor takes the certificates, SignatureValue
 * and its Id, and the signed properties from the ds:Signature child. It also decodes any
 * time-stamp tokens and the first transaction token found among the wrapper element's own
 * children. verify() checks this signature with the key of its first certificate, then the
 * time-stamps and the transaction token against the signature value, and only then walks the
 * children in order.
 */
package com.tordafen.xlp7.signature;

import com.tordafen.xlp7.LP7SignatureProductionPlace;
import com.tordafen.xlp7.exceptions.LP7Exception;
import com.tordafen.xlp7.exceptions.LP7SignatureException;
import com.tordafen.xlp7.timestamp.LP7TimeStampToken;
import com.tordafen.xlp7.transaction.LP7TransactionToken;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.datatype.DatatypeFactory;

import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A signature element of an XLP7 document: its ds:Signature, signed properties, unsigned
 * time-stamps and transaction token, and its child signatures.
 */
public abstract class LP7Signature implements LP7SignatureNode
{
    /**
     * Registers Bouncy Castle under the name "BC" once per JVM, before signerPath and verify ask
     * for that provider by name.
     */
    static
    {
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
    }

    /** The ds:Signature element. */
    final Element signature;
    /**
     * Null for the appellation; verify uses it to check that a counter signature references its
     * parent's SignatureValue.
     */
    private final LP7Signature parent;
    private final Integer index;
    private final Vector children = new Vector();
    /**
     * Certificates in the order of the ds:X509Certificate elements inside ds:Signature; verify
     * takes entry 0 as the signer, and the array may be empty.
     */
    private final X509Certificate[] path;
    /**
     * Decoded SignatureValue bytes; the time-stamp imprints and the transaction token content are
     * compared against them.
     */
    private final byte[] value;
    private final String valueId;
    /**
     * Kept as text and parsed only in getSigningTime, so an unreadable time does not stop the
     * document from being read.
     */
    private final String signingTime;
    private final String specialMention;
    private LP7SignatureProductionPlace place;
    /** The SignedProperties element, or null. */
    final Element properties;
    /**
     * timeStamps and tokens are filled together, so the same position in both refers to the same
     * SignatureTimeStamp; verify relies on this pairing.
     */
    private final Vector timeStamps = new Vector();
    private final Vector tokens = new Vector();
    private LP7TransactionToken transactionToken;
    /**
     * The raw CMS of the first TransactionToken; null means the signature has none, and verify
     * then skips that check.
     */
    private CMSSignedData transaction;

    /** Reads element and its child signatures; counter[0] is the next depth-first index. */
    LP7Signature(Element element, LP7Signature parent, int[] counter) throws LP7Exception
    {
        this.parent = parent;
        // The number is taken before the children are read, so a parent is numbered before all its
        // descendants. For example, the appellation is 0, its first OriginalSignature 1, that
        // one's CounterSignature 2, and the next OriginalSignature 3. counter is an int[1] so that
        // increments made inside nested constructors are seen here.
        index = new Integer(counter[0]++);
        signature = child(element, XMLSignature.XMLNS, "Signature");
        if (signature == null)
            throw new LP7Exception("Signature " + index + " has no ds:Signature");
        try
        {
            // Searches all descendants of ds:Signature, not just direct children.
            NodeList certificates = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            path = new X509Certificate[certificates.getLength()];
            for (int i = 0; i < path.length; i++)
            {
                path[i] = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(Base64.decode(certificates.item(i).getTextContent())));
            }
            // With no SignatureValue, item(0) is null and the exception that follows is wrapped
            // below as unreadable.
            Element valueElement = (Element) signature.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
            value = Base64.decode(valueElement.getTextContent());
            valueId = valueElement.getAttribute("Id");
            // The "*" namespace matches SignedProperties in any namespace; when it is absent,
            // properties is null and text() returns null for every property.
            properties = (Element) signature.getElementsByTagNameNS("*", "SignedProperties").item(0);
            signingTime = text(properties, "SigningTime");
            specialMention = text(properties, "SpecialMention");
            Element placeElement = properties == null ? null : child(properties, null, "SignatureProductionPlace");
            if (placeElement != null)
            {
                place = new LP7SignatureProductionPlace(text(placeElement, "City"),
                    text(placeElement, "StateOrProvince"), text(placeElement, "CountryName"));
            }
            // Walks the children of the wrapper element, not of ds:Signature, where the unsigned
            // tokens and child signatures sit.
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                String name = node.getLocalName();
                if ("SignatureTimeStamp".equals(name))
                {
                    TimeStampToken token = new TimeStampToken(new CMSSignedData(Base64.decode(node.getTextContent())));
                    tokens.add(token);
                    timeStamps.add(new LP7TimeStampToken(signerPath(token.toCMSSignedData(), token.getSID()),
                                                         token.getTimeStampInfo().getGenTime()));
                }
                else if ("TransactionToken".equals(name) && transaction == null)
                {
                    transaction = new CMSSignedData(Base64.decode(node.getTextContent()));
                    SignerInformation signer = (SignerInformation) transaction.getSignerInfos().getSigners().iterator().next();
                    // A token lacking signed attributes or a signingTime attribute ends in an
                    // exception that the catch below wraps, making the whole document unreadable.
                    Time time = Time.getInstance(signer.getSignedAttributes().get(CMSAttributes.signingTime)
                                                 .getAttrValues().getObjectAt(0));
                    transactionToken = new LP7TransactionToken(signerPath(transaction, signer.getSID()), time.getDate());
                }
                else if ("OriginalSignature".equals(name))
                    children.add(new LP7OriginalSignature((Element) node, this, counter));
                else if ("CounterSignature".equals(name))
                    children.add(new LP7CounterSignature((Element) node, this, counter));
            }
        }
        catch (LP7Exception e)
        {
            // Passed on unchanged so that the message still names the innermost signature that
            // failed, rather than this one.
            throw e;
        }
        catch (Exception e)
        {
            throw new LP7Exception("Signature " + index + " is unreadable: " + e, e);
        }
    }

    /** The first child element of parent named localName, in namespace ns when not null. */
    static Element child(Element parent, String ns, String localName)
    {
        // Returns the first match only; a null ns accepts any namespace, including none.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())
                && (ns == null || ns.equals(node.getNamespaceURI())))
            {
                return (Element) node;
            }
        }
        return null;
    }

    /** The trimmed text of parent's child named localName, or null. */
    static String text(Element parent, String localName)
    {
        // A null parent is accepted so that callers can pass an absent SignedProperties element
        // directly.
        Element element = parent == null ? null : child(parent, null, localName);
        return element == null ? null : element.getTextContent().trim();
    }

    /** The signer's certificate found in data, then its issuers found there. */
    private static X509Certificate[] signerPath(CMSSignedData data, SignerId signerId) throws Exception
    {
        // A null selector returns every certificate in the SignedData.
        Collection all = data.getCertificatesAndCRLs("Collection", "BC").getCertificates(null);
        X509Certificate certificate = null;
        for (Iterator i = all.iterator(); i.hasNext();)
        {
            X509Certificate candidate = (X509Certificate) i.next();
            // If several certificates match the signer id, the last one wins.
            if (signerId.match(candidate))
                certificate = candidate;
        }
        Vector path = new Vector();
        // Builds the chain by matching issuer names only. The contains check ends it at a
        // self-signed certificate: for a leaf L issued by a self-signed I, the path is [L, I]. If
        // no certificate matched the signer, the result is empty.
        while (certificate != null && !path.contains(certificate))
        {
            path.add(certificate);
            X509Certificate issuer = null;
            for (Iterator i = all.iterator(); i.hasNext();)
            {
                X509Certificate candidate = (X509Certificate) i.next();
                // When several subjects share the issuer name, the last one is taken.
                if (candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()))
                    issuer = candidate;
            }
            certificate = issuer;
        }
        return (X509Certificate[]) path.toArray(new X509Certificate[path.size()]);
    }

    public abstract void visit(LP7Visitor visitor);

    public int getSignatureChildCount()
    {
        return children.size();
    }

    public LP7SignatureNode getSignatureChildAt(int i)
    {
        return (LP7SignatureNode) children.get(i);
    }

    public X509Certificate getSignerCertificate()
    {
        return path.length == 0 ? null : path[0];
    }

    public Certificate[] getSignerCertificatePath()
    {
        return path;
    }

    public Date getSigningTime() throws LP7SignatureException
    {
        if (signingTime == null)
            throw new LP7SignatureException("Signature " + index + " has no SigningTime");
        try
        {
            // Parsed again on each call from the xsd:dateTime text, which text() has already
            // trimmed.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(signingTime).toGregorianCalendar().getTime();
        }
        catch (Exception e)
        {
            throw new LP7SignatureException("Signature " + index + " has an unreadable SigningTime: " + signingTime, e);
        }
    }

    /** The LP7TimeStampToken of the signature, in document order. */
    public Collection getSignatureTimeStamps()
    {
        return timeStamps;
    }

    /** The transaction token, or null when the signature has none. */
    public LP7TransactionToken getTransactionToken()
    {
        return transactionToken;
    }

    /** The place of the signature in a depth-first walk from the appellation, which is 0. */
    public Integer getSignatureIndex()
    {
        return index;
    }

    public LP7SignatureProductionPlace getSignatureProductionPlace()
    {
        return place;
    }

    public String getSpecialMention()
    {
        return specialMention;
    }

    /** The URIs of the references of the ds:SignedInfo. */
    List referenceURIs()
    {
        // Every ds:Reference element under ds:Signature is listed in document order; a reference
        // with no URI attribute contributes an empty string.
        List uris = new ArrayList();
        NodeList references = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference");
        for (int i = 0; i < references.getLength(); i++)
            uris.add(((Element) references.item(i)).getAttribute("URI"));
        return uris;
    }

    /**
     * Verifies this signature, then its children: the XML signature with the key of its first
     * certificate, a counter signature's reference to its parent's value, the time-stamps and
     * the transaction token. The first failure is thrown naming the signature's index.
     */
    public void verify() throws LP7SignatureException
    {
        try
        {
            if (path.length == 0)
                throw fail("it has no certificate", null);
            // The fixed public key is used for the signature, and same-document references resolve
            // through the IDs that LP7DocumentFactory registered.
            DOMValidateContext context = new DOMValidateContext(path[0].getPublicKey(), signature);
            XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            if (!xmlSignature.validate(context))
                throw fail("its XML signature does not verify", null);
            // For example, a parent whose SignatureValue has Id V1 needs a reference with URI #V1
            // here.
            if (this instanceof LP7CounterSignature && !referenceURIs().contains("#" + parent.valueId))
                throw fail("it does not reference its parent's signature value", null);
            for (int i = 0; i < tokens.size(); i++)
            {
                TimeStampToken token = (TimeStampToken) tokens.get(i);
                // Bouncy Castle's validate throws when the certificate or the token's signature
                // does not check, and that exception is wrapped below as cannot be verified.
                token.validate(((LP7TimeStampToken) timeStamps.get(i)).getCertificate(), "BC");
                // The digest algorithm is the one named by the token's imprint OID, applied to the
                // decoded signature value.
                byte[] digest = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID(), "BC").digest(value);
                if (!Arrays.equals(digest, token.getTimeStampInfo().getMessageImprintDigest()))
                    throw fail("its time-stamp " + (i + 1) + " is not over its signature value", null);
            }
            if (transaction != null)
            {
                SignerInformation signer = (SignerInformation) transaction.getSignerInfos().getSigners().iterator().next();
                if (!signer.verify(transactionToken.getCertificate(), "BC"))
                    throw fail("its transaction token does not verify", null);
                // The token must carry its content embedded, and that content must be exactly the
                // signature value bytes.
                if (transaction.getSignedContent() == null
                    || !Arrays.equals(value, (byte[]) transaction.getSignedContent().getContent()))
                {
                    throw fail("its transaction token is not over its signature value", null);
                }
            }
        }
        catch (LP7SignatureException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw fail("it cannot be verified: " + e, e);
        }
        // Children are checked only after this signature passes and lie outside the try, so the
        // first child failure propagates unchanged and later siblings are not checked.
        for (int i = 0; i < children.size(); i++)
            ((LP7Signature) children.get(i)).verify();
    }

    /**
     * Returns rather than throws, so callers write throw fail(...). The message reads, for
     * example, "Signature 2 fails: it has no certificate".
     */
    private LP7SignatureException fail(String reason, Exception cause)
    {
        return new LP7SignatureException("Signature " + index + " fails: " + reason, cause);
    }
}
