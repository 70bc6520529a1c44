package com.norbevia.xqe.format;

/**
 * This class is a property value that contains alphabetical data. An example is
 * px:alignment
 * 
 */
public final class TextFormatPropertyValue extends FormatPropertyValue
{
  /** Value to be returned if property should not be applied */
  private static final String EMPTY_VALUE = ""; // $NON-NLS-1$


  /**
   * Constructor which creates the property with an empty value
   * 
   * @param propertyName Name of the property.
   */
  public TextFormatPropertyValue(String propertyName)
  {
    this(propertyName, EMPTY_VALUE);
  }


  /**
   * Constructor
   * 
   * @param propertyName Name of the property.
   * @param val Text value or style to set this property to.
   */
  public TextFormatPropertyValue(String propertyName, String val)
  {
    super(propertyName);
    // Null is stored as the empty string, so getValue never returns null and such a value is
    // empty.
    if (null == val)
    {
      this.propertyValue = EMPTY_VALUE;
    }
    else
    {
      this.propertyValue = val.intern();
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public PropertyTypeEnum getPropertyType()
  {
    return PropertyTypeEnum.TEXT;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEmpty()
  {
    // Any empty string, including one passed explicitly, counts as empty.
    return this.getValue().equals(EMPTY_VALUE);
  }


  /**
   * @return property Value
   */
  public String getValue()
  {
    return (String)this.propertyValue;
  }
}
