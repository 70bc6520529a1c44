/*
 * Coerces the operands of In expressions into value expressions when the left operand makes the In
 * a value comparison. passesNodeCondition unwraps any DATAITEM wrappers around the first child and
 * classifies it; it passes only if that is a value comparison and at least one unwrapped child
 * still needs coercion. apply then unwraps every child the same way and coerces each one that
 * still requires it, using the base class helpers. The rule runs only in pass 6 and only on
 * V5_EXP_IN_EXP nodes.
 */
package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 *
 * This rule is applied to In expressions to coerce all child nodes 
 * into value expressions. 
 *
 */
public final class CoerceValueExpressionIn extends AbstractCoerceValueExpression
{
   /** 
    * {@inheritDoc}
    */
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      IXQENodeFactory nodeFactory=environment.getNodeFactory();
      
      for(int idxChild=0; idxChild<node.getNumberChildren(); idxChild++)
      {
         IXQEQueryNode valueExprNode=node.getChild(idxChild);
         // DATAITEM wrappers are followed through their first child so that the wrapped
         // expression, not the wrapper, is tested and coerced; this matches the unwrapping in
         // passesNodeCondition.
         while(valueExprNode.getType()==V5NodeTypeEnum.DATAITEM)
            valueExprNode=valueExprNode.getChild(0);
         
         // Children that are already value expressions are left untouched, so applying the rule
         // again changes nothing.
         if(requiresValueCoercion(valueExprNode))
            coerceToValueExpression(valueExprNode, nodeFactory);
      }
   }

   /**
    * Checks the following conditions:
    * - At least one child is not the result of a value expression coersion;
    * - Node is a value comparison. 
    */
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace=environment.getTrace();
      boolean passed=false;
      
      // 1. The first argument' type is one of the value types or of the treated value types.
      IXQEQueryNode leftOperant=node.getChild(0);
      while(leftOperant.getType()==V5NodeTypeEnum.DATAITEM)
         leftOperant=leftOperant.getChild(0);
      
      // Defaults to true; only the left operand's kind can turn it false.
      boolean isValueComparison = true;
      // A bound model identifier counts only if it is a measure, and a member function that is a
      // calculated measure keeps the default true. Any other node counts only if it is in the
      // abstract calculation category; for example, a member function that is not a calculated
      // measure falls through to that category check.
      if (leftOperant.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
         isValueComparison = ((V5BoundModelIdentifier)leftOperant).isMeasure();
      else if (leftOperant.getType() != V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN || !((V5MemberFunction)leftOperant).isCalculatedMeasure())
         isValueComparison = leftOperant.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION);
      
      if(isValueComparison)
      {
         // The loop stops at the first unwrapped child that still needs coercion, since one such
         // child is enough to pass.
         for(int idxChild=0; idxChild<node.getNumberChildren() && !passed; idxChild++)
         {
            IXQEQueryNode aChild=node.getChild(idxChild);
            while(aChild.getType()==V5NodeTypeEnum.DATAITEM)
               aChild=aChild.getChild(0);
            
            passed=requiresValueCoercion(aChild);
         }
         if(passed)
            traceNodeCondition(passed, "This is a value comparison and one of the child nodes is not a value expression.", 
             trace);
         else
            traceNodeCondition(passed, "This is a value comparison and all the child nodes are value expressions.", 
             trace);
      }
      else
         traceNodeCondition(passed, "This is not a value comparison.", trace);
      
      return passed;
   }

   /**
    * Construct a CoerceValueExpressionIn rule object.
    */
   public CoerceValueExpressionIn()
   {
      mName="Coerce Value Expressions - All Arguments";
      mPassNumbers=new int[1];
      // The pass number is fixed here rather than taken as a constructor argument.
      mPassNumbers[0] = 6;
      mTypes=new int[1];
      mTypes=new int[]{ V5ExpNodeTypeEnum.V5_EXP_IN_EXP };
   }
}
