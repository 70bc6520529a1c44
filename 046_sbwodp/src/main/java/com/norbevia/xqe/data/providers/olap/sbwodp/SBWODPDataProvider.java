/*
 * Connects the query engine to an SBWODP OLAP source by turning a data source's connection string
 * and signon into ConnectionParameters, then using them to run MDX queries, test connections or
 * build metadata providers. query and getMetadataProvider both build their parameters through
 * createConnectionParams. query borrows a pooled connection through the decorated factory in
 * mConnectionFactory, while testConnection calls the inner SBWODPConnectionFactory directly and
 * destroys the connection in a finally block. The inner factory creates each SBWODPConnection,
 * clears the data source's resolved signon when logon fails, and rejects connections whose
 * blacklist details are non-empty. releaseImpl releases the shared SBWODPSSOCache instance.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.ICombinedSignon;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IDelegatedCredentialSignon;
import com.norbevia.xqe.data.model.ITicketSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.QueryArguments;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryStatisticsDecorator;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryTimeoutDecorator;
import com.norbevia.xqe.data.providers.connection.ConnectionStringParser;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.JAASSubjectParameter;
import com.norbevia.xqe.data.providers.connection.parameters.PasswordParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ProviderTypeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserIDParameter;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.OLAPDataProviderBase;
import com.norbevia.xqe.data.providers.olap.TracingOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiSAPException;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.sapbw.LOLAPSAPCube;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * SBW Data Provider responsible for talking to the SBW OLAP data source.
 */
public class SBWODPDataProvider extends OLAPDataProviderBase
{
	/**
	 * The connection factory for this provider.
	 */
	final IConnectionFactory mConnectionFactory;

	/**
	 * The real connection factory, wrapped by a statistics decorator (and a timeout decorator if necessary).
	 */
	final SBWODPConnectionFactory mSBWODPConnectionFactory;

