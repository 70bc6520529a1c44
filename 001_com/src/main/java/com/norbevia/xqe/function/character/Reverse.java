/*
 * Reverses the characters of a text argument and writes the result to the output. A null argument
 * gives a null result, and the result type follows the argument's type.
 */
package com.norbevia.xqe.function.character;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.ITextValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.StringFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Reverse extends StringFunction {

  public static final String FUNCTION_NAME = "Reverse";
  public Reverse() {
    super(FUNCTION_NAME, ACCEPTED_TYPES, true);
  }

  /**
   * The single row means exactly one text argument, and getParameterType reads its first code.
   */
  public static final byte[][] ACCEPTED_TYPES =
  {
    DataTypeCode.ALL_TEXT_TYPES
  };

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
	return getOutputType(oDataTypes);
  }

    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
    	return getStringTypeForOlapMetadata(oDataTypes, 0);
    }

  public static IDataType getParameterType(int argNo) {
    return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
  }

  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue output) throws XQERuntimeException {
    Value input = (Value) pEvaluator.getParameter(context, 0);
    if (input.isNull()) {
      output.setNull();
    }
    else {
        // StringBuilder.reverse keeps surrogate pairs together. "ab" becomes "ba", and a
        // supplementary character keeps its two code units in their original order rather than
        // being split.
        StringBuilder strBuf = new StringBuilder(((ITextValue) input).getString());
        ((Value) output).set(strBuf.reverse());
    }
  }
}
