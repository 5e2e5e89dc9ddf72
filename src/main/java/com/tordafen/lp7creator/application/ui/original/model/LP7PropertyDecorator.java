package com.tordafen.lp7creator.application.ui.original.model;

import java.io.Serializable;
import java.util.Map;

import javax.swing.Icon;

/**
 * Click Highlights and Property Editor for Document and Certificate (3) <br/>
 * <br/>
 * <ul>
 * <li>X.LP7 Tree Node (Document)
 * <li>Root Tree Node (A)
 * <li>Parent Tree Node (O,C for chaining callback)
 * <li>Signer Tree Node (A,O,C)
 * <li>Signer Properties (A,O,C)
 * </ul>
 * 
 * <br/>
 * Icon: Key Decorator interface <br/>
 * <br/>
 * <ul>
 * <li>Key Decorator (Identity, Friendly Name, Customized values ...)
 * <li>CA Certificate Chain (TODO: Check)
 * <li>Property List (TODO:Engine?)
 * </ul>
 * 
 * 
 * Identity, Friendly Name, Customized values ... *
 */
public interface LP7PropertyDecorator extends Serializable {
  /**
   * Extends Serializable, so values stored through setProperty or setProperties must themselves be
   * serializable for a decorator to serialize.
   */
  public String getIdentity();

  public Object getProperty(String key);

  public void setProperty(String key, Object value);

  public Map getProperties();

  public void setProperties(Map properties);

  /**
   * A key decorator's icon becomes the signature node's icon. When no key matches, the node gets a
   * null icon.
   */
  public Icon getIcon();

  public void setIcon(Icon icon);
}
