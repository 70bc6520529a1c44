/*
 * Binding exception that carries a caller-supplied path together with the fixed
 * identifier-not-found message key.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.exception.XQEMessageKeys;

public class BindIdentifierNotFoundException extends BindRuntimeException
{
	private static final long serialVersionUID = 1L;

	public BindIdentifierNotFoundException ( String foundpath )
	{
		// Only the path varies between instances; the key is the same for every one.
		super ( XQEMessageKeys.V5_IdentifierNotFound , foundpath );
	}
}
