package com.norbevia.xqemfw4j;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.UnknownType;
import com.norbevia.xqe.metadata.ICalculationUnknown;
import com.norbevia.xqe.metadata.MetadataUtil;

class MFWCalculationUnknown extends MFWCalculation implements ICalculationUnknown {

    MFWCalculationUnknown(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
        if (!"unknown".equals(getCalcType())) {  //NOI18N
            throwInvalidObject();
        }
    }

    /**
     *  Get the data type of the measure for this calculation object
     * @return the data type of the measure for this calculation object
     */
    @Override
    public IDataType getDataType() {
        if (dataType == null) {
            // A stored type of UNKNOWNTYPE means it must be derived from the expression.
            IDataType localDataType = queryDataType();
            if (localDataType == UnknownType.UNKNOWNTYPE) {
                localDataType = MetadataUtil.calculateExpressionDataType(this);
            }

            dataType = localDataType;
        }
        IDataType returnDataType = null;
        // UNKNOWNTYPE is cached so the work is not repeated, but callers receive null for it.
        if (dataType != UnknownType.UNKNOWNTYPE) {
            returnDataType = dataType;
        }
        return returnDataType;
    }
}
