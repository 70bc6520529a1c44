package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 *
 * This rule coerces the child nodes for arguments 2 and 3 of its target expressions
 * into value expressions. 
 *
 */
public final class CoerceValueExpressionArgs2And3 extends AbstractCoerceValueExpression
{
   /** 
    * {@inheritDoc}
    */ 
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      IXQENodeFactory nodeFactory=environment.getNodeFactory();
      // Type 201044 never has its second child coerced; only the third child is considered for it,
      // so this test must stay the same as the one in passesNodeCondition.
      if(node.getType()!=V5ExpNodeTypeEnum.V5_EXP_REMAINDERSET_FCN && requiresValueCoercion(node.getChild(1)))
         coerceToValueExpression(node.getChild(1), nodeFactory);
      
      // The third child is optional; with only two children the index-2 access is skipped.
      if(node.getNumberChildren()>2 && requiresValueCoercion(node.getChild(2)))
         coerceToValueExpression(node.getChild(2), nodeFactory);
   }

   /**
    * Checks the following conditions:
    * - Node has at least two children;
    * - Node is not a conditional expression that could have been eliminated;
    * - One of the second or third child nodes is not coerced to a value expression.
    */
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace=environment.getTrace();
      boolean passed=true;
      
      // 1. Need to have at least two children.
      if(node.getNumberChildren()<2)
      {
         passed=false;
         traceNodeCondition(passed, "The node doesn't have at least two children.", trace);
      }
      
      // 2. Must not be a conditional expression that could have been refactored.
      if(passed && node.getType()==V5ExpNodeTypeEnum.V5_EXP_IF_EXP)
      {
         // Compared by reference with Boolean.TRUE, so a missing property or a distinct Boolean
         // instance counts as not collapsible.
         if(node.getBooleanPropertyValue("isIfThenElseCouldBeCollapsed")==Boolean.TRUE)
         {
            passed=false;
            traceNodeCondition(passed, "The if-then-else expression could have been collapsed.", trace);
         }
      }
      
      if(passed)
      {
         // Mirrors apply: the rule passes only when apply would change at least one child, so once
         // both children are coerced the rule stops matching and does not loop.
         passed=node.getType()!=V5ExpNodeTypeEnum.V5_EXP_REMAINDERSET_FCN && requiresValueCoercion(node.getChild(1));
         if(!passed && node.getNumberChildren()>2)
            passed=requiresValueCoercion(node.getChild(2));
         if(!passed)
            traceNodeCondition(passed, "The second and third child nodes are value expressions.", trace);
      }
      
      if(passed)
         traceNodeCondition(passed, "The second or third child node is not a value expression.", trace);
      
      return passed;
   }
   
   /**
    * Construct a CoerceValueExpressionArgs2And3 rule object for a given pass number.
    * @param passNumber The pass number for which this rule object applies.
    */
   public CoerceValueExpressionArgs2And3(int passNumber)
   {
      mName="Coerce Value Expressions - Second and Third Arguments";
      mPassNumbers=new int[]{passNumber};
      // This array is immediately replaced by the list of target types below.
      mTypes=new int[1];
      
      mTypes=new int[]{
       V5ExpNodeTypeEnum.V5_EXP_BOTTOMCOUNT_FCN, 
       V5ExpNodeTypeEnum.V5_EXP_BOTTOMPERCENT_FCN,
       V5ExpNodeTypeEnum.V5_EXP_BOTTOMSUM_FCN,
       V5ExpNodeTypeEnum.V5_EXP_FIRSTFROMSET_FCN,
       V5ExpNodeTypeEnum.V5_EXP_IF_EXP,
       V5ExpNodeTypeEnum.V5_EXP_REMAINDERSET_FCN,
       V5ExpNodeTypeEnum.V5_EXP_SUBSET_FCN, 
       V5ExpNodeTypeEnum.V5_EXP_TOPCOUNT_FCN, 
       V5ExpNodeTypeEnum.V5_EXP_TOPPERCENT_FCN, 
       V5ExpNodeTypeEnum.V5_EXP_TOPSUM_FCN 
      };
   }
}
