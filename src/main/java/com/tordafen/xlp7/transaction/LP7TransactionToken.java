/*
 * Holds a certificate path and signing time given by the caller, and exposes the path's first
 * entry as the service's certificate.
 */
package com.tordafen.xlp7.transaction;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * The transaction service's token over a signature value: its certificate path and signing time.
 */
public class LP7TransactionToken
{
    private final X509Certificate[] path;
    private final Date signingTime;

    /**
     * Both values are stored as given, and signingTime may be null.
     */
    public LP7TransactionToken(X509Certificate[] path, Date signingTime)
    {
        this.path = path;
        this.signingTime = signingTime;
    }

    public X509Certificate getCertificate()
    {
        // An empty path gives null here instead of throwing an index error.
        return path.length == 0 ? null : path[0];
    }

    public Certificate[] getCertificatePath()
    {
        return path;
    }

    public Date getSigningTime()
    {
        return signingTime;
    }
}
