/*
 * Converts a projection node into an XProject. The expressions of its detached output list go into
 * an array on the new node, each one takes its alias from the list where one exists, and the
 * context number is copied over. passesNodeCondition passes only when the output list has no
 * SQLWINDOW descendants. passesQueryCondition passes only when no vectorized value decoration lies
 * above the node. Both checks trace their outcome.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XExpression;
import com.norbevia.xqe.runtree.relational.XProject;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.List;

/**
 * This class converts a SQLProject node into an XProject node.
 *
 */
@SuppressWarnings("restriction")
public final class GenerateXProject
extends RQETransformation
{
   public GenerateXProject()
   {
      mName = "Generate XProject node.";
      mPassNumbers  = new int[] { 9 };
      mTypes = new int[] { SQLNodeTypeEnum.SQLPROJECT };  
   }

   @Override
   public void apply(IXQEQueryNode node, IPlanningEnvironment env)
   {
      IXQENodeFactory nf = env.getNodeFactory();

      SQLProject pNode = (SQLProject)node;
      // The output list is detached from the projection first, and its expressions are then
      // attached to the new node by hand below.
      SQLValueList vList = (SQLValueList)pNode.getOutputList().detach(); 

      XProject xProject  = (XProject)nf.createXNode(XNodeTypeEnum.XPROJECT); 
      XExpression[] outputList = new XExpression[vList.getNumberChildren()];

      // The children are copied into an XExpression array, so every output child must already be
      // an XExpression; a child of another type makes arraycopy throw ArrayStoreException.
      System.arraycopy(vList.getChildren(), 0, outputList, 0, vList.getNumberChildren());

      // Each expression's parent is set to the new XProject, so it belongs to that node rather
      // than to the detached list.
      for (int i=0; i<outputList.length; i++) {
         outputList[i].setParent(xProject);
      }
      
      List<SQLAlias> aliasList = vList.getAliasList();
      // Aliases match outputs by position, so alias i names output i and a null entry leaves that
      // output unnamed; for example, aliases [x, null] on two outputs name only the first.
      if (aliasList != null) {
         for(int i=0; i<aliasList.size(); i++) {
            SQLAlias alias = aliasList.get(i);
            if (alias != null) {
               outputList[i].setAlias(alias.getName());
            }
         }
      }
            
      xProject.setContextNo(pNode.getContextNo());
      xProject.setOutputList(outputList);
      node.exchange(xProject, true);
   }
   
   @Override
   public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment env)
   {
      XQETrace trace = env.getTrace();      
      XValueDecoration valueDecorationNode = (XValueDecoration) node.getAncestorOfType(
            XNodeTypeEnum.XVALUEDECORATION);
      boolean status =(valueDecorationNode == null || !valueDecorationNode.isVectorized()); 
      if (status) {
         traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
      } else {
         traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
      }
      return status;
   }
   
   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env)
   {
      XQETrace trace = env.getTrace();

      SQLValueList list = ((SQLProject)node).getOutputList();
      IXQEQueryNode[] windows = list.getDescendantsOfType(SQLNodeTypeEnum.SQLWINDOW, false);

      boolean status = windows.length == 0;

      if (status) {
         traceQueryCondition(status, "Query block is a SQLProject query block.", trace);
      } else {
         traceQueryCondition(status, "Query block is not a SQLProject query block.", trace);
      }
      return status;
   }
}
