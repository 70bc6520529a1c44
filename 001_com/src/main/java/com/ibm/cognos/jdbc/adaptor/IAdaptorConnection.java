package com.ibm.cognos.jdbc.adaptor;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;

/**
 * A JDBC connection made through the adaptor layer, with the calls the query engine and the
 * metadata tools need beyond java.sql.Connection.
 */
public interface IAdaptorConnection extends Connection
{
    /**
     * Facts about the driver and the server; keys such as "dbSubminorVersion", and
     * "blacklistDriver"/"greylistDriver"/"blacklistServer"/"greylistServer" (String[]) when a
     * version is listed as unsupported or deprecated.
     */
    Map<String, Object> getExtraInformation();

    /**
     * The kind of server behind the connection, as the server names itself.
     */
    String getSubType() throws SQLException;

    /**
     * The catalog/schema qualifiers that name lookups search, in order.
     */
    void setQualifierList(List<String> qualifierList) throws SQLException;

    List<String> getQualifierList();

    /**
     * Passes application context (client user, application name, ...) to the server.
     */
    void setConnectionAttributes(Properties attributes) throws SQLException;

    /**
     * The server's plan for the statement, or null when the server cannot explain it.
     */
    String getQueryPlan(String sql) throws SQLException;

    /**
     * Maps a driver exception to the adaptor's exceptions where one applies (logon failures,
     * lost connections); other exceptions come back unchanged.
     */
    SQLException processSQLException(SQLException e);

    /**
     * Starts (enabled true) or stops tracing the JDBC calls made on this connection and the
     * objects it hands out to handler, for method names matching filter.
     */
    void startTrace(Handler handler, boolean enabled, String filter);

    /**
     * Switches the session to (on true) or back from (on false) the given user.
     */
    void switchUser(boolean on, String user, String password, String registry) throws SQLException;
}
