package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyMDFOnSingleHierarchyToSet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;

/**
 * Transformation, pass 18, on TNodeApplyMDFOnSingleHierarchyToSet nodes:
 * intersects the target set with the filtering set of the next member detail
 * filter on the same hierarchy. See the trace messages for the conditions.
 */
public final class ApplyMDFOnSingleHierarchyToSet extends Transformation
{

    public ApplyMDFOnSingleHierarchyToSet()
    {
        // Initialize the type and the pass
        mName = "Apply Member Detail Filter With Positive Condition On Single Hierarchy To Set."; //$NON-NLS-1$
        mPassNumbers = new int[] { 18 };
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        // Fetch the next detail filter
        Integer filterId = ((TNodeApplyMDFOnSingleHierarchyToSet) node).getDetailFilterIds().remove(0);
        IXQEQueryNode detailFilter = factory.getNodeIndex().getNodeByID(filterId);
        // Get the target set and the level info of the target set
        AbstractMDXSet targetSet = (AbstractMDXSet) node.getChild(0);
        MDXLevelInfo targetSetLevelInfo = targetSet.getLevelInfo();
        // Get the filter condition
        CogMDXIn cogMDXIn = (CogMDXIn) detailFilter.getChild(0);
        // Copy the filtering set of the detail filter
        AbstractMDXSet dfSet = (AbstractMDXSet) factory.deepCopyNode((AbstractMDXSet) cogMDXIn.getChild(1));
        // Correlate the copy to the levels of the target set
        dfSet = MDXBuilder.correlateSetToLevels(factory, dfSet, targetSetLevelInfo);
        // Make a intersect node
        MDXIntersect mdxIntersect = (MDXIntersect) factory.createNode(OLAPNodeTypeEnum.MDX_INTERSECT);
        // setAll(true) asks the intersection to keep all members, presumably including duplicates.
        mdxIntersect.setAll(true);
        // Inserting the intersect as the target's parent keeps the target at the same tree
        // position, as child 0 of the intersect, with the filtering set as child 1.
        targetSet.insertParent(mdxIntersect);
        mdxIntersect.addChild(dfSet);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Get the factory and the trace
        XQENodeFactory factory = environment.getNodeFactory();
        XQETrace trace = environment.getTrace();
        // Check that the node has detail filter ids left to act on
        List<Integer> detailFilterIds = ((TNodeApplyMDFOnSingleHierarchyToSet) node).getDetailFilterIds();
        if (detailFilterIds.size() == 0)
        {
            traceNodeCondition(false, "The TNodeApplyMDFOnSingleHierarchyToSet node has no remaining detail filter ids.", trace); //$NON-NLS-1$
            return false;
        }
        // Get the next detail filter
        IXQEQueryNode tNodeMemberDetailFilter = factory.getNodeIndex().getNodeByID(detailFilterIds.get(0));
        // Get the query node
        IXQEQueryNode mdxQuery = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // The detail filter must exist within the query
        if (null == tNodeMemberDetailFilter || !tNodeMemberDetailFilter.isAncestor(mdxQuery))
        {
            node.throwInternalError("Internal Error."); //$NON-NLS-1$
        }
        // The target must be a set
        IXQEQueryNode targetSet = node.getChild(0);
        if (false == targetSet.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        {
            traceNodeCondition(false, "The target node is not an AbstractMDXSet instance.", trace); //$NON-NLS-1$
            return false;
        }
        IXQEQueryNode memberDetailFilter = tNodeMemberDetailFilter.getChild(0);
        // The detail filter must be a CogMDXIn expression with valid operands
        if (memberDetailFilter.getType() != OLAPNodeTypeEnum.COGMDX_IN || false == ((CogMDXIn) memberDetailFilter).validateChildCategories())
        {
            traceNodeCondition(false, "The next detail filter is not a CogMDXIn node, " //$NON-NLS-1$
                + "or it is but has invalid operands.", trace); //$NON-NLS-1$
            return false;
        }
        // The target set must project a single hierarchy, the one that the
        // detail filter filters
        MDXHierInfo targetSetHierInfo = ((AbstractMDXSet) targetSet).getHierarchyInfo();
        MDXHierInfo detailFilterHierInfo = ((AbstractMDXSet) memberDetailFilter.getChild(0)).getHierarchyInfo();
        // Exactly one projected hierarchy is required, and it must match the filter's left
        // operand, so the intersection never filters on another hierarchy.
        if (targetSetHierInfo.getNumProjectedHierarchies() != 1 || false == targetSetHierInfo.compareProjectedHierarchies(detailFilterHierInfo))
        {
            traceNodeCondition(false, "Either the target set does not project a single hierarchy, " //$NON-NLS-1$
                + "or the next detail filter does not filter the hierarchy projected by the target set.", //$NON-NLS-1$
                trace);
            return false;
        }
        // All ORd member detail filters on different hierarchies must have
        // been distributed
        IXQEQueryNode[] tNodeORdMDFsOnDiffHiers = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS, false);
        for (int i = 0; i < tNodeORdMDFsOnDiffHiers.length; i++)
        {
            if (tNodeORdMDFsOnDiffHiers[i].getPropertyValue("DistributeORdMDFsOnDiffHiersToPreMDXFilteringSetsApplied") != Boolean.TRUE) //$NON-NLS-1$
            {
                traceNodeCondition(false, "The query contains TNodeApplyORdMDFsOnDiffHiersToSet nodes " //$NON-NLS-1$
                    + "that have not yet been distributed to all parts of the query.", //$NON-NLS-1$
                    trace);
                return false;
            }
        }
        // All VDFs must have been distributed
        IXQEQueryNode[] tNodeVDFs = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER, false);
        for (int i = 0; i < tNodeVDFs.length; i++)
        {
            if (tNodeVDFs[i].getPropertyValue("DistributeVDFToPreMDXFilteringSets") != Boolean.TRUE) //$NON-NLS-1$
            {
                traceNodeCondition(false, "The query contains TNodeValueDetailFilter nodes " //$NON-NLS-1$
                    + "that have not yet been distributed to all parts of the query.", //$NON-NLS-1$
                    trace);
                return false;
            }
        }
        // Slicers on unprojected hierarchies must be resolved first
        IXQEQueryNode[] slicers = mdxQuery.getDescendantsOfTypes(new int[] { OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY, OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY }, true);
        if (slicers.length > 0)
        {
            traceNodeCondition(false, "The query contains slicers on unprojected hierarchies that must be resolved.", trace); //$NON-NLS-1$
            return false;
        }
        // OK, process this filter
        traceNodeCondition(true, "The next detail filter is applicable.", trace); //$NON-NLS-1$
        return true;
    }
}
