/*
 * Implements the substitute macro function, whose arguments are pattern, replacement and target.
 * The pattern is parsed once by an MFPatternMatch. For the target string, or for each value of a
 * target array, getPatternOffsets then locates a match, and the matched span is replaced by the
 * replacement text. Offsets are requested once per string, so at most one match per string is
 * replaced. Strings without a match pass through unchanged, and an array target yields a string
 * array of the same length.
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

public class MFSubstitute extends MFAbstractFunction {

  @Override
  IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
    final int requiredNumArgs = 3;
    int   numArgs         = theFunctionNode.getNumberChildren();
    // getPatternOffsets fills this with the match start and the exclusive end index. The same
    // array is reused for every target string.
    int[] offsets         = {0, 0}; // begin, end
    boolean found;

    if (numArgs == requiredNumArgs) {
      MFPatternMatch patternMatcher = new MFPatternMatch();
      String pattern = null;
      String replacement = null;

      // ---- check first argument
      IValue firstArg = theFunctionNode.getParameter(theContext, 0);
      if ( firstArg instanceof StringValue ) {
        pattern = firstArg.toString();
        // Parsing happens while the first argument is read, before the others are evaluated. The
        // parsed matcher is then reused for every target.
        patternMatcher.parsePattern(pattern);
      } else {
        throwErrorInvalidArgumentType(1, firstArg, "string");
      }

      // ---- check second argument
      IValue secondArg = theFunctionNode.getParameter(theContext, 1);
      if (secondArg instanceof StringValue) {
        replacement = secondArg.toString();
      } else {
        throwErrorInvalidArgumentType(2, secondArg, "string");
      }

      // ---- check third argument
      IValue thirdArg = theFunctionNode.getParameter(theContext, 2);
      if ( thirdArg instanceof StringValue ) {
        StringBuilder result = new StringBuilder();
        String targetStr = thirdArg.toString();
        found = patternMatcher.getPatternOffsets(targetStr, offsets);
        if (found) {
          int start = offsets[0];
          int end   = offsets[1];
          // A start of 0 would only add an empty prefix, so it is skipped. For example, target
          // "foobar" with offsets {3, 6} and replacement "X" gives "foo" + "X" + "" = "fooX".
          if (start > 0)
            result.append(targetStr.substring(0, start));
          result.append(replacement);
          result.append(targetStr.substring(end));
        } else {
          result.append(targetStr);
        }
        StringValue outputVal;
        outputVal = DataValueFactory.createStringValue();
        outputVal.set(result.toString());
        return outputVal;
      }
      // ---- if third argument is an array
      else if (thirdArg instanceof ArrayValue) {
        Value[] arrayValue = ((ArrayValue)thirdArg).getValues();
        ArrayList<Value> resultArray = new ArrayList<Value>();
        for (Value value: arrayValue) {
          // Array elements are converted with toString without a type check.
          String targetStr = value.toString();
          StringBuilder resultStr = new StringBuilder();
          // The match is searched anew in each element, and a miss leaves that element unchanged.
          found = patternMatcher.getPatternOffsets(targetStr, offsets);
          if (found) {
            int start = offsets[0];
            int end   = offsets[1];
            if (start > 0)
              resultStr.append(targetStr.substring(0, start));
            resultStr.append(replacement);
            resultStr.append(targetStr.substring(end));
          } else {
            resultStr.append(targetStr);
          }
          StringValue strVal = DataValueFactory.createStringValue();
          strVal.set(resultStr.toString());
          resultArray.add(strVal);
        }
        ArrayType dType = DataTypeFactory.getArrayType(
                                            DataTypeFactory.getStringType(),
                                            resultArray.size());
        ArrayValue outputArrayVal = DataValueFactory.createArrayValue(dType);
        StringValue[] x = new StringValue[0];
        outputArrayVal.set(resultArray.toArray(x));
        return outputArrayVal;
      }
      // ---- type error: not string and not array
      else {
        throwErrorInvalidArgumentType(3, thirdArg, "array");
      }
    } else {
      throwErrorNumberOfArguments(numArgs, requiredNumArgs);
    }
    return null;
   }

  @Override
  public String getFunctionName() {
    return "substitute";
  }
}
