package com.norbevia.xqe.function.collection;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

/** 
 * 
 * The TRIM_ARRAY function removes a specified number of elements from the end of the array.
 * <p>
 * TRIM_ARRAY ( array, nTrim )
 * <p>
 * The syntax returns an array that contains all the elements from the input array except for
 * the last nTrim elements. If the input array or nTrim is NULL, a NULL value is returned.
 * <p>
 * Supported for arrays
 * 
 */
@SuppressWarnings("javadoc")
public class TrimArray extends ScalarFunction {
  
  public static final byte[][] ACCEPTED_TYPES = {{102},
                                                 DataTypeCode.ALL_NUMERIC_TYPES
                                                };
  public TrimArray() {
    super("TrimArray","trim_array", ACCEPTED_TYPES, true);
  }

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] ins) {
    // Trimming keeps the input array type.
    return ins[0];
  }
  
  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue outputArg) throws XQERuntimeException {
    ArrayValue input = (ArrayValue)pEvaluator.getParameter(context, 0);
    NumericValue nElements = (NumericValue) pEvaluator.getParameter(context,1);
    ArrayValue output  = (ArrayValue)outputArg;
    // Cleared first, so a NULL array or a NULL count returns NULL as the class comment states.
    output.setNull();
    if (!input.isNull() && !nElements.isNull())
      output.set(input,nElements.getInteger());
  }

}
