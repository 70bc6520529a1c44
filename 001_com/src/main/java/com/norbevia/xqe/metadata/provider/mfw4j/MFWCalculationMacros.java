/*
 * Calculation whose calc type must be "macros", which the constructor checks; its data type is
 * read from the model on the first request and then cached.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.xqe.data.types.IDataType;

public class MFWCalculationMacros extends MFWCalculation {

    public MFWCalculationMacros(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
        if (!"macros".equals(getCalcType())) {
            throwInvalidObject();
        }
    }
    
    public IDataType getDataType() {
        if (dataType == null) {
           dataType = getDataTypeFromModel();
        }
        return dataType;
    }
}
