package com.tordafen.lp7creator.keystore.file;

import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.lp7creator.application.ui.original.model.cluster.CertificatePropertyDecorator;
import com.tordafen.lp7creator.keystore.LP7Handler;
import com.tordafen.lp7creator.keystore.LP7KeyStoreManager;
import com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator;
import com.tordafen.lp7creator.keystore.key.LP7Key;
import com.tordafen.lp7creator.keystore.key.LP7PersonalKey;
import com.tordafen.lp7creator.keystore.key.cluster.PrivateKeyAndCertificates;
import com.tordafen.lp7creator.keystore.store.LP7PersonalStore;
import com.tordafen.lp7creator.keystore.store.LP7Store;
import com.tordafen.lp7creator.keystore.store.LP7TrustStore;
import com.tordafen.lp7creator.keystore.store.cluster.PersonalStoreDirectoryHandler;
import com.tordafen.lp7creator.keystore.store.cluster.TrustStoreDirectoryHandler;
import com.tordafen.lp7creator.keystore.store.cluster.VirtualStoreDirectoryHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Each store is a directory under a parent directory, named alias plus a type suffix. On listing,
 * the suffix alone decides which handler type is built.
 */
public final class FileKeyStoreManager
		implements
			LP7KeyStoreManager {

	/**
	 * The property key used to define the default directory location for key
	 * certificates.
	 */
	public static final String DEFAULT_CERT_DIRECTORY_PROPERTY = "lp7.creator.default.key.directory";

	/**
	 * Defines the personal key store.
	 */
	public static final int PERSONAL_KEY_STORE = 1;

	/**
	 * Defines the trust key store.
	 */
	public static final int TRUST_KEY_STORE = 2;

	/**
	 * Defines the virtual key store.
	 */
	public static final int VIRTUAL_KEY_STORE = 3;
	/**
	 * The default certificate directory name.
	 */
	public static final String KEY_STORE_DIRECTORY = "/keystores/";

	/*
	 * PERSONAL_KEY_STORE_SUFFIX, Stores both private and public keys.
	 */
	public static final String PERSONAL_KEY_STORE_SUFFIX = ".personal";

	/*
	 * TRUST_KEY_STORE_SUFFIX, Stores only public keys.
	 */
	public static final String TRUST_KEY_STORE_SUFFIX = ".trusted";

	/*
	 * VIRTUAL_KEY_STORE_SUFFIX, the virtual key store directory suffix.
	 */
	public static final String VIRTUAL_KEY_STORE_SUFFIX = ".virtual";

	/**
	 * The application supplies the home directory, the JCE provider name for PKCS#12 and private
	 * key storage, and the context for loading decorators.
	 */
	private final LP7Application application;

	/**
	 * Constructs the key store manager.
	 * 
	 * @param application
	 *            The LP7Creator application.
	 */
	public FileKeyStoreManager(LP7Application application) {
		this.application = application;
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#getStoreDefaultDirectory()
	 */
	public LP7Handler getStoreDefaultDirectory() {
		// File resolves the leading and trailing slashes of KEY_STORE_DIRECTORY, so the result is
		// the keystores child of the home directory. Nothing is created here, and lastModified is
		// 0 if the directory is missing.
		File keystoreLocation = new File(application.getHomeDirectory(),
				KEY_STORE_DIRECTORY);
		return new DirectoryHandler(keystoreLocation,
				"store default directory",
				keystoreLocation.lastModified());
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#getSystemDirectory()
	 */
	public LP7Handler getSystemDirectory() {
		// Nothing is created here, and lastModified is 0 if the directory is missing.
		File systemLocation = new File(application.getHomeDirectory(), "system");
		return new DirectoryHandler(systemLocation,
				"system default directory",
				systemLocation.lastModified());
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#getDirectory(java.io.File)
	 */
	public LP7Handler getDirectory(File directory) {
		// directory must not be null. A path that does not exist gets lastModified 0.
		return new DirectoryHandler(directory, "directory", directory
				.lastModified());
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#createPersonalStore(com.tordafen.lp7creator.keystore.LP7Handler,
	 *      java.lang.String)
	 */
	public LP7Handler createPersonalStore(LP7Handler directory, String alias) {
		// Create the directory.
		File storeDirectory = new File(directory.getDirectory(), alias
				+ PERSONAL_KEY_STORE_SUFFIX);
		// mkdirs also creates any missing parents. If a directory with this name already exists,
		// it is reused with its contents. Alias "work" maps to "work.personal".
		storeDirectory.mkdirs();
		return new PersonalStoreDirectoryHandler(storeDirectory, alias, storeDirectory
				.lastModified());
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#createTrustStore(com.tordafen.lp7creator.keystore.LP7Handler,
	 *      java.lang.String)
	 */
	public LP7Handler createTrustStore(LP7Handler directory, String alias) {
		File storeDirectory = new File(directory.getDirectory(), alias
				+ TRUST_KEY_STORE_SUFFIX);
		// This works like createPersonalStore, giving "work.trusted" for alias "work".
		storeDirectory.mkdirs();
		return new TrustStoreDirectoryHandler(storeDirectory, alias, storeDirectory
				.lastModified());
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#createVirtualStore(com.tordafen.lp7creator.keystore.LP7Handler,
	 *      java.lang.String)
	 */
	public LP7Handler createVirtualStore(LP7Handler directory, String alias) {
		File storeDirectory = new File(directory.getDirectory(), alias
				+ VIRTUAL_KEY_STORE_SUFFIX);
		// This works like createPersonalStore, giving "work.virtual" for alias "work".
		storeDirectory.mkdirs();
		return new VirtualStoreDirectoryHandler(storeDirectory, alias, storeDirectory
				.lastModified());
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#getPersonalStore(com.tordafen.lp7creator.keystore.LP7Handler,
	 *      java.lang.String)
	 */
	public LP7Handler getPersonalStore(LP7Handler directory, String alias) {
		File storeDirectory = new File(directory.getDirectory(), alias
				+ PERSONAL_KEY_STORE_SUFFIX);
		// Unlike createPersonalStore, a missing directory gives null and nothing is created.
		if (!storeDirectory.exists())
			return null;
		return new PersonalStoreDirectoryHandler(storeDirectory, alias, storeDirectory
				.lastModified());
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#getTrustStore(com.tordafen.lp7creator.keystore.LP7Handler,
	 *      java.lang.String)
	 */
	public LP7Handler getTrustStore(LP7Handler directory, String alias) {
		File storeDirectory = new File(directory.getDirectory(), alias
				+ TRUST_KEY_STORE_SUFFIX);
		// A missing directory gives null and nothing is created.
		if (!storeDirectory.exists())
			return null;
		return new TrustStoreDirectoryHandler(storeDirectory, alias, storeDirectory
				.lastModified());
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#getVirtualStore(com.tordafen.lp7creator.keystore.LP7Handler,
	 *      java.lang.String)
	 */
	public LP7Handler getVirtualStore(LP7Handler directory, String alias) {
		File storeDirectory = new File(directory.getDirectory(), alias
				+ VIRTUAL_KEY_STORE_SUFFIX);
		// A missing directory gives null and nothing is created.
		if (!storeDirectory.exists())
			return null;
		return new VirtualStoreDirectoryHandler(storeDirectory, alias, storeDirectory
				.lastModified());
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#getAllTrustCertificate(com.tordafen.lp7creator.keystore.LP7Handler)
	 */
	public Certificate[] getAllTrustCertificate(LP7Handler directory) {
		// Collect all trust certificate.
		List certificates = new ArrayList();
		// Get all personal stores.
		List stores = getPersonalStores(directory);
		// Personal store paths are collected first, then trust store paths. Nothing is
		// de-duplicated, so a certificate shared by several paths appears once per path.
		for (Iterator i = stores.iterator(); i.hasNext();) {
			LP7Store store = (LP7Store) i.next();
			List keys = store.getKeys();
			// Get all keys in this store.
			for (int j = 0; j < keys.size(); j++) {
				LP7Key key = (LP7Key) keys.get(j);
				// Load the key decorator.
				try {
					// A key whose decorator fails to load, or is not a
					// CertificatePropertyDecorator, is skipped without notice and its certificates
					// are left out of the result.
					CertificatePropertyDecorator decorator = (CertificatePropertyDecorator) key
							.loadDecorator(application);
					// All the certificates in the certificate path are collected as
					// trusted
					certificates.addAll(Arrays.asList(decorator
							.getCertificatePath()));
				} catch (Exception e) {
				}
			}
		}
		// Get all trust stores.
		stores = getTrustStores(directory);
		for (Iterator i = stores.iterator(); i.hasNext();) {
			LP7Store store = (LP7Store) i.next();
			List keys = store.getKeys();
			// Get all keys in this store.
			for (int j = 0; j < keys.size(); j++) {
				LP7Key key = (LP7Key) keys.get(j);
				// Load the key decorator.
				try {
					CertificatePropertyDecorator decorator = (CertificatePropertyDecorator) key
							.loadDecorator(application);
					// All the certificates in the certificate path are collected as
					// trusted
					certificates.addAll(Arrays.asList(decorator
							.getCertificatePath()));
				} catch (Exception e) {
				}
			}
		}
		// Convert to array.
		return (Certificate[]) certificates
				.toArray(new Certificate[certificates.size()]);
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#getPersonalStores(com.tordafen.lp7creator.keystore.LP7Handler)
	 */
	public List getPersonalStores(LP7Handler directory) {
		// Even a plain lookup creates the directory, with any missing parents, if it is absent.
		// getAllTrustCertificate therefore creates it too.
		File home = directory.getDirectory();
		// Make sure the location exists.
		home.mkdirs();
		// Matching is by name only, so a plain file whose name ends in the suffix is listed as a
		// store as well.
		File[] content = home.listFiles(new FileFilter() {

			public boolean accept(File pathname) {
				return pathname.getName().endsWith(PERSONAL_KEY_STORE_SUFFIX);
			}
		});
		List dirs = new ArrayList(content.length);
		for (int i = 0; i < content.length; i++) {
			File file = content[i];
			String fileName = file.getName();
			// The alias is the text before the first occurrence of the suffix, so "work.personal"
			// gives "work".
			String alias = fileName.substring(0, fileName
					.indexOf(PERSONAL_KEY_STORE_SUFFIX));
			LP7Handler store = new PersonalStoreDirectoryHandler(file, alias,
					file.lastModified());
			dirs.add(store);
		}
		return dirs;
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#getTrustStores(com.tordafen.lp7creator.keystore.LP7Handler)
	 */
	public List getTrustStores(LP7Handler directory) {
		// This is the same scan as getPersonalStores, but with the trust suffix and
		// TrustStoreDirectoryHandler.
		File home = directory.getDirectory();
		// Make sure the location exists.
		home.mkdirs();
		File[] content = home.listFiles(new FileFilter() {

			public boolean accept(File pathname) {
				return pathname.getName().endsWith(TRUST_KEY_STORE_SUFFIX);
			}
		});
		List dirs = new ArrayList(content.length);
		for (int i = 0; i < content.length; i++) {
			File file = content[i];
			String fileName = file.getName();
			String alias = fileName.substring(0, fileName
					.indexOf(TRUST_KEY_STORE_SUFFIX));
			LP7Handler store = new TrustStoreDirectoryHandler(file, alias,
					file.lastModified());
			dirs.add(store);
		}
		return dirs;
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#getVirtualStores(com.tordafen.lp7creator.keystore.LP7Handler)
	 */
	public List getVirtualStores(LP7Handler directory) {
		// This is the same scan as getPersonalStores, but with the virtual suffix and
		// VirtualStoreDirectoryHandler.
		File home = directory.getDirectory();
		// Make sure the location exists.
		home.mkdirs();
		File[] content = home.listFiles(new FileFilter() {

			public boolean accept(File pathname) {
				return pathname.getName().endsWith(VIRTUAL_KEY_STORE_SUFFIX);
			}
		});
		List dirs = new ArrayList(content.length);
		for (int i = 0; i < content.length; i++) {
			File file = content[i];
			String fileName = file.getName();
			String alias = fileName.substring(0, fileName
					.indexOf(VIRTUAL_KEY_STORE_SUFFIX));
			LP7Handler store = new VirtualStoreDirectoryHandler(file, alias,
					file.lastModified());
			dirs.add(store);
		}
		return dirs;
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#getKeys(com.tordafen.lp7creator.keystore.LP7Handler)
	 */
	public List getKeys(LP7Handler store) {

		// Check if its a null or not an LP7Store.
		if (null == store || !(store instanceof LP7Store))
			return null;

		// Get the keys.
		return ((LP7Store) store).getKeys();
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#getKey(com.tordafen.lp7creator.keystore.LP7Handler,
	 *      java.lang.String)
	 */
	public LP7Key getKey(LP7Handler store, String keyAlias) {

		// Check if its a null or not an LP7Store.
		if (null == store || !(store instanceof LP7Store))
			return null;

		// A null handler, or one that is not an LP7Store, gives null instead of an exception.
		// removeKey, doesExist and hasBeenModified follow the same rule, doing nothing or
		// returning false.
		return ((LP7Store) store).getKey(keyAlias);
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#removeKey(com.tordafen.lp7creator.keystore.LP7Handler,
	 *      java.lang.String)
	 */
	public void removeKey(LP7Handler store, String keyAlias) {

		// Check if its a null or not an LP7Store.
		if (null == store || !(store instanceof LP7Store))
			return;

		((LP7Store) store).removeKey(keyAlias);
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#doesExist(com.tordafen.lp7creator.keystore.LP7Handler,
	 *      java.lang.String)
	 */
	public boolean doesExist(LP7Handler store, String keyAlias) {

		// Check if its a null or not an LP7Store.
		if (null == store || !(store instanceof LP7Store))
			return false;

		return ((LP7Store) store).doesKeyExist(keyAlias);
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#hasBeenModified(com.tordafen.lp7creator.keystore.LP7Handler)
	 */
	public boolean hasBeenModified(LP7Handler store) {

		// Check if its a null or not an LP7Store.
		if (null == store || !(store instanceof LP7Store))
			return false;

		return ((LP7Store) store).hasBeenModified();
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#loadPkcs11Key(com.tordafen.lp7creator.keystore.key.LP7Key,
	 *      java.lang.String, char[])
	 */
	public PrivateKeyAndCertificates loadPkcs11Key(LP7Key key,
			String pkcs11Library, char[] password) throws KeyStoreException,
			FileNotFoundException, IOException, NoSuchProviderException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			CertificateException {

		// Check if its a null or not an LP7PersonalKey.
		if (null == key || !(key instanceof LP7PersonalKey))
			return null;

		// A null key, or one that is not an LP7PersonalKey, gives null. No JCE provider name is
		// passed here, unlike the PKCS#12 loaders.
		return ((LP7PersonalKey) key).loadPkcs11Key(pkcs11Library, password);
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#loadPkcs12StaticKey(com.tordafen.lp7creator.keystore.key.LP7Key, char[])
	 */
	public PrivateKeyAndCertificates loadPkcs12StaticKey(LP7Key key,
			char[] password) throws KeyStoreException, IOException,
			NoSuchProviderException, NoSuchAlgorithmException,
			CertificateException, UnrecoverableKeyException {

		// Check if its a null or not an LP7PersonalKey.
		if (null == key || !(key instanceof LP7PersonalKey))
			return null;

		// The application's JCE provider is dereferenced for its name, so it must be set before
		// any PKCS#12 load.
		return ((LP7PersonalKey) key).loadPkcs12StaticKey(password, application
				.getJCEProvider().getName());
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#loadPkcs12DynamicKey(com.tordafen.lp7creator.keystore.key.LP7Key,
	 *      java.lang.String, char[])
	 */
	public PrivateKeyAndCertificates loadPkcs12DynamicKey(LP7Key key,
			String fileName, char[] password) throws KeyStoreException,
			IOException, NoSuchProviderException, NoSuchAlgorithmException,
			CertificateException, UnrecoverableKeyException {

		// Check if its a null or not an LP7PersonalKey.
		if (null == key || !(key instanceof LP7PersonalKey))
			return null;

		// The caller gives the PKCS#12 file name. The key and provider rules are the same as for
		// the static load.
		return ((LP7PersonalKey) key).loadPkcs12DynamicKey(fileName, password,
				application.getJCEProvider().getName());
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#loadKeyDecorator(com.tordafen.lp7creator.keystore.key.LP7Key)
	 */
	public final LP7CertificateDecorator loadKeyDecorator(LP7Key key)
			throws IOException, FileNotFoundException, CertificateException,
			ClassNotFoundException {
		// Ask the key to load the decorator.
		return key.loadDecorator(application);
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#storeDecorator(com.tordafen.lp7creator.keystore.LP7Handler,
	 *      java.lang.String, com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator)
	 */
	public LP7Key storeDecorator(LP7Handler store, String alias,
			LP7CertificateDecorator decorator) throws IOException {

		// This is based on the key store type.
		if (store instanceof LP7TrustStore)
			return ((LP7TrustStore) store).storeDecorator(alias, decorator);
		else if (store instanceof LP7PersonalStore)
			return ((LP7PersonalStore) store).storeDecorator(alias, decorator);
		else
			throw new IllegalArgumentException("Invalid keystore type.");
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#storeDecoratorAndKey(com.tordafen.lp7creator.keystore.LP7Handler,
	 *      java.lang.String, char[], PrivateKey,
	 *      Certificate[], com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator)
	 */
	public LP7Key storeDecoratorAndKey(LP7Handler store, String alias,
			char[] password, PrivateKey privateKey,
			Certificate[] certificatePath,
			LP7CertificateDecorator certificateDecorator)
			throws KeyStoreException, IOException, NoSuchProviderException,
			NoSuchAlgorithmException, CertificateException {

		// This is based on the key store type.
		if (store instanceof LP7PersonalStore) {
			// Only personal stores accept a private key. Any other handler, null included, is
			// rejected with IllegalArgumentException.
			return ((LP7PersonalStore) store).storeDecoratorAndKey(alias,
					password, privateKey, certificatePath, certificateDecorator, application
							.getJCEProvider());
		} else {
			throw new IllegalArgumentException("Invalid keystore type.");
		}
	}

	/*
	 * @see com.tordafen.lp7creator.keystore.LP7KeyStoreManager#copyKey(com.tordafen.lp7creator.keystore.LP7Handler,
	 *      com.tordafen.lp7creator.keystore.key.LP7Key, java.lang.String)
	 */
	public final LP7Key copyKey(LP7Handler store, LP7Key key,
			String alias) {
		// Check if its a null or not an LP7Store.
		if (null == store || !(store instanceof LP7Store))
			return null;
		// Copy the key.
		return ((LP7Store) store).copyKey(alias, (LP7Handler) key);
	}

	/**
	 * Returns the default cacerts file found in the JRE.
	 * 
	 * @return The default cacerts file found in the JRE.
	 */
	public final File getJavaStore() {
		// The path java.home/lib/security/cacerts is built but not checked, so the returned file
		// may not exist.
		String fileSeparator = System.getProperty("file.separator");

		// Check for cacerts
		File cacertsFile = new File(System.getProperty("java.home"), "lib"
				+ fileSeparator + "security" + fileSeparator + "cacerts");
		return cacertsFile;
	}
}
