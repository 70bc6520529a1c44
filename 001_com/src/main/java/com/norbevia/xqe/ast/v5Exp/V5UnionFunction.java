/*
 * Set-union node whose two operands are both projected and whose hierarchy comes from the first
 * operand. getHierarchyLevelInfo computes level info for each operand, merges the second operand's
 * projected levels into the first's, and returns the first operand's object. The all flag is
 * stored as a node property and reads as false when unset.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

public class V5UnionFunction extends AbstractV5Set {
	public static final String NODE_TYPE_NAME = "V5UnionFunction";

	public static final String PROP_BOOLEAN_ALL = "all";

	public void setAll(boolean v) {
		setPropertyValue(PROP_BOOLEAN_ALL, v);
	}

	public boolean getAll() {
		Boolean bAll = (Boolean) getPropertyValue(PROP_BOOLEAN_ALL);
		if (bAll != null)
			return bAll.booleanValue();
		return false;
	}

	@Override
	public boolean isOfCategory(int category) {
		if (category == V5ExpNodeTypeEnum.V5_EXP_UNION_FCN)
			return true;
		return super.isOfCategory(category);
	}

	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_UNION_FCN;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	@Override
	public MDXHierInfo getHierarchyInfo() {
		return getFirstChildHierarchyInfo();
	}

	@Override
	public boolean isChildAtIndexProjected(int index) {
		boolean isProjected = false;
		if (index == 0 || index == 1) {
			isProjected = true;
		}
		return isProjected;
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		// Both operands use the same fncs list, so each may add its functions to it. Unlike the
		// single-operand set functions, this node never adds itself.
		MDXLevelInfo op1Info = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
		MDXLevelInfo op2Info = getChildByIndexHierarchyLevelInfo(1, forHierarchy, fncs);
		// The merge is keyed on the first projected hierarchy of operand 0 and changes op1Info in
		// place, so the returned object carries the union.
		op1Info.unionProjectedLevels(op2Info, op1Info.getHierarchyInfo().getProjectedHierarchy(0));

		return op1Info;
	}

}
