/*
 * Row cursor over SAP query results: next moves between rows, and getFieldValue reads one field by
 * name.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

public interface SAPQueryTable 
{
	public String getFieldValue(String fieldname);	
	
	public boolean next();
}
