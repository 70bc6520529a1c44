package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IQueryItemOfQuerySubject;
import com.norbevia.xqe.metadata.IQuerySubject;

/**
 * A query item whose nearest parent, skipping item folders, must be a query subject.
 */
class MFWQueryItemOfQuerySubject extends MFWQueryItem implements IQueryItemOfQuerySubject
{

	// Cached query subject
	IQuerySubject querySubject = null;


	
	/**
	 * Constructor
	 * @param mfwConnection : the connection from which this object comes from
	 * @param mfwHandle : the handle that describes this object
	 */
	MFWQueryItemOfQuerySubject(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
	{
		super(mfwConnection, mfwHandle);

		MFWMultiRequestHandle parent = this.getParentHandleSkipItemFolders();
		// Construction is rejected unless the parent handle exists and names a query subject. The
		// cast in getQuerySubject relies on this.
		if (parent == null || parent.getNameRID() != MFWModelRes.getInstance().RID_querySubject )
		{
			throwInvalidObject();
		}
	}
	

	
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IQueryItemOfQuerySubject#getQuerySubject()
	 */
	public IQuerySubject getQuerySubject()
	{
		if ( this.querySubject == null )
		{
			// The parent is looked up and cast only on first use. A value given to setQuerySubject
			// takes precedence, because a non-null cached value skips this lookup.
			this.querySubject = (IQuerySubject) getParentObjectSkipFolders();
		}
		return this.querySubject;
	}


	/**
	 * This replaces the cached parent. Passing null makes the next get look the parent up again.
	 */
	public void setQuerySubject(IQuerySubject qsObj)
    {
	   querySubject = qsObj;
    }
}
