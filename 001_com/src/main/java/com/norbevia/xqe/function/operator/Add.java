/*
 * Computes the result type and the value of the addition operator. getOutputType sends text or
 * clob operands to concatenation typing and short-circuits null types and floating point decimals.
 * Otherwise it finds the positions of both operand types in ACCEPTED_TYPES, reads the result type
 * code from RESULT_TYPES at those positions, rejects some date or time plus interval pairs, and
 * sizes exact numeric results. execute copies the left value into the output and adds the right
 * value to it in place, and gives a null result when either input is null.
 */
package com.norbevia.xqe.function.operator;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.values.IAddable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BinaryNumericFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.character.Concat;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Performs an add between two values based on the supplied types.
 */
public class Add extends BinaryNumericFunction {

    /**
     * Used as the superclass name and also passed to setFormatID, so both places share one name.
     */
    private static final String FUNCTION_NAME = "Add";

    /**
     * Row 0 lists the left operand types and row 1 the right; a type's position in its row is its
     * index into RESULT_TYPES.
     */
    public static final byte [][] ACCEPTED_TYPES = new byte[][] {
        // Left hand side type
        {2, 4, 6, 8, 10, 11, 12, 17, 60, 59, 58, 57, 53, 52, 45, 107},
        // Right hand side type
        {2, 4, 6, 8, 10, 11, 12, 17, 60, 59, 58, 57, 53, 52, 45, 107}
    };

    /**
     * Read as RESULT_TYPES[left position][right position] to get the result type code for a pair
     * of operand types.
     */
    private static final byte [][] RESULT_TYPES = new byte[][] {
            {4, 6, 8, 12, 10, 11, 12, 0, 0, 0, 0, 0, 0, 0, 0},
            {6, 6, 8, 12, 10, 11, 12, 0, 0, 0, 0, 0, 0, 0, 0},
            {8, 8, 8, 12, 10, 11, 12, 0, 0, 0, 0, 0, 0, 0, 0},
            {12, 12, 12, 12, 11, 11, 12, 0, 0, 0, 0, 0, 0, 0, 0},
            {10, 10, 10, 11, 11, 11, 11, 0, 0, 0, 0, 0, 0, 0, 0},
            {11, 11, 11, 11, 11, 11, 11, 0, 0, 0, 0, 0, 0, 0, 0},
            {12, 12, 12, 12, 11, 11, 12, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 17, 0, 59, 0, 57, 53, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 60, 59, 58, 57, 53, 52, 0},
            {0, 0, 0, 0, 0, 0, 0, 59, 59, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 58, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 57, 57, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 53, 53, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 52, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 45}
    };

    public Add() {
        super(FUNCTION_NAME, ACCEPTED_TYPES, RESULT_TYPES);
    }

