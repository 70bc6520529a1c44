package com.norbevia.xqe.adminconsole.server;

import com.norbevia.accman.jcam.crypto.DSServiceAccessSession;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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
 * <p>This class provides the methods to get the defaults of the XQE Admin Part i.e.
 * the internal dispatcher password, MBean Server connector url
 * and all the QueryService MBean Connectors.
 * </p>
 *
 */


final class AdminConsoleDefaultConfigUtility
{
	/**
	 * The connector is cached statically and created once without synchronization, so concurrent
	 * first calls can each open a connection.
	 */
	private static  JMXConnector cntor=null;
    private static final String STR_GETMETHODNAME_XQEJMX_MBEAN="getAllQSInstancesJMXURL";
    private static String dispatcher=null;
    private static String dispatcherPwd=null;
    private static String dispatcherport=null;
    private static String protocol=null;
    private static final String INTERNAL_DISPATCHER = "internalDispatcher";    
    private static final String COLON = ":";
    private static final String STR_HTTP = "http://";
    private static final String STR_HTTPS = "https://";
    private static final String STR_SLASH = "/";
     
    
    
    /**
     * static method that returns the default DispatcherPassword
     * 
     * @return String
     */
    public static String getDispatcherDefaultPassword()
    {
        // Credentials are loaded lazily on first use and then cached for the life of the class.
        if(dispatcherPwd==null)
        {
        	fetchDispatcherCredentials();            
        }
    	return dispatcherPwd;
       
    }
    
    /**
     * static method that returns the default XqeJMX Urls
     * 
     * @return String[]
     */
    public static String[] getDefaultXqeJmxUrl()
    {
        String[] array=null;
        try {
            
            if(cntor==null)
            {
                cntor=getDispatcherHessianConnection();
            }                
            MBeanServerConnection mbeanServerConnection = cntor.getMBeanServerConnection();
            ObjectName obName=new ObjectName("com.norbevia:type=config,service=XqeJMXConfigMBean");
            // The MBean operation takes no arguments, hence the null params and signature.
            array=(String[])(String[])mbeanServerConnection.invoke(obName, STR_GETMETHODNAME_XQEJMX_MBEAN, null, null);                        
            return array;
        		        
		} catch (IOException e) {			
			try {
				if(cntor!=null)
				{
					cntor.close();
				}
			} catch (IOException ignored) {
				// the connection is already unusable
			}
			cntor=null;
			throw new RuntimeException(e);
		} catch (MalformedObjectNameException e) {
			
			throw new RuntimeException(e);
		} catch (MBeanException e) {
			
			throw new RuntimeException(e);
		} catch (ReflectionException e) {
			
			throw new RuntimeException(e);
		} catch (InstanceNotFoundException e) {
			
			throw new RuntimeException(e);
		}
        
    }
    
    /**
     * get Dispatcher hessian connection URL for the JMX Connection
     * 
     * @param hostName
     * @param port
     * @return String
     */
    private static String getDispHessianCOnnectorUrl(String hostName, String port) 
    {
        return "service:jmx:hessian://" + hostName + 
               ":" + port + "/p2pd/hessian";
    }
    
    /**
     * 
     * p2pd service or dispatcher hessian connection which is used internally to obtain the defaults
     * not a way to make connection to peer servers
     * 
     * @return JMXConnector
     */
    private static JMXConnector getDispatcherHessianConnection()
    {
        
        
        if(cntor== null) {
        
            JMXServiceURL url;            
        	try {
        	    // fetchDispatcherCredentials only refetches when host or password is null or
        	    // empty, so a null port or protocol alone is not refreshed.
        	    if(dispatcher==null || dispatcherport==null || dispatcherPwd==null || protocol==null)
        		fetchDispatcherCredentials();
        	    
        	    url = new JMXServiceURL(getDispHessianCOnnectorUrl(dispatcher,dispatcherport));
                
        	    DSServiceAccessSession session = new DSServiceAccessSession();               
        	    Map<String, Object> env = new HashMap<String, Object>();
                     
        	    /**
        	     * use the JCAM API to get the byte[] 
        	     */
        	    byte[] token = session.getToken(dispatcherPwd.getBytes());
                
                /** 
                 * set the credentials key for the map so that it is available at the other end             
                 */
                env.put("jmx.remote.credentials", token);               
                
                
                /**
                 * set a long request timeout so that large XML result sets
                 * can be received
                 */
                env.put("request.waiting.timeout", 300000);
                cntor = JMXConnectorFactory.connect(url, env);   
            
        	} catch (Exception e) {				
    			throw new RuntimeException(e);
    		}
        }
        
        return cntor;

    } 
    
    
   
