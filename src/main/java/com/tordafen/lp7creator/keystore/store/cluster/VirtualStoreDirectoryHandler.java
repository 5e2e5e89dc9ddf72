/*
 * Keeps a virtual store that owns no key files. Each key is a property named KEY- plus the alias,
 * whose value is the absolute path of a decorator file elsewhere, and the store's .properties file
 * is saved on every change. Lookups turn a recorded path back into a PersonalKeyHandler only while
 * that file still exists, and removing a key drops just the property.
 */
package com.tordafen.lp7creator.keystore.store.cluster;

import com.tordafen.lp7creator.keystore.LP7Handler;
import com.tordafen.lp7creator.keystore.file.Handler;
import com.tordafen.lp7creator.keystore.key.LP7Key;
import com.tordafen.lp7creator.keystore.key.cluster.PersonalKeyHandler;
import com.tordafen.lp7creator.keystore.store.LP7VirtualStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class VirtualStoreDirectoryHandler
	extends Handler
	implements LP7VirtualStore {

	/**
	 * Prefix that separates key entries from other properties kept in the same file.
	 */
	private static final String KEY_PREFIX = "KEY-";
	
	public VirtualStoreDirectoryHandler(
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

	/**
	 * A key exists if a file path is recorded for the alias given.
	 */
	public boolean doesKeyExist(String alias) {
		return
			(null != getProperty(KEY_PREFIX + alias));
	}
	
	/** 
	 * A virtual store never truly copies a key (only the filepath specifying 
	 * the actual key).
	 * 
	 * @see com.tordafen.lp7creator.keystore.store.LP7Store#copyKey(java.lang.String, com.tordafen.lp7creator.keystore.LP7Handler)
	 */
	public LP7Key copyKey(String alias, LP7Handler key) {
		
		// record the path of the decorator
		File source = 
			new File(key.getDirectory(), key.getAlias() + ".decorator");
		
		// For example, alias bob and a key alice in /d record KEY-bob=/d/alice.decorator; the
		// returned handler points at /d, not at this store.
		setProperty(KEY_PREFIX + alias, source.getAbsolutePath());
		return 
			PersonalKeyHandler.createHandler(key.getDirectory(), key.getAlias());
	}

	
	/** 
	 * @see com.tordafen.lp7creator.keystore.store.LP7Store#getKeys()
	 */
	public List getKeys() {
		Enumeration propertyNames = properties.propertyNames();
		List keys = new ArrayList();
		while(propertyNames.hasMoreElements()) {			
			String propertyName = propertyNames.nextElement().toString();
			
			// just handle keys, ignore other properties
			if(propertyName.startsWith(KEY_PREFIX)) {
				String propertyValue = (String)properties.get(propertyName);
				if(null != propertyValue) {
					File file = new File(propertyValue);	
					// Entries whose recorded path no longer exists are skipped silently rather
					// than reported.
					if(file.exists()) {					
						LP7Handler filehandler = PersonalKeyHandler.createHandler(propertyValue);
						keys.add(filehandler);
					}
				}
			}
		}
		
		return keys;
	}
	
	public LP7Key getKey(String alias) {
		String propertyValue = 
			(String)properties.get(KEY_PREFIX + alias);
		File file = (null != propertyValue ? new File(propertyValue) : null);
		// Returns null both when no path is recorded for the alias and when the recorded file is
		// gone.
		if((null != propertyValue) && file.exists()) {
			return PersonalKeyHandler.createHandler(propertyValue);
		}
		
		return null;
	}
	
	public void removeKey(String alias) {
		removeProperty(KEY_PREFIX + alias);
	}
	
	/**
	 * Rewrites every stored value that starts with fromAlias as a plain string prefix, e.g. from
	 * /s/a to /s/b turns /s/a/k.decorator into /s/b/k.decorator; each change is saved at once
	 * through setProperty.
	 */
	public void rename(String fromAlias, String toAlias) {
		Enumeration propertyNames = properties.propertyNames();
		while (propertyNames.hasMoreElements()) {
			String propertyName = (String) propertyNames.nextElement();
			String propertyValue = properties.getProperty(propertyName);
			if (propertyValue.startsWith(fromAlias)) {
				propertyValue = toAlias + propertyValue.substring(fromAlias.length());
				setProperty(propertyName, propertyValue);
			}
		}
	}
}
