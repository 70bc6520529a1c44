/*
 * Names the calendar kinds, each with a lowercase string form. fromValue matches that string
 * exactly and case-sensitively, and throws IllegalArgumentException for any other value, null
 * included.
 */
package com.norbevia.xqemoser.time;

public enum CalendarType
{
  GREGORIAN("gregorian"),
  FISCAL("fiscal"),
  RETAIL("retail"),
  MANUFACTURE("manufacture");

  private final String enumValue;

  CalendarType(String v)
  {
    this.enumValue = v;
  }

  public static CalendarType fromValue(String v)
  {
    for (int i = 0; i < values().length; i++)
    {
      if (values()[i].enumValue.equals(v))
        return values()[i];
    }
    throw new IllegalArgumentException(v);
  }

  public String value()
  {
    return this.enumValue;
  }
}
