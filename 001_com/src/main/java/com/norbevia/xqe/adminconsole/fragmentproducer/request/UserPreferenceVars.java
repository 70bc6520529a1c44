/*
 * Holds user preference name-value pairs, refusing null names and values. Two instances are equal
 * exactly when their maps hold the same pairs.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.request;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UserPreferenceVars {

private Map<String, String> userPreferences = new HashMap<String,String>();

	/**
	 * Reusing a name overwrites its earlier value, so size counts distinct names.
	 */
	public void add(String name, String value) {
		if( name == null || value == null) {
			throw new IllegalArgumentException("name or value cannot be null");
		}
		
		userPreferences.put(name, value);
	}
	
	public String[] getUserPreferenceNames() {
		Set<String> set = userPreferences.keySet();
		// The array is a snapshot of the current names in unspecified order; later changes to the
		// map do not show in it.
		String[] userPreferenceNames = set.toArray(new String[set.size()]);
		return userPreferenceNames;
	}
	
	/**
	 * Since nulls are never stored, a null result means the name is absent.
	 */
	public String get(String name) {
		return userPreferences.get(name);
	}
	
	public int size() {
		return userPreferences.size();
	}

	public void clear() {
		userPreferences.clear();
	}
	
	@Override
	public boolean equals(Object o) {
		// Also returns false when o is null, because instanceof is false for null.
		if( o instanceof UserPreferenceVars == false ) {
			return false;
		} 
		
		UserPreferenceVars other = (UserPreferenceVars) o;
		return (other.userPreferences.equals( this.userPreferences ) );
	}
	
	/**
	 * Hashes the name-value pairs, so equal instances have equal hash codes.
	 */
	@Override
	public int hashCode() {
		return userPreferences.hashCode();
	}
}
