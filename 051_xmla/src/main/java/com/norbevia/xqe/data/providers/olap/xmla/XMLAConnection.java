package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.olap.common.BiBusHeaderElementParameter;
import com.norbevia.xqe.data.olap.common.CAMPassportElementParameter;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.connection.parameters.CatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.PasswordParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ProviderTypeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ServerParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UpperCaseCatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserIDParameter;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.xmla.parser.xmla.IPropertyFilter;
import com.norbevia.xqe.data.providers.olap.xmla.query.IQueryListener;
import com.norbevia.xqe.data.providers.olap.xmla.query.QueryBase;
import com.norbevia.xqe.data.providers.olap.xmla.query.XMLACancelQueryCS;
import com.norbevia.xqe.data.providers.olap.xmla.query.XMLADiscoverQuery;
import com.norbevia.xqe.data.providers.olap.xmla.query.XMLAExecuteCancelQueryX8;
import com.norbevia.xqe.data.providers.olap.xmla.query.XMLAExecuteStatementQuery;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARow;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARowset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.LocaleConverter;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.httpclient.ConnectionPoolTimeoutException;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.dom4j.Element;

/**
 * XMLA provider connection. In addition to handling physical connections with server, this class provides several execute functions to send requests to DM server.
 */
public final class XMLAConnection extends DefaultConnection {
	private static final String	HTTP						= "http";
	private static final int	HTTP_DEFAULT_PORT			= 80;
	private static final String	HTTPS						= "https";
	private static final int	HTTPS_DEFAULT_PORT			= 443;
	private static final String	SCHEME_SEP					= "://";
	private static final String	CREDENTIALS_SEP				= "@";
	private static final String	PORT_SEP					= ":";
	private static final String	CONTEXT_PATH_SEP			= "/";
	private static final String	EMPTY_STRING				= "";
	private static final String	CANCEL						= "Cancel";
	private static final String	ERRMSG_CONNECTION_ALREADY_OPEN
															= "The connection was already open.";
	private static final String	LOGMSG_SESSION_EXPIRED		= "Session has expired with SessionId=";
	private static final String	LOGMSG_SESSION_REQUIRED		= "A new Session is required.";
	private static final String	LOGMSG_USING_PROPERTIES		= "Using Properties: ";

	private static final char	CHAR_10						= 10;
	private static final char	CHAR_13						= 13;


	private final HostConfiguration hostConfig = new HostConfiguration();
	private String contextPath = EMPTY_STRING;
	private boolean secureConnection = false;
	private String dataSourceName = null;
	private String dataSourceInfo = null;
	private boolean dataSourceInfoResolved = false;
	private String catalog = EMPTY_STRING;
	private Locale locale = null;
	private String cachedC8Locale = null;
	private String cachedLCID = null;
	private XMLACredentials credentials = null;
	private String passport = null;
	private Element passportElement = null;
	private Element biBusHeaderElement = null;
	private HttpConnection httpConnection = null;
	private HttpClient httpClient = null;
	private final HttpClientParams httpClientParams = new HttpClientParams();
	private final HttpState httpState = new HttpState();
	private final AtomicBoolean recycleConnection = new AtomicBoolean(true);
	private final XMLAQueryListener queryListener = new XMLAQueryListener();
	private XMLASession session = null;
	private KeyValueList dataSourceProperties = null;
	private XMLACapabilities capabilities = null;
	private final StringBuilder mdxNormalizeBuffer = new StringBuilder();


	/**
	 * Ctor
	 */
	XMLAConnection(XMLADataProvider theDataProvider) {
		super(theDataProvider);
	}

	/**
	 * @return The data provider that owns this connection.
	 */
	public XMLADataProvider getXMLADataProvider() {
		return (XMLADataProvider) getDataProvider();
	}
	
	/**
	 * @return Host name.
	 */
	public String getHostName() {
		return hostConfig.getHost();
	}

	/**
	 * @return Host port.
	 */
	public int getHostPort() {
		return hostConfig.getPort();
	}

	public void setHost(String theHostName, int theHostPort) {
		hostConfig.setHost(theHostName, theHostPort);
	}

	/**
	 * @return The context path. This may be <code>null</code>.
	 */
	public String getContextPath() {
		return contextPath;
	}

	/**
	 * Sets the context path.
	 * 
	 * @param theContextPath The context path. This may be <code>null</code>.
	 */
	public void setContextPath(String theContextPath) {
		// Example: "xmla" becomes "/xmla". Null stays null and is appended as-is by getURLString.
		contextPath = theContextPath;
		if (null != contextPath)
			if (!contextPath.startsWith(CONTEXT_PATH_SEP))
				contextPath = CONTEXT_PATH_SEP+contextPath;
	}

	/**
	 * @return <code>true</code> if the connection established using the https protocol.
	 */
	public boolean isSecureConnection() {
		return secureConnection;
	}

	/**
	 * Sets whether the connection is secure.
	 * 
	 * @param isSecureConnection <code>true</code> to use the https protocol.
	 */
	public void setSecureConnection(boolean isSecureConnection) {
		secureConnection = isSecureConnection;
	}

	/**
	 * Sets the connection properties using a full uri.
	 * 
	 * @param theUri The connection uri.
	 */
	public void setURI(String theUri) {
		int resolvedPort = -1;
		String resolvedHostName;

		String uri = theUri;

		// Determine the uri scheme.

		int pos = theUri.indexOf(SCHEME_SEP);
		if (pos >= 0) {
			String scheme = uri.substring(0, pos);
			// Everything after the scheme is parsed further. The scheme only sets the default port
			// and the secure flag.
			uri = theUri.substring(pos+SCHEME_SEP.length());
			if (HTTP.equals(scheme)) {
				resolvedPort = HTTP_DEFAULT_PORT;
				secureConnection = false;
			}
			else if (HTTPS.equals(scheme)) {
				resolvedPort = HTTPS_DEFAULT_PORT;
				secureConnection = true;
			}
			else
				throw new XMLAException(XMLAMessageKeys.CON_BAD_URI_SCHEME, scheme);
		}

		// Check for an embedded user name/password, which is not allowed.

		pos = uri.indexOf(CREDENTIALS_SEP);
		// The "@" check runs on the whole remainder, so an "@" anywhere in the path is rejected
		// too.
		if (pos >= 0)
			throw new XMLAException(XMLAMessageKeys.CON_EMBEDDED_CREDENTIALS);

		// Resolve the context path, if specified.

		pos = uri.indexOf(CONTEXT_PATH_SEP);
		if (pos >= 0) {
			// The path is cut off before the port is parsed, so "host:80/x" yields port "80", not
			// "80/x".
			setContextPath(uri.substring(pos+CONTEXT_PATH_SEP.length()));
			uri = uri.substring(0, pos);
		}
		else
			setContextPath(null);

		// Resolve the host name and port, if specified.

		pos = uri.indexOf(PORT_SEP);
		if (pos >= 0) {
			String strPort = uri.substring(pos+PORT_SEP.length());
			try {
				// An explicit port overrides the scheme default.
				resolvedPort = Integer.parseInt(strPort);
			}
			catch (NumberFormatException ex) {
				throw new XMLAException(XMLAMessageKeys.CON_BAD_URI_PORT, ex, strPort);
			}
			resolvedHostName = uri.substring(0, pos);
		}
		else
			resolvedHostName = uri;
		if (0 == resolvedHostName.length())
			throw new XMLAException(XMLAMessageKeys.CON_EMPTY_URI_HOST, uri);
		setHost(resolvedHostName, resolvedPort);
	}

