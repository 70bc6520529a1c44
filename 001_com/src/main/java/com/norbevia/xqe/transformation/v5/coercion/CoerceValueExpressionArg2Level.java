package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * The XQE V5 transformation that coerces the second (level or distance) argument of a node to a value expression.
 *
 */
public final class CoerceValueExpressionArg2Level
extends AbstractCoerceValueExpression
{
    /**
     * Constructs the XQE V5 transformation.
     *
     * @param passNumber the pass number in which this rule is allowed to be applied.
     */
    public CoerceValueExpressionArg2Level(final int passNumber)
    {
        mName = "Coerce Value Expressions - Second Argument Level or Distance";

        mPassNumbers        = new int[] {passNumber};
        // This array is replaced on the next line, so only the second assignment takes effect.
        mTypes              = new int[1];
        mTypes              = new int[] {
                V5ExpNodeTypeEnum.V5_EXP_ANCESTOR_FCN, V5ExpNodeTypeEnum.V5_EXP_ANCESTORS_FCN,
                V5ExpNodeTypeEnum.V5_EXP_DESCENDANTS_FCN
        };
    }

    /**
     * Performs the transformation on the given expression node.
     *
     * @param node              The query node.
     * @param environment       The <code>PlanningEnvironment</code>.
     */
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment)
    {
        final IXQENodeFactory nodeFactory = environment.getNodeFactory();

        // Index 1 is present because passesNodeCondition accepts only nodes with exactly two
        // children.
        final IXQEQueryNode valueExprNode = node.getChild(1);
        coerceToValueExpression(valueExprNode, nodeFactory);
    }

    /**
     * Checks whether the transformation can be performed on the given expression node.<br>
     * The node requirements:<br>
     * - valid node<br>
     * - has 2 children nodes<br>
     * - the second child node is not a level<br>
     * - the second child node is not a value expression.<br>
     *
     * @param node   The query node.
     * @param environment The <code>PlanningEnvironment</code>.
     *
     * @return true or false.
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment)
    {
        // Note: we will assume the node is from one of the supported node type.
        boolean status = (node.getNumberChildren() == 2);
        final XQETrace trace = environment.getTrace();

        if (status)
        {
            // A level argument is left as it is and is never coerced, even when
            // requiresValueCoercion would return true for it.
            status = V5ExpressionCheck.getExpressionType(node.getChild(1)) != V5ExpressionTypeEnum.LEVEL;
            if (status)
            {
                status = requiresValueCoercion(node.getChild(1));
            }
        }

        if (status)
        {
            traceNodeCondition(status, "The second child node is not a value expression.", trace);
        }
        else
        {
            // This message is also traced when the node lacks two children or the argument is a
            // level, not only for value expressions.
            traceNodeCondition(status, "The second child node is a value expression.", trace);

        }

        return status;
    }
}
