/*
 * Wraps a TM1 cellset as a dimensional result set. The constructor works out how many of the
 * cellset axes are result axes and which axis, if any, is the slicer. The getters hand out
 * dimension records, lazily counted cardinalities, axis iterators and cell iterators. Per-result
 * caches of member records and value formats are filled and read through package-private methods,
 * and TM1CellIterator uses the format cache. The getters that touch TM1 data check that the result
 * set is still open, and close disposes the TM1 objects, clears the caches and can return the
 * connection to its pool.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.data;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.format.IValueFormat;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.data.IDataPointIterator;
import com.ibm.cognos.aurora.api.query.provider.dim.IAxisIterator;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionalDataProvider;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionalResultSet;
import com.ibm.cognos.aurora.api.query.provider.dim.IMemberRecord;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.norbevia.aurora.core.util.UniqueNameGenerator;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.olap.metadata.MemberRecord;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.TM1Connection;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.TM1DataProvider;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1ProviderException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.MemberDepthHelper;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.MetadataRecordBuilder;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Cube;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Dimension;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataLoader;
import com.ibm.norbevia.tm1.Axis;
import com.ibm.norbevia.tm1.Cellset;
import com.ibm.norbevia.tm1.Rowset;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.HashMap;
import java.util.Map;

public class TM1CubeResultSet implements IDimensionalResultSet {

	private final TM1DataProvider mProvider;
	private final TM1Cube mCube;
	private final TM1Connection mConn;
	private final IQueryContext mQueryContext;
	private final Cellset mCellset;
	/**
	 * When true, close returns mConn to its pool.
	 */
	private final boolean mReturnConnectionOnClose;
	private final Axis[] mAxes;
	/**
	 * The number of axes reported to callers, which excludes trailing axes with no dimensions and
	 * a detected slicer.
	 */
	private int mNumAxes;
	private int mSlicerAxisOrdinal;
	/**
	 * Holds one entry per reported axis; each entry is -1 until getAxisCardinality first counts
	 * that axis.
	 */
	private long[] mAxisCardinalities;
	private final Map<String, MemberRecord> mMemberCache;
	private final FieldIndex mSharedMemberFieldIndex;
	private final Map<String, IValueFormat> formatCache;
	private final MemberDepthHelper mDepthHelper;


	private final static ILogger logger = LoggerManager.getLogger("ATHENA.core.qls_providers"); //$NON-NLS-1$

	private volatile boolean mClosed = false;

	public TM1CubeResultSet(final TM1DataProvider provider,
			final TM1MetadataLoader metadataLoader,
			final TM1Cube cube,
			final TM1Connection conn,
			final IQueryContext queryContext,
			final int numExpectedAxes,
			final Cellset cellset,
			final boolean returnConnectionOnClose)
	{
		mMemberCache = new HashMap<>();
		mSharedMemberFieldIndex = new FieldIndex();
		formatCache = new HashMap<>();

		mProvider = provider;
		mCube = cube;
		mQueryContext = queryContext;
		mConn = conn;
		mReturnConnectionOnClose = returnConnectionOnClose;
		mCellset = cellset;

		// find axes
		mAxes = cellset.getAxes();
		mNumAxes = mAxes.length;
		mSlicerAxisOrdinal = -1;
		mDepthHelper = new MemberDepthHelper(metadataLoader);

		// Counts down from the last axis, dropping each empty trailing axis until it meets one
		// that has dimensions; empty axes before that one still count. Example: dimension counts
		// [2,1,1,0] give mNumAxes 3 and lastNonEmptyAxis 2.
		int lastNonEmptyAxis = -1;
		for (int i = mAxes.length - 1; i >= 0; --i)
		{
			if (mAxes[i].getDimensionNames().length > 0)
			{
				lastNonEmptyAxis = i;
				break;
			}
			else
				--mNumAxes;
		}
		// one axis more than expected: the last non-empty axis is the slicer
		if (-1 != numExpectedAxes)
		{
			// Continuing the example with numExpectedAxes 2: 3 > 2, so mNumAxes becomes 2 and axis
			// 2 is the slicer. With -1, no slicer is split off.
			if (mNumAxes > numExpectedAxes)
			{
				--mNumAxes;
				mSlicerAxisOrdinal = lastNonEmptyAxis;
			}
		}

		mAxisCardinalities = new long[mNumAxes];
		for (int i = 0; i < mAxisCardinalities.length; ++i)
			mAxisCardinalities[i] = -1;
	}

	@Override
	public IDimensionalDataProvider getProvider()
	{
		return mProvider;
	}

	public TM1Connection getConnection()
	{
		return mConn;
	}

	public TM1Cube getCube()
	{
		return mCube;
	}

	@Override
	public String getCatalogName() {
		return "CATALOG"; //$NON-NLS-1$
	}

	@Override
	public String getCubeName() {
		return mCube.getName();
	}

	@Override
	public IQueryContext getQueryContext() {
		return mQueryContext;
	}

	@Override
	public int getAxisCount() {
		return mNumAxes;
	}

	@Override
	public IDimensionRecord[] getDimensions(final int axisNumber) {
		assertNotClosed();
		
		String[] dimNames = mAxes[axisNumber].getDimensionNames();
		IDimensionRecord[] dims = new IDimensionRecord[dimNames.length];
		
		// One FieldIndex is shared by all the dimension records built for this axis in this call.
		FieldIndex sharedFieldIndex = new FieldIndex();
		for (int i = 0; i < dimNames.length; ++i)
		{
			// Each axis dimension name is turned into a single-part unique name, which must exist
			// in the cube; otherwise a QLSRuntimeException is thrown.
			String dun = UniqueNameGenerator.createSingleNamePart(dimNames[i]);
			TM1Dimension dim = mCube.findDimension(dun);
			if (null == dim)
				throw new QLSRuntimeException(TM1MessageKeys.MET_DimensionNotFound, dun);
			dims[i] = MetadataRecordBuilder.buildDimension(dim, sharedFieldIndex);
		}
		return dims;
	}

	@Override
	public long getAxisCardinality(final int axisNumber) {
		assertNotClosed();

		// Each axis is counted once, from the count of its tuple rowset. The rowset is disposed
		// even if counting fails, and TM1 errors surface as TM1ProviderException.
		if (-1 == mAxisCardinalities[axisNumber])
		{
			try
			{
				Rowset rs = mAxes[axisNumber].getTupleRowset();
				try
				{
					mAxisCardinalities[axisNumber] = rs.getCount();
				}
				finally
				{
					rs.dispose();
				}
			}
			catch (TM1Exception ex)
			{
				throw TM1ProviderException.convert(ex);
			}
		}
		
		return mAxisCardinalities[axisNumber];
	}

	@Override
	public IAxisIterator getAxisIterator(final int axisNumber) {
		assertNotClosed();

		try
		{
			return new TM1AxisIterator(this, mAxes[axisNumber]);
		}
		catch (TM1Exception ex)
		{
			throw TM1ProviderException.convert(ex);
		}
	}

	@Override
	public IMemberRecord[] getSlicer() {
		assertNotClosed();

		// Returns null when the constructor found no slicer. Otherwise it returns the members of
		// the first tuple on the slicer axis, and the iterator is closed even if next throws.
		if (-1 == mSlicerAxisOrdinal)
			return null;
		
		IAxisIterator axisIter = getAxisIterator(mSlicerAxisOrdinal);
		try
		{
			return axisIter.next();
		}
		finally
		{
			axisIter.close();
		}
	}

	@Override
	public IDataPointIterator getCellIterator() {
		assertNotClosed();

		try
		{
			// Each call builds a new iterator over the same cellset, and that iterator rewinds the
			// cellset.
			return new TM1CellIterator(this, mCellset);
		}
		catch (TM1Exception ex)
		{
			throw TM1ProviderException.convert(ex);
		}
	}

	@Override
	public void close() {
		// Calling close again after the first call does nothing.
		if (mClosed)
			return;
		
		try
		{
			// free allocated resources here
			for (Axis a : mAxes)
			{
				try
				{
					a.dispose();
				}
				catch (Exception ex)
				{
					logger.error(ex.getLocalizedMessage(), getClass().getName() + "::close()", ex); //$NON-NLS-1$
				}
			}

			try
			{
				mCellset.dispose();
			}
			catch (Exception ex)
			{
				logger.error(ex.getLocalizedMessage(), getClass().getName() + "::close()", ex); //$NON-NLS-1$
			}
		}
		finally
		{
			// Because this is in the finally block, the caches are still cleared, the result set
			// marked closed and the connection returned when requested, even if disposal or
			// logging throws.
			mMemberCache.clear();
			formatCache.clear();
			mClosed = true;

			if (mReturnConnectionOnClose)
				mConn.returnToPool();
		}
	}

	FieldIndex getSharedMemberFieldIndex()
	{
		return mSharedMemberFieldIndex;
	}

	void putCachedMember(final MemberRecord member)
	{
		// Keyed by member unique name; a later member with the same name replaces the earlier one.
		mMemberCache.put(member.getUniqueName(), member);
	}

	MemberRecord getCachedMember(final String mun)
	{
		return mMemberCache.get(mun);
	}

	IValueFormat getCachedFormat(final String formatString)
	{
		return formatCache.get(formatString);
	}

	void putCachedFormat(final IValueFormat format)
	{
		// Keyed by the format's own getDsFormatString value, not by the string the caller used for
		// the lookup.
		formatCache.put(format.getDsFormatString(), format);
	}

	Map<String, IValueFormat> getFormatCache()
	{
		return formatCache;
	}

	MemberDepthHelper getDepthHelper()
	{
		return mDepthHelper;
	}

	void assertNotClosed()
	{
		if (mClosed)
			throw new TM1ProviderException(CoreMessageKeys.GEN_FoundInternalErrorParam, "TM1CubeResultSet was closed");
	}
}
