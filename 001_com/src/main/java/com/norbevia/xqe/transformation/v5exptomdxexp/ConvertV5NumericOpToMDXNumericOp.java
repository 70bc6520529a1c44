package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXDateTimeConstant;
import com.norbevia.xqe.ast.olap.MDXNumericOperator;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This transformation converts the V5 numeric operation +, -, * and /
 * to the MDX numeric operations. All these operations map to the
 * MDXNumericOperator class.
 */
public final class ConvertV5NumericOpToMDXNumericOp extends AbstractV5ToCogMDXTransformation
{
    /**
     * Convert the operators +, -, * and / to the MDXNumericOperator.
     */
    public ConvertV5NumericOpToMDXNumericOp()
    {
        mName = "Convert V5 Numeric Operator to MDX Numeric Operator: +, -, * and /.";

        mPassNumbers = new int[] {3};
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP};
    }

    /**
     * Execute the transformation on the AST.
     *
     * @param node AST node
     * @param planningEnv Planning environment
     */
    @Override
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment planningEnv)
    {
        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();

        // Create the numeric operator node
        MDXNumericOperator newNode =
            (MDXNumericOperator)nodeFactory.createNode(
                                           OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR);

        int operation;
        V5ValueExpression v5valueExpression = (V5ValueExpression) node;

        // set the appropriate operation
        switch (v5valueExpression.getSubType()) {
        // Add operation
            case V5ValueExpression.SUBTYPE_MINUS:
                // V5 subtypes 1 to 6 map onto MDX operators 0 to 5, in the same order. Any other
                // subtype leaves the operator unset.
                operation = 0;
                newNode.setOperatorProperty(operation);   
                break;

            // Subtract operation
            case V5ValueExpression.SUBTYPE_PLUS:
                operation = 1;
                newNode.setOperatorProperty(operation);   
                break;

            // Multiply operation
            case V5ValueExpression.SUBTYPE_DIVIDE:
                operation = 2;
                newNode.setOperatorProperty(operation);   
                break;

            // Divide operation
            case V5ValueExpression.SUBTYPE_MULTIPLY:
                operation = 3;
                newNode.setOperatorProperty(operation);   
                break;

            // Set a negative value for a positive valueExpr.
            case V5ValueExpression.SUBTYPE_UNARYPLUS:
                operation = 4;
                newNode.setOperatorProperty(operation);   
                break;
                // Set a positive value for a negative value.
            case V5ValueExpression.SUBTYPE_UNARYMINUS:
                operation = 5;
                newNode.setOperatorProperty(operation);   
                break;
            default:
                break;
        }

        IXQEQueryNode parentNode = node.getParent();
        // The true flag moves the operand children onto the new operator node. The rollup
        // aggregate is then read from the detached V5 node.
        parentNode.exchangeChildNode(node, newNode, true);

        newNode.setRollupAggregate(((V5SimpleNode) node).getRollupAggregate());
    }

    /**
     * Checks is the current node is applicable for this transformation
     *
     * @param node AST node
     * @param env Planning environment
     *
     * @return true if it is applicable
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        boolean status = false;
        int nbrChildren = node.getNumberChildren();
        int subtype = ((V5ValueExpression) node).getSubType();

        // Binary operator: ValueExpression OPERATOR ValueExpression
        if ((nbrChildren == 2)
            && ((subtype == V5ValueExpression.SUBTYPE_DIVIDE)
                || (subtype == V5ValueExpression.SUBTYPE_MULTIPLY)
                    || (subtype == V5ValueExpression.SUBTYPE_MINUS) || (subtype == V5ValueExpression.SUBTYPE_PLUS))) {
            status = true;
        }

        // Unary operator: OPERATOR ValueExpression
        // The OPERATOR is either +(positive) or -(negative)
        else if ((nbrChildren == 1)
                 && ((subtype == V5ValueExpression.SUBTYPE_UNARYPLUS) || (subtype == V5ValueExpression.SUBTYPE_UNARYMINUS))) {
            status = true;
        }

        String operatorName = ((V5ValueExpression) node).getNodeSubTypeName();

        // Check whether all children are ValueExpressions
        for (int i = 0; i < node.getNumberChildren(); i++) {

            IXQEQueryNode valueExpr = node.getChild(i);
            if (valueExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION) == false
                && valueExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) == false
                    && valueExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE) == false)
            {
                // Any operand that is not a value, member or category 1068 expression rejects the
                // node, even when the arity matched.
                status = false;
            }
        }

        // Date-time and string constants are not allowed as operands
        for (int i = 0; i < node.getNumberChildren(); i++) {

            IXQEQueryNode valueExpr = node.getChild(i);
            Value constantVal = null;
            String contextConstant = null;
            // A date-time or string constant operand throws instead of returning false, even when
            // the earlier checks already failed.
            if (valueExpr.isOfCategory(OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT)
                || valueExpr.isOfCategory(OLAPNodeTypeEnum.MDX_STRING_CONSTANT)) {
                if (valueExpr.isOfCategory(OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT)) {
                    constantVal =
                            ((MDXDateTimeConstant) valueExpr).getConstantValue();
                    contextConstant = constantVal.getString();
                } else {
                    contextConstant =
                            ((MDXStringConstant) valueExpr).getConstantValue();

                }
                throw new XQEOlapUnsupportedQueryException(
                        XQEMessageKeys.PLN_InvalidArithmeticContext,
                        operatorName, contextConstant);
            }
        }

        if (status == true) {
            traceNodeCondition(status, "It is a supported numeric operator.",
                               trace);
        } else {
            traceNodeCondition(status,
                               "It is not a supported numeric operator.",
                               trace);
        }
        return status;
    }
}
