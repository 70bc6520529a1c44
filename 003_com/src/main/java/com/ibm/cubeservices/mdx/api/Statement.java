/*
 * Runs MDX for one connection: each statement takes a process-wide id, registers with the
 * connection when built and unregisters on close. execute closes the previous result before
 * running new text through the connection and keeps the text so execute() can rerun it; prepare
 * stores its text too. Locale and option settings are only held here.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

import java.util.HashMap;
import java.util.Locale;

/**
 * Runs MDX text over its connection and keeps the latest result, which the next execute or close
 * closes. The connection closes its open statements when it is closed.
 */
public class Statement implements IStatement {
	/**
	 * Shared counter behind ids stmt0, stmt1 and so on; it is incremented under the class lock so
	 * concurrent constructors get distinct ids.
	 */
	private static int nextId = 0;

	private CubeServerClient con;
	private String stmtId;
	private String lastQuery = null;
	private IResultSet resultSet = null;
	private boolean closed = false;
	private int maxRow = -1;
	private int maxCol = -1;
	private Locale[] locales = null;
	private HashMap options = new HashMap();

	public Statement(CubeServerClient con) {
		this.con = con;
		synchronized (Statement.class) {
			stmtId = "stmt" + (nextId++);
		}
		con.addStatement(this);
	}

	public IResultSet execute(String mdx) throws MDXException {
		checkOpen();
		// The old result is closed before the new query runs, so a caller still holding it finds
		// it closed.
		closeResultSet();
		lastQuery = mdx;
		resultSet = con.execute(mdx);
		return resultSet;
	}

	/**
	 * Runs the text of the last execute(String) again.
	 */
	public IResultSet execute() throws MDXException {
		checkOpen();
		// With no earlier execute or prepare text there is nothing to rerun, and null is returned.
		if (lastQuery == null)
			return null;
		return execute(lastQuery);
	}

	public IResultSet getResultSet() throws MDXException {
		checkOpen();
		return resultSet;
	}

	public ITuple[] prepare(String mdx) throws MDXException {
		checkOpen();
		lastQuery = mdx;
		return con.prepare(mdx);
	}

	public void cancel() throws MDXException {
		checkOpen();
		con.cancel(stmtId);
	}

	public void close() throws MDXException {
		// A second close returns at once, so the connection is asked to remove the statement only
		// once.
		if (closed)
			return;
		closed = true;
		closeResultSet();
		con.removeStatement(this);
	}

	private void closeResultSet() throws MDXException {
		if (resultSet != null) {
			// The field is cleared before rs.close runs, so even when close throws the statement
			// no longer refers to the old result.
			IResultSet rs = resultSet;
			resultSet = null;
			rs.close();
		}
	}

	private void checkOpen() throws MDXException {
		if (closed)
			throw new MDXException.ClosedStatement(stmtId);
	}

	public void setResultMaxLimit(int maxRow, int maxCol) throws MDXException {
		this.maxRow = maxRow;
		this.maxCol = maxCol;
	}

	public String getId() {
		return stmtId;
	}

	public Locale[] getLocale() {
		return locales;
	}

	public void setLocale(Locale[] locales) {
		this.locales = locales;
	}

	public String getOption(String key) {
		return (String) options.get(key);
	}

	public void setOption(String key, String value) {
		options.put(key, value);
	}
}
