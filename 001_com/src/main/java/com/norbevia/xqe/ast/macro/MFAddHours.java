package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.ArgumentList;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.function.date.AddHours;
import com.norbevia.xqe.runtree.XDataContext;

/*******************************************************************
 * 
 * Adds the specified number of hours to a timestamp.
 */
public class MFAddHours extends MFAbstractBTFunction {

  @Override
  public String getFunctionName() {
    return "_add_hours";
  }

  @Override
  /**
   * This function takes two arguments: the original timestamp and the number
   * of hours to add.
   * 
   * Input timestamp: a String representing the original date & time.
   * 
   * Input hours: a string representation of the integer number of hours to add.
   * 
   * Returns the resulting timestamp as a string, including nanoseconds.
   */
  IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {

    int numArgs = theFunctionNode.getNumberChildren();
    if (numArgs != 2) {
      // The helper always throws, so later code never runs with the wrong argument count.
      throwErrorNumberOfArguments(numArgs, 2); // Will throw
    }

    String inputTimestamp = null;
    IValue firstArg = theFunctionNode.getParameter(theContext, 0);
    if (firstArg instanceof StringValue) {
      inputTimestamp = firstArg.toString();
    } else {
      throwErrorInvalidArgumentType(1, firstArg, "string");
    }

    int numOfHoursToAdd = 0;
    IValue secondArg = theFunctionNode.getParameter(theContext, 1);
    if (secondArg instanceof StringValue) {
      // The hour count arrives as a string and is turned into an int; a negative count subtracts
      // hours.
      numOfHoursToAdd = theFunctionNode.getInteger((StringValue) secondArg);
    } else {
      throwErrorInvalidArgumentType(2, secondArg, "string");
    }

    // Instantiate the AddHours function from the XQE function layer
    IScalarFunction func = new AddHours();

    // Unlike _add_days, every input is read as a timestamp; a date-only value has no special
    // branch.
    TimestampWithTZValue inputDateTimeTZ = createTimestampWithTZValueFromString(inputTimestamp);
    IntegerValue numOfHoursValue = DataValueFactory.createIntegerValue();
    numOfHoursValue.set(numOfHoursToAdd);

    TimestampWithTZValue outputDateTime = DataValueFactory.createTimestampWithTZValue();

    Value[] args = new Value[2];
    ArgumentList arguments = new ArgumentList();
    // The list wraps the args array, so the slots filled below are what the function receives.
    arguments.set(args);

    // First argument is the input time.
    args[0] = inputDateTimeTZ;

    // Second argument is the number of hours to add.
    args[1] = numOfHoursValue;

    // Execute the function and store the output in outputDateTime
    func.execute(theContext, arguments, outputDateTime);

    // Return result in proper output format
    StringValue resultValue = DataValueFactory.createStringValue();
    // Nanoseconds are kept, so the result may have more fractional digits than the input.
    resultValue.set(outputDateTime.getStringWithNanoseconds());
    return resultValue;
  }
}
