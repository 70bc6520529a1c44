/*
 * Names the cellset columns that the TM1 cell accessor reads; each listed constant uses its own
 * name as the column name.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.data;

import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1Field;

/**
 *	CellsetFields enum for TM1 accessor 
 */
public enum TM1CellsetFields implements ITM1Field {
	VALUE,
	FORMAT_STRING,
	TM1FORMAT_STRING,
	CELL_ORDINAL;

	private final String mFieldName;

	TM1CellsetFields()
	{
		mFieldName = name();
	}

	TM1CellsetFields(final String fieldName)
	{
		mFieldName = fieldName;
	}

	@Override
	public String getFieldName() {
		return mFieldName;
	}
}