    /**
     * 
     * fetch dispatcher authentication parameters
     */
    private static void fetchDispatcherCredentials()
    {
    	try{
    		if( dispatcher==null || dispatcherPwd==null  ||  dispatcher.equals("") || dispatcherPwd.equals("") )
			{
				ICCLConfiguration cclConfig = null;
				cclConfig = CCLConfigurationFactory.getInstance();
				cclConfig.init();			
				/** Get the default dispatcher host name, dispatcher password **/
				dispatcher = getDispatcherHost(cclConfig.getValue(INTERNAL_DISPATCHER,
						false));						
				dispatcherPwd = cclConfig.getValue("disp_sharedsecret", false);
				// A localhost dispatcher is replaced by this machine's host name, lower-cased.
				if(dispatcher.toLowerCase().equals("localhost"))
				{
					dispatcher=InetAddress.getLocalHost().getHostName().toLowerCase();
				}
				// Host, port and protocol are all parsed from the same internalDispatcher URL
				// value.
				dispatcherport = getDispatcherPort ( cclConfig.getValue(INTERNAL_DISPATCHER,
						false));
				protocol = getDispatcherProtocol(cclConfig.getValue(INTERNAL_DISPATCHER,
						false));
										
			}
		} catch (CCLConfigurationException e) {				
			throw new RuntimeException(e);
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
    }
	
    /**
     * 
     * @param url: value of the CCL parameter internalDispatcher
     * @return hostname of internalDispatcher 
     */

    private static String getDispatcherHost(String url) {
        String dispHostName = null;
        int endIndex = -1;
        if (url.startsWith(STR_HTTPS)) {
            endIndex = url.indexOf(
                    COLON,
                    STR_HTTPS.length());
            dispHostName = url.substring(STR_HTTPS.length(),
                    endIndex);
        } else if (url.startsWith(STR_HTTP)) {
            endIndex = url.indexOf(COLON, STR_HTTP.length());
            dispHostName = url.substring(STR_HTTP.length(),
                    endIndex);
        }
        // Any other scheme yields null, and the caller's toLowerCase then fails.
        return dispHostName;
    }

    /**
     * 
     * @param url: value of the CCL parameter internalDispatcher
     * @return portnumber of the internalDispatcher 
     */
    private static String getDispatcherPort(String url)
    {
        String dispHostPort = null; 
        int startIndex = -1;
        int endIndex = -1;
        if (url.startsWith(STR_HTTPS)) {
            startIndex = url.indexOf(COLON,
                    STR_HTTPS.length()) + 1;
            endIndex = url.indexOf(STR_SLASH, startIndex);
            dispHostPort = url.substring(startIndex, endIndex);
        } else if (url.startsWith(STR_HTTP)) {
            startIndex = url.indexOf(COLON,
                    STR_HTTP.length()) + 1;
            endIndex = url.indexOf(STR_SLASH, startIndex);
            dispHostPort = url.substring(startIndex, endIndex);
        }
        return dispHostPort;
    }
    
    /**
     * 
     * @param url: value of the CCL parameter internalDispatcher
     * @return protocol of internalDispatcher 
     */
    private static String getDispatcherProtocol(String url)
    {
        if (url.startsWith(STR_HTTPS))
        {
            return STR_HTTPS; 
        }else{
            return STR_HTTP;
        }
    }
}
