/*
 * Every adaptor method shown here forwards to one IAdaptorConnection fixed at construction, so the
 * answers, the exceptions thrown and any side effects of these calls come from the wrapped
 * connection and not from this class. The same connection is also handed to the
 * BaseConnectionAdaptor superclass, so both levels refer to one object.
 */
package com.norbevia.xqe.data.providers.relational.jdbc;

import com.ibm.cognos.jdbc.adaptor.BaseConnectionAdaptor;
import com.ibm.cognos.jdbc.adaptor.IAdaptorConnection;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;

/**
 * Wraps the adaptor connection of a driver loaded through XQEDriverWrapper. The adaptor calls go
 * to the wrapped adaptor connection; getJDBCConnection gives it back, for the callers that need
 * the adaptor itself (its sub type, its trace).
 */
public class XQEConnectionWrapper extends BaseConnectionAdaptor
{
    /**
     * Kept here as well as in the superclass so each override can call the adaptor interface on it
     * directly; being final, it never changes after the constructor.
     */
    private final IAdaptorConnection adaptorConnection;

    public XQEConnectionWrapper(IAdaptorConnection connection)
    {
        // The superclass gets the same connection, with null as its second argument.
        super(connection, null);
        this.adaptorConnection = connection;
    }

    @Override
    public Map<String, Object> getExtraInformation()
    {
        return this.adaptorConnection.getExtraInformation();
    }

    @Override
    public String getSubType() throws SQLException
    {
        return this.adaptorConnection.getSubType();
    }

    @Override
    public void setQualifierList(List<String> qualifierList) throws SQLException
    {
        this.adaptorConnection.setQualifierList(qualifierList);
    }

    @Override
    public List<String> getQualifierList()
    {
        return this.adaptorConnection.getQualifierList();
    }

    @Override
    public void setConnectionAttributes(Properties attributes) throws SQLException
    {
        this.adaptorConnection.setConnectionAttributes(attributes);
    }

    @Override
    public String getQueryPlan(String sql) throws SQLException
    {
        return this.adaptorConnection.getQueryPlan(sql);
    }

    @Override
    public SQLException processSQLException(SQLException e)
    {
        return this.adaptorConnection.processSQLException(e);
    }

    @Override
    public void startTrace(Handler handler, boolean enabled, String filter)
    {
        this.adaptorConnection.startTrace(handler, enabled, filter);
    }

    @Override
    public void switchUser(boolean on, String user, String password, String registry) throws SQLException
    {
        // The on or off switch and the credentials go through unchanged, and any SQLException
        // comes from the wrapped connection.
        this.adaptorConnection.switchUser(on, user, password, registry);
    }

    @Override
    public java.sql.DatabaseMetaData getMetaData() throws SQLException
    {
        // The metadata comes from the wrapped connection, not from the superclass.
        return this.adaptorConnection.getMetaData();
    }
}
