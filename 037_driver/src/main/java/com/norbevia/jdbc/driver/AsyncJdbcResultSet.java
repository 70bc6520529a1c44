package com.norbevia.jdbc.driver;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * This is a concrete implementation of a resultset that reads its rows from a queue
 * filled asynchronously and keeps the rows already read.
 *
 */
public class AsyncJdbcResultSet extends JdbcResultSet {

	   protected BlockingQueue<Row>  mRowQueue = null;

	    /**
	     * The queue must end with an EOFRow, otherwise next() blocks in take() forever once the
	     * rows run out.
	     */
	    public AsyncJdbcResultSet(List<String> columnNames, BlockingQueue<Row> queue) {
	        super(columnNames);      
	        mRowQueue = queue;
	    }
	    
	    @Override
	    public boolean next() throws SQLException {
	        // Rows already fetched are replayed from mResults before the queue is touched again.
	        if ((this.currentIndex + 1) < this.mResults.size()) {
	            // index is not at the end yet
	            this.currentIndex++;
	            return true;
	        } else {
	        	// fetch next set of rows only if we have not exhausted all rows from backend
	        	try {
	        		if (eof) {
	        			return false;
	        		}
	        		// Blocks until a producer supplies a row; an interrupt ends iteration with
	        		// false.
	        		final Row nextrow = mRowQueue.take(); 
	        		if (nextrow instanceof EOFRow) {
	        			this.eof = true;
	        			return false;
	        		} else {
	        			// Each row is stored so later scrolling can return to it, which is why
	        			// this type is scroll-insensitive.
	        			this.addResult(nextrow);
		        		this.currentIndex++;
		        		return true;
	        		}
				} catch (InterruptedException ie) {return false;}
	        	
	        }
	    }    
	    
	    @Override
	    public int getType() throws SQLException {
	        return TYPE_SCROLL_INSENSITIVE;
	    }

}
