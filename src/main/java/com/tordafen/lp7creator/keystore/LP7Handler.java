/*
 * Describes a store location that has a directory, an alias, a modified flag and a key-to-value
 * property map, plus a comparator that orders such objects by the value stored under one property
 * key.
 */
package com.tordafen.lp7creator.keystore;

import java.io.File;
import java.util.Comparator;

public interface LP7Handler {
	public File getDirectory();
	public String getAlias();
	public boolean hasBeenModified();
	public Object getProperty(Object key);
	public void setProperty(Object key, Object value);
	public void removeProperty(Object key);
	
	public static Comparator NATURAL_ORDER = null;
	public static class PropertyComparator implements Comparator {
		private Object key;
		public PropertyComparator(Object key) {
			this.key = key;
		}

		public final int compare(Object a, Object b) {
			Object first = ((LP7Handler)a).getProperty(key);
			Object second = ((LP7Handler)b).getProperty(key);
			// A null property sorts before any non-null one and two nulls tie; otherwise the first
			// value must be Comparable, or the cast throws ClassCastException.
			if (null == first)
				return null == second ? 0 : -1;
			if (null == second)
				return 1;
			return ((Comparable)first).compareTo(second);
		}
	}
}
