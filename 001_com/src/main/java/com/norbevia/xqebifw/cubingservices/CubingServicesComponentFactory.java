/*
 * Starts, watches, configures and stops one separate query service server process, and supplies
 * the process, connection, request, facade and manager objects a report-server style framework
 * uses to reach it. Startup picks an HTTP port, writes it with the install directory into the
 * dataset-service bootstrap properties, launches the process with ProcessBuilder, and polls its
 * status endpoint until it reports running and a pid. The facade pushes configuration to the
 * running process as SOAP configure or reconfigure messages, checks liveness through the exit
 * value and the status endpoint, and stops it with a shutdown message followed by a command-line
 * stop action. A single static reentrant lock serialises startup, configure, reconfigure and
 * configuration updates, and one static HTTP client is shared by every status request.
 */
package com.norbevia.xqebifw.cubingservices;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationUtils;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerComponentFactory;
import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerManager;
import com.norbevia.pogo.bibus.CryptoFacility;
import com.norbevia.pogo.bibus.SOAPMessageOutputter;
import com.norbevia.pogo.http.ConnectionOwner;
import com.norbevia.pogo.http.StandaloneServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.reportservice.ProcessFacade;
import com.norbevia.pogo.reportservice.ProcessList;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.ProcessReaper;
import com.norbevia.pogo.reportservice.RSComponentFactory;
import com.norbevia.pogo.reportservice.ReportServerConnection;
import com.norbevia.pogo.reportservice.ReportServerConnectionPool;
import com.norbevia.pogo.reportservice.ReportServerProcess;
import com.norbevia.pogo.reportservice.ReportServerQueue;
import com.norbevia.pogo.reportservice.ReportServerQueueCallback;
import com.norbevia.pogo.reportservice.ReportServerRequest;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.config.XQESubConfiguration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;
import com.norbevia.xqebifw.bibushandler.ROLAPAsyncBIBusXMLHelper;
import com.norbevia.xqebifw.config.CCLConfigurationFactoryImpl;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.mail.internet.InternetHeaders;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * Factory whose overridden new... methods create the query-service-specific process, connection,
 * facade, manager and request types; the proc field keeps the last process it created.
 */
public class CubingServicesComponentFactory extends BIBusTKServerComponentFactory
{


	static
	{
		// Static blocks and static field initialisers run in textual order, so the configuration
		// factory is installed before the later static fields are set up, including the dispatcher
		// logger and the dispatcher check near the end of the class.
		XQECCLConfigurationFactory.initialize(new CCLConfigurationFactoryImpl());
	}

	private static final int EIGHT_K = 8192; // buffer size
	
	/**
	 * Used as the socket timeout for the shutdown and configuration SOAP calls, so a process that
	 * stops answering fails those calls after one minute.
	 */
	private static final int SERVER_SOCKET_TIMEOUT_MS = 60000;  // 1 min
	/**
	 * Total time waitForRemoteInformation keeps polling the status endpoint before it gives up and
	 * rethrows the last failure.
	 */
	private static final int PORT_NUMBER_EXCHANGE_TIMEOUT_MS = 300000; // 5 min
	private static final int DELAY_ON_FAILURE_EXCHANGE_MS = 5000;  // 5 sec before retrying
	/**
	 * A double, so dividing a nanoTime difference by it gives milliseconds with a fraction: a
	 * 2,500,000 ns difference becomes 2.5 ms.
	 */
	private static final double ONE_MILLSEC_IN_NANOSECS = 1000*1000.;
	
	/**
	 * Facade over the one running query service process; it adds liveness checks, stop handling
	 * and runtime configuration pushes to the base facade behaviour.
	 */
	protected static final class V5DataServerProcessFacade extends ProcessFacade
	{

		public V5DataServerProcessFacade(RSComponentFactory componentfactory, String[] args, Element config, 
				String host, int port, boolean ssl, int pid, ReportServerQueueCallback callback, 
				int maxAffineConnectionCount, int maxNonAffineConnectionCount, Element cclconfig, ProcessManager theManager) throws Exception
		{
			super(componentfactory, args, config, host, port, ssl, pid, callback, maxAffineConnectionCount, maxNonAffineConnectionCount, cclconfig, theManager);
		}

		/**
		 * Keeps the base pool setup and then turns off disposal on failure, so a failed connection
		 * stays in the pool.
		 */
		@Override
		public void setupConnectionPool(ReportServerConnectionPool aPool, boolean affineOnly, boolean getMethod)
		{
			super.setupConnectionPool(aPool, affineOnly, getMethod);
			// the next connection may need a new handshake
			aPool.setDisposeUponFailure(false);
		}

		/**
		 * Returns false when there is no process object or when the process has already exited; it
		 * only asks the status endpoint when the process is still running.
		 */
		public boolean isAlive()
		{
			try 
			{
				ReportServerProcess proc = getServerProcess();
				if (proc != null) 
				{
					// exitValue returns only for a finished process and throws
					// IllegalThreadStateException for a running one, so reaching the next line
					// means the process is gone.
					proc.getNativeProcess().exitValue();
				}
				return false;
			}
			catch (IllegalThreadStateException e) 
			{
				// The process is still running, so the status endpoint decides; a failure while
				// building the ping URL is logged and the process is taken to be alive.
				try
				{
					String statusEndpoint = V5DataServerProcess.createPingUrl(getReportServerPort());
					return getShutdownStatus(statusEndpoint);
				}
				catch(Exception ex)
				{
					DISP_LOGGER.log(LogLevel.ERROR, "Query Service Status Endpoint is a malformed URL. ", ex);
					return true;
				}
			}
		}

