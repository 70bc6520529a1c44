/*
 * Implements the toLocal macro function. It parses its single timestamp string with the inherited
 * createTimestampWithTZValueFromString, asks the parsed value for its equivalent in the local time
 * zone, and returns that as text that includes nanoseconds.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * convert a timestamp to local time zone
 */
public class MFToLocal extends MFAbstractBTFunction {

  /**
   * Execute the toLocal function
   */
  IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {

    int numArgs = theFunctionNode.getNumberChildren();
    IValue rval;

    // Only one argument is accepted; any other count goes to throwErrorNumberOfArguments, and a
    // non-string argument goes to throwErrorInvalidArgumentType as argument 1.
    if (numArgs == 1) {
      // get timestamp
      String inputTimestamp = null;
      rval = theFunctionNode.getParameter(theContext, 0);
      if (rval instanceof StringValue) {
        inputTimestamp = rval.toString();
      } else {
        throwErrorInvalidArgumentType(1, rval, "string");
      }

      TimestampWithTZValue origTimestampTZ = createTimestampWithTZValueFromString(inputTimestamp);
      TimestampWithTZValue outputDateTimeTZ = origTimestampTZ.getLocalTimezoneValue();
      StringValue resultValue = DataValueFactory.createStringValue();
      // The result is a StringValue, not a timestamp value, so callers receive the text produced
      // by getStringWithNanoseconds.
      resultValue.set(outputDateTimeTZ.getStringWithNanoseconds());
      return resultValue;

    } else {
      throwErrorNumberOfArguments(numArgs, 1);
    }

    return null;
  }

  public String getFunctionName() {
    return "toLocal";
  }}
