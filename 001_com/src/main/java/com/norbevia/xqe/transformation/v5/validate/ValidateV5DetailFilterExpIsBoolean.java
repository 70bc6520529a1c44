package com.norbevia.xqe.transformation.v5.validate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5JsonFunction;
import com.norbevia.xqe.ast.v5Exp.V5XmlFunction;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * Validate detail filter expression is boolean expression.
 */
public final class ValidateV5DetailFilterExpIsBoolean
    extends Transformation
{
    public static final String DONOTVALIDATE = "doNotValidate"; //$NON-NLS-1$
    public static final String PROP_IS_VALIDED = "validated"; //$NON-NLS-1$

    /**
     * Construct this transformation.
     */

    public ValidateV5DetailFilterExpIsBoolean()
    {
        mName = "Validate whether detail filter expression evaluates to boolean ."; //$NON-NLS-1$
        mPassNumbers = new int[]{8};
        mTypes = new int[]{V5NodeTypeEnum.DETAILFILTER};
    }

    /**
     * Apply transformation to given node.
     */
    @Override
    public void apply(
        IXQEQueryNode node,
        PlanningEnvironment environment)
    {
        XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedDFNonBoolean, node);
        // Outside a "validateAll" request a non-boolean detail filter stops planning with an
        // exception; under validateAll it only produces a warning, so that the rest of the query
        // can still be validated.
        if (!"validateAll".equals(environment.getRequestEnvironment().getOperationName())) { //$NON-NLS-1$
            throw new XQEOlapUnsupportedQueryException(message);
        } else {
            // in this case, we should only generate warning
            ResponseMessage msg = new ResponseMessage(
                0,
                ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                message);

            environment.getRequestEnvironment().getResponseMessageFolder().appendPlanningResponseMessage(
                msg,
                node,
                environment.getRoot());
            // we should prevent further planning for this detail filter node
            node.setPropertyValue(PROP_IS_VALIDED, true);
        }
    }

    /**
     * Returns true if the expression is a boolean expression or may collapse to one.
     */

    public boolean isBooleanExpression(
        IXQEQueryNode v5Expr)
    {

        //
        // descend through wrapper nodes to the underlying expression
        //
        IXQEQueryNode exprNode = v5Expr;
        // Wrapper levels are stripped by always taking child 0, so each wrapper must have at least
        // one child.
        while (V5NodeTypeEnum.DATAITEM == exprNode.getType() ||
               V5NodeTypeEnum.EXPRESSION == exprNode.getType())
        {
            exprNode = exprNode.getChild(0);
        }

        // The expression type comes from the original node, not from the unwrapped one, while the
        // special cases below test the unwrapped node's type.
        V5ExpressionTypeEnum expressionType = V5ExpressionCheck.getExpressionType(v5Expr);
        if (expressionType == V5ExpressionTypeEnum.VALUE)
        {
            // A collapsible if-then-else counts as boolean only when its then-branch (child 1) is
            // boolean, checked recursively; the else-branch is not inspected.
            if (V5ExpNodeTypeEnum.V5_EXP_IF_EXP == exprNode.getType() &&
                exprNode.getBooleanPropertyValue("isIfThenElseCouldBeCollapsed") == Boolean.TRUE) //$NON-NLS-1$
            {
                // this could collapse to be a boolean
                // for example :
                // if ([a]>[b]) then ( 1 = 1 ) else ( 1=2 ) ==> even though its a value expression like" as 1" but as the
                // "if then else" could be folded later, so, in planning, we still considered it as a boolean
                // expression.
                IXQEQueryNode thenChild = exprNode.getChild(1);
                // if the condition is not boolean expression, we will stop further optimization. so right node must be a
                // boolean expression
                if (isBooleanExpression(thenChild))
                {
                    // the right node is also a boolean expression. So, we think it as boolean expression.

                    return true;
                }
            }
            else if (V5ExpNodeTypeEnum.V5_EXP_CASE_EXP == exprNode.getType() &&
                     exprNode.getBooleanPropertyValue("isCaseCouldBeCollapsed") == Boolean.TRUE) //$NON-NLS-1$
            {
                // Only the first when clause's then-branch (child 1) is checked; this assumes a
                // collapsible case node always has at least one when child.
                IXQEQueryNode whenChild = exprNode.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE);
                // if the condition is not boolean expression, we will stop further optimization. so right node must be a
                // boolean expression
                IXQEQueryNode thenChild = whenChild.getChild(1);
                if (isBooleanExpression(thenChild))
                {
                    // the right node is also a boolean expression. So, we think it as boolean expression.
                    // like : case when .. then 1= 2 else 1=3 end ==> 1=2 or 1=3
                    return true;
                }

            }
            else if (V5ExpNodeTypeEnum.V5_EXP_XML_FCN == exprNode.getType() &&
                     ((V5XmlFunction)exprNode).getSubType() == V5XmlFunction.SUBTYPE_XMLEXISTS)
            {
                // An XML function with sub-type 2 or a JSON function with sub-type 1 is accepted
                // as boolean, even though its type reports as a value.
                return true;
            }

            else if (V5ExpNodeTypeEnum.V5_EXP_JSON_FCN == exprNode.getType() &&
                     ((V5JsonFunction)exprNode).getSubType() == V5JsonFunction.SUBTYPE_JSONEXISTS)
            {
                return true;
            }
            else if (V5ExpNodeTypeEnum.V5_EXP_PASSTHROUGH == exprNode.getType())
            {
                return true;
            }
        }

        // Every other value expression, and every non-value, non-boolean type, is rejected here.
        return expressionType == V5ExpressionTypeEnum.BOOLEAN;
    }

    /**
     * Returns true if filter expression is not a boolean expression
     */

    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode node,
        PlanningEnvironment environment)

    {
        // test whether this filter expression can be generated with boolean expression in query

        XQETrace trace = environment.getTrace();
        // Nodes that carry either marker are never checked again, which also stops a repeated
        // warning under validateAll.
        if (node.getPropertyValue(DONOTVALIDATE) == null && node.getPropertyValue(PROP_IS_VALIDED) == null)
        { // only validate nodes not marked as skipped or already validated

            IXQEQueryNode filterChild = node.getChild(0);
            // A filter with no child is treated as boolean, so an empty detail filter raises
            // neither an error nor a warning.
            if (filterChild == null || isBooleanExpression(filterChild))
            {
                traceQueryCondition(false, "The filter expression is boolean expression.", trace); //$NON-NLS-1$
                return false;
            }
            else
            {
                traceQueryCondition(true, "The filter expression is not a boolean expression", trace); //$NON-NLS-1$
                return true;
            }
        }
        else
        {
            return false;
        }

    }

}
