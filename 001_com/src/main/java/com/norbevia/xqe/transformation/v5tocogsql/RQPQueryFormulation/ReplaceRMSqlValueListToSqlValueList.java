/*
 * In pass 12, swaps each RMSQLVALUELIST node for a new SQLVALUELIST node made by the environment's
 * node factory. The swap goes through exchange, which puts the new node in the old node's place in
 * the tree. The node condition adds nothing beyond the base check.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class ReplaceRMSqlValueListToSqlValueList extends RQPTransformation{

	public ReplaceRMSqlValueListToSqlValueList() {
		mName = "Replace RMSqlValueList node to SqlValueList node";
		mPassNumbers = new int[] { 12 };
		mTypes = new int[] {RQPNodeTypeEnum.RMSQLVALUELIST};
	}

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment){

		if (!super.passesNodeCondition(node, environment)) {
			return false;
		}

		return true;
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        XQENodeFactory factory = environment.getNodeFactory();
        // A fresh node is created for every replacement; no properties of the old node are copied
        // here.
        IXQEQueryNode sqlValueList = factory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
        node.exchange(sqlValueList, true);
	}

}
