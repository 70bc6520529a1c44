package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.function.ArgumentList;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.function.date.AddDays;
import com.norbevia.xqe.runtree.XDataContext;

//Adds the specified number of days to a date or a timestamp.
public class MFAddDays extends MFAbstractBTFunction {

  @Override
  public String getFunctionName() {
    return "_add_days";
  }

  @Override
  /**
   * The _add_days function takes two arguments. The first argument is a date or timestamp.
   * The second argument is the number of days to add.
   */
  IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
    int numArgs = theFunctionNode.getNumberChildren();
    if (numArgs != 2) {
      // Only the error helpers end the method here, so later code relies on them always throwing.
      throwErrorNumberOfArguments(numArgs, 2);  // Will throw
    }
    String inputDateOrTimestamp = null;
    IValue firstArg = theFunctionNode.getParameter(theContext, 0);
    if (firstArg instanceof StringValue) {
      inputDateOrTimestamp = firstArg.toString();
    } else {
      throwErrorInvalidArgumentType(1, firstArg, "string");
    }
    
    int numOfDaysToAdd = 0;
    IValue secondArg = theFunctionNode.getParameter(theContext, 1);
    if (secondArg instanceof StringValue) {
        // The day count arrives as a string and is turned into an int by the function node.
        numOfDaysToAdd = theFunctionNode.getInteger((StringValue)secondArg);
    } else {
        throwErrorInvalidArgumentType(2, secondArg, "string");
    }
    IntegerValue numOfDaysValue = DataValueFactory.createIntegerValue();
    numOfDaysValue.set(numOfDaysToAdd);

    //Instantiate the AddDays function from the XQE function layer.
    IScalarFunction func = new AddDays();
    

    Value[] args = new Value[2];
    ArgumentList arguments = new ArgumentList();
    // The list wraps the args array, so filling args afterwards still reaches the function.
    arguments.set(args);

    // Second argument is the number of days
    args[1] = numOfDaysValue;

    try {
      // Ten characters means a plain date such as "2024-03-01"; any other length is taken as a
      // timestamp.
      if (inputDateOrTimestamp.length() == 10) {
        //Instantiate an XQE DateValue and populate it with the input date.
        // Argument type (date time or date only) is determined by the 
        // length of the input value.

        if (inputDateOrTimestamp.matches("\\d\\d\\d\\d-\\d\\d-\\d\\d")) {
          DateValue inputDate = DataValueFactory.createDateValue();
          inputDate.set(inputDateOrTimestamp);

          DateValue outputValue = DataValueFactory.createDateValue();
          args[0] = inputDate;

          //Execute the function and store the output in outputValue.
          func.execute(theContext, arguments, outputValue);
          StringValue resultValue = DataValueFactory.createStringValue();
          // A date input gives a date string result, with no time part.
          resultValue.set(outputValue.getString());
          return resultValue;

        } else {
          throw new ValueConversionException(
                  XQEMessageKeys.DAT_GeneralConversionError,
                  "string",
                  inputDateOrTimestamp,
                  "date");
        }
      }
      else {
        // This value is replaced on the next line by the parsed one.
        TimestampWithTZValue inputDateTimeTZ = DataValueFactory.createTimestampWithTZValue();
        
        // T and Z forms are normalised first, so "2024-03-01T10:00:00Z" is read with offset
        // +00:00.
        inputDateTimeTZ = createTimestampWithTZValueFromString(inputDateOrTimestamp);
        
        TimestampWithTZValue outputValue = DataValueFactory.createTimestampWithTZValue();
        args[0] = inputDateTimeTZ;

        //Execute the function and store the output in outputValue.
        func.execute(theContext, arguments, outputValue);
        
        StringValue resultValue = DataValueFactory.createStringValue();
        // Keep the nanoseconds part of the value in the result
        resultValue.set(outputValue.getStringWithNanoseconds());
        return resultValue;
      }
    }
    catch (ValueConversionException ve) {
      // Conversion failures are reported as macro errors that carry the localised text.
      throw theFunctionNode.getMacroException(ve.getLocalizedMessage());
    }
  }
}
