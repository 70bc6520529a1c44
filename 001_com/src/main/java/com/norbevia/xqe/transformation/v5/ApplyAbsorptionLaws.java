/*
 * Simplifies a logical AND or OR by the absorption law. The whole expression is replaced with its
 * left operand when the right operand is the opposite connective and its first operand repeats
 * that left operand. passesNodeCondition recognises the pattern, and apply then rewires the parent
 * to hold the left operand in place of the expression.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * (a) Replaces a OR (a AND b) with a (b) Replaces a AND (a OR b) with a
 */
public final class ApplyAbsorptionLaws extends Transformation {

    /**
     * Default constructor.
     */
    public ApplyAbsorptionLaws()
    {
        // Runs in pass 9 on logical-expression nodes, the same pass as the complementarity,
        // consensus and redundancy rules.
        mName = "Apply Boolean Absorption Laws.";
        mPassNumbers = new int[] { 9 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP };
    }

    public void apply( final IXQEQueryNode query, PlanningEnvironment penv )
    {
        // Detaching child 0 removes the left operand from this node before it is exchanged into
        // the parent. For X OR (X AND Y), the parent ends up holding X, and the right operand is
        // dropped along with the old node.
        query.getParent().exchangeChildNode( query, ( ( V5LogicalExpression )query ).detachChild( 0 ), false );
    }

    public boolean passesNodeCondition( final IXQEQueryNode query, PlanningEnvironment penv )
    {
        String message;
        boolean result = true;
        XQETrace mTrace = penv.getTrace();
        final int type = ( ( V5LogicalExpression )query ).getSubType();
        if ( type == V5LogicalExpression.SUBTYPE_OR || type == V5LogicalExpression.SUBTYPE_AND )
        {

            // Only the layout with the compound on the right is recognised. (X AND Y) OR X and X
            // OR (Y AND X) stay unchanged, because only the right operand's first child is
            // compared with the left operand.
            final IXQEQueryNode right = ( ( V5LogicalExpression )query ).getChild( 1 );
            if ( right.getType() != V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP )
            {
                result = false;
            }
            else
            {
                if ( type == V5LogicalExpression.SUBTYPE_OR
                  && ( ( V5LogicalExpression )right ).getSubType() == V5LogicalExpression.SUBTYPE_AND
                  && query.getChild( 0 ).isSameExpression( right.getChild( 0 ), false ) )
                {
                    result = true;
                }
                else if ( type == V5LogicalExpression.SUBTYPE_AND
                  && ( ( V5LogicalExpression )right ).getSubType() == V5LogicalExpression.SUBTYPE_OR
                  && query.getChild( 0 ).isSameExpression( right.getChild( 0 ), false ) )
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
            }

        }
        else
        {
            result = false;
        }

        if ( result == false )
        {

            message = "The expression is not of the form A OR (A AND B) or A AND (A OR B).";
            traceNodeCondition( false, message, mTrace );
        }
        else
        {
            message = "The expression is of the form A OR (A AND B) or A AND (A OR B).";
            traceNodeCondition( false, message, mTrace );
        }

        return result;
    }
}
