package com.ibm.norbevia.relmd.session.query.rules;

/**
 * Define case sensitivity rules 

 */

public interface CaseSensitivityRules {
	/**
	 * NOTE: Serialization rules must use this tag name
	 */
	final public static String TAGNAME = "caseSensitivity";
	
	/**
	 * How the database stores unquoted identifiers: unchanged, folded to upper case, or folded to
	 * lower case.
	 */
	public enum EStorage {
		none,
		upper,
		lower
	}
	
	// Rule interface
	
	public EStorage storage ();
	
	/**
	 * Whether case conversion is done in SQL or in Java code.
	 */
	public EConversionType conversionType ();
	
	public enum EConversionType {
		sql,
		java
	}
	
}
