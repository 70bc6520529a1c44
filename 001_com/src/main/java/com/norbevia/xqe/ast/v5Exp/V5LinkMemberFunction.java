/*
 * Describes a member node whose hierarchy info and level info both come from its child at index 1
 * rather than index 0.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

public class V5LinkMemberFunction extends AbstractV5Member {
	public static final String NODE_TYPE_NAME = "V5LinkMemberFunction";

	public boolean isOfCategory(int category) {
		if (category == AST_V5_LinkMemberFunction)
			return true;
		return super.isOfCategory(category);
	}

	public int getType() {
		return AST_V5_LinkMemberFunction;
	}

	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	public MDXHierInfo getHierarchyInfo() {
		return getSecondChildHierarchyInfo();
	}

	/**
	 * Child 1 receives forHierarchy and fncs unchanged, and its level info is returned as is;
	 * child 0 is not consulted.
	 */
	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		return getChildByIndexHierarchyLevelInfo(1, forHierarchy, fncs);
	}

}
