package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.StringType;
import com.ibm.icu.text.Collator;

public class StringValue extends TextValue
{

  static final long serialVersionUID = -8931617823567402600L;

  /**
   * Shared null instance, made once at class load by the factory and then marked null.
   */
  public static final StringValue NULL_VALUE;

  static
  {
    NULL_VALUE = DataValueFactory.createStringValue();
    NULL_VALUE.setNull();
  }


  StringValue(StringType aDataType, Collator theCollator)
  {
    super(aDataType, theCollator);
  }


  public StringType getStringType()
  {
    return (StringType) dataType;
  }


  /**
   * The new value gets the same type and collator, then set copies this value's contents into it.
   */
  public Object copy()
  {
    StringValue v = new StringValue(getStringType(), getCollator());
    v.set(this);
    return v;
  }


  public String getSQLLiteral()
  {
    // A null value yields Java null, not the SQL keyword; otherwise the text is quoted, so it's
    // becomes 'it''s'.
    if ( isNull() ) return null;
    // Single quotes are doubled so the literal stays well-formed.
    return "'" + String.valueOf(value).replace("'", "''") + "'";
  }


  public String getFormattedLiteral(String formatSpec)
  {
    if ( isNull() ) return null;
    // The format spec receives the raw value, so "%5s" on abc gives two spaces then abc.
    return String.format(formatSpec, value);
  }
}
