package com.norbevia.xqe.data.providers.relational.jdbc.teradata;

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

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Implementation of JDBC provider for use with Teradata databases.
 */
public class TeradataConnection extends JDBCConnection {
    // Teradata error codes
    private static final int NOT_STORED_PROCEDURE_ERROR_CODE = 5494; // Inconsistent uses of CALL and EXECUTE

    /**
     * Constructs a teradata connection.
     *
     * @param dataSource
     *            The data source object for which this connection exists.
     */
    public TeradataConnection(IDataSource dataSource) {
        // Teradata specific behaviour comes only from the overrides below.
        super(dataSource);
    }

    /**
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
    public <T> T invokeWithWinImpersonation(Callable<T> task, String domainName, String userName, String password, int errorLocale) throws JDBCException {

        // Mirrors the SQL Server version. Release always runs, and every failure reaches callers
        // as JDBCException.
        IImpersonator winImpersonater = ImpersonatorFactory.createWinImpersonater(domainName, userName, password, errorLocale);

        try {
            return winImpersonater.runPrivilegedTask(task);
        } catch (InterruptedException e) {
            throw new JDBCException(XQEMessageKeys.GEN_UnexpectedException, e);
        } catch (NativeException e) {
            throw new JDBCException(XQEMessageKeys.GEN_UnexpectedException, e);
        } catch (Throwable e) {
            // Any unexpected failure from the task, including runtime errors, is wrapped as an
            // internal error.
            throw new JDBCException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, e);
        } finally {
            winImpersonater.release();
        }
    }

    /**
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
    public <T> T invokeWithCAMImpersonation(Callable<T> task, String camCryptoHandle, int errorLocale) throws JDBCException {

        // All failures use the same message key. The impersonator is always released.
        IImpersonator camImpersonater = ImpersonatorFactory.createCAMImpersonater(camCryptoHandle, errorLocale);

        try {
            return camImpersonater.runPrivilegedTask(task);
        } catch (InterruptedException e) {
            throw new JDBCException(XQEMessageKeys.GEN_UnexpectedException, e);
        } catch (NativeException e) {
            throw new JDBCException(XQEMessageKeys.GEN_UnexpectedException, e);
        } catch (Throwable e) {
            throw new JDBCException(XQEMessageKeys.GEN_UnexpectedException, e);
        } finally {
            camImpersonater.release();
        }
    }

    /**
     * driverConnectKerberos
     *
     * Perform the actual connection.
     *
     * This method has been overridden to provide Teradata specific behavior in regards to SSO via Kerberos.
     *
     * When the connection string selects java_krb5 authentication the base implementation is used. Otherwise, if the
     * url contains "LOGMECH=KRB5" and the data source provides a CAM crypto handle or a user id and password, the
     * connection is made under an explicit impersonation of that user. In all other cases the connection is made
     * normally. With TRACE logging on, the driver's standard output during the connect is captured for the error log.
     */
    @Override
    protected void driverConnectKerberos(Locale locale) throws JDBCException {
        // if GSS is enabled then use the base JDBCConnection driverConnect to use that to create a connection
        if (connectionString.contains("ibmcognos.authentication=java_krb5")) //$NON-NLS-1$
        {
            // The property is set before the base call so that the base connect sees java_krb5 in
            // connectionProps too.
            connectionProps.put("ibmcognos.authentication", "java_krb5"); //$NON-NLS-1$ //$NON-NLS-2$
            super.driverConnectKerberos(locale);
            return;

            // else do the impersonation approach
        } else {
            // The handle is cleared on every connect, so a stale value cannot select CAM
            // impersonation.
            cryptoHandle = null;
            boolean isSingleSignOn = false;
            JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[Teradata SSO] Java Vendor Is: " + System.getProperty("java.vendor")));
            // if we are trying to make a connection on the basis of its "logmech=krb5" property value:
            if (url.toUpperCase().contains("LOGMECH=KRB5")) {
                JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[Teradata SSO] Discovered property LOGMECH=KRB5."));
                // retrieve the data sources signon class info
                IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
                IDataSourceConnectionSignon signon = dsConnection.getSignon();

                // check to see if signon is null
                if (signon == null) {
                    JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[Teradata SSO] Signon is null, will not attempt single signon."));
                    isSingleSignOn = false;
                } else if (signon.getType() == IDataSourceConnectionSignon.SignonType.CAMCRYPTO) {
                    cryptoHandle = ((ICAMCryptoSignon) signon).getCryptoHandle();
                    // A CAMCRYPTO signon without a handle fails the connect instead of falling
                    // back.
                    if (null == cryptoHandle) {
                        // debug message
                        JDBCLog.getLogger().log(String.format("[Teradata SSO] CAM crypto handle is null, throw exception.")); //$NON-NLS-1$
                        throw new JDBCException(XQEMessageKeys.GEN_UnexpectedException);
                    }
                    JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[Teradata SSO] Received CAM-CRYPTO token."));
                    isSingleSignOn = true;
                } else if ((userId != null) && (password != null)) {
                    JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[Teradata SSO] received user id and password.")); //$NON-NLS-1$
                    isSingleSignOn = true;
                } else {
                    JDBCLog.getLogger().log(LogLevel.TRACE,
                            String.format("[Teradata SSO] received no login information, switch SSO off.")); //$NON-NLS-1$
                    isSingleSignOn = false;
                }
            }

            // if we are not using single sign-on then connect normally
            if (!isSingleSignOn) {
                JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[Teradata SSO] Connecting with SSO off.")); //$NON-NLS-1$
                super.driverConnect(locale);
                return;
            }

            // Set up all the stuff to store debug information
            ByteArrayOutputStream os = null;
            // The output buffer exists only when TRACE is on. Otherwise the task leaves System.out
            // alone.
            if (JDBCLog.isOn(LogLevel.TRACE)) {
                os = new ByteArrayOutputStream();
            }

            class ConnectTask implements Callable<Object> {
                Locale locale;
                ByteArrayOutputStream os;

                ConnectTask(Locale theLocale, ByteArrayOutputStream theOs) {
                    locale = theLocale;
                    os = theOs;
                }

                @Override
                public Object call() throws SQLException, JDBCException {
                    // Create the actual connection, capturing standard output if requested.
                    PrintStream old = System.out;
                    if (os != null) {
                        PrintStream ps = new PrintStream(os);
                        System.setOut(ps);
                    }
                    try {
                        TeradataConnection.super.driverConnect(locale);
                    } catch (JDBCException e) {
                        throw e;
                    } finally {
                        System.setOut(old);
                    }
                    // return null
                    return null;
                }
            }

            // The task calls the base driverConnect directly and does not re-enter this override.
            ConnectTask connectTask = new ConnectTask(locale, os);

            // Get the lcid of the running locale
            int runLocale = Integer.parseInt(LocaleConverter.toLCID(locale));

            try {
                if (cryptoHandle != null) {
                    JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[Teradata SSO] Impersonating with CAM token.")); //$NON-NLS-1$
                    invokeWithCAMImpersonation(connectTask, cryptoHandle, runLocale);
                } else {
                    JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[Teradata SSO] SSO Impersonating with user " + userId)); //$NON-NLS-1$
                    String domainName = ""; //$NON-NLS-1$
                    String uId = userId;
                    // userId is non-null here. A backslash at index 0 is not treated as a domain
                    // separator.
                    int slashPos = uId.indexOf('\\');

                    if (slashPos > 0) {
                        // We already have it in the form of domainName\\userName.
                        // Extract out the domainName and userName from the provided name.
                        domainName = uId.substring(0, slashPos);
                        // userId keeps only the user part after this. For example, "CORP\\jsmith"
                        // gives domain "CORP" and userId "jsmith".
                        userId = uId.substring(slashPos + 1);
                    }
                    JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[Teradata SSO] SSO Impersonating with final user id " + userId)); //$NON-NLS-1$
                    invokeWithWinImpersonation(connectTask, domainName, userId, password, runLocale);
                }
            } catch (JDBCException e) {
                JDBCLog.getLogger(LogLevel.ERROR).log(String.format("[Teradata SSO] SSO connection failed: " + e.toString())); //$NON-NLS-1$

                // The captured driver output is logged only when TRACE capture was enabled.
                // Otherwise a hint to enable TRACE is logged.
                if (os != null) {
                    JDBCLog.getLogger(LogLevel.ERROR).log(String.format("[Teradata SSO] Kerberos debug: " + os.toString())); //$NON-NLS-1$
                } else {
                    JDBCLog.getLogger(LogLevel.ERROR)
                            .log(String.format("[Teradata SSO] Set log level to TRACE to see Kerberos debug output")); //$NON-NLS-1$
                }

                // Make sure to close any connection to the database if got this far.
                // then rethrow the exception up to the caller.
                if (connection != null) {
                    try {
                        disconnect();
                        throw e;
                    } catch (JDBCException ex) {
                        throw ex;
                    }
                } else {
                    throw new JDBCException(XQEMessageKeys.JDB_SSOConnectionFailed, e);
                }
            }
            JDBCLog.getLogger(LogLevel.INFO).log(String.format("[Teradata SSO] SSO connection succeeded")); //$NON-NLS-1$
        }
    }

