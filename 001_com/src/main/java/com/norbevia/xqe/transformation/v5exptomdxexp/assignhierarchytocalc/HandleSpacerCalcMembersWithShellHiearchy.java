/*
 * Replaces a crosstab spacer calculation that still sits on a shell hierarchy with a currentMember
 * of the hierarchy projected two grouping levels above it. passesNodeCondition requires a shell
 * hierarchy and the nested spacer shape tested by isNestedCrosstabSpacerWithCellValue. It then
 * rejects the node when another reference to a calculation on the same hierarchy sits under a
 * grandparent that projects a calculation on the chosen hierarchy. apply resolves the hierarchy
 * again, hands it to the inherited applyHierarchy, and swaps the reference for the new
 * currentMember. Grouping levels come from CogMDXGroup nodes when present and from V5 edge groups
 * otherwise.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;

public class HandleSpacerCalcMembersWithShellHiearchy extends AbstractAssignHierToCalcMemberInValueSet
{
    /**
     * Texts passed to throwInternalError when an expected enclosing group is missing during the
     * climb in resolveCalculationHierarchy or passesNodeCondition.
     */
    private final static String PARENT_V5_GROUP_NULL = "parentV5Group == null";
    private final static String GRANDPARENT_V5_GROUP_NULL = "grandparentV5Group == null";
    private final static String GRANDPARENT_COGMDXGROUP_NULL = "grandparentCogMDXGroup == null";

    /**
     * Lists only calculated member reference nodes as targets, so both overrides can cast the
     * target to MDXCalculatedMemberReference.
     */
    public HandleSpacerCalcMembersWithShellHiearchy() {
        mName = "Transforms the crosstab spacer calc into a currentMember of the hierarchy of the ancestor CogMDXGroup.";
        mPassNumbers = new int[] {3};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
    }

    @Override
    public void apply(IXQEQueryNode target, PlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        // The hierarchy is resolved again here from the reference's ancestors, which gives the
        // same result as in passesNodeCondition as long as the tree is unchanged between the two
        // calls.
        ChosenHierarchy result = resolveCalculationHierarchy(target);
        MDXCalculatedMemberReference calcMemberReference = (MDXCalculatedMemberReference) target;
        // applyHierarchy receives the reference while it is still under its parent, before the
        // exchange below puts the currentMember in its place; the true flag is passed as it
        // stands.
        applyHierarchy(calcMemberReference, environment, result, true);
        // The replacement is a currentMember expression on the chosen hierarchy, so the spacer
        // position takes the current member of the enclosing grouping hierarchy instead of a
        // calculated member.
        MDXCurrentMember currMember = MDXBuilder.buildMDXCurrentMemberExpr(factory, result.getChosenHiearchy());
        IXQEQueryNode parentNode = calcMemberReference.getParent();
        parentNode.exchangeChildNode(target, currMember);
    }
    
    @Override
    protected ChosenHierarchy resolveCalculationHierarchy(IXQEQueryNode target)
    {
        MDXCalculatedMemberReference calcMemberReference = (MDXCalculatedMemberReference) target;
        IHierarchy hierarchy = null;
        // The nearest CogMDX group is passed over, and the hierarchy comes from the next CogMDX
        // group above it, the grandparent, using its first projected hierarchy.
        CogMDXGroup parentGroup = (CogMDXGroup) calcMemberReference.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        if(parentGroup != null)
        {
            CogMDXGroup grandparentGroup = (CogMDXGroup) parentGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
            if (grandparentGroup == null)
            {
                target.throwInternalError(GRANDPARENT_COGMDXGROUP_NULL);
            }
            hierarchy = grandparentGroup.getHierarchyInfo().getProjectedHierarchy(0);
        }
        else
        {
            // Without any CogMDX group above, the same two-level climb is made through V5 edge
            // groups, and the grandparent edge group's property hierarchy is used.
            V5EdgeGroup parentV5Group = (V5EdgeGroup) calcMemberReference.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
            if (parentV5Group == null)
            {
                target.throwInternalError(PARENT_V5_GROUP_NULL);
            }
            V5EdgeGroup grandParentV5Group = (V5EdgeGroup) parentV5Group.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
            if (grandParentV5Group == null)
            {
                target.throwInternalError(GRANDPARENT_V5_GROUP_NULL);
            }            
            hierarchy = grandParentV5Group.getPropertyHierarchy();
        }
        // The result is always tagged ABOVE_CALCULATION and carries the reference's definition;
        // the hierarchy is not checked for null here, and passesNodeCondition rejects a null
        // result.
        ChosenHierarchy result = new ChosenHierarchy();
        result.setChosenHiearchy(hierarchy);
        result.setTakenFrom(ChosenHierarchy.ABOVE_CALCULATION);
        result.setDefinition(calcMemberReference.getDefinition());
        return result;
    }

   
    @Override
    public boolean passesNodeCondition(IXQEQueryNode target,
            PlanningEnvironment environment) {

        MDXCalculatedMemberReference calculatedMemberReference = (MDXCalculatedMemberReference)target;
        XQETrace trace = environment.getTrace();

        MDXCalculatedMemberDefinition definition = calculatedMemberReference.getDefinition();
        IHierarchy hierarchy = definition.getHierarchy();
        
        String notApplicable = "Target calculated references is not a crosstab spacers assigned to a shell hierarchy.";
        
        // Only references whose definition still sits on a shell hierarchy are candidates.
        if(!hierarchy.isShell())
        {
            traceNodeCondition(false, notApplicable, trace);
            return false;
        }
        
        // A reference with the spacer shape must also pass the conflict search below; any other
        // shape falls through to the not-applicable result at the end.
        if(isNestedCrosstabSpacerWithCellValue(calculatedMemberReference))
        {
            MDXQuery mdxQuery = (MDXQuery) definition.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            // Every calculated member definition under the query node is scanned, because other
            // references to a calculation on the same shell hierarchy can block this one.
            IXQEQueryNode[] definitions = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
            
            ChosenHierarchy result = resolveCalculationHierarchy(target);
            // A null chosen hierarchy means no grouping level above the spacer supplies one, so
            // there is nothing to turn the spacer into.
            if(result.getChosenHiearchy() == null)
            {
                traceNodeCondition(false, notApplicable, trace);
                return false;
            }
            
            for(int i=0; i<definitions.length; i++)
            {
                // We should go through all definitions, and try to find out one definition that has same hierarchy with this calculated member. 
                IHierarchy currHierarchy = ((MDXCalculatedMemberDefinition)definitions[i]).getHierarchy();
                // Only definitions on the same shell hierarchy as the target have their references
                // examined for a conflict.
                if(currHierarchy.equals(hierarchy))
                {
                    ((MDXCalculatedMemberDefinition)definitions[i]).setHierarchy(hierarchy);
                    List<MDXCalculatedMemberReference> calcRefs = ((MDXCalculatedMemberDefinition)definitions[i]).getCalcMemberRefs();
                    
                    for(MDXCalculatedMemberReference currCalcRef : calcRefs)
                    {
                        // The target itself is skipped, and so are references nested inside a
                        // calculated member definition; only references outside any definition are
                        // compared.
                        if(calculatedMemberReference == currCalcRef || null != currCalcRef.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION))
                        {
                            continue;
                        }
                        
                        // For each other reference, this finds the hierarchy two levels up and
                        // whether that level projects a calculation, using the same CogMDX group
                        // then V5 edge group climb as resolveCalculationHierarchy.
                        CogMDXGroup parentGroup = (CogMDXGroup) currCalcRef.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                        IHierarchy grandparentHierarchy = null;
                        boolean grandPProjectsCalculation = false;
                        if(parentGroup != null)
                        {
                            CogMDXGroup grandparentGroup = (CogMDXGroup) parentGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                            if (grandparentGroup != null)
                            {
                                grandparentHierarchy = grandparentGroup.getHierarchyInfo().getProjectedHierarchy(0);
                                // A grandparent CogMDX group projects a calculation when its first
                                // child is an MDX set holding at least one calculated member
                                // reference.
                                grandPProjectsCalculation = grandparentGroup.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET &&
                                        ((MDXSet)grandparentGroup.getChild(0)).getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE).length > 0;
                            }
                            else
                            {                            
                                // With a parent group but no grandparent group, the nearest V5
                                // edge group above the parent group stands in for the grandparent.
                                V5EdgeGroup grandPV5Group = (V5EdgeGroup) parentGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
                                if (grandPV5Group == null)
                                {
                                    currCalcRef.throwInternalError(GRANDPARENT_V5_GROUP_NULL);
                                }
                                grandparentHierarchy = grandPV5Group.getPropertyHierarchy();
                                // A V5 edge group projects a calculation when its first child is a
                                // value set whose own first child is either an MDX set holding a
                                // calculated member reference or, failing that, a V5 set function
                                // holding a member function.
                                grandPProjectsCalculation = grandPV5Group.getChild(0).getType() == V5NodeTypeEnum.VALUESET && 
                                        grandPV5Group.getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET &&
                                        grandPV5Group.getChild(0).getChild(0).getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE).length > 0;
                                if (!grandPProjectsCalculation)
                                {
                                    grandPProjectsCalculation = grandPV5Group.getChild(0).getType() == V5NodeTypeEnum.VALUESET && 
                                        grandPV5Group.getChild(0).getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN &&
                                        grandPV5Group.getChild(0).getChild(0).getChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN).length > 0;                        
                                }
                            }
                        }
                        else
                        {
                            // With no CogMDX group at all, the climb goes from the parent V5 edge
                            // group to the grandparent V5 edge group, and the same two projection
                            // tests are applied.
                            V5EdgeGroup parentV5Group = (V5EdgeGroup) currCalcRef.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
                            if (parentV5Group == null)
                            {
                                currCalcRef.throwInternalError(PARENT_V5_GROUP_NULL);
                            }
                            V5EdgeGroup grandPV5Group = (V5EdgeGroup) parentV5Group.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
                            if (grandPV5Group == null)
                            {
                                currCalcRef.throwInternalError(GRANDPARENT_V5_GROUP_NULL);
                            }
                            grandparentHierarchy = grandPV5Group.getPropertyHierarchy();
                            grandPProjectsCalculation = grandPV5Group.getChild(0).getType() == V5NodeTypeEnum.VALUESET && 
                                    grandPV5Group.getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET &&
                                    grandPV5Group.getChild(0).getChild(0).getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE).length > 0;
                            if (!grandPProjectsCalculation)
                            {
                                grandPProjectsCalculation = grandPV5Group.getChild(0).getType() == V5NodeTypeEnum.VALUESET && 
                                    grandPV5Group.getChild(0).getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN &&
                                    grandPV5Group.getChild(0).getChild(0).getChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN).length > 0;                        
                            }
                        }
                        // A conflict is another reference whose grandparent projects a calculation
                        // on the very hierarchy chosen for the target. For example, if the target
                        // resolves to Store and another reference on the same shell hierarchy sits
                        // under a grandparent led by Store whose first set holds a calculation,
                        // the target is rejected.
                        if(grandPProjectsCalculation                        
                            && grandparentHierarchy != null
                            && grandparentHierarchy.equals(result.getChosenHiearchy()))
                        {
                            String msgNotApplicable = "The transformation is not applicable.";
                            traceNodeCondition(false, msgNotApplicable, trace);
                            return false;
                        }
                    }
                }
            }
            // No conflicting reference was found among the matching definitions, so the target is
            // accepted.
            String msg = "Target calculated references is a crosstab spacers assigned to a shell hierarchy.";
            traceNodeCondition(true, msg, trace);
            return true;
        }

        traceNodeCondition(false, notApplicable, trace);
        return false;
    }

    
    /**
     * Tests whether a reference is a spacer nested under a non-shell grouping level and, using the
     * edge pattern, whether that level's position allows the replacement. One branch works on
     * CogMDX groups; the other runs only when no CogMDX group is above and uses V5 value sets and
     * edge groups. Returns false whenever a test along the taken branch fails.
     */
    public static boolean isNestedCrosstabSpacerWithCellValue(MDXCalculatedMemberReference calculatedMemberReference)
    {
        IHierarchy calcHierarchy = calculatedMemberReference.getDefinition().getHierarchy();
        
        CogMDXGroup parentGroup = (CogMDXGroup) calculatedMemberReference.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        // The parent group must be a spacer replacement, and the grandparent must project the
        // parent and have a non-shell leading hierarchy.
        if (parentGroup != null && parentGroup.isSpacerReplacement())
        {
            CogMDXGroup grandparentGroup = (CogMDXGroup) parentGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
            if(grandparentGroup != null && grandparentGroup.isProjectedDescendant(parentGroup) && !grandparentGroup.getHierarchyInfo().getProjectedHierarchy(0).isShell())
            {
                // retrieve the hierarchy information of the edge from the pattern.
                 MDXHierInfo patternHierInfo = null;
                 // The edge pattern gives the edge's projected hierarchies in order, and the index
                 // comparisons below are made against it, so a missing pattern is an internal
                 // error.
                 V5Edge v5Edge = (V5Edge) calculatedMemberReference.getAncestorOfType(V5NodeTypeEnum.EDGE);
                 if (v5Edge != null)
                     patternHierInfo = v5Edge.getPropertyPatternHierInfo();
                 
                if (patternHierInfo == null)
                {
                    calculatedMemberReference.throwInternalError("Failed to compute the hierarchy info for " + 
                            "the edge projecting this calculation.");
                }
                 
                 // For example, a pattern of Store, Time and Measures has 3 projected hierarchies,
                 // so the last index is 2; a calculation on Measures at index 2 is last, while one
                 // on Time at index 1, or one not in the pattern, is not.
                 boolean isCalcHierarchyLastInPattern =   
                     patternHierInfo.projectsHierarchy(calcHierarchy) &&
                     patternHierInfo.getProjectedHierarchyIndex(calcHierarchy) == patternHierInfo.getNumProjectedHierarchies()-1;

                IHierarchy grandparentGroupHier = grandparentGroup.getFirstSetHierarchy();
         
                 int grandparentGroupHierIdx = patternHierInfo.getProjectedHierarchyIndex(grandparentGroupHier);
                 
                 // With the pattern Store, Time, Measures, a calculation on Time under a Store
                 // grandparent whose parent group has one child gives false, since neither the
                 // calculation nor the grandparent is last.
                 if(!isCalcHierarchyLastInPattern && grandparentGroupHierIdx < patternHierInfo.getNumProjectedHierarchies()-1 && 
                         parentGroup.getNumberChildren() == 1)
                 {
                     return false;
                 }
                 
                 // When the grandparent is not last and the parent group has more than one child,
                 // the parent's second projected hierarchy must be a non-shell pattern hierarchy
                 // at most one position after the grandparent's.
                 if(grandparentGroupHierIdx < patternHierInfo.getNumProjectedHierarchies()-1  && parentGroup.getNumberChildren() > 1)
                 {
                     // this code block is to handle the scenario like this
                     // MDXSet
                     //  MDXSet
                     //    MDXTupleExpr
                     //      MDXCurrentMember
                     //        store
                     //   MDXSet
                     //     Revenue
                     //     Year 2012
                     //     MDXGroup
                     //       Spacer
                     //       MDXTupleExpr
                     //         Store
                     //         MDXMemberExpr
                     IHierarchy nestedUndeCalcHier = parentGroup.getHierarchyInfo().getProjectedHierarchy(1);
                     if(nestedUndeCalcHier.isShell() || !patternHierInfo.projectsHierarchy(nestedUndeCalcHier))
                     {
                         return false;
                     }
                     int nestedUndeCalcHierIdx = patternHierInfo.getProjectedHierarchyIndex(nestedUndeCalcHier);
                     // With a Store grandparent at index 0, a nested Time at index 1 passes
                     // because 1 is not greater than 0 + 1, but a nested Measures at index 2 skips
                     // a level and gives false.
                     if(nestedUndeCalcHierIdx > grandparentGroupHierIdx+1)
                     {
                         return false;
                     }
                     
                 }
                 // If isDMForNormalization reports true for the grandparent's referenced data
                 // item, this branch does not return true; the V5 branch below runs only without a
                 // parent group, so the method then returns false.
                 if( !BuildXOLAPEdgeMappingUtilities.isDMForNormalization(grandparentGroup.getRefDataItemProperty()))
                 {
                     return true;
                 }
            }
        }
        
        // This is for the case where the edge has a single hierarchy pattern (i.e. shell hiearchy), 
        // but the result struture is having nested hierarchies.
        if (parentGroup == null)
        {
            // Here the spacer replacement is a V5 value set, its edge group must carry the
            // calculation's own hierarchy, and the grandparent edge group must have a non-null,
            // non-shell hierarchy.
            V5ValueSet parentValueSet = (V5ValueSet) calculatedMemberReference.getAncestorOfType(V5NodeTypeEnum.VALUESET);
            if (parentValueSet != null && parentValueSet.isSpacerReplacement())
            {
                V5EdgeGroup parentV5Group = (V5EdgeGroup) parentValueSet.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
                if (parentV5Group != null && parentV5Group.getPropertyHierarchy().equals(calculatedMemberReference.getDefinition().getHierarchy()))
                {
                    V5EdgeGroup grandParentV5Group = (V5EdgeGroup) parentV5Group.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
                    if (grandParentV5Group != null && grandParentV5Group.getPropertyHierarchy() != null && !grandParentV5Group.getPropertyHierarchy().isShell())
                    {
                        
                        V5Edge v5Edge = (V5Edge) calculatedMemberReference.getAncestorOfType(V5NodeTypeEnum.EDGE);  
                        // retrieve the hierarchy information of the edge from the pattern.
                        MDXHierInfo patternHierInfo = v5Edge.getPropertyPatternHierInfo();
                  
                        boolean isCalcHierarchyLastInPattern = patternHierInfo.projectsHierarchy(calcHierarchy) && 
                                             patternHierInfo.getProjectedHierarchyIndex(calcHierarchy) == patternHierInfo.getNumProjectedHierarchies()-1;
                      
                        //The previous hiearchy should be an un-shell hiearchy, in edge pattern. 
                        //And also it should be the first projected hiearchy in following value set.    
                        IHierarchy grandparentGroupHier = grandParentV5Group.getPropertyHierarchy();
                        int grandparentGroupHierIdx = patternHierInfo.getProjectedHierarchyIndex(grandparentGroupHier);

                        // The same pattern position rule as the CogMDX branch, with the value
                        // set's child count taking the place of the parent group's.
                        if(!isCalcHierarchyLastInPattern && grandparentGroupHierIdx < patternHierInfo.getNumProjectedHierarchies()-1 && 
                                                              parentValueSet.getNumberChildren() == 1)
                        {
                             return false;
                        }

                        // Unlike the CogMDX branch, which checks only the parent's second
                        // projected hierarchy, this checks every nested V5 edge group under the
                        // value set; any one that is shell, outside the pattern, or more than one
                        // position after the grandparent gives false.
                        if(grandparentGroupHierIdx < patternHierInfo.getNumProjectedHierarchies()-1  && parentValueSet.getNumberChildren() > 1 && 
                                                                        parentValueSet.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP) != null )
                        {
                             // this code block is to handle the scenario like this
                             // v5ValueSet
                             //  v5ValueSet
                             //    MDXTupleExpr
                             //      MDXCurrentMember
                             //        store
                             //   v5ValueSet
                             //     Revenue
                             //     Year 2012
                             //     MDXGroup
                             //       Spacer
                             //       MDXTupleExpr
                             //         Store
                             //         MDXMemberExpr

                            for(IXQEQueryNode nestedV5Group : parentValueSet.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP) )
                            {
                                  IHierarchy nestedUndeCalcHier = ((V5EdgeGroup) nestedV5Group).getPropertyHierarchy();
                                  if(nestedUndeCalcHier.isShell() || !patternHierInfo.projectsHierarchy(nestedUndeCalcHier))
                                  {
                                      return false;
                                  }
                                  int nestedUndeCalcHierIdx = patternHierInfo.getProjectedHierarchyIndex(nestedUndeCalcHier);
                                  if(nestedUndeCalcHierIdx > grandparentGroupHierIdx+1)
                                  {
                                      return false;
                                  }
                              }
                        }
                        
                        // The data item tested here belongs to the grandparent edge group's first
                        // child, cast to a value set.
                        if( !BuildXOLAPEdgeMappingUtilities.isDMForNormalization(((V5ValueSet) grandParentV5Group.getChild(0)).getRefDataItemProperty()))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        
        
        // Reached when neither branch accepted the reference.
        return false;       
    }
}
