package com.ibm.norbevia.relmd.vendor.access;

import java.sql.Connection;

/**
 * Allow clients to send commands on the database access (IE cancel, etc...)
 *
 */
public interface VendorAccessExecution {
  
  /**
   * Runs this function on the given JDBC connection.
   */
  public void run(Connection connection);
  
  /**
   * Stops a run that is in progress.
   */
  public void stop();
}
