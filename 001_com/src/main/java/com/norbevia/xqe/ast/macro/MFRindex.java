/*
 * Implements the rindex macro function. It finds the last occurrence of a substring in a string,
 * or in each string of an array, and returns the index as a string value. executeImpl checks the
 * argument count, reads the substring and the optional start position, and only then evaluates the
 * first argument, handing each string to doRindex. An array input yields a string array with one
 * index per element. A scalar input yields one string value. Results follow String.lastIndexOf, so
 * -1 means no match.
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

public class MFRindex extends MFAbstractFunction {

  @Override
  IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
    int numArgs = theFunctionNode.getNumberChildren();
    // Accepts text, substring, and an optional start position.
    if ( numArgs != 2 && numArgs != 3 ) {
      throwErrorNumberOfArguments(numArgs, 2, 3);
    }

    // ---- argument 2
    IValue secondArg = theFunctionNode.getParameter(theContext, 1);
    if ( !(secondArg instanceof StringValue) ) {
      throwErrorInvalidArgumentType(2, secondArg, "string");
    }
    String substr = secondArg.toString();

    // ---- last argument
    Integer position = null;
    // The optional third argument arrives as a string and is converted by getInteger. It bounds
    // the backward search in doRindex.
    if ( numArgs == 3 ) {
      IValue thirdArg = theFunctionNode.getParameter(theContext, 2);
      if ( !(thirdArg instanceof StringValue) ) {
        throwErrorInvalidArgumentType(3, thirdArg, "string");
      }
      int pos = theFunctionNode.getInteger((StringValue)thirdArg);
      position = pos;
    }

    // ---- argument 1
    IValue firstArg = theFunctionNode.getParameter(theContext, 0);
    // The substring and position are resolved once before the loop, so every array element reuses
    // them.
    if ( firstArg instanceof ArrayValue ) {
      ArrayValue inputArray = (ArrayValue)firstArg;
      Value[] inputValues = inputArray.getValues();
      ArrayList<StringValue> outValues = new ArrayList<StringValue>();
      for(IValue v: inputValues) {
        StringValue outV = doRindex(v, substr, position);
        outValues.add(outV);
      }
      int outLen = outValues.size();
      ArrayType dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(), outLen);

      ArrayValue outputArray = DataValueFactory.createArrayValue(dType);
      outputArray.set( outValues.toArray(new StringValue[outLen]) );
      return outputArray;
    }

    return doRindex(firstArg, substr, position);
  }

  /**
   * Checks that v is a string and returns the index of its last match as a decimal string value.
   */
  protected StringValue doRindex(IValue v, String substr, Integer position) {
    // argument 1
    if ( !(v instanceof StringValue) ) {
      throwErrorInvalidArgumentType(1, v, "string");
    }
    String text = v.toString();

    StringValue outputVal = DataValueFactory.createStringValue();
    if (position == null) {
      // For example, text "abcabc" with substr "bc" gives 4. An empty substr gives the text
      // length.
      int idx = text.lastIndexOf(substr);
      outputVal.set(String.valueOf(idx));
    } else {
      int pos = position.intValue();
      // The search starts at pos and moves left, so "abcabc" with "bc" and pos 3 gives 1. A
      // negative pos gives -1, and a pos past the end searches the whole text.
      int idx = text.lastIndexOf(substr, pos);
      outputVal.set(String.valueOf(idx));
    }
    return outputVal;
  }

  @Override
  public String getFunctionName() {
    return "rindex";
  }

}