	/**
	 * @return The data source name. This may be <code>null</code>.
	 */
	public String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * Sets the data source name.
	 * 
	 * @param theDataSourceName The data source name. This may be <code>null</code>.
	 */
	public void setDataSourceName(String theDataSourceName) {
		dataSourceName= theDataSourceName;
	}

	/**
	 * @return The name of the Catalog to use during query execution. This may be <code>null</code>.
	 */
	public String getCatalog() {
		return catalog;
	}

	/**
	 * Sets the name of the Catalog to use during query execution.
	 * 
	 * @param theCatalog The name of the Catalog to use during query execution. This may be <code>null</code>.
	 */
	public void setCatalog(String theCatalog) {
		catalog = theCatalog;
	}

	/**
	 * @return The locale that is used to control the display of the data in the result set, such as formatted values. This will not be <code>null</code>.
	 */
	public Locale getLocale() {
		if (null == locale)
			return Locale.getDefault();
		return locale;
	}

	/**
	 * Sets the locale that is used to control the display of the data in the result set, such as formatted values.
	 * 
	 * @param theLocale The locale to use. This may be <code>null</code>.
	 */
	public void setLocale(Locale theLocale) {
		locale = theLocale;
	}

	/**
	 * @return The locale qualified for the LCID properties.
	 */
	public String getLCID() {
		// Computed once from the locale current at first use. A later setLocale does not refresh
		// this cache; the same holds for getC8Locale.
		if (null == cachedLCID)
			cachedLCID = LocaleConverter.toLCID(getLocale());
		return cachedLCID;
	}

	/**
	 * @return The locale qualified for the C8 localized properties.
	 */
	public String getC8Locale() {
		if (null == cachedC8Locale)
			cachedC8Locale = LocaleConverter.localeToStr(getLocale());
		return cachedC8Locale;
	}

	/**
	 * @return The key-value properties that describe the current data source.
	 */
	public KeyValueList getDataSourceProperties() {
		return dataSourceProperties;
	}

	/**
	 * @return The capabilities of the current data source. This may be <code>null</code> if the data source capabilities have yet to be resolved.
	 */
	public XMLACapabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * @return The credentials used when connecting to DM server. This may be <code>null</code>.
	 */
	public XMLACredentials getCredentials() {
		return credentials;
	}

	/**
	 * @return The passport used when connecting to DM server. This may be <code>null</code>.
	 */
	public String getPassport() {
		return passport;
	}

	/**
	 * Sets the credentials to use when executing requests to the server.
	 * 
	 * @param theCredentials The credentials. This may be <code>null</code>.
	 */
	public void setCredentials(XMLACredentials theCredentials) {
		credentials = theCredentials;
		if (null != credentials) {
			// Credentials apply to any host and realm, and are sent preemptively without waiting
			// for a challenge. Null removes them and turns preemptive sending off.
			Credentials defaultcreds = new UsernamePasswordCredentials(credentials.getUsername(), credentials.getPassword());
			httpState.setCredentials(AuthScope.ANY, defaultcreds);
			httpClientParams.setAuthenticationPreemptive(true);
		}
		else {
			httpState.clearCredentials();
			httpClientParams.setAuthenticationPreemptive(false);
		}
	}

	/**
	 * Sets the CAM passport to use when executing requests to the server.
	 * 
	 * @param thePassport The CAM passport. This may be <code>null</code>.
	 */
	public void setPassport(String thePassport) {
		passport = thePassport;
	}

	public void setPassportElement(Element thePassportElement) {
		passportElement = thePassportElement;
	}
	
	public void setBiBusHeaderElement(Element theBiBusHeaderElement) {
		biBusHeaderElement = theBiBusHeaderElement;
	}

	/**
	 * @return The current session. This may be <code>null</code>.
	 */
	public XMLASession getSession() {
		return session;
	}

	/**
	 * Sets the session for the connection.
	 * 
	 * @param theSession The connection session. This may be <code>null</code>.
	 */
	void setSession(XMLASession theSession) {
		session = theSession;
	}

	/**
	 * Opens the connection to the data source.
	 * 
	 * @throws XMLAException If the connection fails to open.
	 */
	public void open() {
		// open may be called only once until close clears httpConnection.
		if (null != httpConnection)
			throw new IllegalStateException(ERRMSG_CONNECTION_ALREADY_OPEN);
		String providerType=this.getConnectionParameters().valueOf(ProviderTypeParameter.class, String.class);
		XMLAConfig currConfig=XMLAConfigManager.getConfig(providerType);
				
		XQELogger logger = XMLALog.getLogger("Connection");
		if (logger.isOn(LogLevel.INFO)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("XMLAConnection.open() with HostConfig=").append(hostConfig).append(", ContextPath=")
			.append(contextPath).append(", SecureConnection=").append(secureConnection).append(
						", Catalog=").append(catalog).append(", Locale=").append(locale).append(
								", PassportElement=").append(null != passportElement ? "***" : null).append(
										", BiBusHeaderElement=").append(null != biBusHeaderElement ? "***" : null).append(
												", HTTPConnectionTimeout=").append(currConfig.getHTTPConnectionTimeout()).append(
														", HTTPSoTimeout=").append(currConfig.getHTTPSoTimeout());
			logger.log(LogLevel.INFO, buffer.toString());
		}
		try {
			// The connection is opened here, before the HttpClient exists. The manager below only
			// reopens it when it is found closed.
			httpConnection = CryptoProvider.createHttpConnection(hostConfig.getHost(), hostConfig.getPort(), secureConnection);
			httpConnection.getParams().setStaleCheckingEnabled(true);
			httpConnection.getParams().setConnectionTimeout(currConfig.getHTTPConnectionTimeout());
			httpConnection.getParams().setSoTimeout(currConfig.getHTTPSoTimeout());
			httpConnection.open();
			
			// Cookies from a previous open are discarded so a new connection does not send stale
			// server state.
			httpState.clearCookies();

			// Each connection gets its own single-connection manager.
			httpClient = new HttpClient(httpClientParams, new XMLAHttpConnectionManager());
			httpClient.setState(httpState);
			httpClient.setHostConfiguration(hostConfig);
		}
		catch (Throwable ex) {
			logger.log(LogLevel.ERROR, ex);
			throw new XMLAException(XMLAMessageKeys.CON_CONNECTION_FAILED, ex, getURLString());
		}
	}
	
