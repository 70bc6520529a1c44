/*
 * Implements the split macro function. The first argument is the separator and the second is a
 * string or an array of values. Each string is cut at every occurrence of the separator by
 * splitStringToValueArray, which appends the pieces to one shared list. For an array, the pieces
 * from all elements land in that one flat list in element order. The list is then wrapped in a
 * string array value sized to the number of pieces.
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

public class MFSplit extends MFAbstractFunction {

  @Override
  IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
    int numArgs = theFunctionNode.getNumberChildren();

    // The separator comes first and the text to split comes second.
    if ( numArgs == 2 ) {
      String token  = null;

      // ---- first arg - token
      IValue firstArg = theFunctionNode.getParameter(theContext, 0);
      if ( firstArg instanceof StringValue ) {
        token = firstArg.toString();
      } else {
        throwErrorInvalidArgumentType(1, firstArg, "string");
      }

      // ---- second arg - StringValue,ArrayValue
      IValue secondArg = theFunctionNode.getParameter(theContext, 1);
      if ( secondArg instanceof StringValue ) {
        String stringToSplit = secondArg.toString();

        ArrayList<StringValue> resultArray = new ArrayList<StringValue>();
        splitStringToValueArray(token, stringToSplit, resultArray);

        ArrayType dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(), resultArray.size());
        ArrayValue outputVal = DataValueFactory.createArrayValue(dType);
        StringValue[] x = new StringValue[0];
        outputVal.set(resultArray.toArray(x));
        return outputVal;

      // ---- ArrayValue
      } else if ( secondArg instanceof ArrayValue ) {
        Value[] valueArray = ((ArrayValue)secondArg).getValues();
        ArrayList<StringValue> resultArray = new ArrayList<StringValue>();
        for ( Value value: valueArray ) {
          String stringToSplit = value.toString();
          // Elements are converted with toString without a type check. Their pieces are
          // concatenated, so "a,b" and "c" split on "," give three entries, not nested arrays.
          splitStringToValueArray(token, stringToSplit, resultArray);
        }

        ArrayType dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(), resultArray.size());
        ArrayValue outputVal = DataValueFactory.createArrayValue(dType);
        StringValue[] x = new StringValue[0];
        outputVal.set(resultArray.toArray(x));
        return outputVal;
      } else {
        throwErrorInvalidArgumentType(2, secondArg, "string or array");
      }
    } else {
      throwErrorNumberOfArguments(numArgs, 2);
    }

    return null;
  }

  private void splitStringToValueArray(String token, String str, ArrayList<StringValue> resultArray) {
    if (resultArray == null) {
      resultArray = new ArrayList<StringValue>();
    }
    // With an empty token, each character becomes its own element: "abc" yields "a", "b", "c", and
    // an empty string yields no elements.
    if ( token.length() == 0 ) {
      int strLen = str.length();
      for( int i = 0; i < strLen; i++ ) {
        StringValue val = DataValueFactory.createStringValue();
        val.set(str.substring(i, i+1));
        resultArray.add(val);
      }
    } else {
      int startIdx = 0;
      int tokenIndex = str.indexOf(token);
      // Each match emits the text between the end of the previous match and this one. Adjacent
      // tokens therefore emit empty strings, so "a,,b" on "," gives "a", "", "b".
      while ( tokenIndex != -1 ) {
        StringValue val = DataValueFactory.createStringValue();
        val.set(str.substring(startIdx, tokenIndex));
        resultArray.add(val);
        // Jumping past the whole token keeps a multi-character token from matching inside itself.
        // For example, "aaa" split on "aa" gives "" and "a".
        startIdx = tokenIndex + token.length();
        tokenIndex = str.indexOf(token, startIdx);
      }
      // The tail after the last match is always added. A string with no match yields itself, and a
      // trailing token yields a trailing empty string.
      StringValue val = DataValueFactory.createStringValue();
      val.set(str.substring(startIdx));
      resultArray.add(val);
    }
  }

  @Override
  public String getFunctionName() {
    return "split";
  }
}
