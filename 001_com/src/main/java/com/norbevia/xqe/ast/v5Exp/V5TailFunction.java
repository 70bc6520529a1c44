package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.MemberType;

import java.util.List;

/**
 * Tail node: child 0 is the member set, and the optional child 1 is an integer count.
 */
public class V5TailFunction extends AbstractV5Set {
	public static final String NODE_TYPE_NAME = "V5TailFunction";

	@Override
	public boolean isOfCategory(int category) {
		if (category == V5ExpNodeTypeEnum.V5_EXP_TAIL_FCN)
			return true;
		return super.isOfCategory(category);
	}

	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_TAIL_FCN;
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
		if (index == 0) {
			isProjected = true;
		}
		return isProjected;
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		MDXLevelInfo set = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
		// if the Tail function has a literal integer parameter and the value 
		// is zero or less then nothing gets projected
		if (getNumberChildren() == 2 && getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) {
			V5LiteralValue literal = (V5LiteralValue) getChild(1);
			if (literal.getDataType().isInteger()) {
				if (((Integer) literal.getValue().getInteger()).intValue() <= 0) {					
					// For example, Tail(set, 0) or Tail(set, -3) yields no members, so no levels
					// remain projected.
					set.clearProjectedLevels();
				}
			}
		}
		// This check runs after the clearing, so a non-positive literal count keeps the function
		// out of fncs.
		if (!set.isEmpty()) {
			fncs.add(this);
		}
		return set;
	}

	private static final IDataType ARG_DATA_TYPE[] = { MemberType.MEMBERTYPE, IntegerType.INTEGERTYPE, };

	/**
	 * Return the Data Type for the child
	 * 
	 * @param index
	 *            Index of the child expression being checkaked
	 * @return Dat type of the request child
	 */

	@Override
	public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
		// Only indexes 0 and 1 are valid, and any other index throws.
		return ARG_DATA_TYPE[index];
	}

}
