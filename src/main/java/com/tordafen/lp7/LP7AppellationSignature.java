/*
 * Adds two optional attributes, read from the appellation's signed attributes, to the common
 * signature data, and sends visitors to their appellation case.
 */
package com.tordafen.lp7;

import com.tordafen.lp7.cluster.LP7ContentFileInformation;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Hex;

/**
 * The appellation signature: the first signer of the document, root of the
 * signature tree.
 */
public class LP7AppellationSignature extends LP7Signature
{
    /**
     * Hex of the attribute's octets, lowercase as Hex.encode gives it: octets 0x0A 0xFF become
     * 0aff.
     */
    private String originalNumberHex;

    private LP7ContentFileInformation contentFileInformation;

    LP7AppellationSignature(SignerInformation signer,
            X509Certificate[] certificates, int index) throws Exception
    {
        super(signer, certificates, index);

        // An absent attribute leaves the field null.
        Object value = value(signer.getSignedAttributes(), ORIGINAL_NUMBER);
        if (null != value)
        {
            originalNumberHex = new String(Hex.encode(ASN1OctetString
                    .getInstance(value).getOctets()));
        }

        value = value(signer.getSignedAttributes(), CONTENT_FILE_INFORMATION);
        if (null != value)
        {
            ASN1Sequence sequence = ASN1Sequence.getInstance(value);
            // The attribute is read as a sequence of two strings and a generalized time, passed in
            // that order; fewer elements or other types make construction fail.
            contentFileInformation = new LP7ContentFileInformation(
                    ((DERString) sequence.getObjectAt(0)).getString(),
                    ((DERString) sequence.getObjectAt(1)).getString(),
                    DERGeneralizedTime.getInstance(sequence.getObjectAt(2))
                            .getDate());
        }
    }

    public void visit(LP7Visitor visitor)
    {
        // Double dispatch: the visitor's appellation case receives this object.
        visitor.caseLP7AppellationSignature(this);
    }

    /**
     * @return the original number in hexadecimal, or null
     */
    public String getOriginalNumberHex()
    {
        return originalNumberHex;
    }

    /**
     * @return the signed file's information, or null
     */
    public LP7ContentFileInformation getContentFileInformation()
    {
        return contentFileInformation;
    }
}
