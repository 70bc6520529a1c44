/*
 * Command-line tool that asks each query service instance known to the dispatcher to flush or dump
 * a cache, scoped by data source, catalog and cube. main strips optional quotes from the second
 * argument, initializes configuration and the service, and calls performTask. performTask splits
 * the parameter, or uses "*" for all three parts when it is empty, and hands off to
 * performSecuredCacheTask. That method opens a JMX connection to the dispatcher, gets the instance
 * JMX URLs from it, connects to each URL with its own credential, invokes the operation on one
 * MBean and combines the results into a single success flag. Static fields hold the configuration,
 * dispatcher address, secret and URL list for the life of the JVM, and main always ends with
 * terminate.
 */
package com.norbevia.xqebifw.adminconsole.commandlineutility;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.adminconsole.server.JmxUtils;
import com.norbevia.xqebifw.config.CCLConfigurationFactoryImpl;
import com.norbevia.xqebifw.management.XqeAgent;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * 
 * QueryServiceAdminTask.java
 * 
 * An Utility class used to perform administrative operations on Query Service.
 * 
 * INPUT: Task ID and Optional Parameters
 * 
 * 
 * LOGIC: 1. Validate parameters. 2. Map Task ID to a mbean call 3. Invoke qs
 * mbean call. 4. Verify mbean invocation result.
 * 
 * 
 * OUTPUT: Operation performed / Operation failed. 
 */

public final class QueryServiceAdminTask
{
	private static final String ERRMSG_QS_INSTANCE = " for query service instance ";
	private static final String FLUSH_OPERATION = "flush";
	private static final String DUMP_OPERATION = "dump";
	private static final String ERR_MSG_PERFRM_SECURED_CACHE_TASK = "Error performing operation: performSecuredCacheTask";
	private static final String ERR_MSG_GET_DISP_HESSIAN_CONN = "Error performing operation: getDispatcherHessianConnection";
	private static final String ERR_MSG_GET_XQE_MBEAN_CONN = "Error performing operation: getXqeMBeanServerConnection";
	private static final String EMPTY_STRING = "";
	private static final String QUOTES = "\"";
	private static final String ASTRIK = "*";
	/**
	 * Object name of the MBean invoked on every instance; it carries no per-instance part.
	 */
	private static final String XQE_SALMETRIC_MBEAN_PATTERN = "com.norbevia:type=salMetrics,service=xqeMetricsService";
	private static final String JAVA_LANG_STRING = "java.lang.String";
	/**
	 * Instance URL list, filled on the first performSecuredCacheTask call and reused unchanged by
	 * later calls in the same JVM.
	 */
	private static String [] xqeJmxUrl=null;
	private static final String DATASOURCENAME = "DATASOURCENAME";
	private static final String CATALOGNAME = "CATALOGNAME";
	private static final String CUBENAME = "CUBENAME";
	/**
	 * Configuration, dispatcher address and shared secret are read lazily by
	 * getDispatcherHessianConnection and kept for later calls.
	 */
	private static ICCLConfiguration cclConfig = null;
	private static String dispatcherAddr = null;
	private static String dispatcherPassword = null;
	private static final String STR_SLASH = "/";
	private static final int INT_TWO = 2;
	private static final int INT_ZERO = 0;
	private static final int INT_ONE = 1;

	/**
	 * 1 selects flush and 2 selects dump; any other value makes performSecuredCacheTask return
	 * false.
	 */
	private int taskId = -1;
	/**
	 * Empty means all data sources, catalogs and cubes; otherwise the value has the form
	 * <DataSourceName>/<CatalogName>/<CubeName>.
	 */
	private String taskParameter = EMPTY_STRING; /* Optional parameter */
	private static final String COLON = " : ";

	public QueryServiceAdminTask(int tId, String tParam)
	{
		taskId = tId;
		taskParameter = tParam;
	}

	/**
	 * Only starts logging; a failure just prints a message so the task can still run.
	 */
	private static void initializeSystem()
	{
		try
		{
			LogIPFControl.start();
		}
		catch (Exception e)
		{
			// Ignore these errors. Attempt to work without logging.
			System.out.println("error performing initializeSystem.");
		}

	}

	/**
	 * XQEService is terminated only if initialized, because main can fail before
	 * XQEService.initialize is reached.
	 */
	private static void terminate()
	{
		LogIPFControl.stop();
		if (XQEService.isInitialized())
		{
			XQEService.terminate();
		}
	}

