package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

/**
 * An AST class that encapsulates a reference to a RQP data item.
 * The reference is similar to a reference internally to the single reporting query except that the reference can span queries.
 */
public class RQPDataItemRef extends RQPNode {
    /** The name of the query property */
    public static final String PROP_REFQUERY = "refQuery"; //$NON-NLS-1$
    
    /** Create a new instance of the node.  Users should use the create method and not this constructor. */
    RQPDataItemRef() {}

    /**
     * The type code 801009 must match the one passed to createNode in create and compared against
     * in getReferencedItem; changing one alone breaks the casts there.
     */
    @Override
    public int getType() {
        return RQPNodeTypeEnum.RQPDATAITEMREF;
    }
    
    /** This sets the name of the query of the RQP Query containing the referenced item. 
     *  It does not set the query -- its used by the RQP engine to find the query.
     */
    public void setQueryName(String name) {
        setPropertyValue(PROP_REFQUERY, name);
    }

    /** Create an instance of RQPDataItemRef and set its name and its query name
     * 
     * @param environment The PlanningEnvironment context
     * @param queryName The name of the query as written into the RQP report specification
     * @param name The name of the data item within the query
     * @return The new RQPDataItemRef node
     */
    public static RQPDataItemRef create(PlanningEnvironment environment, String queryName,
            String name) {
        // The node factory builds the instance from the type code, so the cast holds only while
        // 801009 maps to this class.
        RQPDataItemRef rqpDataItemRef = (RQPDataItemRef) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPDATAITEMREF);
        rqpDataItemRef.setQueryName(queryName);
        rqpDataItemRef.setName(name);
        return rqpDataItemRef;
    }

    /** Returns the name of the query in which the dataitemName resided (as used by the RQP XML spec).
     */
    public String getQueryName() {
        return (String) getPropertyValue(PROP_REFQUERY);
    }
    
    /**
     * Returns the RQPNode.getRQPQuery(this) name and not the query that may
     * be referenced by this data item ref, which may be different from the parent query.
     * 
     * @return the name of the query containing this reference.
     */
    public String getParentQueryName() {
        return getRQPQuery(this).getName();
    }
    
    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
        // Identity is checked first so a node compared with itself is equal without looking up
        // names.
        if (this == node) {
            return true;
        }
        // Two refs are equal when both the item name and the referenced query name match; the
        // target item is not resolved. A null query name on this node throws here.
        if (node.getType() == getType()) {
            RQPDataItemRef diRef = (RQPDataItemRef) node;
            return diRef.getName().equals(this.getName()) && diRef.getQueryName().equals(this.getQueryName());
        }    
        
        // For a node of any other type, the ref is resolved one step and the comparison is handed
        // to that item.
        RQPDataItem refItem = this.getNextReferencedItem();
        if (refItem == null) {
            return false;
        }
        
        return refItem.isSameExpression(node, compareCalcDefiniton);

    }
    
    /**
     * The lookup starts in the query that holds this ref. If the named subquery is not found
     * there, it is tried once more from the next enclosing query, and no further.
     */
    public RQPDataItem getNextReferencedItem() {
        RQPQuery rootQuery = RQPNode.getRQPQuery(this);
        RQPDataItem dataItem = getNextReferencedItem(rootQuery);
        if (dataItem == null && rootQuery != null) {
            rootQuery = RQPNode.getRQPQuery(rootQuery);
    		if (rootQuery == null) {
    			return null;
    		}
    		return getNextReferencedItem(rootQuery);
    	}
        return dataItem;
    }
    
    /**
     * Returns the next referenced RQPDataItem. This could be a reference or a constant.
     */
    public RQPDataItem getNextReferencedItem(RQPQuery rootQuery) {
        if (rootQuery == null) {
            return null;
        }
        
        // A null result here is the normal case when the referenced query is not a subquery of
        // rootQuery.
        RQPQuery subquery = rootQuery.getSubquery(getQueryName());
        if (subquery == null) {
            return null;
        }

        return subquery.findProjection(getName());
    }
    
    /**
     * Returns the last projection referenced by this ref. Could be the same as
     * returned by getNextReferencedItem()
     */
    public RQPDataItem getReferencedItem() {
        // This follows chains of refs: when a referenced item's expression is itself a ref, it is
        // resolved again until a non-ref is reached or a lookup fails. A cycle of refs would loop
        // forever.
        IXQEQueryNode target = this;
        do {
            target = ((RQPDataItemRef)target).getNextReferencedItem();
            // The cast assumes getNextReferencedItem returned a data item whose expression is not
            // null.
            if ((target != null) && (((RQPDataItem)target).getExpression().getType() == RQPNodeTypeEnum.RQPDATAITEMREF)) {
                target = ((RQPDataItem)target).getExpression();
            }
        } while((target != null) &&
                       (target.getType() == RQPNodeTypeEnum.RQPDATAITEMREF));
        return (RQPDataItem)target;
    }
    
    /**
     * The first step is resolved from the given rootQuery, and every later step from each ref's
     * own enclosing query.
     */
    public RQPDataItem getReferencedItem(RQPQuery rootQuery) {
        IXQEQueryNode target = this;
        target = ((RQPDataItemRef)target).getNextReferencedItem(rootQuery);
        if ((target != null) && (((RQPDataItem)target).getExpression().getType() == RQPNodeTypeEnum.RQPDATAITEMREF)) {
            target = ((RQPDataItem)target).getExpression();
        }
        if ((target != null) && (target.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)) {
            target = ((RQPDataItemRef)target).getReferencedItem();
        }
        return (RQPDataItem)target;
   }
    /**
     * Gets the RQPQuery that this DataItemRef targets
     * @return RQPQuery that this DataItemRef targets to
     */
    public RQPQuery getQuery() {
        // This throws if the ref has no parent query, and returns null when the named subquery is
        // missing.
        RQPQuery parentQuery = this.getParentRQPQuery();
        return parentQuery.getSubquery(this.getQueryName());
    }
    
    /**
     * Factory method to create a RQP Data Item Ref.
     * 
     * @param environment the planning environment
     * @param rqpDataItem The projection to reference.
     * @return a new RQPDataItemRef
     */
    public static RQPDataItemRef create(PlanningEnvironment environment, RQPDataItem rqpDataItem) {
        return create(environment, getRQPQuery(rqpDataItem).getName(), rqpDataItem.getName());
    }

	/**
	 * This function determines if this DataItemRef is a reference to the data item passed in
	 * @param inRQPDataItem The data item that we are checking that this is a reference to
	 * @return true if the input data item is the data item referenced by this DataItemRef else false
	 */
	public boolean isReferenceTo(RQPDataItem inRQPDataItem) {
		// Only names are compared, so any item with the same name in a query of the same name
		// matches.
		return (this.getName().equals(inRQPDataItem.getName()) && 
				this.getQueryName().equals(getRQPQuery(inRQPDataItem).getName()));
	}
	
	/**
	 * Setter for createdFromQS property
	 */
	public void setCreatedFromQS() {
		setPropertyValue(PROP_CREATEDFROMQS, Boolean.TRUE);
	}
	
	/**
	 * Getter for createdFromQS property
	 * 
	 * @return boolean
	 */
	public boolean createdFromQS() {
		// A property that was never set counts as false.
		return Boolean.TRUE.equals(getBooleanPropertyValue(PROP_CREATEDFROMQS));
	}
	
	
	public static final String PROP_CREATEDFROMQS = "createdFromQS";  

}
