/*
 * Row cursor contract: advance with hasNext, then read typed field values.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.resultset;

public interface ISAPResultSet {
	 boolean hasNext();
	 Object getFieldValue(String fieldName, Class classType, int scale);
}
