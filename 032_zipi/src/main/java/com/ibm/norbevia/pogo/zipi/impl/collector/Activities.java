/*
 * Saves activity records through a primary-key cache built for the activity table, adding a
 * process name that a ProcessMapper derives from the event's target service. Batch preparation,
 * lookup statement access and closing are all passed straight to that cache.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.ZipiEvent;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.tables.ActivityTable;

import java.sql.SQLException;

/**
 * Handles services and processes for activities.
 */
public class Activities {

  private final MultiColumnPrimaryKeyCache activityCache;
  private final ProcessMapper processMapper;

  public Activities(ZipiDatabase zipiDB) {
    // Uses a new ProcessMapper; the other constructor lets a caller supply its own.
    this(zipiDB, new ProcessMapper());
  }

  public Activities(ZipiDatabase zipiDB, ProcessMapper processMapper) {
    // initialize the primary key table
    activityCache = ActivityTable.createPrimaryKeyCache(zipiDB);
    this.processMapper = processMapper;
  }

  public long saveActivity(ZipiEvent event) throws SQLException {
    String serviceName = event.getTargetService();
    String processName = processMapper.getProcessName(serviceName);
    // Action, object path, target service and its mapped process name go to the cache together,
    // and the long the cache returns is handed back to the caller.
    return activityCache.saveRecord(event.getAction(),
                                    event.getObjectPath(),
                                    serviceName,
                                    processName);
  }

  public void prepareBatch() throws SQLException {
    activityCache.prepareBatch();
  }

  public void close() {
    activityCache.close();
  }

  public LookupBatchPreparedStatement getLookupBatchPreparedStatement() {
    return activityCache.getLookupBatchPreparedStatement();
  }

  public void createLookupSQLBuilder() throws SQLException {
    activityCache.createLookupSQLBuilder();
  }
}