	/**
	 * Returns one part of taskParameter, cut at its first two slashes, or null on a malformed
	 * parameter or an unknown part name. For "English/ORACLE 11g/TPCH_SF1_100" the parts are
	 * "English", "ORACLE 11g" and "TPCH_SF1_100". The cube is everything after the second slash,
	 * so "a/b/c/d" yields cube "c/d". The thrown RuntimeException is caught below, printed and
	 * turned into null.
	 */
	private String fetchObjectNames(String desiredOutputObject){
		
		String dsName=null;
		String catalogName = null;
		String cubeName = null;
		try{
			int firstIndexOfSlash = taskParameter.indexOf(STR_SLASH);
			int secondIndexOfSlash = taskParameter.indexOf(STR_SLASH, firstIndexOfSlash+INT_ONE);
			if(firstIndexOfSlash == -1 || secondIndexOfSlash == -1){
				throw new RuntimeException("Invalid value passed for TaskParameter. Actual format should be: <DataSourceName>/<CatalogName>/<CubeName>");
			}
			dsName = taskParameter.substring(INT_ZERO, firstIndexOfSlash);
			if(desiredOutputObject.equalsIgnoreCase(DATASOURCENAME)){
				return dsName;
			}
			catalogName = taskParameter.substring(firstIndexOfSlash+INT_ONE, secondIndexOfSlash);
			if(desiredOutputObject.equalsIgnoreCase(CATALOGNAME)){
				return catalogName;
			}
			cubeName = taskParameter.substring(secondIndexOfSlash+INT_ONE, taskParameter.length());
			if(desiredOutputObject.equalsIgnoreCase(CUBENAME)){
				return cubeName;
			}
		}
		catch(Exception e){
			System.out.println("An error encountered while fetching "+ desiredOutputObject +" from second input parameter.");
			return null;
		}
		return null;
	}

	/**
	 * Connects to the dispatcher over JMX with a token derived from the shared secret and returns
	 * null after printing a message on any failure. When the first attempt gives no connector and
	 * the configured host is "localhost", it retries once with the local form of the JMX URL.
	 */
	private JMXConnector getDispatcherHessianConnection()
	{
		String connectionUrl = null;
		String error = ERR_MSG_GET_DISP_HESSIAN_CONN
				+ " : Unable to determine dispatcher JMX URL from dispatcher URL ";
		try
		{
			if(cclConfig == null){
				cclConfig = CCLConfigurationFactory.getInstance();
				cclConfig.init();
			}
			if (dispatcherAddr == null)
			{
				dispatcherAddr = cclConfig.getValue("internalDispatcher", false);
			}

			if (dispatcherPassword == null)
			{
				dispatcherPassword = cclConfig.getValue("disp_sharedsecret", false);
			}

			// An unparsable address raises MalformedURLException, which the IOException branch
			// handles.
			URL url = new URL(dispatcherAddr);

			connectionUrl = XqeAgent.makeDispatcherJmxUrl(url, false);
			if (connectionUrl == null)
			{
				System.out.println(error + dispatcherAddr);
				return null;
			}

			byte[] token = CryptoProvider.getToken(dispatcherPassword.getBytes());

			JMXConnector cntor = XqeAgent.getDispatcherJMXConnection(connectionUrl, token);
			// The retry applies only to a "localhost" host; any other host keeps a null connector
			// and the caller then fails.
			if (cntor == null && url.getHost().equalsIgnoreCase("localhost"))
			{
				// on premise, check to see if it actually is our local
				// dispatcher, and if so, get the appropriate 'localhost' url
				connectionUrl = XqeAgent.makeDispatcherJmxUrl(url, true);
				if (connectionUrl == null)
				{
					System.out.println(error + dispatcherAddr);
					return null;
				}

				cntor = XqeAgent.getDispatcherJMXConnection(connectionUrl, token);

			}

			return cntor;

		}
		catch (SecurityException x)
		{
			System.out.println(ERR_MSG_GET_DISP_HESSIAN_CONN + COLON + x.getMessage());
		}
		catch (CCLConfigurationException e)
		{
			System.out.println(ERR_MSG_GET_DISP_HESSIAN_CONN + COLON + e.getMessage());
		}
		catch (IOException e)
		{
			System.out.println(ERR_MSG_GET_DISP_HESSIAN_CONN + COLON + e.getMessage());
		}
		catch (Exception e)
		{
			System.out.println(ERR_MSG_GET_DISP_HESSIAN_CONN + COLON + e.getMessage());

		}
		return null;
	}
	

