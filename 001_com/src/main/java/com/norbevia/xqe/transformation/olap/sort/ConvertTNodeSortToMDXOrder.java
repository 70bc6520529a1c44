package com.norbevia.xqe.transformation.olap.sort;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.MDXOrder;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeBuildTagTuple;
import com.norbevia.xqe.ast.olap.TNodeSort;
import com.norbevia.xqe.ast.olap.TNodeSortItem;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * A transformation that converts TNodeSort into MDXOrder.
 * </p>
 */
public final class ConvertTNodeSortToMDXOrder extends Transformation
{
    /**
     * Create a new ConvertTNodeSortToMDXOrder transformation.
     */
    public ConvertTNodeSortToMDXOrder()
    {
        mName = "Convert TNodeSort to MDXOrder.";
        mPassNumbers = new int []
        { 19 };
        mTypes = new int []
        { OLAPNodeTypeEnum.TNODE_SORT };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planEnv)
    {
        IXQENodeFactory nf = planEnv.getNodeFactory();
        MDXQuery query = (MDXQuery) node
                .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // The group id recorded on the sort names the group whose nested chain defines the
        // hierarchies of the projection built below.
        Integer groupId = ((TNodeSort) node).getGroupId();
        CogMDXGroup group = (CogMDXGroup) (nf.getNodeIndex().getNodeByID(groupId));
        AbstractMDXSet orderExpr = (AbstractMDXSet) node.getChild(0);

        AbstractMDXSet measureOrderExpr = null;

        // A group or nest as second child holds the measure set moved out of the sort details.
        if (node.getChild(1).getType() == OLAPNodeTypeEnum.COGMDX_GROUP || node.getChild(1).getType() == OLAPNodeTypeEnum.COGMDX_NEST)
        {
            // Detaching here keeps the measure set out of the order expression; it is re-attached
            // later beside the sorted set by the projection step.
            measureOrderExpr = (AbstractMDXSet) node.detachChild(1);
        }

        // Generate order expressions from sort items
        IXQEQueryNode[] sortItemNodes = node
                .getChildrenOfTypeOrdered(OLAPNodeTypeEnum.TNODE_SORTITEM);
        // Each sort item wraps the order set in a new MDXOrder, so the last item becomes the
        // outermost order and the first item ends up innermost.
        for (int i = 0; i < sortItemNodes.length; i++)
        {
        	createOrderExpression(orderExpr, (TNodeSortItem) sortItemNodes[i],planEnv);
        }
        // In this context detail grouping set is OK. Use the projection only.
        List<IXQEQueryNode> mdxGroupList = orderExpr.getDescendantsOfTypeOrdered(
        		OLAPNodeTypeEnum.COGMDX_GROUP, true);
        // Only groups inside the order expression are switched to project details; the moved
        // measure set was detached before this walk.
        for (Iterator<IXQEQueryNode> it = mdxGroupList.iterator(); it.hasNext();)
        {
            CogMDXGroup g = (CogMDXGroup) it.next();
            g.setProjectDetailsOnly();
        }
        // Generate the full projection expression. The projection expression
        // will align the order by set with the order by set hieararchies projected
        createSortProjectionExpression((AbstractMDXSet) node.getChild(0), measureOrderExpr, group, query, planEnv);
        // Finally remove the sort items and the sort node.
        CogMDXReportSummary.updateRefSummary(node, node.getChild(0));
        for (int i = 0; i < sortItemNodes.length; i++)
        {
            node.detachChild(sortItemNodes[i]);
        }
        // Extract runs last, after the sort items are detached, so only the rewritten set is
        // lifted into the sort node's place.
        node.extract();
    }

