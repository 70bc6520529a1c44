/*
 * Wraps an SAPRFCQueryTable that is built from the RFC invocations and the selected field names,
 * and reads each row's values through per-field metadata. The constructor creates one
 * SAPRFCMetadata for each selected name and hands the same objects to both the table and a
 * name-keyed map. That way getFieldValue looks up the metadata the table already knows. Callers
 * advance with hasNext before reading fields.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.resultset;

import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPClient;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPRFCInvocation;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPRFCMetadata;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPRFCQueryTable;

import java.math.BigDecimal;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SAPRFCQueryResultSet implements ISAPResultSet{
	
	private SAPRFCQueryTable saprfcQueryTable=null;
	/**
	 * Keyed by the exact selected field name; a duplicate name replaces the earlier entry here,
	 * while the list given to the table keeps both.
	 */
	private HashMap<String,SAPRFCMetadata> metadataMap=new HashMap<String,SAPRFCMetadata>();
	
	public SAPRFCQueryResultSet(SAPClient client, List<SAPRFCInvocation> rfcInvocations, List<String> selectedFields){
		List<SAPRFCMetadata> metadataFields=new ArrayList<SAPRFCMetadata>(selectedFields.size());
		
		Iterator<String> iterator=selectedFields.iterator();
		while(iterator.hasNext()){
			String fieldName=iterator.next();
			SAPRFCMetadata meta=new SAPRFCMetadata(fieldName);
			metadataMap.put(fieldName, meta);
			metadataFields.add(meta);
		}
		
		
		saprfcQueryTable=new SAPRFCQueryTable(rfcInvocations,metadataFields, client);
	}

	@Override
	public Object getFieldValue(String fieldName, Class classType, int scale) {
		// A name that was not selected yields null metadata, which is passed to the table as is.
		SAPRFCMetadata metadata=metadataMap.get(fieldName);
		
		// Types are matched by class name, and scale is never used. Unlisted types such as Integer
		// or Double fall through to the string branch.
		if(classType.getName().equals(BigDecimal.class.getName())){
			return saprfcQueryTable.getBigDecimal(metadata);
		}else if(classType.getName().equals(String.class.getName())){
			return saprfcQueryTable.getString(metadata);
		}else if(classType.getName().equals(Long.class.getName())){
			return saprfcQueryTable.getLong(metadata);
		}else if(classType.getName().equals(Time.class.getName())){
			Date date=saprfcQueryTable.getTime(metadata);
			if(date!=null){
				return new Time(date.getTime()); //Make it a Time instance....getTime will return a date instance
			}else{
				return null;
			}
		}else if(classType.getName().equals(Date.class.getName())){
			return saprfcQueryTable.getDate(metadata);
		}else if(classType.getName().equals(Float.class.getName())){
			return saprfcQueryTable.getFloat(metadata);
		}else{
			return saprfcQueryTable.getString(metadataMap.get(fieldName));
		}
	}

	@Override
	public boolean hasNext() {
		return saprfcQueryTable.next();
	}

}
