/*
 * Checked exception thrown when result formatting fails; each constructor passes its message and
 * optional cause straight to Exception.
 */
package com.norbevia.xqe.format.formatter;

public class ResultFormattingException extends Exception {

	private static final long serialVersionUID = 0;

	public ResultFormattingException()
	{
		super();
	}
	public ResultFormattingException(String msg)
	{
		super(msg);
	}
	
	public ResultFormattingException(String msg, Exception exception)
	{
		super(msg, exception);
	}
	
}
