package com.tordafen.crl;

import java.security.cert.X509CRL;

/**
 * The outcome of loading the CRL of one distribution point: either the CRL, checked with the
 * key of the certificate's issuer, or the error that kept it from one.
 */
public class CRLVerificationResult
{
    private X509CRL crl;
    private Throwable processCRLException;

    CRLVerificationResult(X509CRL crl, Throwable processCRLException)
    {
        this.crl = crl;
        this.processCRLException = processCRLException;
    }

    /** The CRL, null when getProcessCRLException() is not null. */
    public X509CRL getCRL()
    {
        return crl;
    }

    /** Why no CRL could be had, null when there is one. */
    public Throwable getProcessCRLException()
    {
        return processCRLException;
    }
}
