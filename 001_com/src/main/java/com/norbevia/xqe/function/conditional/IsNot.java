/*
 * Implements the IS NOT boolean function, the negation of Is. It compares two boolean arguments
 * with compareTo and yields TRUE when they differ.
 */
package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Returns TRUE if the two boolean values do not compare as equal.
 * 
 * <pre>
 * {@code <boolean> IS NOT <boolean>}
 * </pre>
 *  
 */
@SuppressWarnings("javadoc")
public class IsNot extends BooleanFunction {
  public static final byte[][] ACCEPTED_TYPES = { { 51 },
      { 51 } };

  public IsNot() {
    super("IsNot", ACCEPTED_TYPES);
  }

  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue outputArg) throws XQERuntimeException {
    BooleanValue input1 = (BooleanValue) pEvaluator.getParameter(context,0);
    BooleanValue input2 = (BooleanValue) pEvaluator.getParameter(context,1);
    BooleanValue output = (BooleanValue) outputArg;
    // Any nonzero compareTo result counts as different, so the output is always TRUE or FALSE,
    // never NULL. For example, TRUE IS NOT FALSE gives TRUE.
    boolean ret = input1.compareTo(input2) != 0;
    output.set(ret);
  }
}
