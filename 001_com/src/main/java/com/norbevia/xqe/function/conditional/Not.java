/*
 * Three-valued negation of one boolean argument: a null input stays null, and any other input is
 * written out as its opposite.
 */
package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class Not extends BooleanFunction {

    /**
     * Holds one accepted-type list, for the single argument that execute reads as a BooleanValue.
     */
    public static final byte[][] ACCEPTED_TYPES = { { 51 } };

    public Not() {
        super("Not", ACCEPTED_TYPES);
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException {
        BooleanValue input = (BooleanValue) pEvaluator.getParameter(context, 0);
        BooleanValue output = (BooleanValue) outputArg;

        // Null is checked before getBoolean so that an unknown input stays unknown instead of
        // being read as a value.
        if (input.isNull()) {
            output.setNull();
        } else {
            boolean booleanInput = input.getBoolean();
            output.set(!booleanInput);
        }
    }
}
