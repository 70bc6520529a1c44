/*
 * Null-safe equality test over two evaluated arguments: two nulls count as equal, a single null
 * makes the result false, and two non-null values are equal when compareTo returns 0.
 */
package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ComparisonFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class IsNotDistinctFrom extends ComparisonFunction {

    public IsNotDistinctFrom() {
        super("IsNotDistinctFrom");
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue output) throws XQERuntimeException {
        IValue input1 = pEvaluator.getParameter(context, 0);
        IValue input2 = pEvaluator.getParameter(context, 1);

        // This check comes first so that compareTo is only reached when both operands hold values;
        // for example, null and null yields true.
        if (input1.isNull() && input2.isNull()) {
            ((Value) output).set(BooleanValue.TRUE);
            return;
        }

        if (!input1.isNull() && !input2.isNull()) {
            ((Value) output).set(input1.compareTo(input2) == 0);
        } else {
            ((Value) output).set(BooleanValue.FALSE);
        }
    }
}
