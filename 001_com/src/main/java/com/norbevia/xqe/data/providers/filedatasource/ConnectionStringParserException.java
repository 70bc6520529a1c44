/*
 * Exception type that GenericDataSource.load can throw while loading a data source entry.
 */
package com.norbevia.xqe.data.providers.filedatasource;

import com.norbevia.xqe.exception.XQEException;

public class ConnectionStringParserException extends XQEException {

	private static final long serialVersionUID = -5652060465044165728L;

}
