/*
 * Declares the operations for finding, creating and reading key stores and the keys in them, all
 * addressed through LP7Handler objects. A handler comes from getStoreDefaultDirectory,
 * getSystemDirectory or getDirectory, and is then passed to the list, create and get methods for
 * personal, trust and virtual stores. Keys are named by alias within a handler. A key is stored
 * either as a decorator alone or as a decorator with a private key and certificate chain. It can
 * then be read back through one of three loaders, whose parameters match the three key-access
 * kinds defined in the decorator package. The returned lists are raw, so callers cast their
 * elements.
 */
package com.tordafen.lp7creator.keystore;

import com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator;
import com.tordafen.lp7creator.keystore.key.LP7Key;
import com.tordafen.lp7creator.keystore.key.cluster.PrivateKeyAndCertificates;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

public interface LP7KeyStoreManager {
	public LP7Handler getStoreDefaultDirectory();
	public LP7Handler getSystemDirectory();
	public LP7Handler getDirectory(File directory);
	public List getPersonalStores(LP7Handler lp7handler);
	public List getTrustStores(LP7Handler lp7handler);
	public List getVirtualStores(LP7Handler lp7handler);
	public LP7Handler createPersonalStore(LP7Handler lp7handler, String alias);
	public LP7Handler createTrustStore(LP7Handler lp7handler, String alias);
	public LP7Handler createVirtualStore(LP7Handler lp7handler, String alias);
	public LP7Handler getPersonalStore(LP7Handler lp7handler, String alias);
	public LP7Handler getTrustStore(LP7Handler lp7handler, String alias);
	public LP7Handler getVirtualStore(LP7Handler lp7handler, String alias);
	public Certificate[] getAllTrustCertificate(LP7Handler lp7handler);
	public List getKeys(LP7Handler lp7handler);
	public LP7Key getKey(LP7Handler lp7handler, String alias);
	public void removeKey(LP7Handler lp7handler, String alias);
	/**
	 * Takes a decorator but no private key, so it fits entries whose decorator describes access to
	 * a key held elsewhere; it is the only store method that throws only IOException.
	 */
	public LP7Key storeDecorator(LP7Handler lp7handler, String alias, LP7CertificateDecorator certificateDecorator) throws IOException;
	public LP7Key storeDecoratorAndKey(LP7Handler lp7handler, String alias, char[] password, PrivateKey privateKey, Certificate[] certificateChain, LP7CertificateDecorator certificateDecorator) throws KeyStoreException, IOException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException;
	/**
	 * The destination is given by its own handler, and the copy gets the supplied alias rather
	 * than the source key's alias.
	 */
	public LP7Key copyKey(LP7Handler lp7HandlerTo, LP7Key key, String alias) throws KeyStoreException, IOException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException;
	/**
	 * The string and PIN parameters match what a PKCS#11 access records, a library name. The two
	 * PKCS#12 loaders differ in the same way: the static one takes only a password, and the
	 * dynamic one also takes a file, as PKCS12KeyDecoratorDynamicAccess records a default file.
	 */
	public PrivateKeyAndCertificates loadPkcs11Key(LP7Key lp7Key, String fileDll, char[] pin) throws KeyStoreException, FileNotFoundException, IOException, NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException;
	public PrivateKeyAndCertificates loadPkcs12StaticKey(LP7Key lp7Key, char[] password) throws KeyStoreException, IOException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, java.security.UnrecoverableKeyException;
	public PrivateKeyAndCertificates loadPkcs12DynamicKey(LP7Key lp7Key, String file, char[] password) throws KeyStoreException, IOException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException;
	public LP7CertificateDecorator loadKeyDecorator(LP7Key lp7key) throws IOException, FileNotFoundException, CertificateException, ClassNotFoundException;
	public boolean hasBeenModified(LP7Handler lp7handler);
	public boolean doesExist(LP7Handler lp7handler, String keyAlias);
}
