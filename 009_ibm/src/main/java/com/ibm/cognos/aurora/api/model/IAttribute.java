package com.ibm.cognos.aurora.api.model;

/**
 * A combination of a node and either a level or the values of a dimension
 */
public interface IAttribute 
{
	/**
	 * @return the unique name of this attribute
	 */
	String getUniqueName();
	
	/**
	 * Only valid when isValues() returns false
	 * @return null if caption is not available for any reason
	 */
	String getCaption();
	
	/**
	 * @return the associated node
	 */
	INode getNode();
	
	/**
	 * @return true then this attribute represents a hierarchy's values
	 * 	       false then this attribute represents a hierarchy's level
	 */
	boolean isValues();
}
