package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.CogMDXMemberSummaryFilter;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyMemberSummaryFilterToSet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * Applies a summary filter to a set. The set referenced by the filter's CogMDXIn is copied,
 * correlated to the levels of the target set when possible, and intersected with the target set.
 */
public final class ApplyMemberSummaryFilter extends Transformation
{
    /**
     * Runs in pass 17 on apply-filter nodes of type 1175.
     */
    public ApplyMemberSummaryFilter()
    {
        super();
        mName = "Apply Member Summary Filter To Set.";
        mPassNumbers = new int[] { 17 };
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_APPLY_MEMBER_SUMMARY_FILTER_TO_SET };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();

        TNodeApplyMemberSummaryFilterToSet tNode = (TNodeApplyMemberSummaryFilterToSet) node;
        Integer summaryFilterId = tNode.getSummaryFilterId();
        CogMDXSummaryFilter cogMDXSummaryFilter =
            (CogMDXSummaryFilter) nodeFactory.getNodeIndex().getNodeByID(summaryFilterId);
        CogMDXIn cogMDXIn = (CogMDXIn) cogMDXSummaryFilter.getChild(0);
        // The filter's set is deep-copied so that correlating and intersecting it leave the
        // filter's own tree unchanged.
        AbstractMDXSet dfSet = (AbstractMDXSet) nodeFactory.deepCopyNode((AbstractMDXSet) cogMDXIn.getChild(1));
        AbstractMDXSet targetSet = (AbstractMDXSet) node.getChild(0);
        MDXHierInfo dfHierarchyInfo = dfSet.getHierarchyInfo();
        MDXLevelInfo targetLevelInfo = targetSet.getLevelInfo();

        if (!dfHierarchyInfo.compareProjectedHierarchies(targetLevelInfo.getHierarchyInfo()))
        {
            // The hierarchies of the filter set do not match those of the target set,
            // so the filter is removed instead of applied.
            node.detachChildrenExceptFirst();
            // In both paths every child except the first is detached and the node is then
            // extracted, leaving the target set where the node was.
            node.extract();
            return;
        }

        // Check if the dataFilter set needs to be correlated.  Only
        // correlate the set if the correlateds in the summary
        // filter contains all the non-measure hierarchies in the dataFilter set.
        boolean correlateSet = true;
        // Only member summary filters (type 1174) with correlated hierarchies can turn correlation
        // off; any other filter always correlates.
        if (cogMDXSummaryFilter.getType() == OLAPNodeTypeEnum.COGMDX_MEMBER_SUMMARYFILTER)
        {
            CogMDXMemberSummaryFilter cogMDXMemberSummaryFilter = (CogMDXMemberSummaryFilter) cogMDXSummaryFilter;
            if (cogMDXMemberSummaryFilter.getCorrelatedHierarchies() != null)
            {
                for (IHierarchy hierarchy: dfHierarchyInfo.getProjectedHierarchies())
                {
                    // Measures hierarchies are ignored in the correlation check.
                    if (!hierarchy.getDimension().isMeasuresDimension() && !cogMDXMemberSummaryFilter.doCorrelate(hierarchy))
                    {
                        correlateSet = false;
                        break;
                    }
                }
            }
        }
        if (correlateSet)
        {
            dfSet = MDXBuilder.correlateSetToLevels(nodeFactory, dfSet, targetLevelInfo);
        }
        MDXIntersect mdxIntersect = (MDXIntersect) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_INTERSECT);
        // The intersect is built with setAll(true), placed above the target set, and receives the
        // filter copy as its second operand.
        mdxIntersect.setAll(true);
        targetSet.insertParent(mdxIntersect);
        mdxIntersect.addChild(dfSet);
        node.detachChildrenExceptFirst();
        node.extract();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        XQETrace trace = environment.getTrace();

        node.throwOnInvalidChildCategories();

        TNodeApplyMemberSummaryFilterToSet tNode = (TNodeApplyMemberSummaryFilterToSet) node;
        Integer summaryFilterId = tNode.getSummaryFilterId();
        CogMDXSummaryFilter cogMDXSummaryFilter =
            (CogMDXSummaryFilter) nodeFactory.getNodeIndex().getNodeByID(summaryFilterId);

        // Has the scope from cogMDXSummaryFilter been populated? If not we can't continue yet.
        if (cogMDXSummaryFilter.getScopedDataItemNames().isEmpty())
        {
            traceNodeCondition(
                false,
                "The CogMDXSummaryFilter for the target "
                + "TNodeApplyMemberSummaryFilterToSet doesn't have a scope.",
                trace);
            return false;
        }

        // The summary filter must be located under the same MDXQuery as the target node.
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // A filter outside this query is treated as an internal error, not a reason to wait.
        if (!cogMDXSummaryFilter.isAncestor(mdxQuery))
        {
            node.throwInternalError("Internal Error.");
        }

        CogMDXGroup parentCogMDXGroup = (CogMDXGroup) node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        // The node must be a projected descendant of an enclosing group; otherwise it is an
        // internal error.
        if (parentCogMDXGroup == null ||
            !((AbstractMDXNode) node).isDescendantOfNodeInSubtree(parentCogMDXGroup, 0) ||
            !parentCogMDXGroup.isProjectedDescendant((AbstractMDXNode) node))
        {
            node.throwInternalError("");
        }

        // All summary filters of the MDXQuery must have been distributed first.
        IXQEQueryNode[] cogMDXSummaryFilterNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER, false);
        for (int i = 0; i < cogMDXSummaryFilterNodes.length; i++)
        {
            // Compares by reference with Boolean.TRUE, so a property that is missing or any other
            // value keeps this node waiting.
            if (cogMDXSummaryFilterNodes[i].getPropertyValue("SummaryFilterDistributed") != Boolean.TRUE)
            {
                traceNodeCondition(
                    false,
                    "The MDXQuery still contains CogMDXSummaryFilter nodes that have "
                    + "not yet been distributed to the MDXQuery.",
                    trace);
                return false;
            }
        }

        // This transformation can be applied to the target node.
        traceNodeCondition(true, "The transformation can be applied to the target node.", trace);
        return true;
    }
}
