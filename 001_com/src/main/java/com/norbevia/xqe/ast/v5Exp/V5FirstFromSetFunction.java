/*
 * A set-function node whose hierarchy and projected levels follow its first child, the only
 * projected child. When a second child is an integer literal of zero or less, the projected levels
 * are cleared, so the result is empty.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

/**
 * This class represents the FirstFromSet function, which is a set function.
 */
public class V5FirstFromSetFunction extends AbstractV5Set {
	
	/**
	 * Type name for this node.
	 */
	public static final String NODE_TYPE_NAME = "V5FirstFromSetFunction";

	@Override
	public boolean isOfCategory(int aCategory) {
		if (aCategory == V5ExpNodeTypeEnum.V5_EXP_FIRSTFROMSET_FCN) {
			return true;
		} else {
			return super.isOfCategory(aCategory);
		}
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_FIRSTFROMSET_FCN;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		return getFirstChildHierarchyInfo();
	}

	@Override
	public boolean isChildAtIndexProjected(int childIndex)
	{
		if (childIndex == 0) {
			return true;
		}
		return false;
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo slicerInfo, List<V5SimpleNode> calcList)
	{
		MDXLevelInfo projectedLevels =
				getChildByIndexHierarchyLevelInfo(0, slicerInfo, calcList);
		
		// The index check runs only with exactly two children. With one child, a non-literal index
		// or a non-integer literal, the child's levels pass through unchanged.
		if (getNumberChildren() == 2) {
			// if index for first from set function is a literal <= 0, then hierarchy is empty
			IXQEQueryNode indexChild = getChild(1);
			if (indexChild.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) {
				V5LiteralValue indexLiteral = (V5LiteralValue)indexChild;
				IDataType literalType = indexLiteral.getDataType();
				if (literalType.isInteger()) {
					int index = indexLiteral.getValue().getInteger();
					// Example: an index literal of 0 or -3 clears the levels, while 1 keeps them.
					if (index <= 0) {
						projectedLevels.clearProjectedLevels();
					}
				}
			}
		}
		
		// This method itself never adds anything to calcList.
		return projectedLevels;
	}

}
