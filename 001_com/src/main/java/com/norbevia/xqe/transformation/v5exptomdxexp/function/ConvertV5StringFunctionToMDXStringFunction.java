/*
 * Replaces a V5 upper or lower string function with a CogMDX string function node during pass 3,
 * setting operator type 1 for upper or 2 for lower. passesNodeCondition accepts only these two
 * subtypes, with exactly one child that is an MDX string value expression. apply relies on that
 * check, because any other subtype would leave the operator type at -1.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.CogMDXStringFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5StringFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public class ConvertV5StringFunctionToMDXStringFunction extends AbstractV5ToCogMDXTransformation {

    public ConvertV5StringFunctionToMDXStringFunction() {
        mName = "Convert V5 String functions to CogMDX String functions.";
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_STRING_FCN };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        CogMDXStringFunction newMDXNode = (CogMDXStringFunction) nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_STRING_FUNCTION);

        int functionType = ((V5StringFunction) node).getSubType();
        int functionMDXType = -1;

        // Example: a lower subtype fails the first test and gets operator type 2.
        if (functionType == V5StringFunction.SUBTYPE_UPPER) {
            functionMDXType = 1;
        }
        else if (functionType == V5StringFunction.SUBTYPE_LOWER) {
            functionMDXType = 2;
        }
        newMDXNode.setOperatorType(functionMDXType);
        // The string function node is created bare and exchanged into the V5 node's place with the
        // flag set to true.
        node.getParent().exchangeChildNode(node, newMDXNode, true);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // The first child is read before the child count is checked, so this test expects at least
        // one child. A wrong count is reported only after the string test passes.
        if (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION) &&
                ((AbstractMDXValueExpression) node.getChild(0)).isString()) {
            int functionType = ((V5StringFunction) node).getSubType();
            if (functionType != V5StringFunction.SUBTYPE_UPPER &&
                    functionType != V5StringFunction.SUBTYPE_LOWER) {
                traceNodeCondition(false, "Unsupported type for V5StringFunction node", trace);
                return false;
            } else if (node.getNumberChildren() != 1) {
                traceNodeCondition(false, "Incorrect number of children for V5StringFunction", trace);
                return false;
            } else {
                // The success path returns true without tracing, unlike the failing branches.
                return true;
            }
        }
        else
        {
            traceNodeCondition(false, "The first child of the target V5StringFunction node is not a string.", trace);
            return false;
        }
    }
}