		/**
		 * Sends a GET to the status endpoint and returns false only when the reply is HTTP 200
		 * with a JSON status of shutdown. A non-200 code, a null body, a parse error or a
		 * connection failure all leave the result true.
		 */
		private static boolean getShutdownStatus(String statusEndpoint) 
		{
			boolean isUpAndRunning = true;
			
			// Created before the try block so the finally block can release its connection on
			// every path, including a failed URI parse.
			GetMethod getMethod = new GetMethod();
			
			try 
			{	
				URI uri = new URI(statusEndpoint, false);
				HttpClient httpClient = V5DataServerProcess.getStatusHTTPClient(statusEndpoint);
				
				// For https the shared client carries the host and port, so only the path is set;
				// for plain http the full URI goes on the method.
				if (statusEndpoint.startsWith("https")) 
				{
					getMethod.setPath(uri.getPath());
				} 
				else 
				{
					getMethod.setURI(uri);
				}
				
				final int statusCode = httpClient.executeMethod(getMethod);
				if (statusCode == HttpURLConnection.HTTP_OK) 
				{
					final String responseBody = getMethod.getResponseBodyAsString();
					if (responseBody == null) 
					{
						throw new NullPointerException(V5DataServerProcess.NULL_BODY_EXCEPTION_MSG);
					}
					
					final JSONObject rObject = (JSONObject) JSON.parse(responseBody);
					if (SHUTDOWN_STR.equals(rObject.get(STATUS_KEY))) 
					{
						isUpAndRunning = false;
					}
				}
			}
			catch (Exception e) 
			{
				//do nothing
			} 
			finally
			{
				// Returns the connection to the shared client's manager; without this the pooled
				// connection is not given back for later status requests.
				getMethod.releaseConnection();
			}
			return isUpAndRunning;
		}

		/**
		 * Runs the simple command line with the given action appended, waits for that helper
		 * process to finish, and returns true only when it exits with 0. An I/O error or an
		 * interrupt is logged at debug level and gives false.
		 */
		private static boolean sendAction(String action)
		{
			getLogger().debug("Sending action " + action);
			// Copied into a new list so appending the action leaves the connection factory's
			// command line unchanged for later calls.
			List<String> commandLine = new ArrayList<String>(CubingServicesConnectionFactory.getSimpleCommandLine());
			commandLine.add(action);
			ProcessBuilder processBuilder = createProcessBuilder(commandLine);			
			try 
			{
				Process stopProcess = processBuilder.start();
				int exitValue = stopProcess.waitFor();
				getLogger().debug("finished action " + action + " exit value= " + exitValue);
				return (exitValue == 0);
			}
			catch (IOException e)
			{
				getLogger().debug("IOException sending action ", e);
			}
			catch (InterruptedException e)
			{
				getLogger().debug("InterruptedException sending action ", e);
			}
			return false;
		}

		/**
		 * Stops the process in two steps, a SOAP shutdown request and then the stop action on the
		 * command line. Connection pools are disposed in the outer finally even if either step
		 * throws.
		 */
		protected void sendStop()
		{
			try 
			{
				getLogger().info("Query Service - V5DataServerProcessFacade.sendStop. ");
				
				// Shutdown the service.
				StandaloneServerConnection connection = 
					new StandaloneServerConnection(getReportServerHost(),
												   getReportServerPort(),
												   getIsSSL());
				try 
				{
				  final BIBusEnvelope requestEnvelope = new BIBusEnvelope();
				  final Element soapBody = requestEnvelope.getBody();
				  // The body holds only an empty shutdown element; the SOAPAction header and
				  // content type set below mark the request for the service.
				  soapBody.addElement(SHUTDOWN_ELEMENT);
				  
                  SOAPMessageOutputter messageOutputter =
                      new SOAPMessageOutputter(requestEnvelope, null, null);
                  
                  connection.setRequestHeader(SOAPACTION, SOAP_ACTION_XQE);
                  connection.setRequestContentType(CONTENT_TYPE);
                  connection.setRequestBodySource(new SOAPBodyGenerator(messageOutputter));
                  connection.setSocketTimeout(SERVER_SOCKET_TIMEOUT_MS);
                  try {
                      connection.sendRequest(CubingServicesConnectionFactory.getServletPath());
                  }
                  finally {
                      // Runs even when sendRequest throws, so any response stream that was opened
                      // is closed before the connection is released.
                      InputStream isResponse = connection.getInputStream();
                      if (isResponse != null)
                      {
                          isResponse.close();
                      }
                  }
				}
				catch (IOException e) 
				{
					getLogger().error("Query Service - V5DataServerProcessFacade.sendStop failure. ", e);
				}
				finally
				{
				    connection.release();
				}
				
				// Clean up the instance.
				sendAction(STOP);
			}
			finally
			{
				// Disposes the pools in every case, so a stopped process keeps no connections to
				// it.
				disposePools();
			}
		}
		
		/**
		 * Sends the current configuration as a configure request while holding the shared lock, so
		 * it cannot interleave with start, reconfigure or updateConfiguration.
		 */
		protected void configureProcess() throws IOException{
			configurationLock.lock();						
			try
			{
				sendRuntimeConfiguration("configure");
			}
			finally
			{
				configurationLock.unlock();
			}
		}
		
		/**
		 * Sends the current configuration held by the connection factory, not the config argument;
		 * that factory value is what updateConfiguration sets, under the same lock.
		 */
		protected void reconfigureProcess(Configuration config) throws IOException
		{
			configurationLock.lock();					
			try
			{
				sendRuntimeConfiguration("reconfigure");
			}
			finally
			{
				configurationLock.unlock();
			}
		}
		
		/**
		 * Static, so it takes the shared lock without a facade instance; storing the configuration
		 * and rebuilding the command line under the lock keeps a concurrent start from seeing one
		 * changed and not the other.
		 */
		protected static void updateConfiguration(Configuration config)
		{
			configurationLock.lock();
			
			try
			{
			    CubingServicesConnectionFactory.setCurrentConfiguration(config);			
			    CubingServicesConnectionFactory.reconstructCommandLine(config);
			}
			finally
			{
			    configurationLock.unlock();
			}
		}
		
