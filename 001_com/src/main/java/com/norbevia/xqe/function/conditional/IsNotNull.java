/*
 * Reports whether its single argument, of any accepted type, holds a value: the output is true for
 * a non-null input and false for a null one.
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

public class IsNotNull extends BooleanFunction {

    public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_TYPES };

    public IsNotNull() {
        super("IsNotNull", ACCEPTED_TYPES);
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException {
        Value input = (Value) pEvaluator.getParameter(context, 0);
        BooleanValue output = (BooleanValue) outputArg;

        if (input.isNull()) {
            output.set(false);
        } else {
            output.set(true);
        }
    }

    /**
     * Returns false whatever the argument nullability is, because execute writes true or false on
     * every input, including null.
     */
    @Override
    public boolean isNullable(boolean[] argNullable) {
        return false;
    }

}
