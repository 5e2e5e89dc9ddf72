/*
 * Base for directory-backed stores. It loads the store's .properties file when built and writes it
 * back after every property change. It answers removal and existence through the subclass's
 * getKey, and supplies the byte copy the subclasses use to bring key files in.
 */
package com.tordafen.lp7creator.keystore.store.cluster;

import com.tordafen.lp7creator.keystore.file.Handler;
import com.tordafen.lp7creator.keystore.key.LP7Key;
import com.tordafen.lp7creator.keystore.store.LP7Store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

//package level access only
abstract class StoreDirectoryHandler
	extends Handler
	implements LP7Store {
	
	public StoreDirectoryHandler(
			File directory, String storeName, long lastModified) {
		super(directory, storeName, lastModified);
		
		loadProperties(new File(getDirectory(), ".properties"));
	}

	public Object getProperty(Object key) {
		return properties.get(key);
	}

	public void setProperty(Object key, Object value) {
		properties.put(key, value);
		storeProperties(new File(getDirectory(), ".properties"));
	}

	public void removeProperty(Object key) {
		properties.remove(key);
		storeProperties(new File(getDirectory(), ".properties"));
	}

	public void removeKey(String alias) {
		LP7Key key = getKey(alias);
		key.delete();
	}

	public boolean doesKeyExist(String alias) {
		LP7Key key = getKey(alias);
		return key.doesExist();
	}

	/**
	 * Copies in 1024-byte chunks and returns false on any Throwable; after a failure the
	 * destination is deleted, even one that existed before the call, and both streams are closed
	 * with close errors ignored.
	 */
	protected boolean copyFile(File sourceFile, File destinationFile) {
		boolean success = false;
		FileInputStream srcStream = null;
		FileOutputStream destinationStream = null; 
		try {
			destinationFile.createNewFile();
			srcStream = new FileInputStream(sourceFile);
			destinationStream = new FileOutputStream(destinationFile);
			
			int nbBytesRead = 0;
			byte buffer[] = new byte[1024]; 
			while ((nbBytesRead = srcStream.read(buffer)) != -1){
				destinationStream.write(buffer, 0, nbBytesRead);
			}
			
			success = true;
		} catch (Throwable t) {
			success = false;
		} finally {
			try {
				if (srcStream != null) {srcStream.close();}
			} catch (Exception e) {}
			try {
				if (destinationStream != null) {destinationStream.close();}
			} catch (Exception e) {}
		}
		if (!success) destinationFile.delete();
		return success;
	}
	
}
