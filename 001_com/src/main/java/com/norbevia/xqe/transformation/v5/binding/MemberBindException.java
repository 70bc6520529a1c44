package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.exception.IMessageKey;

/**
 * Thrown when binding a member property reference or member set reference
 * fails with a specific message.
 */
public class MemberBindException extends BindRuntimeException {

	/**
	 * Fixed serialization id for this exception type.
	 */
	private static final long serialVersionUID = 0;	
		
    /**
     * Takes a message key with one parameter plus the argument that fills it.
     */
    public MemberBindException( IMessageKey.Param1 messageKey, String arg0)
    {
		super(messageKey, arg0);
	}

}
