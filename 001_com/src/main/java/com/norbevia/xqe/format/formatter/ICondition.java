package com.norbevia.xqe.format.formatter;

/**
 * A condition is used to disambiguate when to apply a Case or Transformation.
 */
public interface ICondition
{
  /**
   * Determines if this condition is met.
   * 
   * @return true if this condition is met
   */
  public abstract boolean isMet();
}
