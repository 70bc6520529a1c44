/*
 * Converts a period value constructor node into an XPeriodValueConstructor whose data type is the
 * period type built from the data type of its first child.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XPeriodValueConstructor;
import com.norbevia.xqe.transformation.relational.RQETransformation;

@SuppressWarnings("restriction")
public final class GenerateXPeriodValueConstructor
   extends RQETransformation
{
   
   public GenerateXPeriodValueConstructor(){
      mName = "Generate XPeriodValueConstructor node.";
      mPassNumbers  = new int[] { 9 };
      mTypes = new int[] { SQLNodeTypeEnum.SQLPERIODVALUECONSTRUCTOR };  
   }
   
   @Override
   public void apply(IXQEQueryNode node, IPlanningEnvironment env){
      
      IXQENodeFactory nf = env.getNodeFactory();
      
      XPeriodValueConstructor period = (XPeriodValueConstructor)nf.createXNode(XNodeTypeEnum.XPERIODVALUECONSTRUCTOR);
      
      // The first child must be an IValueExpression. Its data type is the base of the period, so a
      // constructor over date values gets the period type that DataTypeFactory builds for that
      // date type.
      IDataType baseType = ((IValueExpression)node.getChild(0)).getDataType();
      
      IDataType dType = DataTypeFactory.getPeriodType(baseType);
      
      period.setDataType(dType);

      node.exchange(period, true);
      
   }
}
