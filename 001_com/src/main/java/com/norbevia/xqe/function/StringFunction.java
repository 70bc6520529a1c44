package com.norbevia.xqe.function;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;

/**
 * StringFunctions are ScalarFunctions with String return types. In the most
 * general case, the return type may vary depending on the exact types of the
 * arguments, and can only be computed by additional interrogation of this
 * class.
 */
public abstract class StringFunction extends ScalarFunction
{

    public StringFunction(String fName,
                          byte[][] fArgumentTypes,
                          boolean fIsSharedFunction) {
        super(fName, fArgumentTypes, fIsSharedFunction);
    }

    public StringFunction(String fName,
                          byte[][] fArgumentTypes,
                          boolean fIsSharedFunction,
                          int fVariableStartIdx) {
        super(fName, fArgumentTypes, fIsSharedFunction, fVariableStartIdx);
    }

    public boolean isMetadataTypeArgumentAllowed()
    {
        return true;
    }
    
    
    // True when the type at index is missing or is one of the OLAP metadata type codes.
    public static boolean checkForOlapMetadata(IDataType[] oDataTypes,
                                               int index)
    {
        int cclDType = 0;
        // An out-of-range index or null entry leaves the code at 0, which counts as metadata, so
        // callers receive true instead of an exception.
        if ((oDataTypes.length > 0) && (index >= 0)
                && (index < oDataTypes.length) && (oDataTypes[index] != null))
        {
            cclDType = oDataTypes[index].getCCLTypeCode();
        }
        if (cclDType == DataTypeCode.CCLDTYPEUNKNOWN
                || cclDType == DataTypeCode.CCLDTYPEHIERARCHYUNIQUENAME
                || cclDType == DataTypeCode.CCLDTYPELEVELLABEL
                || cclDType == DataTypeCode.CCLDTYPEMEMBERCAPTION
                || cclDType == DataTypeCode.CCLDTYPESTRING)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Falls back to an unbounded varchar when the argument is missing or a metadata type;
     * otherwise index must be valid because it is read directly.
     */
    public static IDataType getStringTypeForOlapMetadata(IDataType[] oDataTypes,
                                                         int index)                                                   {
        if (checkForOlapMetadata(oDataTypes, index)) {
            return DataTypeFactory.getVarcharType();
        }
        
        return oDataTypes[index];
    }
}
