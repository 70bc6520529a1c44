/*
 * Gathers the 42 function classes of this package into one static array, so the whole set can be
 * handled together as Class objects. The class is abstract and holds nothing but this array.
 * DateFunctions has no behaviour of its own, and listing a class here has no effect on that
 * class's code.
 */
package com.norbevia.xqe.function.date;

/*
* Lists the function classes of the com.norbevia.xqe.function.date package.
*/
public abstract class DateFunctions

{
  /**
   * Each entry is a Class object rather than an instance. CurrentTime and CurrentTimestamp both
   * appear, as do both Extract and its subclass ExtractSecond, so a subclass needs its own entry
   * to be included.
   */
  static final public Class<?> [] CLASSES = {
    AddFractionalSeconds.class
    , AddSeconds.class
    , AddMinutes.class
    , AddHours.class
    , AddDays.class
    , AddWeeks.class
    , AddMonths.class
    , AddQuarters.class
    , AddYears.class
    , FractionalSecondsBetween.class
    , SecondsBetween.class
    , MinutesBetween.class
    , HoursBetween.class
    , DaysBetween.class
    , WeeksBetween.class
    , MonthsBetween.class
    , QuartersBetween.class
    , YearsBetween.class
    , Age.class
    , CurrentDate.class
    , CurrentTime.class
    , CurrentTimestamp.class
    , DayOfWeek.class
    , DayOfYear.class
    , DaysToEndOfMonth.class
    , Extract.class
    , ExtractSecond.class
    , FirstOfMonth.class
    , LastOfMonth.class
    , LocalTime.class
    , LocalTimestamp.class
    , MakeTimestamp.class
    , YMDIntBetween.class
    , WeekOfYear.class
    , ShiftTimeZone.class
    , PeriodOverlaps.class
    , PeriodEquals.class
    , PeriodContains.class
    , PeriodPrecedes.class
    , PeriodSucceeds.class
    , PeriodImmediatelyPrecedes.class
    , PeriodImmediatelySucceeds.class
  };
}
