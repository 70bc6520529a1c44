/*
 * Converts a parameter node into an XParameter that carries the parameter name, the data type and
 * any value prefix or suffix. Two checks guard the conversion. passesNodeCondition passes only
 * when the node is not inside a foreign query block. passesQueryCondition passes only when no
 * vectorized value decoration lies above it. Both checks write their outcome to the planning
 * trace.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XParameter;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This class converts a SQLParameter to an XParameter.  When done, the XParameter node will contain a 
 * name, not an index.
 *
 */
@SuppressWarnings("restriction")
public final class GenerateXParameter
extends RQETransformation
{

   public GenerateXParameter()
   {
      mName = "Generate XParameter node.";
      mPassNumbers  = new int[] { 4 };
      mTypes = new int[] { SQLNodeTypeEnum.SQLPARAMETER };  
   }

   @Override
   public void apply(IXQEQueryNode node, IPlanningEnvironment env)
   {
      IXQENodeFactory nf = env.getNodeFactory();
      SQLParameter sqlParameter = (SQLParameter)node;

      XParameter xParameter = (XParameter)nf.createXNode(XNodeTypeEnum.XPARAMETER);


      xParameter.setParameterName(sqlParameter.getName());
      xParameter.setDataType(sqlParameter.getDataType());

      // The prefix and suffix are copied only when they are non-null, so a missing one leaves the
      // new node's own default untouched.
      if (sqlParameter.getValuePrefix() != null) {
         xParameter.setValuePrefix(sqlParameter.getValuePrefix());
      }
      if (sqlParameter.getValueSuffix() != null) {
         xParameter.setValueSuffix(sqlParameter.getValueSuffix());
      }

      // exchange is called with false here, while most conversions in this package pass true.
      node.exchange(xParameter, false);
   }

   @Override
   public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env)
   {
      XQETrace trace = env.getTrace();

      final SQLQueryBlock  qBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
      // A parameter with no query block ancestor passes, and so does one in an ordinary block;
      // only one inside a block marked foreign fails.
      boolean status = (qBlock == null || !qBlock.isForeign());

      if (status) {
         traceQueryCondition(status, "Parameter node is not contained in a foreign query block.", trace);
      } else {
         traceQueryCondition(status, "Parameter node is contained in a foreign query block.", trace);
      }

      return status;
   }

   @Override
   public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment env)
   {
      XQETrace trace = env.getTrace();      
      XValueDecoration valueDecorationNode = (XValueDecoration) node.getAncestorOfType(
            XNodeTypeEnum.XVALUEDECORATION);
      // This is the same vectorization gate the join conversions use: no decoration, or one that
      // is not vectorized, passes.
      boolean status = (valueDecorationNode == null || !valueDecorationNode.isVectorized());
      
      if (status) {
         traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
      } else {
         traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
      }
      return status; 
   }


}
