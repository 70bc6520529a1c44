/*
 * Turns a V5SuppressRowUsingEdgeContext planning node into an XV5SuppressRowUsingEdgeContext
 * run-tree node that carries its suppress-row rule list, inserts that node directly above the
 * enclosing RSAPIDataset's first child and then extracts the planning node.
 */
package com.norbevia.xqe.transformation.runtree.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5SuppressRowUsingEdgeContext;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.XV5SuppressRowUsingEdgeContext;

public final class GenerateXV5SuppressRowUsingEdgeContext extends Transformation
{
   /**
    * Applies in planning pass 9, only to V5_SUPPRESS_ROW_USING_EDGE_CONTEXT nodes.
    */
   public GenerateXV5SuppressRowUsingEdgeContext()
   {
      mName = "Generate the XV5SuppressUsingContext node.";
      mPassNumbers = new int[] { 9 };
      mTypes = new int[] { LocalProcessingNodeTypeEnum.V5_SUPPRESS_ROW_USING_EDGE_CONTEXT };
   }

   @Override
   public void apply( IXQEQueryNode node, PlanningEnvironment environment )
   {
      IXQENodeFactory nodeFactory = environment.getNodeFactory();

      V5SuppressRowUsingEdgeContext decoNode = (V5SuppressRowUsingEdgeContext)node;

      // The dataset is found through this node's ancestors, so this must happen before extract.
      RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType( RSAPINodeTypeEnum.DATASET );

      // Construct an XV5SuppressRowUsingEdgeContext node.
      XV5SuppressRowUsingEdgeContext xNode = (XV5SuppressRowUsingEdgeContext)nodeFactory.createXNode( XNodeTypeEnum.XV5SUPPRESSROWUSINGEDGECONTEXT );

      xNode.addSuppressRowRule( decoNode.getSuppressRowRuleList() );

      // Unlike GenerateXV5Suppress.setXNode, this does not step below an XV5Sort; the new node
      // goes above child 0 whatever its type.
      IXQEQueryNode topNode = rsapiDataset.getChild( 0 );
      topNode.insertParent( xNode );
      node.extract();
   }
}
