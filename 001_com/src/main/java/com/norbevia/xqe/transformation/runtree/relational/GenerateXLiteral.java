package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLOption;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XLiteral;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation changes SQLLiteral, SQLIdentifier, SQLOption and null nodes to XLiteral nodes.
 *
 */
@SuppressWarnings("restriction")
public final class GenerateXLiteral
extends RQETransformation
{

   public GenerateXLiteral()
   {
      mName = "Generate XLiteral node.";
      mPassNumbers  = new int[] { 4 };
      mTypes = new int[] { 
         SQLNodeTypeEnum.SQLLITERAL,
         SQLNodeTypeEnum.SQLNULL,
         SQLNodeTypeEnum.SQLIDENTIFIER,
         SQLNodeTypeEnum.SQLOPTION,
         SQLNodeTypeEnum.SQLNULLARGUMENT
         };  
   }



   @Override
   public void apply(final IXQEQueryNode node, final IPlanningEnvironment env)
   {
      // Kept as a thin wrapper so that other transformations can reuse the static doTransformation
      // and place the result themselves.
      doTransformation(node, env);
   }


   /**
    * Here is the code that actually generates the XLiteral node.  It is kept as a
    * separate static method so that other transformations can call
    * doTransformation(node, env) and then connect the result to the AST where it fits in context.
    * Null nodes are replaced by an XLiteral with value NULL.
    * @param node the node to replace
    * @param env the planning environment
    */
   static void doTransformation(final IXQEQueryNode node, final IPlanningEnvironment env)
   {
      IXQENodeFactory nf = env.getNodeFactory();
      Value value = null;
      XLiteral xLiteral = (XLiteral)nf.createXNode(XNodeTypeEnum.XLITERAL);
      
      // Any node type not listed below leaves value null, and the getDataType call after the
      // switch would then throw a NullPointerException. The switch must therefore stay in step
      // with mTypes.
      switch (node.getType())
      {
      case SQLNodeTypeEnum.SQLLITERAL:
         value = ((SQLLiteral)node).getValue();
         break;
      case SQLNodeTypeEnum.SQLIDENTIFIER:
         String ident = ((SQLIdentifier)node).getName();
         // The char value is sized to the identifier's length, so an identifier of 5 characters
         // gets a char value of length 5. An empty name gives length 0.
         value = DataValueFactory.createCharValue(ident.length());
         value.set(ident);
         break;
      case SQLNodeTypeEnum.SQLOPTION:
         String sqlOption = ((SQLOption)node).getValue();
         value = DataValueFactory.createCharValue(sqlOption.length());
         value.set(sqlOption);
         break;
      case SQLNodeTypeEnum.SQLNULL:
      case SQLNodeTypeEnum.SQLNULLARGUMENT:
         // Both of these node types become a NULL literal, which carries the data type of the null
         // value.
         value = DataValueFactory.createNullValue();
         break;
      }
      // set the literals value and datatype and
      // exchange it with the original node

      xLiteral.setValue(value);
      xLiteral.setDataType(value.getDataType());


      // The exchange uses the single-argument form, so unlike the other generators here no flag is
      // passed for the original node's children.
      node.exchange(xLiteral);
   }

   @Override
   public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment env)
   {
      XQETrace trace = env.getTrace();      
      XValueDecoration valueDecorationNode = (XValueDecoration) node.getAncestorOfType(
         XNodeTypeEnum.XVALUEDECORATION);
      // The transformation is allowed when no vectorized value decoration is above the node. It is
      // also allowed, even under one, for these parent or ancestor contexts: parent 301040 unless
      // the grandparent is 301076, parent 301038, parent 501154, or any ancestor 301039.
      boolean status = (valueDecorationNode == null || !valueDecorationNode.isVectorized())
       || (node.getParent().getType() == SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR && node.getGrandParent().getType() != SQLNodeTypeEnum.SQLIN)
       || node.getParent().getType() == SQLNodeTypeEnum.SQLTABLEFUNCTION
       || node.getParent().getType() == XNodeTypeEnum.XHTTPGET
       || node.getAncestorOfType(SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR) != null;
      if (status) {
         traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
      } else {
         traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
      }
      return status;
   }

}
