/*
 * Stores statistics about a data item (counts, null count, min and max values, nullability and
 * density) through plain setters and getters. Also offers a static helper that asks a data
 * provider for the distinct tuple count across several items.
 */
package com.ibm.cognos.aurora.core.model;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IDataItemStats;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.provider.IDataProvider;

public class DataItemStats implements IDataItemStats
{
	private long mCount;
	private long mDistinctCount;
	private long mNullCount;
	private IValue mMinValue;
	private IValue mMaxValue;
	/**
	 * Defaults are not nullable and density 1.0 until a setter changes them; counts start at zero
	 * and min/max at null.
	 */
	private boolean mNullable = false;
	private float mDensity = 1.0f;

	@Override
	public long count()
	{
		return mCount;
	}

	public void setCount(long count)
	{
		this.mCount = count;
	}

	@Override
	public long distinctCount()
	{
		return mDistinctCount;
	}

	public void setDistinctCount(long distinctCount)
	{
		this.mDistinctCount = distinctCount;
	}

	public long nullCount()
	{
		return mNullCount;
	}

	public void setNullCount(long nullCount)
	{
		this.mNullCount = nullCount;
	}

	public long totalCount()
	{
		// Nulls are counted apart from mCount; count 90 and nullCount 10 give 100.
		return mCount + mNullCount;
	}

	@Override
	public IValue minValue()
	{
		return this.mMinValue;
	}

	public void setMinValue(IValue minValue)
	{
		this.mMinValue = minValue;
	}

	@Override
	public IValue maxValue()
	{
		return mMaxValue;
	}

	public void setMaxValue(IValue maxValue)
	{
		this.mMaxValue = maxValue;
	}


	public boolean isNullable()
	{
		return this.mNullable;
	}

	public void setNullable(boolean isNullable)
	{
		this.mNullable = isNullable;
	}

	public float density()
	{
		return mDensity;
	}

	public void setDensity(float density)
	{
		this.mDensity = density;
	}

	// All data items must be ProviderDataItems sharing one physical model
	public static long computeDistinctTupleCount( IDataItem[] dataItems )
	{
		// An empty array gives 0 without touching a provider.
		if ( 0 == dataItems.length )
			return 0;

		IPhysicalModel physModel = null;
		// The reference model is taken from the first item; if that item has no physical metadata,
		// the model check below is skipped for every item.
		if (null != dataItems[0].getPhysicalMetadata())
			physModel = dataItems[0].getPhysicalMetadata().getModel();
		
		for ( IDataItem di : dataItems )
		{
			// Models are compared by reference, so items must share the same IPhysicalModel
			// instance, not merely equal ones.
			if (null != physModel && (null == di.getPhysicalMetadata() || di.getPhysicalMetadata().getModel() != physModel))
				throw new UnsupportedOperationException("Inconsistent physical models");
			if (!(di instanceof ProviderDataItem))
				throw new UnsupportedOperationException("Not a ProviderDataItem");
		}

		// The first item's provider answers for the whole array.
		IDataProvider provider = ((ProviderDataItem)dataItems[0]).getDataProvider();
		return provider.fetchDistinctTupleCount( dataItems );
	}
}
