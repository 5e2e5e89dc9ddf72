package com.tordafen.xlp7.timestamp;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * An RFC 3161 time-stamp token of a signature: the TSA's certificate path and the generation time.
 */
public class LP7TimeStampToken
{
    private final X509Certificate[] path;
    private final Date genTime;

    public LP7TimeStampToken(X509Certificate[] path, Date genTime)
    {
        this.path = path;
        this.genTime = genTime;
    }

    public X509Certificate getCertificate()
    {
        return path.length == 0 ? null : path[0];
    }

    public Certificate[] getCertificatePath()
    {
        return path;
    }

    public Date getGenTime()
    {
        return genTime;
    }
}
