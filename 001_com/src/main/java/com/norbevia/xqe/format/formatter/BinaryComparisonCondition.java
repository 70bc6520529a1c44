/*
 * Evaluates a comparison between the two operands of the current binary expression, using the
 * property that the active formatter is processing. The comparator is parsed from a resource
 * string by the nested enum and fixed at construction. isMet reads formatter state from the
 * FormatService singleton, so its answer depends on which formatter is current when it is called.
 * A non-binary expression, a missing value on either side or a formatting error all yield false.
 */
package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatPropertyDefinition;
import com.norbevia.xqe.format.FormatPropertyValue;
import com.norbevia.xqe.format.FormatResourceParsingException;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.XQEFormatService;
import com.norbevia.xqe.trace.LogLevel;

import java.util.Formatter;

/**
 * Represents a condition of the form {@code <operand> <comparisonOperator> <operand>} on a property having string
 * values.
 */
public class BinaryComparisonCondition implements IBinaryCondition
{
  public enum BinaryComparatorEnum
  {
    NEQ,

    LT,

    EQ,

    GT;

    private static final String LOGMSG_INVALID_COMPARATOR = "Invalid value '%s' for the attribute 'comparison'.";

    /**
     * Maps the exact lowercase tokens "eq", "neq", "lt" and "gt" to constants; matching is
     * case-sensitive, so "EQ" is rejected. Null is reported with the literal text null in the
     * message.
     */
    static BinaryComparatorEnum parseBinaryComparatorEnum(String comparatorStr) throws FormatResourceParsingException
    {
      BinaryComparatorEnum comparatorEnum = null;
      if (null == comparatorStr)
      {
        Formatter formatter = new Formatter();
        formatter.format(LOGMSG_INVALID_COMPARATOR, "null");
        throw new FormatResourceParsingException(formatter.toString());
      }
      else if (comparatorStr.equals("eq")) comparatorEnum = EQ;
      else if (comparatorStr.equals("neq")) comparatorEnum = NEQ;
      else if (comparatorStr.equals("lt")) comparatorEnum = LT;
      else if (comparatorStr.equals("gt")) comparatorEnum = GT;
      else
      {
        Formatter formatter = new Formatter();
        formatter.format(LOGMSG_INVALID_COMPARATOR, comparatorStr);
        throw new FormatResourceParsingException(formatter.toString());
      }
      return comparatorEnum;
    }
  }

  private BinaryComparatorEnum comparator;

  public BinaryComparisonCondition(BinaryComparatorEnum binaryComparator)
  {
    this.comparator = binaryComparator;
  }

  @Override
  public boolean isMet()
  {
    try
    {
      ResultFormatter formatter = FormatService.getInstance().getCurrentFormatter();
      // Unary and set expressions have no second operand, so none of the comparators can apply.
      if (!formatter.isBinaryExpression()) return false;
      FormatPropertyDefinition propertyDefinition = formatter.getCurrentPropertyDefinition();
      // Both lookups use the same property name; index 0 is the first operand and index 1 the
      // second.
      FormatPropertyValue firstValue = formatter.getOperandProperties(0).getPropertyValue(
          propertyDefinition.getPropertyName());
      FormatPropertyValue secondValue = formatter.getOperandProperties(1).getPropertyValue(
          propertyDefinition.getPropertyName());
      // An absent property on either side makes every comparator false, NEQ included, rather than
      // treating null as different from a value.
      if (null == firstValue || null == secondValue) return false;
      switch (comparator)
      {
        case NEQ:
          // NEQ and EQ rely on equals, while LT and GT rely on compareTo; for example, LT is met
          // when the first value orders before the second and compareTo returns a negative number.
          return !firstValue.equals(secondValue);
        case LT:
          return firstValue.compareTo(secondValue) < 0;
        case EQ:
          return firstValue.equals(secondValue);
        case GT:
          return firstValue.compareTo(secondValue) > 0;
        default:
          return false;
      }
    }
    catch (ResultFormattingException e)
    {
      // The error is logged and control falls through to return false, so isMet never passes this
      // exception on to its caller.
      XQEFormatService.FSLOGGER_FORMATTER.log(LogLevel.ERROR,
          "A ResultParsingException occurred while evaluating a BinaryComparisonCondition: ", e);
    }
    return false;
  }

  /**
   * @return the comparator
   */
  public BinaryComparatorEnum getComparator()
  {
    return comparator;
  }
}
