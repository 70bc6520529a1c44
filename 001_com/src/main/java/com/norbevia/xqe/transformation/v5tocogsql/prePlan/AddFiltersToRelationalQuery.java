/*
 * Copies the detail filters held by a query's CubeWrapper into the V5Query under the query's
 * V5PrePlan, so the relational preplanning query is filtered the same way as the cube. The
 * transformation fires on MDX_FROM_CUBE nodes. passesNodeCondition checks for a DMR query, a
 * V5PrePlan sibling, a CubeWrapper cube and at least one filter, which lets apply cast and
 * dereference without further tests. For each filter, apply builds a V5DetailFilter from a deep
 * copy of the filter's expression. It then swaps every multipart identifier that carries DMR level
 * metadata for a bound model identifier over that metadata.
 */
package com.norbevia.xqe.transformation.v5tocogsql.prePlan;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5PrePlan;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * DMR only
 */
public class AddFiltersToRelationalQuery extends Transformation
{
    /**
     * Registers under the given pass numbers and only for MDX_FROM_CUBE nodes, whose parent is
     * expected to be the MDXQuery.
     */
    public AddFiltersToRelationalQuery(int[] passNumbers)
    {
        mName                   = "AddFiltersToRelationalQuery";
        mPassNumbers            = passNumbers;
        mTypes                  = new int[] { OLAPNodeTypeEnum.MDX_FROM_CUBE };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        final IXQENodeFactory nodeFactory = environment.getNodeFactory();
        final MDXQuery query = (MDXQuery) node.getParent();
        // Assumes passesNodeCondition already confirmed this child exists; a null here would fail
        // on the next line.
        final V5PrePlan qrdQuery = (V5PrePlan) query.getFirstChildByType(V5NodeTypeEnum.V5PREPLAN);
        // new v5filter and attach it to the existing v5preplan
        final V5Query v5Query = (V5Query) qrdQuery.getChild(0);
        final MDXFromCube from = (MDXFromCube) node;
        final CubeWrapper cubeWrapper = (CubeWrapper)from.getCube();
        List<CogMDXDetailFilter> dfs = cubeWrapper.getDetailFilters();
        // One V5DetailFilter is added per wrapper filter; with two wrapper filters the V5Query
        // gains two separate detail filters.
        for(IXQEQueryNode df : dfs) {
            CogMDXDetailFilter filter = (CogMDXDetailFilter)df;
            String filterExpression = getFilterUniqueName(filter);

            V5DetailFilter detailFilter = ( V5DetailFilter ) nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
            v5Query.addChild(detailFilter);

            detailFilter.setOriginalExpression(filterExpression);
            // Only the filter's first child, its expression, is copied, so the exchanges below
            // change the copy and leave the wrapper's filter as it was.
            detailFilter.addChild( nodeFactory.deepCopyNode(filter.getChild(0)));

            // Scans the copied expression; identifiers without the dmrLevelMetadata property stay
            // as multipart identifiers.
            IXQEQueryNode[] mpis = detailFilter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
            for (IXQEQueryNode mpi : mpis)
            {
                V5MultiPartIdentifier multiPartIdentifier = (V5MultiPartIdentifier) mpi;
                IMetadata metadata = (IMetadata) multiPartIdentifier.getPropertyValue("dmrLevelMetadata");
                if (null != metadata)
                {
                    V5BoundModelIdentifier boundMultiPartIdentifier = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
                    boundMultiPartIdentifier.setMetadata(metadata);
                    // Replaces the identifier in place in the copied tree, so the filter now
                    // refers directly to the resolved metadata.
                    multiPartIdentifier.exchange(boundMultiPartIdentifier);
                }
            }
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment) {
        final XQETrace trace = environment.getTrace();

        final MDXQuery query = (MDXQuery) node.getParent();

        // Each check traces its reason and rejects the node, guarding a cast or lookup that apply
        // performs unchecked.
        if (!query.isDMR())
        {
            traceNodeCondition(false, "Not a DMR query.", trace);
            return false;
        }

        final V5PrePlan qrdQuery = (V5PrePlan) query.getFirstChildByType(V5NodeTypeEnum.V5PREPLAN);
        if (null == qrdQuery)
        {
            traceNodeCondition(false, "No prePlan query.", trace);
            return false;
        }
        final MDXFromCube from = (MDXFromCube) node;
        if(!(from.getCube() instanceof CubeWrapper)){
            traceNodeCondition(false, "No CubeWrapper.", trace);
            return false;
        }
        final CubeWrapper cubeWrapper = (CubeWrapper)from.getCube();
        List<CogMDXDetailFilter> dfs = cubeWrapper.getDetailFilters();
        if(dfs == null || dfs.size() == 0){
            traceNodeCondition(false, "No filters to process.", trace);
            return false;
        }

        traceNodeCondition(true, "Add the cubeWrapper filters to the prePlan query.", trace);
        return true;
    }

    /**
     * Returns the filter's originalExpression property, or the fixed label
     * "DetailFilterFromWrapper" when it has none, so every generated V5DetailFilter gets a
     * non-null original expression.
     */
    String getFilterUniqueName(IXQEQueryNode node) {
        String filterExpression = (String)node.getPropertyValue("originalExpression");
        if(filterExpression == null) {
            final String name = "DetailFilterFromWrapper";
            return name;
        } else {
            return filterExpression;
        }
    }

}
