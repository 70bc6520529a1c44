package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Remove literals, parameters, subqueries from GROUP BY specification.
 */
public class RemoveLiteralsFromGroupBy extends RQETransformation {

	/**
	 * Construct init values.
	 */
	public RemoveLiteralsFromGroupBy(int[] passNumbers) {
		mName = "Eliminate literals/parameters/subqueries from Group By.";
		mPassNumbers = passNumbers;
		mTypes = new int[] { SQLNodeTypeEnum.SQLGROUPBY };

	}

	/**
	 * Remove literals/parameters/subqueries from the GROUP BY specification.
	 * 
	 * @param node
	 *            The query node passed to the method
	 *            <code>passesNodeCondition</code> .
	 * @param env
	 *            The planning environment
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
		// The children array is a snapshot, so detaching inside the loop does not skip entries.
		SQLGroupByList groupByList = ((SQLGroupBy) node).getGroupByList();
		IXQEQueryNode[] children = groupByList.getChildren();
		IXQEQueryNode child;
		int type;
		for (int i = 0; i < children.length; i++) {
			child = children[i];
			type = child.getType();
			if (type == SQLNodeTypeEnum.SQLLITERAL
					|| type == SQLNodeTypeEnum.SQLPARAMETER
					|| type == SQLNodeTypeEnum.SQLNULL
					|| type == SQLNodeTypeEnum.SQLSUBQUERY) {
				child.detach();
			}
		}

		/**
		 * If the GROUP BY list doesn't have any children left, remove the list
		 * from the GROUP BY node, which keeps its input and aggregates.
		 */
		if (groupByList.getNumberChildren() == 0) {
			groupByList.detach();
		}
	}

	/**
	 * Check to see if the GROUP BY specification involves any literals or
	 * parameters. It checks for subqueries, too.
	 * 
	 * @param node
	 *            Group By clause.
	 * @param env
	 *            Pass the environment to get the trace.
	 * 
	 * @return boolean Failed when no literals/parameters/subqueries are
	 *         selected for removal.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env) {
		XQETrace trace = env.getTrace();
		boolean status = false;
		SQLGroupByList groupByList = ((SQLGroupBy) node).getGroupByList();
		if (groupByList != null) {
			IXQEQueryNode child = null;
			int type = 0;
			// Stops at the first removable child; one is enough for apply to run.
			for (int i = 0; i < groupByList.getNumberChildren(); i++) {
				child = groupByList.getChild(i);
				type = child.getType();
				if (type == SQLNodeTypeEnum.SQLLITERAL
						|| type == SQLNodeTypeEnum.SQLPARAMETER
						|| type == SQLNodeTypeEnum.SQLNULL
						|| type == SQLNodeTypeEnum.SQLSUBQUERY) {
					status = true;
					break;
				}
			}
		}
		if (status) {
			traceQueryCondition(status,
					"GROUP BY specification contains literals or parameters or subqueries.",
					trace);
		} else {
			traceQueryCondition(status,
					"GROUP BY specification doesn't contains literals or parameters or subqueries.",
					trace);
		}

		return status;
	}

}
