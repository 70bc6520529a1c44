/*
 * Lists the time groupings a time table can be built from, each mapped to the string used in its
 * column name. Declaration order runs from coarsest to finest, and the Gregorian generator sorts
 * groups into this order. fromValue requires an exact, case-sensitive match.
 */
package com.norbevia.xqemoser.time;

public enum TimeGroupType
{
  YEAR("Year"),
  HALF_YEAR("Half_Year"),
  QUARTER("Quarter"),
  TRIMESTER("Trimester"),
  MONTH("Month"),
  TEN_DAYS("Ten_Days"),
  WEEK("Week"),
  DAY("Day");

  private final String enumValue;

  TimeGroupType(String v)
  {
    this.enumValue = v;
  }

  public static TimeGroupType fromValue(String v)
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
