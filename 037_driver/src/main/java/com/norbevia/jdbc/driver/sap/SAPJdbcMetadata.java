/*
 * Answers JDBC metadata queries for SAP objects by turning what SAPObjectHandler subclasses report
 * into in-memory result sets of Row maps keyed by standard metadata column names. Catalog names
 * come from the handlers added to this instance. Each catalog-specific lookup instead finds its
 * handler in the static SAPObjectHandler registry by catalog name, so a handler must be
 * constructed (which registers it) and also added here for its catalog to be both listed and
 * queried. getTables moves down the catalog, schema and table levels depending on which arguments
 * are null. Primary keys are reported only for the table catalog, and the foreign key, index and
 * procedure queries return empty result sets.
 */
package com.norbevia.jdbc.driver.sap;

import com.norbevia.jdbc.driver.AbstractJdbcDatabaseMetadata;
import com.norbevia.jdbc.driver.AsyncJdbcResultSet;
import com.norbevia.jdbc.driver.EOFRow;
import com.norbevia.jdbc.driver.JdbcResultSet;
import com.norbevia.jdbc.driver.Row;
import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.data.providers.relational.erp.ERPLog;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPFieldMetadata;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SAPJdbcMetadata extends AbstractJdbcDatabaseMetadata {

    /**
     * Handlers whose catalogs are listed by getCatalogs and the no-argument getSchemas, in
     * insertion order; addObjectHandler keeps duplicates out.
     */
    List<SAPObjectHandler> handlers = new ArrayList<SAPObjectHandler>();
    
    /**
     * Maps single-character SAP field type codes to java.sql.Types values; getFieldType falls back
     * to VARCHAR for any code not present.
     */
    private static Map<Character, Integer> mappings = new HashMap<Character, Integer>();
    private static Map<Integer, String> typeNames;
    
    // SAP field type codes mapped to JDBC types
    static {
        mappings.put('C', Types.VARCHAR);
        mappings.put('N', Types.VARCHAR);
        mappings.put('X', Types.VARCHAR);
        mappings.put('g', Types.VARCHAR);
        mappings.put('y', Types.VARCHAR);
        mappings.put('I', Types.INTEGER);
        mappings.put('P', Types.DECIMAL);
        mappings.put('F', Types.FLOAT);
        mappings.put('D', Types.DATE);
        mappings.put('T', Types.TIME);
        
        // Holds a name for every JDBC type used as a value in mappings, including the VARCHAR
        // fallback, so getTypeName finds a name for whatever getFieldType returns.
        typeNames = new HashMap<Integer, String>();
        typeNames.put(Types.VARCHAR, "VARCHAR");
        typeNames.put(Types.INTEGER, "INTEGER");
        typeNames.put(Types.DECIMAL, "DECIMAL");
        typeNames.put(Types.FLOAT, "FLOAT");
        typeNames.put(Types.DATE, "DATE");
        typeNames.put(Types.TIME, "TIME");
    }
 
    /**
     * Returns an empty result set with only the foreign key column layout, whatever the arguments.
     */
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return new JdbcResultSet(FK_MD_COLUMNS);
    }

    /**
     * Returns an empty result set with only the index column layout, whatever the arguments.
     */
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return new JdbcResultSet(IDX_MD_COLUMNS);
    }

    /**
     * Produces rows only when the catalog is the table catalog and the registered table handler is
     * a SAPTableHandler; every other case returns an empty result set with the primary key layout.
     */
    public ResultSet getPrimaryKeys(String catalogName, String schemaName, String tableName) throws SQLException {
        
        JdbcResultSet rs = new JdbcResultSet(PK_MD_COLUMNS); 
        if ( !SAPObjectHandler.TABLE_HANDLER.equals(catalogName)) return rs;
        SAPObjectHandler tableHandler = SAPObjectHandler.getHandler(SAPObjectHandler.TABLE_HANDLER);
        List<SAPFieldMetadata> pkColumns = null;
        if (tableHandler instanceof SAPTableHandler)
            pkColumns = ((SAPTableHandler) tableHandler).getPKColumns(tableName);
        if ( null != pkColumns ) {
            // KEY_SEQ is 1-based and follows the order in which the handler returns the fields,
            // e.g. key fields A then B get 1 and 2; non-key fields neither produce a row nor
            // advance the count.
            int seqCount = 0;
            for(SAPFieldMetadata field:pkColumns){
                if(field.isKey()) {
                    Map<String, String> rowMap = new HashMap<String, String>();
                    
                    rowMap.put("TABLE_CAT", catalogName);
                    rowMap.put("TABLE_SCHEM", schemaName);
                    rowMap.put("TABLE_NAME", tableName);
                    rowMap.put("COLUMN_NAME", field.getName());                
                    rowMap.put("KEY_SEQ", String.valueOf(++seqCount));
                    // The key name is built from the table name, e.g. table ORDERS gives
                    // ORDERS_PK.
                    rowMap.put("PK_NAME", tableName+"_PK");
                    rs.addResult(new Row(rowMap));
                }
            }
         }
        return rs;
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return new JdbcResultSet(PROC_COLS_MD_COLUMNS);
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        return new JdbcResultSet(PROC_MD_COLUMNS);
    }
    
    /**
     * The duplicate check uses equals, and the order of additions sets the order in which catalogs
     * are reported.
     */
    public void addObjectHandler(SAPObjectHandler handler){
        if(!handlers.contains(handler))
            handlers.add(handler);
    }
    
    /**
     * Concatenates each added handler's catalogs in handler order and skips null lists; a name
     * reported by more than one handler appears more than once.
     */
    private List<String> getCatalogNames() {
        List<String> catalogNames = new ArrayList<String>();
        
        for (SAPObjectHandler handler : handlers) {
            List<String> catalogs = handler.getCatalogs();
            if(catalogs != null)
                catalogNames.addAll(catalogs);
        }
        return catalogNames;

    }
    
    @Override
    public ResultSet getCatalogs() throws SQLException {
        // Produces one row per catalog name, in handler order and unsorted.
        JdbcResultSet resultSet = new JdbcResultSet(CATALOG_MD_COLUMNS);
        List<String> catalogNames = getCatalogNames();
        
        for (String catalogName : catalogNames) {
            Map<String, String> rowData = new HashMap<String, String>();
            rowData.put("TABLE_CAT", catalogName);
            resultSet.addResult(new Row(rowData));
        }
        return resultSet;
    }

    @Override
    public ResultSet getSchemas(String catalogName, String schemaPattern) throws SQLException {
        JdbcResultSet rs = new JdbcResultSet(SCHEMA_MD_COLUMNS);
        // Null when no registered handler matches the catalog name, which yields an empty result
        // set.
        List<String> schemas = getSchemaNames(catalogName);
        if ( (null != schemas) && (schemas.size() > 0)) {
            // Sorts the handler's returned list in place, case-insensitively.
            Collections.sort(schemas, String.CASE_INSENSITIVE_ORDER);
            for (String schema : schemas) {
                Map<String, String> rowData = new HashMap<String, String>();
                rowData.put("TABLE_SCHEM", schema);
                rowData.put("TABLE_CATALOG" , catalogName);
                rs.addResult(new Row(rowData));
            }
        }
        return rs;
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        
        // A background thread gathers the schemas of every catalog and feeds them as rows into
        // this queue, which backs the returned result set, so the call returns before the handlers
        // have been queried.
        final BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();
        final JdbcResultSet resultSet = new AsyncJdbcResultSet(SCHEMA_MD_COLUMNS, queue);
        // Rows are produced catalog by catalog in handler order, with each catalog's schemas
        // sorted case-insensitively.
        Thread asnycThread = new Thread() {
            public void run() {
                try {
                    List<String> catalogNames = getCatalogNames();

                    for (String catalogName : catalogNames) {
                        List<String> schemas = getSchemaNames(catalogName);
                        if ((null != schemas) && (schemas.size() > 0)) {
                            Collections.sort(schemas, String.CASE_INSENSITIVE_ORDER);
                            for (String schema : schemas) {
                                Map<String, String> rowData = new HashMap<String, String>();
                                rowData.put("TABLE_SCHEM", schema);
                                rowData.put("TABLE_CATALOG", catalogName);
                                try {
                                    queue.put(new Row(rowData));
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                } catch (ERPException e) {
                    ERPLog.getLogger().log("Error in getting Schemas");
                    ERPLog.getLogger(LogLevel.ERROR).log(e);
                    // The wrapped exception is thrown on the background thread, not to the caller
                    // of getSchemas, and the finally block still queues the end marker.
                    throw new XQERuntimeException(e);
                } finally{
                    try {
                        // The EOFRow is queued on both success and error, marking the end of the
                        // rows for the result set built over this queue.
                        queue.put(new EOFRow());
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        asnycThread.start();
            
        return resultSet;
    }

    /**
     * Results are returned through the two lists passed in. Remarks are reordered together with
     * tableNames, so after sorting they still line up by index with the names.
     */
    private void getTableNames(String catalogName, String schemaName, String tableNameFilter, List<String> tableNames, List<String> remarks) {

        // A null catalog, or one with no registered handler, leaves both lists exactly as the
        // caller passed them.
        if(catalogName != null) {
            SAPObjectHandler handler = SAPObjectHandler.getHandler(catalogName);
            if (handler != null) {
                handler.getTables(catalogName, schemaName, tableNameFilter, tableNames, remarks);
                // These are snapshots of the handler's output, and the sort works on an index
                // permutation over them so that names and remarks can be rebuilt in the same
                // order.
                final List<String> names = new ArrayList<String>(tableNames);
                List<String> oldRemarks = new ArrayList<String>(remarks);
                List<Integer> order = new ArrayList<Integer>();
                for (int i = 0; i < names.size(); i++) order.add(i);
                // Example: names [b, A, c] give order [1, 0, 2], so names become [A, b, c] and the
                // remarks at indices 1, 0, 2 follow them; Collections.sort is stable, so names
                // that are equal ignoring case keep their handler order.
                Collections.sort(order, new Comparator<Integer>() {
                    public int compare(Integer a, Integer b) {
                        return String.CASE_INSENSITIVE_ORDER.compare(names.get(a), names.get(b));
                    }
                });
                tableNames.clear();
                remarks.clear();
                for (Integer i : order) {
                    tableNames.add(names.get(i));
                    // An empty remarks list stays empty, while a non-empty but shorter one is
                    // padded with null for names past its end.
                    if (!oldRemarks.isEmpty())
                        remarks.add(i < oldRemarks.size() ? oldRemarks.get(i) : null);
                }
            }
        }

    }


    private List<String> getSchemaNames(String catalogName){
        if(catalogName != null) {
            SAPObjectHandler handler = SAPObjectHandler.getHandler(catalogName);
            if(handler != null)
                return handler.getSchemas(catalogName);
        }
        return null;
    }
    
    @Override
    public ResultSet getTables(String catalogName, String schemaName, String tableNameFilter, String[] types) throws SQLException {

        // A null catalog is answered with the catalog list and a null schema with that catalog's
        // schemas, so the row layout depends on which arguments are null.
        if (catalogName == null) {
            return getCatalogs();
        }
        
        if (catalogName != null && schemaName == null) {
            return getSchemas(catalogName, null);
        }
        
        boolean isTableTypeSearch = false;
        if (types == null) types = new String [] {"TABLE"}; // if no types specified, set default to 'TABLE'
        for (String type : types) {
           // Requested types other than TABLE are ignored, and if TABLE is not among them the
           // empty table result set is returned.
           if ("TABLE".equals(type)) {
               isTableTypeSearch = true;
               break;
           }
        }
        
        if (!isTableTypeSearch)  {
            return new JdbcResultSet(TABLE_MD_COLUMNS);
        }

        JdbcResultSet resultSet = new JdbcResultSet(TABLE_MD_COLUMNS);

        try {
            List<String> tableNames = new ArrayList<String>();
            List<String> remarks = new ArrayList<String>();
            getTableNames(catalogName, schemaName, tableNameFilter, tableNames,remarks);
            int length; 
            if(tableNames != null) {
                length = tableNames.size();
                for (int i = 0; i < length; i++) {
                    Map<String, String> rowData = new HashMap<String, String>();
                    String tableName = tableNames.get(i);
                    rowData.put("TABLE_CAT", catalogName);
                    rowData.put("TABLE_SCHEM", schemaName);
                    rowData.put("TABLE_NAME", tableName);
                    rowData.put("TABLE_TYPE", "TABLE");
                    // REMARKS is left out of the row when the handler supplied no remark at this
                    // index.
                    if ( remarks.size() > i && remarks.get(i) != null )
                        rowData.put("REMARKS", remarks.get(i));
                    resultSet.addResult(new Row(rowData));
                }
            }
            return resultSet;
        } catch (ERPException e) {
            ERPLog.getLogger().log("Error in getting Table List of Pattern :- " + schemaName);
            ERPLog.getLogger(LogLevel.ERROR).log(e);
            // ERPExceptions raised while collecting names are logged and rethrown wrapped in
            // XQERuntimeException, which is unchecked, since the schema thread throws it from run.
            throw new XQERuntimeException(e);
        }
    }

    /**
     * Returns null when the catalog is null or has no registered handler, and getColumns then
     * returns an empty result set.
     */
    private List<SAPFieldMetadata> getColumnNames(String catalogName, String schemaName, String tableName){
        if(catalogName != null){
            SAPObjectHandler handler = SAPObjectHandler.getHandler(catalogName);
            if(handler != null)
                return handler.getColumns(catalogName, schemaName, tableName);
        }
        return null;
    }
    
    @Override
    public ResultSet getColumns(String catalogName, String schemaName, String tableName, String columnNamePattern) throws SQLException {
        
        JdbcResultSet resultSet = new JdbcResultSet(COLUMN_MD_COLUMNS);

        try {
            List<SAPFieldMetadata> fields = getColumnNames(catalogName, schemaName, tableName);

            if ( null != fields) {
                for (SAPFieldMetadata field : fields) {
                    Map<String, String> rowData = new HashMap<String, String>();

                    rowData.put("TABLE_CAT", catalogName);
                    rowData.put("TABLE_SCHEM", schemaName);
                    rowData.put("TABLE_NAME", tableName);
                    rowData.put("COLUMN_NAME", field.getName());
                    rowData.put("REMARKS", field.getText());

                    // The SAP type code maps to a JDBC type, e.g. 'P' gives DECIMAL (3), and
                    // TYPE_NAME is derived from that same mapping.
                    rowData.put("DATA_TYPE", getFieldType(field).toString());
                    rowData.put("TYPE_NAME", getTypeName(field));
                    rowData.put("COLUMN_SIZE", String.valueOf(field.getLength()));
                    rowData.put("DECIMAL_DIGITS", String.valueOf(field.getDecimal()));
                    // Mandatory fields are reported as columnNoNulls with IS_NULLABLE NO, and all
                    // others as columnNullable with YES.
                    rowData.put("NULLABLE", field.isMandatory()? String.valueOf(DatabaseMetaData.columnNoNulls) : String.valueOf(DatabaseMetaData.columnNullable));
                    rowData.put("IS_NULLABLE", field.isMandatory()? "NO" : "YES");
                    
                    resultSet.addResult(new Row(rowData));
                }
            }
            return resultSet;
        } catch (ERPException e) {
            ERPLog.getLogger().log("Error in getting Column details of table :- " + tableName);
            ERPLog.getLogger(LogLevel.ERROR).log(e);
            throw new XQERuntimeException(e);
        }
    }

    /**
     * Example: code 'I' gives INTEGER, while a code absent from mappings, such as 'Z', gives
     * VARCHAR.
     */
    private Integer getFieldType(SAPFieldMetadata field) {
        Integer fieldType = mappings.get(field.getType());
        if (fieldType == null) {
            return Types.VARCHAR;
        }
        return fieldType;
    }
    
    private String getTypeName(SAPFieldMetadata field) {
        // Goes through getFieldType, so an unmapped code is named VARCHAR.
        String typeName = typeNames.get(getFieldType(field));
        if (typeName == null) {
            return "NULL";  // typeName can't be null
        }
        return typeName;
    }
}
