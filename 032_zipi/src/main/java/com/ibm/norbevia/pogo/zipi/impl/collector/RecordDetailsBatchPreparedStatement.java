/*
 * Binds one record-details row per createBatch call to an eight-parameter INSERT and adds it to
 * the batch. Start and end times are epoch milliseconds, as Calendar.setTimeInMillis and the
 * Timestamp constructor expect. Each time is split into an integer time column (HHMMSS) and an
 * integer date column (YYYYMMDD) in the JVM's default time zone, and the start also fills a
 * timestamp column. Null user or time inputs become typed SQL nulls.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.tables.RecordDetailsTable;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

public class RecordDetailsBatchPreparedStatement extends BatchPreparedStatement 
{
	/**
	 * These indexes follow the column order of the INSERT list, from ZIPIID at 1 to STARTDATETIME
	 * at 8.
	 */
	final static public int START_DATE_TIME_INDEX = 8;
	final static public int THRESHOLD_INDEX = 7;
	final static public int END_DATE_INDEX = 6;
	final static public int END_TIME_INDEX = 5;
	final static public int START_DATE_INDEX = 4;
	final static public int START_TIME_INDEX = 3;
	final static public int USER_ID_INDEX = 2;
	final static public int ZIPIID_INDEX = 1;
	
	final static public String RECORD_DETAILS_PREPARE_STATEMENT = "INSERT INTO " + RecordDetailsTable.TABLE_NAME + " ("
		+ "ZIPIID" + ","
		+ "USERID" + ","
		+ "STARTTIME" + ","
		+ "STARTDATE" + ","
		+ "ENDTIME" + ","
		+ "ENDDATE" + ","
		+ "THRESHOLD" + ","
		+ "STARTDATETIME" + ") VALUES (?,?,?,?,?,?,?,?)";
		
	public RecordDetailsBatchPreparedStatement(ZipiDatabase zipidb) throws SQLException
	{	
		super(zipidb, RECORD_DETAILS_PREPARE_STATEMENT);
	}

	public void createBatch(String zipiID, Long userID, Long startClockTime, Long elapsedClockTime, int threshold) throws SQLException
	{
		setString(ZIPIID_INDEX, zipiID);
		setUserID(userID);
		// A null start time stores nulls in the start columns. A null start or elapsed time
		// stores nulls in the end columns.
		setStartClockTime(startClockTime);
		// The end instant is start plus elapsed; for example, start 1000 ms with elapsed 500 ms
		// gives an end of 1500 ms.
		setEndClockTime(startClockTime, elapsedClockTime);
		setInt(THRESHOLD_INDEX, threshold);	
		
		addBatch();
	}

	private void setUserID(Long userID) throws SQLException
	{
		// A null user is bound as a BIGINT null.
		if(userID != null)
			setLong(USER_ID_INDEX, userID);
		else
			setNull(USER_ID_INDEX, Types.BIGINT);
	}

	private void setStartClockTime(Long startClockTime) throws SQLException
	{
		if(startClockTime != null)
		{
			setDateAndTime(START_TIME_INDEX, START_DATE_INDEX, startClockTime);		
			setTimestamp(START_DATE_TIME_INDEX, startClockTime);
		}
		else
		{
			setNull(START_TIME_INDEX, Types.INTEGER);
			setNull(START_DATE_INDEX, Types.INTEGER);
			setNull(START_DATE_TIME_INDEX, Types.TIMESTAMP);
		}
	}
	
	private void setEndClockTime(Long startClockTime, Long elapsedClockTime) throws SQLException
	{
		if(startClockTime != null && elapsedClockTime != null)
		{
			setDateAndTime(END_TIME_INDEX, END_DATE_INDEX,  startClockTime + elapsedClockTime);
		}	
		else
		{
			setNull(END_TIME_INDEX, Types.INTEGER);
			setNull(END_DATE_INDEX, Types.INTEGER);
		}
	}
	
	private void setDateAndTime(int timeColumnIndex, int dateColumnIndex, Long clockTime) throws SQLException
	{
		Calendar cal = getCalendarFor(clockTime);
		
		setInt(timeColumnIndex, formatTime(cal));
		setInt(dateColumnIndex, formatDate(cal));
	}
	
	private void setTimestamp(int timestampColumnIndex, Long clockTime) throws SQLException
	{
		setTimestamp(timestampColumnIndex, new Timestamp(clockTime));
	}

	private Calendar getCalendarFor(Long clockTime)
	{
		// Calendar.getInstance uses the default time zone, so the date and time integers depend on
		// the JVM's zone, while the timestamp at index 8 carries the instant itself.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(clockTime);
		return cal;
	}

	private int formatDate(Calendar cal)
	{
		// MONTH is zero-based, hence the +1: month index 2 with day 5 gives a string ending in
		// "0305", which parses to a single YYYYMMDD integer.
		String dateId = String.format("%04d%02d%02d", 
				cal.get(Calendar.YEAR), 
				cal.get(Calendar.MONTH)+1, 
				cal.get(Calendar.DAY_OF_MONTH));

		return Integer.parseInt(dateId);
	}

	private int formatTime(Calendar cal)
	{
		// Uses the 24-hour clock. For example, 09:07:03 formats as "090703" and parses to 90703,
		// so leading zeros do not survive in the stored integer.
		String timeId = String.format("%02d%02d%02d", 
				cal.get(Calendar.HOUR_OF_DAY), 
				cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND));
		return Integer.parseInt(timeId);
	}
}
