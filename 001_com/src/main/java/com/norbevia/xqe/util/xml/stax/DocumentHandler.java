/*
 * Handles a whole document: it moves to the first element, gives it to the root handler or skips
 * it, then reads the remaining events and closes the reader.
 */
package com.norbevia.xqe.util.xml.stax;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class DocumentHandler implements IStaxComponentHandler
{
	private IStaxComponentHandler rootHandler;
	
	public DocumentHandler()
	{
		rootHandler = null;
	}
	
	public IStaxComponentHandler getRootHandler()
	{
		return rootHandler;
	}
	
	public void setRootHandler(IStaxComponentHandler theRootHandler)
	{
		rootHandler = theRootHandler;
	}
	
	public void consume(XMLStreamReader reader) throws XMLStreamException
	{
		// Places the reader on the root element before handing it on.
		StaxUtil.moveToElement(reader);
		if (null != rootHandler)
		{
			rootHandler.consume(reader);
		}
		else
		{
			StaxUtil.skipElement(reader);
		}
		
		// drain any remaining events before closing
		while (reader.hasNext())
		{
			reader.next();
		}
		
		// Closes a reader this class did not open, so callers cannot use it after consume returns.
		reader.close();
	}
}
