package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatPropertyDefinition;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatPropertyValue;
import com.norbevia.xqe.format.FormatResourceParsingException;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.FormatServiceUtils;
import com.norbevia.xqe.format.PropertyTypeEnum;

import java.util.Collections;
import java.util.Formatter;
import java.util.List;

/**
 * An action is a declerative way of setting the result of the format
 * transformation currently being processed. For example, it can be used
 * to specify that the default value of a property should be used, or that a hard
 * coded value should be used. Another possibility is to extract an operand 
 * value to be set as the result property.
 */
public class Action
{
  // These CONST strings are used to parse the value of the 'state' attribute.
  private static final String NOT_PRESENT_STR = "notPresent"; //$NON-NLS-1$
  private static final String EMPTY_STR = "empty"; //$NON-NLS-1$
  private static final String OPERAND_VALUE_STR = "operandValue"; //$NON-NLS-1$
  private static final String DEFAULT_STR = "default"; //$NON-NLS-1$
  private static final String TRUE_STR = "true"; //$NON-NLS-1$
  private static final String FALSE_STR = "false"; //$NON-NLS-1$
  private static final String FIRST_STR = "first"; //$NON-NLS-1$
  private static final String SECOND_STR = "second"; //$NON-NLS-1$
  private static final String LAST_STR = "last"; //$NON-NLS-1$
  private static final String MIN_STR = "min"; //$NON-NLS-1$
  private static final String MAX_STR = "max"; //$NON-NLS-1$
  private static final String MODE_STR = "mode"; //$NON-NLS-1$

  /**
   * This enum is used to describe the action type.
   */
  public static enum ActionType
  {
    /** No action was specified, used for initialization only.
     */
    NO_ACTION,
    /** The target property should not be present in the result.
     */
    NOT_PRESENT,
    /** The target property should be present in the result but with an empty value.
     */
    EMPTY,
    /** The target property should be taken from the first operand and used as the result for the property.
     *  The target property can be specified explicitely, or if it's not it will default to the current property 
     *  being resolved.
     */
    OPERAND_VALUE,
    /** The target property should be assigned the value of the default property.
     *  The target property should specifty a property that exists in the format schema, otherwise
     *  the format file is not valid.
     */
    DEFAULT,
    /** The target property should be assigned the value true.
     */
    TRUE,
    /** The target property should be assigned the value false.
     */
    FALSE,
    /** The target property should in inherited from the current expression's first operand.
     *  Does the same as OPERAND_VALUE, but is easier to read in some cases.
     */
    FIRST,
    /** The target property should in inherited from the current expression's second operand.
     */
    SECOND,
    /** The target property should in inherited from the current expression's last operand.
     */
    LAST,
    /** The target property should in inherited from the current expression's min operand.
     */
    MIN,
    /** The target property should in inherited from the current expression's max operand.
     */
    MAX,
    /** The target property should in inherited from the current expression's mode operand.
     */
    MODE;

    private static final String LOGMSG_INVALID_ACTION_STATE = "Invalid value '%s' for the attribute 'state'."; //$NON-NLS-1$

    /**
     * Convert the string action type to it's appropriate enum format from the
     * ActionType enum.
     * 
     * @param actionTypeName
     * @return
     * @throws FormatResourceParsingException
     */
    static ActionType parseActionType(String actionTypeName) throws FormatResourceParsingException
    {
      // Every unmatched name, and null, throws, so this never returns null.
      ActionType type = null;
      if (null == actionTypeName)
      {
        Formatter formatter = new Formatter();
        formatter.format(LOGMSG_INVALID_ACTION_STATE, "null");
        throw new FormatResourceParsingException(formatter.toString());
      }
      else if (actionTypeName.equals(NOT_PRESENT_STR))
      {
        type = NOT_PRESENT;
      }
      else if (actionTypeName.equals(EMPTY_STR))
      {
        type = EMPTY;
      }
      else if (actionTypeName.equals(OPERAND_VALUE_STR))
      {
        type = OPERAND_VALUE;
      }
      else if (actionTypeName.equals(DEFAULT_STR))
      {
        type = DEFAULT;
      }
      else if (actionTypeName.equals(TRUE_STR))
      {
        type = TRUE;
      }
      else if (actionTypeName.equals(FALSE_STR))
      {
        type = FALSE;
      }
      else if (actionTypeName.equals(FIRST_STR))
      {
        type = FIRST;
      }
      else if (actionTypeName.equals(SECOND_STR))
      {
        type = SECOND;
      }
      else if (actionTypeName.equals(LAST_STR))
      {
        type = LAST;
      }
      else if (actionTypeName.equals(MIN_STR))
      {
        type = MIN;
      }
      else if (actionTypeName.equals(MAX_STR))
      {
        type = MAX;
      }
      else if (actionTypeName.equals(MODE_STR))
      {
        type = MODE;
      }
      else
      {
        Formatter formatter = new Formatter();
        formatter.format(LOGMSG_INVALID_ACTION_STATE, actionTypeName);
        throw new FormatResourceParsingException(formatter.toString());
      }

      return type;
    }
  }

