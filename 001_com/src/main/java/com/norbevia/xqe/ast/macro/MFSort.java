/*
 * Implements the sort macro function. It takes exactly one array argument and returns its values
 * in ascending natural order, wrapped in a new string-typed array value of the same length.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.Arrays;

public class MFSort extends MFAbstractFunction {

  @Override
  IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
    ArrayType   dType;
    Value[]     arrayOfValues;

    int numArgs = theFunctionNode.getNumberChildren();

    if ( numArgs == 1 ) {
      IValue rval = theFunctionNode.getParameter(theContext, 0);
      if (rval instanceof ArrayValue) {
        arrayOfValues = ((ArrayValue) rval).getValues();
        // Arrays.sort reorders, in place, the array that getValues returned, using the natural
        // ordering of the Value elements.
        Arrays.sort(arrayOfValues);

        dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(), arrayOfValues.length);
        ArrayValue result = DataValueFactory.createArrayValue(dType);
        result.set(arrayOfValues);
        return result;

      } else {
        throwErrorInvalidArgumentType(1, rval, "array");
      }

    } else {
      throwErrorNumberOfArguments(numArgs, 1);
    }

    // Reached only after one of the error helpers has been called.
    return null;
  }

  @Override
  public String getFunctionName() {
    return "sort";
  }

}
