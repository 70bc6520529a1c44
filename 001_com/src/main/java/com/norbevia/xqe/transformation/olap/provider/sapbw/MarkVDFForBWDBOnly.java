/*
 * Flags an MDX query with applyBWDBOnlyTransformation set to TRUE when its value detail filter
 * qualifies for the SAP BW database-only rewrite; MoveVDFToEdgeForDatabaseOnlyQuery reads this
 * flag before moving the filter onto the edge. passesNodeCondition runs a chain of checks, each
 * rejecting with a trace message. The query must not use local processing or already be flagged,
 * and the filter must run after auto aggregation with reportDetails timing. It must be a list
 * report projecting a non-measure hierarchy, with a single filter and a first edge free of value
 * expressions and of overlapping or context-dependent groups. apply only sets the flag and leaves
 * the filter unchanged.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractDetailFilter;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * This transformation will be applied to indicate a VDF should be modified to BW specific MDX string.
 * Most other conditions will be checked within
 * <code>MoveVDFToEdgeForDatabaseOnlyQuery</code>
 * 
 */
public final class MarkVDFForBWDBOnly extends SAPBWTransformation {

    /**
     * Query property read by MoveVDFToEdgeForDatabaseOnlyQuery; null means not yet flagged, and
     * TRUE means the filter qualifies.
     */
    public static final String PROP_APPLYBWDBONLY = "applyBWDBOnlyTransformation";

    public MarkVDFForBWDBOnly () {
        mName = "Mard whether the Valude Detail Filter should be modified to BW specific MDX.";
        // Runs in pass 12 on value detail filter nodes.
        mPassNumbers = new int[] {12};
        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // The flag is set on the enclosing query, not on the filter, so one flag stands for the
        // whole query.
        mdxQuery.setPropertyValue(PROP_APPLYBWDBONLY, Boolean.TRUE);
 
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        if (!super.passesNodeCondition(node, environment)) {
            traceNodeCondition(false, "Not a BW query.", trace);
            return false;
        }

        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery.getUseLocalQueryProcessing()) {
            traceNodeCondition(false, "The query is against local engine.", trace);
            return false;
        }

        // Once the flag is set, every further filter node in the same query is rejected here.
        if (mdxQuery.getPropertyValue(MarkVDFForBWDBOnly.PROP_APPLYBWDBONLY) != null) {
            traceNodeCondition(false, "The transformation has already been applied.", trace);
            return false;
        }

        TNodeAbstractDetailFilter tNode = (TNodeAbstractDetailFilter)node;
        if (!tNode.getPostAutoAggregation()) {
            traceNodeCondition(false, "The Detail Filter timing is before auto aggregation.", trace);
            return false;
        }

        // Only the reportDetails timing qualifies; any other timing for this query rejects the
        // node.
        String timing = tNode.getPostAutoAggregationTiming(mdxQuery);
        if (!timing.equals("reportDetails")) {
            traceNodeCondition(false, "The Detail Filter post auto aggregation timing is not set" +
            		" to 'reportDetails'", trace);
            return false;
        }

        MDXEdge[] edges = mdxQuery.getEdges();
        boolean queryProjectsNonMeasureHierarchy = false;
        // The loop does not stop early; any one edge projecting at least one non-measure hierarchy
        // is enough to set the flag.
        for (int i = 0; i < edges.length; i++) {
            MDXHierInfo edgeHierInfo = edges[i].getHierarchyInfo();
            if (edgeHierInfo.getNumberOfNonMeasureHierarchiesProjected() != 0) {
                queryProjectsNonMeasureHierarchy = true;
            }
        }
        if (!queryProjectsNonMeasureHierarchy) {
            traceNodeCondition(false, "The edges of the MDXQuery do not project any" +
            		" non-Measure hierarchies.", trace);
            return false;
        }

        if (!mdxQuery.isListReport()) {
            traceNodeCondition(false, "Not a list report.", trace);
            return false;
        }

        int[] types = {OLAPNodeTypeEnum.TNODE_ABSTRACT_DETAIL_FILTER, OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER};
        // The search includes this filter itself, so a count of one is the filter alone, and any
        // second detail or summary filter rejects the query.
        if(mdxQuery.getDescendantsOfCategories(types, true, true, true, false, false).size() > 1) {
            traceNodeCondition(false, "There is other filter in the MDXQuery.", trace);
            return false;
        }

        // make sure the edge has no value expressions and the hierarchies
        // projected by its groups do not overlap
        IXQEQueryNode edge = mdxQuery.getFirstChildByType(OLAPNodeTypeEnum.MDX_EDGE);
        // Only the first edge's set is searched, and a null list is treated the same as an empty
        // one.
        List<IXQEQueryNode> mdxValues = edge.getChild(0).getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION, false);
        if ((mdxValues != null) && (mdxValues.size() != 0)) {
            traceNodeCondition(false, "The edge has value expression.", trace);
            return false;
        }

        IXQEQueryNode[] cogMDXGroups = edge.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, true);
        MDXHierInfo firstChildHierInfo = null, secondChildHierInfo = null;
        AbstractMDXSet firstChild = null, secondChild = null;
        for(int i = 0; i < cogMDXGroups.length; i++) {

            // Groups with a child count other than two are not examined.
            if(cogMDXGroups[i].getNumberChildren() == 2) {
                firstChild = (AbstractMDXSet)cogMDXGroups[i].getChild(0);
                secondChild = (AbstractMDXSet)cogMDXGroups[i].getChild(1);

                firstChildHierInfo = firstChild.getHierarchyInfo();
                secondChildHierInfo = secondChild.getHierarchyInfo();

                // A null hierarchy info on the first child skips the overlap test and the
                // context dependency test below.
                if (firstChildHierInfo != null && firstChildHierInfo.projectedHierarchiesOverlap(secondChildHierInfo)) {
                    traceNodeCondition(false, "The hierarch of the CogMdxGroup overlaps.", trace);
                    return false;
                }

                if (firstChildHierInfo == null) {
                    continue;
                }
                List<IHierarchy> hierarchies = firstChildHierInfo.getProjectedHierarchies();
                // Rejects the node as soon as the second child is context dependent on any
                // hierarchy the first child projects.
                for (IHierarchy hierarchy : hierarchies) {
                    if (secondChild.isContextDependent(hierarchy)) {
                        traceNodeCondition(false,
                                "The second child of CogMDXGroup is context dependent on the first child.", trace);
                        return false;
                    }
                }
            }
        }

        traceNodeCondition(true, "The transformation will be applied to the target node.", trace);
        return true;
    }
}
