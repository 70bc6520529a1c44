package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Evaluates boolean AND.
 * <p>
 * <PRE>
 * {@code <boolean> AND <boolean>}
 * </PRE>
 */
@SuppressWarnings("javadoc")
public class And extends BooleanFunction {
  public static final byte[][] ACCEPTED_TYPES = { { 51 },
      { 51 } };

  public And() {
    super("And", ACCEPTED_TYPES);
  }

  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue outputArg) throws XQERuntimeException {
    BooleanValue input1 = (BooleanValue) pEvaluator.getParameter(context,0);
    BooleanValue input2 = (BooleanValue) pEvaluator.getParameter(context,1);
    BooleanValue output = (BooleanValue)outputArg;
    // FALSE on either side wins over NULL, and that truth table is applied symmetrically in the
    // two branches below.
    if (!input1.isNull() && !input2.isNull())
      output.set(input1.getBoolean()&&input2.getBoolean());
    else if (input1.isNull()) { 
      // truth table with nulls: TRUE to NULL and result is NULL, 
      // FALSE to NULL and result is FALSE, NULL to NULL and result is NULL
      if (input2.isNull() || input2.getBoolean())
        output.setNull();
      else 
        output.set(false);
    }
    else { // input2.isNull()  
      // Here input1 is known to be non-null, so only its truth value decides: FALSE gives FALSE
      // and TRUE gives NULL.
      if (input1.isNull() || input1.getBoolean())
        output.setNull();
      else 
        output.set(false);
    }
  }
}
