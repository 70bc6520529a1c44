package com.ibm.cognos.aurora.qls.query.data;
import com.ibm.norbevia.aurora.qls.query.data.TupleAxisValue;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.ICalculation;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.model.IMemberSortSpec;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.data.IAxis;
import com.ibm.cognos.aurora.api.query.data.IAxisIterator;
import com.ibm.cognos.aurora.api.query.data.IAxisValue;
import com.ibm.cognos.aurora.api.query.data.IDataPoint;
import com.ibm.cognos.aurora.api.query.data.IDataPointIterator;
import com.ibm.cognos.aurora.api.query.data.IResultset;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionalResultSet;
import com.ibm.cognos.aurora.api.query.provider.dim.IMemberRecord;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.norbevia.xqe.util.ArrayCast;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class OLAPResultSet implements IResultset {
	private static final String NEWLINE = System.getProperty("line.separator");

	private static final ILogger LOGGER = LoggerManager.getLogger("ATHENA.core.qls.result");

	/* provider result set */
	private IDimensionalResultSet mDimResultSet; // may be set to null

	/* associative model */
	private final IAssociativeModel mReferencedModel;
	
	/**
	 * This may be null or empty, in which case provider members are used unchanged.
	 */
	private final Map<String, ICalculation> mCalculatedMembersMap; // map of members to calculations
	
	private final IQueryContext mQueryContext; // query execution context

	private final int mAxesCount; // cached, to avoid repeatedly fetching this value

	/*
	 * Tracking open axis iterators: when result is disposed, the open iterators need to be closed.
	 * Closing the iterator early allows underlying provider to release resources.
	 */
	private final List<IAxisIterator> mOpenAxisIterators = new ArrayList<IAxisIterator>();

	/**
	 * A member cache for each axis. The key is the member's unique name, and the value is the member
	 * object.
	 * 
	 */
	private Map<String, IMember>[] mAxisMemberCaches;

	/**
	 * A tuple cache for each axis. For example, mAxisTupleCaches[0] contains the first few (or all)
	 * sequential tuples for axis 0.
	 * 
	 */
	private List<IAxisValue>[] mAxisTupleCaches;

	/** The axis cardinalities, cached to avoid more complex provider-specific logic to compute them. */
	private long[] mAxisCardinalities;

	/**
	 * Whether the last tuple has been "seen", ie. added to the tuple cache for each axis. Note: not same
	 * as tuple cache contains the last sequential tuples for that axis.
	 */
	private boolean[] mLastAxisTupleSeen;

	/* provider's cell iterator, may be set to null */
	private IDataPointIterator mCellIterator;

	/* ordinals from the cell iterator */
	private final CellCache mCellCache = new CellCache();

	/**
	 * Once this is set it stays true, and fillCellCache() stops reading from the provider.
	 */
	private boolean mLastCellSeen = false;

	/** The amount by which each axis position is multiplied when computing a cell ordinal.
	 * For axis i it is the product of the cardinalities of axes 0 to i - 1.
	 * 
	 * For 3 axes, the ordinal computation becomes:
	 *     ordinal = (axis0) + (axis1 * cardinality0) + (axis2 * cardinality0 * cardinality1)
	 */
	protected long[] mPageSizes; // per page, not Athena paging !

	/**
	 * A value of -1 means no limit. Otherwise it is the largest cell ordinal accepted from the
	 * provider.
	 */
	private long mCellOrdinalLimit = -1; // no cell limit by default.

	/**
	 * Constructs an OLAP result set.
	 * 
	 * @param resultset
	 *            The provider result set, must not be null.
	 * @param calculationsMap
	 *            The map of member unique names to calculations.
	 * @param model
	 *            The associative model.
	 * @param context
	 *            The query context.
	 * @param numQueryAxes
	 *            The number of axes in the result set that the query asks for.
	 */
	public OLAPResultSet(IDimensionalResultSet resultset, Map<String, ICalculation> calculationsMap,
			IAssociativeModel model, IQueryContext context, int numQueryAxes) {
		mDimResultSet = resultset;
		mCalculatedMembersMap = calculationsMap;
		mReferencedModel = model;
		mQueryContext = context;
		mAxesCount = numQueryAxes;

		// initializeCaches() fills the cardinalities that computePageSizes() reads, so the order
		// of these three calls matters.
		initializeCaches();
		computePageSizes();
		// This has to come after computePageSizes(), because it computes an ordinal from the
		// limited coordinates.
		computeCellOrdinalLimit();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format(
					"Initialized OLAP Result Set with axis cardinalities %s and pages sizes %s [RESULTSET_ID=%h]",
					Arrays.toString(mAxisCardinalities), Arrays.toString(mPageSizes),
					System.identityHashCode(this)), "OLAPResultSet::OLAPResultSet()");
		}

	}

	@Override
	public IAxis[] getAxes() {
		throw new QLSRuntimeException(CoreMessageKeys.GEN_MethodNotImplemented,
				"OLAPResultSet::getAxes()");
	}

	@Override
	public Iterable<IDataPoint> getDataPoints() {
		return new DataPointIterator();
	}

	@Override
	public int getAxisCount() {
		return this.mAxesCount;
	}

	@Override
	public IAxisIterator getAxisIterator(int axisOrdinal) {
		return new OLAPAxisIterator(axisOrdinal);
	}

	@Override
	public long getAxisCardinality(int axisOrdinal) {
		return mAxisCardinalities[axisOrdinal];
	}

	/**
	 * Fills the data point cache with values at the given ordinal, or beyond.
	 * 
	 * This method is blocking, uses provider's connection.
	 * 
	 * @param minOrdinal
	 *            The ordinal for which a data point value is needed.
	 * 
	 */
	private boolean fillCellCache(long minOrdinal) {
		/* before forwarding, check if we are beyond the last axis ordinal */
		if (mCellOrdinalLimit >= 0 && minOrdinal > mCellOrdinalLimit)
			return false;

		// check if ordinal falls within the cache bounds
		if (mCellCache.isOrdinalInRange(minOrdinal))
			return true;
		// The cache holds ordinals up to the last one read. Once the provider iterator is
		// exhausted, any ordinal not in range can never be filled.
		if (mLastCellSeen)
			return false; // requested ordinal has already passed, return false

		// The provider's cell iterator is opened lazily on first need, and it may be null again
		// after releaseUnusedResources().
		if (null == mCellIterator)
			mCellIterator = mDimResultSet.getCellIterator();

		// forward the iterator to the requested ordinal, or the end
		while (minOrdinal > mCellCache.getLastOrdinal()) {
			if (!mCellIterator.hasNext()) { // end of iterator, so release resources
				mLastCellSeen = true;
				releaseUnusedResources();
				return false;
			}
			IDataPoint cell = mCellIterator.next();
			// The cell that crosses the ordinal limit is not cached. Reaching it ends iteration as
			// if the provider had run out.
			if (mCellOrdinalLimit >= 0 && cell.getOrdinal() > mCellOrdinalLimit) {
				mLastCellSeen = true;
				releaseUnusedResources();
				return false;
			}
			mCellCache.putValue(cell.getOrdinal(), cell.getValue());
		}

		/*
		 * Once at the last ordinal of the axis, need to call hasNext() one more time to tell the driver
		 * it is at the last ordinal of the axis - this ensures iterator gets closed and resources released.
		 */
		if (!mLastCellSeen && !mCellIterator.hasNext()) {
			mLastCellSeen = true;
			releaseUnusedResources();
		}

		return true;

	}

	@Override
	public IValue getValue(long[] axisPositions) {
		long ordinal = computeOrdinalFromCoordinates(axisPositions);

		// if we can't fill the cache get out now
		if (fillCellCache(ordinal))
			return this.mCellCache.getValue(ordinal);
		// Null means the ordinal lies past the limit or past the provider's last cell.
		return null;
	}


	@Override
	public String dumpToString() {
		return toString();
	}

	@Override
	public void dispose() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Disposing OLAP Result Set [RESULTSET_ID=%h]", System
					.identityHashCode(this)), "OLAPResultSet::dispose()");
		}

		// close provider's cell iterator
		if (null != mCellIterator) {
			try {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Closing provider cell iterator [RESULTSET_ID=%h]", System
							.identityHashCode(this)), "OLAPResultSet::dispose()");
				}
				mCellIterator.close();

			} catch (Exception ex) {
				// catch exceptions here, we don't want to prevent the rest of the resources from being
				// released
				LOGGER.error(ex.getMessage(), "OLAPResultSet::dispose()", ex);

			} finally {
				mCellIterator = null;
			}
		}

		// close the open axis iterators, to release provider's axis iterators
		for (IAxisIterator axisIter : mOpenAxisIterators.toArray(new IAxisIterator[0])) {
			try {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Closing provider axis iterator [RESULTSET_ID=%h]",
							System.identityHashCode(this)), "OLAPResultSet::dispose()");
				}
				axisIter.dispose();

			} catch (Exception ex) {
				// catch exceptions here, we don't want to prevent the rest of the resources from being
				// released
				LOGGER.error(ex.getMessage(), "OLAPResultSet::dispose()", ex);
			}
		}
		mOpenAxisIterators.clear();

		// close result set from the provider
		if (null != mDimResultSet) {
			try {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Closing provider result set [RESULTSET_ID=%h]", System
							.identityHashCode(this)), "OLAPResultSet::dispose()");
				}
				mDimResultSet.close();

			} catch (Exception ex) {
				// catch exceptions here, we don't want to prevent the rest of the resources from being
				// released
				LOGGER.error(ex.getMessage(), "OLAPResultSet::dispose()", ex);

			} finally {
				mDimResultSet = null;
			}
		}

		// terminate query context
		mQueryContext.terminate();
	}

	/**
	 * Initialize the pageSizes array.
	 */
	private void computePageSizes() {
		mPageSizes = new long[mAxesCount];
		// Worked example for axis cardinalities {4, 3, 5}: mPageSizes becomes {0, 4, 12}. Entry 0
		// stays 0 because axis 0 is added without a multiplier.
		for (int i = mAxesCount - 1; i > 0; i--) {
			long otherSetsSize = 1;
			for (int j = i - 1; j >= 0; j--) {
				// This reads mAxisCardinalities, so initializeCaches() has to run before this
				// method. Otherwise every page size would be computed from zeros.
				otherSetsSize *= this.getAxisCardinality(j);
			}
			mPageSizes[i] = otherSetsSize;
		}
	}

	/**
	 * Initialize mCellOrdinalLimit. If the query context imposes axis tuple limits, restrict cells to
	 * those associated with tuples within these limits (each limit capped at the axis cardinality).
	 */
	private void computeCellOrdinalLimit() {
		// Find max ordinal for a cell that is inside of our scroll region.
		final int[] axisLimits = mQueryContext.getAxisTupleLimits();
		if (axisLimits != null) {
			final long[] lastOffsets = new long[axisLimits.length];

			for (int i = 0; i < axisLimits.length; i++) {
				long cardinality = getAxisCardinality(i);
				if (axisLimits[i] > cardinality) {
					// This writes into the array returned by the query context. validateOffset()
					// and the axis iterators read the same limits again later.
					axisLimits[i] = (int) cardinality;
				}
				// A limit of 0 gives an offset of -1, and validateOffset() then rejects it with
				// EXE_OffsetOutOfBounds.
				lastOffsets[i] = axisLimits[i] - 1;
			}

			// With cardinalities {4, 3} and limits {2, 2}, the offsets are {1, 1} and the limit
			// becomes 1 + 1 * 4 = 5. Cells past the last limited tuple on the highest axis are
			// then dropped, but cells outside the limit on lower axes with a smaller ordinal are
			// not.
			mCellOrdinalLimit = computeOrdinalFromCoordinates(lastOffsets);
		}
	}
	
	/**
	 * Initialize structures used for caching.
	 */
	private void initializeCaches() {
		mAxisMemberCaches = ArrayCast.uncheckedCast(new HashMap[mAxesCount]);
		mAxisTupleCaches = ArrayCast.uncheckedCast(new List[mAxesCount]);
		mAxisCardinalities = new long[mAxesCount];
		mLastAxisTupleSeen = new boolean[mAxesCount];

		// Find the upper limit of every tuple
		final int[] axisLimits = mQueryContext.getAxisTupleLimits();
		for (int i = 0; i < mAxesCount; i++) {
			mAxisCardinalities[i] = mDimResultSet.getAxisCardinality(i);
			mAxisMemberCaches[i] = new HashMap<String, IMember>();
			if (null != axisLimits) {
				mAxisTupleCaches[i] = new ArrayList<IAxisValue>(axisLimits[i]);
			} else {
				mAxisTupleCaches[i] = new ArrayList<IAxisValue>();
			}
		}
	}

	/**
	 * Call this method when locally cached data indicates that some additional provider resources
	 * (cursors, iterators, etc) can be release.
	 */
	private void releaseUnusedResources() {
		// if we have the last cell, then release cell iterator
		if (null != mCellIterator && mLastCellSeen) {
			try {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(
							String.format(
									"All cells are cached, so closing provider cell iterator [RESULTSET_ID=%h]",
									System.identityHashCode(this)),
							"OLAPResultSet::releaseUnusedResources()");
				}
				mCellIterator.close();

			} catch (Exception ex) {
				// catch exceptions here, we don't want to prevent the rest of the resources from being
				// released
				LOGGER.error(ex.getMessage(), "OLAPResultSet::releaseUnusedResources()", ex);

			} finally {
				mCellIterator = null;
			}
		}

		// if we have all tuples for all axes and we are at the last cell, then close result set
		boolean canReleaseDimResultSet = this.mLastCellSeen;
		// The provider result set is closed only when both the last cell and the last tuple of
		// every axis have been read. Iterators created afterwards cannot reopen it.
		for (int i = 0; canReleaseDimResultSet && i < this.mLastAxisTupleSeen.length; i++)
			if (!mLastAxisTupleSeen[i])
				canReleaseDimResultSet = false;
		if (null != mDimResultSet && canReleaseDimResultSet)
			try {
				if (LOGGER.isDebugEnabled()) {
					LOGGER
							.debug(
									String.format(
											"All cells and tuples are cached, so closing provider result set [RESULTSET_ID=%h]",
											System.identityHashCode(this)),
									"OLAPResultSet::releaseUnusedResources()");
				}
				mDimResultSet.close();

			} catch (Exception ex) {
				// catch exceptions here, we don't want to prevent the rest of the resources from being
				// released
				LOGGER.error(ex.getMessage(), "OLAPResultSet::releaseUnusedResources()", ex);

			} finally {
				mDimResultSet = null;
			}

	}

	/**
	 * Computes the ordinal of the cell with given coordinates.
	 * 
	 */
	protected long computeOrdinalFromCoordinates(long[] coords) {
		// A null array or one with the wrong length is rejected before any offset is validated.
		if (coords == null || coords.length != this.mAxesCount)
			throw new QLSRuntimeException(QLSMessageKeys.EXE_OffsetIncorrect);

		long ordinal = 0;
		// Axis 0 is handled after the loop because its page size is implicitly 1. For coordinates
		// {2, 1, 3} and cardinalities {4, 3, 5}, the ordinal is 2 + 1 * 4 + 3 * 12 = 42.
		for (int i = mAxesCount - 1; i > 0; i--)
		{
			validateOffset(coords, i);
			ordinal += (mPageSizes[i] * coords[i]);
		}
		validateOffset(coords, 0);
		ordinal += coords[0];

		return ordinal;
	}

	/**
	 * Validates that the offset for the given axis is within bounds. The inclusive lower bound is always
	 * 0, the exclusive upper bound is based on the result set's metadata.
	 */
	protected void validateOffset(long[] coords, int axisOrdinal) {
		long limit;
		final int[] axisLimits = mQueryContext.getAxisTupleLimits();
		if (axisLimits != null) {
			// When tuple limits are set, the upper bound is the smaller of the cardinality and the
			// limit.
			limit = Math.min(getAxisCardinality(axisOrdinal), axisLimits[axisOrdinal]);
		} else {
			limit = getAxisCardinality(axisOrdinal);
		}

		if ((coords[axisOrdinal] < 0 || coords[axisOrdinal] >= limit))
			throw new QLSRuntimeException(QLSMessageKeys.EXE_OffsetOutOfBounds, String
					.valueOf(coords[axisOrdinal]), String.valueOf(axisOrdinal));
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		// dump axis members
		int numAxes = this.getAxisCount();
		for (int i = 0; i < numAxes; i++) {
			sb.append(NEWLINE).append("Axis ").append(i).append(NEWLINE);

			// These iterators fill the shared tuple caches. The finally block removes them from
			// mOpenAxisIterators even if appending fails.
			IAxisIterator iterator = this.getAxisIterator(i);
			try {
				while (iterator.hasNext()) {
					IAxisValue value = iterator.next();
					sb.append(value).append(NEWLINE);
				}

			} finally {
				iterator.dispose();
			}
		}

		// dump cell data
		sb.append(NEWLINE).append("Data points:").append(NEWLINE);

		Iterable<IDataPoint> dataPoints = this.getDataPoints();
		for (IDataPoint dataPoint : dataPoints) {
			sb.append(dataPoint.getOrdinal()).append(": ").append(dataPoint.getValue().getFormattedValue())
					.append(NEWLINE);
		}

		return sb.toString();
	}
	
	public IQueryContext getQueryContext() {
		return mQueryContext;
	}

	/**
	 * Axis iterator that reads from a sequential tuple cache, and when it runs out of tuples there, it
	 * starts reading from the provider's axis iterator.
	 * 
	 */
	private class OLAPAxisIterator implements IAxisIterator {
		private final int mAxisOrdinal; // index of this axis

		private com.ibm.cognos.aurora.api.query.provider.dim.IAxisIterator mDimIterator; // provider

		private int mTupleLimit = -1; // don't return more than this many tuples

		private int mTuplesRead = 0; // number of tuples read so far

		private int mDimTuplesRead = 0; // number of tuples read from mDimIterator

		/**
		 * Creates a new, uninitialized axis iterator for the given axis.
		 * 
		 */
		public OLAPAxisIterator(int axisOrdinal) {
			this.mAxisOrdinal = axisOrdinal;

			int[] limits = mQueryContext.getAxisTupleLimits();
			if (limits != null)
				mTupleLimit = limits[axisOrdinal];

			mOpenAxisIterators.add(this);
		}

		@Override
		public boolean hasNext() {
			// check these conditions early, and return immediately to save processing time
			if (mTupleLimit > 0 && mTuplesRead >= mTupleLimit)
				return false;

			List<IAxisValue> tupleCache = mAxisTupleCaches[mAxisOrdinal];

			// check if cache contains the next item
			if (mTuplesRead < tupleCache.size())
				return true;

			// cache doesn't have the next item, and we've reached the end, so return
			if (mLastAxisTupleSeen[mAxisOrdinal])
				return false;

			// lazy-initialize iterator
			if (null == mDimIterator) {
				mDimIterator = mDimResultSet.getAxisIterator(mAxisOrdinal);
				mDimTuplesRead = 0;
			}

			// skip provider tuples that are already in the shared cache
			while (mDimTuplesRead < tupleCache.size() && mDimIterator.hasNext()) {
				mDimIterator.next();
				mDimTuplesRead++;
			}

			// ask the provider whether there is a next value
			boolean hasNext = mDimIterator.hasNext();

			// check to see if we just reached the end, and close iterator if so
			if (!hasNext) {
				mLastAxisTupleSeen[mAxisOrdinal] = true;

				try {
					if (LOGGER.isDebugEnabled()) {
						LOGGER
								.debug(
										String.format(
												"All tuples are cached for axis ("
														+ mAxisOrdinal
														+ "), so closing provider axis iterator [RESULTSET_ID=%h]",
												System.identityHashCode(OLAPResultSet.this)),
												"OLAPResultSet.OLAPAxisIterator::hasNext()");
					}
					mDimIterator.close();

				} catch (Exception ex) {
					// catch exceptions here, we don't want to prevent the rest of the resources from being
					// released
					LOGGER.error(ex.getMessage(), "OLAPResultSet.OLAPAxisIterator::hasNext()", ex);
				}

				mDimIterator = null;
				// Seeing the end of this axis may be the last condition needed to close the
				// provider result set.
				OLAPResultSet.this.releaseUnusedResources();
			}

			return hasNext;
		}

		@Override
		public IAxisValue next() {
			// check conditions and throw exception if necessary
			if (!hasNext())
				throw new NoSuchElementException();

			List<IAxisValue> tupleCache = mAxisTupleCaches[mAxisOrdinal];

			/* get the next tuple from the cache, or the provider's iterator */
			IAxisValue tuple = null;
			if (mTuplesRead < tupleCache.size()) {
				tuple = tupleCache.get(mTuplesRead);

			} else {
				/* fetch tuple from the provider, and add it to the cache */
				tuple = fetchNextTuple();
				// The provider iterator is shared only through the cache. A tuple is appended
				// exactly when this iterator is at the cache's end, which keeps the cache
				// sequential.
				tupleCache.add(tuple);
			}
			mTuplesRead++;

			return tuple;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void dispose() {
			// The iterator is removed from tracking first, so that OLAPResultSet.dispose() does
			// not close it twice.
			mOpenAxisIterators.remove(this);

			if (null != mDimIterator) {
				try {
					if (LOGGER.isDebugEnabled()) {
						LOGGER
								.debug(
										String.format(
												"Closing provider axis iterator for axis ("
														+ mAxisOrdinal
														+ ") [RESULTSET_ID=%h]",
												System.identityHashCode(OLAPResultSet.this)),
												"OLAPResultSet.OLAPAxisIterator::dispose()");
					}
					mDimIterator.close();

				} catch (Exception ex) {
					// catch exceptions here, we don't want to prevent the rest of the resources from being
					// released
					LOGGER.error(ex.getMessage(), "OLAPResultSet.OLAPAxisIterator::dispose()", ex);
				}
				mDimIterator = null;
			}
		}

		/** Fetches the next individual tuple from the provider axis.
		 * Assumes the tuple exists, and is called from next().
		 * 
		 * This method is blocking, uses provider's connection. Calling hasNext() first ensures the next tuple
		 * exists. hasNext() should always be called.
		 */
		private IAxisValue fetchNextTuple() {
			// This relies on hasNext() having just opened mDimIterator and confirmed that another
			// tuple exists.
			IMemberRecord[] records = this.mDimIterator.next();
			mDimTuplesRead++;

			/* read the relevant IMemberRecord values and stuff them in a IAxisValue */
			TupleAxisValue tupleValue = new TupleAxisValue(records.length);

			for (int i = 0; i < records.length; i++) {
				IMember aMember = this.getMemberFromMemberRecord(records[i]);
				
				// check for a calculation and if one exists, use that instead
				if (mCalculatedMembersMap != null && !mCalculatedMembersMap.isEmpty()) {
					// The member found for this unique name is replaced by the value from the
					// calculations map, cast to IMember. A value that is not an IMember throws
					// ClassCastException here.
					IMember calc = (IMember) mCalculatedMembersMap.get(records[i].getUniqueName());
					if (calc != null) {
						aMember = calc;
					}
				}
				
				tupleValue.setMember(aMember, i);
			}

			return tupleValue;
		}

		/* Using the provided IMemberRecord, find or create an IMember */
		private IMember getMemberFromMemberRecord(IMemberRecord memberRecord) {
			// If the cache contains this uniqueName, return the found one

			Map<String, IMember> memberCache = mAxisMemberCaches[mAxisOrdinal];
			String uniqueName = memberRecord.getUniqueName();
			// Members are cached per axis by unique name, so a repeated unique name on one axis
			// returns the same ResultMember instance.
			IMember member = memberCache.get(uniqueName);
			if (member != null) {
				return member;
			}

			// otherwise, construct and return a new member, and add it to the cache
			member = new ResultMember(memberRecord);
			memberCache.put(uniqueName, member);
			return member;
		}
	}

	private class DataPointIterator implements Iterable<IDataPoint>, Iterator<IDataPoint> {
		/*
		 * A cursor over the data point cache. The cache always contains a range of ordinals.
		 * 
		 * The cursor tracks and returns next items in the range, using hasNext() and next() methods. If
		 * there are no more items in the range, additional values need to be fetched and added to the
		 * cache.
		 */
		private final CellCache.Cursor mCursor = mCellCache.newCursor();

		private long mCurrentOrdinal = -1;

		public DataPointIterator() {
		}

		@Override
		public Iterator<IDataPoint> iterator() {
			return this;
		}

		@Override
		public boolean hasNext() {
			/*
			 * even if the last item has already been read from the cursor, we may still need to fetch more
			 * cells.
			 */
			if (mCursor.hasMore())
				return true;

			// mCurrentOrdinal starts at -1, so the first call asks for ordinal 0 or the next cell
			// present after it.
			return fillCellCache(mCurrentOrdinal + 1);
		}

		@Override
		public IDataPoint next() {
			if (!hasNext())
				throw new NoSuchElementException();

			// create a new data point object and fill it using the cursor
			mCursor.next();

			DataPoint dataPoint = new DataPoint();
			dataPoint.setOrdinal(mCursor.getOrdinal());
			dataPoint.setValue(mCursor.getValue());
			
			mCurrentOrdinal = mCursor.getOrdinal();
			return dataPoint;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	private class ResultMember implements IMember {

		private IMemberRecord record;

		private ResultMember() {

		}

		public ResultMember(IMemberRecord memberRecord) {
			record = memberRecord;
		}

		public IAssociativeModel getReferencedModel() {
			return mReferencedModel;
		}

		public String getUniqueName() {
			return record.getUniqueName();
		}

		public String getCaption() {
			return record.getCaption();
		}

		public IMember getParentMember() {
			String pun = record.getParentUniqueName();
			if (pun == null)
				return null;
			// Any member that has a parent reports the shared DUMMY_MEMBER. The parent's identity
			// is not resolved.
			return DUMMY_MEMBER;
		}

		public List<IMember> getChildMembers() {
			throw new UnsupportedOperationException();
		}

		public IHierarchy getHierarchy() {
			return mReferencedModel.getHierarchy(mQueryContext.getSession(), record
					.getHierarchyUniqueName());
		}

		public IAttribute getAttribute() {
			IHierarchy hierarchy = getHierarchy();
			List<IAttribute> levels = hierarchy.getLevels();
			// Value hierarchies always map to their first level, whatever the record's level
			// number.
			if (hierarchy.isValues())
				return (levels.get(0));
			return levels.get(getMemberDepth());
		}

		public int getMemberDepth() {
			return record.getLevelNumber();
		}

		public long getChildrenCardinality() {
			return record.getChildrenCardinality();
		}

		public Comparator<IMember> createComparator(IMemberSortSpec memberSortSpec) {
			throw new UnsupportedOperationException();
		}

		public String toString() {
			return getUniqueName();
		}

	}

	/**
	 * This member has no record. Calling anything other than getReferencedModel() on it throws
	 * NullPointerException.
	 */
	private final IMember DUMMY_MEMBER = new ResultMember();
}