    /**
     * Creates an order expression for a particular sort item.
     *
     * @param orderExpr
     *                   The orderby MDXSet to impose sorting upon.
     * @param sortItem
     *                   The sort item from the schedule sort node.
     * @param planEnv
     *                   Current planning environment.
     */
    private void createOrderExpression(AbstractMDXSet orderExpr,
    		TNodeSortItem sortItem, PlanningEnvironment planEnv)
    {
        IXQENodeFactory nf = planEnv.getNodeFactory();
        // The sort expression is detached from the item, so the item is left empty and can be
        // discarded afterwards.
        AbstractMDXNode sortExpr = (AbstractMDXNode) sortItem.detachChild(0);
        boolean descending = !sortItem.isOrderAscending();
        String nullOrdering = (String) sortItem.getPropertyValue("nullsPlacement");
        /*
         * Determine the likely order level for this expression, e.g. based on
         * its type and metadata property.
         */
        MDXLevelInfo exprLevelInfo = sortExpr.getLevelInfo();
        AbstractMDXNode orderByExpr = null;
        // Check for measure expression. For measures, we'll order on expression alone.
        if (exprLevelInfo.getHierarchyInfo().getNumProjectedHierarchies() == 0)
        {
            orderByExpr = MDXBuilder.coerceToValueExpression(sortExpr, nf);
        }
        else
        {
            // Only the first projected hierarchy of the expression is used.
            IHierarchy sortHier = exprLevelInfo.getHierarchyInfo()
                    .getProjectedHierarchy(0);
            if (!sortHier.getDimension().isMeasuresDimension())
            {
                /*
                 * Don't do anything if the orderby set doesn't project the
                 * sort hierarchy.
                 */
                MDXLevelInfo orderLevelInfo = orderExpr.getLevelInfo();
                if (!orderLevelInfo.getHierarchyInfo().projectsHierarchy(
                        sortHier))
                {
                    // Returning leaves this sort item without an MDXOrder; the item is still
                    // removed by apply, so that sort silently has no effect.
                    return;
                }
                ILevel sortLevel = null;
                // Create the final order expression, a property of the current member.
                orderByExpr = (CogMDXProperties) nf
                        .createNode(OLAPNodeTypeEnum.COGMDX_PROPERTIES);
                BaseProperty orderProperty = null;
                // Check for the case <Expr> Simple expression
                if (sortExpr.getType() != OLAPNodeTypeEnum.COGMDX_PROPERTIES)
                {
                    // Without an explicit property the member caption is used, so a plain member
                    // expression sorts by caption.
                    orderProperty = (BaseProperty) nf
                            .createNode(OLAPNodeTypeEnum.MDX_BASE_PROPERTY);
                    orderProperty.bind(RoleTypeEnum.MEMBER_CAPTION, null, null);
                    /*
                     * Set sort level to expression level (potential candidate
                     * for performance optimization)
                     */
                    sortLevel = exprLevelInfo.getLowestProjectedLevel(sortHier);
                }
                else
                {
                    // Check for the case <PropExpr, CurrentTuple> complex
                    // expression
                    orderProperty = (BaseProperty) sortExpr.detachChild(0);
                    // Set sort level to expression level (potential candidate for performance optimization).
                    IQueryItem orderItem = orderProperty.getPropertyMetadata();
                    if (orderItem != null)
                    {
                        sortLevel = orderItem.getLevel();
                    }
                    else if( sortItem.getMetadata() instanceof ILevel)
                    {
                        sortLevel = (ILevel) sortItem.getMetadata();
                    }
                }
                // When the sort level equals the order set's lowest level, the current member
                // already sits at that level, so no level is passed to the current member
                // expression.
                if (sortLevel != null
                        && sortLevel.compareTo(orderExpr.getLevelInfo()
                                .getLowestProjectedLevel(sortHier)) == 0)
                {
                    sortLevel = null;
                }
                orderByExpr.addChild(orderProperty);
                orderByExpr.addChild(MDXBuilder.buildMDXCurrentMemberExpr(nf,
                        sortHier, sortLevel));
            }
            else
            {
                // Measures hierarchy.
                orderByExpr = MDXBuilder.coerceToValueExpression(sortExpr, nf);
            }
        }
        // Create the order.
        MDXOrder order = (MDXOrder) nf.createNode(OLAPNodeTypeEnum.MDX_ORDER);
        orderExpr.insertParent(order);
        if (descending)
        {
            // Property 3 is used for descending and 1 for ascending.
            order.setOrderingProperty(3);
        }
        else
        {
            order.setOrderingProperty(1);
        }
        // Null placement is copied only when the sort item sets it; otherwise the order keeps its
        // default.
        if (nullOrdering != null)
        {
            order.setPropertyValue("nullsPlacement", nullOrdering);
        }

        // Added last, after insertParent, so the order's first child is the set and the second is
        // the sort key.
        order.addChild(orderByExpr);
    }

