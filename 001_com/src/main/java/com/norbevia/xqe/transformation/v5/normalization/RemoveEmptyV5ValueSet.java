/*
 * Removes V5 value set nodes that have no children and no refDataItem property.
 * passesNodeCondition checks both and traces the result; apply detaches the node from the tree.
 * The rule runs only in pass 0 on VALUESET nodes.
 */
package com.norbevia.xqe.transformation.v5.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 *
 * Rule for removing empty V5 Value Set from the V5 Query.
 * 
 */
public final class RemoveEmptyV5ValueSet extends Transformation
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
    * Checks the following conditions:
    * - no child;
    * - no data item reference.
    */
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace=environment.getTrace();
      boolean passed=false;

      // Both tests must hold: a childless value set that still has a refDataItem is kept, and so
      // is one with any child.
      if(node.getNumberChildren()==0 && node.getPropertyValue("refDataItem")==null)
         traceNodeCondition(passed=true, "The V5 Value Set has no data item ref and no group body, header or footer as child..", 
          trace);
      
      if(!passed)
         traceNodeCondition(passed, "The V5 Value Set has child expression to be processed.", trace);
      
      return passed;
   }
   
   /**
    * Construct a RemoveEmptyV5ValueSet rule.
    */
   public RemoveEmptyV5ValueSet()
   {
      mName = " Remove empty V5 Value Set without Group Body, when not referencing any data item.";
      mPassNumbers = new int[] {0 };
      mTypes = new int[] { V5NodeTypeEnum.VALUESET };
   }
}
