package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds edge information shared by edge iterators. The information is as
 * follows
 * <ol>
 * <li> # of detail rows
 * <li> mapping between detailRowNumber, tabularRowNumber
 * <li> rowset context information
 * </ol>
 * 
 * The rowset context information is kept per rowset in a map keyed by the
 * starting detail row number.
 * 
 * Access to the information is guarded by a read/write lock.
 */
public class RSAPIEdgeInformation
{
	// used when the number of detail rows is not known
	protected static final int NUM_DETAIL_ROWS_UNKNOWN = -1;
	// used when the tabular row number is not known
	protected static final int TABULAR_ROW_NUMBER_UNKNOWN = -1;

	// Lock used to coordinate parallel access to the containers for the rowset
	// contextual information
	private ReadWriteLock mLock = new ReentrantReadWriteLock();

	// number of detail rows for the associated edge
	private int mNumDetailRows = NUM_DETAIL_ROWS_UNKNOWN;

	// parallel array: rowsetId to rowset context information,
	// keyed by starting detail row number
	private TreeMap<Integer, RSAPIContextInformation>[] mRowsetContextInformation;

	// mapping of detail row number to tabular row number
	private Map<Integer, Integer> mDetailRowNumberToTabularRowNumber = new HashMap<Integer, Integer>();

	private boolean mAllRowsRead = false;

	@SuppressWarnings("unchecked")
	public RSAPIEdgeInformation(int numRowsets)
	{
		// the number of rowsets for the given edge
		mRowsetContextInformation = new TreeMap[numRowsets];
		for (int i = 0; i < numRowsets; i++)
		{
			mRowsetContextInformation[i] = new TreeMap<Integer, RSAPIContextInformation>();
		}

	}

	/**
	 * Returns the # of detail rows for this edge. If the value is not known,
	 * then the value NUM_DETAIL_ROWS_UNKNOWN is returned
	 * 
	 * @return the # of detail rows
	 */
	protected int getNumDetailRows()
	{
		// If the lock wait is interrupted, RequestCanceledException is thrown instead of returning
		// this default.
		int numDetailRows = RSAPIEdgeInformation.NUM_DETAIL_ROWS_UNKNOWN;
		try
		{
			mLock.readLock().lockInterruptibly();

			try
			{
				numDetailRows = mNumDetailRows;
			}
			finally
			{
				mLock.readLock().unlock();
			}
		}
		catch (InterruptedException ie)
		{

			throw new RequestCanceledException();
		}
		return numDetailRows;
	}

	/**
	 * Sets the # of detail rows for this edge. The value is only ever raised,
	 * and once all rows have been read it is no longer changed.
	 */
	protected void setNumDetailRows(int numDetailRows, boolean allRowsRead)
	{
		try
		{
			// Interruptible locking lets a cancelled request leave the wait; the interrupt becomes
			// RequestCanceledException.
			mLock.writeLock().lockInterruptibly();

			try
			{
				// After allRowsRead has been passed once, later counts are ignored even if larger.
				if (!mAllRowsRead)
				{
					// Ensure that we are adjusting upwards ONLY
					if (mNumDetailRows < numDetailRows)
					{
						mNumDetailRows = numDetailRows;
					}
					if (allRowsRead)
					{
						mAllRowsRead = true;
					}
				}
				// else all rows are already read
			}
			finally
			{
				mLock.writeLock().unlock();
			}
		}
		catch (InterruptedException ie)
		{
			throw new RequestCanceledException();
		}
	}

	/**
	 * Returns the context information for the given rowset whose start detail
	 * row is before or equal to the requested detail row number. The
	 * information is copied into the given contextInfo object.
	 * 
	 * @param rowsetId
	 * @param detailRowNumber
	 *            a detail row number exclusive to the given rowset
	 * @param contextInfo
	 *            receives a copy of the rowset's context information
	 * @return the contextual information found for the given context, or null if
	 *         none found.
	 */
	public RSAPIContextInformation getContextInformation(int rowsetId,
			int detailRowNumber, RSAPIContextInformation contextInfo)
	{
		RSAPIContextInformation context = null;
		try
		{
			mLock.readLock().lockInterruptibly();

			try
			{
				// The lookup falls back to the nearest earlier start row, so a context covers
				// every row up to the next recorded start.
				context = getContextInfo(rowsetId, detailRowNumber);
				if (context != null)
				{
					// load the information from the context information
					// into the contextInfo object
					contextInfo.copyFrom(context);
					// The caller gets its own object back with copied values, never the shared
					// stored entry, so it can be read outside the lock.
					context = contextInfo;
				}
			}
			finally
			{
				mLock.readLock().unlock();
			}
		}
		catch (InterruptedException ie)
		{
			throw new RequestCanceledException();
		}
		return context;
	}

