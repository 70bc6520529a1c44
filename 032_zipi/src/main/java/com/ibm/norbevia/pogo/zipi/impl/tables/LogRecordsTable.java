/*
 * Builds the CREATE TABLE SQL for the log records table. Its rows hold a ZIPIID, a step number,
 * four BIGINT timings, a thread name, a process id, and links to the activity, bucket and server
 * tables.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

public class LogRecordsTable extends ZipiTable {

    public static String TABLE_NAME = AllTableNames.LOGRECORDS;
    public static final String COL_STEP            = "STEP";
    public static final String COL_ACTIVITY_ID     = "ACTIVITYID";
    public static final String COL_ELAPSEDTIME_BUCKET_ID = "ELAPSEDTIME_BUCKET_ID"; 
    public static final String COL_SELFTIME_BUCKET_ID =    "SELFTIME_BUCKET_ID"; 
    
    
    public static final String COL_THREAD          = "THREAD";
    public static final String COL_PROCESS_ID      = "PROCESSID";
    public static final String COL_SERVER_NAME_ID  = "SERVERNAMEID";        // reference to the servers table
    public static final int COL_THREAD_LENGTH      = 50;
    

    public LogRecordsTable() {
        super(TABLE_NAME);
    }

    @Override
    public String[] getCreateTableSql() {
        dbServer.startCreateTableCommand(TABLE_NAME);
        dbServer.addStringColumn("ZIPIID", 100, " NOT NULL");
        dbServer.addIntColumn(COL_STEP, " NOT NULL");
        dbServer.addBigIntColumn("STARTTIME", " NOT NULL");
        dbServer.addBigIntColumn("ELAPSEDTIME", " NOT NULL");
        dbServer.addBigIntColumn("SELFTIME", " NOT NULL");
        dbServer.addBigIntColumn("ENDTIME", " NOT NULL");
        // Both bucket columns point at BUCKET_ID rather than ID, since BucketsTable names its id
        // column that way; the activity and server links use ID.
        dbServer.addReferenceColumn(COL_ACTIVITY_ID, ActivityTable.TABLE_NAME, "ID");
        dbServer.addReferenceColumn(COL_ELAPSEDTIME_BUCKET_ID, BucketsTable.TABLE_NAME, BucketsTable.COL_BUCKET_ID);
        dbServer.addReferenceColumn(COL_SELFTIME_BUCKET_ID, BucketsTable.TABLE_NAME, BucketsTable.COL_BUCKET_ID);
        dbServer.addStringColumn(COL_THREAD, COL_THREAD_LENGTH);
        dbServer.addIntColumn( COL_PROCESS_ID);
        
        dbServer.addReferenceColumn(COL_SERVER_NAME_ID, ServersTable.TABLE_NAME, "ID");
        // ZIPIID is tied to the ZIPIID column of RecordDetailsTable's table, so that table must
        // already exist when this SQL runs.
        dbServer.addForeignKey("ZIPIID", RecordDetailsTable.TABLE_NAME, "ZIPIID");
        return dbServer.getSqlForCreatingTable();
    }


}
