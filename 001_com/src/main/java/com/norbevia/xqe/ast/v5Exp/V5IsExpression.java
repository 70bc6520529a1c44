/*
 * Boolean node for the is / is not identity operator; its type code is V5_EXP_IS_EXP and its data
 * type is always boolean.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.IDataType;

/**
 * This node represents the SQL identity operator (is, is not)
 */
public class V5IsExpression
   extends AbstractV5BooleanExpression
{
   public static final String NODE_TYPE_NAME = "V5IsExpression";

   @Override
   public boolean isOfCategory(int type)
   {
      // The match goes through getType(), so a subclass that overrides getType changes which
      // category this method accepts.
      if (type == getType())
         return true;
      else
         return super.isOfCategory(type);
   }

   @Override
   public int getType()
   {
      return V5ExpNodeTypeEnum.V5_EXP_IS_EXP;
   }

   @Override
   public String getNodeTypeName()
   {
      return NODE_TYPE_NAME;
   }
   
   @Override
   public IDataType getDataType ( )
   {
       return BooleanType.BOOLEANTYPE;
   }
}
