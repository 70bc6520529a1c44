/*
 * Computes a three-valued OR of two boolean arguments and evaluates the second argument only when
 * the first is not true.
 */
package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class Or extends BooleanFunction {

    private static final long serialVersionUID = 1L;
    public static final byte[][] ACCEPTED_TYPES = { { 51 }, { 51 } };

    public Or() {
        super("Or", ACCEPTED_TYPES);
    }

    /*
     * Three-valued OR: true if either input is true, null if an input is
     * null and the other is not true, otherwise false.
     */
    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException {
        BooleanValue input1 = (BooleanValue) pEvaluator.getParameter(context, 0);
        BooleanValue output = (BooleanValue) outputArg;

        // A true first input settles the result before argument 1 is fetched, so true OR null
        // gives true.
        if (!input1.isNull() && input1.getBoolean() == true) {
            output.set(true);
            return;
        }

        BooleanValue input2 = (BooleanValue) pEvaluator.getParameter(context, 1);

        // The first input is false on this branch, so the result is the second input's value.
        if (!input1.isNull() && !input2.isNull()) {
            output.set(input2.getBoolean());
        } else if (input1.isNull()) {
            // null OR true gives true, while null OR false and null OR null give null.
            if (!input2.isNull() && input2.getBoolean() == true) {
                output.set(true);
            } else {
                output.setNull();
            }
        } else {
            // Reached only for false OR null, which gives null.
            output.setNull();
        }
    }
}
