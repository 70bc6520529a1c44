package com.ibm.cognos.relmd.vendor.access._schema;

/**
 * Executes SQL whose results are not read.
 */
public interface BeginSql
{
	// Most commonly used to load temporary tables with ids for later retrieval.
	// Unless the database connection is preconfigured for auto-commit, the SQL should commit every N number of records,
	// to avoid blowing out internal memory and log space by doing a large insert into a single transaction.
	public String sqlText();
	
	// This command does not read and return a result set.
}
