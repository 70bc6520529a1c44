/*
 * Describes a member node whose hierarchy info and level info both come from its first child, at
 * index 0, with no other logic.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

public class V5LastSiblingFunction extends AbstractV5Member {
	public static final String NODE_TYPE_NAME = "V5LastSiblingFunction";

	public boolean isOfCategory(int category) {
		if (category == AST_V5_LastSiblingFunction)
			return true;
		return super.isOfCategory(category);
	}

	public int getType() {
		return AST_V5_LastSiblingFunction;
	}

	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	public MDXHierInfo getHierarchyInfo() {
		return getFirstChildHierarchyInfo();
	}

	/**
	 * Passes forHierarchy and fncs unchanged to child 0, so whatever level info that child reports
	 * is returned as is.
	 */
	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		return getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
	}

}
