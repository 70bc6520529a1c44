package com.ibm.cognos.internal.relmd.vendor.access.resultset;

import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingError;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetIterator;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reference Implementation for a vendor result set
 *
 **/
public class RelmdResultSet implements VendorAccessResultSet, 
									   VendorAccessResultSetValues,
									   VendorAccessResultSetIterator {

	private final Statement m_statement;	        // JDBC statement
	private int m_columnCount;					// number of columns in result set
	private static final String BLANK_STRING = "";	// usage: to return an empty string
    
    private final ResultSet m_resultSet;	// JDBC result content
    
    private final VendorAccessHandler m_vendorAccessHandler;
    
    private int m_rowNum;   // row number reported with processing errors

    private VendorToolkit m_vendorToolkit;

    
    public RelmdResultSet(final ResultSet resultSet, final VendorAccessHandler vendorAccessHandler) {
    	this(null, resultSet, vendorAccessHandler);		
    }
    /**
     * With a null statement, close() releases only the result set; a non-null statement is closed
     * after the result set.
     */
    public RelmdResultSet(final Statement statement, final ResultSet resultSet, final VendorAccessHandler vendorAccessHandler) {
    	// set locals
    	m_resultSet = resultSet;
    	m_vendorAccessHandler = vendorAccessHandler;
    	// -1 marks column count unknown; next() then returns false without touching the result
    	// set.
    	m_columnCount = -1;
    	// Stays -1 in this class, so every processing error is reported with row -1.
    	m_rowNum = -1;
    	m_vendorToolkit = RelmdGateway.relmd().vendorToolkit();
    	
        if (null != resultSet) {
        
        	// ask JBDC how many columns there are
	        try {
	        	ResultSetMetaData metaData = resultSet.getMetaData();
	        	if (null != metaData)
	        		m_columnCount = metaData.getColumnCount();
			} catch (SQLException e) {
				String message = e.getMessage();
				resultSetProcessingError(message);
	        }
        }


        // Assigned last, after the metadata lookup; the constructor itself never closes the
        // statement.
        m_statement = statement;
    }
    
    
    
    
	/**
	 * With no handler the error object is built and dropped, so failures pass silently.
	 */
	private void resultSetProcessingError(String message) {
		
		VendorAccessToolkit vendorAccessToolkit = m_vendorToolkit.vendorAccessToolkit();
		
		ResultSetProcessingError resultSetProcessingError = 
			vendorAccessToolkit.resultSetProcessingError(m_rowNum, message);
		
		if (null != m_vendorAccessHandler) {
			// dont fail the gateway - just send it back to the handler and let it ignore it
			Handler<ResultSetProcessingError> resultSetProcessingErrorHandler = 
				m_vendorAccessHandler.resultSetProcessingErrorHandler();
			
			resultSetProcessingErrorHandler.handle(resultSetProcessingError);
		}
	}
	
	/**
	 * The result can be accessed through the iterator
	 * 
	 * The values are returned using the VendorAccessResultSetValues interface
	 */
	public VendorAccessResultSetValues values() {
		return this;
	}
    
	/**
	 * the iterator for this result set
	 */
	public VendorAccessResultSetIterator iterator() {
		return this;
	}
	
	/**
	 * move to the next row in the iterator
	 */
	public boolean next() {
		boolean next = false;
		
		// A result set with zero or unknown columns yields no rows and is never closed here.
		if (null != m_resultSet && 0 < m_columnCount) {
        	try {
				next = m_resultSet.next();
			} catch (SQLException e) {
				String errorMsg = e.getMessage();
				resultSetProcessingError(errorMsg);
			}
        	
        	// Reaching the end closes the result set and statement, so callers need not call
        	// close().
        	if (!next)
        		close();
        }
		
		return next;
	}
	
	/**
	 * close the result set and the statement
	 */
	public void close() {
		if (null != m_resultSet) {
        	try {
				m_resultSet.close();
			} catch (SQLException e) {
				resultSetProcessingError(e.getMessage());
			}
			// The statement is closed only when a result set exists, and only after it.
			if (null != m_statement) {
				try {
					m_statement.close();
				} catch (java.lang.NullPointerException e) {
					resultSetProcessingError(e.getMessage());
				}
				catch (SQLException e) {
					resultSetProcessingError(e.getMessage());
				}
			}
        }
	}
	
	/**
	 * get column value as a String
	 *  - columns are 1-based
	 *  - returns "" if there is no data in requests column for this row
	 */
	public String stringValue(final int index) {
		String stringValue = null;
		// Indexes 0 and below -1 are not screened here and go to the driver, whose error is
		// reported before "" is returned.
		if (index == -1 || m_columnCount < index)
			stringValue = BLANK_STRING;
		else {
			try {
				stringValue = m_resultSet.getString(index);
			} catch (SQLException e) {
				resultSetProcessingError("result set stringValue retrieval error: " + e.getMessage());
			}
		}

		// A SQL NULL, a failed read and an out-of-range index all become "", so callers cannot
		// tell them apart.
		if (null == stringValue)
			stringValue = BLANK_STRING;
		
		return stringValue;
	}
	
	/**
	 * get column value as an Integer
	 *  - columns are 1-based
	 *  - returns -1 for an index out of range
	 */
	public Integer intValue(final int index) {
		Integer intValue = null;
		// Only -1 and indexes past the column count give -1; a failed read returns null, and a SQL
		// NULL gives 0 under JDBC getInt.
		if (index == -1 || m_columnCount < index)
			intValue = -1;
		else {
			try {
				intValue = m_resultSet.getInt(index);
			} catch (SQLException e) {
				resultSetProcessingError("result set intValue retrieval error: " + e.getMessage());
			}
		}
		
		return intValue;
	}
	
	
}
