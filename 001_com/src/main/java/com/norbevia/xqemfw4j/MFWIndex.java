/*
 * Reports an index as unique only when its "unique" property is exactly the string "true"; any
 * other value, null included, means not unique.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IIndex;

class MFWIndex extends MFWMetadata implements IIndex {

    MFWIndex(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle){
        super(mfwConnection, mfwHandle);
    }

    @Override
    public boolean isUnique(){
        return "true".equals(queryValue(MFWModelRes.getInstance().getResourceID("unique"), new short[]{}));
    }
}
