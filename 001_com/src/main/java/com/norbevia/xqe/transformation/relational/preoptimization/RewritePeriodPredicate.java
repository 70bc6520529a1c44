package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLPeriodPredicate;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation rewrites a period predicate to another query node that does not
 * require period data types.  This is done when the period predicate cannot be
 * delegated to the data source.  The predicate is rewritten as comparisons between
 * the start and end values of the two periods.
 * 
 */
public class RewritePeriodPredicate extends RQETransformation {

	/**
	 * Constructor.
	 */
	public RewritePeriodPredicate() {
		mName = "Rewrite period predicate.";
		mPassNumbers = new int[] {0};
		mTypes = new int[] {SQLNodeTypeEnum.SQLPERIODPREDICATE};
	}
	
	/**
	 * Apply the transformation.
	 * @param node  The current query node.
	 * @param environment  The operation context.
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
		// Build the new query part to replace the period predicate.
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// The cast assumes the node is a period predicate; mTypes limits apply to that node type.
		// Child 0 and child 1 are the two periods, each with child 0 as its start and child 1 as
		// its end.
		SQLPeriodPredicate.SubType subType = ((SQLPeriodPredicate)node).getSubType();
		IXQEQueryNode period1 = node.getChild(0);
		IXQEQueryNode period2 = node.getChild(1);
		IXQEQueryNode newNode = null;
		switch (subType) {
			// Two periods overlap when the first starts before the second ends and ends after the
			// second starts; strict comparisons mean periods that only touch, such as [1,3) and
			// [3,5), do not overlap.
			case OVERLAPS:
				newNode = createLogicalAndNode(nodeFactory,
						createComparisonNode(nodeFactory, SQLComparison.SubType.LESS,
								period1.getChild(0), period2.getChild(1)),
						createComparisonNode(nodeFactory, SQLComparison.SubType.GREATER,
								period1.getChild(1), period2.getChild(0)));
				break;
			case EQUALS:
				newNode = createLogicalAndNode(nodeFactory,
						createComparisonNode(nodeFactory, SQLComparison.SubType.EQUAL,
								period1.getChild(0), period2.getChild(0)),
						createComparisonNode(nodeFactory, SQLComparison.SubType.EQUAL,
								period1.getChild(1), period2.getChild(1)));
				break;
			// The first period contains the second when it starts no later and ends no earlier, so
			// equal periods also satisfy it.
			case CONTAINS:
				newNode = createLogicalAndNode(nodeFactory,
						createComparisonNode(nodeFactory, SQLComparison.SubType.LESSEQUAL,
								period1.getChild(0), period2.getChild(0)),
						createComparisonNode(nodeFactory, SQLComparison.SubType.GREATEREQUAL,
								period1.getChild(1), period2.getChild(1)));
				break;
			// The not null tests on the outer bounds keep the result unknown-free only where the
			// shared bound decides it: [1,3) immediately precedes [3,5) because 3 = 3.
			case IMMEDIATELY_PRECEDES:
				newNode = createLogicalAndNode(nodeFactory,
						createLogicalAndNode(nodeFactory,
								createIsNotNullNode(nodeFactory, period1.getChild(0)),
								createIsNotNullNode(nodeFactory, period2.getChild(1))),
						createComparisonNode(nodeFactory, SQLComparison.SubType.EQUAL,
								period1.getChild(1), period2.getChild(0)));
				break;
			// Mirror of IMMEDIATELY_PRECEDES with the roles of the two periods swapped.
			case IMMEDIATELY_SUCCEEDS:
				newNode = createLogicalAndNode(nodeFactory,
						createLogicalAndNode(nodeFactory,
								createIsNotNullNode(nodeFactory, period1.getChild(1)),
								createIsNotNullNode(nodeFactory, period2.getChild(0))),
						createComparisonNode(nodeFactory, SQLComparison.SubType.EQUAL,
								period1.getChild(0), period2.getChild(1)));
				break;
			// Uses less than or equal, so a period ending at 3 precedes one starting at 3.
			case PRECEDES:
				newNode = createLogicalAndNode(nodeFactory,
						createLogicalAndNode(nodeFactory,
								createIsNotNullNode(nodeFactory, period1.getChild(0)),
								createIsNotNullNode(nodeFactory, period2.getChild(1))),
						createComparisonNode(nodeFactory, SQLComparison.SubType.LESSEQUAL,
								period1.getChild(1), period2.getChild(0)));
				break;
			case SUCCEEDS:
				newNode = createLogicalAndNode(nodeFactory,
						createLogicalAndNode(nodeFactory,
								createIsNotNullNode(nodeFactory, period1.getChild(1)),
								createIsNotNullNode(nodeFactory, period2.getChild(0))),
						createComparisonNode(nodeFactory, SQLComparison.SubType.GREATEREQUAL,
								period1.getChild(0), period2.getChild(1)));
				break;
			// Any other subtype has no rewrite, so the query cannot proceed with it.
			default:
				throw new IllegalArgumentException();
		}
		
		// Replace the period predicate with the new query part.
		node.exchange(newNode, false);
	}
	
	/**
	 * Builds leftChild AND rightChild; the children are attached as given, so the caller's period
	 * bounds move into the new tree.
	 */
	private IXQEQueryNode createLogicalAndNode(IXQENodeFactory nodeFactory,
			IXQEQueryNode leftChild, IXQEQueryNode rightChild) {
		SQLLogical logicalExpr = (SQLLogical)nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
		logicalExpr.setSubType(SQLLogical.SubType.AND);
		logicalExpr.addChild(leftChild);
		logicalExpr.addChild(rightChild);
		return logicalExpr;
	}
	
