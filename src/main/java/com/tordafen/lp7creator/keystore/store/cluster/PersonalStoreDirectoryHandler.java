/*
 * Keeps a personal store as a directory where each key is an optional alias.p12 keystore plus an
 * alias.decorator file. Listing, lookup and storing build PersonalKeyHandler objects over that
 * directory, so the files are the only key state. Copying pulls files in from another handler's
 * directory, and renaming moves the directory to a sibling ending in .personal.
 */
package com.tordafen.lp7creator.keystore.store.cluster;

import com.tordafen.lp7creator.keystore.LP7Handler;
import com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator;
import com.tordafen.lp7creator.keystore.key.LP7Key;
import com.tordafen.lp7creator.keystore.key.cluster.PersonalKeyHandler;
import com.tordafen.lp7creator.keystore.store.LP7PersonalStore;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

public class PersonalStoreDirectoryHandler
	extends StoreDirectoryHandler
	implements LP7PersonalStore {

	public PersonalStoreDirectoryHandler(
			File directory, String storeName, long lastModified) {
		super(directory, storeName, lastModified);		
	}

	/**
	 * Gives one handler per .decorator file, built from its absolute path, so a .p12 with no
	 * matching decorator is not listed.
	 */
	public final List getKeys() {
		File[] files = getDirectory().listFiles(new FileFilter(){
			public boolean accept(File file) {
				return (file.isFile() && file.getName().endsWith(".decorator"));
			}			
		});
		
		List keys = new ArrayList(files.length);
		for (int index = 0; index < files.length; index++) {			
			LP7Key key = PersonalKeyHandler.createHandler(files[index].getAbsolutePath());
			keys.add(key);
		}
		
		return keys;
	}
	
	public LP7Key getKey(String alias) {
		return
			PersonalKeyHandler.createHandler(
					getDirectory(), alias);
	}
	
	public LP7Key storeDecorator(
			String alias, LP7CertificateDecorator decorator) 
			throws IOException {

		PersonalKeyHandler key =
			PersonalKeyHandler.createHandler(getDirectory(), alias);
		key.storeDecorator(decorator);
		
		return key;
	}
	
	public final LP7Key storeDecoratorAndKey(String alias, char[] password, 
			PrivateKey privateKey, Certificate[] certificatePath, 
			LP7CertificateDecorator decorator, Provider jceProvider) 
	throws KeyStoreException, IOException, 
			NoSuchAlgorithmException, CertificateException {
	
		PersonalKeyHandler key =
			PersonalKeyHandler.createHandler(getDirectory(), alias);
		// The keystore is written before the decorator; if storeKey throws, no decorator is
		// written and the exception reaches the caller.
		key.storeKey(alias, password, privateKey, certificatePath, jceProvider);
		key.storeDecorator(decorator);
		
		return key;
	}
	
	/**
	 * Copies under the new alias, e.g. alias bob from key alice in D copies D/alice.p12 to bob.p12
	 * and D/alice.decorator to bob.decorator; null means a copy failed.
	 */
	public LP7Key copyKey(String alias, LP7Handler key) {
		
		// copy the keystore file as well, if any
		File sourceFile = 
			new File(key.getDirectory(), key.getAlias() + ".p12");		
		if(sourceFile.exists()) {
			File destinationFile = 
				new File(getDirectory(), alias + ".p12");
			
			// Identical paths are skipped because copyFile opens an output stream on the
			// destination, which would truncate the file before it is read.
			if(!sourceFile.equals(destinationFile)) {
				if(!copyFile(sourceFile, destinationFile))
					return null;
			}
		}
		
		// copy the decorator
		sourceFile = new File(key.getDirectory(), key.getAlias() + ".decorator");
		File destinationFile = 
			new File(getDirectory(), alias + ".decorator");
		
		// The decorator is always copied; a missing source makes copyFile fail, so null is
		// returned.
		if(!sourceFile.equals(destinationFile)) {
			if(!copyFile(sourceFile, destinationFile))
				return null;
		}
		
		return
			PersonalKeyHandler.createHandler(
					getDirectory(), alias);
	}

	public void rename(String fromAlias, String toAlias) {
		String parentPath = directory.getParent();
		File destination = new File(parentPath + File.separator + toAlias + ".personal");
		// The directory field changes only when the file system rename succeeds, so on failure the
		// handler keeps the old directory.
		if (directory.renameTo(destination))
			directory = destination;
	}

}
