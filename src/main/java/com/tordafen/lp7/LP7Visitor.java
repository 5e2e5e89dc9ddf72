package com.tordafen.lp7;

/**
 * Visits the three kinds of signature of an LP7 document.
 */
public interface LP7Visitor
{
    public void caseLP7AppellationSignature(LP7AppellationSignature signature);

    public void caseLP7OriginalSignature(LP7OriginalSignature signature);

    public void caseLP7CounterSignature(LP7CounterSignature signature);
}
