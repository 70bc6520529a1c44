/*
 * Replaces a conjunction with the literal FALSE when two of its comparisons test the same pair of
 * operands with opposite operators, such as = against <> or > against <=. passesNodeCondition
 * applies the shared data-source check and admits only an AND sitting directly under a filter or
 * an OR. It flattens the AND chain below it into a list of comparisons with getApplicableNodes and
 * tests every pair. apply then swaps the whole AND subtree for the literal.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/*
 * (X = 2) and (X <> 2) = false
 * (X > 100) and (X <= 100) = false
 * (P (<, <=, >, >=) Y) and (P (reverse operator of previous operator) Y) = false
 */
public final class ApplyContradictionLaws extends RQETransformation
{

	/**
	 * Registers the rule for SQLLogical nodes in passes 8 and 10, with no limit on iterations.
	 */
	public ApplyContradictionLaws()
	{
		mName = "Apply boolean algebra contradiction laws.";
		mPassNumbers = new int[] { 8, 10 };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
		mTypes = new int[] { SQLNodeTypeEnum.SQLLOGICAL };
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		SQLLiteral literal = (SQLLiteral) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLLITERAL);
		literal.setDataType(DataTypeFactory.getBooleanType());
		literal.setValue(BooleanValue.FALSE);
		node.exchange(literal);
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

		if (status)
		{
			status = false;

			SQLLogical.SubType subType = ((SQLLogical) node).getSubType();

			// Requiring a filter or OR parent means only the topmost AND of a chain qualifies;
			// nested ANDs below it have an AND parent and are covered through the flattened list
			// instead.
			if (subType == SQLLogical.SubType.AND && (node.getParent().getType() == SQLNodeTypeEnum.SQLFILTER || (node.getParent().getType() == SQLNodeTypeEnum.SQLLOGICAL && ((SQLLogical) node
							.getParent()).getSubType() == SQLLogical.SubType.OR)))
			{
				List<IXQEQueryNode> exprNodes = this.getApplicableNodes(subType, node, new ArrayList<IXQEQueryNode>());

				// Both loops stop at the first contradicting pair. For (X > 100 AND Y = 1) AND X
				// <= 100 the list is [X > 100, Y = 1, X <= 100], and the pair at indexes 0 and 2
				// matches GREATER with LESSEQUAL.
				for (int i = 0; i < exprNodes.size() && !status; i++)
				{
					IXQEQueryNode lChild = exprNodes.get(i);

					for (int j = i + 1; j < exprNodes.size() && !status; j++)
					{
						IXQEQueryNode rChild = exprNodes.get(j);

						// Operands are matched position by position, left with left and right with
						// right, so both comparisons must be written with the same operand order.
						if (lChild.getChild(0).isSameExpression(rChild.getChild(0), false) && lChild.getChild(1).isSameExpression(rChild.getChild(1), false))
						{
							SQLComparison.SubType lSubType = ((SQLComparison) lChild).getSubType();
							SQLComparison.SubType rSubType = ((SQLComparison) rChild).getSubType();

							// Each operator is paired only with its logical complement; subtypes
							// that reach the default case never match.
							switch (lSubType)
							{
								case EQUAL:
									status = (rSubType == SQLComparison.SubType.NOTEQUAL);
									break;
								case NOTEQUAL:
									status = (rSubType == SQLComparison.SubType.EQUAL);
									break;
								case LESS:
									status = (rSubType == SQLComparison.SubType.GREATEREQUAL);
									break;
								case LESSEQUAL:
									status = (rSubType == SQLComparison.SubType.GREATER);
									break;
								case GREATER:
									status = (rSubType == SQLComparison.SubType.LESSEQUAL);
									break;
								case GREATEREQUAL:
									status = (rSubType == SQLComparison.SubType.LESS);
									break;
								default:
									status = false;
									break;
							}
						}
					}
				}
			}
		}

		if (status)
		{
			this.traceNodeCondition(false, "Boolean algebra contradiction law can be applied.", trace);
		}
		else
		{
			this.traceNodeCondition(false, "Boolean algebra contradiction law cannot be applied.", trace);
		}

		return status;
	}

	private List<IXQEQueryNode> getApplicableNodes(SQLLogical.SubType subType, IXQEQueryNode child, List<IXQEQueryNode> list)
	{
		// Walks only through AND nodes, collecting comparisons in left-to-right order. OR, NOT and
		// any other node are skipped along with everything under them, so comparisons inside them
		// never enter the list.
		if (child.getType() == SQLNodeTypeEnum.SQLCOMPARISON)
		{
			list.add(child);
		}
		else if (child.getType() == SQLNodeTypeEnum.SQLLOGICAL && ((SQLLogical) child).getSubType() == SQLLogical.SubType.AND)
		{
			this.getApplicableNodes(subType, child.getChild(0), list);
			this.getApplicableNodes(subType, child.getChild(1), list);
		}

		return list;
	}
}
