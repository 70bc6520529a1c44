/*
 * Drives JMX work on Query Service instances for an admin console: reading and saving
 * configuration values, reading and resetting metrics, and listing, dumping and flushing SAL and
 * DMR cache contents. For a dispatcher, the service URL and credential come from a config MBean on
 * the local or proxy MBean server held by PogoMBeanServer, while a null dispatcher uses the
 * defaults from AdminConsoleDefaultConfigUtility. Operations open a fresh connector per call, act
 * on one fixed ObjectName and close the connector afterwards. Single-instance calls rethrow
 * failures as RuntimeException, while the submit methods spread one operation over every instance
 * URL, log each failure and fold the outcomes into one boolean.
 */
package com.norbevia.xqe.adminconsole.server;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import com.norbevia.xqebifw.adminconsole.server.AdminConsoleDefaultConfigUtility;

/**
 * Has only static members, and apart from the logger its fields are constants, so nothing is
 * carried from one call to the next and every call resolves its target again.
 */
public class JmxUtils {
	
	/**
	 * Sent on every connect made by the connector helpers under the JMX_REQUEST_WAITING_TIMEOUT
	 * key; the environment map holds Object values, so the int is autoboxed to an Integer.
	 */
	public final static int DEFAULT_JMX_REQUEST_WAITING_TIMEOUT = 300000; //5minutes
	public final static String JMX_REQUEST_WAITING_TIMEOUT = "request.waiting.timeout";

	/**
	 * Prefix of the log line that records which URL a failed connect attempt used, so the log
	 * shows the exact endpoint that did not answer.
	 */
	public static final String ERRMSG_XQEJMX_URL = "XQE JMX URL is ";
	public static final String FOR_JMX_URL_CREDENTIALS_STR =  "for XQE JMX URL Credentials ";
	public static final String FOR_JMX_URL_STR =  " for XQE JMX URL ";
	public static final String FLUSH = "flush";
	public static final String DUMP = "dump";
	/**
	 * Operation names invoked on the SAL bean by invokeDMRCacheOperation on behalf of the DMR dump
	 * and flush methods.
	 */
	public static final String DUMP_DMR_CACHE = "dumpDMRCache";
	public static final String FLUSH_DMR_CACHE = "flushDMRCache";
	/**
	 * Message of the RuntimeException thrown once every connect attempt has failed; the dispatcher
	 * name is appended to it.
	 */
	public static final String QUERYSERVICE_INSTANCE_NO_LONGER_EXISTS = "Query Service Instance "
			+ " no longer exists for ";
	public static final String GETALLQSINSTANCESJMXURL_METHOD_NAME = "getAllQSInstancesJMXURL";
	public static final String GETCREDENTIALS_METHOD_NAME = "getCredentials";
	/**
	 * Pause in milliseconds handed to Thread.sleep between failed connect attempts.
	 */
	private static final int SLEEP_TIME = 1000;
	/**
	 * Number of connect attempts before giving up: a target that never answers costs four pauses,
	 * 4 × 1000 = 4000 ms, plus the time each of the five failing connects takes.
	 */
	private static final int MAX_GET_CONNECTION_RETRY_COUNT = 5;
	/**
	 * Attribute names read from the config MBean: URL holds a String array of service URLs,
	 * CREDENTIALS a single String, as the casts in the lookup methods show.
	 */
	private static final String URL = "Url";
	private static final String CREDENTIALS = "Credentials";
	/**
	 * Config bean name without a dispatcher key, read on the local server for localdispatcher and
	 * on any connection a caller passes in.
	 */
	public static final String JMX_URL_MBEAN_NAME = "com.norbevia:type=config,service=XqeJMXConfigMBean";
	public static final String XQE_JMXURLHOLDERBEAN_ADDRESS_PROXY_PATTERN = "com.norbevia:type=Metrics,service=XqeJMXConfigMBean";
	/**
	 * Start of the message thrown when a dispatcher's config bean is not found; FOR_JMX_URL_STR or
	 * FOR_JMX_URL_CREDENTIALS_STR and the dispatcher name follow it.
	 */
	private static final String DISP_EXCEPTION_MSG = "Could not query dispatcher ";
	/**
	 * Separators used by getXqeJmxUrl to cut the host part out of a dispatcher name that is
	 * written as a URL.
	 */
	private static final String STR_COLON = ":";
	private static final String STR_HTTP = "http://";
	private static final String STR_HTTPS = "https://";
	/**
	 * Operation that removeXqeJmxUrl invokes on a dispatcher's config bean, passing one URL
	 * string.
	 */
	private static final String STR_REMOVEMETHODNAME_XQEJMX_MBEAN = "removeXqeJMXURL";
	/**
	 * Ends with an open dispatcher key; callers append the dispatcher name wrapped in double
	 * quotes to complete the ObjectName.
	 */
	private static final String XQE_MBEAN_JMX_CONFIG_PATTERN = 
		"com.norbevia:type=Metrics,service=XqeJMXConfigMBean,dispatcher=";
	/**
	 * Bean whose attributes getConfigAttributeValue reads on the chosen instance.
	 */
	private static final String XQE_MBEAN_XQE_SERVICE_PATTERN =
		"com.norbevia:type=XQEConfig,service=xqeService";
	
    /**
     * Bean whose operations save configuration, either one named value or the whole configuration.
     */
    private static final String XQE_MBEAN_SAVE_SERVICE_PATTERN =
        "com.norbevia:type=XQEOperations,service=xqeService";
    
    /**
     * The trailing ,* is an ObjectName property-list wildcard, so the pattern matches any name
     * with these two keys plus further keys such as dispatcher.
     */
    private static final String XQE_MBEAN_ALL_DISPATCHER_PATTERN =
        "com.norbevia:type=Metrics,service=XqeJMXConfigMBean,*";
    
    /**
     * Metrics bean used for reading attributes, listing attribute info and resetting counters.
     */
    private static final String XQE_MBEAN_METRIC_SERVICE_PATTERN =
        "com.norbevia:type=serviceMetrics,service=xqeMetricsService";
    
    /**
     * SAL bean behind every cache call here: dump, flush, the listings of cached objects and the
     * two DMR operations.
     */
    private static final String XQE_MBEAN_SAL_SERVICE_PATTERN =
        "com.norbevia:type=salMetrics,service=xqeMetricsService";
    
    /**
     * A single double-quote character, used to quote dispatcher names inside ObjectNames and to
     * strip those quotes again when names are read back.
     */
    private static final String ESCAPED_DOUBLE_QUOTES = "\"";

    /**
     * Type names for invoke signatures; JMX matches an operation by name and these parameter
     * types, so each entry must name the remote parameter's type.
     */
    private static final String JAVA_LANG_STRING = "java.lang.String";
    private static final String JAVA_LANG_OBJECT = "java.lang.Object";
    
