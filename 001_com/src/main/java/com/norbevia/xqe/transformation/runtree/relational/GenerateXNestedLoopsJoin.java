/*
 * Converts a nested-loops join plan node into an XNestedLoopsJoin, copying only the join type
 * before exchanging the nodes. passesQueryCondition gates the conversion on execution mode. It
 * passes when no vectorized value decoration lies above the node, and it logs the outcome to the
 * planning trace.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XNestedLoopsJoin;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This class converts a QEPJoin node into a XNestedLoopsJoin node.
 *
 */
@SuppressWarnings("restriction")
public final class GenerateXNestedLoopsJoin
extends RQETransformation
{
   public GenerateXNestedLoopsJoin()
   {
      mName = "Generate XNestedLoopsJoin node.";
      mPassNumbers  = new int[] { 9 };
      mTypes = new int[] { QEPNodeTypeEnum.QEPNESTEDLOOPSJOIN };  
   }

   @Override
   public void apply(IXQEQueryNode node, IPlanningEnvironment env)
   {
      IXQENodeFactory nf = env.getNodeFactory();
      // The node is cast to the general QEPJoin type because only getJoinType is read; unlike the
      // merge-join conversion, no join list or null ordering is copied.
      QEPJoin join = (QEPJoin)node;

      XNestedLoopsJoin xjoin = (XNestedLoopsJoin)nf.createXNode(XNodeTypeEnum.XNESTEDLOOPSJOIN);
      xjoin.setJoinType(join.getJoinType());
      node.exchange(xjoin, true);
   }
   @Override
   public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment env)
   {
      XQETrace trace = env.getTrace();

      XValueDecoration valueDecorationNode = (XValueDecoration) node.getAncestorOfType(
            XNodeTypeEnum.XVALUEDECORATION);
      // Passes when there is no XVALUEDECORATION ancestor or that ancestor is not vectorized.
      boolean status = (valueDecorationNode == null || !valueDecorationNode.isVectorized()); 
      if (status) {
         traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
      } else {
         traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
      }
      return status;
   }
}
