package com.norbevia.xqebifw.management;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.pogo.bibus.CryptoFacility;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Management interface for HTTP REST Admin operations. 
 *
 */
public final class XqeRESTAdminOperations {
    private XqeRESTAdminOperations() { }

    // HTTP Client related constants
    private static final String HTTPS_PROTOCOL = "https";
    private static final String CAM_PASSPORT = "cam_passport";
    private static final String QUERY_SERVICE_PATH = "/bi/v1/datasets/";
    private static final String STR_EQUAL = "=";
    private static final String XSRF_TOKEN = "XSRF-TOKEN";
    private static final String X_XSRF_TOKEN = "X-XSRF-TOKEN";
    private static final String SEMICOLON = ";";
    private static final String COOKIE = "Cookie";
    
    // Names for Admin operations
    public static final String ADMIN = "admin/";
    public static final String DUMP_CACHE = "dumpCache";
    public static final String DUMP_DMR_CACHE = "dumpDMRCache";
    public static final String FLUSH_CACHE = "flushCache";
    public static final String FLUSH_DMR_CACHE = "flushDMRCache";

    // Names for Admin Operation parameters
    private static final String CATALOGNAME = "catalogName";
    private static final String CUBENAME = "cubeName";
    private static final String DATASOURCENAME = "dataSourceName";
    private static final String PACKAGENAME = "packageName";

