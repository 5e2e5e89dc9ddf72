/*
 * Holds frames for walking a signature tree with an explicit stack. Each frame pairs a node with
 * an iterator over its children and an object the caller attaches.
 */
package com.tordafen.applet.util.sigtree.lp7;

import com.tordafen.lp7.LP7SignatureTreeNode;

import java.util.Iterator;
import java.util.Stack;

class LP7TreeWalker
{
    /**
     * A signature tree node with an iterator over its children and an
     * associated object.
     */
    static final class Frame
    {
        private LP7SignatureTreeNode node;

        private Iterator childrenIterator;

        private Object object;

        Frame(LP7SignatureTreeNode node, Object object)
        {
            this.node = node;
            // The iterator is created once here, so a frame passes over its children a single
            // time, in the order children() returns them.
            childrenIterator = node.children().iterator();
            this.object = object;
        }

        LP7SignatureTreeNode getNode()
        {
            return node;
        }

        Object getObject()
        {
            return object;
        }

        /**
         * Under the Iterator contract this throws NoSuchElementException once the children run
         * out, so call hasNextChild first.
         */
        Object nextChild()
        {
            return childrenIterator.next();
        }

        boolean hasNextChild()
        {
            return childrenIterator.hasNext();
        }
    }

    /**
     * Static, so one stack is shared by every caller in the JVM.
     */
    static Stack stack = new Stack();

    static Frame push(LP7SignatureTreeNode node, Object object)
    {
        Frame frame = new Frame(node, object);
        stack.push(frame);
        return frame;
    }

}
