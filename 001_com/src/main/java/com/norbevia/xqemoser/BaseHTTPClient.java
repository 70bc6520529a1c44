/*
 * Defines the shared plumbing for REST calls that subclasses such as ContentServiceClient make to
 * the internal dispatcher. A lazily built HttpClient from the static singletonHelper is fetched in
 * the constructor, together with per-instance credentials and a compression flag read from XQE
 * configuration. Before executing a request, subclasses decorate the method with these static
 * helpers: Accept-Encoding, then the Cookie header plus the matching XSRF header, then the trust
 * header from makeTrusted. After execution, getResponseBodyAsStream undoes gzip encoding when the
 * server reports it.
 */
package com.norbevia.xqemoser;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;
import com.ibm.bi.rest.RESTClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

public abstract class BaseHTTPClient {

    protected static final String ACCEPT = "Accept";
    // Use gzip HTTP Compression when Accept-Encoding header set to gzip. This will return GZip compressed response
    // including the Content-Encoding: gzip
    protected static final String ACCEPT_ENCODING = "Accept-Encoding";
    protected static final String APPLICATION_JSON = "application/json";
    protected static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    protected static final String APPLICATION_PARQUET = "application/vnd.ibm.bi.pq";
    protected static final String TEXT_XML = "text/xml";
    protected static final String CONTENT_ENCODING = "Content-Encoding";
    protected static final String GZIP = "gzip";


    private static final String HTTPS = "https";
    private static final String MOSER_COOKIE = "Cookie";
    private static final String MOSER_CAMPASSPORT = "cam_passport";
    private static final String STR_EQUAL = "=";
    /**
     * The XSRF token travels twice, once as the XSRF-TOKEN cookie and once as the X-XSRF-TOKEN
     * header, and the cookie helpers keep both values identical.
     */
    private static final String XSRF_TOKEN = "XSRF-TOKEN";
    private static final String X_XSRF_TOKEN = "X-XSRF-TOKEN";
    private static final String SEMICOLON = ";";
    private static final String TRUSTED_HEADER = "X-CA-Authorization";
    /**
     * Service id passed to generateToken in makeTrusted; the resulting token is sent under
     * TRUSTED_HEADER.
     */
    protected static final String TrustedServiceID = "XQE";

