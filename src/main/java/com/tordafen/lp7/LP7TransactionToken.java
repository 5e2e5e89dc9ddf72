package com.tordafen.lp7;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * The transaction token (witness) of a signature: a CMS SignedData of the
 * transaction service over the signature's value.
 */
public class LP7TransactionToken
{
    private X509Certificate[] certificatePath;

    private Date signingTime;

    LP7TransactionToken(DEREncodable value) throws Exception
    {
        CMSSignedData signedData = new CMSSignedData(ContentInfo
                .getInstance(value));
        SignerInformation signer = (SignerInformation) signedData
                .getSignerInfos().getSigners().iterator().next();
        signingTime = LP7Signature.time(signer.getSignedAttributes());
        certificatePath = LP7Signature.path(signer.getSID(), LP7Signature
                .certificates(signedData));
    }

    /**
     * @return the transaction service's certificate
     */
    public X509Certificate getCertificate()
    {
        return certificatePath[0];
    }

    /**
     * @return the service's certificate, then its issuers found in the token
     */
    public X509Certificate[] getCertificatePath()
    {
        return certificatePath;
    }

    /**
     * @return the token's signingTime attribute, or null
     */
    public Date getSigningTime()
    {
        return signingTime;
    }
}
