package com.ibm.datatools.services.log.impl;

import java.util.logging.Handler;
import java.util.logging.XMLFormatter;

/**
 * This class extends the XMLFormatter of the java logging package. It has
 * methods to disable the addition of the <log></log> tags and only write 
 * the messages inside records (<record></record>)
 *
 */
public class NewXMLFormatter extends XMLFormatter{

	/**
	 * With the head turned off, records can be appended to a file that already has an XML header
	 * without writing a second one.
	 */
	private boolean doHead = true;
	
	public void setDoHead(boolean head)
	{
		this.doHead = head;
	}
	
	public String getHead(Handler handler)
	{
		if (doHead == true)
		{
			return super.getHead(handler);
		}
		else 
		{
			return "";
		}
	}
	
	/**
	 * No closing tag is ever written, so the file is never a complete XML document.
	 */
	public String getTail(Handler handler)
	{
		return "";
	}
}
