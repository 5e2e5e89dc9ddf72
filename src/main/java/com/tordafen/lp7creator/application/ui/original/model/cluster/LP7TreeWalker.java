/*
 * Supports walking a Swing tree without recursion. Each Frame pairs a node with a caller-supplied
 * object and a cursor over that node's children. push builds a frame and places it on one static
 * stack that all callers share.
 */
package com.tordafen.lp7creator.application.ui.original.model.cluster;

import java.util.Enumeration;
import java.util.Stack;

import javax.swing.tree.MutableTreeNode;

public class LP7TreeWalker {
    public static final class Frame {

        public MutableTreeNode getNode() {
            return this.node;
        }

        public Object getObject() {
            return this.object;
        }

        /**
         * Advances the shared cursor; once the children run out, Enumeration throws
         * NoSuchElementException, so check hasNextChild first.
         */
        public Object nextChild() {
            return this.children.nextElement();
        }

        public boolean hasNextChild() {
            return this.children.hasMoreElements();
        }

        public Frame(final MutableTreeNode node, final Object object) {
            this.node = node;
            this.children = node.children();
            this.object = object;
        }

        private MutableTreeNode node;
        private Enumeration children;
        private Object object;
    }

    public static Frame push(final MutableTreeNode parent, final Object object) {
        final Frame frame = new Frame(parent, object);
        stack.push(frame);
        return frame;
    }

    /**
     * This single static stack is shared by every caller; nothing here pops frames, so callers
     * must remove their own.
     */
    public static Stack stack = new Stack();
}
