/*
 * Converts a V5Option expression node into an SQLOption node during pass 44. It carries over the
 * option's key and value, then uses exchange to put the new node in the tree in place of the old
 * one.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLOption;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Option;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public final class ReplaceV5Option extends RQPTransformation
{
	
	public ReplaceV5Option()
	{
		mName = "Replace V5Option node with SQLOption node.";
		mPassNumbers = new int[] { 44 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_OPTION };
	}

	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment env )
	{
		// Get the node factory.
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		
		// The factory builds the node from the SQL type constant, so the cast to SQLOption relies
		// on the factory returning that class for SQLOPTION.
		SQLOption sqlOption = (SQLOption) nodeFactory.createNode(SQLNodeTypeEnum.SQLOPTION);
		sqlOption.setKey(((V5Option)node).getKey());
		sqlOption.setValue(((V5Option)node).getValue());
		
		node.exchange(sqlOption, true);
	}

}
