/*
 * Simplifies case expressions bottom-up in the passes given by the caller, in two phases. First,
 * if every then branch equals the else, or is a null literal when there is no else, and no prompt
 * appears in the conditions or field expression, the case node is replaced by a then expression
 * and a nag message is added. Otherwise the when clauses are evaluated in order through
 * RefineIfThenElseExpression. The node collapses to the first branch proved true, or to the else
 * when every evaluated clause is proved false. Each collapse marks the query set non-reusable and
 * the replacement expression with PROP_COLLAPSED_CASE_EXPR. An uncollapsed node gets
 * PROP_CASE_COULD_BE_COLLAPSED, which stops further visits.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5Exp.V5CaseExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Refine V5CaseExpression nodes by: <br>
 * If one of the case-when conditions is proved to be evaluated true, then the case-when expression is replaced by the
 * then-expression. This is applicable to both search case and field case. When all then-expressions and the else
 * expression of a case-when expression are proved identical, the case-when expression is replaced by the
 * then-expression, unless a condition contains a prompt.
 */
public class RefineCaseExpression extends Transformation
{
    /**
     * Set on a case node that was not collapsed; it is true only when evaluation stopped on a
     * missing parameter value. Its presence with any value makes passesNodeCondition reject the
     * node.
     */
    public static final String PROP_CASE_COULD_BE_COLLAPSED = "isCaseCouldBeCollapsed";

    /**
     * Marks the expression that replaced a case node; collapseToExpr resets it to false when a
     * null branch cannot be typed.
     */
    public static final String PROP_COLLAPSED_CASE_EXPR = "isCollapsedCaseExpr";

