/*
 * Holds one row of cell values for an XMLARowset, indexed by column ordinal, and renders the row
 * as text or as streamed XML. The value array is sized from the rowset's column count at
 * construction. It grows on demand in setValue when columns were added to the rowset afterwards.
 * getValue hides this by reporting NULL_UNKNOWN for any slot that is absent or unset.
 */
package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLARow
{
	private final XMLARowset rowset;
	/**
	 * Its length can be smaller than rowset.numColumns() when columns were added after this row
	 * was created.
	 */
	private XMLAValue[] columnValues = null;

	public XMLARow(XMLARowset theRowset)
	{
		rowset = theRowset;
		columnValues = new XMLAValue[theRowset.numColumns()];
	}

	public int numStoredColumns()
	{
		return columnValues.length;
	}

	public XMLAValue getValue(int columnOrdinal)
	{
		if ((columnOrdinal >= 0) &&
			(columnOrdinal < numStoredColumns()) &&
			(null != columnValues[columnOrdinal]))
		{
			return columnValues[columnOrdinal];
		}
		// Covers negative ordinals, ordinals past the stored array, and slots that were never set.
		return XMLAValue.NULL_UNKNOWN;
	}

	public void setValue(int columnOrdinal, XMLAValue value)
		throws IndexOutOfBoundsException
	{
		if ((columnOrdinal >= 0) &&
			(columnOrdinal < rowset.numColumns()))
		{
			// Example: a row is made while the rowset has 2 columns, and a third column is added
			// later; setValue(2, v) grows the array to length 3 before storing the value.
			if (columnOrdinal >= numStoredColumns())
			{
				resize(columnOrdinal + 1);
			}
			columnValues[columnOrdinal] = value;
		}
		else
		{
			throw new IndexOutOfBoundsException();
		}
	}

	private void resize(int capacity)
	{
		XMLAValue[] oldColumnValues = columnValues;
		columnValues = new XMLAValue[capacity];
		System.arraycopy(oldColumnValues, 0, columnValues, 0, oldColumnValues.length);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		int numCols = numStoredColumns();
		sb.append("<row>\n");
		for (int col = 0; col < numCols; col++)
		{
			String columnName = rowset.getColumnName(col);
			XMLAValue columnValue = getValue(col);
			sb.append("\t<");
			if (columnValue.isNull())
			{
				sb.append(columnName).append("/>\n");
			} else {
				sb.append(columnName).append(">");
				sb.append(columnValue.toString());
				sb.append("</").append(columnName).append(">\n");
			}
		}
		sb.append("</row>");

		return sb.toString();
	}

	public void dumpXML(XMLStreamWriter writer)
		throws XMLStreamException
	{
		writer.writeStartElement("XMLARow");
		// Walks every rowset column, not only the stored ones, so trailing columns never stored on
		// this row still get an element, written with the NULL_UNKNOWN value.
		for (int ordinal = 0; ordinal < rowset.numColumns(); ordinal++)
		{
			XMLAValue value = getValue(ordinal);
			writer.writeStartElement(rowset.getColumnName(ordinal));
			value.dumpXML(writer);
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}
}
