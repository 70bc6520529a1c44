/*
 * Localized runtime error for a value whose type does not fit a format. AbstractValueFormat.format
 * raises it with the format's type name and the value's type name.
 */
package com.ibm.cognos.qls.format.exception;

import com.norbevia.xqe.exception.IMessageKey;
import com.ibm.cognos.aurora.api.exception.LocalizedRuntimeException;

public class DataTypeMisMatchException extends LocalizedRuntimeException
{
	private static final long serialVersionUID = 1L;
	
	public DataTypeMisMatchException(IMessageKey.Param2 messageKey, Object par1, Object par2)
	{
		super(messageKey,par1,par2);
	}

}
