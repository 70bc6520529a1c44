package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation converts a truth value predicate to a simpler predicate-like
 * expression always evaluating to true or false.  In all cases, the truth value
 * predicate is removed from the query.
 * 
 */
public class RewriteSimpleTruthValuePredicate extends RQETransformation {
	
	
	/**
	 * Constructor.
	 */
	public RewriteSimpleTruthValuePredicate() {
		mName = "RewriteSimpleTruthValuePredicate.";
		mPassNumbers = new int[] {10, 16 };
		mTypes = new int[] {SQLNodeTypeEnum.SQLFILTER, SQLNodeTypeEnum.SQLJOIN};
	}

	/**
	 * Apply the transformation.
	 * @param node  The current query node.
	 * @param environment  The operation context.
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
		IXQEQueryNode predicate;
		if (node.getType()==SQLNodeTypeEnum.SQLFILTER)
	    	predicate = ((SQLFilter)node).getPredicate();
		else
			predicate = ((SQLJoin)node).getPredicate();
		Value value = ((SQLLiteral)predicate).getValue();
		
		// Completely remove the truth value predicate when it is true for a filter
		// or for an inner join, which becomes a cross join; otherwise, 
		// replace it with a simple comparison of two literals.
		if (node.getType() == SQLNodeTypeEnum.SQLFILTER && value.getBoolean()) {
			predicate.detach();
			node.extract();
			return;
		}
		
		// Builds 1 = 1 for true and 0 = 1 for false.
		int leftValue = 0;
		int rightValue = 1;
		if (value.getBoolean()) {
			leftValue = 1;
		}
		
		// A true inner join predicate is dropped and the join becomes a cross join; other join
		// types keep a dummy comparison.
		if (node.getType()==SQLNodeTypeEnum.SQLJOIN 
			&& ((SQLJoin)node).getJoinType() == SQLJoin.SubType.INNER 
			&& leftValue == rightValue) {

			predicate.detach();
			((SQLJoin)node).setJoinType(SQLJoin.SubType.CROSS);

			return;	
		}
		
		// Convert this simple predicate to a dummy predicate.
		XQENodeFactory factory = environment.getNodeFactory();		
		SQLComparison compNode = (SQLComparison)factory.createNode(SQLNodeTypeEnum.SQLCOMPARISON);
		compNode.setSubType(SQLComparison.SubType.EQUAL);
		SQLLiteral literalNode1 = (SQLLiteral)factory.createNode(SQLNodeTypeEnum.SQLLITERAL);
		literalNode1.setValue(DataValueFactory.createSmallintValue(leftValue));
		SQLLiteral literalNode2 = (SQLLiteral)factory.createNode(SQLNodeTypeEnum.SQLLITERAL);
		literalNode2.setValue(DataValueFactory.createSmallintValue(rightValue));
		compNode.addChild(literalNode1);
		compNode.addChild(literalNode2);
		// The always-false flag is set only for the 0 = 1 case.
		compNode.setAlwaysFalse(leftValue != rightValue);
		compNode.setPropertyValue("foldingApplied", Boolean.TRUE);
		predicate.exchange(compNode);
	}
	
	/**
	 * Determine if the transformation can be applied or not.
	 * @param node  The current query node.
	 * @param environment  The operation context.
	 * @return  true if the transformation can be applied to the query node,
	 *     otherwise false.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		IXQEQueryNode predicate;
		// Any node that is not a filter is treated as a join, matching the two types in mTypes.
		if (node.getType()==SQLNodeTypeEnum.SQLFILTER)
	    	predicate = ((SQLFilter)node).getPredicate();
		else
			predicate = ((SQLJoin)node).getPredicate();
		boolean status = (predicate != null
				&& predicate.getType() == SQLNodeTypeEnum.SQLLITERAL
				&& ((SQLLiteral)predicate).getDataType().isBoolean());
		
		// Report the result of this transformation pre-test.
		if (status) {
			traceQueryCondition(status, "Boolean literal can be replaced.",
					trace);
		} else {
			traceQueryCondition(status, "Boolean literal cannot be replaced.",
					trace);
		}
		return status;
	}
}
