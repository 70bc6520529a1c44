package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXTuple;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyMDFOnSingleHierarchyToSet;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.ast.olap.TNodeUnbCompensation;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.optimization.ReplaceTNodeTrueFalse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * DistributeMDFToPreMDXFilteringSets.
 * The transformation applies only to member detail filters, that is, TNodeMDFOnSingleHierarchy
 * nodes.  Detail filters with this type must be processed to check where they can be
 * applied prior to the MDX query execution.  For all sets to which the detail filter can
 * be applied, an TNodeApplyMDFOnSingleHierarchyToSet node is created as the parent of the set
 * node.  If this already exists, it is reused.  The id of the detail filter is added
 * to that node.
 */
public final class DistributeMDFToPreMDXFilteringSets extends Transformation
{
    /**
     * Once this property is TRUE on a filter node, passesNodeCondition rejects the node, so each
     * filter is distributed only once.
     */
    public static final String PROPERTY_TRANSFORMATION_APPLIED =
        "DistributeMemberDFToPreMDXFilteringSetsApplied";

    /**
     * Set types that can receive the filter, including named set references (1014), which are
     * later filtered by their definition.
     */
    private int[] targetSetTypes =
        {
            OLAPNodeTypeEnum.MDX_SET,
            OLAPNodeTypeEnum.MDX_MEMBERS,
            OLAPNodeTypeEnum.MDX_CHILDREN,
            OLAPNodeTypeEnum.MDX_DESCENDANTS,
            OLAPNodeTypeEnum.MDX_ANCESTORS,
            OLAPNodeTypeEnum.MDX_ASCENDANTS,
            OLAPNodeTypeEnum.MDX_PERIODSTODATE,
            OLAPNodeTypeEnum.MDX_PARALLELPERIOD,
            OLAPNodeTypeEnum.MDX_SIBLINGS,
            OLAPNodeTypeEnum.MDX_LASTPERIODS,
            OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE,
            OLAPNodeTypeEnum.MDX_BASE_SET
        };

    /**
     * Main constructor.
     */
    public DistributeMDFToPreMDXFilteringSets()
    {
        mName = "Distribute Member Detail Filters To Pre-MDX Filtering Sets.";
        mPassNumbers = new int[] {18};
        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        TNodeMDFOnSingleHierarchy tNodeMDFOnSingleHierarchy = (TNodeMDFOnSingleHierarchy)node;
        // The level info of the filter comes from its first child's second child, so the node must
        // already have that shape, as checked by validateChildCategories.
        MDXLevelInfo detailFilterLevelInfo =
            ((AbstractMDXSet)node.getChild(0).getChild(1)).getLevelInfo();
        MDXHierInfo detailFilterHierInfo = detailFilterLevelInfo.getHierarchyInfo();
        IXQENodeFactory factory = env.getNodeFactory();

        // Are all levels of the detail filter hierarchy "collapsed" in the query
        // (only All/Measures is used).  If so, clear the query and don't
        // optimize it.  A special case must be noted with a warning message to the user.
        if (detailFilterHierInfo.getNumProjectedHierarchies() == 1
            && detailFilterLevelInfo.getNumProjectedLevels(
                    detailFilterHierInfo.getProjectedHierarchy(0)) == 0)
        {
            // The ancestor lookup is by category here but by type just below; both look up 1002.
            MDXQuery query = (MDXQuery)tNodeMDFOnSingleHierarchy.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_QUERY);
            ReplaceTNodeTrueFalse.clearQuery(factory, query);
            ReplaceTNodeTrueFalse.constantFilteringExpressionWarning(env,
                tNodeMDFOnSingleHierarchy.getOriginalExpression(), false);
            return;
        }

        MDXQuery mdxQuery = (MDXQuery)tNodeMDFOnSingleHierarchy.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Remove MDXSets without properties that are nested directly in another MDXSet
        // or that have only one set expression as child.
        removeUselessMDXSetNodes(mdxQuery);

