/*
 * Tests its single argument for null and writes the answer straight into the boolean output, so
 * the result is true exactly when the input is null.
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

public class IsNull extends BooleanFunction {

    public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_TYPES };

    public IsNull() {
        super("IsNull", ACCEPTED_TYPES);
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException {
        Value input = (Value) pEvaluator.getParameter(context, 0);
        BooleanValue output = (BooleanValue) outputArg;

        output.set(input.isNull());
    }

    /**
     * Never nullable: a null input yields true rather than null, so the output always holds a
     * boolean.
     */
    @Override
    public boolean isNullable(boolean[] argNullable) {
        return false;
    }

}
