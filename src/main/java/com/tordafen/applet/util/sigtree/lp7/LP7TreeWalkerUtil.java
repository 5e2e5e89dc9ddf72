/*
 * Finds the node of an LP7 document's signature tree whose signature index equals a given number,
 * checking the root first and then walking the tree depth first with the frame stack inherited
 * from LP7TreeWalker.
 */
package com.tordafen.applet.util.sigtree.lp7;

import com.tordafen.lp7.LP7Document;
import com.tordafen.lp7.LP7Signature;
import com.tordafen.lp7.LP7SignatureTreeNode;

public class LP7TreeWalkerUtil extends LP7TreeWalker
{
	private LP7Document lp7Document;

	public LP7TreeWalkerUtil(LP7Document lp7Document)
	{
		this.lp7Document = lp7Document;
	}

	public LP7SignatureTreeNode getNodeFromIndex(int index)
	{
		LP7SignatureTreeNode node = lp7Document.getRootSignature();
		if(node.getSignature().getSignatureIndex() == index)
		{
			return node;
		}
		// Clearing first keeps frames left over from an earlier walk out of this search.
		stack.clear();
		push(node, null);
		while(!stack.isEmpty())
		{
			Frame currentFrame = (Frame) stack.peek();
			// A frame with no children left is popped, so the walk goes back up to its parent; the
			// loop ends with null once every node has been visited without a match.
			if(!currentFrame.hasNextChild())
			{
				stack.pop();
				continue;
			}
			node = (LP7SignatureTreeNode) currentFrame.nextChild();
			LP7Signature signature = node.getSignature();
			if(signature.getSignatureIndex() == index)
			{
				return node;
			}
			push(node, null);
		}
		return null;
	}
}
