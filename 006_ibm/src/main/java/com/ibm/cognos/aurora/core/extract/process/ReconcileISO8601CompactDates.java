/*
 * Converts integer columns of a tabular dataset into date columns when their values read as
 * compact ISO 8601 dates: seven digits as year plus day of year, or eight digits as year, month
 * and day. process first runs detectOrdinalDates over every integer column, sampling its values to
 * pick candidates. Only then does it run convertToOrdinalDate on each candidate, which rewrites
 * the column's data, type and null counts. Both steps use the same two date formats, which share
 * one non-lenient calendar built from the constructor's time zone and locale, and parsing changes
 * that calendar's state.
 */
package com.ibm.cognos.aurora.core.extract.process;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.query.data.IValueIterator;
import com.ibm.cognos.aurora.core.bvt.IBVColumn;
import com.ibm.cognos.aurora.core.bvt.IBVColumnAppender;
import com.ibm.cognos.aurora.core.bvt.IBVTable;
import com.ibm.cognos.aurora.core.extract.TabularDataset;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Detect columns that contain dates in an ISO 8601 compact format: either an ordinal date as YYYYDDD
 * or a calendar date as YYYYMMDD.  If such a column is detected, it is converted to a date column.
 */
public final class ReconcileISO8601CompactDates implements ITabularDatasetProcessor
	{
	private final static ILogger logger = LoggerManager
			.getLogger("ATHENA.core.aurora_core");
	
    /**
     * Detection stops after this many integer values have been checked, so a column is judged from
     * its first 100 non-null integers only; later values are checked only during conversion.
     */
    private final static int MAX_SAMPLES = 100;

	private final Calendar mCalendar;
	private final DateFormat mISO8601_YYYYMMDD, mISO8601_YYYYDDD;
	
	/**
	 * The time zone and locale set the calendar that turns parsed fields into a Date, so the same
	 * number can map to a different instant under a different zone.
	 */
	public ReconcileISO8601CompactDates(ULocale locale, TimeZone tz)
		{
		mCalendar = Calendar.getInstance(tz, locale);
		// Non-lenient parsing rejects out-of-range fields instead of rolling them over, so
		// 20231301 (month 13) or 2023366 (day 366 of a non-leap year) fail rather than becoming a
		// date in the next year.
		mCalendar.setLenient(false); // we want to know if the parse really worked;
		// Locale.US applies only to reading the fixed numeric pattern; the caller's locale stays
		// on the shared calendar.
		mISO8601_YYYYMMDD = new SimpleDateFormat("yyyyMMdd", Locale.US);
		mISO8601_YYYYMMDD.setCalendar(mCalendar);
		
		mISO8601_YYYYDDD = new SimpleDateFormat("yyyyDDD", Locale.US);
		mISO8601_YYYYDDD.setCalendar(mCalendar);
		}
	
	@Override
	public void process(TabularDataset dataset)
		{
		List<TabularDataset.ColumnInfo> candidateColumns = new LinkedList<>();
		
		// Read once so the level check is not repeated for every value in the loops below.
		final boolean isDebugEnabled = logger.isDebugEnabled();

		// detect the columns we wish to operate on
		for( TabularDataset.ColumnInfo colInfo : dataset.getColumns() )
			{
			// Only columns already typed as integer are examined; columns of other types are left
			// untouched.
			if(colInfo.getDataType().isInteger())
				{
				if(detectOrdinalDates( dataset, colInfo, isDebugEnabled ))
					{
					candidateColumns.add( colInfo );
					}
				}
			}
		
		// deal with the columns we found
		for( TabularDataset.ColumnInfo colInfo : candidateColumns )
			{
			if(isDebugEnabled)
				{
				String msg = String.format( "Detected possible ISO 6801 ordinal date in integer column (%s) from " +
						"dataset '%s'; it will be converted", colInfo.getName(), dataset.getDatasetName() );
				logger.debug( msg, getClass().getName()+"::process()" );
				}
			
			// On failure the column keeps its data and type, since convertToOrdinalDate replaces
			// them only after every value has parsed.
			if(convertToOrdinalDate( dataset, colInfo, isDebugEnabled ))
				{
				if(isDebugEnabled)
					logger.debug( "Column conversion succeeded", getClass().getName()+"::process()" );
				}
			else
				{
				if(isDebugEnabled)
					logger.debug( "Column conversion failed" , getClass().getName()+"::process()" );
				}
			}
		}
	
	/**
	 * Returns true only if at least one sampled value was an integer and every sampled integer
	 * parsed as a date of the matching length; a single bad value rejects the whole column.
	 */
	private boolean detectOrdinalDates( TabularDataset dataset, TabularDataset.ColumnInfo colInfo,
			final boolean isDebugEnabled )
		{
		final IBVColumn originalCol = colInfo.getColumnData();

		// Scan the column looking for values that look like an ordinal date.
		// We only scan a reasonable number of values (say, 100)
		// If we find any data (non-null) and they all look like an ordinal date, return true;
		// otherwise return false.
		int sampleCount = 0;
		
		try
			{
			final IValueIterator iter = originalCol.openIterator();
			ParsePosition pos = new ParsePosition( 0 );
			try
				{
				while(iter.hasNext() && sampleCount < MAX_SAMPLES)
					{
					IValue v = iter.next();
					// Null or otherwise non-OK values are skipped and do not count toward the
					// sample limit.
					if(v.isOK() && v.getType().isInteger())
						{
						// The digit count picks the format: 2023045 has 7 digits and is read as
						// day 45 of 2023, 20230214 has 8 and is read as year, month, day, and 123
						// has 3 and rejects the column.
						String strVal = Long.toString( v.longValue() );
						if( strVal.length() == 7 )
							{
							// The position is reused across values and parse advances it, so it
							// must go back to zero before each parse.
							pos.setIndex( 0 );
							Date dt = mISO8601_YYYYDDD.parse( strVal, pos );
							// A non-null result is not enough; the index must reach the end, so
							// that every digit was consumed by the pattern.
							if( null==dt || pos.getIndex() != strVal.length() )
								{
								if(isDebugEnabled)
									logger.debug( "Could not parse date: " + strVal,
											getClass().getName()+"::detectOrdinalDates()" );
									
								return false;
								}
							}
						else if( strVal.length() == 8 )
							{
							pos.setIndex( 0 );
							Date dt = mISO8601_YYYYMMDD.parse( strVal, pos );
							if( null==dt || pos.getIndex() != strVal.length() )
								{
								if(isDebugEnabled)
									logger.debug( "Could not parse date: " + strVal,
											getClass().getName()+"::detectOrdinalDates()" );
									
								return false;
								}
							}
						else
							{
							if(isDebugEnabled)
								logger.debug( "Wrong string length: " + strVal,
										getClass().getName()+"::detectOrdinalDates()" );
							
							return false;
							}
						
						sampleCount++;
						}
					}
				}
			finally
				{
				iter.close();
				}
			
			// A column with no usable integer values, such as one that is all nulls, is not a
			// candidate.
			return sampleCount > 0;
			}
		catch( IOException ex )
			{
			String msg = String.format( "Failed to iterate column (%s) from dataset '%s'",
					colInfo.getName(), dataset.getDatasetName() );
			logger.error( msg, getClass().getName()+"::detectOrdinalDates()", ex );
			
			return false;
			}
		}

	/**
	 * Rebuilds the whole column into a temporary one. Valid 7- or 8-digit integers become dates,
	 * and non-OK or non-integer values become null dates. The first bad value returns false before
	 * the original is touched. Only after a full pass are the data copied back and the type and
	 * counts updated, and the temporary column is dropped on every path.
	 */
	private boolean convertToOrdinalDate( TabularDataset dataset, TabularDataset.ColumnInfo colInfo,
			final boolean isDebugEnabled )
		{
		final IBVTable table = dataset.getTableData();
		final IBVColumn originalCol = colInfo.getColumnData();
		final IBVColumn tempCol = table.newColumn();
		long nullCount = 0L;
		long nonNullCount = 0L;
		
		try
			{
			final IValueIterator iter = originalCol.openIterator();
			try
				{
				final IBVColumnAppender appender = tempCol.openAppender();
				try
					{
					ParsePosition pos = new ParsePosition( 0 );

					while(iter.hasNext())
						{
						IValue v = iter.next();
						if(v.isOK() && v.getType().isInteger())
							{
							String strVal = Long.toString( v.longValue() );
							if( strVal.length() == 7 )
								{
								pos.setIndex( 0 );
								Date dt = mISO8601_YYYYDDD.parse( strVal, pos );
								if( null==dt || pos.getIndex() != strVal.length() )
									{
									if(isDebugEnabled)
										logger.debug( "Could not parse date: " + strVal,
												getClass().getName()+"::convertToOrdinalDate()" );
										
									return false;
									}
								else
									{
									nonNullCount++;
									appender.append( ValueFactory.createDate( dt ) );
									}
								}
							else if( strVal.length() == 8 )
								{
								pos.setIndex( 0 );
								Date dt = mISO8601_YYYYMMDD.parse( strVal, pos );
								if( null==dt || pos.getIndex() != strVal.length() )
									{
									if(isDebugEnabled)
										logger.debug( "Could not parse date: " + strVal,
												getClass().getName()+"::convertToOrdinalDate()" );
										
									return false;
									}
								else
									{
									nonNullCount++;
									appender.append( ValueFactory.createDate( dt ) );
									}
								}
							else
								{
								if(isDebugEnabled)
									logger.debug( "Wrong string length: " + strVal,
											getClass().getName()+"::convertToOrdinalDate()" );
								
								return false;
								}
							}
						else
							{
							// These counts replace the column's statistics, so every row is
							// counted, nulls included.
							nullCount++;
							appender.append( ValueFactory.createDate() );
							}
						}
					}
				finally
					{
					// The appender is closed before copyFrom, so the temporary column holds every
					// appended value when it is copied.
					appender.close();
					}
				}
			finally
				{
				iter.close();
				}
			
			// At this point, we can call an open column to handle
			// replacing the data with a new stream of data
			//
			originalCol.copyFrom( tempCol );
			
			// Lastly, we adjust up the info about that column's type (date) and counts
			//
			colInfo.setDataType( DataTypes.getDateType() );
			colInfo.setNullCount( nullCount );
			colInfo.setNonNullCount( nonNullCount );
			}
		catch( IOException ex )
			{
			String msg = String.format( "Failed to iterate column (%s) from dataset '%s'",
					colInfo.getName(), dataset.getDatasetName() );
			logger.error( msg, getClass().getName()+"::convertToOrdinalDate()", ex );
			
			return false;
			}
		finally
			{
			table.dropColumn( tempCol );
			}
		
		return true;
		}
	}
