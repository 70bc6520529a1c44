/*
 * Binds the twelve parameters of one log-record INSERT, one add method per column or column group,
 * before the caller queues the row with addBatch. The *_INDEX constants are the 1-based JDBC
 * parameter positions and must follow the column order in LOG_RECORDS_PREPARE_STATEMENT;
 * reordering either one without the other puts values into the wrong columns. Ids passed as -1 are
 * written as SQL NULL instead of the number.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.tables.BucketsTable;
import com.ibm.norbevia.pogo.zipi.impl.tables.LogRecordsTable;

import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.lang.StringUtils;

/**
 * Batched insert of event records into the log records table.
 */
public class LogRecordBatchPreparedStatement extends BatchPreparedStatement {
    public static final int SELF_TIME_BUCKET_INDEX = 12;
    public static final int ELAPSED_TIME_BUCKET_INDEX = 11;
    public static final int ACTIVITY_INDEX = 10;
    public static final int END_TIME_INDEX = 9;
    public static final int SELF_TIME_INDEX = 8;
    public static final int ELAPSED_TIME_INDEX = 7;
    public static final int START_TIME_INDEX = 6;
    public static final int STEP_INDEX = 5;
    public static final int THREAD_INDEX = 4;
    public static final int PROCESS_ID_INDEX = 3;
    public static final int SERVER_INDEX = 2;
    public static final int ZIPIID_INDEX = 1;

    public static final String LOG_RECORDS_PREPARE_STATEMENT =  "INSERT INTO " +
            LogRecordsTable.TABLE_NAME + 
            " (" +
            "ZIPIID" + "," +
            "SERVERNAMEID" + "," +
            "PROCESSID" + "," +
            "THREAD" + "," +
            "STEP" + "," +
            "STARTTIME" + "," +
            "ELAPSEDTIME" + "," +
            "SELFTIME" + "," +
            "ENDTIME" + "," +
            "ACTIVITYID" + "," +
            "ELAPSEDTIME_BUCKET_ID" + "," +
            "SELFTIME_BUCKET_ID" +
            ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

    public LogRecordBatchPreparedStatement(ZipiDatabase zipidb) throws SQLException {
        super(zipidb, LOG_RECORDS_PREPARE_STATEMENT);
    }

    /**
     * If the value is not -1, then set it, otherwise tell it that it's null
     * @param index
     * @param value
     * @throws SQLException
     */
    private void setIndex(int index, long value) throws SQLException {
        // -1 is the only sentinel; any other value, including 0 or other negatives, is stored as
        // given.
        if (value != -1L) {
            setLong(index, value);
        } else {
            setNull(index, Types.BIGINT);
        }
    }

    public void addServer(long value) throws SQLException {
        setIndex(SERVER_INDEX, value);
    }

    public void addZipiId(String value) throws SQLException {
        setStringIndex(ZIPIID_INDEX, value);
    }

    public void addTime(long start_time, long elapsed_time, long childrens_elapsed_time) throws SQLException {
        // Self time is elapsed time minus the children's time: elapsed 500 and children 320 give
        // self 180, and start 1000 gives end 1500. All four values are always bound.
        long selftime = elapsed_time - childrens_elapsed_time;
        setLong(START_TIME_INDEX, start_time);
        setLong(ELAPSED_TIME_INDEX, elapsed_time);
        setLong(SELF_TIME_INDEX, selftime);
        setLong(END_TIME_INDEX, start_time + elapsed_time);
        // Bucket ids are derived from the two durations, and a -1 from getBucketID becomes NULL
        // through setIndex.
        setIndex(ELAPSED_TIME_BUCKET_INDEX, BucketsTable.getBucketID(elapsed_time));
        setIndex(SELF_TIME_BUCKET_INDEX, BucketsTable.getBucketID(selftime));
    }

    public void addStep(String value) throws SQLException {
        setStringIndex(STEP_INDEX, value);
    }

    public void addThread(String value) throws SQLException {
        // Thread names are cut to their first 50 characters; StringUtils.left passes null through
        // as null.
        String somename = StringUtils.left(value, 50);
        setStringIndex(THREAD_INDEX, somename);
    }

    /**
     * Despite the parameter name, this is the process id value, not a parameter position.
     */
    public void addProcessId(int index) throws SQLException {
        setInt(PROCESS_ID_INDEX, index);
    }

    public void addActivity(long value) throws SQLException {
        setIndex(ACTIVITY_INDEX, value);
    }

}
