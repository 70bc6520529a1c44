/*
 * Rewrites a grouped nested level calculation so that it is evaluated on another hierarchy. The
 * calculated member reference is replaced with a current-member expression of its own hierarchy,
 * and a duplicate reference takes the place of a no-member default member of the target hierarchy.
 * passesNodeCondition admits a reference only when its definition carries the nested level flag
 * and Util finds a target hierarchy. apply then either rewrites the enclosing tuple directly or
 * walks the other operand of the enclosing group through addToOtherGroupNodes, and both routes end
 * in replaceDefaultMember. Each replacement retargets the definition's hierarchy, clears its
 * nested level flag and may turn on lock node planning in the shared planning environment.
 */
package com.norbevia.xqe.transformation.olap.nestedlevelcalculation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

public final class MoveNestedLevelCalculation extends Transformation
{
    /**
     * Registers the rule for planning pass 24, for calculated member reference nodes only.
     */
    public MoveNestedLevelCalculation()
    {
        mName = "Move nested level calculations to a different hierarchy.";
        mPassNumbers = new int[]{24};
        mTypes = new int[]{OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
    }
    
    @Override
    public void apply(IXQEQueryNode     currNode,
                      PlanningEnvironment env)
    {
        IXQENodeFactory                 factory     = env.getNodeFactory();
        MDXCalculatedMemberReference    calcRef     = (MDXCalculatedMemberReference)currNode;
        IXQEQueryNode                   parent      = calcRef.getParent();
        // Computed before any rewriting, with the same lookup that passesNodeCondition checked,
        // because the steps below move calcRef and retarget its definition.
        IHierarchy                      hierarchy   = Util.getHierarchyToMoveTheCalculationTo(calcRef);

        // get the CogMDXGroup for this
        CogMDXGroup originalCogMDXGroup = 
               (CogMDXGroup)calcRef.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
      
        // mark the nested level calculation group
        if (originalCogMDXGroup != null)
        {
            // get the edge node and verify the group node is projected on the edge 
            MDXEdge mdxEdge = (MDXEdge)originalCogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_EDGE);
                                                  
            // The group is recorded as the original group only when it is projected on an edge and
            // the reference is projected through the group's first operand.
            if (mdxEdge != null && 
                mdxEdge.isProjectedDescendant(originalCogMDXGroup) &&
                ((AbstractMDXSet)originalCogMDXGroup.getChild(0)).isProjectedDescendant(calcRef))
            {
                calcRef.setOriginalGroupForNLC(originalCogMDXGroup);
            }
        }

        // move the calculated member definition to the other hierarchy
        if (parent.getType() == OLAPNodeTypeEnum.MDX_TUPLE)
        {
            // A tuple parent is rewritten in place, for example (calc on Years, no member of
            // Products) becomes (Years current member, duplicate of calc whose definition is now
            // on Products).
            replaceDefaultMember(parent, calcRef, factory, hierarchy);
        }
        else
        {
            // Otherwise the reference sits in a set, and the ancestor is either the enclosing
            // group or a crossjoin whose other operand holds the no members to replace.
            AbstractMDXSet ancestorSet = Util.getAncestorSetForMovingTheCalculationToDiffHierarchy(calcRef);
            addToOtherGroupNodes (ancestorSet, calcRef, factory, hierarchy);
        }
    }   

