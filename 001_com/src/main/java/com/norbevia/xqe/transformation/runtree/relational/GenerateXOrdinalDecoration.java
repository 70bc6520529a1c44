/*
 * Converts an ordinal decoration node into an XOrdinalDecoration in pass 9, carrying over the
 * order column name and the list of removed columns before the exchange.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLOrdinalDecoration;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XOrdinalDecoration;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation converts the SQLOrdinalDecoration node to X version.
 *
 */
@SuppressWarnings("restriction")
public class GenerateXOrdinalDecoration
extends RQETransformation
{

   public GenerateXOrdinalDecoration()
   {
      mName = "Generate XOrdinalDecoration node.";
      mPassNumbers  = new int[] { 9 };
      mTypes = new int[] { SQLNodeTypeEnum.SQLORDINALDECORATION };  
   }

   @Override
   public void apply(IXQEQueryNode node, IPlanningEnvironment env)
   {
      IXQENodeFactory nf = env.getNodeFactory();

      // Only the order column name and the removed columns are set on the new node; both are
      // passed on as the SQL node returns them, with no null check.
      XOrdinalDecoration xRowNumber = (XOrdinalDecoration) nf.createXNode(XNodeTypeEnum.XORDINALDECORATION);
      xRowNumber.setColumnName(((SQLOrdinalDecoration)node).getOrderColumnName());
      xRowNumber.setRemovedColumns(((SQLOrdinalDecoration)node).getRemovedColumns());
      node.exchange(xRowNumber, true);
   }
}
