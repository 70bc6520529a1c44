/*
 * Implements a scalar function that reports how many elements a collection argument holds, always
 * typed as an integer. A NULL collection yields NULL.
 */
package com.norbevia.xqe.function.collection;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.ICollection;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Returns the number of elements of the collection
 * <p>
 * <pre>
 * Cardinality( collection ) 
 * </pre>
 * 
 * The result is NULL if the collection is NULL.
 */
@SuppressWarnings("javadoc")
public class Cardinality extends ScalarFunction {

  /**
   * A single inner array, so the function has one parameter position, and either of its two type
   * codes is accepted there.
   */
  public static final byte[][] ACCEPTED_TYPES = {{102, 103}};

  public Cardinality() {
    super("Cardinality", ACCEPTED_TYPES, true); 
  }

  @Override
  public IDataType getResultDataTypeImpl(IDataType[] ins) {
    return DataTypeFactory.getIntegerType();
  }

  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue outputArg) throws XQERuntimeException {
    Value input = (Value) pEvaluator.getParameter(context,0);
    NumericValue output = (NumericValue) outputArg;
    // Clearing first makes a NULL input leave the output NULL rather than keeping whatever it held
    // before. Only a non-NULL input overwrites it with size(), so a three-element collection gives
    // 3.
    output.setNull();
    if (!input.isNull())
      output.set(((ICollection)input).size());
  }
}
