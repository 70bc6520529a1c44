/*
 * Base OLAP node type for sets: it accepts its own category and then defers to OLAPQueryNode's
 * categories.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class AbstractMDXSet extends OLAPQueryNode {
   public AbstractMDXSet() {
   }

   public int getType() {
      return (QueryNodeTypeEnum.ABSTRACT_MDX_SET);
   }

   public boolean isOfCategory(int category) {
      if (category == QueryNodeTypeEnum.ABSTRACT_MDX_SET) {
         return true;
      }

      return (super.isOfCategory(category));
   }
}
