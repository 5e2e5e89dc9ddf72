package com.tordafen.lp7creator.application.ui.original.model;

import com.tordafen.crl.CRLManager;
import com.tordafen.lp7creator.keystore.LP7Handler;
import com.tordafen.lp7creator.keystore.LP7KeyStoreManager;
import com.tordafen.lp7creator.keystore.key.LP7Key;

import java.io.File;
import java.security.Provider;
import java.util.Properties;

/**
 * Context read by both tree transformations. They take personal and trust stores from the key
 * store manager, and use the JCE provider's name to obtain SHA1.
 */
public interface LP7Application {
  /**
   * Home directory for LP7Creator.
   */
  public File getHomeDirectory();

  /**
   * Working directory for LP7Creator operations.
   */
  public File getWorkingDirectory();

  /**
   * Runtime parameters
   */
  public Properties getApplicationProperties();

  /**
   * Access to the keystores.
   */
  public LP7KeyStoreManager getKeyStoreManager();

  /**
   * Application Decorated Key
   */
  public LP7Key getAppellationSignature();

  /**
   * Application Decorated Key with transactionId
   */
  public LP7Key getTransactionSignature();

  /**
   * System KeyStore
   */
  public LP7Handler getSystemKeyStore();

  /**
   * JCE Provider
   */
  public Provider getJCEProvider();

  /**
   * Prefered Message Digest algorithm
   */
  public String getPreferedMessageDigestAlgorithm();

  /**
   * Certificate Revocation List
   */
  public CRLManager getCRLManager();
}
