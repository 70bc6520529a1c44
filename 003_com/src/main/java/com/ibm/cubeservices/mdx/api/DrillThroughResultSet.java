/*
 * Holds the column names, column types and the whole row list given to the constructor, and hands
 * rows out through a forward-only cursor, nextRow, which hasMoreRows compares with the row count
 * and getNextRow advances. After close, every accessor that calls checkOpen throws
 * ClosedResultSet, so the row list dropped by close is never read again.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

import java.util.ArrayList;

/**
 * The rows of a drill-through request, received whole from the server and handed out one row at
 * a time.
 */
public class DrillThroughResultSet implements IDrillThroughResultSet {
	private String[] columnNames;
	private int[] columnTypes;
	private ArrayList rows;
	private int nextRow = 0;
	private boolean closed = false;

	public DrillThroughResultSet(String[] columnNames, int[] columnTypes, ArrayList rows) {
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
		this.rows = rows;
	}

	public String[] getColumnNames() throws MDXException {
		checkOpen();
		return columnNames;
	}

	public int[] getColumnTypes() throws MDXException {
		checkOpen();
		return columnTypes;
	}

	public boolean hasMoreRows() throws MDXException {
		checkOpen();
		return nextRow < rows.size();
	}

	public Object[] getNextRow() throws MDXException {
		checkOpen();
		if (nextRow >= rows.size())
			throw new MDXException.EndOfRowsException();
		// Each element of rows must be an Object[]; the post-increment returns row n and leaves
		// the cursor at n+1.
		return (Object[]) rows.get(nextRow++);
	}

	private void checkOpen() throws MDXException {
		if (closed)
			throw new MDXException.ClosedResultSet();
	}

	public void close() throws MDXException {
		closed = true;
		// Dropping the rows is possible because checkOpen guards every reader of them.
		rows = null;
	}

	public boolean isMDResultSet() {
		return false;
	}

	public boolean isDDLResult() {
		return false;
	}

	public boolean isDrillThroughResultSet() {
		return true;
	}

	public boolean isV5Result() {
		return false;
	}
}
