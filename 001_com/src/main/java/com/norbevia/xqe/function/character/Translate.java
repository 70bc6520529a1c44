/*
 * Runs ICU transliteration over the first argument's string form, using the second argument's
 * string form as the transliterator ID. A null in either argument gives a null result. Any
 * exception raised while building or running the transliterator is rethrown through
 * XQERuntimeException.wrap, and the result type follows the first argument.
 */
package com.norbevia.xqe.function.character;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.StringFunction;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.icu.text.Transliterator;

public class Translate extends StringFunction {

  public static final String FUNCTION_NAME = "Translate";

  public Translate() {
    super(FUNCTION_NAME, ACCEPTED_TYPES,
        true);
  }

  /**
   * Both positions accept the same text types, namely the source text and the transliterator ID.
   */
  public static final byte[][] ACCEPTED_TYPES =
  {
    DataTypeCode.ALL_TEXT_TYPES,
    DataTypeCode.ALL_TEXT_TYPES
  };

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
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
    IValue input1 = pEvaluator.getParameter(context, 0);
    IValue input2 = pEvaluator.getParameter(context, 1);
    if (input1.isNull() || input2.isNull()) {
      output.setNull();
    } else {
      try {

          // The transliterator is built on every call from the ID. ICU throws
          // IllegalArgumentException for an ID it cannot resolve, and that exception lands in the
          // catch below.
          Transliterator transLiterator = Transliterator.getInstance(input2.toString());
          String result = transLiterator.transliterate(input1.toString());
          ((Value) output).set(result);
      }
      catch (Exception e) {
          // Catching Exception also covers unchecked exceptions from ICU, so every failure inside
          // the try leaves this method as XQERuntimeException.
          throw XQERuntimeException.wrap(e);
      }
    }
  }
}
