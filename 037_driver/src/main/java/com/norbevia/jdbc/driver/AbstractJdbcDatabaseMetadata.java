/*
 * Gives each ERP driver a DatabaseMetaData base that already answers the capability, limit and
 * naming calls. It also holds the column-name lists that shape the metadata result sets. The
 * protected static layouts are what JdbcResultSet is built from, both here for the calls that
 * answer with no rows and, being protected, in subclasses that fill rows of the same shape. Key,
 * index and procedure lookups return a result set with a column layout and no added rows, and
 * getTableTypes returns a single row. Calls such as getTables, getColumns, getSchemas, getCatalogs
 * and getPrimaryKeys throw SQLFeatureNotSupportedException unless a subclass overrides them.
 * Product and driver names are derived from the runtime subclass's name.
 */
package com.norbevia.jdbc.driver;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base of the ERP drivers' DatabaseMetaData. It holds the column layouts of the JDBC metadata
 * result sets; a subclass answers the catalog, schema, table, column and key calls from its
 * source. Every other call answers as a read-only source without SQL support.
 */
public abstract class AbstractJdbcDatabaseMetadata implements DatabaseMetaData {

    /**
     * Each list below names, in order, the columns of one metadata result set; this one is the
     * single column of getCatalogs.
     */
    protected static final List<String> CATALOG_MD_COLUMNS = columns("TABLE_CAT");

    /**
     * Layout for getSchemas: the schema name first, then the catalog that holds it.
     */
    protected static final List<String> SCHEMA_MD_COLUMNS = columns("TABLE_SCHEM", "TABLE_CATALOG");

    /**
     * Layout for getTables. A subclass building table rows keys its values by these names.
     */
    protected static final List<String> TABLE_MD_COLUMNS = columns("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
            "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME",
            "REF_GENERATION");

    /**
     * Layout for getColumns, following the column order DatabaseMetaData documents for that call,
     * up to SOURCE_DATA_TYPE.
     */
    protected static final List<String> COLUMN_MD_COLUMNS = columns("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
            "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS",
            "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
            "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATLOG", "SCOPE_SCHEMA",
            "SCOPE_TABLE", "SOURCE_DATA_TYPE");

    /**
     * Layout for getPrimaryKeys. KEY_SEQ is a column's position within a multi-column key, counted
     * from 1 in JDBC.
     */
    protected static final List<String> PK_MD_COLUMNS = columns("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
            "COLUMN_NAME", "KEY_SEQ", "PK_NAME");

    /**
     * Layout for getIndexInfo, which here comes back with these columns and no rows.
     */
    protected static final List<String> IDX_MD_COLUMNS = columns("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
            "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME",
            "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITIONS");

    /**
     * Shared by getImportedKeys, getExportedKeys and getCrossReference, since JDBC describes
     * foreign keys with the same columns in all three.
     */
    protected static final List<String> FK_MD_COLUMNS = columns("PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME",
            "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ",
            "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY");

    /**
     * Layout for getProcedures; getProcedureColumns uses the longer list that follows.
     */
    protected static final List<String> PROC_MD_COLUMNS = columns("PROCEDURE_CAT", "PROCEDURE_SCHEM",
            "PROCEDURE_NAME", "REMARKS", "PROCEDURE_TYPE");

    protected static final List<String> PROC_COLS_MD_COLUMNS = columns("PROCEDURE_CAT", "PROCEDURE_SCHEM",
            "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH",
            "SCALE", "RADIX", "NULLABLE", "REMARKS");

    /**
     * Wraps the varargs array in a fixed-size, read-only list, so callers cannot alter the shared
     * static layouts. Any add, set or remove on the result throws UnsupportedOperationException.
     */
    private static List<String> columns(String... names) {
        return Collections.unmodifiableList(Arrays.asList(names));
    }

    /**
     * A queue holding only the end marker, for result sets that have no rows to wait for.
     */
    protected BlockingQueue<Row> getNoResultsQueue() {
        // A new unbounded queue on every call, so the add below cannot fail for capacity and no
        // two result sets share or drain the same marker.
        BlockingQueue<Row> queue = new LinkedBlockingQueue<Row>();
        // The EOFRow is the only element, so a take() on this queue returns the marker at once
        // instead of waiting for rows.
        queue.add(new EOFRow());
        return queue;
    }

