/*
 * Reports a closingPeriod member node whose hierarchy and level information come from its first
 * child, so callers see the child's hierarchy unchanged except for the offset step in
 * getHierarchyLevelInfo.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * Representation of the closingPeriod mdx function node.
 * 
 *
 */
public class V5ClosingPeriodFunction extends AbstractV5Member {

    public static final String NODE_TYPE_NAME   = "V5ClosingPeriodFunction";
	
	@Override
	public boolean isOfCategory(int category) {
    	if(category == V5ExpNodeTypeEnum.V5_EXP_CLOSINGPERIOD_FCN){
    		return true;
    	}
    	return super.isOfCategory(category);
	}

	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_CLOSINGPERIOD_FCN;
	}
    
	@Override
	public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }
	
	public MDXHierInfo getHierarchyInfo() {
		return getFirstChildHierarchyInfo();
	}
	
	/**
	 * Returns the level information specified by the child at index 0.
	 */
	@Override
	public MDXLevelInfo getHierarchyLevelInfo(final MDXLevelInfo forHierarchy, final List<V5SimpleNode> fncs) {
		final MDXLevelInfo levelInfo = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
		// Empty level info is returned as is, without calling adjustProjectedLevelsByOffset.
		if(!levelInfo.isEmpty()) {
			// Passes the first projected hierarchy with offset 0, whereas V5ChildrenFunction
			// passes 1 to revert its child's adjustment.
			levelInfo.adjustProjectedLevelsByOffset(levelInfo.getHierarchyInfo().getProjectedHierarchy(0), 0);
		}
		return levelInfo;
	}
}
