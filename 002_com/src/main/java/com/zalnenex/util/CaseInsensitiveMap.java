package com.zalnenex.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * String keys are matched ignoring case by scanning every key, so a lookup that misses the exact
 * spelling costs O(n). A replaced String entry keeps the spelling used by its latest put.
 */
public class CaseInsensitiveMap extends HashMap implements Cloneable,
		Serializable {
	public CaseInsensitiveMap() {
		super();
	}

	/**
	 * Constructs a <tt>CaseInsensitiveMap</tt> with the same mappings as the specified <tt>Map</tt>. The
	 * <tt>CaseInsensitiveMap</tt> is created with default load factor.
	 * 
	 * @param m
	 *            the mappings to be placed in this map.
	 * @throws NullPointerException
	 *             m is <code>null</code>.
	 */
	public CaseInsensitiveMap(Map m) {
		super();
		Iterator i = m.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			Object value = m.get(key);
			put(key, value);
		}
	}

	/** Copies all of the mappings of the specified map to this map. */
	public synchronized void putAll(Map m) {
		if (m == null)
			return;
		// An equal map is skipped, which also covers putAll(this). With PropertyMap equality, keys
		// that differ only in case then keep their current spelling.
		if (m.equals(this))
			return;
		Iterator i = m.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			Object value = m.get(key);
			put(key, value);
		}
	}

	/**
	 * Maps the specified key to the specified value in this Map. If the key is
	 * a String and exists in the Map, then the previous value for that String
	 * in the Map will be replaced.
	 * 
	 * @param key
	 *            the <code>key<code> which is to be mapped
	 * @param value
	 *            The value for the named property.
	 * @return The <code>String<code> that was mapped to the <code>key<code> previously, if any.
	 */
	public synchronized Object put(Object key, Object value) {
	
		// Only a String key paired with a String value takes the case-insensitive path. Any other
		// pair is stored under its exact key, so a differently cased duplicate can exist.
		try {
			if (!(key instanceof String)) {
				return super.put(key, value);
			}

			if (!(value instanceof String)) {
				return super.put(key, value);
			}

			// Example: put("Host","a") then put("HOST","b") leaves the single entry HOST=b and
			// returns "a". An existing entry whose value is null counts as absent here.
			if (getCaseInsensitive(key) != null) {
				Object oldValue = super.remove(getRealKey(key));
				super.put(key, value);
				return oldValue;

			} else {
				return super.put(key, value);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}

	}

	/**
	 * Returns true if the <code>key<code> is found in this <code>Map<code>. This performs a case-insensitive
	 * search.
	 * 
	 * @param key
	 *            Key value to be searched for in the <code>Map<code>.
	 * @return true if the <code>key<code> is found in this <code>Map<code>.
	 */
	public boolean containsKey(Object key) {
		if (super.containsKey(key)) {
			return true;
		}
		// A match under a different case counts only if its value is non-null.
		if (getCaseInsensitive(key) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Removes the specified element from this Map.
	 * 
	 * @param key
	 *            the <code>key<code> for the <code>String<code> in the <code>Map<code>.
	 * @return the element previously mapped to the key.
	 */
	public synchronized Object remove(Object key) {

		if (!(key instanceof String)) {
			return super.remove(key);
		} else if (super.get(key) != null) {
			return super.remove(key);
		} else if (getCaseInsensitive(key) != null) {
			return super.remove(getRealKey(key));
		}

		return null;
	}

	/**
	 * Calling remove with a String selects this overload. get(String) throws RuntimeException when
	 * the value is not a String. The cast below reaches remove(Object) instead of recursing.
	 */
	public synchronized String remove(String key) {
		String oldVal = get(key);
		if (oldVal == null) {
			return null;
		} else if (!(oldVal instanceof String)) {
			throw new RuntimeException("Value is not a String");
		} else {
			return (String)remove((Object)key);
		}
	}

	/**
	 * Gets the <code>Object<code> that is mapped to the <code>key<code>
	 * case-insensitively.
	 * 
	 * @param key
	 *            <code>Key<code> for the <code>String<code> to be found.
	 * @return The <code>Object<code> that is mapped to the <code>key<code>.
	 */
	public Object get(Object key) {
		if (!(key instanceof String)) {
			return super.get(key);
		} else {
			Object value = super.get(key);
			if (value != null)
				return value;
		}
		Object returnValue = getCaseInsensitive(key);
		if (returnValue != null) {
			return super.get(getRealKey(key));
		}
		return null;
	}

	public String get(String key) {
		// The cast selects get(Object); without it this method would call itself.
		Object oldVal = get((Object)key);
		if (oldVal == null) {
			return null;
		} else if (!(oldVal instanceof String)) {
			throw new RuntimeException("Value is not a String");
		} else {
			return (String)oldVal;
		}
	}

	public String get(char[] key) {
		String sKey = new String(key);
		return get(sKey);
	}
	
	/**
	 * @return A <code>Set<code> of keys in the Map.
	 */
	public Set keys() {
		return keySet();
	}

	/**
	 * Gets the <code>Object<code> that is mapped to the <code>key<code>
	 * case-insensitively.
	 * 
	 * @param key
	 *            <code>Key<code> for the <code>String<code> to be found.
	 * @return The <code>Object<code> that is mapped to the <code>key<code>.
	 */
	private Object getCaseInsensitive(Object key) {

		if (!(key instanceof String)) {
			return super.get(key);
		}

		String keyStr = (String) key;
		Iterator keySet = this.keySet().iterator();
		// When several keys differ only in case, HashMap iteration order decides which one
		// matches. A match whose value is null cannot be told apart from no match.
		while (keySet.hasNext()) {
			Object realKeyT = keySet.next();
			if (realKeyT == null) {
				// null keys never match
			} else if (realKeyT instanceof String) {
				String realKey = (String) realKeyT;
				if (keyStr.equalsIgnoreCase(realKey)) {
					return super.get(realKey);
				}
			} else {
				if (realKeyT.equals(keyStr))
					return super.get(realKeyT);
			}
		}
		return null;

	}

	/**
	 * Gets the <code>key<code> that has been mapped to the <code>key<code> the
	 * passed-in param resolve to, case-insensitively.
	 * 
	 * @param key
	 *            <code>Key<code> for the <code>String<code> to be found.
	 * @return The <code>key<code> that is mapped to the <code>key<code>.
	 */
	private String getRealKey(Object key) {

		if (!(key instanceof String)) {
			return null;
		}

		String keyStr = (String) key;
		Iterator keySet = this.keySet().iterator();
		while (keySet.hasNext()) {
			Object realKeyT = keySet.next();
			if (realKeyT == null) {
				// null keys never match
			} else if (realKeyT instanceof String) {
				String realKey = (String) realKeyT;
				if (keyStr.equalsIgnoreCase(realKey)) {
					return realKey;
				}
			}
		}
		return null;

	}
}
