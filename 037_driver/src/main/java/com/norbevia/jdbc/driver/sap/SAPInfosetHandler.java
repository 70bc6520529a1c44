/*
 * Exposes SAP infosets as JDBC-style metadata under one "Infosets" catalog. Query areas become
 * schemas, functional areas become tables, and the fields of a query generated for an area become
 * its columns. getTables encodes each table name as a description plus a parenthesized
 * "SYSTGENERATE::area" suffix, and getColumns decodes that suffix through the extract helpers, so
 * the two formats must change together. Column lookup creates a temporary ABAP query under the
 * SYSTGENERATE user group, reads its fields, then deletes it.
 */
package com.norbevia.jdbc.driver.sap;

import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPABAPQueryIntrospectorBean;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPFieldMetadata;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPFunctionalArea;

import java.util.ArrayList;
import java.util.List;

public class SAPInfosetHandler extends SAPObjectHandler {
	
	/**
	 * An instance of SAPABAPQueryIntrospectorBean *
	 */
	private SAPABAPQueryIntrospectorBean introspector = null;

	
	/**
	 * A "magic" token used to delimit the components of an ABAP
	 * query name
	 */
	private static final String ABAP_QUERY_NAME_VARIENT_SEPARATOR = "::";
	
	/**
	 * Same token as the variant separator; it rejoins the user-group part when a decoded name
	 * splits into three pieces.
	 */
	private static final String ABAP_QUERY_NAME_USER_GRP_SEPARATOR = "::";
	
	/**
	 * Constructor
	 *
	 * @param bean the ABAP query introspector
	 */
	public SAPInfosetHandler(SAPABAPQueryIntrospectorBean bean){

		super("Infosets");
		
		this.introspector = bean;

	}
	
	/**
	 * Gets a list of ABAP query "catalogs" *
	 */
	public List<String> getCatalogs(){

		List<String> catalogs = new ArrayList<String>();
		catalogs.add("Infosets");

		return catalogs;
	}
	
	public List<String> getSchemas(String catalogName){
		
		List<String> schemas;
		
		try {
			// Each query area is copied as a schema name; a null result or an ERPException yields
			// an empty list rather than null.
			List<String> queryAreas = this.introspector.getQueryAreas();
			
			if (queryAreas != null){
				schemas = new ArrayList<String>();
				for(String queryArea : queryAreas){
					schemas.add(queryArea);
				}
				return schemas;
			}
		} catch (ERPException e) {
			e.printStackTrace();
		}

		return new ArrayList<String>();
	}

	public void getTables(String catalogName
			,String schemaName
			,String tableNameFilter
			,List<String> tableNames
			,List<String> remarks){

		// A non-null filter is returned as the only name without asking SAP, and before the null
		// checks on the output lists run.
		if (tableNameFilter != null){
			tableNames.add(tableNameFilter);
			return;
		}

		try {

			if ((tableNames == null) || (remarks == null)){
				throw new RuntimeException("List<String> tableNames OR "
						+ "List<String> remarks cannot be null");
			}
			
			String stageQueryUsername = "SYSTGENERATE";
			List<SAPFunctionalArea> functionalAreas = 
				this.introspector.getFunctionalAreas(schemaName);
	
			for(SAPFunctionalArea area : functionalAreas){
				
				// For description "Sales Data (X)" and area "ZSD", extractDescription drops "(X)"
				// and the entry becomes "Sales Data (SYSTGENERATE::ZSD)"; tableNames and remarks
				// each grow by one entry per area, so their indexes stay paired.
				tableNames.add(extractDescription(area.getDescription()) + "(" + stageQueryUsername + 
						ABAP_QUERY_NAME_VARIENT_SEPARATOR + area.getArea() + ")");
					
				remarks.add("attributes:sap-query-usergroup=" + stageQueryUsername);
					
			}
			
		} catch (ERPException e) {
			// Passed on to SAPJdbcMetadata.getTables, which logs it and fails the listing.
			throw e;
		}

	}
	
	/**
	 * Get a collection of fields representing the columns that are available
	 * in the specified query
	 * @param catalogName
	 * @param schemaName
	 * @param tableNameArg
	 * @return the query fields, or null on failure
	 */
	public List<SAPFieldMetadata> getColumns(String catalogName, 
			String schemaName, 
			String tableNameArg){
		
		
		String functionalArea = extractLevelTwo(schemaName);
		functionalArea = extractTechnicalNameFromSchemaName(functionalArea);
		
		// For "Sales Data (SYSTGENERATE::ZSD)" the text inside the last parentheses is split on
		// "::" and "ZSD" is kept as the query name.
		String queryName = extractTechnicalNameFromTableName(tableNameArg);
		
		
		List<SAPFieldMetadata> columns = null;
		
		try {
			// The generated query is deleted only after its fields are read, since
			// getABAPQueryFields needs it to still exist.
			String genAbapQuery = this.introspector.getInfosetQuery(schemaName, queryName);
			
			//assume SYSTGENERATE user group exists on the SAP system
			columns = this.introspector.getABAPQueryFields(schemaName, "SYSTGENERATE", genAbapQuery, "");
			this.introspector.deleteGeneratedQuery(schemaName, "SYSTGENERATE", genAbapQuery);
			// Renames each column to "name(text)", so name "MATNR" with text "Material" becomes
			// "MATNR(Material)".
			appendTechnicalNames(columns);
		} catch (ERPException e) {
			e.printStackTrace();
			return null;
		}
		
		
		
		return columns;
	}
	
	private void appendTechnicalNames(List<SAPFieldMetadata> columns){
		for(SAPFieldMetadata column : columns){
			column.setName(column.getName() + "(" + column.getText() + ")");
		}
	}
	
	private String extractTechnicalNameFromSchemaName(String tableName){
		
		if (tableName == null){
			return null;
		}
		tableName = extractTechnicalName(tableName);
		
		
		return tableName;
	}
	
	private String extractTechnicalNameFromTableName(String tableName){
		
		if (tableName == null){
			return null;
		}
		tableName = extractTechnicalName(tableName);
	
		String[] tokens = tableName.split(ABAP_QUERY_NAME_VARIENT_SEPARATOR);
		
		// Two tokens keep the part after the user group; three tokens rejoin the last two, so
		// "G::Q::U" gives "Q::U"; any other count returns the whole inner text.
		if (tokens.length == 2){
			return tokens[1];
		}
		else if (tokens.length == 3){
			
			//special case where user groups are embedded in query names
			return tokens[1] + ABAP_QUERY_NAME_USER_GRP_SEPARATOR + tokens[2];
		}
		
		return tableName;
		
		
	}
	
	private String extractTechnicalName(String name){
			
		if(name == null){
				return null;
		}
			
		// Only the last "(" and last ")" count, so earlier parenthesized groups stay in the name;
		// without both, the name is returned unchanged.
		int indexOfOpenParen = name.lastIndexOf("(");
		int indexOfCloseParen = name.lastIndexOf(")");

		if(indexOfCloseParen > -1 && indexOfOpenParen > -1){
			name = name.substring(indexOfOpenParen + 1, indexOfCloseParen);
		}
			
		return name;
	}
	
	private String extractDescription(String name){
		
		if(name == null){
			return null;
		}
		
		int indexOfOpenParen = name.lastIndexOf("(");
		int indexOfCloseParen = name.lastIndexOf(")");
		
		if(indexOfCloseParen > -1 && indexOfOpenParen > -1){
			// Keeps everything before the last "(", including any trailing space.
			name = name.substring(0, indexOfOpenParen);
		}
		
		return name;
	}
}
