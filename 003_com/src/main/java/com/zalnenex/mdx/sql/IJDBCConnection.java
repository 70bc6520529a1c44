/*
 * Contract for a database connection wrapper that runs forward-only queries into JDBCResultSet
 * objects, hands out statements, reports whether it is open, and passes client user and
 * application details to DB2.
 */
package com.zalnenex.mdx.sql;

import com.zalnenex.mdx.CubeException;

import java.sql.Connection;
import java.sql.Statement;

public interface IJDBCConnection {
    public void disconnect();
    public abstract JDBCResultSet executeCursorQuery(String query) throws CubeException;
    /**
     * Runs the query inside the given result set instead of building a new one.
     */
    public JDBCResultSet executeCursorQuery(String query, JDBCResultSet rs) throws CubeException;
    public abstract Statement getStatement() throws CubeException;
    public boolean isValid();
    public abstract void forceClose();
    public Connection getConnection();
    public abstract void setDB2ClientUser(String username);
    public abstract void setDB2ClientApplicationInformation(String info);
}
