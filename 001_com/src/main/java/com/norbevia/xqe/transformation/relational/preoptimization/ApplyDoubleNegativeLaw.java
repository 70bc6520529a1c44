/*
 * Removes a pair of directly stacked NOT operators, so NOT (NOT a) becomes a. passesNodeCondition
 * applies the shared data-source check, then admits a NOT whose first operand is itself a NOT.
 * apply extracts both.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/*
 * not(not(a)) = a
 */
public final class ApplyDoubleNegativeLaw extends RQETransformation
{

	/**
	 * Registers the rule for SQLLogical nodes in passes 8 and 10, with no limit on iterations.
	 */
	public ApplyDoubleNegativeLaw()
	{
		mName = "Apply boolean algebra double negative laws.";
		mPassNumbers = new int[] { 8, 10 };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
		mTypes = new int[] { SQLNodeTypeEnum.SQLLOGICAL };
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		// The inner NOT is extracted first, so the outer NOT then sits directly over a, and
		// extracting it leaves a in the node's place. With three stacked NOTs, one pair goes and a
		// single NOT remains.
		node.getChild(0).extract();
		node.extract();
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		SQLQueryBlock queryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		IDataSource dataSource = queryBlock.getDataSource();

		/* If the data source has the capabilities required by the rules it does not need to be rewritten. */
		boolean status = dataSource == null || !dataSource.isRelational() || dataSource.getCapabilities().isSupported("performance.transitiveClosure")
						|| dataSource.getCapabilities().isSupported("performance.predicatePushdown") || !node.isSupported(dataSource);

		// A relational data source that supports the node and reports neither performance
		// capability blocks the rewrite here.
		if (status)
		{
			if (((SQLLogical) node).getSubType() != SQLLogical.SubType.NOT)
			{
				status = false;
			}
			else
			{
				node = node.getChild(0);
				if (node.getType() != SQLNodeTypeEnum.SQLLOGICAL || ((SQLLogical) node).getSubType() != SQLLogical.SubType.NOT)
				{
					status = false;
				}
			}
		}

		if (status)
		{
			this.traceNodeCondition(false, "Boolean algebra double negative laws can be applied.", trace);
		}
		else
		{
			this.traceNodeCondition(false, "Boolean algebra double negative laws cannot be applied.", trace);
		}

		return status;
	}
}
