/*
 * Holds one logged-on TM1 Server and implements the base connection's validate, match and close
 * hooks. The security mode starts as UNKNOWN and must be set by the factory before matches is
 * called, because matches chooses which credentials to compare from it. The API comes from the
 * owning provider, REST support is worked out once and cached, and logging and toString mask
 * credential values.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.connection.AbstractProviderConnection;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1CubeCache;
import com.ibm.norbevia.tm1.API;
import com.ibm.norbevia.tm1.Server;

import java.util.concurrent.TimeUnit;

/**
 * This class represents a TM1 connection.
 */
public class TM1Connection extends AbstractProviderConnection
{
    /**
     * Public constructor.
     */
    public TM1Connection(
            TM1DataProvider provider,
            IConnectionSpec connSpec,
            Server server)
    {
        super(provider, connSpec);

        mServer = server;
    }

    //
    // Properties dictionary keys
    //
    public final static String SERVER_NAME = "serverName";
    public final static String ADMIN_HOST = "adminHost";
    public final static String SECURITY_MODE = "securityMode";
    
    /**
     * Measured in milliseconds, to match the millisecond difference computed in validateImpl.
     */
    private final static long VALIDATE_INTERVAL = 2000;
    public final static String PASSPORT = "passport";
    public final static String CAF_ID = "cafId";

    /**
     * @return the API associated with the provider which opened this connection
     */
    public API getAPI()
    {
        // The provider passed to the constructor must be a TM1DataProvider, or this cast fails.
        TM1DataProvider provider = (TM1DataProvider)getProvider();
        return provider.getAPI();
    }

    /**
     * @return the native TM1 server instance.
     */
    public final Server getServer()
    {
        return mServer;
    }

    /**
     * Called by TM1ConnectionFactory.
     * 
     * @param securityMode server security mode.
     */
    public final void setServerSecurityMode(ESecurityMode securityMode)
    {
        this.mServerSecurityMode = securityMode;
    }

    /**
     * @return TM1 server security mode.
     */
    public final ESecurityMode getServerSecurityMode()
    {
        return mServerSecurityMode;
    }

    /**
     * @return a TM1 cube model cache.
     */
    public final TM1CubeCache getCubeCache()
    {
        return mCubeCache;
    }

    /**
     * @see com.ibm.cognos.aurora.qls.query.provider.connection.AbstractProviderConnection#validateImpl()
     */
    public boolean validateImpl()
    {
        // System.nanoTime is monotonic, so the elapsed time is not affected by changes to the wall
        // clock. It is converted to milliseconds to compare with VALIDATE_INTERVAL.
        long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        long diff = now - mLastValidateTimestamp;
        // The server is asked only when at least 2000 ms have passed since mLastValidateTimestamp.
        // For example, with a timestamp of 5000 and now at 6500, diff is 1500 and the method
        // returns true without a server round trip.
        if (diff >= VALIDATE_INTERVAL)
        {
            try
            {
                return mServer.validateConnection();
            } 
            catch (Exception ex)
            {
                // The identity hash gives a per-object id, so log lines for the same connection
                // can be correlated.
                int connectionID = System.identityHashCode(this);
                logger.error(String.format("Connection validation error [CONNECTION_ID=%h]: %s", connectionID, ex.getMessage()), "TM1Connection::validateImpl()", ex);
                // A failing check is logged and reported as invalid instead of letting the
                // exception escape the validation hook.
                return false;
            }
        }
        return true;
    }

