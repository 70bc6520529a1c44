/*
 * Checked exception that carries its own message and an ErrorCode. getMessage is overridden to
 * return the stored message, since no constructor passes one to the superclass.
 */
package com.ibm.norbevia.tm1;

public class TM1BaseException extends java.lang.Exception {
	private String m_strExceptionMessage;
	private ErrorCode m_eErrorCode;

	protected TM1BaseException(String message)
	{
		// This form leaves the error code null, so getErrorCode returns null.
		m_strExceptionMessage  = message;
	}
	
	protected TM1BaseException(String message, ErrorCode errorCode)
	{
		m_strExceptionMessage  = message;
		m_eErrorCode = errorCode;
	}

	protected TM1BaseException(String exceptionMessage, String errorCodeString){
		this.m_strExceptionMessage = exceptionMessage;
		try {
			// valueOf needs an exact constant name; a string that matches none falls into the
			// catch, which sets ErrorCode.Unknown and replaces the message with "Unknown
			// exception:" followed by that string.
			m_eErrorCode = ErrorCode.valueOf(errorCodeString);
		}
		catch (IllegalArgumentException ex) { 
			m_eErrorCode = ErrorCode.Unknown;
			this.m_strExceptionMessage = ("Unknown exception:" + errorCodeString );
		}	
	}

	public String getMessage() {
		return m_strExceptionMessage;
	}
	
	public ErrorCode getErrorCode() {
		return m_eErrorCode;
	}
}
