/*
 * Replaces a master-detail parameter member inside a detail filter with the member bound to it,
 * during pass 2. passesNodeCondition accepts a parameter only if it is flagged master-detail, sits
 * under a CogMDXDetailFilter, has a replacement member, and its hierarchy is referenced by some
 * query edge or by another detail filter. apply then swaps the parameter node for that member and
 * asks the request environment to replan the query.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXParameterMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

public class ReplaceMasterDetailParameterWithParameterValue extends Transformation

{

    public ReplaceMasterDetailParameterWithParameterValue()
    {
        super();
        mName = "";
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        // The query is fetched while the parameter is still in the tree, ahead of the exchange.
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXParameterMember param = (MDXParameterMember) node;
        // The replacement member is non-null here because passesNodeCondition rejects parameters
        // without one.
        param.exchange(param.getReplacementMDXMember());
        // Registers the query's ref query property with the request environment so that the query
        // is planned again after the change.
        env.getRequestEnvironment().addQueryRequiresReplan(mdxQuery.getRefQueryProperty());
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {

        XQETrace trace = env.getTrace();
        MDXParameterMember param = (MDXParameterMember) node;
        if (!param.isMasterDetailParameter())
        {
            traceNodeCondition(false, "parameter is not a master-detail paramter", trace);
            return false;
        }

        CogMDXDetailFilter parentDetailFilter = (CogMDXDetailFilter) param.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
        if (parentDetailFilter == null)
        {
            // only parameters inside a detail filter are replaced
            traceNodeCondition(false, "parameter is not part of a detail filter", trace);
            return false;
        }

        // This check is what lets apply call exchange without testing the replacement member
        // itself.
        if (param.getReplacementMDXMember() == null)
        {
            traceNodeCondition(false, "parameter does not have a bound member attached.", trace);
            return false;
        }

        MDXQuery query = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXEdge[] edges = query.getEdges();
        IHierarchy paramHier = param.getHierarchy();
        // Edges are checked first, and the first edge referencing the parameter's hierarchy
        // accepts the node without scanning the filters.
        for (MDXEdge edge : edges)
        {
            Set<IHierarchy> refHiers = edge.getReferencedHierarchies();
            if (refHiers.contains(paramHier))
            {
                traceNodeCondition(true, "The hierarchy of the parameter is referenced elsewhere in the query.", trace);
                return true;
            }
        }

        // if not in the edge make sure it can't magically appear via a filter either...
        IXQEQueryNode[] filters = query.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER, false);

        for (IXQEQueryNode filter : filters)
        {
            // The parameter's own filter is skipped, so only references from outside it count.
            if (filter == parentDetailFilter)
                continue;

            Set<IHierarchy> refHiers = ((CogMDXDetailFilter) filter).getReferencedHierarchies();
            if (refHiers.contains(paramHier))
            {
                // referenced by another filter, so the parameter is replaced
                traceNodeCondition(true, "The hierarchy of the parameter is referenced in another detail filter.", trace);
                return true;
            }
        }

        // At this point, we've searched the current query and found the filter is
        // the only place referencing this particular hierarchy
        //
        traceNodeCondition(false, "The hierarchy of the parameter is not referenced outside of the detail filter.", trace);
        // When nothing outside the owning filter references the hierarchy, the parameter is left
        // in place.
        return false;
    }
}
