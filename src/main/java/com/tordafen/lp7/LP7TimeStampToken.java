package com.tordafen.lp7;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * The RFC 3161 signature time-stamp token of a signature.
 */
public class LP7TimeStampToken
{
    private X509Certificate[] certificatePath;

    private Date genTime;

    LP7TimeStampToken(DEREncodable value) throws Exception
    {
        CMSSignedData signedData = new CMSSignedData(ContentInfo
                .getInstance(value));
        TimeStampToken token = new TimeStampToken(signedData);
        genTime = token.getTimeStampInfo().getGenTime();
        certificatePath = LP7Signature.path(token.getSID(), LP7Signature
                .certificates(signedData));
    }

    /**
     * @return the time-stamping authority's certificate
     */
    public X509Certificate getCertificate()
    {
        return certificatePath[0];
    }

    /**
     * @return the authority's certificate, then its issuers found in the token
     */
    public X509Certificate[] getCertificatePath()
    {
        return certificatePath;
    }

    public Date getGenTime()
    {
        return genTime;
    }
}
