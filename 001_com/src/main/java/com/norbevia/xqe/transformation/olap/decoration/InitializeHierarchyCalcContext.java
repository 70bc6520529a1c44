/*
 * Fills in the decoration context of projected calculated member references whose hierarchy
 * decoration still has an edge ordinal of -1. passesNodeCondition selects such nodes, and apply
 * hands them to a static initializer that sets the edge ordinal, tuple ordinal, projected level
 * and non-empty flag on the existing decoration. For a compute-cell-ordinal decoration, or a
 * normalization decoration that matches strictly by name, it also registers the member explicitly
 * and records the tuple ordinal of the member's original hierarchy.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyCalculationDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyNormalizationDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.ArrayList;
import java.util.List;

/**
 * Transformation that is responsible for initializing the hierarchy decoration of projected
 * MDXCalculatedMemberReference nodes whose decoration context has not been initialized yet.
 */
public class InitializeHierarchyCalcContext extends Transformation
{
    /**
     * Initializes the transformation.
     */
    public InitializeHierarchyCalcContext()
    {
        this.mName = "Initialize the decoration for the projected V5 Query Calculation / MDX Calculated Member.";
        this.mPassNumbers = new int[] { 30 };
        // Runs in pass 30 for MDX_CALC_MEMBER_REFERENCE nodes.
        this.mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
    }

    /**
     * Initialize the decoration node of the MDXCalculatedMemberReference node.
     * 
     * @param node
     *            node to initialize
     * @param queryPlan
     *            the QTE worker / query planner
     */
    public void apply(final IXQEQueryNode node, final PlanningEnvironment queryPlan)
    {
        MDXCalculatedMemberReference cmRef = (MDXCalculatedMemberReference)node;
        initializeHierarchyCalcContext(cmRef);
    }

    /**
     * Expects cmRef to lie under both an MDXQuery and an MDXEdge and to already hold a hierarchy
     * decoration, as passesNodeCondition ensures.
     */
    public static void initializeHierarchyCalcContext(final MDXCalculatedMemberReference cmRef)
    {
        IHierarchy hierarchy = cmRef.getHierarchy();
        List<ILevel> projectedLevels = new ArrayList<ILevel>();
        // Only the first level (index 0) of the member's hierarchy is recorded as the projected
        // level.
        projectedLevels.add(hierarchy.getLevel(0));

        MDXQuery mdQuerySpec = (MDXQuery)cmRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXEdge mdEdge = (MDXEdge)cmRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        int edgeOrdinal = mdQuerySpec.getEdgeOrdinal(mdEdge);
        // An edge ordinal of -1 means the query does not list this edge, so planning stops with an
        // unsupported-query exception.
        if (edgeOrdinal == -1)
        {
            // the edge of the calculated member is not part of the query
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
        }

        MDXHierInfo edgeHierInfo = mdEdge.getHierarchyInfo();
        // The tuple ordinal is the position of the member's hierarchy among the hierarchies
        // projected on the edge.
        int tupleOrdinal = edgeHierInfo.getProjectedHierarchyIndex(hierarchy);

        // Null when the reference carries no originalHierarchy property; then no original tuple
        // ordinal is recorded.
        IHierarchy orgHierchy = (IHierarchy)cmRef.getPropertyValue("originalHierarchy"); //$NON-NLS-1$

        OLAPHierarchyDecoration decoNode;

        decoNode = cmRef.getOLAPHierarchyDecorationProperty();
        int hnType = LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE;

        // Setting the edge ordinal makes passesNodeCondition reject this node afterwards, so each
        // decoration is initialized once.
        decoNode.setEdgeOrdinal(edgeOrdinal);
        decoNode.setTupleOrdinal(tupleOrdinal);
        decoNode.addLevelsProperty(projectedLevels);
        decoNode.setNonEmptyProperty(mdEdge.getMDXNonEmptyProperty());

        // && binds tighter than ||, so the test reads: compute-cell-ordinal, or (normalization
        // type and strict match by name). Short-circuiting ensures the normalization cast runs
        // only when the type matches.
        if (decoNode.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL ||
            decoNode.getType() == hnType &&
            ((OLAPHierarchyNormalizationDecoration)decoNode).isStrictMatchByName())
        {
            decoNode.addExplicitMember(cmRef);

            if (orgHierchy != null)
            {
                // tupleOrdinal is reused for the original hierarchy. Example: if the edge projects
                // [H0, H1] and the original hierarchy is H0, the original tuple ordinal is 0 even
                // when the member's own hierarchy gives 1.
                tupleOrdinal = edgeHierInfo.getProjectedHierarchyIndex(orgHierchy);
                ((OLAPHierarchyCalculationDecoration)decoNode).setOriginalTupleOrdinal(tupleOrdinal);
            }
        }
    }

    /**
     * Test to see if the transformation passes its node condition.
     * 
     * @param node
     *            the node to test
     * @param queryPlan
     *            the QTE environment
     * @return true if the OLAPHierarchyDecoration node needs to be initialized
     */
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment queryPlan)
    {
        XQETrace trace = queryPlan.getTrace();

        MDXEdge edge = (MDXEdge)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        if (edge == null || !edge.isProjectedDescendant((AbstractMDXNode)node))
        {
            traceNodeCondition(false, "The node is not projected on an edge.", trace);
            return false;
        }

        OLAPHierarchyDecoration decoNode = ((MDXCalculatedMemberReference)node).getOLAPHierarchyDecorationProperty();
        if (decoNode == null)
        {
            traceNodeCondition(false, "The node does not have a hierarchy decoration defined.", trace);
            return false;
        }

        // already assigned and initialized complete context
        if (decoNode.getEdgeOrdinalProperty() != -1)
        {
            traceNodeCondition(false, "The node context is initialized.", trace);
            return false;
        }

        traceNodeCondition(true, "The related decoration need to be updated.", trace);
        return true;
    }
}
