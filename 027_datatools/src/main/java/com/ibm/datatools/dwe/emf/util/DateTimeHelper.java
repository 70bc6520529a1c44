/*
 * Parses and rewrites date strings laid out as yyyy-mm-dd, optionally extended by
 * dateToTimestamp's -00.00.00.000000 suffix to a 26-character timestamp, by cutting fixed
 * character positions. The field getters feed toDate, toTimeStamp and the quarter and week
 * helpers. The increment methods load the parsed fields into a Date and let the shared static
 * GregorianCalendar do the arithmetic. They then write the new year, month and day back through
 * updateTimestamp and the setYear, setMonth and setDay splicers, which keep the time part. The
 * setters need the full 26-character form, while the time getters fall back to "0" when it is
 * missing.
 */
package com.ibm.datatools.dwe.emf.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimeHelper

{

  /**
   * Shared by getWeekOfMonthString, incrementMonth, incrementDay and getFirstDayOfWeek; each of
   * them loads it with setTime before reading it, so no value carries over from one call to the
   * next.
   */
  private static GregorianCalendar calendar = new GregorianCalendar();

  /**
   * Each begin/end pair is a substring range, with the end exclusive, into the fixed layout: year
   * 0-4, month 5-7, day 8-10, hour 11-13, minute 14-16, second 17-19, and the fraction from 20
   * onward.
   */
  private static final int YEAR_BEGIN = 0;

  private static final int YEAR_END = 4;

  private static final int MONTH_BEGIN = 5;

  private static final int MONTH_END = 7;

  private static final int DATE_BEGIN = 8;

  private static final int DATE_END = 10;

  private static final int HOUR_BEGIN = 11;

  private static final int HOUR_END = 13;

  private static final int MIN_BEGIN = 14;

  private static final int MIN_END = 16;

  private static final int SEC_BEGIN = 17;

  private static final int SEC_END = 19;

  private static final int NANO_BEGIN = 20;

  private static final int DATE_LENGTH = 10;

  /**
   * The full timestamp width: the 10-character date plus the 16-character suffix that
   * dateToTimestamp appends.
   */
  private static final int TIMESTAMP_LENGTH = 26;

  public static int getYear(String dateString)

  {

    String yearString = DateTimeHelper.getYearString(dateString);

    // Throws NumberFormatException if the four characters are not digits; leading zeros are
    // accepted, so "0005" gives 5.
    Integer year = Integer.valueOf(yearString);

    return year;

  }

  public static String getYearString(String date)

  {

    String year = date.substring(DateTimeHelper.YEAR_BEGIN,
        DateTimeHelper.YEAR_END);

    return year;

  }

  public static int getMonth(String dateString)

  {

    String monthString = DateTimeHelper.getMonthString(dateString);

    Integer month = Integer.valueOf(monthString);

    return month;

  }

  public static String getMonthString(String date)

  {

    String monthString = date.substring(DateTimeHelper.MONTH_BEGIN,
        DateTimeHelper.MONTH_END);

    return monthString;

  }

  public static int getDate(String dateString)

  {

    String dateStringDate = DateTimeHelper.getDateString(dateString);

    Integer date = Integer.valueOf(dateStringDate);

    return date;

  }

  public static String getDateString(String date)

  {

    String monthString = date.substring(DateTimeHelper.DATE_BEGIN,
        DateTimeHelper.DATE_END);

    return monthString;

  }

  public static String getHourString(String date)

  {

    // A string shorter than 13 characters, such as a bare 10-character date, makes substring throw
    // and yields "0", so toTimeStamp treats a missing time as midnight.
    try

    {

      String hour = date
          .substring(HOUR_BEGIN, HOUR_END);
      
      if (hour == null) {
    	  return "0";
      }
      return hour;

    }

    catch (RuntimeException e)

    {

      return "0";

    }

  }

  public static String getMinuteString(String date)

  {

    try

    {

      String minute = date.substring(MIN_BEGIN,
          MIN_END);
      
      if (minute == null) {
    	  return "0";
      }
      return minute;

    }

    catch (RuntimeException e)

    {

      return "0";

    }

  }

  public static String getSecondsString(String date)

  {

    try

    {

      String seconds = date.substring(SEC_BEGIN,
          SEC_END);
      
      if (seconds == null) {
    	  return "0";
      }
      return seconds;

    }

    catch (RuntimeException e)

    {

      return "0";

    }

  }

  public static String getNanoSecondsString(String date)

  {

    String nanoSeconds = "0";

    try

    {

      // For a 26-character timestamp this is the six-digit fraction. For a bare date the index
      // lies past the end, the exception is swallowed and the default "0" stays.
      nanoSeconds = date
          .substring(NANO_BEGIN);

    }

    catch (Exception e)

    {
    }

    if (nanoSeconds != null) {

      return nanoSeconds;

    }

    return "0";

  }

  public static String getQuarterString(String date) {

    String quarter = "1"; // Default quarter is Q-1

    String month = DateTimeHelper.getMonthString(date);

    Integer monthInt = Integer.valueOf(month);

    // Months 1 to 3, and any value outside 1 to 12, keep the default "1"; for example "2005-08-14"
    // gives month 8 and quarter "3".
    if (monthInt == 4 || monthInt == 5 || monthInt == 6) {
      quarter = "2";

    } else if (monthInt == 7 || monthInt == 8 || monthInt == 9) {
      quarter = "3";

    } else if (monthInt == 10 || monthInt == 11 || monthInt == 12) {
      quarter = "4";

    }

    return quarter;

  }

  /**
   * The deprecated Date constructor takes years since 1900 and a zero-based month, so the parsed
   * values are converted, for example "2005-03-14" gives year 105 and month 2.
   */
  public static Date toDate(String dateString) {

    int day = getDate(dateString);

    int month = getMonth(dateString) - 1;

    int year = getYear(dateString) - 1900;

    Date date = new Date(year, month, day);

    return date;

  }

  /**
   * Same year and month conversion as toDate; the fraction is parsed as a plain integer, so "000123"
   * becomes 123.
   */
  public static Timestamp toTimeStamp(String dateAndTimeString) {

    int day = getDate(dateAndTimeString);

    int month = getMonth(dateAndTimeString) - 1;

    int year = getYear(dateAndTimeString) - 1900;

    int hour = (new Integer(getHourString(dateAndTimeString))).intValue();

    int minute = (new Integer(getMinuteString(dateAndTimeString))).intValue();

    int second = (new Integer(getSecondsString(dateAndTimeString))).intValue();

    int def = (new Integer(getNanoSecondsString(dateAndTimeString))).intValue();

    Timestamp ts = new Timestamp(year, month, day, hour, minute, second, def);

    return ts;

  }

  /**

   * this method compares date 1 with date 2

   * 

   * @param fDate

   * @param sDate

   * @return comparison result

   *         1 if (fDate > sDate)

   *         0 if (fDate = sDate)

   *         -1 if (fDate < sDate)

   */

  public static int compareDates(Date fDate, Date sDate) {

    return (fDate.compareTo(sDate));

  }

  /**

   * this method compares date 1 with date 2

   * 

   * @param date1
   * @param date2
   * @return comparison result
   */

  public static int compareDates(String date1, String date2) {

    // Plain lexicographic comparison. With the fixed-width, zero-padded layout this follows
    // chronological order, but the result is the character difference, not only -1, 0 or 1.
    return (date1.compareTo(date2));

  }

  public static String dateToTimestamp(String date) {

    // Turns "2005-03-14" into "2005-03-14-00.00.00.000000", the 26-character form that the setters
    // and toTimeStamp expect.
    return (date.concat("-00.00.00.000000"));

  }

  public static String getWeekOfMonthString(String date)

  {

    Date currentMonthDate = new Date();

    // The day is set to 1 before year and month change, so today's day number cannot overflow the
    // target month (a 31 would roll February over into March); the real day is set last.
    currentMonthDate.setDate(1);

    int year = (Integer.valueOf(DateTimeHelper.getYearString(date))
        .intValue() - 1900);

    currentMonthDate.setYear(year);

    currentMonthDate.setMonth(Integer.valueOf(
        DateTimeHelper.getMonthString(date)).intValue() - 1);

    currentMonthDate.setDate(Integer.valueOf(DateTimeHelper
        .getDateString(date)));

    calendar.setTime(currentMonthDate);

    Integer weekInteger = new Integer(
        calendar.get(Calendar.WEEK_OF_MONTH));

    String weekOfMonth = Integer.toString(weekInteger.intValue());

    return weekOfMonth;

  }

  public static String incrementMonth(String date, int offset) {

    Date currentMonth = new Date();

    currentMonth.setDate(1);

    currentMonth.setYear(Integer.valueOf(DateTimeHelper.getYearString(date))
        .intValue() - 1900);

    currentMonth.setMonth(Integer.valueOf(
        DateTimeHelper.getMonthString(date)).intValue() - 1);

    currentMonth.setDate(Integer.valueOf(DateTimeHelper
        .getDateString(date)));

    calendar.setTime(currentMonth);

    // Calendar clamps the day to the target month's length, so "2005-01-31" plus one month gives
    // 2005-02-28.
    calendar.add(Calendar.MONTH, offset);

    int year = calendar.get(Calendar.YEAR);

    // Calendar months are zero-based, so one is added back before the month is written into the
    // string.
    int month = calendar.get(Calendar.MONTH) + 1;

    int day = calendar.get(Calendar.DATE);

    date = updateTimestamp(date, year, month, day);

    return date;

  }

  public static String updateTimestamp(String date, int year, int month, int day)

  {

    // Each setter splices one field into the string and copies every other character, so the time
    // part survives. All three need a string at least 26 characters long, otherwise substring
    // throws.
    date = setYear(date, year);

    date = setMonth(date, month);

    date = setDay(date, day);

    return (date);

  }

  public static String incrementYear(String date, int yearDelta) {

    int year = getYear(date);

    // Only the year characters change; the month and day are copied as they are, without calendar
    // arithmetic.
    year += yearDelta;

    date = setYear(date, year);

    return date;

  }

  public static String setDay(String date, int newDay)

  {

    String dd = Integer.toString(newDay);

    // Single digits are zero-padded so the string keeps its width: 7 becomes "07".
    if ((dd.length()) == 1) {
      dd = ("0").concat(dd);

    }

    String yyyy_mm_ = date.substring(0, DATE_BEGIN); // up to dd

    String _hh_00_000000 = date.substring(DATE_END, TIMESTAMP_LENGTH);

    return (yyyy_mm_.concat(dd).concat(_hh_00_000000));

  }

  public static String setMonth(String date, int newMonth)

  {

    String mm = Integer.toString(newMonth);

    if ((mm.length()) == 1) {
      mm = ("0").concat(mm);

    }

    String yyyy_ = date.substring(0, MONTH_BEGIN); // up to mm

    // DATE_END - 3 is index 7, the hyphen after the month, so the kept tail starts at "-dd".
    String _dd_hh_00_000000 = date.substring(DATE_END - 3, TIMESTAMP_LENGTH);

    return (yyyy_.concat(mm).concat(_dd_hh_00_000000));

  }

  public static String setYear(String date, int newYear)

  {

    String yyyy = Integer.toString(newYear);

    // Pads to four digits, for example 5 becomes "0005", so the month still starts at index 5.
    if ((yyyy.length()) == 1) {
      yyyy = ("000").concat(yyyy);

    } else if ((yyyy.length()) == 2) {
      yyyy = ("00").concat(yyyy);

    } else if ((yyyy.length()) == 3) {
      yyyy = ("0").concat(yyyy);

    }

    // MONTH_BEGIN - 1 is index 4, the hyphen after the year.
    String _mm_dd_hh_00_000000 = date.substring(MONTH_BEGIN - 1, TIMESTAMP_LENGTH);

    return (yyyy.concat(_mm_dd_hh_00_000000));

  }

  public static String incrementDay(String date, int offset) {

    Date currentMonth = new Date();

    currentMonth.setDate(1);

    currentMonth.setYear((Integer.valueOf(DateTimeHelper.getYearString(date))
        .intValue() - 1900));

    currentMonth.setMonth(Integer.valueOf(
        DateTimeHelper.getMonthString(date)).intValue() - 1);

    currentMonth.setDate(Integer.valueOf(DateTimeHelper
        .getDateString(date)));

    calendar.setTime(currentMonth);

    // Calendar carries across month and year ends: "2005-12-31" plus one day gives 2006-01-01.
    calendar.add(Calendar.DATE, offset);

    int year = calendar.get(Calendar.YEAR);

    int month = calendar.get(Calendar.MONTH) + 1;

    int day = calendar.get(Calendar.DATE);

    date = updateTimestamp(date, year, month, day);

    return date;

  }

  public static String getFirstDayOfWeek(String date)

  {

    Date currentMonth = new Date();

    currentMonth.setDate(1);

    currentMonth.setYear((Integer.valueOf(DateTimeHelper.getYearString(date))
        .intValue() - 1900));

    currentMonth.setMonth(Integer.valueOf(
        DateTimeHelper.getMonthString(date)).intValue() - 1);

    currentMonth.setDate(Integer.valueOf(DateTimeHelper
        .getDateString(date)));

    calendar.setTime(currentMonth);

    int dayIndex = calendar.get(Calendar.DAY_OF_WEEK);

    int startIndex = calendar.getFirstDayOfWeek();

    // step back to the calendar's first day of the week
    int offset = startIndex - dayIndex;

    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). With a Sunday start and a Wednesday date,
    // offset is 1 - 4 = -3. With a Monday start and a Sunday date, 2 - 1 = 1 becomes -6, so the
    // result never falls after the given date.
    if ((offset) > 0) {
      offset = (offset) - 7;

    }

    return (DateTimeHelper.incrementDay(date, offset));

  }

}
