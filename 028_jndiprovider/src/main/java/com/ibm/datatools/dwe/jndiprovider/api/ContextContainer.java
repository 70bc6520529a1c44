/*
 * Holds one JNDI context key together with its property groups, each a name mapped to a
 * string-to-string map; JNDIProvider fills such a container in loadContainer and writes it into
 * the tree in unloadContainer.
 */
package com.ibm.datatools.dwe.jndiprovider.api;

import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

public class ContextContainer {
	private Map<String, Map<String, String>> mPropertyGroupMap;
	private String mContextKey;

	public ContextContainer(String name) {
		this.mContextKey = name;
		this.mPropertyGroupMap = new HashMap<String, Map<String, String>>();
	}
	
	public ContextContainer(String name, Map<String, Map<String, String>> propGroupMap) {
		this.mContextKey = name;
		// Keeps the caller's map itself, so later changes through either reference are seen by
		// both.
		this.mPropertyGroupMap = propGroupMap;
	}
	
	public void addPropertyGroup(String propGroupName, Map<String, String> propGroup) {
		mPropertyGroupMap.put(propGroupName, propGroup);
	}
	
	public Map<String, String> removePropertyGroup(String propGroupName) {
		return mPropertyGroupMap.remove(propGroupName);
	}

	public Map<String, Map<String, String>> getAllPropertyGroupMaps() {
		return mPropertyGroupMap;
	}
	
	public Map<String, String> getPropertyGroupMapByName(String propGroupName) {
		return mPropertyGroupMap.get(propGroupName);
	}

	/**
	 * Returns the last name component of the key, e.g. "a/b/c" gives "c".
	 */
	public String getContextName() throws NamingException {
		return JNDIProvider.getTrailingContextName(mContextKey);
	}
	
	public String getContextKey() {
		return mContextKey;
	}
}
