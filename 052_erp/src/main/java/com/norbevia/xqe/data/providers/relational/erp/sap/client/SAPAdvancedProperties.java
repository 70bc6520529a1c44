/*
 * Mutable bag of SAP connection settings. The read-table function name defaults to
 * "RFC_READ_TABLE", decimal parsing is off, and the data field maximum length is 512. The other
 * settings stay null until set. The row count and batch size are kept as strings. The setter
 * stores the date/time map reference it is given.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import java.util.Map;

public class SAPAdvancedProperties
{
	
	private String abapQueryDbAccesses;

	private String rowCount;
	
	private String tableQueryBatchSize;
	
	/**
	 * Default used until setReadTableFunctionName replaces it.
	 */
	private String readTableFunctionName = "RFC_READ_TABLE";
	
	private Map<String, String> sapDefaultDateTimeValuesMap;
	
	private boolean parseDecimalValues = false;
	
	/**
	 * Default of 512, replaced only through the setter.
	 */
	private int tableReadFunDataFieldMaxLength = 512;

	public String getAbapQueryDbAccesses()
	{
		return abapQueryDbAccesses;
	}

	public void setAbapQueryDbAccesses(String abapQueryDbAccesses)
	{
		this.abapQueryDbAccesses = abapQueryDbAccesses;
	}

	public String getReadTableFunctionName()
	{
		return readTableFunctionName;
	}

	public void setReadTableFunctionName(String readTableFunctionName)
	{
		this.readTableFunctionName = readTableFunctionName;
	}

	public String getRowCount() {
		return rowCount;
	}

	public void setRowCount(String rowCount) {
		this.rowCount = rowCount;
	}

	public String getTableQueryBatchSize() {
		return tableQueryBatchSize;
	}

	public void setTableQueryBatchSize(String tableQueryBatchSize) {
		this.tableQueryBatchSize = tableQueryBatchSize;
	}

	public Map<String, String> getSapDefaultDateTimeValuesMap()
	{
		return sapDefaultDateTimeValuesMap;
	}

	public void setSapDefaultDateTimeValuesMap(
			Map<String, String> dateTimeDefaultValues)
	{
		this.sapDefaultDateTimeValuesMap = dateTimeDefaultValues;
	}

	public boolean isParseDecimalValues()
	{
		return parseDecimalValues;
	}

	public void setParseDecimalValues(boolean parseDecimalValues)
	{
		this.parseDecimalValues = parseDecimalValues;
	}

	public int getTableReadFunDataFieldMaxLength()
	{
		return tableReadFunDataFieldMaxLength;
	}

	public void setTableReadFunDataFieldMaxLength(
			int tableReadFunDataFieldMaxLength)
	{
		this.tableReadFunDataFieldMaxLength = tableReadFunDataFieldMaxLength;
	}
	
}
