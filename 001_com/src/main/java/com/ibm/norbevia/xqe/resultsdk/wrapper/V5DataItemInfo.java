/*
 * Holds a data item's name, property descriptions, value data type and measure flag, all set at
 * construction and returned unchanged by the getters. V5EdgeWrapper's traceRowset reads each of
 * them to write DataItem and Property trace elements.
 */
package com.ibm.norbevia.xqe.resultsdk.wrapper;

import com.ibm.norbevia.xqe.resultsdk.IDataItemInfo;
import com.ibm.norbevia.xqe.resultsdk.IDataType;
import com.ibm.norbevia.xqe.resultsdk.IPropertyInfo;

/**
 * Class that wraps the data item information from the V5 result set
 */
class V5DataItemInfo implements IDataItemInfo
{
  private String mName;
  private IPropertyInfo[] mPropertyInfo;
  private IDataType mValueDataType;
  private boolean mIsMeasure;

  V5DataItemInfo(String name, IPropertyInfo[] propertyInfo, IDataType valueDataType, boolean isMeasure)
  {
    mName = name;
    mPropertyInfo = propertyInfo;
    mValueDataType = valueDataType;
    mIsMeasure = isMeasure;
  }

	/*
	 * @see com.ibm.norbevia.xqe.resultsdk.IDataItemInfo#getName()
	 */
	@Override
	public String getName()
	{
		return mName;
	}

	/*
	 * @see com.ibm.norbevia.xqe.resultsdk.IDataItemInfo#getPropertyInfo()
	 */
	@Override
	public IPropertyInfo[] getPropertyInfo()
	{
		// Returns the stored array itself, so any change a caller makes to it is seen by later
		// callers.
		return mPropertyInfo;
	}

	/*
	 * @see com.ibm.norbevia.xqe.resultsdk.IDataItemInfo#getValueDataType()
	 */
	@Override
	public IDataType getValueDataType()
	{
		return mValueDataType;
	}

	/*
	 * @see com.ibm.norbevia.xqe.resultsdk.IDataItemInfo#isMeasure()
	 */
	@Override
	public boolean isMeasure()
	{
		return mIsMeasure;
	}

}
