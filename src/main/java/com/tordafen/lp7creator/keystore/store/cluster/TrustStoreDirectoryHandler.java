/*
 * Keeps a trust store as a directory of alias.decorator files, each wrapped in a TrustKeyHandler.
 * Unlike the personal store it holds no keystore files, so storing and copying touch only the
 * decorator, and renaming moves the directory to a sibling ending in .trusted.
 */
package com.tordafen.lp7creator.keystore.store.cluster;

import com.tordafen.lp7creator.keystore.LP7Handler;
import com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator;
import com.tordafen.lp7creator.keystore.key.LP7Key;
import com.tordafen.lp7creator.keystore.key.cluster.TrustKeyHandler;
import com.tordafen.lp7creator.keystore.store.LP7TrustStore;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TrustStoreDirectoryHandler
	extends StoreDirectoryHandler
	implements LP7TrustStore {

	public TrustStoreDirectoryHandler(
			File directory, String storeName, long lastModified) {
		super(directory, storeName, lastModified);
	}

	/**
	 * Returns one handler per .decorator file in the directory, built from its absolute path.
	 */
	@Override
	public final List getKeys() {
		File[] files = getDirectory().listFiles(new FileFilter(){
			public boolean accept(File file) {
				return (file.isFile() && file.getName().endsWith(".decorator"));
			}			
		});
		
		List keys = new ArrayList(files.length);
		for (int index = 0; index < files.length; index++) {			
			LP7Key key = TrustKeyHandler.createHandler(files[index].getAbsolutePath());
			keys.add(key);
		}
		
		return keys;
	}
	
	public LP7Key getKey(String alias) {
		return
			TrustKeyHandler.createHandler(
					getDirectory(), alias);
	}

	public LP7Key storeDecorator(
			String alias, LP7CertificateDecorator decorator)
			throws IOException {

		TrustKeyHandler key =
			TrustKeyHandler.createHandler(getDirectory(), alias);
		key.storeDecorator(decorator);
		
		return key;
	}

	/**
	 * Copies alias.decorator from the key's directory under the new alias; identical paths are
	 * skipped so a file is not truncated onto itself, and a failed copy gives null.
	 */
	public LP7Key copyKey(String alias, LP7Handler key) {
		
		// copy the decorator
		File sourceFile = new File(key.getDirectory(), key.getAlias() + ".decorator");
		File destinationFile = 
			new File(getDirectory(), alias + ".decorator");
		
		if(!sourceFile.equals(destinationFile)) {
			if(!copyFile(sourceFile, destinationFile))
				return null;
		}
		
		return
			TrustKeyHandler.createHandler(
					getDirectory(), alias);
	}

	public void rename(String fromAlias, String toAlias) {
		String parentPath = directory.getParent();
		File destination = new File(parentPath + File.separator + toAlias + ".trusted");
		// The directory field is updated only if the rename succeeds, so the handler keeps
		// pointing at the old directory on failure.
		if (directory.renameTo(destination))
			directory = destination;
	}
}
