/*
 * Replaces a SQL table value constructor in the query tree with a run-tree table constructor node,
 * copying each query item's name and data type into the new node's rowset description as a column.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLTableValueConstructor;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XTableConstructor;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;

import java.util.List;

/**
 *
 * Generate XTableConstructor run tree node
 *
 */

public final class GenerateXTableConstructor extends Transformation {

	/**
	 * Default constructor.
	 */
	public GenerateXTableConstructor() {
		mName = "Generate XTableConstructor node.";
		// Limits the transformation to planning pass 7 and to table value constructor nodes.
		mPassNumbers = new int[] {7};
		mTypes = new int[] { SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
			
		
		XTableConstructor xNode = (XTableConstructor)nodeFactory.createXNode(
				  XNodeTypeEnum.XTABLEVALUECONSTRUCTOR);

		// The cast relies on the node matching the type registered in the constructor.
		List<SQLQueryItem> qItems = ((SQLTableValueConstructor)node).getQueryItemList();
		
		RowsetInfo rowsetInfo = new RowsetInfo();
		// Columns keep query-item order; an empty item list yields a rowset with no columns.
		for (SQLQueryItem qItem : qItems) {
		   ColumnInfo columnInfo = new ColumnInfo(qItem.getName(), qItem.getDataType());
		   rowsetInfo.addColumnInfo(columnInfo);
		}
		xNode.setRowsetInfo(rowsetInfo);

		
		// Puts the run-tree node in the SQL node's place in the tree.
		node.exchange(xNode, true);
	}
	
}
