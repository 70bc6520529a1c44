package com.ibm.norbevia.xqe.resultsdk.wrapper;

import com.ibm.norbevia.xqe.resultsdk.IDataType;
import com.ibm.norbevia.xqe.resultsdk.IPropertyInfo;

/**
 * A wrapper for v5 implementation of property info. It implements the
 * public property info interface.
 */
class V5PropertyInfo implements IPropertyInfo
{
	private String mName;
	private boolean mIsIntrinsic;
	private IDataType mDataType;

	/**
	 * All three values are stored as given; the name and data type are not checked for null.
	 */
	V5PropertyInfo(String name, boolean isIntrinsic, IDataType dataType)
	{
		mName = name;
		mIsIntrinsic = isIntrinsic;
		mDataType = dataType;
	}

	/*
	 * @see com.ibm.norbevia.xqe.resultsdk.IPropertyInfo#getName()
	 */
	@Override
	public String getName()
	{
		return mName;
	}

	/*
	 * @see com.ibm.norbevia.xqe.resultsdk.IPropertyInfo#isIntrinsic()
	 */
	@Override
	public boolean isIntrinsic()
	{
		return mIsIntrinsic;
	}

	/*
	 * @see com.ibm.norbevia.xqe.resultsdk.IPropertyInfo#getDataType()
	 */
	@Override
	public IDataType getDataType()
	{
		return mDataType;
	}
}
