/*
 * Decides whether two time periods overlap. Each period is a start (argument 0 or 2) and a second
 * value that is either an end datetime or an amount added to the start. execute resolves each
 * period into an ordered start and end, compares the four endpoints pairwise and maps those
 * results to true or false. A comparison with a null operand is marked UNKNOWN, so missing
 * endpoints give false unless a known comparison already shows an overlap.
 */
package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class Overlaps extends BooleanFunction {
    private static final int N_ARGS = 4;

    /**
     * Marks a comparison that could not be made because an operand was null; it is outside the -1,
     * 0 and 1 results that the final tests match.
     */
    private static final int UNKNOWN = -2;

    public static final byte[][] ACCEPTED_TYPES = { { 57, 58, 59, 52, 53 },
            { 57, 58, 59, 52, 53, 17, 60 },
            { 57, 58, 59, 52, 53 },
            { 57, 58, 59, 52, 53, 17, 60 } };

    public Overlaps() {
        super("Overlaps", ACCEPTED_TYPES);
    }

    /**
     * True only when the first and third arguments, the two starts, are comparable; the second
     * values are not checked here.
     */
    public boolean validArgumentTypesImpl(IDataType[] fArgumentTypes) {
        if (DataTypeComparator.isComparableTo(fArgumentTypes[0], fArgumentTypes[2])) {
            return true;
        }

        return false;
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException {
        DateTimeValue d1 = (DateTimeValue) pEvaluator.getParameter(context, 0);
        Value p1 = (Value) pEvaluator.getParameter(context, 1);

        DateTimeValue d2 = (DateTimeValue) pEvaluator.getParameter(context, 2);
        Value p2 = (Value) pEvaluator.getParameter(context, 3);

        BooleanValue output = (BooleanValue) outputArg;

        DateTimeValue e1 = null;
        DateTimeValue e2 = null;

        DateTimeValue s1 = null;
        DateTimeValue s2 = null;
        DateTimeValue t1 = null;
        DateTimeValue t2 = null;

        // the second argument of a period is either its end or a duration from its start
        if (p1.getDataType().getSubType() == DataSubType.DATETIMETYPE) {
            e1 = (DateTimeValue) p1;
        } else {
            // p1 is added to d1.copy() rather than to d1, because d1 is still needed as the
            // period's other end.
            e1 = (DateTimeValue) d1.copy();
            e1.add(p1);
        }

        // order each period so that s is its start and t its end
        if (!d1.isNull() && (e1.isNull() || e1.compareTo(d1) >= 0)) {
            s1 = d1;
            t1 = e1;
        } else {
            s1 = e1;
            t1 = d1;
        }

        if (p2.getDataType().getSubType() == DataSubType.DATETIMETYPE) {
            e2 = (DateTimeValue) p2;
        } else {
            e2 = (DateTimeValue) d2.copy();
            e2.add(p2);
        }

        if (!d2.isNull() && (e2.isNull() || e2.compareTo(d2) >= 0)) {
            s2 = d2;
            t2 = e2;
        } else {
            s2 = e2;
            t2 = d2;
        }

        int c1;
        if (!s1.isNull() && !s2.isNull()) {
            c1 = s1.compareTo(s2);
        } else {
            c1 = UNKNOWN;
        }

        int c2;
        if (!s1.isNull() && !t2.isNull()) {
            c2 = s1.compareTo(t2);
        } else {
            c2 = UNKNOWN;
        }

        int c3;
        if (!s2.isNull() && !t1.isNull()) {
            c3 = s2.compareTo(t1);
        } else {
            c3 = UNKNOWN;
        }

        int c4;
        if (!t1.isNull() && !t2.isNull()) {
            c4 = t1.compareTo(t2);
        } else {
            c4 = UNKNOWN;
        }

        // The later-starting period overlaps when it starts before the other ends, or when it ends
        // first. For [3,8] and [1,5], c1 = 1 and c2 = compare(3,5) = -1, so the result is true. An
        // earlier start is the mirror case through c3 and c4, and equal starts overlap when c4 is
        // not the UNKNOWN value -2.
        if (c1 == 1 && (c2 == -1 || c4 == -1)) {
            output.set(true);
        } else if (c1 == -1 && (c3 == -1 || c4 == 1)) {
            output.set(true);
        } else if (c1 == 0 && c4 != -2) {
            output.set(true);
        } else {
            output.set(false);
        }
    }
}
