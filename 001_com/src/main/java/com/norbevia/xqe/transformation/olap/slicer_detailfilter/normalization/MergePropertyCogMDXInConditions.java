package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
<pre>
This transformation merges the property comparison of a CogMDXIn condition into another CogMDXIn condition
that refers to properties of the same hierarchy. The level to which the given CogMDXIn filters has to be
<= the lowest level filtered by the target CogMDXIn.
</pre>
 */
public final class MergePropertyCogMDXInConditions extends Transformation
{
    public MergePropertyCogMDXInConditions()
    {
        mName = "Merge Property CogMDXIn Conditions.";

        mPassNumbers = new int[]{7};

        mTypes = new int[]{OLAPNodeTypeEnum.COGMDX_IN};
    }

    /*************************************************************************************************
    * Apply the transformation
    **************************************************************************************************/
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory factory = env.getNodeFactory();
        MDXHierInfo hierInfo = ((AbstractMDXSet)node.getChild(0)).getHierarchyInfo();
        IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);

        // Passing the factory here lets the search also bind this node's properties to its lowest
        // level when the chosen target reaches deeper levels.
        CogMDXIn target = findMergeTargetForPropertyCogMDXInCondition((CogMDXIn)node, hierarchy, factory);

        MDXFilter targetFilter = getMDXFilter(target);
        MDXFilter nodeFilter = getMDXFilter(node);

        // The property comparison is the second child of the MDXFilter; it is detached before the
        // tree is rewritten so it survives when this node is removed.
        IXQEQueryNode propertyComparison = nodeFilter.detachChild(1);

        // The target's comparison and this node's comparison end up as siblings under a new
        // MDXAnd, so the target now tests both.
        IXQEQueryNode mdxAnd = factory.createNode(OLAPNodeTypeEnum.MDX_AND);
        targetFilter.getChild(1).insertParent(mdxAnd);
        mdxAnd.addChild(propertyComparison);

        // The parent is captured before detaching, because after detach the node no longer reaches
        // it; extract then removes the parent, leaving its remaining children in its place.
        IXQEQueryNode parent = node.getParent();
        node.detach();
        parent.extract();
    }

    /*************************************************************************************************
    * Return true if it is okay for the transformation to try and merge the CogMDXIn conditions
    **************************************************************************************************/
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        if (!((CogMDXIn)node).isNormalized())
        {
            traceNodeCondition(false, "The target CogMDXIn node has not yet been normalized by the " +
                                      "NormalizeCogMDXIn transformation.", trace);
            return false;
        }

        if( node.getParent().getType() != OLAPNodeTypeEnum.COGMDX_DETAILFILTER )
        {
            traceNodeCondition( false, "The parent of the target CogMDXIn node is not an MDXOr node.", trace );
            return false;
        }

        // Every CogMDXIn below this node must already be normalized, because the merge search
        // reads level info that only normalized nodes carry.
        IXQEQueryNode[] cogMDXInNodes = node.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_IN, false);

        for (int i = 0; i < cogMDXInNodes.length; i++)
        {
            if (!((CogMDXIn)cogMDXInNodes[i]).isNormalized())
            {
                traceNodeCondition(false, "The ancestor CogMDXDetailFilter node condition contains a " +
                        "CogMDXIn node that has not yet been normalized by the " +
                        "NormalizeCogMDXIn transformation.", trace);
                return false;
            }
        }

        // Make sure the child categories are valid
        if (!node.validateChildCategories())
        {
            traceNodeCondition( false, "The child nodes of the target CogMDXIn node are invalid.", trace );
            return false;
        }

        // The first operand must be an MDXMembers function on a base hierarchy.
        if (node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_MEMBERS &&
            node.getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY)
        {
            MDXFilter nodeFilter = getMDXFilter(node);

            if (nodeFilter == null)
            {
                traceNodeCondition( false, "The second operand of the CogMDXIn node is not an " +
                                           "MDXIntersect(...MDXFilter())", trace );
                return false;
            }
            else
            {
                // A property-free condition has nothing to move, so at least one properties node
                // (type 1016) must appear in the comparison.
                if (nodeFilter.getChild(1).getDescendantsOfType(
                        OLAPNodeTypeEnum.COGMDX_PROPERTIES, true).length == 0)
                {
                    traceNodeCondition(false, "MDXDistinct(MDXFilter()) OR " +
                            "MDXFilter() for a property.", trace);
                    return false;
                }
            }

            MDXHierInfo hierInfo = ((AbstractMDXSet)node.getChild(0)).getHierarchyInfo();
            IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);

            // A null factory makes the search read-only, so checking the condition never rewrites
            // the tree.
            IXQEQueryNode target = findMergeTargetForPropertyCogMDXInCondition((CogMDXIn)node, hierarchy, null);

            if (target != null)
            {
                traceNodeCondition( true, "Found another CogMDXIn in the current OR " +
                                          "condition chain to merge the given one.", trace );
                return true;
            }
            else
            {
                traceNodeCondition( false, "Unable to locate another CogMDXIn condition to merge the target node with in " +
                                           "the current OR condition chain.", trace );
                return false;
            }
        }
        else
        {
            traceNodeCondition( false, "The first operand of the CogMDXIn node is not an MDXMembers" +
                                       " function on a base hierarchy.  NormalizeCogMDXIn must be applied to the " +
                                       "target CogMDXIn node before this" +
                                       "transformation can be applied.", trace );
            return false;
        }
    }

    /*************************************************************************************************
    * Locates another CogMDXIn descendant of each query's detail filter that can merge with the given CogMDXIn node.
    * @param cogMDXIn which is the CogMDXIn to find a merge target for.
    * @param hierarchy which is the current hierarchy used by the cogMDXIn.
    * @param factory used to bind the properties of cogMDXIn to its lowest level, or null to only search.
    * @return The CogMDXIn that the given node can merge with.
    **************************************************************************************************/
    private CogMDXIn findMergeTargetForPropertyCogMDXInCondition(CogMDXIn cogMDXIn, IHierarchy hierarchy,
            IXQENodeFactory factory)
    {
        MDXFilter filterNode = getMDXFilter(cogMDXIn);

        MDXLevelInfo filterLevelInfo = filterNode.getLevelInfo();
        // For a level-based hierarchy the filter may project at most one level, since the merge
        // relies on a single lowest level; parent-child hierarchies skip this limit.
        if (!hierarchy.isParentChild() && filterLevelInfo.getNumProjectedLevels(hierarchy) > 1)
        {
            return null;
        }

        ILevel filterLowestLevel = filterLevelInfo.getLowestProjectedLevel(hierarchy);
        int filterLowestLevelIndex = filterLowestLevel.getIndex();

        MDXQuery mdxQuery = (MDXQuery)cogMDXIn.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        CogMDXIn targetCogMDXInFinal = null;
        MDXFilter targetFilterFinal = null;

        // Candidates are the first child of every detail filter in the same query; anything other
        // than a normalized CogMDXIn, or this node itself, is skipped.
        IXQEQueryNode[] detailFilters = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER, false);
        for (IXQEQueryNode df : detailFilters)
        {
            IXQEQueryNode target = df.getChild(0);

            if (target.getType() != OLAPNodeTypeEnum.COGMDX_IN || target == cogMDXIn ||
                    !((CogMDXIn)target).isNormalized())
            {
                continue;
            }

            // The target must contain properties and project the same hierarchy.
            if (target.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_PROPERTIES, false).length > 0 &&
                ((AbstractMDXSet)(target.getChild(0))).getHierarchyInfo().getProjectedHierarchy(0) == hierarchy)
            {
                MDXFilter targetFilter = getMDXFilter(target);
                if ( targetFilter != null )
                {
                    CogMDXIn targetCogMDXIn = (CogMDXIn)target;
                    // both detail filter should be post auto aggr or both should be pre Auto aggr.
                    CogMDXDetailFilter cogMDXDetailFilter = (CogMDXDetailFilter)cogMDXIn.getParent();
                    CogMDXDetailFilter targetDetailFilter = (CogMDXDetailFilter)targetCogMDXIn.getParent();
                    // Both filters must sit on the same side of auto aggregation; merging across
                    // it would change when the condition is applied.
                    if(cogMDXDetailFilter.getPostAutoAggregation() == targetDetailFilter.getPostAutoAggregation())
                    {
                        MDXLevelInfo targetLevelInfo = targetFilter.getLevelInfo();
                        int targetLowestLevelIndex = targetLevelInfo.getLowestProjectedLevel(hierarchy).getIndex();

                        // A target qualifies only when the given filter's lowest level index is at
                        // or above the target's lowest level index; for example, a filter at index
                        // 2 can merge into a target at index 3, but not into one at index 1.
                        if ((hierarchy.isParentChild() ||
                             targetLevelInfo.getNumProjectedLevels(hierarchy) <= 1) &&
                            filterLowestLevelIndex <= targetLowestLevelIndex)
                        {
                            if (targetFilterFinal != null)
                            {
                                // Prefer the candidate whose lowest projected level is the deepest.
                                MDXLevelInfo finalLevelInfo = targetFilterFinal.getLevelInfo();
                                int finalLowestLevelIndex = finalLevelInfo.getLowestProjectedLevel(
                                                                    hierarchy).getIndex();


                                // A strictly deeper candidate replaces the current one, so when
                                // two candidates tie the one found first is kept.
                                if (finalLowestLevelIndex < targetLowestLevelIndex)
                                {
                                    targetCogMDXInFinal = targetCogMDXIn;
                                    targetFilterFinal = targetFilter;
                                }
                            }
                            else
                            {
                                targetCogMDXInFinal = targetCogMDXIn;
                                targetFilterFinal = targetFilter;
                            }
                        }
                    }
                }
            }
        }

        if (targetFilterFinal != null)
        {
            // When the target reaches lower levels than the given filter, bind the given node's properties to
            // the filter's lowest level.
            MDXLevelInfo targetLevelInfo = targetFilterFinal.getLevelInfo();
            int targetLowestLevelIndex = targetLevelInfo.getLowestProjectedLevel(hierarchy).getIndex();
            // Binding happens only when actually applying (factory present), only for level-based
            // hierarchies, and only when the target goes deeper; at equal depth the properties
            // already refer to the right level.
            if (factory != null &&
                !hierarchy.isParentChild() &&
                filterLowestLevelIndex < targetLowestLevelIndex)
            {
                IXQEQueryNode[] cogMDXPropertiesInMergedFilter = cogMDXIn.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_PROPERTIES, true);
                for (IXQEQueryNode currProperties : cogMDXPropertiesInMergedFilter)
                {
                    AbstractMDXNode currPropertiesSecondChild = (AbstractMDXNode)currProperties.getChild(1);
                    // Properties already wrapped in a 1043 node are left alone, so repeated runs
                    // do not wrap them twice.
                    if (currPropertiesSecondChild.getType() != OLAPNodeTypeEnum.MDX_ANCESTOR)
                    {
                        IXQEQueryNode ancestor = factory.createNode(OLAPNodeTypeEnum.MDX_ANCESTOR);

                        IXQEQueryNode levelNode =  factory.createNode(OLAPNodeTypeEnum.MDX_BASE_LEVEL);
                        ((BaseLevel)levelNode).bind(filterLowestLevel);

                        // We are trying to change the properties from the generic current member to the
                        // level member.
                        currPropertiesSecondChild.insertParent(ancestor);
                        // The new 1043 node takes the original member as its first child and the
                        // bound level as its second.
                        ancestor.addChild(levelNode);
                    }

                }
            }
        }

        return targetCogMDXInFinal;
    }

    /*************************************************************************************************
    * Returns the MDXFilter found in the second operand of the given CogMDXIn node.
    * @param cogMDXIn The CogMDXIn node to inspect.
    * @return The MDXFilter, or null if the second operand does not contain one.
    **************************************************************************************************/
    private MDXFilter getMDXFilter(IXQEQueryNode cogMDXIn)
    {
        IXQEQueryNode childNode = cogMDXIn.getChild(1);
        // An MDXIntersect keeps the filter as its second child and an MDXDistinct as its first;
        // any other shape, or a non-filter at that spot, gives null.
        if (childNode.getType() == OLAPNodeTypeEnum.MDX_INTERSECT)
        {
            childNode = childNode.getChild(1);
        }
        else if ( childNode.getType() == OLAPNodeTypeEnum.MDX_DISTINCT  )
        {
            childNode = childNode.getChild(0);
        }
        if (childNode.getType() != OLAPNodeTypeEnum.MDX_FILTER)
        {
            return null;
        }
        return (MDXFilter)childNode;
    }
}
