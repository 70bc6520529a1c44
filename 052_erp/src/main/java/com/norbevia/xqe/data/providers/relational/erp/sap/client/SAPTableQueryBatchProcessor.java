package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.sap.conn.jco.JCoParameterList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Processes the large volume of standard table rows in batches and provides an
 * interface to retrieve the output retrieved from the executed batches.
 * 
 */
class SAPTableQueryBatchProcessor implements Runnable {

	private static final SAPLogger logger = SAPLoggerFactory
			.getLogger(SAPTableQueryBatchProcessor.class);

	/**
	 * Standard table name.
	 */
	private final String _tableName;

	/**
	 * Fields to be retrieved from the standard table.
	 */
	private final List<SAPFieldMetadata> _fields;

	/**
	 * where clause options for the standard table.
	 */
	private final List<String> _options;

	/**
	 * SAP connection.
	 */
	private final SAPClient _client;

	/**
	 * Queue to hold the retrieved batch data table.
	 */
	private final BlockingQueue<SAPQueryTable> _queryResultQueue;

	/**
	 * Number of rows retrieved from the standard table.
	 */
	private int _totalRetrievedRows;

	/**
	 * Maximum number of rows to retrieve from the standard table; zero or
	 * less means no limit.
	 */
	private int _rowCount;

	/**
	 * Number of rows returned from the last executed batch.
	 */
	private int _returnedRowCount;

	/**
	 * Number of rows to retrieve in a single batch
	 */
	private int _batchSize;

	/**
	 * Number of rows to skip row before executing a batch on standard table
	 */
	private int _rowSkips;

	/**
	 * Holds query execution exception if any. If exception is not null, it is
	 * thrown to the caller of {@link #getNext()}.
	 */
	private volatile ERPException _queryExecException;

	/**
	 * Special table which indicates caller there is no more tables present to
	 * retrieve further data.
	 */
	private final SAPQueryTable _executionComplete;

	/**
	 * The maximum length of the field values that the table read function
	 * can return in one call
	 */
	private final int _tableReadFunDataFieldMaxLength;

	/**
	 * @param tableName
	 *            ERP standard table name
	 * @param fields
	 *            List of {@link SAPFieldMetadata} subset
	 * @param options
	 *            where clause
	 * @param client
	 *            {@link SAPClient} used to create connection to ERP
	 */
	protected SAPTableQueryBatchProcessor(String tableName,
			List<SAPFieldMetadata> fields, List<String> options,
			SAPClient client) {
		this._tableName = tableName;
		this._fields = fields;
		this._options = options;
		this._client = client;
		// The queue holds at most 20 batches, so put blocks the producer once the consumer falls
		// that far behind, bounding memory.
		int queueSize = 20;
		this._queryResultQueue = new ArrayBlockingQueue<>(queueSize);
		this._rowCount = client.getTableRowCount();
		this._batchSize = client.getTableQueryBatchSize();
		// A table with no data that serves only as the end marker; getNext compares against it and
		// returns null.
		this._executionComplete = new SAPTable(null, client);
		this._tableReadFunDataFieldMaxLength = client
				.getTableReadFunDataFieldMaxLength();
	}

	/**
	 * Gets data containing executed batch result. If there is no data left to
	 * return, method will return <code>null</code>
	 * 
	 * @return the next batch result, or <code>null</code> when all batches
	 *         have been returned
	 */
	protected SAPQueryTable getNext() {
		SAPQueryTable qtable = null;
		try {
			// Blocks until the producer puts a batch or the terminator, so every run ends in a
			// terminator put.
			qtable = _queryResultQueue.take();
		} catch (InterruptedException e) {
			throw new ERPException(e);
		}
		if (_executionComplete.equals(qtable)) {
			_queryResultQueue.offer(_executionComplete);
		}
		// Checked after take because a failed run still puts the terminator; the error is rethrown
		// on every later call.
		if (_queryExecException != null) {
			throw _queryExecException;
		}

		if (_executionComplete.equals(qtable)) {
			return null;
		}
		return qtable;
	}

