package com.norbevia.xqe.data.providers.relational.erp.sap.resultset;

import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPClient;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPQueryTable;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPSelectionField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulate logic of using SAPQueryTable from SAPClient and converting
 * from SAP string values to appropriate data typed values.
 *
 */
public class SAPABAPQueryResultSet implements ISAPResultSet{
	public static final char LEFT_BRACKET= '(';
	public static final char RIGHT_BRACKET = ')';

	private SAPQueryTable result;
	private SAPMetadataHelper helper = null;
	
	Map<String, String> selFieldsValueMap = new HashMap<String, String>();


	public SAPABAPQueryResultSet(SAPClient client, String queryArea, String userGrp, String queryName,
			List<SAPSelectionField> selFields, String varient) {
		// Build map of all enterable selection variable values
		for (SAPSelectionField sfield: selFields) {
			// Only single-value EQ selections have one value to echo back; ranges and other
			// options are left for SAP to report.
			if ("EQ".equals(sfield.getOption())){
				selFieldsValueMap.put(sfield.getSelectName(), sfield.getLow());
			}
		}
		 
		// The query runs here, so rows are fetched before the first hasNext call.
		result = client.executeABAPQuery(queryArea, userGrp, queryName, varient, selFields);
		helper = new SAPMetadataHelper(client);
	}


	public boolean hasNext(){
		return result.next();
	}
	
	public Object getFieldValue(String fieldName, @SuppressWarnings("rawtypes") Class classType, int scale) {
		 String technicalName = null;
		 
		// The field may have the "Label (TECHNICAL_FIELD_NAME)" naming
		// Grab the TECHNICAL_FIELD_NAME for the convertValue(), but the 
		// "Label" for getFieldValue().
        int leftIdx = fieldName.lastIndexOf(LEFT_BRACKET);
        int rightIdx = fieldName.lastIndexOf(RIGHT_BRACKET);      
        // A name with a '(' but no ')' gives rightIdx -1 and substring throws; "Label (MATNR)"
        // yields "MATNR".
        if (leftIdx > -1 && (rightIdx) < fieldName.length()) {
        	  technicalName = fieldName.substring(leftIdx+1, rightIdx).trim();;
          
        } else {
        	// The field may not have the  "Label (TECHNICAL_FIELD_NAME)" naming but
        	// just the TECHNICAL_FIELD_NAME.
        	technicalName = fieldName;
        }
        
           
        // A leading underscore marks a selection field, e.g. "_Plant (WERKS)".
        boolean isSelField = fieldName.indexOf('_') == 0;
        String fieldValue = null;
        if (isSelField) {
     	   if (selFieldsValueMap.containsKey(technicalName)) {
     		   // The Selection value could have changed by user. Grab from our map.
         	  fieldValue = selFieldsValueMap.get(technicalName);
         		
         	} else {
         		// The Selection value not changed by user. Retrieve from SAP.
         		fieldValue = result.getFieldValue(fieldName.substring(1, leftIdx).trim());
         	}
            
        } else {
     	  fieldValue = result.getFieldValue(technicalName);
        }
        
       // ABAP numbers other than floats are parsed as digits only; dates use the client's format.
       return helper.convertValue(fieldValue, classType, true, scale);
	}
}
