package com.norbevia.xqe.ast.olap;

/**
 * Tuple counterpart of the set transformation node: it has its own category and is marked as a
 * transformation.
 */
public abstract class TNodeAbstractMDXTuple extends AbstractMDXTuple {

    public int getType() {
    	return OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_TUPLE;
    }

    /**
     * Returns true if the node is of the declared category or superclass of the
     * category.
     * 
     * @param nodeCategory
     *            The node category.
     */
    public boolean isOfCategory(int nodeCategory) {
    	if (nodeCategory == OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_TUPLE) {
    	    return true;
    	}
    	return super.isOfCategory(nodeCategory);
    }
    
    public int isValidPlannedQuery()
    {
        // Returns the node id, as the set transformation node does.
        return getId();
    }
   
    public boolean isTransformationNode()
    {
        return true;
    }
}