    private static final XQELogger TRACE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "HTTPClient", LogLevel.INFO);

    /**
     * Credentials given to the constructor and passed unchanged to setCookies on each subclass
     * request; either may be null, in which case only the other is used.
     */
    protected String camPassport;
    protected Map<String, String> cookies;
    /**
     * Obtained from singletonHelper in the constructor; subclasses give requests only a path, so
     * the host comes from the HostConfiguration set in newInstance.
     */
    protected HttpClient client;

    /**
     * When true, subclasses ask for gzip responses through setAcceptEncoding.
     */
    protected boolean useHttpCompression;

    /**
     * Builds the HttpClient from the internalDispatcher configuration value; the release and
     * initialize hooks do nothing.
     */
    private static SingletonHelper<HttpClient> singletonHelper = new SingletonHelper<HttpClient>() {
        @Override
        protected HttpClient newInstance() {
            HttpClient singleclient = null;
            ICCLConfiguration cclConfig = XQECCLConfigurationFactory.getInstance();
            try {
                String dispAddr = cclConfig.getValue("internalDispatcher", false);
                URL dispURL = new URL(dispAddr);
                // The scheme is compared ignoring case, so both HTTPS and https dispatcher URLs
                // get a client created by CryptoProvider for that host and port.
                if (dispURL.getProtocol().equalsIgnoreCase(HTTPS)) {
                    singleclient = CryptoProvider.createHttpClient(dispURL.getHost(), dispURL.getPort(), true);
                } else {
                    MultiThreadedHttpConnectionManager conMgr = new MultiThreadedHttpConnectionManager();
                    HttpConnectionManagerParams params = conMgr.getParams();
                    // Plain HTTP uses a multi-threaded connection manager with per-host and total
                    // limits set to Integer.MAX_VALUE, so requests never wait for a free
                    // connection from the pool.
                    params.setDefaultMaxConnectionsPerHost(Integer.MAX_VALUE);
                    params.setMaxTotalConnections(Integer.MAX_VALUE);
                    conMgr.setParams(params);

                    singleclient = new HttpClient(conMgr);
                    HostConfiguration hc = new HostConfiguration();
                    // Fixing the dispatcher host and port here is what lets subclass requests call
                    // setPath with a bare path instead of a full URL.
                    hc.setHost(dispURL.getHost(), dispURL.getPort());
                    singleclient.setHostConfiguration(hc);
                }

            } catch (Exception e) {
                // A missing or malformed internalDispatcher value, or any client creation failure,
                // surfaces to the caller as an unchecked XQERuntimeException.
                throw new XQERuntimeException(e);
            }
            return singleclient;
        }

        @Override
        protected void releaseImpl(HttpClient theInstance) {
        }

        @Override
        protected void initializeImpl(HttpClient theInstance) {

        }

    };

    public BaseHTTPClient(String passp, Map<String, String> c) {
        camPassport = passp;
        cookies = c;
        client = singletonHelper.getInstance();
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // Compression stays on unless the general.useRestHttpCompression enabled attribute is
        // configured as false.
        useHttpCompression =  configuration.getBooleanProperty("general.useRestHttpCompression[@enabled]", true);
    }


    /**
     * Writes the Cookie header by hand and turns off HttpClient cookie handling. Example: cookies
     * {b=2, a=1} with passport p produce a=1;b=2;cam_passport=p;XSRF-TOKEN=XQE_<millis>, and
     * X-XSRF-TOKEN gets the same XQE_<millis> value.
     */
    @SuppressWarnings("deprecation")
    protected static void setCookies(HttpMethodBase method, String cmPassport, Map<String, String> theCookies) {
        if (cmPassport == null && theCookies == null) { return; }
        // Copying into a TreeMap leaves the caller's map untouched and sorts the keys, so the
        // header order is stable; uppercase names such as XSRF-TOKEN sort before lowercase ones.
        TreeMap<String, String> c = new TreeMap<String, String>();
        if (theCookies != null) {
            c.putAll(theCookies);
        }
        if (cmPassport != null && !cmPassport.isEmpty()) {
            // An explicit cam_passport cookie wins over the passport argument, and an empty
            // passport string is never added.
            if (!c.containsKey(MOSER_CAMPASSPORT)) {
                c.put(MOSER_CAMPASSPORT, cmPassport);
            }
        }

        // Reached when the cookie map is empty and the passport is null or empty; no headers are
        // set.
        if (c.isEmpty()) { return; }

        StringBuilder sbCookies = new StringBuilder();
        String xsrfToken = null;
        boolean first = true;
        for (Map.Entry<String, String> e : c.entrySet()) {
            if (first) {
                first = false;
            } else {
                sbCookies.append(SEMICOLON);
            }
            sbCookies.append(e.getKey());
            sbCookies.append(STR_EQUAL);
            sbCookies.append(e.getValue());
            // A caller-supplied XSRF-TOKEN cookie is reused as the header value, so no generated
            // token is added below.
            if (XSRF_TOKEN.equals(e.getKey())) {
                xsrfToken = e.getValue();
                method.setRequestHeader(X_XSRF_TOKEN, xsrfToken);
            }
        }
        // IGNORE_COOKIES keeps HttpClient's own cookie management away from the Cookie header
        // built here.
        method.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);

        if (xsrfToken == null) {
            // The generated token is only a time-based value, and the same string goes into both
            // the cookie and the header.
            xsrfToken = "XQE_" + System.currentTimeMillis();
            if (!c.isEmpty()) {
                sbCookies.append(SEMICOLON);
            }
            sbCookies.append(XSRF_TOKEN);
            sbCookies.append(STR_EQUAL);
            sbCookies.append(xsrfToken);
            method.setRequestHeader(X_XSRF_TOKEN, xsrfToken);
        }

        method.setRequestHeader(MOSER_COOKIE, sbCookies.toString());
    }

    /**
     * Same cookie and XSRF merging as setCookies, applied to a RESTClient; there is no cookie
     * policy to switch off here.
     */
    protected static void setCookiesClientConfig(RESTClient method, String cmPassport, Map<String, String> theCookies) {
        if (cmPassport == null && theCookies == null) { return; }
        TreeMap<String, String> c = new TreeMap<String, String>();
        if (theCookies != null) {
            c.putAll(theCookies);
        }
        if (cmPassport != null && !cmPassport.isEmpty()) {
            if (!c.containsKey(MOSER_CAMPASSPORT)) {
                c.put(MOSER_CAMPASSPORT, cmPassport);
            }
        }

        if (c.isEmpty()) { return; }

        StringBuilder sbCookies = new StringBuilder();
        String xsrfToken = null;
        boolean first = true;
        for (Map.Entry<String, String> e : c.entrySet()) {
            if (first) {
                first = false;
            } else {
                sbCookies.append(SEMICOLON);
            }
            sbCookies.append(e.getKey());
            sbCookies.append(STR_EQUAL);
            sbCookies.append(e.getValue());
            if (XSRF_TOKEN.equals(e.getKey())) {
                xsrfToken = e.getValue();
                method.setRequestHeader(X_XSRF_TOKEN, xsrfToken);
            }
        }

        if (xsrfToken == null) {
            xsrfToken = "XQE_" + System.currentTimeMillis();
            if (!c.isEmpty()) {
                sbCookies.append(SEMICOLON);
            }
            sbCookies.append(XSRF_TOKEN);
            sbCookies.append(STR_EQUAL);
            sbCookies.append(xsrfToken);
            method.setRequestHeader(X_XSRF_TOKEN, xsrfToken);
        }

        method.setRequestHeader(MOSER_COOKIE, sbCookies.toString());
    }
    
    
    /**
     * Only requests the encoding; getResponseBodyAsStream is the method that decompresses a gzip
     * reply.
     */
    protected static void setAcceptEncoding(HttpMethodBase method, boolean isHttpCompressionEnabled) {
        if (isHttpCompressionEnabled) {
            method.setRequestHeader(ACCEPT_ENCODING, GZIP);
        }
    }
   
    

    protected static void log(LogLevel aLogLevel, String text) {
        TRACE_LOGGER.log(aLogLevel, text);
    }

    protected static void log(LogLevel aLogLevel, OperationEnum anOp, String text) {
        TRACE_LOGGER.log(aLogLevel, anOp, text);
    }

    /**
     * Lets callers skip building log strings when tracing is off.
     */
    protected static boolean loggingEnabled() {
        return TRACE_LOGGER.isOn();
    }

    /**
     * Makes URLEncoder output match JavaScript encodeURIComponent. For example, a b+c! becomes
     * a+b%2Bc%21 from URLEncoder, then a%20b%2Bc! after the replacements, because space maps to
     * %20 and !'()~ stay literal.
     */
    public static String encodeURIComponent(String input) {
        String result;
        try {
            result = URLEncoder.encode(input, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this fallback to the raw input is
            // not expected to run.
            result = input;
        }
        return result;
    }


    /**
     * Unwraps the body only when Content-Encoding is exactly gzip, compared case-sensitively; any
     * other value returns the raw stream. The caller must close the returned stream.
     */
    protected static InputStream getResponseBodyAsStream(HttpMethodBase method) throws IOException {
        InputStream is;
        Header h = method.getResponseHeader(CONTENT_ENCODING);
        if ( h != null && GZIP.equals(h.getValue())) {
            is = new GZIPInputStream(method.getResponseBodyAsStream());
        } else {
            is = method.getResponseBodyAsStream();
        }
        return is;
        
    }

    /**
     * Loads JCAMCrypto by reflection, so this code needs no compile-time dependency on it. It
     * creates a trusted request session, generates a token for TrustedServiceID and sets it as
     * X-CA-Authorization. At each stage a missing class or method or a failed call is logged at
     * WARN, and the request goes out without the header instead of failing.
     */
    protected void makeTrusted(HttpMethodBase httpMethodBase) {
        String jcamCryptoClassPath = "com.ibm.bi.platform.commons.crypto.JCAMCrypto";
        Class<?> jcamCryptoClass = null;
        Class<?> trustedRequestSessionClass = null;
        try {
            jcamCryptoClass = Class.forName(jcamCryptoClassPath);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            log(LogLevel.WARN, "Failed to get JCAMCrypto class: \n" + e.getLocalizedMessage());
            return;
        }
        try {
            Method method = jcamCryptoClass.getMethod("createTrustedRequestSession");
            // The static factory is called only to learn the session's runtime class; the token is
            // generated on a fresh instance made below.
            Object trustedRequestSession = method.invoke(null);
            trustedRequestSessionClass = trustedRequestSession.getClass();
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            log(LogLevel.WARN, "Failed to get JCAMCrypto TrustedRequestSession class: \n" + e.getLocalizedMessage());
            return;
        }
        try {
            // newInstance needs a public no-argument constructor on the session class; otherwise
            // the failure is logged and no header is set.
            Object trustedRequestSession = trustedRequestSessionClass.newInstance();
            Method method = trustedRequestSessionClass.getMethod("generateToken", new Class<?>[] {String.class});
            String trustToken = (String) method.invoke(trustedRequestSession, new Object[] {TrustedServiceID});
            httpMethodBase.setRequestHeader(TRUSTED_HEADER, trustToken);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            
            log(LogLevel.WARN, "Failed to call JCAMCryoto token method: \n" + e.getLocalizedMessage());
        }
    }
}
