package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Convert v5BetweenExpression to AND V5LogicalExpression
 * I.e.
 * 
 * <code>
 * select A between B and C 
 * </code>
 * 
 * is converted thusly:
 * 
 * <code>
 * select 
 *      (A>=B) 
 * and 
 *      (A<=C)
 * </code>
 */
@SuppressWarnings("nls")
public final class ConvertV5BetweenToANDCondition extends Transformation
{

    /**
     * Constructor for ConvertV5BetweenToANDCondition.
     * 
     * @param passNumbers the passes in which the transformation applies
     */
    public ConvertV5BetweenToANDCondition(int[] passNumbers)
    {
        mName = "Converts V5BetweenExpression to AND Condition.";
        mPassNumbers = passNumbers;
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP };
    }

    /**
     * 
     * @param node the root node of the sub-tree
     *             that is to be acted upon by the transformation
     * @param env environment of this compilation
     * 
     * 
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        
        // Public static so the same rewrite can be called outside the transformation framework.
        convertV5BetweenToANDCondition(nodeFactory, node);
        
    }
    
    public static void convertV5BetweenToANDCondition(IXQENodeFactory nodeFactory, IXQEQueryNode node)
    {
        // outer AND node
        V5LogicalExpression andExpr = 
            (V5LogicalExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        // Subtype 0 is the AND operator for the new logical expression.
        andExpr.setSubType(V5LogicalExpression.SUBTYPE_AND);

        // "transfer" the join expression property to the newly created expression
        if(node.getPropertyValue("parsedJoinExpression") != null)
        {
            // The join-expression property is kept on the replacement node so that join handling
            // still finds it.
            andExpr.setPropertyValue("parsedJoinExpression", node.getPropertyValue("parsedJoinExpression"));
        }
        
        // argument A
        IXQEQueryNode valueExpr = node.getChild(0);
        // argument B
        IXQEQueryNode lowerBound = node.getChild(1);
        // argument C
        IXQEQueryNode upperBound = node.getChild(2);

        // first condition 
        V5ComparisonExpression geqExpr = (V5ComparisonExpression) 
            nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
        // Subtype 4 builds A >= B, and subtype 1 below builds A <= C.
        geqExpr.setSubType(V5ComparisonExpression.SUBTYPE_GREATEREQUAL);
        // Moving A and then B keeps A as the left operand and B as the right one.
        valueExpr.move(geqExpr);
        lowerBound.move(geqExpr);
        andExpr.addChild(geqExpr);
        
        // second condition 
        V5ComparisonExpression leqExpr = (V5ComparisonExpression) 
            nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
        leqExpr.setSubType(V5ComparisonExpression.SUBTYPE_LESSEQUAL);
        // A has already been moved into the first comparison, so the second comparison gets a deep
        // copy rather than sharing the node.
        leqExpr.addChild(nodeFactory.deepCopyNode(valueExpr));
        upperBound.move(leqExpr);
        andExpr.addChild(leqExpr);
        
        // put the AND node in the place where "A between B and C" was
        node.getParent().exchangeChildNode(node, andExpr, false);
    }

    /**
     * Test if the v5BetweenExpression has 3 children and these are value expressions. 
     * If so return true, otherwise false.
     * 
     * @param node The node to be converted
     * @param env The planning environment.
     * @return true if v5BetweenExpression has 3 children and these are value expressions, otherwise false.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        if (node.getNumberChildren() != 3) 
        {	
            traceNodeCondition(false, "The V5BetweenExpression does not have the required number of operands.", trace);
            return false;
        }
        
        //Can't apply this transformation in a relational query
        V5Query query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // Relational queries keep the between form. This assumes the node always sits inside a
        // V5Query, because query is not checked for null.
        if(query.isRelStyle())
        {
            return false;
        }
        
        boolean isValueExpression = true;
        
        for (int i = 0; i < node.getNumberChildren(); i++) 
        {
            IXQEQueryNode valueExpr = node.getChild(i);
            // Each operand must be a value expression, or be coercible to one, for the comparison
            // rewrite to be valid.
            if ( !V5ExpressionCheck.isValueExpression(valueExpr) 
                && !V5ExpressionCheck.canBeCoercedToValueExpression(valueExpr)) 
            {
                
                isValueExpression = false;
                break;
            }

        }

        if (!isValueExpression) 
        {
            
            traceNodeCondition(false, "The parameter for V5BetweenExpression is invalid.", trace);
            return false;
        }

        traceNodeCondition(true, "The V5BetweenExpression is valid.", trace);
        return true;
    }
}
