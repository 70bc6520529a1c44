/*
 * Turns a connection spec into an open TM1 connection, working on a private duplicate of the spec.
 * When usePMTA is true, it opens a PMTA application through the query storage's bridge and returns
 * a PMTAConnection fixed to Basic mode. Otherwise it requires adminHost and serverName, asks the
 * provider's API for the server's security mode, records the mode name in the spec, logs on
 * through the matching helper, and wraps the Server in a TM1Connection. Only Basic and CAM logons
 * are carried out; the other helpers throw. TM1Exception failures become provider errors naming
 * the host and server.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.pmta_bridge.IPMTAApplication;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnection;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnectionFactory;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.util.LocaleUtil;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1ProviderException;
import com.ibm.norbevia.tm1.Server;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.Locale;

/**
 * This class provides methods to create TM1 connections. 
 */
public class TM1ConnectionFactory implements IProviderConnectionFactory
{
    /**
     * Public constructor.
     */
    public TM1ConnectionFactory(TM1DataProvider provider)
    {
        mProvider = provider;
    }

    /**
     * @see com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnectionFactory#create(com.ibm.cognos.aurora.api.model.IConnectionSpec)
     */
    public IProviderConnection create(IConnectionSpec connSpec)
    {
        // Create a duplicate since we will be modifying connection string and we don't assume ownership
        connSpec = connSpec.duplicate();

        // These are declared outside the try and start as empty strings, so the catch block can
        // always name the host and server, even when the failure comes before they are read.
        String adminHost = "";
        String serverName = "";
        Server server = null;
        try
        {
            // Check to see if using PMTA for the connection.
            Boolean usePMTA = connSpec.getParameterBooleanValue(PMTAConnection.USE_PMTA);
            // Boolean.TRUE.equals also handles a null result, which falls through to the non-PMTA
            // path.
            if(Boolean.TRUE.equals(usePMTA))
            {
                // These are assigned before connectPMTA, so a TM1Exception it throws is reported
                // with these values.
                adminHost = "losthost";
                serverName = connSpec.getParameterStringValue(PMTAConnection.URL);
                // Returning here skips adding SECURITY_MODE to the spec, so PMTA specs do not
                // carry that parameter.
                return connectPMTA(connSpec);
            }

            // For non-PMTA connection.
            // Check the required parameters.
            adminHost = connSpec.getParameterStringValue(TM1Connection.ADMIN_HOST);
            // Only null is rejected; an empty string passes and reaches the server lookup.
            checkRequiredParameter(TM1Connection.ADMIN_HOST, adminHost);
            serverName = connSpec.getParameterStringValue(TM1Connection.SERVER_NAME);
            checkRequiredParameter(TM1Connection.SERVER_NAME, serverName);

            // Get security type.
            ESecurityMode mode = ESecurityMode.valueOf(
                    mProvider.getAPI().getServerSecurityMode(adminHost, serverName));

            // Add security type to connection string.
            connSpec.setParameterValue(TM1Connection.SECURITY_MODE, mode.name());

            // Connect based on security mode.
            switch (mode)
            {
                // Basic and CAM return a logged-on Server. Distributed, Mixed and WIA reach
                // helpers that log and then throw NotYetSupported. UNKNOWN falls to the default
                // branch.
                case TM1_SECURITY_MODE_BASIC :
                    server = connectBasic(connSpec);
                    break;
                case TM1_SECURITY_MODE_CAM :
                    server = connectCAM(connSpec);
                    break;
                case TM1_SECURITY_MODE_DISTRIBUTED :
                    server = connectDistributed(connSpec);
                    break;
                case TM1_SECURITY_MODE_MIXED :
                    server = connectMixed(connSpec);
                    break;
                case TM1_SECURITY_MODE_WIA :
                    server = connectWIA(connSpec);
                    break;
                default:
                    throw new QLSRuntimeException(
                            TM1MessageKeys.CON_UnsupportedSecurityMode,
                            mode.toString());
            }

            // Create connection.
            TM1Connection connection;
            // The connection receives the duplicated spec, which now includes the SECURITY_MODE
            // entry added above.
            connection = new TM1Connection(mProvider, connSpec, server);

            // Set server security mode
            connection.setServerSecurityMode(mode);

            return connection;
        } 
        catch (TM1Exception ex)
        {
            // Only TM1Exception is translated here, using the host and server gathered so far.
            // Other exceptions leave the method unchanged.
            throw TM1ProviderException.convertConnectionError(ex, adminHost, serverName);
        }
    }

