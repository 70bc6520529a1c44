/*
 * Browses SAP repository metadata through the SAPClient in steps: development classes matching a
 * filter, then the function groups of one class, then the function modules of one group, and
 * finally the parameters of one module flattened into SAPFieldMetadata entries. The first two
 * methods build a WHERE clause with SAPOptionBuilder and read a repository table through
 * sapclient.getData, walking the result with SAPTable. The third sends import parameters with the
 * last getData flag set to true and reads the returned FUNCTIONS table. The later steps accept a
 * "name - description" entry produced by an earlier step and strip the description with
 * SAPUtil.removeDescription, and a null argument always yields an empty list.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.data.providers.relational.erp.ERPLog;
import com.norbevia.xqe.trace.LogLevel;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SAPRFCIntrpspectorBean implements SAPConstants {	
	
	private final SAPClient sapclient;

	public SAPRFCIntrpspectorBean(SAPClient sapclient) {
		this.sapclient = sapclient;
	}

	/**
	 * Returns "DEVCLASS - CTEXT" entries from TDEVCT for the client's ISO language; for example a
	 * row with DEVCLASS Z1 and CTEXT Sales becomes "Z1 - Sales". A filter that SAPUtil.isValid
	 * rejects is widened to "%", so the LIKE condition matches every development class.
	 */
	public List<String> getRFCDevClassNames(String devClassFilter) {
		List<String> devclassnames = new ArrayList<String>();
		if(devClassFilter == null)
			return devclassnames;
		String[] fields = { "DEVCLASS", "CTEXT" };
		SAPOptionBuilder optionBuilder = new SAPOptionBuilder();
		optionBuilder.buildWhereClause("SPRAS", "=",
				SAPUtil.getQuotedValue(sapclient.getIsoLanguage()));
		if(!SAPUtil.isValid(devClassFilter))
			devClassFilter = "%";
		optionBuilder.addANDOperator();
		optionBuilder.buildWhereClause("DEVCLASS", "LIKE", SAPUtil.getQuotedValue(devClassFilter));

		String[] options = optionBuilder.getOptionsArray();
		Map<String, String> importparams = SAPUtil.getImporParams(
						"TDEVCT", "0", "0");
		JCoParameterList parameterList = sapclient
						.getData(fields, options, importparams, false);
					
		SAPTable sapTable = new SAPTable(parameterList, sapclient);		
		StringBuilder sbuildr = new StringBuilder();
		while (sapTable.next()) {
		     sbuildr.append(sapTable.getFieldValue("DEVCLASS"));
		     sbuildr.append(" ");
		     sbuildr.append("-");
		     sbuildr.append(" ");
		     sbuildr.append(sapTable.getFieldValue("CTEXT"));
		     devclassnames.add(sbuildr.toString());
		     // Clearing the builder after each row stops an entry from carrying the text of the
		     // previous row.
		     sbuildr.setLength(0);
		}
		return devclassnames;
	}

	/**
	 * Lists OBJ_NAME of TADIR rows with PGMID R3TR and OBJECT FUGR, i.e. function groups. The
	 * filter may be an entry from getRFCDevClassNames; after its description is removed, a value
	 * of "%" drops the DEVCLASS condition so groups of all classes are returned.
	 */
	public List<String> getRFCFunctionGroups(String devClassNameFilter) {
		List<String> funGrpNames = new ArrayList<String>();
		if(devClassNameFilter == null)
			return funGrpNames;
		devClassNameFilter = SAPUtil.removeDescription(devClassNameFilter);
		String[] fields = { "OBJ_NAME" };
		SAPOptionBuilder optionBuilder = new SAPOptionBuilder();
		optionBuilder.buildWhereClause("PGMID", "=",
				SAPUtil.getQuotedValue("R3TR"));
		optionBuilder.addANDOperator();
		optionBuilder.buildWhereClause("OBJECT", "=",
				SAPUtil.getQuotedValue("FUGR"));
		if(devClassNameFilter != null && !devClassNameFilter.equals("%")) {
			optionBuilder.addANDOperator();
			optionBuilder.buildWhereClause("DEVCLASS", "=",
				SAPUtil.getQuotedValue(devClassNameFilter));
		}

		String[] options = optionBuilder.getOptionsArray();
		Map<String, String> importparams = SAPUtil.getImporParams("TADIR", "0",
				"0");
		JCoParameterList parameterList = sapclient.getData(fields, options,
				importparams, false);
		SAPTable sapTable = new SAPTable(parameterList, sapclient);
		while (sapTable.next()) {
			funGrpNames.add(sapTable.getFieldValue("OBJ_NAME"));
		}

		return funGrpNames;

	}

	/**
	 * Lists the function modules of a group as "NAME - description", taking column 0 as the name
	 * and column 4 as the description of the FUNCTIONS table. A non-null tableNameFilter is
	 * stripped and sent as FUNCNAME. An ERPException is logged and the entries gathered so far are
	 * returned instead of failing.
	 */
	public List<String> getRFCTableNames(String funcGrpName, String tableNameFilter) {
	    List<String> rfcTableNames = new ArrayList<String>();
	    if(funcGrpName == null)
			return rfcTableNames;
	    funcGrpName = SAPUtil.removeDescription(funcGrpName);
	    Map<String, String> importparams = new HashMap<String, String>();
	    if(tableNameFilter != null) {
	    	tableNameFilter = SAPUtil.removeDescription(tableNameFilter);
	    	importparams.put("FUNCNAME", tableNameFilter);
	    }
	    importparams.put("GROUPNAME", funcGrpName);
	    importparams.put("LANGUAGE", sapclient.getIsoLanguage());
	    try {
	    JCoParameterList functionlist = sapclient.getData(null, null, importparams, true);
		JCoTable functionTable = functionlist.getTable("FUNCTIONS");
		// The isEmpty check keeps the do-while from reading a row of an empty table, and firstRow
		// is needed because the body reads the current row before nextRow advances.
		if (!functionTable.isEmpty()) {
		    functionTable.firstRow();
		    StringBuilder sb = new StringBuilder();
		    do {
			String name = functionTable.getString(0);
			String desc = functionTable.getString(4);
			sb.setLength(0);
			sb.append(name);
			// Functions with a null or empty description are left out of the result entirely, not
			// listed by name alone.
			if (desc != null && desc.length() > 0) {
			    sb.append(" ");
			    sb.append("-");
			    sb.append(" ");
			    sb.append(desc);
			    rfcTableNames.add(sb.toString());
			}
		    } while (functionTable.nextRow());
		}
	    } catch (ERPException e) {
		ERPLog.getLogger(LogLevel.ERROR).log("Error in getting Table List of Pattern :- " + funcGrpName);
		ERPLog.getLogger(LogLevel.ERROR).log(e);
	    }
		    
	    return rfcTableNames;
	}

	/**
	 * Collects the fields of one function module in order: import parameters, then export
	 * parameters, then each table parameter. Each name is prefixed with "Import", "Export" or the
	 * table's name, the format SAPRFCMetadata later splits back apart.
	 */
	public List<SAPFieldMetadata> getRFCTableFields(String funName) {
		List<SAPFieldMetadata> sapfields = new ArrayList<SAPFieldMetadata>();
		if(funName == null)
			return sapfields;
		funName = SAPUtil.removeDescription(funName);
		JCoFunctionTemplate funTemplate = sapclient.getFunctionTemplate(funName);
		//Construct Import params
		JCoListMetaData importParameters = funTemplate.getImportParameterList();
		List<SAPFieldMetadata> importParams = getSAPFields(importParameters, "Import");
		sapfields.addAll(importParams);
		
		//Construct Export params
		JCoListMetaData exportParameters = funTemplate.getExportParameterList();
		List<SAPFieldMetadata> exportParams = getSAPFields(exportParameters, "Export");
		sapfields.addAll(exportParams);
		
		//Construct Table params
		JCoListMetaData tableParameters = funTemplate.getTableParameterList();
		// Only the table list is checked here because getSAPFields already treats a null metadata
		// argument as empty.
		if(tableParameters != null) {
			for(int i = 0; i < tableParameters.getFieldCount(); i++) {
				JCoRecordMetaData table = tableParameters.getRecordMetaData(i);
				String tableName = tableParameters.getName(i);
				List<SAPFieldMetadata> tableFields = getSAPFields(table, tableName);
				sapfields.addAll(tableFields);
			}
		}
		return sapfields;
	}
	
	/**
	 * Flattens one metadata list into SAPFieldMetadata entries named "prefix name", or "prefix
	 * structure field" for structure members; for example prefix Import with structure S holding
	 * field F gives "Import S F". Structures are expanded one level, and every entry is built with
	 * 0 as the fourth argument and true as the last.
	 */
	private List<SAPFieldMetadata> getSAPFields(JCoMetaData metadata, String prefix) {
		List<SAPFieldMetadata> fields = new ArrayList<SAPFieldMetadata>();
		short dataType;
		if(metadata != null) {
			for(int i = 0 ; i < metadata.getFieldCount(); i++) {
				String name = metadata.getName(i);
				if(metadata.isStructure(i)) {
					JCoRecordMetaData structMetadata = metadata.getRecordMetaData(i);
					for(int j = 0 ; j < structMetadata.getFieldCount(); j++) {
						String fieldName = prefix + " " + name + " " + structMetadata.getName(j);
						int decimals = structMetadata.getDecimals(j);
						int type = structMetadata.getType(j);
						int length = structMetadata.getLength(j);
						String desc = structMetadata.getDescription(j);
						char datatype = SAPUtil.getSAPDataType(type);
						SAPFieldMetadata sapField = SAPFieldMetadata.getSAPFieldMetadata(
								fieldName, desc, datatype, 0, length, decimals,
								true);
						fields.add(sapField);
					}
				} else {
					String fieldName = prefix + " " + metadata.getName(i);
					int decimals = metadata.getDecimals(i);
					dataType = (short) metadata.getType(i);
					int length = metadata.getLength(i);
					String desc = metadata.getDescription(i);
					char datatype = SAPUtil.getSAPDataType(dataType);
					SAPFieldMetadata sapField = SAPFieldMetadata
							.getSAPFieldMetadata(fieldName, desc, datatype, 0,
									length, decimals, true);
					fields.add(sapField);
				}
			}
		}
		
		return fields;
	}
}