	/**
	 * @return The connection URL string.
	 */
	private String getURLString() {
		StringBuilder httpInfo = new StringBuilder();
		if (secureConnection)
			httpInfo.append(HTTPS);
		else
			httpInfo.append(HTTP);
		httpInfo.append(SCHEME_SEP);
		httpInfo.append(hostConfig.getHost());
		httpInfo.append(PORT_SEP);
		httpInfo.append(hostConfig.getPort());
		httpInfo.append(getContextPath());
		return httpInfo.toString();
	}	
	
	
	/**
	 * Opens a connection to the data source using the specified connection parameters.
	 * 
	 * @param theConnectParams The connection parameters.
	 * @throws XMLAException If a connection cannot be established.
	 */
	public void open(ConnectionParameters theConnectParams) {
		setConnectionParameters (theConnectParams);
		setURI(theConnectParams.valueOf (ServerParameter.class, String.class));
		// The UseSSL parameter forces https even when the server URI says http. It must come after
		// setURI, which resets the flag.
		if (theConnectParams.contains (UseSSLParameter.class))
			setSecureConnection(true);
		String catalogName =theConnectParams.valueOf (CatalogParameter.class, String.class);
		if (catalogName!=null && catalogName.length()>0)
			setCatalog(catalogName);
		// When both are present, the upper-case catalog replaces the plain one.
		catalogName = theConnectParams.valueOf (UpperCaseCatalogParameter.class, String.class);
		if (catalogName!=null && catalogName.length()>0)
			setCatalog (catalogName);
		// A missing run locale leaves the locale null, so getLocale falls back to the JVM default.
		setLocale (theConnectParams.valueOf (RunLocaleParameter.class, Locale.class));
		String userId = theConnectParams.valueOf (UserIDParameter.class, String.class);
		String password = theConnectParams.valueOf(PasswordParameter.class,String.class);
		if (null!=userId && userId.length()>0)
			this.setCredentials (new XMLACredentials(userId, password));
		Element camPassportElement = theConnectParams.valueOf(CAMPassportElementParameter.class, Element.class);
		if (null!=camPassportElement)
			this.setPassportElement(camPassportElement);
		Element biBusHeaderElement = theConnectParams.valueOf (BiBusHeaderElementParameter.class, Element.class);
		if (null!=biBusHeaderElement)
			this.setBiBusHeaderElement(biBusHeaderElement);
				
		open ();
	}
	
	/**
	 * Closes the connection to the data source.
	 */
	public void close() {
		if (null == httpConnection) {
			return;
		}
		XQELogger logger = XMLALog.getLogger("Connection");
		logger.log(LogLevel.INFO, "XMLAConnection.close()");
		if (this.httpConnection.isOpen()) {
			this.httpConnection.close();	
		}
		this.httpConnection = null;
	}

	/**
	 * Performs the specified metadata request on a connected data source.
	 * 
	 * @param theRequestType The metadata request type.
	 * @param theRestrictions The request restrictions. Must not be <code>null</code>. May be empty.
	 * @param theProperties The request properties. Must not be <code>null</code>. May be empty.
	 * @return The metadata rowset to be returned as the results of executing the metadata request.
	 * @throws XMLAException If the metadata request execution fails.
	 */
	public XMLARowset performDiscoverRequest(IExecutionEnvironment execEnv, String theRequestType, KeyValueList theRestrictions, KeyValueList theProperties) throws XMLAException {
		XMLALogContext logCtx = XMLALogContext.get();
		XQELogger logger = XMLALog.getLogger("Metadata");
		logCtx.setRequestType(XMLALogContext.RequestType.METADATA);
		if (logger.isOn(LogLevel.INFO)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("XMLAConnection.performDiscoverRequest() for Rowset=").append(theRequestType).append(", Restrictions=").append(theRestrictions);
			logger.log(LogLevel.INFO, buffer.toString());
		}
		// At most two attempts. A retry happens only when an established session is rejected by
		// the server as an invalid session id. The session is reset to NONE so the next attempt
		// begins a new one. If both attempts are rejected that way, the loop ends and null is
		// returned. Any other XMLAException is logged and rethrown at once.
		for (int i=0; i < 2; i++) {
			try {
				logCtx.setRetryCount(i);
				// Each attempt gets fresh copies because the internal method takes ownership and
				// adds its own properties. Reusing the caller's lists would carry the first
				// attempt's injected entries into the retry.
				return performDiscoverRequestInternal(execEnv, theRequestType, (KeyValueList)theRestrictions.copy(), (KeyValueList)theProperties.copy());
			}
			catch (XMLAException ex) {
				if (null!=session) {
					if (XMLASession.SessionState.ESTABLISHED==session.getState() && ex.getMessageKey()==XMLAMessageKeys.XMA_SERVER_FAULT && XMLAFaultCodes.isInvalidSessionId((String)ex.getArguments()[0])) {
						if (logger.isOn(LogLevel.WARN)) {
							StringBuilder buffer = new StringBuilder();
							buffer.append(LOGMSG_SESSION_EXPIRED).append(session.getSessionId());
							logger.log(LogLevel.WARN, buffer.toString());
						}
						session.setSessionId(null);
						session.setState(XMLASession.SessionState.NONE);
						continue;		
					}
				}
				logger.log(LogLevel.ERROR, ex);
				throw ex;
			}
		}
		return null;
	}

