/*
 * Restricts an RSAPI result to all rows, the first N rows or the last N rows, chosen by the sign
 * of the id passed to the constructor. Both toList and iterateResult walk the edge iterator of a
 * partial dataset and filter as they go. Leading rows are counted off, while trailing rows are
 * kept in a map that drops its eldest entry once it holds more than N. A zero id keeps every row
 * in toList and hands iterateResult straight to the parent class.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metrics.IteratorProfilingManager;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RSAPIPartialQueryResult extends RSAPIQueryResult {

	/**
	 * Number of rows to keep, the absolute value of the id; an id of -3 keeps 3 trailing rows.
	 */
	final int rowCount;
	/**
	 * The sign selects the mode: 0 for every row, positive for the leading rows, negative for the
	 * trailing rows.
	 */
	final int index;
	
	public RSAPIPartialQueryResult(RSAPIDataset dataset, ExecutionEnvironment env, int id) {
		super(dataset, env);
		index = id;
		rowCount = Math.abs(id);
	}
	
	@Override
	public <T> List<T> toList(Class<T> elementType) {
		List<Value[]> result = new ArrayList<Value[]>();
		// Data rows are counted from 1, so the leading-rows test below admits exactly rowCount
		// rows.
		int rowPosition = 1;
		LinkedHashMap<Integer, Value[]> tailResultQueue = new CircularHashMap<Integer, Value[]>();
		RSAPIPartialDataset partialDataset = QueryEngine.getInstance().getPartialDataset(this.rsapiDataset, new int[]{0}, new int[]{0}, true, false, this.execEnv);
		RSAPIEdgeRowset rowset = partialDataset.getMasterDataset().getEdge(0).getRowsets()[0];
		RSAPIEdgeIterator it = partialDataset.edgeIterator(0);
		try {
			RSAPIColumn[] cols = rowset.getColumns();
			FormatService formatService = FormatService.getInstance();
			FormatId[] formatIds = new FormatId[cols.length];
			
			Value[] headers = new Value[cols.length];
			for (int i = 0; i < cols.length; i++) {
				// first put in headers
				headers[i] = DataValueFactory.createStringValue();
				headers[i].set(cols[i].getName());
				
				// while we're iterating, lookup the formatIds
				String format = cols[i].getFormat();
				// A declared format string wins; with none, numeric columns fall back to the
				// default number format and all others to the invalid id.
				if (format != null && format.length() > 0){
					formatIds[i] = formatService.registerV5Format(format, null);
				} else {
					if (cols[i].getDatatype().isNumeric()) {
						formatIds[i] = FormatId.DEFAULT_NUMBER_FORMAT_FID;
					} else {
						formatIds[i] = FormatId.INVALID_FORMAT_FID;
					}
				}
			}
			result.add(headers);

			RSAPIRow rsapiRow = null;
			
			while ((rsapiRow = it.next()) != null) {
				Value[] row = new Value[cols.length];
				for (int i = 0; i < cols.length; i++) {
					Value val = (Value)rsapiRow.getColumn(i);
					if (val != null && !val.isNull()) {
						row[i] = (Value) val.copy();
						// Only values still carrying the invalid id take the column's format, so a
						// value's own format is kept.
						if (row[i].getFormatId() == FormatId.INVALID_FORMAT_FID) {
							row[i].setFormatId(formatIds[i]);
						}
					} else {
						row[i] = null;
					}
				}
				if (this.index == 0) {
					result.add(row);
				} else if (!this.isTail()) {
					// With rowCount 2, rows 1 and 2 are added and the third row ends the loop; the
					// finally block still releases the iterator and the datasets.
					if (rowPosition <= this.rowCount) {
						result.add(row);
						rowPosition++;
					} else {
						break;
					}
				} else if (isTail()){
					// The map keeps insertion order and evicts the oldest entry past rowCount, so
					// for rows 1 to 5 and rowCount 3 it ends holding rows 3, 4 and 5.
					tailResultQueue.put(XQEIntegerPool.getInteger(rowPosition), row);
					rowPosition++;
				}
			}
		}
		finally {
			if (it != null) {
				it.release();
			}
			if (partialDataset != null) {
				partialDataset.release();
			}
			this.rsapiDataset.releaseResultset(this.execEnv);
		}
		if (isTail() && tailResultQueue.size() > 0) {
			// The trailing rows follow the header in their original order.
			result.addAll(tailResultQueue.values());
		}
		
		return CollectionCast.downcast(result, Value[].class, elementType);
	}
	
	@Override
	public void iterateResult(RSAPIRowCallback callback) {
		RSAPIPartialDataset partialDataset = null;
        RSAPIEdgeRowset rowset = null;
        RSAPIEdgeIterator it = null;
        // A zero index uses the parent's iteration, including its re-run passes and cache flag.
        if (this.index == 0) {
        	super.iterateResult(callback);
        	return;
        }

        XQETrace trace = this.execEnv.getTrace();
        	
        // Without a trace in the environment, a new one with the request's execution trace levels
        // is created and registered with the profiler.
        if (trace == null) {
			trace = new XQETrace();
			QueryEngineLoggingUtils.addExecutionTraceLevels(trace,
            								this.execEnv.getRequestEnvironment());        	
        }
        IteratorProfilingManager profilingMgr = IteratorProfilingManager.getInstance();
	    profilingMgr.registerProfiler(trace);

        try {
        	if (!this.isTail()) {
        		// Leading mode passes rowCount to the engine where the tail case passes 0; every
        		// row the iterator then yields goes to the callback without further counting here.
        		partialDataset = QueryEngine.getInstance().getPartialDataset(this.rsapiDataset, new int[]{0}, new int[]{this.rowCount}, true, false, this.execEnv);
        	} else {
        		partialDataset = QueryEngine.getInstance().getPartialDataset(this.rsapiDataset, new int[]{0}, new int[]{0}, true, false, this.execEnv);
        	}
			rowset = partialDataset.getMasterDataset().getEdge(0).getRowsets()[0];
			it = partialDataset.edgeIterator(0);
			
			RSAPIColumn[] columns = rowset.getColumns();
			FormatService formatService = FormatService.getInstance();
			FormatId[] formatIds = new FormatId[columns.length];

			for(int i = 0; i < columns.length; i++) {
				String format = columns[i].getFormat();
				if (format != null && format.length() > 0){
					formatIds[i] = formatService.registerV5Format(format, null);
				} else {
					if (columns[i].getDatatype().isNumeric()) {
						formatIds[i] = FormatId.DEFAULT_NUMBER_FORMAT_FID;
					} else {
						formatIds[i] = FormatId.INVALID_FORMAT_FID;
					}
				}
			}
			
			int rowPosition = 0;
			RSAPIRow rsapiRow = it.next();
            LinkedHashMap<Integer, RSAPIRow> rowQueue = new CircularHashMap<Integer,RSAPIRow>();
			while (rsapiRow != null) {
				if (this.isTail()) {
					// Rows are copied before queuing, because they are held until the iterator is
					// exhausted and only then delivered together.
					rowQueue.put(XQEIntegerPool.getInteger(rowPosition), (RSAPIRow)rsapiRow.copy());
				} else {
					callback.consumeRow(rsapiRow, columns, formatIds);
				}
				rsapiRow = it.next();
				rowPosition++;
			}
			if (this.isTail()) {
				for(RSAPIRow row : rowQueue.values()) {
					callback.consumeRow(row, columns, formatIds);
				}
			}
			// a partial result cannot be iterated again
			if(callback.reRun()) {
				throw new XQERuntimeException();
			}
    		profilingMgr.logProfiling(partialDataset.getMasterDataset(), this.execEnv);			
        }
        finally {
			if(it != null) {
				it.release();
			}
			if(partialDataset != null) {
				partialDataset.release();
				profilingMgr.unregisterProfiler();
			}
        }
	}
	
	private boolean isTail() {
		return this.index < 0;
	}

	// keeps only the last rowCount entries
	private class CircularHashMap<K,V> extends LinkedHashMap<Integer,V> {
		private static final long serialVersionUID = 5034547672977278170L;

		@Override
	    protected boolean removeEldestEntry(Map.Entry<Integer, V> eldest) {
	       // Evicts as soon as the map holds more than rowCount entries, so at most rowCount
	       // remain.
	       return size() > rowCount;
	    }
	}
}