        List<IXQEQueryNode> targetSets = new ArrayList<IXQEQueryNode>();
        MDXEdge[] edges = mdxQuery.getEdges();
        for(int i = 0; i < edges.length; i++)
        {
            // The edges are searched, and also the set under the second argument of each
            // unbalanced compensation whose second child is of type 1030.
            targetSets.addAll(
                edges[i].getDescendantsOfTypes(targetSetTypes, true, true, true, true, false));
            IXQEQueryNode[] tNodeUnbCompensations =
                edges[i].getDescendantsOfType(OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION, false);
            for (int j = 0; j < tNodeUnbCompensations.length; j++)
            {
                TNodeUnbCompensation tNodeUnbCompensation =
                    (TNodeUnbCompensation)tNodeUnbCompensations[j];
                if (tNodeUnbCompensation.getChild(1).getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
                {
                    List<AbstractMDXNode> diffHierNestedUnderUnbalanced =
                        ((AbstractMDXSet)tNodeUnbCompensation.getChild(1).getChild(1)).getDescendantsOfTypes(
                            targetSetTypes, true, true, true, true, false);
                    // Also collect the target sets nested under the unbalanced compensation.
                    targetSets.addAll(diffHierNestedUnderUnbalanced);
                }
            }
        }
        // Iterate through each relevant set
        Iterator<IXQEQueryNode> iter = targetSets.iterator();
        while(iter.hasNext())
        {
            AbstractMDXSet targetSet = (AbstractMDXSet)iter.next();
            // Skip named set references whose definition is not a database named set.
            if(targetSet.isOfCategory(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE) &&
                !((MDXNamedSetReference)targetSet).getDefinition().getDBNamedSet())
            {
                continue;
            }

            // Skip target sets that lie within a database named set definition.
            MDXNamedSetDefinition ancestorNamedSetDefinition =
                (MDXNamedSetDefinition)targetSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION);
            // Sets inside a database named set definition stay unchanged.
            if (ancestorNamedSetDefinition != null && ancestorNamedSetDefinition.getDBNamedSet())
            {
                continue;
            }

            // Skip sets whose query context does not allow applying the detail filter.
            if(!isValidTargetSetNode(targetSet))
            {
                continue;
            }

            // The set must project the same hierarchies as the detail filter.
            MDXHierInfo targetSetHierInfo = targetSet.getHierarchyInfo();
            if(!targetSetHierInfo.compareProjectedHierarchies(detailFilterHierInfo))
            {
                continue;
            }

            // If the set is projected under a valid ancestor group whose context levels
            // start at or below the lowest detail filter level, and the set itself does not
            // go above that context, skip the set.
            AbstractMDXSet ancestorGroup = (AbstractMDXSet)targetSet.getParentWhereDescendantOfChildAtIndexForNodeOfType(
                OLAPNodeTypeEnum.COGMDX_GROUP, 1, true);
            if (ancestorGroup != null
                && ancestorGroup.isProjectedDescendant(targetSet)
                && isValidTargetSetNode((AbstractMDXSet)ancestorGroup.getChild(0)))
            {
                IHierarchy hierarchy = detailFilterHierInfo.getProjectedHierarchy(0);
                MDXLevelInfo contextLevelInfo = targetSet.getContextLevelInfo(ancestorGroup);
                MDXLevelInfo targetLevelInfo = targetSet.getLevelInfo();
                ILevel contextHighestLevel = contextLevelInfo == null
                    ? null : contextLevelInfo.getHighestProjectedLevel(hierarchy);
                ILevel dfLowestLevel = detailFilterLevelInfo.getLowestProjectedLevel(hierarchy);
                ILevel targetHighestLevel = targetLevelInfo.getHighestProjectedLevel(hierarchy);

                // The index comparisons assume that a larger level index is a deeper level. For
                // example, with a context highest level of 3, a filter lowest level of 2 and a
                // target highest level of 3, the set is skipped.
                if (contextLevelInfo != null && contextHighestLevel != null
                    && dfLowestLevel !=null && targetHighestLevel != null
                    && contextLevelInfo.getHierarchyInfo().compareProjectedHierarchies(detailFilterHierInfo)
                    && contextHighestLevel.getIndex() >= dfLowestLevel.getIndex()
                    && targetHighestLevel.getIndex() >= contextHighestLevel.getIndex())
                {
                    continue;
                }
            }


            // Skip empty target sets.
            if (targetSet.isEmpty())
            {
                continue;
            }

            // If the target set already has the transformation applied to it as shown by the
            // presence of an TNodeApply*ToSet node, we want to just update this node.
            if(targetSet.getParent().getType() == OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET)
            {
                ((TNodeApplyMDFOnSingleHierarchyToSet)targetSet.getParent()).addDetailFilterId(node.getId());
            }
            // If the target set is not an MDXSet then add a TNodeApply*ToSet node as parent
            // to apply detail filter to that set
            else if(targetSet.getType() != OLAPNodeTypeEnum.MDX_SET)
            {
                TNodeApplyMDFOnSingleHierarchyToSet tNode =
                    (TNodeApplyMDFOnSingleHierarchyToSet)factory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET);
                tNode.addDetailFilterId(node.getId());
                targetSet.insertParent(tNode);
            }
            // If we are dealing with an MDXSet, we must check for child members or calculations
            else
            {
                // MDXSets may mix plain members with set expressions or calculated members, so
                // they are handled separately.
                addTNodeToMDXSet(factory, (MDXSet)targetSet, node.getId());
            }
        }
        // The transformation has been applied to this detail filter, so set a property
        tNodeMDFOnSingleHierarchy.setPropertyValue(
            PROPERTY_TRANSFORMATION_APPLIED, Boolean.TRUE);
    }

    /**
     * Checks if the query context allows to apply a detail filter
     * @param targetSet - set to check
     * @return true if a detail filter can be applied to the set, false otherwise
     */
    protected static boolean isValidTargetSetNode(AbstractMDXSet targetSet)
    {
        // Check to see that the target set is not one we cannot apply the transformation to.
        // First, look for any ancestor of a type under which the detail filter cannot be applied.
        int []types =
            {
                OLAPNodeTypeEnum.COGMDX_DETAILFILTER,
                OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY,
                OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS,
                OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS,
                OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER,
                OLAPNodeTypeEnum.COGMDX_SLICER,
                OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY,
                OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY
            };
        // A set under any of these ancestors, including another unprocessed member detail filter
        // (1093) or a value detail filter (1095), is excluded unless it is a head/tail function
        // with operator type 1 that is an unbalanced compensation.
        IXQEQueryNode ancestorNode = targetSet.getAncestorOfTypes(types);
        // Such an ancestor rules the set out, unless the set is a head/tail function
        // with operator type 1 that is an unbalanced compensation.
        if (ancestorNode != null && (!targetSet.isOfCategory(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION) ||
            ((MDXHeadTailFunction)targetSet).getOperatorType() != MDXHeadTailFunction.HEAD ||
            !targetSet.isUnbalancedCompensation()))
        {
            return false;
        }
        // The same exception applies to sets under the second argument of a node of
        // category 1078 that are not also under the second argument of an unbalanced
        // compensation.
        if(!targetSet.isDescendantOfChildAtIndexForNodeOfCategory(
                OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION, 1, true) &&
                targetSet.isDescendantOfChildAtIndexForNodeOfCategory(
                        OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_SET, 1, true) &&
                        (!targetSet.isOfCategory(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION) ||
                                ((MDXHeadTailFunction)targetSet).getOperatorType() != MDXHeadTailFunction.HEAD ||
                                !targetSet.isUnbalancedCompensation()))
        {
            return false;
        }
        // An MDXSet must project a non-calculated member and contain a member or
        // tuple expression.
        if(targetSet.getType() == OLAPNodeTypeEnum.MDX_SET &&
                (!((MDXSet)targetSet).projectsNonCalculatedMember() ||
                        !((MDXSet)targetSet).containsMemberOrTupleExpression()))
            return false;

        // If the set is a set of "no" members only then don't bother processing it
        if (DFSLApplicationUtil.isSetANoMemberOnly(targetSet)) {
            return false;
        }

        // If the target set is nested under a given argument of certain calculation
        // functions, the detail filter is only applied when a filtering set operator
        // lies between the set and that argument.
        IXQEQueryNode ancestorTarget = null;
        int ancestorIndex = -1;
        // The three branches below differ only in the ancestor type and argument index: the second
        // argument for 1032 and 1038, the first argument for 1057.
        if(targetSet.isDescendantOfChildAtIndexForNodeOfType(
                OLAPNodeTypeEnum.MDX_EXCEPT, 1, true))
        {
            ancestorTarget = targetSet.getParent();
            ancestorIndex = ancestorTarget.getPositionOfChild(targetSet);
            // Walk up until the second argument of the enclosing node of type 1032 is reached.
            while (ancestorTarget.getType() != OLAPNodeTypeEnum.MDX_EXCEPT
                || ancestorIndex != 1)
            {
                // A filtering set operator on the way up allows the detail filter
                if(ancestorTarget.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) &&
                    ((AbstractMDXSet)ancestorTarget).isFilteringOperator(true))
                {
                    return true;
                }
                ancestorIndex = ancestorTarget.getParent().getPositionOfChild(ancestorTarget);
                ancestorTarget = ancestorTarget.getParent();
            }
            return false;
        }
        else if (targetSet.isDescendantOfChildAtIndexForNodeOfType(
            OLAPNodeTypeEnum.MDX_INTERSECT, 1, true))
        {
            ancestorTarget = targetSet.getParent();
            ancestorIndex = ancestorTarget.getPositionOfChild(targetSet);
            while (ancestorTarget.getType() != OLAPNodeTypeEnum.MDX_INTERSECT
                || ancestorIndex != 1)
            {
                // A filtering set operator on the way up allows the detail filter
                if(ancestorTarget.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) &&
                    ((AbstractMDXSet)ancestorTarget).isFilteringOperator(true))
                {
                    return true;
                }
                ancestorIndex = ancestorTarget.getParent().getPositionOfChild(ancestorTarget);
                ancestorTarget = ancestorTarget.getParent();
            }
            return false;
        }
        else if (targetSet.isDescendantOfChildAtIndexForNodeOfType(
            OLAPNodeTypeEnum.MDX_GENERATE, 0, true))
        {
            ancestorTarget = targetSet.getParent();
            ancestorIndex = ancestorTarget.getPositionOfChild(targetSet);
            while (ancestorTarget.getType() != OLAPNodeTypeEnum.MDX_GENERATE
                || ancestorIndex != 0)
            {
                // A filtering set operator on the way up allows the detail filter
                if(ancestorTarget.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) &&
                    ((AbstractMDXSet)ancestorTarget).isFilteringOperator(true))
                {
                    return true;
                }
                ancestorIndex = ancestorTarget.getParent().getPositionOfChild(ancestorTarget);
                ancestorTarget = ancestorTarget.getParent();
            }
            return false;
        }
        // Apply the detail filter, as all relevant checks have been made.
        return true;
    }

    /**
     * Removes MDXSet nodes that do not add anything important to the query.
     * Namely, sets without properties that are nested directly in another MDXSet
     * or that have only one set expression as child.
     * @param mdxQuery - query under which to look for sets
     */
    protected static void removeUselessMDXSetNodes(IXQEQueryNode mdxQuery)
    {
        // Get all MDXSet nodes in the query
        IXQEQueryNode[] mdxSets = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET, false);
        // The descendants are gathered before the loop, so extracting one set does not change the
        // array being iterated.
        for(int i = 0; i < mdxSets.length; i++)
        {
            // If the set has no properties and is nested in an MDXSet or wraps
            // a single set expression, then extract it
            if(mdxSets[i].getProperties().size() <= 0 &&
               (mdxSets[i].getParent().getType() == OLAPNodeTypeEnum.MDX_SET ||
               mdxSets[i].getNumberChildren() == 1 &&
               mdxSets[i].getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)))
            {
                mdxSets[i].extract();
            }

        }
    }

    static void addTNodeToMDXSet(IXQENodeFactory factory, MDXSet mdxSet, Integer dfNodeId)
    {
        TNodeApplyMDFOnSingleHierarchyToSet tNode = null;
        // Only a set made entirely of plain members is wrapped as a whole.
        if (!(mdxSet.containsSetExpression() || mdxSet.projectsCalculatedMember()))
        {
            // If the MDXSet has no set expressions or calculated members, then wrap
            // the whole set in a TNodeApply*ToSet node.
            tNode = (TNodeApplyMDFOnSingleHierarchyToSet)factory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET);
            tNode.addDetailFilterId(dfNodeId);
            mdxSet.insertParent(tNode);
        }
        else
        {
            // If the set has set expressions and/or calculated members, then group
            // contiguous plain members into new sets and wrap each of those.
            IXQEQueryNode newSet = null;
            IXQEQueryNode [] children = mdxSet.getChildren();
            // The children array is taken as a snapshot, so moving children into new groups does
            // not disturb the indexes. For example, for members a, b, then a set expression, then
            // c, the result is apply{a,b}, the set expression, apply{c}.
            for(int i = 0; i < children.length; i++ )
            {
                // If the item is not a set expression, not of type 1013 and not a
                // tuple containing a calculated member, add it to the current group
                if (!children[i].isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) &&
                        children[i].getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE &&
                        (!children[i].isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE) ||
                                !((AbstractMDXTuple)children[i]).containsCalculatedMember()))
                {
                    if(newSet != null)
                    {
                        // If the new set already exists, we insert
                        // the child of the current level to that set.
                        children[i].move(newSet);
                    }
                    else
                    {
                        // Otherwise, create the new set and move the
                        // node right below that node
                        newSet = factory.createNode(OLAPNodeTypeEnum.MDX_SET);
                        children[i].insertParent(newSet);
                    }
                }
                // Otherwise the current group, if any, is complete
                else
                {
                    // If the newSet has non-null value, it means we have finished
                    // grouping the previous continuous members into a set, and is
                    // ready to move onto setting the detail filter transformation node
                    if(newSet != null)
                    {
                        // Add the transformation node
                        tNode = (TNodeApplyMDFOnSingleHierarchyToSet)factory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET);
                        tNode.addDetailFilterId(dfNodeId);
                        newSet.insertParent(tNode);
                        newSet = null;
                    }
                }
            }
            // Wrap the last group of members as well
            if(newSet != null)
            {
                tNode = (TNodeApplyMDFOnSingleHierarchyToSet)factory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET);
                tNode.addDetailFilterId(dfNodeId);
                newSet.insertParent(tNode);
            }
        }
    }

    /**
     * Checks the target node of the transformation, and returns true if transformation must be applied
     * to the node, false otherwise.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        // Check if the transformation has already been applied to the detail filter
        if(node.getPropertyValue(PROPERTY_TRANSFORMATION_APPLIED) == Boolean.TRUE)
        {
            traceNodeCondition(false, "The transformation was already applied to this node.", trace);
            return false;
        }

        // Wait until all CogMDXDetailFilter nodes in the query have been categorized.
        IXQEQueryNode mdxQuery = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Any remaining node of type 1010 blocks this transformation, because uncategorized
        // filters could still become member filters.
        IXQEQueryNode []cogMDXDetailFilterNodes =
            mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER, false);
        if(cogMDXDetailFilterNodes.length > 0)
        {
            traceNodeCondition(false, "The query contains CogMDXDetailFilter nodes that have " +
                                      "not yet been categorized.", trace);
            return false;
        }

        // Check the child category combination to see if it satisfies the rule.
        if(!node.validateChildCategories())
        {
            traceNodeCondition(false,
                               "The child categories of the target TNodeMDFOnSingleHierarchy node " +
                               "are invalid.",
                               trace);
            return false;
        }
        traceNodeCondition(true, "The transformation has not yet been applied to this node.", trace);
        return true;
    }
}
