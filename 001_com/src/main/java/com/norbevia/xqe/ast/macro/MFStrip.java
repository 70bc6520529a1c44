/*
 * Implements the strip macro function, which removes characters from the ends of a string or of
 * each string in an array. The character set defaults to space, tab, carriage return and newline,
 * and a second string argument can replace it. Which ends are trimmed depends on the value of
 * getFunctionName. STRIP trims both ends through ltrim and then rtrim, LSTRIP trims only the left
 * end, and RSTRIP trims only the right end.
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

import java.util.ArrayList;

public class MFStrip extends MFAbstractFunction {

  /**
   * These names are compared against getFunctionName to choose which ends get trimmed.
   */
  public final static String STRIP  = "strip";
  public final static String LSTRIP = "lstrip";
  public final static String RSTRIP = "rstrip";

  public MFStrip() {
  }

  @Override
  IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
    StringValue outputVal;
    int numArgs = theFunctionNode.getNumberChildren();
    // With no arguments, the method falls through to an empty string result.
    if ( numArgs >= 1) {
      // ---- get the first argument
      IValue firstArg = theFunctionNode.getParameter(theContext, 0);

      // ---- setup charactersToStrip: default " \t\r\n"
      String charactersToStrip = " \t\r\n";
      if (numArgs >= 2) {
        IValue secondArg = theFunctionNode.getParameter(theContext, 1);
        if (secondArg instanceof StringValue) {
          // Each character of this string is stripped on its own, as a set rather than a
          // substring. So "xy" strips any run of x and y characters.
          charactersToStrip = secondArg.toString();
        } else {
          throwErrorInvalidArgumentType(2, secondArg, "string");
        }
      }

      // ---- firstArg is array
      if (firstArg instanceof ArrayValue) {
        ArrayValue inputArray = (ArrayValue)firstArg;
        // ---- get input values
        Value[] inputValues = inputArray.getValues();
        int len = inputValues.length;
        ArrayList<StringValue> outValues
                                = new ArrayList<StringValue>();
        // ---- loop through each row
        for (int i = 0; i < len; i++) {
          // Elements that are not StringValue are skipped, so the output array can be shorter than
          // the input.
          if (inputValues[i] instanceof StringValue) {
            StringValue outVal = DataValueFactory.createStringValue();
            String sval = inputValues[i].toString();
            String funcName = this.getFunctionName();
            if (funcName.equals(STRIP) || funcName.equals(LSTRIP)) {
              sval = ltrim(sval, charactersToStrip);
            }
            if (funcName.equals(STRIP) || funcName.equals(RSTRIP)) {
              sval = rtrim(sval, charactersToStrip);
            }
            outVal.set(sval);
            outValues.add(outVal);
          }
        }
        // ---- outputArray
        ArrayType dType = DataTypeFactory.getArrayType(
                                DataTypeFactory.getStringType(),
                                outValues.size());
        ArrayValue outputArray = DataValueFactory.createArrayValue(dType);
        outputArray.set(new StringValue[len]);
        StringValue[] x = new StringValue[0];
        outputArray.set(outValues.toArray(x));
        return outputArray;
      }
      // ---- firstArg is not array, just string
      else {
        outputVal = DataValueFactory.createStringValue();
        outputVal.set("");
        // A scalar first argument is not type-checked; its toString form is what gets trimmed.
        String sval = firstArg.toString();
        String funcName = this.getFunctionName();
        if (funcName.equals(STRIP) || funcName.equals(LSTRIP)) {
          sval = ltrim(sval, charactersToStrip);
        }
        if (funcName.equals(STRIP) || funcName.equals(RSTRIP)) {
          sval = rtrim(sval, charactersToStrip);
        }
        outputVal.append(sval);
        return outputVal;
      }
    }
    outputVal = DataValueFactory.createStringValue();
    outputVal.set("");
    return outputVal;
  }

  @Override
  public String getFunctionName() {
    return STRIP;
  }

  private String ltrim(String str, String charCollection) {
    int i = 0;
    // Advances past leading characters found in charCollection. For example, "xxhixy" with "xy"
    // stops at i = 2 and returns "hixy".
    while ((i < str.length()) &&
           (charCollection.contains(str.substring(i, i +1)))) {
      i++;
    }
    return str.substring(i);
  }

  private String rtrim(String str, String charCollection) {
    int strLen = str.length();
    int i = strLen - 1;
    // Walks back from the last character. For "hixy" with "xy" it stops at i = 1 and returns "hi".
    // A string made only of stripped characters ends at i = -1 and yields "".
    while ((i >= 0) &&
           (charCollection.contains(str.substring(i, i +1)))) {
      i--;
    }
    return str.substring(0, i+1);
  }
}
