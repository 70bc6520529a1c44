/*
 * Maps integer node types and names to query nodes through V5ExpNodeTypeEnum. Both name-based
 * creators give each found node a fresh ID from the shared generator, the planning environment and
 * its saved type.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5QueryNode;

public class V5ExpNodeFactory extends XQENodeFactory {
	@Override
	public IXQEQueryNode componentCreateNode(final int nodeType) {
		return V5ExpNodeTypeEnum.getNodeByType(nodeType);
	}

	@Override
	public int getLowNodeID() {

		return 201002;
	}

	@Override
	public int getHighNodeID() {

		return 301002;
	}
	
	@Override
	public String getNodeTypeName(final int nodeType) {

		return V5ExpNodeTypeEnum.getNodeTypeName(nodeType);
	}
	
	@Override
	public IXQEQueryNode createNodeByName(final String name) {
		IXQEQueryNode node = null;
		final Integer t = V5ExpNodeTypeEnum.getTypeByName(name);
	  // An unknown name gives null instead of an exception, and componentCreateNode may also
	  // return null, so both are checked before setup.
	  if (t != null) {
		node = componentCreateNode(t.intValue());
		if (node != null) {
		  node.setNodeId(mIdGenerator.getNextID());
		  node.setPlanningEnvironment(environment);
		  node.saveNodeType(node.getType());
		}
	  }
	  return node;
	}
	
	@Override
	public V5QueryNode createV5ExpNode(final String name) {
		V5QueryNode node = null;
		// Any element found by this name must be a V5QueryNode, or the cast throws
		// ClassCastException.
		node = (V5QueryNode)V5ExpNodeTypeEnum.getV5ExpElementByName(name);
		if (node != null) {
		  node.setNodeId(mIdGenerator.getNextID());
		  node.setPlanningEnvironment(environment);
		  node.saveNodeType(node.getType());
		}
	  return node;
	}
}
