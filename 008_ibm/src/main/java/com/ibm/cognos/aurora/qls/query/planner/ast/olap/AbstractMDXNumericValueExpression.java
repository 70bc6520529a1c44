package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

/**
 * Numeric value expression with type code 2014, also matching category 2013 via the parent.
 */
public class AbstractMDXNumericValueExpression extends AbstractMDXValueExpression
{
   public AbstractMDXNumericValueExpression()
   {

   }

   public int getType()
   {
      return ( 2014 );
   }

   public boolean isOfCategory( int category )
   {
      if ( category == 2014 )
      {
         return true;
      }

      return ( super.isOfCategory( category ) );
   }

   public boolean isNumeric()
   {
      return ( true );
   }

   /**
    * Always true, so every numeric expression is treated as possibly zero.
    */
   public boolean couldResolveToZero()
   {
      return true;
   }

}