    // Logger
    private static XQELogger LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "HTTPClient", LogLevel.ERROR);

    /**
     * Flush cache for all datasources, catalogs, and cubes on the specified dispatcher.
     * @param dispatcherName - Dispatcher to execute on specified as an absolute URI.
     * @param camPassport - A valid CAM passport obtained from a query server.
     * @return - true for success, false otherwise.
     */
    public static boolean flush(String dispatcherName, String camPassport) {
        return executeAdminOperation(dispatcherName, camPassport,
                                     FLUSH_CACHE, null);
    }

    /**
     * Flush cache for single datasource, catalogs, and cubes on the specified dispatcher.
     * @param dispatcherName - Dispatcher to execute on specified as an absolute URI.
     * @param camPassport - A valid CAM passport obtained from a query server.
     * @param dataSourceName - Short name of the data source name from which to flush the cache
     * @param catalogName - catalog name from which to flush the cache
     * @param cubeName - cube name from which to flush the cache
     * @return - true for success, false otherwise.
     */
    public static boolean flush(String dispatcherName, String camPassport,
                                String dataSourceName, String catalogName, String cubeName) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(DATASOURCENAME, dataSourceName);
        parameters.put(CATALOGNAME, catalogName);
        parameters.put(CUBENAME, cubeName);
        return executeAdminOperation(dispatcherName, camPassport,
                                     FLUSH_CACHE, parameters);
    }

    /**
     * Dump cache for all datasource, catalogs, and cubes on the specified dispatcher.
     * @param dispatcherName - Dispatcher to execute on specified as an absolute URI.
     * @param camPassport - A valid CAM passport obtained from a query server.
     * @return - true for success, false otherwise.
     */
    public static boolean dump(String dispatcherName, String camPassport) {
        return executeAdminOperationWithResponse(dispatcherName, camPassport,
                                                 DUMP_CACHE, null);
    }

    /**
     * Dump cache for single datasource, catalogs, and cubes on the specified dispatcher.
     * @param dispatcherName - Dispatcher to execute on specified as an absolute URI.
     * @param camPassport - A valid CAM passport obtained from a query server.
     * @param dataSourceName - Short name of the data source name from which to dump the cache
     * @param catalogName - catalog name from which to dump the cache
     * @param cubeName - cube name from which to dump the cache
     * @return - true for success, false otherwise.
     */
    public static boolean dump(String dispatcherName, String camPassport,
                               String dataSourceName, String catalogName, String cubeName) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(DATASOURCENAME, dataSourceName);
        parameters.put(CATALOGNAME, catalogName);
        parameters.put(CUBENAME, cubeName);
        return executeAdminOperationWithResponse(dispatcherName, camPassport,
                                                 DUMP_CACHE, parameters);
    }

    /**
     * Flush the DMR Cache for the specified datasource on the specified dispatcher
     * @param dispatcherName - Dispatcher to execute on specified as an absolute URI.
     * @param camPassport - A valid CAM passport obtained from a query server.
     * @param dataSourceName - Short name of the data source name for which flush operation is required
     * @param packageName - package name for which the operation is required
     * @return - true for success, false otherwise.
     */
    public static boolean flushDMRCache(String dispatcherName, String camPassport,
                                        String dataSourceName, String packageName) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(DATASOURCENAME, dataSourceName);
        parameters.put(PACKAGENAME, packageName);
        return executeAdminOperation(dispatcherName, camPassport,
                                     FLUSH_DMR_CACHE, parameters);
    }
    
    /**
     * Dump the DMR Cache for the specified datasource on the specified dispatcher
     * @param dispatcherName - Dispatcher to execute on specified as an absolute URI.
     * @param camPassport - A valid CAM passport obtained from a query server.
     * @param dataSourceName - Short name of the data source name for which dump operation is required
     * @param packageName - package name for which the operation is required
     * @return - true for success, false otherwise.
     */
    public static boolean dumpDMRCache(String dispatcherName, String camPassport,
                                       String dataSourceName, String packageName) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(DATASOURCENAME, dataSourceName);
        parameters.put(PACKAGENAME, packageName);
        return executeAdminOperationWithResponse(dispatcherName, camPassport,
                                                 DUMP_DMR_CACHE, parameters);
    }

    /**
     * Flush the DMR Cache for all datasources on the specified dispatcher
     * @param dispatcherName - Dispatcher to execute on specified as an absolute URI.
     * @param camPassport - A valid CAM passport obtained from a query server.
     * @return - true for success, false otherwise.
     */
    public static boolean flushDMRCache(String dispatcherName, String camPassport) {
        return executeAdminOperation(dispatcherName, camPassport,
                                     FLUSH_DMR_CACHE, null);
    }
    
    /**
     * Dump the DMR Cache for all the datasources on the specified dispatcher
     * @param dispatcherName - Dispatcher to execute on specified as an absolute URI.
     * @param camPassport - A valid CAM passport obtained from a query server.
     * @return - true for success, false otherwise.
     */
    public static boolean dumpDMRCache(String dispatcherName, String camPassport) {
        return executeAdminOperationWithResponse(dispatcherName, camPassport,
                                                 DUMP_DMR_CACHE, null);
    }

    private static boolean executeAdminOperation(String dispatcherName,
                                                 String camPassport, String operation, Map<String, String> parameters) {

        GetMethod getMethod =
            executeAdminRequest(dispatcherName, camPassport, operation, parameters);
        // Plain operations count as successful only on HTTP 204 (no content); any other status,
        // including 200, gives false.
        return (getMethod != null && getMethod.getStatusCode() == HttpStatus.SC_NO_CONTENT);
    }

    private static boolean executeAdminOperationWithResponse(String dispatcherName,
                                                             String camPassport, String operation, Map<String, String> parameters) {

        GetMethod getMethod =
            executeAdminRequest(dispatcherName, camPassport, operation, parameters);
        // Operations that return a body count as successful only on HTTP 200.
        return (getMethod != null && getMethod.getStatusCode() == HttpStatus.SC_OK);
    }

    private static GetMethod executeAdminRequest(String dispatcherName,
                                                 String camPassport, String operation, Map<String, String> parameters) {


        if (LOGGER.isOn(LogLevel.INFO)) {
            StringBuilder message = new StringBuilder();
            message.append("Executing Admin Request,");
            message.append(" dispatcherName=").append(dispatcherName);
            message.append(", operation=").append(operation);
            if (parameters != null) {
                message.append(", parameters="+parameters.toString());
            }
            LOGGER.log(LogLevel.INFO, message.toString());
        }
        
        
        HttpClient httpClient = createHttpClient(dispatcherName);
        if (httpClient == null) {
            return null;
        }


        GetMethod getMethod = createGetMethod(camPassport, operation, parameters);
        if (getMethod == null) {
            return null;
        }

        String response = null;
        try {
            // A non-success HTTP status does not throw; the caller checks the status code on the
            // returned method.
            httpClient.executeMethod(getMethod);
            // The body is read only when INFO logging is on and the status is 200, and it is
            // capped at 2000 bytes for the log.
            if (LOGGER.isOn(LogLevel.INFO) &&
                getMethod.getStatusCode() == HttpStatus.SC_OK) {
                response = getMethod.getResponseBodyAsString(2000);
            }
        }
        catch (HttpException e) {
            LOGGER.log("HttpClient executeMethod HttpException: " + e.getMessage());
            return null;
        }
        catch (IOException e) {
            LOGGER.log("HttpClient executeMethod IOException: " + e.getMessage());
            return null;
        }
        finally {
            // The connection is released on every path, so the returned method carries only its
            // status code, and the body cannot be read later.
            getMethod.releaseConnection();
        }

        if (LOGGER.isOn(LogLevel.INFO)) {
            StringBuilder message = new StringBuilder();
            message.append("Completed Admin Request,");
            message.append(" statusCode=").append(getMethod.getStatusCode());
            if (response != null) {
                message.append(", response=").append(response);
            }
            LOGGER.log(LogLevel.INFO, message.toString());
        }

        // Null here means the request never got a response (bad URL, client setup failure, missing
        // passport or I/O error), distinct from a response with an unexpected status.
        return getMethod;
    }

    private static HttpClient createHttpClient(String dispatcherName) {
        URL dispatcherURL = null;
        String protocol = null;
        String host = null;
        int port = -1;
        try {
            dispatcherURL = new URL(dispatcherName);
            protocol = dispatcherURL.getProtocol();
            host = dispatcherURL.getHost();
            // getPort is -1 when the URI gives no explicit port; that value is passed on to the
            // client factory as is.
            port = dispatcherURL.getPort();
        } catch (MalformedURLException e) {
            LOGGER.log("Parsing dispatcherName as URL: " + e.getMessage());
            return null;
        }

        // Only the exact lowercase "https" scheme selects a secured client; any other scheme is
        // treated as unsecured.
        boolean secured = ((protocol != null) && protocol.equals(HTTPS_PROTOCOL));

        // Initialize the HttpClient
        try {
            return CryptoFacility.getCAMFactory().createHttpClient(host, port, secured);
        } catch (CAMCryptoException e) {
            LOGGER.log("Attempting to create HttpClient: " + e.getMessage());
            return null;
        }
    }

    private static GetMethod createGetMethod(String camPassport, String operation, Map<String, String> parameters) {

        
        // A missing or empty passport stops the request before anything is sent.
        if ((camPassport == null) || camPassport.isEmpty()) {
            LOGGER.log("No CAM passport found for admin operation " + operation);
            return null;
        }

        GetMethod getMethod = new GetMethod();
        // The path is fixed to the datasets admin endpoint, e.g. operation "flushCache" gives
        // /bi/v1/datasets/admin/flushCache; the host and port come from the HttpClient.
        getMethod.setPath(QUERY_SERVICE_PATH + ADMIN + operation);

        // Construct query string
        if (parameters != null) {
            Set<Entry<String, String>> entries = parameters.entrySet();
            NameValuePair[] nvPairs = new NameValuePair[entries.size()];
            int idx = 0;
            for (Entry<String, String> entry : entries) {
                // Null map values, such as an omitted cube name, are passed unchanged to
                // NameValuePair.
                nvPairs[idx] = new NameValuePair(entry.getKey(), entry.getValue());
                idx++;
            }
            getMethod.setQueryString(nvPairs);
        }
        
        
        // CAM passport
        StringBuilder sbCookies = new StringBuilder();
        sbCookies.append(CAM_PASSPORT).append(STR_EQUAL);
        sbCookies.append(camPassport).append(SEMICOLON);

        // XSRF Token, sent both as cookie and as header
        String xsrfToken = createXSRFToken();
        // The same token value goes in the cookie and in the X-XSRF-TOKEN header.
        sbCookies.append(XSRF_TOKEN).append(STR_EQUAL);
        sbCookies.append(xsrfToken);

        getMethod.setRequestHeader(X_XSRF_TOKEN, xsrfToken);
        getMethod.setRequestHeader(COOKIE, sbCookies.toString());

        return getMethod;
    }

    private static String createXSRFToken() {
        // Create an XSRF Token
        StringBuilder xsrfToken = new StringBuilder();
        xsrfToken.append("XQE_");
        // The token is "XQE_" followed by the current time in milliseconds, e.g.
        // "XQE_1700000000000", so two requests in the same millisecond get the same token.
        xsrfToken.append(System.currentTimeMillis());
        return xsrfToken.toString();
    }
}
