/*
 * Assigns an operand to one of a given number of equal-width buckets between two bounds and
 * returns the bucket number as an integer. execute reads four parameters, returns null if any is
 * null, raises a runtime error when the bounds are equal, and handles ascending and descending
 * bounds in separate branches. Values before the first bound fall in bucket 0, values at or past
 * the second bound fall in bucket nBuckets + 1, and values in between are placed by double
 * arithmetic that is then floored.
 */
package com.norbevia.xqe.function.numeric;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.function.NumericFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class WidthBucket extends NumericFunction implements IScalarFunction {

    // operand, bound1, bound2, number of buckets
    public static final byte[][] ACCEPTED_TYPES = new byte[][] {
        DataTypeCode.ALL_TYPES,
        DataTypeCode.ALL_TYPES,
        DataTypeCode.ALL_TYPES,
        DataTypeCode.ALL_NUMERIC_TYPES
    };

    public WidthBucket() {
        super("WidthBucket", "width_bucket", ACCEPTED_TYPES);
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
        return getOutputType(oDataTypes);
    }

    /**
     * The argument types are ignored, so the result type is the same for every call.
     */
    public static IDataType getOutputType(IDataType[] oDataTypes) {
        // Always integer
        return DataTypeFactory.getIntegerType();
    }

    /**
     * argNo must be 0 to 3, the rows of ACCEPTED_TYPES; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static IDataType getParameterType(int argNo) {
        // Parameters are always expected as their first type
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }


    /**
     * Only the operand and the two bounds are checked here; the bucket count is limited only by
     * its ACCEPTED_TYPES row.
     */
    public boolean validArgumentTypesImpl(IDataType[] fArgumentTypes) {
        // The operand must be comparable with both bounds.
        if ((DataTypeComparator.isComparableTo(fArgumentTypes[0], fArgumentTypes[1])) &&
            (DataTypeComparator.isComparableTo(fArgumentTypes[0], fArgumentTypes[2]))) {

            return true;
        }
        return false;
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
    throws XQERuntimeException {
        NumericValue operand;
        NumericValue bound1;
        NumericValue bound2;
        NumericValue nBuckets;

        // The result is written into the caller's output value rather than returned.
        NumericValue output = (NumericValue)outputArg;

        operand = (NumericValue)pEvaluator.getParameter(context, 0);
        bound1 = (NumericValue)pEvaluator.getParameter(context, 1);
        bound2 = (NumericValue)pEvaluator.getParameter(context, 2);

        // ACCEPTED_TYPES.length - 1 is 3, so the bucket count is always read from the last
        // parameter.
        nBuckets = (NumericValue)pEvaluator.getParameter(context, ACCEPTED_TYPES.length - 1);


        // A null in any of the four inputs gives a null bucket, not an error.
        if(operand.isNull() || bound1.isNull() || bound2.isNull() || nBuckets.isNull()) {
            output.setNull();
        } else if(bound1.compareTo(bound2) == 0) {
            // Equal bounds give a zero range width, which the bucket formula divides by.
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "ValueOutOfRange");
        } else if(bound1.compareTo(bound2) < 0) { //ascending order
            // bound1 is inclusive and bound2 exclusive: operand == bound1 goes to bucket 1,
            // operand == bound2 to nBuckets + 1.
            if(operand.compareTo(bound1) < 0)  {
                output.set(0);
            } else if(operand.compareTo(bound2) >= 0) {
                output.set(nBuckets.getInteger() + 1);
            } else {
                // Computes floor(nBuckets * (operand - bound1) / (bound2 - bound1) + 1); for
                // bounds 0 and 10, 5 buckets and operand 3: 3 / 10 = 0.3, times 5 = 1.5, plus 1 =
                // 2.5, floored to bucket 2.
                DoubleValue temp1 = DataValueFactory.createDoubleValue();
                DoubleValue temp2 = DataValueFactory.createDoubleValue();

                temp1.set(operand);
                temp1.subtract(bound1);

                temp2.set(bound2);
                temp2.subtract(bound1);

                temp1.divide(temp2);

                temp1.multiply(nBuckets);

                temp1.increment();

                temp1.floor();
                output.set(temp1);

            }
        } else { //bound1 > bound2, descending order
            // Mirror of the ascending branch: above bound1 gives 0, and at or below bound2 gives
            // nBuckets + 1.
            if(operand.compareTo(bound1) > 0) {
                output.set(0);
            } else if(operand.compareTo(bound2) <= 0) {
                output.set(nBuckets.getInteger() + 1);
            } else {
                DoubleValue temp1 = DataValueFactory.createDoubleValue();
                DoubleValue temp2 = DataValueFactory.createDoubleValue();

                // Measures distance down from bound1; for bounds 10 and 0, 5 buckets and operand
                // 3: 7 / 10 = 0.7, times 5 = 3.5, plus 1 = 4.5, floored to bucket 4.
                temp1.set(bound1);
                temp1.subtract(operand);

                temp2.set(bound1);
                temp2.subtract(bound2);

                temp1.divide(temp2);

                temp1.multiply(nBuckets);

                temp1.increment();

                temp1.floor();

                output.set(temp1);
            }
        }
    }
}
