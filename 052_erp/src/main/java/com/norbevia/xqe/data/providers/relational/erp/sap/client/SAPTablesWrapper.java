/*
 * Merges several SAPTable results that each hold some of the columns for the same rows into one
 * row view. The field-name-to-index map sends each read to the table at that array position, and
 * next moves all tables forward together, so the same row stays current in each of them.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.sap.conn.jco.JCoParameterList;

import java.util.List;
import java.util.Map;

public class SAPTablesWrapper implements SAPQueryTable {
	private final SAPTable[] sapTableArray;
	private final Map<String, Integer> fieldIndexMap;
	private final SAPTable queryTable;

	public SAPTablesWrapper(List<JCoParameterList> params, SAPClient sapclient,
			Map<String, Integer> fieldIndexMap) {
		this.fieldIndexMap = fieldIndexMap;
		this.sapTableArray = new SAPTable[params.size()];
		for (int i = 0; i < params.size(); i++) {
			sapTableArray[i] = new SAPTable(params.get(i), sapclient);
		}
		if (sapTableArray.length > 0) {
			queryTable = sapTableArray[0];
		} else {
			queryTable = null;
		}
	}

	@Override
	public String getFieldValue(String name) {
		// The name must be a key in fieldIndexMap; an absent name unboxes null and throws
		// NullPointerException.
		SAPTable table = sapTableArray[fieldIndexMap.get(name)];
		return table.getFieldValue(name);
	}

	@Override
	public boolean next() {
		// All non-null tables are advanced together; the first one's result decides whether a
		// row is available.
		boolean hasNext = false;
		boolean first = true;
		for (SAPTable saptable : sapTableArray) {
			if (saptable != null) {
				boolean moved = saptable.next();
				if (first) {
					hasNext = moved;
					first = false;
				}
			}
		}
		return hasNext;
	}

	/**
	 * Only the first table's count is used, so every table is assumed to return the same rows;
	 * with no tables it is zero.
	 */
	public int getRowCount() {
		if (queryTable != null) {
			return queryTable.getRowCount();
		}
		return 0;
	}
}
