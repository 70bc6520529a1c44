/*
 * Tags MDX string-valued expression nodes with their own node type and category, and reports them
 * as strings.
 */
package com.norbevia.xqe.ast.olap;

public abstract class AbstractMDXStringValueExpression extends AbstractMDXValueExpression
{

   public int getType() 
   {
      return OLAPNodeTypeEnum.ABSTRACT_MDX_STRING_VALUE_EXPRESSION;
   }

   public boolean isOfCategory(int aCategory) 
   {
      if(aCategory == OLAPNodeTypeEnum.ABSTRACT_MDX_STRING_VALUE_EXPRESSION) 
      {
         return true;
      } 
      else 
      {
         // Any other category is passed up the hierarchy, so these nodes still match their parent
         // categories.
         return super.isOfCategory(aCategory);
      }
   }

   public boolean isString()
   {
      return true;
   }

}
