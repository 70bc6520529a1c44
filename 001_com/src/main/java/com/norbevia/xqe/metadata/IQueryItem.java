package com.norbevia.xqe.metadata;

/** Represents a QueryItem contained in a QuerySubject **/
public interface IQueryItem extends IMetadata {
    /**
     * Allowed values returned by getUsage; a value outside these should be treated as unknown.
     */
    public static final String USAGE_ATTRIBUTE = "attribute";
    public static final String USAGE_IDENTIFIER = "identifier";
    public static final String USAGE_FACT = "fact";
    public static final String USAGE_UNKNOWN = "unknown";

    public String getUsage();

    public String getExpression();

    public ILevel getLevel();
    
    public IHierarchy getHierarchy();
    
    /**
     * @return	true if the query item is a 'fact'
     */
    public boolean isFact();

    /**
     * @return the querySubject to which this column belongs
     */
    public IQuerySubject getQuerySubject();
    
    /**
     * Returns the regular aggregate for this dataItem
     */
    public String getRegularAggregate();

    /**
     * Returns the semi-aggregate for this dataItem
     */
    public String getSemiAggregate();

    /**
     * Type details of the item's data; size, precision and scale are reported as plain ints.
     */
    public boolean isNullable();
    
    public int getDatatypeSize();

    public int getDatatypePrecision();

    public int getDatatypeScale();
    
    public String getDatatypeName();
    
    public String getFormat();
    
    public String getCurrency();
    
    /**
     * @return	true if the query item is a property item
     */
    public boolean isProperty();

    /**
     * @return	true if the query item is a business key item
     */
    public boolean isBusinessKey();

    /** 
     * Gets expression or external name.
     * 
     * @return
     */
    public String getExpressionOrExternalName();
    
    /** Returns the facet for the query item */
    public IFacet getFacet();
    
    /**
     * Hidden items remain usable in queries; they are only left out of display.
     */
    @Override
	public boolean isHidden();
}
