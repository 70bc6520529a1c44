/*
 * Decides how a catalog's identifiers are stored for case handling. Storage starts as upper, and
 * only for a sql server vendor does the constructor query the catalog's collation through the
 * supplied SqlExecution and switch storage to none when the collation name lacks "_CI_". The query
 * runs once at construction, and storage() returns the cached answer; conversion type is always
 * sql.
 */
package com.ibm.cognos.internal.relmd.vendor.access.functions.sql;

import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.cognos.relmd.vendor.access.functions.sql.SqlExecution;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetIterator;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

/**
 * Determines case sensitivity of a catalog from its collation; on sql server a
 * collation without "_CI_" is treated as case sensitive.
 */
public class CatalogGrainCaseSensitivity implements CaseSensitivityRules
{
    public final static String SQLSERVER_CATALOGCOLLATIONSQL_SUFFIX = 
        "', 'Collation') AS VARCHAR)";
    public final static String SQLSERVER_CATALOGCOLLATIONSQL_PREFIX = 
        "SELECT CAST(DATABASEPROPERTYEX ('";

	private CaseSensitivityRules.EStorage m_storage; 
	
	public CatalogGrainCaseSensitivity(String catalogName, 
			Database.EVendorType vendorType, 
			SqlExecution sqlExecution)
	{
		// leaving this as the default
		m_storage = CaseSensitivityRules.EStorage.upper;
		// For any other vendor the SqlExecution is never called and storage stays upper.
		if (Database.EVendorType.sqlserver.equals(vendorType))
		{
			// catalog name is embedded in a string literal, so quotes are doubled
			String collationSequenceSql = SQLSERVER_CATALOGCOLLATIONSQL_PREFIX + String.valueOf(catalogName).replace("'", "''") + SQLSERVER_CATALOGCOLLATIONSQL_SUFFIX;
			// For a catalog named a'b the text run is SELECT CAST(DATABASEPROPERTYEX ('a''b',
			// 'Collation') AS VARCHAR); a null name becomes the text "null" through
			// String.valueOf.
			VendorAccessResultSet collationSequenceSqlResultSet = sqlExecution.run(collationSequenceSql);
			VendorAccessResultSetIterator i = collationSequenceSqlResultSet.iterator();
			// If the query returns no row, storage stays upper.
			if (i.next())
			{
				VendorAccessResultSetValues values = collationSequenceSqlResultSet.values();
				// The collation name is read from the first column of the single row.
				String collationSequence = values.stringValue(1);
				// For example, Latin1_General_CI_AS contains "_CI_" and keeps upper, while
				// Latin1_General_CS_AS switches storage to none.
				if (!collationSequence.contains("_CI_"))
				{
					m_storage = CaseSensitivityRules.EStorage.none;
				}
			}
			collationSequenceSqlResultSet.close();
		}
	}
	
	public CaseSensitivityRules.EStorage storage()
	{
		return m_storage;
	}

    public CaseSensitivityRules.EConversionType  conversionType()
    {
    	return CaseSensitivityRules.EConversionType.sql;
    }
}
