package com.norbevia.xqe.bibushandler.content;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.http.ConnectionPool;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;

import java.io.IOException;
import java.net.URL;

/**
 * A subclass of the base CM Query command that sends its requests through a
 * pooled connection to the internal dispatcher and traces them.
 */
public class CMQuery extends ContentManagerQueryCommand
{
    /**
     * Static state shared by every CMQuery. It is null until initialize() runs, and execute()
     * calls initialize() lazily when it is still null.
     */
    private static volatile String dispatcherUrl;
    
    private static ConnectionPool dispatcherConnectionPool;
    
    private static IUsageIndicator queryCountIndicator;
    
    /**
     * Upper bound passed to the dispatcher connection pool.
     */
    public static final int MAX_DISPATCHER_CONNECTIONS = 20;
    
    public enum Commands
    {
        CMD_OPEN_CONNECTION("openConnectionCommands"),
        CMD_OPEN_SESSION("openSessionCommands"),
        CMD_CLOSE_SESSION("closeSessionCommands"),
        CMD_CLOSE_CONNECTION("closeConnectionCommands");
        
        private final String cmdName;
        
        Commands(String name)
        {
            this.cmdName = name;
        }
    
        public String getName()
        {
            return this.cmdName;
        }
    
        /**
         * Returns the command that matches a given name.
         * 
         * @param cmdName the name of the command to look for
         * @return the command associated with the name
         * @throws XQERuntimeException if the command name is not found
         */
        public static Commands fromString(String cmdName)
        {
            for (Commands cmd : Commands.values()) 
            { 
                if (cmd.getName().equals(cmdName)) 
                { 
                    return cmd; 
                } 
            }
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unknown command block name " + cmdName); //$NON-NLS-1$
        }
    }
    
    private static final XQELogger REQ_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "CMQuery.Request", LogLevel.INFO);

    private static final XQELogger RES_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "CMQuery.Response", LogLevel.INFO);

    private static final XQELogger PERF_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "CMQuery.Performance", LogLevel.INFO);

    public CMQuery(String objectName)
    {
        super(objectName);
    }

    /**
     * Reads internalDispatcher from the CCL configuration and splits its URL: host, port and https
     * flag build the pool, and the path becomes the request context. Any failure, such as a
     * malformed URL, is rethrown wrapped in XQERuntimeException.
     */
    public synchronized static void initialize()
    {
        try
        {
            ICCLConfiguration config = CCLConfigurationFactory.getInstance();
            config.init();

            String localDispatcher = config.getValue("internalDispatcher", false);

            URL dispatcherURL = new URL(localDispatcher);
            dispatcherConnectionPool = new ConnectionPool(dispatcherURL.getHost(), dispatcherURL.getPort(), "https".equals(dispatcherURL.getProtocol()), MAX_DISPATCHER_CONNECTIONS);
            queryCountIndicator = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.RESOURCES, "cmQueryCount");
            dispatcherUrl = dispatcherURL.getPath();
        }
        catch (Throwable t)
        {
            throw new XQERuntimeException(t);
        }
    }

    /**
     * This method returns the server connection to be used for this command
     * execution.
     * 
     * @return a pooled connection to the dispatcher, with its cookies cleared.
     */
    protected ServerConnection fetchServerConnection()
    {
        // ask for a connection from the pool
        ServerConnection aConnection = dispatcherConnectionPool.getConnection();
        // Pooled connections are reused between commands, so cookies from a previous request are
        // cleared to keep them from being sent with this one.
        aConnection.getHttpClient().getState().clearCookies();
        return aConnection;
    }

    /**
     * This method returns the request context to be used for this command
     * execution.
     * 
     * @return the request context to use for this command.
     */
    protected String fetchRequestContext()
    {
        return dispatcherUrl;

    }

    @Override
    public void execute() throws CommandExecutionException
    {
        if (dispatcherUrl == null)
        {
            initialize();
        }
        // The usage counter counts attempts and is incremented even when the query later fails.
        queryCountIndicator.increment();
        PERF_LOGGER.log(OperationEnum.START, "Start CM Query.");
        try
        {
            super.execute();
        }
        finally
        {
            if (REQ_LOGGER.isOn())
            {
                try
                {
                    REQ_LOGGER.log(this.getRequestEnvelope().getAsString());
                }
                catch (IOException e)
                {
                    throw new XQERuntimeException(e);
                }
            }
            if (RES_LOGGER.isOn())
            {
                try
                {
                    RES_LOGGER.log(this.getResponseEnvelope().getAsString());
                }
                catch (IOException e)
                {
                    throw new XQERuntimeException(e);
                }
            }
            PERF_LOGGER.log(OperationEnum.END, "Finished CM Query.");
        }
    }

    /**
     * Return the value of the property.
     * 
     * @param searchPath
     *            The search path XML containing the properties.
     * @param property
     *            The property name to search for.
     * @return The value of the property or null if the search path is null.
     */
    public static String getSearchPathPropName(String searchPath, String property)
    {
        String ret = null;

        if (searchPath != null)
        {
            // build the string to search for
            StringBuffer buffer = new StringBuffer(property);
            buffer.append("[@name='"); //$NON-NLS-1$

            // find the value of property
            int index = searchPath.indexOf(buffer.toString()) + buffer.length();
            ret = searchPath.substring(index);
            index = ret.indexOf("'"); //$NON-NLS-1$
            ret = ret.substring(0, index);
        }

        return ret;
    }
}
