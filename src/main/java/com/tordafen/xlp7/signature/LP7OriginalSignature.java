package com.tordafen.xlp7.signature;

import com.tordafen.xlp7.exceptions.LP7Exception;

import org.w3c.dom.Element;

/**
 * An original signature: signs the content elements, under the appellation or another signature.
 */
public class LP7OriginalSignature extends LP7Signature
{
    LP7OriginalSignature(Element element, LP7Signature parent, int[] counter) throws LP7Exception
    {
        super(element, parent, counter);
    }

    public void visit(LP7Visitor visitor)
    {
        visitor.caseLP7OriginalSignature(this);
    }
}
