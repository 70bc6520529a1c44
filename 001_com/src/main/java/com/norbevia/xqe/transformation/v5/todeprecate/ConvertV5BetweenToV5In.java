package com.norbevia.xqe.transformation.v5.todeprecate;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Convert member based V5BetweenExpression to V5InExpression.
 * 
 * <pre>
 *  V5BetweenExpression(x, a, b)  ->  V5InExpression(x, V5RangeSet(a, b))
 * </pre>
 */
public final class ConvertV5BetweenToV5In extends Transformation
{
    private static final int VALID_NUM_ARGS = 3;

    /**
     * Constructor for class ConvertV5BetweenToV5In.
     */
    public ConvertV5BetweenToV5In(int[] aPassNumbers)
    {
        mName = "Converts V5BetweenExpression to In Condition.";
        mPassNumbers = aPassNumbers;
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP };
    }

    /**
     * Perform the transformation.
     * 
     * @param aNode
     *            The V5BetweenExpression node.
     * @param aPlanningEnvironment
     *            The planning environment.
     */
    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
    {

        // Add a V5InExpression

        IXQENodeFactory nodeFactory = aPlanningEnvironment.getNodeFactory();

        IXQEQueryNode v5InNode = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
        // create V5 new RangeSet
        IXQEQueryNode v5rangeSetNode = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_RANGE_SET);

        // Each move removes the child from the between node, so the old third operand shifts into
        // index 1 and the same index is read twice.
        aNode.getChild(1).move(v5rangeSetNode); // add the 2nd child of original V5BetweenCondition to rangeSet(0)
        aNode.getChild(1).move(v5rangeSetNode); // add the 3rd child to rangeSet(1)
        // After the two moves the tested operand is still at index 0 and becomes V5In's first
        // child, before the range set is added as its second.
        aNode.getChild(0).move(v5InNode); // add the 1st child to V5In(0)
        v5InNode.addChild(v5rangeSetNode); // add the rangeSetNode to V5In(1)

        // The false argument is passed through to exchangeChildNode; the between node is replaced
        // in its parent's slot.
        aNode.getParent().exchangeChildNode(aNode, v5InNode, false); // add the V5In to the place of the V5Between
    }

    /**
     * Check the node condition. <br>
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
    {
        XQETrace trace = aPlanningEnvironment.getTrace();

        // Check if BetweenExpression has the correct number of operands.
        if (aNode.getNumberChildren() < VALID_NUM_ARGS)
        {
            traceNodeCondition(false,"The V5BetweenExpression does not have the required number of operands.", trace );
            return false;
        }
        
        // check if the 1st parameter is a set Expression
        boolean bSetExpr = false;
        if (V5ExpressionCheck.isSetExpression(aNode.getChild(0)) || V5ExpressionCheck.canBeCoercedToSet(aNode.getChild(0)))
            bSetExpr = true;
        if (!bSetExpr)
        {
            traceNodeCondition(false,"The first parameter should be set expression for this transformation.", trace );
            return false;
        }
        // check if the 2nd and 3rd parameter are value Expressions
        boolean isValueExpression = true;
        // This rejects only when every operand from index 1 on is a value expression; a mix of
        // values and members passes to the member check.
        for (int i = 1; i < aNode.getNumberChildren(); i++)
        {
            IXQEQueryNode valueExpr = aNode.getChild(i);
            if (!V5ExpressionCheck.isValueExpression(valueExpr))
            {
                isValueExpression = false;
                break;
            }
        }
        if (isValueExpression)
        {
            traceNodeCondition(false,"The second and third parameters for V5BetweenExpression is value, it's invalid for this transformation.", trace );
            return false;
        }

        // check if the 2nd and 3rd parameter are V5 member Expression
        boolean isMemberExpression = true;
        // All operands from index 1 on must be member expressions, so a between with any
        // non-member bound is rejected.
        for (int i = 1; i < aNode.getNumberChildren(); i++)
        {
            IXQEQueryNode valueExpr = aNode.getChild(i);
            if (!V5ExpressionCheck.isMemberExpression(valueExpr))
            {
                isMemberExpression = false;
                break;
            }
        }
        if (!isMemberExpression)
        {
            traceNodeCondition(false,"The parameter for V5BetweenExpression is invalid.", trace );
            return false;
        }

        traceNodeCondition(true, "The V5BetweenExpression is valid.", trace );
        return true;
    }

}
