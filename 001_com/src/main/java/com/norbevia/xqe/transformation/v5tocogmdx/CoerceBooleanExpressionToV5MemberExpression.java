/*
 * Turns a boolean expression inside an MDX query into a member expression built around it, so its
 * result can be shown as a value. It runs in passes 4 and 8 on the node types in MTYPES, and it is
 * skipped for detail filters pushed to relational planning. Both the caption and the decision to
 * coerce come from CoerceValueExpressionToV5MemberExpression.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Coerces a boolean expression projected by a V5ValueSet into a member expression,
 * providing capability for the result of the boolean expression to be displayed.
 * 
 */
public class CoerceBooleanExpressionToV5MemberExpression
    extends AbstractV5ToCogMDXTransformation
{
    /**
     * Node types whose expressions yield a boolean result; the array is visible to subclasses.
     */
    protected static final int[] MTYPES = new int[]
    {
        V5ExpNodeTypeEnum.V5_EXP_ISEMPTY_FCN,
        V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP,
        V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP,
        V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP, 
        V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP, 
        V5ExpNodeTypeEnum.V5_EXP_IN_EXP,
        V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP,
        V5ExpNodeTypeEnum.V5_EXP_ISMISSING_EXP,
        V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP, 
        V5ExpNodeTypeEnum.V5_EXP_LIKE_EXP,
        V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP
    };

    public CoerceBooleanExpressionToV5MemberExpression()
    {
        mName = "Coerce boolean expression projected by a V5ValueSet to a MDXCalculatedMemberReference.";
        mPassNumbers = new int[]
        {
            4, 8
        };
        mTypes = MTYPES;
    }

    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aEnv)
    {
        String caption = CoerceValueExpressionToV5MemberExpression.getCaption(aNode);
        // The caption is passed as both name arguments, and the new member function is then marked
        // as a query calculation.
        V5MemberFunction etn = V5ToCogMDXUtilities.createV5MemberExpression(
            aNode, aEnv, caption, caption);
        etn.setIsQueryCalculation();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode,
        PlanningEnvironment aEnv)
    {
        XQETrace trace = aEnv.getTrace();
        // The builder is created only when tracing is on; otherwise null is passed and msg stays
        // null in the trace.
        StringBuilder errorMsg = null;
        // collect the reason only when tracing is enabled
        if (trace.getTraceLevel() != 0)
            errorMsg = new StringBuilder();
        boolean passed = CoerceValueExpressionToV5MemberExpression.willBeCoercedToMember(aNode, errorMsg);
        String msg = null;
        if (errorMsg != null)
            msg = errorMsg.toString();
        traceQueryCondition(passed, msg, trace);
        return passed;
    }
}
