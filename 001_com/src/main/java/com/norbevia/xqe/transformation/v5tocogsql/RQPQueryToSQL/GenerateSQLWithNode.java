package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashMap;

public class GenerateSQLWithNode extends Transformation
{

	public static final String PROP_CREATED_FOR_COGNOSSQL = "createdForNorbeviaSQL";

	public GenerateSQLWithNode()
	{
		this.mName = "Generate SQLWith node";
		this.mPassNumbers = new int[] { 37 };
		this.mTypes = new int[] { RQPNodeTypeEnum.RQPSQL };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Every new SQLWith gets its own empty identifier index and is tagged so later passes can
		// tell it was created for Norbevia SQL.
		SQLWith sqlWith = (SQLWith) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLWITH);
		sqlWith.setPropertyValue(PROP_CREATED_FOR_COGNOSSQL, true);
		HashMap<String, Integer> identifierIndex = new HashMap<String, Integer>();
		sqlWith.setPropertyValue("identifierIndex", identifierIndex);
		
		// Wrap the first child of the RQP node in the SQLWith node
		IXQEQueryNode firstChild = node.getChild(0);
		// The SQLWith becomes the node's first child, which the condition below checks to avoid
		// wrapping twice.
		firstChild.insertParent(sqlWith);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		// gracefully exit transformation if it is being called again for the node 
		IXQEQueryNode childOfRQPSql = node.getChild(0);		
		// A SQLWith already in first position means this pass ran before; wrapping again would
		// nest SQLWith nodes.
		if (childOfRQPSql.getType() == SQLNodeTypeEnum.SQLWITH)
		{

			traceQueryCondition(false, "SQLWith node is already generated.", trace);
			return false;
		}

		return true;
	}
}