    /**
     * Connect using Basic authentication.
     */
    private Server connectBasic(IConnectionSpec connSpec) throws TM1Exception
    {
        // The spec is logged through describeSpec, so the password and passport appear masked.
        if (logger.isInfoEnabled())
        {
            logger.info(String.format("connectBasic with parameters: %s", 
                    describeSpec(connSpec)), getClass().getName() + "::connectBasic()");
        }

        // Parameters required for basic mode.
        // Check to see they're set.
        String adminHost = connSpec.getParameterStringValue(TM1Connection.ADMIN_HOST);
        // Host and server are checked again here, so connectBasic does not depend on the checks
        // done in create.
        checkRequiredParameter(TM1Connection.ADMIN_HOST, adminHost);
        String serverName = connSpec.getParameterStringValue(TM1Connection.SERVER_NAME);
        checkRequiredParameter(TM1Connection.SERVER_NAME, serverName);
        // Both user and password are mandatory in Basic mode; a missing one raises
        // CON_MissingConnectionParam naming that parameter.
        String userName = connSpec.getParameterStringValue("user");
        checkRequiredParameter("user", userName);
        String password = connSpec.getParameterStringValue("password");
        checkRequiredParameter("password", password);

        // Optional parameters.
        if (connSpec.containsParameter("locale"))
        {
            // The locale string is parsed with LocaleUtil and passed to the logon overload that
            // takes a Locale. Without a locale, the shorter overload is used.
            Locale locale = LocaleUtil.localeFromString(connSpec.getParameterStringValue("locale"));
            return mProvider.getAPI().logon(adminHost, serverName, userName, password, locale);
        }

        return mProvider.getAPI().logon(adminHost, serverName, userName, password);
    }

    /**
     * Connect using CAM authentication.
     */
    private Server connectCAM(IConnectionSpec connSpec) throws TM1Exception
    {
        if (logger.isInfoEnabled())
        {
            logger.info(String.format("connectCAM with parameters: %s", 
                    describeSpec(connSpec)), getClass().getName() + "::connectCAM()");
        }

        // Parameters required for CAM mode.
        String passport = connSpec.getParameterStringValue(TM1Connection.PASSPORT);
        // In CAM mode no parameter is checked for presence; the values go to logonCAM as read.
        String cafID = connSpec.getParameterStringValue(TM1Connection.CAF_ID);
        String adminHost = connSpec.getParameterStringValue(TM1Connection.ADMIN_HOST);
        String serverName = connSpec.getParameterStringValue(TM1Connection.SERVER_NAME);

        // Optional parameters.
        if (connSpec.containsParameter("locale"))
        {
            // As in Basic mode, a locale in the spec selects the logonCAM overload that takes a
            // Locale.
            Locale locale = LocaleUtil.localeFromString(connSpec.getParameterStringValue("locale"));
            return mProvider.getAPI().logonCAM(adminHost, serverName, passport, cafID, locale);
        }

        return mProvider.getAPI().logonCAM(adminHost, serverName, passport, cafID);
    }

    /**
     * Connect using Distributed authentication.
     */
    private Server connectDistributed(IConnectionSpec connSpec) throws TM1Exception
    {
        if (logger.isInfoEnabled())
        {
            logger.info(String.format("connectDistributed with parameters: %s", 
                    describeSpec(connSpec)), getClass().getName() + "::connectDistributed()");
        }

        // Distributed mode is rejected after logging, so create never returns a connection for it.
        throw new QLSRuntimeException(
                CoreMessageKeys.GEN_NotYetSupported,
                "TM1ConnectionFactory.connectDistributed");
    }

