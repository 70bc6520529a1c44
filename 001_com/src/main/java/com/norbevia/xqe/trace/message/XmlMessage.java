package com.norbevia.xqe.trace.message;

import java.io.IOException;
import java.io.PrintWriter;

import org.dom4j.Node;

/*
 * This is an implementation of the LogMessage interface for logging XML documents.
 */
public class XmlMessage implements LogMessage
{
    // The XML Document to log
	private Node message;
	
    //-----------------------------------------------------------------------------------
	
	/** 
	 * Creates a log message using an XML Document
	 * @param aMessage The Node (entire document or element) to log
	 */
	public XmlMessage(Node aMessage) {
		message = aMessage;
	}
	
	public Node getXmlMessage() {
		return message;
	}
	
    //-----------------------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 */
	public String getMessage() {
		// The node is serialised on every call, so changes made to it after construction show up
		// in the log.
		return message.asXML();
	}
	
    //-----------------------------------------------------------------------------------
	
	/** 
	 * {@inheritDoc}
	 */
	public void writeMessage (PrintWriter writer) {
        try {
			message.write (writer);
		} catch (IOException e) {
			// On a write failure the XML still goes to standard error, so the content appears
			// somewhere.
			System.err.println("Cannot write XML log message to file."); //$NON-NLS-1$
			System.err.println(message.asXML());
		}
	}

	public MessageType getType()
	{
		return MessageType.XML;
	}
}
