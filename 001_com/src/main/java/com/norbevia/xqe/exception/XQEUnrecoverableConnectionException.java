/*
 * Signals a data source adapter error that wraps its cause, with a flag recording whether recovery
 * was attempted, false until set.
 */
package com.norbevia.xqe.exception;

public class XQEUnrecoverableConnectionException extends XQERuntimeException
{
	private static final long serialVersionUID = 1L;

	private boolean attemptedToRecover = false;

	public XQEUnrecoverableConnectionException(Throwable cause, String par1){
		// par1 fills the single argument of the adapter error message.
		super(XQEMessageKeys.DAT_DataSourceAdapterError, cause, par1);
	}
	
	public void setAttemptedToRecover(boolean value){
		attemptedToRecover = value;
	}

	public boolean attemptedToRecover(){
		return attemptedToRecover;
	}

}
