package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Remove useless post auto aggregate OR filters.
 * 
 * <p>
 * Removes a post auto aggregate detail filter made of ORed CogMDXIn conditions that are
 * correlated on several hierarchies, when no group path of the edge projecting all those
 * hierarchies covers them. A warning is added to the response messages.
 * 
 * Post Conditions: 
 *      - The detail filter has been removed from its parent.
 */
public final class RemoveUselessPostAAOrFilters extends Transformation
{

    /**
     * Generic message decipting that the transformatin does not need to be applied to a
     * target node.
     */
    private static final String THE_TRANSFORMATION_DOES_NOT_NEED_TO_BE_APPLIED = "The transformation does not need to be applied.";

    public RemoveUselessPostAAOrFilters()
    {
        super();
        mName = "Removes useless post auto aggregate OR filters.";
        mPassNumbers = new int[] { 7 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_OR };
    }

    /**
     * Removes the enclosing detail filter and reports a warning.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {

        // get the detail filter node
        CogMDXDetailFilter detailFilterNode = (CogMDXDetailFilter) node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
        // Severity 1 is used for the warning that reports the removed filter together with its
        // original expression.
        int severity = 1;
        env.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(severity, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, XQEMessageKeys.WRN_PAAORDetailFilterProjNonFactNotInSingleEdgePath, detailFilterNode.getOriginalExpression()));
        // The whole detail filter is detached, not only the OR node, so every ORed condition is
        // dropped together.
        detailFilterNode.detach();
    }

    /**
     * Verify if the transformation can be applied to the specified query node tree.
     * 
     * @param node
     * @param env
     * @return
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        // is top node an MDXQuery node ?
        MDXQuery queryNode = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // not applied to list reports or relational crosstabs
        if (queryNode.isListReport())
        {
            traceNodeCondition(false, "The query is for a list report.", trace);
            return false;
        }
        if (queryNode.isRelationaCrosstab())
        {
            traceNodeCondition(false, "The query is for a relational crosstab.", trace);
            return false;
        }

        // check if this is a post auto-aggregate detail filter condition with at least
        // 2 IN conditions ORed
        // together
        MDXOr orNode = (MDXOr) node;
        if (orNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER) == null)
        {
            traceNodeCondition(false, "The target node is not a child of a CogMDXDetailFilter node.", trace);
            return false;
        }

        CogMDXDetailFilter detailFilter = (CogMDXDetailFilter) orNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);

        if (!detailFilter.getPostAutoAggregation())
        {
            traceNodeCondition(false, "The target node is not within a post auto aggregate CogMDXDetailFilter node.", trace);
            return false;
        }

        IXQEQueryNode[] childA = orNode.getChildrenOfCategory(OLAPNodeTypeEnum.COGMDX_IN);

        // With fewer than two CogMDXIn operands the OR cannot be correlated on several hierarchies
        // through its own children.
        if (childA.length < 2)
        {
            traceNodeCondition(false, THE_TRANSFORMATION_DOES_NOT_NEED_TO_BE_APPLIED, trace);
            return false;
        }

        List<IXQEQueryNode> orCogMDXInList = new ArrayList<IXQEQueryNode>();
        orCogMDXInList.addAll(Arrays.asList(childA));

        IXQEQueryNode parent = orNode.getParent();

        // The path up to the detail filter may pass only through further OR nodes, and each of
        // them must contribute at least one CogMDXIn; any other node type, or an OR without one,
        // keeps the filter.
        while (parent.getType() != OLAPNodeTypeEnum.COGMDX_DETAILFILTER)
        {
            if (parent.getType() != OLAPNodeTypeEnum.MDX_OR)
            {
                traceNodeCondition(false, THE_TRANSFORMATION_DOES_NOT_NEED_TO_BE_APPLIED, trace);
                return false;
            }

            childA = parent.getChildrenOfCategory(OLAPNodeTypeEnum.COGMDX_IN);

            if (childA.length == 0)
            {
                traceNodeCondition(false, THE_TRANSFORMATION_DOES_NOT_NEED_TO_BE_APPLIED, trace);
                return false;
            }
            else
            {
                // Only the first CogMDXIn of each enclosing OR is collected.
                orCogMDXInList.add(childA[0]);
            }
            parent = parent.getParent();
        }

        List<IHierarchy> corrHiers = null;

        // verify the correlated hierarchies of all ORed CogMDXIn nodes are known
        for (IXQEQueryNode child : orCogMDXInList)
        {
            CogMDXIn cogMDXInNode = (CogMDXIn) child;

            if (cogMDXInNode.getCorrelatedHierarchies() != null)
            {

                // for each child keep the correlated hierarchies
                if (!cogMDXInNode.getCorrelatedHierarchies().isEmpty())
                {
                    if (corrHiers == null)
                    {
                        corrHiers = new ArrayList<IHierarchy>();
                    }

                    // Each hierarchy is added only once, so corrHiers holds distinct hierarchies.
                    for (IHierarchy hier : cogMDXInNode.getCorrelatedHierarchies())
                    {
                        if (!corrHiers.contains(hier))
                        {
                            corrHiers.add(hier);
                        }
                    }
                }

            }
            else
            {
                traceNodeCondition(false, "IsHierarchyDetailFilterCorrelationRequired has not been applied yet.", trace);
                return false;
            }
        }

        // the detail filter must be correlated to more than one hierarchy
        if (corrHiers == null || corrHiers.size() == 1)
        {

            traceNodeCondition(false, THE_TRANSFORMATION_DOES_NOT_NEED_TO_BE_APPLIED, trace);
            return false;

        }

        // check if there is an edge where all the corrHier are projected.
        IXQEQueryNode[] edgeA = queryNode.getChildrenOfType(OLAPNodeTypeEnum.MDX_EDGE);
        boolean found = false;
        for (IXQEQueryNode queryChildNode : edgeA)
        {
            MDXEdge mdxEdge = (MDXEdge) queryChildNode;
            MDXHierInfo hierInfo = mdxEdge.getHierarchyInfo();

            // current edge has no corrHiers ? move on to next edge.
            if (!hierInfo.getProjectedHierarchies().containsAll(corrHiers))
            {
                continue;
            }

            found = true;

            // find out each hierarchy projected in each non-normalizaton MDXGroup
            List<IXQEQueryNode> mdxGroupNodeA = mdxEdge.getDescendantsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP, false);

            for (IXQEQueryNode mdxGroupNode : mdxGroupNodeA)
            {
                int hierCount = 0;

                if (((CogMDXGroup) mdxGroupNode).getNumberChildren() > 1)
                {
                    continue;
                }
                IHierarchy firstSetHier = ((CogMDXGroup) mdxGroupNode).getFirstSetHierarchy();
                // check if it is a normalization group
                if (!((CogMDXGroup) mdxGroupNode).isNormalizationGroup())
                {
                    if (corrHiers.contains(firstSetHier))
                    {
                        ++hierCount;
                    }
                }

                // look at the enclosing MDXGroup ancestors.
                IXQEQueryNode parentMdxGroupNode = mdxGroupNode.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);

                while (parentMdxGroupNode != null)
                {
                    // get the hier set of the mdx group.
                    if (((CogMDXGroup) parentMdxGroupNode).isNormalizationGroup())
                    {
                        // A normalization group is ignored
                        parentMdxGroupNode = parentMdxGroupNode.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                        continue;
                    }

                    firstSetHier = ((CogMDXGroup) parentMdxGroupNode).getFirstSetHierarchy();

                    if (corrHiers.contains(firstSetHier))
                    {
                        ++hierCount;
                    }

                    parentMdxGroupNode = parentMdxGroupNode.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                }

                // all correlated hierarchies are grouped along this path, keep the filter
                if (hierCount == corrHiers.size())
                {
                    traceNodeCondition(false, THE_TRANSFORMATION_DOES_NOT_NEED_TO_BE_APPLIED, trace);
                    return false;
                }
            }

            // only the first edge projecting all the corrHiers is examined.
            break;
        }

        // If no edge projects every correlated hierarchy, the filter is kept as well.
        if (found == false)
        {
            traceNodeCondition(false, THE_TRANSFORMATION_DOES_NOT_NEED_TO_BE_APPLIED, trace);
            return false;
        }

        traceNodeCondition(true, "The transformation needs to be applied.", trace);
        return true;
    }
}
