package com.norbevia.xqe.transformation.olap.projection;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.CogMDXEmptySet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXAscendants;
import com.norbevia.xqe.ast.olap.MDXDescendants;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeUnbCompensation;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Name: {@link RemoveInvalidTuplesFromNestedGroupedSets}</p>
 * <p>Description: This transformation is relevant when:
 * <ul><li>The query has the potential to project hierarchy members that are in a nested group and are not valid based on the context of the group.</li></ul></p>
 * <ul><li>
 * After transformation members in the first operand along the hierarchy that are not appropriate based on context are removed. 
 * This is done by adding an MDXIntersect expression on the group's first operand with a set that limits the scope of the projected members appropriate
 * to the dependency of the dimension as compared with the context.
 * </li></ul></p>
 * <p><b>Preconditions:</b>
 * <ul><li>The target does not satisfy the DMR specific conditions of RemoveInvalidMemberFromNestedGroupedSetsForDMR.</li>
 * <li>The context of the CogMDXGroup in question includes the hierarchy that is projected by the first operand of the CogMDXGroup.</li>
 * <li>The first operand of the target CogMDXGroup node does not include an MDXMembers operation that is not flagged as context independent and which projects a hierarchy
 * that is also projected by the first operand.</li>
 * <li>The first operand of the target CogMDXGroup does not project Ascendants or Descendants (or a combination of these) of the current members in the context</li></ul></p>
 */
