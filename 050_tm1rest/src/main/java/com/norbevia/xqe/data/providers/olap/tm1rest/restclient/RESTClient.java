/*
 * Wraps an Apache HttpClient to send GET, POST and DELETE requests to a TM1 REST service and
 * return parsed JSON, plain text or status codes. Headers and cookies are not set on a request
 * directly: setters store them in the shared RESTClientConfig, and setupMethod copies them into a
 * request when it is built, so Accept, authorization and locale must be set before a request is
 * created. Every request in this class goes through executeMethod. That method resends once on a
 * 401 when the server security mode changed, captures the TM1SessionId cookie on success and turns
 * statuses of 400 and up into TM1RESTODPException. getJsonResource retries statuses of 500 and up,
 * and createResourceAsync retries failed responses and exceptions, both with a pause between
 * attempts. Replacing or clearing the session cookie first posts a close of the old server
 * session.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.restclient;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.olap.common.CAMPassportParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CAMCryptoHandleParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTLog;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTLog.TM1RESTLogWrapper;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTServerSecurity;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.CMUserIdentity;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.CMUserUniqueSecurityName;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTOIDCAccessTokenParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTOIDCIdTokenParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTPasswordParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTServerPortParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTUserNameParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.BIJsonFactory;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonFactory;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.RESTStateEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqe.trace.LogLevel;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.FutureRequestExecutionService;
import org.apache.http.impl.client.HttpRequestFutureTask;

/**
 * Holds per-client session state (the session cookie, the last Set-Cookies and the last request
 * passport), while headers live in the config. close() releases nothing, so the server session
 * ends only through closeTM1Session or setTM1SessionIdCookie.
 */
public class RESTClient implements Closeable
{
    /**
     * Upper bound used by noMoreAttempts: attempts 1 to 4 are followed by a retry and attempt 5
     * ends the loop, so getJsonResource runs a request at most five times.
     */
    private static final int FIVE_ATTEMPTS = 5;
    /**
     * Log format appended to a header name; for example, a locale en_US gives the trace text
     * Accept-Language= '[en_US]'.
     */
    private static final String EQUALS_PARAM_STRING = "= '[%s]'";
    /**
     * Message for ERR_BAD_REQUEST: the status code, then the reason phrase, for example [503]
     * Service Unavailable.
     */
    public static final String BAD_REQUEST_MSG_FORMAT = "[%d] %s";
    
    private static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";
    
    /**
     * Request header carrying the text true or false, taken from the configuration default or
     * chosen per call by setUseFillerMembers.
     */
    private static final String TM1_USE_FILLER_MEMBERS = "TM1-UseFillerMembers";
    
    /**
     * Status code stored in a failure object when no HTTP status is known.
     */
    private static final long UNKNOWN_STATUS_CODE = -1L;
    
    /**
     * Port sentinels checked in buildURI and setAuthorizationParameters; either one makes buildURI
     * take scheme, host and base path from the host connection parameter instead of the configured
     * server and port.
     */
    private static final int UNDEFINED_PORT = -1;
    public static final int OAUTH2_PORT = -2;
    
    //
    // Authorization header strings
    //
    public static final String WWW_AUTHENTICATE_HEADER     = "WWW-Authenticate";
    public static final String NEGOTIATE  = "Negotiate";
    public static final String BASIC_REALM_TM1 = "Basic realm=\"TM1\"";
    public static final String CAM_PASSPORT = "CAMPassport";
    public static final String BEARER = "Bearer";
    
    public static final String AUTHORIZATION_HEADER = "Authorization";
    
    /**
     * Prefix matched with startsWith against Set-Cookie names to pick the session cookie.
     */
    public static final String TM1_SESSION_ID = "TM1SessionId";
    
    /**
     * Prefix of the Authorization value; the base64 text of user:password follows the space.
     */
    public static final String BASIC_AUTHORIZATION = "Basic ";
    
    private static final String CAMPASSPORT_AUTHORIZATION = "CAMPassport ";
    
    private static final String NEGOTIATE_AUTHORIZATION = "Negotiate ";
    
    private static final String OIDC_ID_TOKEN = "OIDC-Id-Token";
    
    private static final String BEARER_TOKEN = "Bearer ";
    
    private static final String QUESTION_MARK= "?";
    
    private static final String COLON_MARK = ":";
    
    private static final String UNKNOWN = "unknown";
    
    /**
     * Session cookie sent with later requests; replacing it through setTM1SessionIdCookie closes
     * the previous server session first.
     */
    private HttpCookie mTM1SessionIdCookie = null;
    
    /**
     * Set-Cookies of the most recent response below 400, replayed by setAuthorization only in
     * OAUTH2 mode.
     */
    private List<HttpCookie> mSetCookies = null;
    
    /**
     * Full ExecuteMDX URI, built once from the service root; createResourceAsync uses it as a path
     * prefix to decide whether to override Accept-Language.
     */
    private final String mExecuteMDXUri;
    
    /**
     * Passport of the last request environment seen; reused when a 401 forces re-authorization in
     * executeMethod.
     */
    private String mRequestCAMPassport = null;

    /**
     * Used to run requests directly when no future service is set, and handed to the config to
     * fetch OAuth2 tokens.
     */
    protected CloseableHttpClient client;
    protected RESTClientConfig    config;

    // section: private constants ----------------------------------------------
    private final IJsonFactory mIJsonFactory = BIJsonFactory.getInstance();
    
    /**
     * Read once from the XQE configuration in the constructor; it is the default for requests that
     * do not choose filler members explicitly.
     */
    private final boolean mUseFillerMemberConfig;

    /**
     * When null, requests run synchronously on client; otherwise they are submitted to this
     * service and awaited.
     */
    private final FutureRequestExecutionService futureRequestExecutionService;
    
    
    // section: public implementation ------------------------------------------
    
    protected RESTClient(CloseableHttpClient aClient, RESTClientConfig aConfig,
                         FutureRequestExecutionService aFutureRequestExecutionService)
    {
        this.client = aClient;
        this.config  = aConfig;
        
        // The builder reads config, so config must be assigned before this line; only the
        // resulting URI string is kept.
        ODataUriBuilder uriBuilder = getUriBuilder();
        mExecuteMDXUri = uriBuilder.entity("ExecuteMDX").toString();
        mUseFillerMemberConfig = getPAUseFillerMemberConfig();
        this.futureRequestExecutionService = aFutureRequestExecutionService;
    }
    
