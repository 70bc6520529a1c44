/*
 * Binding error for a column name that could not be found. Each constructor passes a message key
 * and its arguments to BindRuntimeException, and the key changes depending on whether qsName is
 * given.
 */
package com.norbevia.xqe.transformation.relational.binding.exceptions;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.transformation.v5.binding.BindRuntimeException;

public class BindColumnNotFoundException extends BindRuntimeException {

	private static final long serialVersionUID = 1L;

	public BindColumnNotFoundException(String columnName) {
		super(XQEMessageKeys.PLN_ColumnNotFound, columnName);
	}

	/**
	 * This form uses a separate message key that carries both the column name and qsName.
	 */
	public BindColumnNotFoundException(String columnName, String qsName) {
		super(XQEMessageKeys.PLN_ColumnNotFoundOutdatedQS, columnName, qsName);
	}

}
