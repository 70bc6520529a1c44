package com.norbevia.xqe.ast.olap;

import java.util.List;

/**
 * 	This interface represents a parameter value with an optional name,
 *  an identifier and its external values.
 */
public interface IMDXParameterValue
{
	/**
	 * Shared constants for implementations of this interface.
	 */
	public static final char QUESTION_MARK = '?';
	/**
	 * Property key under which implementations store the identifier.
	 */
	public static final String PROP_IDENTIFIER = "identifier";		
	
	/**
	 * The parameter value can optionally have a name associated with it
	 * @param newParamValName
	 */
	public void setName( String newParamValName );
	
	/**
	 * Gets the parameter name.
	 * @return String name
	 */
	public String getName();
	
	/**
	 * Sets an identifier for the parameter value, e.g. could be origin hierarchy unique name
	 * @param mdxId
	 */
	public void setIdentifier( String mdxId );
	
	/**
	 * Get the parameter identifier for this parameter value.
	 * @return String identifier
	 */
	public String getIdentifier();
	
	/**
	 * Returns a list containing the values of this parameter
	 * @return List
	 */
	public List<String> getExternalValues();

}
