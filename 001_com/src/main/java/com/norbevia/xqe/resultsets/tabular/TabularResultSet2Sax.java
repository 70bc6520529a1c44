package com.norbevia.xqe.resultsets.tabular;

import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;

import java.io.IOException;

import org.apache.xml.utils.DefaultErrorHandler;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>This facade class allows the TabularResultSet to be understood by the Xalan processor as
 * an {XMLReader} rather than using the ITabularIterator which the TabularResultSet implements.</p>
 */
public final class TabularResultSet2Sax implements XMLReader
{
	/**
	 * We have NO namespace at all on the MetaData
	 */
	private static final String DEFAULT_NAMESPACE_URI = "";

	/** The root element. */
	public static final String E_RESULTS = "results";

	/** Equivalent to a row. */
	public static final String E_ROW = "Row";

	/** An empty <code>attributes</code> set. */
	public static final Attributes EMPTY_ATTRIBUTES = new AttributesImpl();

	/** Dummy ContentHandler. */
	private ContentHandler contentHandler = new DefaultHandler();

	/** Dummy ErrorHandler. */
	private ErrorHandler  errorHandler = new DefaultErrorHandler();

	/** The TabularResultSet this object walks. */
	private TabularHybridResultSet result;

	/**
	 * Simple Ctor of Tabular adaptor. Takes the Tabular Result set to target the
	 * "legacy" data kept in the TabularResultSet.
	 *
	 * @param aResult The TabularResultSet to focus our SAX events on.
	 */
	public TabularResultSet2Sax (TabularHybridResultSet aResult)
	{
		// The result set is held, not owned: parse releases only the iterators it opens, never the
		// result set itself.
		result = aResult;
	}

	/**
	 * Walk the TabularResultSet throwing the standard XMLReader events.
	 *
	 * @param input Ignored.
	 * @throws IOException  Not thrown.
	 * @throws SAXException If any registered {ContentHandler} throws.
	 */	
	public void parse(InputSource input) throws IOException, SAXException
	{
		// The input source is ignored; every parse walks the same result set from its first row.
		parse();
	}
	
	/**
	 * Walk the TabularResultSet throwing the standard XMLReader events.
	 *
	 * @param systemID Ignored.
	 * @throws IOException  Not thrown.
	 * @throws SAXException If any registered {ContentHandler} throws.
	 */	
	public void parse(String systemID) throws IOException, SAXException
	{
		parse();
	}

	/**
	 * Walk the TabularResultSet throwing the standard XMLReader events.
	 *
	 * @throws IOException  Not thrown.
	 * @throws SAXException If any registered {ContentHandler} throws.
	 */	
	public void parse() throws IOException, SAXException
	{
		// A fresh iterator is opened per parse and always released in the outer finally, even when
		// a handler throws.
		ITabularIterator tabIt = result.getTabularIterator();
		try
		{
			// Column names and count come from the rowset info, not from each row, so every row is
			// assumed to have at least that many columns.
			IRowsetInfo rowsetInfo = result.getTabularRowsetInfo();

			try
			{
				// Row elements are written under a single E_RESULTS root element.
				contentHandler.startDocument();
				contentHandler.startElement(DEFAULT_NAMESPACE_URI, E_RESULTS, E_RESULTS, EMPTY_ATTRIBUTES);

				// Rows are cast to RowValue, so the iterator must return RowValue instances or a
				// ClassCastException is raised and then wrapped below. A null row ends the walk.
				for (RowValue row = (RowValue) tabIt.next(); row != null; row = (RowValue) tabIt.next())
				{
					contentHandler.startElement(DEFAULT_NAMESPACE_URI, E_ROW, E_ROW, EMPTY_ATTRIBUTES);

					for(int i = 0; i < rowsetInfo.getNumColumns(); ++i)
					{
						// Column names become element names as they stand, so a name that is not a
						// legal XML name is still passed to the handler.
						String elementName = rowsetInfo.getColumnInfo(i).getName();
						contentHandler.startElement(DEFAULT_NAMESPACE_URI, elementName, elementName, EMPTY_ATTRIBUTES);
						// A null column value throws NullPointerException here, which is then
						// wrapped below. An element with no characters is only emitted when
						// toString returns null.
						String value = row.getColumn(i).toString();
						if (value != null)
						{
							char[] chars = value.toCharArray();
							contentHandler.characters(chars, 0, chars.length);
						}
						contentHandler.endElement(DEFAULT_NAMESPACE_URI, elementName, elementName);
					}

					contentHandler.endElement(DEFAULT_NAMESPACE_URI, E_ROW, E_ROW);
				}

				contentHandler.endElement(DEFAULT_NAMESPACE_URI, E_RESULTS, E_RESULTS);
				contentHandler.endDocument();
			}
			catch (RuntimeException e)
			{
				// Runtime exceptions from the walk or the handler are wrapped as
				// XQERuntimeException. SAXException from the handler passes through unwrapped.
				throw XQERuntimeException.wrap(e);
			}
		}
		finally
		{
			tabIt.release();
		}
	}

