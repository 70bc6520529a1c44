/*
 * Exposes usage indicators as a result set. getUsage places a UsageTable in the output array. The
 * table copies the snapshot from UsageTrackingService once, when it is built. Each call to next()
 * loads one indicator's category, name and value into a reused row buffer, which the 1-based
 * column getters read.
 */
package com.norbevia.xqe.function.udf.builtin;

import com.norbevia.xqe.function.udf.sdk.Table;
import com.norbevia.xqe.util.usage.IndicatorSnapshot;
import com.norbevia.xqe.util.usage.UsageTrackingService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

public class Usage {

  /**
   * The cast to Object[] lets the compiler accept a Table in the ResultSet array slot.
   */
  public static void getUsage(ResultSet[] rs) {
    ((Object[]) rs)[0] = new UsageTable();
  }
  
  /**
   * Table of usage indicators with three columns: category, name and value.
   */
  private static class UsageTable extends Table {
    
    private static final int NCOLUMNS = 3;

    /**
     * Cursor into list. It equals list.size() once every row has been returned.
     */
    private int index = 0;
    private LinkedList<IndicatorSnapshot> list;
    private Object[] objects = new Object[NCOLUMNS];

    public UsageTable() {
      list = UsageTrackingService.getSnapshot();
    }
    
    public boolean next() {
      if (index == list.size()) {
        return false;
      }
      // Populate the objects based on the current row
      IndicatorSnapshot i = list.get(index);
      objects[0] = i.getCategory();
      objects[1] = i.getName();
      objects[2] = i.getValue();
      index++;
      return true;
    }
    
    @Override
    public Object getObject(int index) {
      // Column numbers are 1-based, as in JDBC. The parameter shadows the cursor field.
      return objects[index-1];
    }
    
    @Override
    public String getString(int index) {
      // The typed getters cast the stored value, so asking for a column as the wrong type throws
      // ClassCastException.
      return (String)objects[index-1];
    }
    
    @Override
    public int getInt(int index) {
      return (Integer)objects[index-1];
    }
    
    @Override
    public long getLong(int index) {
      return (Long)objects[index-1];
    }
    
    @Override
    public boolean wasNull() throws SQLException {
      // Always false, so no stored value is ever reported as SQL null.
      return false;
    }
    
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
      throw new SQLException("Method not supported by DQM JDBC Driver");
    }
    
    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
      throw new SQLException("Method not supported by DQM JDBC Driver");
    }
    
  }
 }
