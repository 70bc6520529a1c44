/*
 * Converts a procedure call node into an XProcedure that holds the called procedure and a
 * RowsetInfo describing its result columns. The rowset is built from the call's query item list:
 * one ColumnInfo per item, with its name and data type, in list order. passesQueryCondition always
 * returns true, so the vectorization gate used by other conversions here does not apply.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLCall;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.function.IProcedure;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XProcedure;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

/**
 * This class converts a SQLCall node to an XProcedure.
 *
 */
@SuppressWarnings("restriction")
public final class GenerateXProcedure
extends RQETransformation
{

   public GenerateXProcedure()
   {
      mName = "Generate XProcedure node.";
      mPassNumbers  = new int[] { 9 };
      mTypes = new int[] { SQLNodeTypeEnum.SQLCALL };  
   }

   @Override
   public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment env)
   {
      return true;
   }
   
   
   @Override
   public void apply(IXQEQueryNode node, IPlanningEnvironment env)
   {
      IXQENodeFactory nf = env.getNodeFactory();

      SQLCall fNode = (SQLCall)node;
      SQLQueryItemList queryItems = fNode.getQueryItemList();
      RowsetInfo rowsetInfo = new RowsetInfo();
      
      // For example, items (id INTEGER, name VARCHAR) give a rowset with two columns, id then
      // name; an empty item list gives a rowset with no columns.
      for(SQLQueryItem qItem : queryItems) {
         rowsetInfo.addColumnInfo(new ColumnInfo(qItem.getName(), qItem.getDataType()));
      }   

      IProcedure function = fNode.getFunction();

      XProcedure xProcedureNode = (XProcedure)nf.createXNode(XNodeTypeEnum.XPROCEDURE);
      xProcedureNode.setFunction(function);
      xProcedureNode.setRowsetInfo(rowsetInfo);
      fNode.exchange(xProcedureNode, true);
   }
}
