package com.norbevia.xqe.format;

/**
 * This class is a property value that contains numerical data. An example is
 * px:width
 * 
 */
public final class NumberFormatPropertyValue extends FormatPropertyValue
{
  /** Value to be returned if property should not be applied */
  private static final Double EMPTY_VALUE = new Double(0.0);


  /**
   * Constructor which creates the property with an empty value
   * 
   * @param propertyName Name of the property.
   */
  public NumberFormatPropertyValue(String propertyName)
  {
    this(propertyName, EMPTY_VALUE.doubleValue());
  }


  /**
   * Constructor
   * 
   * @param propertyName Name of the property.
   * @param val Number to set this property to.
   */
  public NumberFormatPropertyValue(String propertyName, double val)
  {
    super(propertyName);
    this.propertyValue = new Double(val);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public PropertyTypeEnum getPropertyType()
  {
    return PropertyTypeEnum.NUMBER;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEmpty()
  {
    // A value of exactly 0.0 counts as empty, so an explicit zero width cannot be told apart from
    // an unset one.
    return getValue() == EMPTY_VALUE.doubleValue();
  }


  /**
   * @return property Value
   */
  public double getValue()
  {
    return ((Double)this.propertyValue).doubleValue();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getStringValue()
  {
    // We need to return the value as an integer if possible, and not as a
    // double always.
    Double dblValue = (Double)this.propertyValue;

    // Whole values print without a fraction, e.g. 12.0 prints as "12" while 12.5 prints as "12.5";
    // values outside the int range print as doubles.
    int intValue = dblValue.intValue();
    if (intValue == dblValue.doubleValue())
    {
      // Value is equivalent as int.
      return Integer.toString(intValue);
    }

    // Value is not equivalent as int, so use the double.
    return dblValue.toString();
  }
}