		/*
		 * Send a configuration object into the process that it may use it to be configured/reconfigured
		 * 
		 * <soap:envelope>
		 * 		<soap:body>
		 * 			<configure requestType="configure|reconfigure">
		 *				<cm:response toolName='query' responseType="configurationManagement">
		 *					<cm:exception />
		 *					<cm:queryConfiguration>
		 *						<cm:property name="myProp">myval<cm:property>
		 *                  </cm:queryConfiguration>
		 *              </cm:response>
		 *          </configure>
		 *      </soap:body>
		 * </soap:envelope>
		 */
		private void sendRuntimeConfiguration(String requestType) throws IOException
		{
			StandaloneServerConnection connection = new StandaloneServerConnection(getReportServerHost(), getReportServerPort(), getIsSSL());
			getLogger().debug("sendRuntimeConfiguration starting");
		    try
			{
		        Configuration currentConfig = CubingServicesConnectionFactory.getCurrentConfiguration();
				// The query service response element from the stored configuration becomes the
				// payload of the configure element built below.
				Element cmResponseElement = currentConfig.getCmResponse("queryService");
	         
		        final BIBusEnvelope requestEnvelope = new BIBusEnvelope();
		        final Element soapBody = requestEnvelope.getBody();
				Element configureElement = soapBody.addElement("configure");
				configureElement.addAttribute("requestType", requestType);
				// The response element is moved under the configure element, giving the envelope
				// layout in the comment above this method.
				configureElement.add(cmResponseElement);				
                SOAPMessageOutputter messageOutputter =
                    new SOAPMessageOutputter(requestEnvelope, null, null);
                
                connection.setRequestHeader(SOAPACTION, SOAP_ACTION_XQE);
                connection.setRequestContentType(CONTENT_TYPE);
                connection.setRequestBodySource(new SOAPBodyGenerator(messageOutputter));
                connection.setSocketTimeout(SERVER_SOCKET_TIMEOUT_MS);
                connection.sendRequest(CubingServicesConnectionFactory.getServletPath());
                getLogger().debug("sendRuntimeConfiguration done");
			}
			finally
			{
				// Runs whether or not the send succeeded; the response is closed and the
				// connection released, and any IOException still reaches the caller.
				InputStream isResponse = connection.getInputStream();
                if (isResponse != null)
                {
                    isResponse.close();
                }
				
				connection.release();
			}
		}

		public boolean isIdle()
		{
			//@TODO:implement idle check.
			return false;
		}

		public boolean isExpired()
		{
			//@TODO:implement expired check
			return false;
		}
	}

	/**
	 * Adapts a SOAPMessageOutputter to the body generator the connection calls when it writes the
	 * request body.
	 */
	private static final class SOAPBodyGenerator implements MsgBodyGenerator
	{

		private final SOAPMessageOutputter messageOutputter;

		SOAPBodyGenerator(SOAPMessageOutputter newMessageOutputter)
		{
			messageOutputter = newMessageOutputter;
		}

		/**
		 * Points the outputter at the connection's stream before writing, so one generator can
		 * write into whatever stream the connection supplies.
		 */
		public void writeBody(OutputStream os) throws IOException
		{
			messageOutputter.setOutputStream(os);
			messageOutputter.write();
		}

		/**
		 * Reports whether the body can be written again, which the connection can use to decide
		 * whether a request may be resent.
		 */
		public boolean rewind()
		{
			return messageOutputter.canResend();
		}
	}
	
	/**
	 * Launches the query service process and waits for it to come up, handling port selection, the
	 * bootstrap properties file, the child's environment and startup audit logging.
	 */
	private static final class V5DataServerProcess extends ReportServerProcess
	{
	
	    /**
	     * A pid of 0 means no pid has been received yet; waitForRemoteInformation checks for that
	     * value after polling.
	     */
	    class RemoteInfo {
	        int pid = 0;
	    }
		/**
		 * Copies the child's merged output to this process's standard output and captures its
		 * start in the console builder for the audit log.
		 */
		private class StreamForwarder implements Runnable
		{
			private final Process process;
			StreamForwarder(Process p)
			{
				process = p;
				// Sets the outer process's console field, so building a forwarder resets the
				// captured text for the next startup.
				console = new StringBuilder(CONSOLE_MAX_SIZE);
			}

