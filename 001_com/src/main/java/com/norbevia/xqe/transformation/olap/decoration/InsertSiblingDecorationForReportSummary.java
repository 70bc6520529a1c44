package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPSiblingHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.CogMDXReportSummaryExpr;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * <pre>
 *  to transform the following example:
 *      ReportSummary (originalDetails,summary)
 *          summary->Axes -> summary1
 *          originalDetails -> Project
 *                              level x from hierCity
 *
 *  into:
 *
 *      Sibling
 *          summary->Axes -> summary1
 *          Project
 *              level x from hierCity
 * </pre>
 * Insert a sibling decoration to be able to wrap the header/footer expressions/decorations
 * around the projected decoration related to the nested expression.
 *
 */
public final class InsertSiblingDecorationForReportSummary extends Transformation {
    /**
     * Constructor.
     */
    public InsertSiblingDecorationForReportSummary() {
        mName = "Insert a sibling decoration for each header/footer part of the query.";

        // Runs in pass 11, before the pass 30 decoration initializers, on report summary nodes
        // (1080).
        mPassNumbers = new int[] { 11 };

        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY };
    }

    /**
     * Apply the transformation.
     *
     * @param node
     *            node on which the transformation will be applied.
     *
     * @param env
     *            current planning environment.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        CogMDXReportSummary reportSummary = (CogMDXReportSummary)node;

        AbstractMDXSet detailExpr = (AbstractMDXSet) reportSummary.getDetailExpr();
        OLAPEdgeDecoration detailDeco = detailExpr.getOLAPHierarchyDecorationProperty();

        // Without a decoration of its own, take the decoration of the first child.
        if (detailDeco == null && detailExpr.getType() == OLAPNodeTypeEnum.TNODE_SORT) {
            // For a type 1117 detail expression without its own decoration, the decoration of
            // child 0 is used; other types with a null decoration would fail below.
            detailDeco = ((AbstractMDXNode) detailExpr.getChild(0)).getOLAPHierarchyDecorationProperty();
        }

        // Select all header/footer of the query...
        List<IXQEQueryNode> allHeadersFooters = node.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR, false);

        OLAPSiblingHierarchyDecoration siblingDeco = null;

        // Make sure there is a sibling list.. since if the level is already at the grain,
        // the decoration would be a hierarchy decoration.
        if (detailDeco.getParent().getType() != LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE) {
            IXQENodeFactory nodeFactory = env.getNodeFactory();
            siblingDeco = (OLAPSiblingHierarchyDecoration) nodeFactory.createNode(LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE);

            // Insert the sibling decoration above the MDX query specification node.
            IXQEQueryNode mdxQuery = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            mdxQuery.insertParent(siblingDeco);

            // Grouped decorations are the children of a sibling, which is also what
            // passesQueryCondition checks to avoid processing twice.
            detailDeco.extract();
            detailDeco.setIsGroupedDecoration(true);
            siblingDeco.addChild(detailDeco);
        }else{
            siblingDeco = (OLAPSiblingHierarchyDecoration)detailDeco.getParent();
        }

        // Since the summary can be at any position, verify its position
        // compared with the details.
        int nodePos = node.getParent().getPositionOfChild(node);
        int detailPos = node.getParent().getPositionOfChild(detailExpr);

        int decoDetailPos = siblingDeco.getPositionOfChild(detailDeco);

        // Keeps the query order: a summary after the details goes right after the detail
        // decoration, otherwise right before it. Example: detail decoration at 2, summary after
        // details gives 3.
        if(nodePos > detailPos)
            nodePos = decoDetailPos + 1;
        else
            nodePos = decoDetailPos;

        for(int idx = 0; idx < allHeadersFooters.size(); idx++) {
            CogMDXReportSummaryExpr oneHeaderFooter = (CogMDXReportSummaryExpr) allHeadersFooters.get(idx);
            OLAPEdgeDecoration decoCurrentNode = oneHeaderFooter.getOLAPHierarchyDecorationProperty();

            // Update the position of the node in the sibling decoration.
            decoCurrentNode.extract();
            decoCurrentNode.setIsGroupedDecoration(true);
            siblingDeco.addChild(decoCurrentNode, nodePos);
            // Each header or footer takes the next slot, so their relative order is kept.
            nodePos++;
        }
    }

    /**
     * Check some condition related to the current node.
     *
     * @param node
     *            node on which we will check the condition
     *
     * @param env
     *            current planning environment.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        CogMDXReportSummary reportSummary = (CogMDXReportSummary) node;

        // A ragged/unbalanced compensation node does not get an extra sibling.
        if (reportSummary.getUnbalancedRaggedOriginalGroup() != null) {
            traceQueryCondition(false, "This is a R/U compensation node.", trace);
            return false;
        }

        List<IXQEQueryNode> allHeadersFooters = node.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR, false);
        // Assumes at least one 1028 descendant; an empty list throws here.
        AbstractMDXNode firstHederFooter = (AbstractMDXNode) allHeadersFooters.get(0);

        OLAPEdgeDecoration hierDeco = firstHederFooter.getOLAPHierarchyDecorationProperty();
        // Only the first header or footer is checked; a grouped decoration means this summary was
        // already wrapped in a sibling.
        if (hierDeco == null || hierDeco.getIsGroupedDecoration()) {
            traceQueryCondition(false, "The decoration for this node is already processed.", trace);
            return false;
        }

        traceQueryCondition(true, "The decoration for this header/footer still not defined as sibling decoration of the projected details.", trace);
        return true;
    }

    /**
     * Check some conditions related to the node and the cube level.
     *
     * @param node
     *            node on which we will check the condition
     *
     * @param env
     *            current planning environment.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        boolean status = false;

        CogMDXReportSummary reportSummary = (CogMDXReportSummary) node;

        // Don't place siblings on xtabs.
        MDXQuery mdQuerySpec = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Only list reports get sibling decorations; with no query ancestor found the check
        // passes.
        if (mdQuerySpec != null && !mdQuerySpec.isListReport()) {
            traceNodeCondition(false, "The no sibling decoration for xtab.", trace);
            return false;
        }

        IXQEQueryNode detailExpr = reportSummary.getDetailExpr();

        // The detail expression must be a MDX set expression.
        if (detailExpr != null && detailExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
            status = true;
            traceNodeCondition(status, "The detail expression is a MDX set expression.", trace);
        }

        if (status == false)
            traceNodeCondition(status, "The detail expression is not a MDX set expression.", trace);

        return status;
    }
}
