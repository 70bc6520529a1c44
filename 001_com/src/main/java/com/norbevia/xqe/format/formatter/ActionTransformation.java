package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatPropertyValue;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.XQEFormatService;
import com.norbevia.xqe.trace.LogLevel;

/**
 * The base class for transformations that only perform a single action to the
 * result when a condition is met.
 * 
 */
public abstract class ActionTransformation extends Transformation
{
  ICondition cond;

  Action act;


  /**
   * Constructor
   * 
   * @param service
   *        The format service.
   * @param condition
   *        The condition that must be met for the action to be applied.
   * @param action
   *        The action to apply.
   * @param description
   *        Description of this transformation for tracing.
   * @param alwaysApply
   *        Specify how to apply this transformation if the target property is
   *        already set in the result.
   * @param passNumber
   *        The pass number of the transformation.
   */
  public ActionTransformation(FormatService service,
                              ICondition condition,
                              Action action,
                              String description,
                              boolean alwaysApply,
                              Integer passNumber)
  {
    super(service, description, alwaysApply, passNumber);
    this.cond = condition;
    this.act = action;
  }


  /**
   * {@inheritDoc}
   * <p>
   * It tests the condition and applies the action if the condition is met.
   * 
   * @throws ResultFormattingException
   */
  @Override
  public boolean apply() throws ResultFormattingException
  {
    // When the condition fails the action never runs and false is returned, so the property stays
    // open for later transformations.
    if (this.cond.isMet())
    {
      String resolvedProperty = this.act.applyAction();

      ResultFormatter formatter = this.getService().getCurrentFormatter();

      // applyAction returns null when the property was already resolved, so nothing is logged for
      // a skipped action.
      if (null != resolvedProperty && XQEFormatService.FSLOGGER_FORMATTER.isOn(LogLevel.INFO))
      {
        FormatPropertyValue value = formatter.getResultSet().getPropertyValue(resolvedProperty);

        String strValue = null;
        if (null == value)
        {
          strValue = "not present";
        }
        else
        {
          strValue = value.getStringValue();
        }

        XQEFormatService.FSLOGGER_FORMATTER.log(
          LogLevel.INFO,
          "Resolved " + resolvedProperty + "=" + strValue + ":" + this.getDescription());
      }

      // The result reflects the current property, which may still be open when the action targeted
      // another property.
      return formatter.isCurrentPropertyResolved();
    }

    return false;
  }


  /**
   * Return the condition object for this action transformation.
   * 
   * @return the condition for this transformation.
   */
  public ICondition getCondition()
  {
    return this.cond;
  }


  /**
   * Return the action object for this action transformation.
   * 
   * @return the action for this transformation.
   */
  public Action getAction()
  {
    return this.act;
  }
}
