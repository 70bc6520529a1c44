/*
 * Value expression marked as numeric, overriding the false answer inherited from
 * AbstractMDXValueExpression, and reporting that it could resolve to zero; through super it also
 * matches every value-expression category.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class AbstractMDXNumericValueExpression extends AbstractMDXValueExpression
{
   public AbstractMDXNumericValueExpression()
   {

   }

   public int getType()
   {
      return ( QueryNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION );
   }

   public boolean isOfCategory( int category )
   {
      if ( category == QueryNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION )
      {
         return true;
      }

      return ( super.isOfCategory( category ) );
   }

   public boolean isNumeric()
   {
      return ( true );
   }

   public boolean couldResolveToZero()
   {
      return true;
   }

}
