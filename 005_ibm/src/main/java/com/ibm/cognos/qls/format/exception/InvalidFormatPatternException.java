/*
 * Localized runtime error for unusable format input. It accepts one- or two-parameter message
 * keys, and AbstractValueFormat raises it with GEN_InternalError when a constructor argument is
 * null.
 */
package com.ibm.cognos.qls.format.exception;

import com.norbevia.xqe.exception.IMessageKey;
import com.ibm.cognos.aurora.api.exception.LocalizedRuntimeException;

public class InvalidFormatPatternException extends LocalizedRuntimeException
{
	private static final long serialVersionUID = 1L;
	
	public InvalidFormatPatternException(IMessageKey.Param1 messageKey, Object par1)
	{
		super(messageKey,par1);
	}
	public InvalidFormatPatternException(IMessageKey.Param2 messageKey, Object par1, Object par2)
	{
		super(messageKey,par1,par2);
	}
	

}
