/*
 * Collects a tabular result: named columns with sequential ordinals, one StringPool per column,
 * and a list of XMLARow objects created through newRow. Callers register columns with addColumn,
 * then create rows and fill them by ordinal. Rows ask this rowset for its column count and names,
 * so existing rows still accept columns added later. Output goes through toString or dumpXML,
 * which hands each row to XMLARow.dumpXML.
 */
package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import com.norbevia.xqe.data.providers.olap.xmla.StringPool;
import com.norbevia.xqe.util.IReleasable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLARowset implements Iterable<XMLARow>, IReleasable
{
	/**
	 * Sorted by name, not by ordinal; each ordinal is the map size at insertion time, so ordinals
	 * run from 0 to n-1 in the order the columns were added.
	 */
	private final Map<String, Integer> columnNameToOrdinalMap = new TreeMap<String, Integer>();
	private final List<XMLARow> rowList = new ArrayList<XMLARow>();

	/**
	 * Indexed by column ordinal: addColumn appends a pool in the same step that assigns the
	 * ordinal, which keeps the two aligned.
	 */
	private final List<StringPool> columnStringPools = new ArrayList<StringPool>();

	public int numColumns()
	{
		return columnNameToOrdinalMap.size();
	}

	public int numRows()
	{
		return rowList.size();
	}

	public int addColumn(String columnName)
	{
		// A duplicate name returns the existing ordinal and adds no pool; for example, adding "A",
		// then "B", then "A" yields 0, 1, 0.
		Integer columnOrdinal = columnNameToOrdinalMap.get(columnName);
		if (null != columnOrdinal)
		{
			return columnOrdinal.intValue();
		}

		columnStringPools.add(new StringPool());
		// Read after the pool is appended but before the put, so the map size still equals the new
		// column's ordinal.
		columnOrdinal = numColumns();
		columnNameToOrdinalMap.put(columnName, columnOrdinal);
		return columnOrdinal.intValue();
	}

	public String getColumnName(int columnOrdinal)
	{
		if ((columnOrdinal >= 0) && (columnOrdinal < numColumns()))
		{
			// Reverse lookup by linear search, since the map is keyed by column name
			String result = null;
			for (Map.Entry<String, Integer> entry : columnNameToOrdinalMap.entrySet())
			{
				if (entry.getValue().intValue() == columnOrdinal)
				{
					result = entry.getKey();
					break;
				}
			}
			return result;
		}
		throw new IndexOutOfBoundsException("columnOrdinal");
	}

	public int getColumnOrdinal(String columnName)
	{
		Integer columnOrdinal = columnNameToOrdinalMap.get(columnName);
		if (null != columnOrdinal)
		{
			return columnOrdinal.intValue();
		}
		return -1;
	}

	public StringPool getColumnStringPool(int ordinal)
	{
		return columnStringPools.get(ordinal);
	}

	/**
	 * Creates a new empty row and adds it to the row set.
	 * The row will be linked to this row set.
	 * @return The new empty row for this row set.
	 */
	public XMLARow newRow()
	{
		XMLARow row = new XMLARow(this);
		rowList.add(row);
		return row;
	}

	public XMLARow getRow(int rowOrdinal)
		throws IndexOutOfBoundsException
	{
		return rowList.get(rowOrdinal);
	}

	@Override
	public Iterator<XMLARow> iterator()
	{
		// The view is read-only, so removing a row through this iterator throws
		// UnsupportedOperationException.
		return Collections.unmodifiableCollection(rowList).iterator();
	}

	public void release()
	{
		columnNameToOrdinalMap.clear();
		rowList.clear();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<rowset>\n");
		for (XMLARow row : rowList)
		{
			// Uses each row's stored length, so a column added after a row was created and never
			// set on that row is not printed for it.
			int numCols = row.numStoredColumns();
			sb.append('\t').append("<row>\n");
			for (int col = 0; col < numCols; col++)
			{
				String columnName = getColumnName(col);
				XMLAValue columnValue = row.getValue(col);
				sb.append("\t\t<");
				if (columnValue.isNull())
				{
					sb.append(columnName).append(" xsi:nil=\"true\"/>\n");
				}
				else
				{
					sb.append(columnName).append(">");
					sb.append(columnValue.toString());
					sb.append("</").append(columnName).append(">\n");
				}
			}
			sb.append('\t').append("</row>\n");
		}
		sb.append("</rowset>");
		return sb.toString();
	}

	public void dumpXML(XMLStreamWriter writer)
		throws XMLStreamException
	{
		writer.writeStartElement("XMLARowset");
		for (XMLARow row : this)
		{
			row.dumpXML(writer);
		}
		writer.writeEndElement();
	}
}
