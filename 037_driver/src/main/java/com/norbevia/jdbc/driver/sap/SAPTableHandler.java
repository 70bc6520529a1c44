/*
 * Serves the table catalog from a table introspector bean, listing schemas gathered across all
 * table groups, table names per schema and filter, and field metadata per table. Beyond the base
 * handler methods it offers getPKColumns, which SAPJdbcMetadata calls to report primary keys.
 */
package com.norbevia.jdbc.driver.sap;

import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPFieldMetadata;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPTableIntrospectorBean;

import java.util.ArrayList;
import java.util.List;

public class SAPTableHandler extends SAPObjectHandler{

    private SAPTableIntrospectorBean mIntrospector = null;
    
    public SAPTableHandler(SAPTableIntrospectorBean bean) {
        super(TABLE_HANDLER);
        // A null bean is rejected with IllegalArgumentException.
        if ( null == bean ) throw new IllegalArgumentException();
        mIntrospector = bean;
    }
    
    @Override
    public List<String> getCatalogs() {
        List<String> catalogs = new ArrayList<String>();
        catalogs.add(TABLE_HANDLER);
        return catalogs;
    }

    @Override
    public List<String> getSchemas(String catalogName) {
        if(!canHandle(catalogName))
            return null;
        // Null table groups give null; otherwise the schemas of every group are flattened into one
        // list in group order, which is empty when no group has any.
        String[] tableGroups = mIntrospector.getSAPTableGroups();
        if(tableGroups != null) {
            List<String> schemas = new ArrayList<String>();
            for (String tableGroup : tableGroups) {
                String[] schemaNames = mIntrospector.getSAPSchema(tableGroup);
                if(schemaNames != null){
                    for(String schemaName : schemaNames)
                        schemas.add(schemaName);
                }
            }
            return schemas;
        }
        return null;
    }

    @Override
    public void getTables(String catalogName, String schemaName, String tableNameFilter, List<String> tableNames, List<String> remarks) {
        if ( null == tableNames ) throw new RuntimeException("List<String> tableNames cannot be null");
        if(!canHandle(catalogName))
            return;

        // Only names are appended and remarks is left untouched, so the table rows built from them
        // carry no REMARKS.
        List<String> tableNamesWithDesc = mIntrospector.getTablesNamesWithDesc(schemaName, tableNameFilter);
        if( null != tableNamesWithDesc ) 
            tableNames.addAll(tableNamesWithDesc);
    }

    @Override
    public List<SAPFieldMetadata> getColumns(String catalogName, String schemaName, String tableName) {
        if(!canHandle(catalogName))
            return null;
        List<SAPFieldMetadata> columns = mIntrospector.getSAPTableFields(tableName);
        return columns;
    }
    
    /**
     * Keeps the fields flagged as keys, in field order, and never returns null, giving an empty
     * list when the bean returns no fields for the table; unlike getColumns it makes no catalog
     * check.
     */
    public List<SAPFieldMetadata> getPKColumns(String tableName)
    {
    	List<SAPFieldMetadata> columns = mIntrospector.getSAPTableFields(tableName);
    	List<SAPFieldMetadata> pkColumns = new ArrayList<SAPFieldMetadata>();
    	if ( null != columns ) {
    		for(SAPFieldMetadata field:columns)
    			if ( field.isKey() )
    				pkColumns.add(field);
    	}
    	return pkColumns;
    }
}