    @Override
    protected IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
        return getOutputType(oDataTypes);
    }

    /**
     * Returns null when the operand pair cannot be added.
     */
    public static IDataType getOutputType(IDataType[] oDataTypes) {
        IDataType lDataType = oDataTypes[0];
        IDataType rDataType = oDataTypes[1];

        // Adding text means concatenation.
        if((lDataType != null) && (lDataType.isTextType() || lDataType.isClob()) ||
           (rDataType != null) && (rDataType.isTextType() || rDataType.isClob()) )
        {
            // The text check comes before the null-reference checks, so a text or clob on one side
            // gives concatenation typing even when the other side's type is null.
            return Concat.getOutputType(oDataTypes);
        }
        
        if((lDataType != null) && (rDataType != null)) {
            // A null type on either side makes the whole result the null type, before the table
            // lookup.
            if (lDataType.isNullType() || rDataType.isNullType()) {
                return DataTypeFactory.getNullType();
            }
            // A floating point decimal on either side overrides the table and gives a decimal with
            // precision 0 and scale 0.
            if (lDataType.isFloatingPointDecimal() || rDataType.isFloatingPointDecimal()) {
                return DataTypeFactory.getDecimalType(0, 0);
            }
        } else {
            // Reached when one or both types are null and neither side is text.
            return null;
        }

        IDataType result = null;
        int lDataTypeIndex = getIndex(ACCEPTED_TYPES, lDataType,0);
        int rDataTypeIndex = getIndex(ACCEPTED_TYPES, rDataType,1);
        // Stays -1 when either type is missing from its ACCEPTED_TYPES row.
        byte cclDType = -1;
        if(lDataTypeIndex != -1 && rDataTypeIndex != -1) {
            cclDType = RESULT_TYPES[lDataTypeIndex][rDataTypeIndex];
        }
        
        // Handle the interval types
        if(cclDType == DataTypeCode.CCLDTYPEDATE2) {
            // A date plus a day-time interval is allowed, in either order, only when the interval
            // qualifier is INTERVAL_DAY; the casts assume an INTERVAL2 type is an
            // IntervalDayTimeType.
            if((lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEDATE2) && 
                    (rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2)
                    && (((IntervalDayTimeType) rDataType).getQualifier() != IntervalQualifier.INTERVAL_DAY)) {
                return null;
            } else if(rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEDATE2 && 
                    lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2
                    && (((IntervalDayTimeType) lDataType).getQualifier() != IntervalQualifier.INTERVAL_DAY)) {
                return null;
            }
        }
        else if(cclDType == DataTypeCode.CCLDTYPETIME2) {
            // Certain combinations are disallowed.  We just reverse the 
            // order to avoid duplication.
            if(lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2 && 
                    rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPETIME2) {
                // The swap changes only the local variables, so one check below covers both
                // operand orders.
                IDataType tmp = lDataType;
                lDataType = rDataType;
                rDataType = tmp;
            }
            if(lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPETIME2 && 
                    rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2) {
                IntervalQualifier qualifier = ((IntervalDayTimeType)rDataType).getQualifier();
                // Any qualifier that carries a day field is rejected when added to a time.
                if(qualifier == IntervalQualifier.INTERVAL_DAY ||
                       qualifier == IntervalQualifier.INTERVAL_DAY_TO_HOUR ||
                        qualifier == IntervalQualifier.INTERVAL_DAY_TO_MINUTE ||
                        qualifier == IntervalQualifier.INTERVAL_DAY_TO_SECOND) {
                    return null;
                }
            }
        }

        // A code that is not CCLDTYPEUNKNOWN picks one of three ways to build the type; an unknown
        // code leaves result null.
        if(cclDType != DataTypeCode.CCLDTYPEUNKNOWN) {
            if(DataTypeCode.isInterval(cclDType)){
                // Interval results take a type compatible with both operands instead of the bare
                // code.
                result = DataTypeComparator.getCompatibleType(lDataType, rDataType);
            }else if(DataTypeCode.isExactNumeric(cclDType)){
                // Exact numeric results take a precision derived from both operands
                // and the larger of the two scales.
                int precision = getPrecision(lDataType, rDataType);
                // For example, operand scales 2 and 5 give a result scale of 5.
                int scale = Math.max(lDataType.getScale(), rDataType.getScale());
                result = DataTypeFactory.getDataType(cclDType, precision, scale);
            } else { 
                result = DataTypeFactory.getDataType(cclDType);
            }
        }
        return result;
    }
        

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
    throws XQERuntimeException {
        // The output is the accumulator: set must come before add, or the left value would never
        // reach the sum.
        IAddable output = (IAddable)outputArg;
        Value input1 = (Value)pEvaluator.getParameter(context, 0);
        Value input2 = (Value)pEvaluator.getParameter(context, 1);

        if(input1.isNull() || input2.isNull()) {
            output.setNull();
        } else {
            output.set(input1);
            output.add(input2);
            // Format information is set only when a value was computed, not on the null path.
            setFormatID((Value)outputArg, FUNCTION_NAME, input1, input2);
        }
    }
}