public final class RemoveInvalidTuplesFromNestedGroupedSets extends Transformation
{
    public RemoveInvalidTuplesFromNestedGroupedSets()
    {
        mName = "Remove Invalid Tuples From Nested Grouped Sets.";
        mPassNumbers = new int[] {20};
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP };
    }

    /**
     * Wraps each candidate set under the target group in an MDXIntersect with a set that is
     * limited by the context, and marks the target as processed.
     */
    @Override
    public void apply(IXQEQueryNode aTarget, PlanningEnvironment aQueryEnv)
    {
        IXQENodeFactory nodeFactory = aQueryEnv.getNodeFactory();
        MDXQuery query = (MDXQuery) aTarget.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // The context is taken from the same node that passesNonDMRSpecificNodeConditions checked,
        // so it is known to be non-null and to project levels of hier here.
        AbstractMDXNode contextNode = MakeNestedGroupedMDXMemberOnHierarchyContextDependent.getNodeToCheckContextFrom((AbstractMDXNode)aTarget, query);
        MDXLevelInfo contextNodeLevelInfo = contextNode.getContextLevelInfo();
        
        AbstractMDXSet currentSet = (AbstractMDXSet) aTarget.getChild(0);
        List<AbstractMDXSet> targetSets = new ArrayList<AbstractMDXSet>();

        MDXLevelInfo mdxLevelInfo = currentSet.getLevelInfo();
        // Only the first projected hierarchy of the first operand is used; every level index below
        // is measured along this one hierarchy.
        IHierarchy hier = mdxLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
        // The context's lowest level chooses the candidate sets. A higher index means a deeper
        // level, so a child whose highest level lies below this one can hold members the context
        // does not admit.
        int nNestedSetLowestLevelIndx = contextNodeLevelInfo.getLowestProjectedLevel(hier).getIndex();
        
        getFilteringSets(currentSet, targetSets, nNestedSetLowestLevelIndx);

        // Add correlations
        for ( final AbstractMDXSet acandSet : targetSets )
        {
            mdxLevelInfo = acandSet.getLevelInfo();
            // The context bounds are the same on every pass; only the candidate's own level info
            // changes from one set to the next.
            int nNestedSetHighestLevelIndx = contextNodeLevelInfo.getHighestProjectedLevel(hier).getIndex();
            nNestedSetLowestLevelIndx = contextNodeLevelInfo.getLowestProjectedLevel(hier).getIndex();
            // abReplace is true, so each candidate is swapped out of its parent in place and the
            // returned intersect is not needed.
            createContextDependentSet(nodeFactory, acandSet, mdxLevelInfo, hier, nNestedSetHighestLevelIndx, 
                                      nNestedSetLowestLevelIndx, true);
        }
        
        // Marks the target so passesNonDMRSpecificNodeConditions turns it down later and the
        // intersects are not wrapped twice.
        aTarget.setPropertyValue("RemoveInvalidTuplesFromNestedSetExpression", "applied");
        
    }

    /**
     * Select the candidate sets under the GroupExpr which has the potential set 
     * to return unqualified members.
     * 
     */
    private void getFilteringSets(AbstractMDXSet asetExpr, List<AbstractMDXSet> targetSets, int aNestedSetLowestLevelIndx)
    {
        boolean bAdded = false;
        // Only set-category operands are walked; any other operands are handled by the 1039 check
        // below.
        IXQEQueryNode[] children = asetExpr.getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET);
        for (IXQEQueryNode nchild : children)
        {
            AbstractMDXSet achld = (AbstractMDXSet)nchild;
            if (asetExpr.getType() == OLAPNodeTypeEnum.MDX_GENERATE)
            {
                // Only the first operand of a 1057 node is tested against the context level. A
                // node whose first operand starts below the context's lowest level is itself added
                // as a candidate.
                if (asetExpr.getPositionOfChild(achld) == 0)
                {
                    MDXLevelInfo mdxChldLevelInfo = achld.getLevelInfo();
                    MDXLevelInfo mdxLevelInfo = asetExpr.getLevelInfo();
                    
                    // hierarchies overlap
                    if (!mdxChldLevelInfo.getHierarchyInfo().projectedHierarchiesOverlap(mdxLevelInfo.getHierarchyInfo()))
                        continue;

                    IHierarchy hier = mdxChldLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
                    if (aNestedSetLowestLevelIndx < mdxChldLevelInfo.getHighestProjectedLevel(hier).getIndex())
                    {
                        targetSets.add(asetExpr);
                    }
                }
                // Operands that already project only ascendants or descendants of the current
                // member already follow the context, so the walk does not descend into them.
                if (!achld.projectsOnlyAscendantsOrDescendantsOfCurrentMember(true))
                {
                    getFilteringSets(achld, targetSets, aNestedSetLowestLevelIndx);
                    bAdded = true;
                }
            }
            else if (asetExpr.isProjectedDescendant(achld))
            {
                getFilteringSets(achld, targetSets, aNestedSetLowestLevelIndx);
                bAdded = true;
            }
        }
        // Not all operands are sets: use this node instead of its set operands
        if (asetExpr.getType() == OLAPNodeTypeEnum.MDX_SET)
        {
            // When some operands are not sets, this node goes in whole in place of its set
            // operands, so an intersect is never put around only part of its operands.
            if (children.length != asetExpr.getNumberChildren())
            {
                targetSets.add(asetExpr);
                for (int i = targetSets.size() - 1; i >= 0; i--)
                {
                    if (targetSets.get(i).isAncestor(asetExpr))
                        targetSets.remove(i);
                }
            }
        }
        
        // A node with no child to descend into becomes a candidate itself, so the walk always adds
        // at least one set per leaf.
        if (!bAdded)
            targetSets.add(asetExpr); 
    }
    
    
    protected MDXIntersect createContextDependentSet(IXQENodeFactory aTree, 
                                                     AbstractMDXSet curSet, 
                                                     MDXLevelInfo mdxLevelInfo,
                                                     IHierarchy hier,
                                                     int anContextHighestLevelIndex,
                                                     int anContextLowestLevelIndex, 
                                                     boolean abReplace)
    {
        // With no projected level on hier the set can hold no valid members here, so it is
        // replaced by an empty set of that hierarchy and null is returned.
        if (mdxLevelInfo == null || mdxLevelInfo.getHighestProjectedLevel(hier) == null)
        {
            CogMDXEmptySet empty = (CogMDXEmptySet) aTree.createNode(OLAPNodeTypeEnum.COGMDX_EMPTYSET);
            BaseHierarchy hierarchy = MDXBuilder.buildMDXBaseHierarchyExpr(aTree, hier);
            empty.addChild(hierarchy);
            if (abReplace)
                curSet.getParent().exchangeChildNode(curSet,empty, false);
            return null;
        }

        int curSetTargetLevelIndexHghst = mdxLevelInfo.getHighestProjectedLevel(hier).getIndex();
        int curSetTargetLevelIndexLwst = mdxLevelInfo.getLowestProjectedLevel(hier).getIndex();

        MDXIntersect mdxIntersect = (MDXIntersect) aTree.createNode(OLAPNodeTypeEnum.MDX_INTERSECT);
        // The exchange must come before addChild: curSet still has its old parent at that point,
        // and the intersect then takes over that slot.
        if (abReplace)
            curSet.getParent().exchangeChildNode(curSet,mdxIntersect, false);
        mdxIntersect.addChild(curSet);
        // setAll keeps duplicate tuples of curSet rather than collapsing them in the intersect.
        mdxIntersect.setAll(true);

        // If the set sits on one level, the single-member forms (current member, ancestor,
        // descendants at that level) describe it exactly. For example, a set on level 2 with the
        // context only on level 2 keeps just the current member.
        if (curSetTargetLevelIndexHghst == curSetTargetLevelIndexLwst)
        {
            if (anContextLowestLevelIndex == anContextHighestLevelIndex &&
                anContextHighestLevelIndex == curSetTargetLevelIndexHghst)
            {
                // Set of the current member of hierarchy
                MDXSet descSet = MDXBuilder.buildMDXSetExpr(aTree, MDXBuilder.buildMDXCurrentMemberExpr(aTree, hier));
                mdxIntersect.addChild(descSet);
            }    
            else if (anContextLowestLevelIndex <= curSetTargetLevelIndexHghst)
            {
                // Descendants of the current member of hierarchy
                MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(aTree,
                        MDXBuilder.buildMDXCurrentMemberExpr(aTree, hier),
                        MDXBuilder.buildMDXBaseLevelExpr(aTree, mdxLevelInfo.getHighestProjectedLevel(hier)), 0);
                mdxIntersect.addChild(mdxDescendants);
            }
            else if (anContextHighestLevelIndex >= curSetTargetLevelIndexLwst)
            {
                // Ancestor of the current member of hierarchy
                MDXSet ancSet = MDXBuilder.buildMDXSetExpr(aTree,
                        MDXBuilder.buildMDXAncestorExpr(aTree,
                        MDXBuilder.buildMDXCurrentMemberExpr(aTree, hier),
                        MDXBuilder.buildMDXBaseLevelExpr(aTree, mdxLevelInfo.getHighestProjectedLevel(hier))));
                mdxIntersect.addChild(ancSet);
            }
            else
            {            
                // Ancestor of the parent and descendants of the current member of hierarchy
                MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(aTree,
                        MDXBuilder.buildMDXCurrentMemberExpr(aTree, hier),
                        MDXBuilder.buildMDXBaseLevelExpr(aTree, mdxLevelInfo.getHighestProjectedLevel(hier)), 0);
                MDXSet ancTargetSet = MDXBuilder.buildMDXSetExpr(aTree,
                        MDXBuilder.buildMDXAncestorExpr(aTree,
                        MDXBuilder.buildMDXParentExpr(aTree,
                        MDXBuilder.buildMDXCurrentMemberExpr(aTree, hier)),
                        MDXBuilder.buildMDXBaseLevelExpr(aTree, mdxLevelInfo.getHighestProjectedLevel(hier))));
                AbstractMDXNode[] setChildren = { ancTargetSet, mdxDescendants };
                MDXSet ancSet = MDXBuilder.buildMDXSetExpr(aTree, setChildren);
                mdxIntersect.addChild(ancSet);
            }
        }
        else
        {
            // For a set spanning several levels, descendants are taken down to its lowest level,
            // using flag 5 in place of the single-level flag 0.
            if (anContextLowestLevelIndex <= curSetTargetLevelIndexHghst)
            {
                // Descendants of the current member of hierarchy
                MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(aTree,
                        MDXBuilder.buildMDXCurrentMemberExpr(aTree, hier),
                        MDXBuilder.buildMDXBaseLevelExpr(aTree, mdxLevelInfo.getLowestProjectedLevel(hier)), 5);
                mdxIntersect.addChild(mdxDescendants);
            }
            else if (anContextHighestLevelIndex >= curSetTargetLevelIndexLwst)
            {
                // Ascendants of the current member of hierarchy
                MDXAscendants mdxAscendants = MDXBuilder.buildMDXAscendantsExpr(aTree,
                        MDXBuilder.buildMDXCurrentMemberExpr(aTree, hier));
                mdxIntersect.addChild(mdxAscendants);
            }
            else
            {            
                // Ascendants and descendants of the current member of hierarchy
                MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(aTree,
                        MDXBuilder.buildMDXCurrentMemberExpr(aTree, hier),
                        MDXBuilder.buildMDXBaseLevelExpr(aTree, mdxLevelInfo.getLowestProjectedLevel(hier)), 5);
                MDXAscendants mdxAscendants = MDXBuilder.buildMDXAscendantsExpr(aTree,
                        MDXBuilder.buildMDXCurrentMemberExpr(aTree, hier));
                AbstractMDXNode[] setChildren = { mdxAscendants, mdxDescendants };
                MDXSet ancSet = MDXBuilder.buildMDXSetExpr(aTree, setChildren);
                mdxIntersect.addChild(ancSet);
            }
        }        
            
        return mdxIntersect;
        
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode aTarget, PlanningEnvironment aQueryEnv)
    {

        StringBuilder errorMessages = new StringBuilder();
        boolean DMRSpecific = RemoveInvalidMemberFromNestedGroupedSetsForDMR.passesDMRSpecificNodeConditions(aTarget, errorMessages);
        if (DMRSpecific)
        {
            
            traceNodeCondition(false, "The query is DMR and satisfies the conditions for transformation RemoveInvalidTuplesFromNestedGroupedSetsForDMR"
                               , aQueryEnv.getTrace());
            return false;
        }

        boolean nonDMRspecific = passesNonDMRSpecificNodeConditions(aTarget, errorMessages);

        return nonDMRspecific;
        
    }

    /**
     * Members of one hierarchy nested both above and below each other on an edge can't be
     * grouped; the query is rejected.
     */
    public static void throwUnsupportedNestedUpDown(IDataSourceCapabilities capabilities, IHierarchy hierarchy)
    {
        throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedIncompatipleNestingSameHierarchy,
                hierarchy.getName());
    }

    /**
     * The index of the lowest level of the hierarchy that the level info projects from members
     * other than calculations, or -1 when it projects none.
     */
    public static int getLowestProjectedLevelSkipCalculation(MDXLevelInfo levelInfo, IHierarchy hierarchy)
    {
        ILevel level = levelInfo.getLowestProjectedLevelsSkipCalculation(hierarchy);
        return level == null ? -1 : level.getIndex();
    }

    static boolean passesNonDMRSpecificNodeConditions(IXQEQueryNode aTarget, StringBuilder errMsgs)
    {
        // The property set by apply makes this a one-time transformation for each group.
        if (aTarget.getPropertyValue("RemoveInvalidTuplesFromNestedSetExpression") != null)
        {
            errMsgs.append("The correlation already done or not required.");
            return false;
        }
        
        if( ((CogMDXGroup) aTarget).isFlaggedContextIndependent() )
        {
            errMsgs.append("The target CogMDXGroup node is flaged as context independent.");
            return false;
        }
        
        if (!((CogMDXGroup) aTarget).validateChildCategories())
        {
            
            errMsgs.append("The operands of the target CogMDXGroup node are invalid.");
            return false;
        }

        MDXQuery query = (MDXQuery) aTarget.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (query == null)
        {
            errMsgs.append("The target CogMDXGroup node is not a descendant of an MDXQuery node.");
            return false;
        }

        // Needs a node to determine the tuples to project based on context
        AbstractMDXNode contextNode =
            MakeNestedGroupedMDXMemberOnHierarchyContextDependent.getNodeToCheckContextFrom((AbstractMDXNode)aTarget, query);
        // Without a context node there is nothing to intersect with; no message is recorded here.
        if (contextNode == null)
        {
            return false;
        }

        MDXHierInfo mdxHierInfo = ((AbstractMDXSet) aTarget.getChild(0)).getHierarchyInfo();
        MDXHierInfo mdxContextHierInfo = contextNode.getContextHierarchyInfo();

        if (!mdxContextHierInfo.projectedHierarchiesOverlap(mdxHierInfo))
        {           
            errMsgs.append("The target CogMDXGroup node is a descendant of a CogMDXGroup node for which the context information does " +
                           "not include the hierarchy projected by the first operand of the target CogMDXGroup node.");
            return false;
        }
        
        // Such an operand already follows the context, and wrapping it would change nothing.
        if (((AbstractMDXSet) aTarget.getChild(0)).projectsOnlyAscendantsOrDescendantsOfCurrentMember(true))
        {
            errMsgs.append("The first operand of the CogMDXGroup node projects either ascendants or descendants (or both) " +
                           "of the members in context.");
            return false;
        }

        // Members under the second operand of a TNodeUnbCompensation are counted apart. If every
        // member found is one of those, the group has no real target.
        IXQEQueryNode nodes[] = aTarget.getChild(0).getDescendantsOfType(OLAPNodeTypeEnum.MDX_MEMBERS, true);
        int numOfMembersUnderTNodeUnbCompSecondChild = 0;

        // Members inside the second operand of a TNodeUnbCompensation are skipped when they sit under
        // a single-child head of a TNodeMember or do not overlap the projected hierarchy.
        for (int i = 0; i < nodes.length; i++)
        {
            
            MDXMembers mdxMembers = (MDXMembers) nodes[i];
            TNodeUnbCompensation ancTnodeUnbCompensation = (TNodeUnbCompensation) mdxMembers.getAncestorOfType(OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION);

            if (ancTnodeUnbCompensation != null && mdxMembers.isAncestor(ancTnodeUnbCompensation.getChild(1)))
            {
                IXQEQueryNode ancHead = mdxMembers.getAncestorOfType(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION);
                
                if (ancHead != null && ancHead.getNumberChildren() == 1 && ancHead.getParent() != null && 
                    ancHead.getParent().getType() == OLAPNodeTypeEnum.MDX_COUNT)
                {
                    numOfMembersUnderTNodeUnbCompSecondChild++;
                    continue;
                }
                if (!mdxHierInfo.projectedHierarchiesOverlap(mdxMembers.getHierarchyInfo()))
                {
                    numOfMembersUnderTNodeUnbCompSecondChild++;
                    continue;
                }
            }
            
            // Now do standard checks...
            
            if (!mdxMembers.isFlaggedContextIndependent() && mdxHierInfo.projectedHierarchiesOverlap(mdxMembers.getHierarchyInfo()))
            {
                errMsgs.append("The first operand of the target CogMDXGroup node contains an MDXMembers node in the hierarchy "
                                   + mdxMembers.getHierarchyInfo().getProjectedHierarchy(0) + " that is flagged as context dependent and which "
                                   + "projects a hierarchy that is also projected in the context information for the target CogMDXGroup node."
                                   + " MakeNestedGroupedMDXMemberOnLevelContextDependent or MakeNestedGroupedMDXMemberOnHierarchyContextDependent must "
                                   + "be applied before this transformation.");
                return false;
            }
        }
        
        // nodes.length > 0 keeps a group with no MDXMembers at all from being rejected here.
        if (nodes.length > 0 && nodes.length == numOfMembersUnderTNodeUnbCompSecondChild)
        {
            errMsgs.append("No target MDXMembers node was found.");
            return false;
        }

        // This check is for the empty set
        if (((CogMDXGroup) aTarget).isEmpty())
        {
            errMsgs.append("The target CogMDXGroup node returns an empty set.");
            return false;
        }

        // Both the first operand and the context must project levels of the hierarchy
        MDXLevelInfo mdxLevelInfo = ((AbstractMDXSet) aTarget.getChild(0)).getLevelInfo();
        IHierarchy hier = mdxLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
        // Both sides need at least one level on hier: createContextDependentSet and apply call
        // getIndex on the highest and lowest levels and would fail on null.
        if (mdxLevelInfo.getNumProjectedLevels(hier) == 0)
        {
            errMsgs.append("The first child of the target node does not project any members from ");
            errMsgs.append(hier);
            return false;
        }
        else
        {
            MDXLevelInfo mdxContextLevelInfo = contextNode.getContextLevelInfo();
            if (mdxContextLevelInfo.getNumProjectedLevels(hier) == 0)
            {
                errMsgs.append("The context of the target node does not project any members from ");
                errMsgs.append(hier);
                return false;
            }

        }


        errMsgs.append("The context information for the target CogMDXGroup node includes the hierarchy projected by " +
                       "the first operand of the target CogMDXGroup node.");

        return true;

    }

    
    
}
