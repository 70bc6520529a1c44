/*
 * Subclasses Divide and replaces only execute, so the result type logic is Divide's. The run-time
 * path adds a zero-divisor guard before dividing into the output.
 */
package com.norbevia.xqe.function.operator;

import com.norbevia.xqe.data.values.IDivisible;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Divides arg1 by arg2, yielding null when either argument is null or the divisor is zero.
 */
public class SafeDivide extends Divide
{
    public SafeDivide()
    {
       super ("SafeDivide");
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
        throws XQERuntimeException
    {
       IDivisible output=(IDivisible) outputArg;
       Value dividend=(Value) pEvaluator.getParameter(context, 0);
       Value divisor=(Value) pEvaluator.getParameter(context, 1);

       // The null checks run first, so isZero is never called on a null divisor. The cast assumes
       // the divisor is a NumericValue.
       if (dividend.isNull() || divisor.isNull() || ((NumericValue) divisor).isZero())
          output.setNull();
       else
       {
          // The dividend is copied into the output, then divided in place by the divisor.
          output.set(dividend);
          output.divide(divisor);
          // The format id is computed under the name Divide, not SafeDivide.
          setFormatID((Value) outputArg,"Divide", dividend, divisor);
       }
    }
}
