/*
 * Post-processing filter that changes no data and only emits trace output. It walks the rows of
 * each edge, recursing into child rows, then traces each non-null cell from the result set's cell
 * iterator. Its initialize and release methods do nothing.
 */
package com.ibm.norbevia.xqe.resultsdk.util;

import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.ibm.norbevia.xqe.resultsdk.ICell;
import com.ibm.norbevia.xqe.resultsdk.ICellIterator;
import com.ibm.norbevia.xqe.resultsdk.IEdge;
import com.ibm.norbevia.xqe.resultsdk.ILogger;
import com.ibm.norbevia.xqe.resultsdk.IPostProcessingFilter;
import com.ibm.norbevia.xqe.resultsdk.IResultSet;
import com.ibm.norbevia.xqe.resultsdk.IRow;

import java.net.URL;

public class DumpResultSetPostProcessingFilter implements
		IPostProcessingFilter {

	@Override
	public void filterResultSet(String conversationID, CAMPassport passport,
			URL dispatcher, IResultSet result) {
		
		for (IEdge edge : result.getEdgeIterator()) {
			for (IRow row : edge.getRowIterator())
				processRow(row);
		}
		ICellIterator cellItr = result.getCellIterator();
		if (cellItr != null) {
			for (ICell cell : cellItr) {
				if (cell != null)
					cell.trace();
			}
		}
	}

	/**
	 * Each row is traced before its children, so trace output is in pre-order; a null child
	 * iterator ends recursion for that branch.
	 */
	private void processRow(IRow row) {
		row.trace();
		if (row.getChildRowIterator() == null)
			return;
		for (IRow childRow : row.getChildRowIterator()) {
			processRow(childRow);
		}

	}

	@Override
	public void release(String sessionID) {
		// ignore
	}

	@Override
	public void initialize(ILogger logger) {
		// ignore
	}

}
