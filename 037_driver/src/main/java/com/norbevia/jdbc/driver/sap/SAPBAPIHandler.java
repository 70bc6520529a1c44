/*
 * Presents SAP BAPIs as JDBC-style metadata through the introspector bean. There is one fixed
 * catalog, a schema for each pair of business component and business object, the BAPIs of an
 * object as tables, and a BAPI's fields as columns. Table names are passed to getBAPIFields as
 * they are, with no decoding.
 */
package com.norbevia.jdbc.driver.sap;

import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPBAPIIntrospectorBean;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPFieldMetadata;

import java.util.ArrayList;
import java.util.List;

public class SAPBAPIHandler extends SAPObjectHandler {
    private SAPBAPIIntrospectorBean mIntrospectorBean = null;

    public SAPBAPIHandler(SAPBAPIIntrospectorBean bean) {
        super("BAPIs");
        this.mIntrospectorBean = bean;
    }
    
    @Override
    public List<String> getCatalogs() {
        List<String> catalogs = new ArrayList<String>();
        catalogs.add("BAPIs");
        return catalogs;
    }

    @Override
    public List<String> getSchemas(String catalogName) {
        try {
            // A null component list or an ERPException gives an empty list. A component whose
            // object list is null contributes no schemas.
            List<String> busComps = this.mIntrospectorBean.getBusinessComponents();
            if (busComps != null) {
                List<String> schemas = new ArrayList<String>();
                for (String busComp : busComps) {
                    List<String> busObjs = mIntrospectorBean.getObjects(busComp);
                    if (busObjs != null) {
                        for (String busObj : busObjs) {
                            schemas.add(mergeTwoLevel(busComp, busObj));
                        }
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
        try {
            if (tableNames == null) {
                throw new RuntimeException("List<String> tableNames cannot be null");
            }
            // A given filter is added as the only name, without asking the introspector. Otherwise
            // getBAPIs receives the second level of the schema name and a null filter.
            if (tableNameFilter != null) {
                tableNames.add(tableNameFilter);
            } else {
                List<String> bapiNames = this.mIntrospectorBean
                        .getBAPIs(extractLevelTwo(schemaName), tableNameFilter);
                tableNames.addAll(bapiNames);
            }
        } catch (ERPException e) {
            // Passed on to SAPJdbcMetadata.getTables, which logs it and fails the listing.
            throw e;
        }
    }

    @Override
    public List<SAPFieldMetadata> getColumns(String catalogName, String schemaName, String tableName) {
        try {
            // On ERPException the trace is printed and an empty list is returned, so callers see
            // no columns rather than null.
            return this.mIntrospectorBean.getBAPIFields(tableName);
        } catch (ERPException e) {
            e.printStackTrace();
        }
        return new ArrayList<SAPFieldMetadata>();
    }
}
