package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation rewrites the boolean literal condition of a searched case as 
 * a dummy predicate.
 * 
 */
public class RewriteSearchedCaseBooleanValue extends RQETransformation {
	
	
	/**
	 * Constructor.
	 */
	public RewriteSearchedCaseBooleanValue() {
		mName = "RewriteSearchedCaseBooleanValue.";
		mPassNumbers = new int[] { 10 };
		mTypes = new int[] {SQLNodeTypeEnum.SQLWHEN};
	}

	/**
	 * Apply the transformation.
	 * @param node  The current query node.
	 * @param environment  The operation context.
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
		
		SQLLiteral whenCond = (SQLLiteral)node.getChild(0);
		// Builds 1 = 0 for a false literal and 1 = 1 for a true one, so the comparison keeps the
		// literal's truth value.
		int leftValue = 1;
		int rightValue = 0;
		Value value = whenCond.getValue();
		
		if (value.getBoolean()) {
			rightValue = 1;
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
		// The always-false flag is set only for the 1 = 0 case.
		compNode.setAlwaysFalse(rightValue == 0);
		compNode.setPropertyValue("foldingApplied", Boolean.TRUE);
		whenCond.exchange(compNode);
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
		
		boolean status = false;		
		
		// Only a boolean literal as first child qualifies.
		if ((node.getChild(0).getType() == SQLNodeTypeEnum.SQLLITERAL) &&
			( ((SQLLiteral)node.getChild(0)).getDataType().isBoolean() )){
							
			IXQEQueryNode searchCase = node.getAncestorOfType(SQLNodeTypeEnum.SQLSEARCHEDCASE);   
			// The enclosing searched case must also report type code 22; a node outside any
			// searched case is never rewritten.
			if ( (searchCase != null) && 
				 (((SQLQueryNode)searchCase).getDataType().getCCLTypeCode() == DataTypeCode.CCLDTYPEVARIANT) ){
				 
				status = true;
			}
		}

		// Report the result of this transformation pre-test.
		if (status) {
			traceQueryCondition(status, "Boolean literal can be replaced.",	trace);
		} 
		else {
			traceQueryCondition(status, "Boolean literal cannot be replaced.", trace);
		}
		return status;
	}
}
