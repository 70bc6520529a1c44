/*
 * Turns an ABAP query result into a forward-only row cursor. It uses the LISTDESC table for field
 * descriptions and the LDATA table for data, both taken from the parameters of a remote call.
 * Field names and lowercased field texts from LISTDESC map to column positions. LDATA holds a
 * stream of length-prefixed values that can run across table rows, and processNextRow decodes them
 * into currentRowFields. The constructor already decodes the first row, so the first next() only
 * clears moveToFirstRow, and each later call decodes one more row.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SAPABAPQueryTable implements SAPQueryTable, SAPConstants
{
	private static final SAPLogger logger = SAPLoggerFactory.getLogger(SAPABAPQueryTable.class);

	private final JCoTable fieldstable;
	private final JCoTable datatable;
	
	private final SAPClient sapclient;
	/**
	 * Lowercased field text to column index; fieldNamesMap below maps exact field names to the
	 * same indexes.
	 */
	private final Map<String, Integer> fieldDescMap = new HashMap<String, Integer>();
	private final Map<String, Integer> fieldNamesMap = new HashMap<String, Integer>();
	private String data;
	private int datalen;
	/**
	 * LDATA rows not yet consumed, decremented by nextRow. Once it reaches zero, hasData is false
	 * and both parsing and next() stop.
	 */
	private int totalNoOfRows;
	/**
	 * begin and end mark the window for the next three-character length prefix in data, starting
	 * at 0 to 3.
	 */
	private int begin = 0;
	private int end = 3;
	private boolean readFields;
	private List<String> currentRowFields;

	private SAPABAPQueryIntrospectorBean bean;
	private boolean moveToFirstRow = true;
	
	public SAPABAPQueryTable(JCoParameterList tableParams, SAPClient sapclient)
	{
		this.sapclient = sapclient;
		this.fieldstable = tableParams.getTable("LISTDESC");
		this.datatable = tableParams.getTable("LDATA");

		// An empty LDATA leaves totalNoOfRows at 0, so next() returns false.
		if(!datatable.isEmpty())
		{
			parseFields();
			totalNoOfRows = datatable.getNumRows();
			datatable.firstRow();
			data = datatable.getString(0);
			this.datalen = data.length();
			processNextRow();
		}
	}

	private void parseFields()
	{
		bean = new SAPABAPQueryIntrospectorBean(sapclient);
		List<SAPFieldMetadata> fields = bean.getABAPQueryBasicFields(fieldstable);
		
		for(int i = 0; i < fields.size(); i++)
		{
			SAPFieldMetadata field = fields.get(i);
			this.fieldDescMap.put(field.getText().toLowerCase(), i);
			this.fieldNamesMap.put(field.getName(), i);
		}
		
	}

	private boolean hasData()
	{
		return totalNoOfRows > 0;
	}


	/**
	 * Tries the exact field name first, then the lowercased name against field texts. If neither
	 * matches, or the index is beyond the values parsed for this row, it logs at debug and returns
	 * null.
	 */
	@Override
	public String getFieldValue(String name)
	{
		String fieldval = null;
		int index = -1;
		if(fieldNamesMap.containsKey(name))
			index = fieldNamesMap.get(name);
		else
		{
			String key = name.toLowerCase();
			if(fieldDescMap.containsKey(key))
				index = fieldDescMap.get(key);
		}
		
		if(index > -1 && index < currentRowFields.size())
			fieldval = currentRowFields.get(index);
		else
			logger.debug("getFieldValue() - Field can not be found in the index " + name);
		
		return fieldval;
	}

	/**
	 * Decrements the count before advancing, so the count falls even when nextRow finds no further
	 * row.
	 */
	private boolean nextRow()
	{
		totalNoOfRows--;
		return datatable.nextRow();
	}

	@Override
	public boolean next() {
		if(moveToFirstRow)
			moveToFirstRow = false;
		else
			processNextRow();
		return hasData();
	}

	// Each field is a three-character length, a separator and the value; a ';' after a value ends the row.
	private void processNextRow()
	{
		currentRowFields = new ArrayList<String>();
		int len = -1;
		this.readFields = true;
			while(hasData() && readFields)
			{
				String length = extractData(begin, end);
				// Stops when extractData found no more data, or when moving into a new LDATA row
				// hit a row end.
				if(length == null || !readFields)
				{
					break;
				}
					
				
				len = Integer.parseInt(length);
				begin = end+1;
				end = end + len+1;
				String value = extractData(begin, end);
				currentRowFields.add(value);
				if(isNewRow(end))
					readFields = false;
				
				begin = end+1;
				end = begin + 3;				
			}
			
	}
	
	/**
	 * When the window runs past the current string and rows remain, the unread tail is carried
	 * onto the front of the next LDATA string. Both the local and the field window are then
	 * rebased to 0, or to 1 when the new string starts with ',', ':' or ';', and the window length
	 * is kept. A leading ';' also ends the current row through isNewRow(0).
	 */
	private String extractData(int begin, int end)
	{
		String extractedData = null;
		if((begin > datalen || end > datalen) && hasData())
		{
			String remainingdata = "";
			if(begin < datalen)
			{
				remainingdata = data.substring(begin, datalen);
			}
			
			if(nextRow())
			{
				data = getRow(remainingdata);
				datalen = data.length();
				int adj = 0;
				if(data.charAt(0) == ',' || data.charAt(0) == ':' || data.charAt(0) == ';')
					adj = 1;
				int len = end - begin;
				begin = adj;
				this.begin = adj;
				this.end = begin + len;
				end = begin + len;
				if(isNewRow(this.begin - 1))
					readFields = false;
			}
			else
				data = null;
		}
		
		if(data != null)
			extractedData = data.substring(begin, end);			
		
		return extractedData;
	}

	private String getRow(String remainingdata)
	{
		// Reads column 0 of the current LDATA row and puts the carried tail in front of it.
		String newdata = datatable.getString(0);
		if(newdata != null)
			newdata = remainingdata  + newdata;
		return newdata;
	}

	/**
	 * True only when index lies inside the current data string and the character there is ';'.
	 */
	private boolean isNewRow(int index)
	{
		boolean flag = false;
		if(index >= 0 && index < this.datalen)
		{
			if(data.charAt(index) == ';')
				flag = true;
		}	
		return flag;
	}

}
