package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXAnd;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * A transformation that decomposes the AND condition of the CogMDXDetailFilter
 * node into several CogMDXDetailFilter(s).
 *
 */
public class DecomposeANDDetailFilter extends Transformation
{
    /**
     * Constructor.
     */
    public DecomposeANDDetailFilter()
    {
        // Pass 7 on detail filter nodes (type 1010). It repeats until no AND is left at the top of
        // a filter, with each step splitting off one operand.
        mName = "Decompose AND Detail Filter"; //$NON-NLS$

        mPassNumbers = new int[] { 7 };

        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_DETAILFILTER };
    }

    /**
     * Decompose the  CogMDXDetailFilter into several CogMDXDetailFilter nodes,
     * decomposing the AND operation into its different components.
     *
     * @param node   The  node object to apply this transformation to.
     * @param environment reference to the Query Compiler environment.
     */
    @Override
    public void apply(IXQEQueryNode     node,
                      PlanningEnvironment environment)
    {
        // node is of type CogMDXDetailFilter and has a single child,
        // which is of type AND.
        // Create a new CogMDXDetailFilter node for the second AND operand.

        CogMDXDetailFilter cogMDXDetailFilter = (CogMDXDetailFilter) node;
        IXQENodeFactory    factory            = environment.getNodeFactory();

        // The new filter copies every setting of the original except its condition, so both halves
        // keep the same aggregation, master-detail and timing behaviour.
        CogMDXDetailFilter newCogMDXDetailFilterNode =
            (CogMDXDetailFilter) factory.createNode(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);

        // Give the new detail filter all of the properties of the original filter
        // besides the actual filters.
        boolean postAggregation = cogMDXDetailFilter.getPostAutoAggregation();
        boolean masterDetailFilter = cogMDXDetailFilter.isMasterDetailFilter();
        String masterDetailFilterDescription = cogMDXDetailFilter.getMasterDetailLinkDescription();
        newCogMDXDetailFilterNode.setPostAutoAggregation(postAggregation);
        newCogMDXDetailFilterNode.setMasterDetailFilter(masterDetailFilter);
        newCogMDXDetailFilterNode.setMasterDetailLinkDescription(masterDetailFilterDescription);
        newCogMDXDetailFilterNode.setOriginalExpression(cogMDXDetailFilter.getOriginalExpression());

        // The new filter is attached as a sibling under the enclosing MDXQuery. A detail filter
        // without an MDXQuery ancestor would fail here on null.
        MDXQuery mdQuerySpec = (MDXQuery) cogMDXDetailFilter.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        mdQuerySpec.addChild(newCogMDXDetailFilterNode);

        IXQEQueryNode andNode = cogMDXDetailFilter.getChild(0);

        // The second AND operand moves to the new filter. This must happen before extract(), which
        // then replaces the AND with its one remaining operand.
        newCogMDXDetailFilterNode.addChild(andNode.detachChild(1));

        //if the timing setting is defined, set it on the new filter
        String timing = (String)cogMDXDetailFilter.getPropertyValue("timing");
        if (timing != null) {
            newCogMDXDetailFilterNode.setPropertyValue("timing", timing);
        }

        // Replace the AND node by its remaining first operand.
        andNode.extract();
    }

    /**
     * Indicate if this transformation can be applied to the node.
     *
     * @param node       the node to which this transformation was applied to.
     * @param env        a reference to the PlanningEnvironment.
     *
     * @return  boolean indicating if this transformation can be applied.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode        node,
                                       PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        if (!node.validateChildCategories()) {
            traceNodeCondition(false,
                               "The child nodes of the CogMDXDetailFilter node are invalid.", trace);
            return false;
        }

        // Only a top-level MDXAnd (type 1110) is split.
        if (node.getChild(0).getType() != OLAPNodeTypeEnum.MDX_AND) {
            traceNodeCondition(false,
                               "The child of the CogMDXDetailFilter node is not an MDXAnd node.", trace);
            return false;
        }

        MDXAnd andNode = (MDXAnd)node.getChild(0);
        if (!andNode.validateChildCategories()) {
            traceNodeCondition(false,
                               "The child nodes of the MDXAnd node are invalid.", trace);
            return false;
        }

        // If all the sub-conditions are on value expressions, it shouldn't be
        // decomposed, it should remain as one expression.
        if (andNode.isConditionsOnValueExpressions()) {
            traceNodeCondition(false,
                               "The target node is an MDXAnd condition that is comprised " +
                               "entirely of sub-conditions on value expressions.  It does not need to " +
                               "be decomposed.",
                               trace);
            return false;
        }

        // If the detail filter is redundant because one whole side of the MDXAnd
        // is identical to the other, we should defer to the transformation which
        // collapses the MDXAnd.
        if (andNode.isOperandRepeated(andNode.getChild(0))) {
            traceNodeCondition(false,
                               "The ApplyIdempotentLaws transformation should be applied to the first MDXAnd operand.",
                               trace);

            return false;
        }

        if (andNode.isOperandRedundant(andNode.getChild(1))) {
            traceNodeCondition(false,
                               "The ApplyIdempotentLaws transformation should be applied to the second MDXAnd operand.",
                               trace);

            return false;
        }

        traceNodeCondition(true,
                           "The CogMDXDetailFilter condition can be decomposed.", trace);
        return true;
    }
}
