package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPAbstractPlan;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.Planner;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Creates store plan nodes for query blocks that are referenced more than once.
 * 
 */
public class CreateStorePlan extends RQETransformation
{

	public CreateStorePlan()
	{
		mName = "Create store plan.";
		mPassNumbers = new int[] { 2 };
		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
		mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
	}

	/**
	 * Create a store plan node above the query block.
	 * 
	 * <pre>
	 * Rewrite:  QueryBlock0(...) ==&gt;
	 *               Store(QueryBlock0(.....))
	 * </pre>
	 * 
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode queryBlock,
			IPlanningEnvironment environment)
	{
		// The store plan is created with type 901010, which is the same type passesNodeCondition
		// checks on the parent.
		QEPAbstractPlan storePlan =
			new Planner(environment)
				.createPlan(QEPNodeTypeEnum.QEPSTORE);

		// Wrapping the block makes its parent a store plan, so the condition fails on the next
		// visit and the block is never wrapped twice.
		queryBlock.insertParent(storePlan);
	}

	/**
	 * Determine if this query block has more than one reference and if the
	 * parent is something other than a store plan.
	 * 
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			IPlanningEnvironment environment)
	{
		boolean status = false;
		XQETrace trace = environment.getTrace();
		SQLQueryBlock qBlock = (SQLQueryBlock) node;

		// The block needs more than one reference; a block with one reference or none is left
		// alone.
		status =
			qBlock.getReferenceCount() > 1
				&& node.getParent().getType() != QEPNodeTypeEnum.QEPSTORE;

		if (status)
		{
			traceQueryCondition(status,
				"Query block is referenced more than once.", trace);
		}
		else
		{
			traceQueryCondition(status,
				"Query block is not referenced more than once.", trace);
		}

		return status;
	}

}
