/*
 * Parses the CellData section of a multidimensional XML for Analysis response into cells of the
 * dataset set on this handler. consume walks the Cell children. consumeCell maps each property
 * element to the property info that the dataset's cell info registers for that tag. readValue
 * turns each element's text, nil flag or nested Error into a typed value. setDataset must be
 * called before consume, because both the cell info and the target dataset come from that field.
 */
package com.norbevia.xqe.data.providers.olap.xmla.parser.xmla;

import com.norbevia.xqe.data.providers.olap.xmla.StringPool;
import com.norbevia.xqe.data.providers.olap.xmla.XMLALogContext;
import com.norbevia.xqe.data.providers.olap.xmla.XMLSchemaConstants;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.ValueTypeEnum;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLACell;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAErrorValue;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAPropertyInfo;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class CellDataHandler extends DatasetAwareComponentHandler
{
	/**
	 * Set only after a whole CellData element has been read, and cleared again by reset.
	 */
	private boolean consumedCellData = false;

	public boolean hasConsumedCellData()
	{
		return consumedCellData;
	}

	@Override
	protected void releaseImpl()
	{
		setDataset(null);
	}

	@Override
	protected void resetImpl()
	{
		consumedCellData = false;
	}

	@Override
	public void consume(final XMLStreamReader reader) throws XMLStreamException
	{
		assertAtStartElement(reader, "CellData");
		final XMLADataset.CellInfo cellInfo = dataset.getCellInfo();
		final ChildElementIterator childIter = new ChildElementIterator(reader);
		while(childIter.next())
		{
			// An Exception child ends cell reading: the element is skipped and the remaining
			// siblings are passed over. Cells already stored stay in the dataset.
			if(StaxUtil.testOnStartElement(reader, "Exception"))
			{
				StaxUtil.skipElement(reader);
				childIter.skipToEnd();
				break;
			}

			if(StaxUtil.testOnStartElement(reader, "Cell"))
			{
				consumeCell(reader, cellInfo);
			}
			else
			{
				throwUnexpectedElementException("Cell", reader.getLocalName());
			}
		}
		// Tag mappings and string pools in the cell info are dropped once the cells are read,
		// whether the loop ended normally or at an Exception.
		cellInfo.clearTagMappings();
		cellInfo.clearStringPools();
		consumedCellData = true;
	}

	public void consumeCell(final XMLStreamReader reader, final XMLADataset.CellInfo cellInfo) throws XMLStreamException
	{
		assertAtStartElement(reader, "Cell");
		// CellOrdinal is mandatory and must parse as a decimal integer, otherwise Integer.valueOf
		// throws NumberFormatException.
		final String ordinal = reader.getAttributeValue(null, "CellOrdinal");
		if(null == ordinal)
			throwMissingAttributeException("Cell", "CellOrdinal");
		XMLACell cell = new XMLACell(cellInfo, Integer.valueOf(ordinal));

		ChildElementIterator childIter = new ChildElementIterator(reader);
		while(childIter.next())
		{
			// An Exception inside a cell stops reading its properties, but the cell is still
			// counted and stored below with the properties read so far.
			if(StaxUtil.testOnStartElement(reader, "Exception"))
			{
				StaxUtil.skipElement(reader);
				childIter.skipToEnd();
				break;
			}

			final String propertyTag = reader.getLocalName();
			final XMLAPropertyInfo propertyInfo = cellInfo.propertyFromTag(propertyTag);
			// Tags with no registered property are skipped without affecting the cell.
			if(null == propertyInfo)
			{
				StaxUtil.skipElement(reader);
				continue;
			}

			String xsdDataType = reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type");
			// Without an xsi:type the value keeps the UNKNOWN type, and only an xsi:nil of exactly
			// "true" marks it null.
			ValueTypeEnum valueType = ValueTypeEnum.UNKNOWN;
			boolean isNull = false;
			XMLAValue value = null;

			if(null != xsdDataType)
				valueType = XMLSchemaConstants.convertXSDType(xsdDataType);

			String xsiNil = reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
			if(null != xsiNil)
				isNull = xsiNil.equals("true");

			value = this.readValue(reader, valueType, isNull, propertyInfo.getStringPool());
			cell.setProperty(propertyInfo, value);

		}
		XMLALogContext.get().incrementCellCount();
		dataset.putCell(cell);
	}

	public XMLAValue readValue(final XMLStreamReader reader, final ValueTypeEnum valueType,
			final boolean isNull, final StringPool stringPool) throws XMLStreamException
	{
		reader.require(XMLStreamReader.START_ELEMENT, null, null);
		XMLAErrorValue error = null;
		XMLAValue result = null;

		boolean readCharacters = false;

		StringBuilder buffer = getStringBuilder();
		char[] cbuf = getCharacterBuffer();

		// depth counts open elements, starting with the value element itself, so the loop stops at
		// its matching end tag. consumeError reads through the end of an Error element, which is
		// why depth is lowered again right away.
		int depth = 1;
		while(depth > 0)
		{
			reader.next();
			if(reader.isStartElement())
			{
				depth += 1;
				// an Error element may appear nested inside the value node
				if(reader.getLocalName().equals("Error"))
				{
					error = consumeError(reader);
					depth -= 1;
				}
			}
			else if(reader.isEndElement())
			{
				depth -= 1;
			}
			else if(reader.isCharacters())
			{
				readCharacters = true;
				int sourceStart = 0;
				// Copies the text event in chunks of cbuf.length characters until a call returns
				// less than a full buffer. With a 1024-char buffer and 2500 chars of text, the
				// calls return 1024, 1024 and 452.
				while(true)
				{
					int nCopied = reader.getTextCharacters(sourceStart, cbuf, 0, cbuf.length);
					if(nCopied > 0)
					{
						buffer.append(cbuf, 0, nCopied);
					}
					if(nCopied < cbuf.length)
						break;
					sourceStart += cbuf.length;
				}
			}
		}

		// Precedence is a nested error first, then xsi:nil, then the absence of any text event,
		// and otherwise the pooled text typed as valueType.
		if(null != error)
		{
			result = XMLAValue.errorOf(error);
		}
		else if(isNull)
		{
			result = XMLAValue.nullOf(valueType);
		}
		else if(!readCharacters)
		{
			result = XMLAValue.nullOf(valueType);
		}
		else
		{
			result = XMLAValue.valueOf(stringPool.intern(buffer.toString()), valueType);
		}

		return result;
	}

	public XMLAErrorValue consumeError(final XMLStreamReader reader) throws XMLStreamException
	{
		assertAtStartElement(reader, "Error");

		String errorCode = null;
		String description = null;

		// Each field stays null when its child element is absent, and any other child is skipped.
		ChildElementIterator childIter = new ChildElementIterator(reader);
		while(childIter.next())
		{
			if(StaxUtil.testOnStartElement(reader, "ErrorCode"))
			{
				errorCode = this.readText(reader);
			}
			else if(StaxUtil.testOnStartElement(reader, "Description"))
			{
				description = this.readText(reader);
			}
			else
			{
				/* skip element */
				StaxUtil.skipElement(reader);
			}
		}

		return new XMLAErrorValue(errorCode, description);
	}
}
