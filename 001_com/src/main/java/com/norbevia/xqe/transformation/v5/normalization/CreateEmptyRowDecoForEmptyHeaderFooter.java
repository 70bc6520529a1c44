package com.norbevia.xqe.transformation.v5.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEmptyRowDecoration;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;

/**
 *
 * Transformation for Creating Empty Row Decoration for Empty Header(Footer).
 *
 */
public final class CreateEmptyRowDecoForEmptyHeaderFooter extends Transformation
{
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      // passesNodeCondition has already checked that this property is not null, so the cast and
      // call are reached only with a rowset.
      RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset");
      
      // Get the RSAPIRowset and set it as empty, as placeholder.
      rowset.setEmpty();

      // Replace the Header/Footer node by an empty row decoration on its parent.
      IXQENodeFactory nodeFactory=environment.getNodeFactory();
      OLAPEmptyRowDecoration emptyRowDeco= (OLAPEmptyRowDecoration) nodeFactory.createNode(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_ROW);
      emptyRowDeco.setRSAPIRowsetProperty(rowset);
      // The decoration records whether it replaces a header or a footer by keeping the original
      // node type.
      emptyRowDeco.setSubType(node.getType());
      
      // Assumes the parent is a V5ValueSet; a different parent would fail this cast.
      V5ValueSet parentValueSet=(V5ValueSet)node.getParent();
      parentValueSet.addEmptyRowDecorationProperty(emptyRowDeco);
      
      // Detached last, after the rowset has been moved to the decoration on the parent.
      node.detach();
   }

   /**
    * Checks the following conditions:
    * - The node has no child;
    * - the parent V5ValueSet is not empty;
    * - the node has an RSAPI rowset.
    */
   public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
   {
      XQETrace trace=environment.getTrace();
      boolean passed=false;
      
      // Uses the value-set rule's test with a null trace buffer; the rule only applies when that
      // wider replacement does not apply to the parent.
      if(node.getNumberChildren()==0 &&
         node.getPropertyValue("RSAPIEdgeRowset")!=null &&
         !RemoveV5ValueSetWithNoDataItemRefAndEmptyV5HeaderBodyFooter.nodeCondition(node.getParent(), null, environment))
         passed = true;
         
      if(passed)
         traceNodeCondition(passed, 
          "The parent V5ValueSet is not empty, the target node is empty and has an RSAPI edge rowset.", 
          trace);
      else
         traceNodeCondition(passed, 
          "Either The parent V5ValueSet is empty or the target node is not empty or the target node doesn't have an RSAPI edge rowset.", 
          trace);
      
      return passed;
   }
   
   /**
    * Construct a CreateEmptyRowDecoForEmptyHeaderFooter transformation.
    */
   public CreateEmptyRowDecoForEmptyHeaderFooter()
   {
      mName = "Create empty row decoration for empty V5 Group Header or Footer.";
      mPassNumbers = new int[] {0, 
       3 };
      mTypes = new int[] { V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER };
   } 
}