    public IJsonFactory getJsonFactory()
    {
        return mIJsonFactory;
    }
    
    /**
     * Returns a new builder on each call, so entity chains built by one caller do not carry over
     * to another.
     */
    public ODataUriBuilder getUriBuilder()
    {
        return new ODataUriBuilder(config.getServiceRoot());
    }

    /**
     * Picks the run locale from the execution environment only when every link of that chain is
     * present; otherwise it passes null, so the config's run locale is used further down.
     */
    public IJsonObject getJsonResource(String path, ExecutionEnvironment aExecEnvironment)
    {
        Locale aLocale = null;
        if (aExecEnvironment != null &&
            (aExecEnvironment.getRequestEnvironment() != null) &&
             aExecEnvironment.getRequestEnvironment().getRunLocale() != null)
        {
            aLocale = aExecEnvironment.getRequestEnvironment().getRunLocale();
        }
        return getJsonResource(path, aExecEnvironment, aLocale);
    } 
    
    public IJsonObject getJsonResource(String path, ExecutionEnvironment aExecEnvironment, Locale aLocale)
    {
        accept("application/json");
        return getJsonResource(path, aExecEnvironment, aLocale, "application/json");
    }
    
    public IJsonObject getJsonResource(String path, ExecutionEnvironment aExecEnvironment, Locale aLocale, String acceptHdr)
    {
        return getJsonResource(path, aExecEnvironment, aLocale, acceptHdr, mUseFillerMemberConfig);
    }
        
    /**
     * Applies headers to the shared config in a fixed order (Accept, Authorization with the
     * request passport, filler members, Accept-Language) and only then builds the GET, because
     * createGetRequest copies whatever headers the config holds at that moment. The execution
     * environment and its request environment must be non-null here, as the passport is read from
     * them without a check.
     */
    public IJsonObject getJsonResource(String path, ExecutionEnvironment aExecEnvironment, Locale aLocale, String acceptHdr, boolean useFillerMembers)
    {
        accept(acceptHdr);
        mRequestCAMPassport = aExecEnvironment.getRequestEnvironment().getCAMPassport();
        setAuthorization(mRequestCAMPassport);
        setUseFillerMembers(useFillerMembers);
        if (aLocale != null) 
        {
            // An explicit locale overrides the configured run locale.
            setLocale(aLocale.toString());
            TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.TRACE, ACCEPT_LANGUAGE_HEADER + EQUALS_PARAM_STRING, aLocale.toString());
        }
        else
            setLocale(config.getRunLocale());
        
        // The same request object is reused on every attempt.
        HttpRequestBase method = createGetRequest(path);
        