    /**
     * The source's name, taken from the subclass name: SAPJdbcMetadata gives "SAP".
     */
    @Override
    public String getDatabaseProductName() throws SQLException {
        // replace removes every occurrence of the text, not only a trailing one, and a class name
        // without it comes back whole. An anonymous subclass has an empty simple name, which gives
        // an empty product name.
        return getClass().getSimpleName().replace("JdbcMetadata", "");
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        // Fixed, and the same as getDriverVersion, whatever source the subclass reads.
        return "1.0";
    }

    @Override
    public String getDriverName() throws SQLException {
        // Built on the derived product name, so a subclass named XyzJdbcMetadata reports "Xyz JDBC
        // driver".
        return getDatabaseProductName() + " JDBC driver";
    }

    @Override
    public String getDriverVersion() throws SQLException {
        return "1.0";
    }

    @Override
    public int getDriverMajorVersion() {
        // Numeric forms of the "1.0" driver version string: major 1 here, minor 0 below.
        return 1;
    }

    @Override
    public int getDriverMinorVersion() {
        return 0;
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException {
        // Together with getJDBCMinorVersion returning 0, the driver claims JDBC 4.0.
        return 4;
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException {
        // In JDBC, a single space means identifier quoting is not supported, so callers should use
        // table and column names unquoted.
        return " ";
    }

    @Override
    public String getCatalogSeparator() throws SQLException {
        // A dot separates the catalog from the rest of a qualified name.
        return ".";
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        return "catalog";
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        return "schema";
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        return "procedure";
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        // Matches the fixed read-only answer of AbstractJdbcConnection.
        return true;
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        // Only forward-only and scroll-insensitive pass. TYPE_SCROLL_SENSITIVE, or any other int,
        // gives false.
        return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        // Built anew on each call with a one-column layout. Its single row advertises TABLE as the
        // only table type, so no views or system tables are listed.
        JdbcResultSet rs = new JdbcResultSet(columns("TABLE_TYPE"));
        Map<String, String> row = new HashMap<String, String>();
        row.put("TABLE_TYPE", "TABLE");
        rs.addResult(new Row(row));
        return rs;
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // No argument is consulted: for any table the result carries the foreign-key layout, and
        // no rows are added here.
        return new JdbcResultSet(FK_MD_COLUMNS);
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        // Same shape as getImportedKeys. Neither the parent nor the foreign table arguments change
        // the answer.
        return new JdbcResultSet(FK_MD_COLUMNS);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        // Same as getImportedKeys: the foreign-key layout with no rows added, for any table.
        return new JdbcResultSet(FK_MD_COLUMNS);
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique,
            boolean approximate) throws SQLException {
        // Neither the unique nor the approximate flag changes the answer: the index layout with no
        // rows added.
        return new JdbcResultSet(IDX_MD_COLUMNS);
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
            throws SQLException {
        // Consistent with supportsStoredProcedures returning false: for any pattern, the layout
        // comes back with no rows added.
        return new JdbcResultSet(PROC_MD_COLUMNS);
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
            String columnNamePattern) throws SQLException {
        // As with getProcedures, no pattern is consulted and no parameter rows are added.
        return new JdbcResultSet(PROC_COLS_MD_COLUMNS);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Same rule as the connection: true for any class or interface this object is an instance
        // of, with nothing wrapped behind it.
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Example: unwrap(DatabaseMetaData.class) returns this object, while
        // unwrap(Connection.class) throws SQLException, since this object is not a Connection.
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    /**
     * The boolean capability answers from here to the end return a fixed false, whatever argument
     * they get. They describe a source with no SQL grammar, transactions, updates or callable
     * procedures.
     */
    public boolean allProceduresAreCallable() throws SQLException {
        return false;
    }

    public boolean allTablesAreSelectable() throws SQLException {
        return false;
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return false;
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return false;
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return false;
    }

    public boolean deletesAreDetected(int p0) throws SQLException {
        return false;
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return false;
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }

    public ResultSet getAttributes(String p0, String p1, String p2, String p3) throws SQLException {
        // Calls that would need information this base has no source for throw
        // SQLFeatureNotSupportedException, with the method's name as the message.
        throw new SQLFeatureNotSupportedException("getAttributes");
    }

    public ResultSet getBestRowIdentifier(String p0, String p1, String p2, int p3, boolean p4) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBestRowIdentifier");
    }

    public ResultSet getCatalogs() throws SQLException {
        // getCatalogs, getSchemas, getTables, getColumns and getPrimaryKeys also throw here. A
        // subclass must override each one before callers can browse the source through them.
        throw new SQLFeatureNotSupportedException("getCatalogs");
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        throw new SQLFeatureNotSupportedException("getClientInfoProperties");
    }

    public ResultSet getColumnPrivileges(String p0, String p1, String p2, String p3) throws SQLException {
        throw new SQLFeatureNotSupportedException("getColumnPrivileges");
    }

    public ResultSet getColumns(String p0, String p1, String p2, String p3) throws SQLException {
        throw new SQLFeatureNotSupportedException("getColumns");
    }

    public Connection getConnection() throws SQLException {
        // No reference to the owning connection is kept in this class, so this throws rather than
        // returning one.
        throw new SQLFeatureNotSupportedException("getConnection");
    }

    public int getDatabaseMajorVersion() throws SQLException {
        // The database version numbers are 0, independent of the "1.0" product version string
        // above.
        return 0;
    }

    public int getDatabaseMinorVersion() throws SQLException {
        return 0;
    }

    public int getDefaultTransactionIsolation() throws SQLException {
        // 0 equals Connection.TRANSACTION_NONE, in line with supportsTransactions returning false.
        return 0;
    }

    public String getExtraNameCharacters() throws SQLException {
        throw new SQLFeatureNotSupportedException("getExtraNameCharacters");
    }

    public ResultSet getFunctionColumns(String p0, String p1, String p2, String p3) throws SQLException {
        throw new SQLFeatureNotSupportedException("getFunctionColumns");
    }

    public ResultSet getFunctions(String p0, String p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("getFunctions");
    }

    public int getJDBCMinorVersion() throws SQLException {
        // Minor 0 here, with major 4 above, gives JDBC 4.0.
        return 0;
    }

    public int getMaxBinaryLiteralLength() throws SQLException {
        // In JDBC, 0 for a limit means no limit or unknown. Each getMax call below gives that
        // answer.
        return 0;
    }

    public int getMaxCatalogNameLength() throws SQLException {
        return 0;
    }

    public int getMaxCharLiteralLength() throws SQLException {
        return 0;
    }

    public int getMaxColumnNameLength() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInIndex() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInSelect() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInTable() throws SQLException {
        return 0;
    }

    public int getMaxConnections() throws SQLException {
        // 0 here likewise claims no known cap on connections.
        return 0;
    }

    public int getMaxCursorNameLength() throws SQLException {
        return 0;
    }

    public int getMaxIndexLength() throws SQLException {
        return 0;
    }

    public int getMaxProcedureNameLength() throws SQLException {
        return 0;
    }

    public int getMaxRowSize() throws SQLException {
        return 0;
    }

    public int getMaxSchemaNameLength() throws SQLException {
        return 0;
    }

    public int getMaxStatementLength() throws SQLException {
        return 0;
    }

    public int getMaxStatements() throws SQLException {
        return 0;
    }

    public int getMaxTableNameLength() throws SQLException {
        return 0;
    }

    public int getMaxTablesInSelect() throws SQLException {
        return 0;
    }

    public int getMaxUserNameLength() throws SQLException {
        return 0;
    }

    public String getNumericFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException("getNumericFunctions");
    }

    public ResultSet getPrimaryKeys(String p0, String p1, String p2) throws SQLException {
        // Primary keys need the subclass's source, so the base refuses; the PK_MD_COLUMNS layout
        // is there for an override to use.
        throw new SQLFeatureNotSupportedException("getPrimaryKeys");
    }

    public ResultSet getPseudoColumns(String p0, String p1, String p2, String p3) throws SQLException {
        throw new SQLFeatureNotSupportedException("getPseudoColumns");
    }

    public int getResultSetHoldability() throws SQLException {
        return 0;
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowIdLifetime");
    }

    public String getSQLKeywords() throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLKeywords");
    }

    public int getSQLStateType() throws SQLException {
        return 0;
    }

    public ResultSet getSchemas() throws SQLException {
        throw new SQLFeatureNotSupportedException("getSchemas");
    }

    public ResultSet getSchemas(String p0, String p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSchemas");
    }

    public String getSearchStringEscape() throws SQLException {
        throw new SQLFeatureNotSupportedException("getSearchStringEscape");
    }

    public String getStringFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException("getStringFunctions");
    }

