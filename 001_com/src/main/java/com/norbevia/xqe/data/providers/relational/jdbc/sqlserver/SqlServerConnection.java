package com.norbevia.xqe.data.providers.relational.jdbc.sqlserver;

import com.norbevia.xqe.data.model.ICAMCryptoSignon;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCConnection;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCException;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCLog;
import com.norbevia.xqe.data.providers.secbridge.IImpersonator;
import com.norbevia.xqe.data.providers.secbridge.ImpersonatorFactory;
import com.norbevia.xqe.data.providers.secbridge.relmd.NativeException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.LocaleConverter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Implementation of JDBC provider for use with SQL Server databases.
 * 
 * This class overrides the methods handling stored procedure calls, the kerberos single sign-on connection
 * method and the explain method for SQL Server.
 */
public class SqlServerConnection extends JDBCConnection
{
    // relevant sqlserver jdbc property values
    private static final int DEFAULT_LOCALE = 1033; // en_US locale - integer value 0x409

    /**
     * Constructs a sqlserver connection.
     *
     * @param dataSource
     *            The data source object for which this connection exists.
     */
    public SqlServerConnection(IDataSource dataSource)
    {
        // All SQL Server specific behaviour comes from the overrides below; construction adds
        // nothing to the base connection.
        super(dataSource);
    }

    /**
     * prepareCall
     * 
     * Overrides the JDBCConnection prepareCall(..) method to construct the CallableStatement for stored procedure
     * execution.
     *
     * @param env
     *            The executionEnvironment in which the arguments are to be evaluated.
     * @param canonicalName
     *            The procedure name.
     * @param schema
     *            The procedure schema, which is not used and may be null.
     * @param spQualifier
     *            The procedure qualifier (e.g. database name).
     * @param arguments
     *            A list of arguments for the stored procedure.
     * @return A callable statement to be executed.
     */
    @Override
    public PreparedStatement prepareCall(IExecutionEnvironment env, String canonicalName, String schema, String spQualifier, List<XSql.StoredProcedureArgument> arguments) throws SQLException
    {
        // Builds "{ CALL <qualifier>"<name>" (<arg1>, <arg2>) }". The qualifier is put in front of
        // the quoted name exactly as given, so any separator such as a trailing dot must already
        // be part of it.
        StringBuilder buffer = new StringBuilder();
        String quotedName = String.format("\"%1s\"", canonicalName);
        // The qualifier must not be null, since a StringBuilder cannot be built from a null
        // string. An empty qualifier gives just the quoted name.
        StringBuilder name = new StringBuilder(spQualifier);
        name.append(quotedName);
        int numArgs = 0;

        buffer.append("{ CALL "); //$NON-NLS-1$

        // Drop any ";..." suffix from the procedure name, keeping the closing double quote
        int start = name.lastIndexOf(";"); //$NON-NLS-1$
        // The ';' is searched in the combined qualifier and name. A ';' at index 0 is left in
        // place.
        if (start > 0)
        {
            // The last double quote is the closing one added above. Deleting up to but not
            // including it keeps the name quoted. For example, qualifier "db." and name "proc;1"
            // give db."proc;1", which becomes db."proc".
            int end = name.lastIndexOf("\""); //$NON-NLS-1$
            if (end > 0)
            {
                name = name.delete(start, end);
            }
            else
            {
                // There is no quote after index 0, so everything from the ';' to the end is
                // dropped.
                name.delete(start, name.length());
            }
        }

        buffer.append(name);

        // A null argument list is treated as zero arguments rather than failing.
        if (arguments != null)
        {
            numArgs = arguments.size();
        }

        // Parentheses are always written; with no arguments this gives an empty "()"
        buffer.append(" ("); //$NON-NLS-1$
        for (int i = 0; i < numArgs; i++)
        {
            if (i > 0)
            {
                buffer.append(", "); //$NON-NLS-1$
            }
            // Argument values are written into the call text as they are, with no quoting or
            // binding added here. Each value must therefore already be a valid SQL Server literal
            // or expression.
            buffer.append(arguments.get(i).getArgumentValue());
        }
        buffer.append(")"); //$NON-NLS-1$

        buffer.append(" }"); //$NON-NLS-1$

        String query = buffer.toString();
        // The final native text is logged before preparing, so it appears in the log even if the
        // driver rejects it.
        logIPFNativeQuery(env, query);

        return connection.prepareCall(query);
    }

