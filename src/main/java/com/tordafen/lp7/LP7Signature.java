/*
 * Reads once, in the constructor, what the product shows about one CMS signer: the signer's
 * certificate chain built from the document's certificates, the signing time, signer location and
 * special mention from the signed attributes, and the time-stamp and transaction tokens from the
 * unsigned ones. The static helpers are shared with subclasses and LP7Document: certificates
 * extracts the certificate set, path builds a chain from it, and value and time read attributes.
 * Every getter returns a field filled here, and absent attributes leave it null.
 */
package com.tordafen.lp7;

import com.tordafen.lp7.cluster.LP7SignerLocation;
import com.tordafen.lp7.exceptions.LP7Exception;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.SignerLocation;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * A signature of an LP7 document (a CMS SignerInfo) with the attributes the
 * product shows. Everything is read when the document is loaded.
 */
public abstract class LP7Signature
{
    /** The maker's arc. */
    static final String TORDAFEN = "1.3.6.1.4.1.22542";

    /**
     * ORIGINAL_NUMBER, CONTENT_FILE_INFORMATION and SPECIAL_MENTION are read from signed
     * attributes, TRANSACTION_TOKEN from unsigned ones.
     */
    static final String ORIGINAL_NUMBER = TORDAFEN + ".2.1";

    static final String CONTENT_FILE_INFORMATION = TORDAFEN + ".2.2";

    static final String SPECIAL_MENTION = TORDAFEN + ".2.3";

    static final String TRANSACTION_TOKEN = TORDAFEN + ".2.4";

    /**
     * Signer location is a signed attribute; the time-stamp token below is an unsigned one.
     */
    static final String SIGNER_LOCATION = "1.2.840.113549.1.9.16.2.17";

    static final String TIME_STAMP_TOKEN = "1.2.840.113549.1.9.16.2.14";

    /**
     * Never empty: path always puts the signer's certificate first, which getCertificate relies
     * on.
     */
    private X509Certificate[] certificatePath;

    private int signatureIndex;

    private Date signingTime;

    private LP7SignerLocation signerLocation;

    private String specialMention;

    private LP7TimeStampToken timeStampToken;

    private LP7TransactionToken transactionToken;

    LP7Signature(SignerInformation signer, X509Certificate[] certificates,
            int index) throws Exception
    {
        // Throws LP7Exception when no certificate matches the signer identifier, so a signature
        // without its certificate cannot be built.
        certificatePath = path(signer.getSID(), certificates);
        signatureIndex = index;

        AttributeTable signed = signer.getSignedAttributes();
        signingTime = time(signed);

        Object value = value(signed, SIGNER_LOCATION);
        if (null != value)
        {
            SignerLocation location = SignerLocation.getInstance(value);
            String[] address = null;
            // Postal address lines are optional; each present line must be a string type or the
            // cast fails.
            ASN1Sequence lines = location.getPostalAddress();
            if (null != lines)
            {
                address = new String[lines.size()];
                for (int i = 0; i < address.length; i++)
                {
                    address[i] = ((DERString) lines.getObjectAt(i)).getString();
                }
            }
            // Locality and country are optional too and become null when missing.
            signerLocation = new LP7SignerLocation(address,
                    null == location.getLocalityName() ? null : location
                            .getLocalityName().getString(),
                    null == location.getCountryName() ? null : location
                            .getCountryName().getString());
        }

        value = value(signed, SPECIAL_MENTION);
        if (null != value)
        {
            // The special mention must be encoded as a string type; any other value ends in a
            // ClassCastException.
            specialMention = ((DERString) value).getString();
        }

        // Unsigned attributes may be absent altogether; value then returns null and both tokens
        // stay null.
        AttributeTable unsigned = signer.getUnsignedAttributes();
        value = value(unsigned, TIME_STAMP_TOKEN);
        if (null != value)
        {
            // The raw value is handed to the token class, which does its own parsing.
            timeStampToken = new LP7TimeStampToken((DEREncodable) value);
        }
        value = value(unsigned, TRANSACTION_TOKEN);
        if (null != value)
        {
            transactionToken = new LP7TransactionToken((DEREncodable) value);
        }
    }

    public abstract void visit(LP7Visitor visitor);

    /**
     * @return the signer's certificate
     */
    public X509Certificate getCertificate()
    {
        // Index 0 is the certificate matched by the signer identifier.
        return certificatePath[0];
    }

