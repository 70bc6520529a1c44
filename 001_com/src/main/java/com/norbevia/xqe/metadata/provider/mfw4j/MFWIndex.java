/*
 * Index metadata backed by model handles; whether the index is unique is read from the model on
 * every call.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.xqe.metadata.IIndex;

public class MFWIndex extends MFWMetadata implements IIndex {

    MFWIndex(MFWMetadataConnection mfwConnection,
            MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);
    }
    
    /**
     * @see com.norbevia.xqe.metadata.IIndex#isUnique()
     */
    public boolean isUnique() {
        // Only the exact string "true" gives true; a null or other value gives false.
        return "true".equals(queryValue(getHandle(), "unique"));
    }

}
