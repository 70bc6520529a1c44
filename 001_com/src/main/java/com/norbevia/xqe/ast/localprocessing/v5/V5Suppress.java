package com.norbevia.xqe.ast.localprocessing.v5;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;

/**
 * Holder for suppression rules. This node has any number of rules where each rule is represented as a
 * V5SuppressRule object.
 */
public final class V5Suppress extends XQEQueryNode {
	private static final String PROP_CHECK_FOR_SPACERS = "checkForSpacers";

    @Override
    public int getType() {
        return LocalProcessingNodeTypeEnum.V5_SUPPRESS;
    }

    @Override
    public boolean isOfCategory(int category) {
        if (category == LocalProcessingNodeTypeEnum.V5_SUPPRESS) {
            return true;
        }
        return super.isOfCategory(category);
    }

    /**
     * Lookup the suppress rule for an edge.
     * 
     * @param edgeNumber
     *            the edgeNumber to be retrieved.
     * @return the rule for the edge, or null if there is none
     */
    public V5SuppressRule getSuppressRule(int edgeNumber) {
        // The search starts at child 0; a child that is not a rule (the wrapped query node when
        // this node was inserted as a parent) is skipped.
        int inx;
        int numberKids = getNumberChildren();
        for (inx = 0; inx < numberKids; inx++) {
            if (!(getChild(inx) instanceof V5SuppressRule)) {
                continue;
            }
            V5SuppressRule suppressRule = (V5SuppressRule)getChild(inx);
            if (suppressRule.getEdgeNum() == edgeNumber) {
                return suppressRule;
            }
        }
        
        return null;
    }
    
    /**
     * An unset property reads as false.
     */
    public boolean checkForSpacers(){
    	return getBooleanPropertyValue(PROP_CHECK_FOR_SPACERS) == Boolean.TRUE ? true : false;
    }
    
	public void setCheckForSpacers(final boolean value) {
		setPropertyValue(PROP_CHECK_FOR_SPACERS, value);
	}
}
