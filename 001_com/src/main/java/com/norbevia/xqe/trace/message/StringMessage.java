package com.norbevia.xqe.trace.message;

import java.io.PrintWriter;

/**
 * The text is written as given. A null message prints as "null" through PrintWriter, while
 * getMessage and toString return null itself.
 */
public class StringMessage implements LogMessage {
    // The message to log
	private String message;
	
    //-----------------------------------------------------------------------------------
	
	/** 
	 * Creates a log message using a string.  This string will be logged plain text and
	 * no escaping will take place
	 * 
	 * @param aMessage
	 */
	public StringMessage(String aMessage) {
		message = aMessage;
	}
	
    //-----------------------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 */
	public String getMessage() {
		return message;
	}
	
    //-----------------------------------------------------------------------------------
	
	/** 
	 * {@inheritDoc}
	 */
	public void writeMessage (PrintWriter writer) {
		writer.print(message);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return getMessage();
	}

	public MessageType getType()
	{
		return MessageType.STRING;
	}
}
