/*
 * Turns V5 starts-with, ends-with and contains expressions into a single MDX comparison node
 * during pass 3, choosing the operator code from the node type. passesNodeCondition requires at
 * least two children, the first two being MDX string value expressions. apply then detaches those
 * two operands, builds the comparison with them in their original order, and puts it in the V5
 * node's place.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public final class ConvertV5StartsContainsEndsToMDXComparisonOperator extends AbstractV5ToCogMDXTransformation
{

    public ConvertV5StartsContainsEndsToMDXComparisonOperator()
    {
        mName = "ConvertV5StartsContainsEndsToMDXComparisonOperator.";
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] {
                V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP,
                V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP,
                V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP 
        };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        // Codes 7, 8 and 9 stand for starts-with, ends-with and contains. Any other type would
        // fall through to 9, but the constructor lists only these three types.
        int type = 0;
        
        if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP) {
            type = 7;
        }
        else if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP) {
            type = 8;
        }
        else {
            type = 9;
        }

        // The second child is detached before the first so that index 0 still refers to the first
        // operand. Detaching index 0 first would shift the second operand down to index 0.
        AbstractMDXValueExpression secondExpression = (AbstractMDXValueExpression) node.detachChild(1);
        AbstractMDXValueExpression firstExpression = (AbstractMDXValueExpression) node.detachChild(0);
        IXQEQueryNode comparison = MDXBuilder.buildMDXComparisonExpr(factory, type, firstExpression, secondExpression);

        // Both operands now belong to the comparison, so the exchange passes false. The converters
        // that build a bare replacement pass true instead.
        node.getParent().exchangeChildNode(node, comparison, false);
    }

    /**
     * Validation that the operation can be converted to valid MDX:
     * both operands must be string value expressions.
     * 
     * @return true if the transformation can be applied
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        String name = node.getNodeTypeName();

        // Only the first two children are inspected below; any extra children do not cause a
        // failure.
        if (node.getNumberChildren() < 2) {
            traceNodeCondition(false, "The target " + name + " node does not have at least 2 operands.", trace);
            return false;
        }

        // Each operand must be in the MDX value expression category before it is cast and asked
        // isString.
        if (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION) &&
                ((AbstractMDXValueExpression) node.getChild(0)).isString()) {
            if (node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION) &&
                    ((AbstractMDXValueExpression) node.getChild(1)).isString()) {
                traceNodeCondition(true, "The transformation can be applied to the target node.", trace);
                return true;
            } else {
                traceNodeCondition(false, "The second child of the target " + name + 
                        "is not a AbstractMDXStringValueExpression or string property node.", trace);
                return false;
            }
        } else {
            traceNodeCondition(false, "The first child of the target " + name + 
                    " node is not an AbstractMDXStringValueExpression or string property node.", trace);
            return false;
        }
    }
}
