package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.nestedlevelcalculation.Util;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;

/**
 * Adds the default member of a calculation's hierarchy to the context of calculations
 * that depend on the context of the hierarchy they are defined in.
 */
public final class AddDefMemberToContextDepCalcs extends Transformation
{

   /**
    * Constructor.
    */
   public AddDefMemberToContextDepCalcs()
   {
      mName = "Add Default Member To Context Dependent Calculations.";
      mPassNumbers = new int[]{5};
      mTypes = new int[]{OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
   }

   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      IXQENodeFactory factory = environment.getNodeFactory();
      
      // The cast holds because the constructor registers only node type 1013 as a trigger.
      MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)node;
      MDXCalculatedMemberDefinition calcDef = calcRef.getDefinition(); 
      IHierarchy hierarchy = calcDef.getHierarchy();
      
      // Set on both branches below, so never null when passed to the helper.
      AbstractMDXMember memberToAdd = null;
      
      if(hierarchy.getDimension().isMeasuresDimension())
      {
         // For  Measures dimension, we can't use the default member of the hierarchy.  We can't 
         // override a calculation's default member by adding the default member to the context of the 
         // query. 
         // For calculations in the Measures dimension, 
         // we use the query default measure.
         MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
         
         // Create a copy of the member that we will add -- we need to keep a reference
         // to the query default measure.
         memberToAdd = (AbstractMDXMember)factory.deepCopyNode(mdxQuery.getQueryDefaultMeasure());
      }
      else
      {
         // Build the node
         memberToAdd = MDXBuilder.buildMDXDefaultMemberExpr(factory, calcDef.getHierarchy());
      }

      // Now add the default member to the calculation.  Use a helper method that deals with the MDXTuple.
      IXQEQueryNode tNode = 
         MDXBuilder.insertTNodeAddMemberToContext(factory, (AbstractMDXNode)calcDef.getChild(0), memberToAdd);

      // Must add a message to the response.
      if(calcDef.isUserHierarchy())
      {
         // Severity 1 with a warning key; planning carries on after the message.
         int aSeverity = 1;
         environment.getResponseMessageFolder()
         .appendPlanningResponseMessage(new ResponseMessage(aSeverity, 
                                                            ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
                                                            XQEMessageKeys.WRN_DefinitionDependentOnItself));
      }
      
      // Ensure planning is completed on the inserted node.
      environment.enableLockNodeQueryPlanning(tNode.getType());
   }


   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace = environment.getTrace();
      MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)node;
      MDXCalculatedMemberDefinition calcDef = calcRef.getDefinition(); 
      IHierarchy hierarchy = calcDef.getHierarchy();

      // Only calculations that depend on the context of their own hierarchy need the default
      // member added.
      if(! calcDef.isContextDependent(hierarchy))
      {
         traceNodeCondition(false, "The defintion is not context dependent on the hierarchy it's defined in.", trace);
         return false;
      }

      // Get the query node.
      MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
      if(mdxQuery == null)
      {
         traceNodeCondition(false, "The node is not a descendant of the MDXQuery node.", trace);
         return false;
      }
      
      // Ensure none of the references to this definition is a nested level calculation.
      List<IXQEQueryNode> calcRefs = mdxQuery.getCalcMemberRefForDefinition(calcDef);
      // Filled by isNestedLevelCalculation with the reason, which is then traced.
      StringBuilder sb = new StringBuilder();
      for (IXQEQueryNode currCalcRef : calcRefs)
      {
         if(Util.isNestedLevelCalculation((MDXCalculatedMemberReference)currCalcRef, sb))
         {
            traceNodeCondition(false, sb.toString(), trace);
            return false;
         }
      }
      
      
      traceNodeCondition(true, "The defintion is context dependent on the hierarchy it's defined in and the "
                               + "calculation is not a nested level calculation.", trace);
      return true;
   }
   
}
