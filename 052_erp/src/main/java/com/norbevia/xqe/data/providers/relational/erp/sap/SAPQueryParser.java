/*
 * Collects the parts of an already parsed SQL query through setter callbacks and maps the table's
 * catalog to an SAP query subject kind. The setSelectables overloads append column, alias, star or
 * function names in call order. The table setters record name, alias, catalog and schema.
 * getWhereClauseHandler builds a where-clause handler on first use, choosing its class from the
 * catalog and feeding it column metadata fetched through the MetadataConnection. So
 * setTableCatalog, and usually setTableName and setTableSchema, must be called before the handler
 * is requested.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLColumnStar;
import com.norbevia.xqe.ast.sql.SQLDistinct;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLHaving;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.data.providers.relational.erp.IERPQueryParser;
import com.norbevia.xqe.data.providers.relational.erp.IERPWhereClauseHandler;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLogger;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLoggerFactory;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Its state is filled by the setters in whatever order the caller visits the query, then read
 * through the getters.
 */
public class SAPQueryParser implements IERPQueryParser {

    // Catalog and schema constants
    private static final String CATALOG_ABAP_QUERIES = "ABAP Queries";
    private static final String CATALOG_INFOSET = "Infosets";
    private static final String CATALOG_TABLES = "Tables";
    private static final String CATALOG_BAPIS = "BAPIs";
    private static final String CATALOG_RFCS = "RFCs";
    
    // Initial SQL
    private String norbeviaSQL;
    private MetadataConnection metadataConnection;
    private String datasourceName;
    
    // Attributes obtained from the parsed SQL

    private String tableAlias;
    private String tableName;
    /**
     * Holds selected names in the order the setSelectables calls arrive, duplicates included.
     */
    private ArrayList<String> cols = new ArrayList<String>();
    private boolean isDistinct = false;
    /**
     * Starts true and setGroupBy only sets it to true again, so its value never changes.
     */
    private boolean hasGroupBy  = true;

    private ArrayList<String> groupByList = new ArrayList<String>();

    private SQLGroupByList groupList;

    private SQLHaving havingNode;

    private String catalogName;

    private String schemaName;

    private IERPWhereClauseHandler whereClauseHandler;
    private static SAPLogger logger = SAPLoggerFactory.getLogger(SAPQueryParser.class);

    public SAPQueryParser(String sql, MetadataConnection mdConnection, String dsName) {
        if (logger.isDebug()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Parsing sql ");
            sb.append(sql);
            sb.append(" DataSource name ");
            sb.append(dsName);
            logger.debug(sb.toString());
        }
        norbeviaSQL = sql;
        metadataConnection = mdConnection;
        datasourceName = dsName;
    }

    @Override
    public void setSelectables(SQLAlias column) {
        // Aliases, columns and star columns all contribute getName(), so they cannot be told apart
        // in cols.
        cols.add(column.getName());

    }

    @Override
    public void setSelectables(SQLColumn column) {
        cols.add(column.getName());
    }

    @Override
    public void setSelectables(SQLColumnStar columnStar) {
        cols.add(columnStar.getName());

    }

    @Override
    public void setDistinct(SQLDistinct distinct) {
        this.isDistinct = true;
    }

    @Override
    public void setSelectables(SQLAbstractFunction function) {
        // Functions add the function name, not any argument or alias, so "COUNT(x)" adds the
        // function's name only.
        cols.add(function.getFunctionName());
    }

    @Override
    public void setGroupBy(SQLGroupBy groupBy) {
        hasGroupBy  = true;
    }

    @Override
    public void setGroupByList(SQLGroupByList list) {
        // The group-by list and having node are kept as the objects given, without being read into
        // groupByList or cols.
        this.groupList = list;
    }


    @Override
    public void setHavingNode(SQLHaving sqlHavingNode) {
        this.havingNode = sqlHavingNode;
    }

    @Override
    public void setSortNode(SQLSort sort) {
    }

    @Override
    public void setSortkeyList(SQLSortKeyList list) {      
    }

    @Override
    public String getNativeSQL() {        
        return null;
    }

    @Override
    public void setTableName(String sqlTableName) {
        this.tableName = sqlTableName;       
    }

    public String getTableName() {
        return this.tableName;
    }

    public List<String> getColumns() {
        // A read-only view of the live list, so names added later still show through it.
        return Collections.unmodifiableList(cols);
    }

    @Override
    public void setTableAlias(String alias) {
        this.tableAlias = alias;        
    }

    @Override
    public void setTableCatalog(String catalog) {       
        catalogName = catalog;
    }

    @Override
    public void setTableSchema(String schema) {
        schemaName = schema;
    }

    public String getTableSchema() {        
        return schemaName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getTableCatalog() {
        return catalogName;
    }

    /**
     * Exact, case-sensitive match on the catalog name, so "tables" gives null where "Tables" gives
     * TABLE. A null catalog throws NullPointerException, so setTableCatalog must have been called.
     */
    public QuerySubjectType getQuerySubjectType() {
        if (catalogName.equals(CATALOG_ABAP_QUERIES))
            return QuerySubjectType.ABAP_QUERY;
        else if (catalogName.equals(CATALOG_INFOSET))
            return QuerySubjectType.INFOSET;
        else if (catalogName.equals(CATALOG_TABLES))
            return QuerySubjectType.TABLE;
        else if (catalogName.equals(CATALOG_BAPIS))
            return QuerySubjectType.BAPI;
        else if (catalogName.equals(CATALOG_RFCS))
            return QuerySubjectType.RFC;

        return null;
    }

    /**
     * The kinds of SAP objects a query can read, one for each catalog constant above.
     */
    enum QuerySubjectType {
        ABAP_QUERY, INFOSET, BAPI, RFC, TABLE
    }

    /**
     * Built once and then cached. If the catalog matches no kind, the handler stays null and every
     * call repeats the metadata query and returns null.
     */
    @Override
    public IERPWhereClauseHandler getWhereClauseHandler() {
        if (whereClauseHandler == null) {
            List<IMetadata> columnList = queryColumnMetadata();
            intializeWhereClauseHandler(columnList);
        }
        return whereClauseHandler;
    }

    /**
     * Without a metadata connection it returns null, and the handler is then built with a null
     * column list. The two true flags are passed through as given.
     */
    private List<IMetadata> queryColumnMetadata() {

        if (metadataConnection == null)
            return null;

        // Obtain the column metadata from the query subject as this has
        // additional SAP specific parameters
        return metadataConnection.getPhysicalMetadata(datasourceName, getTableCatalog(), getTableSchema(),
                getTableName(), true, true);

    }

    /**
     * ABAP queries and infosets share the ABAP handler, BAPIs and RFCs share the RFC handler, and
     * tables get the table handler. An unmatched catalog leaves whereClauseHandler null.
     */
    private void intializeWhereClauseHandler(List<IMetadata> colList) {
       
        if (getQuerySubjectType() == QuerySubjectType.ABAP_QUERY || getQuerySubjectType() == QuerySubjectType.INFOSET) {
            whereClauseHandler = new SAPABAPWhereClauseHandler(tableName, colList);
        }
        else if (getQuerySubjectType() == QuerySubjectType.BAPI) {
            whereClauseHandler = new SAPRFCWhereClauseHandler(tableName, colList);
        }
        else if (getQuerySubjectType() == QuerySubjectType.RFC) {
            whereClauseHandler = new SAPRFCWhereClauseHandler(tableName, colList);
        }
        else if (getQuerySubjectType() == QuerySubjectType.TABLE) {
            whereClauseHandler = new SAPTableWhereClauseHandler(tableName, colList);
        }               
    }

}
