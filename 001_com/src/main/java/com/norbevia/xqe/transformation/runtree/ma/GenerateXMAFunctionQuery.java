/*
 * Swaps a matched MA functions query node in the tree for a new executable XMAFunctionQuery node
 * made by the environment's node factory, then passes both nodes to the inherited
 * setQueryProperties.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMAFunctionQuery;

public class GenerateXMAFunctionQuery extends GenerateXMAQuery{

	public GenerateXMAFunctionQuery() {
		mName = "Generate the executable MA function query node.";
		// These one-element arrays tie the rule to pass 0 and to the single node type
		// MA_FUNCTIONS_QUERY.
		mPassNumbers = new int[] {0};
		mTypes = new int[] {MANodeTypeEnum.MA_FUNCTIONS_QUERY};		
	}
	
	@Override
	public
	void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// The cast throws ClassCastException if the factory yields another class for this type.
		XMAFunctionQuery xQuery = (XMAFunctionQuery) nodeFactory.createXNode(XNodeTypeEnum.XMAFUNCTIONQUERY);    
		node.getParent().exchangeChildNode(node, xQuery, true);
		
		setQueryProperties(xQuery, node);
	}
}