	/**
	 * Performs the specified metadata request on a connected data source.
	 * 
	 * @param theRequestType The metadata request type.
	 * @param theRestrictions The request restrictions. Must not be <code>null</code>. May be empty. Ownership TAKEN.
	 * @param theProperties The request properties. Must not be <code>null</code>. May be empty. Ownership TAKEN.
	 * @return The metadata rowset to be returned as the results of executing the metadata request.
	 * @throws XMLAException If the metadata request execution fails.
	 */
	private XMLARowset performDiscoverRequestInternal(IExecutionEnvironment execEnv, String theRequestType, KeyValueList theRestrictions, KeyValueList theProperties) throws XMLAException {
	

		XMLALogContext logCtx = XMLALogContext.get();
		XQELogger logger = XMLALog.getLogger("DataQuery");
				
		logCtx.setDiscoverRowset(theRequestType);

		// Inject required discover properties.

		theProperties.add("Format","Tabular");
		theProperties.add("Content", "Data");
		if (dataSourceInfo!=null)
			theProperties.add("DataSourceInfo",dataSourceInfo);
		if (catalog!=null && catalog.length()>0)
			theProperties.add("Catalog",catalog);
		theProperties.add("LocaleIdentifier", getLCID());
		
		// Inject default properties.
		String providerType=this.getConnectionParameters().valueOf(ProviderTypeParameter.class, String.class);
		XMLAConfig currConfig=XMLAConfigManager.getConfig(providerType);

		// The capabilities and config checks are null-guarded here because discover requests can
		// run before resolveCapabilities, for example when resolving data source info.
		if (capabilities!=null && capabilities.canSupportTimeout() && currConfig!=null &&currConfig.getTimeoutMetadataQuery() >= 0 ) {
			theProperties.add("Timeout", Integer.toString(currConfig.getTimeoutMetadataQuery()));
		}
		if (capabilities!=null && capabilities.canSupportApplicationName()  && currConfig!=null && currConfig.getApplicationName()!=null )
			theProperties.add ("SspropInitAppName",currConfig.getApplicationName());
		if(capabilities!=null && capabilities.canSupportUniqueNameStyle()){
			theProperties.add ("DbpropMsmdMDXUniqueNameStyle","0");			
		}
		
		
		// Create the discover query.

		XMLADiscoverQuery query = new XMLADiscoverQuery();
		if (null != passportElement) {
			logCtx.setCAMPassportElement(passportElement);
			query.setCAMPassportElement(passportElement);
		}
		if (null != biBusHeaderElement) {
			logCtx.setBiBusHeaderElement(biBusHeaderElement);
			query.setBiBusHeaderElement(biBusHeaderElement);
		}
		if (null != credentials) {
			logCtx.setUserId(credentials.getUsername());
		}
		
		// With a session the query runs inside it, and the compatibility property is sent at
		// session begin instead. Without a session it is added to each request.
		if (null != session) {
			if (XMLASession.SessionState.ESTABLISHED!=session.getState()) {
				logger.log(LogLevel.INFO, LOGMSG_SESSION_REQUIRED);
				// A session that is not established is begun here, before the query is built with
				// it.
				beginSession();
			}
			query.setSession(session);
		}else if(capabilities!=null && capabilities.canSupportUniqueNameStyle()){
			theProperties.add("DbpropMsmdMDXCompatibility","2");
		}
		if (logger.isOn(LogLevel.TRACE)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append(LOGMSG_USING_PROPERTIES).append(theProperties.toString());
			logger.log(LogLevel.TRACE, buffer.toString());
		}
		query.setHttpClient(httpClient);
		query.setContextPath(contextPath);
		query.setRequestType(theRequestType);
		query.setProperties(theProperties);
		query.setRestrictions(theRestrictions);
		query.setUseCompression(true);
		query.getHttpMethodParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		query.registerListener(queryListener);

		// Execute the discover query.

		boolean isCancelQuery = getConnectionParameters().contains(CancelHintParameter.class);
		if (!isCancelQuery) {
			execEnv.getCancelManager().addCancelHandler(query);
		}
		XMLARowset result = null;
		try {
			query.execute();
			result = query.getRowset();
		}
		catch (XQERuntimeException ex) {
			throw ex;
		}
		catch (Throwable ex) {
			throw new XMLAException(XMLAMessageKeys.GEN_UNEXPECTED_ERROR, ex);
		}
		finally{
			// Unregistered on success and failure alike, so the cancel manager keeps no finished
			// query.
			if (!isCancelQuery) {
				execEnv.getCancelManager().removeCancelHandler(query);
			}
			XMLALog.dumpDiscoverMetrics(result);
		}
		XMLALog.dumpDiscoverRowset(result);
		return result;
	}

	private final class XMLAHttpConnectionManager implements HttpConnectionManager {
		private HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		private final AtomicBoolean inUse = new AtomicBoolean(false);


		XMLAHttpConnectionManager() {
			// One connection in total, matching the single httpConnection handed out by
			// getConnection.
			params.setMaxTotalConnections(1);
		}

		public void closeIdleConnections(long idleTimeout) {
			// NOOP
		}

		/**
		 * All requests share the single httpConnection owned by the outer class. The inUse flag
		 * rejects a second checkout until releaseConnection clears it, so requests on one
		 * connection must not overlap.
		 */
		public HttpConnection getConnection(HostConfiguration theConfiguration) {
			// We allow only one connection, so we return it and then the client HttpClient can
			// use it to make all the different queries, without trying to open several connections
			// simultaneously.
			if (inUse.get())
				throw new XMLAException(XMLAMessageKeys.CON_HTTP_CONNECTION_INUSE);
			XQELogger logger = XMLALog.getLogger("Connection");
			inUse.set(true);
			
			//check if we need to reset this connection
			if (!recycleConnection.get()) {
				logger.log(LogLevel.TRACE, "HTTP connection cannot be recycled - forcing it to close");
				httpConnection.close();
			}
			
			if (!httpConnection.isOpen()) {
				try {
					logger.log(LogLevel.TRACE, "Re-opening HTTP connection");
					httpConnection.open();
				} catch (IOException ex) {
					logger.log(LogLevel.ERROR, ex);
					throw new XMLAException(XMLAMessageKeys.CON_CONNECTION_FAILED, ex, getURLString());
				}
			}
			
			httpConnection.setHttpConnectionManager(this);
			// Reset after every checkout, so a forced reopen applies to one request only.
			recycleConnection.set(true);//on by default
			return httpConnection;
		}

		public HttpConnection getConnection(HostConfiguration theConfiguration, long theTimeout) throws HttpException {
			return getConnection(theConfiguration);
		}

		public HttpConnection getConnectionWithTimeout(HostConfiguration theConfiguration, long theTimeout) throws ConnectionPoolTimeoutException {
			return getConnection(theConfiguration);
		}

		public HttpConnectionManagerParams getParams() {
			return params;
		}

		/**
		 * Only clears the in-use flag. The connection stays open for the next request.
		 */
		public void releaseConnection(HttpConnection theConnection) {
			inUse.set(false);
		}

		public void setParams(HttpConnectionManagerParams theParam) {
			throw new UnsupportedOperationException();
		}
	}

	private final class XMLAQueryListener implements IQueryListener {
		public void onCancelBegin(QueryBase theQuery) {
		}

		public void onCancelEnd(QueryBase theQuery) {
		}

		public void onError(QueryBase theQuery, Throwable theError) {
			if (XMLALog.isOn(LogLevel.ERROR))
				XMLALog.getLogger().log(LogLevel.ERROR, "Error occurred during query execution: ", theError);
			// Forces the next connection checkout to close and reopen the HTTP connection.
			recycleConnection.set(false);
		}

		public void onExecuteBegin(QueryBase theQuery) {
		}

		public void onExecuteEnd(QueryBase theQuery) {
		}
	}

