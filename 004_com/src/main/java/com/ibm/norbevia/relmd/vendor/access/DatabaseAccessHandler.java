/*
 * Deprecated callbacks that report SQL preparation, JDBC API calls, execution errors and
 * processing errors for a numbered result set.
 */
package com.ibm.norbevia.relmd.vendor.access;

@Deprecated
public interface DatabaseAccessHandler {

	public void sqlPrepare(String query);

	public void jdbcApiPrepare(String methodName, String[] arg);

	public void executionError(String message);

	public void resultSetProcessingError(int rsNumber, String message);

}
