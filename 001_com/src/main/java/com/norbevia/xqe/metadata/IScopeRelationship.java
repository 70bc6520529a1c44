package com.norbevia.xqe.metadata;

/**
 * Short form of a relationship between a measure and a dimension, used to find the roll-up level
 * for properties.
 */
public interface IScopeRelationship extends IMetadata {
	/**
	 * The <code>Scope Relationship</code> is returned when the property association 
	 * way is the cube metadata.  This is a shorthand version of the relationship object
	 * and should be deprecated from the metadata.  This is used in order to determine
	 * which dimensional level to "roll up" to in order to return the "Non" measure
	 * property.
	 * @return
	 */
	
	public IMetadata getLeftRefObject();
	
	/**
	 * The ends of the relationship, shaped like those of IRelationship.
	 */
	public IMetadata getRightRefObject();
	
	public String getLeftRefObjectId();
	
	public String getRightRefObjectId();
	
	public Enum<IRelationship.Cardinality> getLeftCardinality();
	
    public Enum<IRelationship.Cardinality> getRightCardinality();
    
    /**
     * Get the rolled up non MEASURE dimension (e.g. Product)
     * @return IDimension or null if no scoping
     */    
    public IDimension getNonMeasureDimension();
    
    /**
     * The measures side of the scope; getNonMeasureDimension is the other side.
     */
    public IDimension getMeasureDimension();
    
    /**
     * Get the lowest level. Use the following:
     *   If no measure, no non-measure dimension specified,
     *       lowest level is the member's level
     *      else
     *       lowest level is the level in the specified dimension
     */
    
    public ILevel getLowestLevel(IMeasure member, ILevel memberLevel);

}
