package com.tordafen.lp7creator.application.ui.original.model;

import javax.swing.tree.MutableTreeNode;

/**
 * Parent Tree Node (C)
 * <ul>
 * <li> Icon
 * <li> Endorser (FriendlyName)
 * <li> Rollback Action
 * <li> Signature Status
 * </ul>
 *
 */
public interface LP7CounterSignatureDecorator extends LP7SignatureDecorator {
  /**
   * The tree transformations set the decorator as this node's user object.
   */
  public MutableTreeNode getNode();
}
