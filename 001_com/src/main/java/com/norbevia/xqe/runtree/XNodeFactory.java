/*
 * Creates runtree nodes from a type number or an element name through XNodeTypeEnum, and reports
 * fixed low and high node-type bounds.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;

public class XNodeFactory extends XQENodeFactory {

	@Override
	public IXQEQueryNode componentCreateNode(int type) {
		return XNodeTypeEnum.getNodeByType(type);
	}

	@Override
	public IXQEQueryNode createNodeByName(String name) {
		IXQEQueryNode xNode = XNodeTypeEnum.getNodeByName(name);
		if (xNode != null) {
			// Only a node found by name gets a fresh id, this factory's environment and its saved
			// type; an unknown name returns null.
			xNode.setNodeId( mIdGenerator.getNextID() );
			xNode.setPlanningEnvironment( this.environment );
			xNode.saveNodeType(xNode.getType());
		}
		return xNode;
	}

	@Override
	public int getLowNodeID() {
		int lowNodeType = 501005;
		return lowNodeType;
	}

	@Override
	public int getHighNodeID() {
		int highNodeType = 601005;
		return highNodeType;
	}
}
