/*
 * Answers JDBC database metadata queries by handling only identity questions and refusing all
 * others. The URL given to the constructor is stored and returned unchanged by getURL. Product and
 * version answers are read from XQEManifest, and the driver name is a fixed string. The
 * database-version getters turn any failure from XQEManifest into a SQLException that carries the
 * original as its cause. The driver-version getters, whose interface signatures declare no checked
 * exception, return 0 on failure instead. Every other DatabaseMetaData method throws a
 * SQLException with one shared message, so callers that probe capabilities must catch it rather
 * than expect a default answer.
 */
package com.norbevia.xqeapi.jdbc;

import com.norbevia.xqe.util.XQEManifest;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Holds no Connection and no session data, only the URL string. Every answer except getURL is
 * therefore either constant, read from XQEManifest, or a thrown SQLException, and none depends on
 * which connection created the instance.
 */
public class DQJDBCDatabaseMetaData implements DatabaseMetaData {

	/**
	 * The only instance state. The constructor assigns it once and only getURL reads it. If the
	 * constructor receives null it stays null, and getURL then returns null without complaint.
	 */
	private String url = null;
	
	public DQJDBCDatabaseMetaData(String aURL) {
		// Stored as given, without parsing or checking. A malformed or empty string is accepted
		// here and is only seen by whoever reads getURL later.
		url = aURL;
	}
	
