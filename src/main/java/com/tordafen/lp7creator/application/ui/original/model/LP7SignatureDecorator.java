package com.tordafen.lp7creator.application.ui.original.model;

import com.tordafen.lp7.LP7Signature;
import com.tordafen.lp7.LP7SignatureTreeNode;
import com.tordafen.xlp7.signature.LP7SignatureNode;

/**
 * Click Highlights Verification Check <br/>
 * <ul>
 * <li>Root Tree Node (A,O) / (Signer,Document Content,Status)
 * <li>Parent Tree Node (O,C) / (Signer,Property,Status)
 * <li>Signer Properties
 * </ul>
 *
 */

public interface LP7SignatureDecorator extends LP7PropertyDecorator {
  /**
   * Diagnostic HTML Color
   */
  public String getDiagnosticColor();

  /**
   * The tree transformations never set the diagnostic color or message. They are meant to be
   * filled in after the decorators are built.
   */
  public void setDiagnosticColor(String diagnosticColor);

  /**
   * Diagnostic Message
   */
  public String getDiagnosticMessage();

  /**
   * Read this message together with the diagnostic color, which holds an HTML color string.
   */
  public void setDiagnosticMessage(String diagnosticMessage);

  /**
   * Get appended Signature (create as a value object if necessary).
   */
  public LP7Signature getLP7Signature();
  
  /**
   * Get appended Signature (create as a value object if necessary).
   */
  public com.tordafen.xlp7.signature.LP7Signature getXLP7Signature();

  /**
   * Connected LP7 Signature Tree Node.
   */
  public LP7SignatureTreeNode getLP7Peer();

  /**
   * Connected XLP7 Signature Tree Node.
   */
  public LP7SignatureNode getXLP7Peer();
}
