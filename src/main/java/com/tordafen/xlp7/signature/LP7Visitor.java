package com.tordafen.xlp7.signature;

/**
 * Visits the signatures of an XLP7 document by their kind.
 */
public interface LP7Visitor
{
    public void caseLP7AppellationSignature(LP7AppellationSignature signature);

    public void caseLP7OriginalSignature(LP7OriginalSignature signature);

    public void caseLP7CounterSignature(LP7CounterSignature signature);
}
