package com.norbevia.xqe.conn.bapi;

/**
 * <p/>
 * Describes a function parameter: its name, type, direction, lengths, number
 * of decimals, default value and descriptive text.
 */
public class JBapiParamDesc {
	/** parameter name */
	public String name = null;
	/** parameter type */
	public int type = 0;
	/** parameter direction */
	public int direction = 0;
	/** number of characters */
	public int nucLength = 0;
	/** length in bytes (Unicode) */
	public int ucLength = 0;
	/** number of decimals */
	public int decimals;
	/** default value */
	public String defaultValue = null;
	/** additional information */
	public String parameterText = null;
	/** optional */
	public char optional = 'y';

}
