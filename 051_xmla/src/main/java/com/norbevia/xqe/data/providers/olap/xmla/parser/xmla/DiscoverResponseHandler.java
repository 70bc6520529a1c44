/*
 * Parses an XML for Analysis DiscoverResponse into a tabular rowset. consume checks the response
 * element, moves to its return element and hands each root child to consumeRowsetRoot. That method
 * builds a fresh rowset and fills one row per row element through consumeRow. Columns are created
 * on demand from the rows' child element names, subject to the optional column filter, and each
 * value is interned in its column's string pool. Messages elements go to the optional messages
 * handler, and the row count is logged once parsing finishes.
 */
package com.norbevia.xqe.data.providers.olap.xmla.parser.xmla;

import com.norbevia.xqe.data.providers.olap.xmla.StringPool;
import com.norbevia.xqe.data.providers.olap.xmla.XMLALogContext;
import com.norbevia.xqe.data.providers.olap.xmla.XMLSchemaConstants;
import com.norbevia.xqe.data.providers.olap.xmla.parser.ComponentHandlerBase;
import com.norbevia.xqe.data.providers.olap.xmla.parser.DelegatingComponentHandler;
import com.norbevia.xqe.data.providers.olap.xmla.parser.SimpleQNameAdvisor;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.ValueTypeEnum;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARow;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARowset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class DiscoverResponseHandler extends ComponentHandlerBase
{
	/**
	 * Element this handler claims when it registers with a delegating handler.
	 */
	private static final QName DISCOVER_RESPONSE_QNAME = new QName("urn:schemas-microsoft-com:xml-analysis", "DiscoverResponse");
	/**
	 * This constant and the next are the root of an empty result, accepted under two differently
	 * spelled namespace URIs.
	 */
	private static final QName EMPTY_ROOT_QNAME = new QName("urn:schemas-microsoft-com:xml-analysis:empty", "root");
	private static final QName EMPTY_ROOT_QNAME_CSTYPO = new QName("urn:scshemas-microsoft-com:xml-analysis:empty", "root");
	private static final QName ROWSET_ROOT_QNAME = new QName("urn:schemas-microsoft-com:xml-analysis:rowset", "root");

	/**
	 * True only after consume has finished; reset clears it together with the rowset.
	 */
	private boolean consumedResponse = false;
	private XMLARowset rowset = null;
	private IPropertyFilter columnFilter = null;
	private MessagesHandler messagesHandler = null;

	public void registerAsDelegate(DelegatingComponentHandler handler)
	{
		handler.registerDelegate(this, new SimpleQNameAdvisor(DISCOVER_RESPONSE_QNAME));
	}

	public MessagesHandler getMessagesHandler()
	{
		return messagesHandler;
	}

	public void setMessagesHandler(MessagesHandler theMessagesHandler)
	{
		this.messagesHandler = theMessagesHandler;
	}

	public boolean hasConsumedResponse()
	{
		return this.consumedResponse;
	}

	public XMLARowset getRowset()
	{
		return rowset;
	}

	public IPropertyFilter getColumnFilter()
	{
		return columnFilter;
	}

	public void setColumnFilter(IPropertyFilter theColumnFilter)
	{
		columnFilter = theColumnFilter;
	}

	/**
	 * A null filter keeps every column.
	 */
	private boolean canRetainColumn(final String columnName)
	{
		return (null == columnFilter || columnFilter.canRetain(columnName)); 
	}

	@Override
	protected void releaseImpl()
	{
		rowset = null;		
	}

	@Override
	protected void resetImpl()
	{
		rowset = null;		
		consumedResponse = false;
	}

	@Override
	public void consume(final XMLStreamReader reader) throws XMLStreamException
	{
		assertAtStartElement(reader, DISCOVER_RESPONSE_QNAME);
		StaxUtil.moveToElement(reader, "return");
		consumeReturn(reader);
		// Logs the row count of the rowset built by the last root element consumed.
		XMLALogContext.get().setRowCount(rowset.numRows());
		consumedResponse = true;
	}

	private void consumeReturn(final XMLStreamReader reader) throws XMLStreamException
	{
		assertAtStartElement(reader, "return");
		ChildElementIterator childIter = new ChildElementIterator(reader);
		while(childIter.next())
		{
			// Each child of return must be a rowset root or an empty root. Anything else raises an
			// unexpected-element exception that names the rowset root as expected.
			if(	!StaxUtil.testOnStartElement(reader, ROWSET_ROOT_QNAME) &&
					!StaxUtil.testOnStartElement(reader, EMPTY_ROOT_QNAME) &&
					!StaxUtil.testOnStartElement(reader, EMPTY_ROOT_QNAME_CSTYPO))
			{
				this.throwUnexpectedElementException(ROWSET_ROOT_QNAME, reader.getName());
				continue;
			}

			consumeRowsetRoot(reader);
		}
	}

	private void consumeRowsetRoot(final XMLStreamReader reader) throws XMLStreamException
	{
		// Every root element replaces the rowset, so with several roots only the last one is kept.
		rowset = new XMLARowset();
		ChildElementIterator childIter = new ChildElementIterator(reader);
		while(childIter.next())
		{
			if(StaxUtil.testOnStartElement(reader, "row"))
			{
				consumeRow(reader);
			}
			else if(StaxUtil.testOnStartElement(reader, "Exception"))
			{
				// An Exception at rowset level is skipped and parsing continues with the next
				// child, unlike an Exception inside a row.
				StaxUtil.skipElement(reader);
			}
			else if(StaxUtil.testOnStartElement(reader, "Messages"))
			{
				if(null != messagesHandler)
					messagesHandler.consume(reader);
			}
			else
			{
				// skip unexpected element
				StaxUtil.skipElement(reader);
			}
		}
	}

	private void consumeRow(final XMLStreamReader reader) throws XMLStreamException
	{
		assertAtStartElement(reader, "row");
		XMLARow currentRow = rowset.newRow();

		ChildElementIterator childIter = new ChildElementIterator(reader);
		while(childIter.next())
		{
			// An Exception inside a row ends that row; columns already set keep their values.
			if(StaxUtil.testOnStartElement(reader, "Exception"))
			{
				StaxUtil.skipElement(reader);
				childIter.skipToEnd();
				break;
			}

			final String columnName = reader.getLocalName();
			// Filtered-out columns are skipped before any column is created, so they never appear
			// in the rowset.
			if(!canRetainColumn(columnName))
			{
				StaxUtil.skipElement(reader);
				continue;
			}

			String xsdDataType = reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type");
			// Discover columns default to STRING when no xsi:type is given, whereas cell values in
			// CellDataHandler default to UNKNOWN.
			ValueTypeEnum valueType = ValueTypeEnum.STRING;
			boolean isNull = false;
			XMLAValue value = null;

			if(null != xsdDataType)
				valueType = XMLSchemaConstants.convertXSDType(xsdDataType);

			String xsiNil = reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
			if(null != xsiNil)
				isNull = xsiNil.equals("true");

			// A column name not yet known is added when first seen, so the rowset's columns are
			// the union of names across all rows. A row that lacks a column gets no setValue call
			// for it.
			int columnOrdinal = rowset.getColumnOrdinal(columnName);
			if(columnOrdinal < 0)
			{
				columnOrdinal = rowset.addColumn(columnName); 
			}

			// An empty element without xsi:nil yields an empty string, which is stored as a value
			// rather than as null.
			String stringValue = readTextOrChildName(reader);
			if(isNull || null == stringValue)
			{
				value = XMLAValue.nullOf(valueType);
			}
			else
			{
				StringPool stringPool = rowset.getColumnStringPool(columnOrdinal);
				value = XMLAValue.valueOf(stringPool.intern(stringValue), valueType);
			}
			
			currentRow.setValue(columnOrdinal, value);

		}
	}

	/**
	 * This method reads the current XML contents as a string when the current element
	 * consists of characters.  If the current element consists of children, the name of
	 * the last child is returned instead.
	 * 
	 * @param reader the reader positioned on the start of the element
	 * @return the element text, or the name of its last child element
	 * @throws XMLStreamException
	 */
	private static String readTextOrChildName(final XMLStreamReader reader) 
	throws XMLStreamException
	{
		// Example: <Type><Cube/><Dimension/></Type> yields "Dimension", while <Name>Sales</Name>
		// yields "Sales". Text split over several events is concatenated, but it is discarded once
		// any child element has been seen.
		reader.require(XMLStreamReader.START_ELEMENT, null, null);
		final QName parentName = reader.getName();
		final StringBuilder buffer = new StringBuilder();
		String childName = null;

		reader.next();
		while(! StaxUtil.testOnEndElement(reader, parentName))
		{
			if(reader.getEventType() == XMLStreamReader.START_ELEMENT)
			{
				childName = reader.getLocalName();
				StaxUtil.skipElement(reader);

			}
			else if(reader.isCharacters())
			{
				buffer.append(reader.getText());
			}
			reader.next();
		}
		if(null != childName)
			return childName;
		else
			return buffer.toString();
	}
}
