package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.IDataType;

/**
 * Boolean expression representing null test predicate.
 * 
 */
public class V5IsNullExpression
   extends AbstractV5BooleanExpression
{
   public static final String NODE_TYPE_NAME = "V5IsNullExpression";

   @Override
   public boolean isOfCategory(int type)
   {
      if (type == V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP)
         return true;
      else
         return super.isOfCategory(type);
   }

   @Override
   public int getType()
   {
      return V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP;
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
   
   /**
    * Create a formatted version of this node as "lhs is null", or
    * "lhs is not null" when the parent logical expression has subtype 2.
    * @see com.norbevia.xqe.ast.v5.V5QueryNode#writeFormattedText( StringBuilder )
    * 
    */
    @Override
    public void writeFormattedText(StringBuilder buffer)
    {
       IXQEQueryNode[] children = getChildren();
       // Any child count other than one falls back to the generic formatting.
       if (children.length != 1)
       {
           super.writeFormattedText(buffer); //just use super
           return;
       }
    
       children[0].writeFormattedText(buffer); //the tested operand
       
       IXQEQueryNode parent = getParent();
       buffer.append(" is ");
       // The negation is taken from the parent: a V5LogicalExpression parent with subtype 2 turns
       // "is null" into "is not null".
       if (parent instanceof V5LogicalExpression)
       {
          V5LogicalExpression logicalExpr = (V5LogicalExpression) parent;
          if (logicalExpr.getSubType() == V5LogicalExpression.SUBTYPE_NOT)
          {
             buffer.append("not ");
         }
      }
      buffer.append("null");
    }
}
