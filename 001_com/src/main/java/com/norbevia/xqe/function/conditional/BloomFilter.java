/*
 * Implements a boolean function that tests a value against a named Guava Bloom filter fetched from
 * the data context.
 */
package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Returns TRUE if the input value might be contained in the BloomFilter
 * with the specified name.
 * <p>
 * <PRE>
 * {@code BloomFilter( <value>, <name> ) }
 * </PRE>
 */
@SuppressWarnings("javadoc")
public class BloomFilter extends BooleanFunction {
  public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_TYPES,
      DataTypeCode.ALL_CHARACTER_TYPES };

  public BloomFilter() {
    super("BloomFilter", ACCEPTED_TYPES);
  }

  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue outputArg) throws XQERuntimeException {
    BooleanValue output = (BooleanValue) outputArg;
    Value input = (Value) pEvaluator.getParameter(context,0);
    // The second argument's string form is the name used to look up the filter in the context.
    String bfName = pEvaluator.getParameter(context,1).toString();
    com.google.common.hash.BloomFilter <byte[]> bf = context.getBloomFilter(bfName);
    // The value is tested by its byte array. A TRUE result only means it is possibly present,
    // while FALSE means it is definitely absent.
    output.set(bf.mightContain(input.getByteArray()));
  }
}
