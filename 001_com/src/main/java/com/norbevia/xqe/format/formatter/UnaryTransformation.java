/*
 * Passes every constructor argument unchanged to ActionTransformation and adds only a toString
 * override, so all transformation behaviour comes from the superclass.
 */
package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatService;

public class UnaryTransformation extends ActionTransformation
{
  public UnaryTransformation(FormatService service, ICondition condition, Action action, String description, boolean alwaysApply, Integer passNumber)
  {
    super(service, condition, action, description, alwaysApply, passNumber);
  }
  
  /**
   * Returns null, not a text, so string concatenation prints "null".
   */
  public String toString()
  {
    return null;
  }
}