	/**
	 * Sets the contextual information for the given rowset at the starting
	 * detail row number of the given context information.
	 * 
	 * @param rowsetId
	 *            the identifier of the rowset the context is being set for
	 * @param contextInfo
	 */
	public void setContextInformation(int rowsetId,
			RSAPIContextInformation contextInfo)
	{
		try
		{
			mLock.writeLock().lockInterruptibly();

			try
			{
				// See if the given location already has context information.
				RSAPIContextInformation context = getContextInfo(rowsetId,
						contextInfo.getStartingDetailRowNumber());

				// If context information is found that starts at or after the
				// new one, overwrite the existing value with the new value.
				if (context != null
						&& contextInfo.getStartingDetailRowNumber() <= context
								.getStartingDetailRowNumber())
				{
					// Only an entry starting at the same row can satisfy this, because the lookup
					// never returns a later start; that entry is updated in place.
					context.copyFrom(contextInfo);
				}
				else
				{// otherwise add a new entry.
					// An earlier entry that merely covers this row is kept, and a new entry is
					// added at the new start row.
					addContextInformation(rowsetId, contextInfo);
				}
			}
			finally
			{
				mLock.writeLock().unlock();
			}
		}
		catch (InterruptedException ie)
		{

			throw new RequestCanceledException();
		}

	}

	/**
	 * Returns the context information for the given rowset whose start
	 * detail row num is before or equal to the requested detail row number.
	 * 
	 * @param rowsetId
	 * @param detailRowNumber
	 *            the detail row number to look up
	 * @return the contextual information found for the given context, or null if
	 *         none found.
	 */
	private RSAPIContextInformation getContextInfo(int rowsetId,
			int detailRowNumber)
	{
		// See if we have context information at the given detailRow number for
		// the given rowset
		RSAPIContextInformation contextInfo = mRowsetContextInformation[rowsetId]
				.get(detailRowNumber);
		if (contextInfo == null)
		{
			// Since we did not find a value, lets
			// see if we have an entry prior to the given detail row number for
			// the given rowset
			SortedMap<Integer, RSAPIContextInformation> previousRowsetContextInfo = mRowsetContextInformation[rowsetId]
					.headMap(detailRowNumber);
			if (!previousRowsetContextInfo.isEmpty())
			{
				Integer previousRowNumber = previousRowsetContextInfo
						.lastKey();

				contextInfo = previousRowsetContextInfo.get(previousRowNumber);
			}
		}
		return contextInfo;
	}

	/**
	 * Adds the contextual information for the given rowset at its starting
	 * detail row number.
	 * 
	 * @param rowsetId
	 * @param contextInfo
	 *            object that holds the contextual information for the given
	 *            rowset, and detail row.
	 */
	private void addContextInformation(int rowsetId,
			RSAPIContextInformation contextInfo)
	{
		mRowsetContextInformation[rowsetId].put(contextInfo
				.getStartingDetailRowNumberAsInteger(), contextInfo);
	}

	/**
	 * Returns the "tabular row number" which corresponds to the given
	 * detailRowNumber. If the tabularRowNumber is not known then the value
	 * TABULAR_ROW_NUMBER_UNKNOWN is returned.
	 * 
	 * @param detailRowNumber
	 *            The detail row number within the query that is going to be
	 *            "mapped" to a tabular row number.
	 * @return a tabular row number which corresponds to the given
	 *         detailRowNumber
	 */
	protected int getTabularRowNumber(int detailRowNumber)
	{
		Integer detailRow = XQEIntegerPool.getInteger(detailRowNumber);

		int tabularRowNumber = TABULAR_ROW_NUMBER_UNKNOWN;

		try
		{
			mLock.readLock().lockInterruptibly();

			try
			{

				Integer tabularRow = mDetailRowNumberToTabularRowNumber
						.get(detailRow);

				if (tabularRow != null)
				{
					tabularRowNumber = tabularRow.intValue();
				}
			}
			finally
			{
				mLock.readLock().unlock();
			}
		}
		catch (InterruptedException ie)
		{

			throw new RequestCanceledException();
		}

		return tabularRowNumber;
	}

	/**
	 * Sets the tabular row numbers from the given detail row to tabular row
	 * map. Only mappings for detail rows that are not already known are added.
	 * 
	 * @param detailRowToTabularRowMap
	 *            mapping of detail row to tabular row.
	 * 
	 */
	protected void setTabularRowNumbers(
			Map<Integer, Integer> detailRowToTabularRowMap)
	{
		try
		{
			mLock.writeLock().lockInterruptibly();

			try
			{
				for (Map.Entry<Integer, Integer> entry : detailRowToTabularRowMap
						.entrySet())
				{
					Integer detailRow = entry.getKey();
					// check if the mapping is available
					// we assume that the mapping does not change for detail
					// row numbers we already know about.
					if (mDetailRowNumberToTabularRowNumber.get(detailRow) == null)
					{
						Integer tabularRow = entry.getValue();
						mDetailRowNumberToTabularRowNumber.put(detailRow,
								tabularRow);
					}
				}

			}
			finally
			{
				mLock.writeLock().unlock();
			}
		}
		catch (InterruptedException ie)
		{
			throw new RequestCanceledException();
		}
	}

	/**
	 * @return if all rows for the edge have been pulled from the query
	 */
	protected boolean allRowsRead()
	{
		boolean result = false;
		try
		{
			mLock.readLock().lockInterruptibly();

			try
			{
				result = mAllRowsRead;
			}
			finally
			{
				mLock.readLock().unlock();
			}

		}
		catch (InterruptedException ie)
		{

			throw new RequestCanceledException();
		}
		return result;
	}

}
