package com.soldavel.runtree;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;

/**
 * Tasks:
 * <ol>
 * <li>
 * Keep a list of all rows read thus far in a map.
 * <li>
 * Skip a row read before if its found in the list.
 * </ol>
 */
public class DistinctIterator extends XTabularIterator
{

	private ITabularIterator tabIt;
	protected int nRows;
	private DynamicHashMap hashMap;

	/**
	 * Constructor for the DistinctIterator object
	 * 
	 * @param context the data context
	 * @param rowType type of the rows
	 * @param iterator the input iterator
	 * @param useFastHash true to use the fast hash of the values
	 */
	public DistinctIterator(
			XDataContext context,
			IDataType rowType,
			ITabularIterator iterator,
			boolean useFastHash)
	{
		super(context, new Integer(-1));
		// All memory and disk use for seen rows belongs to this map and is given back in
		// release().
		this.hashMap = new DynamicHashMap(context, rowType, useFastHash);
		this.tabIt = iterator;
	}

	/**
	 * Returns the next row not seen before.
	 * 
	 * @return the next distinct row, or null at the end
	 */
	public Object nextImpl()
	{
		RowValue row;
		while ((row = (RowValue)tabIt.next()) != null)
		{
			// containsKey also adds the row when it is new, so a row is returned only the first
			// time it is seen.
			if (hashMap.containsKey(row))
				continue;

			// nRows counts only the distinct rows returned.
			nRows++;
			break;
		}
		return row;
	}

	/**
	 * Return true if the value is found in this rowset.
	 * 
	 * @param row
	 * @return boolean - Same as the HashSet interface, returns true if a value
	 *         already exists.
	 */
	public boolean valueExists(IValue row)
	{
		// Only looks; the row is not added, so the set of seen rows does not change.
		return hashMap.containsKey(row, false);
	}

	/**
	 * Gets the index attribute of the DistinctIterator object
	 * 
	 * @return The index value
	 */
	public long getIndex()
	{
		return tabIt.getIndex();
	}

	/**
	 * Maximum number of bytes of memory used.
	 * 
	 * @return long
	 */
	public long getMaxMemoryUsed()
	{
		return this.hashMap.getMaxMemoryUsed();
	}

	/**
	 * Maximum number of bytes of memory reserved.
	 * 
	 * @return long
	 */
	public long getMaxMemoryReserved()
	{
		return this.hashMap.getMaxMemoryReserved();
	}

	/**
	 * release
	 */
	public void release()
	{
		// Setting hashMap to null makes a second release() do nothing.
		if (hashMap != null)
		{
			hashMap.release();
			hashMap = null;
		}
	}
}
