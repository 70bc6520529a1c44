/*
 * Exposes a security object's search path, read on each call from the model attribute whose
 * resource ID is found by the name "cmSearchPath".
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.ISecurityObject;
import com.norbevia.xqe.metadata.MetadataType;

class MFWSecurityObject extends MFWMetadata implements ISecurityObject {

	MFWSecurityObject(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}
	
	public MetadataType getObjectType()
	{
		return MetadataType.SECURITYOBJECT;
	}
	
	public String getSecurityObjectSearchPath()
	{
		return queryValue(MFWModelRes.getInstance().getResourceID("cmSearchPath"));
	}
		
	static final long serialVersionUID = 7647274105530911872L;
}