  private ActionType action;

  private String targetProperty;

  private static final String LOGMSG_INVALID_OPERAND_INDICATOR = "Invalid operand indicator %s for expression %s.";


  /**
   * Constructor of an action. If the target property is null, this indicates
   * that the action will be applied to the current property being resolved.
   * 
   * @param actionType The action to apply to the target property.
   * @param targetPropertyName The name of the target property to apply the
   *          action on.
   */
  public Action(ActionType actionType, String targetPropertyName)
  {
    action = actionType;
    targetProperty = targetPropertyName;
  }


  /**
   * Get the target property name, if it was specified. Otherwise return null,
   * which indicates the current property being resolved.
   * 
   * @return Target property name or null if the current property should be used.
   */
  public String getTargetProperty()
  {
    return targetProperty;
  }


  /**
   * @return The action type enum value.
   */
  public ActionType getActionType()
  {
    return action;
  }


  /**
   * This method should apply the action to the current formatted object result.
   * 
   * @return The name of the resolved property, or null if it was already resolved.
   * @throws ResultFormattingException
   */
  public String applyAction() throws ResultFormattingException
  {
    ResultFormatter resultFormatter = FormatService.getInstance().getCurrentFormatter();
    FormatPropertyDefinition propertyDefinition;

    if (null != targetProperty)
    {
      // Target this property instead.
      propertyDefinition =
        FormatService.getInstance().getFormatPropertyDefinition(this.targetProperty);

      if (null == propertyDefinition)
      {
        throw new ResultFormattingException(
          "Target property " + targetProperty + " is not defined in the V5 format schema.");
      }
    }
    else
    {
      propertyDefinition = resultFormatter.getCurrentPropertyDefinition();
    }

    FormatPropertySet resultSet = resultFormatter.getResultSet();

    // Already-resolved properties are left untouched, so the first action to resolve a property
    // wins.
    if (resultFormatter.resolvedProperties.contains(propertyDefinition.getPropertyName()))
    {
      // The property is already resolved. Simply return.
      return null;
    }

    List<FormatPropertySet> operandPropertySets = resultFormatter.getAllOperandProperties();

    // Only FIRST, OPERAND_VALUE and SECOND use this index; OPERAND_VALUE and FIRST both read
    // operand 0, SECOND reads operand 1.
    int actionOperandIndex = 0;
    if (this.action.equals(ActionType.OPERAND_VALUE) || this.action.equals(ActionType.FIRST))
    {
      actionOperandIndex = 0;
    }
    else if (this.action.equals(ActionType.SECOND))
    {
      actionOperandIndex = 1;
    }

    // Determine the context for each action.
    switch (this.action)
    {
      // The property is still marked resolved below, so later transformations cannot add it back.
      case NOT_PRESENT:
        // Do not add to the return set.
        break;

      case EMPTY:
        resultSet.addPropertyValue(propertyDefinition.createEmptyPropertyValue());
        break;

      case OPERAND_VALUE:
      case FIRST:
      case SECOND:
        // E.g. add operand0:width=px:width (from operand 0) - which wants to pick up operand0
        // value.
        if (operandPropertySets.size() > actionOperandIndex)
        {
          FormatPropertySet operandSet = operandPropertySets.get(actionOperandIndex);
          FormatPropertyValue operandValue = operandSet.getPropertyValue(propertyDefinition.getPropertyName());
          resultSet.addPropertyValue(operandValue);
        }
        else
        {
          Formatter formatter = new Formatter();
          formatter.format(
            LOGMSG_INVALID_OPERAND_INDICATOR,
            action.toString(),
            resultFormatter.getExpressionName());
          throw new ResultFormattingException(formatter.toString());
        }
        break;

      case LAST:
        if (operandPropertySets.size() != 0)
        {
          FormatPropertySet operandSet = operandPropertySets.get(operandPropertySets.size() - 1);
          FormatPropertyValue operandValue = operandSet.getPropertyValue(propertyDefinition.getPropertyName());
          resultSet.addPropertyValue(operandValue);
        }
        else
        {
          Formatter formatter = new Formatter();
          formatter.format(
            LOGMSG_INVALID_OPERAND_INDICATOR,
            action.toString(),
            resultFormatter.getExpressionName());
          throw new ResultFormattingException(formatter.toString());
        }
        break;

      case DEFAULT:
        FormatPropertyValue value = propertyDefinition.getDefaultValue();

        if (null == value)
        {
          // Create empty value
          value = propertyDefinition.createEmptyPropertyValue();
        }
        resultSet.addPropertyValue(value);

        break;

      // On a non-boolean property nothing is added, yet the property is still marked resolved.
      case TRUE:
        // Make sure we're dealing with a boolean property.
        if (propertyDefinition.getPropertyType().equals(PropertyTypeEnum.BOOLEAN))
        {
          resultSet.addPropertyValue(propertyDefinition.createPropertyValue(Boolean.TRUE));
        }
        break;

      case FALSE:
        // Make sure we're dealing with a boolean property.
        if (propertyDefinition.getPropertyType().equals(PropertyTypeEnum.BOOLEAN))
        {
          resultSet.addPropertyValue(propertyDefinition.createPropertyValue(Boolean.FALSE));
        }
        break;

      // Operands without the property are ignored; if none have it nothing is added but the
      // property is still resolved. Ordering comes from FormatPropertyValue's natural order.
      case MIN:
        List<FormatPropertyValue> values =
          FormatServiceUtils.extractPropertyFromOperandList(propertyDefinition.getPropertyName(), operandPropertySets);
        if (values.size() > 0)
        {
          // Calculate the minimum of the list of properties.
          FormatPropertyValue minValue = Collections.min(values);
          resultSet.addPropertyValue(minValue);
        }
        break;

      case MAX:
        List<FormatPropertyValue> values2 =
          FormatServiceUtils.extractPropertyFromOperandList(propertyDefinition.getPropertyName(), operandPropertySets);
        if (values2.size() > 0)
        {
          // Calculate the maximum of the list of properties.
          FormatPropertyValue maxValue = Collections.max(values2);
          resultSet.addPropertyValue(maxValue);
        }
        break;

      case MODE:
        // Calculate the 'mode' aka, the value that occurs most frequently.
        List<FormatPropertyValue> values3 =
          FormatServiceUtils.extractPropertyFromOperandList(propertyDefinition.getPropertyName(), operandPropertySets);
        if (values3.size() > 0)
        {
          // Sort the values in the list, and go through it counting the sequential values that are
          // the highest found so far.
          Collections.sort(values3);

          int mostCommonValueCount = 0;
          FormatPropertyValue mostCommonValue = values3.get(0);
          int currentValueCount = 0;
          FormatPropertyValue lastValue = values3.get(0);

          // The first element matches lastValue, so counting starts at 1 with no special case.
          for (FormatPropertyValue currentValue : values3)
          {
            if (currentValue.equals(lastValue))
            {
              currentValueCount++;
            }
            else
            {
              // Reset the hit count.
              lastValue = currentValue;
              currentValueCount = 1;
            }

            // Check if the count needs updating, then update the most common value.
            if (currentValueCount > mostCommonValueCount)
            {
              mostCommonValueCount = currentValueCount;
              mostCommonValue = currentValue;
            }
          }

          resultSet.addPropertyValue(mostCommonValue);
        }
        break;

      // No value is added, but the property is still marked resolved.
      case NO_ACTION:
      default:
    }

    // Mark the property to prevent future resolution of it.
    resultFormatter.markPropertyResolved(propertyDefinition.getPropertyName());

    return propertyDefinition.getPropertyName();
  }
}