    /**
     * Walks the other operand of a nested expression and replaces the no members of targetHier
     * found there with duplicates of the calculation, descending into nested groups and into
     * head/tail or head-suppression wrappers. Set alias definitions are left untouched, and any
     * other set child raises an internal error. The same shape rules are checked beforehand by
     * Util.canMoveToOtherGroupNodes.
     */
    private void addToOtherGroupNodes(IXQEQueryNode        aGroup, 
                                      MDXCalculatedMemberReference calcRef,
                                      IXQENodeFactory      factory,
                                      IHierarchy           targetHier)
    {
        // A crossjoin's operands are read from its parent node, which is the same node Util passes
        // to canMoveToOtherGroupNodes in the crossjoin case.
        if (aGroup.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
        {
            aGroup = aGroup.getParent();
        }

        IXQEQueryNode otherGroup;
        // With one child, that child is the side to rewrite; with two, child 1 is used.
        if (aGroup.getNumberChildren () == 1)
        {
            otherGroup = aGroup.getChild(0);
        }
        else
        {
            // go to the other side of the nested expression
            otherGroup =  aGroup.getChild(1);
        }

        // A nested group is rewritten on its own other side first, and only then gets calcRef as
        // its NLC filler member.
        if (otherGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
        {
            // call this function to do the other side of the nesting group 
            addToOtherGroupNodes (otherGroup, calcRef, factory, targetHier);
            ((CogMDXGroup)otherGroup).setSetNLCFillerMember(calcRef);
        }
        else
        if (otherGroup.getType() == OLAPNodeTypeEnum.MDX_SET
            && otherGroup.getNumberChildren() == 1
            && otherGroup.getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) 
            && ((MDXDefaultMember)otherGroup.getChild(0)).getPropertyIsNoMember()
            && ((MDXDefaultMember)otherGroup.getChild(0)).getHierarchy() == targetHier)
        {
            // a set holding only the no member of the target hierarchy
            replaceDefaultMember(otherGroup.getChild(0), calcRef, factory, targetHier);
        }
        else
        if (otherGroup.getType() == OLAPNodeTypeEnum.MDX_SET)
        {
            // A default member that is not a no member, or a tuple without a no member of
            // targetHier, makes replaceDefaultMember raise an internal error rather than being
            // skipped.
            for (int setIndex = 0; setIndex < otherGroup.getNumberChildren(); setIndex++)
            {
                IXQEQueryNode setChild = otherGroup.getChild(setIndex);
        
                if (setChild.isOfCategory(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) || setChild.isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE))
                {
                    replaceDefaultMember(setChild, calcRef, factory, targetHier);
                }
                else
                if (setChild.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP))
                {
                    addToOtherGroupNodes ((CogMDXGroup)setChild, calcRef, factory, targetHier);
                }
                else
                if (setChild.getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION || setChild.getType() == OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION)
                {
                    // Head/tail and head-suppression nodes hold the set to rewrite as their first
                    // child.
                    addToOtherGroupNodes (setChild.getChild(0), calcRef, factory, targetHier);
                }
                else
                if (setChild.getType() != OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION)
                {
                    calcRef.throwInternalError("Error");
                }
            }
        }
    }
    
    /**
     * Replaces the first no member of the target hierarchy inside a tuple with a duplicate of
     * calcRef, and puts a current member of calcRef's hierarchy where calcRef was. Before the
     * duplicate is made, the definition is retargeted and wrapped in an add-member-to-context
     * node. A missing tuple, or a tuple with no matching member, is an internal error.
     */
    private void replaceDefaultMember(IXQEQueryNode  theSet, 
                                      MDXCalculatedMemberReference calcRef,
                                      IXQENodeFactory factory,
                                      IHierarchy     target)
    {
        // A bare no member is first wrapped in a new tuple so that the same tuple search below can
        // replace it.
        if(theSet.isOfCategory(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) 
           && ((MDXDefaultMember)theSet).getPropertyIsNoMember())
        {
            // put a tuple of the member
            IXQEQueryNode tuple = factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
            theSet.insertParent(tuple);
            theSet = tuple;
        }
        if(theSet.getType() != OLAPNodeTypeEnum.MDX_TUPLE)
        {
            theSet.throwInternalError("Unable to move the nested level calculation.");
        }
        // Set only when a replacement happened; it decides below whether lock node planning is
        // switched on.
        boolean lockeTNodeAddMemberToContext = false;
        int i ;
        for(i = 0 ; i < theSet.getNumberChildren() ; i++)
        {
            if(theSet.getChild(i).isOfCategory(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER)
               && ((MDXDefaultMember)theSet.getChild(i)).getPropertyIsNoMember() 
               && ((MDXDefaultMember)theSet.getChild(i)).getHierarchy() == target)
            {
                // Only the first matching no member is replaced. The context node gets a deep
                // copy, because this member itself is swapped out of the tuple a few steps later.
                MDXDefaultMember aDefaultMember = (MDXDefaultMember)theSet.getChild(i);
                
                
                // deep copy the member taken from the group set
                MDXDefaultMember defaultMemberToAddToContext =
                (MDXDefaultMember)factory.deepCopyNode(aDefaultMember);
            
                // build a Current Member expression
                MDXCurrentMember newCurrentMember = MDXBuilder.buildMDXCurrentMemberExpr(factory, calcRef.getHierarchy());

                // set the hierarchy of the definition to the new target 
                calcRef.getDefinition().setHierarchy(aDefaultMember.getHierarchy());

                // add in a tnode add member []
                MDXBuilder.insertTNodeAddMemberToContext(factory, (AbstractMDXNode)calcRef.getDefinition().getChild(0), defaultMemberToAddToContext);   // add the no member

                lockeTNodeAddMemberToContext = true;

                // duplicate the calculated member
                MDXCalculatedMemberReference newCalcRef = MDXBuilder.duplicateCalcReference(calcRef, factory);

                // put a new calculated member reference in the place of the default member
                theSet.exchangeChildNode (aDefaultMember, newCalcRef, false);
                
                // replace the original calculated member with a current member.
                if (calcRef.getParent() != null)
                {
                    // Skipped when calcRef has no parent; the duplicate is still placed in the
                    // tuple.
                    calcRef.getParent().exchangeChildNode(calcRef, newCurrentMember, false);
                }
                
               // mark the nested level calculation as moved.
               calcRef.getDefinition().setIsNestedLevelCalc(false);

                // Breaking leaves i below the child count, which the check that follows reads as
                // success.
                break;
            }
            
        }

        // i reaches the child count only when the tuple holds no no member of target, which
        // includes a tuple with no children.
        if (i == theSet.getNumberChildren())
        {
            theSet.throwInternalError("Could not find the default member to move the calculation to." + target);
        }
 
        // enable lock node planning once a member was added to the calculation's context
        int tnodeType = OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT;
        // Lock node planning is switched on for the add-member-to-context type only when it is not
        // yet enabled and its lock type is not already that type.
        if (lockeTNodeAddMemberToContext == true &&
            !calcRef.getPlanningEnvironment().getLockNodeQueryPlanningEnabled() && 
            calcRef.getPlanningEnvironment().getLockNodeType() != tnodeType)
        {
            calcRef.getPlanningEnvironment().enableLockNodeQueryPlanning(tnodeType);
        }
    }
    
    /**
     * Accepts the reference only when its definition carries the nested level flag and a target
     * hierarchy exists; each outcome is traced with its reason.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode     currNode,
                                       PlanningEnvironment env)
    {
        XQETrace                     trace = env.getTrace();
        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)currNode;

        // 1. The calculated member is a grouped nested level expression
        if (!calcRef.getDefinition().isNestedLevelCalc())
        {
            traceNodeCondition(false,
                               "The calculated member is not a grouped nested level expression.",
                               trace);
            return false;
        }

        // Null when neither the enclosing tuple nor the other operand of the enclosing group
        // offers a usable no member.
        IHierarchy hierarchy = Util.getHierarchyToMoveTheCalculationTo(calcRef);

        // 2. The CogMDXGroup has a default member on a different hierarchy
        //    to move the calculation to
        if (hierarchy == null)
        {
            StringBuilder errMsg = new StringBuilder("There is no default member on a different hierarchy ");
            errMsg.append("to move the calculated member to.");
            traceNodeCondition(false,
                               errMsg.toString(),
                               trace);
            return false;
        }

        traceNodeCondition(true,
                           "The nested level calculation can be moved to a different hierarchy.",
                           trace);

        return true;
    }
}
