/*
 * Wraps a model folder, reporting it as FOLDER and lazily reading its name, description, screen
 * tip and ID.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IFolder;
import com.norbevia.xqe.metadata.MetadataType;

class MFWFolder extends MFWMetadata implements IFolder{

	protected String name = null;
	private String id = null;
	/**
	 * Declares the same serialVersionUID value as MFWEmbeddedFilter.
	 */
	static final long serialVersionUID = 7647274105530911872L;

	
	MFWFolder(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
	{
		super(mfwConnection,mfwHandle);
	}
	

	@Override
	public MetadataType getObjectType() 
	{
		return MetadataType.FOLDER;
	}


	@Override
	public String getName() {
		if (name ==null)
		{
			// Each value is cached only when non-null; a property that comes back null is queried
			// again on every call.
			name = queryName();
		}
		
		return this.name;
	}
	
	
	@Override
	public String getDescription() {
		if (description ==null)
		{
			description = queryDescription();
		}
		
		return this.description;
	}

	
	@Override
	public String getScreenTip() {
		if (screenTip ==null)
		{
			screenTip = queryScreenTip();
		}
		
		return this.screenTip;
	}

	@Override
	public String getID()
	{
		if (this.id == null)
		{
			this.id  = queryValue(MFWModelRes.getInstance().RID_ID);
		}
		
		return this.id;
	}
	
}
