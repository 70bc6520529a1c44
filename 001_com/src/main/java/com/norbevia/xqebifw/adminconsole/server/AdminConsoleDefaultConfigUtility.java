package com.norbevia.xqebifw.adminconsole.server;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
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
 * Looks up the default dispatcher credentials from the local configuration and
 * queries the dispatcher over JMX for the JMX URLs of all query service
 * instances.
 */
public final class AdminConsoleDefaultConfigUtility
{

    /** Hessian connection to the Norbevia Dispatcher */
    private static JMXConnector cntor = null;

    /** Retrieve all the QS instances through JMX */
    private final static String STR_GETMETHODNAME_XQEJMX_MBEAN =
            "getAllQSInstancesJMXURL";

    private static URL dispatcher = null;

    private static String dispatcherPwd = null;

    /** Logical URL to the Norbevia Dispatcher */
    private static final String INTERNAL_DISPATCHER = "internalDispatcher";

    /**
     * 
     * @return dispatcherPwd
     */
    public static String getDispatcherDefaultPassword()
    {
        // Fetched lazily once; an empty configured secret is not null here, so it is returned as
        // is.
        if (AdminConsoleDefaultConfigUtility.dispatcherPwd == null)
        {
            fetchDispatcherCredentials();
        }
        return AdminConsoleDefaultConfigUtility.dispatcherPwd;
    }

    /**
     * 
     * @return Array of Strings containing XQE URLs
     */
    public static String[] getDefaultXqeJmxUrl()
    {
        String[] array = null; // return value

        try
        {
            // The connector is cached and reused for every call; it is closed and rebuilt on the
            // next call once the connection fails.
            if (cntor == null)
            {
                cntor = getDispatcherHessianConnection();
            }

            final MBeanServerConnection mbeanServerConnection =
                    cntor.getMBeanServerConnection();

            // query service instances through JMX
            final ObjectName obName =
                    new ObjectName(
                            "com.norbevia:type=config,service=XqeJMXConfigMBean");

            // Invokes the operation with no arguments, so both params and signature are null.
            array =
                    (String[]) mbeanServerConnection.invoke(obName,
                            STR_GETMETHODNAME_XQEJMX_MBEAN, null, null);

        }
        catch (IOException e)
        {
            try
            {
                if (cntor != null)
                {
                    cntor.close();
                }
            }
            catch (IOException ignored)
            {
                // the connection is already unusable
            }
            cntor = null;
            throw new RuntimeException(e);
        }
        catch (MalformedObjectNameException e)
        {
            throw new RuntimeException(e);
        }
        catch (MBeanException e)
        {
            throw new RuntimeException(e);
        }
        catch (ReflectionException e)
        {
            throw new RuntimeException(e);
        }
        catch (InstanceNotFoundException e)
        {
            throw new RuntimeException(e);
        }

        return array;

    }

    /**
     * @return configured Hessian binding for the BI Dispatcher
     */
    private static JMXConnector getDispatcherHessianConnection()
    {
        if (cntor == null)
        {
            try
            {

                // The URL and shared secret must be known before the JMX URL and the credential
                // token can be built.
                if (dispatcher == null || dispatcherPwd == null)
                {
                    fetchDispatcherCredentials();
                }

                String dispJxmUrl =
                        XqeAgent.makeDispatcherJmxUrl(dispatcher, false);
                if (dispJxmUrl == null)
                {
                    throw new IllegalStateException(
                            "Unable to set up Dispatcher JMX URL based on Dispatcher URL: "
                                    + dispatcher);
                }
                JMXServiceURL url = new JMXServiceURL(dispJxmUrl);

                Map<String, Object> env = new HashMap<String, Object>();

                // The shared secret is turned into a token and passed as the JMX credentials, so
                // it must be non-null here.
                byte[] token = CryptoProvider
                        .getToken(dispatcherPwd.getBytes());
                env.put("jmx.remote.credentials", token);

                // Five minutes, expressed in milliseconds: 5 * 60 * 1000 = 300000.
                env.put("request.waiting.timeout", 5 * 60 * 1000);

                cntor = JMXConnectorFactory.connect(url, env);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        return cntor;
    }

    /**
     * Reads the internal dispatcher URL and shared secret from the local
     * configuration if they are not known yet.
     */
    private static void fetchDispatcherCredentials()
    {
        try
        {
            // An empty secret counts as missing, so it is read again from the configuration.
            if (dispatcher == null || dispatcherPwd == null
                    || dispatcherPwd.equals(""))
            {
                ICCLConfiguration cclConfig = null;
                cclConfig = CCLConfigurationFactory.getInstance();
                cclConfig.init();

                // Throws MalformedURLException, wrapped below, if the configured internal
                // dispatcher value is not a valid URL.
                dispatcher = new URL(cclConfig.getValue(
                        INTERNAL_DISPATCHER, false));
                dispatcherPwd = cclConfig.getValue(
                        "disp_sharedsecret", false);
            }
        }
        catch (CCLConfigurationException e)
        {
            throw new RuntimeException(e);
        }
        catch (MalformedURLException e)
        {
            throw new RuntimeException(e);
        }
    }
}
