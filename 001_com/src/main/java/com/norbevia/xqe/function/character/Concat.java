/*
 * Two-argument concatenation; most of the logic is in deriving the result type. A text blob on
 * either side wins outright. Binary values give a binary or varbinary type, arrays give an array
 * type, and other values give a varchar sized to the sum of both lengths. At run time execute
 * copies the first value into the output and appends the second, and a null on either side makes
 * the whole result null.
 */
package com.norbevia.xqe.function.character;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IAppendable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.StringFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Concat extends StringFunction
{
    public static final String FUNCTION_NAME = "Concat";

    /**
     * Both positions list ALL_TYPES, so getParameterType reports the first code of that list for
     * either argument.
     */
    public static final byte[][] ACCEPTED_TYPES = new byte[][]{ DataTypeCode.ALL_TYPES,
                                                                            DataTypeCode.ALL_TYPES };

	
    public Concat() {
        super(FUNCTION_NAME, ACCEPTED_TYPES, true);

    }

    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
        return getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)
    { 
        // checkForOlapMetadata also matches the plain string code, so a left operand with that
        // code yields an unbounded varchar whatever the right operand is.
        if (checkForOlapMetadata(oDataTypes, 0)) {
            return DataTypeFactory.getVarcharType(); 
        }
        IDataType lDataType = oDataTypes[0];
        IDataType rDataType = oDataTypes[1];
        // When one side's type is missing, the other side's type is returned unchanged.
        if (lDataType == null)
        {
            return rDataType;
        }
        if (rDataType == null)
        {
            return lDataType;
        }
        // The text blob check runs before the binary and array rules; when both sides are text
        // blobs, the left type is returned.
        if (lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPETEXTBLOB)
        {
            return lDataType;
        }
        if (rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPETEXTBLOB)
        {
            return rDataType;
        }
               
        if (lDataType.getSubType() == DataSubType.BINARYTYPE
                || rDataType.getSubType() == DataSubType.BINARYTYPE)
        {
            long lMaxLength = lDataType.getPrecision();
            long rMaxLength = rDataType.getPrecision();
            // A negative precision on either side skips the sizing below entirely.
            if (lMaxLength < 0 || rMaxLength < 0)
            {
                // at least one of the columns has undefined length, so we must
                // use varbinary 
                return DataTypeFactory.getVarBinaryType();
            }
            else
            {
                // The sum is kept in a long so two large precisions cannot wrap before the clamp;
                // for example 2,000,000,000 + 500,000,000 is clamped to Integer.MAX_VALUE.
                long maxLength = lMaxLength + rMaxLength;
                // check for maxLength too big (may be too big for varbinary type)
                if (maxLength > Integer.MAX_VALUE)
                {
                    maxLength = Integer.MAX_VALUE;
                }
                
                // type code 24 is varbinary
                if (lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEVARBINARY
                        || rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEVARBINARY)
                {
                    // Any varbinary operand makes the result varbinary. Only operands that are not
                    // varbinary give fixed binary; for example binary(4) with binary(6) gives
                    // binary(10).
                    return DataTypeFactory.getVarBinaryType((int)maxLength);
                }
                else
                {
                    return DataTypeFactory.getBinaryType((int)maxLength);
                }
            }
            
        }        
        else if ((lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEARRAY) ||
                (rDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEARRAY)) {
            // Arrays are sized from getMaxLength rather than precision, then summed and clamped as
            // in the binary case.
            long lMaxLength = lDataType.getMaxLength();
            long rMaxLength = rDataType.getMaxLength();
            long maxLength = lMaxLength + rMaxLength;
            if (maxLength > Integer.MAX_VALUE)
            {
                maxLength = Integer.MAX_VALUE;
            }
            // The element type is taken from the left operand when it has code 102, otherwise from
            // the right operand.
            ArrayType arrayType = (ArrayType)((lDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEARRAY) ? lDataType : rDataType);
            // The cast to ArrayType needs the chosen side to carry the array code, which the
            // ternary above ensures.
            return DataTypeFactory.getArrayType(arrayType.getElementType(), (int)maxLength);            
        }
        else
        {
            long lMaxLength = lDataType.getPrecision();
            long rMaxLength = rDataType.getPrecision();
            // Example: precisions 10 and 5 give varchar(15).
            if (lMaxLength < 0 || rMaxLength < 0)
            {
                // at least one of the columns has undefined length, so we must
                // use varchar
                return DataTypeFactory.getVarcharType();
            }
            else
            {
                long maxLength = lMaxLength + rMaxLength;
                // check for maxLength too big (may be too big for varchar type)
                if (maxLength > Integer.MAX_VALUE)
                {
                    maxLength = Integer.MAX_VALUE;
                }
                
                return DataTypeFactory.getVarcharType((int)maxLength);
            }
        }
    }

    public static IDataType getParameterType(int argNo)
    {
        // Reads the first code of ACCEPTED_TYPES[argNo]; an argNo outside 0..1 throws
        // ArrayIndexOutOfBoundsException.
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    @Override
    public void execute(XDataContext context,
                        IParameterEvaluator pEvaluator,
                        IValue output) throws XQERuntimeException
    {
        Value input1 = (Value)pEvaluator.getParameter(context, 0);
        Value input2 = (Value)pEvaluator.getParameter(context, 1);
        // The output must implement IAppendable; otherwise the cast throws ClassCastException.
        IAppendable outputVal = (IAppendable)output;

        if (input1.isNull() || input2.isNull())
        {
            output.setNull();
        }
        else
        {
            // set must come first so the output starts from the first value rather than from
            // whatever it held before; append then adds the second value, so "ab" and "cd" give
            // "abcd".
            outputVal.set(input1);
            outputVal.append(input2);
        }
    }

 
}