			@Override
			public void run()
			{
				byte [] buffer = new byte[EIGHT_K];
				int bytesRead = -1;

				try
				{
					InputStream inStream = process.getInputStream();
					for (bytesRead = inStream.read(buffer); bytesRead != -1; bytesRead = inStream.read(buffer))
					{
						System.out.write(buffer, 0, bytesRead);	//$NON-NLS-1$

						// Read into a local on each chunk, because start sets console to null
						// after a successful startup, which stops capture while forwarding
						// continues.
						StringBuilder captured = console;
						// The size check happens before appending, so capture can pass the limit
						// by up to one buffer: with 900 characters held, a 500-byte chunk makes
						// 1,400.
						if (captured != null && captured.length() < CONSOLE_MAX_SIZE)
						{
						    String output = new String(buffer, 0, bytesRead);
							captured.append(output);
						}
					}
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

	    /**
	     * Set from the pid the status endpoint reports once startup succeeds; it stays 0 until
	     * then.
	     */
	    private int processID = 0; 
	    public int getProcessID() {
	        return processID;
	    }
	    
		private static final int CONSOLE_MAX_SIZE = 1000; //$NON-NLS-1$
	    public static final String HTTPS_PROTOCOL = "https";
	    private static final String WINDOWS = "Windows";
		private static final String OS_NAME = "os.name";
		private static final String VALUE_KEY = "[@value]";
		private static final String NAME_KEY = "[@name]";
		private static final String ENABLE_64BIT_JAVA = "-d64";
		
		private static final String HTTP_PORT = "http.port";
		private static final String INSTALL_DIR = "install.dir";
	    private static final String BOOTSTRAP_FILENAME = "bootstrap.properties";
	    /**
	     * Read once at class initialisation; the bootstrap path below is built from it.
	     */
	    private static final String SERVER_CONFIG_DIR = System.getProperty("server.config.dir");
	    private static final String DATASET_SERVICE_NAME = "dataset-service";
	    private static final String PARENT_DIR = "..";
	    /**
	     * Resolves to the server config directory, then its parent, then
	     * dataset-service/bootstrap.properties. StringJoiner adds an unset property as the text
	     * null.
	     */
	    private static final String DSS_BOOTSTRAP_PROPERTIES_FILE = 
	        new StringJoiner(File.separator).add(SERVER_CONFIG_DIR)
	                                        .add(PARENT_DIR)
	                                        .add(DATASET_SERVICE_NAME)
	                                        .add(BOOTSTRAP_FILENAME).toString();
		/**
		 * Number of ports after the dispatcher port that findPort tries: for dispatcher port 9300
		 * it tries 9301 through 9400.
		 */
		private static final int PORT_RANGE = 100;	
		/**
		 * Shared by every status request and replaced only inside the synchronized
		 * getStatusHTTPClient.
		 */
		private static HttpClient statusHttpClient = null;
		private static final String NULL_BODY_EXCEPTION_MSG = "Response Body is null.";
		
		/**
		 * Holds the start of the child's output while start runs; start reads it for the success
		 * and failure audit entries and clears it afterwards.
		 */
		private StringBuilder console;

		V5DataServerProcess(String[] args, String workingDir)
		{
			super(args, workingDir);
		}

		/**
		 * Always false; start takes the port from setupServerPort and the status endpoint, not
		 * from this method.
		 */
		protected boolean readPort()
		{
			return false;
		}

		private static final String LOGGER_NAME    =  "Audit.RTUsage.XQE.V5DataServer";
		private static final String COMP_NAME      =  "XQE";
		private static final String OPERATION_NAME =  "StartService";
		
		/**
		 * True only when the OS name lacks Windows, the JVM data model is 64, and the vendor
		 * string is present without the excluded vendor marker; start then adds the 64-bit flag.
		 */
		private boolean is64bitSunJavaOnUnix()
		{
			String os = System.getProperty(OS_NAME);
			if (os != null && ! os.contains(WINDOWS))
			{
				String bit = System.getProperty("sun.arch.data.model");
				if ("64".equals(bit))
				{
					String vendor = System.getProperty("java.vendor");
					if (vendor != null && ! vendor.contains("IBM"))
						return true;
				}
			}
			return false;
		}

		/**
		 * Startup order: pick the port, write it to the bootstrap file, find a callback port,
		 * adjust the command line, build the environment, launch, forward output, then poll until
		 * running. The shared lock is held throughout, and any exception is logged at debug level
		 * and rethrown.
		 */
		public void start() throws Exception
		{
			configurationLock.lock();
			try
			{
				String installDir = System.getProperty(INSTALL_DIR);
				
				// Must run before the bootstrap file is written, because the chosen port goes into
				// that file and is later used to poll the process.
				int wlpPort = setupServerPort();
				// Gets the command line from the connection factory; the insert and the port
				// replacement below act on that list.
				saveBootstrapProperties(installDir, wlpPort);				
				List<String> commandLine = CubingServicesConnectionFactory.getCommandLine();
				
				XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

	            // Remove filestampfiles from before
	            CubingServicesConnectionFactory.removeDQServerFilestamps(config);

				// The socket is opened only to learn a usable port number and is closed in the
				// finally block before the child starts, so the child can bind that port.
				ServerSocket serverSocket = null;
				int parentProcessPort;
				try 
				{
				   URL dispURL = getDispatcherURL();
					
				   int callbackPort = 0;
					if (config != null)
					{
					    // A configured port of 0, or no configuration at all, lets the OS pick a
					    // free port, which getLocalPort then reports.
					    callbackPort = config.getIntProperty("network.dispatcherCallback[@port]", 0);
					}

		            if( dispURL.getProtocol().equalsIgnoreCase(HTTPS_PROTOCOL) )
		            {
		                CryptoProvider.initialize( new CAMCryptoProvider() );
		                // An https dispatcher needs a secure server socket, so the crypto provider
		                // is set up first.
		                serverSocket = CryptoProvider.createServerSocket(callbackPort, true);
		            }
		            else
		            {
		                serverSocket = new ServerSocket( callbackPort );
		            }
		            
		            //Use the first one in case it's random
					parentProcessPort = serverSocket.getLocalPort(); 
				}
				finally
				{
					// Closes the probing socket whether or not getLocalPort was reached.
					if (serverSocket != null)
					{
						serverSocket.close();
					}
				}
				
				// Index 1 puts the flag right after the first command-line entry.
				if (is64bitSunJavaOnUnix())
					commandLine.add(1, ENABLE_64BIT_JAVA);
				
				// Only the first -DParentProcessPort= argument is replaced with the probed port; a
				// command line without it is left as it is.
				ListIterator<String> it = commandLine.listIterator();
				while (it.hasNext())
				{
					String part = it.next();
					if (part.startsWith("-DParentProcessPort="))
					{
						it.set("-DParentProcessPort=" + parentProcessPort);
						break;
					}
				}

				// The builder runs in the resolved wlp directory and merges the child's error
				// stream into its output, so one forwarder reads both.
				ProcessBuilder pb = createProcessBuilder(commandLine);
				
				Map<String, String> env = pb.environment();
				// The inherited JAVA_ENDORSED_DIRS variable is not passed on to the child.
				env.remove("JAVA_ENDORSED_DIRS");
				
				// Configured values are applied after the removal above, so a configured
				// JAVA_ENDORSED_DIRS would be set again.
				setupTuningEnvironmentParams(env);

				log("Starting QueryService with the following Environment variables: ", env.toString());
				log("Starting QueryService with the following command-line arguments: ", commandLine.toString());

				// The native process is registered right away, so isAlive and stopProcess can
				// reach it even if the wait below fails.
				Process process = pb.start();
				setNativeProcess(process);
				
				// Forward the process streams to the current process streams
				StreamForwarder sf = new StreamForwarder(process);
				Thread t = new Thread(sf);
				// A daemon thread, so the forwarder does not keep this JVM alive at exit.
				t.setDaemon(true);
				t.start();
				
				try
				{
					getLogger().debug("Waiting for QueryService to initialize...");
					// Blocks for up to five minutes; the pid it returns, together with wlpPort as
					// the server port, is recorded only after it succeeds.
					RemoteInfo remoteInfo = waitForRemoteInformation(wlpPort);
					getLogger().debug("QueryService initialized successfully.");
					
					setReportServerPort(wlpPort);
					processID = remoteInfo.pid;
					
					// Write console output after a successful startup
					log("Startup of server status: ", console.toString());
				}
				catch (Exception ex)
				{   
	                // write execution errors to audit [case we cannot startup process]
					LogTypedLogger logger = LogTypedLogger.getInstance(LOGGER_NAME, LogAuditIndication.class);
					// Indication for Audit logging
					LogAuditIndication indication = new LogAuditAccessIndication(COMP_NAME,0);
					
					// 50000 marks this audit entry as an error, against 10000 for the
					// informational entries written by log.
					indication.setLevel(50000);			// error message
					indication.setThreadID(String.valueOf(Thread.currentThread().getId()));			
					indication.setOperation(OPERATION_NAME);	
					indication.setLogData("QueryService failed to start with the following command-line arguments: " 
										   + commandLine.toString() + " with console output: " + this.console);
					logger.log(indication);
					
					//process failed to start, make sure that we stop the process to avoid "ghost" process
					stopProcess(process);
					// The child has already been stopped; rethrowing lets the outer catch log it
					// and the caller see the startup failure.
					throw ex;
				}
	
				// Clean up.
				console = null;
				
			}
			catch (Exception e)
			{
				getLogger().debug("Exception thrown during start ", e);
				throw e;
			}
			finally
			{
				configurationLock.unlock();
			}
			
		}
		
		/**
		 * Runs the command-line stop action and then destroys the native process. Errors are
		 * logged at debug level and swallowed, so the original startup failure is what gets
		 * rethrown.
		 */
		private void stopProcess(Process process)
		{
			try
			{
				V5DataServerProcessFacade.sendAction(STOP);
				process.destroy();
			}
			catch(Exception e)
			{
				getLogger().debug("Exception thrown while trying to stop server ", e);
			}
		}

	    /**
	     * Polls the status endpoint on the given port until it reports running and gives a pid,
	     * sleeping five seconds after a non-200 reply or an exception. It gives up after five
	     * minutes and throws the last caught exception.
	     */
	    private RemoteInfo waitForRemoteInformation(int port) throws Exception
	    {
	        RemoteInfo remoteInfo = new RemoteInfo();

	        // Default failure thrown when the loop ends without a pid and no exception was caught,
	        // for example when every reply was a non-200 code.
	        Exception lastException = new RuntimeException("Something went wrong with the dataset-service status request...");
	        String dssPingUrl = createPingUrl(port);
			
			// The ping URL and the GET method are built once and reused on every attempt, with the
			// connection released after each one.
			URI uri = new URI(dssPingUrl, false);
		
			HttpClient httpClient = getStatusHTTPClient(dssPingUrl);
			
			GetMethod getMethod = new GetMethod();
			// Same split as the liveness check: the https client is bound to host and port, so
			// only the path is set.
			if (dssPingUrl.startsWith("https")) 
			{
				getMethod.setPath(uri.getPath());
			} 
			else 
			{
				getMethod.setURI(uri);
			}
			
	        // The time limit is measured from here, so the first request counts toward the five
	        // minutes.
	        long begin = System.nanoTime();
	        
	        do {
				try {
					
					// Not running at this moment, will have to wait and re-try
					final int statusCode = httpClient.executeMethod(getMethod);
					// A continue inside a do-while jumps to the loop condition, so the timeout is
					// still checked after the sleep.
					if (statusCode != HttpURLConnection.HTTP_OK) 
					{
						Thread.sleep(DELAY_ON_FAILURE_EXCHANGE_MS);                  
						continue;
					}
					
					final String responseBody = getMethod.getResponseBodyAsString();
					if (responseBody == null) 
					{
						throw new NullPointerException(NULL_BODY_EXCEPTION_MSG);
					}
					
					final JSONObject rObject = (JSONObject) JSON.parse(responseBody); 
					// Any other status goes straight back to the timeout check and polls again,
					// without the five-second sleep.
					if (!"running".equals(rObject.get("status"))) 
					{
						continue;
					}
					
					// A pid of 0 from the endpoint counts as no pid, and the check after the loop
					// throws.
					remoteInfo.pid = Integer.parseInt(rObject.get("pid").toString());
	                break;
	               
	            }
				catch(Exception e)
				{
					// Not running at this moment, will have to wait and re-try
					lastException = e;
					Thread.sleep(DELAY_ON_FAILURE_EXCHANGE_MS);
				} 
				finally
				{
				    // Releases the connection after every attempt, including those that continue
				    // or break, so the next executeMethod can reuse the method.
				    getMethod.releaseConnection();
				}
	        } while ( ((System.nanoTime()-begin)/(ONE_MILLSEC_IN_NANOSECS)) < PORT_NUMBER_EXCHANGE_TIMEOUT_MS);
	                
	        // No pid was received before the timeout
	        if (remoteInfo.pid == 0)
	            throw lastException;
	        
	        return remoteInfo;
	    }
	    
		/**
		 * Returns the shared status client, creating it on first use: a secure pooled client for
		 * https, a multithreaded plain client otherwise. For https it is rebuilt when the
		 * requested port differs from the port in the client's host configuration, for example a
		 * first call on 9301 followed by one on 9302.
		 */
		public static synchronized HttpClient getStatusHTTPClient(String dssStatusUrl) throws URIException, CAMCryptoException
		{
			URI uri = new URI(dssStatusUrl, false);
			if (null == statusHttpClient) 
			{
				if ( dssStatusUrl.startsWith("https") )
				{
					statusHttpClient = CryptoFacility.getCAMFactory().createSecurePooledHttpClient(uri.getHost(), uri.getPort());							
				}
				else
				{
					statusHttpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
				}
			}
			else if ((dssStatusUrl.startsWith("https")) && (null != statusHttpClient.getHostConfiguration()) && (uri.getPort() != statusHttpClient.getHostConfiguration().getPort()))
			{
				// The old client is replaced, not closed; the new one is bound to the new host and
				// port.
				statusHttpClient = CryptoFacility.getCAMFactory().createSecurePooledHttpClient(uri.getHost(), uri.getPort());															
			}
			return statusHttpClient;
		}
		
		/**
		 * Builds the status URL from the internal dispatcher's protocol and host, the given port,
		 * and the servlet path without its last segment.
		 */
		public static String createPingUrl(int port) throws MalformedURLException, CCLConfigurationException, UnknownHostException {

			URL internalDispURL = getDispatcherURL();
			String servletPath = CubingServicesConnectionFactory.getServletPath();
			// Cuts the servlet path at its last slash: /x/y/z becomes /x/y, so with port 9301 the
			// result ends in :9301/x/y/service-status.
			String path = servletPath.substring(0, servletPath.lastIndexOf("/"));
			
			return internalDispURL.getProtocol() + "://" + 
				    internalDispURL.getHost() + ":" + port + 
					path + "/service-status";
		}

		// This method retrieves the environment properties from the config.xml and sets it to the environment map that is passed to the ProcessBuilder object.
		// This map will carry the environment properties of the java process and that's specific to the query service.
		private void setupTuningEnvironmentParams(Map<String, String> env)
		{
			// Any OS name starting with Windows, such as Windows 10, is shortened to Windows so it
			// matches the configured os element name.
			String os = System.getProperty(OS_NAME);
			if (os.startsWith(WINDOWS))
				os = WINDOWS;
			
			// Read env variables from config.xml
			// e.g. <environment>
			//			<os name="Windows">
			//			   <envvar name="stack size" value="..."/>
			//			</os>
			//		</environment>
			
			XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			// Read once; it decides for every variable below whether configured values replace
			// inherited ones or only fill gaps.
			boolean override = configuration.getBooleanProperty("environment[@override]", false);
			
			XQESubConfiguration tuningConfig = configuration.getChildren( "environment.os" );
			
			while( tuningConfig.hasNext() )
			{					
				tuningConfig.next();				
				String name = tuningConfig.getString(NAME_KEY, "");
				
				// Only os entries whose name attribute exactly matches the shortened OS name add
				// variables; others are skipped.
				if( os.equals( name ) )
				{
					// add the envvar's. Configured values may be overriden
					XQESubConfiguration envvars = tuningConfig.getChildren("envvar");					
					while( envvars.hasNext() )
					{
						envvars.next();						
						String var = envvars.getString( NAME_KEY, null );
						String val = envvars.getString( VALUE_KEY, null );
						// With override on, configured values replace inherited ones; with it off,
						// a variable already in the environment keeps its value.
						if (override)
						{
							env.put(var, val);
						}
						else
						{
							if (!env.containsKey(var))
								env.put(var, val);
						}
					}
				}
			}
		}
		
		/**
		 * Reads the internalDispatcher value from the CCL configuration and parses it as a URL, so
		 * a malformed value throws MalformedURLException.
		 */
		public static URL getDispatcherURL() throws CCLConfigurationException,
				MalformedURLException {
			ICCLConfiguration cclConfig = XQECCLConfigurationFactory
					.getInstance();
			String dispAddr = cclConfig.getValue("internalDispatcher", false);

			return new URL(dispAddr);
		}
		
		/**
		 * Keeps a port the process already has. Otherwise it uses http.port from the bootstrap
		 * file, or searches with findPort when that value is 0, missing or not a number. Other
		 * failures are logged, and the method returns whatever port was reached, possibly 0.
		 */
		private int setupServerPort()
		{
		    int serverPort = getReportServerPort();
		    
		    // Only configure port if port is not already configured 
		    if (serverPort == 0) {
    		    try
    		    {
    		        // A missing or unreadable file gives an empty Properties, so the lookup below
    		        // returns null.
    		        Properties properties = getBootstrapProperties();
    		        boolean malformedPortDetected = false;
    		       	       
    	            try {
    	                // parseInt(null) throws NumberFormatException, so a missing http.port goes
    	                // the malformed path and triggers the search as well.
    	                serverPort = Integer.parseInt(properties.getProperty(HTTP_PORT));
    	            }
    	            catch(NumberFormatException ne)
    	            {
    	                getLogger().warn("Malformed port number detected. Attempting to assign port automatically.", ne);
    	                malformedPortDetected = true;
    	            }
    	                    
    	            // Re-evaluate port if serverport is configured value is 0 or not a number.
      		        if(serverPort == 0 || malformedPortDetected) {	   						    
    		            // Identify the port using dispatcher port
    		        	serverPort = findPort();	    		      
    		        }   		        
    		    }
    		    catch (Exception e)
    		    {
    		        getLogger().error("Unable to setup wlp port", e);
    		    }
		    }
		    
		    return serverPort;
		}

		
		/**
		 * Loads the dataset-service bootstrap file. A missing or unreadable file is logged and an
		 * empty Properties returned, so callers always get an object.
		 */
		private static Properties getBootstrapProperties() throws ConfigurationException {
		    Properties props = new Properties();
		    InputStream in = null;
		    try
            {
		        in = new FileInputStream(DSS_BOOTSTRAP_PROPERTIES_FILE);
                props.load(in);
            }
            catch(FileNotFoundException e)
            {
                getLogger().error("Cannot find bootstrap.properties file for dataset-service.", e);
            }
            catch(IOException e)
            {
                getLogger().error("Cannot load bootstrap.properties file for dataset-service.", e);
            } finally {
                IOUtils.closeQuietly(in);
            }

            return props;
		}
		
		/**
		 * Rewrites the bootstrap file with the existing properties plus install.dir and http.port.
		 * Any failure is logged and not rethrown, so start continues either way.
		 */
		private static void saveBootstrapProperties(String installDir, int wlpPort) {
		    OutputStream out = null;
		    File dssBootstrapFile = new File(DSS_BOOTSTRAP_PROPERTIES_FILE);
        
	        try {
	            // Read before the delete below, because deleting first would lose the properties
	            // that are kept.
	            Properties props = getBootstrapProperties();
	            
	            // Recreate the file before writing the updated properties.
	            dssBootstrapFile.delete();
	            // The file is emptied by the delete and recreate; store then writes every property
	            // again, with no header comment since the comment argument is null.
	            dssBootstrapFile.createNewFile();
	            
	            out = new FileOutputStream(dssBootstrapFile);
	            props.setProperty(INSTALL_DIR, installDir);
	            props.setProperty(HTTP_PORT, String.valueOf(wlpPort));
	            props.store(out, null);
	        }
            catch (Exception e)
	        {
	            getLogger().error("Unable to update the bootstrap.properties file", e);
	        } finally {
	            IOUtils.closeQuietly(out);
	        }
		}
		
		/**
		 * Tries to bind each port from from to to, inclusive, and collects those that bind; each
		 * socket is closed at once. The TreeSet keeps them in ascending order.
		 */
		private static Set<Integer> getAvailablePorts(int from, int to) {
		    Set<Integer> result = new TreeSet<Integer>();

		    for(int i = from; i <= to; i++) {
		        ServerSocket s = null;
		        try {
                    s = new ServerSocket(i);
                    result.add(i);
                }
                catch (IOException ex)
                {
                    // port is already used
                }
                finally
                {
                    if(s != null) {
                        try {
                            s.close();
                        }
                        catch (IOException ex)
                        {
                            // can't do anything
                        }
                    }        
                }
		    }

		    return result;
		}

		/**
		 * Checks a single port by binding and closing a socket; the port can still be taken by
		 * another process before the child binds it.
		 */
		private static boolean available(int port) {
		    ServerSocket s = null;
		    try {               
                s = new ServerSocket(port);     
                s.setReuseAddress(true);
                return true;
            }
            catch (IOException ex)
            {
                // port is already used
                return false;
            }
            finally
            {
                if(s != null) {
                    try {
                        s.close();
                    }
                    catch (IOException ex)
                    {
                        // can't do anything
                    }
                }        
            }
		}

		/**
		 * Returns the lowest port in the dispatcher-relative range that binds in both the scan and
		 * the recheck. It throws the find-port configuration error when none does.
		 */
		private static int findPort() throws MalformedURLException, CCLConfigurationException
		{       
            int port = 0;          

            int dispatcherPort = getDispatcherURL().getPort();
            // For dispatcher port 9300 this scans 9301 through 9400.
            Set<Integer> availablePorts = getAvailablePorts(dispatcherPort+1, dispatcherPort+PORT_RANGE);
            Iterator<Integer> it = availablePorts.iterator();
            
            while(it.hasNext())
            {
                int current = it.next();

                // Checks again because time has passed since the scan; the first port that still
                // binds is chosen.
                if (available(current))
                { 
                    port = current;
                    break;
                }  
            }  
            
            // A port of 0 means no candidate passed, which includes an empty scan result.
            if(port == 0) {
                throw new XQERuntimeException(XQEMessageKeys.CFG_FailToFindPort);
            }

            return port;
		}
		
		/**
		 * Writes the message and data as an informational audit entry and, when trace is on, as a
		 * trace line on the InitTerm logger.
		 */
		private void log(String msg, String data){
	        // write configure the process' log listener to log the process output to audit log file
            LogTypedLogger logger = LogTypedLogger.getInstance(LOGGER_NAME, LogAuditIndication.class);
            
            // Indication for Audit logging
            LogAuditIndication indication = new LogAuditAccessIndication(COMP_NAME,0);
            
            indication.setLevel(10000);			// informational message
            indication.setThreadID(String.valueOf(Thread.currentThread().getId()));			
            indication.setOperation(OPERATION_NAME);	
            indication.setLogData(msg +  data);
            logger.log(indication);											
    		
            // The logger is created at ERROR, so the trace line is written only when the isOn
            // check shows trace enabled for it.
            XQELogger xqeLogger = XQELog.getLogger(ServiceEnumeration.XQE, COMP_NAME, "InitTerm", LogLevel.ERROR);
            if (xqeLogger.isOn(LogLevel.TRACE))
              xqeLogger.log(LogLevel.TRACE, msg + data);
		}
			
	}

	/**
	 * Report-server connection that adds the service's SOAPAction header to each request and logs
	 * failed sends before rethrowing them.
	 */
	private static final class V5DataServerConnection extends ReportServerConnection
	{
		V5DataServerConnection(RSComponentFactory factory, ConnectionOwner newOwner, 
				int newPoolLocation, boolean affineRequestsOnly)
		{
			super(factory, newOwner, newPoolLocation, affineRequestsOnly);
		}

		/**
		 * Returns the base result; an IOException is logged at error level when that level is on
		 * and then rethrown unchanged.
		 */
		@Override
		public int sendRequest(String path) throws IOException
		{
			int result = HttpURLConnection.HTTP_SERVER_ERROR;

			// Set on every request, so pooled connections always carry the service's SOAPAction
			// value.
			setRequestHeader("SOAPAction",SOAP_ACTION_XQE);

			try
			{
				result = super.sendRequest(path);
			}
			catch (IOException ioe)
			{
			    if (DISP_LOGGER.isOn(LogLevel.ERROR))
			    {
	                DISP_LOGGER.log(LogLevel.ERROR, "Query Service - V5DataServerConnection.sendRequest failure. ", ioe);
			    }
				throw ioe;
			}

			return result;
		}
	}

	/**
	 * Holds the most recent process from newReportServerProcess; each call replaces it.
	 */
	private V5DataServerProcess  proc = null;
	
	/**
	 * Auto retry is turned on for every connection created here.
	 */
	public ReportServerConnection newReportServerConnection(ConnectionOwner owner, int poolLocation, boolean affineRequestsOnly)
	{
		ReportServerConnection rsConn = new V5DataServerConnection(this, owner, poolLocation, affineRequestsOnly);
		rsConn.setAutoRetry(ALLOW_RS_CONNECTION_RETRY);
		return rsConn;
	}

	/**
	 * Besides returning the new process, stores it in proc, replacing any earlier one.
	 */
	public ReportServerProcess newReportServerProcess(String[] args, String workingDir)
	{
		proc = new V5DataServerProcess(args, workingDir); 
		return proc;
	}

	/**
	 * Returns a manager whose process list pings existing processes only when the dispatcher check
	 * passed, and starts a new process whenever the list is empty. The same manager also logs each
	 * cleaner interval it is given.
	 */
	public ProcessManager newProcessManager(String procManThreadName, ReportServerQueue externalProcessQueue, String[] args, 
			Element targetElement, String externalProcessHost, int externalProcessPort, boolean usessl)
	{
		return new BIBusTKServerManager(
				this,
				procManThreadName,
				externalProcessQueue,
				args,
				targetElement,
				externalProcessHost,
				externalProcessPort,
				usessl) {
					@Override
					public void setProcessCleanerInterval(int processCleanerInterval) {
						super.setProcessCleanerInterval(processCleanerInterval);
						getLogger().info("processCheckInterval = " + processCleanerInterval);
					}

					protected ProcessList createProcessList(String serviceName, ProcessReaper processReaper) {
						return new ProcessList(processReaper, this, serviceName) {
							// Runs as the list's periodic ping; the empty-list check keeps one
							// process running after the last one is removed.
							@Override
							public void ping() {
								if (newDispatcher)
									super.ping();
								
								// Checked after the optional base ping, so a process removed
								// during that ping is replaced in the same call.
								if(getProcesListView().size()==0)
								{
									createAnotherProcess();
								}
							}
						};
					}
				};
	}
	
	/**
	 * Checks the manager's maximum process count against 1, rewrites a localhost host to the
	 * internal dispatcher host, and builds the facade with an affine count of 1. The non-affine
	 * count is 100 unless the system property overrides it.
	 */
	public ProcessFacade newProcessFacade(String[] args, Element config, String host, int port, boolean ssl, int pid, 
			ReportServerQueueCallback callback, int maxAffineConnectionCount, int maxNonAffineConnectionCount, Element cclconfig, 
			ProcessManager theManager) throws Exception
	{
		// Exactly one QueryService process is expected.
		if (EXPECTED_MAX_PROCESS_COUNT != theManager.getMaxProcessCount())
			throw new Exception("The expected maximum number of QueryService processes must be " + EXPECTED_MAX_PROCESS_COUNT);

		// Replace localhost with the internal dispatcher host
		if ("localhost".compareTo(host) == 0) {
			// Uses the host of the internalDispatcher URL, so connections to the process go to
			// that host.
			URL internalDispatcherURL = V5DataServerProcess.getDispatcherURL();
			host = internalDispatcherURL.getHost();
		}

		// Allow user to specify a system property to control the number of non-affine connections.
		// The Affine connection count is always maxProcessCount.
		int localMaxNonAffineConnectionCount = MAX_NON_AFFINE_CONNECTION_COUNT;
		String maxNonAffineConnectionCountProp = System
				.getProperty(MAX_NON_AFFINE_CONNECTION_COUNT_PROPERTY);
		// The property value goes to parseInt unchecked, so a non-numeric value throws
		// NumberFormatException out of this method.
		if (maxNonAffineConnectionCountProp != null) {
			localMaxNonAffineConnectionCount = Integer
					.parseInt(maxNonAffineConnectionCountProp);
		}

		// The affine and non-affine counts passed in by the caller are not used; the values worked
		// out above are passed instead.
		return new V5DataServerProcessFacade(this, args, config, host, port, ssl, pid, callback,
				EXPECTED_MAX_PROCESS_COUNT, localMaxNonAffineConnectionCount, cclconfig, theManager);
	}

	/**
	 * The queue comes from the handler, not from the queue argument, and the message context is
	 * not used.
	 */
	public ReportServerRequest newReportServerRequest(MessageContext mc, BIBusEnvelope anEnvelope, InternetHeaders headers, 
			ReportServerQueue queue, String dispatcherGuid, InteractiveReportExecutingRequests executingRequests)
	{
		return new V5ServerRequest(this, anEnvelope, headers, getHandler().getReportServerQueue(), dispatcherGuid, executingRequests);
	}


	/**
	 * Request that reports itself in progress only when its envelope is an asynchronous request,
	 * so synchronous requests are never reported as in progress.
	 */
	private static class V5ServerRequest extends ReportServerRequest
	{
		V5ServerRequest(BIBusTKServerComponentFactory factory, BIBusEnvelope anEnvelope, InternetHeaders headers, ReportServerQueue queue, 
				String dispatcherGuid, InteractiveReportExecutingRequests executingRequests)
		{
			super(factory, anEnvelope, headers, queue, dispatcherGuid, executingRequests);
		}

		/**
		 * For an asynchronous envelope the base class decides; for any other it returns false.
		 */
		@Override
		public boolean isInProgress()
		{
			// until we know if its async, we assume its not so as not 
			// to interfere in a synchronous session
			if (ROLAPAsyncBIBusXMLHelper.isAsynchRequest(getRequestEnvelope()))
				return super.isInProgress();

			return false;
		}
	}

	/**
	 * Looks up the logger named after ProcessFacade in the default hierarchy, so the facade and
	 * the process code in this class share one logger.
	 */
	private static Logger getLogger()
	{
		return Hierarchy.getDefaultHierarchy().getLoggerFor(ProcessFacade.class.getName());
	}
	
	private static final XQELogger DISP_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Disp", LogLevel.ERROR);
	/**
	 * Evaluated once at class initialisation; the process list ping above reads it.
	 */
	private static boolean newDispatcher = runningNewDispatcher();

	/**
	 * Uses reflection to test whether ProcessFacade has a public no-argument isAlive method,
	 * inherited ones included. Any exception from the lookup gives false.
	 */
	private static boolean runningNewDispatcher()
	{
		boolean isAliveExists = false;
		try
		{
			ProcessFacade.class.getMethod("isAlive", new Class<?>[]{});
			isAliveExists = true;
		}
		catch (Exception ex)
		{
			// fall-through for now.
		}
		return isAliveExists;
	}
	
	/**
	 * Shared by startup and the command-line actions, so both run in the same directory and merge
	 * the child's error output into its standard output.
	 */
	private static ProcessBuilder createProcessBuilder(List<String> commandLine)
	{
		ProcessBuilder pb = new ProcessBuilder(commandLine);
		// The wlp directory is resolved against the effective path from the CCL configuration
		// utilities.
		File startupDir = new File(CCLConfigurationUtils.resolveEffectivePath("../wlp"));
		pb.directory(startupDir);
		pb.redirectErrorStream(true);
		return pb;
	}

    private static final String SOAPACTION = "SOAPAction";
	private static final String SOAP_ACTION_XQE = "http://www.ibm.com/xmlns/prod/norbevia/queryService/201404/.local";
    private static final String CONTENT_TYPE = "text/xml;charset=utf-8";
	/**
	 * Appended as the last argument to the simple command line by sendAction, both in sendStop and
	 * after a failed startup.
	 */
	private static final String STOP = "--stop";
	private static final String STATUS_KEY = "status";
	private static final String SHUTDOWN_STR = "shutdown";
	private static final String SHUTDOWN_ELEMENT = "shutdown";		
	/**
	 * newProcessFacade rejects a manager whose maximum process count differs from this value, and
	 * passes it on as the affine connection count.
	 */
	private static final int EXPECTED_MAX_PROCESS_COUNT = 1;
	private static final int MAX_AFFINE_CONNECTION_COUNT = 1;
	/**
	 * Default non-affine connection count, used unless the system property named below is set.
	 */
	private static final int MAX_NON_AFFINE_CONNECTION_COUNT = 100;
	private static final String MAX_NON_AFFINE_CONNECTION_COUNT_PROPERTY = "QS_MAX_NON_AFFINE_CONNECTION_COUNT";
	private static final boolean ALLOW_RS_CONNECTION_RETRY = true;
	/**
	 * One static lock for the whole class; because it is reentrant, a thread that already holds it
	 * can take it again without blocking.
	 */
	private static Lock configurationLock = new ReentrantLock();
}
