package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

/**
 * Type code 2005, while still matching category 2003 as a set.
 */
public class AbstractMDXSetOperator extends AbstractMDXSet {
   public AbstractMDXSetOperator() {
   }

   public int getType() {
      return (2005);
   }

   public boolean isOfCategory(int category) {
      if (category == 2005) {
         return true;
      }

      return (super.isOfCategory(category));
   }
}
