package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation is used to transform a V5 comparison
 * Expr = NULL or NULL = Expr
 * into Expr IS NULL
 */
public final class ConvertV5EqualsNullToIsNull extends Transformation {
	/**
	 * Constructor
	 * @param passNum The pass number.
	 */
	public ConvertV5EqualsNullToIsNull(int passNum[]) {
		super();
		mName = "Converts V5 Expr = Null into V5 Expr Is Null.";
		mPassNumbers = passNum;
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP};
	}

	/**
	 * Given the portion of the Syntax tree that's passed in.
	 * It converts a comparison epxression of form V5Expr = NULL or NULL = V5Expr into V5Expr IS NULL.
	 * @param qNode The portion of the query syntax tree that is passed in
	 * @param planningEnv contains the planning environment.
	 */
	public void apply(IXQEQueryNode qNode, PlanningEnvironment planningEnv) {

		IXQENodeFactory nodeFactory =  planningEnv.getNodeFactory();

		IXQEQueryNode valueExprNode = qNode.getChild(0);
		// Type 201023 is the null literal; when it is child 0, the value is the other operand,
		// child 1.
		if (valueExprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL) {
			valueExprNode = qNode.getChild(1);
		}
		// The new node gets the non-null operand as its only child, then takes the comparison's
		// place; the null literal goes away with the old node.
		IXQEQueryNode newNode = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP);
		valueExprNode.move(newNode);
		qNode.exchange(newNode, false);
	}
		

	/**
	 * This method checks to see that the node is a comparison(equals) with a V5LiteralNull in
	 * that comparison.
	 * @param qNode The portion of the query syntax tree that is passed in
	 * @param planningEnv contains the environment for query planning.
	 */
	public boolean passesNodeCondition(IXQEQueryNode qNode, PlanningEnvironment planningEnv) {
		XQETrace oTrace = planningEnv.getTrace();

		boolean status = false;
		// Only subtype 2 comparisons qualify; checking child 1 first, then child 0, accepts the
		// null on either side.
		status = ((V5ComparisonExpression)qNode).getSubType() == V5ComparisonExpression.SUBTYPE_EQUAL;
		if (status) {
			IXQEQueryNode child = qNode.getChild(1);
			if (child.getType() != V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL) {
				child = qNode.getChild(0);
			}
			if (child.getType() != V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL) {
				status = false;
			}
		}
		if (status) {
			traceNodeCondition(status, "The V5ComparisonExpression is of type Expr = NULL or NULL = Expr.", oTrace);
		}
		else {		
			traceNodeCondition(status, "The V5ComparisonExpression is not of type Expr = NULL or NULL = Expr.", oTrace);
		}
		return status;
	}
}