	/**
	 * Performs the specified data request on the connected data source.
	 * 
	 * @param theMDX The MDX statement to be executed.
	 * @param theEdgeCount An optional hint specifying the expected number of edges for the results.
	 * @param theProperties The data request properties. Must not be <code>null</code>. May be empty.
	 * @return The data set to be returned as the results of executing the data request.
	 * @throws XMLAException If the data request execution fails.
	 */
	public XMLADataset performExecuteRequest(ExecutionEnvironment execEnv, String theMDX, int theEdgeCount, KeyValueList theProperties) {
		XMLALogContext logCtx = XMLALogContext.get();
		XQELogger logger = XMLALog.getLogger("DataQuery");
		logCtx.setRequestType(XMLALogContext.RequestType.DATA);
		if (logger.isOn(LogLevel.INFO)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("XMLAConnection.performExecuteRequest() for MDX=").append(theMDX);
			logger.log(LogLevel.INFO, buffer.toString());
		}
		// Same retry rule as performDiscoverRequest: one extra attempt, and only after an
		// invalid-session fault on an established session. Null is returned if both attempts are
		// rejected that way.
		for (int i=0; i < 2; i++) {
			try {
				logCtx.setRetryCount(i);
				// Copied per attempt for the same reason as in the discover path: the internal
				// method adds properties to the list it receives.
				return performExecuteRequestInternal(execEnv, theMDX, theEdgeCount, (KeyValueList)theProperties.copy());
			}
			catch (XMLAException ex) {
				if (null!=session) {
					if (XMLASession.SessionState.ESTABLISHED==session.getState() && ex.getMessageKey()==XMLAMessageKeys.XMA_SERVER_FAULT && XMLAFaultCodes.isInvalidSessionId((String)ex.getArguments()[0])) {
						if (logger.isOn(LogLevel.WARN)) {
							StringBuilder buffer = new StringBuilder();
							buffer.append(LOGMSG_SESSION_EXPIRED).append(session.getSessionId());
							logger.log(LogLevel.WARN, buffer.toString());
						}
						session.setSessionId(null);
						session.setState(XMLASession.SessionState.NONE);
						continue;		
					}
				}
				logger.log(LogLevel.ERROR, ex);
				throw ex;
			}
		}
		return null;
	}

	/**
	 * Performs the specified data request on the connected data source.
	 * 
	 * @param theMDX The MDX statement to be executed.
	 * @param theEdgeCount An optional hint specifying the expected number of edges for the results.
	 * @param theProperties The data request properties. Must not be <code>null</code>. May be empty. Ownership TAKEN.
	 * @return The data set to be returned as the results of executing the data request.
	 * @throws XMLAException If the data request execution fails.
	 */
	private XMLADataset performExecuteRequestInternal(ExecutionEnvironment environment, String theMDX, int theEdgeCount, KeyValueList theProperties) {

		XMLALogContext logCtx = XMLALogContext.get();
		XQELogger logger = XMLALog.getLogger("DataQuery");

		// Set required execute properties.

		theProperties.add("Format", "Multidimensional");
		theProperties.add("Content", "Data");
		// Inject default properties.

		String providerType=this.getConnectionParameters().valueOf(ProviderTypeParameter.class, String.class);
		XMLAConfig currConfig=XMLAConfigManager.getConfig(providerType);

		// Unlike the discover path, capabilities and config are dereferenced without null checks.
		// resolveCapabilities must run before any execute request.
		if (capabilities.canSupportClusterFormat() && currConfig.getUseClusterFormat())
			theProperties.add("AxisFormat", "ClusterFormat");
		else
			theProperties.add("AxisFormat", "TupleFormat");

		if (capabilities.canSupportTimeout() && currConfig.getTimeoutDataQuery() >= 0)
			theProperties.add("Timeout", Integer.toString(currConfig.getTimeoutDataQuery()));

		if (capabilities.canSupportApplicationName() && currConfig.getApplicationName() !=null)
			theProperties.add("SspropInitAppName", currConfig.getApplicationName());

		if (capabilities.canSupportDisablePrefetchFacts() && currConfig.getDisablePrefetchFacts()!=null)
			theProperties.add("DisablePrefetchFacts", currConfig.getDisablePrefetchFacts().toString()); 
		
		if (capabilities.canSupportMDXMissingMemberMode() && currConfig.getMDXMissingMemberMode()!=null)
			theProperties.add("MDXMissingMemberMode",currConfig.getMDXMissingMemberMode());
		if (capabilities.canSupportUniqueNameStyle())
			theProperties.add("DbpropMsmdMDXUniqueNameStyle","0");

		if (dataSourceInfo!=null)
			theProperties.add("DataSourceInfo",dataSourceInfo);
		if (catalog!=null && catalog.length()>0)
			theProperties.add("Catalog",catalog);
		theProperties.add("LocaleIdentifier", getLCID());

		// Create the execute query.

		XMLAExecuteStatementQuery query = new XMLAExecuteStatementQuery();
		if (null != passportElement) {
			logCtx.setCAMPassportElement(passportElement);
			query.setCAMPassportElement(passportElement);
		}
		if (null != biBusHeaderElement) {
			logCtx.setBiBusHeaderElement(biBusHeaderElement);
			query.setBiBusHeaderElement(biBusHeaderElement);
		}
		
		if (DataSourceTypeEnum.isMondrian(providerType)){
			String reportPath=environment.getRequestEnvironment().getReportPath();
			if (null!=reportPath){
				query.setReportPath(reportPath);
			}
			String requestID=environment.getRequestID();
			if (requestID!=null)
				query.setRequestId(requestID);
		}
		
		if (null != credentials) {
			logCtx.setUserId(credentials.getUsername());
		}
		
		if (null != session) {
			if (XMLASession.SessionState.ESTABLISHED!=session.getState()) {
				logger.log(LogLevel.INFO, LOGMSG_SESSION_REQUIRED);
				beginSession();
			}
			query.setSession(session);
		}
		else if(capabilities.canSupportUniqueNameStyle()) {
			theProperties.add("DbpropMsmdMDXCompatibility","2");
		}
	
		if (logger.isOn(LogLevel.TRACE)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append(LOGMSG_USING_PROPERTIES).append(theProperties.toString());
			logger.log(LogLevel.TRACE, buffer.toString());
		}
		//setting properties
		query.setHttpClient(httpClient);
		query.setContextPath(contextPath);
		// Line breaks are replaced so the statement is sent as a single line.
		query.setMDXStatement(normalizeMDX(theMDX));
		query.setExpectedEdgeCount(theEdgeCount);
		if ("XI".equals(providerType)) {
			query.setRequestId(environment.getRequestEnvironment().getRequestID());
		}
		query.setProviderType(providerType);
		query.setProperties(theProperties);
		query.setUseCompression(true);
		query.getHttpMethodParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		query.registerListener(queryListener);
		// DISPLAY_INFO hierarchy properties and FORMATTED_VALUE cell properties are dropped from
		// the parsed result.
		query.setHierarchyPropertyFilter(new IPropertyFilter() {
			public boolean canRetain(String propertyName) { 
				return !propertyName.endsWith("[DISPLAY_INFO]");
			}
		});
		
		query.setCellPropertyFilter(new IPropertyFilter() {
			public boolean canRetain(String propertyName) { 
				return !propertyName.endsWith("[FORMATTED_VALUE]");
			}
		});		

		XMLADataset result = null;
		// Checked before registering handlers, so a request cancelled earlier never reaches the
		// server.
		if (environment.getCancelManager().isRequestCancelled()) {
			logger.log(LogLevel.INFO, "Execute query was canceled before it ran");
			throw new OperationCanceledException();
		}
		environment.getCancelManager().addCancelHandler(query);
		// Registered alongside the query so a cancel also reaches this connection. Both are
		// removed in the finally block.
		XMLACancelListener cancelListener = new XMLACancelListener(this, environment);
		environment.getCancelManager().addCancelHandler(cancelListener);

		// Execute the execute query.

		XMLALogContext.get().setNumExpectedEdges(theEdgeCount);
		try {
			query.execute();
			result = query.getDataset();
		}
		catch (XQERuntimeException ex) {
			throw ex;
		}
		catch (Throwable ex) {
			throw new XMLAException(XMLAMessageKeys.GEN_UNEXPECTED_ERROR, ex);
		}
		finally{
			environment.getCancelManager().removeCancelHandler(query);
			environment.getCancelManager().removeCancelHandler(cancelListener);
			XMLALog.dumpExecuteMetrics(result);
		}
		XMLALog.dumpExecuteDataset(result);
		return result;
	}