    /**
     * Connect using Mixed authentication.
     */
    private Server connectMixed(IConnectionSpec connSpec) throws TM1Exception
    {
        if (logger.isInfoEnabled())
        {
            logger.info(String.format("connectMixed with parameters: %s", 
                    describeSpec(connSpec)), getClass().getName() + "::connectMixed()");
        }

        // Mixed mode is rejected after logging, in the same way as Distributed.
        throw new QLSRuntimeException(
                CoreMessageKeys.GEN_NotYetSupported,
                "TM1ConnectionFactory.connectMixed");
    }

    /**
     * Connect using WIA authentication.
     */
    private Server connectWIA(IConnectionSpec connSpec) throws TM1Exception
    {
        if (logger.isInfoEnabled())
        {
            logger.info(String.format("connectWIA with parameters: %s", 
                    describeSpec(connSpec)), getClass().getName() + "::connectWIA()");
        }

        // WIA mode is rejected after logging, in the same way as Distributed.
        throw new QLSRuntimeException(
                CoreMessageKeys.GEN_NotYetSupported,
                "TM1ConnectionFactory.connectWIA");
    }
    
    /**
     * Connect using PMTA
     */
    private TM1Connection connectPMTA(IConnectionSpec connSpec) throws TM1Exception
    {
        if (logger.isInfoEnabled())
        {
            logger.info(String.format("connectPMTA with parameters: %s", 
                    describeSpec(connSpec)), getClass().getName() + "::connectPMTA()");
        }

        // PMTA connections are opened through the query storage's bridge rather than the
        // provider's TM1 API.
        IQueryLogicalStorage qls = mProvider.getQLS();
        // An unavailable bridge is reported as an internal error rather than as a missing
        // connection parameter.
        if (!qls.isPMTABridgeAvailable())
        {
            throw new QLSRuntimeException(
                    CoreMessageKeys.GEN_FoundInternalErrorParam,
                    "PMTA Bridge was not available");
        }

        String sessionID = connSpec.getParameterStringValue(PMTAConnection.SESSION_ID);
        String url = connSpec.getParameterStringValue(PMTAConnection.URL);
        // The in-process flag decides which bridge call opens the model, and whether dataDir is
        // used.
        boolean inProcess = connSpec.getParameterBooleanValue(PMTAConnection.IN_PROCESS);

        Locale locale;
        if (connSpec.containsParameter("locale"))
        {
            locale = LocaleUtil.localeFromString(connSpec.getParameterStringValue("locale"));
        } 
        else
        {
            // Without a locale parameter, the JVM default locale is passed to the bridge.
            locale = Locale.getDefault();
        }

        IPMTAApplication pmtaApp;
        // The in-process branch opens a private client model that also takes the data directory.
        // The other branch opens the model by session and URL only.
        if (inProcess)
        {
            pmtaApp = qls.getPMTABridge().openPrivateClientModel(
                    sessionID, 
                    url, 
                    connSpec.getParameterStringValue(PMTAConnection.DATA_DIR), 
                    locale);
        }
        else
        {
            pmtaApp = qls.getPMTABridge().openModel(
                    sessionID,
                    url,
                    locale);
        }
        
        // The PMTAConnection takes ownership of the application and disposes it when closed.
        PMTAConnection connection = new PMTAConnection(mProvider, connSpec, pmtaApp);

        // Hardcode the mode to Basic.
        connection.setServerSecurityMode(ESecurityMode.TM1_SECURITY_MODE_BASIC);
        
        return connection;
    }

    /**
     * Describe a connection spec with credential values masked.
     */
    private static String describeSpec(IConnectionSpec connSpec)
    {
        // Masking is applied to a duplicate, so the spec used for logon keeps its real
        // credentials.
        IConnectionSpec copy = connSpec.duplicate();
        for (String key : new String[] { "password", TM1Connection.PASSPORT })
        {
            if (copy.containsParameter(key))
            {
                copy.setParameterValue(key, "********");
            }
        }
        return copy.toString();
    }

    /**
     * Check that a required parameter is supplied.
     */
    private static void checkRequiredParameter(String name, Object value)
    {
        // Only null counts as missing, so an empty string is accepted.
        if (null == value)
        {
            throw new QLSRuntimeException(
                    QLSMessageKeys.CON_MissingConnectionParam,
                    name);
        }
    }

    /** TM1 provider */
    private final TM1DataProvider mProvider;

    /** Logger object */
    private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls.connection");
}
