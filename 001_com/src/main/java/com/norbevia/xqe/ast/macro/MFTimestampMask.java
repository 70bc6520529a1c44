/*
 * Implements the timestampmask macro function. It takes a timestamp string and a mask string,
 * parses the timestamp with the inherited createTimestampWithTZValueFromString, and renders the
 * parsed fields in the one layout the mask names. executeImpl checks the argument count and types
 * and wraps the text in a new StringValue, while formatTimestamp does the parsing and the
 * formatting.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Return a string formated based on the mask.
 */
public class MFTimestampMask extends MFAbstractBTFunction {

  /**
   * Execute the timestampmask function
   */
  IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {

    // Exactly two arguments are accepted, the timestamp first and the mask second; any other count
    // goes to throwErrorNumberOfArguments.
    int numArgs = theFunctionNode.getNumberChildren();
    IValue rval;

    if (numArgs == 2) {
      String inputTimestamp = null;

      // get timestamp
      rval = theFunctionNode.getParameter(theContext, 0);
      if (rval instanceof StringValue) {
        inputTimestamp = rval.toString();
      } else {
        // Argument positions passed to the error helpers are 1-based, so parameter 0 is reported
        // as argument 1 and parameter 1 as argument 2.
        throwErrorInvalidArgumentType(1, rval, "string");
      }

      // get format string
      String formatString = null;
      rval = theFunctionNode.getParameter(theContext, 1);
      if (rval instanceof StringValue) {
        formatString = rval.toString();
      } else {
        throwErrorInvalidArgumentType(2, rval, "string");
      }

      String formattedTimestamp = formatTimestamp(inputTimestamp, formatString);

      StringValue outputVal = DataValueFactory.createStringValue();
      outputVal.set(formattedTimestamp);
      return outputVal;
    } else {
      throwErrorNumberOfArguments(numArgs, 1);
    }

    return null;
  }

  
  private String formatTimestamp(String timestamp, String formatStr) {

	TimestampWithTZValue ts = createTimestampWithTZValueFromString(timestamp);
	int year = ts.getYear();
	int month = ts.getMonth();
	int day = ts.getDay();
	int hour = ts.getHour();
	int minute = ts.getMinute();
	int second = ts.getSecond();
	long nanosec = ts.getNanoseconds();
	int tzHour = ts.getTimeZoneHour();
	int tzMinute = ts.getTimeZoneMinute();
	char sign = '+';
	// The offset is printed as a sign plus absolute hours and minutes, so an offset of -5 hours
	// and -30 minutes becomes '-' with 05 and 30, giving -05:30.
	if (tzHour < 0) {
		tzHour = -tzHour;
		tzMinute = -tzMinute;
		sign = '-';
	}
	final long oneMillion = 1000000L;
	// Integer division truncates to whole milliseconds, so 123987654 nanoseconds gives 123 and
	// prints as .123; the ff3 masks show no finer digits and never round up.
	int millisec = (int) (nanosec/oneMillion);
	
	// A mask that matches none of the branches below leaves this empty, so the function returns an
	// empty string rather than an error.
	String result = new String();
    // Lower-casing makes the mask case-insensitive, so YYYY-MM-DD and yyyy-mm-dd select the same
    // branch; the literal T written in the T masks stays upper-case in the output.
    formatStr = formatStr.toLowerCase();
    String twoDigitPattern = "%1$02d";
		
	if (formatStr.equals("yyyy")) {
	  // The %4d conversion pads the year with spaces, not zeros, to four characters, and a longer
	  // year prints in full.
	  result = String.format("%1$4d", year);
	} else if (formatStr.equals("mm")) {
	  result = String.format(twoDigitPattern, month);
	} else if (formatStr.equals("dd")) {
	  result = String.format(twoDigitPattern, day);
	} else if (formatStr.equals("yyyy-mm")) {
	  result = String.format("%1$4d-%2$02d", year, month);
	} else if (formatStr.equals("yyyymm")) {
	  result = String.format("%1$4d%2$02d", year, month);
	} else if (formatStr.equals("yyyy-mm-dd")) {
	  // Example: year 2021, month 3 and day 7 give 2021-03-07, and the compact yyyymmdd branch
	  // gives 20210307.
	  result = String.format("%1$4d-%2$02d-%3$02d", year, month, day);
	} else if (formatStr.equals("yyyymmdd")) {
	  result = String.format("%1$4d%2$02d%3$02d", year, month, day);
	} else if (formatStr.equals("yyyy-mm-dd hh:mm:ss")) {
	  result = String.format("%1$4d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d", year, month, day, hour, minute, second);
	} else if (formatStr.equals("yyyy-mm-dd hh:mm:ss+hh:mm")) {
	  // The %c slot takes the sign char computed above, followed by two-digit offset hours and
	  // minutes, e.g. 2021-03-07 14:05:09+01:00.
	  result = String.format("%1$4d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d%7$1c%8$02d:%9$02d", year, month, day, hour, minute, second, sign, tzHour, tzMinute);
	} else if (formatStr.equals("yyyy-mm-dd hh:mm:ss.ff3")) {
	  result = String.format("%1$4d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d.%7$03d", year, month, day, hour, minute, second, millisec);
	} else if (formatStr.equals("yyyy-mm-dd hh:mm:ss.ff3+hh:mm")) {
	  result = String.format("%1$4d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d.%7$03d%8$1c%9$02d:%10$02d", year, month, day, hour, minute, second, millisec, sign, tzHour, tzMinute);
	} else if (formatStr.equals("yyyy-mm-ddthh:mm:ss")) {
	  result = String.format("%1$4d-%2$02d-%3$02dT%4$02d:%5$02d:%6$02d", year, month, day, hour, minute, second);
	} else if (formatStr.equals("yyyy-mm-ddthh:mm:ss+hh:mm")) {
	  result = String.format("%1$4d-%2$02d-%3$02dT%4$02d:%5$02d:%6$02d%7$1c%8$02d:%9$02d", year, month, day, hour, minute, second, sign, tzHour, tzMinute);
	} else if (formatStr.equals("yyyy-mm-ddthh:mm:ss.ff3")) {
	  result = String.format("%1$4d-%2$02d-%3$02dT%4$02d:%5$02d:%6$02d.%7$03d", year, month, day, hour, minute, second, millisec);
	} else if (formatStr.equals("yyyy-mm-ddthh:mm:ss.ff3+hh:mm")) {
	  result = String.format("%1$4d-%2$02d-%3$02dT%4$02d:%5$02d:%6$02d.%7$03d%8$1c%9$02d:%10$02d", year, month, day, hour, minute, second, millisec, sign, tzHour, tzMinute);
	}

	return result;
  }
  
  public String getFunctionName() {
    return "timestampmask";
  }
}
