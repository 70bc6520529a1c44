package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.conn.bapi.JBapiTable;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.HashMap;
import java.util.Iterator;

/**
 *
 * SAP data object
 *
 */
public class SNWODPSAPData
{  
  /**
   * Data stored by table number
   */
  private HashMap<Integer, JBapiTable> data = 
    new HashMap<Integer, JBapiTable>();  
  
  /**
   * Returns the number of rows in the specified table
   * 
   * @param tableID table number
   * @return number of rows in the specified table, or -1 if table is not found
   */
  public int getRowCount(int tableID) {
    // The lookup is repeated after the check, so a table removed between the two calls would fail
    // here; callers are expected not to share this object across threads.
    if (isValid(tableID)) {
      return data.get(XQEIntegerPool.getInteger(tableID)).getNumRows();
    }
    return -1;
  }

  /**
   * Determines if input is a valid table number
   * 
   * @param tableID table number
   * @return true if table number maps to data stored in this object
   */
  private boolean isValid(int tableID) {
    return data.containsKey(XQEIntegerPool.getInteger(tableID));
  }
    
  /**
   * Returns true if the table with the supplied table number is in the
   * collection.
   * 
   * @param tableId the table number
   * @return true if the table is in the collection.
   */
  public boolean tableExists(int tableId) {
    return isValid(tableId);
  }
  
  /**
   * Remove the table with the supplied table id from the collection.
   * 
   * @param tableId the table number to be removed
   * @return true if the table was in the collection and removed
   */
  public boolean clear(int tableId) {
	// Removal and release go together: once a table leaves the map nothing else here can release
	// it.
	JBapiTable tab = data.remove(XQEIntegerPool.getInteger(tableId));
	if (tab != null) {
	  tab.release();
	  return true;
	} 
	else {
	  return false;
	}
  }

  /**
   * Stores data from SAP in this data object by table number
   * 
   * @param tableID table number
   * @param table contains the data being stored
   */
  public void setData(int tableID, JBapiTable table) {
	// A null table is silently ignored, so an existing entry under the same number is left in
	// place.
	if (table != null) {
      // An existing table under this number is replaced without being released.
      data.put(XQEIntegerPool.getInteger(tableID), table);
      if (SNWODPLog.isOn("DataQuery", 
            LogLevel.TRACE)) {
          SNWODPLog.getLogger("DataQuery").log(
              LogLevel.TRACE, 
            "Inserting Table with key: "+tableID);
      }
	}
  }

  /**
   * Returns SAP data stored by table number.
   * 
   * Note: data is returned as an object reference. It is illegal to hold onto
   * a reference to any part of the data as it is subject to change.
   * 
   * @param tableID
   * @return contains SAP data in table format
   */
  public JBapiTable getData(int tableID)
  {
    return data.get(XQEIntegerPool.getInteger(tableID));
  }
  
  /**
   * Helper function to move the internal row pointer of a specific table
   * to the given row.
   * 
   * @param tableId Table number to be modified
   * @param row row to be selected
   */
  public void setRow(int tableId, int row) {
    JBapiTable table = data.get(XQEIntegerPool.getInteger(tableId));
    if (table != null) {
      // Does nothing when the table number is unknown, so a bad number is not reported.
      table.moveTo(row);
    }
  }
  
  /**
   * Release this data.
   */
  public void release() {
    if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) {
      SNWODPLog.getLogger("DataQuery").log(
        LogLevel.TRACE, 
        "Releasing SAPData.");
    }
    if (data != null) {
      // The field is nulled before the tables are released, so any later call on this object fails
      // fast instead of reaching released tables.
      HashMap<Integer, JBapiTable> localMap = data;
      data = null;
      Iterator<JBapiTable> iter = localMap.values().iterator();
      while (iter.hasNext()) { 
        JBapiTable tab = iter.next();
        tab.release();
      }
      localMap.clear();
    }
  }
}
