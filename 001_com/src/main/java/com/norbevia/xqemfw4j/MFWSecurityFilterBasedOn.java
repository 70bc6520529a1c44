/*
 * Exposes the search path of what a security filter is based on, read from the model attribute
 * whose resource ID is looked up by the name "cmSearchPath".
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.ISecurityFilterBasedOn;
import com.norbevia.xqe.metadata.MetadataType;

class MFWSecurityFilterBasedOn extends MFWMetadata implements ISecurityFilterBasedOn {

	MFWSecurityFilterBasedOn(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}
	
	public MetadataType getObjectType()
	{
		return MetadataType.SECURITYFILTERBASEDON;
	}
		
	public String getSecurityBasedOnSearchPath()
	{
		// Not cached: each call looks up the resource ID and queries again.
		return queryValue(MFWModelRes.getInstance().getResourceID("cmSearchPath"));
	}
		
	static final long serialVersionUID = 7647274105530911872L;
}
