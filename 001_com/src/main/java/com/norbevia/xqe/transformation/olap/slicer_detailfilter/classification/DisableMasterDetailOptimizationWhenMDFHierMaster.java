/*
 * Decides, in planning pass 8, whether to undo a master-detail optimization because of a member or
 * mixed detail filter inside the combined query. passesQueryCondition accepts a filter only if its
 * nearest master-detail window ancestor is the combined window. passesNodeCondition checks that
 * the filter is post-auto-aggregation and reaches below the highest level that the master edge
 * projects on some hierarchy. apply then looks up the detail and master windows by ID through the
 * node index, extracts them, and detaches the dataset that holds the combined query.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.classification;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeIndex;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractDetailFilter;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;
import java.util.Set;

/**
 * Finds post auto-aggregation detail filters in the combined query of a master-detail query that reference
 * hierarchies projected on the master edge. If the lowest level referenced by the filter on that hierarchy is lower
 * than the highest level projected on the master edge, the Master-Detail optimization is disabled.
 */
public final class DisableMasterDetailOptimizationWhenMDFHierMaster extends Transformation {

    public DisableMasterDetailOptimizationWhenMDFHierMaster() {
        mName = "Disable master-detail optimization when a member detail filter would cause inconsistent re-aggregation.";
        // Runs only in pass 8, on the four TNode filter types listed below.
        mPassNumbers = new int[] { 8 };

        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY, OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS, OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // The code assumes that the window ancestor checked by passesQueryCondition is present,
        // and uses it as the combined window.
        IXQEQueryNode mdw = node.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW);

        V5MasterDetailWindow mdwCombined = (V5MasterDetailWindow) mdw;

        // Get and extract the detail query.
        XQENodeIndex nodeIndex = environment.getNodeIndex();
        // The detail and master windows are found by the IDs stored on the combined window, not by
        // tree position.
        IXQEQueryNode mdwDetail = (V5MasterDetailWindow) nodeIndex.getNodeByID(mdwCombined.getMasterDetailWindowNodeIDDetail());
        mdwDetail.extract();

        // Get and extract the master query.
        IXQEQueryNode mdwMaster = (V5MasterDetailWindow) nodeIndex.getNodeByID(mdwCombined.getMasterDetailWindowNodeIDMaster());
        // A master window is optional; only when it is found is it extracted before the combined
        // dataset is detached.
        if (mdwMaster != null) {
            mdwMaster.extract();
        }

        // Detach the combined query node.

        mdwCombined.getAncestorOfType(RSAPINodeTypeEnum.DATASET).detach();
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();

        boolean status = false;

        IXQEQueryNode mdw = node.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW);
        status = (mdw != null);

        if (!status) {
            traceQueryCondition(status, "The detail filter node is not in a n optimized query.", trace);
            return status;
        }

        // A window is the combined one when the combined ID it stores equals its own node ID.
        status = ((V5MasterDetailWindow) mdw).getMasterDetailWindowNodeIDCombined() == mdw.getId().intValue();

        if (status) {
            traceQueryCondition(status, "The detail filter node is in the combined query.", trace);
        } else {
            traceQueryCondition(status, "The detail filter node is not in the combined query.", trace);
        }

        return status;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        boolean status = false;

        XQETrace trace = environment.getTrace();
        TNodeAbstractDetailFilter tNode = (TNodeAbstractDetailFilter) node;
        // Only filters applied after auto-aggregation are considered; any other filter fails right
        // away.
        status = tNode.getPostAutoAggregation();
        if (!status) {
            traceNodeCondition(status, "The filter is not post AutoAggregation.", trace);
            return status;
        }

        MDXQuery mdxQuery = (MDXQuery) tNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // The last edge is taken as the master edge; with three edges this is index 2.
        MDXEdge mdxEdge = mdxQuery.getEdges()[mdxQuery.getNumberOfEdges() - 1];

        MDXLevelInfo levelInfoMaster = mdxEdge.getLevelInfo();
        // Calculation levels and no-member levels are removed, so they never count as the highest
        // projected level.
        levelInfoMaster.removeCalculationLevels();
        levelInfoMaster.removeNoMemberLevels();

        MDXHierInfo hierarchyInfoMaster = levelInfoMaster.getHierarchyInfo();

        List<IHierarchy> projectedHierarchiesMaster = hierarchyInfoMaster.getProjectedHierarchies();

        AbstractMDXNode filterExpression = (AbstractMDXNode) tNode.getChild(0);

        Set<IHierarchy> referencedHiers = filterExpression.getReferencedHierarchies();

        for (IHierarchy referencedHier : referencedHiers) {
            if (projectedHierarchiesMaster.contains(referencedHier)) {
                ILevel lowestReferencedLevelInFilter = filterExpression.getLowestReferencedLevel(referencedHier);
                ILevel highestProjectedLevelInMaster = levelInfoMaster.getHighestProjectedLevel(referencedHier);
                // Suppose the master projects a hierarchy from level index 1 and the filter
                // references level index 2 of it; then 2 > 1 and the optimization is disabled. The
                // first such hierarchy decides.
                if (lowestReferencedLevelInFilter.getIndex() > highestProjectedLevelInMaster.getIndex()) {
                    traceNodeCondition(true, "The optimization should be disabled.", trace);
                    return true;
                }

            }

        }

        // No referenced hierarchy is projected on the master edge at a level below the filter's
        // reach, so the optimization is kept.
        return false;
    }

}
