package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation flags a target detail filter as requiring an
 * aggregation if that type of filter is used by a query. The flag is set as a property of the target node.
 * Once a query has been flagged during analysis as requiring aggregation at a certain level or levels
 * of the target filter, that aggregation will only need to be applied once. All instances of that
 * target detail filter in the query should be discarded after the aggregation is applied.
 */
public final class FlagApplyAggrForVDFToQuery extends Transformation
{
    public FlagApplyAggrForVDFToQuery()
    {
        mName = "Flag Apply Aggregation For Measure Detail Filter To Query.";
        mPassNumbers = new int[] { 18 };
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER };
    }

    /**
     * Stops at the first non-measure hierarchy that needs aggregation and sets TRUE; FALSE is set
     * only after every projected hierarchy has been checked.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        MDXQuery mdxQuery = (MDXQuery) node
                .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXLevelInfo queryProjLevelInfo = mdxQuery.getLevelInfo();

        for (IHierarchy hierarchy : queryProjLevelInfo.getHierarchyInfo()
                .getProjectedHierarchies())
        {
            // Ignore Measures since it is already a Value Detail Filter.
            if (hierarchy.getDimension().isMeasuresDimension())
            {
                continue;
            }

            // Each hierarchy is tested on its own, using a level info that holds just that
            // hierarchy's lowest projected level.
            ILevel virtualCubeLowestLevel = queryProjLevelInfo
                    .getLowestProjectedLevel(hierarchy);

            MDXLevelInfo virtualCubeLowestLevelInfo = new MDXLevelInfo();
            virtualCubeLowestLevelInfo
                    .addProjectedHierarchy(virtualCubeLowestLevel);

            if (DFSLAggrUtil
                    .isAggrRequiredForVDF(mdxQuery, virtualCubeLowestLevelInfo))
            {
                node.setPropertyValue("AggregationRequired", Boolean.TRUE);
                return;
            }
        }

        node.setPropertyValue("AggregationRequired", Boolean.FALSE);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // Once the flag is set, either value blocks this transformation from running again on the
        // node.
        if (node.getPropertyValue("AggregationRequired") != null)
        {
            traceNodeCondition(
                    false,
                    "The AggregationRequired property has already been set on "
                            + "the target detail filter node.",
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
