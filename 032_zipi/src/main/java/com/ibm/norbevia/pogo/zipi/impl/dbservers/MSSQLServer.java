/*
 * Adapts the generic DbServer SQL generation to SQL Server. It supplies its column types, declares
 * primary and auto-increment keys inline, and recognises matching JDBC URLs.
 */
package com.ibm.norbevia.pogo.zipi.impl.dbservers;

/**
 * Specialization for Microsoft's SQLServer.
 * 
 */
public class MSSQLServer extends DbServer {
	@Override
	protected String getBooleanType() {
		return "bit";
	}

	@Override
	public void addPrimaryKey(String colName, int length) {
		addStringColumn(colName, length, NOT_NULL + " PRIMARY KEY");
	}

	@Override
	public void addIdentityKey(String colName) {
		// The IDENTITY clause makes the server number this integer key itself on insert.
		addIntColumn(colName, NOT_NULL + " PRIMARY KEY IDENTITY");
	}

	@Override
	public String getSqlForListingTables() {
		return "SELECT * FROM sys.tables;";
	}

	@Override
	public boolean isCompatibleWithURL(String url) {
		// A null URL is rejected. Either of the two driver prefixes is accepted.
		return url != null && (url.contains("jdbc:JSQLConnect:")
				|| url.contains("jdbc:sqlserver:"));
	}
	
	@Override
	protected String getTimestampType() {
		return "datetime";
	}
}
