package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/*
 * a or (b and c) = (a or b) and (a or c)
 */
public final class ApplyDistributiveLaws extends RQETransformation
{
	/* Maximum number of conjuncts of the filter below which the rewrite is applied. */
	private static final int CONJUNCT_THRESHOLD = 128;

	/* Maximum depth of the filter predicate tree for the rewrite to be applied. */
	private static final int MAX_DEPTH = 8;

	public ApplyDistributiveLaws()
	{
		mName = "Apply boolean algebra distributive laws.";
		mPassNumbers = new int[] { 9 };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
		mTypes = new int[] { SQLNodeTypeEnum.SQLLOGICAL };
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		XQENodeFactory factory = environment.getNodeFactory();

		// Assumes the predicate is under a filter; passesNodeCondition rejects the case where
		// there is none.
		SQLFilter factor = (SQLFilter) node.getAncestorOfType(SQLNodeTypeEnum.SQLFILTER);
		SQLLogical predicate = (SQLLogical) node;
		IXQEQueryNode lChild = predicate.getChild(0);
		IXQEQueryNode rChild = predicate.getChild(1);

		/* Handle (a and b) or c -> (a or c) and (b or c). */
		if (lChild.getType() == SQLNodeTypeEnum.SQLLOGICAL && ((SQLLogical) lChild).getSubType() == SQLLogical.SubType.AND)
		{
			IXQEQueryNode cNode = rChild;
			IXQEQueryNode aNode = lChild.getChild(0);

			/* Create the (a or c) sub-tree. */
			SQLLogical orNode = (SQLLogical) factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
			orNode.setSubType(SQLLogical.SubType.OR);
			// a moves into the new OR, so the AND now holds just b.
			aNode.move(orNode);
			cNode.insertParent(orNode);

			/* Create the (b or c) sub-tree. */
			cNode = (SQLQueryNode) factory.deepCopyNode(cNode);
			lChild.addChild(cNode);
			((SQLLogical) lChild).setSubType(SQLLogical.SubType.OR);

			predicate.setSubType(SQLLogical.SubType.AND);

			/* The (b or c) sub-tree has changed, hence possible changes in the database vendor support. */
			((SQLQueryNode) lChild).invalidateSupportCache();
		}
		else
		/* Handle a or (b and c) -> (a or b) and (a or c). */
		{
			IXQEQueryNode aNode = lChild;
			IXQEQueryNode bNode = rChild.getChild(0);

			/* Create the (a or b) sub-tree. */
			SQLLogical orNode = (SQLLogical) factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
			orNode.setSubType(SQLLogical.SubType.OR);
			// a is wrapped in the new OR before b moves in, so the OR is placed where a used to
			// be.
			aNode.insertParent(orNode);
			bNode.move(orNode);

			/* Create the (a or c) sub-tree. */
			aNode = (SQLQueryNode) factory.deepCopyNode(aNode);
			// The copy of a goes in at index 0, which keeps a as the left operand of (a or c).
			rChild.addChild(aNode, 0);
			((SQLLogical) rChild).setSubType(SQLLogical.SubType.OR);

			predicate.setSubType(SQLLogical.SubType.AND);

			/* The (a or c) sub-tree has changed, hence possible changes in the database vendor support. */
			((SQLQueryNode) rChild).invalidateSupportCache();
		}

		/* Increment the number of conjuncts of the factor. */
		factor.incrementNumberOfConjuncts();
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		SQLQueryBlock queryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		IDataSource dataSource = queryBlock.getDataSource();
		SQLFilter factor = (SQLFilter) node.getAncestorOfType(SQLNodeTypeEnum.SQLFILTER);

		/* Filter number of conjuncts. */
		boolean status = factor != null && factor.getNumberOfConjuncts() < CONJUNCT_THRESHOLD;

		/* If the data source has the capabilities required by the rules it does not need to be rewritten. */
		if (status)
		{
			status = dataSource == null || !dataSource.isRelational() || dataSource.getCapabilities().isSupported("performance.transitiveClosure")
							|| dataSource.getCapabilities().isSupported("performance.predicatePushdown") || !node.isSupported(dataSource);
		}

		if (status)
		{
			SQLLogical predicate = (SQLLogical) node;
			/* Determine if we have an OR operator which has a AND in one of its operands. */
			status = false;
			if (predicate.getSubType() == SQLLogical.SubType.OR)
			{
				IXQEQueryNode lChild = predicate.getChild(0);
				IXQEQueryNode rChild = predicate.getChild(1);

				status = ((lChild.getType() == SQLNodeTypeEnum.SQLLOGICAL && ((SQLLogical) lChild).getSubType() == SQLLogical.SubType.AND) || (rChild.getType() == SQLNodeTypeEnum.SQLLOGICAL && ((SQLLogical) rChild)
								.getSubType() == SQLLogical.SubType.AND))
								&& this.getDepth(factor.getPredicate()) <= MAX_DEPTH;
			}
		}

		if (status)
		{
			this.traceNodeCondition(false, "Boolean algebra distributive law can be applied.", trace);
		}
		else
		{
			this.traceNodeCondition(false, "Boolean algebra distributive law cannot be applied.", trace);
		}

		return status;
	}

	private int getDepth(IXQEQueryNode node)
	{
		// A leaf, or a NOT, counts as depth 1; NOT nodes are not descended into.
		int depth = 1;

		if (node.getType() == SQLNodeTypeEnum.SQLLOGICAL && (((SQLLogical) node).getSubType() == SQLLogical.SubType.AND || ((SQLLogical) node).getSubType() == SQLLogical.SubType.OR))
		{
			depth += Math.max(this.getDepth(node.getChild(0)), this.getDepth(node.getChild(1)));
		}
		return depth;
	}
}
