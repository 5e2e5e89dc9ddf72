package com.tordafen.lp7creator.application.ui.original.model;

import javax.swing.tree.MutableTreeNode;

/**
 * Root Tree Node (A)
 * <ul>
 * <li> Icon
 * <li> Signer (FriendlyName)
 * <li> Document Content (Content/Stream)
 * <li> Signature Status
 * </ul>
 *
 */

public interface LP7AppellationDecorator extends LP7SignatureDecorator {
  /**
   * Both tree transformations set the decorator as the user object of the Swing node built with
   * it.
   */
  public MutableTreeNode getNode();
  public String getSignedContentFileName();
}
