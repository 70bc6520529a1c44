package com.norbevia.xqe.ast;

import com.norbevia.xqe.ast.olap.AbstractMDXNode;

import java.util.Collection;

/*
 * Node condition - decides whether a node of the ast tree matches a condition.
 */
public interface INodeCondition {

	/**
	 * The array is kept as given, so later changes to it by the caller change the condition.
	 */
	void setNodeTypes(int types[]);
	
	int[] getNodeTypes();
	
	/**
	 * Decides the match for one node; the base implementation returns false for null.
	 */
	boolean applies(IXQEQueryNode node);

	/**
	 * Fills applied with the candidates that match; the caller owns both collections.
	 */
	void applies(Collection<IXQEQueryNode> candidates, Collection<IXQEQueryNode> applied); 
	
	/*
	 * Applied to AbstractMDXNodes
	 */
	boolean isAncestorNode(AbstractMDXNode node);
}
