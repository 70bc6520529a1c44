package com.norbevia.xqe.function;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;

public abstract class BinarySetFunction extends SetFunction {
    /**
     * Both arguments accept any numeric type.
     */
    public static final byte[][] ACCEPTED_TYPES =
        new byte[][] {DataTypeCode.ALL_NUMERIC_TYPES,
                      DataTypeCode.ALL_NUMERIC_TYPES};

    /**
     * Construct a BinarySetFunction with the name and acceptable types.
     */
    public BinarySetFunction(String fName, String fSyntacticName, boolean fIsSharedFunction) {
        super(fName, ACCEPTED_TYPES, fIsSharedFunction);
    }

    /**
     * Returns the result data type, which is always double.
     */
    public IDataType getResultDataTypeImpl(IDataType[] ins) {
        // The result type is always double, whatever the argument types are.
        return DataTypeFactory.getDoubleType();
    }
}
