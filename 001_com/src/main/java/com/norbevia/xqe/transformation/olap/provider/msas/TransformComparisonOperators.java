/*
 * Marks CONTAINS, STARTSWITH and ENDSWITH comparison operators for the listed providers to be
 * written in MDX syntax 1 during pass 46. passesNodeCondition admits only those three operator
 * types, and only while their syntax is still 0. apply then sets the syntax to 1.
 */
package com.norbevia.xqe.transformation.olap.provider.msas;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * Transforms certain comparison operators into an alternate MDX syntax.
 */
public final class TransformComparisonOperators extends ProviderTransformation
{
    /**
     * A broader provider list than the renaming transformations, adding XI and RO.
     */
    static final String[] PROVIDER_TYPES =
        { "YK", "M8", "M12", "M14", "M16",
        "M17", "M19", "XO", "MAZ", "X8",
        "XI", "RO", "X5" };

    public TransformComparisonOperators()
    {
        super(PROVIDER_TYPES);
        mName = "Transform comparison operators for MSAS";
        mPassNumbers = new int[] { 46 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR };
    }

    public void apply(final IXQEQueryNode targetNode, PlanningEnvironment environment)
    {
        MDXComparisonOperator fn = (MDXComparisonOperator) targetNode;
        // Setting syntax 1 also makes the node fail the syntax-0 check in passesNodeCondition, so
        // a later visit does not apply it again.
        fn.setMDXSyntax(1);
    }

    public boolean passesNodeCondition(final IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        if (!super.passesNodeCondition(node, environment))
            return false;

        MDXComparisonOperator compNode = (MDXComparisonOperator) node;
        int fnType = compNode.getOperatorType();

        // Any other operator type is rejected before its syntax is read.
        if (fnType != MDXComparisonOperator.COMP_OP_CONTAINS && fnType != MDXComparisonOperator.COMP_OP_STARTSWITH && fnType != MDXComparisonOperator.COMP_OP_ENDSWITH)
        {
            traceNodeCondition(false, "This comparison operator does not need to be transformed.", trace);
            return false;
        }
        
        // syntax 0 means the operator has not been transformed yet
        if(compNode.getMDXSyntax() != 0)
        {
            traceNodeCondition(false, "This comparison operator has already been transformed.", trace);
            return false;
        }

        traceNodeCondition(true, "This comparison operator function must be transformed.", trace);
        return true;
    }
}
