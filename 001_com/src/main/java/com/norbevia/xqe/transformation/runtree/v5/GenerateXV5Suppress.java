package com.norbevia.xqe.transformation.runtree.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5Suppress;
import com.norbevia.xqe.ast.localprocessing.v5.V5SuppressRule;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.edgeupdate.AbstractXV5EdgeUpdate;
import com.norbevia.xqe.runtree.v5.edgeupdate.XV5Suppress;

/**
 * The generation of an XV5Suppress proceeds as follows:
 *
 * - Construct an XV5Suppress node.
 * - Walk down all the V5SuppressRule children and add Suppress Specifications.
 * - Detach all the V5SuppressRule children.
 * - Insert this node above the first child of the RSAPIDataset
 *   (below an XV5Sort if there is one).
 */
public final class GenerateXV5Suppress extends Transformation
{
   public GenerateXV5Suppress()
   {
      mName = "Generates the XV5Suppress node to perform local suppression";
      mPassNumbers = new int[] { 9 };
      mTypes = new int[] { LocalProcessingNodeTypeEnum.V5_SUPPRESS };
   }

   @Override
   public void apply( IXQEQueryNode node, PlanningEnvironment environment )
   {
      IXQENodeFactory nodeFactory = environment.getNodeFactory();

      // Construct an XV5Suppress node.
      XV5Suppress xSuppressionNode = (XV5Suppress)nodeFactory.createXNode( XNodeTypeEnum.XV5SUPPRESS );

      // The spacer flag is set once for the whole node, not for each rule.
      xSuppressionNode.setCheckForSpacers(
         ((V5Suppress)node).checkForSpacers() );

      // Walk down all the V5SuppressRule children and add them as suppression specifications.
      IXQEQueryNode []astv5suppressrules = node.getChildrenOfType( LocalProcessingNodeTypeEnum.V5_SUPPRESS_RULE );
      for( IXQEQueryNode astv5suppressrule : astv5suppressrules )
      {
         V5SuppressRule astSuppressRule = (V5SuppressRule)astv5suppressrule;

         int theEdgeNum = astSuppressRule.getEdgeNum();
         boolean nulls = astSuppressRule.getNulls();
         boolean divByZero = astSuppressRule.getDivByZero();
         boolean zero = astSuppressRule.getZero();
         boolean overflow = astSuppressRule.getOverflow();

         xSuppressionNode.addSuppressSpec(theEdgeNum, nulls, divByZero, zero, overflow);

         // Each rule is detached after its spec is copied so no suppression rule remains under the
         // node that is extracted.
         astSuppressRule.detach();
      }

      // Insert a suppression node into the RSAPIDataset.
      setXNode( node, xSuppressionNode );
      node.extract();
   }

   /**
    * Inserts the edge-update node as the new parent of the dataset's top node, or of the child of
    * an XV5Sort at the top, so sorting still applies after the update.
    */
   public static void setXNode( IXQEQueryNode astNode, AbstractXV5EdgeUpdate xV5UpdateNode )
   {
      RSAPIDataset rsapiDataset = (RSAPIDataset)astNode.getAncestorOfType( RSAPINodeTypeEnum.DATASET );
      IXQEQueryNode topNode = rsapiDataset.getChild( 0 );

      // if there is an XV5Sort, update under that.
      if( topNode.getType() == XNodeTypeEnum.XV5SORT ) {
         topNode = topNode.getChild( 0 );
      }

      topNode.insertParent( xV5UpdateNode );
   }
}
