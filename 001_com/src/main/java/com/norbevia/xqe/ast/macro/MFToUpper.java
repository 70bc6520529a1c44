/*
 * Implements the toupper macro function, upper-casing either one value or every string element of
 * an array. An optional second argument names the locale and defaults to "en";
 * LocaleConverter.strToLocale turns it into a Locale, and when that yields null the no-argument
 * toUpperCase uses the platform default locale. With no arguments the result is an empty string,
 * and arguments past the second are never read.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.ArrayList;
import java.util.Locale;

public class MFToUpper extends MFAbstractFunction {

  /**
   * Execute the toupper function
   */
  IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
    int numArgs = theFunctionNode.getNumberChildren();

    if (numArgs >= 1) {
      IValue rval = theFunctionNode.getParameter(theContext, 0);

      // optional second argument specifies a particular locale
      String localeStr = "en";
      // A locale argument that is not a StringValue goes to throwErrorInvalidArgumentType as
      // argument 2.
      if (numArgs >= 2) {
        IValue firstArg = theFunctionNode.getParameter(theContext, 1);
        if (firstArg instanceof StringValue) {
          localeStr = ((StringValue) firstArg).toString();
        } else {
          throwErrorInvalidArgumentType(2, firstArg, "string");
        }
      }

      Locale locale = LocaleConverter.strToLocale(localeStr);
      
      // Only StringValue elements are kept and others are dropped without error, so an input of
      // "a", 5, "b" yields a two-element array "A", "B" and later positions shift down.
      if (rval instanceof ArrayValue) {
        ArrayValue inputArray = (ArrayValue) rval;
        Value[] inputValues = inputArray.getValues();
        int len = inputValues.length;
        ArrayList<StringValue> outValues = new ArrayList<StringValue>();
        for (int i = 0; i < len; i++) {
          if (inputValues[i] instanceof StringValue) {
            StringValue outVal = DataValueFactory.createStringValue();
            String sval = inputValues[i].toString();
            if (locale != null) {
              // Upper-casing can change a string's length: Java maps ß to SS, so an output string
              // may be longer than its input.
              sval = sval.toUpperCase(locale);
            } else {
              sval = sval.toUpperCase();
            }
            outVal.set(sval);
            outValues.add(outVal);
          }
        }
        // create array based on the actual length of the valid input string values present
        ArrayType dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(), outValues.size());
        ArrayValue outputArray = DataValueFactory.createArrayValue(dType);
        // initializes outputArray to be all nulls.
        outputArray.set(new StringValue[len]);
        // set actual values for found strings
        StringValue [] x = {};
        outputArray.set(outValues.toArray(x));
        return outputArray;

      } else {
        StringValue outputVal = DataValueFactory.createStringValue();
        outputVal.set("");
        // Any non-array value, such as a number, is upper-cased through its toString form, so this
        // branch returns a StringValue whatever the input type.
        String sval = rval.toString();
        if (locale != null) {
          sval = sval.toUpperCase(locale);
        } else {
          sval = sval.toUpperCase();
        }
        outputVal.append(sval);
        return outputVal;
      }
    } else {
      // zero length string returned on an input with no arguments
      StringValue outputVal = DataValueFactory.createStringValue();
      outputVal.set("");
      return outputVal;
    }
  }

  public String getFunctionName() {
    return "toupper";
  }
}
