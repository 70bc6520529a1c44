package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * RQE Transformation for SQLComparison node contains logical NOT operator.
 * 
 * The logical NOT is removed and the comparison operator is replaced by its
 * inverse.
 */
public class NormalizeComparisonsWithNotOperator extends RQETransformation
{

	public NormalizeComparisonsWithNotOperator()
	{
		mName =
			"Normalize SQLComparison node with NOT operator.";
		mPassNumbers = new int[] { 1 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLCOMPARISON };
	}

	/**
	 * Replace the SQLComparison operator with its inverse operator.
	 * 
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		SQLComparison comparison = (SQLComparison) node;

		// Remove NOT node from its parent.
		IXQEQueryNode notNode = comparison.getParent();
		// Extracting the NOT node puts the comparison in its place, and the inverted operator
		// keeps the result the same; for example, NOT(a < b) becomes a >= b.
		notNode.extract();

		// Set the inverse SQLComparison type.
		comparison.invertSubType();
	}

	/**
	 * Checks to make sure that the query block is not foreign and the
	 * comparison's parent is a logical NOT.
	 * 
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		SQLQueryBlock qBlock = ((SQLQueryNode) node).getParentQueryBlock();

		// Comparisons inside foreign blocks are left unchanged.
		boolean status = !qBlock.isForeign();

		if (status)
		{
			// Check for 'NOT' SQLLogical node.
			if (node.getParent().getType() == SQLNodeTypeEnum.SQLLOGICAL)
			{
				SQLLogical logical = (SQLLogical) node.getParent();
				if (logical.getSubType() != SQLLogical.SubType.NOT)
				{
					status = false;
				}
			}
			else
			{
				status = false;
			}
		}

		if (status)
		{
			traceQueryCondition(status,
				"Comparison operator needs to be inverted.", trace);
		}
		else
		{
			traceQueryCondition(status,
				"Comparison operator doesn't need to be inverted.", trace);
		}

		return status;
	}
}
