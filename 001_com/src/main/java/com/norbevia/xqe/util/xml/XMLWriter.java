/*
 * Streams XML markup to every registered Writer at once and tracks open elements on a stack so
 * output nests correctly. beginElement writes only "<name" and pushes an XMLElement whose start
 * tag stays open, so attributes can be appended; the next child, data, cdata, xml or property call
 * first writes ">" and marks the tag complete. endElement pops the element and writes "/>" if the
 * tag is still open, or an explicit end tag otherwise. Indentation depth is the stack size at the
 * moment of writing. Most I/O errors are logged rather than thrown.
 */
package com.norbevia.xqe.util.xml;

import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.StringSubstitutionEngine;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Stack;

public class XMLWriter 
{
	
	/**
	 * Per-element state kept on the stack: whether the start tag has been closed with ">" and
	 * whether text content was written, which endElement uses to choose between "/>" and an
	 * indented or inline end tag.
	 */
	protected final class XMLElement
	{
		private String elementName;
		private boolean declarationCompleted;
		private boolean hasAttributes;
		private boolean hasData;
		
		public XMLElement(String name)
		{
			elementName = name;
		}
		
		public void setName(String name)
		{
			elementName = name;
		}
		
		public void setDeclarationCompleted(boolean value)
		{
			declarationCompleted = value;
		}
		
		public void setHasAttributes(boolean value)
		{
			hasAttributes = value;
		}
		
		public String getName()
		{
			return elementName;
		}
		
		public boolean getDeclarationCompleted()
		{
			return declarationCompleted;
		}
		
		public boolean getHasAttributes()
		{
			return hasAttributes;
		}
		
		public void setHasData(boolean value)
		{
			hasData = value;
		}
		
		public boolean getHasData()
		{
			return hasData;
		}
	}

	private static final String XML_ELEMENT_CLOSING = ">";

	private static final String XML_LINE_FEED = "\n";

	private static final String XML_DOUBLE_QUOTES = "\"";

	/**
	 * Passing this as the id to beginElement leaves out the id attribute.
	 */
	public static final int NO_OBJECT_IDENTIFIER = -1;

	public static final int UNSPECIFIED_PRECISION = -1;
	
	protected Stack<XMLElement> mObjectStack;
	
	protected ArrayList<Writer> mStreamWriters;

	protected String mIndentString;
	
	private int roundDoubleDecimalPlaces = UNSPECIFIED_PRECISION;

	protected XQEIDGenerator mIdGenerator;
	
	/**
	 * When true, the line feed after a closing ">" or the header is left out; endElement and
	 * property output still end each line with a feed.
	 */
	private boolean skipLineFeed = false;
	
	private static XQELogger mErrorLogger = XQELog.getLogger( ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR );
	
	public XMLWriter() 
	{
		mObjectStack = new Stack<XMLElement>();
		mObjectStack.empty();
		mStreamWriters = new ArrayList<Writer>();
		mStreamWriters.clear();
	}

	public void addStream(Writer streamWriter)
	{
		mStreamWriters.add(streamWriter);
	}
	
	public void removeStream(Writer streamWriter)
	{
		mStreamWriters.remove(streamWriter);
	}
	
	public void beginElement(String name, Integer id) 
	{
		// Unboxes the id, so a null Integer fails here before anything is written.
		beginElement ( name, id.intValue() );
	}
		
	public void beginElement(String name, int id) 
	{
		// Set inside the loop but applied after it, so every writer gets the ">" before the parent
		// is marked complete; marking it on the first writer would leave the other writers' parent
		// tags unclosed.
		boolean deferredDeclarationCompleted = false;

		try
		{
			ListIterator<Writer> streamIterator = mStreamWriters.listIterator();
			Writer writer = null;
			while( streamIterator.hasNext() )
			{
				writer = streamIterator.next();
				
				if( mObjectStack.size() > 0 && mObjectStack.peek().getDeclarationCompleted() == false )
				{
					writer.write(XML_ELEMENT_CLOSING);
					if( skipLineFeed() == false )
						writer.write( XML_LINE_FEED);
					
					deferredDeclarationCompleted = true;
				}

				// indent if we have an indentation string
				indent(writer);
				
				writer.write("<");
				writer.write(name);
				if( id != NO_OBJECT_IDENTIFIER )
				{
						writer.write(" id=\"");
						writer.write(String.valueOf(id));
						writer.write("\"");
				}
			}
			
			if( deferredDeclarationCompleted )
				mObjectStack.peek().setDeclarationCompleted(true);
		}
		catch( Exception e )
		{
			mErrorLogger.log(e);
		}

		XMLElement element = new XMLElement(name);
		
		// Pushed even when writing failed, keeping the stack balanced with the caller's later
		// endElement.
		mObjectStack.push(element);
		
	}
		