	/**
	 * 
	 * Executes the standard table get data query in batches and it keeps
	 * retrieving the batch results and put it in to the queue until there is no
	 * data left to return.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// With a row limit below the batch size, the first batch asks for only the limit, e.g.
		// limit 30, batch 100 gives one read of 30.
		if (_rowCount > 0 && _rowCount < _batchSize) {
			_batchSize = _rowCount;
		}
		while (true) {
			SAPQueryTable sqtable = null;
			try {
				if (logger.isDebug()) {
					logger.debug("Executing batch with row count " + _batchSize
							+ ", row skips " + _rowSkips);
				}
				sqtable = executeBatch(_batchSize, _rowSkips);
				if (logger.isDebug()) {
					logger.debug("Batch execution completed.");
				}
				// The batch is queued before the counters move, so a blocked put delays the next
				// read rather than losing rows.
				_queryResultQueue.put(sqtable);
				_totalRetrievedRows += _returnedRowCount;
				// Skips grow by the requested size, not the returned count; a short batch ends the
				// loop anyway.
				_rowSkips += _batchSize;
				int remainingrows = _rowCount - _totalRetrievedRows;
				// A batch shorter than requested means the table is exhausted; with a positive
				// limit, reaching it also ends the run.
				if (_returnedRowCount < _batchSize
						|| (_rowCount > 0 && remainingrows <= 0)) {
					putTerminator();
					break;
				}
				// Shrinks the last batch to the rows still allowed, e.g. limit 250, batch 100:
				// reads 100, 100, then 50.
				if (_rowCount > 0 && remainingrows < _batchSize) {
					_batchSize = remainingrows;
				}
			} catch (Exception e) {
				logger.error("Query execution failed", e);
				_queryExecException = new ERPException(e);
				putTerminator();
				break;
			}
		}
	}

	private void putTerminator() {
		try {
			// If interrupted here the terminator is not queued, and a waiting getNext stays
			// blocked.
			_queryResultQueue.put(_executionComplete);
		} catch (InterruptedException e) {
			logger.debug(e);
		}
	}

	/**
	 * Executes a batch and return executed batch result
	 * 
	 * @param q_tablerowCnt
	 *            number of rows to read
	 * @param q_tablerowSkips
	 *            number of rows to skip
	 * @return the batch result
	 */
	private SAPQueryTable executeBatch(int q_tablerowCnt, int q_tablerowSkips) {
		int rowlen = 0;
		SAPQueryTable saptable = null;
		List<String> selectedfields = new ArrayList<>();
		Map<String, Integer> fieldIndexMap = new HashMap<>(_fields.size());
		int queryIndex = 0;
		List<JCoParameterList> parameterList = new ArrayList<JCoParameterList>();
		for (SAPFieldMetadata field : _fields) {
			// Fields are packed into groups whose summed lengths fit the read function's limit;
			// each group is a separate call with the same skip and count.
			rowlen += field.getLength();
			if (rowlen <= _tableReadFunDataFieldMaxLength) {
				selectedfields.add(field.getName());
				// Maps each field to the index of the call that returns it, for SAPTablesWrapper
				// to route lookups.
				fieldIndexMap.put(field.getName(), queryIndex);
				continue;
			}
			// A first field longer than the limit alone is skipped here and rejoins on the next
			// group with its length carried in rowlen.
			if (selectedfields.size() > 0) {
				if (logger.isDebug()) {
					int temp = (rowlen - field.getLength());
					logger.debug("row length " + temp);
				}
				JCoParameterList result = _client.getTableData(_tableName,
						selectedfields, _options, q_tablerowCnt, q_tablerowSkips);
				parameterList.add(result);
				selectedfields.clear();
				selectedfields.add(field.getName());
				fieldIndexMap.put(field.getName(), ++queryIndex);
				rowlen = field.getLength();
			}
		}
		// Sends the last, unfilled group; with no fields there is no call and the list stays
		// empty.
		if (selectedfields.size() > 0) {
			JCoParameterList result = _client.getTableData(_tableName,
					selectedfields, _options, q_tablerowCnt, q_tablerowSkips);
			parameterList.add(result);
		}
		if (parameterList.size() == 1) {
			SAPTable tobj = new SAPTable(parameterList.get(0), _client);
			// The returned count drives the loop in run, which reads it right after this returns.
			_returnedRowCount = tobj.getRowCount();
			saptable = tobj;
		} else {
			// Several calls are combined; the row count comes from the first call only.
			SAPTablesWrapper twobj = new SAPTablesWrapper(parameterList,
					_client, fieldIndexMap);
			_returnedRowCount = twobj.getRowCount();
			saptable = twobj;
		}
		return saptable;
	}
}
