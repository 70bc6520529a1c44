/*
 * A string-keyed map of restriction values with typed getters that cast the stored object and
 * return the given default when the key is absent or maps to null. A stored value of another type
 * makes the cast throw ClassCastException instead of falling back to the default.
 */
package com.ibm.cognos.aurora.qls.query.provider;

import com.ibm.cognos.aurora.api.query.provider.IRestrictions;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Restrictions extends HashMap<String, Object> implements IRestrictions {

	private static final long serialVersionUID = 1L;

	public Restrictions() {
	}

	public Restrictions(Map<String, Object> initialValues) {
		super(initialValues);
	}

	public boolean booleanValue(String key, boolean defaultValue) {
		Boolean v = (Boolean) get(key);
		if (null == v)
			return defaultValue;
		return v.booleanValue();
	}

	public int intValue(String key, int defaultValue) {
		Integer v = (Integer) get(key);
		if (null == v)
			return defaultValue;
		return v.intValue();
	}

	public String stringValue(String key, String defaultValue) {
		String v = (String) get(key);
		if (null == v)
			return defaultValue;
		return v;
	}

	@SuppressWarnings("unchecked")
	public <E extends Enum<E>> EnumSet<E> enumSetValue(String key, EnumSet<E> defaultValue) {
		// The cast cannot check the element type, so an EnumSet of a different enum passes here
		// and only fails later when its elements are used.
		EnumSet<E> v = (EnumSet<E>) get(key);
		if (null == v) {
			return defaultValue;
		}
		return v;
	}
}
