package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Removes a Detail Filter that duplicates another Detail Filter, if neither is pushed to the relational provider.
 */
public class DropDuplicateDetailFilter extends Transformation
{

    /**
     * Constructor.
     */
    public DropDuplicateDetailFilter()
    {
        // Pass 7 on detail filters (type 1010). Of two equivalent filters, the first one checked
        // is detached; the survivor no longer finds a duplicate.
        mName = "Drop Duplicate Detail Filter"; //$NON-NLS$

        mPassNumbers = new int[] { 7 };

        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_DETAILFILTER };
    }


    /**
     * Detaches the duplicate detail filter from the query.
     *
     * @param node  The the node object to apply this transformation to.
     * @param environment   reference to the Query Compiler environment.
     */
    @Override
    public void apply(IXQEQueryNode     node,
                      PlanningEnvironment environment)
    {
        node.detach();
    }


    /**
     * Remove the DetailFilter node if there is another DetailFilter node that is not pushed to the relational provider
     * and both have logically equivalent operands.
     *
     * @param node The IXQEQueryNode to which this transformation is applied to.
     * @param env  a reference to the planning environment.
     *
     * @return returns true if the target is not pushed to the relational provider and its operand matches another
     *         CogMDXDetailFilter that is not pushed to the relational provider, otherwise it returns false.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode        node,
                                       PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        CogMDXDetailFilter targetCogMDXDetailFilter = (CogMDXDetailFilter) node;

        // Filters pushed to the relational provider are excluded on both sides of the comparison.
        if(targetCogMDXDetailFilter.pushDetailFilterToRelationalProvider()) {
            traceQueryCondition(false,
                                "Detail filter pushed to the relational query, not applicable.",
                                trace);

            return false;
        }

        if (!targetCogMDXDetailFilter.validateChildCategories()) {
            // This reports a passing query condition but returns false.
            traceQueryCondition(true,
                             "The child categories of the target CogMDXDetailFilter node are invalid.",
                             trace);

            return false;
        }
    	MDXQuery mdxQuery =
           (MDXQuery) targetCogMDXDetailFilter.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        if(mdxQuery == null)
        {
        	targetCogMDXDetailFilter.throwInternalError("Internal Error.");
        }


        // Comparisons still waiting for the CogMDXIn coercion would compare differently once
        // converted, so duplicate detection waits for that coercion, on the target here and on
        // each candidate below.
        if (requiresCoercePropertyComparisonToCogMDXIn(targetCogMDXDetailFilter)) {
            traceNodeCondition(false,
                               COERCE_PROPERTY_COMPARISON_TO_COG_MDX_IN_NEEDS_TO_BE_APPLIED_FIRST, trace);
            return false;
        }

        // Iterate through all the CogMDXDetailFilter nodes in the querySpecification
        // to find one that has an operand expression that is logically equivalent to the target
        // CogMDXDetailFilter.
        IXQEQueryNode[] cogMDXDetailFilterNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER, false);
        for (int i= 0; i<cogMDXDetailFilterNodes.length; i++) {

            CogMDXDetailFilter cogMDXDetailFilter = (CogMDXDetailFilter)cogMDXDetailFilterNodes[i];
            // The target itself, pushed filters, and malformed filters are skipped, so getChild(0)
            // is only read from valid nodes.
            if(cogMDXDetailFilter.pushDetailFilterToRelationalProvider() ||
               cogMDXDetailFilter == targetCogMDXDetailFilter ||
               !cogMDXDetailFilter.validateChildCategories())
            {
                continue;
            }



            if (requiresCoercePropertyComparisonToCogMDXIn(cogMDXDetailFilter)) {
                traceNodeCondition(false,
                                   COERCE_PROPERTY_COMPARISON_TO_COG_MDX_IN_NEEDS_TO_BE_APPLIED_FIRST, trace);
                return false;
            }

            // Compare the operands of both detail filters for logical equivalence.
            if(((AbstractMDXBooleanExpression)targetCogMDXDetailFilter.getChild(0)).isLogicallyEquivalent((AbstractMDXBooleanExpression)cogMDXDetailFilter.getChild(0)))
            {
                traceNodeCondition(true, "The CogMDXDetailFilter node is a duplicate.", trace);
                return true;
            }
        }

        traceNodeCondition(false, "The CogMDXDetailFilter node is not a duplicate.", trace);
        return false;
    }

    /**
     * Checks whether any MDXComparisonOperator node within the targetCogMDXDetailFilter still has to be
     * coerced to its equivalent CogMDXIn expression.
     * @param targetCogMDXDetailFilter
     * @return true if the transformation needs to be applied first or not.
     */
    public static boolean requiresCoercePropertyComparisonToCogMDXIn(CogMDXDetailFilter targetCogMDXDetailFilter)
    {
        // Any single convertible comparison among the descendants is enough to return true.
        IXQEQueryNode[] mdxComparisonOperators = targetCogMDXDetailFilter.getDescendantsOfType(OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR, false);
        for (IXQEQueryNode mdxComparisonOperator : mdxComparisonOperators) {
            if (CoercePropertyComparisonToCogMDXIn.nodeCondition(mdxComparisonOperator, null)) {
                return true;
            }
        }
        return false;
    }

    public static final String COERCE_PROPERTY_COMPARISON_TO_COG_MDX_IN_NEEDS_TO_BE_APPLIED_FIRST = "CoercePropertyComparisonToCogMDXIn needs to be applied first.";
}
