package com.ibm.cognos.jdbc.adaptor.sqlexception;

import java.sql.SQLException;

/**
 * A logon to the data source failed; the sub code says why, so the caller can tell the user
 * whether to fix the credentials, the connection string or the server.
 */
public class SQLCognosInvalidLogonException extends SQLException
{
    private static final long serialVersionUID = 1L;

    public enum SubCode
    {
        INVALID_CREDENTIALS,
        INVALID_CONN_STRING,
        INVALID_CUBE_PWD,
        INVALID_SERVER,
        MAX_CONNECTIONS,
        NO_CONNECTION,
        XML_TAG_FAULT
    }

    private final SubCode subCode;

    public SQLCognosInvalidLogonException(SQLException cause, SubCode subCode)
    {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
        this.subCode = subCode;
    }

    public SQLCognosInvalidLogonException(String reason, SubCode subCode)
    {
        super(reason);
        this.subCode = subCode;
    }

    public SubCode getSubCode()
    {
        return this.subCode;
    }
}
