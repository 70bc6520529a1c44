package com.norbevia.xqe.data.model;

import com.norbevia.xqe.data.types.IDataType;

import org.apache.commons.configuration2.AbstractConfiguration;

/**
 * Typed lookup of data source capabilities by key, plus SQL quoting and delimiter strings and
 * function patterns.
 */
public interface IDataSourceCapabilities 
{
	/**
	 * Reports whether the named capability is supported.
	 */
	boolean isSupported(String cap);
	
	/**
	 * Retrieve a string capabilities value using the given key.
	 * If the capability is not set, return the given default value.
	 *
	 * @param key
	 * @param defaultValue
	 * @return the capability value as a String or defaultValue if not set
	 */
	String getStringValue(String key, String defaultValue);
	
	/**
	 * Retrieve an integer capability value using the given key.
	 *
	 * @param key
	 * @return the capability value as a int
	 */
	int getIntegerValue(String key);
	
	/**
	 * Retrieve an integer capability value using the given key.
	 * If the capability is not set, return the given default value.
	 *
	 * @param key
	 * @param defaultValue
	 * @return the capability value as a int or defaultValue if not set
	 */
	int getIntegerValue(String key, int defaultValue);
	
	/**
	 * Retrieve a double capability value for the given key.
	 *
	 * @param key
	 * @return the capability value as a double
	 */
	double getDoubleValue(String key);
	
	/**
	 * Retrieve a double capability value for the given key.
	 * If the capability is not set, return the given default value.
	 *
	 * @param key
	 * @param defaultValue
	 * @return the capability value as a double or defaultValue if not set
	 */
	double getDoubleValue(String key, double defaultValue);
	
	/**
	 * Retrieve a boolean capability value for the given key.
	 *
	 * @param key
	 * @return the capability value as a boolean
	 */
	boolean getBooleanValue(String key);
	
	/**
	 * Retrieve a boolean capability value for the given key.
	 * If the capability is not set, return the given default value.
	 *
	 * @param key
	 * @param defaultValue
	 * @return the capability value as a boolean or defaultValue if not set
	 */
	boolean getBooleanValue(String key, boolean defaultValue);

	/**
	 * Stores a capability as a string; the typed getters read values back by key.
	 */
	void setStringValue(String key, String value);

	/**
	 * Set the object value of the given capability. The default implementation does nothing.
	 *
	 * @param key - The key to the capability.
	 * @param newValue - The new value
	 */
	default void setValue(String key, Object newValue)
	{}
	
	/**
	 * These delimiter, separator, quote and alias strings are used to build SQL text for this data
	 * source.
	 */
	String getCatalogDelimiter();
	
	String getLiteralQuoteEscape();
	String getSchemaDelimiter();
	String getTableDelimiter();
	String getColumnDelimiter();
	String getCatalogSeparator();
	String getIdentifierQuoteString();
	String getColumnAliasKeyword();
	
	/**
	 * Sets a flag indicating we want to use the ExistSecondaryQuery
	 * in calls to checkMemberRules()
	 */
	void setUseCheckMemberRulesSecondaryQuery(boolean useSecondaryQuery);
	
	/**
	 * Gets a flag indicating we want to use ExistsSecondaryQuery when calling checkMemberRules().
	 */
	boolean getUseCheckMemberRulesSecondaryQuery();
	
	CapabilitiesKey getKey();
	AbstractConfiguration getConfiguration();
	
	/**
	 * Generate a lookup key from the name of a function and the types of the parameters it accepts
	 * @param function  The name of the function
	 * @param paramTypes The types of the parameters of the function
	 * @return the generated key
	 */
	public String generateKey(String function, IDataType[] paramTypes);
	
	/**
	 * Retrieves the pattern of the function based on its given name and the types of its parameters.
	 * @param function  The name of the function
	 * @param paramTypes The types of the parameters of the function
	 * @return The pattern of the function
	 */
	public String getFunctionPattern(String function, IDataType[] paramTypes);
	
    /* Implementations may override this; the default does nothing. */
    default void modify(final IDataSourceCapabilities ds) {
    }

}
