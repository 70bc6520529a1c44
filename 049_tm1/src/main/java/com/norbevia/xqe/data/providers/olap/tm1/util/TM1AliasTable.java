package com.norbevia.xqe.data.providers.olap.tm1.util;

import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is designed to parse the alias table information that TM1 SDK provides
 * and to provide convenience methods on accessing the table
 */
public final class TM1AliasTable {

	/**
	 * Parse a raw alias table from TM1 SDK
	 * @param tm1AliasTable alias table from TM1 SDK, this is a map from locale
	 * to an alias info which contains all the attributes for aliasing
	 * @return parsed alias table
	 */
	public static TM1AliasTable parse(Map<Object, String> tm1AliasTable) {
		// A null SDK table yields a null result rather than an empty table, so callers must handle
		// null.
		if (null == tm1AliasTable) {
			return null;
		}
		
		TM1AliasTable table = new TM1AliasTable();
		for (Map.Entry<Object, String> e : tm1AliasTable.entrySet()) {
			String localeStr = e.getKey().toString();
			String attributeUN = e.getValue();
			// Locales with no attribute, an empty string or the literal text "null" are skipped
			// instead of being parsed.
			if ((attributeUN == null) || (attributeUN.length() == 0) || ("null".equals(attributeUN))) {
				continue;
			}
			
			// when there are several attributes across dimension, they are seperated by ';'.
			String[] attributes = attributeUN.split(";");
			for (String attr : attributes) {
				if(!attr.isEmpty()) {
					try {
						// Each entry must parse into exactly two parts, dimension and attribute,
						// otherwise the whole parse fails with an invalid-alias error.
						String[] parts = UniqueNameParser.parse(attr);
						if (parts.length != 2) {
							throw new TM1ODPException(
									TM1MessageKeys.MET_INVALID_ALIAS_ATTRIBUTE_UNIQUE_NAME,
									attributeUN);
						}
						
						// A later entry for the same dimension and locale overwrites the earlier
						// one.
						table.insert(parts[0], localeStr, parts[1]);
					} catch (UniqueNameParserException ex) {
						// Parser failures are rethrown unchecked, so one malformed entry aborts
						// the whole table.
						throw XQERuntimeException.wrap(ex);
					}
				}
			}
		}
		
		return table;
	}
	
	/**
	 * All alias attributes for all locales for a cube
	 * [DimensionName] -> ([Locale] -> [AttributeName])
	 */
	private final Map<String, Map<String, String>> mDimToLocaleTable;
	
	private TM1AliasTable() {
		mDimToLocaleTable = new HashMap<String, Map<String,String>>();
	}
	
	/**
	 * Insert an alias attribute into the table
	 * @param dimensionName dimension name
	 * @param localeName locale name
	 * @param attributeName attribute name
	 */
	private void insert(String dimensionName, String localeName, String attributeName) {
		Map<String, String> localeTable = mDimToLocaleTable.get(dimensionName);
		if (null == localeTable) {
			localeTable = new HashMap<String, String>();
			mDimToLocaleTable.put(dimensionName, localeTable);
		}
		
		localeTable.put(localeName, attributeName);
	}
	
	/**
	 * Get all available locales for a dimension
	 * @param dimensionName dimension name to get locales
	 * @return a set of locales, if no alias available for the dimension, return an empty set 
	 */
	public Set<String> getLocals(String dimensionName) {
		// The returned set is the live key set of the internal map, not a copy.
		Map<String, String> localeTable = mDimToLocaleTable.get(dimensionName);
		if (null != localeTable) {
			return localeTable.keySet();
		}
		
		return Collections.emptySet();
	}
	
	/**
	 * Get attribute name for a dimension and locale.
	 * @param dimensionName dimension name
	 * @param localeName locale name
	 * @return attribute name, null if no alias for this dimension/locale tuple
	 */
	public String getAttributeName(String dimensionName, String localeName) {
		Map<String, String> localeTable = mDimToLocaleTable.get(dimensionName);
		if (null != localeTable) {
			return localeTable.get(localeName);
		}
		
		return null;
	}
}