	/**
	 * Constructor.
	 * 
	 * @param theInstanceName
	 *            Name of the data provider instance.
	 * @param theProperties
	 *            Properties for the provider.
	 */
	public SBWODPDataProvider(String theInstanceName, Properties theProperties)
	{
		// The connection selector given to the base class is the `selector` that borrowConnection
		// later hands to the pool together with the decorated factory.
		super(theInstanceName, theProperties, new SBWODPConnectionSelector());
		// The undecorated factory is kept in its own field so that testConnection can create and
		// destroy a connection without the statistics and timeout wrappers.
		mSBWODPConnectionFactory = new SBWODPConnectionFactory();
		// Statistics wrapping is unconditional, keyed by the instance name; the timeout wrapper is
		// added or not by decorateIfNecessary, based on the provider properties.
		mConnectionFactory=ConnectionFactoryTimeoutDecorator.decorateIfNecessary(
				new ConnectionFactoryStatisticsDecorator(mSBWODPConnectionFactory,theInstanceName),getProperties());
		if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE))
		{
			SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE,
			    "Constructing SBWODPDataProvider"); //$NON-NLS-1$
		}
	}

	public IConnectionFactory getConnectionFactory()
	{
		return mConnectionFactory;
	}

	public IPooledConnection borrowConnection(ConnectionParameters theConParams, IExecutionEnvironment theExecEnv)
	{
		// The pool is keyed by this provider's instance name and the parameters, and it receives
		// mConnectionFactory, so any connection it builds goes through the statistics and timeout
		// decorators.
		return theExecEnv.getConnectionPool().borrowConnection(this.getProviderInstanceName(), theConParams, selector,
		    mConnectionFactory);
	}

	@Override
	public ICubeResultSet query(XDataContext xDataContext, MDXQueryArguments theQueryArgument)
	    throws SBWODPException, LogonFailureException
	{
		// This stays null until the handler is built, so a failure before then, such as in
		// building parameters or borrowing, skips the release call in every catch block.
		SBWODPMDXHandler mdxHandler = null;
		try
		{
			if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE))
			{
				SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "SBWODPDataProvider.query called"); //$NON-NLS-1$
			}

			ICubeResultSet ret = null;
			ExecutionEnvironment oEnv = (ExecutionEnvironment) xDataContext.getEnvironment();
			Integer nodeId = xDataContext.getNodeId();
			MetricsService.startCollectingMetric(oEnv.getRequestEnvironment(),
					"executeMDXPopulateHResult");

			MDXQuery mdxQuery = theQueryArgument.getMDXQuery();
            String mdxString = mdxQuery.getMDX();
            ICube cube = mdxQuery.getReferencedCube();
            String effectiveDate = null;
            // A LOLAPSAPCube's key date wins even when it is null. For example, such a cube with
            // no key date ignores theQueryArgument's key date and falls through to the current
            // local date.
            if (cube instanceof LOLAPSAPCube)
            {
	            effectiveDate = ((LOLAPSAPCube)cube).getKeyDate();
            }
            else
            {
            	effectiveDate = theQueryArgument.getKeyDate();
            }
            // Any supplied date is converted by convertDateToSAPDateFormat. Otherwise today's
            // local date is produced in the same format, so effectiveDate is never null when it
            // reaches executeMDX.
            if (effectiveDate != null)
            {
            	effectiveDate = SBWODPUtility.DateUtils.convertDateToSAPDateFormat(effectiveDate);
            }
            else
            {
            	effectiveDate = SBWODPUtility.DateUtils.getLocalDateInSAPFormat();
            }
			ConnectionParameters paramsBWMDX = createConnectionParameters(oEnv, theQueryArgument);

			IPooledConnection pooledConnection = borrowConnection(paramsBWMDX, oEnv);
			((SBWODPConnection)pooledConnection.getConnection()).setActiveDataQuery(true);
			mdxHandler = new SBWODPMDXHandler(pooledConnection, theQueryArgument, mdxString,
					nodeId, oEnv.getCancelManager());
			// The handler receives this provider, the data context and the resolved date string,
			// and it produces the returned cube result set.
			ret = mdxHandler.executeMDX(this, xDataContext, effectiveDate);

			// This end call is reached only when executeMDX returns normally.
			MetricsService.endCollectingMetric(oEnv.getRequestEnvironment(),
					"executeMDXPopulateHResult");
			return ret;
		}
		catch (JBapiSAPException se)
		{
			// Each catch releases the handler if one was built and then rethrows the same
			// exception unchanged, so callers see the original type.
			if (mdxHandler!=null) mdxHandler.release();
			throw se;
		}
		catch (SBWODPException se)
		{
			if (mdxHandler!=null) mdxHandler.release();
			throw se;
		}
		catch (LogonFailureException e)
		{
			if (mdxHandler!=null) mdxHandler.release();
			throw e;
		}
		catch (RuntimeException rte)
		{
			if (mdxHandler!=null) mdxHandler.release();
			throw rte;
		}
	}

	public ConnectionParameters createConnectionParameters(IExecutionEnvironment theCurrentEnv,
	    MDXQueryArguments theQueryArgument)
	{
		// A public entry point for MDX arguments; it delegates to the protected
		// createConnectionParams, which accepts any QueryArguments.
		return createConnectionParams(theCurrentEnv, theQueryArgument);		
	}

	@Override
	public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments)
	{
		List<XQEMessage> connectionDetails = null;
		SBWODPConnection connection = null;
		try
		{
			// The pool is not involved: the connection is built by the inner factory from freshly
			// derived parameters and used only to read its details.
			connection = (SBWODPConnection) mSBWODPConnectionFactory.createConnection(createConnectionParams(
			    theQueryArguments.getExecutionEnvironment(), theQueryArguments));

			// Get the Connection details for SAP driver version and SAP server versions
			connectionDetails = connection.getConnectionDetails();
		}
		finally
		{
			// This runs even when createConnection threw and connection is still null; the private
			// destroyConnection overload logs and returns on null.
			mSBWODPConnectionFactory.destroyConnection(connection);
		}
		return connectionDetails;

	}

	/**
	 * Fetch and return the connection params.
	 * 
	 * @param theExecutionEnvironment
	 *            Current execution environment.
	 * @param theQueryArguments
	 *            query data.
	 * @return Connection params for the supplied query.
	 */
	protected ConnectionParameters createConnectionParams(IExecutionEnvironment theExecutionEnvironment,
	    QueryArguments theQueryArguments)
	{
		if (SBWODPLog.isOn("Function", LogLevel.TRACE))
		{
			SBWODPLog.getLogger("Function").log(LogLevel.TRACE,
			    "SBWODPDataProvider.createConnectionParams called");//$NON-NLS-1$
		}

		// extract the parameters needed to build connections
		IDataSource dataSource = theQueryArguments.getDataSource();
		IDataSourceConnection connection = dataSource.getDataSourceConnection();
		// The connection string is read with a null argument, and its key/value tokens are then
		// mapped to typed parameters.
		String connectionString = connection.getConnectionString(null);

		final ConnectionParameters parameters = new ConnectionParameters();

		// Keys are matched case-insensitively, and unrecognised keys and bare tokens are dropped.
		// For example, a token with key "SYSNR" and value "00" becomes a
		// SystemNumberParameter("00"), and both "server" and "Data Source" map to
		// SAPServerParameter.
		ConnectionStringParser.parse(connectionString, new ConnectionStringParser.TokenHandler()
		{
			public void onSimpleToken(String token)
			{

			}

			public void onKeyValueToken(String key, String value)
			{
				if (key.equalsIgnoreCase("serverType"))//$NON-NLS-1$
				{
					parameters.put(new ServerTypeParameter(value));
				}
				else if (key.equalsIgnoreCase("server") || key.equalsIgnoreCase("Data Source"))//$NON-NLS-1$//$NON-NLS-2$
				{
					parameters.put(new SAPServerParameter(value));
				}
				else if (key.equalsIgnoreCase("sysid"))//$NON-NLS-1$
				{
					parameters.put(new SystemIDParameter(value));
				}
				else if (key.equalsIgnoreCase("sysnr"))//$NON-NLS-1$
				{
					parameters.put(new SystemNumberParameter(value));
				}
				else if (key.equalsIgnoreCase("logonGroup"))//$NON-NLS-1$
				{
					parameters.put(new LogonGroupParameter(value));
				}
				else if (key.equalsIgnoreCase("client"))//$NON-NLS-1$
				{
					parameters.put(new ClientParameter(value));
				}
				else if (key.equalsIgnoreCase("codePage"))//$NON-NLS-1$
				{
					parameters.put(new CodePageParameter(value));
				}
				else if (key.equalsIgnoreCase("routerString"))//$NON-NLS-1$
				{
					parameters.put(new RouteParameter(value));
				}
			}
		});

		// The data source is always added, whatever the connection string holds; the inner
		// factory's logon-failure handling reads it back to invalidate the resolved signon.
		parameters.put(new DataSourceParameter(dataSource));
		parameters.put(new ProviderTypeParameter(dataSource.getType()));
		// Metadata query uses design Locale and Query uses runLocale
		if (theQueryArguments instanceof MetadataQueryArguments)
			parameters.put(new RunLocaleParameter(LocaleConverter.toString(theQueryArguments.getDesignLocale())));
		else
			parameters.put(new RunLocaleParameter(LocaleConverter.toString(theQueryArguments.getRunLocale())));

		// Try to Use Signon
		IDataSourceConnectionSignon signon = connection.getSignon();
		
		// The request environment is used only in the final fallback branch, to read the logon
		// ticket it holds.
		RequestEnvironment reqEnv = (RequestEnvironment) theExecutionEnvironment.getRequestEnvironment();
		String ticket = null;
		// The signon type chooses the credentials. USERNAME_PASSWORD adds a user and password,
		// COMBINED adds a user ID plus tickets, TICKET adds one ticket, and JAASSUBJECT adds the
		// delegated subject. A null signon or any other type falls back to the request's ticket.
		if (null != signon
				&& signon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD)
		{
			IUsernamePasswordSignon userPwdSignon = (IUsernamePasswordSignon) signon;
			
			parameters.put(new UserIDParameter(userPwdSignon.getUserName()));
			parameters.put(new PasswordParameter(userPwdSignon.getPassword()));
		}
		else if (null != signon
				&& signon.getType() == IDataSourceConnectionSignon.SignonType.COMBINED)
		{
			parameters.put(new UserIDParameter(((ICombinedSignon) signon).getUserID()));
			
			// Now get the ticket from any ITicketSignon in the combined signon
			IDataSourceConnectionSignon[] signons = ((ICombinedSignon) signon).getSignons();
			// Null entries and non-TICKET members are skipped. Each TICKET member with a non-empty
			// ticket gets its own put of SSOTicketParameter.
			for (IDataSourceConnectionSignon currentSignon: signons)
			{
				if (null != currentSignon
						&& currentSignon.getType() == IDataSourceConnectionSignon.SignonType.TICKET)
				{
					ticket = ((ITicketSignon) currentSignon).getTicket();
					// An empty or null ticket adds nothing, so a combined signon with no usable
					// ticket yields only the user ID.
					if (null!=ticket && ticket.length()>0)
					{
						parameters.put(new SSOTicketParameter(ticket));
					}
				}
			}
		}
		else if (null != signon
				&& signon.getType() == IDataSourceConnectionSignon.SignonType.TICKET)
		{
			ticket = ((ITicketSignon) signon).getTicket();
			if (null!=ticket && ticket.length()>0)
			{
				parameters.put(new SSOTicketParameter(ticket));
			}
		}
		else if (null != signon
				&& signon.getType() == IDataSourceConnectionSignon.SignonType.JAASSUBJECT)
		{
			IDelegatedCredentialSignon jaasSignon = (IDelegatedCredentialSignon) signon;
			
			// The JAAS subject comes from the signon's delegated credential.
			parameters.put(new JAASSubjectParameter(jaasSignon.getDelegatedCredential().getSubject()));
		}
		else {

			// Build a ticket parameter from the SAP logon ticket in the
			// reqEnv
			ticket = reqEnv.getSAPLogonTicket();

			// The request's ticket is used only when it is non-empty; otherwise the parameters
			// carry no credentials at all.
			if (ticket != null && ticket.length() > 0)
			{
				parameters.put(new SSOTicketParameter(ticket));

				// Add the user name as well if the signon holds
				// username/password
				if (null != signon
						&& signon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD)
				{
					IUsernamePasswordSignon userPwdSignon = (IUsernamePasswordSignon) signon;

					parameters.put(new UserIDParameter(userPwdSignon.getUserName()));
				}
			}
		}
		return parameters;
	}

	public IOLAPMetadataProvider getMetadataProvider(MetadataQueryArguments theQueryArguments)
	    throws LogonFailureException, SBWODPException
	{
		if (SBWODPLog.isOn("Metadata", LogLevel.TRACE))
		{
			SBWODPLog.getLogger("Metadata").log(LogLevel.TRACE,
			    "SBWODPDataProvider.getMetadataProvider called");//$NON-NLS-1$
		}

		// Because the arguments are MetadataQueryArguments, RunLocaleParameter holds the design
		// locale, while the metadata provider itself is given the request's run locale.
		ConnectionParameters params = createConnectionParams(theQueryArguments.getExecutionEnvironment(),
		    theQueryArguments);
		IExecutionEnvironment executionEnvironment = theQueryArguments.getExecutionEnvironment();
		Locale locale = executionEnvironment.getRequestEnvironment().getRunLocale();
		IOLAPMetadataProvider olapMetadataProvider = new SBWODPMetadataProvider(this, params,
		    		locale);
		// Wrap the provider for tracing
		olapMetadataProvider = new TracingOLAPMetadataProvider(olapMetadataProvider, "SBWODP");
		// The caller receives the tracing wrapper, which is labelled "SBWODP" and wraps the real
		// metadata provider.
		return olapMetadataProvider;

	}

	/**
	 * The class is non-static because each connection is built with the enclosing provider
	 * instance.
	 */
	private class SBWODPConnectionFactory implements IConnectionFactory
	{
		public Object createConnection(ConnectionParameters theParams)
		{
			SBWODPConnection connection = null;
			try
			{
				if (SBWODPLog.isOn("Connection", LogLevel.TRACE))
				{
					SBWODPLog
					    .getLogger("Connection")
					    .log(LogLevel.TRACE,
					        "SBWODPDataProvider.createConnection: attempting to create a connection."); //$NON-NLS-1$
				}
				// A failed logon surfaces from this constructor as LogonFailureException, and
				// connection then stays null.
				connection = new SBWODPConnection(SBWODPDataProvider.this, theParams);
			}
			catch (LogonFailureException e)
			{
				// Invalidate resolved signon if there was a logon failure
				DataSourceParameter param =
				    theParams.get(DataSourceParameter.class);
				// Clearing the resolved signon makes the next attempt resolve credentials again.
				// The data source is attached to the exception only if none is set yet, and the
				// exception is rethrown unchanged.
				if (param != null)
				{
					IDataSource ds = param.getDataSource();
					IDataSourceConnection dsConnection=ds.getDataSourceConnection();
					
					dsConnection.invalidateResolvedSignon();
					if (e.getDataSource() == null)
						e.setDataSource(ds);
				}
				throw e;
			}

			finally
			{
				// connection is non-null only when the constructor returned, so the throws below
				// never replace a pending logon exception.
				if (null == connection)
				{
					if (SBWODPLog.isOn("Connection", LogLevel.TRACE))
					{
						SBWODPLog.getLogger("Connection").log(LogLevel.TRACE,
						    "SBWODPDataProvider.createConnection: FAILED"); //$NON-NLS-1$
					}
				}
				else
				{
					if (SBWODPLog.isOn("Connection", LogLevel.TRACE))
					{
						SBWODPLog.getLogger("Connection").log(
										LogLevel.TRACE,
										"SBWODPDataProvider.createConnection: OK"
										+ " SAPKernelVersion: "
										+ connection.getSAPKernelVersion()
										+ " SAPSystemVersion: "
										+ connection.getSAPSystemVersion()); //$NON-NLS-1$
					}

					// Check if the connection is blacklisted?
					List<XQEMessage> blackList = connection.getConnectionBlackListDetails();
					// Any blacklist entry rejects the connection: it is disconnected and nulled
					// before the throw, and only the first message decides which error is raised.
					if (!blackList.isEmpty())
					{
						this.destroyConnection(connection);
						connection = null;
						XQEMessage message = blackList.get(0);
						// Message keys are compared by reference. The driver case logs params[0]
						// and the server case logs params[1]; both pass both params to the
						// exception, and any other key becomes an internal error.
						if (XQEMessageKeys.DS_DriverBlacklistedTestConnectionUI == message.getMessageKey())
						{
							if (SBWODPLog.isOn("Connection", LogLevel.ERROR))
							{
								SBWODPLog
										.getLogger("Connection")
										.log(LogLevel.ERROR,
												"SBWODPDataProvider.createConnection: The driver version "
														+ message.getParams()[0]
														+ " is black listed.");
							}
							throw new XQERuntimeException(
									XQEMessageKeys.DS_DriverBlacklistedTestConnectionUI, message.getParams()[0]
											, message.getParams()[1]);
						}
						else if (XQEMessageKeys.DS_ServerBlacklistedTestConnectionUI2 == message.getMessageKey())
						{
							if (SBWODPLog.isOn("Connection", LogLevel.ERROR))
							{
								SBWODPLog
										.getLogger("Connection")
										.log(LogLevel.ERROR,
												"SBWODPDataProvider.createConnection: The server version "
														+ message.getParams()[1]
														+ "  is black listed.");
							}
							throw new XQERuntimeException(
									XQEMessageKeys.DS_ServerBlacklistedTestConnectionUI2, message.getParams()[0]
											, message.getParams()[1]);
						}
						else
						{
							throw new XQERuntimeException(
									XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
						}
					}
				}
			}
			return connection;
		}

		public void destroyConnection(IPooledConnection connection)
		{
			// The pooled wrapper is unwrapped, and the cast holds only for objects this factory
			// created.
			destroyConnection((SBWODPConnection) connection.getConnection());
		}

		private void destroyConnection(SBWODPConnection connection)
		{
			// A null connection is tolerated so that testConnection's finally block can call this
			// after a failed create.
			if (null == connection)
			{
				if (SBWODPLog.isOn("Connection", LogLevel.TRACE))
				{
					SBWODPLog.getLogger("Connection").log(LogLevel.TRACE,
					    "SBWODPDataProvider.destroyConnection: There is no connection to destroy."); //$NON-NLS-1$
				}
			}
			else
			{
				try
				{
					if (SBWODPLog.isOn("Connection", LogLevel.TRACE))
					{
						SBWODPLog.getLogger("Connection").log(LogLevel.TRACE,
						    "SBWODPDataProvider.destroyConnection: OK"); //$NON-NLS-1$
					}
					// A disconnect failure is logged and swallowed, so destroying a connection
					// never throws SBWODPException to the pool or to testConnection.
					connection.disconnect();
				}
				catch (SBWODPException e)
				{
					SBWODPLog.getLogger("Exception").log(LogLevel.ERROR, "Error Destroying Connection: ", e); //$NON-NLS-1$
				}
			}
		}
	}
	
	public void releaseImpl ()
	{
		// The shared SSO cache instance is released before the trace message is written.
		SBWODPSSOCache.releaseInstance();
		if (SBWODPLog.isOn("DataQuery", LogLevel.TRACE))
		{
		    SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "releasing SBWODPDataProvider"); //$NON-NLS-1$
		}
	}
}
