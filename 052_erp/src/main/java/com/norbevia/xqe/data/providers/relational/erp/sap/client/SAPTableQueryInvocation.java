package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Facilitates getting sap query table from the given input.
 * 
 */
public class SAPTableQueryInvocation implements SAPQueryTable, SAPConstants {

	/**
	 * Thread pool to queue the query execution task
	 */
	private ExecutorService _exeService;
	/**
	 * Protects _sapQueryTable object
	 */
	private ReentrantReadWriteLock _sapQueryTableLock = new ReentrantReadWriteLock();
	/**
	 * Retrieved sap table data
	 */
	private SAPQueryTable _sapQueryTable;
	/**
	 * Processes large volume of standard table data in batches for a given
	 * where clause
	 */
	private SAPTableQueryBatchProcessor _batchProcessor;

	protected SAPTableQueryInvocation(String tableName,
			List<SAPFieldMetadata> fields, List<String> options,
			SAPClient client) {
		_exeService = client.getExecutorService();
		this._batchProcessor = new SAPTableQueryBatchProcessor(tableName,
				fields, options, client);
		// The batch reads start at once on the pool, before the first next call.
		_exeService.execute(_batchProcessor);
	}

	private SAPQueryTable getSAPQueryTable() {
		SAPQueryTable querytable = null;
		_sapQueryTableLock.readLock().lock();
		try {
			querytable = _sapQueryTable;
		} finally {
			_sapQueryTableLock.readLock().unlock();
		}
		return querytable;
	}

	@Override
	public String getFieldValue(String name) {
		// Only valid after next returned true; otherwise the current table is null.
		return getSAPQueryTable().getFieldValue(name);
	}

	@Override
	public boolean next() {
		boolean isDataAvailable = false;
		_sapQueryTableLock.writeLock().lock();
		try {
			// Moves within the current batch first and asks for the next batch only when it is
			// used up.
			if (_sapQueryTable != null && _sapQueryTable.next()) {
				isDataAvailable = true;
			} else {
				SAPQueryTable qtable = _batchProcessor.getNext();
				// A batch with no rows, or the end marker seen as null, ends iteration.
				if (qtable != null && qtable.next()) {
					isDataAvailable = true;
					_sapQueryTable = qtable;
				} else {
					_sapQueryTable = null;
				}
			}
		} finally {
			_sapQueryTableLock.writeLock().unlock();
		}
		return isDataAvailable;
	}
}
