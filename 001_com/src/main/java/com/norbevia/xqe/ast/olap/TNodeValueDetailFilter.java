package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.ArrayList;
import java.util.List;

/**
 * TNodeValueDetailFilter accepts a filter on query source.
 * It records where the filter will be applied.
 */
public final class TNodeValueDetailFilter extends TNodeAbstractDetailFilter {

    /**
     * This property is to associate with a list of {@link Integer} ids of the corresponding
     * TNodeApplyVDFSet nodes.
     */
    private static final String PROPERTY_ASSOCIATED_TNODEAPPLYVDFSET = "associatedTNodeApplyVDFSet";
    
    /**
     * Index of child representing the single VDF condition child.
     */
    private static final int SINGLE_VDF_CONDITION_CHILD_INDEX = 1;
    
    /**
     * Index of child representing the re-aggregation expression.
     */
    private static final int REAGGREGATION_EXPRESSION_CHILD_INDEX = 2;
    
    /**
     * Creates the filter with an empty list of associated TNodeApplyVDFSet ids.
     */
    public TNodeValueDetailFilter() {
    	// The list is created per instance so addTNodeApplyVDFSetId can add to it in place without
    	// a null check.
    	setPropertyValue(PROPERTY_ASSOCIATED_TNODEAPPLYVDFSET, new ArrayList<Integer>());
    }
    
    /**
     * @return unique identifier of this kind of TNode
     */
    @Override
    public int getType() {
        return OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOfCategory(final int category) {
        if (category == OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER) {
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
    	// Child 0 and the single VDF condition at index 1 are both category 1071; the
    	// re-aggregation set at index 2 is 1021; anything further is unconstrained.
    	if (index == 0) {
    		return new int [] {OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION};
        } else if (index == SINGLE_VDF_CONDITION_CHILD_INDEX) {
        	return new int [] {OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION};
        } else if (index == REAGGREGATION_EXPRESSION_CHILD_INDEX) {
        	return new int [] {OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
        } else {
        	return new int [0];
        }
    }
    
    /**
     * Add an id into associated TNodeApplyVDFSet id list
     * 
     * @param id the id of associated TNodeApplyVDFSet
     * 
     */
    public void addTNodeApplyVDFSetId(final Integer id) {
    	@SuppressWarnings("unchecked")
    	List<Integer> ids = (List<Integer>)getPropertyValue(PROPERTY_ASSOCIATED_TNODEAPPLYVDFSET);
    	// Duplicate ids are ignored, so the list keeps one entry per apply-set id.
    	if (!ids.contains(id)) {
    		ids.add(id);
    	}
    	// The list returned by getPropertyValue is mutated in place and then stored again under
    	// the same key.
    	setPropertyValue(PROPERTY_ASSOCIATED_TNODEAPPLYVDFSET, ids);
    }
    
    /**
     * Get the associated TNodeApplyVDFSet ids
     * 
     * @return List containing {@link Integer} values which refer to TNodeApplyVDFSet Id.
     * 
     */
    @SuppressWarnings("unchecked")
    public List<Integer> getTNodeApplyVDFSetIds() {
    	// The live list is returned, so callers that modify it change this node's state.
    	return (List<Integer>)getPropertyValue(PROPERTY_ASSOCIATED_TNODEAPPLYVDFSET);
    }
    
    /**
     * Set Re-aggregation host name.
     * 
     * @param hostName the host name
     */
    public void setReaggregationHostName(final String hostName) {
    	setPropertyValue("reaggregationHost", hostName);
    }
    
    /**
     * Get re-aggregation hostname.
     * 
     * @return re-aggregation host name, or null if not set
     */
    public String getReaggregationHostName() {
        Object result = getPropertyValue("reaggregationHost");
        if (result == null) {
            return null;
        } else {
            return (String)result;
        }
    }
    
    /**
     * Get filter's aggregation expression.
     * 
     * @return aggregation expression, <code>null</code> if the third child doesn't exist.
     */
    public AbstractMDXSet getAggregationExpression() {
        // Optional children are identified by count: three or more means index 2 is the
        // re-aggregation set.
        if (getNumberChildren() < 3) {
            return null;
        }
        
        return (AbstractMDXSet)getChild(REAGGREGATION_EXPRESSION_CHILD_INDEX);
    }
    
    /**
     * Get the single VDF Condition of this node.
     * 
     * @return single VDF Condition, <code>null</code> if the second child doesn't exist.
     */
    public AbstractMDXBooleanExpression getSingleVDFCondition() {
    	if (getNumberChildren() < 2) {
    		return null;
    	}
    	
    	return (AbstractMDXBooleanExpression)getChild(SINGLE_VDF_CONDITION_CHILD_INDEX);
    }
    
    /**
     * 
     * Returns if the node is ready to be applied.
     * <p>
     * The node is ready when the aggregation expression, the single VDF condition
     * and the re-aggregation host name are all set.
     * 
     * @return true -> ready to be applied
     */
    public boolean isReadyToBeApplied() {
        // All three must be present; a missing host name alone keeps the node from being ready.
        boolean bResult = (getAggregationExpression() != null && 
                getSingleVDFCondition() != null && 
                getReaggregationHostName() != null);
        return bResult;
    }

	/**
	 * {@inheritDoc}
	 * 
	 * <p> TNodeValueDetailFilter gives its children the slicer context of the query
	 */
	@Override
	protected MDXLevelInfo getContextLevelInfoForChild(final AbstractMDXNode child, final AbstractMDXNode contextBoundary,
			final IHierarchy hierarchy) {
        throwOnInvalidChildCategories();

        if (!isParentOf(child)) {
            throwInternalError("Query could not be planned.");
        }

        // We should be looking at the slicer context if we ask for our child's context info
        if (this != contextBoundary) {
            // Any node other than the boundary assumes its parent is an MDXQuery and hands its
            // children the slicer context, not a positional one.
            return ((MDXQuery)getParent()).getSlicerContextLevelInfo(hierarchy);
        }

        // At the boundary no outer context applies, so children get empty level info.
        return new MDXLevelInfo();
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * <p> Additionally requires that this node has no parent or a parent of type 1002.
	 */
	@Override
	public boolean validateChildCategories() {
		if (super.validateChildCategories()) {
			IXQEQueryNode parent = getParent();
			// Besides valid children, a node with a parent is valid only under a parent of type
			// 1002.
			if (parent == null || parent.getType() == OLAPNodeTypeEnum.MDX_QUERY) {
				return true;
			}
		}
		
		return false;
	}
}
