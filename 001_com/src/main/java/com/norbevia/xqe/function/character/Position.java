/*
 * Finds where the first argument occurs inside the second by calling the second argument's
 * IPosition.position with the first. A null in either argument gives a null result. The result
 * type is long when the second argument's type is ClobType.CLOBTYPE and integer otherwise.
 */
package com.norbevia.xqe.function.character;

import com.norbevia.xqe.data.types.ClobType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IPosition;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Position extends ScalarFunction {

  public Position() {
    super("Position", ACCEPTED_TYPES, true);
  }

  public static final byte[][] ACCEPTED_TYPES =
  {
    {
      1, 45, 55, 56, 107, 23, 24
    },
    {
      1, 45, 55, 56, 46, 107, 23, 24
    }
  };

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
	  return getOutputType(oDataTypes);
  }

  public static IDataType getOutputType(IDataType[] oDataTypes)
  {
	  // This is a reference comparison against the shared CLOBTYPE instance, and only argument 1,
	  // the value searched, decides the width of the result.
	  if ( oDataTypes[1] == ClobType.CLOBTYPE )
	  {
		  return DataTypeFactory.getLongType();
	  }
	  return DataTypeFactory.getIntegerType();
  }
  
  public static IDataType getParameterType(int argNo) {
    return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
  }

  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue output) throws XQERuntimeException {
    Value input1 = (Value) pEvaluator.getParameter(context, 0);
    // The order matters here: argument 0 is what is sought, and argument 1 must implement
    // IPosition because its method performs the search.
    IPosition input2 = (IPosition) pEvaluator.getParameter(context, 1);
    if (input1.isNull() || input2.isNull()) {
      output.setNull();
    } else {
      ((Value) output).set(input2.position(input1));
    }
  }
}
