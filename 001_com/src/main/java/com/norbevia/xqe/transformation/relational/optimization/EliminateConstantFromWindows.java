package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * RQETransformation to eliminate constants from Windows partBy clause and
 * orderBy clause.
 * 
 * Constants in the partitionBy or orderBy clause are removed when the data
 * source doesn't support them, so that the query can be sent to the source.
 */

public class EliminateConstantFromWindows extends RQETransformation
{

	public EliminateConstantFromWindows()
	{
		mName =
			"Eliminate Constant From Windows PartitionBy and OrderBy Clause.";
		// This runs in pass 9 on aggregate nodes, whose window child holds the partition and order
		// clauses.
		mPassNumbers = new int[] { 9 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLAGGREGATE };
	}

	/**
	 * Eliminate constant from Windows partitionBy clause and orderBy clause.
	 * 
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		// This assumes a window child exists, which passesNodeCondition guarantees through
		// hasConstantsInWindowsSpecification.
		SQLWindow window = (SQLWindow) node.getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);
		IXQEQueryNode partition =
			window.getFirstChildByType(SQLNodeTypeEnum.SQLPARTITION);

		// eliminate constant from partition clause
		if (partition != null)
		{
			// If every partition entry is constant, the whole partition clause is detached.
			eliminateConstantExpression(partition);
		}

		IXQEQueryNode sortKeyList =
			window.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);

		// eliminate constant from orderBy clause
		if (sortKeyList != null)
		{
			eliminateConstantExpression(sortKeyList);
		}
	}

	/**
	 * This transformation is applied to aggregate nodes inside a foreign query
	 * block and requires a datasource that does not support constants in
	 * Windows specification (partitionBy and orderBy clause).
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			IPlanningEnvironment environment)
	{

		boolean status = false;
		XQETrace trace = environment.getTrace();
		
		SQLQueryBlock pQueryBlock = 
			(SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		SQLAggregate sqlNode = (SQLAggregate) node;

		// Only foreign blocks are checked, because only SQL sent to a source is limited by that
		// source's capabilities.
		status = pQueryBlock != null && pQueryBlock.isForeign();
		
		if (status)
		{
			status = hasConstantsInWindowsSpecification(sqlNode);

			if (status)
			{
				IDataSource dataSource = pQueryBlock.getDataSource();
				// The rule applies only when the source does not support constants in windows; if
				// the source supports them, the constants stay.
				status =
					!(dataSource.getCapabilities()
						.isSupported("supports.constantsInWindows"));
			}

		}

		if (status)
		{
			traceQueryCondition(status,
				"windows specification contains constants.", trace);
		}
		else
		{
			traceQueryCondition(status,
				"windows specification doesn't contain constants.", trace);
		}

		return status;
	}

	/**
	 * This method is called to determine if windows specification contains
	 * constants in partitionBy clause or orderBy clause.
	 * 
	 * <pre>
	 * Return true if 
	 * 1. partitionBy clause is not null and constant expressions exist
	 * 2. orderBy clause is not null and constant expressions exist
	 * </pre>
	 * 
	 * @param node
	 * @return true if windows specification contains constants, false
	 *             otherwise or if the node has no window.
	 */
	private boolean hasConstantsInWindowsSpecification(SQLAggregate node)
	{
		
		if (!(node.hasChildOfType(SQLNodeTypeEnum.SQLWINDOW)))
		{
			return false;
		}

		SQLWindow window = 
			(SQLWindow) node.getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW);
		IXQEQueryNode partition =
			window.getFirstChildByType(SQLNodeTypeEnum.SQLPARTITION);

		// check for constants in partition clause
		if (partition != null)
		{
			IXQEQueryNode[] partitionList = partition.getChildren();
			for (IXQEQueryNode partitionNode : partitionList)
			{

				// Entries that are not SQL expressions are skipped here.
				if (partitionNode instanceof SQLExpression)
				{
					SQLExpression exp = (SQLExpression) partitionNode;
					if (exp.isConstantExpression())
					{
						return true;
					}
				}
			}
		}

		IXQEQueryNode sortKeyList =
			window.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);

		// check for constants in orderBy Clause
		if (sortKeyList != null)
		{
			IXQEQueryNode[] sortKeys = sortKeyList.getChildren();

			for (IXQEQueryNode sortKeyNode : sortKeys)
			{

				// The children of a sort key list are checked directly as expressions; a child
				// that is not an SQL expression is never counted as constant.
				if (sortKeyNode instanceof SQLExpression)
				{
					SQLExpression exp = (SQLExpression) sortKeyNode;
					if (exp.isConstantExpression())
					{
						return true;
					}
				}

			}

		}

		return false;
	}

	/**
	 * Eliminate constants from Windows specification
	 * 
	 * @param parentNode
	 *            parent node which contains the target that we need to
	 *            eliminate constant.
	 * @return the parent node, or null if it was detached because no
	 *            children were left
	 */
	private IXQEQueryNode eliminateConstantExpression(
			IXQEQueryNode parentNode)
	{
		IXQEQueryNode[] children = parentNode.getChildren();
		for (IXQEQueryNode node : children)
		{
			// Unlike the check above, every child is cast to SQLExpression here, so a child of any
			// other kind would fail with a cast error.
			SQLExpression sqlNode = (SQLExpression) node;
			if (sqlNode.isConstantExpression())
			{
				node.detach();
			}
		}
		
		// An empty clause is detached as a whole, so no empty partition or order list is left
		// behind.
		if (parentNode.getNumberChildren() == 0)
			{
			    parentNode.detach();
			    parentNode = null;
			}

		return parentNode;
	}
}
