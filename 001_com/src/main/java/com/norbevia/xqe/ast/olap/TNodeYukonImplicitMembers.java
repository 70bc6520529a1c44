package com.norbevia.xqe.ast.olap;

/**
 * This node can be used as a 'marker' to provide information about the
 * query, recording which processing steps have been applied so that other
 * processing code can use it.
 * 
 * May be used as an AST node.
 **/
public class TNodeYukonImplicitMembers extends TNodeAbstractMDXNode {
	
	/**
	 * Whether the valueExpression property of all stand-alone tuples in the query has 
	 * been applied.
	 */
	public static final String PROP_BOOLEAN_VE_TUPLES_APPLIED = "valueExpressionTuplesApplied";
	
	/**
	 * Whether summaries were applied to this query.
	 */
	public static final String PROP_BOOLEAN_SUMMARIES_APPLIED = "summariesApplied";
	
	/**
	 * Whether ranks were applied to this query.
	 */
	public static final String PROP_BOOLEAN_RANKS_APPLIED = "ranksApplied";
	
	/**
	 * Whether the slicer contains calculated members.
	 */
	public static final String PROP_BOOLEAN_CONTAINS_CALC_MEMBERS = "containsCalcMembers";	
	
	/** 
     * {@inheritDoc}
     */
    @Override
    public int getType() {
        return OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOfCategory(final int category) {
    	if (category == OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS) {
            return true;
        } else {
            return super.isOfCategory(category);
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public int getMinimumNumberChildren() {
        return 1;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public int[] getRequiredCategoriesForChildAtIndex(final int index) {
        // Every child, at any index, must be of category 1022.
        return new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
    }	
    
    /**
     * Marks the valueExpression property of all stand-alone tuples in the query as applied.
     */
    public void setVETuplesApplied() {
    	// These markers can only be set; nothing here clears them once applied.
    	setPropertyValue(PROP_BOOLEAN_VE_TUPLES_APPLIED, Boolean.TRUE);
    }
    
    /**
     * Gets whether the valueExpression property of all stand-alone tuples in the query has 
     * been applied.
     * @return true if valueExpression property of all stand-alone tuples in the query has 
     * been applied, false if not.
     */
    public boolean getVETuplesApplied() {
    	// A flag reads true only when Boolean.TRUE is stored; an unset property reads false.
    	return (getPropertyValue(PROP_BOOLEAN_VE_TUPLES_APPLIED) == Boolean.TRUE);    	
    }
    
    /**
     * Marks summaries as applied to this query.
     */
    public void setSummariesApplied() {
    	setPropertyValue(PROP_BOOLEAN_SUMMARIES_APPLIED, Boolean.TRUE);
    }
    
    /**
     * Gets whether summaries were applied to this query.
     * @return true if summaries were applied to this query, false if not.
     */
    public boolean getSummariesApplied() {
    	return (getPropertyValue(PROP_BOOLEAN_SUMMARIES_APPLIED) == Boolean.TRUE);
    }

    /**
     * Marks ranks as applied to this query.
     */
    public void setRanksApplied() {
    	setPropertyValue(PROP_BOOLEAN_RANKS_APPLIED, Boolean.TRUE);
    }
    
    /**
     * Gets whether ranks were applied to this query.
     * @return true if ranks were applied to this query, false if not.
     */
    public boolean getRanksApplied() {
    	return (getPropertyValue(PROP_BOOLEAN_RANKS_APPLIED) == Boolean.TRUE);
    }
    
    /**
     * Sets whether the slicer contains calc members.
     * @param bool boolean to set.
     */
    public void setContainsSlicerCalcMember(final boolean bool) {
    	// The primitive is autoboxed with Boolean.valueOf to the canonical Boolean.TRUE or FALSE,
    	// which keeps the identity comparison in the getter valid.
    	setPropertyValue(PROP_BOOLEAN_CONTAINS_CALC_MEMBERS, bool);
    }

    /**
     * Gets whether the slicer contains calculated members.
     * @return whether the slicer contains calculated members.
     */
    public boolean getContainsSlicerCalcMember() {
    	// Identity comparison with Boolean.TRUE; an unset value reads false.
    	return (getPropertyValue(PROP_BOOLEAN_CONTAINS_CALC_MEMBERS) == Boolean.TRUE);
    }
}
