/*
 * Tests that a target value equals none of the values after it: returns false at the first
 * argument whose compareTo with the target is 0, and true when none match.
 */
package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class NotIn extends BooleanFunction {

    // first parameter is the target value followed by parameters to be
    // compared against the target
    public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_TYPES, { 102, 103 } };

    public NotIn() {
        super("NotIn", ACCEPTED_TYPES);
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException {
        int nArgs = pEvaluator.getParameterCount();

        BooleanValue output = (BooleanValue) outputArg;

        boolean retval = true;

        IValue input1 = pEvaluator.getParameter(context, 0);

        // With only the target there is nothing to compare against, so the result is true even
        // when the target is null.
        if (nArgs == 1) {
            // no search so we return true.
            output.set(retval);
        } else {
            if (input1.isNull()) {
                output.setNull();
                return;
            }
            // Candidates are fetched one at a time, so later ones are never evaluated after a
            // match; NotIn(3, 1, 3, 5) stops at the second candidate and returns false.
            for (int i = 1; i < nArgs; i++) {
                if ((input1.compareTo(pEvaluator.getParameter(context, i))) == 0) {
                    retval = false;
                    break;
                }
            }
            output.set(retval);

        }
    }
}
