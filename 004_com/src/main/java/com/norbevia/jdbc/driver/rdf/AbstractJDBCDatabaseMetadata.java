/*
 * Keeps no state, so two instances of a subclass that overrides nothing answer every query alike.
 * Version numbers, like the limits, answer 0. Queries that return a name, term, function list,
 * URL, result set, RowIdLifetime or the connection all throw through one helper that names the
 * concrete class and method. To serve a catalog query such as getTables or getColumns, a subclass
 * must override that method, since here it throws before reading any argument.
 */
package com.norbevia.jdbc.driver.rdf;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Base of the metadata of a driver that answers only some catalog queries: capability questions
 * answer false, limits answer 0 (no limit known), and every other call throws
 * SQLFeatureNotSupportedException until a subclass implements it.
 */
public abstract class AbstractJDBCDatabaseMetadata implements java.sql.DatabaseMetaData {

	/**
	 * A new exception is built on each call and returned for the caller to throw. getSimpleName
	 * makes a subclass named MyMetadata report "MyMetadata.getTables is not supported", so the
	 * message points at the concrete class even though the throwing method is declared here.
	 */
	protected SQLFeatureNotSupportedException unsupported(String methodName) {
		return new SQLFeatureNotSupportedException(getClass().getSimpleName() + "." + methodName + " is not supported");
	}

	/**
	 * Checks only this object: unwrap(java.sql.DatabaseMetaData.class) returns this, and any type
	 * it does not implement fails with SQLException because nothing is wrapped. A null iface makes
	 * isInstance throw NullPointerException.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException(getClass().getName() + " does not wrap " + iface.getName());
	}

	/**
	 * Uses the same isInstance test as unwrap, so a true answer means unwrap with that class
	 * succeeds.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	/**
	 * With false here and in allTablesAreSelectable, a caller cannot assume that every listed
	 * procedure can be called or every listed table selected.
	 */
	@Override
	public boolean allProceduresAreCallable() throws SQLException {
		return false;
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException {
		return false;
	}

	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return false;
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return false;
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return false;
	}

