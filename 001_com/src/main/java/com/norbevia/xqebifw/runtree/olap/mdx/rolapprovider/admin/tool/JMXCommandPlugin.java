/*
 * Plugin that performs cube administration by invoking operations on a single query-service MBean
 * over JMX. The constructor chooses how to connect. In JMX mode it opens a token-authenticated
 * dispatcher connection, asks it for the service's JMX URLs and password, and connects to the
 * first URL. Otherwise it connects to an RMI proxy on the dispatcher host. Both paths set
 * mbeanServerConnection and objectName, which executeCommand, setProperty and getCubeStates then
 * use.
 */
package com.norbevia.xqebifw.runtree.olap.mdx.rolapprovider.admin.tool;

import static com.norbevia.xqebifw.runtree.olap.mdx.rolapprovider.admin.tool.ROLAPAdminTestTool.error;
import static com.norbevia.xqebifw.runtree.olap.mdx.rolapprovider.admin.tool.ROLAPAdminTestTool.println;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCommandResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPConfiguration;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeStateResult;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.adminconsole.server.JmxUtils;
import com.norbevia.xqebifw.config.CCLConfigurationFactoryImpl;
import com.norbevia.xqebifw.management.XqeAgent;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMXCommandPlugin implements ROLAPAdminTestTool.ICommandPlugin
{
	private ObjectName objectName = null;

	private MBeanServerConnection mbeanServerConnection = null;
	private ICCLConfiguration cclConfig = null;

	private static final String COLON = ":";

	/**
	 * Proxy port used when portOverride is -1.
	 */
	private static final int DEFAULT_PROXY_PORT = 9999;

	/*
	 * Constructs a JMX Connector to the xqe service
	 */
	public JMXCommandPlugin(ROLAPAdminTestTool.MODE mode, int portOverride) throws Exception {
		this.cclConfig = XQECCLConfigurationFactory.getInstance();
		// Must run before any getValue call, both in this constructor and in
		// getDispatcherHessianConnection.
		this.cclConfig.init();

		if (mode == ROLAPAdminTestTool.MODE.JMX)
		{
			MBeanServerConnection conn = getDispatcherHessianConnection();
			if (conn == null)
			{
				error("Unable to create Hessian connection");
			}
			
			// Only the first URL is used, for both the password lookup and the connection.
			String[] xqeJmxUrl = JmxUtils.getAllXqeJMXURls(null, conn);

			if ((xqeJmxUrl==null) || (xqeJmxUrl.length == 0) )
				error("Cannot load a JMX URL");

			String credential = JmxUtils.getPassword(null, xqeJmxUrl[0], conn);

			Map<String, String> environment = new HashMap<String, String>();
			// "jmx.remote.credentials" is the standard JMX environment key for connector
			// credentials.
			environment.put("jmx.remote.credentials", credential);
			
			JMXConnector cntor = JMXConnectorFactory.connect(new JMXServiceURL(xqeJmxUrl[0]), environment);
			mbeanServerConnection = cntor.getMBeanServerConnection();
			println("Using server: " + xqeJmxUrl[0].toString());
			// This object name applies to the direct service connection; the proxy path below uses
			// a different name that embeds the dispatcher address.
			objectName = new ObjectName("com.norbevia.xqe:type=serviceMetrics,service=xqeService");
	
		}
		else
		{
			int proxyPort = DEFAULT_PROXY_PORT;
			if (portOverride != -1) {
				proxyPort = portOverride;
			}
			
			// Host and port come from the configured internal dispatcher URL; the host is
			// normalized through XqeAgent before use.
			URL dispURL = new URL(cclConfig.getValue("internalDispatcher", false));
			int dispatcherPort = dispURL.getPort();
			String dispatcherHost = XqeAgent.normalizeLocalhost(dispURL.getHost(), false);
			
			//Use the JMX proxy for this connection
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"+dispatcherHost+":"+proxyPort+"/proxyserver");
			println("Using proxy: " + url.toString());
			JMXConnector cntor = null;
			try
			{
				cntor = JMXConnectorFactory.connect(url);
			}
			catch (Exception e)
			{
				error("Please enable JMX port in cogconfig to use JMX proxy", e);
			}
			mbeanServerConnection = cntor.getMBeanServerConnection();
			// The dispatcher host and port in this name come from the same configured URL that
			// supplied the proxy host.
			objectName = new ObjectName("com.norbevia:service=queryService,dispatcher=\"http://"+dispatcherHost+":"+dispatcherPort+"/p2pd\",type=Metrics");
		}

		if (mbeanServerConnection == null) error("Could not set up JMX connection");
		println("Query service object: " + objectName.toString() + " \n");

	}

	
	/**
	 * Derives the dispatcher JMX URL from the configured dispatcher address and authenticates with
	 * a token built from the shared secret.
	 */
	private MBeanServerConnection getDispatcherHessianConnection() throws Exception
	{
		String connectionUrl = null;
		
		String dispatcherAddr = cclConfig.getValue("internalDispatcher", false);
		String dispatcherPassword = cclConfig.getValue("disp_sharedsecret", false);
		
		connectionUrl = XqeAgent.makeDispatcherJmxUrl(new URL(dispatcherAddr), false);

		if (connectionUrl == null)
		{
			error("Unable to determine dispatcher JMX URL from dispatcher URL " + dispatcherAddr);
		}

		// XQEService installs the crypto provider that makes the token (ROLAPAdminTestTool stops
		// it when done), as the query service admin task initialises it before its work.
		XQECCLConfigurationFactory.initialize(new CCLConfigurationFactoryImpl());
		XQEService.initialize();
		// getBytes() uses the platform default charset to turn the shared secret into the token
		// input.
		byte[] token = CryptoProvider.getToken(dispatcherPassword.getBytes());
		JMXConnector cntor = XqeAgent.getDispatcherJMXConnection(connectionUrl, token);
	    return cntor.getMBeanServerConnection();
	}
	
	/**
	 * Invokes the MBean operation whose name is the command string itself and always returns null.
	 * Callers therefore get no structured result from this plugin.
	 */
	@Override 
	public IROLAPCommandResult executeCommand(String command, List<String> cubes, HashMap<String, String>  arguments, boolean silent) throws Exception
	{
		if (!silent) println("Executing command '" + command +"' on cubes " + cubes.toString() + "\n");
		
		if (command.equals(DynamicCubesAdminTool.CMD_INCREMENTALLY_LOAD_CUBES))
		{
			// "[Ljava.lang.String;" is the JVM name for String[]. The second parameter is the
			// transactionID, which is null when no -arg supplied it, because HashMap.get returns
			// null for a missing key.
			mbeanServerConnection.invoke(objectName, command, new Object[] { (cubes.toArray(new String[0])), arguments.get("transactionID")}, new String[] { "[Ljava.lang.String;", "java.lang.String" });
		}
		else
		{
			mbeanServerConnection.invoke(objectName, command, new Object[] { (cubes.toArray(new String[0])) }, new String[] { "[Ljava.lang.String;" });
		}
		return null;
	}

	// Validates the value against the property's type before setting it on the cubes
	@Override
	public void setProperty(String propertyName, String propertyValue, List<String> cubes) throws Exception
	{
		// These four properties take booleans; the next group takes integers. Any other name is
		// reported as unknown before the invoke is reached.
		if (   propertyName.equals(ROLAPConfiguration.DISABLED_QNAME.getLocalPart())
			|| propertyName.equals(ROLAPConfiguration.ENABLE_DYNAMIC_MEMBER_CACHING_QNAME.getLocalPart())
			|| propertyName.equals(ROLAPConfiguration.DISABLE_RESULT_SET_CACHE_QNAME.getLocalPart())
			|| propertyName.equals(ROLAPConfiguration.DISABLE_EXTERNAL_AGGREGATES_QNAME.getLocalPart()))
		{
			assertPropertyIsValidBoolean(propertyName, propertyValue);
		}
		else if (   propertyName.equals(ROLAPConfiguration.MEMBER_CACHE_LIMIT_QNAME.getLocalPart())
				 || propertyName.equals(ROLAPConfiguration.PREDICATE_MEMBER_REFERENCE_THRESHOLD_QNAME.getLocalPart())
				 || propertyName.equals(ROLAPConfiguration.DATA_CACHE_SIZE_LIMIT_QNAME.getLocalPart())
				 || propertyName.equals(ROLAPConfiguration.AGGREGATE_CACHE_SIZE_LIMIT_QNAME.getLocalPart())
				 || propertyName.equals(ROLAPConfiguration.RESULT_SET_CACHE_SIZE_LIMIT_QNAME.getLocalPart())
				 || propertyName.equals(ROLAPConfiguration.MAX_HIERARCHY_LOAD_THREADS_QNAME.getLocalPart())
				 || propertyName.equals(ROLAPConfiguration.MAX_AGGREGATE_LOAD_THREADS_QNAME.getLocalPart())
				 || propertyName.equals(ROLAPConfiguration.MEASURES_THRESHOLD_QNAME.getLocalPart())
                 || propertyName.equals(ROLAPConfiguration.AUTOMATIC_AGGREGATE_OPTIMIZATION_QNAME.getLocalPart()))
		{
			assertPropertyIsValidInteger(propertyName, propertyValue);
		}
		else
		{
			error(String.format("The property '%s' is unknown.", propertyName));
		}

		println(String.format("Setting property '%s' to '%s' on cubes %s\n", propertyName, propertyValue, cubes.toString()));
		// Validation only checks the value's format, and the value is still sent to
		// setCubeProperty as a string together with the cube names.
		mbeanServerConnection.invoke(objectName, "setCubeProperty", new Object[] {propertyName, propertyValue, cubes.toArray(new String[cubes.size()])}, new String[] {"java.lang.String", "java.lang.String", "[Ljava.lang.String;"});
	}

	private static void assertPropertyIsValidBoolean(String propertyName, String propertyValue)
	{
		// The check ignores case, so "TRUE" passes; a null value matches neither literal and is
		// reported.
		if (!"true".equalsIgnoreCase(propertyValue) && !"false".equalsIgnoreCase(propertyValue))
		{
			error(String.format("The value for the property '%s' is not a boolean: %s", propertyName, propertyValue));
		}
	}
	
	private static void assertPropertyIsValidInteger(String propertyName, String propertyValue)
	{
		try
		{
			// The parsed value is discarded; only the parse check matters. For example, "10K" or
			// "3000000000" fails because it is not a decimal int.
			Integer.parseInt(propertyValue);
		}
		catch (NumberFormatException e)
		{
			error(String.format("The value for the property '%s' is not an integer: %s", propertyName, propertyValue));
		}		
	}

	@Override
	public ROLAPCubeStateResult getCubeStates(List<String> cubes, boolean silent) throws Exception
	{
		// CubeState is read as one CompositeData whose "cubeStates" entry is a table with one row
		// per cube, each row holding "cubeName" and "state".
		CompositeData data = (CompositeData) mbeanServerConnection.getAttribute(objectName, "CubeState");
		TabularData td = (TabularData) data.get("cubeStates");
		
		Collection<CompositeData> values = CollectionCast.uncheckedCast(td.values());
		
		ROLAPCubeStateResult states = new ROLAPCubeStateResult();
		
		for (CompositeData cd : values)
		{
			String cubeName = cd.get("cubeName").toString();
			
			// An empty cube list means every cube is kept; otherwise names must match exactly.
			if(!cubes.isEmpty() && !cubes.contains(cubeName))
			{
				continue;
			}
			
			String cubeState = cd.get("state").toString();
			states.setState(cubeName, cubeState);
		}

		return states;
	}
}