	/**
	 * Executes a request to cancel the outstanding execute statement query.
	 */
	public void performExecuteCancelRequest(ExecutionEnvironment execEnv) {
		// A session-based cancel needs an established session. Otherwise nothing is sent.
		if (null==session || XMLASession.SessionState.ESTABLISHED!=session.getState()) {
			return;// No session; nothing to do.
		}
		XMLALogContext logCtx = XMLALogContext.get();
		XQELogger logger = XMLALog.getLogger("DataQuery.Cancel");

		logCtx.setRequestType(XMLALogContext.RequestType.CANCEL);
		logCtx.setExecuteHint(CANCEL);

		if (logger.isOn(LogLevel.INFO)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("XMLAConnection.performExecuteCancelRequest() for SessionId=");
			buffer.append(session.getSessionId());
		}

		// Set required execute cancel properties.

		KeyValueList properties = new KeyValueList();
		properties.add("Format", "Multidimensional");
		properties.add("Content", "Data");
		properties.add("AxisFormat", "TupleFormat");
		properties.add("LocaleIdentifier", getLCID());

		// Set optional execute cancel properties.

		if (dataSourceInfo!=null)
			properties.add("DataSourceInfo",dataSourceInfo);
		if (catalog!=null && catalog.length()>0)
			properties.add("Catalog",catalog);

		// Create the execute cancel query.

		XMLAExecuteCancelQueryX8 query = new XMLAExecuteCancelQueryX8();
		if (null != passportElement) {
			logCtx.setCAMPassportElement(passportElement);
			query.setCAMPassportElement(passportElement);
		}
		if (null != biBusHeaderElement) {
			logCtx.setBiBusHeaderElement(biBusHeaderElement);
			query.setBiBusHeaderElement(biBusHeaderElement);
		}
		if (null != credentials) {
			logCtx.setUserId(credentials.getUsername());
		}
		if (null != session) {
			query.setSession(session);
		}
		query.setProperties(properties);
		query.setHttpClient(httpClient);
		query.setContextPath(contextPath);
		// Cancel requests are sent uncompressed, unlike discover and execute requests.
		query.setUseCompression(false);
		query.getHttpMethodParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		query.registerListener(queryListener);

		// Execute the execute cancel query.

		try {
			query.execute();
		}
		catch (XQERuntimeException ex) {
			logger.log(LogLevel.ERROR, ex);
			throw ex;
		}
		catch (Throwable ex) {
			logger.log(LogLevel.ERROR, ex);
			throw new XMLAException(XMLAMessageKeys.GEN_UNEXPECTED_ERROR, ex);
		}
	}

	/**
	 * Executes a request to cancel the current request, identified by its request id.
	 */
	public void performCancelRequest(ExecutionEnvironment execEnv) {
		XMLALogContext logCtx = XMLALogContext.get();
		logCtx.setRequestType(XMLALogContext.RequestType.CANCEL);
		logCtx.setExecuteHint(CANCEL);

		XQELogger logger = XMLALog.getLogger("DataQuery.Cancel");
		if (logger.isOn(LogLevel.INFO)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("XMLAConnection.performCancelRequest() for RequestId=");
			buffer.append(execEnv.getRequestID());
		}

		// Create the cancel query.

		XMLACancelQueryCS query = new XMLACancelQueryCS(execEnv.getRequestEnvironment().getRequestID());
		if (null != passportElement) {
			logCtx.setCAMPassportElement(passportElement);
			query.setCAMPassportElement(passportElement);
		}
		if (null != biBusHeaderElement) {
			logCtx.setBiBusHeaderElement(biBusHeaderElement);
			query.setBiBusHeaderElement(biBusHeaderElement);
		}
		if (null != credentials) {
			logCtx.setUserId(credentials.getUsername());
		}
		if (null != session) {
			query.setSession(session);
		}

		query.setHttpClient(httpClient);
		query.setContextPath(contextPath);
		query.setUseCompression(false);
		query.getHttpMethodParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		query.registerListener(queryListener);

		// Execute the cancel query.
		try {
			query.execute();
		}
		catch (XQERuntimeException ex) {
			logger.log(LogLevel.ERROR, ex);
			throw ex;
		}
		catch (Throwable ex) {
			logger.log(LogLevel.ERROR, ex);
			throw new XMLAException(XMLAMessageKeys.GEN_UNEXPECTED_ERROR, ex);
		}
	}

