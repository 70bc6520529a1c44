/*
 * Adds explicit casts to the inputs of a set operator that sits in a foreign query block whose
 * data source lacks implicit type conversion. passesNodeCondition finds the enclosing query block
 * and checks that capability. It then compares each input's output columns with the set operator's
 * query items, stopping at the first column whose type is not exactly equivalent. apply then wraps
 * every mismatched output expression in a cast to the query item's type, leaving nested set
 * operators to be matched on their own.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

/**
 * RQETransformation for explicit type casts in set operators when the data
 * source doesn't support implicit type conversion.
 * 
 */
public class GenerateTypeCastsForSetOperators extends RQETransformation
{

	public GenerateTypeCastsForSetOperators()
	{
		mName = "Generate type casting for set operators.";
		mPassNumbers = new int[] { 1 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLSETOPERATOR };
	}

	/**
	 * Create type casts around the output expressions of the set operator's
	 * inputs whose data type differs from the set operator's query item.
	 * <pre>
	 * Rewrite:  &lt;ExprNode&gt; ==&gt; SQLCast(&lt;ExprNode&gt;,&lt;DataType&gt;)
	 * </pre>
	 * 
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		XQENodeFactory factory = environment.getNodeFactory();

		SQLSetOperator setOp = (SQLSetOperator) node;
		SQLQueryItemList qItems = setOp.getQueryItemList();

		// Every input is walked, not only the first mismatch that the condition found, so one pass
		// casts all differing columns.
		for (int i = 0; i < setOp.getNumberChildren(); i++)
		{
			SQLQueryNode child = (SQLQueryNode) setOp.getChild(i);

			/*
			 * Do not process nested set operators. They will be processed by
			 * the rule on their own.
			 */
			if (child.getType() == SQLNodeTypeEnum.SQLSETOPERATOR)
			{
				continue;
			}

			SQLValueList vList = child.getOutputList();
			for (int j = 0; j < vList.getNumberChildren(); j++)
			{
				// Column j of each input lines up with query item j, so the query item list must
				// hold at least as many entries as the input's output list.
				SQLQueryItem qItem = qItems.get(j);
				SQLQueryNode exprNode = (SQLQueryNode) vList.getChild(j);

				if (!exprNode.getDataType()
						.exactlyEquivalent(qItem.getDataType()))
				{
					SQLDataType dTypeNode =
						(SQLDataType) factory
							.createNode(SQLNodeTypeEnum.SQLDATATYPE);
					dTypeNode.setDataType(qItem.getDataType());

					IXQEQueryNode castNode =
						factory.createNode(SQLNodeTypeEnum.SQLCAST);
					// insertParent makes the expression the cast's first child, and the data type
					// is added second, giving SQLCast(expr, type), the child order that
					// DropSQLCast reads back.
					exprNode.insertParent(castNode);
					castNode.addChild(dTypeNode);
				}
			}
		}
	}

	/**
	 * Check whether cast nodes needs to be generated.
	 * 
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		SQLSetOperator setOp = (SQLSetOperator) node;
		SQLQueryBlock qBlock = 
			(SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		SQLQueryItemList qItems = setOp.getQueryItemList();

		boolean status = false;

		// A set operator with no enclosing query block, or one in a non-foreign block, never gets
		// casts.
		if (qBlock != null && qBlock.isForeign())
		{
			IDataSource dataSource = qBlock.getDataSource();
			IDataSourceCapabilities capabilities =
				dataSource.getCapabilities();

			if (!capabilities.getBooleanValue("supports.implicitTypeConversion"))
			{
				// Both loops also test !status, so the scan ends at the first mismatch. For
				// example, a mismatch at input 0, column 1 stops after two comparisons.
				for (int i = 0; i < setOp.getNumberChildren() && !status; i++)
				{
					// Unlike apply, nested set operator inputs are not skipped here; their output
					// lists take part in the check.
					SQLValueList vList =
						((SQLQueryNode) setOp.getChild(i)).getOutputList();

					for (int j = 0; j < vList.getNumberChildren() && !status; j++)
					{
						SQLQueryItem qItem = qItems.get(j);
						SQLQueryNode exprNode =
							(SQLQueryNode) vList.getChild(j);

						status =
							!exprNode.getDataType().exactlyEquivalent(
								qItem.getDataType());
					}
				}
			}
		}

		if (status)
		{
			traceQueryCondition(status, "Set operator requires type casting.",
				trace);
		}
		else
		{
			traceQueryCondition(status,
				"Set operator does not require type casting.", trace);
		}

		return status;
	}
}
