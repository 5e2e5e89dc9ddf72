/*
 * A signature taken from a countersignature attribute; it adds nothing to LP7Signature except
 * sending visitors to their counter-signature case.
 */
package com.tordafen.lp7;

import java.security.cert.X509Certificate;

import org.bouncycastle.cms.SignerInformation;

/**
 * A counter signature: a countersignature attribute of another signature.
 */
public class LP7CounterSignature extends LP7Signature
{
    LP7CounterSignature(SignerInformation signer,
            X509Certificate[] certificates, int index) throws Exception
    {
        super(signer, certificates, index);
    }

    public void visit(LP7Visitor visitor)
    {
        visitor.caseLP7CounterSignature(this);
    }
}