	/**
	 * Logger shared by the catch blocks of this class; each failure is logged here before it is
	 * rethrown or swallowed.
	 */
	static XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE,
			"XQE", "Exception", LogLevel.ERROR);

    /**
     * Metrics operation that resets one named counter, as against the no-argument reset that
     * clears all of them.
     */
    private static final String XQE_METRICS_RESET_COUNT_OP_NAME = "resetCounter";
    /**
     * Sentinel shown in place of an empty cache listing; fetchCachedCatalogs and fetchCachedCubes
     * also accept it back as input and answer with it again without a remote call.
     */
    public static final String NO_CACHED_OBJECTS = "No Cached Objects";


	
	/**
	 * This method is used to get the value of a configuration attribute via JMX
	 * 
	 * @param attributeName
	 *            Name of the attribute
	 * @param dispatcherName
	 *            Name of the dispatcher
	 * @return Returns the value of the requested attribute
	 */
	public static Object getConfigAttributeValue(String attributeName,
			String dispatcherName) {

		// The connector is opened outside the try, so a connect failure propagates straight out of
		// getJMXConnector and the finally below never runs for it.
		JMXConnector connector = getJMXConnector( dispatcherName);
		try {
            // The bean name carries no dispatcher key because it is resolved on the instance's own
            // MBean server, reached through this connector.
            MBeanServerConnection connection = connector
                    .getMBeanServerConnection();
			StringBuilder objNameBuilder = new StringBuilder();
			objNameBuilder.append(XQE_MBEAN_XQE_SERVICE_PATTERN);

			String objectName = objNameBuilder.toString();
			ObjectName obName = new ObjectName(objectName);
			// Returning from inside the try still runs the finally, so the connector is closed
			// before the caller receives the value.
			Object value = connection.getAttribute(obName,attributeName);
			return value;
		} catch (MalformedObjectNameException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (InstanceNotFoundException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (AttributeNotFoundException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (ReflectionException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MBeanException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (IOException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		}finally{
			try {
				if(connector != null ){
					connector.close();
				}
			} catch (IOException e) {
				errorLogger.log( e);
				
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * This method is used to get the value of a metrics attribute via JMX
	 * 
	 * @param attributeName
	 *            Name of the attribute
	 * @param dispatcherName
	 *            Name of the dispatcher
	 * @return Returns the value of the requested attribute
	 */
	public static Object getMetricsAttributeValue(String attributeName,
			String dispatcherName) {
		
		// Same flow as getConfigAttributeValue, but the attribute is read from the metrics bean of
		// the selected instance.
		JMXConnector connector = getJMXConnector(dispatcherName);
		try {
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			StringBuilder objNameBuilder = new StringBuilder();
			objNameBuilder.append(XQE_MBEAN_METRIC_SERVICE_PATTERN);

			String objectName = objNameBuilder.toString();
			ObjectName obName = new ObjectName(objectName);
			// The attribute's value comes back as whatever type the remote bean exposes for it,
			// returned here as Object.
			Object value = connection.getAttribute(obName,attributeName);
			return value;
		} catch (MalformedObjectNameException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (InstanceNotFoundException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (AttributeNotFoundException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (ReflectionException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MBeanException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (IOException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		}finally{
			try {
				if(connector != null ){
					connector.close();
				}
			} catch (IOException e) {
				errorLogger.log( e);
				
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns the attribute descriptors of the selected instance's metrics bean, giving the names
	 * and types that getMetricsAttributeValue can then read; the connector is closed before the
	 * array is returned.
	 */
	public static MBeanAttributeInfo[] getMetricElementsInfo(String dispatcherName){
	    
	    MBeanAttributeInfo[] attributeInfo = null;
		JMXConnector connector = getJMXConnector(dispatcherName);
		try {
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			StringBuilder objNameBuilder = new StringBuilder();
			objNameBuilder.append(XQE_MBEAN_METRIC_SERVICE_PATTERN);
			
			ObjectName obName = new ObjectName(objNameBuilder.toString());
			// getMBeanInfo can also fail with IntrospectionException, which is why this method
			// catches it while the attribute readers catch AttributeNotFoundException instead.
			MBeanInfo info = connection.getMBeanInfo(obName);
			attributeInfo= info.getAttributes(); 
		} catch (MalformedObjectNameException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (InstanceNotFoundException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (ReflectionException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (IOException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (IntrospectionException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
			
		}finally{
			try {
				if(connector != null ){
					connector.close();
				}
			} catch (IOException e) {
				errorLogger.log( e);
				
				throw new RuntimeException(e);
			}
		}		
		return attributeInfo;

	}

	/**
	 * Hands back the proxy MBean server held by the PogoMBeanServer instance, through which the
	 * per-dispatcher config beans are reached without opening a connector.
	 */
	private static MBeanServerConnection getProxyMBeanServer(String dispatcherName) {
		return PogoMBeanServer.getInstance().getProxyMBeanServer();
	}

	/**
	 * Returns an instance of a JMX connector to the JMX agent
	 * 
	 * @return Returns JMXConnector instance
	 */
	private static JMXConnector getJMXConnector(String dispatcherName) {

		// Up to MAX_GET_CONNECTION_RETRY_COUNT attempts; each attempt looks up the URL and
		// credential again before connecting.
		int retryCount =0;
		// Declared outside the loop so the IOException handler can log the URL of the attempt that
		// failed.
		String xqeJmxUrl = null;
		while (retryCount < MAX_GET_CONNECTION_RETRY_COUNT) {
			
			try {
				
				String credentials = null;
				JMXServiceURL url = null;
				// With no dispatcher, the first default URL and the default password are used;
				// otherwise both come from the dispatcher's config bean, where getXqeJmxUrl picks
				// a remote dispatcher's URL by its host.
				if( dispatcherName == null ){
		    		xqeJmxUrl = AdminConsoleDefaultConfigUtility.getDefaultXqeJmxUrl()[0];
		    		credentials = AdminConsoleDefaultConfigUtility.getDispatcherDefaultPassword();
					}else
					{
						// A failed lookup throws RuntimeException, which this loop does not catch,
						// so only connect I/O errors lead to another attempt.
						xqeJmxUrl = getXqeJmxUrl(dispatcherName,null);
						credentials = getCredentials(dispatcherName, xqeJmxUrl, null);
					}
					url = new JMXServiceURL(xqeJmxUrl);

				Map<String, Object> environment = new HashMap<String, Object>();
				// The credential string goes under the standard JMXConnector.CREDENTIALS key, next
				// to the request timeout entry.
				environment.put(JMXConnector.CREDENTIALS,credentials );
				environment.put(JMX_REQUEST_WAITING_TIMEOUT,DEFAULT_JMX_REQUEST_WAITING_TIMEOUT);

				return JMXConnectorFactory.connect(url, environment);

			} catch (MalformedURLException e) {
				errorLogger.log( e);
				
				throw new RuntimeException(e);
			} catch (IOException e) {
				errorLogger.log( e);
				
				errorLogger.log(ERRMSG_XQEJMX_URL + xqeJmxUrl);
				errorLogger.log("Dispatcher is " + dispatcherName);

				// Failures at attempt indexes 0 to 3 sleep and try again; the fifth failure, index
				// 4, ends the loop with a RuntimeException that carries only the message naming
				// the dispatcher.
				if (retryCount >= (MAX_GET_CONNECTION_RETRY_COUNT - 1)) {
					throw new RuntimeException(
							QUERYSERVICE_INSTANCE_NO_LONGER_EXISTS
									+ dispatcherName);
				} else {
					try {
						Thread.sleep(SLEEP_TIME);
					} catch (InterruptedException e1) {
						errorLogger.log(e1);
					}
				}

				retryCount++;
			}
		}
		// The loop ends only by returning or by throwing, so this line is there to satisfy the
		// compiler.
		return null;
	}

	/**
	 * This method is used to set the value of a configuration attribute via JMX
	 * 
	 * @param attributeName
	 *            Name of the attribute
	 * @param value
	 *            New value of the attribute
	 * @param dispatcherName
	 *            Name of the dispatcher
	 */
	public static void setConfigAttributeValue(String attributeName,
			Object value, String dispatcherName) {
		
		// The connector is opened before the try, so a connect failure leaves this method before
		// any bean name is built.
		JMXConnector connector = getJMXConnector(dispatcherName);
		try {
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			StringBuilder objNameBuilder = new StringBuilder();
            objNameBuilder.append(XQE_MBEAN_SAVE_SERVICE_PATTERN);

			ObjectName obName = new ObjectName(objNameBuilder.toString());
			
			// The value is not written as a JMX attribute but passed to the
			// saveXQEConfigurationValue operation; declaring it java.lang.Object in the signature
			// lets the operation be matched whatever the value's runtime type.
			connection.invoke(obName, "saveXQEConfigurationValue", new Object[]{attributeName, value},
	                new String[]{JAVA_LANG_STRING, JAVA_LANG_OBJECT});

		} catch (MalformedObjectNameException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (InstanceNotFoundException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);

		} catch (ReflectionException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MBeanException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (IOException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		}finally{
			try {
				if(connector != null ){
					connector.close();
				}
			} catch (IOException e) {
				errorLogger.log( e);
				
				throw new RuntimeException(e);
			}
		}
	}
	
	
	/**
	 * Collects the dispatcher key of every matching config bean on the proxy server; the HashSet
	 * drops duplicates and keeps no order, and no connector is opened.
	 */
	public static Set<String> getDispatcherNames() {
        
		Set<String> dispatcherNames = new HashSet<String>();
		try {
			// A null query filter keeps every name that matches the pattern.
			Set<ObjectName> objNames = getProxyMBeanServer(null).queryNames(
			        new ObjectName(XQE_MBEAN_ALL_DISPATCHER_PATTERN), null);
			
			Iterator<ObjectName> iter = objNames.iterator();
			while (iter.hasNext()) {

				ObjectName objName = iter.next();
				// Matching names that carry no dispatcher key are skipped.
				String dispatcherName = objName.getKeyProperty("dispatcher");
				if (dispatcherName != null) {
					// The key value is stored quoted, as the lookup methods build it, so the
					// quotes are removed to give back the plain name that those methods will quote
					// again.
					dispatcherNames.add(trimQoutes(dispatcherName));
				}
			}
		} catch (MalformedObjectNameException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (IOException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		}

		return dispatcherNames;
	}
	
	/**
	 * This method trims quotes of the string
	 * 
	 * @param dispatcherName
	 * @return
	 */
	private static String trimQoutes(String dispatcherName) {
		// Strips one quote from each end only when both ends have one: a quoted disp1 is 7
		// characters, and substring(1, 6) gives disp1; a value quoted at one end only is returned
		// as it is.
		if (dispatcherName.startsWith(ESCAPED_DOUBLE_QUOTES) && dispatcherName.endsWith(ESCAPED_DOUBLE_QUOTES)) {
			dispatcherName = dispatcherName.substring(1, dispatcherName.length()-1);
		}
		return dispatcherName;
	}
	
	
	/**
	 * This method asks the Query Service to save its configuration
	 */
	public static void saveXQEConfigurationToFile(String dispatcherName){

		// Unlike the other operations, this method builds its own connector with a single connect
		// attempt and no retry; starting at null lets the finally tell whether a connect
		// succeeded.
		JMXConnector connector = null;
		try{
			
			String xqeJmxUrl = null;
	        String credentials  = null;
	        // Chooses the URL and credential the same way getJMXConnector does: defaults for a
	        // null dispatcher, otherwise the dispatcher's config bean.
	        if (dispatcherName == null) {
	            xqeJmxUrl = AdminConsoleDefaultConfigUtility
	                    .getDefaultXqeJmxUrl()[0];
	            credentials = AdminConsoleDefaultConfigUtility
	                    .getDispatcherDefaultPassword();
	        } else {
	            xqeJmxUrl = getXqeJmxUrl(dispatcherName, null);
	            credentials = getCredentials(dispatcherName, xqeJmxUrl, null);
	        }
	        
            StringBuilder objNameBuilder = new StringBuilder();
            objNameBuilder.append(XQE_MBEAN_SAVE_SERVICE_PATTERN);

			ObjectName obName = new ObjectName(objNameBuilder.toString());

			JMXServiceURL url = new JMXServiceURL(xqeJmxUrl);

			Map<String, Object> environment = new HashMap<String, Object>();
			environment.put(JMXConnector.CREDENTIALS,credentials );
			environment.put(JMX_REQUEST_WAITING_TIMEOUT,DEFAULT_JMX_REQUEST_WAITING_TIMEOUT);

			// A connect IOException here goes straight to the IOException handler below and is
			// rethrown unchecked, with no second attempt.
			connector =  JMXConnectorFactory.connect(url, environment);
            MBeanServerConnection connection = connector
                    .getMBeanServerConnection();
			// The no-argument saveXQEConfiguration operation; empty argument and signature arrays
			// match an operation with no parameters.
			connection.invoke(obName, "saveXQEConfiguration", new Object[]{},
	                new String[]{});
		} catch (MalformedObjectNameException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (InstanceNotFoundException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);

		} catch (ReflectionException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MBeanException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (IOException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		}finally{
			try {
				if(connector != null ){
					connector.close();
				}
			} catch (IOException e) {
				errorLogger.log( e);
				
				throw new RuntimeException(e);
			}
		}
	}
	
    /**
     * Resets the named XQE Metric counter of specified dispatcher
     */

    public static void resetXqeMetricsCounter(String dispatcherName,
            String counterName) {

        // Targets the one instance that getJMXConnector selects for the dispatcher, so the counter
        // is reset on that instance only.
        JMXConnector connector = getJMXConnector(dispatcherName);
        try {
            MBeanServerConnection connection = connector
                    .getMBeanServerConnection();
            StringBuilder objNameBuilder = new StringBuilder();
            objNameBuilder.append(XQE_MBEAN_METRIC_SERVICE_PATTERN);

            ObjectName obName = new ObjectName(objNameBuilder.toString());

            // counterName is the single String argument of resetCounter; a String[] is accepted
            // where invoke takes Object[] because Java arrays are covariant.
            connection.invoke(obName, XQE_METRICS_RESET_COUNT_OP_NAME,
                    new String[] { counterName },
                    new String[] { JAVA_LANG_STRING });

        } catch (MalformedObjectNameException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (InstanceNotFoundException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);

        } catch (ReflectionException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (MBeanException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (IOException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } finally {
            try {
                if (connector != null) {
                    connector.close();
                }
            } catch (IOException e) {
                errorLogger.log( e);
                
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Resets all XQE Metric counters of specified dispatcher
     */

    public static void resetXqeMetricsCounters(String dispatcherName) {

        JMXConnector connector = getJMXConnector(dispatcherName);
        try {
            MBeanServerConnection connection = connector
                    .getMBeanServerConnection();
            StringBuilder objNameBuilder = new StringBuilder();
            objNameBuilder.append(XQE_MBEAN_METRIC_SERVICE_PATTERN);

            ObjectName obName = new ObjectName(objNameBuilder.toString());

            // The no-argument reset operation on the metrics bean, as against resetCounter for one
            // named counter.
            connection.invoke(obName, "reset", new Object[] {}, new String[] {});

        } catch (MalformedObjectNameException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (InstanceNotFoundException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);

        } catch (ReflectionException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (MBeanException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (IOException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } finally {
            try {
                if (connector != null) {
                    connector.close();
                }
            } catch (IOException e) {
                errorLogger.log( e);
                
                throw new RuntimeException(e);
            }
        }

    }

	/**
	 * Finds one service URL for a dispatcher from the URL array of a config bean. For a remote
	 * dispatcher it returns the first URL containing the host taken from the dispatcher name, or
	 * null when none does; otherwise it returns the first URL, or null when the attribute is null.
	 */
	public static String getXqeJmxUrl(String dispatcherName, MBeanServerConnection con) {
		
		String rootObjectName = JMX_URL_MBEAN_NAME ;
		String[] array = null;
		ObjectName obName = null;
		String dispatcherHostName = null;
		StringBuilder objNameBuilder = new StringBuilder();
		String objectName = null;
		try {
			
			// A caller-given connection always reads the unqualified bean from that connection,
			// whatever the dispatcher name is.
			if(con == null){
				// localdispatcher is looked up on the local server held by PogoMBeanServer, any
				// other name through its proxy server.
				if(dispatcherName.equals("localdispatcher")){
					objNameBuilder.append(rootObjectName);
                    objectName = objNameBuilder.toString();
                    obName = new ObjectName(objectName);
                    array = (String[]) PogoMBeanServer.getInstance()
                            .getServer().getAttribute(obName, URL);
				}else{
					rootObjectName = XQE_MBEAN_JMX_CONFIG_PATTERN;
					// The name is quoted so it can hold characters such as the colons of a URL,
					// which an unquoted ObjectName value may not contain; the result is the
					// pattern above with dispatcher set to the quoted name.
					objNameBuilder.append(rootObjectName).append(ESCAPED_DOUBLE_QUOTES);
					objNameBuilder.append(dispatcherName).append(ESCAPED_DOUBLE_QUOTES);
                    
					objectName = objNameBuilder.toString();
					obName = new ObjectName(objectName);
                    array = (String[]) PogoMBeanServer.getInstance()
                            .getProxyMBeanServer().getAttribute(obName, URL);
				}

			}else{
	            objNameBuilder.append(rootObjectName);
	            objectName = objNameBuilder.toString();
	            obName = new ObjectName(objectName);
	            array = (String[]) con.getAttribute(obName, URL);
			}
		} catch (InstanceNotFoundException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(DISP_EXCEPTION_MSG + FOR_JMX_URL_STR + dispatcherName);
		} catch (AttributeNotFoundException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (ReflectionException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MalformedObjectNameException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MBeanException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (IOException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		}

		//Filter the array based on hostname
		if(dispatcherName != null && (!dispatcherName.equals("localdispatcher")) ) {
	                
	            if(dispatcherName.startsWith(STR_HTTP)){
	                    int endIndex = dispatcherName.indexOf(STR_COLON, STR_HTTP.length());
	                    dispatcherHostName = dispatcherName.substring(STR_HTTP.length(), endIndex);
	            }else if(dispatcherName.startsWith(STR_HTTPS)){
	                    int endIndex = dispatcherName.indexOf(STR_COLON, STR_HTTPS.length());
	                    dispatcherHostName = dispatcherName.substring(STR_HTTPS.length(), endIndex);
	            }
	            
	            // The first URL whose text contains the host anywhere wins; if none does, control
	            // falls through to return null.
	            for (int i = 0; i < array.length; i++)
	            {
	                    if (array[i].indexOf(dispatcherHostName) >= 0)
	                    {
	                            return array[i];
	                      }
	            }
	            
		}else if(array != null){
			return array[0];
		}
		
		return null;
	}



	/**
	 * Reads the Credentials string from the same config bean that getXqeJmxUrl uses, chosen the
	 * same three ways: a given connection, the local server for localdispatcher, or the proxy
	 * server under the quoted dispatcher key.
	 */
	public static String getCredentials(final String dispatcherName, final String url, MBeanServerConnection con) {
		
		String rootObjectName = JMX_URL_MBEAN_NAME ;
		ObjectName obName = null;
        String credentials = null;
		StringBuilder objNameBuilder = new StringBuilder();
		String objectName = null;
		
		try {
			if(con == null){
				if(dispatcherName.equals("localdispatcher")){
					objNameBuilder.append(rootObjectName);
                    objectName = objNameBuilder.toString();
                    obName = new ObjectName(objectName);
                    credentials = (String) PogoMBeanServer.getInstance()
                            .getServer().getAttribute(obName, CREDENTIALS);
                } else {
                    rootObjectName = XQE_MBEAN_JMX_CONFIG_PATTERN;
                    objNameBuilder
                            .append(rootObjectName)
                            .append(ESCAPED_DOUBLE_QUOTES)
                            .append(dispatcherName)
                            .append(ESCAPED_DOUBLE_QUOTES);
					objectName = objNameBuilder.toString();
					obName = new ObjectName(objectName);
                    
                    credentials = (String) PogoMBeanServer.getInstance()
                            .getProxyMBeanServer().getAttribute(obName, CREDENTIALS);
				}
			}else{
				objNameBuilder.append(rootObjectName);
                objectName = objNameBuilder.toString();
				obName = new ObjectName(objectName);
				credentials = (String) con.getAttribute(obName, CREDENTIALS);
			}
		} catch (InstanceNotFoundException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(DISP_EXCEPTION_MSG + FOR_JMX_URL_CREDENTIALS_STR + dispatcherName);
		} catch (AttributeNotFoundException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (ReflectionException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MalformedObjectNameException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MBeanException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (IOException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		}
		
		return credentials;
	}
	
	/**
	 * Invokes removeXqeJmxUrl with the given URL on the dispatcher's config bean, addressed by the
	 * quoted dispatcher key, and returns true once the invoke call completes; each caught failure
	 * is logged and rethrown wrapped.
	 */
	@SuppressWarnings("unused")
	private static boolean removeXqeJmxUrl(final String jmxUrl, String dispatcherName){
		boolean result = false;
		String rootObjectName = XQE_MBEAN_JMX_CONFIG_PATTERN ;
		ObjectName obName = null;
		
		StringBuilder objNameBuilder = new StringBuilder();
		
        objNameBuilder.append(rootObjectName).append(ESCAPED_DOUBLE_QUOTES)
                .append(dispatcherName).append(ESCAPED_DOUBLE_QUOTES);
		String objectName = objNameBuilder.toString();
		try {
			obName = new ObjectName(objectName);
			// Goes through the proxy MBean server rather than the platform MBean server.
			PogoMBeanServer.getInstance().getProxyMBeanServer().invoke( obName,
                  STR_REMOVEMETHODNAME_XQEJMX_MBEAN,                      
                  new Object[]{jmxUrl},
                  new String[]{JAVA_LANG_STRING});
			result = true;
		} catch (InstanceNotFoundException e) {
			result = false;
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (ReflectionException e) {
			result = false;
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MalformedObjectNameException e) {
			result = false;
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MBeanException e) {
			result = false;
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		}
		return result;
		
	}
	
	/**
	 * Triggers the dump of SAL cache contents on Query Service dispatcher specified
	 * 
	 * @param dispatcherName
	 * @return void
	 */
	public static void dumpSALCache(String dispatcherName){
	    // Reaches only the one instance that getJMXConnector selects; submitDumpQESALCaches covers
	    // every instance of a dispatcher.
	    JMXConnector connector = getJMXConnector(dispatcherName);
		try {
		    
			MBeanServerConnection connection = connector.getMBeanServerConnection();
            StringBuilder objNameBuilder = new StringBuilder();
            objNameBuilder.append(XQE_MBEAN_SAL_SERVICE_PATTERN);

			ObjectName obName = new ObjectName(objNameBuilder.toString());
			// Dump with an empty signature; submitDumpQESALCaches calls dump with three String
			// parameters instead, and JMX tells the two apart by signature.
			connection.invoke(obName, "dump", new Object[]{}, new String[]{});
		} catch (MalformedObjectNameException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (InstanceNotFoundException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (ReflectionException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MBeanException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (IOException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		}finally{
            try {
                if (connector != null) {
                    connector.close();
                }
            } catch (IOException e) {
                errorLogger.log(e);

                throw new RuntimeException(e);
            }
		}
	}
	
    /**
     * Triggers the flushing of SAL cache contents on Query Service dispatcher
     * specified
     * 
     * @param dispatcherName
     * @return void
     */
    public static void flushSALCache(String dispatcherName) {

        // Like dumpSALCache, this reaches only the one selected instance of the dispatcher.
        JMXConnector connector = getJMXConnector(dispatcherName);
        try {
            MBeanServerConnection connection = connector
                    .getMBeanServerConnection();
            StringBuilder objNameBuilder = new StringBuilder();
            objNameBuilder.append(XQE_MBEAN_SAL_SERVICE_PATTERN);

            ObjectName obName = new ObjectName(objNameBuilder.toString());
            // Flush with an empty signature; submitFlushQESALCaches calls flush with three String
            // parameters and reads a Boolean back.
            connection.invoke(obName, "flush", new Object[] {}, new String[] {});
        } catch (MalformedObjectNameException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (InstanceNotFoundException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (ReflectionException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (MBeanException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (IOException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } finally {
            try {
                if (connector != null) {
                    connector.close();
                }
            } catch (IOException e) {
                errorLogger.log(e);

                throw new RuntimeException(e);
            }
        }
        
    }
	
    /**
     * Fetches the list of cached datasource name present in SAL Cache
     * 
     * @param dispatcherName
     * @return String[] of datasources present in cache
     */
    public static String[] fetchCachedDataSources(String dispatcherName) {

        // Opened before the try, so a connect failure leaves the method before any listing is
        // requested.
        JMXConnector connector = getJMXConnector(dispatcherName);

        String[] cachedDatasources = null;

        try {
            MBeanServerConnection connection = connector
                    .getMBeanServerConnection();
            StringBuilder objNameBuilder = new StringBuilder();
            objNameBuilder.append(XQE_MBEAN_SAL_SERVICE_PATTERN);

            ObjectName obName = new ObjectName(objNameBuilder.toString());
            cachedDatasources = (String[]) connection.invoke(obName,
                    "getCachedDatasources", new Object[] {}, new String[] {});

            // A null or empty answer becomes the one-element sentinel array, so the caller always
            // has at least one entry to show and can pass that entry back to fetchCachedCatalogs.
            if (cachedDatasources == null || cachedDatasources.length == 0) {
                cachedDatasources = new String[] { NO_CACHED_OBJECTS };
            }

        } catch (MalformedObjectNameException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (InstanceNotFoundException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (ReflectionException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (MBeanException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (IOException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } finally {
            try {
                if (connector != null) {
                    connector.close();
                }
            } catch (IOException e) {
                errorLogger.log(e);

                throw new RuntimeException(e);
            }
        }
        return cachedDatasources;
    }
    
    /**
     * Fetches the list of cached Catalogs present in SAL Cache
     * 
     * @param dispatcherName
     * @param datasource
     * @return String[] of catalogs present in cache
     */
    public static String[] fetchCachedCatalogs(String dispatcherName,
            String datasource) {
        // The connector is opened before the sentinel check, so even the short-cut path connects
        // and then closes the connector in the finally.
        JMXConnector connector = getJMXConnector(dispatcherName);
        String[] cachedCatalogs = null;
        try {

            // The sentinel coming back from fetchCachedDataSources is answered locally with the
            // sentinel again, without a remote call.
            if(datasource.equals(NO_CACHED_OBJECTS) ){
                cachedCatalogs = new String[]{NO_CACHED_OBJECTS};
                return cachedCatalogs;
            }
            
            MBeanServerConnection connection = connector
                    .getMBeanServerConnection();
            StringBuilder objNameBuilder = new StringBuilder();
            objNameBuilder.append(XQE_MBEAN_SAL_SERVICE_PATTERN);
            
            ObjectName obName = new ObjectName(objNameBuilder.toString());
            // Lists the catalogs cached for one data source, passed as the single String argument.
            cachedCatalogs = (String[]) connection.invoke(obName,
                    "getCachedCatalogs", new Object[] { datasource },
                    new String[] { JAVA_LANG_STRING });
            
            // An empty answer is turned into the sentinel here too, so the next level can be
            // short-cut in fetchCachedCubes.
            if (cachedCatalogs == null || cachedCatalogs.length == 0) {
                cachedCatalogs = new String[] { NO_CACHED_OBJECTS };
            }
        } catch (MalformedObjectNameException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (InstanceNotFoundException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (ReflectionException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (MBeanException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (IOException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } finally {
            try {
                if (connector != null) {
                    connector.close();
                }
            } catch (IOException e) {
                errorLogger.log(e);

                throw new RuntimeException(e);
            }
        }
        return cachedCatalogs;
    }
    
    /**
     * Fetches the list of cached Cubes present in SAL Cache
     * 
     * @param dispatcherName
     * @param datasource
     * @param catalogName
     * @return String[] of cubes present in cache
     */
    public static String[] fetchCachedCubes(String dispatcherName,
            String datasource, String catalogName) {
        JMXConnector connector = getJMXConnector(dispatcherName);
        String[] cachedCubes = null;
        try {

            // Either parent value being the sentinel short-cuts to the sentinel, so a chain of
            // data source, catalog and cube lists stays consistent when a level is empty.
            if(datasource.equals(NO_CACHED_OBJECTS) || catalogName.equals(NO_CACHED_OBJECTS)){
                cachedCubes = new String[]{NO_CACHED_OBJECTS};
                return cachedCubes;
            }

            
            MBeanServerConnection connection = connector
                    .getMBeanServerConnection();
            StringBuilder objNameBuilder = new StringBuilder();
            objNameBuilder.append(XQE_MBEAN_SAL_SERVICE_PATTERN);
            
            ObjectName obName = new ObjectName(objNameBuilder.toString());
            // Data source and catalog are sent as two String arguments, in that order, to list the
            // cached cubes.
            cachedCubes = (String[]) connection.invoke(obName,
                    "getCachedCubes",
                    new Object[] { datasource, catalogName },
                    new String[] { JAVA_LANG_STRING, JAVA_LANG_STRING });
            
            if (cachedCubes == null || cachedCubes.length == 0) {
                cachedCubes = new String[] { NO_CACHED_OBJECTS };
            }
        } catch (MalformedObjectNameException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (InstanceNotFoundException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (ReflectionException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (MBeanException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (IOException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } finally {
            try {
                if (connector != null) {
                    connector.close();
                }
            } catch (IOException e) {
                errorLogger.log(e);

                throw new RuntimeException(e);
            }
        }
        return cachedCubes;
    }

    /**
     * Fetches CacheOperations from Cache
     * 
     * @param dispatcherName
     * @return String[] of cache operations
     */
    public static String[] fetchCacheOperations(String dispatcherName) {
        JMXConnector connector = getJMXConnector(dispatcherName);
        String[] cacheOperations = null;

        try {

            MBeanServerConnection connection = connector
                    .getMBeanServerConnection();
            StringBuilder objNameBuilder = new StringBuilder();
            objNameBuilder.append(XQE_MBEAN_SAL_SERVICE_PATTERN);

            ObjectName obName = new ObjectName(objNameBuilder.toString());
            cacheOperations = (String[]) connection.invoke(obName,
                    "getCacheOperations", new Object[] {}, new String[] {});

            // Unlike the listing methods, an empty answer becomes an empty array rather than the
            // sentinel; a null answer is replaced as well, so a successful call never returns
            // null.
            if (cacheOperations == null || cacheOperations.length == 0) {
                cacheOperations = new String[] {};
            }

        } catch (MalformedObjectNameException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (InstanceNotFoundException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (ReflectionException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (MBeanException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } catch (IOException e) {
            errorLogger.log( e);
            
            throw new RuntimeException(e);
        } finally {
            try {
                if (connector != null) {
                    connector.close();
                }
            } catch (IOException e) {
                errorLogger.log(e);

                throw new RuntimeException(e);
            }
        }
        return cacheOperations;
    }
    
    /**
     * Flushes the SAL cache on every Query Service instance of the dispatcher
     * 
     * @param dispatcherName
     * @param dataSource
     * @param catalog
     * @param cube
     * @return true if every instance reported a successful flush
     */
    public static boolean submitFlushQESALCaches(String dispatcherName, String dataSource,
            String catalog, String cube) {

        // Declared outside the loop so both finally blocks can see it; the inner one closes and
        // resets it after each instance.
        JMXConnector connector = null;
        String[] jmxUrls = null;
        Boolean[] resultArray = null;
        boolean commandExecutedSuccessfully = false;
        try {
            if (dispatcherName == null) {
                // A null dispatcher uses the whole default URL list, not only its first entry as
                // the single-instance methods do.
                jmxUrls = AdminConsoleDefaultConfigUtility.getDefaultXqeJmxUrl();
            }
            else {
                jmxUrls = getAllXqeJMXURls(dispatcherName, null);
            }
            // One slot per instance URL; a slot stays null when that instance's call fails, which
            // later counts as failure.
            resultArray = new Boolean [jmxUrls.length];

            for(int i = 0; i < jmxUrls.length; i++){
                try{
                    String xqeJmxUrl = jmxUrls[i];
                    String credential = null;
                    if( dispatcherName == null ){
                        credential = AdminConsoleDefaultConfigUtility.getDispatcherDefaultPassword();
                    }else
                    {
                        // getPassword reads the credential from the dispatcher's config bean on
                        // each pass through the loop.
                        credential = getPassword(dispatcherName, xqeJmxUrl ,null);
                    }
                    // getXQEMBeanServerConnection retries the connect and throws RuntimeException
                    // after the last attempt; the catch-all below takes it, so one unreachable
                    // instance is marked failed while the loop moves on.
                    connector = getXQEMBeanServerConnection(dispatcherName, xqeJmxUrl, credential);
                    MBeanServerConnection connection = connector
                    .getMBeanServerConnection();
                    StringBuilder objNameBuilder = new StringBuilder();
                    objNameBuilder.append(XQE_MBEAN_SAL_SERVICE_PATTERN);

                    ObjectName obName = new ObjectName(objNameBuilder.toString());
                    // Three String arguments narrow the flush to a data source, catalog and cube;
                    // the bean answers with a Boolean status stored in this instance's slot.
                    Boolean flushStatus = (Boolean)connection.invoke(obName, "flush", new Object[]{dataSource, catalog, cube},
                        new String[]{JAVA_LANG_STRING ,JAVA_LANG_STRING, JAVA_LANG_STRING });
                    resultArray[i] = flushStatus;
                } catch (MalformedObjectNameException e) {
                    errorLogger.log( e);
                } catch (InstanceNotFoundException e) {
                    errorLogger.log( e);
                } catch (ReflectionException e) {
                    errorLogger.log( e);
                } catch (MBeanException e) {
                    errorLogger.log( e);
                } catch (IOException e) {
                    errorLogger.log( e);
                }
                catch (Exception e){
                    errorLogger.log( e);
                }
                finally {
                    if (connector != null) {
                        try {
                            connector.close();
                        } catch (IOException e) {
                            errorLogger.log( e);
                        }
                        // Resetting to null keeps the outer finally from closing an already closed
                        // connector.
                        connector = null;
                    }
                }
            }

        } catch (Exception e){
            errorLogger.log( e);
        }finally{
            if(connector != null ){
                try {
                    connector.close();
                } catch (IOException e) {
                    errorLogger.log( e);
                }
            }
        }

        commandExecutedSuccessfully = true;

       // The result is true only when every slot holds TRUE: three instances answering TRUE, null
       // and TRUE give false, and an empty URL list leaves it true.
       for(Boolean flag : resultArray){
           if (flag == null || !flag){
               commandExecutedSuccessfully = false;
               break;
           }
       }

        return commandExecutedSuccessfully;
    }
    
    /**
     * Returns the whole URL array of a dispatcher's config bean, found the same three ways as in
     * getXqeJmxUrl but without picking one by host; the result is whatever the attribute holds,
     * null included.
     */
    public static String[] getAllXqeJMXURls(String dispatcherName, MBeanServerConnection con) {

        String rootObjectName = JMX_URL_MBEAN_NAME ;
        StringBuilder objNameBuilder = new StringBuilder();
        String objectName = null;

        ObjectName obName = null;
        String[] urls = null;
        try {
            if(con == null){
                if(dispatcherName.equals("localdispatcher")){
                    objNameBuilder.append(rootObjectName);
                    objectName = objNameBuilder.toString();
                    obName = new ObjectName(objectName);
                    urls = (String[]) PogoMBeanServer.getInstance()
                            .getServer().getAttribute(obName, URL);
                }else{
                    rootObjectName = XQE_MBEAN_JMX_CONFIG_PATTERN;
                    objNameBuilder
                            .append(rootObjectName)
                            .append(ESCAPED_DOUBLE_QUOTES)
                            .append(dispatcherName)
                            .append(ESCAPED_DOUBLE_QUOTES);
                    objectName = objNameBuilder.toString();
                    obName = new ObjectName(objectName);
                    urls = (String[]) PogoMBeanServer.getInstance()
                            .getProxyMBeanServer().getAttribute(obName, URL);
                }

            }else{
	            objNameBuilder.append(rootObjectName);
	            objectName = objNameBuilder.toString();
	            obName = new ObjectName(objectName);
	            urls = (String[]) con.getAttribute(obName, URL);
            }
        } catch (InstanceNotFoundException e) {
            // A missing bean gives a message naming the dispatcher instead of a wrapped exception,
            // as in getXqeJmxUrl.
            errorLogger.log(e);

            throw new RuntimeException(DISP_EXCEPTION_MSG
                    + FOR_JMX_URL_STR + dispatcherName);
		} catch (ReflectionException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MalformedObjectNameException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (AttributeNotFoundException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MBeanException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (IOException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		}
		return urls;
	}
	
	/**
	 * Reads the Credentials string through the same three-way lookup as getCredentials and reports
	 * failures the same way; the fan-out methods call this one.
	 */
	public static String getPassword(final String dispatcherName, final String url, MBeanServerConnection con) {
		
		String rootObjectName = JMX_URL_MBEAN_NAME ;
		ObjectName obName = null;
        String credentials = null;
		StringBuilder objNameBuilder = new StringBuilder();
		String objectName = null;
		
		try {
			if(con == null){
				if(dispatcherName.equals("localdispatcher")){
					objNameBuilder.append(rootObjectName);
                    objectName = objNameBuilder.toString();
                    obName = new ObjectName(objectName);
                    credentials = (String) PogoMBeanServer.getInstance()
                            .getServer().getAttribute(obName, CREDENTIALS);
				}else{
					rootObjectName = XQE_MBEAN_JMX_CONFIG_PATTERN;
                    objNameBuilder.append(rootObjectName).append(ESCAPED_DOUBLE_QUOTES);
                    objNameBuilder.append(dispatcherName).append(ESCAPED_DOUBLE_QUOTES);
					
					objectName = objNameBuilder.toString();
					obName = new ObjectName(objectName);
					credentials = (String) PogoMBeanServer.getInstance()
                            .getProxyMBeanServer().getAttribute(obName, CREDENTIALS);

				}

			}else{
				objNameBuilder.append(rootObjectName);
                objectName = objNameBuilder.toString();
				obName = new ObjectName(objectName);
				credentials = (String) con.getAttribute(obName, CREDENTIALS);
			}
		} catch (InstanceNotFoundException e) {
			errorLogger.log(e);

            throw new RuntimeException(DISP_EXCEPTION_MSG
                    + FOR_JMX_URL_CREDENTIALS_STR + dispatcherName);
		} catch (ReflectionException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MalformedObjectNameException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (MBeanException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (AttributeNotFoundException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (IOException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		}
		
		return credentials;
	}
	
	/**
	 * Connects to one given URL with a given credential, retrying like getJMXConnector: up to five
	 * attempts with a one-second pause after each of the first four failures.
	 */
	private static JMXConnector getXQEMBeanServerConnection(String dispatcherName, String jmxUrl, String credentials) {

		int retryCount =0;
		JMXServiceURL url = null;
		while (retryCount < MAX_GET_CONNECTION_RETRY_COUNT) {
			
			try {
				// The URL and credential stay fixed across attempts, so each retry goes to the
				// same endpoint.
				url = new JMXServiceURL(jmxUrl);

			Map<String, Object> environment = new HashMap<String, Object>();
			environment.put(JMXConnector.CREDENTIALS,credentials );
			environment.put(JMX_REQUEST_WAITING_TIMEOUT,DEFAULT_JMX_REQUEST_WAITING_TIMEOUT);

			return JMXConnectorFactory.connect(url, environment);

		} catch (MalformedURLException e) {
			errorLogger.log( e);
			
			throw new RuntimeException(e);
		} catch (IOException e) {
			errorLogger.log( e);
			
			errorLogger.log(ERRMSG_XQEJMX_URL + jmxUrl);

			// The final RuntimeException names the dispatcher, while the failing URL is only
			// written to the log just above.
			if (retryCount >= (MAX_GET_CONNECTION_RETRY_COUNT - 1)) {
				throw new RuntimeException(
						QUERYSERVICE_INSTANCE_NO_LONGER_EXISTS
								+ dispatcherName);
			} else {
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e1) {
					errorLogger.log(e1);
				}
			}

			retryCount++;
		}
	}
	return null;
}
    
    /**
     * Dumps the SAL cache on every Query Service instance of the dispatcher
     * 
     * @param dispatcherName
     * @param dataSource
     * @param catalog
     * @param cube
     * @return true if every instance returned a dump file path
     */
    public static boolean submitDumpQESALCaches(String dispatcherName,
            String dataSource, String catalog, String cube) {

        // Same fan-out as submitFlushQESALCaches, but each instance answers dump with the path of
        // its dump file, so success is judged by the path being non-null.
        JMXConnector connector = null;
        String[] jmxUrls = null;
        String[] dumpFilePaths = null;
        boolean commandExecutedSuccessfully = false;
        try {
            if (dispatcherName == null) {
                jmxUrls = AdminConsoleDefaultConfigUtility
                        .getDefaultXqeJmxUrl();
            } else {
                jmxUrls = getAllXqeJMXURls(dispatcherName, null);
            }
            // Slots of instances whose call failed stay null and count as a failed dump.
            dumpFilePaths = new String[jmxUrls.length];

            for (int i = 0; i < jmxUrls.length; i++) {
                try {
                    String xqeJmxUrl = jmxUrls[i];
                    String credential = null;
                    if (dispatcherName == null) {
                        credential = AdminConsoleDefaultConfigUtility
                                .getDispatcherDefaultPassword();
                    } else {
                        credential = getPassword(dispatcherName, xqeJmxUrl, null);
                    }
                    connector = getXQEMBeanServerConnection(dispatcherName, xqeJmxUrl, credential);
                    MBeanServerConnection connection = connector
                            .getMBeanServerConnection();
                    StringBuilder objNameBuilder = new StringBuilder();
                    objNameBuilder.append(XQE_MBEAN_SAL_SERVICE_PATTERN);

                    ObjectName obName = new ObjectName(objNameBuilder
                            .toString());
                    // The returned Object is cast to String; a null return is stored as it is and
                    // marks that instance as failed.
                    String dumpFilePath = (String) connection.invoke(obName,
                            "dump",
                            new Object[] { dataSource, catalog, cube },
                                                new String[] {
                            "java.lang.String", "java.lang.String",
                            "java.lang.String" });
                    dumpFilePaths[i] = dumpFilePath;
                } catch (MalformedObjectNameException e) {
                    errorLogger.log( e);
                } catch (InstanceNotFoundException e) {
                    errorLogger.log( e);
                } catch (ReflectionException e) {
                    errorLogger.log( e);
                } catch (MBeanException e) {
                    errorLogger.log( e);
                } catch (IOException e) {
                    errorLogger.log( e);
                } catch (Exception e) {
                    errorLogger.log( e);
                } finally {
                    if (connector != null) {
                        try {
                            connector.close();
                        } catch (IOException e) {
                            errorLogger.log( e);
                        }
                        connector = null;
                    }
                }
            }

        } catch (Exception e) {
            errorLogger.log( e);
        } finally {
            if (connector != null) {
                try {
                    if (connector != null) {
                        connector.close();
                    }
                } catch (IOException e) {
                    errorLogger.log( e);
                }
            }
        }

        // With an empty URL list the loop below has nothing to check and the result stays true.
        commandExecutedSuccessfully = true;

        /*
         * If any of the qs instance failed to dump, it is considered that the
         * dump on all the qs instances has failed!
         */
        for (String dumpFilePath : dumpFilePaths) {
            if (dumpFilePath == null) {
                commandExecutedSuccessfully = false;
                break;
            }
        }

        return commandExecutedSuccessfully;
    }

    /**
     * Runs submitFlushQESALCaches on every dispatcher found on the proxy server and returns false
     * if any of them fails, yet still tries every remaining dispatcher; with no dispatchers the
     * result is true.
     */
    public static boolean submitFlushDispSALCaches(String datasource,
            String catalog, String cube) {

        boolean finalCommandExecutionSucceeded = true;
        
        try {
            // A failure while listing dispatchers is caught below and turns the result false.
            String[] dispatcherNames = JmxUtils.getDispatcherNames().
                                            toArray(new String[]{});
            
            for(String dispatcherName: dispatcherNames){
                boolean commandExecutionSucceeded = JmxUtils.
                    submitFlushQESALCaches(dispatcherName, datasource, catalog, cube);
                if(!commandExecutionSucceeded){
                    finalCommandExecutionSucceeded = false;
                }
            }
            
        } catch (Exception e) {
            finalCommandExecutionSucceeded = false;
            errorLogger.log(e);
        }
        
        return finalCommandExecutionSucceeded;
    }

    /**
     * Dump counterpart of submitFlushDispSALCaches, with the same rules: every dispatcher is
     * tried, any failure gives false, and no dispatchers gives true.
     */
    public static boolean submitDumpDispSALCaches(String datasource,
            String catalog, String cube) {
        boolean finalCommandExecutionSucceeded = true;
        
        try {
            String[] dispatcherNames = JmxUtils.getDispatcherNames().
                                            toArray(new String[]{});
            
            for(String dispatcherName: dispatcherNames){
                boolean commandExecutionSucceeded = JmxUtils.
                    submitDumpQESALCaches(dispatcherName, datasource, catalog, cube);
                if(!commandExecutionSucceeded){
                    finalCommandExecutionSucceeded = false;
                }
            }
            
        } catch (Exception e) {
            finalCommandExecutionSucceeded = false;
            errorLogger.log(e);
        }
        
        return finalCommandExecutionSucceeded;
    }
	

    /**
     * DMR variant of submitFlushQESALCaches, keyed by data source and package: true only if every
     * Query Service instance of the dispatcher reports a successful flush.
     */
    public static boolean submitDMRFlushQESALCaches(String dispatcherName, String dataSource, String packageName) {
        // Boolean.TRUE.equals treats a null slot, a FALSE or any non-Boolean answer as failure,
        // and the method returns false at the first such slot.
        for (Object flushStatus : invokeDMRCacheOperation(dispatcherName, FLUSH_DMR_CACHE, dataSource, packageName)) {
            if (!Boolean.TRUE.equals(flushStatus)) {
                return false;
            }
        }
        return true;
    }

    /**
     * DMR variant of submitDumpQESALCaches: true only if every instance returned a dump file path.
     */
    public static boolean submitDMRDumpQESALCaches(String dispatcherName, String dataSource, String packageName) {
        // Any null slot, from a failed call or a null answer, gives false; an empty URL list
        // yields an empty array and so true.
        for (Object dumpFilePath : invokeDMRCacheOperation(dispatcherName, DUMP_DMR_CACHE, dataSource, packageName)) {
            if (dumpFilePath == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the DMR flush on every known dispatcher, with the same aggregation rules as
     * submitFlushDispSALCaches.
     */
    public static boolean submitDMRFlushDispSALCaches(String dataSource, String packageName) {
        boolean finalCommandExecutionSucceeded = true;
        try {
            // Iterates the set directly; each dispatcher is still tried after an earlier one has
            // failed.
            for (String dispatcherName : JmxUtils.getDispatcherNames()) {
                if (!submitDMRFlushQESALCaches(dispatcherName, dataSource, packageName)) {
                    finalCommandExecutionSucceeded = false;
                }
            }
        } catch (Exception e) {
            finalCommandExecutionSucceeded = false;
            errorLogger.log(e);
        }
        return finalCommandExecutionSucceeded;
    }

    /**
     * Runs the DMR dump on every known dispatcher, with the same aggregation rules as
     * submitDumpDispSALCaches.
     */
    public static boolean submitDMRDumpDispSALCaches(String dataSource, String packageName) {
        boolean finalCommandExecutionSucceeded = true;
        try {
            // Same loop as the flush variant, calling the DMR dump on each dispatcher and keeping
            // false once any dispatcher fails.
            for (String dispatcherName : JmxUtils.getDispatcherNames()) {
                if (!submitDMRDumpQESALCaches(dispatcherName, dataSource, packageName)) {
                    finalCommandExecutionSucceeded = false;
                }
            }
        } catch (Exception e) {
            finalCommandExecutionSucceeded = false;
            errorLogger.log(e);
        }
        return finalCommandExecutionSucceeded;
    }

    /**
     * Invokes operation(dataSource, packageName) on the SAL MBean of every Query Service instance
     * of the dispatcher (the default instances for a null dispatcher). A slot stays null for an
     * instance whose call failed.
     */
    private static Object[] invokeDMRCacheOperation(String dispatcherName, String operation,
            String dataSource, String packageName) {
        String[] jmxUrls;
        try {
            // A null dispatcher takes the whole default URL list; otherwise all URLs of the
            // dispatcher's config bean are used.
            jmxUrls = (dispatcherName == null) ? AdminConsoleDefaultConfigUtility.getDefaultXqeJmxUrl()
                    : getAllXqeJMXURls(dispatcherName, null);
        } catch (Exception e) {
            errorLogger.log(e);
            // A failed URL lookup returns one null slot, which both callers read as failure,
            // instead of an empty array that they would read as success.
            return new Object[] { null };
        }
        // Slots line up with the URLs; a slot is filled only when invoke returns, so a failed call
        // leaves null there.
        Object[] results = new Object[jmxUrls.length];
        for (int i = 0; i < jmxUrls.length; i++) {
            // Local to each iteration, so every connector is closed in its own finally and none
            // outlives its pass.
            JMXConnector connector = null;
            try {
                String credential = (dispatcherName == null) ? AdminConsoleDefaultConfigUtility.getDispatcherDefaultPassword()
                        : getPassword(dispatcherName, jmxUrls[i], null);
                // Retries the connect up to five times; the final RuntimeException is caught below
                // like any other failure.
                connector = getXQEMBeanServerConnection(dispatcherName, jmxUrls[i], credential);
                // The callers pass FLUSH_DMR_CACHE or DUMP_DMR_CACHE, each invoked with data
                // source and package name as two String arguments.
                results[i] = connector.getMBeanServerConnection().invoke(new ObjectName(XQE_MBEAN_SAL_SERVICE_PATTERN),
                        operation, new Object[] { dataSource, packageName },
                        new String[] { JAVA_LANG_STRING, JAVA_LANG_STRING });
            } catch (Exception e) {
                errorLogger.log(e);
            } finally {
                if (connector != null) {
                    try {
                        connector.close();
                    } catch (IOException e) {
                        errorLogger.log(e);
                    }
                }
            }
        }
        return results;
    }
}
