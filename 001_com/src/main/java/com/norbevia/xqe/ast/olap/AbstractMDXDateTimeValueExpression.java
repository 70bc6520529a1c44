package com.norbevia.xqe.ast.olap;

/**
 * Base for value expressions that produce a date-time value.
 */
public abstract class AbstractMDXDateTimeValueExpression extends AbstractMDXValueExpression {

  @Override
  public int getType() {
    // Type code 1150 is also the category checked in isOfCategory.
    return 1150;
  }

  @Override
  public boolean isOfCategory(int category) {
    if (category == 1150) {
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
