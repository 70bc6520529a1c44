package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

/**
 * Type code 2007; subclasses still answer true for category 2007.
 */
public class AbstractMDXLevel extends OLAPQueryNode
{
   public AbstractMDXLevel()
   {

   }

   public int getType()
   {
      return ( 2007 );
   }

   public boolean isOfCategory( int category )
   {
      if ( category == 2007 )
      {
         return true;
      }

      return ( super.isOfCategory( category ) );
   }
}
