/*
 * Computes the result type and the value of the division operator. getOutputType returns null for
 * missing types and the null type for null-typed operands. Otherwise it finds the positions of
 * both operand types in ACCEPTED_TYPES, reads a result type code from RESULT_TYPES, then refines
 * it: a floating point decimal operand gives an unconstrained decimal, decimals get a derived
 * precision and scale, and intervals keep the left operand's qualifier. execute copies the
 * dividend into the output and divides it by the divisor in place, giving null when either input
 * is null.
 */
package com.norbevia.xqe.function.operator;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.IntervalType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.values.IDivisible;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BinaryNumericFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class Divide extends BinaryNumericFunction
{
	/**
	 * Row 0 lists dividend types and row 1 divisor types; positions in these rows index
	 * RESULT_TYPES.
	 */
	public static final byte [][] ACCEPTED_TYPES = new byte[][] {
		// Left hand side type
		{2, 4, 6, 8, 10, 11, 12, 17, 60, 107},
		// Right hand side type
		{2, 4, 6, 8, 10, 11, 12, 17, 60, 107}
	};
        
	/**
	 * Read as RESULT_TYPES[dividend position][divisor position] to get the result type code.
	 */
	private static final byte [][] RESULT_TYPES = new byte[][] {
			{11, 11, 11, 11, 11, 11, 12, 0, 0, 0, 0, 0, 0, 0},
			{11, 11, 11, 11, 11, 11, 12, 0, 0, 0, 0, 0, 0, 0},
			{11, 11, 11, 11, 11, 11, 12, 0, 0, 0, 0, 0, 0, 0},
			{11, 11, 11, 11, 11, 11, 12, 0, 0, 0, 0, 0, 0, 0},
			{11, 11, 11, 11, 11, 11, 11, 0, 0, 0, 0, 0, 0, 0},
			{11, 11, 11, 11, 11, 11, 11, 0, 0, 0, 0, 0, 0, 0},
			{12, 12, 12, 12, 10, 11, 12, 0, 0, 0, 0, 0, 0, 0},
			{17, 17, 17, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{60, 60, 60, 60, 60, 60, 60, 0, 0, 0, 0, 0, 0, 0}
	};

	public Divide()
	{
		this("Divide");
	}

	/**
	 * Lets subclasses reuse these tables and this typing under a different function name.
	 */
	protected Divide(String fName)
	{
		super(fName, ACCEPTED_TYPES, RESULT_TYPES);
	}

	public static IDataType getOutputType(IDataType[] oDataTypes)
	{
		// A null reference is checked before the null type, so a missing type gives null rather
		// than the null type.
		if((oDataTypes[0] == null) || (oDataTypes[1] == null))
		{
			return null;
		}
		else if((oDataTypes[0].isNullType()) || (oDataTypes[1].isNullType()))
		{
			return DataTypeFactory.getNullType();
		}
		IDataType result = null;
		IDataType lDataType = oDataTypes[0];
		IDataType rDataType = oDataTypes[1];
                // getIndex returns -1 for a type missing from its row, and that case gives null.
                int lDataTypeIndex = getIndex(ACCEPTED_TYPES, lDataType,0);
                int rDataTypeIndex = getIndex(ACCEPTED_TYPES, rDataType,1);
                if(lDataTypeIndex != -1 && rDataTypeIndex != -1) {
                    byte cclDType = RESULT_TYPES[getIndex(ACCEPTED_TYPES, lDataType,0)][getIndex(ACCEPTED_TYPES, rDataType,1)];
                    // An unknown code leaves result null, so that pair cannot be divided.
                    if(cclDType != DataTypeCode.CCLDTYPEUNKNOWN)
                    {
                            // Divisions involving a floating point decimal give an unconstrained decimal.
                            if(lDataType.isFloatingPointDecimal() || rDataType.isFloatingPointDecimal())
                            {
                                    result = DataTypeFactory.getDataType((byte) 12, 0, 0);
                            }
                            else if(cclDType == DataTypeCode.CCLDTYPEDECIMAL) {
                                // Scale is capped at 128 and precision at 256.
                                int scale = lDataType.getScale() + rDataType.getPrecision();
                                int precision = lDataType.getPrecision() - lDataType.getScale() + rDataType.getScale() + scale;
                                // Each limit is applied on its own, so capping the precision does
                                // not reduce the scale.
                                scale = Math.min(scale, 128);
                                precision = Math.min(precision, 256);
                                result = DataTypeFactory.getDataType(cclDType, precision, scale);
                            }else if(cclDType == DataTypeCode.CCLDTYPEINTERVAL2) {
                                // An interval divided by a number keeps the interval's qualifier.
                                IntervalDayTimeType oDataType = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY_TO_SECOND);
                                if((lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2 ) &&
                                          rDataType.isNumeric() && (oDataType.getQualifier() != ((IntervalType)lDataType).getQualifier())) {
                                    oDataType.setQualifier(((IntervalType)lDataType).getQualifier());
                                }
                                result=oDataType;
                            } else if(cclDType == DataTypeCode.CCLDTYPEYMINTERVAL) {
                                // Same rule for year-month intervals, with INTERVAL_YEAR_TO_MONTH
                                // as the default qualifier.
                                IntervalYearMonthType oDataType = DataTypeFactory.getIntervalYearMonthType(IntervalQualifier.INTERVAL_YEAR_TO_MONTH);
                                if((lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEYMINTERVAL ) &&
                                          rDataType.isNumeric() && (oDataType.getQualifier() != ((IntervalType)lDataType).getQualifier())) {
                                    oDataType.setQualifier(((IntervalType)lDataType).getQualifier());
                                }
                                result=oDataType;
                            } else{
                                    result = DataTypeFactory.getDataType(cclDType);
                            }
                    }
                } else {
                    return null;
                }
                return result;
	}

	@Override
	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) 
	{
		return getOutputType(oDataTypes);
	}

	@Override
	public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException 
	{
		// The output holds the dividend first and is then divided in place, so set must come
		// before divide.
		IDivisible output = (IDivisible)outputArg;
		Value dividend = (Value)pEvaluator.getParameter(context, 0);
		Value divisor = (Value)pEvaluator.getParameter(context, 1);

		if(dividend.isNull() || divisor.isNull()) 
		{
			output.setNull();
		} else {
			output.set(dividend);
			output.divide(divisor);
			// Format information is set only after a value has been computed.
			setFormatID((Value)outputArg, "Divide", dividend, divisor);
		}
	}
}
