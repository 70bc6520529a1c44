/*
 * Carries ERP provider failures as unchecked XQE runtime exceptions; each constructor forwards its
 * key, cause and arguments to XQERuntimeException unchanged.
 */
package com.norbevia.xqe.data.providers.relational.erp;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

public class ERPException extends XQERuntimeException
{

	private static final long serialVersionUID = 1L;

	public ERPException(Throwable aCause) {
		super(aCause);
	}

	public ERPException(IMessageKey.Param0 aMessageKey, Throwable aCause) {
		super(aMessageKey, aCause);
	}

	/**
	 * The key type fixes the argument count: Param0 takes no strings, Param1 one, Param2 two.
	 */
	public ERPException(IMessageKey.Param1 aMessageKey, Throwable aCause, String arg1) {
		super(aMessageKey, aCause, arg1);
	}

	public ERPException(IMessageKey.Param0 aMessageKey) {
		super(aMessageKey);
	}

	public ERPException(IMessageKey.Param1 aMessageKey, String arg1) {
		super(aMessageKey, arg1);
	}

	public ERPException(
			IMessageKey.Param2 aMessageKey,
			String arg1, String arg2) {
		super(aMessageKey, arg1, arg2);
	}

	public ERPException(
			IMessageKey.Param2 aMessageKey,
			Throwable aCause, String arg1, String arg2) {
		super(aMessageKey, aCause, arg1, arg2);
	}
}
