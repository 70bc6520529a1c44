/*
 * Base for MDX value expressions that carry date-time values, answering isDateTime with true and
 * matching its own category.
 */
package com.norbevia.xqe.ast.olap;

public abstract class AbstractMDXDateTimeValueExpression extends AbstractMDXValueExpression {

  @Override
  public int getType() {
    return OLAPNodeTypeEnum.ABSTRACT_MDX_DATETIME_VALUE_EXPRESSION;
  }

  @Override
  public boolean isOfCategory(int category) {
    // Other category codes fall through to the parent's checks.
    if (category == OLAPNodeTypeEnum.ABSTRACT_MDX_DATETIME_VALUE_EXPRESSION) {
      return true;
    }
    else {
      return super.isOfCategory(category);
    }
  }

  @Override
  public boolean isDateTime() {
    return true;
  }

}
