/*
 * Converts a merge-join plan node into an XMergeJoin run-tree node, copying the join type, the
 * join list and the null ordering before swapping the new node into the tree. apply does the
 * conversion. passesQueryCondition writes to the planning trace whether the node sits under a
 * vectorized value decoration, and passes only when it does not.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPMergeJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XMergeJoin;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This class converts a QEPMergeJoin node into a XMergeJoin node.
 *
 */
@SuppressWarnings("restriction")
public final class GenerateXMergeJoin
extends RQETransformation
{
   /**
    * Registers the transformation for pass 9, on QEPMERGEJOIN nodes only.
    */
   public GenerateXMergeJoin()
   {
      mName = "Generate XMergeJoin node.";
      mPassNumbers  = new int[] { 9 };
      mTypes = new int[] { QEPNodeTypeEnum.QEPMERGEJOIN };  
   }

   @Override
   public void apply(IXQEQueryNode node, IPlanningEnvironment env)
   {
      IXQENodeFactory nf = env.getNodeFactory();
      QEPMergeJoin join = (QEPMergeJoin)node;

      XMergeJoin xjoin = (XMergeJoin)nf.createXNode(XNodeTypeEnum.XMERGEJOIN);

      xjoin.setJoinType(join.getJoinType());
      xjoin.setJoins(join.getJoins());
      xjoin.setNullOrdering(join.getNullOrdering());

      node.exchange(xjoin, true);
   }
   @Override
   public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment env)
   {
      XQETrace trace = env.getTrace();

      XValueDecoration valueDecorationNode = (XValueDecoration) node.getAncestorOfType(
            XNodeTypeEnum.XVALUEDECORATION);
      // True when there is no XVALUEDECORATION ancestor, or the ancestor found is not vectorized;
      // a vectorized ancestor makes the check fail, and the outcome is traced below.
      boolean status = (valueDecorationNode == null || !valueDecorationNode.isVectorized()); 
      if (status) {
         traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
      } else {
         traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
      }
      return status;
   }
}
