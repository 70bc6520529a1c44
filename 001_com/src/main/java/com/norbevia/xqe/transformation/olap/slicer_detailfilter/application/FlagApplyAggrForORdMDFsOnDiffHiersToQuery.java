package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation flags a target detail filters of multi hierarchy level type as requiring an
 * aggregation if that type of filter is used by a query. The flag is set as a property of the target node.
 * Once a query has been flagged during analysis as requiring aggregation at a certain level or levels
 * of the target filter, that aggregation will only need to be applied once. All instances of that
 * target detail filter in the query should be discarded after the aggregation is applied.
 */
public final class FlagApplyAggrForORdMDFsOnDiffHiersToQuery extends
        Transformation
{
    public FlagApplyAggrForORdMDFsOnDiffHiersToQuery()
    {
        mName = "Flag Apply Aggregation For ORd Member Detail Filters On Different Hiearchies To Query";
        mPassNumbers = new int[] { 18 };
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS };
    }

    /**
     * Sets AggregationRequired to TRUE or FALSE, never leaves it null, so passesNodeCondition
     * rejects this node on every later visit.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        MDXQuery mdxQuery = (MDXQuery) node
                .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        List<MDXLevelInfo> filteredSetsLevelInfo = new ArrayList<MDXLevelInfo>();
        // Child 0 is taken as the OR condition; a different child type fails here with a
        // ClassCastException.
        MDXOr dfORCondition = (MDXOr) node.getChild(0);
        IXQEQueryNode[] cogMDXInNodes = dfORCondition
                .getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_IN,
                        /* walkSubQueries = */false);
        for (IXQEQueryNode cogMDXIn : cogMDXInNodes)
        {
            // A malformed membership node aborts planning rather than feeding a wrong level into
            // the aggregation check.
            if (!cogMDXIn.validateChildCategories())
            {
                throw new XQERuntimeException();
            }
            // Child 1 of each membership node is the filtered set; its level info is gathered for
            // the check below.
            AbstractMDXSet filterSet = (AbstractMDXSet) cogMDXIn.getChild(1);
            filteredSetsLevelInfo.add(filterSet.getLevelInfo());
        }

        // With no membership nodes under the OR, an empty array is passed and the result depends
        // entirely on DFSLAggrUtil.
        if (DFSLAggrUtil.isAggrRequiredForORdMDFsOnDiffHiers(mdxQuery,
                filteredSetsLevelInfo
                        .toArray(new MDXLevelInfo[filteredSetsLevelInfo.size()])))
        {
            node.setPropertyValue("AggregationRequired", Boolean.TRUE);
        }
        else
        {
            node.setPropertyValue("AggregationRequired", Boolean.FALSE);
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        if (node.getPropertyValue("AggregationRequired") != null)
        {
            traceNodeCondition(
                    false,
                    "The AggregationRequired property has already been set on "
                            + "the target detail filter node.",
                    trace);
            return false;
        }

        IXQEQueryNode mdxQuery = node
                .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Every edge-filtering node must be finished first, because the aggregation check reads
        // the query's levels as they stand after that filtering.
        boolean allProcessed = DFSLAggrUtil
                .isAllDFEdgeFiltertingApplied(mdxQuery);
        if (!allProcessed)
        {
            traceNodeCondition(
                    false,
                    "There are still TNodeApplyMDFOnSingleHierarchyToSet,"
                            + " TNodeApplyVDFToSet, or TNodeApplyORdMDFsOnDiffHiersToSet nodes in the query"
                            + " that must be processed before this transformation can be applied.",
                    trace);
            return false;
        }

        if (!node.validateChildCategories())
        {
            traceNodeCondition(
                    false,
                    "The child categories of the target"
                            + "TNodeORdMDFsOnDiffHiers node are invalid.",
                    trace);
            return false;
        }

        traceNodeCondition(
                true,
                "The AggregationRequired property has not yet been set on "
                        + "the target detail filter node.", trace);
        return true;
    }
}
