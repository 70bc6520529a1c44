package com.norbevia.jdbc.driver;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * This is a concrete implementation of a forward-only resultset that reads its rows
 * one at a time from a queue filled asynchronously.
 *
 */
public class AsyncJdbcForwardOnlyResultSet extends AsyncJdbcResultSet {

	   /**
	    * Holds only the row last taken from the queue; earlier rows are not kept, so nothing can
	    * be revisited.
	    */
	   private Row mNextRow = null;
	   
	   public AsyncJdbcForwardOnlyResultSet(List<String> columnNames, BlockingQueue<Row> queue) {
	        super(columnNames, queue);    
	    }

   /**
    * Moves forward by one row rather than rewinding, so after rows have been read it does not
    * return to the first one.
    */
   public boolean first() throws SQLException {
        if (!this.eof) {
            return this.next();
        }
        return false;
    }
    
    /**
     * Reads only from the row last taken; before the first next() and after the end marker it
     * returns null.
     */
    protected String getValue(final String columnName) throws SQLException {
        if (mNextRow != null) {
            Map<String,String> rowData = mNextRow.getRowData();
            return rowData.get(columnName);
        }
        return null;
    }
    
    
    @Override
    public int getType() throws SQLException {
        return TYPE_FORWARD_ONLY;
    }
    
    @Override
    public boolean next() throws SQLException {
        if (!this.eof) {
        	try {
        		// wait if no row is available or grab the next row
        		mNextRow = mRowQueue.take(); 
        		// The end marker is consumed here, so later calls return false without blocking on
        		// the queue again.
        		if (mNextRow instanceof EOFRow) {
                       this.eof = true;
                       return false;
                } else {
                	return true;
                }
        	} catch (InterruptedException ie) {return false;}
        } 
        // reached the end 
        return false;
    }
    
    @Override
    public boolean previous() throws SQLException {
        // Can not support this, but we must maintain conformance
        // since this is allowed in the resultset interface
        return false;
    }
}