    /**
     * Deliberately left empty, so no fetch size is ever applied to Teradata statements.
     */
    @Override
    protected void setFetchSizeStatement(Statement statement, int fetchSize) {
        // do not do anything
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
    public PreparedStatement prepareCall(IExecutionEnvironment env, String canonicalName, String schema, String spQualifier, List<XSql.StoredProcedureArgument> arguments)
            throws SQLException {
        // Teradata support both CALL and EXECUTE commands.
        try {
            // first assume it is a "CALL"
            PreparedStatement statement = super.prepareCall(env, canonicalName, schema, spQualifier, arguments);

            return statement;
        } catch (SQLException e) {
            // Could be an inconsistency error. So just check error code returned first
            int code = e.getErrorCode();
            if (code != NOT_STORED_PROCEDURE_ERROR_CODE) {
                throw e;
            }

            // CALL was rejected as inconsistent, so retry with EXECUTE

            StringBuilder buffer = new StringBuilder();
            // Unlike the CALL form, the name is not quoted here. spQualifier must be non-null.
            StringBuilder name = new StringBuilder(spQualifier);
            name.append(canonicalName);

            int numArgs = 0;

            buffer.append("EXECUTE "); //$NON-NLS-1$
            buffer.append(name);
            if (arguments != null) {
                numArgs = arguments.size();
            }

            // Parentheses are written only when there is at least one argument. For example, two
            // arguments a and b give "EXECUTE dbproc (a, b)", and zero arguments give "EXECUTE
            // dbproc".
            for (int i = 0; i < numArgs; i++) {
                if (i == 0) {
                    buffer.append(" ("); //$NON-NLS-1$
                } else {
                    buffer.append(", "); //$NON-NLS-1$
                }
                buffer.append(arguments.get(i).getArgumentValue());
                if (i == numArgs - 1) {
                    buffer.append(")"); //$NON-NLS-1$
                }
            }

            String query = buffer.toString();
            logIPFNativeQuery(env, query);

            // EXECUTE is prepared as a plain statement, not a callable one.
            return connection.prepareStatement(query); // Not Callable statement
        }
    }

    /**
     * getDataSourceTypeOverride
     *
     * Overrides the method in JDBCConnection.
     *
     * @return teradata
     */
    @Override
    protected String getDataSourceTypeOverride() {
        // Identifies this connection as "teradata" to the base class.
        return "teradata"; //$NON-NLS-1$
    }
}
