/*
 * Describes a level-typed node taking a level at index 0 and an integer at index 1. When the
 * integer is a literal, it resolves one level of a hierarchy by that position. It finds its
 * metadata by descending through first children.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.LevelType;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;

import java.util.List;

public class V5LevelsFunction extends V5SimpleNode {
	public static final String NODE_TYPE_NAME = "V5LevelsFunction";

	public int getType() {
		return AST_V5_LevelsFunction;
	}

	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	public IDataType getDataType() {
		return LevelType.LEVELTYPE;
	}

	public MDXHierInfo getHierarchyInfo() {
		return getFirstChildHierarchyInfo();
	}

	/**
	 * Builds a new, initially empty level info rather than reading a child's.
	 */
	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		MDXHierInfo hier = getHierarchyInfo();
		MDXLevelInfo levelInfo = new MDXLevelInfo();
		// Matches only when this node's hierarchy info holds exactly one projected hierarchy and
		// that hierarchy equals forHierarchy's first projected hierarchy; otherwise the empty
		// result is returned.
		if (hier.getNumProjectedHierarchies() == 1
				&& hier.getProjectedHierarchy(0).equals(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0))) {
			if (getNumberChildren() >= 2 && getChild(1).getType() == AST_V5_LiteralValue) {
				V5LiteralValue literal = (V5LiteralValue) getChild(1);
				if (literal.getDataType().isInteger()) {
					int idx = literal.getValue().getInteger();
					// Bounds check on the literal: with a three-level hierarchy, 1 adds
					// levels.get(1), while -1 or 3 add nothing and the result stays empty.
					if (idx >= 0 && idx < forHierarchy.getHierarchyInfo().getProjectedHierarchy(0).getLevels().size())
						levelInfo.addProjectedHierarchy(forHierarchy.getHierarchyInfo()
								.getProjectedHierarchy(0).getLevels().get(idx));
				}
			}
		}
		return levelInfo;
	}

	private static final IDataType[] ARG_DATA_TYPE = { LevelType.LEVELTYPE, IntegerType.INTEGERTYPE };

	public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
		return ARG_DATA_TYPE[index];
	}

	/**
	 * Walks index-0 children until one falls in the V5_SIMPLE_NODE category, then returns that
	 * node's metadata.
	 */
	public IMetadata getMetadata() {
		IXQEQueryNode childNode = getChild(0);
		while (!childNode.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
			childNode = childNode.getChild(0);
		}
		return ((V5SimpleNode) childNode).getMetadata();
	}
}
