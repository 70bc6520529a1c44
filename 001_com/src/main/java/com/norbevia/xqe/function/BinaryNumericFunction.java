package com.norbevia.xqe.function;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;

import java.util.ArrayList;

/**
 * BinaryNumericFunction is more a holder for some common CCL information than
 * a class for some common implementation.
 */
public abstract class BinaryNumericFunction extends NumericFunction {
    public static final int INVALID_TYPE = -1;

    /**
     * fResultTypes is accepted but never stored or used.
     */
    public BinaryNumericFunction(String fName,
                                 byte[][] fAcceptedTypes,
                                 byte[][] fResultTypes) {
        super(fName, fAcceptedTypes);
    }

    /*
     * Finds the index of the first supported type that matches the supplied
     * type.
     */
    protected int getIndex(byte cclDType, int argNo) {
        // Returns the position of the type code within the accepted list for argument argNo, or
        // INVALID_TYPE (-1) when it is not accepted.
        byte[] dataTypes = cclArgumentTypes[argNo];
        for (int i = 0; i < dataTypes.length; i++)
            if (cclDType == dataTypes[i]) {
                return i;
            }
        return INVALID_TYPE;
    }

    protected static int getIndex(byte[][] fAcceptedTypes, IDataType iDataType, int argNo) {
        byte[] dataTypes = fAcceptedTypes[argNo];
        for (int i=0; i < dataTypes.length; i++) {
            byte dataType = dataTypes[i];
            if (dataType == iDataType.getCCLTypeCode())
                return i;
        }

        return INVALID_TYPE;
    }

    /*
     *    For Decimal/Decimal, if the result type would be bigger than we support
     *     (256 digits) then we just pick 256 as the precision.
     */
    protected static int getPrecision(IDataType lDataType, IDataType rDataType) {
    	// Example: precision 10 scale 2 with precision 8 scale 4 gives max(8,4)=8 integer digits
    	// plus scale 4 plus 1, so 13; the result is capped at 256.
    	int lPrecision = lDataType.getPrecision();
    	int rPrecision =  rDataType.getPrecision();
    	int lScale = lDataType.getScale();
    	int rScale = rDataType.getScale();
    	
    	// setting new precision to # of digits before decimal + maximum # of digits after decimal + 1 extra digit for overflow
    	int maxDiff = Math.max(lPrecision - lScale, rPrecision - rScale);
    	int scale = Math.max(lScale, rScale);
    	return Math.min(maxDiff + scale + 1, 256);
    }

    public void validateArgumentTypesImpl(IDataType[] fArgumentTypes) {
    	// Types whose result type resolves to null are rejected; the message names only the first
    	// two arguments, so this assumes exactly two.
    	if (getResultDataTypeImpl(fArgumentTypes) == null) {
    		throw new XQERuntimeException(XQEMessageKeys.PLN_IncompatibleArgumentTypes,
    				fArgumentTypes[0].toString(),
    				fArgumentTypes[1].toString(),
    				getName().toLowerCase());
    	}
    }
    
    protected static void setFormatID(Value result, String keyword, Value left, Value right) {
    	FormatService service = FormatService.getInstance();
    	ArrayList<FormatId> operandIds = new ArrayList<FormatId>();
    	operandIds.add(left.getFormatId());
    	operandIds.add(right.getFormatId());
    	// The result's format is derived from both operand formats by the format service for this
    	// keyword.
    	FormatId resultFormatId = service.formatResult(keyword, operandIds);
    	result.setFormatId(resultFormatId);
    }
}