	/**
	 * Attempts to establish a session with the server if any is supported. The session property must be explicitly set to try and establish a session.
	 * 
	 * @throws XMLAException If the session cannot be established.
	 */
	public void beginSession() {
		if (null==session) {
			return;
		}
		XMLALogContext logCtx = XMLALogContext.get();
		XQELogger logger = XMLALog.getLogger("Connection");
		logger.log(LogLevel.INFO, "XMLAConnection.beginSession()");

		// The state moves to BEGIN before the request. The query execution is expected to set
		// ESTABLISHED, which is checked at the end.
		session.setState(XMLASession.SessionState.BEGIN);

		// Set begin session properties.

		KeyValueList properties = new KeyValueList();
		properties.add("Format", "Multidimensional");
		properties.add("Content", "Data");
		properties.add("AxisFormat", "TupleFormat");

		String providerType=this.getConnectionParameters().valueOf(ProviderTypeParameter.class, String.class);
		XMLAConfig currConfig=XMLAConfigManager.getConfig(providerType);

		if  (capabilities.canSupportApplicationName() && currConfig.getApplicationName()!=null)
			properties.add ("SspropInitAppName",currConfig.getApplicationName());

		if (dataSourceInfo!=null)
			properties.add("DataSourceInfo",dataSourceInfo);
		if (catalog!=null && catalog.length()>0)
			properties.add("Catalog",catalog);
		properties.add("LocaleIdentifier", getLCID());
		if (capabilities.canSupportUniqueNameStyle())
			properties.add("DbpropMsmdMDXCompatibility","2");
		if (logger.isOn(LogLevel.TRACE)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append(LOGMSG_USING_PROPERTIES).append(properties.toString());
			logger.log(LogLevel.TRACE, buffer.toString());
		}

		// Create the begin session query.

		XMLAExecuteStatementQuery query = new XMLAExecuteStatementQuery();
		if (null != passportElement) {
			logCtx.setCAMPassportElement(passportElement);
			query.setCAMPassportElement(passportElement);
		}
		if (null != biBusHeaderElement) {
			logCtx.setBiBusHeaderElement(biBusHeaderElement);
			query.setBiBusHeaderElement(biBusHeaderElement);
		}
		if (null != credentials) {
			logCtx.setUserId(credentials.getUsername());
		}
		query.setProperties(properties);
		query.setSession(session);
		// The empty statement carries only the session begin.
		query.setMDXStatement(EMPTY_STRING);
		query.setHttpClient(httpClient);
		query.setContextPath(contextPath);
		query.setUseCompression(true);
		query.getHttpMethodParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		query.registerListener(queryListener);

		// Execute the begin session query.

		try {
			query.execute();
		}
		catch (XQERuntimeException ex) {
			logger.log(LogLevel.ERROR, ex);
			throw ex;
		}
		catch (Throwable ex) {
			logger.log(LogLevel.ERROR, ex);
			throw new XMLAException(XMLAMessageKeys.GEN_UNEXPECTED_ERROR, ex);
		}
		// The request can succeed without the session becoming established. That is still treated
		// as a failure.
		if (XMLASession.SessionState.ESTABLISHED!=session.getState()) {
			throw new XMLAException(XMLAMessageKeys.CON_SESSION_BEGIN_FAILED);
		}
	}

	/**
	 * Executes a request to end the outstanding session.
	 */
	public void endSession() {
		if (null==session) {
			return;// No session; nothing to do.
		}
		// Only an established session is ended. NONE, BEGIN or END states return without a
		// request.
		if (session.getState() != XMLASession.SessionState.ESTABLISHED) {
			return;
		}
		XMLALogContext logCtx = XMLALogContext.get();
		XQELogger logger = XMLALog.getLogger("Connection");
		if (logger.isOn(LogLevel.INFO)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("XMLAConnection.endSession() for SessionId=").append(session.getSessionId());
			logger.log(LogLevel.INFO, buffer.toString());
		}

		session.setState(XMLASession.SessionState.END);

		// Set end session properties.

		KeyValueList properties = new KeyValueList();
		properties.add("Format", "Multidimensional");
		properties.add("Content", "Data");
		properties.add("AxisFormat", "TupleFormat");
		String providerType=this.getConnectionParameters().valueOf(ProviderTypeParameter.class, String.class);
		XMLAConfig currConfig=XMLAConfigManager.getConfig(providerType);
		if  (capabilities.canSupportApplicationName() && currConfig.getApplicationName()!=null)
			properties.add ("SspropInitAppName",currConfig.getApplicationName());

		if (dataSourceInfo!=null)
			properties.add("DataSourceInfo",dataSourceInfo);
		if (catalog!=null && catalog.length()>0)
			properties.add("Catalog",catalog);
		properties.add("LocaleIdentifier", getLCID());
		if (logger.isOn(LogLevel.TRACE)) {
			StringBuilder buffer = new StringBuilder();
			buffer.append(LOGMSG_USING_PROPERTIES).append(properties.toString());
			logger.log(LogLevel.TRACE, buffer.toString());
		}

		// Create the end session query.

		XMLAExecuteStatementQuery query = new XMLAExecuteStatementQuery();
		if (null != passportElement) {
			logCtx.setCAMPassportElement(passportElement);
			query.setCAMPassportElement(passportElement);
		}
		if (null != biBusHeaderElement) {
			logCtx.setBiBusHeaderElement(biBusHeaderElement);
			query.setBiBusHeaderElement(biBusHeaderElement);
		}
		if (null != credentials) {
			logCtx.setUserId(credentials.getUsername());
		}
		query.setProperties(properties);
		query.setSession(session);
		query.setMDXStatement(EMPTY_STRING);
		query.setHttpClient(httpClient);
		query.setContextPath(contextPath);
		query.setUseCompression(true);
		query.getHttpMethodParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		query.registerListener(queryListener);

		// Execute the end session query.

		try {
			query.execute();
		}
		catch (XQERuntimeException ex) {
			// An invalid-session fault means the server already dropped the session. It is logged
			// as a warning and not rethrown.
			if (ex.getMessageKey() == XMLAMessageKeys.XMA_SERVER_FAULT && XMLAFaultCodes.isInvalidSessionId((String)ex.getArguments()[0])) {
				logger.log(LogLevel.WARN, "Failed to end Session: ", ex);
				// An already expired session is not treated as an error here.
				return;
			}
			logger.log(LogLevel.ERROR, ex);
			throw ex;
		}
		catch (Throwable ex) {
			logger.log(LogLevel.ERROR, ex);
			throw new XMLAException(XMLAMessageKeys.GEN_UNEXPECTED_ERROR, ex);
		} finally {
			// Runs on every path, including the expired-session return, so the session is always
			// left as NONE with no id.
			session.setState(XMLASession.SessionState.NONE);
			session.setSessionId(null);
		}
	}

