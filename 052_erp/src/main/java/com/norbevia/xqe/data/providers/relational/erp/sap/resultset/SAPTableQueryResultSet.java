/*
 * Runs a table query through the client once, at construction, and exposes its rows. Each raw
 * string value is converted with SAPMetadataHelper.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.resultset;

import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPClient;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPFieldMetadata;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPQueryTable;

import java.util.List;

/**
 * Encapsulate logic of using SAPQueryTable from SAPClient and converting
 * from SAP string values to appropriate data typed values.
 */
public class SAPTableQueryResultSet implements ISAPResultSet {
	
	private SAPQueryTable result=null;
	private SAPMetadataHelper helper=null;
	
	public SAPTableQueryResultSet(SAPClient client, String tablename, List<SAPFieldMetadata> fields, List<String> options){
		result=client.executeTableQuery(tablename, fields, options);
		helper=new SAPMetadataHelper(client);
	}

	@Override
	public Object getFieldValue(String fieldName, @SuppressWarnings("rawtypes") Class classType, int scale) {
		// Passing isABAP false makes dates parse as yyyyMMdd. For Double and BigDecimal,
		// non-digits are stripped and scale places the implied decimal point only when the client
		// enables decimal parsing.
		return helper.convertValue(result.getFieldValue(fieldName), classType, false, scale);
	}

	@Override
	public boolean hasNext() {
		return result.next();
	}

}
