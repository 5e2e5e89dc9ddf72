package com.tordafen.lp7;

import java.util.List;
import java.util.Vector;

/**
 * A signature of an LP7 document with the signatures made under it.
 */
public class LP7SignatureTreeNode
{
    private LP7Signature signature;

    private Vector children = new Vector();

    LP7SignatureTreeNode(LP7Signature signature)
    {
        this.signature = signature;
    }

    void add(LP7SignatureTreeNode child)
    {
        children.add(child);
    }

    public LP7Signature getSignature()
    {
        return signature;
    }

    public int getChildCount()
    {
        return children.size();
    }

    public LP7SignatureTreeNode getChildAt(int index)
    {
        return (LP7SignatureTreeNode) children.get(index);
    }

    /**
     * @return the child nodes (LP7SignatureTreeNode), in order
     */
    public List children()
    {
        return children;
    }
}