	/**
	 * Retrieves the instance of ContentHandler currently wrapped in this {XMLReader}.
	 *
	 * @return ContentHandler instance wrapped in this reader.
	 */
	public ContentHandler getContentHandler()
	{
		return contentHandler;
	}

	/**
	 * Sets the current ContentHandler to the one specified by contentHandler for events later.
	 *
	 * @param contentHandler the ContentHandler to use from this time forward.
	 */
	public void setContentHandler(ContentHandler contentHandler)
	            throws  NullPointerException
	{
		// No null check: a null handler makes the next parse fail with NullPointerException,
		// wrapped as XQERuntimeException.
		this.contentHandler = contentHandler;
	}

	/**
	 * This method is used to query the value of a specified feature for this XMLReader.
	 * All features recognized by this XMLReader are static final Strings defined in the
	 * {XMLReader) interface.
	 *
	 * @param name  The name of the feature being queried.
	 * @return      Value of the feature <tt>true</tt> or <tt>false</tt>
	 * @throws SAXNotRecognizedException        When the XMLReader does not recognize the feature.
	 * @throws SAXNotSupportedException         When the XMLReader recognizes the feature,
	 *                                          but cannot determine or set its value.
	 */
	public boolean getFeature(String name)
	       throws SAXNotRecognizedException, SAXNotSupportedException
	{
		// Every feature reports false, and no name is rejected with SAXNotRecognizedException.
		return (false);
	}

	/**
	 * This method is used to turn a feature on or off for this XMLReader.
	 * All features recognized by this XMLReader are static final Strings defined in the
	 * {XMLReader) interface.
	 *
	 * @param name  The name of the feature being queried.
	 * @param value Value of the feature <tt>true</tt> or <tt>false</tt>
	 * @throws SAXNotRecognizedException        When the XMLReader does not recognize the feature.
	 * @throws SAXNotSupportedException         When the XMLReader recognizes the feature,
	 *                                          but cannot determine or set its value.
	 */
	public void setFeature(String name, boolean value)
	       throws SAXNotRecognizedException, SAXNotSupportedException
	{
		// IntentionallyUnimplemented
	}

	/**
	 * Returns the current <code>DTDHandler</code> registered with this XMLReader.
	 *
	 * @return DTDHandler currently used.
	 */
	public DTDHandler getDTDHandler()
	{
		// No DTD events are produced, so no handler is kept and this is always null.
		return (null);
	}

	/**
	 * Set a <code>DTDHandler</code> used to process DTD events with this XMLReader.
	 *
	 * @param handler The <code>DTDHandler</code> instance.
	 */
	public void setDTDHandler(DTDHandler handler)
	{
		// IntentionallyUnimplemented
	}

	/**
	 * Returns the current <code>EntityResolver</code> registered with this XMLReader.
	 *
	 * @return EntityResolver currently used.
	 */
	public EntityResolver getEntityResolver()
	{
		return (null);
	}

	/**
	 * Set an <code>EntityResolver</code> used to process entities with this XMLReader.
	 *
	 * @param resolver The <code>EntityResolver</code> instance.
	 */
	public void setEntityResolver(EntityResolver resolver)
	{
		// IntentionallyUnimplemented
	}

	/**
	 * Returns the current <code>ErrorHandler</code> registered with this XMLReader.
	 *
	 * @return ErrorHandler currently used.
	 */
	public ErrorHandler getErrorHandler()
	{
		return (errorHandler);
	}

	/**
	 * Set an <code>ErrorHandler</code> used to process errors with this XMLReader.
	 *
	 * @param handler The <code>ErrorHandler</code> instance.
	 */
	public void setErrorHandler(ErrorHandler handler)
	{
		// The error handler is stored but parse never calls it.
		errorHandler = handler;
	}

	/**
	 * Queries the value of a propery for a XMLReader.
	 * All properties recognized are static final Strings defined in
	 * {XMLReader), therefore this implementation returns null, not
	 * recognizing any property to do anything with.
	 *
	 * @param name  The name of the property being queried.
	 * @return      An <code>Object</code> representing the value requested.
	 * @throws SAXNotRecognizedException        When the XMLReader does not recognize the property.
	 * @throws SAXNotSupportedException         When the XMLReader recognizes the property,
	 *                                          but cannot determine or set its value.
	 */
	 public Object getProperty(String name)
	        throws SAXNotRecognizedException, SAXNotSupportedException
	 {
		return null;
	}

	 /**
	 * Sets the value of a propery for a XMLReader.
	 * All properties recognized are static final Strings defined in
	 * {XMLReader), therefore this implementation ignores attempts, not
	 * recognizing any property to do anything with.
	 *
	 * @param name  The name of the property being set.
	 * @param theObject The value of the property.
	 * @throws SAXNotRecognizedException        When the XMLReader does not recognize the property.
	 * @throws SAXNotSupportedException         When the XMLReader recognizes the property,
	 *                                          but cannot determine or set its value.
	 */
	public void setProperty(String name, Object theObject)
	        throws SAXNotRecognizedException, SAXNotSupportedException
	{
		// IntentionallyUnimplemented
	}
}
