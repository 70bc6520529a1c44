/*
 * Implements the unique macro function. Given one array argument, it returns a new array that
 * holds each distinct element once, in order of first appearance. A HashSet decides distinctness
 * through Value's equals and hashCode, and the declared length of the output array is the number
 * of kept elements.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MFUnique extends MFAbstractFunction {

  /**
   * Execute the unique function
   */
  IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
    int numArgs = theFunctionNode.getNumberChildren();

    // Exactly one argument is required and it must be an ArrayValue; a scalar goes to
    // throwErrorInvalidArgumentType and any other count goes to throwErrorNumberOfArguments.
    if (numArgs == 1) {
      IValue rval = theFunctionNode.getParameter(theContext, 0);

      if (rval instanceof ArrayValue) {
        Value[] arrayOfValues = ((ArrayValue) rval).getValues();
        Set<Value> set = new HashSet<Value>();
        ArrayList<Value> newArray = new ArrayList<Value>();
        for (Value value : arrayOfValues) {
          // Checking the set before adding keeps only the first occurrence, so a, b, a, c yields
          // a, b, c.
          if (!set.contains(value)) {
            set.add(value);
            newArray.add(value);

          }
        }

        ArrayType dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(), newArray.size());
        ArrayValue result = DataValueFactory.createArrayValue(dType);
        // The typed Value[0] makes toArray build a Value array, which holds kept elements of any
        // value type.
        Value [] x = new Value[0];
        result.set(newArray.toArray(x));
        return result;
      } else {
        throwErrorInvalidArgumentType(1, rval, "array");
      }
    } else {
      throwErrorNumberOfArguments(numArgs, 1);
    }

    return null;
  }

  public String getFunctionName() {
    return "unique";
  }
}