	/* (non-Javadoc)
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Throws for every interface, including DatabaseMetaData itself. Generic code that unwraps
		// to reach driver-specific features gets an exception even when this object already
		// implements the requested type.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Code that tests isWrapperFor before calling unwrap gets an exception here instead of
		// false. Such callers must treat the SQLException as a negative answer or their probe
		// aborts.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#allProceduresAreCallable()
	 */
	@Override
	public boolean allProceduresAreCallable() throws SQLException {
		// Boolean capability probes in this class throw rather than return false. Any code that
		// reads them to choose SQL features must catch SQLException to fall back, or its own
		// operation fails.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#allTablesAreSelectable()
	 */
	@Override
	public boolean allTablesAreSelectable() throws SQLException {
		// The message text is identical across all refused methods. The stack trace, not the
		// message, shows which metadata call was made.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#dataDefinitionCausesTransactionCommit()
	 */
	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		// Neither transactional-DDL question is answered, by this method or by
		// dataDefinitionIgnoredInTransactions. A caller cannot learn here whether a CREATE or DROP
		// would commit its open work.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#dataDefinitionIgnoredInTransactions()
	 */
	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#deletesAreDetected(int)
	 */
	@Override
	public boolean deletesAreDetected(int aType) throws SQLException {
		// The aType argument is never inspected. The same exception is thrown for every value,
		// including values that are not valid ResultSet type constants.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#doesMaxRowSizeIncludeBlobs()
	 */
	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		// This answer only matters together with getMaxRowSize, which also throws, so no row-size
		// limit can be derived from this class at all.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getAttributes(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
			String attributeNamePattern) throws SQLException {
		// Catalog queries that return a ResultSet throw instead of returning an empty ResultSet. A
		// caller cannot tell "no rows" from "not supported" by iterating, only from the exception.
		// None of the pattern arguments is read, so null or wildcard values change nothing.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getBestRowIdentifier(java.lang.String, java.lang.String, java.lang.String, int, boolean)
	 */
	@Override
	public ResultSet getBestRowIdentifier(String catalog, String schema,
			String table, int scope, boolean nullable) throws SQLException {
		// Neither scope nor nullable is consulted; the exception is thrown before any argument
		// could matter.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getCatalogs()
	 */
	@Override
	public ResultSet getCatalogs() throws SQLException {
		// getSchemas and getTables also throw, so no level of the catalog hierarchy can be listed
		// through this object.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getCatalogSeparator()
	 */
	@Override
	public String getCatalogSeparator() throws SQLException {
		// Callers that compose qualified names get no separator here, and getCatalogTerm and
		// isCatalogAtStart also throw. They must choose the separator and catalog position
		// themselves.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getCatalogTerm()
	 */
	@Override
	public String getCatalogTerm() throws SQLException {
		// No display term for catalogs is provided, so user interfaces labelling the catalog level
		// must use their own wording.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getColumnPrivileges(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getColumnPrivileges(String catalog, String schema,
			String table, String columnNamePattern) throws SQLException {
		// Column-level privileges are refused for any table name, including null.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getColumns(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		// Column discovery by pattern is refused whatever the arguments, even when all four are
		// null.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getConnection()
	 */
	@Override
	public Connection getConnection() throws SQLException {
		// The instance keeps only the URL and no Connection reference, so it cannot return the
		// connection that produced it. Code holding only this metadata object cannot navigate back
		// to the connection.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getCrossReference(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getCrossReference(String primaryCatalog, String primarySchema, String primaryTable,
			String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		// None of the six arguments is read, so primary and foreign table names are not even
		// checked for null before the exception.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getDatabaseMajorVersion()
	 */
	@Override
	public int getDatabaseMajorVersion() throws SQLException {
		// Any Exception from XQEManifest, checked or unchecked, is caught here. Errors are not
		// caught and propagate unchanged.
		try {
			return XQEManifest.getMajorVersion();
		} catch (Exception e) {
			// Passing the caught exception as the cause keeps it and its stack trace reachable
			// through getCause. The SQLException(Throwable) constructor also sets the reason from
			// the cause's toString.
			throw new SQLException(e);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getDatabaseMinorVersion()
	 */
	@Override
	public int getDatabaseMinorVersion() throws SQLException {
		try {
			// Uses the same XQEManifest call as getDriverMinorVersion. The database and the driver
			// therefore report one shared minor version rather than separate server and client
			// values.
			return XQEManifest.getMinorVersion();
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getDatabaseProductName()
	 */
	@Override
	public String getDatabaseProductName() throws SQLException {
		try {
			// The product name comes from the manifest's specification title, not from the fixed
			// string in getDriverName, so the two names reported by this class can differ.
			return XQEManifest.getSpecificationTitle();
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getDatabaseProductVersion()
	 */
	@Override
	public String getDatabaseProductVersion() throws SQLException {
		try {
			// Returned as XQEManifest supplies it. Unlike getDriverVersion it is not built from
			// the major and minor numbers, so its format is whatever the manifest holds.
			return XQEManifest.getSpecificationVersion();
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getDefaultTransactionIsolation()
	 */
	@Override
	public int getDefaultTransactionIsolation() throws SQLException {
		// No default isolation level is reported, and supportsTransactionIsolationLevel also
		// throws, so callers cannot check an isolation level through this object before setting
		// it.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getDriverMajorVersion()
	 */
	@Override
	public int getDriverMajorVersion() {
		try {
			// The interface declares no SQLException for this method, so a failure cannot be
			// rethrown as one. getDatabaseMajorVersion reads the same source but throws, so after
			// a manifest failure the two report differently: an exception there, 0 here.
			return XQEManifest.getMajorVersion();
		} catch (Exception e) {
			// Reaching here means the major version is reported as 0; getDriverVersion then starts
			// with "0.".
			return 0;
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getDriverMinorVersion()
	 */
	@Override
	public int getDriverMinorVersion() {
		try {
			return XQEManifest.getMinorVersion();
		} catch (Exception e) {
			// Same fallback as the major version. If both lookups fail, getDriverVersion yields
			// "0.0".
			return 0;
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getDriverName()
	 */
	@Override
	public String getDriverName() throws SQLException {
		// A fixed literal that does not touch XQEManifest, so it is available even when every
		// version lookup fails.
		return "IBM Norbevia DQM JDBC Driver";
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getDriverVersion()
	 */
	@Override
	public String getDriverVersion() throws SQLException {
		// Built from the two int getters with no padding. For example, major 4 and minor 2 give
		// "4.2", minor 10 gives "4.10", and failed lookups give "0.0". Because both getters return
		// 0 on failure, a manifest failure does not turn into a SQLException here despite the
		// declared throws clause.
		return getDriverMajorVersion() + "." + getDriverMinorVersion();
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getExportedKeys(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getExportedKeys(String catalog, String schema, String table)
			throws SQLException {
		// Key relationships cannot be read in either direction: exported keys, imported keys,
		// cross references and primary keys all throw.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getExtraNameCharacters()
	 */
	@Override
	public String getExtraNameCharacters() throws SQLException {
		// Callers that validate identifiers get no list of extra characters allowed in unquoted
		// names.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getIdentifierQuoteString()
	 */
	@Override
	public String getIdentifierQuoteString() throws SQLException {
		// No quote string is reported, so code that quotes identifiers must decide on its own
		// quoting.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getImportedKeys(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getImportedKeys(String catalog, String schema, String table)
			throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getIndexInfo(java.lang.String, java.lang.String, java.lang.String, boolean, boolean)
	 */
	@Override
	public ResultSet getIndexInfo(String catalog, String schema, String table,
			boolean unique, boolean approximate) throws SQLException {
		// The unique and approximate flags are ignored, like the table arguments.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getJDBCMajorVersion()
	 */
	@Override
	public int getJDBCMajorVersion() throws SQLException {
		// The JDBC specification level is not reported. Callers that decide from it whether to use
		// newer API calls must catch the exception instead.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getJDBCMinorVersion()
	 */
	@Override
	public int getJDBCMinorVersion() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxBinaryLiteralLength()
	 */
	@Override
	public int getMaxBinaryLiteralLength() throws SQLException {
		// Size and count limits are refused rather than answered with a number, so callers cannot
		// size literals, buffers or batches from any of these values.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxCatalogNameLength()
	 */
	@Override
	public int getMaxCatalogNameLength() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxCharLiteralLength()
	 */
	@Override
	public int getMaxCharLiteralLength() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxColumnNameLength()
	 */
	@Override
	public int getMaxColumnNameLength() throws SQLException {
		// Column-name length is refused like the other name-length limits, for catalogs, cursors,
		// procedures, schemas, tables and users.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxColumnsInGroupBy()
	 */
	@Override
	public int getMaxColumnsInGroupBy() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxColumnsInIndex()
	 */
	@Override
	public int getMaxColumnsInIndex() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxColumnsInOrderBy()
	 */
	@Override
	public int getMaxColumnsInOrderBy() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxColumnsInSelect()
	 */
	@Override
	public int getMaxColumnsInSelect() throws SQLException {
		// No select-list width is given, and the GROUP BY, ORDER BY and index column counts are
		// refused as well.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxColumnsInTable()
	 */
	@Override
	public int getMaxColumnsInTable() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxConnections()
	 */
	@Override
	public int getMaxConnections() throws SQLException {
		// No connection limit is reported; pooling code cannot cap itself from this value.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxCursorNameLength()
	 */
	@Override
	public int getMaxCursorNameLength() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxIndexLength()
	 */
	@Override
	public int getMaxIndexLength() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxProcedureNameLength()
	 */
	@Override
	public int getMaxProcedureNameLength() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxRowSize()
	 */
	@Override
	public int getMaxRowSize() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxSchemaNameLength()
	 */
	@Override
	public int getMaxSchemaNameLength() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxStatementLength()
	 */
	@Override
	public int getMaxStatementLength() throws SQLException {
		// Neither the maximum statement length nor the maximum number of open statements is
		// reported.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxStatements()
	 */
	@Override
	public int getMaxStatements() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxTableNameLength()
	 */
	@Override
	public int getMaxTableNameLength() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxTablesInSelect()
	 */
	@Override
	public int getMaxTablesInSelect() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getMaxUserNameLength()
	 */
	@Override
	public int getMaxUserNameLength() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getNumericFunctions()
	 */
	@Override
	public String getNumericFunctions() throws SQLException {
		// Function lists are not reported. This method, getStringFunctions, getSystemFunctions and
		// getTimeDateFunctions all throw, so supported scalar functions cannot be discovered here.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getPrimaryKeys(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getPrimaryKeys(String catalog, String schema, String table)
			throws SQLException {
		// Refused for any table, so primary key columns cannot be discovered from this object.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getProcedureColumns(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getProcedureColumns(String catalog, String schemaPattern,
			String procedureNamePattern, String columnNamePattern) throws SQLException {
		// Procedure parameter metadata is refused along with getProcedures, getProcedureTerm and
		// supportsStoredProcedures, so nothing here says whether procedures exist.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getProcedures(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
			throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getProcedureTerm()
	 */
	@Override
	public String getProcedureTerm() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getResultSetHoldability()
	 */
	@Override
	public int getResultSetHoldability() throws SQLException {
		// No default holdability is given, and supportsResultSetHoldability throws too, so
		// holdability cannot be checked before it is requested.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getSchemas()
	 */
	@Override
	public ResultSet getSchemas() throws SQLException {
		// The no-argument form throws, and so does the catalog-and-pattern overload, so schemas
		// cannot be listed by either form.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getSchemaTerm()
	 */
	@Override
	public String getSchemaTerm() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getSearchStringEscape()
	 */
	@Override
	public String getSearchStringEscape() throws SQLException {
		// Without an escape string, callers cannot mark a literal underscore or percent in the
		// pattern arguments, but the pattern-taking methods throw in any case.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getSQLKeywords()
	 */
	@Override
	public String getSQLKeywords() throws SQLException {
		// No list of non-standard keywords is given, so code that escapes reserved words must rely
		// on its own list.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getSQLStateType()
	 */
	@Override
	public int getSQLStateType() throws SQLException {
		// The SQLSTATE convention is not reported. The SQLExceptions built from a reason string in
		// this class carry a null SQL state.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getStringFunctions()
	 */
	@Override
	public String getStringFunctions() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getSuperTables(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
			throws SQLException {
		// Type hierarchies are refused for tables and, in getSuperTypes, for user-defined types.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getSuperTypes(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)
			throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getSystemFunctions()
	 */
	@Override
	public String getSystemFunctions() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getTablePrivileges(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
			throws SQLException {
		// Table privileges are refused for any pattern, matching the refusal of column privileges.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getTables(java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
			String[] types) throws SQLException {
		// The types array is not read. A null, empty or filled array leads to the same exception.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getTableTypes()
	 */
	@Override
	public ResultSet getTableTypes() throws SQLException {
		// No table type list is available, so callers cannot build a valid types filter for
		// getTables, which refuses every filter anyway.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getTimeDateFunctions()
	 */
	@Override
	public String getTimeDateFunctions() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getTypeInfo()
	 */
	@Override
	public ResultSet getTypeInfo() throws SQLException {
		// No type catalog is returned, so SQL type names and precisions must be known to the
		// caller in advance.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getUDTs(java.lang.String, java.lang.String, java.lang.String, int[])
	 */
	@Override
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern,
			int[] types) throws SQLException {
		// The int array of type codes is ignored, like the name patterns.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getURL()
	 */
	@Override
	public String getURL() throws SQLException {
		// Returns the constructor's value with no exception and no copy step. It is null if the
		// instance was built with null.
		return url;
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getUserName()
	 */
	@Override
	public String getUserName() throws SQLException {
		// The instance stores a URL but no user name, so there is no state from which this could
		// be answered.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getVersionColumns(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getVersionColumns(String catalog, String schema, String table)
			throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#insertsAreDetected(int)
	 */
	@Override
	public boolean insertsAreDetected(int aType) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#isCatalogAtStart()
	 */
	@Override
	public boolean isCatalogAtStart() throws SQLException {
		// Catalog placement in qualified names is not reported, completing the refusal begun by
		// getCatalogSeparator.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#isReadOnly()
	 */
	@Override
	public boolean isReadOnly() throws SQLException {
		// Read-only status is not reported, so callers cannot learn from this class whether writes
		// are allowed.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#locatorsUpdateCopy()
	 */
	@Override
	public boolean locatorsUpdateCopy() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#nullPlusNonNullIsNull()
	 */
	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException {
		// Null arithmetic behaviour is not reported, so callers cannot tell here whether
		// concatenating null with a value yields null.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#nullsAreSortedAtEnd()
	 */
	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException {
		// None of the four null-ordering questions is answered, so the position of nulls in sorted
		// results cannot be learned here.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#nullsAreSortedAtStart()
	 */
	@Override
	public boolean nullsAreSortedAtStart() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#nullsAreSortedHigh()
	 */
	@Override
	public boolean nullsAreSortedHigh() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#nullsAreSortedLow()
	 */
	@Override
	public boolean nullsAreSortedLow() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#othersDeletesAreVisible(int)
	 */
	@Override
	public boolean othersDeletesAreVisible(int aType) throws SQLException {
		// Visibility of other transactions' changes is refused for every ResultSet type. The aType
		// argument is not read in this method or its insert and update siblings.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#othersInsertsAreVisible(int)
	 */
	@Override
	public boolean othersInsertsAreVisible(int aType) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#othersUpdatesAreVisible(int)
	 */
	@Override
	public boolean othersUpdatesAreVisible(int aType) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#ownDeletesAreVisible(int)
	 */
	@Override
	public boolean ownDeletesAreVisible(int aType) throws SQLException {
		// Visibility of the caller's own changes is refused in the same way, with aType ignored.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#ownInsertsAreVisible(int)
	 */
	@Override
	public boolean ownInsertsAreVisible(int aType) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#ownUpdatesAreVisible(int)
	 */
	@Override
	public boolean ownUpdatesAreVisible(int aType) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#storesLowerCaseIdentifiers()
	 */
	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		// None of the six identifier-case storage questions is answered. Code that normalises
		// identifier case before metadata lookups gets no guidance, and those lookups throw too.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#storesLowerCaseQuotedIdentifiers()
	 */
	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#storesMixedCaseIdentifiers()
	 */
	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#storesMixedCaseQuotedIdentifiers()
	 */
	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#storesUpperCaseIdentifiers()
	 */
	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#storesUpperCaseQuotedIdentifiers()
	 */
	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsAlterTableWithAddColumn()
	 */
	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		// Neither ALTER TABLE capability, adding or dropping a column, is reported.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsAlterTableWithDropColumn()
	 */
	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsANSI92EntryLevelSQL()
	 */
	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		// None of the three ANSI-92 conformance levels is reported, so callers cannot pick a SQL
		// dialect from them.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsANSI92FullSQL()
	 */
	@Override
	public boolean supportsANSI92FullSQL() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsANSI92IntermediateSQL()
	 */
	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsBatchUpdates()
	 */
	@Override
	public boolean supportsBatchUpdates() throws SQLException {
		// Code that checks batch support before batching gets an exception rather than false and
		// must catch it to fall back to single statements.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsCatalogsInDataManipulation()
	 */
	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		// Use of catalog names is refused for every statement kind: data manipulation, index,
		// privilege, procedure and table definitions.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsCatalogsInIndexDefinitions()
	 */
	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsCatalogsInPrivilegeDefinitions()
	 */
	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsCatalogsInProcedureCalls()
	 */
	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsCatalogsInTableDefinitions()
	 */
	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsColumnAliasing()
	 */
	@Override
	public boolean supportsColumnAliasing() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsConvert()
	 */
	@Override
	public boolean supportsConvert() throws SQLException {
		// Both overloads refuse. In the two-argument form, fromType and toType are ignored, so no
		// conversion pair is reported either way.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsConvert(int, int)
	 */
	@Override
	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsCoreSQLGrammar()
	 */
	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException {
		// Grammar levels, whether minimum, core or extended, are all refused.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsCorrelatedSubqueries()
	 */
	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsDataDefinitionAndDataManipulationTransactions()
	 */
	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions()
			throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsDataManipulationTransactionsOnly()
	 */
	@Override
	public boolean supportsDataManipulationTransactionsOnly()
			throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsDifferentTableCorrelationNames()
	 */
	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsExpressionsInOrderBy()
	 */
	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsExtendedSQLGrammar()
	 */
	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsFullOuterJoins()
	 */
	@Override
	public boolean supportsFullOuterJoins() throws SQLException {
		// Join support is unreported for full, limited and general outer joins alike.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsGetGeneratedKeys()
	 */
	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException {
		// Generated-key support is unreported here and in generatedKeyAlwaysReturned.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsGroupBy()
	 */
	@Override
	public boolean supportsGroupBy() throws SQLException {
		// None of the GROUP BY questions is answered, covering plain grouping and grouping on
		// columns outside the select list.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsGroupByBeyondSelect()
	 */
	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsGroupByUnrelated()
	 */
	@Override
	public boolean supportsGroupByUnrelated() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsIntegrityEnhancementFacility()
	 */
	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsLikeEscapeClause()
	 */
	@Override
	public boolean supportsLikeEscapeClause() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsLimitedOuterJoins()
	 */
	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsMinimumSQLGrammar()
	 */
	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsMixedCaseIdentifiers()
	 */
	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		// Case handling of unquoted and quoted mixed-case identifiers is not reported.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsMixedCaseQuotedIdentifiers()
	 */
	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsMultipleOpenResults()
	 */
	@Override
	public boolean supportsMultipleOpenResults() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsMultipleResultSets()
	 */
	@Override
	public boolean supportsMultipleResultSets() throws SQLException {
		// Multiple result sets and multiple open results are both refused as capabilities.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsMultipleTransactions()
	 */
	@Override
	public boolean supportsMultipleTransactions() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsNamedParameters()
	 */
	@Override
	public boolean supportsNamedParameters() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsNonNullableColumns()
	 */
	@Override
	public boolean supportsNonNullableColumns() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsOpenCursorsAcrossCommit()
	 */
	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		// Cursor and statement survival across commit and rollback is not reported in any of the
		// four combinations.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsOpenCursorsAcrossRollback()
	 */
	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsOpenStatementsAcrossCommit()
	 */
	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsOpenStatementsAcrossRollback()
	 */
	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsOrderByUnrelated()
	 */
	@Override
	public boolean supportsOrderByUnrelated() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsOuterJoins()
	 */
	@Override
	public boolean supportsOuterJoins() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsPositionedDelete()
	 */
	@Override
	public boolean supportsPositionedDelete() throws SQLException {
		// Positioned DELETE and UPDATE, and SELECT FOR UPDATE, are not reported.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsPositionedUpdate()
	 */
	@Override
	public boolean supportsPositionedUpdate() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsResultSetConcurrency(int, int)
	 */
	@Override
	public boolean supportsResultSetConcurrency(int type, int concurrency)
			throws SQLException {
		// Neither the type nor the concurrency argument is read, so every combination is refused.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsResultSetHoldability(int)
	 */
	@Override
	public boolean supportsResultSetHoldability(int holdability)
			throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsResultSetType(int)
	 */
	@Override
	public boolean supportsResultSetType(int type) throws SQLException {
		// No ResultSet type is confirmed, so callers cannot choose scrollable results from this
		// answer.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsSavepoints()
	 */
	@Override
	public boolean supportsSavepoints() throws SQLException {
		// Savepoint support is not reported.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsSchemasInDataManipulation()
	 */
	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException {
		// Use of schema names is refused for every statement kind, mirroring the catalog
		// questions.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsSchemasInIndexDefinitions()
	 */
	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsSchemasInPrivilegeDefinitions()
	 */
	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsSchemasInProcedureCalls()
	 */
	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsSchemasInTableDefinitions()
	 */
	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsSelectForUpdate()
	 */
	@Override
	public boolean supportsSelectForUpdate() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsStatementPooling()
	 */
	@Override
	public boolean supportsStatementPooling() throws SQLException {
		// Statement pooling support is not reported.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsStoredProcedures()
	 */
	@Override
	public boolean supportsStoredProcedures() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsSubqueriesInComparisons()
	 */
	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException {
		// Subquery support is not reported for comparisons, EXISTS, IN or quantified predicates.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsSubqueriesInExists()
	 */
	@Override
	public boolean supportsSubqueriesInExists() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsSubqueriesInIns()
	 */
	@Override
	public boolean supportsSubqueriesInIns() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsSubqueriesInQuantifieds()
	 */
	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsTableCorrelationNames()
	 */
	@Override
	public boolean supportsTableCorrelationNames() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsTransactionIsolationLevel(int)
	 */
	@Override
	public boolean supportsTransactionIsolationLevel(int level)
			throws SQLException {
		// The level argument is ignored, so even the constants defined on Connection are not
		// confirmed.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsTransactions()
	 */
	@Override
	public boolean supportsTransactions() throws SQLException {
		// General transaction support is not reported, consistent with the refused isolation
		// questions.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsUnion()
	 */
	@Override
	public boolean supportsUnion() throws SQLException {
		// Neither UNION nor UNION ALL support is reported.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#supportsUnionAll()
	 */
	@Override
	public boolean supportsUnionAll() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#updatesAreDetected(int)
	 */
	@Override
	public boolean updatesAreDetected(int aType) throws SQLException {
		// Detection of updates is refused for any aType, completing the delete and insert
		// detection trio.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#usesLocalFilePerTable()
	 */
	@Override
	public boolean usesLocalFilePerTable() throws SQLException {
		// File-storage layout is not reported by either of the two local-file questions.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#usesLocalFiles()
	 */
	@Override
	public boolean usesLocalFiles() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Method not supported by DQM JDBC Driver
	 * 
	 * @see java.sql.DatabaseMetaData#getRowIdLifetime()
	 */
	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		// Callers deciding how long RowId values may be reused get no lifetime answer.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Method not supported by DQM JDBC Driver
	 * 
	 * @see java.sql.DatabaseMetaData#getSchemas(java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		// This catalog-and-pattern overload ignores both arguments, like the no-argument
		// getSchemas.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Method not supported by DQM JDBC Driver
	 * 
	 * @see java.sql.DatabaseMetaData#supportsStoredFunctionsUsingCallSyntax()
	 */
	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		// Function-call escape support is not confirmed, so code using CALL syntax for stored
		// functions gets no go-ahead here.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Method not supported by DQM JDBC Driver
	 * 
	 * @see java.sql.DatabaseMetaData#autoCommitFailureClosesAllResultSets()
	 */
	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		// The effect of an auto-commit failure on open result sets is not reported.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Method not supported by DQM JDBC Driver
	 * 
	 * @see java.sql.DatabaseMetaData#getClientInfoProperties()
	 */
	@Override
	public ResultSet getClientInfoProperties() throws SQLException {
		// No client info property list is returned, so callers cannot learn which client info
		// names are recognised.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Method not supported by DQM JDBC Driver
	 * 
	 * @see java.sql.DatabaseMetaData#getFunctions(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
			throws SQLException {
		// Function metadata is refused for any name pattern, matching the refusal of procedure
		// metadata.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Method not supported by DQM JDBC Driver
	 * 
	 * @see java.sql.DatabaseMetaData#getFunctionColumns(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
			String columnNamePattern) throws SQLException {
		// Function parameter and result columns are refused for any pattern, including all-null
		// arguments.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Method not supported by DQM JDBC Driver
	 * 
	 * @see java.sql.DatabaseMetaData#generatedKeyAlwaysReturned()
	 */
	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

	/**
	 * Method not supported by DQM JDBC Driver
	 * 
	 * @see java.sql.DatabaseMetaData#getPseudoColumns(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		// Pseudo-columns are not listed, which is the last of the refused ResultSet queries in the
		// class.
		throw new SQLException("Method not supported by DQM JDBC Driver");
	}

}
