package com.norbevia.xqe.ast.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;

/**
 * Builds V5 nodes by type or by element name through V5NodeTypeEnum.
 */
public class V5NodeFactory extends XQENodeFactory {

	/**
	 * Creates the nodes in an AST for a component query
	 */
	public IXQEQueryNode componentCreateNode(int type) {
		return V5NodeTypeEnum.getNodeByType(type);
	}

	public V5QueryNode createV5Node(String name) {
		// The cast assumes every element the enum returns by name is a V5QueryNode; an unknown
		// name gives null.
		V5QueryNode node = (V5QueryNode) V5NodeTypeEnum.getV5ElementByName(name);

		if (node != null) {
			// Id, environment and saved type are set only for a found node, so a null result
			// passes through unchanged.
			node.setNodeId(super.mIdGenerator.getNextID()); // Sets the node id
			node.setPlanningEnvironment(environment);
			node.saveNodeType(node.getType());
		}
		return node;
	}

	/**
	 * Retrieves the low end of the node type id range for v5 nodes
	 */
	public int getLowNodeID() {
		// Together with getHighNodeID this bounds the type ids handled by this factory.
		return 101001;
	}

	/**
	 * Retrieves the high end of the node type id range for v5 nodes
	 */
	public int getHighNodeID() {
		return 201001;
	}

	/**
	 * Takes in a type a returns the type name for the node
	 * 
	 * @param type
	 *            Type of node for which name is requested
	 */
	public String getNodeTypeName(int type) {
		return V5NodeTypeEnum.getNodeTypeName(type);
	}

	public IXQEQueryNode createNodeByName(String nodeName) {
		return createV5Node(nodeName);
	}
}