    public ResultSet getSuperTables(String p0, String p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSuperTables");
    }

    public ResultSet getSuperTypes(String p0, String p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSuperTypes");
    }

    public String getSystemFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException("getSystemFunctions");
    }

    public ResultSet getTablePrivileges(String p0, String p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTablePrivileges");
    }

    public ResultSet getTables(String p0, String p1, String p2, String[] p3) throws SQLException {
        // Table listing is refused in the base; an override can build rows keyed by
        // TABLE_MD_COLUMNS.
        throw new SQLFeatureNotSupportedException("getTables");
    }

    public String getTimeDateFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimeDateFunctions");
    }

    public ResultSet getTypeInfo() throws SQLException {
        throw new SQLFeatureNotSupportedException("getTypeInfo");
    }

    public ResultSet getUDTs(String p0, String p1, String p2, int[] p3) throws SQLException {
        throw new SQLFeatureNotSupportedException("getUDTs");
    }

    public String getURL() throws SQLException {
        throw new SQLFeatureNotSupportedException("getURL");
    }

    public String getUserName() throws SQLException {
        throw new SQLFeatureNotSupportedException("getUserName");
    }

    public ResultSet getVersionColumns(String p0, String p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("getVersionColumns");
    }

    public boolean insertsAreDetected(int p0) throws SQLException {
        // Change-detection and visibility answers are false for every result-set type passed in,
        // which fits a read-only source.
        return false;
    }

    public boolean isCatalogAtStart() throws SQLException {
        return false;
    }

    public boolean locatorsUpdateCopy() throws SQLException {
        return false;
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        // The four null-sorting answers below are all false, so none of those orderings is
        // claimed.
        return false;
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedAtStart() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedHigh() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedLow() throws SQLException {
        return false;
    }

    public boolean othersDeletesAreVisible(int p0) throws SQLException {
        return false;
    }

    public boolean othersInsertsAreVisible(int p0) throws SQLException {
        return false;
    }

    public boolean othersUpdatesAreVisible(int p0) throws SQLException {
        return false;
    }

    public boolean ownDeletesAreVisible(int p0) throws SQLException {
        return false;
    }

    public boolean ownInsertsAreVisible(int p0) throws SQLException {
        return false;
    }

    public boolean ownUpdatesAreVisible(int p0) throws SQLException {
        return false;
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        // All six identifier-case answers are false, so no case rule for stored or quoted names is
        // claimed.
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        // Every grammar level, ANSI92 and the core, minimum and extended levels alike, reports
        // false, since no SQL statement can run.
        return false;
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        return false;
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return false;
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return false;
    }

    public boolean supportsBatchUpdates() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsColumnAliasing() throws SQLException {
        return false;
    }

    public boolean supportsConvert() throws SQLException {
        return false;
    }

    public boolean supportsConvert(int p0, int p1) throws SQLException {
        // False for every pair of type codes, with no conversion table consulted.
        return false;
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        return false;
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return false;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return false;
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return false;
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return false;
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return false;
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        return false;
    }

    public boolean supportsGetGeneratedKeys() throws SQLException {
        return false;
    }

    public boolean supportsGroupBy() throws SQLException {
        return false;
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return false;
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return false;
    }

    public boolean supportsLikeEscapeClause() throws SQLException {
        return false;
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        return false;
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return false;
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean supportsMultipleOpenResults() throws SQLException {
        return false;
    }

    public boolean supportsMultipleResultSets() throws SQLException {
        return false;
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        return false;
    }

    public boolean supportsNamedParameters() throws SQLException {
        return false;
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        return false;
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return false;
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return false;
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return false;
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return false;
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        return false;
    }

    public boolean supportsOuterJoins() throws SQLException {
        return false;
    }

    public boolean supportsPositionedDelete() throws SQLException {
        return false;
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        return false;
    }

    public boolean supportsResultSetConcurrency(int p0, int p1) throws SQLException {
        // False for every type and concurrency pair, including forward-only, which
        // supportsResultSetType accepts.
        return false;
    }

    public boolean supportsResultSetHoldability(int p0) throws SQLException {
        return false;
    }

    public boolean supportsSavepoints() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        return false;
    }

    public boolean supportsStatementPooling() throws SQLException {
        return false;
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return false;
    }

    public boolean supportsStoredProcedures() throws SQLException {
        return false;
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return false;
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        return false;
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        return false;
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return false;
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        return false;
    }

    public boolean supportsTransactionIsolationLevel(int p0) throws SQLException {
        // False for every isolation level, matching getDefaultTransactionIsolation's 0.
        return false;
    }

    public boolean supportsTransactions() throws SQLException {
        return false;
    }

    public boolean supportsUnion() throws SQLException {
        return false;
    }

    public boolean supportsUnionAll() throws SQLException {
        return false;
    }

    public boolean updatesAreDetected(int p0) throws SQLException {
        return false;
    }

    public boolean usesLocalFilePerTable() throws SQLException {
        // Both file answers are false, so no local file is claimed to back any table.
        return false;
    }

    public boolean usesLocalFiles() throws SQLException {
        return false;
    }

}
