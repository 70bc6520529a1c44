package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatService;

/**
 * A transformation made up of an condition which disambiguates when to apply this transformation, and an action(s), to
 * be invoked on a binary (two-operand) set expression.
 */
public class BinaryTransformation extends ActionTransformation
{
  /**
   * The pass and propagateFormatting arguments are passed unchanged to ActionTransformation.
   */
  public BinaryTransformation(FormatService formatService, ICondition condition, Action action, String name,
      boolean propagateFormatting, Integer pass)
  {
    super(formatService, condition, action, name, propagateFormatting, pass);
  }

  /**
   * toString returns null, so string concatenation prints "null" for this object.
   */
  @Override
  public String toString()
  {
    return null;
  }
}
