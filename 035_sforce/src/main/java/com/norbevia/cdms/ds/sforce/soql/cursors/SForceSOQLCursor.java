package com.norbevia.cdms.ds.sforce.soql.cursors;

import com.norbevia.cdms.ds.sforce.request.SForceConnectionParams;
import com.norbevia.cdms.ds.sforce.request.SForceException;
import com.norbevia.cdms.ds.sforce.request.SForceRequestManager;
import com.norbevia.cdms.ds.sforce.request.SForceResultSet;
import com.norbevia.cdms.ds.sforce.request.resultset.ISForceQueryResultRecord;
import com.norbevia.cdms.ds.sforce.soql.parsers.ISForceSOQLQuery;

/**
 * A row cursor over the results of a SOQL query. Each call to
 * <code>next()</code> returns the column values of the next row.
 */
public abstract class SForceSOQLCursor{
	protected ISForceSOQLQuery query;
	private  SForceResultSet queryResult;
	protected SForceConnectionParams connectionParams;
	/**
	 * Volatile so a close() from another thread is seen by the constructor check and by later
	 * reads.
	 */
	private volatile boolean closed = Boolean.FALSE;
	private SForceTableRecordCursor currentCursor;
	
	 protected SForceSOQLCursor(SForceConnectionParams connectionParams,
			 ISForceSOQLQuery query){
		 this.connectionParams = connectionParams;
		 this.query = query;
	
		 // Fetches all batches up front; if close() has already run by now, the result is closed
		 // right away.
		 queryResult = SForceRequestManager.getInstance().query(this.connectionParams, this.query.getSOQL(), true);
		 if( isClosed())
			 queryResult.close();
	 }

	/**
	 * @return <code>true</code> if this cursor is closed, else <code>false</code>.
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Returns the column values of the next row in the data set.
	 * <p>
	 * The default position of a cursor on a resultset is before the first row.
	 * The first call to the method <code>next()</code> will make the first row
	 * the current row; the second call makes the second row the current row,
	 * and so on.
	 * </p>
	 * 
	 * @return a list of column values for the current row, or
	 * <code>null</code> if all rows have been retrieved.
	 */
	public ISForceColumnValue[] next() {
		try {
			// Each query result record becomes its own cursor whose rows expand the child tables,
			// so one source record may yield many rows or none.
			if (currentCursor == null || !currentCursor.hasNext()) {
				currentCursor = getNextCursor();
			}

			// The fresh cursor may have no rows, for example when a child table is empty but has
			// size zero; then null is returned even if more source records remain.
			if (currentCursor != null && currentCursor.hasNext()) {
				return currentCursor.next();
			} else {
				return null;
			}
		} catch (Throwable t) {
			// Any failure is rethrown through SForceException; the null after it is reached only
			// if rethrow returns.
			SForceException.rethrow(t);
		}

		return null;
	}

	private SForceTableRecordCursor getNextCursor() throws Throwable {
		if (queryResult.hasNext()) {
			ISForceQueryResultRecord record = queryResult.next();
			ISForceRecord tableRecord = query.getTableRecord();
			// The shared table record is reset to size 1 for every source record, so rows from an
			// earlier cursor must not be read after this call.
			tableRecord.initialize(1);
			processRecord(record, query, query.getOuterTableName(),
					tableRecord);
			return new SForceTableRecordCursor(tableRecord);
		}

		return null;
	}
	
	protected abstract void processRecord(ISForceQueryResultRecord record, ISForceSOQLQuery query,
			String name, ISForceRecord currentRecord);
	

	
	/**
	 * Closes the cursor and its underlying query result.
	 */
	public void close() {
		closed = true;
		if (queryResult != null) {
			queryResult.close();
		}
	}
	
	/**
	 * Walks row indexes 0..getSize()-1 of a single filled table record.
	 */
	private class SForceTableRecordCursor{
		private ISForceRecord record;
		int recordSize=0;
		int currentPosition =0;
		
		SForceTableRecordCursor(ISForceRecord record){
			this.record = record;
			recordSize = record.getSize();
			
		}
		
		public boolean hasNext(){
			return (currentPosition < recordSize);
		}
		
		public ISForceColumnValue[] next(){
			return record.getRecord(currentPosition++);
		}
	
	}

}
