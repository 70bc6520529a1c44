/*
 * Set-operator node type layered on AbstractMDXSet, so isOfCategory accepts the set-operator
 * category, then the set category, then OLAPQueryNode's.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class AbstractMDXSetOperator extends AbstractMDXSet {
   public AbstractMDXSetOperator() {
   }

   public int getType() {
      return (QueryNodeTypeEnum.ABSTRACT_MDX_SET_OPERATOR);
   }

   public boolean isOfCategory(int category) {
      if (category == QueryNodeTypeEnum.ABSTRACT_MDX_SET_OPERATOR) {
         return true;
      }

      return (super.isOfCategory(category));
   }
}
