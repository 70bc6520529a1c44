package com.norbevia.xqe.trace.message;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessages;

import java.io.PrintWriter;
import java.util.Locale;

/**
 * The text is resolved once, in the constructor, against the JVM default locale; changing the
 * default locale later does not alter an existing message.
 */
public class LocalizedMessage implements LogMessage
{
    // The message to log
	private final String localizedMessage;
	
    //-----------------------------------------------------------------------------------
	
	/** 
	 * Constructs a LocalizedMessage 
	 * @param key a message key to translate
	 */
	public LocalizedMessage(IMessageKey.Param0 key)
	{
		//Using the default locale
		localizedMessage = XQEMessages.getMessage(key, Locale.getDefault());
	}
	
	/** 
	 * Constructs a LocalizedMessage 
	 * @param key a message key to translate
	 * @param arg1 
	 */
	public LocalizedMessage(IMessageKey.Param1 key, String arg1)
	{
		//Using the default locale
		localizedMessage = XQEMessages.getMessage(key, Locale.getDefault(), arg1);
	}
	
	/** 
	 * Constructs a LocalizedMessage 
	 * @param key a message key to translate
	 * @param arg1
	 * @param arg2
	 */
	public LocalizedMessage(IMessageKey.Param2 key, String arg1, String arg2)
	{
		//Using the default locale
		localizedMessage = XQEMessages.getMessage(key, Locale.getDefault(), arg1, arg2);
	}
	
	/** 
	 * Constructs a LocalizedMessage 
	 * @param key a message key to translate
	 * @param arg1
	 * @param arg2
	 * @param arg3
	 */
	public LocalizedMessage(IMessageKey.Param3 key, String arg1, String arg2, String arg3)
	{
		//Using the default locale
		localizedMessage = XQEMessages.getMessage(key, Locale.getDefault(), arg1, arg2, arg3);
	}
	
    //-----------------------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 */
	public String getMessage() {
		// Returns the text resolved at construction; no lookup happens here.
		return localizedMessage;
	}
	
    //-----------------------------------------------------------------------------------
	
	/** 
	 * {@inheritDoc}
	 */
	public void writeMessage (PrintWriter writer) {
		// Prints exactly the text getMessage returns.
		writer.print(localizedMessage);
	}

	public MessageType getType()
	{
		return MessageType.LOCALIZED;
	}
}