	private IXQEQueryNode createComparisonNode(IXQENodeFactory nodeFactory,
			SQLComparison.SubType subType, IXQEQueryNode leftChild, IXQEQueryNode rightChild) {
		SQLComparison cExpr = (SQLComparison)nodeFactory.createNode(SQLNodeTypeEnum.SQLCOMPARISON);
		cExpr.setSubType(subType);
		cExpr.addChild(leftChild);
		cExpr.addChild(rightChild);
		return cExpr;
	}
	
	/**
	 * Expresses IS NOT NULL as NOT over an is null node rather than a dedicated node.
	 */
	private IXQEQueryNode createIsNotNullNode(IXQENodeFactory nodeFactory, IXQEQueryNode child) {
		IXQEQueryNode isNullNode = nodeFactory.createNode(SQLNodeTypeEnum.SQLISNULL);
		isNullNode.addChild(child);
		SQLLogical logicalExpr = (SQLLogical)nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
		logicalExpr.setSubType(SQLLogical.SubType.NOT);
		logicalExpr.addChild(isNullNode);
		return logicalExpr;
	}
	
	/**
	 * Determine if the transformation can be applied or not.
	 * @param node  The current query node.
	 * @param environment  The operation context.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		
		// Only rewrite the period predicate when both operands are periods and
		// the predicate cannot be delegated to the data source of the query block.
		IDataSource dataSource = pQueryBlock.getDataSource();
		IXQEQueryNode period1 = node.getChild(0);
		IXQEQueryNode period2 = node.getChild(1);
		// A missing data source or a non-period operand leaves the predicate alone; otherwise it
		// is rewritten only when the data source cannot evaluate it as is.
		boolean status = (dataSource != null
			&& period1.getType() == SQLNodeTypeEnum.SQLPERIODVALUECONSTRUCTOR
			&& period2.getType() == SQLNodeTypeEnum.SQLPERIODVALUECONSTRUCTOR
			&& !node.isSupported(dataSource));
		
		// Report the result of this transformation pre-test.
		if (status) {
			traceQueryCondition(status, "The period predicate must be rewritten.",
					trace);
		} else {
			traceQueryCondition(status, "The period predicate does not need to be rewritten.",
					trace);
		}
		return status;
	}
}
