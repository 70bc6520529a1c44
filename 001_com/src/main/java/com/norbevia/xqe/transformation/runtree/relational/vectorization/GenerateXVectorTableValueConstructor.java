/*
 * Converts an SQL table value constructor into a vectorized runtime node. apply first adds a
 * warning through the execution environment when the node carries the filter-join marker property.
 * It then builds a rowset description with one column per query item, sets a vectorization context
 * as wide as that list, and exchanges the new node for the source.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLTableValueConstructor;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorTableValueConstructor;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

public final class GenerateXVectorTableValueConstructor extends RQEVectorTransformation
{
	public GenerateXVectorTableValueConstructor()
	{
		mName = "Generate XVectorTableValueConstructor node.";
		mTypes = new int[] { SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR };
	}

	@Override
	public void apply(IXQEQueryNode treeToTransform, IPlanningEnvironment environment)
	{
		// Any non-null value for this property triggers the warning; the nag is only added to the
		// execution environment and the transformation still goes ahead.
		if( treeToTransform.getPropertyValue("createdForFilterJoinOptimization") != null )
		{
			IExecutionEnvironment exeEnv = environment.getExecutionEnvironment();
			String message = XQEMessages.getMessage(XQEMessageKeys.JDB_TableConstructorNotSupported,
					XQEMessages.getCurrProductLocale());
			exeEnv.addNag(message);
		}
		IXQENodeFactory factory = environment.getNodeFactory();
		XVectorTableValueConstructor xVectorTableValueConstructor = (XVectorTableValueConstructor) factory
				.createXNode(XNodeTypeEnum.XVECTORTABLEVALUECONSTRUCTOR);

		SQLQueryItemList qItems = ((SQLTableValueConstructor) treeToTransform).getQueryItemList();

		RowsetInfo rowsetInfo = new RowsetInfo();
		// Columns are added in the query item list's iteration order, each carrying the item's
		// name and data type; three items give three columns, and an empty list gives an empty
		// rowset.
		for( SQLQueryItem qItem : qItems )
		{
			ColumnInfo columnInfo = new ColumnInfo(qItem.getName(), qItem.getDataType());
			rowsetInfo.addColumnInfo(columnInfo);
		}
		xVectorTableValueConstructor.setRowsetInfo(rowsetInfo);
		// The context width equals the number of columns just added, which keeps the rowset info
		// and the context in step.
		xVectorTableValueConstructor.setVectorizationContext(new XVectorContext(qItems.size()));
		treeToTransform.exchange(xVectorTableValueConstructor, true);
	}
}
