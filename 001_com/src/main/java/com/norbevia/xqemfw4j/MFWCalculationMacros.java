package com.norbevia.xqemfw4j;

import com.norbevia.xqe.data.types.IDataType;

/**
 * Calculation of type "macros".
 */
class MFWCalculationMacros extends MFWCalculation {

    MFWCalculationMacros(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
        // Rejects the handle at construction unless its calc type is "macros".
        if ( !"macros".equals(this.getCalcType()) ) {
            throwInvalidObject();
        }
    }

 /**
  * The data type is queried on first use.
  * 
  * @return Returns the IDataType object associated with this calculation.
  */
 @Override
public IDataType getDataType() {
   // Queried on first use here instead of waiting for type checking to set it.
   if( dataType == null ) {
     dataType = queryDataType();
   }
   
   return dataType;
  }
}
