package com.ibm.cognos.jdbc.adaptor.sqlexception;

import java.sql.SQLException;

/**
 * The connection can no longer be used (it was closed or the link to the server was lost); the
 * caller has to drop it from its pool rather than retry on it.
 */
public class SQLCognosUnrecoverableConnectionException extends SQLException
{
    private static final long serialVersionUID = 1L;

    public SQLCognosUnrecoverableConnectionException(SQLException cause)
    {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
    }
}
