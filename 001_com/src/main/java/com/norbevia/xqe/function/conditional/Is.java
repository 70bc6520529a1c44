/*
 * Implements the IS boolean function. It compares its two boolean arguments with compareTo and
 * reports whether they are equal.
 */
package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Returns TRUE if both boolean values compare as equal.
 * 
 * <pre>
 * {@code <boolean> IS <boolean>}
 * </pre>
 *  
 */
@SuppressWarnings("javadoc")
public class Is extends BooleanFunction {
  private static final long serialVersionUID = 1L;
  public static final byte[][] ACCEPTED_TYPES = { { 51 },
      { 51 } };

  public Is() {
    super("Is", ACCEPTED_TYPES);
  }

  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue outputArg) throws XQERuntimeException {

    BooleanValue input1 = (BooleanValue) pEvaluator.getParameter(context,0);
    BooleanValue input2 = (BooleanValue) pEvaluator.getParameter(context,1);
    BooleanValue output = (BooleanValue) outputArg;
    // The output is always set to TRUE or FALSE, never NULL. Equality comes solely from
    // BooleanValue.compareTo, so its ordering of NULLs decides the result for NULL inputs.
    output.set(input1.compareTo(input2)==0);
  }
}
