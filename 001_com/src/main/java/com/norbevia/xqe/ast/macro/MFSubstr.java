/*
 * Implements the substr macro function. It takes a string or array, a start offset and an optional
 * length. Both numeric arguments are supplied as strings and converted by getInteger. The offset
 * and length are checked once, and then doSubstr cuts each string, returning a string value or a
 * string array of the same length. An offset of -1 returns the whole text, and ranges past the end
 * are clipped rather than rejected.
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

public class MFSubstr extends MFAbstractFunction {

  @Override
  IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
    int numArgs = theFunctionNode.getNumberChildren();
    if ( numArgs != 2 && numArgs != 3 ) {
      throwErrorNumberOfArguments(numArgs, 2, 3);
    }

    // ---- second argument
    IValue secondArg = theFunctionNode.getParameter(theContext, 1);
    if ( !(secondArg instanceof StringValue) ) {
      throwErrorInvalidArgumentType(2, secondArg, "string");
    }
    int offset = theFunctionNode.getInteger((StringValue)secondArg);
    // Among negative offsets, only -1 is accepted, as a marker for the whole text. Any other
    // negative raises a MacroException.
    if ( offset < 0 && offset != -1 ) {
      throw new MacroException("The second argument of function 'substr' must be larger or equal to -1.");
    }

    // ---- third argument
    Integer len = null;
    if ( numArgs == 3 ) {
      IValue thirdArg = theFunctionNode.getParameter(theContext, 2);
      if ( !(thirdArg instanceof StringValue) ) {
        throwErrorInvalidArgumentType(3, thirdArg, "string");
      }
      int length = theFunctionNode.getInteger((StringValue)thirdArg);
      // Zero is allowed and leads to an empty result in doSubstr.
      if ( length < 0 ) {
        throw new MacroException("The third argument of function 'substr' must be a non-negative integer.");
      }
      len = length;
    }

    // ---- first argument
    IValue firstArg = theFunctionNode.getParameter(theContext, 0);
    if ( firstArg instanceof ArrayValue ) {
      ArrayValue inputArray = (ArrayValue)firstArg;
      Value[] inputValues = inputArray.getValues();
      ArrayList<StringValue> outValues = new ArrayList<StringValue>();
      for(IValue v: inputValues) {
        StringValue outV = doSubstr(v, offset, len);
        outValues.add(outV);
      }
      int outLen = outValues.size();
      ArrayType dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(), outLen);

      ArrayValue outputArray = DataValueFactory.createArrayValue(dType);
      outputArray.set( outValues.toArray(new StringValue[outLen]) );
      return outputArray;
    }

    return doSubstr(firstArg, offset, len);
  }

  protected StringValue doSubstr(IValue v, int offset, Integer len) {
    // argument 1
    if ( !(v instanceof StringValue) ) {
      throwErrorInvalidArgumentType(1, v, "string");
    }
    String text = v.toString();

    // ---- special: offset == -1, not return empty, but return the whole text
    StringValue outputVal = DataValueFactory.createStringValue();
    // This check runs before any index arithmetic, so -1 never reaches substring. The length
    // argument is ignored in this case.
    if (offset == -1) {
      outputVal.set(text);
      return outputVal;
    }

    int beginIdx = offset;
    int endIdx = 0;
    if (len == null) {
      endIdx = text.length();
    } else {
      // The end is clipped to the text length. For "hello" with offset 1, length 3 gives end 4 and
      // "ell", while length 10 gives end 5 and "ello".
      endIdx = Math.min(beginIdx + len.intValue(), text.length());
    }
    // Covers an offset at or past the end and a zero length. For example, offset 7 on "hello"
    // meets end 5, so "" is returned instead of substring throwing.
    if ( beginIdx >= endIdx ) {
      outputVal.set("");
      return outputVal;
    }
    String rt = text.substring(beginIdx, endIdx);
    outputVal.set(rt);
    return outputVal;
  }

  @Override
  public String getFunctionName() {
    return "substr";
  }

}
