/*
 * Replaces a multiset value constructor node with an XMultisetValueConstructor in pass 4, after
 * first taking its first child out of the tree.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XMultisetValueConstructor;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public final class GenerateXMultisetValueConstructor
extends RQETransformation
{
   public GenerateXMultisetValueConstructor()
   {
      mName = "Generate XMultisetValueConstructor node.";
      mPassNumbers  = new int[] { 4 };
      mTypes = new int[] { SQLNodeTypeEnum.SQLMULTISETVALUECONSTRUCTOR };  
   }

   @Override
   public void apply(IXQEQueryNode node, IPlanningEnvironment env)
   {
      IXQENodeFactory nf = env.getNodeFactory();
      
      // The first child is extracted before the exchange, so it is no longer under the node when
      // the new XMultisetValueConstructor takes its place.
      node.getChild(0).extract();

      XMultisetValueConstructor xmvc = (XMultisetValueConstructor)nf.createXNode(XNodeTypeEnum.XMULTISETVALUECONSTRUCTOR);

      node.exchange(xmvc, true);
   }
}
