package com.norbevia.xqe.trace.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public class InputStreamMessage implements LogMessage
{
    // The input stream to log
	private final InputStream message;
	
    //-----------------------------------------------------------------------------------
	
	/** 
	 * Creates a log message from an input stream
	 * @param aMessage
	 */
	public InputStreamMessage(InputStream aMessage) {
		message = aMessage;
	}
	
    //-----------------------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 */
	public String getMessage() {
		
		String strMessage = ""; //$NON-NLS-01$
		
		// Reads whatever is currently available from the stream in one go.
		try {
			// The bytes read are consumed, so each call, including the one inside writeMessage,
			// returns only data that arrived after the previous read.
			int length = message.available();
			byte[] buffer = new byte[length];
			message.read(buffer);
			// Decoded with the platform default charset.
			strMessage = new String (buffer);
		} catch (IOException e) {
			// On an IOException the message stays empty and the error goes to standard output.
			System.out.println("Cannot read from InputStream ("+message+")."); //$NON-NLS-01$
		}
		return strMessage.toString();
	}
	
    //-----------------------------------------------------------------------------------
	
	/** 
	 * {@inheritDoc}
	 */
	public void writeMessage (PrintWriter writer) {
		writer.print(getMessage());
	}

	public MessageType getType()
	{
		return MessageType.INPUT_STREAM;
	}
}
