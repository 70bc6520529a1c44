package com.norbevia.xqe.metadata;

public interface IMeasure extends IMember {

	/**
	 * Returns the precision of this measure
	 */
	int getPrecision();
	
	/**
	 * Returns the scale of this measure
	 */
	int getScale();

	/**
	 * Returns "units" metadata of this measure -- related to getFormat()
	 * @return units
	 */
	String getUnits();
	
	/**
	 * Scope relationship between this measure and the given member or hierarchy object.
	 */
	IScopeRelationship getScopeRelationship(IMetadata mbr);

	/**
	 * Indicates what query subject this measure references if any.
	 * 
	 */
	IQuerySubject getQuerySubject();
	
	String getExpression();
	
	/**
	 * Rule used when allocating this measure's values.
	 */
	AllocationRule getAllocationRule();

	IScopeRelationship[] getScopeRelationships();
	
	/**
	 * True when the measure comes from an MFW data source.
	 */
	boolean isMFWMeasure();
	
	String getFormat();
	
	/**
	 * Solve order for calculated measures; it is an Integer so that null can mean none was set.
	 */
	Integer getSolveOrder(); 
	
}