        int iAttempt = 1;
        // The loop exits only by return or throw. Success returns the JSON, an IOException or a
        // status below 500 throws at once, and statuses of 500 and up retry until noMoreAttempts
        // reports the fifth attempt. For example, a persistent 503 runs the request five times,
        // with a pause before attempts 2 to 5, then rethrows the last exception.
        while (true)
        {
            RESTClientResponse clientResponse = null;
            try
            {            
                // With throwOnError true, any status of 400 and up surfaces as TM1RESTODPException
                // rather than as a returned response.
                clientResponse = executeMethod(method);
                return clientResponse.getJSONResponse();
            }
            catch (final IOException e)
            {
                // Transport failures are not retried; they are rewrapped with the path and the
                // server name.
                String errMessage = e.getLocalizedMessage();
                this.close();
                throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_GET_RESOURCE_FAILED,
                        path,
                        config.getServer(),
                        errMessage);
            }
            catch (final TM1RESTODPException providerException)
            {
                // Server errors are retried a limited number of times.
                if(providerException.getStatusCode() >= 500L)
                {
                    // The retry log takes its reason from the exception message, which
                    // noMoreAttempts prefers over response details.
                    if (noMoreAttempts(method, clientResponse, providerException, iAttempt))
                    {
                        this.close();
                        throw providerException;
                    }
                    else
                        ++iAttempt;
                }
                else
                {
                    this.close();
                    // Throw other TM1 exceptions to caller.
                    throw providerException;
                }
            } 
            finally
            {
                // Closes the response on every path, including the successful return after the
                // JSON has been read.
                if (clientResponse != null)
                    clientResponse.close();
            }
        }
    }
    
    /**
     * Single plain-text GET that uses the config's stored passport (no per-request passport) and
     * its run locale; there is no retry, and status errors propagate from executeMethod as
     * TM1RESTODPException.
     */
    public String getTextResource(String path)
    {
        accept("text/plain");
        setAuthorization();
        setLocale(config.getRunLocale());
        HttpRequestBase method = createGetRequest(path);
        RESTClientResponse clientResponse = null;
        String textResource = null;
        try
        {            
            clientResponse = executeMethod(method, true, true);
            textResource = clientResponse.getStringResponse();
        }
        catch (final IOException e)
        {
            this.close();
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_GET_RESOURCE_FAILED, 
                                          path, 
                                          config.getServer(),
                                          e.getLocalizedMessage());
        }
        finally
        {
            if (clientResponse != null)
                clientResponse.close();
        }

        return textResource; 
    }
        
    /**
     * Wraps the JSON GET in a Callable and hands it, with the environment, to
     * RESTClientAsyncRequest, returning what its call() yields; an IOException from that call
     * becomes ERR_GET_RESOURCE_FAILED.
     */
    public IJsonObject getJsonResourceAsync(final String path, final ExecutionEnvironment executionEnvironment)
    {
        Callable<IJsonObject> asyncTask = new Callable<IJsonObject>()
        {

            @Override  
            public IJsonObject call() throws Exception
            {
               return getJsonResource(path, executionEnvironment);  
            }          

        };        
        RESTClientAsyncRequest<Callable<IJsonObject>> request = new RESTClientAsyncRequest<Callable<IJsonObject>>(this, asyncTask, executionEnvironment);            
        try
        {
            IJsonObject jsonObject = request.call();
            return jsonObject;
        } 
        catch (IOException e)
        {
            this.close();
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_GET_RESOURCE_FAILED, 
                                          path, 
                                          config.getServer(),
                                          e.getLocalizedMessage());
        }
    }

    public RESTClientResponse executeMethod(final HttpRequestBase httpMethod, boolean throwOnError) throws IOException
    {
        return executeMethod(httpMethod, throwOnError, true);
    }    

    /**
     * Central step for every request in this class. It sends the request, optionally reconciles a
     * 401 with the server's security mode, and records cookies from successful responses. It then
     * either throws on statuses of 400 and up (when throwOnError is true) or returns the open
     * response, which the caller must close.
     */
    public RESTClientResponse executeMethod(final HttpRequestBase httpMethod, boolean throwOnError, boolean processUnauthorized) throws IOException
    {
        long startTime = System.currentTimeMillis();
        RESTClientResponse httpResponse = executeRequest(httpMethod);
        long statusCode = httpResponse.getStatusCode();

        // On 401 the server security mode may have changed, so detect it,
        // reset it and resend the request.
        if (processUnauthorized && statusCode == HttpStatus.SC_UNAUTHORIZED)
        {
            // OAUTH2 is kept as it is; any other mode is derived again from the WWW-Authenticate
            // challenge of this response.
            TM1RESTServerSecurity.SecurityMode securityMode = config.getIntegratedSecurityMode();

            if (TM1RESTServerSecurity.SecurityMode.OAUTH2 !=securityMode)
            {
            	 securityMode = TM1RESTServerSecurity.getSecurityModeFromHeader(this, httpResponse);
            }

            // Check security mode changed ...
            if (securityMode != config.getIntegratedSecurityMode())
            {
                // Reset Security Mode ...
                securityMode = TM1RESTServerSecurity.resetStaticTM1ServerSecurityMode(config.getServer(),
                                                                                     config.getPort(),
                                                                                     securityMode);
                // Updates the config and reapplies authorization with the last request passport.
                // It also drops the session cookie, which posts a close for the old session, so
                // the resend carries fresh credentials.
                config.setIntegratedSecurityMode(securityMode);
                config.setCAMPassport(mRequestCAMPassport);
                setAuthorization(mRequestCAMPassport);
                setTM1SessionIdCookie((HttpCookie)null);
                // setHeader replaces headers already copied into this request, so the new
                // Authorization overrides the old one instead of being added beside it.
                setRequestHeaders(httpMethod);

                // Resend same request ...
                httpResponse.close();
                // The first 401 response is closed before the same request object is sent again.
                httpResponse = executeRequest(httpMethod);
                statusCode = httpResponse.getStatusCode();
            }
            
            // After retrying indicate an error ...
            if( statusCode == HttpStatus.SC_UNAUTHORIZED &&
                TM1RESTServerSecurity.SecurityMode.BASIC == securityMode )
            {
                // Only a 401 that persists in BASIC mode, judged by the mode detected above,
                // becomes a logon failure; other modes fall through to the generic error handling
                // below.
                TM1RESTLogWrapper.log(TM1RESTLog.CONN_LOG_ON_OFF, LogLevel.ERROR,
                      "Unauthorized to Execute: [%s] to [%s] by [%s] locale [%s] HttpStatus [%d]",
                      httpMethod.getClass().getSimpleName(),
                      httpMethod.getURI().toString(),
                      config.getUserName(),
                      config.getRequestHeader(ACCEPT_LANGUAGE_HEADER),
                      Long.valueOf(statusCode));
                
                // Signal the logon failure explicitly.
                String contextInfo = TM1RESTODPException.getContextInformation(getConfig().getServer(), 
                		Integer.toString(getConfig().getPort()),
                        getConfig().getProductLocale());
                TM1RESTODPException providerException = new TM1RESTODPException(TM1RESTMessageKeys.CON_CANNOT_LOGIN, Long.toString(statusCode), contextInfo);
                IDataSource ds = getConfig().getDataSource();
                IDataSourceConnection dsConnection = ds.getDataSourceConnection();
                // Clears the resolved signon on the data source connection before raising
                // LogonFailureException with the UNAUTHORIZED sub code.
                dsConnection.invalidateResolvedSignon();
                throw new LogonFailureException(ds, LogonFailureException.SubCodeEnum.UNAUTHORIZED, providerException);
            }
        }

        // Read again because the 401 branch may have changed the mode; here it only selects the
        // name written to the logs.
        TM1RESTServerSecurity.SecurityMode securityMode = config.getIntegratedSecurityMode();
        if (statusCode < 400L)
        {
            // Set-Cookies from every successful response replace the previous list. The session
            // cookie, however, is captured only while none is held, so an existing session keeps
            // its cookie.
            List<HttpCookie> setCookies = httpResponse.getSetCookies();
            setSetCookies(setCookies);
            if (null == getTM1SessionIdCookie())
            {
                // find the TM1SessionId cookie and keep it for later requests.
                for(HttpCookie cookie : setCookies)
                {
                    // The first cookie whose name starts with TM1SessionId and that has a value is
                    // kept.
                    String cookieName = cookie.getName();
                    if (cookieName != null &&
                        cookieName.startsWith(TM1_SESSION_ID) &&
                        cookie.getValue() != null)
                    {
                        setTM1SessionIdCookie(cookie);

                        TM1RESTLogWrapper.log(TM1RESTLog.CONN_CLIENT, LogLevel.TRACE,
                                              "Set TM1Session: cookie [%s]", cookie.getValue());
                        break;
                    }
                }
            }
        }

        String userNameOrCAMPassport;
        // Chooses the identity shown in log lines: the constant CAMPassport for CAM rather than
        // the passport value, the identity name for OIDC and OAUTH2, and the user name otherwise.
        switch (securityMode)
        {
            case CAM:
                userNameOrCAMPassport = CAM_PASSPORT;
                break;
            case OIDC:
            case OAUTH2:
                userNameOrCAMPassport = config.getUserIdentityName();
                break;
            default:
                userNameOrCAMPassport = config.getUserName();
                break;
        }
        
        // With throwOnError false, an error response is returned open to the caller instead.
        if (throwOnError && statusCode >= 400L)
        {        	
	    	LogLevel logLevel = LogLevel.ERROR;
	        // A 404 is logged at INFO rather than ERROR.
	        if( HttpStatus.SC_NOT_FOUND == statusCode)
	        	logLevel = LogLevel.INFO;
	        
            TM1RESTLogWrapper.log(TM1RESTLog.CONN_CLIENT, logLevel,
                  "Failed to Execute: [%s] to [%s] by [%s] locale [%s] HttpStatus [%d]",
                  httpMethod.getClass().getSimpleName(),
                  httpMethod.getURI().toString(),
                  userNameOrCAMPassport,
                  config.getRequestHeader(ACCEPT_LANGUAGE_HEADER),
                  Long.valueOf(statusCode));

            // The reason phrase and JSON body are read before the response is closed, so the
            // exception can carry the server's error.
            String reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();
            IJsonObject jsonError = httpResponse.getJSONResponse();
            httpResponse.close();
            
            // A 404 leaves the session in place; any other error clears the cookie, which closes
            // that server session, so the next request authenticates anew.
            if (statusCode != HttpStatus.SC_NOT_FOUND)
            {
               // Invalidate the TM1Session cookie for any error other than HttpStatus.SC_NOT_FOUND,
               // so the TM1Session is recreated or an authentication error is issued.
            	setTM1SessionIdCookie((HttpCookie)null);
            }	

            // For example, status 500 with reason Internal Server Error gives the message [500]
            // Internal Server Error; the status code is attached so callers such as
            // getJsonResource can decide whether to retry.
            TM1RESTODPException ex = new TM1RESTODPException(TM1RESTMessageKeys.ERR_BAD_REQUEST, String.format(BAD_REQUEST_MSG_FORMAT, statusCode,
                    reasonPhrase));
            
            ex.setJsonError(jsonError);
            ex.setStatusCode(statusCode);
            throw ex;
        }
        // Elapsed time covers the whole call, including any resend after a 401.
        long elapsedTime = (System.currentTimeMillis() - startTime);
        TM1RESTLogWrapper.log(TM1RESTLog.CONN_CLIENT, LogLevel.TRACE,
              "Executed: [%s] to [%s] by [%s] locale [%s] in %d milliseconds.",
              httpMethod.getClass().getSimpleName(),
              httpMethod.getURI().toString(),
              userNameOrCAMPassport,
              config.getRequestHeader(ACCEPT_LANGUAGE_HEADER),
              Long.valueOf(elapsedTime));

        return httpResponse;
    }

    /**
     * Single POST with no retry; error statuses are not thrown, and the JSON body is returned
     * whatever the status. When an IOException occurs the method returns null.
     */
    public IJsonObject createResource(String path, String mediaType, IJsonObject model) throws IOException
    {
        IJsonObject jsonResponse = null;
        HttpRequestBase method = createPostRequest(path, mediaType, model);
        RESTClientResponse clientResponse = null;
        try
        {            
            clientResponse = executeMethod(method, false);
            jsonResponse = clientResponse.getJSONResponse();
        }
        catch (final IOException e)
        {
            this.close();
        }
        finally
        {
            if (clientResponse != null)
                clientResponse.close();
        }
        
        return jsonResponse;        
    }
    
    /**
     * Runs a POST through RESTClientAsyncRequest with a retry loop. Responses with 200 or 201, and
     * member-not-found errors, return the response JSON. Other statuses and exceptions are retried
     * through noMoreAttempts until it reports the fifth attempt.
     */
    public IJsonObject createResourceAsync(final String path, final String mediaType, final IJsonObject model, final ExecutionEnvironment executionEnvironment) 
    	throws IOException 
    {
        Callable<IJsonObject> asyncTask = new Callable<IJsonObject>()
        {

            @Override  
            public IJsonObject call() throws Exception
            {
                // Take the passport and the locale from the execution environment.
                Locale aLocale = null;
                // Both the passport and the locale come from the request environment; without one,
                // the previous mRequestCAMPassport is reused and no locale override happens.
                if (executionEnvironment != null &&
                    (executionEnvironment.getRequestEnvironment() != null))
                {
                    mRequestCAMPassport = executionEnvironment.getRequestEnvironment().getCAMPassport();
                    aLocale = executionEnvironment.getRequestEnvironment().getRunLocale();
                }

                // Set the Authorization header for this request.
                setAuthorization(mRequestCAMPassport);

                // Authorization is stored in the config before the POST is built, so it is copied
                // into the request.
                HttpRequestBase method = createPostRequest(path, mediaType, model);
                
                // Only ExecuteMDX requests get the environment's locale; the header copied from
                // the config is removed first, so the request carries a single Accept-Language.
                if (aLocale != null && path.startsWith(mExecuteMDXUri))
                {
                    method.removeHeaders(ACCEPT_LANGUAGE_HEADER);
                    method.addHeader(ACCEPT_LANGUAGE_HEADER, aLocale.toString());
                    TM1RESTLogWrapper.log(TM1RESTLog.DATA_MDX, LogLevel.TRACE, ACCEPT_LANGUAGE_HEADER + EQUALS_PARAM_STRING, aLocale.toString());
                }

                IJsonObject jsonResponse = null;
                RESTClientResponse clientResponse = null;

                // bStop marks that retries are exhausted; it changes what the catch block does on
                // a later exception.
                boolean bStop = false;
                int iAttempt = 1;
                while (true)
                {
                    try 
                    {
                        clientResponse = executeMethod(method, false);
                        long respCode = clientResponse.getStatusCode();
                        // A member-not-found error body counts as a final answer and is returned
                        // rather than retried.
                        if (HttpStatus.SC_OK == respCode || HttpStatus.SC_CREATED == respCode ||
                            isMemberNotFoundError(clientResponse))
                        {
                            jsonResponse = clientResponse.getJSONResponse();
                        }
                        else
                        {
                            // Other statuses retry. Once the fifth attempt is reached, the result
                            // is the response JSON, or a FAILED object with the status code when
                            // the body has no JSON.
                            bStop = noMoreAttempts(method, clientResponse, null, iAttempt);
                            if (!bStop)
                            {
                                ++iAttempt;
                                // continue still runs the finally block, so the failed response is
                                // closed before the request is resent.
                                continue;
                            }
                            else
                            {
                                jsonResponse = clientResponse.getJSONResponse();
                                if (null == jsonResponse)
                                {
                                    jsonResponse = createFailureObject(RESTStateEnum.FAILED, respCode);
                                }
                                RESTClient.this.close();
                            }
                        }
                    }
                    catch (final Exception exception)
                    {
                        // Once bStop is set, an exception becomes a FAILED object carrying the
                        // exception message, and the loop then ends.
                        if (bStop)
                        {
                            jsonResponse = createFailureObject(exception);
                        }
                        else
                        {
                            // Before bStop is set, an exception asks noMoreAttempts; when it
                            // reports exhaustion, bStop becomes true and continue runs the request
                            // once more, and that outcome decides the result. For example,
                            // exceptions on attempts 1 to 5 lead to a sixth execution, and a sixth
                            // exception yields a FAILED object.
                            bStop = noMoreAttempts(method, clientResponse, exception, iAttempt);
                            if (!bStop)
                            {
                                ++iAttempt;
                            }
                            continue;
                        }
                    } finally {
                        if (clientResponse != null)
                            clientResponse.close();
                    }
                    // Reached only after a final answer or a FAILED object; every retry path skips
                    // it through continue.
                    break;
                }
                return jsonResponse;
            }
        };
        RESTClientAsyncRequest<Callable<IJsonObject>> request = new RESTClientAsyncRequest<Callable<IJsonObject>>(this, asyncTask, executionEnvironment);
        try
        {
            IJsonObject jsonObject = request.call();
            return jsonObject;
        } 
        catch (IOException e)
        {
            this.close();
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_GET_RESOURCE_FAILED, 
                                          path, 
                                          config.getServer(),
                                          e.getLocalizedMessage());
        }
    }    

    /**
     * Returns false, after logging and sleeping, while attempt is below five, and true from
     * attempt five on. Callers start at 1 and increment after each false, so retries are logged as
     * attempts 2 to 5 of 5. The pause lasts the factory's keep-alive time, and an interrupted
     * sleep is ignored so the retry proceeds.
     */
    private static boolean noMoreAttempts(HttpRequestBase method, RESTClientResponse response, final Exception exception, int attempt)
    {
        if (attempt < FIVE_ATTEMPTS)
        {
        	String reason = UNKNOWN;
            if (response != null)
            {
                Long respCode = response.getStatusCode();
                String respCodeString = respCode.toString();
                String respErrorMsg = UNKNOWN;
                String errorMsg = response.getErrorMessage();
                if (errorMsg != null)
                	respErrorMsg = errorMsg;
                
                // For example, status 503 with no error message gives Status code: [503],
                // Response: [unknown].
                reason = String.format("Status code: [%s], Response: [%s]", respCodeString, respErrorMsg);
            }
            
            // An exception's message replaces the response details when both are present.
            if(exception != null)
            	reason = String.format("Reason: %s", exception.getLocalizedMessage());
            
            try
            {
                Thread.sleep(RESTClientFactory.getInstance().getKeepAliveMilliSeconds());
            }
            catch (InterruptedException e)
            {
            	// No action needed 
            }

            TM1RESTLogWrapper.log(TM1RESTLog.CONN_CLIENT, LogLevel.WARN,
            		  "Failed to Execute: [%s] to [%s]. [%s]. Retry attempt [%d] of [%d].",
            		  method.getClass().getSimpleName(),
            		  method.getURI().toString(),
            		  reason,
            		  Integer.valueOf(attempt+1),
                      Integer.valueOf(FIVE_ATTEMPTS));
            
            return false;
        }
        return true;
    }
    
    /**
     * Case-sensitive substring test on the response's error message; a null response or a null
     * message counts as no match.
     */
    private static boolean isMemberNotFoundError(RESTClientResponse response)
    {
        if (null != response && response.getErrorMessage() != null)
            return response.getErrorMessage().contains("member not found");
        return false;
    }

    /**
     * Returns the HTTP status code instead of throwing on error statuses; an IOException is
     * reported as 400.
     */
    public long deleteResource(String path) throws IOException
    {
        // Prefer is written into the shared config before the request is built, so it is copied
        // into the DELETE; the finally block resets it to null once the call ends.
        setRequestHeader("Prefer", "respond-async");
        HttpRequestBase method = createDeleteRequest(path, "application/json", config.getRunLocale());

        RESTClientResponse clientResponse = null;
        
        try
        {            
            clientResponse = executeMethod(method, false);
            return clientResponse.getStatusCode();
        }
        catch (final IOException e)
        {
            this.close();
            // return bad request ...
            return 400L;
        }        
        finally
        {
            setRequestHeader("Prefer", null); 
            if (clientResponse != null)
                clientResponse.close();
        }        
    }

    
    /**
     * Headers live in the config, not on a request; they reach a request only when setupMethod
     * copies them.
     */
    public void setRequestHeader(final String name, final String value)
    {
    	config.setRequestHeader(name, value);
    }

    public void setRequestCookie(final HttpCookie cookie)
    {
      	config.setCookie(cookie);
    }
   
    public HttpRequestBase createGetRequest(String path)
    {
        final HttpGet httpGet = new HttpGet();
        setupMethod(httpGet, path);
        return httpGet;
    }   

    @Override
    public void close()
    {
        // Nothing to release.
    }

    public void accept(String mediaType)
    {
    	setRequestHeader("Accept",mediaType);
    }

    /**
     * Uses only the passport stored in the config.
     */
    public void setAuthorization()
    {
        setAuthorization(null);
    }
    
    /**
     * We normally call setAuthorization without the camPassport and it will use the camPassport stored in RESTClientConfig
     * In few cases, we have to pass in the passport string that comes from the caller. 
     * 
     * @param camPassport -  the request cam passport.
     */
    public void setAuthorization(final String camPassport)
    {
        // The header written depends on the configured security mode. For BASIC and MIXED_BASIC a
        // held session cookie replaces credentials. For CAM it replaces the stored passport, but a
        // passport passed in is still sent. For OIDC the cookie accompanies the tokens.
        switch(config.getIntegratedSecurityMode())
        {
           case CAM:     
               // For example, with no cookie and a null argument, an empty stored passport throws
               // CON_SIGNON_MISSING_PARAMETERS, and a non-empty one is sent as CAMPassport
               // followed by its value.
               if (null != camPassport)
                  setRequestHeader(AUTHORIZATION_HEADER,CAMPASSPORT_AUTHORIZATION + camPassport);
               if (getTM1SessionIdCookie() != null)
                    setRequestCookie(getTM1SessionIdCookie());
               else if (null == camPassport && config.getCAMPassport().isEmpty())
                   throw new TM1RESTODPException(TM1RESTMessageKeys.CON_SIGNON_MISSING_PARAMETERS, config.getServer());
               else if (null == camPassport)
                 setRequestHeader(AUTHORIZATION_HEADER,CAMPASSPORT_AUTHORIZATION + config.getCAMPassport());
               break;
           case OIDC:
               if (config.getOIDCAccessToken() != null)
                   setRequestHeader(AUTHORIZATION_HEADER,BEARER_TOKEN + config.getOIDCAccessToken());
               if (config.getOIDCIdToken() != null)
                  setRequestHeader(OIDC_ID_TOKEN,config.getOIDCIdToken());
               if (getTM1SessionIdCookie() != null)
                    setRequestCookie(getTM1SessionIdCookie());
               break;
           case OAUTH2:
               // A token is obtained through the config on every call, and every Set-Cookie of the
               // last successful response is replayed.
               String oauth2Token = config.getOAuth2Token(client);
               setRequestHeader(AUTHORIZATION_HEADER,BEARER_TOKEN + oauth2Token);
			   List<HttpCookie> setCookies = mSetCookies;
               if (setCookies != null)
               {
                   for(HttpCookie cookie : setCookies)
                       setRequestCookie(cookie);
               }
               break;               
           case BASIC:
           case MIXED_BASIC:
        	   // An empty user name throws. For example, user ab and password cd give the string
        	   // ab:cd, encoded as YWI6Y2Q=, so the header reads Basic YWI6Y2Q=; a null password
        	   // is sent as empty. getBytes uses the platform default charset.
        	   if (getTM1SessionIdCookie() != null)
        		   setRequestCookie(getTM1SessionIdCookie());
               else if (config.getUserName().isEmpty())
            	   throw new TM1RESTODPException(TM1RESTMessageKeys.CON_SIGNON_MISSING_PARAMETERS, config.getServer());
        	   else
        	   {
        		   String logon = safeString(config.getUserName()) + ":" + safeString(config.getPassword());
        		   byte[] encodedBytes = Base64.encodeBase64(logon.getBytes());
                   setRequestHeader(AUTHORIZATION_HEADER,BASIC_AUTHORIZATION + new String(encodedBytes));
        	   }
               break;
           case DISTRIBUTED:
                // Distributed mode raises a not-yet-supported error.
                throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "connectDistributed()");
           case WIA:     
           case MIXED_WIA:
        	   // The crypto handle is base64-encoded into a Negotiate header; an empty handle
        	   // throws CON_SIGNON_MISSING_PARAMETERS.
        	   String token = config.getCAMCryptoHandle();
        	   if (token.isEmpty())
                   throw new TM1RESTODPException(TM1RESTMessageKeys.CON_SIGNON_MISSING_PARAMETERS, config.getServer());
        	   else
        	   {
        		   byte[] encodedBytes = Base64.encodeBase64(token.getBytes());
                   setRequestHeader(AUTHORIZATION_HEADER,NEGOTIATE_AUTHORIZATION + new String(encodedBytes));
        	   }
               break;
           default:
               throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_ERROR, "IntegratedSecurityMode?");
        }
    }
    
    /**
     * Stored as Accept-Language for requests built later.
     */
    public void setLocale(String locale)
    {
    	setRequestHeader(ACCEPT_LANGUAGE_HEADER, locale);
    }

    /**
     * Use mUseFillerMemberConfig as default
     */
    public void setUseFillerMembers()
    {
        setUseFillerMembers (mUseFillerMemberConfig);
    }
    
    /**
     * Set whether filler members should be added in MDX queries or not.
     * @param enable
     */
    public void setUseFillerMembers (boolean enable)
    {
        setRequestHeader(TM1_USE_FILLER_MEMBERS, Boolean.toString(enable));
    }

    @Override
    public String toString()
    {
        return config.toString();
    }
    
    public TM1RESTServerSecurity.SecurityMode getSecurityMode()
    {
        return config.getIntegratedSecurityMode();
    }
    
    /**
     * Overwrites every credential field in the config; the Authorization header changes only at
     * the next setAuthorization call.
     */
    public void setAuthorizationParameters(final String aUserName, 
                                           final String aPassword, 
                                           final String aUserIdentityName,
                                           final String aCAMPassport,
                                           final String aCAMCryptoHandle,
                                           final String aOIDCIdToken,
                                           final IEncryptedObject<String> aOIDCAccessToken,
                                           final String aUserUniqueSecurityName)
    {
        config.setUserName(aUserName);
        config.setPassword(aPassword);
        config.setCAMPassport(aCAMPassport);
        config.setCAMCryptoHandle(aCAMCryptoHandle);
        config.setOIDCIdToken(aOIDCIdToken);
        config.setOIDCAccessToken(aOIDCAccessToken);
        config.setUserIdentityName(aUserIdentityName);
        config.setUserUniqueSecurityName(aUserUniqueSecurityName);
    }

    public void setAuthorizationParameters(final ConnectionParameters connParams,
                                           final IExecutionEnvironment execEnv)
    {
        // Defaults to 8001 when absent, and is used only to recognise the OAUTH2 port sentinel
        // (-2) below.
        int portNumber = connParams.intValueOf(TM1RESTServerPortParameter.class, 8001);
        config.setUserName(connParams.valueOf(TM1RESTUserNameParameter.class, String.class));
        config.setPassword(connParams.valueOf(TM1RESTPasswordParameter.class, String.class));
        config.setCAMPassport(connParams.valueOf(CAMPassportParameter.class, String.class));
        config.setCAMCryptoHandle(connParams.valueOf(CAMCryptoHandleParameter.class, String.class));
        config.setOIDCIdToken(connParams.valueOf(TM1RESTOIDCIdTokenParameter.class, String.class));
        TM1RESTOIDCAccessTokenParameter oidcAccessToken = connParams.get(TM1RESTOIDCAccessTokenParameter.class);
        // A missing access token parameter stores null.
        IEncryptedObject<String> token = null;
        if (oidcAccessToken != null)
            token = oidcAccessToken.value();
        config.setOIDCAccessToken(token);
        
        // user identity from CAM authenticated user, with default name from connection parameter
        String userIdentityName = "";
        // Without a CMUserIdentity parameter the name stays empty. With one, the OAUTH2 port takes
        // the name from the execution environment first, and a null or empty result falls back to
        // the parameter's default name.
        final CMUserIdentity cmUserIdentity = connParams.get(CMUserIdentity.class);
        if(cmUserIdentity != null)
        {
            if (OAUTH2_PORT == portNumber)
            {
                // get the name from Bibus environment
                userIdentityName = CMUserIdentity.getUserName(execEnv);
            }

            if(null == userIdentityName || userIdentityName.isEmpty())
            {
                userIdentityName = cmUserIdentity.getDefaultName();
            }            
        }
        config.setUserIdentityName(userIdentityName);

        // Get the user unique security name
        String userUniqueSecurityName = "";
        // Empty when the parameter is absent.
        final CMUserUniqueSecurityName cmUserUniqueSecurityName = connParams.get(CMUserUniqueSecurityName.class);
        if(cmUserUniqueSecurityName != null)
        {
            userUniqueSecurityName = cmUserUniqueSecurityName.getUniqueSecurityName();
        }            
        config.setUserUniqueSecurityName(userUniqueSecurityName);
        
    }

    public RESTClientConfig getConfig()
    {
        return config;
    }
    
    // section: private implementation -----------------------------------------
    private HttpRequestBase createPostRequest(String path, String mediaType, IJsonObject resource)
    {
        final HttpPost httpPost = new HttpPost();
        // Accept is set in the config before setupMethod copies headers, so it also stays set for
        // requests built later.
        accept(mediaType);
        setupMethod(httpPost, path);
        // The body is the JSON text of the model in UTF-8, with Content-Type set to the media
        // type.
        final HttpEntity inputStreamEntity = new StringEntity(resource.toString(), "UTF-8");
        ((StringEntity)inputStreamEntity).setContentType(mediaType);
        httpPost.setEntity(inputStreamEntity);
        return httpPost;
    }    

    private HttpRequestBase createDeleteRequest(String path, String mediaType, String locale)
    {
        final HttpDelete httpDelete = new HttpDelete();
        accept(mediaType);
        // Authorization comes from the stored passport; Accept, Authorization and the locale are
        // all stored before setupMethod copies them.
        setAuthorization();
        setLocale(locale);
        setupMethod(httpDelete, path);
        return httpDelete;
    }    

    private URI buildURI(String uri) throws URISyntaxException
    {
        String query = null;
        // Splits at the last question mark; for example, /api/v1/Cubes?$top=5 gives the path
        // /api/v1/Cubes and the query $top=5.
        int qPos = uri.lastIndexOf(QUESTION_MARK);
        String path;
        if (-1 == qPos)
        {
            path = uri;
        }
        else
        {
            path = uri.substring(0, qPos);
            query = uri.substring(qPos + 1);
        }
        
        // Either port sentinel takes scheme, host, port and base path from the host connection
        // parameter.
        if (UNDEFINED_PORT == config.getPort() || OAUTH2_PORT == config.getPort())
        {
            // Without a port, the URI is built from the host connection parameter.
            URI aUri = new URI(config.getHostConnectionParam());
            StringBuilder sb = new StringBuilder(aUri.getPath());
            // A base path ending in a slash drops the first character of the path, which is taken
            // to be a slash; for example, base /tm1/ and path /Cubes give /tm1/Cubes.
            if (sb.length() > 0 && sb.charAt(sb.length()-1) == '/')
                sb.append(path.substring(1));
            else
                sb.append(path);
            // The multi-argument URI constructor quotes illegal path characters; the query is
            // appended afterwards as given, without that quoting.
            URI pathURI = new URI(aUri.getScheme(), null, aUri.getHost(), aUri.getPort(), sb.toString(), null, null);
            if (null == query) 
                return pathURI;
            else
                return URI.create(pathURI.toString() + QUESTION_MARK + query);            
        }
        else
        {
            // With a port, the URI is built from the configured scheme, server and port.
            URI pathURI = new URI(config.getScheme(),null, config.getServer(), config.getPort(), path, null, null);
            if (null == query) 
                return pathURI;
            else
                return URI.create(pathURI.toString() + QUESTION_MARK + query);
        }        
    }

    private Collection<Header> getRequestHeaders()
    {
        return config.getRequestHeaders();
    }

    /**
     * Private shorthand that throws on error statuses and processes 401 responses.
     */
    private RESTClientResponse executeMethod(final HttpRequestBase httpMethod) throws IOException
    {
        return executeMethod(httpMethod, true);
    }

    private void setupMethod(HttpRequestBase httpMethod, String path)
    {
        try
        {
            close();
            httpMethod.setURI(buildURI(path));
            // Headers are added as the config holds them now; later config changes reach this
            // request only through setRequestHeaders.
            copyRequestHeaders(httpMethod);
        }
        catch (final Exception e)
        {
            // Any failure, including URISyntaxException, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Add the preplanned headers to the request. 
     * @param request
     */
    private void copyRequestHeaders(final HttpRequestBase request)
    {
        // addHeader appends, so a header already on the request would appear twice; this is why
        // createResourceAsync removes Accept-Language before adding its own.
        for (Header header : getRequestHeaders())
        {
            request.addHeader(header);
        }
    }
    
    /**
     * Set all headers to the request.
     * @param request
     */
    private void setRequestHeaders(final HttpRequestBase request)
    {
        // setHeader overwrites a header of the same name; executeMethod uses this when resending
        // after a 401.
        for (Header header : getRequestHeaders())
        {
            request.setHeader(header);
        }
    }
    
    private RESTClientResponse executeRequest(final HttpRequestBase httpMethod) throws ClientProtocolException, IOException
    {
        RESTClientResponse clientResponse = null;
        // Without a future service, the client runs the request on this thread.
        if (null == this.futureRequestExecutionService)
        {
            clientResponse = new RESTClientResponse(client.execute(httpMethod));
        }
        else
        {

            FutureTaskResponseHandler handler = new FutureTaskResponseHandler();
            // The handler captures the response, and task.get blocks until the request completes.
            HttpRequestFutureTask<Boolean> task = this.futureRequestExecutionService.execute(httpMethod, null, handler);

            try
            {
                task.get();
            }
            catch (InterruptedException iEx)
            {
                // Interruption and execution failures both become ERR_BAD_REQUEST with 400 in the
                // message.
                throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_BAD_REQUEST, String.format(BAD_REQUEST_MSG_FORMAT, HttpStatus.SC_BAD_REQUEST, iEx.getLocalizedMessage()));
            }
            catch (ExecutionException eEx)
            {
                throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_BAD_REQUEST, String.format(BAD_REQUEST_MSG_FORMAT, HttpStatus.SC_BAD_REQUEST, eEx.getLocalizedMessage()));
            }

            clientResponse = handler.getClientResponse();
        }

        return clientResponse;
    }

    public HttpCookie getTM1SessionIdCookie()
    {
        return mTM1SessionIdCookie;
    }

    /**
     * Replacing or clearing the cookie first closes the current server session, which itself sets
     * the field to null, and then stores the new value; passing null therefore ends the session.
     */
    public void setTM1SessionIdCookie(HttpCookie tm1SessionIdCookie)
    {
        // Close the existing TM1Session.
        if (mTM1SessionIdCookie != null)
        {
            closeTM1Session();
        }
        mTM1SessionIdCookie = tm1SessionIdCookie;
    }
    
    private void setSetCookies(List<HttpCookie>  setCookies)
    {
         mSetCookies = setCookies;
    }

    public String getExecuteMDXUri()
    {
        return mExecuteMDXUri;
    }

    /**
     * Posts ActiveSession/Close with the held cookie. The cookie stays in the field during the
     * call, so executeMethod does not capture a new session cookie from the close response. Errors
     * are traced, not thrown, and the finally block always sets the cookie to null, closes the
     * response and asks the factory to close connections idle for zero milliseconds.
     */
    public void closeTM1Session()
    {
        // No TM1Session to close.
        if (null == mTM1SessionIdCookie)
            return;

        // Set the cookie ...
        setRequestCookie(mTM1SessionIdCookie);
 
        // Set uri to Close TM1Session
        ODataUriBuilder uriBuilder = new ODataUriBuilder();
        // Built without a service root, unlike getUriBuilder.
        uriBuilder.entity("ActiveSession").action("Close"); 
        IJsonObject jsonObj = mIJsonFactory.createObject();
        // createPostRequest also sets Accept to application/json in the config as a side effect.
        HttpRequestBase method = createPostRequest(uriBuilder.toString(), "application/json", jsonObj);

        RESTClientResponse clientResponse = null;
        
        try
        {            
            // The false parameter means it does not throw if the HTTP status code is an error.
            clientResponse = executeMethod(method, false);

            TM1RESTLogWrapper.log(TM1RESTLog.CONN_CLIENT, LogLevel.TRACE, 
                                  "Close TM1Session: cookie [%s]", mTM1SessionIdCookie.getValue());
        }
        catch (Exception ex)
        {
            TM1RESTLogWrapper.log(TM1RESTLog.CONN_CLIENT, LogLevel.TRACE, ex,
                                 "Failed to close TM1Session: cookie [%s]", mTM1SessionIdCookie.getValue());
            this.close();
        }
        finally
        {
            // At the end set the session id cookie to null of course ...
            mTM1SessionIdCookie = null;
            
            if (clientResponse != null)
               clientResponse.close();
            RESTClientFactory.getInstance().closeIdleConnections(0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * create a ODataUriBuilder with main URI built from the url start portion.
     * @return
     */
    public static ODataUriBuilder getDefaultUriBuilder()
    {
        return new ODataUriBuilder(RESTClientConfig.getDefaultServiceRoot());
    }
   
	/**
	 * Create a Failure IJsonObject from the Exception e
	 * @param e Exception
	 * @return IJsonObject returned from e with a state failure
	 */
	@SuppressWarnings({ "deprecation" })
	IJsonObject createFailureObject(Exception e) 
	{
		// Adds the exception's localized message under the error key to a FAILED object.
		IJsonObject jExceptionObj = createFailureObject(RESTStateEnum.FAILED);
		jExceptionObj.put("error", e.getLocalizedMessage());
		return jExceptionObj;
	}

	IJsonObject createFailureObject(RESTStateEnum state)
	{
		// The status code defaults to -1 when none is known.
		return createFailureObject(state, UNKNOWN_STATUS_CODE);
	}
	
	IJsonObject createFailureObject(RESTStateEnum state, long statusCode)
	{
		IJsonObject jsonFailureObj = getJsonFactory().createObject();
		RESTStateEnum.setState(state, jsonFailureObj);
		RESTStateEnum.setStatusCode(statusCode, jsonFailureObj);
		return jsonFailureObj;
	}
	
	/**
	 * Check a string for null and return an empty string if null.
	 * @param string   String to add to authorization ...
	 * @return   Not a null string ...
	 */
	static String safeString(String string)
	{
	   if(null == string)
	      return "";
	   else
	      return string;
	}
    
    /**
     * A null id does nothing. Otherwise it deletes the Cellsets entity for the id through
     * deleteResource: a 204 is traced as removed, and any other code is traced together with that
     * code.
     */
    public void deleteCellset(String cellSetId)
    {
        if (null == cellSetId)
            return;
        
        ODataUriBuilder uriBuilder = getUriBuilder();
        uriBuilder.reset();
        uriBuilder.entityId("Cellsets", cellSetId);
        try
        {
            // deleteResource maps transport failures to 400, so they appear here as a traced code
            // rather than an exception.
            long respCode = this.deleteResource(uriBuilder.toString());
            if (HttpStatus.SC_NO_CONTENT == respCode)
                TM1RESTLogWrapper.log(TM1RESTLog.DATA_QUERY_RESULTSET, LogLevel.TRACE, "Cell set has been removed [%s].", cellSetId);
            else
                TM1RESTLogWrapper.log(TM1RESTLog.DATA_QUERY_RESULTSET, LogLevel.TRACE, "Cell set had been removed [%s]. Response code=%d.", cellSetId, Long.valueOf(respCode));
        }
        catch (IOException e)
        {
            TM1RESTLogWrapper.log(TM1RESTLog.DATA_QUERY_RESULTSET, LogLevel.ERROR, "Failed to remove the Cell set [%s]. Reason: [%s].", cellSetId, e.getLocalizedMessage());
        }
    }
	  
    /**
     * Returns the configuration property whether filler members are used.
     * 
     * @return true if the fillerMember feature is enabled, otherwise false
     */
    public static boolean getPAUseFillerMemberConfig()
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // Defaults to true when the property is absent.
        return configuration.getBooleanProperty("queryExecution.paUseFillerMember[@enabled]", true);
    }
    
    /**
     * Returns the configuration property whether to set root members. 
     * 
     * @return true if the feature is enabled, otherwise false
     */
    public static boolean getPAUseRootMembersConfig()
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // Defaults to false when the property is absent.
        return configuration.getBooleanProperty("queryExecution.paUseRootMembers[@enabled]", false);
    }

}
