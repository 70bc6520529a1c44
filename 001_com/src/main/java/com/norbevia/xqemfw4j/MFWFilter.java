/*
 * Wraps a model filter, lazily reading its expression, name, description, screen tip and ID and
 * keeping each in a field. Description and screen tip are inherited fields filled here on first
 * access.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IFilter;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.UniqueNameGenerator;

class MFWFilter extends MFWMetadata implements IFilter 
{
	// data cache
	protected String name = null;
	private String id = null;
	private boolean exprFetchedFromMFW4J = false;
	private String expression = null;
	
	MFWFilter(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
	{
		super(mfwConnection, mfwHandle);
	}
	
	@Override
	public String getExpression()
	{
		// The flag, not a null check, marks the fetch, so a null expression is not queried again.
		if (!exprFetchedFromMFW4J){
			expression=queryExpression();
			exprFetchedFromMFW4J=true;
		}
		return expression;
	}

	@Override
	public MetadataType getObjectType()
	{
		return MetadataType.FILTER;
	}

	@Override
	public String getName() {
		if (name ==null)
		{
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
	public String getV5UniqueName() {
		// Built on each call from the nearest non-folder parent's V5 unique name plus this
		// filter's name; getUniqueName instead returns the model ID, so the two names differ.
		String parentName = ((MFWMetadata) getParentObjectSkipFolders()).getV5UniqueName();
		return UniqueNameGenerator.appendUniqueName(parentName, this.getName());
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
	
	@Override
	public String getUniqueName()
	{
		return getID();
	}	
	
}
