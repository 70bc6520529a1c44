/*
 * Wraps an RSAPI dataset and its execution environment and offers two ways to read the rows of
 * edge 0 of a partial dataset requested from the query engine. toList materializes every row as an
 * array of values behind a header row of column names, then releases the dataset's result set.
 * iterateResult streams the rows to a callback, repeating passes while the callback asks for them.
 * Both derive a format id per column the same way, and release uses the inherited released flag so
 * that it releases the result set at most once.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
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
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryResult;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>RSAPIQueryResult</code> provides access to the result of a RSAPI call.
 */
public class RSAPIQueryResult extends V5QueryResult {
	
	/**
	 * Source of the rows; its result set is released by toList and by release.
	 */
	protected final RSAPIDataset rsapiDataset;
	protected final ExecutionEnvironment execEnv;
	
	/**
	 * Creates a result for the given dataset.
	 * 
	 * @param dataset 
	 * 	The RSAPI dataset
	 * @param env
	 * 	The execution environment
	 */
	public RSAPIQueryResult(RSAPIDataset dataset, ExecutionEnvironment env) {
		super();
		rsapiDataset = dataset;
		this.execEnv = env;
	}

	public <T> List<T> toList(Class<T> elementType) {
		// Element 0 is the header row and data rows follow in iterator order, so an empty result
		// still holds one entry.
		List<Value[]> result = new ArrayList<Value[]>();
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
					// Missing values and values reporting isNull stay null in the array; all
					// others are stored as copies.
					if (val != null && !val.isNull()) {
						row[i] = (Value) val.copy();
						if (row[i].getFormatId() == FormatId.INVALID_FORMAT_FID) {
							row[i].setFormatId(formatIds[i]);
						}
					} else {
						row[i] = null;
					}
				}
				result.add(row);
			}
		}
		finally {
			if (it != null) {
				it.release();
			}
			if (partialDataset != null) {
				partialDataset.release();
			}
			// Runs even if reading fails, so the result set is released after every toList call; a
			// later release() still proceeds because the released flag is not set here.
			this.rsapiDataset.releaseResultset(this.execEnv);
		}
		
		return CollectionCast.downcast(result, Value[].class, elementType);
	}
	
	public <T> List<T> toList(Class<T> elementType, int index) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Release the result set. Following this call, the result set object may not be used further.
	 */
	public void release() {
		// compareAndSet lets only the first caller through, so repeated or concurrent calls
		// release once.
		if (!this.released.compareAndSet(false, true)) {
			return;
		}
		this.rsapiDataset.releaseResultset(this.execEnv);
	}

	public void iterateResult(RSAPIRowCallback callback, int rowCount) {
		throw new UnsupportedOperationException();
	}
	
	public void iterateResult(RSAPIRowCallback callback) {
		RSAPIPartialDataset partialDataset = null;
        RSAPIEdgeRowset rowset = null;
        RSAPIEdgeIterator it = null;
        XQETrace trace = null;

        trace = this.execEnv.getTrace();

        // Without a trace in the environment, a new one with the request's execution trace levels
        // is created so the profiler always has a trace.
        if (trace == null) {
			trace = new XQETrace();
			QueryEngineLoggingUtils.addExecutionTraceLevels(trace,
            								this.execEnv.getRequestEnvironment());        	
        }

        IteratorProfilingManager profilingMgr = IteratorProfilingManager.getInstance();
	    profilingMgr.registerProfiler(trace);
        
        try {
			// Flags the decoration before the partial dataset is requested, so the flag is in
			// place for the fetch that follows.
			if (callback.needReIterateRows()) {
				setForceCacheInXValueDecoration();
			}
			partialDataset = QueryEngine.getInstance().getPartialDataset(this.rsapiDataset, new int[]{0}, new int[]{0}, true, false, this.execEnv);
			rowset = partialDataset.getMasterDataset().getEdge(0).getRowsets()[0];
			it = partialDataset.edgeIterator(0);
			
			RSAPIColumn[] columns = rowset.getColumns();
			FormatService formatService = FormatService.getInstance();
			FormatId[] formatIds = new FormatId[columns.length];

			// Same rules as toList: a declared format string is registered; otherwise numeric
			// columns get the default number format and the rest the invalid id.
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
			
			RSAPIRow rsapiRow = null;
			while ((rsapiRow = it.next()) != null) {
				callback.consumeRow(rsapiRow, columns, formatIds);
			}

			// iterate the rows again for as long as the callback asks for it
			while(callback.reRun()) {
				// Each extra pass rewinds the iterator first; the loop ends only when reRun
				// returns false.
				it.reset();
				while ((rsapiRow = it.next()) != null) {
					callback.consumeRow(rsapiRow, columns, formatIds);
				}
			}
    		// Profiling is logged only after all passes complete; an exception skips it.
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
	/**
	 * Called from iterateResult when callback.needReIterateRows() is true.
	 * Sets forceCache to true on the first XValueDecoration found in the rsapiDataset.
	 */
    protected void setForceCacheInXValueDecoration() {
    	IXQEQueryNode xnode = this.rsapiDataset.getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XVALUEDECORATION, false);
    	
    	// A null result or a node of another class fails the instanceof test, and nothing is set.
    	if (xnode instanceof XValueDecoration) {
			((XValueDecoration) xnode).setForceCache(true);
		}
    }
}