	/**
	 * writeXML is to write the passed XML like string directly to the writer
	 * 
	 * @param xml
	 */
	public void writeXML( String xml )
	{
		ListIterator<Writer> streamIterator = mStreamWriters.listIterator();
		Writer writer = null;
		while( streamIterator.hasNext() )
		{
			writer = streamIterator.next();
			try{
				writer.write( xml );
			}catch( Exception e )
			{
				mErrorLogger.log(e);
			}
		}

	}
	public void endElement() 
	{
		XMLElement element;

		try
		{
			// Popped before indenting so the end tag's depth matches its start tag's; with no open
			// element the EmptyStackException is caught and logged.
			element = mObjectStack.pop();
			ListIterator<Writer> streamIterator = mStreamWriters.listIterator();
			Writer writer = null;
			// Only cleared, never reset, inside the loop; since every writer sees the same element
			// state, all writers take the same branch.
			boolean needEndingStatement = true;
			while( streamIterator.hasNext() )
			{
				writer = streamIterator.next();
				// If this is an empty element having this end tag will 
				// make it be emitted with a short ending rather than 
				// an explicit end tag.
				if( element.getDeclarationCompleted() == false )
				{
					writer.write("/>\n");
					needEndingStatement = false;
				}
				
				if( needEndingStatement )
				{
					// Add indentation
					if( element.hasData == false )
					{
						indent(writer);
					}

					writer.write("</");
					writer.write(element.getName());
					writer.write(">");
					writer.write(XML_LINE_FEED);
				}
			}
		}
		catch( Exception e )
		{
			mErrorLogger.log(e);
		}

	}

	public void data(String data) 
	{
		boolean deferredDeclarationCompleted = false;

		try
		{
			// Needs an open element; on an empty stack the exception is caught and logged and
			// nothing is written.
			XMLElement element = mObjectStack.peek();
			ListIterator<Writer> streamIterator = mStreamWriters.listIterator();
			Writer writer = null;
			
			while( streamIterator.hasNext() )
			{
				writer = streamIterator.next();
				
				if( element.getDeclarationCompleted() == false ) 
				{
					writer.write(XML_ELEMENT_CLOSING);
					deferredDeclarationCompleted = true;
				}
				
				// The text is escaped; cdata below writes its text unescaped inside the CDATA
				// section.
				writer.write(StringSubstitutionEngine.escapeString(data));
				// No line feed is written after the ">" here, so the text follows the start tag on
				// the same line and endElement writes the end tag without indenting.
				element.setHasData( true );
			}
		
			if( deferredDeclarationCompleted )
				element.setDeclarationCompleted(true);
		}
		catch( Exception e )
		{
			mErrorLogger.log(e);
		}
	}

	public void cdata(String data) 
	{
		boolean deferredDeclarationCompleted = false;

		try
		{
			XMLElement element = mObjectStack.peek();
			ListIterator<Writer> streamIterator = mStreamWriters.listIterator();
			Writer writer = null;
			
			while( streamIterator.hasNext() )
			{
				writer = streamIterator.next();
				
				if( element.getDeclarationCompleted() == false ) 
				{
					writer.write(XML_ELEMENT_CLOSING);
					deferredDeclarationCompleted = true;
				}
				
				writer.write("<![CDATA[");
				writer.write(data);
				writer.write("]]>");
				element.setHasData( true );
			}
			
			if( deferredDeclarationCompleted )
				element.setDeclarationCompleted(true);
		}
		catch( Exception e )
		{
			mErrorLogger.log(e);
		}
	}

