/*
 * Exception thrown by addUserDataSource when another entry already uses the same name.
 */
package com.norbevia.xqe.data.providers.filedatasource;

import com.norbevia.xqe.exception.XQEException;

public class GenericDataSourceManagerException extends XQEException {

	private static final long serialVersionUID = 9117267504005557600L;

}
