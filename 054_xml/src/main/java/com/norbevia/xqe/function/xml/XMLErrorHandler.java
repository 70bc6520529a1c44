/*
 * Turns terminal XML processing error reports into an XMLRuntimeException carrying the
 * description, and silently drops every non-terminal report whatever its code or level.
 */
package com.norbevia.xqe.function.xml;

import com.ibm.xml.xapi.XMessageHandler;
import com.ibm.xml.xci.exec.ErrorHandler;
import com.ibm.xml.xci.exec.SourceLocation;

public class XMLErrorHandler implements ErrorHandler {

	@Override
	public void report(
            int code,
			XMessageHandler.MsgType errLevel,
			String description,
			SourceLocation location,
			boolean isTerminal) {
		
		if(isTerminal) {
		
			throw new XMLRuntimeException(description);
		}
	}

	/**
	 * Same rule as the String overload, but the Throwable itself is passed to the exception.
	 */
	@Override
	public void report(
			int code,
			XMessageHandler.MsgType errLevel,
			Throwable description,
			SourceLocation location,
			boolean isTerminal) {
		
		if(isTerminal) {
			
			throw new XMLRuntimeException(description);		
		}		
	}
}
