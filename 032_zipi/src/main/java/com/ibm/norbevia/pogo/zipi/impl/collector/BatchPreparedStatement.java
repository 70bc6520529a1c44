/*
 * Wraps one JDBC PreparedStatement, counts the rows added to it and executes them in batches of
 * MAX_BATCH_COUNT. Before each full-batch execution, any attached lookup statement holding pending
 * rows is executed first. flushBatch runs the remaining rows and closes the statement. When debug
 * logging is on, the setters record each parameter into a text buffer, so a failed batch can be
 * logged row by row.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiAPI;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

public abstract class BatchPreparedStatement
{
  private static final PogoLogger log = PogoLogger.getLogger();  

  /** maximum number of prepared statement batches to cache before actually executing the statement */
  public static final int MAX_BATCH_COUNT = 1000;

  private ZipiDatabase zipidb;
  /**
   * Rows since the last execution, reset after each execute.
   */
  private int batchCount;
  /**
   * Rows since the last flush; reset only in flushBatch.
   */
  private int totalBatchCount;
  private PreparedStatement ps;
  private StringBuilder preparedStatementValues = new StringBuilder();
  private ArrayList<String> preparedStatementList = new ArrayList<String>();
  private String sql;
  /**
   * Lookup statements whose pending batches run before this one on a full batch.
   */
  private ArrayList<LookupBatchPreparedStatement> lookupBatchps;

  public BatchPreparedStatement(ZipiDatabase zipidb, String sql) throws SQLException {
    this.zipidb = zipidb;
    this.sql = sql;
    ps = zipidb.prepareStatement(sql); 
    lookupBatchps = new ArrayList<LookupBatchPreparedStatement>();
    debugInitialize();
  }
  
  public void addLookupBatchPreparedStatement(LookupBatchPreparedStatement ps) {
    lookupBatchps.add(ps);
  }
  
  public boolean hasBatch()
  {
    return (batchCount != 0);
  }
  
  public int getBatchCount()
  {
    return batchCount;
  }
  
  public int getTotalBatchCount()
  {
    return totalBatchCount;
  }
  
  public void addBatch() throws SQLException
  {
    ps.addBatch();
    batchCount++;
    totalBatchCount++;
    debugAddSingleBatchToLog();
    // Example: the 1000th addBatch triggers execution and batchCount returns to 0; the 1001st
    // starts a new batch while totalBatchCount goes on to 1001.
    if (batchCount == MAX_BATCH_COUNT)
    {
      // Lookup statements with pending rows execute first, so their rows reach the database before
      // this batch does.
      preExecuteBatch();
      executeBatch();
    }
  }
  
  protected void executeBatch() throws SQLException
  {
    ZipiTimer timer = ZipiAPI.startTimer("ZIPI.executeBatch");
    timer.setObjectPath(sql);
    try
    {
      zipidb.executeBatchSQL(ps);
    }
    catch (SQLException ex)
    {
      // On failure the collected debug rows are logged and the exception rethrown; the finally
      // block still resets batchCount and stops the timer.
      debugWriteLogs();
      throw ex;
    }
    finally
    {
      batchCount = 0;
      timer.stop();
    }
  }

  private void preExecuteBatch() throws SQLException
  {
    for (LookupBatchPreparedStatement ps : lookupBatchps)
    {
      if (ps.hasBatch())
      {
        ps.executeBatch();
      }
    }
  }

  public void flushBatch() throws SQLException
  {
    try 
    {
      if (this.hasBatch())
      {
        log.info("PreparedStatement SQL: ", sql);
        executeBatch();
      }
    } 
    finally
    {
      // Runs even when execution throws, so the statement is always closed; JDBC statements cannot
      // be used after close, so further rows need a new instance.
      if (totalBatchCount != 0)
      {
        log.info("Total batched entries processed: ", totalBatchCount);
      }
      totalBatchCount = 0;
      closePreparedStatement();
    }
  }
  
  private void closePreparedStatement() {
    try {
      ps.close();
    } catch (SQLException e) {
      // A close failure is only logged, so it does not hide an exception from executeBatch.
      log.warn("Following exception occurred while closing prepared statement: ", e);
    }
  }

  // Following methods wrap a prepared statement
  
  public void setBoolean(int parameterIndex, boolean x) throws SQLException
  {
    logPSValue(parameterIndex, x);
    ps.setBoolean(parameterIndex, x);
  }

  public void setInt(int parameterIndex, int x) throws SQLException
  {
    logPSValue(parameterIndex, x);
    ps.setInt(parameterIndex, x);
  }

  public void setLong(int parameterIndex, long x) throws SQLException
  {
    logPSValue(parameterIndex, x);
    ps.setLong(parameterIndex, x);
  }
  
  public void setString(int parameterIndex, String x) throws SQLException
  {
    logPSValue(parameterIndex, x);
    ps.setString(parameterIndex, x);
  }
  
  public void setNull(int parameterIndex, int type) throws SQLException
  {
    logNullPSValue(parameterIndex, type);
    ps.setNull(parameterIndex, type);
  }
  
  protected void setStringIndex(int paramIndex, String value) throws SQLException {
    if(value != null) {
      setString(paramIndex, value);
    } else {
      // A null string is bound as SQL NULL of type VARCHAR.
      setNull(paramIndex, Types.VARCHAR);
    }
  }
  
  protected void setTimestamp(int timestampColumnIndex, Timestamp timestamp) throws SQLException {
    logPSStimestamp(timestampColumnIndex, timestamp);
    ps.setTimestamp(timestampColumnIndex, timestamp);
  }

  private void debugResetPreparedStatementValues()
  {
    preparedStatementValues = new StringBuilder();
    // Each row's text starts with its 1-based position in the current batch, e.g. "1: " before the
    // first row, because this runs after batchCount is incremented.
    preparedStatementValues.append(batchCount+1);
    preparedStatementValues.append(": ");
  }
  
  private void debugAddSingleBatchToLog()
  {
    if (log.isDebugEnabled())
    {
      // The debug buffers are prepared at construction when debug logging is on; otherwise they
      // start empty.
      preparedStatementList.add(preparedStatementValues.toString());
      debugResetPreparedStatementValues();
    }
  }
  
  private void debugInitialize()
  {
    if (log.isDebugEnabled())
    {
      debugResetPreparedStatementValues();
      preparedStatementList = new ArrayList<String>(MAX_BATCH_COUNT);
    }
  }
  
  private void debugWriteLogs()
  {
    if (log.isDebugEnabled())
    {
      log.debug("Error executing following SQL batch: ", sql);
      for (String toLog : preparedStatementList)
      {
        log.debug(toLog);
      }
    }
  }
  
  private void logPSValue(int parameterIndex, int value) {
    if (log.isDebugEnabled()) {
      logPSValue("Integer: ", parameterIndex, value);
    }
  }
  
  private void logPSStimestamp(int parameterIndex, Timestamp value) {
    if (log.isDebugEnabled()) {
      logPSValue("Timestamp: ", parameterIndex, value.toString());
    }
  }

  private void logPSValue(int parameterIndex, long value) {
    if (log.isDebugEnabled()) {
      logPSValue("Long: ", parameterIndex, value);
    }
  }
  
  private void logPSValue(int parameterIndex, boolean value) {
    if (log.isDebugEnabled()) {
      logPSValue("Boolean: ", parameterIndex, value);
    }
  }
  
  private void logNullPSValue(int parameterIndex, int type) {
    if (log.isDebugEnabled()) {
      // For NULL the SQL type code is logged as the value.
      logPSValue("Null: ", parameterIndex, type);
    }
  }

  private void logPSValue(int parameterIndex, String value) {
    if (log.isDebugEnabled()) {
      logPSValue("String: ", parameterIndex, value);
    }
  }
  
  private void logPSValue(String type, int parameterIndex, Object value) {
    // Appends "type index:value:", so setInt(2, 5) adds "Integer: 2:5:" to the current row.
    preparedStatementValues.append(type);
    preparedStatementValues.append(parameterIndex);
    preparedStatementValues.append(":");
    preparedStatementValues.append(value);
    preparedStatementValues.append(":");    
  }
}
