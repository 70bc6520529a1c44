/*
 * Adds a FETCH FIRST limit to an RQPSQL node that has a topNRows property and one child, and
 * removes that property once read. Normally the SQLTop is inserted above that child. The same
 * happens when a leading sort wraps it. A WITH with more than one child is handled differently:
 * the top is built around the WITH's last child and appended back to the WITH, and any sort is
 * rebuilt over that child. The row count becomes an integer literal appended after the top's query
 * child.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLTop;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class ConvertTopNRowsToSQLTop extends RQPTransformation
{
	public ConvertTopNRowsToSQLTop() {
		mName = "Convert TopNRows to SQLTop.";
		// Runs in pass 64 on RQPSQL nodes, top-down.
		mPassNumbers = new int[] { 64 };
		mTypes = new int[] { RQPNodeTypeEnum.RQPSQL };
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		String topNRows = (String) node.getPropertyValue("topNRows");
		node.removeProperty("topNRows");
		
		// Check if we have a sort node
		IXQEQueryNode sortNode = null;
		IXQEQueryNode withNode = null;
		IXQEQueryNode child = node.getChild(0);
		// A leading sort is looked through so that the WITH check below sees the query being
		// sorted.
		if (child.getType()==SQLNodeTypeEnum.SQLSORT){
			sortNode = child;
			child = child.getChild(0);
		}
		
		// A WITH with exactly one child is handled like any other child.
		if (child.getType()==SQLNodeTypeEnum.SQLWITH && (child.getNumberChildren() != 1)){
			withNode = child;
		}
		
		// Insert SQLTop into AST
		SQLTop sqlTop = (SQLTop) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLTOP);
		sqlTop.setSubType(SQLTop.SubType.FETCH_FIRST);
		if(withNode == null) {
			// The top wraps the first child, which is the sort when present, so the limit applies
			// to the sorted rows.
			node.getChild(0).insertParent(sqlTop);
		}
		else {
			// select from cte set pick the last one
			IXQEQueryNode lastChildSQLWith = withNode.getChild((withNode.getNumberChildren()-1)).detach();
			// The sort's key list is kept, the sort node is taken out of the tree, and it is
			// rebuilt over the detached last WITH child so ordering happens inside the top.
			if (sortNode != null) {
				IXQEQueryNode sortKeyList = sortNode.getChild(1).detach();
				sortNode = sortNode.extract();
				sortNode.addChild(lastChildSQLWith);
				sortNode.addChild(sortKeyList);
				sqlTop.addChild(sortNode);
			}
			else {
				sqlTop.addChild(lastChildSQLWith);
			}
			withNode.addChild(sqlTop);			
		}

		// Insert fetch_first children
		SQLLiteral sqlLiteral = (SQLLiteral) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLLITERAL);
		sqlLiteral.setDataType(DataTypeFactory.getIntegerType());
		// The property string is used unchanged as the literal's integer value.
		sqlLiteral.setValue(topNRows);
		sqlTop.addChild(sqlLiteral);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,PlanningEnvironment environment)
	{
		String topNRows = (String) node.getPropertyValue("topNRows");
		return ((topNRows != null) && (node.getNumberChildren() == 1));
	}
}
