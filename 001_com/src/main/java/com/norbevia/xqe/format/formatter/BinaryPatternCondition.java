/*
 * Tests whether the current property is absent, empty or present in each operand of the current
 * binary expression, and matches the result against a pair of expected states. The states are
 * parsed from resource strings by the nested enum and fixed at construction. isMet gets the active
 * formatter from the FormatService singleton and looks up the property in operands 0 and 1. It
 * checks each value against its own state and is met only when both checks pass. A non-binary
 * expression or a formatting error gives false.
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
 * Represents a condition on the state (not present, empty, present or don't care) of the current property in each of
 * the two operands of a binary expression.
 */
public class BinaryPatternCondition implements IBinaryCondition
{
  public enum BinaryOperandState
  {
    NOT_PRESENT,

    EMPTY,

    PRESENT,

    DONT_CARE;

    private static final String LOGMSG_INVALID_OPERAND_STATE = "Invalid value '%s' for the binary operand state attribute.";

    /**
     * Accepts only the exact tokens "notPresent", "empty", "present" and "dontCare". Anything
     * else, including null, raises a parsing exception that names the rejected value.
     */
    static BinaryOperandState parseOperandState(String operandStateStr) throws FormatResourceParsingException
    {
      BinaryOperandState state = null;
      if (null == operandStateStr)
      {
        Formatter formatter = new Formatter();
        formatter.format(LOGMSG_INVALID_OPERAND_STATE, "null");
        throw new FormatResourceParsingException(formatter.toString());
      }
      else if (operandStateStr.equals("notPresent")) state = NOT_PRESENT;
      else if (operandStateStr.equals("empty")) state = EMPTY;
      else if (operandStateStr.equals("present")) state = PRESENT;
      else if (operandStateStr.equals("dontCare")) state = DONT_CARE;
      else
      {
        Formatter formatter = new Formatter();
        formatter.format(LOGMSG_INVALID_OPERAND_STATE, operandStateStr);
        throw new FormatResourceParsingException(formatter.toString());
      }
      return state;
    }
  }

  private BinaryOperandState firstState;

  private BinaryOperandState secondState;

  /**
   * Either state may be DONT_CARE, so a pair of DONT_CARE states matches any binary expression
   * that is evaluated without error.
   */
  public BinaryPatternCondition(BinaryOperandState firstOperandState, BinaryOperandState secondOperandState)
  {
    this.firstState = firstOperandState;
    this.secondState = secondOperandState;
  }

  @Override
  public boolean isMet()
  {
    try
    {
      ResultFormatter formatter = FormatService.getInstance().getCurrentFormatter();
      if (!formatter.isBinaryExpression()) return false;
      FormatPropertyDefinition propertyDefinition = formatter.getCurrentPropertyDefinition();
      FormatPropertyValue firstValue = formatter.getOperandProperties(0).getPropertyValue(
          propertyDefinition.getPropertyName());
      FormatPropertyValue secondValue = formatter.getOperandProperties(1).getPropertyValue(
          propertyDefinition.getPropertyName());
      // Each side is judged on its own. For example, states (PRESENT, NOT_PRESENT) with values (v,
      // null) give true and true, so the condition is met.
      boolean firstConditionMet = false;
      boolean secondConditionMet = false;
      switch (firstState)
      {
        case DONT_CARE:
          firstConditionMet = true;
          break;
        case NOT_PRESENT:
          // Null values are not rejected up front, because a missing value is itself one of the
          // states being tested.
          firstConditionMet = null == firstValue;
          break;
        case EMPTY:
          // EMPTY requires the property to exist with an empty value, so a missing property does
          // not count as empty. PRESENT, by contrast, is also met by an empty value.
          firstConditionMet = null != firstValue && firstValue.isEmpty();
          break;
        case PRESENT:
          firstConditionMet = null != firstValue;
          break;
        default:
          return false;
      }
      switch (secondState)
      {
        case DONT_CARE:
          secondConditionMet = true;
          break;
        case NOT_PRESENT:
          secondConditionMet = null == secondValue;
          break;
        case EMPTY:
          secondConditionMet = null != secondValue && secondValue.isEmpty();
          break;
        case PRESENT:
          secondConditionMet = null != secondValue;
          break;
        default:
          return false;
      }
      return firstConditionMet && secondConditionMet;
    }
    catch (ResultFormattingException e)
    {
      // The error is logged and control falls through to return false, so isMet never passes this
      // exception on to its caller.
      XQEFormatService.FSLOGGER_FORMATTER.log(LogLevel.ERROR,
          "A ResultParsingException occurred while evaluating a BinaryPatternCondition: ", e);
    }
    return false;
  }

  /**
   * @return the firstState
   */
  public BinaryOperandState getFirstState()
  {
    return firstState;
  }

  /**
   * @return the secondState
   */
  public BinaryOperandState getSecondState()
  {
    return secondState;
  }
}
