/*
 * Serves the RFC catalog by delegating to an RFC introspector bean: its schemas are development
 * class names, and the tables of a schema are the RFC names found in each of that schema's
 * function groups. Constructing it registers it in the handler registry under the RFC catalog
 * name.
 */
package com.norbevia.jdbc.driver.sap;

import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPFieldMetadata;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPRFCIntrpspectorBean;

import java.util.ArrayList;
import java.util.List;

public class SAPRFCHandler extends SAPObjectHandler {
    
    private SAPRFCIntrpspectorBean mIntrospector = null;
    
    public SAPRFCHandler(SAPRFCIntrpspectorBean bean) {
        super(RFC_HANDLER);
        mIntrospector = bean;
    }
    
    @Override
    public List<String> getCatalogs() {
        List<String> catalogs = new ArrayList<String>(); 
        catalogs.add(RFC_HANDLER);
        return catalogs;
    }

    @Override
    public List<String> getSchemas(String catalogName) {
        if(!canHandle(catalogName))
            return null;
        // Passes the pattern "%" and returns the bean's list unchanged, possibly null.
        List<String> schemaNames = mIntrospector.getRFCDevClassNames("%");
        return schemaNames;
    }

    @Override
    public void getTables(String catalogName, String schemaName, String tableNameFilter, List<String> tableNames, List<String> remarks) {
        // The null check runs before the catalog check, so a null list is rejected even for
        // another catalog; remarks is never filled here.
        if ( null == tableNames ) throw new RuntimeException("List<String> tableNames cannot be null");
        if(!canHandle(catalogName))
            return;
        List<String> funcGrps = mIntrospector.getRFCFunctionGroups(schemaName);
        if((null == funcGrps) || (funcGrps.size() == 0))
            return;

        for (String grp : funcGrps) {
            List<String> rfcNames = mIntrospector.getRFCTableNames(grp, tableNameFilter);
            if(rfcNames != null) {
                tableNames.addAll(rfcNames);
            }               
        }
    }

    @Override
    public List<SAPFieldMetadata> getColumns(String catalogName, String schemaName, String tableName) {
        // Looks fields up by table name alone, without the catalog check the other methods apply.
        return mIntrospector.getRFCTableFields(tableName);
    }
}
