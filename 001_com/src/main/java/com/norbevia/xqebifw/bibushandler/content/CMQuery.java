package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.http.ConnectionPool;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.Timer;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;

import java.io.IOException;
import java.net.URL;

/**
 * Extends the off the shelf AP querycommand to add connection pooling,
 * request/response logging and usage tracking.
 */
public class CMQuery extends ContentManagerQueryCommand
{
	/** The property name search path snippet. */
	private static final String NAME_ATTRIBUTE = "[@name=";
	
	/** The internal dispatcher path. */
	private static String dispatcherUrl = null;
	
	/** The connection pool for our business layer. */
	private static ConnectionPool dispatcherConnectionPool = null;
	
	/** Query count indicator */
	private static IUsageIndicator queryCountIndicator = null;
	
	/** Query time indicator */
	private static IUsageIndicator queryTimeIndicator = null;
	
	/** Boolean to indicate if the pool has been initialized. */
	private static volatile boolean initialized = false;
	
	/** The max number of connections to the business layer. */
	public static final int MAX_DISPATCHER_CONNECTIONS = 20;	
	
	/** The request logger. */
	private static final XQELogger REQ_LOGGER = XQELog
			.getLogger(ServiceEnumeration.XQE, "XQE", "CMQuery.Request", LogLevel.INFO);

	/** The response logger. */
	private static final XQELogger RES_LOGGER = XQELog
			.getLogger(ServiceEnumeration.XQE, "XQE", "CMQuery.Response", LogLevel.INFO);
	
	/** Performance logger */
	private static final XQELogger PERF_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE,
			"XQE", "CMQuery.Performance", LogLevel.INFO);
	
	/**
	 * Creates a new business layer request.
	 */
	public CMQuery(String objectName)
	{
		super(objectName);
	}

	/**
	 * Initializes the class connection pool.
	 */
	public static synchronized void initialize() 
	{
		try
		{
			// Checked inside the synchronized method so only the first caller builds the pool.
			if (initialized) return ;
			ICCLConfiguration config = CCLConfigurationFactory.getInstance();
			config.init();
	
			// The internal dispatcher URL gives the host, port, scheme and request path for every
			// query.
			String localDispatcher = config.getValue("internalDispatcher", false);
			
			URL dispatcherURL = new URL(localDispatcher);
			// The pool uses HTTPS only when the scheme is exactly "https"; at most
			// MAX_DISPATCHER_CONNECTIONS connections.
			dispatcherConnectionPool = new ConnectionPool(dispatcherURL.getHost(), dispatcherURL.getPort(),
					"https".equals(dispatcherURL.getProtocol()), MAX_DISPATCHER_CONNECTIONS);		
			
			CMQuery.queryCountIndicator = UsageTrackingService.getIndicator(
			        UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.RESOURCES, "cmQueryCount");
			
			CMQuery.queryTimeIndicator = UsageTrackingService.getIndicator(
			        UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.RESOURCES, "cmQueryExecTime");		
			// Only the path is kept; host and port are already held by the pool.
			dispatcherUrl = dispatcherURL.getPath();		

			// Set last, so a failure part way through leaves the class uninitialized and the next
			// call tries again.
			initialized = true;
		}
		catch (Exception t)
		{
			throw XQERuntimeException.wrap(t);

		}
	}
	
	/**
	 * Fetch a new server connection.
	 */
	protected ServerConnection fetchServerConnection()
	{
		// Cookies are cleared because pooled connections are shared between requests.
		ServerConnection aConnection = dispatcherConnectionPool.getConnection();
		// clear the cookies on the http client state
		aConnection.getHttpClient().getState().clearCookies();
		return aConnection;
	}
	
	
	/**
	 * Return the dispatcherUrl as the request context for a business layer request.
	 */
	protected String fetchRequestContext()
	{
		return dispatcherUrl;
	}
	
	@Override
	public void execute() throws CommandExecutionException
	{
		// Stays 0 when tracking is off; the elapsed time is only added when tracking is on.
		long startTime = 0;
	    if (UsageTrackingService.isEnabled()) 
	        startTime = System.currentTimeMillis();
	    
	    // The flag is read without locking; initialize() checks it again under the lock.
	    if (!initialized) CMQuery.initialize();
		
		//This will cause the number of calls counter to increment every time the execute() method is called.
		incrementNumCallsCounter();
		
		PERF_LOGGER.log(OperationEnum.START,"Start CM Query.");
		
		boolean success = false;
		try{

			super.execute();
			success = true;
		}
		finally
		{	
			
			if (REQ_LOGGER.isOn()) {
				try 
				{
					REQ_LOGGER.log(this.getRequestEnvelope().getAsString());
				} catch (IOException e)
				{
					// Logging errors only throw after a successful query, so they never hide the
					// query's own exception.
					if (success){
						throw new XQERuntimeException(e);
					}
				}
			}
			
			if(RES_LOGGER.isOn())
			{
				try 
				{
					RES_LOGGER.log(this.getResponseEnvelope().getAsString());
				} catch (IOException e)
				{
					if (success){
						throw new XQERuntimeException(e);
					}
				}
			}
			
			if (UsageTrackingService.isEnabled()) 
	            CMQuery.incrementElapsedTimeCounter(System.currentTimeMillis() - startTime);
			PERF_LOGGER.log(OperationEnum.END,"Finished CM Query.");
		}
	}
	
	/**
	 * This method appended to execute() method will increment the number of calls counter
	 */
	private static void incrementNumCallsCounter()
	{	
	    if (!initialized) CMQuery.initialize();
	    
	    CMQuery.queryCountIndicator.increment();
	}
	
	/**
	 * Increments the elapsed query time counter.
	 */
	private static void incrementElapsedTimeCounter(long elapsedTimeInMilliseconds)
	{
		if (!initialized) CMQuery.initialize();
	    
	    CMQuery.queryTimeIndicator.add(elapsedTimeInMilliseconds);
	}
    
    public static void updateCMUsageStats(Timer timer) {
        if (timer != null) {
            timer.stop();
            incrementNumCallsCounter();
            incrementElapsedTimeCounter(timer.getElapsedTimeInMilliseconds());
        }            
    }
    
    public static Timer getAndStartTimerForUsageStats() {
        Timer timer = null;
        if (UsageTrackingService.isEnabled()) {
            timer = new Timer();
            timer.start();
        }       
        return timer;
    }
	
	public static String getSearchPathPropName(String searchPath, String property)
	{
		String ret = null;
		
		if (searchPath != null)
		{
			// Is the property part of this search path ?
			int propertyIndex = searchPath.indexOf(property);
			
			if (propertyIndex >= 0)
			{
				// Can we find the property name ?
				int nameIndex = searchPath.indexOf(NAME_ATTRIBUTE, propertyIndex + property.length());
				if (nameIndex >= 0)
				{
					// Skips the opening quote; whichever quote character is found there must also
					// close the name.
					int startingIndex = (nameIndex + NAME_ATTRIBUTE.length()) + 1;
					String quote = searchPath.substring(startingIndex - 1, startingIndex);
					int quoteIndex = searchPath.indexOf(quote, startingIndex);
					if (quoteIndex >= 0)
					{
						ret = searchPath.substring(startingIndex, quoteIndex);
					}
				}
			}
		}
		
		return ret;
	}
	
	public static long getCMQueryCountIndicator()
	{
	    // Throws if called before initialize(), since the indicator is still null.
	    return CMQuery.queryCountIndicator.getValue();
	}

	

}