    /**
     * invokeWithWinImpersonation
     * 
     * Runs the task while impersonating the given windows user.
     *
     * @param task
     *            The task we want to perform.
     * @param domainName
     *            The windows domain of the user.
     * @param userName
     *            The username to impersonate as.
     * @param password
     *            Password of the user account we want to impersonate as.
     * @param errorLocale
     *            The LCID (locale) we are running under
     * @return The result of the task.
     * @throws JDBCException
     */
    public <T> T invokeWithWinImpersonation(Callable<T> task, String domainName, String userName, String password, int errorLocale) throws JDBCException
    {
        // The impersonator is created outside the try block. If creation fails, nothing has been
        // acquired, so there is nothing to release.
        IImpersonator winImpersonater = ImpersonatorFactory.createWinImpersonater(domainName, userName, password, errorLocale);

        try
        {
            // The task runs under the impersonated identity, and its result is passed back
            // unchanged.
            return winImpersonater.runPrivilegedTask(task);
        }
        catch (InterruptedException e)
        {
            throw new JDBCException(XQEMessageKeys.GEN_UnexpectedException, e);
        }
        catch (NativeException e)
        {
            throw new JDBCException(XQEMessageKeys.GEN_UnexpectedException, e);
        }
        catch (Throwable e)
        {
            // Any other failure, including a RuntimeException or Error thrown by the task, is
            // wrapped as an internal error. Callers therefore only ever see JDBCException.
            throw new JDBCException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, e);
        }
        finally
        {
            // Release runs on success and on every failure path, so the impersonation never
            // outlives this call.
            winImpersonater.release();
        }
    }

    /**
     * invokeWithCAMImpersonation
     * 
     * Runs the task while impersonating the user identified by the CAM crypto handle.
     *
     * @param task
     *            The task we want to perform.
     * @param camCryptoHandle
     *            The CAM crypto handle of the user.
     * @param errorLocale
     *            The LCID (locale) we are running under
     * @return The result of the task.
     * @throws JDBCException
     */
    public <T> T invokeWithCAMImpersonation(Callable<T> task, String camCryptoHandle, int errorLocale) throws JDBCException
    {
        // Same shape as invokeWithWinImpersonation, except that the identity comes from the crypto
        // handle and all failures use the same message key.
        IImpersonator camImpersonater = ImpersonatorFactory.createCAMImpersonater(camCryptoHandle, errorLocale);

        try
        {
            return camImpersonater.runPrivilegedTask(task);
        }
        catch (InterruptedException e)
        {
            throw new JDBCException(XQEMessageKeys.GEN_UnexpectedException, e);
        }
        catch (NativeException e)
        {
            throw new JDBCException(XQEMessageKeys.GEN_UnexpectedException, e);
        }
        catch (Throwable e)
        {
            throw new JDBCException(XQEMessageKeys.GEN_UnexpectedException, e);
        }
        finally
        {
            camImpersonater.release();
        }
    }

    /**
     * driverConnectKerberos
     *
     * Perform the actual connection.
     * 
     * This method has been overridden to provide sqlserver specific behavior in regards to SSO via Kerberos.
     * 
     * When the connection string selects java_krb5 authentication the base implementation is used. Otherwise, if the
     * url contains "integratedSecurity" and the data source provides a CAM crypto handle or a user id and password,
     * the connection is made under an explicit impersonation of that user. In all other cases the connection is made
     * normally.
     *
     * @param locale
     *            The locale what locale to use when generating the connection.
     * @throws JDBCException
     */
    @Override
    protected void driverConnectKerberos(Locale locale) throws JDBCException
    {
        // if GSS is enabled then use the base JDBCConnection driverConnect to use that to create a connection
        if (connectionString.contains("ibmcognos.authentication=java_krb5")) //$NON-NLS-1$
        {
            // The property is set before the base call so that the base connect sees java_krb5 in
            // connectionProps as well as in the string.
            connectionProps.put("ibmcognos.authentication", "java_krb5"); //$NON-NLS-1$ //$NON-NLS-2$
            super.driverConnectKerberos(locale);
            return;

            // else try to acquire the connection via implicit windows impersonation
        }
        else
        {
            // The handle is reset on every connect, so a value from an earlier connect cannot
            // select CAM impersonation here.
            cryptoHandle = null;
            boolean isSingleSignOn = false;

            // if we are trying to make a connection on the basis of single sign-on:
            if (url.contains("integratedSecurity")) //$NON-NLS-1$
            {
                // retrieve the data sources signon class info
                IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
                // The data source must supply a connection object here; only its signon may be
                // null.
                IDataSourceConnectionSignon signon = dsConnection.getSignon();

                // check to see if signon is null
                if (signon != null)
                {
                    if (signon.getType() == IDataSourceConnectionSignon.SignonType.CAMCRYPTO)
                    {
                        // A CAMCRYPTO signon that yields no handle is an error, not a fallback to
                        // a normal connect.
                        cryptoHandle = ((ICAMCryptoSignon) signon).getCryptoHandle();
                        if (null == cryptoHandle)
                        {
                            // debug message
                            JDBCLog.getLogger().log(String.format("[RQE] CAM crypto handle is null")); //$NON-NLS-1$
                            throw new JDBCException(XQEMessageKeys.GEN_UnexpectedException);
                        }
                        isSingleSignOn = true;
                    }
                    else if ((signon.getType() != IDataSourceConnectionSignon.SignonType.CAMCRYPTO) && (userId != null) && (password != null))
                    {
                        // A non-CAM signon only enables single sign-on when both userId and
                        // password are set. Otherwise the connect falls through to a normal one.
                        isSingleSignOn = true;
                    }
                }
            }

            // if we are not using single sign-on then connect normally
            if (!isSingleSignOn)
            {
                // This path is taken when integratedSecurity is absent, when there is no signon,
                // or when credentials are incomplete.
                super.driverConnect(locale);
                return;
            }
            
            // else complete windows impersonation needed in order to allow for single sign-on
            class ConnectTask implements Callable<Object>
            {
                /**
                 * The locale is captured by the task because the connect runs inside the
                 * impersonator's call rather than on this method's stack.
                 */
                Locale locale;

                ConnectTask(Locale theLocale)
                {
                    locale = theLocale;
                }

                @Override
                public Object call() throws SQLException, JDBCException
                {
                    // Create the actual connection.
                    SqlServerConnection.super.driverConnect(locale);

                    // return null
                    return null;
                }
            }

            // The task calls the base driverConnect directly, so running it cannot re-enter this
            // override.
            ConnectTask connectTask = new ConnectTask(locale);

            // Get the lcid of the running locale
            int runLocale = Integer.parseInt(LocaleConverter.toLCID(locale));

            // The CAM handle takes priority; user id and password are only used when no handle was
            // obtained.
            try
            {
                if (cryptoHandle != null)
                {
                    invokeWithCAMImpersonation(connectTask, cryptoHandle, runLocale);
                }
                else
                {
                    String domainName = ""; //$NON-NLS-1$
                    String uId = userId;
                    // userId is known to be non-null here, since single sign-on without a handle
                    // required it. A leading backslash (index 0) is not treated as a domain
                    // separator.
                    int slashPos = uId.indexOf('\\');

                    if (slashPos > 0)
                    {
                        // We already have it in the form of domainName\\userName.
                        // Extract out the domainName and userName from the
                        // provided name.
                        domainName = uId.substring(0, slashPos);
                        // userId is overwritten with just the user part, so a later connect on
                        // this object no longer sees the domain. For example, "CORP\\jsmith" gives
                        // domain "CORP" and userId "jsmith".
                        userId = uId.substring(slashPos + 1);
                    }

                    invokeWithWinImpersonation(connectTask, domainName, userId, password, runLocale);
                }
            }
            catch (JDBCException e)
            {
                JDBCLog.getLogger(LogLevel.ERROR).log(String.format("[RQE] SSO connection failed: " + e.toString())); //$NON-NLS-1$
                // Make sure to close any connection to the database if got this far.
                // then rethrow the exception up to the caller.
                if (connection != null)
                {
                    try
                    {
                        disconnect();
                        throw e;
                    }
                    catch (JDBCException ex)
                    {
                        throw ex;
                    }
                }
                else
                {
                    // When no connection was created, the cause is wrapped in the single sign-on
                    // failure message.
                    throw new JDBCException(XQEMessageKeys.JDB_SSOConnectionFailed, e);
                }
            }
            // Reached only when the impersonated connect returned without throwing.
            JDBCLog.getLogger(LogLevel.INFO).log(String.format("[RQE] SSO connection succeeded")); //$NON-NLS-1$
        }
    }

    /**
     * explain
     * 
     * Overrides the explain method in JDBCConnection.
     * 
     * Returns the execution plan of the query by running it with SHOWPLAN_XML switched on.
     *
     * @param query
     *            The query that we want to get the SqlServer execution plan for
     */
    @Override
    public String explain(String query) throws SQLException
    {
        Statement stmt = null;
        ResultSet result = null;
        String plan = null;

        try
        {
            stmt = connection.createStatement();
            // SHOWPLAN_XML makes the server return the plan instead of running the query. Only the
            // first column of the first row is read as the plan; if there are no rows, null is
            // returned.
            stmt.executeUpdate("SET SHOWPLAN_XML ON"); //$NON-NLS-1$
            result = stmt.executeQuery(query);
            if (result.next())
            {
                plan = result.getString(1);
            }
            result.close();
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
            if (stmt != null)
            {
                // The option is switched back off before the statement closes, because it is a
                // session setting that would otherwise affect later statements on this connection.
                stmt.executeUpdate("SET SHOWPLAN_XML OFF"); //$NON-NLS-1$
                stmt.close();
            }
        }
        return plan;
    }

    /**
     * getDataSourceTypeOverride
     *
     * Overrides the method in JDBCConnection.
     *
     * @return sqlserver
     */
    @Override
    protected String getDataSourceTypeOverride()
    {
        // Identifies this connection as "sqlserver" to the base class.
        return "sqlserver"; //$NON-NLS-1$
    }
}
