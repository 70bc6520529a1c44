/*
 * A set-function node whose hierarchy and projected levels follow its first child, the only
 * projected child. A second child that is an integer literal of zero or less clears the projected
 * levels. If any levels remain, the node adds itself to the caller's calculation list. Parameter
 * types come from a fixed two-entry table.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.MemberType;

import java.util.List;

/**
 * This class represents the Head function, which is a set function.
 */
public class V5HeadFunction extends AbstractV5Set {

	/**
	 * Type name for this node.
	 */
	public static final String NODE_TYPE_NAME = "V5HeadFunction";

	/**
	 * Parameter types by child position: position 0 is a member and position 1 is an integer.
	 */
	private static final IDataType[] ARG_DATA_TYPE = {
		MemberType.MEMBERTYPE,
		IntegerType.INTEGERTYPE
	};

	@Override
	public boolean isOfCategory(int aCategory) {
		if (aCategory == V5ExpNodeTypeEnum.V5_EXP_HEAD_FCN) {
			return true;
		} else {
			return super.isOfCategory(aCategory);
		}
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_HEAD_FCN;
	}

	@Override
	public String getNodeTypeName()
	{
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

		// Example: with children (set, 2) the levels stay and the node is added to calcList; with
		// (set, 0) they are cleared and it is not added.
		if (getNumberChildren() == 2) {
			// if index for head function is a literal <= 0, then hierarchy is empty
			IXQEQueryNode indexChild = getChild(1);
			if (indexChild.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) {
				V5LiteralValue indexLiteral = (V5LiteralValue)indexChild;
				IDataType literalType = indexLiteral.getDataType();
				if (literalType.isInteger()) {
					int index = indexLiteral.getValue().getInteger();
					if (index <= 0) {
						projectedLevels.clearProjectedLevels();
					}
				}
			}
		}

		// This runs after the index check, so a cleared projection keeps this node out of
		// calcList.
		if (!projectedLevels.isEmpty()) {
			calcList.add(this);
		}
		return projectedLevels;
	}

	@Override
	public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
		// Only indexes 0 and 1 are valid; any other index throws ArrayIndexOutOfBoundsException.
		return ARG_DATA_TYPE[index];
	}
}