	/**
	 * xml is to write the passed XML like string directly to the writer, closing
	 * the pending declaration of the current element first if needed.
	 * 
	 * @param xml
	 */
	public void xml( String xml )
	{
		boolean deferredDeclarationCompleted = false;

		try
		{
			ListIterator<Writer> streamIterator = mStreamWriters.listIterator();
			Writer writer = null;
			while( streamIterator.hasNext() )
			{
				writer = streamIterator.next();
				// Unlike data, works with no open element, so it can also write top-level markup.
				if( mObjectStack.size() > 0 && mObjectStack.peek().getDeclarationCompleted() == false )
				{
					writer.write(XML_ELEMENT_CLOSING);
					deferredDeclarationCompleted = true;

					if( skipLineFeed() == false )
						writer.write( XML_LINE_FEED);
				}

				// indent if we have an indentation string
				indent(writer);

				writer.write( xml );
			}
			if( deferredDeclarationCompleted )
				mObjectStack.peek().setDeclarationCompleted(true);
		}
		catch( Exception e )
		{
			mErrorLogger.log(e);
		}

	}

	public void writeHeader(String version, String encoding) 
	{
		try
		{
			ListIterator<Writer> streamIterator = mStreamWriters.listIterator();
			Writer writer = null;
			while( streamIterator.hasNext() )
			{
				writer = streamIterator.next();

				// Writes the values as given, unescaped, so version and encoding must be valid for
				// the declaration; expected before any element.
				writer.write("<?xml version=\"" + version + "\" encoding=\"" + encoding +"\"?>");
				if( skipLineFeed() == false )
					writer.write( XML_LINE_FEED);
			}
		}
		catch( Exception e )
		{
			mErrorLogger.log(e);
		}
	}

	public void writeProcessingInstruction(String value)
	{
		try
		{
			ListIterator<Writer> streamIterator = mStreamWriters.listIterator();
			Writer writer = null;
			while( streamIterator.hasNext() )
			{
				writer = streamIterator.next();
				// The value is written raw with no delimiters or line feed, so the caller supplies
				// the full instruction text.
				writer.write(value);
			}
		}
		catch( Exception e )
		{
			mErrorLogger.log(e);
		}
	}

	/**
	 * Writes a child element of the form <property name="..." value="..."/> on its own line under
	 * the current element, without indentation.
	 */
	private void writeProperty(String name, String value) 
	{
		// Runs before the try, so with no open element the EmptyStackException reaches the caller
		// instead of the log.
		XMLElement element = mObjectStack.peek();

		try
		{
			ListIterator<Writer> streamIterator = mStreamWriters.listIterator();
			Writer writer = null;
			while( streamIterator.hasNext() )
			{
				writer = streamIterator.next();
				if( element.getDeclarationCompleted() == false ) 
				{
					writer.write(XML_ELEMENT_CLOSING);
					writer.write(XML_LINE_FEED);
				}
	
				writer.write("<property name=\"");
				writer.write(name);
				writer.write("\" value=\"");
				writer.write(value);
				writer.write("\"/>");
				writer.write(XML_LINE_FEED);
			}
		}
		catch( Exception e )
		{
			mErrorLogger.log(e);
		}
		// Set after the loop so all writers closed the start tag; it stays set even if writing
		// failed.
		element.setDeclarationCompleted(true);
	}
	
	public void property(String name, String value) 
	{
		// Only the String overload escapes the value; the name is written unescaped in every
		// overload.
		writeProperty(name , StringSubstitutionEngine.escapeString(value));
	}

	public void property(String name, int value) 
	{
		writeProperty(name, String.valueOf(value));
	}

	public void property(String name, float value) 
	{
		writeProperty(name, String.valueOf(value));
	}

	public void property(String name, double value) 
	{
		writeProperty(name, String.valueOf(value));
	}

	public void property(String name, boolean value) 
	{
		writeProperty(name, String.valueOf(value));
	}

	/**
	 * Writes into the still-open start tag, so it belongs right after beginElement and before any
	 * data, child, xml or property call; it does not check that the tag is open.
	 */
	public void writeAttribute(String name, String value) 
	{
		try
		{
			ListIterator<Writer> streamIterator = mStreamWriters.listIterator();
			Writer writer = null;
			while( streamIterator.hasNext() )
			{
				writer = streamIterator.next();

				writer.write(" ");
				writer.write(name);
				writer.write("=\"");
				writer.write(value);
				writer.write("\"");
			}
		}
		catch( Exception e )
		{
			mErrorLogger.log(e);
		}
	}

