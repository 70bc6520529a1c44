/*
 * Builds an XParameterMapper from the query item list of a parameter-mapper node, keeping only the
 * items flagged as parameters. Each kept item becomes a Parameter holding its name, virtual column
 * number and data type, in list order. The resulting array is set on the new node before it
 * replaces the original. The transformation runs in pass 0 for both the QEP and the SQL form of
 * the mapper.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XParameterMapper;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.ArrayList;
import java.util.List;

/**
 * This class converts a query node with a query item list to an XParameterMapper
 * holding the parameter items of that list.
 *
 */
@SuppressWarnings("restriction")
public final class GenerateXParameterMapper
extends RQETransformation
{
   public GenerateXParameterMapper()
   {
      mName        = "Generate XParameterMapper node.";
      mPassNumbers = new int[] { 0 };
      mTypes       = new int[] { QEPNodeTypeEnum.QEPPARAMETERMAPPER,
                                 SQLNodeTypeEnum.SQLPARAMETERMAPPER };
                                 
   }

   /**
    * @see RQETransformation#apply(IXQEQueryNode, IPlanningEnvironment)
    */
   @Override
   public void apply(IXQEQueryNode node, IPlanningEnvironment env)   
   {
      IXQENodeFactory nf = env.getNodeFactory();      
      // Both matched node types are handled as ISQLQueryNode, which is the type that supplies the
      // query item list.
      ISQLQueryNode    scan = (ISQLQueryNode)node;
      SQLQueryItemList qItemList = scan.getQueryItemList();
      
       
      XParameterMapper xParameterMapper = 
         (XParameterMapper)nf.createXNode(XNodeTypeEnum.XPARAMETERMAPPER);

      List<Parameter> parameters = new ArrayList<Parameter>();
      // For example, items [a (parameter, column 2), b (not a parameter), c (parameter, column 5)]
      // give two Parameters, a with 2 and c with 5. An empty list, or one with no parameters,
      // yields an empty array rather than null.
      for (int i = 0; i < qItemList.size(); i++) {
         SQLQueryItem qItem = qItemList.get(i);
         if(qItem.isParameter()) {
            Parameter parameter = new Parameter(qItem.getParameterName(),
                                                qItem.getVirtualColumnNo());
            parameter.setDataType(qItem.getDataType());
            parameters.add(parameter);
         }
      }
  
      xParameterMapper.setParameters(parameters.toArray(new Parameter[parameters.size()]));
   
      scan.exchange(xParameterMapper, true);
   }

}
