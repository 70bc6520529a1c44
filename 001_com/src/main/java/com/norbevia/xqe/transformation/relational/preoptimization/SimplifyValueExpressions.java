package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * SimplifyValueExpressions transformation (RQE)
 * Condition : value expression is one
 * of (+ expr, expr + 0, expr - 0, expr x [0|1] (no nullable operand with 0)
 * 
 */

public class SimplifyValueExpressions extends RQETransformation {

	public SimplifyValueExpressions() {
		mName = "Simplify value expressions.";
		mPassNumbers = new int[] { 0 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLVALUEEXPRESSION };
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		XQENodeFactory factory = environment.getNodeFactory();
		SQLValueExpression vExpr = (SQLValueExpression)node;
		SQLValueExpression.SubType subType = vExpr.getSubType();
		//ADD/SUBTRACT: LHS 0 -> pick RHS (negated for SUBTRACT), otherwise pick LHS
		//MULTIPLY: LHS 0 or RHS 1 -> pick LHS, otherwise pick RHS
		if (subType == SQLValueExpression.SubType.UNARYPLUS)
		{
			// Unary plus has no effect on the value, so the node is replaced by its single
			// operand.
			vExpr.extract();
		}
		else // 2 children
		{
			//move contents of children into 2 new containers
			SQLExpression lChild = (SQLExpression)vExpr.getChild(0).detach();
			// Index 0 is read twice because detaching the first child shifts the second into
			// position 0.
			SQLExpression rChild = (SQLExpression)vExpr.getChild(0).detach();
			switch (subType)
			{
			// Negation passes the node condition only when it is 2-child arithmetic, which it
			// never is, so nothing is rebuilt here.
			case NEGATE:
			{
				break;
			}
			case ADD:
			case SUBTRACT:
			{
				// When the left operand is 0, 0 + x becomes x and 0 - x becomes -x; otherwise the
				// right operand must be the 0, and x + 0 or x - 0 becomes x.
				if ((lChild.isIntegerLiteralValueZero()))
				{
					vExpr.exchange(rChild);
					if (subType == SQLValueExpression.SubType.SUBTRACT)
					{
						SQLValueExpression vExpr2 = (SQLValueExpression)factory.createNode(SQLNodeTypeEnum.SQLVALUEEXPRESSION);
						vExpr2.setSubType(SQLValueExpression.SubType.NEGATE);
						// The negate node is inserted above the right operand after the exchange,
						// so the result is -(x) in the tree.
						rChild.insertParent(vExpr2);
					}
				}
				else
				{
					vExpr.exchange(lChild);
				}
				break;
			}
			case MULTIPLY:
			{
				// 0 * x keeps the 0 and x * 1 keeps x; otherwise the right operand is 0 (keep it)
				// or the left is 1 (keep the right), e.g. 1 * y becomes y.
				if (lChild.isIntegerLiteralValueZero() || rChild.isIntegerLiteralValueOne())
					vExpr.exchange(lChild);
				else // has got to be zero | 1
					vExpr.exchange(rChild);
				break;
			}
			default:
			{
				//not a case
			}
			}
		}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		SQLValueExpression vExpr = (SQLValueExpression)node;
		SQLValueExpression.SubType subType = vExpr.getSubType();
		boolean status = false;
		if (subType == SQLValueExpression.SubType.UNARYPLUS)
		{
			status = true;
		}
		else
		{
			//case of 2 explicitly specified operands
			if ((vExpr.getNumberChildren() == 2) &&
				(vExpr.getDescendantsOfType(SQLNodeTypeEnum.SQLSUBQUERY, false).length == 0) )
			{
				SQLExpression lChild = (SQLExpression)vExpr.getChild(0);
				SQLExpression rChild = (SQLExpression)vExpr.getChild(1);
				//a zero operand of a multiplication requires both children to be not nullable
				status =    (((subType == SQLValueExpression.SubType.ADD) || (subType == SQLValueExpression.SubType.SUBTRACT)) && (lChild.isIntegerLiteralValueZero() || rChild.isIntegerLiteralValueZero() ))
						|| ((subType == SQLValueExpression.SubType.MULTIPLY) && (lChild.isIntegerLiteralValueOne() || rChild.isIntegerLiteralValueOne() ||
								                                                      ((lChild.isIntegerLiteralValueZero() || rChild.isIntegerLiteralValueZero()) && !lChild.isNullable() && !rChild.isNullable())
								));
			}
		}

		if (status)
			traceQueryCondition(status, "Value expression can be simplified.", trace);
		else
			traceQueryCondition(status, "Value expression cannot be simplified.", trace);
		return status;
	}
}
