package com.ibm.cognos.jdbc.adaptor;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database metadata with the adaptor's additions: synonyms, and the table type a vendor's own
 * table type name stands for.
 */
public interface IAdaptorDBMetadata extends DatabaseMetaData
{
    /**
     * Synonyms (aliases) matching the patterns, in the layout of getTables.
     */
    ResultSet getSynonyms(String catalog, String schemaPattern, String synonymNamePattern, String[] types)
        throws SQLException;

    /**
     * The input parameters of a parameterized table or view (a table function), in the layout
     * of getFunctionColumns.
     */
    ResultSet getTableParameters(String catalog, String schemaPattern, String tableNamePattern,
        String parameterNamePattern) throws SQLException;

    /**
     * The standard table type (TABLE, VIEW, SYNONYM, SYSTEM TABLE, ...) of a type name the
     * driver reports; names without a mapping come back unchanged.
     */
    String getEffectiveTableType(String tableType);
}
