/*
 * Base OLAP node type for levels: it accepts its own category and then OLAPQueryNode's, so
 * subclasses such as BaseLevel also match this category.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class AbstractMDXLevel extends OLAPQueryNode
{
   public AbstractMDXLevel()
   {

   }

   public int getType()
   {
      return ( QueryNodeTypeEnum.ABSTRACT_MDX_LEVEL );
   }

   public boolean isOfCategory( int category )
   {
      if ( category == QueryNodeTypeEnum.ABSTRACT_MDX_LEVEL )
      {
         return true;
      }

      return ( super.isOfCategory( category ) );
   }
}
