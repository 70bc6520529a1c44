/*
 * Wraps a JDBC result set read over a pooled connection, passing column metadata and row reads
 * straight through. Closing it returns the connection to its pool.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.sql.ColumnInfo;
import com.zalnenex.mdx.sql.JDBCConnectionWrapper;
import com.zalnenex.mdx.sql.JDBCResultSet;
import com.norbevia.cubics.providers.cubingservices.util.CSConnectionPool;

public class CSQueryResultIterator {
	
		private CSConnectionPool pool;
		private JDBCConnectionWrapper wrapper;
	
		private JDBCResultSet resultSet;
		
		public CSQueryResultIterator(CSConnectionPool pool, JDBCConnectionWrapper wrapper, JDBCResultSet resultSet) {
			
			this.pool = pool;
			this.wrapper = wrapper;
			this.resultSet = resultSet;
		
		}
		
		/**
		 * Calling close here releases a connection the caller never closed once the iterator is
		 * collected.
		 */
		public void finalize() {
			close();
		}
		
		public String[] getColumnNames() throws CubeException.UnexpectedException, CubeException.CancelException {
	        return resultSet.getColumnNameArray();
	    }
	      
	    
	    public ColumnInfo[] getColumnTypes() throws CubeException.UnexpectedException {
	    	return resultSet.getColumnTypes();
	      }
	    
	    
	    public void getNextRow(Object[] row) throws CubeException.UnexpectedException, CubeException.CancelException {
	        resultSet.getNextRow(row);
	     }
	    public void getNextRow(Object[] row, boolean trimStrings) throws CubeException.UnexpectedException, CubeException.CancelException {
	        resultSet.getNextRow(row, trimStrings);
	     }
	    
	    public boolean hasNext() throws CubeException.UnexpectedException {
	        return resultSet.hasMoreRows();
	    }
	    
	    
	    public void close() {
	    	
	    	// Any throwable from finalizing the result set is swallowed, so the connection release
	    	// below still runs.
	    	try {
	    		resultSet.finalize();
	    	}catch(Throwable t) {
	    		
	    	}
	    	
	    	// Pool and wrapper are nulled after release, so a second close, such as the one from
	    	// finalize, releases nothing.
	    	if(this.pool != null && this.wrapper != null ) {
			    this.pool.releaseConnection(this.wrapper);
			    this.pool = null;
			    this.wrapper = null;
	    	}
	    }
}
