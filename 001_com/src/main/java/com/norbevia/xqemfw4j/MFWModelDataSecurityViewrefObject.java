/*
 * Exposes the viewref property values of the node it wraps as its security objects, read through
 * the inherited queryValues helper.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;

import java.util.List;

public class MFWModelDataSecurityViewrefObject extends MFWMetadata implements IModelDataSecurityObject
{

    public MFWModelDataSecurityViewrefObject(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles)
    {
        super(mfwConnection, mfwHandles);
    }

    @Override
    public List<String> getSecurityObjects()
    {
        return queryValues(MFWModelRes.getInstance().RID_viewref);
    }

}