	public void attribute(String name, String value) 
	{
		writeAttribute( name, StringSubstitutionEngine.escapeString(value) );
	}

	public void attribute(String name, int value) 
	{
		writeAttribute(name, String.valueOf(value));
	}

	public void attribute(String name, long value) 
	{
		writeAttribute(name, String.valueOf(value));
	}

	public void attribute(String name, float value) 
	{
		writeAttribute(name, String.valueOf(value));
	}

	public void attribute(String name, double value) 
	{
		writeAttribute(name, String.valueOf(value));
	}

	public void attribute(String name, boolean value) 
	{
		writeAttribute(name, String.valueOf(value));
	}
	
	public void attribute(String name, Object value) 
	{
		// Calls toString on the value, so a null value throws before anything is written.
		writeAttribute(name,StringSubstitutionEngine.escapeString( value.toString()) );
	}

	/**
	 * @return the roundDoubleDecimalPlaces
	 */
	public int getRoundDoubleDecimalPlaces() {
		return roundDoubleDecimalPlaces;
	}

	/**
	 * @param numDecimalPlaces the roundDoubleDecimalPlaces to set
	 */
	public void setRoundDoubleDecimalPlaces(int numDecimalPlaces) {
		this.roundDoubleDecimalPlaces = numDecimalPlaces;
	}
	
	/**
	 * Indicates whether or not an end element tag is needed. An end 
	 * element tag corresponds to a start element tag though it is not 
	 * explicit.
	 * 
	 * @return True or false; true if no end element is needed, false otherwise
	 */
	public boolean isEmpty()
	{
		return mObjectStack.isEmpty();
	}

	/**
	 * Sets the object used to generate the identifiers of the nodes written
	 * by this writer.
	 * 
	 * @param idGenerator The generator to set for this writer
	 */
	public void setNodeIDGenerator( XQEIDGenerator idGenerator )
	{
		this.mIdGenerator = idGenerator;
	}

	/**
	 * Gets the next node identifier from the identifier generator.
	 * 
	 * @return The next identifier.
	 */
	public int getNodeID()
	{
		// Needs setNodeIDGenerator to have been called first; otherwise the null generator throws.
		return mIdGenerator.getNextID();
	}

	public String getIndentString() 
	{
		return mIndentString;
	}

	public void setIndentString(String indentString) 
	{
		this.mIndentString = indentString;
	}

	/**
	 * Writes the indent string once per open element; a null indent string turns indentation off
	 * entirely.
	 */
	private void indent( Writer writer ) throws IOException 
	{
		if ( null != mIndentString ) 
		{
			int nbElements = mObjectStack.size(); 
			for ( ; nbElements > 0; nbElements-- ) 
			{
				writer.write( mIndentString );
			}
		}
	}
	
	public void flush()
	{
		ListIterator<Writer> streamIterator = mStreamWriters.listIterator();
		Writer writer = null;
		while( streamIterator.hasNext() )
		{
			writer = streamIterator.next();
			
			try
			{
				if( writer != null )
					writer.flush();
			} catch (IOException e) 
			{
				mErrorLogger.log(e);
			}
		}		
	}
	
	/**
	 * Closes each writer but leaves it registered, so later writes go to closed writers and their
	 * errors are logged or thrown depending on the call.
	 */
	public void close()
	{
		ListIterator<Writer> streamIterator = mStreamWriters.listIterator();
		Writer writer = null;
		while( streamIterator.hasNext() )
		{
			writer = streamIterator.next();
			
			try
			{
				if( writer != null )
					writer.close();
			} catch (IOException e) 
			{
				mErrorLogger.log(e);
			}
		}		
	}

	/**
	 * @return the skipLineFeed
	 */
	public boolean skipLineFeed() {
		return skipLineFeed;
	}

	/**
	 * @param value the skipLineFeed to set
	 */
	public void setSkipLineFeed(boolean value) {
		this.skipLineFeed = value;
	}
}
