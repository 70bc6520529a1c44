/*
 * Rewrites a not-equal comparison in which one operand is the NULL literal, such as Expr <> NULL
 * or NULL <> Expr, into a logical NOT wrapping an IsNull of the other operand. passesNodeCondition
 * first checks the comparison subtype and that at least one child is the NULL literal. apply then
 * builds the IsNull and NOT nodes with the environment's node factory and swaps the NOT node in
 * where the comparison stood.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Converts V5 Expr <> NULL into V5 Not IsNull(Expr).
 */
public final class ConvertV5NotEqualsNullToNotIsNull extends Transformation
{
    /**
     * Constructor for the class.
     * @param passNumbers the applicable passes
     */
    public ConvertV5NotEqualsNullToNotIsNull(final int[] passNumbers)
    {
        mName = "Converts V5 Expr <> Null into V5 Not IsNull(Expr).";
        mPassNumbers = passNumbers;
        // Only comparison nodes are offered to this transformation, which is what lets
        // passesNodeCondition cast its node to V5ComparisonExpression.
        mTypes =  new int[]
        {
            V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP
        };
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void apply(final IXQEQueryNode       whereNode, 
                      final PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        IXQEQueryNode valueExprNode = whereNode.getChild(0);

        // Picks the operand that is not the literal: for NULL <> a, child 0 is the literal, so
        // child 1 is used; for a <> NULL, child 0 stays. A NULL <> NULL comparison ends up using
        // child 1.
        if (valueExprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL)
        {
            valueExprNode = whereNode.getChild(1);
        }

        IXQEQueryNode isNullNode = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP);
        valueExprNode.move(isNullNode);
        
        V5LogicalExpression logicalNode = (V5LogicalExpression)
            nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        
        logicalNode.setSubType(V5LogicalExpression.SUBTYPE_NOT);

        logicalNode.addChild(isNullNode);

        whereNode.exchange(logicalNode, false);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode       whereNode,
                                       final PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        boolean status = false;

        status = ((V5ComparisonExpression)whereNode).getSubType() == V5ComparisonExpression.SUBTYPE_NOTEQUAL;

        IXQEQueryNode child = null;

        // If the whereNode is of type Expr <> NULL or NULL <> Expr.
        if (status)
        {
            // Child 1 is tested first, then child 0, so a <> NULL passes on child 1, NULL <> a
            // passes on child 0, and a <> b fails both tests.
            child = whereNode.getChild(1);

            if (child.getType() != V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL)
            {
                child = whereNode.getChild(0);
            }

            if (child.getType() != V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL)
            {
                status = false;
            }
        }

        if (status)
        {
            traceNodeCondition(status, 
                               "The V5ComparisonExpression is of type Expr <> NULL or NULL <> Expr.", 
                               trace);
        }
        else
        {
            traceNodeCondition(status, 
                               "The V5ComparisonExpression is not of type Expr <> NULL or NULL <> Expr.", 
                               trace);
        }

        return status;
    }
}