    /**
     * This function generates a generate over the set formulted from the intricacies
     * of the sort expression.
     *
     * @param orderExpr
     * 		The orderby MDXSet to impose sorting upon.
     * @param measureOrder
     *      The existing measure projection expression.
     * @param group
     *      The current group which defines the structure/hierarchies in the sorting set.
     * @param query
     *      The mdx query
     * @param planEnv
     *      Current planning environment.
     */
    private void createSortProjectionExpression(AbstractMDXSet orderExpr,
    		AbstractMDXSet measureOrder, CogMDXGroup group, MDXQuery query,
    		PlanningEnvironment planEnv)
    {
        IXQENodeFactory nf = planEnv.getNodeFactory();
        ICube cube = query.getReferencedCube();
        IHierarchy measHier = cube.getMeasuresHierarchy();
        // Determine altenate hierarchy information.
        MDXHierInfo sortHierInfo = orderExpr.getHierarchyInfo();
        // One tuple position per projected hierarchy of the sorted set; tupleIdx tracks the
        // position reached while walking down the groups.
        int tupleLength = sortHierInfo.getNumProjectedHierarchies() ;
        int tupleIdx = 0;
        MDXSet topSet = (MDXSet) nf.createNode(OLAPNodeTypeEnum.MDX_SET);
        // crossjoinInner always points at the deepest set still open for children, so each step
        // appends below the previous crossjoin.
        MDXSet crossjoinInner = topSet;
        boolean useCrossjoin = true;
        MDXLevelInfo priorLevelInfo = null;
        // Walk down the chain of nested groups.
        while( group != null)
        {
            // Get the hierarchy and level projected by this group.
            MDXLevelInfo currLevelInfo = ((AbstractMDXSet) group.getChild(0)).getLevelInfo();
            IHierarchy currHier = currLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
            // The first group has no prior hierarchy, so it only records its level info.
            if( priorLevelInfo != null)
            {
                // Determine whether a new crossjoin level should be introduced.
                IHierarchy priorHier = priorLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
                // A group that projects the current member of the same hierarchy ends the nesting:
                // a single tuple stands for the rest instead of another crossjoin.
                if( group.getGenerateProjCurrentMember() && currHier.equals( priorHier))
                {
                    // The group projects the current member on the prior hierarchy, stop the crossjoin production.
                    ILevel lowestLevel = priorLevelInfo.getProjectedLevel(priorHier,0);
                    MDXTuple tuple = (MDXTuple) nf.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
                    tuple.addChild( MDXBuilder.buildMDXCurrentMemberExpr(nf, priorHier, lowestLevel));
                    CogMDXGroup topGroup = (CogMDXGroup) group.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
                    // Positions after the current one get filler members so the tuple has as many
                    // members as the sorted set has hierarchies.
                    for( int idx = tupleIdx+1; idx < tupleLength; idx++)
                    {
                        IHierarchy childHier = sortHierInfo.getProjectedHierarchy(idx);
                        tuple.addChild( MDXBuilder.buildMDXFillerExpr(nf,childHier, query));
                    }
                    if( measureOrder != null)
                    {
                        // With a measure set, one extra filler on the measures hierarchy keeps the
                        // tuple aligned with the crossjoined measure set.
                        tuple.addChild( MDXBuilder.buildMDXFillerExpr(nf,measHier, query));
                        MDXSet tupleSet = (MDXSet) nf.createNode(OLAPNodeTypeEnum.MDX_SET);
                        crossjoinInner.addChild(tupleSet);
                        tupleSet.addChild(tuple);
                        tupleSet.setHierarchyNomalization(true);
                        // Flagging the wrapping set keeps later optimization from flattening it
                        // into its parent set.
                        tupleSet.setDoNotOptimizeMDXSetWithinMDXSet(true);
                    }
                    else
                    {
                        // No measure order set. Append the singleton tuple to the
                        // inner projection set.
                        crossjoinInner.addChild(tuple);
                    }
                    // Mark that a generate is needed.
                    useCrossjoin = false;
                }
                else
                {
                    // Further crossjoin node to accomodate all levels of detail.
                    MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) nf.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
                    crossjoinInner.addChild(mdxCrossjoin);
                    // Prepare the first operand. It will be the currentmember
                    // on the prior hierarchy.
                    mdxCrossjoin.addChild(MDXBuilder.buildMDXSetExpr(nf,
                            MDXBuilder.buildMDXCurrentMemberExpr(nf, priorHier, null)));
                    crossjoinInner = (MDXSet) nf.createNode(OLAPNodeTypeEnum.MDX_SET);
                    mdxCrossjoin.addChild(crossjoinInner);
                    // Each new crossjoin consumes one hierarchy position of the sorted set.
                    tupleIdx++;
                }
            }
            priorLevelInfo = currLevelInfo;
            // Tag types are compared by reference, so only the same interned string literals
            // match.
            if (group.getTagType() == "firstTuple" || group.getTagType() == "eachTuple")
            {
                TNodeBuildTagTuple buildTagTuple = (TNodeBuildTagTuple) nf.createNode(OLAPNodeTypeEnum.TNODE_BUILD_TAG_TUPLE);
                buildTagTuple.setTagType(group.getTagType());
                buildTagTuple.setCogMDXGroup(group);
                // The tag tuple covers the hierarchies from the current position onwards, plus
                // measures when a measure set exists.
                for (int i = tupleIdx; i < sortHierInfo.getNumProjectedHierarchies(); ++i)
                {
                    buildTagTuple.addHierarchy(sortHierInfo.getProjectedHierarchy(i));
                }
                if ( measureOrder != null ) buildTagTuple.addHierarchy(measHier);
                crossjoinInner.addChild(buildTagTuple);
                useCrossjoin = false;
            }

            // Search for the nested group.
            if( group.getNumberChildren() > 1)
            {
                AbstractMDXSet nestedSet = (AbstractMDXSet) group.getChild(1);
                // A nested group may be wrapped in a plain set; the wrapper is skipped to reach
                // it.
                if(nestedSet.getType() == OLAPNodeTypeEnum.MDX_SET)
                {
                    nestedSet = (AbstractMDXSet) nestedSet.getChild(0);
                }
                if( nestedSet.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
                {
                    group = (CogMDXGroup) nestedSet;
                }
                else
                {
                    group = null;
                }
            }
            else
            {
                // No nested group, we are done.
                group = null;
            }
        }
        // See if we will be using generate or not.
        if( useCrossjoin)
        {
            // Crossjoin with measure set and copy the computed extra set crossjoin to the crossjoin.
            if( measureOrder != null)
            {
                MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) nf.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
                orderExpr.insertParent(mdxCrossjoin);
                mdxCrossjoin.addChild(measureOrder);
            }
            // Remove the top set from the tree, it will be garbage collected etc.
            topSet.detach();
        }
        else
        {
        	// Create a generate over the projection set.
            MDXGenerate mdxGenerate = (MDXGenerate) nf.createNode(OLAPNodeTypeEnum.MDX_GENERATE);
            orderExpr.insertParent(mdxGenerate);
            mdxGenerate.addChild(topSet);
            // The generate keeps every result, duplicates included.
            mdxGenerate.setAll(true);
            // The deepest open set ends with the current member of the last group's hierarchy,
            // crossjoined with the measures when they exist.
            MDXSet currMemberSetExpr = MDXBuilder.buildMDXSetExpr(
                    nf,
                    MDXBuilder.buildMDXCurrentMemberExpr(nf,
                            priorLevelInfo.getHierarchyInfo().getProjectedHierarchy(0), null));
            if( measureOrder != null)
            {
                MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) nf.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
                crossjoinInner.addChild(mdxCrossjoin);
                mdxCrossjoin.addChild(currMemberSetExpr);
                mdxCrossjoin.addChild(measureOrder);
            }
            else
            {
                crossjoinInner.addChild(currMemberSetExpr);
            }
        }
    }

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		IXQEQueryNode children[] = node.getChildrenOfType(OLAPNodeTypeEnum.TNODE_SORTITEM);
		// A sort item that the value sort conversion would still rewrite blocks this
		// transformation until that rewrite has run.
		for (int i=0;i<children.length;++i)
		{
			if (ConvertValueSortItemInNonDetailGroup.nodeCondition(children[i], null))
			{
				traceNodeCondition( false, "TNodeSortItems are invalid.", trace);
				return false;
			}
		}
		// see if this TNodeSort is the only child of a node placed under a head suppression count
		if (node.getParent()!=null && node.getParent().getType()==OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION)
		{
			// A sort that is the only child of a set directly under a suppression count node is
			// left alone.
			if (node.getParent().getNumberChildren()==1 && node.getParent().getParent()!=null &&
				node.getParent().getParent().getType()==OLAPNodeTypeEnum.MDX_COUNT)
			{ // we know there is a suppress count, don't try this transformation
				traceNodeCondition( false, "The TNodeSort is under a head suppression count", trace);
				return false;
			}
		}
		traceNodeCondition( true, "TNodeSortItems are valid.", trace);
		return true;
	}
}
