/*
 * Walks a TM1 cellset one cell at a time and turns each kept cell into a DataPoint that carries an
 * ordinal and a typed, formatted IValue. The constructor rewinds the cellset and prefetches the
 * first cell. hasNext only reports that buffered state, and next hands out the buffered cell
 * before fetching the following one. Value formats are looked up in, and added to, the cache of
 * the owning TM1CubeResultSet. Every fetch polls the query context for cancellation, and after
 * close both hasNext and next throw.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.data;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.format.IValueFormat;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueBase;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.OperationCanceledException;
import com.ibm.cognos.aurora.api.query.data.IDataPoint;
import com.ibm.cognos.aurora.api.query.data.IDataPointIterator;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.qls.query.data.DataPoint;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1ProviderException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1RowsetView;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1RowsetAccessor;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.cognos.qls.format.QLSFormatService;
import com.ibm.norbevia.tm1.CellStatus;
import com.ibm.norbevia.tm1.Cellset;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.Date;

public class TM1CellIterator implements IDataPointIterator {

	private final static ILogger logger = LoggerManager.getLogger("ATHENA.core.qls_providers"); //$NON-NLS-1$

	private final TM1CubeResultSet mResultSet;
	private final Cellset mCellset;
	private final ITM1RowsetView<TM1CellsetFields> mAccessor;
	/**
	 * mHasNext and mNextCell form a one-cell lookahead buffer that fetchNextCell fills.
	 * mNextOrdinal starts at -1, so when the cellset supplies no ordinal the first counted
	 * position is 0.
	 */
	private boolean mHasNext = false;
	private DataPoint mNextCell = null;
	private long mNextOrdinal = -1;
	/**
	 * Volatile, so a close from another thread is seen by the next call to hasNext or next.
	 */
	private volatile boolean mClosed = false;

	public TM1CellIterator(final TM1CubeResultSet rs, final Cellset cellset) throws TM1Exception
	{
		mResultSet = rs;
		mCellset = cellset;
		// Rewinds the cellset cursor. The cellset object belongs to the result set, so every
		// iterator created from it moves this same cursor.
		mCellset.reset();

		mAccessor = TM1RowsetAccessor.create(mCellset, TM1CellsetFields.class);
		
		// Prefetch so that hasNext is correct before the first call to next.
		fetchNextCell();
	}

	/**
	 * Advances until it finds a cell with a value, an error or a divide-by-zero, buffers that cell
	 * and returns true. When the cellset runs out it returns false with an empty buffer. Cells
	 * with Null status, and cells whose strings mean null, are skipped but still advance the
	 * ordinal.
	 */
	private boolean fetchNextCell() throws TM1Exception
	{
		if (mResultSet.getQueryContext().isCanceled())
			throw new OperationCanceledException();

		IQueryContext queryCtx = mResultSet.getQueryContext();
		mHasNext = false;
		mNextCell = null;

		while (mCellset.getNext())
		{
			if (queryCtx.isCanceled())
				throw new OperationCanceledException();
			
			// The server's ordinal is used when the column exists. Otherwise positions are
			// counted: for example, the third row read gets ordinal 2 even if the first two rows
			// were skipped.
			if (mAccessor.containsField(TM1CellsetFields.CELL_ORDINAL))
				mNextOrdinal = mAccessor.getIntegerField(TM1CellsetFields.CELL_ORDINAL);
			else
				++mNextOrdinal;

			CellStatus status = mCellset.getCellStatus();
			if (CellStatus.Null == status)
				continue;

			String formatString = null;
			IValue o = null;
			boolean isNull = false;
			boolean isError = false;
			boolean isDivByZero = false;
			
			if (CellStatus.Data == status)
			{
				// TM1FORMAT_STRING takes precedence over FORMAT_STRING. With neither column,
				// formatString stays null until it is replaced by the empty string for the cache
				// lookup.
				if (mAccessor.containsField(TM1CellsetFields.TM1FORMAT_STRING))
					formatString = mAccessor.getStringField(TM1CellsetFields.TM1FORMAT_STRING);
				else if (mAccessor.containsField(TM1CellsetFields.FORMAT_STRING))
					formatString = mAccessor.getStringField(TM1CellsetFields.FORMAT_STRING);

				switch (mAccessor.getFieldType(TM1CellsetFields.VALUE))
				{
					case Boolean:
						o = ValueFactory.createBoolean(mAccessor.getBooleanField(TM1CellsetFields.VALUE));
						break;
					case Double:
						double dValue = mAccessor.getDoubleField(TM1CellsetFields.VALUE);
						// A double that TM1Utils accepts becomes a timestamp, a date or a time in
						// the query time zone, depending on whether the format string has date
						// parts, time parts or both. Without either kind of part, it stays a
						// double.
						if (TM1Utils.isValidExcelDate(dValue))
						{
							Date dt = TM1Utils.convertExcelDate(dValue);

							boolean hasDateFormat = TM1Utils.hasDateFormatting(formatString);
							boolean hasTimeFormat = TM1Utils.hasTimeFormatting(formatString);
							if (hasDateFormat)
							{
								if (hasTimeFormat)
									o = ValueFactory.createTimestamp(dt, queryCtx.getTimeZone());
								else
									o = ValueFactory.createDate(dt, queryCtx.getTimeZone());
							}
							else if (hasTimeFormat)
								o = ValueFactory.createTime(dt, queryCtx.getTimeZone());
							else
								o = ValueFactory.createDouble(dValue);
						}
						else
							o = ValueFactory.createDouble(dValue);
						break;
					case Integer:
						o = ValueFactory.createLong(mAccessor.getIntegerField(TM1CellsetFields.VALUE));
						break;
					case String:
						String strValue = mAccessor.getStringField(TM1CellsetFields.VALUE);
						// An empty string and two fixed markers mean null, and the cell is
						// skipped. Other fixed markers become an error, a divide-by-zero or 0.0,
						// and any other text is kept as a string value.
						if ("".equals(strValue) ||
							"\u0011n".equals(strValue) ||
							"\u0011r".equals(strValue))
							isNull = true;
						else if ("\u0011e".equals(strValue))
							isError = true;
						else if ("\u0011d".equals(strValue))
							isDivByZero = true;
						else if ("\u0011z".equals(strValue))
							o = ValueFactory.createDouble(0.0);
						else
							o = ValueFactory.createString(strValue);
						break;
					default:
						// Any value type other than the four handled here produces an error cell.
						isError = true;
						break;
				}

				if (null != o)
				{
					// A missing format string is looked up under the empty-string key.
					if (null == formatString)
						formatString = ""; //$NON-NLS-1$
					IValueFormat cachedFormat = mResultSet.getCachedFormat(formatString);
					if (null == cachedFormat)
					{
						// If building the format fails, the error is logged and the value is kept
						// without a formatter, so the fetch does not fail.
						try
						{
							cachedFormat = createValueFormat(formatString, o.getType());
						}
						catch (Exception ex)
						{
							logger.error(ex.getLocalizedMessage(), getClass().getName() + "::fetchNextCell()"); //$NON-NLS-1$
						}
					}
					if (null != cachedFormat)
						((ValueBase)o).setFormatter(cachedFormat);
				}
			}
			else
				isError = true;

			if (isNull)
			{
				// ignore this cell value - it has null semantics
				continue;
			}
			else if (isError)
			{
				// For error and divide-by-zero cells, o is replaced by a flagged placeholder
				// value, so these cells carry no formatter.
				o = ValueFactory.createString(1);
				o.setError();
			}
			else if (isDivByZero)
			{
				o = ValueFactory.createDouble(Double.NaN);
				o.setDivByZero();
			}

			mNextCell = new DataPoint();
			mNextCell.setOrdinal(mNextOrdinal);
			mNextCell.setValue(o);

			mHasNext = true;
			break;
		}
		return mHasNext;
	}

	private IValueFormat createValueFormat(final String formatString, final IDataType dataType)
	{
		if (logger.isDebugEnabled())
			logger.debug(String.format("Creating new IValueFormat [formatString='%s', dataType='%s', productLocale='%s']", //$NON-NLS-1$
				formatString, dataType, mResultSet.getQueryContext().getProductLocale()), getClass().getName() + "::createValueFormat()"); //$NON-NLS-1$  //$NON-NLS-2$
		IValueFormat format = QLSFormatService.getInstance().buildFormatInstance(formatString, dataType, mResultSet.getQueryContext().getContentLocale());
		mResultSet.putCachedFormat(format);
		return format;
	}

	/**
	 * Returns the buffered cell, then refills the buffer from the cellset. A TM1 failure during
	 * the refill is logged and rethrown as a TM1ProviderException. Once the cells are exhausted,
	 * next returns null.
	 */
	@Override
	public IDataPoint next()
	{
		assertNotClosed();

		if (mHasNext)
		{
			DataPoint dp = mNextCell;
			try
			{
				fetchNextCell();
			}
			catch (TM1Exception ex)
			{
				logger.error(ex.getLocalizedMessage(), getClass().getName() + "::next()"); //$NON-NLS-1$
				throw TM1ProviderException.convert(ex);
			}
			return dp;
		}
		
		return null;
	}

	@Override
	public boolean hasNext()
	{
		assertNotClosed();
		return mHasNext;
	}

	/**
	 * Only marks this iterator closed; the shared cellset is disposed by TM1CubeResultSet.close.
	 */
	@Override
	public void close()
	{
		mClosed = true;
	}
	
	void assertNotClosed()
	{
		if (mClosed)
			throw new TM1ProviderException(CoreMessageKeys.GEN_FoundInternalErrorParam, "TM1CellIterator was closed");
	}
}
