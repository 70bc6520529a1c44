package com.norbevia.xqemfw4j;

import com.norbevia.xqe.data.types.IDataType;

/** 
 * Abstraction of a procedure result which is made available through
 * elementary property <tt>procResult</tt> on an MFWProcDefinition. This
 * class is used only for the result's <tt>dataType</tt>.
 */
class MFWProcResult extends MFWMetadata {

    /**
     * Constructor
     */
    MFWProcResult(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle [] mfwHandles) {
        super(mfwConnection, mfwHandles);
    }

    public IDataType getDataType() {
        // Not cached: every call queries the data type again.
        return queryDataType();
    }
    
}
