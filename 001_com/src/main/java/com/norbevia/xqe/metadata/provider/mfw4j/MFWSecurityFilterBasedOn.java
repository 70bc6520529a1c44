/*
 * Wraps a SECURITYFILTERBASEDON model object whose only data is a search path, read from the model
 * on each call through the shared security filter search path resource id.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.xqe.metadata.ISecurityFilterBasedOn;
import com.norbevia.xqe.metadata.MetadataType;

public class MFWSecurityFilterBasedOn
extends MFWMetadata
    implements ISecurityFilterBasedOn
{
    static final long serialVersionUID = 7647274105530911872L;
    
    MFWSecurityFilterBasedOn(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
    {
        super(mfwConnection, mfwHandle);
    }
    
    public MetadataType getObjectType()
    {
        return MetadataType.SECURITYFILTERBASEDON;
    }

    public String getSecurityBasedOnSearchPath()
    {
        return queryValue(MFWConstant.RID_SECURITYFILTERSEARCHPATH);
    }
}
