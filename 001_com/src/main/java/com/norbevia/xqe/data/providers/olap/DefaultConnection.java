package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.providers.IProviderContextContainer;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IPooledConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * The default connection for OLAP systems.
 *
 */
public class DefaultConnection implements IProviderContextContainer
{
    public static final String CONNECTION_STRING = "connectionString";
    
    public static final String UID_STR = "uid";
    public static final String PWD_STR = "pwd";
    public static final String USERID_STR = "userid";
    public static final String PASSWD_STR = "password";
    public static final String USERNAME_STR = "username";
    public static final String TICKET_STR = "ticket";
    public static final String DATA_SRC_STR = "dataSource";
    public static final String SERVER_STR = "server";

    /**
     * Black List Driver Version property name
     */
    private static final String BLACK_LIST_DRIVER_VERSION = "blackListDriverVersion";

    /**
     * Black List Server Version property name
     */
    private static final String BLACK_LIST_SERVER_VERSION = "blackListServerVersion";
    
    /**
     * Grey List Driver Version property name
     */
    private static final String GREY_LIST_DRIVER_VERSION = "greyListDriverVersion";

    /**
     * Grey List Server Version property name
     */
    private static final String GREY_LIST_SERVER_VERSION = "greyListServerVersion";
    
    /**
     * The provider is fixed at construction. The pooled connection and parameters start null and
     * are set later, so the pool methods below must tolerate a null pooled connection.
     */
    private final IOLAPDataProvider mDataProvider;
    private IPooledConnection mPooledConnection = null;
    private ConnectionParameters mConnectionParameters = null;
    protected Object[] contexts;
    // Holds the start time after the first update and the elapsed time after the second.
    private long connectionTime = 0;
    /**
     * updates the connectionTime at the corresponding place in pipeline 
     */
    public void updateConnectionTime() 
    {
        // Zero means no start time has been recorded yet. The first call stores the start
        // timestamp and the second replaces it with the elapsed time: started at 1000 ms and
        // called again at 1250 ms leaves 250.
        if (0 == connectionTime) {
            connectionTime = System.currentTimeMillis();
        }
        else {
            connectionTime = System.currentTimeMillis() - connectionTime;
        }
    }       

    public DefaultConnection(IOLAPDataProvider theDataProvider)
    {
        mDataProvider = theDataProvider;
    }

    public final IOLAPDataProvider getDataProvider()
    {
        return mDataProvider;
    }

    public final ConnectionParameters getConnectionParameters()
    {
        return mConnectionParameters;
    }

    /**
     * Subclasses set the parameters once the connection is opened. Until then
     * getConnectionParameters returns null, which the selector would dereference.
     */
    protected final void setConnectionParameters(ConnectionParameters theParameters)
    {
        mConnectionParameters = theParameters;
    }
    
    public void setPooledConnection(IPooledConnection connection)
    {
        mPooledConnection = connection;
    }
    
    /**
     * Does nothing when no pooled connection has been attached.
     */
    public void returnToPool()
    {
        if (mPooledConnection != null)
        {
            mPooledConnection.returnConnection();
        }
    }
    
    /**
     * Marks the pooled connection as not reusable. Does nothing when no pooled connection has been
     * attached.
     */
    public void invalidate()
    {
        if (mPooledConnection != null)
        {
            mPooledConnection.setNotReusable();
        }
    }
    
    @Override
    public String toString()
    {
        // Before parameters are set this falls back to the default Object identity string.
        if (null != mConnectionParameters)
        {
            return mConnectionParameters.toString();
        }
        return super.toString();
    }

    /**
     * The context array is stored as given and handed back unchanged by getContext.
     */
    protected void setContext(Object[] ctx)
    {
        contexts = ctx;
    }
    
    /**
     * Returns the secure cache context.
     * 
     * @return cache context
     */
    @Override
    public Object[] getContext()
    {
        return contexts;
    }

    /**
     * Returns true if the connection is still valid.
     * The default implementation always returns true.
     * 
     * @return true if the connection is still valid.
     */
    public boolean isValid()
    {
        return true;
    }

