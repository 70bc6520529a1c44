/*
 * Holds, for each dimension, which attribute name serves each locale, as a two-level map filled
 * through insert and read through getLocals and getAttributeName.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class TM1AliasTable {
	
	private final Map<String, Map<String, String>> mDimToLocaleTable;
	
	private TM1AliasTable(){
		mDimToLocaleTable = new HashMap<String, Map<String, String>>();
	}
	
	/**
	 * Creates the inner table the first time a dimension is seen. A repeated locale for the same
	 * dimension replaces its earlier attribute name.
	 */
	private void insert(String dimensionName, String localeName, String attributeName) {
		Map<String, String> localeTable = mDimToLocaleTable.get(dimensionName);
		if (null == localeTable) {
			localeTable = new HashMap<String, String>();
			mDimToLocaleTable.put(dimensionName, localeTable);
		}
		localeTable.put(localeName, attributeName);
	}
	
	public Set<String> getLocals(String dimensionName) {
		Map<String, String> localeTable = mDimToLocaleTable.get(dimensionName);
		if (null != localeTable) {
			return localeTable.keySet();
		}
		return Collections.emptySet();
	}
	
	/**
	 * null means that either the dimension or the locale is unknown.
	 */
	public String getAttributeName(String dimensionName, String localeName) {
		Map<String, String> localeTable = mDimToLocaleTable.get(dimensionName);
		if (null != localeTable) {
			return localeTable.get(localeName);
		}
		return null;
	}
	

}