    public RefineCaseExpression(int[] inPassNumbers)
    {
        mName = "Refine case-when expression";
        mPassNumbers = inPassNumbers;
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_CASE_EXP };
        // Children are visited before this node, so nested case expressions inside the branches
        // are already refined when isEqual compares them.
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode inNode, PlanningEnvironment inEnv)
    {
        IXQEQueryNode[] childNodes = inNode.getChildren();

        int numOfChildNodes = childNodes.length;
        // Children are laid out as [when clauses..., else?] for a search case and [field
        // expression, when clauses..., else?] for a field case, so a last child that is not a when
        // clause is the else.
        boolean hasElseClause = !(childNodes[numOfChildNodes - 1].getType() == V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE);

        IXQEQueryNode elseExpr = null;
        if (hasElseClause)
        {
            elseExpr = childNodes[numOfChildNodes - 1];
        }

        // A first child that is a when clause means a search case; otherwise the first child is
        // the field expression of a field case.
        boolean searchCase = (childNodes[0].getType() == V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE);

        IXQEQueryNode thenExpr = null;
        boolean allThenAndElseExprAreSame = true;
        RefineIfThenElseExpression.EvaluationTypeEnum evalType = null;
        boolean containsPromptInConditionClause = false;
        IXQEQueryNode[] promptVariables = null;
        // The field expression and the else child are not when clauses, so they only reach the
        // mismatch check below. The loop stops at the first branch that differs.
        for (IXQEQueryNode caseWhenChild : childNodes)
        {
            if (caseWhenChild.getType() == V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE)
            {
                // get all prompt nodes in the when conditions
                if (!containsPromptInConditionClause)
                {
                    promptVariables = caseWhenChild.getChild(0).getDescendantsOfTypes(
                            new int[] { V5ExpNodeTypeEnum.V5_EXP_PARAMETER, V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER }, true);
                    if (promptVariables.length > 0)
                    {
                        containsPromptInConditionClause = true;
                    }
                }
                if (allThenAndElseExprAreSame)
                {
                    // When every branch matches, thenExpr ends as the last when clause's then
                    // expression, and that node replaces the case expression.
                    thenExpr = caseWhenChild.getChild(1);
                    if (elseExpr != null)
                    {
                        // Example: WHEN a THEN 'x' WHEN b THEN 'x' ELSE 'x' stays all-equal and
                        // collapses to 'x'. With ELSE 'y', the first comparison fails and the loop
                        // ends.
                        allThenAndElseExprAreSame = isEqual(thenExpr, elseExpr);
                    }
                    else
                    {
                        // without an else clause the implicit else is null
                        allThenAndElseExprAreSame = (thenExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL);
                    }
                }
            }

            if (!allThenAndElseExprAreSame)
            {
                break;
            }
        }

        if (allThenAndElseExprAreSame)
        {
            // The original text is captured before any exchange so the nag message can show the
            // expression that was collapsed.
            StringBuilder exprStr = new StringBuilder();
            inNode.writeFormattedText(exprStr);

            // Only a field case has a field expression, and a prompt in it blocks collapsing just
            // as one in a when condition does.
            if (!searchCase && !containsPromptInConditionClause)
            {
                // get all prompt nodes in the field expression of a field case expression
                promptVariables = childNodes[0].getDescendantsOfTypes(new int[] { V5ExpNodeTypeEnum.V5_EXP_PARAMETER,
                        V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER }, true);
                if (promptVariables.length > 0)
                {
                    containsPromptInConditionClause = true;
                }
            }
            if (!containsPromptInConditionClause)
            {
                // The expression is collapsed
                thenExpr.setPropertyValue(PROP_COLLAPSED_CASE_EXPR, true);
                this.setQueryNotReusable(inNode);
                // Replaces the case node in the tree with the shared then expression.
                inNode.exchange(thenExpr, false);

                StringBuilder thenExprStr = new StringBuilder();
                thenExpr.writeFormattedText(thenExprStr);

                String msg = XQEMessages.getMessage(XQEMessageKeys.PLN_ExpressionIsCollapsedThenElseAreIdentical,
                        XQEMessages.getCurrProductLocale(), exprStr.toString(), thenExprStr.toString());

                inEnv.getExecutionEnvironment().addNag(msg);
                return;
            }
            else
            {
                String msg = XQEMessages.getMessage(
                        XQEMessageKeys.PLN_ExpressionIsNotCollapsedBecauseOfPromptInCondition,
                        XQEMessages.getCurrProductLocale(), exprStr.toString());

                inEnv.getExecutionEnvironment().addNag(msg);
            }
        }

        // Second phase: try to prove individual when conditions, used when branches differ or a
        // prompt prevented the first collapse.
        IXQEQueryNode exprTrue = null;
        // In a search case the else child is skipped. In a field case index 0 is skipped and
        // reaching the else child ends the loop.
        for (int i = 0; i < childNodes.length; ++i)
        {
            IXQEQueryNode child = childNodes[i];
            if (child.getType() != V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE)
            {
                if (searchCase)
                {
                    // skip else expression
                    continue;
                }
                else
                {
                    if (i == 0)
                    {
                        // skip the field expression
                        continue;
                    }
                    break;
                }
            }

            if (searchCase)
            {
                IXQEQueryNode comparisonNode = child.getChild(0);
                evalType = RefineIfThenElseExpression.evaluateBooleanExpression(comparisonNode, inEnv);
            }
            else
            {
                IXQEQueryNode leftExpr = childNodes[0];
                IXQEQueryNode rightExpr = child.getChild(0);
                evalType = RefineIfThenElseExpression.evaluateConditionClauseForCollapsing(leftExpr, rightExpr, inEnv);
            }

            // TRUE selects this branch and FALSE moves on to the next clause. Any other result
            // stops the loop, because a later branch cannot be chosen while an earlier condition
            // is undetermined.
            if (evalType == RefineIfThenElseExpression.EvaluationTypeEnum.TRUE)
            {
                exprTrue = child.getChild(1);
                break;
            }
            else if (evalType != RefineIfThenElseExpression.EvaluationTypeEnum.FALSE)
            {
                break;
            }
        }

        if (exprTrue != null)
        {
            collapseToExpr(exprTrue, inNode, inEnv, evalType);
            return;
        }

        // evalType is still FALSE here only when every evaluated clause was proved false; for
        // example, WHEN 1=2 THEN a ELSE b collapses to b. With no else, the node is left as it is.
        if (evalType == RefineIfThenElseExpression.EvaluationTypeEnum.FALSE && elseExpr != null)
        {
            collapseToExpr(elseExpr, inNode, inEnv, evalType);
            return;
        }

        // Stores true for a missing parameter value and false for any other undecided result;
        // either way the node is not visited again.
        inNode.setPropertyValue(PROP_CASE_COULD_BE_COLLAPSED,
                (evalType == RefineIfThenElseExpression.EvaluationTypeEnum.MISSING_PARAMETER_VALUE));
    }

    /**
     * The one expression is identical to the other expression.
     * 
     * @param exp1
     *            expression one
     * @param exp2
     *            expression two
     * @return <code>true</code> if both expression are identical, <code>false</code> otherwise.
     */
    public static boolean isEqual(IXQEQueryNode exp1, IXQEQueryNode exp2)
    {
        // consider the expression is not equal if two text constants have different length.
        if (exp1.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE
                && exp2.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE)
        {
            V5LiteralValue v1 = (V5LiteralValue) exp1;
            V5LiteralValue v2 = (V5LiteralValue) exp2;
            if (v1.getDataType().isTextType() && v2.getDataType().isTextType())
            {
                // Text literals whose SQL literal lengths differ are reported unequal without
                // calling isSameExpression; equal lengths fall through to the structural
                // comparison.
                if (((TextValue) v1.getValue()).getSQLLiteral().length() != ((TextValue) v2.getValue())
                        .getSQLLiteral().length())
                {
                    return false;
                }
            }
        }

        return exp1.isSameExpression(exp2, false);
    }

    /**
     * Replaces the case node with the chosen expression. A NULL-literal branch outside a
     * comparison first needs the case's data type: it is cast to that type unless the expression
     * is in an OLAP context. When the type is null or variant, the collapse is abandoned and the
     * node is recorded as uncollapsed.
     */
    protected void collapseToExpr(IXQEQueryNode expr, IXQEQueryNode inNode, PlanningEnvironment inEnv,
            RefineIfThenElseExpression.EvaluationTypeEnum evalType)
    {
        expr.setPropertyValue(PROP_COLLAPSED_CASE_EXPR, true);
        this.setQueryNotReusable(inNode);

        // A NULL under a comparison is exchanged without the type handling below.
        if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL && inNode.getParent().getType() != V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP)
        {
            IDataType retType = ((V5CaseExpression) inNode).getDataType();

            if (retType == null || retType.getCCLTypeCode() == DataTypeCode.CCLDTYPEVARIANT)
            {
                // Clears the collapse mark set above and records the case node the same way apply
                // does for an uncollapsed expression.
                expr.setPropertyValue(PROP_COLLAPSED_CASE_EXPR, false);
                inNode.setPropertyValue(PROP_CASE_COULD_BE_COLLAPSED,
                        (evalType == RefineIfThenElseExpression.EvaluationTypeEnum.MISSING_PARAMETER_VALUE));
                return;
            }

            // In an OLAP context the NULL literal is exchanged without a cast.
            if (!RQPUtilities.exprInOLAPContext(expr))
            {
                expr = RQPUtilities.buildCastNode(inEnv, expr, retType);
            }
        }

        inNode.exchange(expr, false);
    }

    /**
     * Marks the enclosing query set non-reusable after a collapse; a node outside any query set
     * leaves nothing to mark.
     */
    public static void setQueryNotReusable(IXQEQueryNode inNode)
    {
        V5QuerySet v5QuerySetNode = (V5QuerySet) (inNode.getAncestorOfType(V5NodeTypeEnum.QUERYSET));
        if (v5QuerySetNode != null)
        {
            v5QuerySetNode.setNonReusable(true);
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode inNode, PlanningEnvironment inEnv)
    {
        // has been processed as "could be collapsed" before
        if (inNode.getPropertyValue(PROP_CASE_COULD_BE_COLLAPSED) != null)
        {
            return false;
        }

        return true;
    }

}
