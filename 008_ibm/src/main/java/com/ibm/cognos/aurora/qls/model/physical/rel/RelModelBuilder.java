/*
 * Builds a relational physical model from live provider metadata for the tables registered with
 * addTable. The base builder's QLS, data source and locale must be set before build is called.
 * build resolves the tabular provider named by the connection's providerType parameter and uses
 * populateTable to turn the first discovered record for each registered table into a RelTable with
 * its columns and primary keys. It then asks the provider for cross references between every
 * ordered pair of distinct tables already in the model.
 */
package com.ibm.cognos.aurora.qls.model.physical.rel;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelTable;
import com.ibm.cognos.aurora.api.query.provider.IProviderManager;
import com.ibm.cognos.aurora.api.query.provider.tabular.IColumnRecord;
import com.ibm.cognos.aurora.api.query.provider.tabular.ICrossReferenceRecord;
import com.ibm.cognos.aurora.api.query.provider.tabular.IPrimaryKeyRecord;
import com.ibm.cognos.aurora.api.query.provider.tabular.ITableRecord;
import com.ibm.cognos.aurora.api.query.provider.tabular.ITabularDataProvider;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.model.physical.AbstractPhysicalModelBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RelModelBuilder extends AbstractPhysicalModelBuilder {
    
    public RelModelBuilder() {
        // No additional processing required
    }
    /**
     * Additional data necessary to identify the table whose metadata should be imported 
     * 
     */
    private static final class TableInfo {
        private final String mCatalogName;
        private final String mSchemaName;
        private final String mTableName;
        public TableInfo(String catalogName, String schemaName, String tableName) {
            mCatalogName = catalogName;
            mSchemaName = schemaName;
            mTableName = tableName;
        }
        public String getCatalogName() { return mCatalogName; }
        public String getSchemaName() { return mSchemaName; }
        public String getTableName() { return mTableName; }
    }
    
    /**
     * Kept in addTable order, which is the order in which tables are discovered and added.
     * Duplicate entries are not filtered, so each one is discovered and populated again.
     */
    private final List<TableInfo> mTablesToImport = new ArrayList<TableInfo>();
    
    public void addTable(String catalogName, String schemaName, String tableName) {
        mTablesToImport.add(new TableInfo(catalogName, schemaName, tableName));
    }
    
    @Override
    public IPhysicalModel build() {
        // These checks run before any model is created or any provider is called, so a builder
        // missing a setting fails with IllegalStateException and nothing is discovered.
        if (null == getQLS()) throw new IllegalStateException("qls was not set");
        if (null == getDataSource()) throw new IllegalStateException("dataSource was not set");
        if (null == getLocale()) throw new IllegalStateException("locale was not set");
        
        RelModel model = new RelModel();
        model.setCreationTime(new Date());
        model.setDataSource(getDataSource());
        model.setQLS(getQLS());
        
        IConnectionSpec connSpec = getDataSource().getConnectionSpec();
        String providerType = connSpec.getParameterStringValue("providerType");
        IProviderManager providerMan = getQLS().getProviderManager();
        // The cast throws ClassCastException when the provider registered for that type is not
        // tabular.
        ITabularDataProvider provider =
                (ITabularDataProvider) providerMan.getDataProvider(providerType);
        
        for (TableInfo ti : mTablesToImport) {
            List<ITableRecord> records = provider.discoverTables(
                    getDataSource(), ti.getCatalogName(), ti.getSchemaName(), ti.getTableName(),
                    null);
            // A table that matches nothing aborts the whole build with MOD_TableNotFound. When
            // several records match, only the first is used.
            if (records.isEmpty()) {
                throw new QLSRuntimeException(QLSMessageKeys.MOD_TableNotFound,
                        ti.getCatalogName(),
                        ti.getSchemaName(), ti.getTableName());
            }
            populateTable(provider, model, records.get(0));
        }
        
        // Runs only after every registered table is in the model, since both loops iterate the
        // model's tables. Each pair is queried once in each direction: with three tables A, B and
        // C there are 3 × 2 = 6 calls, A→B and B→A among them, and the self pairs are skipped.
        for (IRelTable primaryTable : model.getTables()) {
            for (IRelTable foreignTable : model.getTables()) {
                if (primaryTable == foreignTable) continue; // don't do anything for same table
                List<ICrossReferenceRecord> records = provider.discoverCrossReferences(
                        getDataSource(),
                        primaryTable.getCatalogName(),
                        primaryTable.getSchemaName(),
                        primaryTable.getTableName(),
                        foreignTable.getCatalogName(),
                        foreignTable.getSchemaName(),
                        foreignTable.getTableName());
                for (ICrossReferenceRecord xrefRec : records) {
                    RelCrossReference xref = new RelCrossReference(model);
                    xref.populateFromRecord(xrefRec);
                    model.addCrossReference(xref);
                }
            }
        }
        
        return model;
    }
    
    /**
     * Columns and primary keys are discovered with the catalog, schema and table names from the
     * discovered record rather than the addTable arguments. The table is added to the model only
     * after its columns and primary keys are attached.
     */
    private void populateTable(ITabularDataProvider provider, RelModel model, ITableRecord tableRec) {
        RelTable table = new RelTable(model);
        table.populateFromRecord(tableRec);
        substituteInternalName(table);
        List<IColumnRecord> colRecords = provider.discoverColumns(
                getDataSource(), tableRec.getCatalogName(), tableRec.getSchemaName(), tableRec.getTableName(),
                null);
        for (IColumnRecord colRec : colRecords) {
            RelColumn column = new RelColumn(model, table);
            column.populateFromRecord(colRec);
            substituteInternalName(column);
            table.addColumn(column);
        }
        List<IPrimaryKeyRecord> pkRecords =
                provider.discoverPrimaryKeys(
                        getDataSource(), tableRec.getCatalogName(), tableRec.getSchemaName(),
                        tableRec.getTableName());
        for (IPrimaryKeyRecord pkRec : pkRecords) {
            RelPrimaryKey pk = new RelPrimaryKey(model, table);
            pk.populateFromRecord(pkRec);
            table.addPrimaryKey(pk);
        }
        model.addTable(table);
    }
    
}
