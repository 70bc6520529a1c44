package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatPropertyDefinition;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatPropertyValue;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.XQEFormatService;
import com.norbevia.xqe.trace.LogLevel;

/**
 * The Assignment transformation assigns the value specified in the format xml file
 * to a particular property (e.g. the alignment). There is no condition or action.
 * 
 * The value may be the @default marker, an external parameter prefixed with @, or a constant.
 */
public class AssignmentTransformation extends Transformation
{
  private static final String DEFAULT_VAL = "@default";

  private String targetProperty;

  private String value;


  /**
   * Constructor
   * 
   * @param service
   *        The format service.
   * @param assignedValue
   *        The value to be assigned to the current property. It can have the
   *        following values: @default, a string literal, or @ followed by the name of an external parameter.
   * @param targetPropertyName
   *        The name of property being assigned, or null if it's the current
   *        property being resolved.
   * @param description
   *        Description of this transformation.
   * @param alwaysApply
   *        Specify how to apply this transformation if the target property is
   *        already set in the result.
   * @param passNumber
   *        The pass number of the transformation.
   */
  public AssignmentTransformation(FormatService service,
                                  String assignedValue, 
                                  String targetPropertyName,
                                  String description,
                                  boolean alwaysApply,
                                  Integer passNumber)
  {
    super(service, description, alwaysApply, passNumber);
    this.targetProperty = targetPropertyName;
    this.value = assignedValue;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    // This returns null rather than a description.
    return null;

  }


  /**
   * {@inheritDoc}
   * 
   * @throws ResultFormattingException 
   */
  @Override
  public boolean apply() throws ResultFormattingException
  {
    
    ResultFormatter resultFormatter = this.getService().getCurrentFormatter();
    FormatPropertyDefinition propertyDefinition;
    
    if (null != this.targetProperty)
    {
      // Target a specific property instead of the one being resolved.  
      propertyDefinition =
        this.getService().getFormatPropertyDefinition(this.targetProperty);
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
    
    // Unlike Action, an already-resolved property returns false here, telling the caller nothing
    // was applied.
    if (resultFormatter.resolvedProperties.contains(propertyDefinition.getPropertyName()))
    {
      // The property is already resolved - not an error. Simply return false (didn't apply).
      return false;
    }
    
  
    String propertyValue = null; 
    
    // The literal @default is checked first, so it is never looked up as an external parameter.
    if (this.value.equals(AssignmentTransformation.DEFAULT_VAL))
    { 
      // Resolve to the default value for the property.
      FormatPropertyValue defaultValue = propertyDefinition.getDefaultValue();
      if (null == defaultValue)
      {
        // An absent default is an error here, whereas Action.DEFAULT falls back to an empty value.
        throw new ResultFormattingException(
          "The current property " + propertyDefinition.getPropertyName() + " does not " + 
          "have a default value defined.");
      }
      // The default goes through its string form so every branch feeds createPropertyValue the
      // same way.
      propertyValue = defaultValue.getStringValue();
    }
    else if (this.value.startsWith("@"))  // Indicates that the value should be interpolated from an external parameter.
    {
      // Check if the parameter exists in the list.
      String parameterValue = resultFormatter.getParameterValue(this.value.substring(1));
      if (null == parameterValue)
      {
        throw new ResultFormattingException(
          "The external parameter " + this.value + " was not passed in FormatService.formatResult().");
      }
      propertyValue = parameterValue;
    }
    else
    {
      // Just a constant value.
      propertyValue = this.value;
    }
    
   
    FormatPropertyValue resultValue = 
      propertyDefinition.createPropertyValue(propertyValue);   
    resultSet.addPropertyValue(resultValue);
    
    if (XQEFormatService.FSLOGGER_FORMATTER.isOn(LogLevel.INFO))
    {
      XQEFormatService.FSLOGGER_FORMATTER.log(
        LogLevel.INFO,
        "Resolved "
          + propertyDefinition.getPropertyName()
          + "="
          + propertyValue.toString()
          + ":"
          + this.getDescription());
    }
   
    // Mark the property to prevent future resolution of it.
    resultFormatter.markPropertyResolved(propertyDefinition.getPropertyName());
    
    return resultFormatter.isCurrentPropertyResolved();
  }


  /**
   * @return the target property name, or null if it's the current property
   *         being resolved.
   */
  public String getTargetProperty()
  {
    return this.targetProperty;
  }


  /**
   * @return the assignment value.
   */
  public String getValue()
  {
    return this.value;
  }
}
