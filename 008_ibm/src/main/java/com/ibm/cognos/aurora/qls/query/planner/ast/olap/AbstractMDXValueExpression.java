/*
 * Base value-expression node: all four type tests answer false for subclasses to override, and a
 * node counts as literal only when each of its children does.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class AbstractMDXValueExpression extends OLAPQueryNode {
   public AbstractMDXValueExpression() {
   }

   public int getType() {
      return (QueryNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION);
   }

   public boolean isOfCategory(int category) {
      if (category == QueryNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION) {
         return true;
      }

      return (super.isOfCategory(category));
   }

   public boolean isBoolean() {
      return (false);
   }

   public boolean isDateTime() {
      return (false);
   }

   public boolean isNumeric() {
      return (false);
   }

   public boolean isString() {
      return (false);
   }

   /**
    * A node with no children is literal. Every child must be an AbstractMDXValueExpression or the
    * cast throws ClassCastException; the loop stops at the first non-literal child, e.g. children
    * literal then non-literal give false after two checks.
    */
   public boolean isLiteral() {
      boolean isLiteral = true;

      int numberChildren = getNumberChildren();

      for (int i=0; i<numberChildren; i++) {
         if (!((AbstractMDXValueExpression)getChild(i)).isLiteral()) {
            isLiteral = false;
            break;
         }
      }
      return isLiteral;
   }
}
