/*
 * Binding error for a relation name that could not be found. The one-argument form uses a plain
 * message key, and the two-argument form uses a key that also carries a reason.
 */
package com.norbevia.xqe.transformation.relational.binding.exceptions;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.transformation.v5.binding.BindRuntimeException;

public class BindRelationNotFoundException extends BindRuntimeException {

	private static final long serialVersionUID = 1L;

	public BindRelationNotFoundException(String relationName) {
		super(XQEMessageKeys.PLN_RelationNotFound, relationName);
	}

	/**
	 * Here cause is a String passed as a message argument, not a Throwable.
	 */
	public BindRelationNotFoundException(String relationName, String cause) {
		super(XQEMessageKeys.PLN_RelationNotFoundWithReason, relationName, cause);
	}
}
