package com.ibm.cognos.jdbc.adaptor;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A result set that can also read the adaptor's extended types (see AdaptorJDBCTypes).
 */
public interface IAdaptorResultSet extends ResultSet
{
    /**
     * Reads column (1-based) as the given extended JDBC type.
     */
    Object getExtendedData(int jdbcType, int column) throws SQLException;
}
