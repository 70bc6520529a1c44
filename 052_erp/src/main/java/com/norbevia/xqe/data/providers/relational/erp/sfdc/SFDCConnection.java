/*
 * Opens a connection for a data source from its signon credentials and a semicolon-separated
 * connection string, then validates them through the shared SForceRequestManager. connect drives
 * the sequence. It reads the user name and decrypted password, and parseConnectionString fills the
 * protected fields from the string. driverConnect then copies those fields into a fresh
 * SForceConnectionParams through setConnectionProperties and asks the manager to validate them.
 * The parsed fields and connectionProps are instance state that these methods share, so parsing
 * must happen before driverConnect. Queries are served by getResultSetImpl, which wraps each
 * request in an SFDCTabularResult.
 */
package com.norbevia.xqe.data.providers.relational.erp.sfdc;

import com.norbevia.cdms.ds.sforce.request.SForceConnectionParams;
import com.norbevia.cdms.ds.sforce.request.SForceException;
import com.norbevia.cdms.ds.sforce.request.SForceRequestManager;
import com.norbevia.xqe.bibushandler.datasource.DataSourceConnection;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.erp.ERPConnection;
import com.norbevia.xqe.data.providers.relational.erp.ERPDataProvider;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.security.IEncryptedObject;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFDCConnection extends ERPConnection
{
	private static final Logger logger = LoggerFactory.getLogger(SFDCConnection.class);

	public static final int FIVE_HUNDRED = 500;

	private static final String SEMI_COLON=";" ;

	/**
	 * Set from the data source only after validation succeeds in connect, so it stays unset when
	 * connect throws.
	 */
	private IDataSourceCapabilities capabilities;

	protected static final String CONNECTION_SIGNON = "signon";

	/**
	 * Values from the connection string are kept here as raw text. setConnectionProperties
	 * converts the numeric ones with Integer.valueOf, which throws NumberFormatException on
	 * non-numeric text.
	 */
	protected String userId;
	protected String password;
	protected String connectionTimeout;
	protected String userConcurrentCallsLimit;
	protected String concurrentCallsLimit;
	protected String url;
	
	// For the REST API
	protected String clientSecret;
	protected String clientID;
	protected boolean useRESTAPI = false;
	
	// For proxy
	protected String encryptedProxyCredentials;
	protected String proxyPWD;
	protected String proxyUser;
	protected String proxyPort;
	protected String proxyHost;
	protected boolean proxyEnabled =false;
	
	// Retry
	protected String waitBetweenRetries;
	protected String maxRetries;
	
	// Query
    protected String queryBatchSize;
	
	/**
	 * Recreated on each connect, so getConnectionParams returns null before the first connect and
	 * the latest parameters afterwards.
	 */
	private SForceConnectionParams connectionProps = null;
	
	public SFDCConnection(IDataSource dataSource)
	{
		super(dataSource);
	}
	
	public SForceConnectionParams getConnectionParams()
	{
		return connectionProps;
	}

	@Override
	public void connect(Locale runLocale)
	{
		connectionProps = new SForceConnectionParams();
		
		// Get the data source connection 
		IDataSourceConnection dsConnection = dataSource
				.getDataSourceConnection();

		// Get the signon for this connection.
		IDataSourceConnectionSignon dataSourceConnectionSignon = dsConnection
				.getSignon();

		String connectionString = dsConnection
				.getConnectionString(dataSourceConnectionSignon);
		
		// Get the user id and password from the given signon.
		userId = null;
		password = null;
		if (dataSourceConnectionSignon != null
				&& dataSourceConnectionSignon instanceof IUsernamePasswordSignon)
		{
			userId = ((IUsernamePasswordSignon) dataSourceConnectionSignon)
					.getUserName();

			if (((IUsernamePasswordSignon) dataSourceConnectionSignon)
					.getPassword() != null)
			{
				password = ((IUsernamePasswordSignon) dataSourceConnectionSignon)
						.getPassword().decrypt();
			}
		}


		if (logger.isDebugEnabled())
		{
			logger.debug("RunLocale: " + runLocale.toString());
			// The regex masks the client secret value up to the next semicolon, so the secret does
			// not reach the debug log.
			logger.debug("ConnString: " + (connectionString == null ? null
					: connectionString.replaceAll("CLIENT_SECRET=[^;]*", "CLIENT_SECRET=****")));
			logger.debug("User: " + userId);
		}

		// Parsing has to come before driverConnect because driverConnect reads the fields that
		// parsing fills.
		parseConnectionString(connectionString);
					
		// When the proxy is enabled and the inherited getter returns a user, that user and
		// password replace the ones decoded from PROXYCREDENTIAL.
		if(proxyEnabled && getProxyUser() != null)
		{
			proxyUser = getProxyUser();
			proxyPWD = getProxyPassword();
		}
		
		driverConnect(runLocale);
		
		capabilities = dataSource.getCapabilities();

		setProperty(CONNECTION_SIGNON, dsConnection.getSignon());
	}

	// Connection string is parsed from its end backwards, so the keys
	// must be in a predefined order. It must have URL, concurrent calls limit,
	// user concurrent calls limit, connection timeout and driver name.

	/**
	 * parse the connection string.
	 * 
	 * @param inConnectionString
	 *            the connection string
	 */
	public void parseConnectionString(String inConnectionString)
	{
		String theConnectionString = null;

		theConnectionString = inConnectionString;

		// A null string, or one in which any of these key texts does not occur, is rejected with
		// ERP_InvalidConnStringFormat.
		if (theConnectionString != null
				&& theConnectionString.indexOf("URL=sfdc:") >= 0
				&& theConnectionString.indexOf("CONCURRENT_CALLS_LIMIT=") >= 0
				&& theConnectionString
						.indexOf("USER_CONCURRENT_CALLS_LIMIT=") >= 0
				&& theConnectionString.indexOf("CONNECTION_TIMEOUT=") >= 0
				&& theConnectionString.indexOf("DRIVER_NAME=") >= 0)

		{
			// Each step splits on ";KEY=", keeps the text before the key for the next step, and
			// takes the value up to the next semicolon. Everything from the key onward is
			// discarded, so keys must be handled from the end of the string backwards. For
			// example, "A;URL=sfdc:h;CONCURRENT_CALLS_LIMIT=5" split on ";CONCURRENT_CALLS_LIMIT="
			// gives the value 5 and leaves "A;URL=sfdc:h".
			String[] tokens;

			
			tokens = theConnectionString.split(";PROXYCREDENTIAL=");
			theConnectionString = tokens[0];
			if(tokens.length >1)
			{
				tokens = tokens[1].split(SEMI_COLON);
				encryptedProxyCredentials = tokens[0];
			}
			else{
				// Optional keys set their field to null when absent, so a value from an earlier
				// parse does not survive.
				encryptedProxyCredentials = null;
			}
			
			if (encryptedProxyCredentials != null)
			{
				// The stored credentials are decrypted into proxyUser and proxyPWD; proxyPWD is
				// left as it was when the credentials carry no password.
				DataSourceConnection.Credentials creds = DataSourceConnection
						.retrieveCredentials(encryptedProxyCredentials);
				
				proxyUser = creds.getUsername();
				IEncryptedObject<String> encObject = creds.getPassword();
				if (encObject != null)
				{
					proxyPWD = encObject.decrypt();
				}
			}
			
			// The driver name value is dropped and only the text before it is kept.
			tokens = theConnectionString.split(";DRIVER_NAME=");
			theConnectionString = tokens[0];

			tokens = theConnectionString.split(";CLIENT_SECRET=");
			theConnectionString = tokens[0];
			if(tokens.length >1)
			{
				tokens = tokens[1].split(SEMI_COLON);
				clientSecret = tokens[0];
			}
			else
			{
				clientSecret=null;
			}
			
			tokens = theConnectionString.split(";CLIENT_ID=");
			theConnectionString = tokens[0];
			if(tokens.length >1)
			{
				tokens = tokens[1].split(SEMI_COLON);
				clientID = tokens[0];
			}
			else					
			{
				clientID=null;
			}
			tokens = theConnectionString.split(";USE_REST_API=");
			theConnectionString = tokens[0];
			tokens = tokens[1].split(SEMI_COLON);
			// Boolean.valueOf yields true only for "true" in any letter case; any other text gives
			// false.
			useRESTAPI = Boolean.valueOf(tokens[0]);

			tokens = theConnectionString.split(";PROXY_PORT=");
			theConnectionString = tokens[0];
			if(tokens.length >1)
			{
				tokens = tokens[1].split(SEMI_COLON);
				proxyPort = tokens[0];
			}
			else
			{
				proxyPort=null;
			}
			
			tokens = theConnectionString.split(";PROXY_HOST=");
			theConnectionString = tokens[0];
			if(tokens.length >1)
			{
				tokens = tokens[1].split(SEMI_COLON);
				proxyHost = tokens[0];
			}
			else
			{
				proxyHost=null;
			}
			
			tokens = theConnectionString.split(";PROXY_ENABLED=");
			theConnectionString = tokens[0];
			tokens = tokens[1].split(SEMI_COLON);
			proxyEnabled = Boolean.valueOf(tokens[0]);
			
			tokens = theConnectionString.split(";WAIT_BETWEEN_RETRIES=");
			theConnectionString = tokens[0];
			tokens = tokens[1].split(SEMI_COLON);
			waitBetweenRetries = tokens[0];
			
			tokens = theConnectionString.split(";MAX_RETRIES=");
			theConnectionString = tokens[0];
			tokens = tokens[1].split(SEMI_COLON);
			maxRetries = tokens[0];
			
			tokens = theConnectionString.split(";QUERY_BATCH_SIZE=");
			theConnectionString = tokens[0];
			tokens = tokens[1].split(SEMI_COLON);
			queryBatchSize = tokens[0];
			
			
			tokens = theConnectionString.split(";CONNECTION_TIMEOUT=");
			theConnectionString = tokens[0];
			tokens = tokens[1].split(SEMI_COLON);
			connectionTimeout = tokens[0];

			// The leading semicolon in ";USER_CONCURRENT_CALLS_LIMIT=" and
			// ";CONCURRENT_CALLS_LIMIT=" keeps the two keys apart. Removing the user key first
			// leaves only the plain key for the next split.
			tokens = theConnectionString
					.split(";USER_CONCURRENT_CALLS_LIMIT=");
			theConnectionString = tokens[0];
			tokens = tokens[1].split(SEMI_COLON);
			userConcurrentCallsLimit = tokens[0];

			tokens = theConnectionString
					.split(";CONCURRENT_CALLS_LIMIT=");
			theConnectionString = tokens[0];
			tokens = tokens[1].split(SEMI_COLON);
			concurrentCallsLimit = tokens[0];
			
			tokens = theConnectionString.split(";URL=sfdc:");
			theConnectionString = tokens[0];
			tokens = tokens[1].split(SEMI_COLON);
			url = tokens[0];
			
			// The client secret appears in this log only as **** or null.
			if (logger.isDebugEnabled())
			{
				StringBuilder builder = new StringBuilder();
				
				builder.append("ClientSecret: " + (clientSecret != null ? "****" : null));
				builder.append("ClientID: " + clientID);
				builder.append("userRESTAPI: " + useRESTAPI);
				builder.append("proxyUser: " + proxyUser);
				builder.append("proxyPort: " + proxyPort);
				builder.append("proxyEnabled: " + proxyEnabled);
				
				builder.append("waitBetweenRetries: " + waitBetweenRetries);
				builder.append("maxretries: " + maxRetries);
				
				builder.append("QueryBatchSize: " + queryBatchSize);
				
				builder.append("connectionTimeout: " + connectionTimeout);
				builder.append("userConcurrentCallsLimit: " + userConcurrentCallsLimit);
				builder.append("ConncurrentCallsLimit: " + concurrentCallsLimit);
				
				builder.append("URL: " + url);
				
				logger.debug(builder.toString());
			}
		} else
		{
			throw new XQERuntimeException(
					XQEMessageKeys.ERP_InvalidConnStringFormat);
		}
	}
	


	/**
	 * Connects using the driver and connection string.
	 * 
	 * @param runLocale
	 *            the run locale.
	 */
	protected void driverConnect(Locale runLocale)
	{
		// Parameters are copied into connectionProps before validation, so the manager sees the
		// values that connect parsed.
		setConnectionProperties();

		try
		{
			SForceRequestManager.getInstance().validateConnection(
					connectionProps);
		} catch (SForceException apiEx)
		{
			// Invalid credentials are reported as a logon failure,
			// all other errors are rethrown as they are
			if (apiEx.getErrorCode() == 1900016)
			{
				LogonFailureException logonEx = new LogonFailureException(
						dataSource, apiEx);

				logonEx.setSubCode(LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS);
				throw logonEx;
			} else
			{
				throw apiEx;
			}
		}
	}

	/**
	 * set the connection properties in the connection properties object
	 * 
	 */
	
	

	
	protected void setConnectionProperties()
	{
		// Fields that are null are left unset in the parameters, while the data source name is
		// always copied.
		connectionProps.setDataSourceId(getDataSource().getName());
		
		if (userId != null)
		{
			connectionProps.setUserName(userId);
		}
		
		if (password != null)
		{
			connectionProps.setPassword(password);
		}

		if (connectionTimeout != null)
		{
			connectionProps.setConnectionTimeOut(Integer.valueOf(connectionTimeout));
		}

		if (userConcurrentCallsLimit != null)
		{
			connectionProps.setUserConcurrentCallsLimit(Integer.valueOf(userConcurrentCallsLimit));
		}
				
		if (url != null)
		{
			connectionProps.setUrl(url);
		}
		
		// Proxy settings are copied only when the proxy is enabled. The port text is converted
		// here, so it must be numeric whenever the proxy is on.
		if(proxyEnabled == true)
		{
			connectionProps.setProxyEnabled(true);
			connectionProps.setProxyHost(proxyHost);
			connectionProps.setProxyPort(Integer.valueOf(proxyPort));
			connectionProps.setProxyUserName(proxyUser);
			connectionProps.setProxyPassword(proxyPWD);
		}
		
		if(useRESTAPI == true)
		{
			connectionProps.setRestEnabled(true);
			connectionProps.setClientId(clientID);
			connectionProps.setClientSecret(clientSecret);
		}
		
		// These three values are converted on every call, whatever the proxy and REST settings
		// are.
		connectionProps.setQueryBatchSize(Integer.valueOf(queryBatchSize));
		connectionProps.setMaximumRetries(Integer.valueOf(maxRetries));
		connectionProps.setWaitBetweenRetries(Integer.valueOf(waitBetweenRetries));
		
	}
	
	@Override
	protected SFDCTabularResult getResultSetImpl(XDataContext context,
			IPooledConnection pooledConnection, SQLQueryArguments queryArgs,
			Integer nodeId, ERPDataProvider dataProvider)
	{
		// A new result object is built for each query and receives the pooled connection and query
		// arguments unchanged.
		return new SFDCTabularResult(context, pooledConnection, queryArgs,
				nodeId, dataProvider);
	}

	@Override
	public void disconnect()
	{
		super.disconnect();
	}
}
