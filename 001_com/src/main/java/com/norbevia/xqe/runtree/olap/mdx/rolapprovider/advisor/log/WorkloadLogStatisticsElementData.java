/*
 * Holds the values read from one workload log statistics element: row count, cache-hit flag,
 * access-type bit mask, execution time and aggregate name. Each starts at zero, false or null
 * until the statistics parser calls its setter.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

public class WorkloadLogStatisticsElementData
{		
	long 	mNumberOfRows = 0;
	boolean mCacheHit = false;
	int 	mAccessType = 0;
	long 	mExecutionTime = 0;
	String  mAggregateName = null;

	public void setNumberOfRows(long numberOfRows)
	{
		mNumberOfRows = numberOfRows;
	}
	public long getNumberOfRows()
	{
		return mNumberOfRows;
	}

	public void setCacheHit(boolean cacheHit)
	{
		mCacheHit = cacheHit;
	}
	public boolean isCacheHit()
	{
		return mCacheHit;
	}

	public void setAccessType(int accessType)
	{
		mAccessType = accessType;
	}
	public int getAccessType()
	{
		return mAccessType;
	}
	/**
	 * True only when every bit of the mask is also set in the access type. For example, access
	 * type 5 with mask 4 gives true, but with mask 6 gives false.
	 */
	public boolean isAccessType(int accessTypeMask)
	{
		return (mAccessType&accessTypeMask)==accessTypeMask;
	}

	public void setExecutionTime(long executionTime)
	{
		mExecutionTime = executionTime;
	}
	public long getExecutionTime()
	{
		return mExecutionTime;
	}
	
	public void setAggregateName(String aggregateName)
	{
		mAggregateName = aggregateName;
	}
	public String getAggregateName()
	{
		return mAggregateName;
	}
}
