package com.tordafen.xlp7;

import com.tordafen.xlp7.content.SignedContent;
import com.tordafen.xlp7.exceptions.LP7SignatureException;
import com.tordafen.xlp7.signature.LP7Signature;

/**
 * An XLP7 document: its content elements and its tree of signatures.
 */
public class LP7Document
{
    private final SignedContent[] contents;
    private final LP7Signature appellation;

    LP7Document(SignedContent[] contents, LP7Signature appellation)
    {
        this.contents = contents;
        this.appellation = appellation;
    }

    /** Verifies every signature of the tree; the first failure names the signature's index. */
    public void verify() throws LP7SignatureException
    {
        appellation.verify();
    }

    /** The content elements, in document order. */
    public SignedContent[] getSignedContent()
    {
        return contents;
    }

    public LP7Signature getAppellationSignature()
    {
        return appellation;
    }
}
