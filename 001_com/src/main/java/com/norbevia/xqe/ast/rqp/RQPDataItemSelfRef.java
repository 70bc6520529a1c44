package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

/**
 * An AST class that encapsulates a reference to a projection of the enclosing RQP query.
 */
public class RQPDataItemSelfRef extends RQPNode {

	/** property used to indicate if the column for the dataitemselfref is generated out of a value set
	 *  and will be used for grouping in the report.
	 */
	private static final String ISVALUESETREFDATAITEM = "isValueSetRefDataItem";

	/** Create a new instance of the node.  Users should use the create method and not this constructor. */
    RQPDataItemSelfRef() {}

    /**
     * The type code 801010 must match the one used by create.
     */
    @Override
    public int getType() {
        return RQPNodeTypeEnum.RQPDATAITEMSELFREF;
    }

    /** Create an instance of RQPDataItemSelfRef and set its name
     * 
     * @param environment The PlanningEnvironment context
     * @param name The name of the referenced projection
     * @return The new RQPDataItemSelfRef node
     */
    public static RQPDataItemSelfRef create(PlanningEnvironment environment,
            String name) {
        RQPDataItemSelfRef rqpDataItemSelfRef = (RQPDataItemSelfRef) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPDATAITEMSELFREF);
        rqpDataItemSelfRef.setName(name);
        return rqpDataItemSelfRef;
    }
    
    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
        if (this == node) {
            return true;
        }
        if (node.getType() == getType()) {
            RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef) node;
            // Two self refs in the same query match by name. Across queries their projections are
            // compared instead, which throws if either name has no projection.
            if (getRQPQuery(node) == getRQPQuery(this)) {
                return selfRef.getName().equals(getName());
            } else {
                return getRefProjection().isSameExpression(selfRef.getRefProjection(), compareCalcDefiniton);
            }
        }
        
        
        RQPDataItem dataItem = getRefProjection();
        // The calculation definition is never compared here, whatever the caller passed in.
        return dataItem.isSameExpression(node, false);
    }
    
    public RQPDataItem getRefProjection() {
        RQPQuery parentQuery = getRQPQuery(this);
        // This returns null when the enclosing query has no projection of this name.
        RQPDataItem dataItem = parentQuery.findProjection(this.getName());
        return dataItem;
    }

	public boolean isWithinSortScope() {
		return isWithinScope(RQPNodeTypeEnum.RQPSORTLIST, getType());
	}

	public IXQEQueryNode getExpression() {
		return getRefProjection().getExpression();
	}
	
	/**
	 * returns a boolean to indicate if this column will be used
	 * to group the report by.
	 */
	public boolean isColumnForGroupedReport() {
		// An unset property means the column is not used for grouping.
		Boolean isValueSetRefDataItem = getBooleanPropertyValue(ISVALUESETREFDATAITEM);
		if (isValueSetRefDataItem == null) {
			return false;
		} else {
			return isValueSetRefDataItem;
		}
		
	}
	
	public void setColumnIsForGroupedReport() {
		setPropertyValue(ISVALUESETREFDATAITEM, true);
	}
}
