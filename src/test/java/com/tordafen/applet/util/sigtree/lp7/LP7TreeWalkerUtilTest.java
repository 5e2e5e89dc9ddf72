/*
 * Checks how LP7TreeWalkerUtil maps a signature index to its node in documents built by LP7Writer.
 * Index 0 gives the root node itself, and higher indexes give the signatures in the order the
 * sample nests them. An index past the last signature gives null.
 */
package com.tordafen.applet.util.sigtree.lp7;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tordafen.lp7.LP7CounterSignature;
import com.tordafen.lp7.LP7Document;
import com.tordafen.lp7.LP7SignatureTreeNode;
import com.tordafen.lp7.LP7Writer;

import org.junit.Test;

public class LP7TreeWalkerUtilTest
{
    @Test
    public void findsACounterSignatureByIndexAndNothingPastTheTree() throws Exception
    {
        LP7TreeWalkerUtil walker = new LP7TreeWalkerUtil(new LP7Document(LP7Writer.sample(true)));

        // In the default sample, index 0 is the appellation, 1 the original and 2 the counter
        // signature nested under that original.
        LP7SignatureTreeNode node = walker.getNodeFromIndex(2);
        assertTrue(node.getSignature() instanceof LP7CounterSignature);
        assertTrue(node.getSignature().getSignatureIndex() == 2);
        // The default sample holds only three signatures, so index 3 is already past the tree.
        assertNull(walker.getNodeFromIndex(3));
    }

    @Test
    public void findsTheRootAndWalksOnlyItsOwnDocument() throws Exception
    {
        LP7Document six = new LP7Document(LP7Writer.sample(true, 4));
        LP7TreeWalkerUtil walker = new LP7TreeWalkerUtil(six);
        assertSame(six.getRootSignature(), walker.getNodeFromIndex(0));
        assertTrue(walker.getNodeFromIndex(1).getSignature().getSignatureIndex() == 1);
        // Index 4 is past the three signatures of a fresh default sample, so this walker must see
        // only its own document and not the larger one built above.
        assertNull(new LP7TreeWalkerUtil(new LP7Document(LP7Writer.sample(true))).getNodeFromIndex(4));
    }
}
