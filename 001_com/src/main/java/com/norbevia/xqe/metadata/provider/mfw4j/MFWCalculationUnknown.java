/*
 * Calculation whose calc type must be "unknown", which is checked at construction; its data type
 * comes from the model on the first request and is cached in the inherited field.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.xqe.data.types.IDataType;

public class MFWCalculationUnknown extends MFWCalculation {

    public MFWCalculationUnknown(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
        if (!"unknown".equals(getCalcType())) {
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