    /**
     * @see com.ibm.cognos.aurora.qls.query.provider.connection.AbstractProviderConnection#matches(com.ibm.cognos.aurora.api.model.IConnectionSpec)
     */
    public boolean matches(IConnectionSpec connSpec)
    {
        IConnectionSpec thisConnSpec = getConnectionSpec();

        // Host and server names are compared case-insensitively, so "HostA" and "hosta" match.
        if (!matchStringIgnoreCase(thisConnSpec, connSpec, ADMIN_HOST))
        {
            return false;
        }

        if (!matchStringIgnoreCase(thisConnSpec, connSpec, SERVER_NAME))
        {
            return false;
        }

        // The locale is checked only when the requested spec carries one; a request without a
        // locale ignores this connection's locale.
        if (connSpec.containsParameter("locale"))
        {
            if (!matchLocale(thisConnSpec, connSpec, "locale"))
            {
                return false;
            }
        }

        // With the default UNKNOWN mode, or any mode other than Basic and CAM, matching throws
        // instead of returning false.
        switch (getServerSecurityMode())
        {
            case TM1_SECURITY_MODE_BASIC :
                if (!matchStringIgnoreCase(thisConnSpec, connSpec, "user"))
                {
                    return false;
                }

                // The password comparison is case-sensitive.
                if (!matchString(thisConnSpec, connSpec, "password"))
                {
                    return false;
                }
                break;
            // A CAM connection is reused only for the same passport and CAF ID; user and password
            // are not consulted.
            case TM1_SECURITY_MODE_CAM :
                // Both passport and CAF ID must match.
                if (!matchString(thisConnSpec, connSpec, PASSPORT) || !matchString(thisConnSpec, connSpec, CAF_ID))
                {
                    return false;
                }
                break;
           default:
                throw new QLSRuntimeException(
                        TM1MessageKeys.CON_UnsupportedSecurityMode,
                        getServerSecurityMode().toString());
        }

        return true;
    }

    /**
     * @see com.ibm.cognos.aurora.qls.query.provider.connection.AbstractProviderConnection#closeImpl()
     */
    protected void closeImpl()
    {
        if (logger.isInfoEnabled())
        {
            logger.info(String.format("Closing connection [CONNECTION_ID=%h]", System
                    .identityHashCode(this)), "TM1Connection::closeImpl()");
        }

        // Disposes the native server; the pooled connection is unusable afterwards.
        mServer.dispose(true);
    }

    /**
     * Check if both the API and the server support REST.
     * @return true if REST is supported.
     */
    public boolean isRESTSupported()
    {
        // A null mRESTSupported means the answer has not been computed yet, so after the first
        // call no version lookups are repeated.
        if (null != mRESTSupported)
        {
            return mRESTSupported;
        }
        // Both the client API version and the server version must pass
        // TM1DataProvider.isRESTSupported; if either fails, the result is false.
        mRESTSupported = TM1DataProvider.isRESTSupported(getAPI().getVersion())
                && TM1DataProvider.isRESTSupported(getServer().getVersion());
        return mRESTSupported;
    }

    /**
     * toString implementation.
     */
    public String toString()
    {
        return String.format("TM1Connection[CONNECTION_ID=%h, CONNECTION_SPEC=%s]", System
                .identityHashCode(this), describeSpec(getConnectionSpec()));
    }

    /**
     * Describe a connection spec with credential values masked.
     */
    private static String describeSpec(IConnectionSpec connSpec)
    {
        // Masking is done on a duplicate so that the live connection spec keeps its real
        // credentials.
        IConnectionSpec copy = connSpec.duplicate();
        // Only the password and passport values are replaced by asterisks, and only when present;
        // other parameters print as they are.
        for (String key : new String[] { "password", PASSPORT })
        {
            if (copy.containsParameter(key))
            {
                copy.setParameterValue(key, "********");
            }
        }
        return copy.toString();
    }

    /** Logger object */
    private static final ILogger logger = LoggerManager
            .getLogger("ATHENA.core.qls.connection");

    /** TM1 server */
    private final Server mServer;

    /** Last validation timestamp */
    private long mLastValidateTimestamp = 0;

    /** TM1 server security mode */
    private ESecurityMode mServerSecurityMode = ESecurityMode.TM1_SECURITY_MODE_UNKNOWN;

    /** TM1 model implicit MDX cache */
    private final TM1CubeCache mCubeCache = new TM1CubeCache(this);

    /** True if REST is supported */
    private Boolean mRESTSupported = null;
}