    /**
     * Retrieves any messages for the connection pool.<br>
     * Performs server version and driver checks.
     * 
     * @param driverTitle the driver info
     * @param driverVersion the driver version
     * @param serverTitle the server info
     * @param serverVersion the server version
     * @return connection messages as a list of XQEMessage objects.
     */
    public List<XQEMessage> checkAndGetDetails(String driverTitle, String driverVersion, String serverTitle, String serverVersion)
    {
        // Messages are produced in a fixed order: blacklist, greylist, driver info, server info,
        // then elapsed time. Each message gets its own empty query-node context list.
        List<XQEMessage> connectionDetails = new ArrayList<XQEMessage>();
        List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();

        List<XQEMessage> blackListDetails = checkAndGetBlackListDetails(driverVersion, serverVersion);
        connectionDetails.addAll(blackListDetails);
        List<XQEMessage> greyListDetails = checkAndGetGreyListDetails(driverVersion, serverVersion);
        connectionDetails.addAll(greyListDetails);

        // log connection info
        connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_DataSourceConnectionInfo, driverTitle, driverVersion, messageContext));
        // The elapsed-time message that follows reports 0 if updateConnectionTime was never
        // called. If it was called only once, it reports the raw start timestamp.
        connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_DataSourceConnectionInfo, serverTitle, serverVersion, messageContext));
        // The connection time is the elapsed time for opening the connection 
        connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_DataSourceConnectionElapsedTime, String.valueOf(connectionTime), messageContext));

        return connectionDetails;
    }

    /**
     * get blacklisted details if applicable
     * 
     * @param driverVersion the driver version
     * @param serverVersion the server version
     * @return list of blacklist messages
     */
    public List<XQEMessage> checkAndGetBlackListDetails(String driverVersion, String serverVersion)
    {
        // A null version skips its check, as does an unset property. String.matches needs the
        // whole version to match, so a pattern "10\\..*" matches "10.2" but not "v10.2". A
        // malformed pattern throws PatternSyntaxException.
        List<XQEMessage> connectionDetails = new ArrayList<XQEMessage>();
        List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();

        // check blacklist versions of the driver
        if (driverVersion != null)
        {
            String driverPattern = getDataProvider().getProperty(DefaultConnection.BLACK_LIST_DRIVER_VERSION);

            if (driverPattern != null && driverVersion.matches(driverPattern)) 
            {
                // fill in properties
                connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_DriverBlacklistedTestConnectionUI, driverVersion, getDataProvider().getProviderInstanceName(), messageContext));
            }
        }

        // check blacklisted versions of the server
        if (serverVersion != null)
        {
            String serverPattern = getDataProvider().getProperty(DefaultConnection.BLACK_LIST_SERVER_VERSION);
            
            if (serverPattern != null && serverVersion.matches(serverPattern)) 
            {
                // The argument order differs from the driver message: provider instance name
                // first, then the server version.
                connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_ServerBlacklistedTestConnectionUI2, getDataProvider().getProviderInstanceName(), serverVersion, messageContext));
            }
        }
        return connectionDetails;
    }
    /**
     * get greylisted details if applicable
     * 
     * @param driverVersion the driver version
     * @param serverVersion the server version
     * @return list of greylist messages
     */
    public List<XQEMessage> checkAndGetGreyListDetails(String driverVersion, String serverVersion)
    {
        // Uses the same null, unset-property and whole-string matching rules as the blacklist
        // check. One version can match both lists and produce both messages.
        List<XQEMessage> connectionDetails = new ArrayList<XQEMessage>();
        List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
        
        // check greylisted versions of the driver
        if (driverVersion != null)
        {
            String driverPattern = getDataProvider().getProperty(DefaultConnection.GREY_LIST_DRIVER_VERSION);

            if (driverPattern != null && driverVersion.matches(driverPattern)) 
            {
                // fill in properties
                connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_DriverGreylistedTestConnectionUI, driverVersion, getDataProvider().getProviderInstanceName(), messageContext));
            }
        }

        // check greylisted versions of the server
        if (serverVersion != null)
        {
            String serverPattern = getDataProvider().getProperty(DefaultConnection.GREY_LIST_SERVER_VERSION);
            
            if (serverPattern != null && serverVersion.matches(serverPattern)) 
            {
                // As in the blacklist check, the server message takes the provider name before the
                // version.
                connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_ServerGreylistedTestConnectionUI, getDataProvider().getProviderInstanceName(), serverVersion, messageContext));
            }
        }
        return connectionDetails;
    }

}
