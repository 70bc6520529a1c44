/*
 * Routes each collected event either to the marker tables or into a batched log-record row,
 * resolving server, activity and time values along the way. prepareBatch must run before execute,
 * because it creates logRecordBatch, the activity and marker batches and their lookup builders. It
 * also registers the server and activity lookup insert statements with the log-record statement.
 * flushEvents closes the marker tables and activities first, then flushes the log-record batch.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.ZipiEvent;
import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.impl.Marker;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;

import java.sql.SQLException;

/**
 * Saves collected events into the log records table, and markers into the marker tables
 */
public class LogRecords {
    private final ZipiDatabase zipiDB;
    private final Activities activities;
    /**
     * Null until prepareBatch runs, so execute on a non-marker event throws NullPointerException
     * before then.
     */
    private LogRecordBatchPreparedStatement logRecordBatch;
    private final MarkerTables markerTables;

    public LogRecords(final ZipiDatabase zipiDB, final Activities activities) {
        this(zipiDB, activities, new MarkerTables(zipiDB));
    }

    /**
     * Takes the MarkerTables instance from the caller; the other constructor builds one from
     * zipiDB.
     */
    public LogRecords(final ZipiDatabase zipiDB, final Activities activities, final MarkerTables markerTables) {
        this.zipiDB = zipiDB;
        this.activities = activities;
        this.markerTables = markerTables;
    }

    public void execute(final ZipiEvent event, final Server server, final ZipiID zipiID) throws SQLException {
        // Marker events produce no log-record row; only the marker tables are written.
        if (event.isMarkerEvent()) {
            addMarker(zipiID, event.getMarker());
        } else {
            addEvent(event, server, zipiID);
        }
    }

    private void addMarker(final ZipiID zipiID, final Marker marker) throws SQLException {
        markerTables.saveMarker(zipiID, marker);
    }

    /**
     * addBatch comes last so the row is queued only after all twelve parameters are bound.
     */
    private void addEvent(final ZipiEvent event, final Server server, final ZipiID zipiID) throws SQLException {
        addZipiId(zipiID);
        addServer(server);
        addProcessId(event);
        addThread(event);
        addStep(event);
        addActivity(event);
        addTime(server, event);
        logRecordBatch.addBatch();
    }

    private void addServer(final Server server) throws SQLException {
        logRecordBatch.addServer(server.getIndex());
    }

    private void addZipiId(final ZipiID zipiID) throws SQLException {
        logRecordBatch.addZipiId(zipiID.toString());
    }

    private void addTime(final Server server, final ZipiEvent event) throws SQLException {
        // The server converts the event's start time before it is stored; elapsed and children
        // times are passed through unchanged.
        logRecordBatch.addTime(server.getCalculatedStartTime(event.getStartTime()), event.getElapsedTime(), event.getChildrenElapsedTime());
    }

    private void addStep(final ZipiEvent event) throws SQLException {
        logRecordBatch.addStep(event.getStep());
    }

    private void addThread(final ZipiEvent event) throws SQLException {
        logRecordBatch.addThread(event.getThreadName());
    }

    private void addProcessId(final ZipiEvent event) throws SQLException {
        logRecordBatch.addProcessId(event.getProcessID());
    }

    private void addActivity(final ZipiEvent event) throws SQLException {
        // The id returned by saveActivity is stored as NULL when it is -1.
        logRecordBatch.addActivity(activities.saveActivity(event));
    }

    public void flushEvents() throws SQLException {
    	markerTables.close();
    	activities.close();
        // The null check lets flushEvents run even when prepareBatch never created the log-record
        // batch.
        if (logRecordBatch != null) {
            logRecordBatch.flushBatch();
        }
    }

    public void prepareBatch(final LookupBatchPreparedStatement serversBatchPreparedStatement) throws SQLException {
        logRecordBatch = new LogRecordBatchPreparedStatement(zipiDB);
        logRecordBatch.addLookupBatchPreparedStatement(serversBatchPreparedStatement);
        activities.prepareBatch();
        markerTables.prepareBatch();
        // The lookup builders are created before addLookupBatchPreparedStatement asks activities
        // for its lookup statement.
        createAllLookupSQLBuilder();
        addLookupBatchPreparedStatement();
    }

    private void addLookupBatchPreparedStatement() {
        logRecordBatch.addLookupBatchPreparedStatement(activities.getLookupBatchPreparedStatement());
    }

    private void createAllLookupSQLBuilder() throws SQLException {
        markerTables.createLookupSQLBuilder();
    	activities.createLookupSQLBuilder();
    }
}