    /**
     * @return the signer's certificate, then its issuers found in the document
     */
    public X509Certificate[] getCertificatePath()
    {
        return certificatePath;
    }

    /**
     * @return the signingTime attribute, or null
     */
    public Date getSigningTime()
    {
        return signingTime;
    }

    /**
     * @return the signature time-stamp token, or null
     */
    public LP7TimeStampToken getTimeStampToken()
    {
        return timeStampToken;
    }

    /**
     * @return the transaction token (witness), or null
     */
    public LP7TransactionToken getTransactionToken()
    {
        return transactionToken;
    }

    /**
     * @return the place of the signature in a depth-first walk of the tree,
     *         the root being 0
     */
    public int getSignatureIndex()
    {
        // Numbers come from LP7Document's counter as it builds the tree: 0 for the appellation,
        // then each original signature followed by its counter signatures, with the appellation's
        // own counter signatures last.
        return signatureIndex;
    }

    /**
     * @return the signer location, or null
     */
    public LP7SignerLocation getSignerLocation()
    {
        return signerLocation;
    }

    /**
     * @return the special mention, or null
     */
    public String getSpecialMention()
    {
        return specialMention;
    }

    /**
     * @return the first value of the attribute oid, or null
     */
    static Object value(AttributeTable table, String oid)
    {
        // Signers without signed or unsigned attributes pass a null table.
        if (null == table)
        {
            return null;
        }
        Attribute attribute = table.get(new DERObjectIdentifier(oid));
        if (null == attribute)
        {
            return null;
        }
        // Only the first value of the attribute's set is returned; further values are ignored.
        return attribute.getAttrValues().getObjectAt(0);
    }

    /**
     * @return the signingTime attribute of table, or null
     */
    static Date time(AttributeTable table)
    {
        Object value = value(table, CMSAttributes.signingTime.getId());
        // Time accepts both UTCTime and GeneralizedTime encodings.
        return null == value ? null : Time.getInstance(value).getDate();
    }

    /**
     * @return the X.509 certificates carried by signedData
     */
    static X509Certificate[] certificates(CMSSignedData signedData)
            throws Exception
    {
        Vector certificates = new Vector();
        // The certificate set is read from the raw SignedData structure; a document without one
        // yields an empty array.
        ASN1Set set = SignedData.getInstance(
                signedData.getContentInfo().getContent()).getCertificates();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (int i = 0; null != set && i < set.size(); i++)
        {
            DEREncodable entry = set.getObjectAt(i);
            // Only plain certificates, which are encoded as sequences, are kept; tagged
            // alternatives such as attribute certificates are skipped.
            if (entry instanceof ASN1Sequence)
            {
                certificates.add(factory
                        .generateCertificate(new ByteArrayInputStream(
                                ((ASN1Sequence) entry).getEncoded())));
            }
        }
        return (X509Certificate[]) certificates
                .toArray(new X509Certificate[certificates.size()]);
    }

    /**
     * @return the certificate selected by signerId, then its issuers, all
     *         among certificates
     */
    static X509Certificate[] path(X509CertSelector signerId,
            X509Certificate[] certificates) throws LP7Exception
    {
        X509Certificate certificate = null;
        // The first certificate that the selector matches is taken; later matches are not looked
        // at.
        for (int i = 0; null == certificate && i < certificates.length; i++)
        {
            if (signerId.match(certificates[i]))
            {
                certificate = certificates[i];
            }
        }
        if (null == certificate)
        {
            throw new LP7Exception("Signer certificate not found: "
                    + signerId.getIssuer() + " " + signerId.getSerialNumber());
        }

        Vector path = new Vector();
        path.add(certificate);
        while (null != certificate)
        {
            X509Certificate issuer = null;
            for (int i = 0; null == issuer && i < certificates.length; i++)
            {
                // The issuer is found by name only, without checking signatures; the contains test
                // keeps each certificate at most once, so a self-signed root ends the walk instead
                // of repeating forever. Example: leaf L issued by A, with A self-signed: [L], then
                // [L, A]; A's issuer is A, already present, so the loop stops.
                if (!path.contains(certificates[i])
                        && certificates[i].getSubjectX500Principal().equals(
                                certificate.getIssuerX500Principal()))
                {
                    issuer = certificates[i];
                    path.add(issuer);
                }
            }
            // When no issuer is found, certificate becomes null and the while loop ends.
            certificate = issuer;
        }
        return (X509Certificate[]) path.toArray(new X509Certificate[path
                .size()]);
    }
}
