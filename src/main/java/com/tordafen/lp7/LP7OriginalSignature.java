package com.tordafen.lp7;

import java.security.cert.X509Certificate;

import org.bouncycastle.cms.SignerInformation;

/**
 * An original signature: a signer of the document after the appellation.
 */
public class LP7OriginalSignature extends LP7Signature
{
    /**
     * Only the package shares this constructor; it passes every argument to LP7Signature
     * unchanged.
     */
    LP7OriginalSignature(SignerInformation signer,
            X509Certificate[] certificates, int index) throws Exception
    {
        super(signer, certificates, index);
    }

    /**
     * Hands this to the visitor's original-signature case, so visitors need no type checks.
     */
    public void visit(LP7Visitor visitor)
    {
        visitor.caseLP7OriginalSignature(this);
    }
}
