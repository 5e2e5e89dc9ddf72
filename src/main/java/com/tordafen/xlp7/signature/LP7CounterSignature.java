/*
 * Adds only the visitor case to LP7Signature, passing its element, parent and counter to the
 * superclass unchanged.
 */
package com.tordafen.xlp7.signature;

import com.tordafen.xlp7.exceptions.LP7Exception;

import org.w3c.dom.Element;

/**
 * A counter signature: signs its parent's signature value.
 */
public class LP7CounterSignature extends LP7Signature
{
    LP7CounterSignature(Element element, LP7Signature parent, int[] counter) throws LP7Exception
    {
        super(element, parent, counter);
    }

    public void visit(LP7Visitor visitor)
    {
        visitor.caseLP7CounterSignature(this);
    }
}
