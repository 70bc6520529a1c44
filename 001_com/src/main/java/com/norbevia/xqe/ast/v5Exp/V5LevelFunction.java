/*
 * Describes a level-typed node whose hierarchy info and level info come from child 0. Its metadata
 * is found by walking down first children until a V5SimpleNode is reached.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LevelType;
import com.norbevia.xqe.metadata.IMetadata;

import java.util.List;

public class V5LevelFunction extends V5SimpleNode {
	public static final String NODE_TYPE_NAME = "V5LevelFunction";

	public int getType() {
		return AST_V5_LevelFunction;
	}

	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	public MDXHierInfo getHierarchyInfo() {
		return getFirstChildHierarchyInfo();
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		return getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
	}

	/**
	 * The type is fixed at level, regardless of the children.
	 */
	public IDataType getDataType() {
		return LevelType.LEVELTYPE;
	}

	/**
	 * Returns null when there are no children. Otherwise it descends through index-0 children and
	 * stops at the first V5SimpleNode, at a null child or at a node with no children, then reads
	 * that node's metadata.
	 */
	public IMetadata getMetadata() {
		IMetadata metadata = null;
		if (getNumberChildren() >= 1) {
			IXQEQueryNode childNode = getChild(0);
			while (!(childNode instanceof V5SimpleNode) && childNode != null && childNode.getNumberChildren() >= 1) {
				childNode = childNode.getChild(0);
			}

			if (childNode != null)
				metadata = ((V5SimpleNode) childNode).getMetadata();
		}
		return metadata;
	}

}
