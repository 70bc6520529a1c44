package com.norbevia.xqe.transformation.v5.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;

/**
 *
 * Rule for removing empty V5 Group Header, Footer and Body from the V5 Query.
 * 
 */
public final class RemoveEmptyV5HeaderBodyFooter extends Transformation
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
    * Checks for following conditions:
    * - the parent V5ValueSet is not empty;
    * - The target node is empty and has no RSAPI Rowset.
    */
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace=environment.getTrace();
      boolean passed=false;
      
      // For type 101050 the parent's emptiness is not checked; for the others the parent is cast
      // to V5ValueSet. A node with its own rowset is left for the empty row decoration rule.
      if((node.getType()==V5NodeTypeEnum.EDGEGROUP || !((V5ValueSet)node.getParent()).isEmpty(false)) &&
          node.getNumberChildren()==0 &&
          (RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset")==null)
         traceNodeCondition(passed=true, 
          "The parent V5ValueSet is not empty and the target node is empty and has no RSAPI rowset.", 
          trace);
      
      if(!passed)
         traceNodeCondition(passed, 
          "Either The parent V5ValueSet is empty or the target node is not empty or the target node has an RSAPI rowset.",
          trace);
      
      return passed;
   }
   
   /**
    * Construct a RemoveEmptyV5HeaderBodyFooter rule.
    */
   public RemoveEmptyV5HeaderBodyFooter()
   {
      mName = "Remove empty V5 Group Header, Footer and Body from the V5 Query.";
      mPassNumbers = new int[] {0 };
      mTypes = new int[] { V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER, 
       V5NodeTypeEnum.GROUPBODY, V5NodeTypeEnum.EDGEGROUP };
   }
}
