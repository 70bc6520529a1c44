package com.norbevia.xqe.adminconsole.commandlineutility;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.DSServiceAccessSession;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.xqe.adminconsole.server.JmxUtils;
import com.norbevia.xqe.mib.XqeAgent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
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

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public final class QueryServiceAdminTask {
private static final String ERRMSG_QS_INSTANCE = " for query service instance ";

private static final String FLUSH_OPERATION = "flush";

private static final String DUMP_OPERATION = "dump";

private static final String ERR_MSG_PERFRM_SECURED_CACHE_TASK = "Error performing operation: performSecuredCacheTask";

private static final String ERR_MSG_GET_DISP_HESSIAN_CONN = "Error performing operation: getDispatcherHessianConnection";

private static final String ERR_MSG_GET_XQE_MBEAN_CONN = "Error performing operation: getXqeMBeanServerConnection";

private static final String EMPTY_STRING = "";

private static final String QUOTES = "\"";

private static final Logger LOGGER = Logger.getLogger(QueryServiceAdminTask.class);

/**
 * Parameter to get all instances.
 */
private static final String ASTRIK = "*";

/**
 * String constant to get the xqeMetrics MBean type
 */
private static final String XQE_SALMETRIC_MBEAN_PATTERN = "com.norbevia:type=salMetrics,service=xqeMetricsService";

private static final String JAVA_LANG_STRING = "java.lang.String";

private static CAMFactory camFactory = null;

private static String[] xqeJmxUrl = null;

private static final String DATASOURCENAME = "DATASOURCENAME";

private static final String CATALOGNAME = "CATALOGNAME";

private static final String CUBENAME = "CUBENAME";

private static ICCLConfiguration cclConfig = null;

private static String dispatcherUrl = null;

private static String dispatcherPortNumber = null;

private static String dispatcherPassword = null;

/**
 * this is the identifying number for the task that is to be performed
 */
private int taskId = -1;

/**
 * parameter passed to the task that is being performed.
 */
private String taskParameter = EMPTY_STRING;

private static final String STR_SLASH = "/";

private static final int INT_TWO = 2;

private static final int INT_ZERO = 0;

private static final int INT_ONE = 1;

private static final String COLON = " : ";

/**
 * Constructor
 * @param tId
 * @param tParam
 */
public QueryServiceAdminTask(int tId, String tParam) {
    taskId = tId;
    taskParameter = tParam;
}

/**
 * performs all system initialization needed for this class
 */
static private void initializeSystem() {
    try {
        // The console layout prints only the message. The ERROR level is used so that only error
        // calls appear, which is why main reports success through LOGGER.error.
        LOGGER.addAppender(new ConsoleAppender(new PatternLayout("%m%n")));
        LOGGER.setLevel(Level.ERROR);
        // Started here and stopped in terminate, which main always calls from its finally block.
        LogIPFControl.start();
        camFactory = new CAMFactory();
    } catch (Exception exception) {
        // A failure here is only logged. Execution continues with camFactory possibly null, and
        // terminate checks for that.
        LOGGER.error("error performing initializeSystem.");
    }
}

/**
 * performs all needed termination functions for thie class
 */
static private void terminate() {
    if (camFactory != null) {
        camFactory.terminate();
    }
    LogIPFControl.stop();

}

/**
 * a helper method for fetching names of different objects from the second
 * input parameter
 * 
 * @param desiredOutputObject
 *            a string indetifying the part of the objectName we are supposed
 *            to fetch
 * @return String a string value representing the parsed object
 */
private String fetchObjectNames(String desiredOutputObject) {
    String dsName = null;
    String catalogName = null;
    String cubeName = null;
    try {

        // Expects "<DataSourceName>/<CatalogName>/<CubeName>". For "ds/cat/cube", the slashes sit
        // at 2 and 6, giving "ds", "cat" and "cube". Further slashes stay in the cube name, and
        // empty segments such as "//" are accepted.
        int firstIndexOfSlash = taskParameter.indexOf(STR_SLASH);
        int secondIndexOfSlash = taskParameter
                .indexOf(STR_SLASH, firstIndexOfSlash + 1);
        // Fewer than two slashes is rejected. The exception is caught below, so the caller only
        // sees a null.
        if (firstIndexOfSlash == -1 || secondIndexOfSlash == -1) {
            throw new RuntimeException(
                    "Invalid value passed for TaskParameter. Actual format should be: <DataSourceName>"
                            + "/<CatalogName>/<CubeName>");
        }

        dsName = taskParameter.substring(INT_ZERO, firstIndexOfSlash);
        if (desiredOutputObject.equalsIgnoreCase(DATASOURCENAME)) {
            return dsName;
        }

        catalogName = taskParameter.substring(firstIndexOfSlash + INT_ONE,
                secondIndexOfSlash);
        if (desiredOutputObject.equalsIgnoreCase(CATALOGNAME)) {
            return catalogName;
        }

        cubeName = taskParameter.substring(secondIndexOfSlash + INT_ONE,
                taskParameter.length());
        if (desiredOutputObject.equalsIgnoreCase(CUBENAME)) {
            return cubeName;
        } else {
            // An unknown selector returns null, which performTask treats as failure.
            return null;
        }
    } catch (Exception x) {
        LOGGER.error("An error encountered while fetching "
                + desiredOutputObject + " from second input parameter.");
    }
    // Null signals a parse failure to performTask.
    return null;
}

/**
 * creates the connection to the dispatcher
 * 
 * @return a JMXConnector to the dispatcher
 */
private JMXConnector getDispatcherHessianConnection() {
    String connectionUrl = null;
    JMXConnector cntor = null;
    try {
        // Configuration and dispatcher settings are cached in static fields. They are read only on
        // the first call and shared by all instances in this JVM.
        if (cclConfig == null) {
            cclConfig = CCLConfigurationFactory.getInstance();
            cclConfig.init();
        }
        if (dispatcherPortNumber == null) {
            dispatcherPortNumber = XqeAgent.getDispatcherPort(cclConfig
                    .getValue("externalDispatcher", false));
        }

        if (dispatcherPassword == null) {
            dispatcherPassword = cclConfig.getValue("disp_sharedsecret",
                    false);
        }

        if (dispatcherUrl == null) {
            dispatcherUrl = XqeAgent.getDispatcherHost(cclConfig
                    .getValue("externalDispatcher", false));
        }

        // A configured "localhost" is replaced by the machine's lower-cased hostname in the JMX
        // URL. Other hosts are used as configured.
        if (dispatcherUrl.toLowerCase().equals("localhost")) {
            // Get (local) hostname
            connectionUrl = XqeAgent.makeDispatcherJmxUrl(InetAddress
                    .getLocalHost().getHostName().toLowerCase(),
                    dispatcherPortNumber);
        } else {
            connectionUrl = XqeAgent.makeDispatcherJmxUrl(dispatcherUrl,
                    dispatcherPortNumber);
        }

        final DSServiceAccessSession session = new DSServiceAccessSession();
        // The dispatcher shared secret is turned into an access token for the dispatcher JMX
        // connection. This throws NullPointerException if the setting is absent, and that
        // exception is not among the ones caught here.
        byte[] token = session.getToken(dispatcherPassword.getBytes());
        cntor = XqeAgent.getDispatcherJMXConnection(connectionUrl, token);
        // If the local hostname form of the URL cannot be connected, retry once with the local IP
        // address. This retry happens only when the configured host is "localhost".
        if (cntor == null) {
            if (dispatcherUrl.toLowerCase().equals("localhost")) {
                // Get (local) IP address
                connectionUrl = XqeAgent.makeDispatcherJmxUrl(InetAddress
                        .getLocalHost().getHostAddress(),
                        dispatcherPortNumber);
                cntor = XqeAgent.getDispatcherJMXConnection(connectionUrl,
                        token);
            }
        }
        return cntor;
    } catch (SecurityException x) {
        LOGGER.error(ERR_MSG_GET_DISP_HESSIAN_CONN + " : " + x.getMessage());
    } catch (CCLConfigurationException e) {
        LOGGER.error(ERR_MSG_GET_DISP_HESSIAN_CONN + " : " + e.getMessage());
    } catch (CAMCryptoException e) {
        LOGGER.error(ERR_MSG_GET_DISP_HESSIAN_CONN + " : " + e.getMessage());
    } catch (IOException e) {
        LOGGER.error(ERR_MSG_GET_DISP_HESSIAN_CONN + " : " + e.getMessage());
    }
    // Reached only after one of the caught exceptions. Any other runtime exception propagates to
    // the caller.
    return null;
}

/**
 * returns a JMXConnector for the XQE URL
 * 
 * @param xqeUrl
 * @param credentials
 * @return a JMXConnector
 */
private JMXConnector getJMXConnector(String xqeUrl, String credentials) {
    try {
        final JMXServiceURL url = new JMXServiceURL(xqeUrl);
        final Map<String, Object> environment = new HashMap<String, Object>();
        /*
         * specifies the possible credentials values accepted by the server
         */
        environment.put("jmx.remote.credentials", credentials);
        // Request timeout in milliseconds, 300000 = 5 minutes.
        environment.put("request.waiting.timeout", 300000);

        final JMXConnector cntor = JMXConnectorFactory.connect(url,
                environment);
        return cntor;
    } catch (MalformedURLException x) {
        LOGGER.error(ERR_MSG_GET_XQE_MBEAN_CONN + " : " + x.getMessage());
    } catch (IOException x) {
        LOGGER.error(ERR_MSG_GET_XQE_MBEAN_CONN + " : " + x.getMessage());
    }
    return null;
}

/**
 * performs the desired cache operation in a secured environment
 * 
 * @param tId
 *            an int indentifying the task to be performed
 * @param dsName
 *            datasourceName for the URI being looked into
 * @param ctlgName
 *            catalogName for the URI being looked into
 * @param cbName
 *            cubeName for the URI being looked into
 * @return boolean
 */
private boolean performSecuredCacheTask(int tId, String dsName,
        String ctlgName, String cbName) {

    /*
     * stores result of operation executed on each xqe instance
     */
    Object[] resultArray = null;

    // Obtained before the try so the finally block can close it. A null connector is turned into
    // an exception below rather than dereferenced.
    final JMXConnector connector = getDispatcherHessianConnection();
    try {
        /*
         * validate the input operation names
         */
        String operationName = null;
        // The operation is chosen from the field taskId, not from the tId argument. Any value
        // other than 1 (flush) or 2 (dump) is rejected before any instance is contacted.
        if (taskId == 1) {
            operationName = FLUSH_OPERATION;
        } else if (taskId == 2) {
            operationName = DUMP_OPERATION;
        } else {
            throw new RuntimeException("Invalid Operation Name.");
        }

        MBeanServerConnection conn = null;
        if (connector != null) {
            conn = connector.getMBeanServerConnection();
        }

        if (conn == null) {
            throw new RuntimeException("getDispatcherHessianConnection"
                    + " returned null");
        }
        // The instance URL list is static and fetched only once per JVM. Later calls reuse the
        // first list even if instances change.
        if (xqeJmxUrl == null) {
            xqeJmxUrl = JmxUtils.getAllXqeJMXURls(null, conn);
        }
        // One slot per instance, so a failure on one instance leaves its slot null instead of
        // aborting the loop. An empty URL list gives an empty array, and the result check then
        // returns true.
        resultArray = new Object[xqeJmxUrl.length];
        for (int i = 0; i < xqeJmxUrl.length; i++) {
            String jmxUrl = null;
            JMXConnector xqeConnection = null;
            try {
                jmxUrl = xqeJmxUrl[i];
                final String credential = JmxUtils.getPassword(null,
                        jmxUrl, conn);
                xqeConnection = getJMXConnector(jmxUrl, credential);

                // If getJMXConnector returned null, this throws NullPointerException. The generic
                // catch logs it, and that instance's result stays null.
                final MBeanServerConnection mbeanServerConnection = xqeConnection
                        .getMBeanServerConnection();
                /*
                 * creating an xqeMetris MBean type object
                 */
                final StringBuilder objNameBuilder = new StringBuilder();
                objNameBuilder.append(XQE_SALMETRIC_MBEAN_PATTERN);
                final ObjectName obName = new ObjectName(objNameBuilder
                        .toString());

                /*
                 * invoke the requested operation with the three
                 * string parameters
                 */
                final Object result = mbeanServerConnection.invoke(obName,
                        operationName, new Object[] { dsName, ctlgName,
                                cbName }, new String[] { JAVA_LANG_STRING,
                                JAVA_LANG_STRING, JAVA_LANG_STRING });
                resultArray[i] = result;
            } catch (MalformedObjectNameException x) {
                LOGGER.error(ERR_MSG_PERFRM_SECURED_CACHE_TASK
                        + ERRMSG_QS_INSTANCE + jmxUrl + " : "
                        + x.getMessage());
            } catch (InstanceNotFoundException x) {
                LOGGER.error(ERR_MSG_PERFRM_SECURED_CACHE_TASK
                        + ERRMSG_QS_INSTANCE + jmxUrl + " : "
                        + x.getMessage());
            } catch (ReflectionException x) {
                LOGGER.error(ERR_MSG_PERFRM_SECURED_CACHE_TASK
                        + ERRMSG_QS_INSTANCE + jmxUrl + " : "
                        + x.getMessage());
            } catch (MBeanException x) {
                LOGGER.error(ERR_MSG_PERFRM_SECURED_CACHE_TASK
                        + ERRMSG_QS_INSTANCE + jmxUrl + " : "
                        + x.getMessage());
            } catch (IOException x) {
                LOGGER.error(ERR_MSG_PERFRM_SECURED_CACHE_TASK
                        + ERRMSG_QS_INSTANCE + jmxUrl + " : "
                        + x.getMessage());
            } catch (Exception x) {
                LOGGER.error(ERR_MSG_PERFRM_SECURED_CACHE_TASK
                        + ERRMSG_QS_INSTANCE + jmxUrl + " : "
                        + x.getMessage());
            } finally {
                if (xqeConnection != null) {
                    xqeConnection.close();
                }
            }
        }
        // Only the reference is dropped. The underlying connection is closed through connector in
        // the finally block.
        conn = null;
    } catch (Exception x) {
        LOGGER.error(ERR_MSG_PERFRM_SECURED_CACHE_TASK + " : "
                + x.getMessage());
    } finally {
        if (connector != null) {
            try {
                connector.close();
            } catch (IOException x) {
                LOGGER.error(x);
            }
        }
    }

    // Still null only when the operation check, the dispatcher connection or the URL lookup
    // failed, so no instance was tried.
    if (resultArray == null) {
        return false;
    }

    /*
     * now iterate through the results array. If any one query service
     * instance returns a NULL value, we will not return success.
     */
    boolean executionStatus = true;
    // Every instance must report a result for success. A null slot means that instance failed or
    // its call threw. For flush (taskId 1) the result is cast to Boolean and must also be true.
    // Dump results only need to be non-null.
    for (Object obj : resultArray) {
        if (obj == null) {
            executionStatus = false;
        } else if (taskId == 1) {
            Boolean flag = (Boolean) obj;
            /*
             * if a false value comes for any of the physical query
             * engines, then return false.
             */
            if (!flag.booleanValue()) {
                executionStatus = false;
            }
        }
        if (!executionStatus) {
            break;
        }
    }

    return executionStatus;
}

/**
 * Perform the task
 * 
 * @return boolean
 */
public boolean performTask() {
    boolean executionSucceeded = false;
    String datasourceName = null;
    String catalogName = null;
    String cubeName = null;
    // No task parameter means every data source, catalog and cube, passed as "*".
    if (taskParameter.equals(EMPTY_STRING)) {
        datasourceName = ASTRIK;
        catalogName = ASTRIK;
        cubeName = ASTRIK;
    } else {
        datasourceName = fetchObjectNames(DATASOURCENAME);
        catalogName = fetchObjectNames(CATALOGNAME);
        cubeName = fetchObjectNames(CUBENAME);
    }
    // Any part that failed to parse makes the whole task fail without contacting the dispatcher.
    if (datasourceName != null && catalogName != null && cubeName != null) {
        executionSucceeded = performSecuredCacheTask(taskId, datasourceName,
                catalogName, cubeName);
    } else {
        return false;
    }
    return executionSucceeded;
}

/**
 * This is a public static void application which can be used to send flush or
 * dump operation to a set of XQE instances based on a set of parameters.
 * 
 * @param args
 *            String[] the first parameter is the id for the task to be
 *            performed, and the second parameter (optional) is the task
 *            parameter.
 */
public static void main(String[] args) {

    boolean executionSucceeded = false;

    try {
        initializeSystem();
        // A missing or non-numeric first argument throws here. The exception is logged by the
        // catch below, and terminate still runs.
        int taskId = Integer.valueOf(args[INT_ZERO]);
        String taskParameters = null;
        if (args.length > INT_ONE) {
            /*
             * if a task parameter is given, strip its surrounding quotes.
             */
            final StringBuffer buffTaskParams = new StringBuffer(args[INT_ONE]);

            // Removes at most one leading and one trailing quote. For "\"ds/cat/cube\"" this gives
            // ds/cat/cube.
            if (buffTaskParams.indexOf(QUOTES) == INT_ZERO) {
                buffTaskParams.deleteCharAt(INT_ZERO);
            }

            final int indexOfLastChar = buffTaskParams.length() - INT_ONE;
            // Runs after the leading quote is removed, so a lone "\"" becomes empty first. Its
            // index of -1 then matches the computed last index of -1, and deleteCharAt(-1) throws,
            // which the outer catch logs.
            if (buffTaskParams.lastIndexOf(QUOTES) == indexOfLastChar) {
                buffTaskParams.deleteCharAt(indexOfLastChar);
            }

            taskParameters = buffTaskParams.toString();
        } else {
            taskParameters = EMPTY_STRING;
        }

        final QueryServiceAdminTask queryServiceTask = new QueryServiceAdminTask(
                taskId, taskParameters);

        executionSucceeded = queryServiceTask.performTask();

        if (executionSucceeded) {
            LOGGER.error("Operation performed.");
        } else {
            LOGGER.error("Operation Failed.");
        }

    } catch (Exception x) {
        LOGGER.error("Could not perform requested operation : "
                + x.getMessage());
        return;
    } finally {
        terminate();
    }

}
}
