package com.norbevia.xqe.ast.olap;

public abstract class AbstractMDXStringValueExpression extends AbstractMDXValueExpression
{

   public int getType() 
   {
      return 1063;
   }

   public boolean isOfCategory(int aCategory) 
   {
      if(aCategory == 1063) 
      {
         return true;
      } 
      else 
      {
         return super.isOfCategory(aCategory);
      }
   }

   /**
    * Every subclass is string-valued.
    */
   public boolean isString()
   {
      return true;
   }

}
