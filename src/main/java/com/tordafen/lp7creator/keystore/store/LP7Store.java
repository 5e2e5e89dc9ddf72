package com.tordafen.lp7creator.keystore.store;

import com.tordafen.lp7creator.keystore.LP7Handler;
import com.tordafen.lp7creator.keystore.key.LP7Key;

import java.util.List;

/**
 * Common operations of a key container, whatever its storage. Keys are addressed by alias, and
 * getKey returns null when no key exists under that alias, so callers must check the result.
 */
public interface LP7Store {

	/**
	 * Returns true if the store has changed since either it was loaded or it was 
	 * last stored.
	 * 
	 * @return
	 */
	public boolean hasBeenModified();
	
	/**
	 * Returns the keys of this store.
	 * 
	 * @return
	 */
	public List getKeys();
	
	/**
	 * Returns true if a certificate decorator with the alias given exists.
	 * 
	 * @param alias
	 * @return
	 */
	public boolean doesKeyExist(String alias);
	
	/**
	 * Copy the key specified into this store
	 * 
	 * @param alias the alias to store the key under
	 * @param key the key to copy
	 */
	public LP7Key copyKey(String alias, LP7Handler key);
	
	/**
	 * Returns the key indexed by the alias specified if the key exists.
	 * 
	 * @param alias
	 * @return the key if it exists or null otherwise
	 */
	public LP7Key getKey(String alias);
	
	/**
	 * Remove the key indexed by the alias specified.
	 * 
	 * @param alias
	 */
	public void removeKey(String alias);
	
	/**
	 * Rename from old store name to new store name.
	 * 
	 * @param oldStoreName
	 * @param newStoreName
	 */
	public void rename(String oldStoreName, String newStoreName);
	
}
