/*
 * Swaps a V5 value list node for a new SQL value list node made by the factory, in pass 44. No
 * fields of the V5 node are read, so the exchange alone gives the new node the old node's place in
 * the tree.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * Replace the V5 variable argument list node with
 * {@link com.norbevia.xqe.ast.sql.SQLValueList SQLValueList} node.
 */

public final class ReplaceV5VariableArgumentList extends RQPTransformation{
	
	public ReplaceV5VariableArgumentList() {
		mName = "Replace V5ValueList node with SQLValueList node.";
        mPassNumbers = new int[]{44};
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_LIST};
	}

    /** apply SQLValueList */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    	   
    	IXQENodeFactory nodeFactory = environment.getNodeFactory();
    	// Only the node kind changes here; unlike the sibling replacements, there is no subtype or
    	// option to map.
    	SQLValueList vList = (SQLValueList) nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
   	    node.exchange(vList, true);	
    }

}
