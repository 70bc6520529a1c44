/*
 * Replaces a binary AND or OR whose operands are some expression and the NOT of that same
 * expression with a boolean literal: FALSE for AND, TRUE for OR. passesNodeCondition checks the
 * operator, the data source of the enclosing query block and the shape of the two operands, and
 * traces its decision. apply then swaps the whole node for the literal.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/*
 * X and (not X) = false
 * (not X) and X = false
 * X or (not X) = true
 * (not X) or X = true
 */
public final class ApplyComplementaryLaws extends RQETransformation
{

	/**
	 * Registers the rule for SQLLogical nodes in passes 8 and 10, with no limit on how many
	 * iterations it may fire.
	 */
	public ApplyComplementaryLaws()
	{
		mName = "Apply boolean algebra complementary laws.";
		mPassNumbers = new int[] { 8, 10 };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
		mTypes = new int[] { SQLNodeTypeEnum.SQLLOGICAL };
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		// Only AND maps to FALSE; every other subtype, OR included, gets TRUE.
		Value value = BooleanValue.TRUE;
		if (((SQLLogical) node).getSubType() == SQLLogical.SubType.AND)
		{
			value = BooleanValue.FALSE;
		}

		SQLLiteral literal = (SQLLiteral) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLLITERAL);
		literal.setDataType(DataTypeFactory.getBooleanType());
		literal.setValue(value);
		node.exchange(literal);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		SQLQueryBlock queryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		IDataSource dataSource = queryBlock.getDataSource();

		/* Only AND and OR operators are considered. */
		boolean status = (((SQLLogical) node).getSubType() == SQLLogical.SubType.AND) || (((SQLLogical) node).getSubType() == SQLLogical.SubType.OR);

		// The rewrite goes ahead only when there is no data source, when it is not relational,
		// when it reports either performance capability, or when it cannot support this node.
		if (status)
		{
			/* If the data source has the capabilities required by the rules it does not need to be rewritten. */
			status = dataSource == null || !dataSource.isRelational() || dataSource.getCapabilities().isSupported("performance.transitiveClosure")
							|| dataSource.getCapabilities().isSupported("performance.predicatePushdown") || !node.isSupported(dataSource);
		}

		if (status)
		{
			// Only the first NOT found is tested: if child 0 is a NOT, child 1 must equal its
			// operand, and a NOT on the right is then not examined. For example, (a > 1) AND (NOT
			// (a > 1)) skips this branch, matches child 0 against the operand of child 1, and
			// becomes FALSE.
			if (node.getChild(0).getType() == SQLNodeTypeEnum.SQLLOGICAL && ((SQLLogical) node.getChild(0)).getSubType() == SQLLogical.SubType.NOT)
			{
				status = node.getChild(1).isSameExpression(node.getChild(0).getChild(0), false);
			}
			else if (node.getChild(1).getType() == SQLNodeTypeEnum.SQLLOGICAL && ((SQLLogical) node.getChild(1)).getSubType() == SQLLogical.SubType.NOT)
			{
				status = node.getChild(0).isSameExpression(node.getChild(1).getChild(0), false);
			}
			else
			{
				status = false;
			}
		}

		if (status)
		{
			traceNodeCondition(false, "Boolean algebra complementarity laws can be applied.", trace);
		}
		else
		{
			traceNodeCondition(false, "Boolean algebra complementarity laws cannot be applied.", trace);
		}

		return status;
	}
}