	/**
	 * The argument is a ResultSet type such as ResultSet.TYPE_FORWARD_ONLY and is ignored. Every
	 * type gets false, and the same holds for insertsAreDetected, updatesAreDetected and the own
	 * and others visibility queries below.
	 */
	@Override
	public boolean deletesAreDetected(int arg0) throws SQLException {
		return false;
	}

	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return false;
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}

	/**
	 * Result-set queries throw instead of returning an empty ResultSet, so a caller cannot mistake
	 * a query that is not served for one that found nothing.
	 */
	@Override
	public java.sql.ResultSet getAttributes(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		throw unsupported("getAttributes");
	}

	@Override
	public java.sql.ResultSet getBestRowIdentifier(String arg0, String arg1, String arg2, int arg3, boolean arg4) throws SQLException {
		throw unsupported("getBestRowIdentifier");
	}

	/**
	 * Throws rather than supplying a separator. A caller that joins catalog and table names gets
	 * an error here instead of a guessed character.
	 */
	@Override
	public String getCatalogSeparator() throws SQLException {
		throw unsupported("getCatalogSeparator");
	}

	@Override
	public String getCatalogTerm() throws SQLException {
		throw unsupported("getCatalogTerm");
	}

	@Override
	public java.sql.ResultSet getCatalogs() throws SQLException {
		throw unsupported("getCatalogs");
	}

	@Override
	public java.sql.ResultSet getClientInfoProperties() throws SQLException {
		throw unsupported("getClientInfoProperties");
	}

	@Override
	public java.sql.ResultSet getColumnPrivileges(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		throw unsupported("getColumnPrivileges");
	}

	/**
	 * None of the four pattern arguments is examined, including nulls, before the throw, so every
	 * call fails the same way.
	 */
	@Override
	public java.sql.ResultSet getColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		throw unsupported("getColumns");
	}

	/**
	 * Throws because this class holds no reference to a connection. A subclass that keeps one has
	 * to override this method to return it.
	 */
	@Override
	public java.sql.Connection getConnection() throws SQLException {
		throw unsupported("getConnection");
	}

	@Override
	public java.sql.ResultSet getCrossReference(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5) throws SQLException {
		throw unsupported("getCrossReference");
	}

	/**
	 * Together with getDatabaseMinorVersion this reads as version 0.0 and answers without
	 * throwing, even though getDatabaseProductVersion throws. A caller that compares versions sees
	 * 0.0 rather than an error.
	 */
	@Override
	public int getDatabaseMajorVersion() throws SQLException {
		return 0;
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException {
		return 0;
	}

	@Override
	public String getDatabaseProductName() throws SQLException {
		throw unsupported("getDatabaseProductName");
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException {
		throw unsupported("getDatabaseProductVersion");
	}

	/**
	 * 0 equals Connection.TRANSACTION_NONE, which matches supportsTransactions answering false.
	 */
	@Override
	public int getDefaultTransactionIsolation() throws SQLException {
		return 0;
	}

	/**
	 * DatabaseMetaData declares this method and getDriverMinorVersion without throws SQLException,
	 * so neither could throw the checked exception from the helper. Both answer 0 instead.
	 */
	@Override
	public int getDriverMajorVersion() {
		return 0;
	}

	@Override
	public int getDriverMinorVersion() {
		return 0;
	}

	@Override
	public String getDriverName() throws SQLException {
		throw unsupported("getDriverName");
	}

	@Override
	public String getDriverVersion() throws SQLException {
		throw unsupported("getDriverVersion");
	}

	@Override
	public java.sql.ResultSet getExportedKeys(String arg0, String arg1, String arg2) throws SQLException {
		throw unsupported("getExportedKeys");
	}

	@Override
	public String getExtraNameCharacters() throws SQLException {
		throw unsupported("getExtraNameCharacters");
	}

	@Override
	public java.sql.ResultSet getFunctionColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		throw unsupported("getFunctionColumns");
	}

	@Override
	public java.sql.ResultSet getFunctions(String arg0, String arg1, String arg2) throws SQLException {
		throw unsupported("getFunctions");
	}

	/**
	 * Throws rather than answering a space, which JDBC defines as meaning identifier quoting is
	 * not supported. A caller building quoted names therefore gets an error here, not a quote
	 * string.
	 */
	@Override
	public String getIdentifierQuoteString() throws SQLException {
		throw unsupported("getIdentifierQuoteString");
	}

	@Override
	public java.sql.ResultSet getImportedKeys(String arg0, String arg1, String arg2) throws SQLException {
		throw unsupported("getImportedKeys");
	}

	@Override
	public java.sql.ResultSet getIndexInfo(String arg0, String arg1, String arg2, boolean arg3, boolean arg4) throws SQLException {
		throw unsupported("getIndexInfo");
	}

	/**
	 * Answers 0, like the other version methods, so a caller comparing against a JDBC level sees
	 * 0.0.
	 */
	@Override
	public int getJDBCMajorVersion() throws SQLException {
		return 0;
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxBinaryLiteralLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException {
		return 0;
	}

	/**
	 * A caller that tests names against these limits must treat 0 as a special case. For example,
	 * a 30-character column name checked with length <= getMaxColumnNameLength() compares 30 <= 0
	 * and would be rejected.
	 */
	@Override
	public int getMaxColumnNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException {
		return 0;
	}

	/**
	 * 0 here means the number of simultaneous connections has no known cap.
	 */
	@Override
	public int getMaxConnections() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxIndexLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxRowSize() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxStatementLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxStatements() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxTableNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxUserNameLength() throws SQLException {
		return 0;
	}

	/**
	 * The function-list queries throw rather than returning a comma-separated list, even an empty
	 * one. The same applies to the string, system and time-date lists below.
	 */
	@Override
	public String getNumericFunctions() throws SQLException {
		throw unsupported("getNumericFunctions");
	}

	/**
	 * Key and index queries throw, so a caller cannot learn primary, imported or exported keys
	 * from this class.
	 */
	@Override
	public java.sql.ResultSet getPrimaryKeys(String arg0, String arg1, String arg2) throws SQLException {
		throw unsupported("getPrimaryKeys");
	}

	@Override
	public java.sql.ResultSet getProcedureColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		throw unsupported("getProcedureColumns");
	}

	@Override
	public String getProcedureTerm() throws SQLException {
		throw unsupported("getProcedureTerm");
	}

	@Override
	public java.sql.ResultSet getProcedures(String arg0, String arg1, String arg2) throws SQLException {
		throw unsupported("getProcedures");
	}

	@Override
	public java.sql.ResultSet getPseudoColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
		throw unsupported("getPseudoColumns");
	}

	/**
	 * Answers 0 without throwing, like every int query here. supportsResultSetHoldability answers
	 * false for any argument.
	 */
	@Override
	public int getResultSetHoldability() throws SQLException {
		return 0;
	}

	/**
	 * Throws instead of returning one of the RowIdLifetime constants, so no row-id behaviour is
	 * reported.
	 */
	@Override
	public java.sql.RowIdLifetime getRowIdLifetime() throws SQLException {
		throw unsupported("getRowIdLifetime");
	}

	@Override
	public String getSQLKeywords() throws SQLException {
		throw unsupported("getSQLKeywords");
	}

	/**
	 * Answers 0 without throwing, like the other int queries.
	 */
	@Override
	public int getSQLStateType() throws SQLException {
		return 0;
	}

	@Override
	public String getSchemaTerm() throws SQLException {
		throw unsupported("getSchemaTerm");
	}

	@Override
	public java.sql.ResultSet getSchemas() throws SQLException {
		throw unsupported("getSchemas");
	}

	/**
	 * This overload throws before its catalog and pattern arguments are read, just as the
	 * no-argument form does.
	 */
	@Override
	public java.sql.ResultSet getSchemas(String arg0, String arg1) throws SQLException {
		throw unsupported("getSchemas");
	}

	@Override
	public String getSearchStringEscape() throws SQLException {
		throw unsupported("getSearchStringEscape");
	}

	@Override
	public String getStringFunctions() throws SQLException {
		throw unsupported("getStringFunctions");
	}

	@Override
	public java.sql.ResultSet getSuperTables(String arg0, String arg1, String arg2) throws SQLException {
		throw unsupported("getSuperTables");
	}

	@Override
	public java.sql.ResultSet getSuperTypes(String arg0, String arg1, String arg2) throws SQLException {
		throw unsupported("getSuperTypes");
	}

	@Override
	public String getSystemFunctions() throws SQLException {
		throw unsupported("getSystemFunctions");
	}

	@Override
	public java.sql.ResultSet getTablePrivileges(String arg0, String arg1, String arg2) throws SQLException {
		throw unsupported("getTablePrivileges");
	}

	@Override
	public java.sql.ResultSet getTableTypes() throws SQLException {
		throw unsupported("getTableTypes");
	}

	/**
	 * The String[] argument filters by table type and is never read. Because getTableTypes also
	 * throws, a caller cannot learn valid type names from this class either.
	 */
	@Override
	public java.sql.ResultSet getTables(String arg0, String arg1, String arg2, String[] arg3) throws SQLException {
		throw unsupported("getTables");
	}

	@Override
	public String getTimeDateFunctions() throws SQLException {
		throw unsupported("getTimeDateFunctions");
	}

	@Override
	public java.sql.ResultSet getTypeInfo() throws SQLException {
		throw unsupported("getTypeInfo");
	}

	@Override
	public java.sql.ResultSet getUDTs(String arg0, String arg1, String arg2, int[] arg3) throws SQLException {
		throw unsupported("getUDTs");
	}

	/**
	 * Throws along with getUserName, so neither the address nor the user of a connection is
	 * reported.
	 */
	@Override
	public String getURL() throws SQLException {
		throw unsupported("getURL");
	}

	@Override
	public String getUserName() throws SQLException {
		throw unsupported("getUserName");
	}

	@Override
	public java.sql.ResultSet getVersionColumns(String arg0, String arg1, String arg2) throws SQLException {
		throw unsupported("getVersionColumns");
	}

	@Override
	public boolean insertsAreDetected(int arg0) throws SQLException {
		return false;
	}

	@Override
	public boolean isCatalogAtStart() throws SQLException {
		return false;
	}

	/**
	 * Fixed at false. It is not taken from any connection, since this class holds none.
	 */
	@Override
	public boolean isReadOnly() throws SQLException {
		return false;
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException {
		return false;
	}

	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException {
		return false;
	}

	/**
	 * All four null-ordering queries answer false, so none of them tells a caller where nulls
	 * sort.
	 */
	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException {
		return false;
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException {
		return false;
	}

	@Override
	public boolean nullsAreSortedHigh() throws SQLException {
		return false;
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException {
		return false;
	}

	/**
	 * The ResultSet type argument is ignored here and in the other visibility queries, so every
	 * type gets false.
	 */
	@Override
	public boolean othersDeletesAreVisible(int arg0) throws SQLException {
		return false;
	}

	@Override
	public boolean othersInsertsAreVisible(int arg0) throws SQLException {
		return false;
	}

	@Override
	public boolean othersUpdatesAreVisible(int arg0) throws SQLException {
		return false;
	}

	@Override
	public boolean ownDeletesAreVisible(int arg0) throws SQLException {
		return false;
	}

	@Override
	public boolean ownInsertsAreVisible(int arg0) throws SQLException {
		return false;
	}

	@Override
	public boolean ownUpdatesAreVisible(int arg0) throws SQLException {
		return false;
	}

	/**
	 * All six identifier-case queries answer false, so a caller cannot learn from here how
	 * unquoted or quoted names are stored.
	 */
	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	/**
	 * Every SQL grammar level answers false, including the minimum and core grammars further down.
	 */
	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsConvert() throws SQLException {
		return false;
	}

	/**
	 * Both arguments are java.sql.Types codes and are ignored. Any pair, for example Types.INTEGER
	 * to Types.VARCHAR, gets false, as does the no-argument form.
	 */
	@Override
	public boolean supportsConvert(int arg0, int arg1) throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return false;
	}

	/**
	 * Both transaction-mix queries answer false, consistent with supportsTransactions further
	 * down.
	 */
	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsGroupBy() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsMultipleOpenResults() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsOuterJoins() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsPositionedDelete() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException {
		return false;
	}

	/**
	 * The arguments are a ResultSet type and a concurrency, such as TYPE_FORWARD_ONLY with
	 * CONCUR_READ_ONLY. Even that pair gets false, because neither argument is read.
	 */
	@Override
	public boolean supportsResultSetConcurrency(int arg0, int arg1) throws SQLException {
		return false;
	}

	@Override
	public boolean supportsResultSetHoldability(int arg0) throws SQLException {
		return false;
	}

	@Override
	public boolean supportsResultSetType(int arg0) throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSavepoints() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException {
		return false;
	}

	/**
	 * The argument is a Connection isolation constant and is ignored, so each level,
	 * TRANSACTION_NONE included, gets false.
	 */
	@Override
	public boolean supportsTransactionIsolationLevel(int arg0) throws SQLException {
		return false;
	}

	/**
	 * false here, together with getDefaultTransactionIsolation answering 0, reports no transaction
	 * support.
	 */
	@Override
	public boolean supportsTransactions() throws SQLException {
		return false;
	}

	/**
	 * Both union queries answer false, so a caller cannot rely on combining queries with UNION or
	 * UNION ALL.
	 */
	@Override
	public boolean supportsUnion() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsUnionAll() throws SQLException {
		return false;
	}

	@Override
	public boolean updatesAreDetected(int arg0) throws SQLException {
		return false;
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException {
		return false;
	}

	/**
	 * Both local-file queries answer false, and no code in this class reads or writes files.
	 */
	@Override
	public boolean usesLocalFiles() throws SQLException {
		return false;
	}
}
