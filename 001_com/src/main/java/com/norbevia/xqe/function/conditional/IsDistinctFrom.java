package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ComparisonFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Tests if two values are not equal, or if exactly one of the values is {@code null}.
 * <p>
 * <PRE>
 * {@code x IS DISTINCT FROM y}
 * </PRE>
 */
@SuppressWarnings("javadoc")
public class IsDistinctFrom extends ComparisonFunction {
  public IsDistinctFrom() {
    super("IsDistinctFrom");
  }

  @Override
  public void execute(XDataContext context, IParameterEvaluator pEvaluator,
      IValue output) throws XQERuntimeException {
    IValue input1 = pEvaluator.getParameter(context,0);
    IValue input2 = pEvaluator.getParameter(context,1);
    // Two NULLs count as not distinct, and exactly one NULL counts as distinct, so this never
    // returns NULL.
    if (input1.isNull() && input2.isNull()) 
      ((Value)output).set(BooleanValue.FALSE);
    else if (!input1.isNull() && !input2.isNull())
      ((Value)output).set(input1.compareTo(input2)!=0);
    else 
      ((Value)output).set(BooleanValue.TRUE);
  }
}
