/*
 * Metadata whose overridden catalog, schema, table, column, key, procedure and index lookups each
 * return a newly built RDFResultSet. The result is the same whatever names, patterns or flags the
 * caller passes, so browsing tools always get a result object back.
 */
package com.norbevia.jdbc.driver.rdf;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RDFMetadata extends AbstractJDBCDatabaseMetadata {
	
	
	@Override
	public ResultSet getCatalogs() throws SQLException {
		// Every lookup below also builds its own RDFResultSet, so no two calls share a result
		// object.
		return new RDFResultSet();
	}

	@Override
	public ResultSet getSchemas() throws SQLException {
		return new RDFResultSet();
	}

	@Override
	public ResultSet getSchemas(String catalogName, String schemaNamePattern)
			throws SQLException {
		return new RDFResultSet();
	}
	
	@Override
	public ResultSet getTables(String catalogName, String schemaName,
			String tablePattern, String[] tableTypes) throws SQLException {
		// tableTypes and tablePattern do not change the result; a null array is passed through
		// without use.
		return new RDFResultSet();
	}
	
	@Override
	public ResultSet getColumns(String catalogName, String schemaNamePattern,
			String tableNamePattern, String columnNamePattern)
			throws SQLException {
		return new RDFResultSet();
	}
	
	@Override
	public ResultSet getPrimaryKeys(String catalogName, String schemaName,
			String tableName) throws SQLException {
		return new RDFResultSet();
	}
	
	@Override
	public ResultSet getExportedKeys(String catalog, String schema,
			String tableName) throws SQLException {
		return new RDFResultSet();
	}
	
	@Override
	public  ResultSet getProcedures(String catalog, String schemaPattern,
			String procedureNamePattern) throws SQLException {
		return new RDFResultSet();
	}

	@Override
	public ResultSet getProcedureColumns(String catalog, String schema,
			String procedureNamePattern, String columnNamePattern)
			throws SQLException {
		return new RDFResultSet();
	}

	@Override
	public ResultSet getIndexInfo(String catalogName, String schemaName,
			String tableName, boolean unique, boolean approximate)
			throws SQLException {
		// The unique and approximate flags have no effect on the returned result set.
		return new RDFResultSet();
	}

}
