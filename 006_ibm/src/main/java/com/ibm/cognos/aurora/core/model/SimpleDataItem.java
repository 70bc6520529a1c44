package com.ibm.cognos.aurora.core.model;

import com.ibm.cognos.aurora.api.model.IDataContainer;
import com.ibm.cognos.aurora.api.model.IDataItemStats;
import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.query.data.IValueIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds every added value in arrival order plus a sorted set of distinct values, and keeps the
 * stats current after each add so readers never see stale counts.
 */
public class SimpleDataItem extends AbstractDataItem
{

	private final DataItemStats				mStats				= new DataItemStats();
	private final List<IValue>				mAllValues			= new ArrayList<IValue>();
	private final Set<IValue>				mUniqueValues		= new TreeSet<IValue>();
	private int								mNullCount			= 0;

	public SimpleDataItem()
	{
	}

	public SimpleDataItem(IDataContainer container, String name)
	{
		super(container, name, DataTypes.getUnknownType());
	}

	public SimpleDataItem(IDataContainer container, String name, IDataType dataType)
	{
		super(container, name, dataType);
	}

	public IDataItemStats getStats()
	{
		return mStats;
	}

	public void addValue(IValue value)
	{
		if (null == value)
		{
			// A null argument is stored as a null string value, so it counts toward the null count
			// and the total like any other null.
			value = ValueFactory.createString(null);
		}
		if (value.isNull())
		{
			mNullCount++;
			mStats.setNullable(true);
		}
		else
		{
			if (getDataType().isUnknown())
			{
				setDataType(value.getType());
			}
			else if (!getDataType().equals(value.getType()))
			{
				// Mixed types are widened to one common type; existing values are rewritten only
				// when the base type changes, so the sorted set and min/max always compare like
				// with like.
				IDataType newDataType = DataTypes.widestCompatibleType(getDataType(), value.getType());
				if (newDataType.getBaseType() != getDataType().getBaseType())
				{
					// coerce existing values to collection of new dataType
					coerceValues(newDataType);
				}
				// The incoming value is converted too, otherwise the sorted set would hold one
				// value of the old type.
				if (newDataType.getBaseType() != value.getType().getBaseType())
				{
					// coerce value to new dataType
					IValue newValue = newDataType.newValue();
					newValue.assignFrom(value);
					value = newValue;
				}
				setDataType(newDataType);
			}
			if (null == mStats.minValue())
			{
				mStats.setMinValue(value);
			}
			else if (value.compareTo(mStats.minValue()) < 0)
			{
				mStats.setMinValue(value);
			}
			if (null == mStats.maxValue())
			{
				mStats.setMaxValue(value);
			}
			else if (value.compareTo(mStats.maxValue()) > 0)
			{
				mStats.setMaxValue(value);
			}
			// Duplicates collapse by compareTo in the TreeSet, so the distinct count follows the
			// type's ordering.
			mUniqueValues.add(value);
		}

		mAllValues.add(value);
		mStats.setCount(mAllValues.size() - mNullCount);
		mStats.setNullCount(mNullCount);
		mStats.setDistinctCount(mUniqueValues.size());
		// Density is the non-null share, e.g. 2 nulls out of 8 values gives 0.75.
		mStats.setDensity(1.0f - (float) mNullCount / (float) mStats.totalCount());
	}

	private void coerceValues(IDataType newType)
	{
		// This method is called when we have values of different types in our data item.
		//
		// If all we do is store Values of varying types in the allValues list, we might have data
		// that compares incorrectly, like if we compare an Integer with a String. It might be acceptable to store
		// those in the all values list, but we store them in the uniq values set, and we have to know how
		// to sort them. So, let's simply coerce all the data to a compatible type so that we are able
		// to sort and compare.
		mUniqueValues.clear();
		// Min and max are cleared so they are rebuilt from the coerced values rather than compared
		// against values of the old type.
		mStats.setMaxValue(null);
		mStats.setMinValue(null);
		List<IValue> newValues = new ArrayList<IValue>(mAllValues.size());
		for (IValue oldValue : mAllValues)
		{
			IValue newValue = newType.newValue();
			newValue.assignFrom(oldValue);
			newValues.add(newValue);
			if (oldValue.isNull())
			{
				continue;
			}
			mUniqueValues.add(newValue);
			if (null == mStats.minValue())
			{
				mStats.setMinValue(newValue);
			}
			else if (newValue.compareTo(mStats.minValue()) < 0)
			{
				mStats.setMinValue(newValue);
			}
			if (null == mStats.maxValue())
			{
				mStats.setMaxValue(newValue);
			}
			else if (newValue.compareTo(mStats.maxValue()) > 0)
			{
				mStats.setMaxValue(newValue);
			}
		}
		// The list is refilled in place so iterators later get the coerced values.
		mAllValues.clear();
		mAllValues.addAll(newValues);
	}

	@Override
	public IValueIterator fetchValues(final long limit)
	{
		return new IValueIterator()
		{
			private final long				mLimit		= limit;
			private long					mNextIndex	= 0;
			// Iterates the live list; adding values during iteration will make the next call throw
			// ConcurrentModificationException.
			private Iterator<IValue>		mIter		= mAllValues.iterator();

			public IValue next()
			{
				if (hasNext())
				{
					mNextIndex++;
					return mIter.next();
				}
				// Returns null instead of throwing when exhausted or past the limit.
				return null;
			}

			public boolean hasNext()
			{
				// A negative limit means no limit; a limit of zero yields nothing.
				if (mLimit >= 0 && mNextIndex >= mLimit)
				{
					return false;
				}
				return mIter.hasNext();
			}

			public void reset()
			{
				mIter = mAllValues.iterator();
				mNextIndex = 0;
			}

			public void close()
			{
			}
		};
	}

	@Override
	public IValueIterator fetchUniqueValues(final long limit)
	{
		return new IValueIterator()
		{
			private final long				mLimit		= limit;
			private long					mNextIndex	= 0;
			// Unique values come back in the set's sorted order, not insertion order.
			private Iterator<IValue>		mIter		= mUniqueValues.iterator();

			public IValue next()
			{
				if (hasNext())
				{
					mNextIndex++;
					return mIter.next();
				}
				return null;
			}

			public boolean hasNext()
			{
				if (mLimit >= 0 && mNextIndex >= mLimit)
				{
					return false;
				}
				return mIter.hasNext();
			}

			public void reset()
			{
				mIter = mUniqueValues.iterator();
				mNextIndex = 0;
			}

			public void close()
			{
			}
		};
	}
}
