package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * Set node for the MTD function; its hierarchy and level information come from the first child,
 * with projected levels shifted by one.
 */
public class V5MTDFunction extends AbstractV5Set {
	
	public static final String NODE_TYPE_NAME = "V5MTDFunction";
	
	
	@Override
	public boolean isOfCategory(int category) {
		if (category==EXP_V5_MTD_FUNCTION) {
			return true;
		}
		return super.isOfCategory(category);
	}
	
	
	/**
	 * Tells the type of the node. See definitions in class
	 * <code>IXQENode</code>
	 * 
	 * @return A constant indicating the type of the node.
	 */
	@Override
	public int getType() {
		return EXP_V5_MTD_FUNCTION;
	}
	
	/**
	 * Gets the type name of the node, as a string.
	 * 
	 * @return A string containing the name of the V5MTDFunction.
	 */
	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
	
	
	@Override
	public MDXHierInfo getHierarchyInfo() {
		return getFirstChildHierarchyInfo();
	}
	
	
	@Override
	public boolean isChildAtIndexProjected(int childIndex) {
		return false;
	}
	
	
	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		// The result is adjusted in place, so it must be a fresh object from the child for the
		// shift not to leak into other callers.
		MDXLevelInfo levelInfo = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
        if (!levelInfo.isEmpty()) {
        	// Projected levels of the first projected hierarchy move by an offset of 1; an empty
        	// result is returned unchanged.
        	levelInfo.adjustProjectedLevelsByOffset(levelInfo.getHierarchyInfo().getProjectedHierarchy(0), 1);
        }
		return levelInfo;
	}

}
