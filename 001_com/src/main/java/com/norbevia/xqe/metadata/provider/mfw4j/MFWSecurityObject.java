/*
 * Wraps a security object model entry and exposes its search path, queried on each call with the
 * same resource id that MFWSecurityFilterBasedOn uses; no value is cached.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.xqe.metadata.ISecurityObject;
import com.norbevia.xqe.metadata.MetadataType;

public class MFWSecurityObject
extends MFWMetadata
    implements ISecurityObject
{
    static final long serialVersionUID = 7647274105530911872L;
    
    MFWSecurityObject(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
    {
        super(mfwConnection, mfwHandle);
    }
    
    public MetadataType getObjectType()
    {
        return MetadataType.SECURITYOBJECT;
    }

    public String getSecurityObjectSearchPath()
    {
        return queryValue(MFWConstant.RID_SECURITYFILTERSEARCHPATH);
    }
}
