package com.norbevia.jdbc.driver.sap;

import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPFieldMetadata;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is responsible for returning information implemented by subclasses for 
 * Various types of SAP objects.
 */
public abstract class SAPObjectHandler {

    public static final String ABAPQUQERY_HANDLER = "ABAP Queries";
    
    public static final String INFOSET_HANDLER = "Infosets";
    
    public static final String BAPI_HANDLER = "BAPIs";

    public static final String RFC_HANDLER = "RFCs";
    
    public static final String TABLE_HANDLER = "Tables";

    /**
     * This is the catalog name this handler answers for, and it is also its key in the static
     * registry.
     */
    private String mName = null;

    /**
     * Constructing a handler registers it, replacing any earlier handler with the same name.
     * Registration happens before the subclass constructor body runs.
     */
    public SAPObjectHandler(String name) {
        this.mName = name;
        registerHandler(name, this);
    }   

    /**
     * This registry is process-wide, so the most recently built handler of each name serves every
     * metadata instance.
     */
    private static ConcurrentHashMap<String, SAPObjectHandler> handlers = 
        new ConcurrentHashMap<String, SAPObjectHandler>();
    
    protected void registerHandler(String name, SAPObjectHandler handler){
        handlers.put(name, handler);
    }

    /**
     * Subclasses should fill in list for the catalogs that they handle.
     * @return List of catalog names.
     */
    public abstract List<String> getCatalogs();

    /**
     * Subclasses should fill in list of schema names.
     * @param catalogName Catalog name for which the list is to be created.
     * @return List of schema names
     */
    public abstract List<String> getSchemas(String catalogName);
    
    /**
     * Subclasses should implement this method to list the tables.
     * @param catalogName Name of Catalog / Tree
     * @param schemaName Name of Schema / Node
     * @param tableNames List of table names to fill in
     * @param remarks List of remarks to fill in.
     */
    public abstract void getTables(String catalogName, String schemaName,
            String tableNameFilter, List<String> tableNames, List<String> remarks);

    /**
     * Subclasses should fill in metadata information about columns in a Table 
     * @param schemaName Name of Schema / Node
     * @param tableName Name of Table
     * @return List of metadata information
     */
    public abstract List<SAPFieldMetadata> getColumns(String catalogName, String schemaName, String tableName);
    
    /**
     * This version takes no arguments, so it does not override
     * SAPTableHandler.getPKColumns(String).
     */
    public List<SAPFieldMetadata> getPKColumns()
    {
    	return null;
    }
    
    /**
     * This joins two levels into one name: "A" and "B" become "A::B".
     */
    protected String mergeTwoLevel(String level1, String level2) {
        return level1 + "::" + level2;
    }

    /**
     * The split is at the last "::", so "A::B::C" gives "A::B". If the input has no "::",
     * lastIndexOf returns -1 and substring throws.
     */
    protected String extractLevelOne(String mergedLevels) {
        if ( null != mergedLevels ) 
            return mergedLevels.substring(0,mergedLevels.lastIndexOf("::"));
        else return null;
    }

    /**
     * This is the text after the last "::": "A::B::C" gives "C", and with no "::" the whole string
     * is returned.
     */
    protected String extractLevelTwo(String mergedLevels) {
        if ( null != mergedLevels )
            return mergedLevels.substring(mergedLevels.lastIndexOf("::")+2);
        else return null;
    }
    
    /**
     * A null catalog name gives false.
     */
    protected boolean canHandle(String catalogName) {
        return mName.equals(catalogName);
    }
    
    public static SAPObjectHandler getHandler(String name){
        return handlers.get(name);
    }
}
