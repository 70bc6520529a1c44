/*
 * Concrete runtime exception type that adds no fields or constructors.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.exception.XQERuntimeException;

public class XQETransformationRuntimeException extends XQERuntimeException
{
	private static final long serialVersionUID = 1L;
}