	/**
	 * Opens a JMX connection with the given credential and a request wait of 5*60*1000 = 300000
	 * ms, i.e. five minutes. It returns null on a bad URL or I/O failure. The caller then
	 * dereferences that null, and its generic catch leaves that instance's result slot null.
	 */
	private JMXConnector getJMXConnector(String xqeUrl, String credentials){
		try{
			JMXServiceURL url = new JMXServiceURL( xqeUrl );
		    Map<String, Object> environment = new HashMap<String, Object>();
		    environment.put( JMXConnector.CREDENTIALS, credentials );
		    environment.put("request.waiting.timeout", 5*60*1000);
		    return JMXConnectorFactory.connect(url, environment);
		}
		catch (MalformedURLException e)
		{
			System.out.println(ERR_MSG_GET_XQE_MBEAN_CONN + COLON + e.getMessage());
		}
		catch (IOException e)
		{
			System.out.println(ERR_MSG_GET_XQE_MBEAN_CONN + COLON + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Runs flush or dump on every instance and returns true only if each result passes the checks
	 * below. The operation is chosen from the taskId field.
	 */
	private boolean performSecuredCacheTask(int tId, String dsName, String ctlgName, String cbName)
	{
		Object[] resultArray=null;
		// Obtained before the try so the finally block can close it whatever happens inside.
		JMXConnector connector = getDispatcherHessianConnection();
		
		try
		{
			String operatioName;
			if (taskId == 1)
			{
				operatioName = FLUSH_OPERATION;
			}
			else if (taskId == 2)
			{
				operatioName = DUMP_OPERATION;
			}
			else
			{
				// Caught by the outer catch while resultArray is still null, so the method returns
				// false.
				throw new RuntimeException("Invalid Operation Name.");
			}
			
			MBeanServerConnection conn = null;
			
			if(connector!=null)
				conn =  connector.getMBeanServerConnection();
			
			if (conn == null)
			{
				throw new RuntimeException("getDispatcherHessianConnection returned null");
			}
			
			//XQE JMX URL will be obtained only once and then used subsequently
			if(xqeJmxUrl==null){
				// The URLs are requested through the dispatcher connection, so this needs a live
				// dispatcher on the first call only.
				xqeJmxUrl = JmxUtils.getAllXqeJMXURls(null, conn);
			}

			// One slot per instance, left null when that instance fails. An empty URL list skips
			// the loop, and the check below then returns true.
			resultArray=new Object[xqeJmxUrl.length];
			for(int i=0;i<xqeJmxUrl.length;i++){
				String jmxUrl = null;
				JMXConnector xqeConnection = null;
				try{
					jmxUrl = xqeJmxUrl[i];
					// Each instance has its own credential, fetched from the dispatcher.
					String credential = JmxUtils.getPassword(null, jmxUrl, conn); 
					xqeConnection = getJMXConnector(jmxUrl, credential);
					MBeanServerConnection mbeanServerConnection = xqeConnection.getMBeanServerConnection();
					
					// construct object name suitable for MBeanserver
					StringBuilder objNameBuilder = new StringBuilder();
					objNameBuilder.append(XQE_SALMETRIC_MBEAN_PATTERN);
					ObjectName obName = new ObjectName(objNameBuilder.toString());

					// The signature array must list one type per argument, so three Strings here
					// match the three name parts.
					Object result = mbeanServerConnection.invoke(obName,
							operatioName, new Object[]
							{ dsName, ctlgName, cbName }, new String[]
							{ JAVA_LANG_STRING, JAVA_LANG_STRING, JAVA_LANG_STRING });

					resultArray[i]=result;
				}
				catch (MalformedObjectNameException e)
				{
					System.out.println(ERR_MSG_PERFRM_SECURED_CACHE_TASK + ERRMSG_QS_INSTANCE + jmxUrl + COLON	+ e.getMessage());
				}
				catch (InstanceNotFoundException e)
				{
					System.out.println(ERR_MSG_PERFRM_SECURED_CACHE_TASK + ERRMSG_QS_INSTANCE + jmxUrl + COLON	+ e.getMessage());
				}
				catch (ReflectionException e)
				{
					System.out.println(ERR_MSG_PERFRM_SECURED_CACHE_TASK + ERRMSG_QS_INSTANCE + jmxUrl + COLON	+ e.getMessage());
				}
				catch (MBeanException e)
				{
					System.out.println(ERR_MSG_PERFRM_SECURED_CACHE_TASK + ERRMSG_QS_INSTANCE + jmxUrl + COLON	+ e.getMessage());
				}
				catch (IOException e)
				{
					System.out.println(ERR_MSG_PERFRM_SECURED_CACHE_TASK + ERRMSG_QS_INSTANCE + jmxUrl + COLON	+ e.getMessage());
				}
				catch (Exception e)
				{
					System.out.println(ERR_MSG_PERFRM_SECURED_CACHE_TASK + ERRMSG_QS_INSTANCE + jmxUrl + COLON	+ e.getMessage());
				}finally {
					// The per-instance connection is closed on success and failure alike. An
					// IOException from close leaves the loop and reaches the outer catch.
					if(xqeConnection!=null)
						xqeConnection.close();
				}
			}
			conn=null;
		}
		catch (Exception e)
		{
			System.out.println(ERR_MSG_PERFRM_SECURED_CACHE_TASK + COLON + e.getMessage());
		}finally {
			if (connector != null)
			{
				try
				{	
					connector.close();
				}
				catch (IOException e)
				{
					System.out.println(e.getMessage());
				}
			}
		}
		
		// no results were collected when the task aborted early
		if (resultArray == null)
		{
			return false;
		}
		
		boolean executionStatus = true;
		/*
		 * A null result, or a false result of a flush, marks the task as
		 * failed. In case of failure, no further iterations are required.
		 * Loop can be broken. 
		 */
		for (Object obj : resultArray)
		{
			if (obj == null)
			{
				executionStatus = false;
			}
			else if (taskId == 1)
			{
				// Assumes the flush operation returns a Boolean; another type would throw
				// ClassCastException out of this method.
				Boolean flag = (Boolean) obj;
				if (!flag) /* returning false */
				{
					executionStatus = false;
				}
			}
			if(!executionStatus){
				break;
			}
		}
		return executionStatus;
	}

	/**
	 * Returns false without contacting the dispatcher when any of the three name parts cannot be
	 * parsed.
	 */
	public boolean performTask()
	{
		boolean executionSucceeded = false;
		String datasourceName = null;
		String catalogName = null;
		String cubeName = null;
		
		if (taskParameter.equals(EMPTY_STRING)){
			datasourceName = ASTRIK; // passing * so that entire data will get flushed.
			catalogName = ASTRIK;
			cubeName = ASTRIK;
		}
		else{ /* datasourcename/catalogname/cubename */
			datasourceName = fetchObjectNames(DATASOURCENAME);
			catalogName = fetchObjectNames(CATALOGNAME);
			cubeName = fetchObjectNames(CUBENAME);
		}

		if(datasourceName != null && catalogName != null && cubeName != null){
			executionSucceeded = performSecuredCacheTask(taskId, datasourceName, catalogName, cubeName);
		}
		else{
			return false;
		}
		return executionSucceeded;
	}

	/**
	 * args[0] must be an integer task id; a missing or non-numeric value throws, and the catch
	 * below prints it. Output is "Operation performed." or "Operation Failed.".
	 */
	public static void main(String[] args)
	{
		boolean executionSucceeded = false;
		try
		{
			initializeSystem();
			/* command line values: taskID TaskParameter*/

			int taskId = Integer.valueOf(args[0]);
			String taskParameters = null;
			
			/*
			  The second input parameter may start with a quotation mark (") to 
			  indicate the beginning of the string, contains values in the format, 
			  <DatasourceName>/<CatalogName>/<CubeName>, and may be followed by a
			  quotation mark (") to indicate the end of the string. A quotation
			  mark at the first or the last position is removed before the
			  string is split on "/" to fetch the DatasourceName, CatalogName
			  and CubeName values.
			 
			 Example in case of Flush Task :		 
			 TaskID = 1
			 TaskParameters = "English/ORACLE 11g/TPCH_SF1_100"
			 Note: In case of no task parameter, all cubes of all datasources
			  are flushed. An invalid task parameter makes the operation fail.
			 */
			if (args.length > 1)
			{
				StringBuilder buffTaskParams = new StringBuilder(args[1]);
				
				//removing extra quotes marks from Task Parameters
				if(buffTaskParams.indexOf(QUOTES) == INT_ZERO){
					buffTaskParams.deleteCharAt(INT_ZERO);
				}
				// Computed after the leading quote is removed, so it indexes the current last
				// character.
				int indexOfLastChar = buffTaskParams.length() - INT_ONE;
				if(buffTaskParams.lastIndexOf(QUOTES) == indexOfLastChar){
					buffTaskParams.deleteCharAt(indexOfLastChar);
				}
			
				taskParameters = buffTaskParams.toString();						
				
			}
			else
			{
				taskParameters = EMPTY_STRING;
			}

			// The configuration factory must be set and the service initialized before performTask
			// runs.
			XQECCLConfigurationFactory.initialize(new CCLConfigurationFactoryImpl());
			XQEService.initialize();
			QueryServiceAdminTask queryServiceTask = new QueryServiceAdminTask(taskId, taskParameters);
			executionSucceeded = queryServiceTask.performTask();
			if (executionSucceeded)
			{
				System.out.println("Operation performed.");
			}
			else
			{
				System.out.println("Operation Failed.");
			}
		}
		catch (Exception e)
		{
			System.out.println("Could not perform requested operation : " + e.getMessage());
			e.printStackTrace();
		}
		catch (Error e)
		{
			System.out.println("Error performing requested operation : " + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			terminate();

		}

	}

}
