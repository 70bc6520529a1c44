/*
 * Presents SAP ABAP queries as JDBC-style metadata, all fetched through the introspector bean.
 * There is one fixed catalog, schemas pair each query area with each of its functional areas,
 * tables are the queries in a functional area, and columns are a query's fields. Names carry the
 * technical keys inside their last parentheses. A table listed by getTables as
 * text(userGroup::query::variant) can therefore be decoded by getColumns back to the query and
 * variant it must fetch. getTables and getColumns expect schema names in the form getSchemas
 * produces.
 */
package com.norbevia.jdbc.driver.sap;

import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPABAPQueryInfo;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPABAPQueryIntrospectorBean;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPFieldMetadata;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPFunctionalArea;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SAPABAPQueryHandler extends SAPObjectHandler {
    private SAPABAPQueryIntrospectorBean introspector = null;
    /**
     * Both separators are the same string, so a table key with a variant splits into three parts
     * and one without splits into two. extractTechnicalNameFromTableName depends on that count.
     */
    private static final String  ABAP_QUERY_NAME_VARIENT_SEPARATOR="::";
    private static final String  ABAP_QUERY_NAME_USER_GRP_SEPARATOR="::";

    public SAPABAPQueryHandler(SAPABAPQueryIntrospectorBean bean) {
        super("ABAP Queries");
        this.introspector = bean;
    }

    @Override
    public List<String> getCatalogs() {
        List<String> catalogs = new ArrayList<String>();
        // This is the same label passed to the superclass constructor. None of the methods here
        // consults catalogName.
        catalogs.add("ABAP Queries");
        return catalogs;
    }

    @Override
    public List<String> getSchemas(String catalogName) {
        // Builds one schema per pair of query area and functional area. A null area list or an
        // ERPException gives an empty list rather than an error.
        try {
            List<String> queryAreas = this.introspector.getQueryAreas();
            if (queryAreas != null) {
                List<String> schemas = new ArrayList<String>();
                for (String queryArea : queryAreas) {
                    List<SAPFunctionalArea> functionalAreas = this.introspector.getFunctionalAreas(queryArea);
                    for (SAPFunctionalArea area : functionalAreas) {
                        // The description goes outside the parentheses and the area code inside,
                        // so extractTechnicalNameFromSchemaName can recover the code later. For
                        // description Sales and area ZSD the part is Sales(ZSD).
                        String functionalArea = area.getDescription() + "(" + area.getArea() + ")";
                        schemas.add(mergeTwoLevel(queryArea, functionalArea));
                    }
                }

                return schemas;
            }
        } catch (ERPException e) {
            e.printStackTrace();
        }
        return new ArrayList<String>();
    }

    @Override
    public void getTables(String catalogName, String schemaName, String tableNameFilter, List<String> tableNames,
            List<String> remarks) {
        // A given filter is added as the only name, with no remark and no call to the
        // introspector. This happens before the null checks on the lists below.
        if (tableNameFilter != null) {
            tableNames.add(tableNameFilter);
            return;
        }
        try {
            if (tableNames == null || remarks == null) {
                throw new RuntimeException("List<String> tableNames OR List<String> remarks cannot be null");
            }
            // The functional-area part of the schema name is reduced to the text inside its last
            // parentheses. For a name built by getSchemas, that text is the area code.
            String functionalArea = extractLevelTwo(schemaName);
            String functionalAreaTechnicalName = extractTechnicalNameFromSchemaName(functionalArea);

            String queryArea = extractLevelOne(schemaName);
            // A non-null filter has already returned, so the name argument passed here is always
            // null.
            List<SAPABAPQueryInfo> queryInfo = this.introspector.getABAPQueries(functionalAreaTechnicalName, queryArea,
                    extractTechnicalNameFromTableName(tableNameFilter));
            for (SAPABAPQueryInfo info : queryInfo) {
                String tableName = info.getAttributes().get("Query Text");
            	String queryName = info.getAttributes().get("sap-query-name");
            	String varient = info.getAttributes().get("sap-query-variant");
            	// The variant is joined only when present and non-empty. For query Q1 and variant
            	// V1 the key is Q1::V1; otherwise it is just Q1.
            	if(varient!=null && varient.length()>0){
            		queryName = queryName+ABAP_QUERY_NAME_VARIENT_SEPARATOR+varient;
            	} 
            	String abapQueryUserGroup = info.getAttributes().get("sap-query-usergroup");
            	String remark = "attributes:sap-query-usergroup="+abapQueryUserGroup;
            	// For text Sales and user group G1 this gives Sales(G1::Q1::V1). The remarks list
            	// stays in step with the names, one entry per query.
            	tableName = tableName+"("+abapQueryUserGroup+ABAP_QUERY_NAME_USER_GRP_SEPARATOR+queryName+")";
                tableNames.add(tableName);
                remarks.add(remark);
            }
        } catch (ERPException e) {
            // Passed on to SAPJdbcMetadata.getTables, which logs it and fails the listing.
            throw e;
        }
    }

    
    @Override
    public List<SAPFieldMetadata> getColumns(String catalogName, String schemaName, String tableName) {
        String queryArea = extractLevelOne(schemaName);
        String functionalArea = extractLevelTwo(schemaName);

        functionalArea = extractTechnicalNameFromSchemaName(functionalArea);
        // For Sales(G1::Q1::V1) this yields Q1::V1. The user group is dropped here and is taken
        // from the query attributes instead.
        String queryName = extractTechnicalNameFromTableName(tableName);
        try {
            String genAbapQuery = null;
            List<SAPFieldMetadata> columns = null;
            // separate variant from query name
            int indexOfSeparator = queryName.lastIndexOf(ABAP_QUERY_NAME_VARIENT_SEPARATOR);
            String varient = null;
            // The split happens only when the index is greater than zero, so a key that begins
            // with the separator keeps its whole text as the query name. Q1::V1 splits into query
            // Q1 and variant V1.
            if(indexOfSeparator>0){
            	varient = queryName.substring(indexOfSeparator+ABAP_QUERY_NAME_VARIENT_SEPARATOR.length());
            	queryName = queryName.substring(0,indexOfSeparator);
            }
            
            List<SAPABAPQueryInfo> queryInfo = this.introspector.getABAPQueries(functionalArea, queryArea, queryName);
            // Only the first matching query is used. With no match, columns stays null and null is
            // returned.
            if(queryInfo!=null && queryInfo.size()>0){
            	SAPABAPQueryInfo table = queryInfo.get(0);
            	Map<String, String> attrs = table.getAttributes();
            	String userGroup = attrs.get("sap-query-usergroup");
            	// A variant taken from the table name wins over the one stored with the query.
            	if(varient==null){
            		varient = attrs.get("sap-query-variant");
            	} 
            	columns = this.introspector.getABAPQueryFields(queryArea, userGroup, queryName, varient);
            }
            if (columns != null) {
                // Each field's name is rewritten in place on the returned objects, in the form
                // name(text).
                appendTechnicalNames(columns);
            }
            return columns;
        } catch (ERPException e) {
            // An ERPException is printed and reported as null, whereas the BAPI handler returns an
            // empty list in that case.
            e.printStackTrace();
            return null;
        }
    }

    private void appendTechnicalNames(List<SAPFieldMetadata> columns) {
        for (SAPFieldMetadata column : columns) {
            column.setName(column.getName() + "(" + column.getText() + ")");
        }
    }

    private String extractTechnicalNameFromSchemaName(String tableName) {
        if (tableName == null)
            return null;
        tableName = extractTechnicalName(tableName);
        return tableName;
    }
    
    private String extractTechnicalNameFromTableName(String tableName) {
        if (tableName == null)
            return null;
        tableName = extractTechnicalName(tableName);
        // split takes a regular expression, but :: has no special meaning in one. G1::Q1 gives two
        // tokens and returns Q1. G1::Q1::V1 gives three tokens and returns Q1::V1. Any other count
        // returns the key unchanged.
        String [] tokens = tableName.split(ABAP_QUERY_NAME_USER_GRP_SEPARATOR);
        if(tokens.length==2){
        	return tokens[1];
        }else if(tokens.length==3){
        	return tokens[1]+ABAP_QUERY_NAME_VARIENT_SEPARATOR+tokens[2];
        } else {
        	return tableName;
        }
    }
    
    /**
     * Returns the text inside the last pair of parentheses, or the name unchanged if there is none.
     */
    private String extractTechnicalName(String name) {
        if (name == null)
            return null;
        // Uses the last parentheses, so query text that itself contains parentheses, such as Sales
        // (EU)(G1::Q1), still yields G1::Q1.
        int indexOfOpenParen = name.lastIndexOf("(");
        int indexOfCloseParen = name.lastIndexOf(")");
        if (indexOfCloseParen > -1 && indexOfOpenParen > -1) {
            name = name.substring(indexOfOpenParen + 1, indexOfCloseParen);
        }
        return name;
    }

    /**
     * Returns the text before the last opening parenthesis, or the name unchanged if there is none.
     */
    private String extractDescription(String name) {
        if (name == null)
            return null;
        // For Sales(ZSD) this yields Sales, the text before the technical key.
        int indexOfOpenParen = name.lastIndexOf("(");
        int indexOfCloseParen = name.lastIndexOf(")");
        if (indexOfCloseParen > -1 && indexOfOpenParen > -1) {
            name = name.substring(0, indexOfOpenParen);
        }
        return name;
    }

    
}