	/**
	 * Resolves data source properties.
	 */
	public void resolveDataSourceProperties(IExecutionEnvironment environment) {
		// Resolved once. The list is assigned before the request, so a failed discover leaves an
		// empty list and is not retried.
		if (null!=dataSourceProperties) {
			return;// The data source properties have already been resolved.
		}
		XQELogger logger = XMLALog.getLogger("Connection");
		logger.log(LogLevel.INFO, "XMLAConnection.resolveDataSourceProperties()");

		dataSourceProperties = new KeyValueList();

		// Create the properties and restrictions for the discover query.
		KeyValueList xmlaProperties = new KeyValueList();		
		KeyValueList xmlaRestrictions = new KeyValueList();
		
		// The log context is entered here and exited in the finally block on every path.
		XMLALogContext logCtx = XMLALogContext.enter();
		logCtx.setEnvironment(environment);
		logCtx.setMetadataOp(null);
		try {
			XMLARowset rowset = performDiscoverRequest(environment, "DISCOVER_PROPERTIES", xmlaRestrictions, xmlaProperties);

	
			// Extract properties from the rowset.
			int numRows = rowset.numRows();
			if (numRows>0) {
				int nameOrd = rowset.getColumnOrdinal("PropertyName");
				int valueOrd = rowset.getColumnOrdinal("Value");
				String propName=null;
				String propValue = null;
				
				for (int i = 0; i < numRows; i++) {
					XMLARow currentRow = rowset.getRow(i);
					
					XMLAValue value = null;
					value = currentRow.getValue(nameOrd);
					// Rows with a null name or a null value are skipped.
					if (!value.isNull()){
						propName = value.getString();
						value = currentRow.getValue(valueOrd);
						if (!value.isNull()) {
							propValue = value.getString();
							dataSourceProperties.add(propName,propValue);
						}					
					}
				}
				if (logger.isOn(LogLevel.TRACE)) {
					StringBuilder buffer = new StringBuilder();
					buffer.append("Discovered Properties: ").append(this.dataSourceProperties);
					logger.log(LogLevel.TRACE, buffer.toString());
				}
			}
		}
		catch (XMLAException ex) {
			if (XMLALog.isOn("Connection", LogLevel.WARN))
				XMLALog.getLogger("Connection").log(LogLevel.WARN, "Exception caught while fetching data source properties: ", ex);
			return;
		}
		finally {
			logCtx.exit();
		}
	}


	/**
	 * Resolves data source info.
	 * 
	 * @throws XMLAException If data source resolution fails.
	 */
	public void resolveDataSourceInfo(IExecutionEnvironment environment) {
		// The flag also stops repeat lookups when an earlier lookup found no data source info.
		if (null!=dataSourceInfo || dataSourceInfoResolved) {
			return;// The data source info has already been resolved.
		}

		XQELogger logger = XMLALog.getLogger("Connection");
		logger.log(LogLevel.INFO, "XMLAConnection.resolveDataSourceInfo()");

		// Create the properties and restrictions for the discover query.

		KeyValueList xmlaProperties = new KeyValueList();		
		KeyValueList xmlaRestrictions = new KeyValueList();
		// Without a name the restriction is omitted and the first data source returned with info
		// is used.
		if (null!=dataSourceName) {
			xmlaRestrictions.add("DataSourceName", dataSourceName);
		}
		XMLALogContext logCtx = XMLALogContext.enter();
		logCtx.setEnvironment(environment);
		logCtx.setMetadataOp(null);
		try {
			XMLARowset rowset = performDiscoverRequest(environment, "DISCOVER_DATASOURCES", xmlaRestrictions, xmlaProperties);
			// Set only after the discover request succeeded, so a failing request is tried again
			// next time.
			dataSourceInfoResolved = true;
			// An empty result is an error only when a name was given explicitly.
			if (0==rowset.numRows()) {
				// The data source name was explicitly specified while it could not be resolved to a valid data source info.
				if (null!=dataSourceName) {
					throw new XMLAException(XMLAMessageKeys.CON_DATASOURCE_RESOLUTION, dataSourceName);
				}
				return;
			}
	
			// Extract the data source info from the rowset.
			int dataSourceNameOrd = rowset.getColumnOrdinal("DataSourceName");
			int dataSourceInfoOrd = rowset.getColumnOrdinal("DataSourceInfo");
			// Without a DataSourceInfo column, dataSourceInfo stays null and no error is raised,
			// even if a name was given.
			if (dataSourceInfoOrd < 0) {
				return;
			}
			for (int i = 0; i < rowset.numRows(); i++) {
				XMLARow currentRow = rowset.getRow(i);
				XMLAValue value = null;
				value = currentRow.getValue(dataSourceNameOrd);
				if (!value.isNull()) {
					// If a data source name was specified, find the matching data source info; otherwise, use the first data source info.
					if (null==dataSourceName || value.getString().equals(dataSourceName)) {
						value = currentRow.getValue(dataSourceInfoOrd);
						if (!value.isNull()) {
							dataSourceInfo = value.getString();
							break;
						}
					}
				}
			}
			if (null==dataSourceInfo) {
				// The data source name was explicitly specified while it could not be resolved to a valid data source info.
				if (null!=dataSourceName) {
					throw new XMLAException(XMLAMessageKeys.CON_DATASOURCE_RESOLUTION, dataSourceName);
				}
			}
		}
		finally {
			logCtx.exit();
		}
	}

	/**
	 * Resolves the connection capabilities from the specified data source capabilities, and creates a session if the data source supports sessions and the provider is configured to use them.
	 */
	void resolveCapabilities(IDataSourceCapabilities theCapabilities) {
		// Resolved once per connection. A session object is created only when the data source
		// supports sessions and the provider config enables them.
		if (null!=capabilities) {
			return;// The capabilities have previously been discovered.
		}
		XQELogger logger = XMLALog.getLogger("Connection");
		logger.log(LogLevel.INFO, "XMLAConnection.resolveCapabilities()");

		capabilities = new XMLACapabilities();
		capabilities.initializeFrom(theCapabilities);
		if (capabilities.canSupportSessions()) {
			logger.log(LogLevel.INFO, "Data source can support Sessions");
			String providerType=this.getConnectionParameters().valueOf(ProviderTypeParameter.class, String.class);
			XMLAConfig currConfig=XMLAConfigManager.getConfig(providerType);
			if (currConfig.getUseSessions()){
				logger.log(LogLevel.INFO, "Provider is configured to use Sessions");
				session = new XMLASession();
			}else{
				logger.log(LogLevel.INFO, "Provider is configured not to use Sessions");
			}
		}
		else {
			logger.log(LogLevel.INFO, "Data source does not support Sessions");
		}
	}

	/**
	 * Normalizes an MDX statement by replacing line breaks with spaces.
	 * 
	 * @param theMdx the MDX statement to be normalized.
	 * @return the new text
	 */
	private String normalizeMDX(String theMdx) {
		// Reuses one buffer per connection, so calls must not overlap. Example: "a\r\nb" becomes
		// "a  b". Each break character becomes one space, so the length is unchanged.
		int n = theMdx.length();
		mdxNormalizeBuffer.delete(0, mdxNormalizeBuffer.length());
		mdxNormalizeBuffer.ensureCapacity(n);

		// Normalize statement to generate single-lined MDX.

		for (int i = 0; i < n; i++) {
			char c = theMdx.charAt(i);
			if ((c == CHAR_10) || (c == CHAR_13)) {
				c = ' ';
			}
			mdxNormalizeBuffer.append(c);
		}
		return mdxNormalizeBuffer.toString();
	}
}
