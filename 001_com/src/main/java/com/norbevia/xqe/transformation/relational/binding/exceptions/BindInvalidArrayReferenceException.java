/*
 * Binding error for an invalid array reference. It passes the array name and then the reference
 * text, in that order, to BindRuntimeException as the arguments for its message key.
 */
package com.norbevia.xqe.transformation.relational.binding.exceptions;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.transformation.v5.binding.BindRuntimeException;

public class BindInvalidArrayReferenceException extends BindRuntimeException {

	private static final long serialVersionUID = 1L;

	public BindInvalidArrayReferenceException(String arrayName, String reference) {
		super(XQEMessageKeys.PLN_InvalidArrayReference, arrayName, reference);
	}

}
