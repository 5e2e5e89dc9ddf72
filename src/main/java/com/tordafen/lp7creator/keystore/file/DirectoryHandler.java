/*
 * Wraps a plain directory as a Handler built from its File, alias and modification time, keeping
 * no properties; property lookups return null.
 */
package com.tordafen.lp7creator.keystore.file;

import java.io.File;

public final class DirectoryHandler extends Handler {

	public DirectoryHandler(File directory, String alias, long lastModified) {
		super(directory, alias, lastModified);
	}

	public void setProperty(Object key, Object value) {
	}

	public Object getProperty(Object key) {
		return null;
	}

	public void removeProperty(Object key) {
	}
}
