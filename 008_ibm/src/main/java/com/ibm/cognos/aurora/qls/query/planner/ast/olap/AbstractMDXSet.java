package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

/**
 * Set node with type code 2003; category checks fall through to OLAPQueryNode.
 */
public class AbstractMDXSet extends OLAPQueryNode {
   public AbstractMDXSet() {
   }

   public int getType() {
      return (2003);
   }

   public boolean isOfCategory(int category) {
      if (category == 2003) {
         return true;
      }

      return (super.isOfCategory(category));
   }
}
