/*
 * Declares a statement that runs MDX text on its connection and keeps the latest result; execute()
 * without text runs the stored text again, prepare returns tuples, and cancel goes to the
 * connection for this statement.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;
import java.util.Locale;

/**
 * A statement of a connection: runs MDX and holds its result.
 */
public interface IStatement {

	public void cancel() throws MDXException;
	public void close() throws MDXException;
	public IResultSet execute(String mdx) throws MDXException;
	public IResultSet execute() throws MDXException;
	public IResultSet getResultSet() throws MDXException;
	public ITuple[] prepare(String mdx) throws MDXException;
	public void setResultMaxLimit(int maxRow, int maxCol) throws MDXException;
	public Locale[] getLocale();
	public String getOption(String key);
	public void setLocale(Locale[] locales);
	public void setOption(String key, String value);
}
