package com.norbevia.xqe.transformation.v5.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.util.V5QueryTypeCheck;

/**
 *
 * Rule for removing OnEmpty nodes from the V5 Query when the detail expression is missing.
 * 
 */
public final class RemoveOnEmptyDetail extends Transformation
{ 
   /** 
    * {@inheritDoc}
    */
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      // Destroy sub-tree.
      node.detach();
   }

   /** 
    * The node must be removed when:
    * - it does not target a relational query;
    * - the ancestor V5ValueSet has no data item reference;
    * - the ancestor V5ValueSet's Group Body is empty.
    */
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace=environment.getTrace();

      // Relational queries keep their OnEmpty nodes; only other queries are pruned.
      if(V5QueryTypeCheck.isRelationalQuery(node))
      {
         traceNodeCondition(false, "This transformation is not applicable to a relational query.", trace);
         return false;
      }

      // A node with no enclosing value set is kept.
      V5ValueSet valueSet=(V5ValueSet)node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
      if(valueSet==null)
      {
         traceNodeCondition(false, "There is no ancestor V5ValueSet node.", trace);
         return false;
      }
      
      if(valueSet.getPropertyValue("refDataItem")!=null)
      {
         traceNodeCondition(false, "The ancestor V5ValueSet node has a refDataItem property.", trace);
         return false;
      }

      // isEmpty(true) also considers the group body, so a value set with a non-empty body keeps
      // the node.
      if(!valueSet.isEmpty(true))
      {
         traceNodeCondition(false, "The ancestor V5ValueSet node has a non-empty group body.", trace);
         return false;
      }
      
      traceNodeCondition(true, "The node does not have a detail expression and must be removed.", trace);
      return true;
   }
   
   
   /**
    * Construct a RemoveOnEmptyDetail rule.
    */
   public RemoveOnEmptyDetail()
   {
      mName = "Remove V5 Sort nodes when no Detail Expression.";
      mPassNumbers = new int[] {0 };
      mTypes = new int[] { V5NodeTypeEnum.SORTITEM };
   }
}
