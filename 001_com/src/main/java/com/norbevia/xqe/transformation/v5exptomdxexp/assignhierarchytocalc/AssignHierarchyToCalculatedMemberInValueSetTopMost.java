package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * Visits a topmost local AutoAggCalculatedMemberRef in a V5 multiple edge and assigns a hierarchy such that it can be grounded.
 * Can grounds any shell hierarchy among the edges.
 * 
 * Pseudo code for resolving hierarchy for the set.
 * If not topmost 
 *     #. resolveMDXHierInfo() 
 *     #. If Hierarchies is empty and not QueryHiearchy, use measure 
 *     #. Else, find first projected hierarchy
 * Else
 *     #. x + y -> Add first hierarchy that is not shell
 *     #. If no x + y, then unreferenced
 *     #. If unferenced, add first hierarchy that is not shell
 */
public final class AssignHierarchyToCalculatedMemberInValueSetTopMost extends AbstractAssignHierToCalcMemberInValueSet
{
   /**
    * Constructs a AssignHierarchyToCalculatedMemberInValueSetTopMost transformation.
    */
   public AssignHierarchyToCalculatedMemberInValueSetTopMost()
   {
      // Runs in planning pass 3 on nodes of type 1013, the type cast to
      // MDXCalculatedMemberReference in apply and the node conditions.
      super();
      
      mName = "Assign a hierarchy to a calculated member located in the topmost valueSet if is not defined by means of summary functions.";
      mPassNumbers = new int[]{3};
      mTypes = new int[]{OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
   }
   
   /* (non-Javadoc)
    * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
    */
   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      MDXCalculatedMemberReference calcMemberReference = (MDXCalculatedMemberReference)node;
      // Captured before applyHierarchy so the loop below can still recognise edge groups keyed to
      // the shell hierarchy the calculation had on entry.
      IHierarchy originalCalcHierarchy = calcMemberReference.getDefinition().getHierarchy();

      // Attempt to apply a 'compatible' hierarchy 
      ChosenHierarchy result = resolveCalculationHierarchy(node);
      applyHierarchy(calcMemberReference, environment, result, false);

     // In addition to grounding this calculation, ground other shell hierarchies in this set
     // to the same hierarchy as this calculation

     // If there are multiple edges, navigate the parent to the v5Edge to decide if we need to ground 
     // other V5EdgeGroups.
     V5Edge v5Edge = (V5Edge)node.getAncestorOfType(V5NodeTypeEnum.EDGE);
     // Only a V5Edge with several children has sibling edge groups that may need grounding to the
     // same hierarchy.
     if (v5Edge.getNumberChildren() > 1)
     {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IHierarchy finalCalcHierarchy = result.getChosenHiearchy();
        for(IXQEQueryNode child : v5Edge.getChildren()) 
        {
           // Edge groups whose property hierarchy is the original shell or the newly chosen
           // hierarchy already line up with the calculation, so no default member is added for
           // them.
           if (child.getType() == V5NodeTypeEnum.EDGEGROUP && 
               (((V5EdgeGroup)child).getPropertyHierarchy().equals(originalCalcHierarchy) || 
                ((V5EdgeGroup)child).getPropertyHierarchy().equals(finalCalcHierarchy)))
           {
               // Skip processing for this child as this is the edgeGroup with the original or final calculation hierarchy.
              continue;
           }

           AbstractMDXSet edgePath = (AbstractMDXSet)child;
           
           // The path that contains this calculation is skipped; wrapping it would put a default
           // member of the calculation's own hierarchy around the calculation.
           if (calcMemberReference.isAncestor(edgePath)) 
           {
              continue;               
           }
           
           MDXHierInfo edgePathHierInfo = null;
           try
           {
              // Any failure while computing hierarchy info just skips this child, so one bad path
              // does not stop the others from being grounded.
              edgePathHierInfo = edgePath.getHierarchyInfo();
           }
           catch(Throwable t)
           {
              // found invalid hierarhciesExprs
              continue;
           }            
           
           if (edgePathHierInfo.projectsHierarchy(originalCalcHierarchy) || edgePathHierInfo.projectsHierarchy(finalCalcHierarchy))
           {
               // Skip processing for this hierarchy is already been projected.
               continue;
           }                 
           
           // The child is wrapped in a new group holding a set with the default member of the
           // chosen hierarchy, so every edge path projects that hierarchy.
           MDXDefaultMember defaultMemeber = MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory, finalCalcHierarchy);
           MDXSet set = MDXBuilder.buildMDXSetExpr(nodeFactory, defaultMemeber);
           CogMDXGroup currGroup = (CogMDXGroup)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);
           currGroup.addChild(set);
           StringBuilder propertyValue = new StringBuilder("defaultMember");
           // NOTE : The ID is merely a placeholder. If the hierarchy is part of the slicer, its not guaranteed to be
           // projected by the edge.
           propertyValue.append("_");
           // The property is always "defaultMember_", the same for every wrapped child, so it
           // cannot tell groups apart.
           currGroup.setRefDataItemProperty(propertyValue.toString());
           // The new group is inserted as the child's parent; the child stays in place beneath it.
           edgePath.insertParent(currGroup);
        }
     }
   }
   
   /**
    * Attempts to resolve an appropriate hierarchy to assign to the calculation.
    * @param node The calculation node to resolve a hierarchy for.
    * @return The choosen hierarchy result.
    */   
   @Override
   protected ChosenHierarchy resolveCalculationHierarchy(IXQEQueryNode node)
   {
      // A result returned with only a reason and no chosen hierarchy means this transformation
      // resolved nothing.
      String notTopmostReason     = "Is not a topmost calculation.";
      ChosenHierarchy result      = new ChosenHierarchy();
      V5Edge v5Edge               = (V5Edge)node.getAncestorOfType(V5NodeTypeEnum.EDGE);
      IXQEQueryNode[] ancestorGroups = node.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
      
      // Can not be topmost if nested in more than one groups.
      if (ancestorGroups.length != 1)
      {
         result.setTakenFrom(notTopmostReason);
         return result;
      }

      MDXCalculatedMemberReference calculatedMemberReference = (MDXCalculatedMemberReference) node;
      MDXHierInfo aboveCalcHierInfo = v5Edge.getPropertyPatternHierInfo();
      MDXCalculatedMemberDefinition definition = calculatedMemberReference.getDefinition();
      ShellHierarchy shellHierarchy = (ShellHierarchy) definition.getHierarchy();
      boolean areMeasuresProjected  = false;

      // Optimization check for the case where a valueset has a single hiearchy with a single AutoAggCalculatedMemberReference. 
      // This can be targeted to the unprojected measures hiearchy.
      //
      // False positives :
      // (i) When an edge that is not v5Edge projects measures hiearchy.
      // (ii) When there are more than one AutoAggCalculatedMemberReference below the n-edges.
      // (ii) When the one AutoAggCalculatedMemberReference projects multiple hiearchies (including measures).
      //
      // Find out if the edges other than the one calculation is in projects measure.
      MDXQuery mdxQuery  = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
      // Measures projected on any other V5Edge of the query disable both measure-hierarchy
      // shortcuts below.
      IXQEQueryNode[] v5Edges = mdxQuery.getChildrenOfType(V5NodeTypeEnum.EDGE);
      for(int i = 0; i < v5Edges.length; i++)
      {
         V5Edge currV5Edge = (V5Edge)v5Edges[i];
         if (currV5Edge == v5Edge)
            continue;
         MDXHierInfo patternHierInfo = currV5Edge.getPropertyPatternHierInfo();
         if (patternHierInfo.projectsMeasures())
         {
            areMeasuresProjected = true;
            break;
         }
      }

      // Check other properties of the calculation.
      boolean targetCase = !areMeasuresProjected && ancestorGroups[0].getDescendantsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP, false).size() == 0;
      // There could be another group node below this node.
      IXQEQueryNode[] groups = v5Edge.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false);
      if (targetCase)
      {
         for (IXQEQueryNode currGroup : groups)
         {
            if ( currGroup != ancestorGroups[0])
            {
               // Every other group under the edge must also be free of nested groups; one nested
               // group is enough to leave the fast path.
               targetCase = currGroup.getDescendantsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP, false).size() == 0 ;
               if (!targetCase)
                  break;
            }
         }

         if (targetCase)
         {
            // Every projected hierarchy of this edge must be either the calculation's shell hierarchy or a measure hierarchy.
            for(IHierarchy currentHier : aboveCalcHierInfo.getProjectedHierarchies())
            {
               // A shell other than the calculation's own, or a real hierarchy outside the
               // measures dimension, means the edge holds more than one meaningful hierarchy.
               if (currentHier.isShell() && !currentHier.equals(shellHierarchy))
               {
                  targetCase = false;
                  break;
               }
               else if (!currentHier.isShell() && !currentHier.getDimension().isMeasuresDimension())
               {
                  targetCase = false;
                  break;
               }
            }

            if (targetCase)
            {
               AbstractMDXNode calcExpression = (AbstractMDXNode)definition.getChild(0);
               
               // Add the condition of NODE_UDS (or a set of them) 
               targetCase = calcExpression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION);
               // Because && binds tighter than ||, a definition expression with more than one
               // child ends the fast path even when the category test already failed.
               if (targetCase && calcExpression.getType() != OLAPNodeTypeEnum.MDX_COUNT || calcExpression.getNumberChildren() > 1)
               {
                  targetCase = false;
               }
            }
            
            if (targetCase == true)
            {
               // Reached only when the edge's only real hierarchies are measures and the
               // definition is a single category-1062 expression of type 1087.
               result.setChosenHiearchy(mdxQuery.getMeasuresHierarchy());
               result.setTakenFrom("an unprojected measure hierarchy for a single hiearchy edge.");
               result.setDefinition(definition);
               return result;
            }
         }
      }

      MDXHierInfo calcRealHierInfo = resolveMDXHierInfoForCalculation(calculatedMemberReference);
      CogMDXGroup grandParentNode = getCogMDXGroupGrandparentOverTNodeSet(calculatedMemberReference);
      
      MDXHierInfo belowCalcHierInfo = null;
      try
      {
         // If the group below reports invalid hierarchies, its info is rebuilt from nesting
         // branches; any other runtime error propagates.
         belowCalcHierInfo = grandParentNode.getHierarchyInfo();
      }
      catch(XQERuntimeException e)
      {
         // found invalid hierarhciesExprs
         if (e.getMessageKey().getName().equals("PLN_InvalidHierarchies"))
         {
            belowCalcHierInfo = getHierInfoFromGroupNestingBranchesWithCurrentMemberSetOfShellHier(grandParentNode);
         }
         else
         {
            throw e;
         }
      }      
      
      // Should this calculation target a sibling hierarchy in the same set.
      boolean hasSiblingRealHierarchy =   (v5Edge.getNumberChildren() > 1 ) && 
                                           shellHierarchy.getDepth() == 1 && 
                                           !aboveCalcHierInfo.projectsHierarchy(shellHierarchy);

      // Go ahead and target a sibling hierarchy, if true.
      if (hasSiblingRealHierarchy)
      {
         result.setChosenHiearchy(aboveCalcHierInfo.getProjectedHierarchy(0));
         result.setTakenFrom("a hierarchy from a sibling set.");
         result.setDefinition(definition);
         return result;
      }
      
      // If this calculation does not exist in the context of measures, then target the unprojected
      // measure hierarchy.
      if (areMeasuresProjected == false) 
      {
         // With no measures on other edges, a calculation that projects nothing, or only one shell
         // hierarchy, goes to the measures hierarchy.
         if (calcRealHierInfo.getNumProjectedHierarchies() == 0 || 
             (calcRealHierInfo.getNumProjectedHierarchies() == 1 && calcRealHierInfo.projectsShellHierarchy())) 
         {
            result.setChosenHiearchy(mdxQuery.getMeasuresHierarchy());
            result.setTakenFrom("an unprojected measure hierarchy for a single hiearchy edge.");
            result.setDefinition(definition);
            return result;
         }
      }

      // The calculation depth analysis may not yield a consistent result yet.
      // Need Info for above and below. The variables above and belowCalcHierInfo have been set above.
      // Check if we can assign hierarchy directly to the local node.
      IHierarchy nextAboveHierarchy = null;
      IHierarchy unrefHier          = getUnreferencedHierarchy(mdxQuery);
      // When the shell hierarchy is already projected above, an unreferenced query hierarchy is
      // tried first; if it yields nothing, the later steps still run.
      boolean assignUnusedHierarchy = aboveCalcHierInfo.projectsHierarchy(shellHierarchy) && unrefHier != null;
      
      if (assignUnusedHierarchy)
      {
         assignUnusedHierarchy(result, calculatedMemberReference, unrefHier);
         if (result.getChosenHiearchy() != null)
            return result;
      }

      boolean sameHierInfoAboveAndBelow = aboveCalcHierInfo.equals(belowCalcHierInfo);

      // For calculations with different projected hierarchies in the above and below hierInfos, 
      // the calculation is not treated as topmost.
      if (!sameHierInfoAboveAndBelow)
      {
         result.setTakenFrom ("The calculated member is not in a topmost valueSet.");
         return result;
      }
      
      // Now try the case where the hierInfos look the same.
      aboveCalcHierInfo.extractHierInfo(belowCalcHierInfo);
      if (aboveCalcHierInfo.getNumProjectedHierarchies() > 0)
         nextAboveHierarchy = aboveCalcHierInfo.getProjectedHierarchy(aboveCalcHierInfo.getNumProjectedHierarchies() - 1);
      
      // Summary-based definitions are resolved by the simple-summary rule, which fills the result
      // itself.
      if (AssignHierarchyToCalculatedMemberInValueSetSimpleSummary.resolveCalcHierarchy(result, definition, belowCalcHierInfo, nextAboveHierarchy, grandParentNode))
      {
         result.setTakenFrom ("The definition of the calculated member does reference summaries.");
         return result;
      }
      
      StringBuilder msgStr = null; 
      // msgStr is passed as null, so these conditions report no message back.
      if (AssignHierarchyToCalculatedMemberInValueSetComplexSummary.queryCondition(node, msgStr) &&
          AssignHierarchyToCalculatedMemberInValueSetComplexSummary.nodeCondition(node, msgStr))
      {
         result.setTakenFrom ("The definition of the calculated member does reference summaries.");
         return result;
      }
      else if (AssignHierarchyToMeasureCalculatedMemberInValueSet.isApplicable(node, null))
      {
         result.setTakenFrom ("This is a measure calculated member.");
         return result;
      }

      if (result.getChosenHiearchy() == null && assignUnusedHierarchy == false)
      {
         // if there just one hierarchy projected, then ground the single one.
         if (belowCalcHierInfo.getNumProjectedHierarchies() > 1)
         {
            belowCalcHierInfo.extractHierInfo(definition.getHierarchyInfo());
            // Nothing left after removing the definition's hierarchies is treated as an internal
            // error.
            if (belowCalcHierInfo.getNumProjectedHierarchies() == 0)
               node.throwInternalError("");
            IHierarchy nextBelowHierarchy = belowCalcHierInfo.getProjectedHierarchy(0);

            // The hierarchy below is taken only when it is a real measures hierarchy that the
            // calculation also projects; otherwise the unused-hierarchy fallback is used.
            if (!nextBelowHierarchy.isShell() && nextBelowHierarchy.getDimension().isMeasuresDimension() && 
                        calcRealHierInfo.projectsHierarchy(nextBelowHierarchy))
            {
               result.setChosenHiearchy(nextBelowHierarchy);
               result.setTakenFrom ("the hiearchy below the calculation depth.");
               result.setDefinition(definition);
            }
            else
            {  
               assignUnusedHierarchy = true;
            }
         }
         else
         {
            assignUnusedHierarchy = true;
         }

      }
      
      if (result.getChosenHiearchy() == null)
      {
         // Last resort: the nearest hierarchy above, which is null when nothing was projected or
         // the summary step was never reached.
         assignUnusedHierarchy(result, calculatedMemberReference, nextAboveHierarchy);
      }
      
      // If there is no evidence implicating this transformation, be sure to provide a reason.
      if (result.getTakenFrom() == null)
      {
         result.setTakenFrom ("Unable to resolve the hierarchy for the target calculated member."); 
      }
      return result;
   }   

   /* (non-Javadoc)
    * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
    */
   @Override
   public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      return queryCondition(node, environment);
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
    */
   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();

      MDXCalculatedMemberReference calcMemberReference = (MDXCalculatedMemberReference) node;
      IHierarchy calcHierarchy = calcMemberReference.getDefinition().getHierarchy();
      // Only calculations whose hierarchy is still a shell qualify.
      if (!calcHierarchy.isShell())
      {
         traceNodeCondition (false, "The hierarchy of the calculated member has already been resolved.", trace);
         return false;
      }

      V5Edge v5Edge = (V5Edge)node.getAncestorOfType(V5NodeTypeEnum.EDGE);
      // Every child of the edge must be either the edge group for this calculation's shell
      // hierarchy or a category-1021 node; anything else rejects the node.
      for(IXQEQueryNode child : v5Edge.getChildren()) 
      {
         if (child.getType() == V5NodeTypeEnum.EDGEGROUP && 
             (((V5EdgeGroup)child).getPropertyHierarchy().equals(calcHierarchy)))
            continue;
         
         // By allowing calculated members to exists outside of the set, enables the transformations  
         // that handle them to be more like this transformation. However, cases whose expected behaviour
         // is not well defined are excluded when the calculated members are outside the set.
         if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
            continue;
         
         traceNodeCondition (false, "The ancestor V5Edge has a non AbstractMDXSet child.", trace);
         return false;
      }
      return nodeCondition(node, environment);
   }  
}
