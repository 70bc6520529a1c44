/*
 * Connects the query engine to one model through an MFW metadata gateway, and turns gateway
 * handles into cached IMetadata objects. connect reads the connection string, builds an
 * MFWMetadataSource and opens the gateway, retrying once against the last model version. It then
 * fetches the project handle and resolves the locales; almost every later query depends on that
 * gateway and project handle. Handle paths become metadata through mfwObjectToMetadataObject,
 * which caches one object per path so repeated lookups return the same instance. Model-wide lists
 * such as entities, joins, shortcuts and data sources are built on first use and kept until
 * release clears the caches and drops the gateway.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWGatewayReuseIndicator;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWModelNotFoundException;
import com.norbevia.mfw4j.utilities.MFWSimpleCMRequestExecutor;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.ModelNotFoundException;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IFolder;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IPhysicalTable;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataBindingException;
import com.norbevia.xqe.metadata.MetadataConstants;
import com.norbevia.xqe.metadata.dynamic.DMRelationship;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.trace.CollectXQELogs;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.v5tocogsql.util.aggregateAwareness.AggregateAwareness;
import com.norbevia.xqe.transformation.v5tocogsql.util.aggregateAwareness.IAggregateAwareness;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.IMetadataContextManager;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContextManager;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.IUndirectedGraph;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.UndirectedGraph;
import com.norbevia.xqe.util.ArrayWrapper;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.Timer;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;

public class MFWMetadataConnection implements MetadataConnection
{
	private static final String DOUBLE_QUOTE_END_BRACKET = "\"]";
	private static final String QUOTE_END_BRACKET = "']";
	/**
	 * The path suffixes below are appended by verifyModelPath and verifyModelPathForceLast, and
	 * only when a path ends in a quoted closing bracket and contains no SLASH_MODEL; a path that
	 * already names a model is left alone.
	 */
	private static final String MODEL_LAST = "/model[last()]";
	private static final String SLASH_MODEL = "/model";
	public static final String SLASH_REPORT = "/report";
	/**
	 * The same ID goes to MFWGateway.open and to the MFWMultiRequestGateway wrapper in connect, so
	 * both layers refer to one gateway name.
	 */
	static final String GATEWAY_ID = "XQEMetadataGateway";
	protected static final String QUERY_PROJECT = "/project";
	private static final String VALUE_STRING_CONSTANT = "value";
	private static final String NAME_STRING_CONSTANT = "name";
	private static final String TXT = ".txt";
	protected static final String LOG_EVENT_GROUP = "MetadataConnection.MFW4J";
	protected static final String LOGMSG_CONNECTED = "Established connection ";
	protected static final String LOGMSG_CONNECTION_FAILED = "Connection failed ";
	protected static final String LOGMSG_RELEASING = "Releasing connection ";
	protected static final String LOGMSG_CAUSED_BY = "; Caused by: ";
	private static final String MSG_FAILED_TO_CONFIGURE_IPF = "Failed to configure IPF";
	private static final String MSG_MALFORMED_CONNECTION_STRING = "Malformed connection string: ";
	private static final String SEMI_COLON = ";";
	private static final String PLUS = "+";
	private static final String EQUAL = "=";
	private static final String OPEN_QUERY_STRING_XPATH = "//*[";
	private static final String OPEN_SQURE_BRACKET = "[";
	private static final String CLOSE_SQURE_BRACKET = "]";
	private static final String CONTENT_PACKAGE_NAME = "/content/package[@name=";
	private static final String MODEL_NAME_MODEL = "]/model[last()]";
	/**
	 * Matches every child of the project's dataSource node; queryMetadataProperties keeps only the
	 * results that are properties and turns them into a name-to-value map.
	 */
	public static final String DATASOURCE_PROPERTIES = "/project/dataSource/*";
	private static final String INDENT = "  ";
	private static final String PATH_SEPARATOR = "/";

	private static XQELogger logger = null; // initialized as needed within getLogger()

	/**
	 * Holds the raw connection string given to connect; modelPath starts as the same string and is
	 * then rewritten according to the kind of connection.
	 */
	private String modelName = null;
	/**
	 * Set only for package connections: the name captured by MODEL_PATH_PATTERN, or the whole
	 * connection string when the pattern does not match.
	 */
	private String packageName = null;
	private String modelPath = null;

	/**
	 * The locale strings are filled in by connect, and each Locale field is parsed from its string
	 * on first request and then kept, so later changes to a string are not seen by the getter.
	 */
	protected String expressionLocaleString = null;
	protected Locale expressionLocale = null;
	protected String contentLocaleString = null;
	protected Locale contentLocale = null;
	protected String productLocaleString = null;
	protected Locale productLocale = null;
	private String defaultLocaleString = null;
	private Locale defaultLocale = null;

	// Lazy initialization.
	protected MFWMetadataSource metadataSource = null;
	/**
	 * Stays null until connect succeeds and is set back to null by release; query methods reach it
	 * through getGateway and fail if called outside that window.
	 */
	protected MFWMultiRequestGateway gateway = null; // Warning: metadata   classes need this field.
	/**
	 * A snapshot of the gateway's reuse indicator taken at connect; isStale compares it with the
	 * gateway's current indicator to tell whether the model changed underneath.
	 */
	private MFWGatewayReuseIndicator reuseIndicator = null;

	/**
	 * Switched false to true by connect and true to false by release with compare-and-set, so two
	 * concurrent connects or releases cannot both proceed.
	 */
	private final AtomicBoolean connected = new AtomicBoolean(false);

	/**
	 * Static and volatile so that the check in initializeRequiredComponents sees a completed
	 * initialization done by any thread; the IPF setup runs once per JVM.
	 */
	private static volatile boolean initializationComplete = false;
	private List<IModelDataSource> datasources;
	private ICube[] cubes;

	/**
	 * A Boolean rather than a boolean so that null can mean the project property has not been read
	 * yet.
	 */
	private Boolean useDesignLocaleForReferenceID;

	/**
	 * Caches one metadata object per handle path, keyed by the wrapped handle array, so the same
	 * path always resolves to the same instance; release clears it and sets it to null.
	 */
	private ConcurrentHashMap<ArrayWrapper<MFWMultiRequestHandle>,IMetadata> metadataHandleToObject = new ConcurrentHashMap<ArrayWrapper<MFWMultiRequestHandle>,IMetadata>();
	/**
	 * Caches the results of bindMetadataReference by the reference string, so a reference is
	 * resolved through the gateway at most once per connection.
	 */
	private ConcurrentHashMap<String,IMetadata> metadataIDToObject = new ConcurrentHashMap<String,IMetadata>();
	private Map<String, String> dataSourceProperties = null;
	private ParameterMapsModel modelParameterMaps = null;
	private ParameterMapsQI modelQIParameterMaps = null;

	private static final Pattern MODEL_PATH_PATTERN = Pattern.compile(".*/?package\\[@name=['\"](.*?)['\"]\\]");
	/**
	 * The handle of the project node, queried in connect and persisted there; locale, parameter
	 * map, security and nagging lookups all start from it.
	 */
	protected MFWMultiRequestHandle projectHandle = null;
	private List<IShortcut> shortcuts = null;
	private List<IMetadata> entities = null;
	private List<IMetadata> relationships = null;
	private List<IMetadata> relationshipShortcuts = null;
	private List<IMetadata> dummyRelationships = null;
	private List<IMetadata> joins = null;

	/**
	 * Built lazily from the shortcut list and never rebuilt while connected; it groups shortcuts
	 * under the query subject or dimension they target.
	 */
	private Map<IMetadata, List<IShortcut>> querySubjectOrDimensionToShortcut = null;
	private List<String> functionSetIDList = null;
	String dataCacheExpiry = null;

	/* Builds the join graph from the model's entities and joins. */
	private final class JoinGraph
	{
		/**
		 * Holds the built graph; it stays null if building fails partway.
		 */
		private IUndirectedGraph mGraph = null;

		/**
		 * The graph is built eagerly in the constructor. getGraph on the connection creates a new
		 * JoinGraph each time, so each call rebuilds the whole graph from the cached entities and
		 * joins.
		 */
		private JoinGraph(final Governors governors)
		{
			buildGraph(governors);
		}

		/**
		 * The governors argument is not used here; the graph was already built with the governors
		 * passed to the constructor.
		 */
		private IUndirectedGraph getGraph(final Governors governors)
		{
			return mGraph;
		}

		private void buildGraph(final Governors governors)
		{
			// Timing runs only while usage tracking is enabled, so a graph built with tracking off
			// has no build time or node and edge counts recorded.
			Timer timer = null;
			if (UsageTrackingService.isEnabled())
			{
				timer = new Timer();
				timer.start();
			}
			try
			{
				IUndirectedGraph newGraph = new UndirectedGraph(modelPath);
				// Each entity, whether query subject, qualifying shortcut or dimension, becomes a
				// node keyed by its ID; the join edges below refer to these same IDs on each side.
				for (final IMetadata entObj : getEntities())
				{
					final String entId = entObj.getID();
					newGraph.addNode(entId);
				}

				// Only IRelationship joins become edges, named by their V5 unique name between the
				// left and right referenced object IDs.
				for (final IMetadata mdObj : getJoins(governors))
				{
					if (mdObj instanceof IRelationship)
					{
						final IRelationship joinObj = (IRelationship)mdObj;
						int weight = RQPJoinPathFinder.Weight.Default.getWeight();
						// DMRelationship joins are the synthetic shortcut joins made by
						// queryDummyRelationships, so they receive the Shortcut weight instead of
						// the Default weight used for model relationships.
						if (mdObj instanceof DMRelationship)
						{
							weight = RQPJoinPathFinder.Weight.Shortcut.getWeight();
						}
						newGraph.addEdge(joinObj.getV5UniqueName(), joinObj.getLeftRefObjectId(), joinObj.getRightRefObjectId(), weight, false);
					}
				}

				// The field is assigned only after every node and edge was added, so a failure
				// leaves mGraph null and the finally block then records no statistics.
				mGraph = newGraph;
			}
			finally {
				if (timer != null)
				{
					timer.stop();
					if (mGraph != null)
					{
						mGraph.recordBuildTime(timer.getElapsedTimeInMilliseconds());
						mGraph.recordNodesEdgesCount();
					}
				}
			}
		}
	}
	/**
	 * Built on first call of getModelDataSecurityObjects and then returned unchanged, whatever
	 * request environment later calls pass.
	 */
	private List<String> modelDataSecurityObjects = null;
	private INamespace rootNamespace = null;
	/**
	 * Maps a shortcut handle to the one shortcut object created for it in
	 * processMetadataForShortcut, so query items reached through the same shortcut share its
	 * target query subject.
	 */
	private ConcurrentHashMap<MFWMultiRequestHandle, IShortcut> scMap = new ConcurrentHashMap<MFWMultiRequestHandle, IShortcut>();

	/**
	 * Filled by getIdToJoinMap from the joins of the first call; governors given to later calls do
	 * not change it.
	 */
	private HashMap<String, IMetadata> mIdToJoin = null;
	private List<IMetadata> modelScopeRelationships = null;

	/**
	 * Force XQE to fail fast.
	 * @throws XQERuntimeException
	 */
	static void throwNotImplemented()
			throws XQERuntimeException
	{
		// Callers use this to stop at once on an unsupported operation instead of returning a
		// partial result.
		throw new XQERuntimeException(
				XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				"not implemented");
	}

	/*
	 * Force XQE to fail fast.
	 * @throws XQERuntimeException
	 */
	void throwInvalidObject(String message)
			throws XQERuntimeException
	{
		throw new XQERuntimeException(
				XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				"An attempt to construct invalid metadata object \"" + message + " " + "\"");
	}

	/*
	 * Force XQE to fail fast.
	 * @throws XQERuntimeException
	 */
	void throwInternalError(String message)
			throws XQERuntimeException
	{
		throw new XQERuntimeException(
				XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				"internal error \"" + message + " " + "\"");
	}

	/**
	 * Initialize the required components/code for the IPF/CCL.
	 *
	 * Runs only once per JVM.
	 */
	public static synchronized void initializeRequiredComponents()
	{
		// The check and the set run inside a synchronized static method, so only one thread
		// performs the IPF and CCL setup.
		if (!initializationComplete)
		{
			// Configure logging (IPF/CCL).
			ICCLConfiguration configuration = CCLConfigurationFactory.getInstance();
			// A failed initialize or configure step is only printed to the debug log; the
			// connection still proceeds.
			if(!LogIPFControl.initialize())
			{
				XQEDebugLog.out.println("Failed to initialize IPF");
			}
			if (!LogIPFControl.configure(configuration))
			{
				XQEDebugLog.out.println(MSG_FAILED_TO_CONFIGURE_IPF);
			}

			// Marked complete even when a step failed, so the setup is never retried in this JVM.
			initializationComplete = true;
		}
	}

	@Override
	public String getModelName()
	{
		return modelName;
	}

	@Override
	public String getPackageName()
	{
		return packageName;
	}

	@Override
	public String getModelPath()
	{
		return modelPath;
	}

	public String getExpressionLocaleString()
	{
		return expressionLocaleString;
	}

	@Override
	public Locale getExpressionLocale()
	{
		if (expressionLocale == null)
		{
			// Parses the string that connect stored; called before connect, it parses null, with
			// whatever result LocaleConverter gives for that.
			expressionLocale = LocaleConverter.strToLocale(getExpressionLocaleString());
		}
		return expressionLocale;
	}

	public String getContentLocaleString()
	{
		return contentLocaleString;
	}

	@Override
	public Locale getContentLocale()
	{
		if (contentLocale == null)
		{
			contentLocale = LocaleConverter.strToLocale(getContentLocaleString());
		}
		return contentLocale;
	}

	public String getProductLocaleString()
	{
		return productLocaleString;
	}

	@Override
	public Locale getProductLocale()
	{
		if (productLocale == null)
		{
			productLocale = LocaleConverter.strToLocale(getProductLocaleString());
		}
		return productLocale;
	}

	@Override
	public String getDefaultLocaleString()
	{
		if (defaultLocaleString == null)
		{
			// Read from the project node, so it needs the project handle that connect sets; the
			// value is cached after the first successful read, and a null result is fetched again
			// next time.
			defaultLocaleString = queryValue(getProjectHandle(), MFWModelRes.getInstance().RID_defaultLocale);
		}
		return defaultLocaleString;
	}


	@Override
	public Locale getDefaultLocale(IMetadata obj)
	{
		// for now there is only one default locale per model, regardless of the object
		if(defaultLocale == null)
		{
			defaultLocale = LocaleConverter.strToLocale(getDefaultLocaleString());
		}

		return defaultLocale;
	}

	@Override
	public String toString()
	{
		final StringBuilder buf = new StringBuilder();

		buf.append(MFWMetadataConnection.class.getName());

		// Before connect or after release there is no metadata source, so only the class name and
		// a marker are printed.
		if (null == metadataSource)
		{
			buf.append(" (no metadataSource)");
		}
		else
		{
			buf.append(" metadataSource=");
			appendConnectionInfo(buf, metadataSource);
		}

		return buf.toString();
	}

	@Override
	public void connect(String connectionString, String theExpressionLocale, IExecutionEnvironment execEnv, MFWRequestContext reqCtx)
	{
		// The flag is claimed before any work, so a second connect on the same instance fails with
		// MD_MetadataConnectionAlreadyOpen instead of opening another gateway.
		if (!connected.compareAndSet(false, true))
		{
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionAlreadyOpen, this.getModelPath());
		}

		final XQELogger traceLogger = getLogger();
		final String theContentLocale = reqCtx.getContentLocale();
		final String theProductLocale = reqCtx.getProductLocale();
		// The usage indicator is installed on the request context before the gateway opens, so the
		// gateway's use of this context already sees it.
		reqCtx.setXQEUsageIndicatorService(new MFWUsageIndicator());
		modelName = connectionString;
		modelPath = modelName;
		boolean useModelxmlFile = false; // true if using model.xml to construct the model
		boolean useRolapModel = false;
		boolean useDimensionalSource = false;
		boolean useReportPath = false;
		// The connection string chooses the source kind, in this order: a model.xml file, a rolap
		// data source, a dimensional source, a report path, and otherwise a content package path.
		if (modelPath.endsWith("model.xml"))
		{
			useModelxmlFile = true;
			// A relative path under "datasets" is resolved against the XQE data directory; for
			// example "datasets/x/model.xml" becomes the data directory, the platform separator
			// and "datasets/x/model.xml".
			if (modelPath.startsWith("datasets"))
			{
				final String path =XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).getDataDirectory();
				modelPath = path + File.separator + modelPath;
			}
		}
		else if ((modelPath.contains("rolapDataSource"))
				|| (modelPath.contains("rolapVirtualDataSource")))
		{
			useRolapModel = true;
		}
		else if (modelPath.startsWith("dimensionalSource"))
		{
			useDimensionalSource = true;
		}
		else
		{
			// A path containing "/report" is used as a report search path without rewriting, and
			// packageName stays null.
			if(modelPath.indexOf(SLASH_REPORT) != -1)
			{
				useReportPath = true;
			}
			else
			{
				// Package paths are normalized so they name a model. A bare name such as "Sales"
				// has no package pattern, so it becomes the package XPath followed by
				// "]/model[last()]".
				modelPath = verifyModelPath(connectionString);
				// Parse the model path to obtain the packageName
				final Matcher m = MODEL_PATH_PATTERN.matcher(connectionString);
				// The package name comes from the original connection string, not the normalized
				// path; a string without the package pattern is used whole as the package name.
				if (m.find())
				{
					packageName = m.group(1);
				}
				else
				{
					packageName = connectionString;
				}
			}
		}
		try
		{
			// IPF setup must happen before the gateway opens; after the first connection in the
			// JVM it does nothing.
			initializeRequiredComponents();

			createMetadataSource(execEnv, useModelxmlFile, useRolapModel, useDimensionalSource, useReportPath);

			// Open the MFW Metadata Gateway.
			MFWGateway gatewayImpl;
			try
			{
				// If the first open throws any MFWException, the path is rewritten to the last
				// model version and the source is rebuilt from it. A second failure is not caught
				// here and falls to the handlers below.
				gatewayImpl = MFWGateway.open(GATEWAY_ID, reqCtx, metadataSource);
			}
			catch (MFWException mfwe)
			{
				// Retry with the model path forced to the last model version.
				modelPath = verifyModelPathForceLast(connectionString);
				createMetadataSource(execEnv, useModelxmlFile, useRolapModel, useDimensionalSource, useReportPath);

				gatewayImpl = MFWGateway.open(GATEWAY_ID, reqCtx, metadataSource);
			}

			// The multi-request wrapper takes its parameters from the same request context and
			// keeps the opened low-level gateway, which getGatewayImpl returns later.
			final MFWMultiRequestGateway.Parameters params = MFWMultiRequestGateway.Parameters.fromRequestContext(reqCtx);
			gateway = new MFWMultiRequestGateway((ExecutionEnvironment)execEnv, GATEWAY_ID, metadataSource, params, gatewayImpl);

			reuseIndicator = gateway.getReuseIndicator();

			// The project handle is persisted because it outlives this request; the locale lookups
			// just below and most later queries start from it.
			projectHandle = queryHandle(QUERY_PROJECT);
			projectHandle.persist();

			// When the model pins IDs to its default locale, or the request asks for design-locale
			// expressions, the model's default locale replaces the requested expression locale.
			if(getUseDesignLocaleForReferenceID() || execEnv.getRequestEnvironment().getUseDesignLocaleForExpressions())
			{
				expressionLocaleString = getDefaultLocaleString();
			}
			else
			{
				// Otherwise the requested locale is resolved against the model's locales, which
				// queryLocales returns with the default locale first.
				expressionLocaleString = LocaleConverter.localeToStr(LocaleConverter.resolveLocale(theExpressionLocale, queryLocales()));
			}

			contentLocaleString = LocaleConverter.localeToStr(LocaleConverter.resolveLocale(theContentLocale, queryLocales()));

			// The product locale is stored as given and is not checked against the model's
			// locales.
			productLocaleString = theProductLocale;
		}
		catch (final UnresolvedParameterException ex)
		{
			// Unresolved parameters pass through unchanged so the caller can prompt for them; this
			// handler must stay ahead of the general Exception handler.
			throw ex;
		}
		catch (final MFWModelNotFoundException ex)
		{
			// A missing model becomes the engine's ModelNotFoundException carrying the original
			// connection string; this handler sits ahead of the broader MFWException handler.
			throw new ModelNotFoundException(ex, connectionString);
		}
		catch (final MFWException ex)
		{
			if (traceLogger.isOn(LogLevel.ERROR))
			{
				StringBuilder logBuf = new StringBuilder();
				logBuf.append(LOGMSG_CONNECTION_FAILED);
				appendConnectionInfo(logBuf, metadataSource);
				logBuf.append(LOGMSG_CAUSED_BY);
				traceLogger.log(LogLevel.ERROR, logBuf.toString(), ex);
			}
			// Other MFW failures are logged with the source details and rethrown as they are,
			// while non-MFW failures below are wrapped in MD_MetadataConnectionFailed.
			throw ex;
		}
		catch (final Exception ex)
		{
			if (traceLogger.isOn(LogLevel.ERROR))
			{
				StringBuilder logBuf = new StringBuilder();
				logBuf.append(LOGMSG_CONNECTION_FAILED);
				appendConnectionInfo(logBuf, metadataSource);
				logBuf.append(LOGMSG_CAUSED_BY);
				traceLogger.log(LogLevel.ERROR, logBuf.toString(), ex);
			}
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, ex, this.getModelPath());
		}

		if (traceLogger.isOn())
		{
			StringBuilder logBuf = new StringBuilder();
			logBuf.append(LOGMSG_CONNECTED);
			appendConnectionInfo(logBuf, metadataSource);
			traceLogger.log(logBuf.toString());
		}
		// The model dumps happen only after a successful connect, since both read through the open
		// gateway or the connected metadata source.
		MultiRequestContext multiRequestContext = execEnv.getMultiRequestContext();
		XQEConfiguration configuration = multiRequestContext.getXQEConfiguration();
		if (multiRequestContext.fetchBooleanConfiguration("metadataService.dumpModel", false) == true)
		{
			// Writes the whole project tree without a depth limit under the logs directory, for
			// example "<logs>/model/Sales.txt" for package "Sales".
			toFile(configuration.getXqeLogsDirectory() + "/model/" + getPackageName() + TXT);
		}
		dumpFMModel((RequestEnvironment)execEnv.getRequestEnvironment());

	}


	/**
	 * Sets metadataSource from the flags worked out in connect; exactly one flag is expected to be
	 * true, and when all are false the source comes from the request's connection element.
	 */
	private void createMetadataSource(IExecutionEnvironment execEnv, boolean useModelxmlFile, boolean useRolapModel,
			boolean useDimensionalSource, boolean useReportPath) {
		// Construct a connection string based on type of connection (EKB, Datasource, model.xml file etc.)
		if (useModelxmlFile)
		{
			metadataSource = MFWMetadataSource.create("modelFM");
			// MFW is expecting the key modelFilePath to have the path of the actual file on file system
			metadataSource.addConnectionItem("modelFilePath", modelPath);
		}
		else if (useRolapModel)
		{
			metadataSource = MFWMetadataSource.create("modelFM");
			metadataSource.addConnectionItem("cmSearchPath", modelPath);
		}
		else if (useDimensionalSource)
		{
			metadataSource = createMetadataSourceFromDimensionalSource(modelPath);
		}
		else if(useReportPath)
		{
			metadataSource = MFWMetadataSource.create("reportCRN");
			metadataSource.addConnectionItem("cmSearchPath", modelPath);
		}
		else
		{
			metadataSource = createMetadataSourceFromConnectionElement(execEnv.getConnectionElement());
		}
	}

	/**
	 * Reads the current Project's locales and returns them as strings. This call will make sure
	 * the defaultLocale, as it is defined within the model, is the first element in the List.
	 *
	 * @return a List of Strings containing the locales as defined in the model
	 */
	List<String> queryLocales()
	{
		// Example: model locales ["en","fr","de"] with default "fr" become ["fr","en","de"]. A
		// list without the default locale keeps its order.
		final List<String> locales = queryValues(getProjectHandle(), MFWModelRes.getInstance().RID_locale);
		for(String locale : locales)
		{
			if( locale.equals(getDefaultLocaleString()))
			{
				// The loop breaks right after changing the list, so the iterator is not advanced
				// again over the modified list.
				locales.remove(locale);
				locales.add(0, locale);
				break;
			}
		}
		return locales;
	}

	private MFWMetadataSource createMetadataSourceFromDimensionalSource(final String connectionStr)
	{
		// Expects a string such as
		// "dimensionalSource[sourceType=T;cmDataSource=D;catalog=C;cube=Q]"; the text between the
		// first "[" and the last "]" is split on semicolons.
		final int openBracketPos = connectionStr.indexOf(OPEN_SQURE_BRACKET);
		if (openBracketPos < 0)
		{
			throw new IllegalArgumentException(MSG_MALFORMED_CONNECTION_STRING+connectionStr);
		}
		final int closeBracketPos = connectionStr.lastIndexOf(CLOSE_SQURE_BRACKET);
		if (closeBracketPos < 0 || closeBracketPos < openBracketPos)
		{
			throw new IllegalArgumentException(MSG_MALFORMED_CONNECTION_STRING+connectionStr);
		}

		String sourceType = null;
		String cmDataSource = null;
		String catalog = null;
		String cube = null;

		// Split the string into name=value pairs.
		final String[] args = connectionStr.substring(openBracketPos + 1, closeBracketPos).split(SEMI_COLON);

		for (final String arg : args)
		{
			final String trimmedArg = arg.trim();
			final int equalPos = trimmedArg.indexOf(EQUAL);
			// Each argument is trimmed and split at its first "=", so "catalog=a=b" gives name
			// "catalog" and value "a=b". An empty body such as "[]" yields one empty argument and
			// is rejected here.
			if (equalPos<0)
			{
				throw new IllegalArgumentException(MSG_MALFORMED_CONNECTION_STRING+connectionStr);
			}
			// Store the name and value of this argument.
			final String argName = trimmedArg.substring(0, equalPos);
			final String argValue = trimmedArg.substring(equalPos + 1);

			// Names other than the four below are ignored, and a repeated name keeps its last
			// value.
			if ("sourceType".equals(argName))
			{
				sourceType = argValue;
			}
			else if ("cmDataSource".equals(argName))
			{
				cmDataSource = argValue;
			}
			else if ("catalog".equals(argName))
			{
				catalog = argValue;
			}
			else if ("cube".equals(argName))
			{
				cube = argValue;
			}
		}

		// All four arguments are required; the first one missing decides which message is thrown.
		if (null == sourceType)
		{
			throw new IllegalArgumentException("Argument 'sourceType' is missing from the connection string.");
		}

		if (null == cmDataSource)
		{
			throw new IllegalArgumentException("Argument 'cmDataSource' is missing from the connection string.");
		}

		if (null == catalog)
		{
			throw new IllegalArgumentException("Argument 'catalog' is missing from the connection string.");
		}

		if (null == cube)
		{
			throw new IllegalArgumentException("Argument 'cube' is missing from the connection string.");
		}
		final MFWMetadataSource aMetadataSrc = MFWMetadataSource.create(sourceType);
		aMetadataSrc.addConnectionItem("cmDataSource", cmDataSource);
		// catalog and cube go in as scopes of the source, while cmDataSource goes in as a
		// connection item.
		aMetadataSrc.addScope("catalog", catalog);
		aMetadataSrc.addScope("cube", cube);
		return aMetadataSrc;
	}

	private MFWMetadataSource createMetadataSourceFromConnectionElement(Element connectionElm)
	{
		// Any missing level of connection, connectionProperties or modelType, or a missing value
		// attribute, falls back to a "modelFM" source on the current modelPath.
		if(connectionElm == null)
		{
			return getDefaultMetadataSource();
		}

		final Element subConnectionElm = connectionElm.element("connection");

		if(subConnectionElm == null)
		{
			return getDefaultMetadataSource();
		}

		final Element connectionPropertiesElm =  subConnectionElm.element("connectionProperties");

		if(connectionPropertiesElm == null)
		{
			return getDefaultMetadataSource();
		}

		final Element modelTypeElm = connectionPropertiesElm.element("modelType");

		if(modelTypeElm == null)
		{
			return getDefaultMetadataSource();
		}

		final String modelType = modelTypeElm.attributeValue("value");

		if(modelType == null)
		{
			return getDefaultMetadataSource();
		}

		final MFWMetadataSource aMetadataSrc = MFWMetadataSource.create(modelType);

		// Only "modelFM" sources get the model path as cmSearchPath; other model types rely only
		// on the property items below.
		if ("modelFM".equals(modelType))
		{
			aMetadataSrc.addConnectionItem("cmSearchPath", modelPath);
		}

		// Each property element adds a connection item from its name and value attributes, in
		// document order.
		List<Element> propertyItems = CollectionCast.uncheckedCast(connectionPropertiesElm.elements("property"));

		for(final Element item : propertyItems)
		{
			final String itemName = item.attributeValue("name");
			final String itemValue = item.attributeValue("value");
			aMetadataSrc.addConnectionItem(itemName, itemValue);
		}

		return aMetadataSrc;
	}

	protected MFWMetadataSource getDefaultMetadataSource()
	{
		MFWMetadataSource source = MFWMetadataSource.create("modelFM");
		source.addConnectionItem("cmSearchPath", modelPath);
		return source;
	}

	// This method is called whenever we want to query project/Properties in one go. For example, when we query
	// dataSources in a project and wants to get a Map of all the properties ("name" and "value") associated with it
	Map<String, String> queryMetadataProperties(String queryString)
	{
		// Runs the XPath against the whole model, not relative to a handle, and keeps only
		// property handles; with duplicate property names the last value wins.
		final MFWQuerySpec querySpec = MFWQuerySpec.create(queryString);
		final MFWMultiRequestHandle[] resultantHandles = getGateway().query(querySpec);
		final Map<String, String> propertiesMap = new HashMap<String, String>();
		for (int j=0; j <resultantHandles.length; j++)
		{
			final MFWMultiRequestHandle handle = resultantHandles[j];
			if (handle.isProperty())
			{
				// Names are interned because the same few property names repeat across many maps.
				final String name = handle.getName().intern();
				final String value = getGateway().getPropertyValue(handle);
				propertiesMap.put(name, value);
			}
		}
		return propertiesMap;
	}

	@Override
	public List<IMetadata> queryMetadata(String queryString)
	{
		List<IMetadata> metadataList = null;
		// Query MFW Metadata via XPath
		final MFWQuerySpec querySpec = MFWQuerySpec.create(queryString);
		// The handles are converted one by one, and handles that yield no metadata object are
		// dropped from the list.
		final MFWMultiRequestHandle[] resultantHandles = getGateway().query(querySpec);
		// Convert result MFW objects to IMetadata objects
		metadataList = mfwObjectsToMetadataObjects(resultantHandles);
		return metadataList;
	}

	/**
	 *
	 * Queries the Metadata linked to this MFWMultiRequestHandle via the specified XPath and converts
	 * the resulting handles to IMetadata objects.
	 *
	 * @param handle
	 * @param queryString
	 * @return List<IMetadata>
	 */
	List<IMetadata> queryMetadata(MFWMultiRequestHandle handle, String queryString)
	{
		List<IMetadata> metadataList = null;
		try
		{
			// A query relative to a handle; any failure is logged and wrapped in
			// MD_MetadataConnectionFailed with the model path.
			MFWMultiRequestHandle[] handles = queryHandles(handle, queryString);
			metadataList = mfwObjectsToMetadataObjects(handles);
		}
		catch (final Exception e)
		{
			handleUnexpectedFailure(e);
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, e, this.getModelPath());
		}
		return metadataList;
	}

	private static void handleUnexpectedFailure(Throwable throwable)
	{
		getLogger().log(LogLevel.ERROR, "Unexpected MetadataResponseParser failure: ", throwable);
	}

	/**
	 * Queries the XQE Metadata Model, using the last of the given handles as the root node. The resulting handles,
	 * prefixed with the given handles, are transformed into IMetadata objects and returned.
	 *
	 * @param handles
	 * @param ridChild
	 * @param ridDescendants
	 * @return List<IMetadata>
	 */
	List<IMetadata> queryMetadata(MFWMultiRequestHandle[] handles, short ridChild, short... ridDescendants)
	{
		List<IMetadata> metadataList = null;
		try
		{
			// Children are looked up under the last handle of the given path, and every result is
			// converted with the whole path in front of it.
			MFWMultiRequestHandle[] queryHandles = queryHandles(handles[handles.length - 1], ridChild, ridDescendants);
			List<MFWMultiRequestHandle> handleList = null;

			if (handles.length > 0)
			{
				// The list holds the prefix plus one free slot at the end. For example, prefix
				// [project] with results a and b gives the keys [project, a] and [project, b].
				handleList = new ArrayList<MFWMultiRequestHandle>(handles.length + 1);

				for (int i = 0; i < handles.length; i++)
				{
					handleList.add(handles[i]);
				}
				handleList.add(null);
			}

			metadataList = new ArrayList<IMetadata>();

			for (MFWMultiRequestHandle queryHandle : queryHandles)
			{
				// The last slot is overwritten for each result, and toArray copies the path, so
				// each cache key gets its own array.
				handleList.set(handleList.size() - 1, queryHandle);
				IMetadata obj = mfwObjectToMetadataObject(handleList.toArray(new MFWMultiRequestHandle[handleList.size()]));

				if (obj != null)
				{
					metadataList.add(obj);
				}
			}
		}
		catch (final XQERuntimeException e)
		{
			handleUnexpectedFailure(e);
			// Internal errors are wrapped with the model path, while other engine errors such as
			// binding failures reach the caller unchanged.
			if(XQEMessages.isInternalException(e))
				throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, e, this.getModelPath());
			else
				throw e;
		}
		catch (final Exception e)
		{
			handleUnexpectedFailure(e);
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, e, this.getModelPath());
		}
		return metadataList;
	}

	List<IMetadata> queryMetadata(MFWMultiRequestHandle handle, short ridChild, short... ridDescendants)
	{
		return queryMetadata(new MFWMultiRequestHandle[] {handle}, ridChild, ridDescendants);
	}

	public List<IMetadata> queryMetadata(short ridChild, short... ridDescendants)
	{
		return queryMetadata(getProjectHandle(), ridChild, ridDescendants);
	}

	MFWMultiRequestHandle[] queryHandles(MFWMultiRequestHandle handle, short ridChild,
			short... ridDescendants)
	{
		// A null handle gives null rather than an empty array; callers such as queryHandle and
		// queryValues check for it.
		if(handle == null)
			return null;

		if (ridDescendants.length == 0)
		{
			// With no further resource IDs, the direct children of that resource type are the
			// result.
			return getGateway().getObjectChildren(handle, ridChild);
		}
		else
		{
			List<MFWMultiRequestHandle> queryHandleList = new LinkedList<MFWMultiRequestHandle>();
			// Each further ID descends one level, and results from all branches are flattened in
			// order. For example, project, dataSource, cube gives every cube under every data
			// source.
			for (MFWMultiRequestHandle childHandle : queryHandles(handle, ridChild))
			{
				// The first remaining ID is used for this level and the rest are copied into a
				// shorter array for the recursive call.
				short[] shrinkedDescendants = new short[ridDescendants.length - 1];
				System.arraycopy(ridDescendants, 1, shrinkedDescendants, 0, shrinkedDescendants.length);
				MFWMultiRequestHandle[] descendants = queryHandles(childHandle, ridDescendants[0], shrinkedDescendants);
				if (descendants != null)
				{
					queryHandleList.addAll(Arrays.asList(descendants));
				}
			}
			return queryHandleList.toArray(new MFWMultiRequestHandle[0]);
		}
	}

	MFWMultiRequestHandle[] queryHandles(MFWMultiRequestHandle handle, String query)
	{
		MFWMultiRequestHandle[] queryHandles = null;
		if (handle != null)
		{
			queryHandles = getGateway().queryObject(handle, MFWQuerySpec.create(query));
		}
		return queryHandles;
	}

	List<String> queryValues(MFWMultiRequestHandle handle, String query)
	{
		List<String> queryValues = null;
		MFWMultiRequestHandle[] queryHandles = queryHandles(handle, query);
		if (queryHandles != null)
		{
			queryValues = new ArrayList<String>(queryHandles.length);
			for (final MFWMultiRequestHandle queryHandle : queryHandles)
			{
				queryValues.add(queryValue(queryHandle));
			}
		}
		return queryValues;
	}

	MFWMultiRequestHandle[] queryHandles(String query)
	{
		MFWMultiRequestHandle[] queryHandles = getGateway().query(MFWQuerySpec.create(query));
		return queryHandles;
	}

	List<String> queryValues(String query)
	{
		List<String> queryValues = null;
		MFWMultiRequestHandle[] queryHandles = queryHandles(query);
		if (queryHandles != null)
		{
			queryValues = new ArrayList<String>(queryHandles.length);
			for (final MFWMultiRequestHandle queryHandle : queryHandles)
			{
				queryValues.add(queryValue(queryHandle));
			}
		}
		return queryValues;
	}

	MFWMultiRequestHandle queryHandle(String query)
	{
		MFWMultiRequestHandle queryHandle = null;
		MFWMultiRequestHandle[] queryHandles = queryHandles(query);
		// An empty or null result gives null; when several handles match, only the first is used.
		if (queryHandles != null && queryHandles.length > 0)
		{
			queryHandle = queryHandles[0];
		}
		return queryHandle;
	}

	MFWMultiRequestHandle queryHandle(MFWMultiRequestHandle handle, String query)
	{
		MFWMultiRequestHandle queryHandle = null;
		MFWMultiRequestHandle[] queryHandles = queryHandles(handle, query);
		if (queryHandles != null && queryHandles.length > 0)
		{
			queryHandle = queryHandles[0];
		}
		return queryHandle;
	}

	MFWMultiRequestHandle queryHandle(MFWMultiRequestHandle handle, short ridChild, short... ridDescendants)
	{
		MFWMultiRequestHandle queryHandle = null;
		MFWMultiRequestHandle[] queryHandles = queryHandles(handle, ridChild);
		if (queryHandles != null && queryHandles.length > 0)
		{
			queryHandle = queryHandles[0];
		}
		// Follows the first child at each level; once a level has no match the handle stays null,
		// and queryHandles returns null for a null handle, so the null carries through to the end.
		for (short rid : ridDescendants)
		{
			queryHandle = queryHandle(queryHandle, rid);
		}
		return queryHandle;
	}

	List<String> queryValues(MFWMultiRequestHandle handle, short ridChild, short... ridDescendants)
	{
		List<String> queryValues = null;
		MFWMultiRequestHandle[] queryHandles = queryHandles(handle, ridChild, ridDescendants);
		if (queryHandles != null)
		{
			queryValues = new ArrayList<String>(queryHandles.length);
			for (final MFWMultiRequestHandle queryHandle : queryHandles)
			{
				queryValues.add(queryValue(queryHandle));
			}
		}
		return queryValues;
	}

	String queryValue(String query)
	{
		String queryValue = null;
		MFWMultiRequestHandle handle = queryHandle(query);
		if (handle != null)
		{
			queryValue = getGateway().getPropertyValue(handle);
		}
		return queryValue;
	}

	String queryValue(MFWMultiRequestHandle handle, String query)
	{
		String queryValue = null;
		MFWMultiRequestHandle h = queryHandle(handle, query);
		if (h != null)
		{
			queryValue = queryValue(h);
		}
		return queryValue;
	}

	String queryValue(MFWMultiRequestHandle handle, short ridChild, short... ridDescendants)
	{
		return queryValue(queryHandle(handle, ridChild, ridDescendants));
	}

	String queryValue(MFWMultiRequestHandle handle)
	{
		String queryValue = null;
		// Only property handles carry a value; for object handles and null this returns null.
		if (handle != null && handle.isProperty())
		{
			queryValue = getGateway().getPropertyValue(handle);
		}
		return queryValue;
	}

	@Override
	public IMetadata bindMetadataReference(String ref)
	{
		// A reference already bound on this connection is returned from the map without calling
		// the gateway.
		IMetadata metadata = metadataIDToObject.get(ref);

		if(metadata == null)
		{
			metadata = bindMetadataReference(ref, null, null);
			// If another thread bound the same reference first, its object is kept and returned,
			// so every caller shares one instance for each reference.
			final IMetadata metadataFromMap = metadataIDToObject.putIfAbsent(ref, metadata);
			if( metadataFromMap != null)
			{
				metadata = metadataFromMap;
			}
		}
		return metadata;
	}

	@Override
	public IMetadata updateIDToMetadataReferenceMap(String ref, IMetadata metadata)
	{
		// A null metadata value is never stored; the caller gets null back and the map is
		// unchanged.
		if(metadata != null)
		{
			final IMetadata metadataFromMap = metadataIDToObject.putIfAbsent(ref, metadata);
			if( metadataFromMap != null)
			{
				metadata = metadataFromMap;
			}
		}
		return metadata;
	}

	protected IMetadata bindMetadataProperty(String queryString)
	{
		IMetadata result = null;

		final List<IMetadata> arrayItems = queryMetadata(queryString);

		// Only the first result of the query is used; an empty result throws through
		// throwCannotBindException.
		if( arrayItems.size() > 0)
		{
			result = arrayItems.get(0);
		}

		if(result == null)
		{
			throwCannotBindException(queryString);
		}
		return result;
	}

	private static String buildPropertyXPath(String propertyName, String propertyValue)
	{
		final StringBuilder queryBuffer = new StringBuilder();
		queryBuffer.append(OPEN_QUERY_STRING_XPATH);
		queryBuffer.append(propertyName);
		queryBuffer.append(EQUAL);
		queryBuffer.append(XMLUtils.xPathLiteral(propertyValue));
		queryBuffer.append(CLOSE_SQURE_BRACKET);

		final String queryString = queryBuffer.toString();

		return queryString;
	}

	public static String buildIDXPath(String propertyValue)
	{
		return buildPropertyXPath("ID", propertyValue);
	}

	@Override
	public String verifyModelPath(String aModelPath)
	{
		// The pattern test reads the modelPath field, which connect has just set to the connection
		// string, while the rewrite applies to the argument.
		final Matcher m = MODEL_PATH_PATTERN.matcher(modelPath);
		if (!m.find())
		{
			aModelPath = CONTENT_PACKAGE_NAME + XMLUtils.xPathLiteral(modelPath) + MODEL_NAME_MODEL;
		}

		// Appends "/model[last()]" only to a path that ends in a quoted bracket and names no
		// model, such as "/content/package[@name='Sales']".
		if ((aModelPath.endsWith(QUOTE_END_BRACKET) || aModelPath.endsWith(DOUBLE_QUOTE_END_BRACKET)) && (aModelPath.indexOf(SLASH_MODEL) == -1))
		{
			aModelPath = aModelPath + MODEL_LAST;
		}

		return aModelPath;
	}

	/**
	 * Turns modelPath into a package model path that refers to the last model version.
	 * A path ending with "/model[@name='model']" inside a package is rewritten to end with "/model[last()]".
	 */
	public static String verifyModelPathForceLast(String modelPath)
	{
		// Applies the same normalization as verifyModelPath to its own argument, then replaces an
		// explicit default model name with the last model version.
		final Matcher m = MODEL_PATH_PATTERN.matcher(modelPath);
		if (!m.find())
		{
			modelPath = CONTENT_PACKAGE_NAME + XMLUtils.xPathLiteral(modelPath) + MODEL_NAME_MODEL;
		}

		if ((modelPath.endsWith(QUOTE_END_BRACKET) || modelPath.endsWith(DOUBLE_QUOTE_END_BRACKET)) && (modelPath.indexOf(SLASH_MODEL) == -1))
		{
			modelPath = modelPath + MODEL_LAST;
		}

		final String name = "/model[@name='model']";

		// Example: "/content/package[@name='Sales']/model[@name='model']" becomes
		// "/content/package[@name='Sales']/model[last()]". The package marker must appear after
		// position 0 of the path.
		if( modelPath.endsWith(name) && modelPath.indexOf("package[@name=") > 0)
		{
			modelPath = modelPath.substring(0, modelPath.lastIndexOf(name)) + MODEL_LAST;
		}

		return modelPath;
	}

	IMetadata mfwObjectToMetadataObject(MFWMultiRequestHandle handle)
	{
		return mfwObjectToMetadataObject(new MFWMultiRequestHandle[] {handle});
	}

	/**
	 * This is the central mfw object to metadata creation routine.
	 * Do *not* create any new metadata objects outside of this method
	 * or any other method that is designated to do it.
	 */
	IMetadata mfwObjectToMetadataObject(MFWMultiRequestHandle[] handles)
	{
 		IMetadata metadata = null;
 		if (handles.length > 0)
 		{
 			// The key is the whole handle path, so the same node reached by different paths, such
 			// as directly or through a shortcut, gives different metadata objects.
 			final ArrayWrapper<MFWMultiRequestHandle> key = getMetadataKey(handles);

 			metadata = metadataHandleToObject.get(key);

 			if( metadata == null)
 			{
				// The object is created and linked to its shortcut before it is published, so no
				// other thread can get it from the map in a half-linked state.
				metadata = newMFWMetadata(handles);
				if(metadata != null)
				{
					processMetadataForShortcut(handles, metadata);
					// When two threads build the same path at once, the first one stored wins and
					// the other's object is discarded.
					final IMetadata metadataFromMap = metadataHandleToObject.putIfAbsent(key, metadata);
					if( metadataFromMap != null)
					{
						metadata = metadataFromMap;
					}
				}
 			}
 		}
 		return metadata;
	}

	private static ArrayWrapper<MFWMultiRequestHandle> getMetadataKey(MFWMultiRequestHandle[] handles) {
		List<MFWMultiRequestHandle> handleList = new ArrayList<MFWMultiRequestHandle>();
		for (int i = 0; i < handles.length; i++)
		{
			handleList.add(handles[i]);
		}

		// Every handle in the key is persisted so it stays valid for as long as it is held in the
		// cache.
		for(final MFWMultiRequestHandle handle: handleList)
		{
			handle.persist();
		}
		MFWMultiRequestHandle[] handleListArray = handleList.toArray(new MFWMultiRequestHandle[handleList.size()]);
		ArrayWrapper<MFWMultiRequestHandle> handleArray = new ArrayWrapper<MFWMultiRequestHandle>(
				handleListArray);
		return handleArray;
	}

	List<IMetadata> mfwObjectsToMetadataObjects(MFWMultiRequestHandle[][] mfwHandles)
	{
		List<IMetadata> metadataList = new ArrayList<IMetadata>();
	 	// Converts each handle path separately and skips paths that give no metadata.
	 	for (int i = 0; (mfwHandles != null) && (i < mfwHandles.length); i++)
		{
			IMetadata mdResult = mfwObjectToMetadataObject(mfwHandles[i]);
			if (mdResult != null)
			{
				metadataList.add(mdResult);
			}
		}
		return metadataList;
	}

	List<IMetadata> mfwObjectsToMetadataObjects(MFWMultiRequestHandle[] mfwHandles)
	{
		List<IMetadata> metadataList = new ArrayList<IMetadata>();
		for (int i = 0; (mfwHandles != null) && (i < mfwHandles.length); i++)
		{
			IMetadata mdResult = mfwObjectToMetadataObject(mfwHandles[i]);
			if (mdResult != null)
			{
				metadataList.add(mdResult);
			}
		}
		return metadataList;
	}

	public String getNamedAttribute(IMetadata object, String attribute)
	{
		return (String)object.getProperty(attribute);
	}

	@Override
	public IMetadata initialiseObjectProperties(IMetadata object)
	{
		//in the framework we already use bind metadata to access the sub objects.
		return object;
	}

	@Override
	public IMetadata initialiseObjectChildren(IMetadata object)
	{
		//in the framework we already use bind metadata to access the sub objects.
		return object;
	}

	@Override
	public IMetadata getParentObject(IMetadata object)
	{
		IMetadata parent = null;
		MFWMultiRequestHandle node = null;
		MFWMultiRequestHandle[] nodes = null;

		/* non-IMFWMetadata objects here are maintained as special relationships */
		if (object instanceof MFWMetadata)
		{
			// The parent is worked out from the object's handle path; objects of other types give
			// null.
			nodes = ((MFWMetadata)object).getHandles();
			node = nodes[nodes.length - 1];

			final List<MFWMultiRequestHandle> nodeList =
					new ArrayList<MFWMultiRequestHandle>();

			for (int i = 0; i < nodes.length - 1; i++)
			{
				final String handleName = nodes[i].getName();
				// Root MUN and root caption handles in the path are left out of the parent's key.
				if (handleName != "rootMUN" && handleName != "rootCaption")
				{
					nodeList.add(nodes[i]);
				}
			}

			// For a multi-handle path, the parent is the same path with the last handle removed,
			// minus any root entries.
			if(nodes.length > 1)
			{
				// the last-but-one is the parent
				parent = mfwObjectToMetadataObject(nodeList.toArray(new MFWMultiRequestHandle[nodeList.size()]));
				return parent;
			}

			if (node != null)
			{
				final List<MFWMultiRequestHandle> nodeTempList = new ArrayList<MFWMultiRequestHandle>();
				MFWMultiRequestHandle parentNode;
				// A single-handle object is walked upward until the next parent is the project.
				// For example qs under folder under namespace collects folder and then namespace,
				// and after the reversal the key is [namespace, folder].
				while (node.getParent().getNameRID() != MFWModelRes.getInstance().RID_project)
				{
					parentNode = node.getParent();
					nodeTempList.add(parentNode);
					node = parentNode;
				}

				// nodes at the end of nodeTempList are the ones of interest
				for (int i = nodeTempList.size() - 1; i >= 0; i--)
				{
					nodeList.add(nodeTempList.get(i));
				}

				parent = mfwObjectToMetadataObject(nodeList.toArray(new MFWMultiRequestHandle[nodeList.size()]));
			}

			// SQ cube
			if (parent == null && object instanceof IDimension)
			{
				// When no parent is found, such as for a node directly under the project, a
				// dimension reports its cube as its parent.
				parent = ((IDimension)object).getCube();
			}
		}
		return parent;
	}

	@Override
	public INamespace getRootNamespace()
	{
		if (rootNamespace == null)
		{
			INamespace namespace = null;
			final List<IMetadata> namespaces = queryMetadata(MFWModelRes.getInstance().RID_namespace);
			if(namespaces != null && namespaces.size() > 0)
			{
				final IMetadata obj = namespaces.get(0);
				// When the first namespace child is a cube, the cube's synthetic namespace is
				// used; otherwise the first namespace child is the root.
				if(obj instanceof MFWCube)
				{
					//synthetic namespace
					namespace = ((MFWCube)obj).getNamespace();
				}
				else
				{
					namespace = (INamespace)namespaces.get(0);
				}
			}
			//there should always be a root namespace
			rootNamespace = namespace;
		}
		// A null result is not cached, so a model without a namespace is queried again on every
		// call.
		return rootNamespace;
	}

	@Override
	public List<IModelDataSource> getModelDataSources()
	{
		// Data sources are the dataSource children of the project, cast down to IModelDataSource
		// and cached until release.
		if ( datasources == null)
		{
			final List<IModelDataSource> dsList =
					CollectionCast.downcast(queryMetadata(MFWModelRes.getInstance().RID_dataSource),
												IMetadata.class,
												IModelDataSource.class);

			datasources = dsList;
		}
		return datasources;
	}

	@Override
	public List<String> getModelFunctionSetVendorIDs()
	{
		if (functionSetIDList == null)
		{
			final List<String> funcSetIDList = new ArrayList<String>();

			MFWMultiRequestHandle securityViewsCollection[] = null;

			// Only the first securityViews collection and its first security view are read; with
			// none present an empty list is cached.
			MFWMultiRequestHandle vSecutyViewCollectors[] = gateway.getObjectChildren(getProjectHandle(), MFWModelRes.getInstance().RID_securityViews);
			if ((vSecutyViewCollectors != null) && (vSecutyViewCollectors.length > 0))
			{
				securityViewsCollection = gateway.getObjectChildren(vSecutyViewCollectors[0], MFWModelRes.getInstance().RID_securityView);
			}

			if ((securityViewsCollection != null)&& (securityViewsCollection.length > 0))
			{
				final MFWMultiRequestHandle securityView = securityViewsCollection[0];

				final MFWMultiRequestHandle[] functionSetCollection = gateway.getObjectChildren(securityView, MFWModelRes.getInstance().RID_functionSet);

				// Collects the function set ID property of every functionSet child of that
				// security view, in gateway order.
				for (int j = 0; j <functionSetCollection.length; j++)
				{
					final String thefunctionSetId = gateway.getObjectPropertyValue(functionSetCollection[j], MFWModelRes.getInstance().RID_functionSetID);
					funcSetIDList.add(thefunctionSetId);
				}
			}
			functionSetIDList = funcSetIDList;
		}
		return functionSetIDList;
	}

	@Override
	public IModelDataSource getModelDataSource(String dataSourceName)
	{

		// A linear search by exact name over the cached data sources; null when no name matches.
		for(IModelDataSource ds : getModelDataSources())
		{
			if(ds.getName().equals(dataSourceName))
			{
				return ds;
			}
		}
		return null;
	}

	@Override
	@Deprecated
	public ICube getCube()
	{
		throw new XQERuntimeException(
				XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				"not supported");
	}

	@Override
	public ICube getCube(String name)
	{
		ICube cube = null;
		// The first cube whose unique name equals the argument wins, and null is returned when
		// none matches.
		for (final ICube modelCube : getCubes())
		{
			if (modelCube.getUniqueName().equals(name))
			{
				cube = modelCube;
				break;
			}
		}
		return cube;
	}

	@Override
	public Map<String, String> getDataSourceProperties()
	{
		if ( dataSourceProperties == null)
		{
			dataSourceProperties = queryMetadataProperties(DATASOURCE_PROPERTIES);
		}
		return dataSourceProperties;
	}

	protected boolean getUseDesignLocaleForReferenceID()
	{

		if ( useDesignLocaleForReferenceID == null)
		{
			// True only when the project property "fixIdsToDefaultLocale" equals "true"; a missing
			// property gives false.
			useDesignLocaleForReferenceID = "true".equals(queryValue(getProjectHandle(), MFWModelRes.getInstance().getResourceID("fixIdsToDefaultLocale")));
		}
		return useDesignLocaleForReferenceID;
	}

	@Override
	public ICube[] getCubes()
	{
		if ( cubes == null)
		{
			cubes = queryCubes();
		}
		return cubes;
	}

	private ICube[] queryCubes()
	{
		// Collects the cube children of every data source under the project, with an empty array
		// for a null list.
		final List<ICube> cubeList =
				CollectionCast.downcast(queryMetadata(MFWModelRes.getInstance().RID_dataSource,
											MFWModelRes.getInstance().RID_cube),
											IMetadata.class,
											ICube.class);
		ICube[] modelCubes;
		if (cubeList == null)
		{
			modelCubes = new ICube[0];
		}
		else
		{
			modelCubes = cubeList.toArray(new ICube[0]);
		}
		return modelCubes;
	}


	public IMetadata bindMetadataReference(String ref, /* debug */ final PlanningEnvironment environment, final MFWMultiRequestHandle[] contextHandles)
	{
		IMetadata mfwMetadata = null;
		try
		{
			// The reference is resolved through the gateway into a handle path ending at the
			// referenced node.
			MFWMultiRequestHandle[] resultantHandles = getGateway().resolveCrnID(ref);

			if(resultantHandles != null && resultantHandles.length > 0)
			{
				// When a context nodes handle array is provided, then we combine the context array with the resultant array to form a new handle array
				// that will be sent in the construction of mfw metadata object.
				if(contextHandles != null && contextHandles.length > 0)
				{
					// With context handles, the bound path becomes the context handles followed by
					// only the last resolved handle. For example, context [ns, sc] and resolved
					// [a, b] give [ns, sc, b].
					MFWMultiRequestHandle[] handles = new MFWMultiRequestHandle[contextHandles.length + 1];
					// Add the contents of the context array to the new combined array.
					System.arraycopy(contextHandles, 0, handles, 0, contextHandles.length);

					// We want to get the last handle from the resultantHandles array.
					handles[contextHandles.length] = resultantHandles[resultantHandles.length - 1];
					resultantHandles = handles;
				}

				mfwMetadata = mfwObjectToMetadataObject(resultantHandles);
			}
		}
		catch (final DataSourceException e)
		{
			// Data source errors reach the caller unchanged, while any other failure is logged and
			// wrapped with the model path.
			throw e;
		}
		catch (final Exception e)
		{
			handleUnexpectedFailure(e);
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, e, this.getModelPath());
		}

		// An unresolvable reference raises a binding error instead of returning null.
		if (mfwMetadata == null)
		{
			throwCannotBindException(ref);
		}
		return mfwMetadata;
	}

	private void throwCannotBindException(String ref) {
		// References into the temporary "[__ns_0]" namespace get their own message key, and all
		// others raise MetadataBindingException.
		if(ref.indexOf("[__ns_0].") != -1)
		{
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataBindingFailedTempCubProperty, ref);
		}
		else
		{
			throw new MetadataBindingException(ref);
		}
	}


	private void processMetadataForShortcut(MFWMultiRequestHandle[] handles, IMetadata metadata)
	{
		IShortcut scObj = null;

		// Only the handles before the object's own handle are searched, from the end, for the
		// nearest shortcut; with no shortcut on the path there is nothing to link.
		final int sizeOfRemainingHandles = handles.length - 1;
		int shortcutIdx = -1;

		for(int idx = sizeOfRemainingHandles - 1;idx >= 0;idx--)
		{
			if(handles[idx].getNameRID() == MFWModelRes.getInstance().RID_shortcut)
			{
				shortcutIdx = idx;
				break;
			}
		}

		if(shortcutIdx == -1)
		{
			return;
		}

		if(metadata instanceof MFWQueryItemOfQuerySubject)
		{
            final MFWQueryItemOfQuerySubject qiObj = (MFWQueryItemOfQuerySubject)metadata;
            IQuerySubject parentQS = null;

            int qsIndex = -1;
            int scIndex = -1;
            // Looks for a query subject handle that directly follows a shortcut handle. For [ns,
            // sc, qs, qi], qsIndex becomes 2 and then scIndex becomes 1.
            for(int idx = sizeOfRemainingHandles - 1;idx >= 0;idx--)
            {
                if(handles[idx].getNameRID()  == MFWModelRes.getInstance().RID_querySubject)
                {
                    qsIndex = idx;
                }
                else
                {
                    if(idx == (qsIndex-1) && (handles[idx].getNameRID() == MFWModelRes.getInstance().RID_shortcut))
                    {
                        scIndex = idx;
                        break;
                    }
                }
            }

            if ((qsIndex != -1) && (scIndex != -1))
            {
            	// The first query item seen for a shortcut creates both the query subject and the
            	// shortcut directly through the factory, bypassing the path cache, and links them
            	// to each other.
            	scObj = scMap.get(handles[scIndex]);
            	if(scObj == null)
            	{
                    parentQS = (IQuerySubject)newMFWMetadata(new MFWMultiRequestHandle[] {handles[qsIndex]});
                    scObj = (IShortcut)newMFWMetadata(new MFWMultiRequestHandle[] {handles[scIndex]});

                    ((IAccessedViaShortcut)parentQS).setShortcut(scObj);
                    scObj.setTarget(parentQS);

					// If another thread registered the same shortcut first, its pair is used so
					// that every query item sees one target object.
					final IShortcut shortcutFromMap = scMap.putIfAbsent(handles[scIndex], scObj);
					if( shortcutFromMap != null)
					{
						scObj = shortcutFromMap;
					}
            	}

                // The query item's query subject is always taken from the shared shortcut's
                // target, not from any object built in this call.
                parentQS = (IQuerySubject)scObj.getTarget();

                // Set the query item's parent to the query subject reached via the shortcut.
                qiObj.setQuerySubject(parentQS);
            }
		}
		else if(metadata instanceof IAccessedViaShortcut)
		{
			// Other shortcut-aware objects are linked only when the shortcut handle sits right
			// before their own handle, that is when they were reached directly through it.
			if(shortcutIdx == handles.length - 2)
			{
				scObj = (IShortcut)mfwObjectToMetadataObject(new MFWMultiRequestHandle[] { handles[shortcutIdx] });

				((IAccessedViaShortcut)metadata).setShortcut(scObj);
			}
		}
		return;
	}

	/**
	 * A depth limit of 1 prints the node's children and one level below them, as the private
	 * toString shows.
	 */
	public String toString(IMultiRequestHandle handle)
	{
		return toString(handle, 1);
	}

	public String toString(IMultiRequestHandle handle, int depthLimit)
	{
		return toString(handle, 0, depthLimit);
	}

	public String toString(final IMultiRequestHandle[] handles)
	{
		return toString(handles, 1);
	}

	public String toString(final IMultiRequestHandle[] handles, int depthLimit)
	{
		final StringBuilder toString = new StringBuilder();

		for (final IMultiRequestHandle handle : handles)
		{
			toString.append(toString( handle, depthLimit)).append(MetadataConstants.LINE_SEPARATOR);
		}

		return toString.toString();
	}

	public String toString(final String query)
	{
		return toString(MFWQuerySpec.create(query));
	}

	public String toString(final String query, int depthLimit)
	{
		return toString(MFWQuerySpec.create(query), depthLimit);
	}

	/**
	 * Prints the project subtree down to the given depth.
	 */
	public String toString(final int depthLimit)
	{
		return toString(QUERY_PROJECT, depthLimit);
	}

	@Override
	public boolean toFile()
	{
		// The dump file is named after the package under the configured XQE logs folder.
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		final String xqeLogsFolder = configuration.getXqeLogsDirectory();
		return toFile(xqeLogsFolder + "/" + getPackageName() + TXT);
	}

	public boolean toFile(String fileName)
	{
		// Integer.MAX_VALUE removes the depth limit, so the whole project tree is written.
		return toFile(fileName, toString(Integer.MAX_VALUE));
	}

	/**
	 * Utility method for creating object dump files
	 * @param fileName String name of file
	 * @param content String contents to put in file
	 * @return boolean true if file was created, false otherwise
	 */
	public static boolean toFile(String fileName, String content)
	{
		boolean success = true;
		OutputStreamWriter fileWriter = null;
		try
		{
			// The parent directory is taken from the last "/", or from the last backslash when
			// there is no slash, and is created before the file is opened.
			int pathSeparatorIndex = fileName.lastIndexOf(PATH_SEPARATOR);
			if (pathSeparatorIndex == -1)
			{
				pathSeparatorIndex = fileName.lastIndexOf("\\");
			}
			if (pathSeparatorIndex != -1)
			{
				final String dirPath = fileName.substring(0, pathSeparatorIndex);
				new File(dirPath).mkdirs();
			}
			// A failure to open the file is logged and thrown at once, so nothing below runs.
			fileWriter = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
		}
		catch (final IOException e)
		{
			success = false;
			getLogger().log(LogLevel.ERROR, e);
			throw new XQERuntimeException(e);
		}
		if (fileWriter != null)
		{
			// A write failure is kept and the close is still attempted, so the stream is released
			// before the saved exception is thrown.
			XQERuntimeException exception = null;
			try
			{
				fileWriter.write(content);
			}
			catch (final IOException e)
			{
				success = false;
				getLogger().log(LogLevel.ERROR, e);
				exception = new XQERuntimeException(e);
			}
			try
			{
				fileWriter.close();
			}
			catch (final IOException e)
			{
				// A close failure becomes the thrown exception only when the write succeeded, so
				// the first error is the one reported. Every failure ends in a throw, so a normal
				// return gives true.
				if (success)
				{
					exception = new XQERuntimeException(e);
				}
				success = false;
				getLogger().log(LogLevel.ERROR, e);
			}
			if (exception != null)
			{
				throw exception;
			}
		}
		return success;
	}

	public String toString(final IMultiRequestHandle handle, final String query)
	{
		return toString(handle, MFWQuerySpec.create(query), 1);
	}

	public String toString(final IMultiRequestHandle handle, final String query, int depthLimit)
	{
		return toString(handle, MFWQuerySpec.create(query), depthLimit);
	}

	private String toString(final IMultiRequestHandle handle, int depth, int depthLimit)
	{
		// Recursion stops past the depth limit, and a missing gateway or handle gives an empty
		// string instead of an error.
		if (depth > depthLimit || getGateway() == null || handle == null)
		{
			return "";
		}

		final StringBuilder toString = new StringBuilder();

		try
		{
			if (handle.isObject())
			{
				final MFWMultiRequestHandle[] children = getGateway().getAllObjectChildren(handle);

				for (int k = 0; k < children.length; k++)
				{
					if (children[k].isProperty())
					{
						// Each line is indented two spaces per depth level: properties print as
						// "name=value" and objects as "+name", followed by their children at the
						// next depth.
						for (int i = 0; i < depth; i++)
						{
							toString.append(INDENT);
						}
						toString.append(children[k].getName()).append(EQUAL).append(getGateway().getPropertyValue(children[k])).append(
								MetadataConstants.LINE_SEPARATOR);
					}
					else if (children[k].isObject())
					{
						for (int i = 0; i < depth; i++)
						{
							toString.append(INDENT);
						}
						toString.append(PLUS).append(children[k].getName()).append(
								MetadataConstants.LINE_SEPARATOR);
						toString.append(toString(children[k], depth + 1, depthLimit));
					}
				}
			}
			else if (handle.isProperty())
			{
				for (int i = 0; i < depth; i++)
				{
					toString.append(INDENT);
				}
				toString.append(handle.getName()).append(EQUAL).append(getGateway().getPropertyValue(handle)).append(
						MetadataConstants.LINE_SEPARATOR);
			}
		}
		catch (final Exception exception)
		{
			// Errors are logged and appended to the text, so a partial dump is still returned.
			toString.append(exception.toString());
			getLogger().log(LogLevel.ERROR, exception);
		}

		return toString.toString();
	}

	private String toString(final MFWQuerySpec mfwQuerySpec)
	{
		return toString(mfwQuerySpec, 1);
	}

	private String toString(final MFWQuerySpec mfwQuerySpec, int depthLimit)
	{
		String toString = null;
		try
		{
			// Runs the query against the whole model and prints each result handle with the given
			// depth limit.
			toString = toString(getGateway().query(mfwQuerySpec), depthLimit);
		}
		catch (final Exception exception)
		{
			toString = exception.toString();
			getLogger().log(LogLevel.ERROR, exception);
		}
		return toString;
	}

	private String toString(final IMultiRequestHandle handle, final MFWQuerySpec mfwQuerySpec, int depthLimit)
	{
		final StringBuilder toString = new StringBuilder();
		try
		{
			final MFWMultiRequestHandle[] handles = getGateway().queryObject(handle, mfwQuerySpec);
			for (final MFWMultiRequestHandle nodeHandle : handles)
			{
				toString.append(toString(nodeHandle, depthLimit)).append(
						MetadataConstants.LINE_SEPARATOR);
			}
		}
		catch (final Exception exception)
		{
			toString.append(exception.toString());
			getLogger().log(LogLevel.ERROR, exception);
		}
		return toString.toString();
	}

	private MFWMetadata newMFWMetadata(MFWMultiRequestHandle[] handles)
	{
		// All metadata objects are created by this factory call, which receives this connection
		// and the full handle path.
		return MFWMetadataFactory.newInstance(this, handles);
	}

	/**
	 * When connected, the connection provides access to the MFW Metadata Service for
	 * the XPlore API.
	 * @return the MFW Metadata Service Gateway
	 */
	@Override
	public MFWMultiRequestGateway getGateway()
	{
		return gateway;
	}

	@Override
	public boolean isConnected()
	{
		return connected.get();
	}

	@Override
	public boolean isStale(boolean isMetadataRefreshRequest, boolean isMetadataRequest)
	{
		if (isConnected())
		{
			// A changed reuse indicator marks the connection stale regardless of the request type.
			boolean staleReuseIndicator = !reuseIndicator.equals(gateway.getReuseIndicator());
			if (staleReuseIndicator)
			{
				return true;
			}
			final boolean ignoreRetainPeriod = true;

			try
			{
				// The gateway's own staleness check runs only for metadata refresh requests and
				// ignores the retain period; all other requests treat an unchanged indicator as
				// current.
				final boolean stale = isMetadataRefreshRequest && gateway.isStale(ignoreRetainPeriod, isMetadataRequest);
				return stale;
			}
			catch (final MFWModelNotFoundException ex)
			{
				throw new ModelNotFoundException(this.getModelPath());
			}
		}
		// A connection that is not connected is always reported stale.
		return true;
	}

	@Override
	public synchronized void release()
	{
		// Only the call that switches the flag from true to false does the release work, so
		// repeated calls return at once.
		if (!connected.compareAndSet(true, false))
		{
			return;
		}

		final XQELogger infoLogger = getLogger();
		if (infoLogger.isOn(LogLevel.INFO))
		{
			final StringBuilder buffer = new StringBuilder();
			buffer.append(LOGMSG_RELEASING);
			appendConnectionInfo(buffer, metadataSource);
			infoLogger.log(LogLevel.INFO, buffer.toString());
		}

		// The caches and gateway are dropped, and the handle and ID maps are set to null, so
		// binding must not be called on this instance after release.
		gateway = null;
		reuseIndicator = null;
		if (null != dataSourceProperties)
		{
			dataSourceProperties.clear();
			dataSourceProperties = null;
		}
		if (null != datasources)
		{
			datasources.clear();
			datasources = null;
		}
		if (null != metadataHandleToObject)
		{
			metadataHandleToObject.clear();
			metadataHandleToObject = null;
		}
		if (null != metadataIDToObject)
		{
			metadataIDToObject.clear();
			metadataIDToObject = null;
		}
		metadataSource = null;
	}

	/**
	 * Logger used for MFW Metadata connector
	 * @return XQELogger logger for MFW Metadata connector
	 */
	protected static XQELogger getLogger()
	{
		if (null == logger)
		{
			// The logger is created on first use and shared by every connection.
			logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", LOG_EVENT_GROUP, LogLevel.INFO);
		}
		return logger;
	}

	@Override
	public ParameterMapsModel getParameterMapsModel()
	{
		// Parameter maps are cached on first request.
		if (modelParameterMaps == null)
		{
			// Parameter maps are built from the project's parameterMaps children on first request
			// and reused until the instance is discarded.
			modelParameterMaps = new ParameterMapsModel(this,
					queryHandles(getProjectHandle(), MFWModelRes.getInstance().RID_parameterMaps));
		}
		return modelParameterMaps;
	}

	@Override
	public List<IMetadata> getPhysicalMetadata(String dataSource,
			String catalog,
			String schema,
			String name,
			boolean isTable,
			boolean mdCallbackEnabled)
	{

		// Tables are bound by a multi-part reference ID, while other physical objects are found by
		// an XPath query.
		if (isTable)
		{
			return getPhysicalMetadataViaCRN(dataSource, catalog, schema, name, mdCallbackEnabled);
		}

		return getPhysicalMetadataViaXPath(dataSource, catalog, schema, name, isTable);
	}

	private List<IMetadata> getPhysicalMetadataViaCRN(String dataSource, String catalog, String schema, String name, boolean mdCallbackEnabled)
	{
		// Builds an ID like "[:physicalSources].[DS].[].[dbo].[T]": a null catalog or schema
		// becomes "[]", while a null data source or name leaves nothing between the dots.
		StringBuilder multiPartID = new StringBuilder();

		multiPartID.append("[:physicalSources]");
		multiPartID.append(".");

		if (dataSource != null)
		{
			multiPartID.append(String.format("[%1$s]", UniqueNameParser.escapeSquareBrackets(dataSource)));
		}

		multiPartID.append(".");

		if (catalog != null)
		{
			multiPartID.append(String.format("[%1$s]", UniqueNameParser.escapeSquareBrackets(catalog)));
		}
		else
		{
			multiPartID.append(String.format("[%1$s]", ""));
		}

		multiPartID.append(".");

		if (schema != null)
		{
			multiPartID.append(String.format("[%1$s]", UniqueNameParser.escapeSquareBrackets(schema)));
		}
		else
		{
			multiPartID.append(String.format("[%1$s]", ""));
		}

		multiPartID.append(".");

		if (name != null)
		{
			multiPartID.append(String.format("[%1$s]", UniqueNameParser.escapeSquareBrackets(name)));
		}

		IMetadata metadata = null;

		List<IMetadata> list = new ArrayList<IMetadata>();

		try
		{
			// bind the multi-part ID of the physical table
			String mpID = multiPartID.toString();
			metadata = bindMetadataReference(mpID);

			// Nagging runs only after a successful bind, since a failed bind throws before this
			// line.
			doMetadataNagging(mpID, dataSource, catalog, schema, name, mdCallbackEnabled);

			list.add(metadata);
		}
		catch (XQERuntimeException ex) // binding failures yield an empty list
		{
			// A failure with the MD_MetadataBindingFailed key gives an empty list; any other
			// engine error is rethrown.
			if (ex.getMessageKey() != XQEMessageKeys.MD_MetadataBindingFailed)
				throw ex;
		}

		return list;
	}

	private void doMetadataNagging(String mpID, String dataSource, String catalog, String schema, String table, boolean mdCallbackEnabled)
	{
		ExecutionEnvironment exeEnv = (ExecutionEnvironment) (ExecutionEnvironmentContext.getExecutionEnvironment());
		// Explanations are collected only when the request reports informational messages or IPF
		// logging is on.
		if (exeEnv.getRequestEnvironment().getMaxSeverityLevel() >= ResponseMessage.SEVERITY_INFO_INT
				|| exeEnv.getNagCollector().isIPFLoggingEnabled())
		{
			if (!mdCallbackEnabled)
			{
				exeEnv.addNag(XQEMessages.getMessage(
						XQEMessageKeys.PLN_MetadataCallbackReason_MetadataCallbackDisabled,
						XQEMessages.getCurrProductLocale()));
			}
			else
			{
				MFWGateway mfwGateway = getGateway().getGatewayImpl();
				// Searches the project for physical metadata extraction feedback objects whose
				// appliesTo value equals the bound ID.
				MFWNodeHandle[] result = mfwGateway.findChildObjects(
						getProjectHandle().getNodeHandle(),
						MFWModelRes.getInstance().RID_physMDExtractFeedback,
						MFWModelRes.getInstance().RID_appliesTo,
						mpID);

				IMessageKey messageKey = null;

				// No feedback gives the "no query subject" reason; otherwise the first feedback's
				// type selects the reason, and "success", null or any other value adds no nag.
				if (result.length == 0)
				{
					messageKey = XQEMessageKeys.PLN_MetadataCallbackReason_noQuerySubject;
				}
				else
				{
					MFWNodeHandle feedback = result[0];
					String reason = mfwGateway.getObjectPropertyValue(feedback, MFWModelRes.getInstance().RID_type);
					if (reason != null && !reason.equals("success"))
					{
						if (reason.equals("notDbQuerySubject"))
							messageKey = XQEMessageKeys.PLN_MetadataCallbackReason_notDbQuerySubject;
						else if (reason.equals("sqlNotSelectAll"))
							messageKey = XQEMessageKeys.PLN_MetadataCallbackReason_sqlNotSelectAll;
						else if (reason.equals("incorrectTableType"))
							messageKey = XQEMessageKeys.PLN_MetadataCallbackReason_incorrectTableType;
						else if (reason.equals("duplicateInconsistentQuerySubjects"))
							messageKey = XQEMessageKeys.PLN_MetadataCallbackReason_duplicateInconsistentQuerySubjects;
					}
				}

				if (messageKey != null)
				{
					// The four message parameters must not be null, so missing parts are replaced
					// with empty strings.
					if (dataSource == null)
					{
						dataSource = "";
					}
					if (catalog == null)
					{
						catalog = "";
					}
					if (schema == null)
					{
						schema = "";
					}
					if (table == null)
					{
						table = "";
					}
					String nagMsg = XQEMessages.getMessage((IMessageKey.Param4)messageKey, XQEMessages.getCurrProductLocale(),
							dataSource, catalog, schema, table);

					exeEnv.addNag(nagMsg);
				}
			}
		}
	}

	private List<IMetadata> getPhysicalMetadataViaXPath(String dataSource, String catalog, String schema, String name, boolean isTable)
	{
		StringBuilder xpath = new StringBuilder();
		// Example:
		// "/project/physicalSource[name='DS']/catalog[name='']/schema[name='dbo']/subroutine[canonicalName='f']".
		// Single quotes in the data source, catalog and schema are encoded, and null catalogs and
		// schemas match the empty name.
		xpath.append("/project/physicalSource");

		xpath.append(String.format("[name='%1$s']", encodeSingleQuotes(dataSource)));

		xpath.append("/catalog");

		if (catalog != null)
		{
			xpath.append(String.format("[name='%1$s']", encodeSingleQuotes(catalog)));
		}
		else
		{
			xpath.append(String.format("[name='%1$s']", ""));
		}

		xpath.append("/schema");

		if (schema != null)
		{
			xpath.append(String.format("[name='%1$s']", encodeSingleQuotes(schema)));
		}
		else
		{
			xpath.append(String.format("[name='%1$s']", ""));
		}


		// Only getPhysicalMetadata calls this, and it passes only non-tables here, so the
		// subroutine branch is the one used; subroutines are matched by canonical name.
		if (isTable)
		{
			xpath.append(PATH_SEPARATOR);

			xpath.append("table");
			xpath.append(String.format("[name='%1$s']", name));
		}
		else
		{
			xpath.append(PATH_SEPARATOR);

			xpath.append("subroutine");
			xpath.append(String.format("[canonicalName='%1$s']", name));
		}

		return queryMetadata(xpath.toString());

	}

	@Override
	public IMetadata getFunction(String name)
	{
		IMetadata mdFunc = null;
		try
		{
			// The name is bound as the reference "[name]"; a binding failure gives null.
			mdFunc = bindMetadataReference("[" + name + "]");
		}
		catch (MetadataBindingException ex)
		{
			//MetadataContextManager calls MetadataConnection.getFunction() and expects null here.
		}
		return mdFunc;
	}


	@Override
	public IScopeRelationship[] getScopeRelationships(String id)
	{
		ArrayList<IScopeRelationship> scopeRelationships = new ArrayList<IScopeRelationship>();
		// Loads and caches the model's scope relationships, then keeps those whose left or right
		// referenced ID equals the argument.
		getScopeRelationships();
		if (modelScopeRelationships != null)
		{
			for (IMetadata sr : modelScopeRelationships)
			{
				IScopeRelationship scopeRel = (IScopeRelationship) sr;
				if (scopeRel.getLeftRefObjectId().equals(id)
						|| scopeRel.getRightRefObjectId().equals(id))
				{
					scopeRelationships.add(scopeRel);
				}
			}
		}
		return scopeRelationships
				.toArray(new IScopeRelationship[scopeRelationships.size()]);
	}

	private List<IMetadata> getScopeRelationships()
	{
		if (modelScopeRelationships == null)
		{
			// All objects of this type in the model are fetched in one lookup and kept until
			// release.
			modelScopeRelationships = mfwObjectsToMetadataObjects(getGateway().lookupObjectsByType(
					(short) 249));
		}

		return modelScopeRelationships;
	}

	@Override
	public ParameterMapsQI getQIParameterMapsModel()
	{
		// Parameter maps are cached on first request.
		if (modelQIParameterMaps == null)
		{
			// The query item parameter maps read the same parameterMaps handles as
			// getParameterMapsModel but are cached separately.
			modelQIParameterMaps = new ParameterMapsQI(this,
					queryHandles(getProjectHandle(), MFWModelRes.getInstance().RID_parameterMaps));
		}
		return modelQIParameterMaps;
	}

	protected static void appendConnectionInfo(StringBuilder buffer, MFWMetadataSource mdSrc)
	{
		// Nothing is appended for a null source, so log lines made before a source exists simply
		// lack these details.
		if(null != mdSrc)
		{
			final String type = mdSrc.getType();
			final Map<String, Object> connInfo = mdSrc.getConnectionInfo();
			final Map<String, Object> signonInfo = mdSrc.getSignonInfo();
			buffer.append("[type=").append(type);
			buffer.append(",connectionInfo=").append(connInfo);
			buffer.append(",signonInfo=").append(signonInfo);
			buffer.append("]");
		}
	}

	@Override
	public Object getModelConnectionItem(String item)
	{
		if(metadataSource != null)
		{
			return metadataSource.getConnectionItem(item);
		}
		return null;
	}

	MFWMultiRequestHandle getProjectHandle()
	{
		return projectHandle;
	}

	// Maps each target query subject or dimension to the shortcuts referencing it
	private Map<IMetadata, List<IShortcut>> getQuerySubjectOrDimensionToShortcut()
	{
		if (querySubjectOrDimensionToShortcut == null)
		{
			// Shortcuts are grouped by their target object; the shared path cache makes the same
			// target come back as the same key instance.
			HashMap<IMetadata, List<IShortcut>> qsOrDimToSchortcut = new HashMap<IMetadata, List<IShortcut>>();

			for (IShortcut shortcut : getShortcutsToQuerySubjectOrDimension())
			{
				List<IShortcut> list = qsOrDimToSchortcut.get(shortcut.getTarget());
				if (list == null)
				{
					list = new LinkedList<IShortcut>();
					list.add(shortcut);
					qsOrDimToSchortcut.put(shortcut.getTarget(), list);
				}
				else
				{
					list.add(shortcut);
				}
			}
			querySubjectOrDimensionToShortcut = qsOrDimToSchortcut;
		}
		return querySubjectOrDimensionToShortcut;
	}

	@Override
	public List<IShortcut> getAllShortcuts(IMetadata shortcutOrQuerySubject)
	{
		// If this is a shortcut, get its target
		IMetadata target = shortcutOrQuerySubject;
		if (target instanceof IShortcut)
		{
			target = ((IShortcut) shortcutOrQuerySubject).getTarget();
		}
		// Returns null, not an empty list, when no shortcut targets the object.
		List<IShortcut> qsShortcuts = getQuerySubjectOrDimensionToShortcut().get(target);
		return qsShortcuts;
	}
	private List<IShortcut> getShortcutsToQuerySubjectOrDimension()
	{
		if (shortcuts == null)
		{
			List<IShortcut> shortcutList = new LinkedList<IShortcut>();

			// Every shortcut in the model is checked, and only those whose target type is
			// "querySubject" or "dimension" are kept.
			final MFWMultiRequestHandle[] modelShortcuts = getGateway().lookupObjectsByType((short) 243);

			for (final MFWMultiRequestHandle modelShortcut : modelShortcuts)
			{
				// Keep only the shortcuts that target a query subject or a dimension
				String targetType = queryValue(modelShortcut, MFWModelRes.getInstance().RID_targetType);

				if ("querySubject".equals(targetType) ||
						"dimension".equals(targetType))
				{
					IShortcut shortcut = (IShortcut) mfwObjectToMetadataObject(modelShortcut);
					shortcutList.add(shortcut);
				}
			}
			shortcuts = shortcutList;
		}
		return shortcuts;
	}

	@Override
	public List<IMetadata> getRelationships()
	{
		// Model relationships are fetched in one lookup by object type and cached until release.
		if (relationships == null)
		{
			relationships = mfwObjectsToMetadataObjects(getGateway().lookupObjectsByType(
					(short) 246));
		}

		return relationships;
	}

	@Override
	public List<IMetadata> getRelationshipShortcuts()
	{
		if (relationshipShortcuts == null)
		{
			relationshipShortcuts = mfwObjectsToMetadataObjects(getGateway().lookupObjectsByType(
					(short) 247));
		}
		return relationshipShortcuts;
	}

	@Override
	public List<IMetadata> getJoins(final Governors governors)
	{
		// Joins are built from the governors of the first call and then cached, so later governors
		// do not change them.
		if (joins == null)
		{
			queryJoins(governors);
		}
		return joins;
	}

	private void queryJoins(final Governors governors)
	{
			if (joins != null)
			{
				return;
			}

			// Joins are the model relationships, then the synthetic shortcut joins, then the
			// relationship shortcuts; the graph and the ID-to-join map both read this list.
			final ArrayList<IMetadata> modelJoins = new ArrayList<IMetadata>();
			// Get relationships
			modelJoins.addAll(getRelationships());
			// Create dummy joins for shortcut
			modelJoins.addAll(getDummyRelationships(governors));
			// Get relationship shortcuts
			modelJoins.addAll(getRelationshipShortcuts());
			joins = modelJoins;
	}

	@Override
	public List<IMetadata> getDummyRelationships(final Governors governors)
	{
		if (dummyRelationships == null)
		{
			queryDummyRelationships(governors);
		}
		return dummyRelationships;
	}

	private void queryDummyRelationships(final Governors governors)
	{
			if (dummyRelationships != null)
			{
				return;
			}

			// Each shortcut to a query subject or dimension that is not treated as an alias
			// becomes a one-to-one DMRelationship between its target and itself.
			final ArrayList<IMetadata> relations = new ArrayList<IMetadata>();

			// Get all shortcuts which reference a dimension or query subject
			final List<IShortcut> shortcuts = getShortcutsToQuerySubjectOrDimension();
			for (IShortcut sc : shortcuts)
			{
				final IMetadata target = sc.getTarget();

				String targetNS = null;
				String shortcutNS = null;
				String targetFolder = null;
				String shortcutFolder = null;
				StringBuilder joinV5UniqueName = new StringBuilder();

				// Walks up from the target to its nearest namespace; the shortcut's own namespace
				// is found the same way below.
				for(IMetadata parent = getParentObject(target); parent != null; parent = getParentObject(parent))
				{
					if(targetFolder == null && parent instanceof IFolder)
					{
						targetFolder = parent.getName();
					}

					if(parent instanceof INamespace)
					{
						targetNS = parent.getName();
						break;
					}
				}

				for(IMetadata parent = getParentObject(sc); parent != null; parent = getParentObject(parent))
				{
					if(shortcutFolder == null && parent instanceof IFolder)
					{
						shortcutFolder = parent.getName();
					}

					if(parent instanceof INamespace)
					{
						shortcutNS = parent.getName();
						break;
					}
				}

				// Alias shortcuts stand on their own and get no join back to their target.
				if (isTreatedAsAlias(sc, governors))
				{

					continue;
				}

				// The name joins both namespaces and both object names, for example
				// "[Sales-Reporting].[Orders <--> Orders2]".
				joinV5UniqueName.append('[').append(targetNS).append('-').append(shortcutNS).append("].");
				joinV5UniqueName.append('[').append(target.getName()).append(" <--> ").append(sc.getName()).append(']');

				final DMRelationship aDummyJoin = new DMRelationship(joinV5UniqueName.toString(),
						target,
						sc,
						"one","one","one","one");

				relations.add(aDummyJoin);
			}
			dummyRelationships = relations;
	}

	@Override
	public boolean isTreatedAsAlias(IShortcut sc, Governors governors)
	{
		// In explicit mode only the shortcut's treatAs value decides, and "alias" is the only
		// value that gives true.
		if(Governors.ShortCutProcessing.EXPLICIT == governors.getShortcutProcessing())
		{
			if("alias".equals(sc.getTreatAs()))
			{
				return true;
			}
		}
		else
		{
			String targetNS = null;
			String shortcutNS = null;
			String targetFolder = null;
			String shortcutFolder = null;
			IMetadata target = sc.getTarget();

			// Otherwise the nearest folder and namespace of both the target and the shortcut are
			// found by walking up their parents.
			for(IMetadata parent = getParentObject(target); parent != null; parent = getParentObject(parent))
			{
				if(targetFolder == null && parent instanceof IFolder)
				{
					targetFolder = parent.getName();
				}

				if(parent instanceof INamespace)
				{
					targetNS = parent.getName();
					break;
				}
			}

			for(IMetadata parent = getParentObject(sc); parent != null; parent = getParentObject(parent))
			{
				if(shortcutFolder == null && parent instanceof IFolder)
				{
					shortcutFolder = parent.getName();
				}

				if(parent instanceof INamespace)
				{
					shortcutNS = parent.getName();
					break;
				}
			}

			// The shortcut is an alias when both sit in the same namespace and either both have no
			// folder or both have nearest folders with the same name.
			if(shortcutNS.equals(targetNS))
			{
				if(targetFolder == null)
				{
					if(shortcutFolder == null)
					{
						return true;
					}
				}
				else if(targetFolder.equals(shortcutFolder))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public IMetadata getTargetOfReferenceShortcut(IMetadata metadata)
	{
		// Binds the single handle returned by getHandle as a one-handle path, which gives the node
		// reached without the shortcut prefix.
		return mfwObjectToMetadataObject(((MFWMetadata)metadata).getHandle());
	}

	@Override
	public List<IMetadata> getEntities()
	{
		if (entities == null)
			queryEntities();
		return entities;
	}

	public void queryEntities()
	{
		if (entities != null)
			return;
		// Entities are the query subjects, then the shortcuts to query subjects or dimensions,
		// then the dimensions; each becomes a graph node.
		final ArrayList<IMetadata> modelEntities = new ArrayList<IMetadata>();
		//Query Subjects
		List<IMetadata> querySubjects = mfwObjectsToMetadataObjects(
				getGateway().lookupObjectsByType((short) 238));
		modelEntities.addAll(querySubjects);
		//Shortcuts
		modelEntities.addAll(getShortcutsToQuerySubjectOrDimension());
		//Dimensions
		List<IMetadata> dimensions = mfwObjectsToMetadataObjects(
				getGateway().lookupObjectsByType((short) 232));
		modelEntities.addAll(dimensions);
		entities = modelEntities;
	}

	@Override
	public IUndirectedGraph getGraph(final Governors governors)
	{
		// A fresh graph is built on each call from the cached entities and joins.
		JoinGraph graph = new JoinGraph(governors);
		return graph.getGraph(governors);
	}

	@Override
	public HashMap<String, IMetadata> getIdToJoinMap(final Governors governors)
	{
		if (mIdToJoin == null)
		{
			// Joins are keyed by V5 unique name, and a later join with the same name replaces an
			// earlier one.
			HashMap<String, IMetadata> idToJoin = new HashMap<String, IMetadata>();
			for (final IMetadata mdObj : getJoins(governors))
			{
				if (mdObj instanceof IRelationship)
				{
					final IRelationship joinObj = (IRelationship)mdObj;
					final String joinId = joinObj.getV5UniqueName();
					idToJoin.put(joinId, joinObj);
				}
			}
			mIdToJoin = idToJoin;
		}
		return mIdToJoin;
	}

	@Override
	public List<String> getModelDataSecurityObjects(IRequestEnvironment reqEnv)
	{
		if (modelDataSecurityObjects == null)
		{
			// Search paths are the first security object's entries followed by the content manager
			// search paths for every viewref; the result is cached on the first call.
			final List<String> searchPaths = new ArrayList<String>();

			final List<IModelDataSecurityObject> securityObjects =
					CollectionCast.downcast(queryMetadata(getProjectHandle(), MFWModelRes.getInstance().RID_modelDataSecurityObjects),
							IMetadata.class,
							IModelDataSecurityObject.class);
			if (securityObjects != null && securityObjects.size() > 0)
			{
				final List<String> dsSearchPaths = securityObjects.get(0).getSecurityObjects();
				if (dsSearchPaths != null && dsSearchPaths.size() > 0)
				{
					searchPaths.addAll(dsSearchPaths);
				}
			}

			final List<IModelDataSecurityObject> viewrefObjs =
					CollectionCast.downcast(queryMetadata(getProjectHandle(), MFWModelRes.getInstance().RID_modelDataViewrefObjects),
							IMetadata.class,
							IModelDataSecurityObject.class);
			if (viewrefObjs != null && viewrefObjs.size() > 0)
			{
				final List<String> viewrefs = viewrefObjs.get(0).getSecurityObjects();
				if (viewrefs != null && viewrefs.size() > 0)
				{
					for (final String viewref : viewrefs)
					{
						final List<String> viewRefSearchPaths = ContentManager.getModelViewSearchPaths(reqEnv, viewref);
						if (viewRefSearchPaths != null && viewRefSearchPaths.size() > 0)
						{
							searchPaths.addAll(viewRefSearchPaths);
						}
					}
				}
			}
			modelDataSecurityObjects = searchPaths;
		}
		return modelDataSecurityObjects;
	}

	@Override
	public long getModelModificationTime(String passport, BIBusEnvelope envelope)
	{
		final String messagePart1 = "Unable to retrieve modification time for Model: ";
		final String messagePart2 = ". This will affect performance by preventing the cache reuse./n";
		try
		{
			// The modification time comes from the content manager properties of modelPath, using
			// the gateway's context.
			final MFWContentHelper helper = MFWContentHelper.create(contentLocaleString, productLocaleString, new MFWSimpleCMRequestExecutor(envelope, passport));
			final MFWContentHelper.CMObjectInfo info = helper.getCMObjectProperties(modelPath, this.gateway.getGatewayImpl().getContext());
			return info.getLastModificationTime().getTimeInMillis();
		}
		catch (CCLRuntimeException e)
		{
			// Try to see if file exists and use last modified time of the file
			final File f = new File(modelPath);
			if (f.exists())
			{
				return f.lastModified();
			}
			// When the content manager lookup fails and modelPath is not an existing file, the
			// failure is logged and the method returns -1.
			StringBuilder sb = new StringBuilder();
			sb.append(messagePart1).append(modelPath).append(messagePart2);
			logger.log(LogLevel.ERROR, sb.toString(), e);
		}
		catch (MFWException e)
		{
			// ignored
		}
		catch (Exception e)
		{
			// Try to see if file exists and use last modified time of the file
			final File f = new File(modelPath);
			if (f.exists())
			{
				return f.lastModified();
			}
			StringBuilder sb = new StringBuilder();
			sb.append(messagePart1).append(modelPath).append(messagePart2);
			logger.log(LogLevel.ERROR, sb.toString(), e);
		}
		// -1 means the time is unknown; MFW failures reach this silently, without the file
		// fallback.
		return -1;
	}

	private static String encodeSingleQuotes(String str)
	{
		// Replaces each single quote with "&apos;" so the value can sit inside the single-quoted
		// name tests of the XPath.
		return str.replaceAll("'","&apos;");
	}

	private void dumpFMModel(RequestEnvironment reqEnv)
	{
		// The package is dumped only when log collection is enabled for the request.
		if (CollectXQELogs.isLoggingEnabled(reqEnv))
		{
			CollectXQELogs xqeLogs = new CollectXQELogs(reqEnv.getOrCreateReportLogsDir());
			// Only sources with a non-empty cmSearchPath can be read back as a package; model.xml
			// file sources have none and are skipped.
			String cmSearchPath  = (String)metadataSource.getConnectionItem("cmSearchPath");
			if (cmSearchPath != null && cmSearchPath.length() > 0)
			{
				MFWContentHelper helper = null;
				helper = MFWContentHelper.create(contentLocaleString, productLocaleString, new MFWSimpleCMRequestExecutor(reqEnv.getRequestEnvelope(), reqEnv.getCAMPassport()));
				InputStream is = null;

				is = helper.queryPackage(cmSearchPath,true);
				String modelContent;
				try
				{
					modelContent = IOUtils.toString(is);
					xqeLogs.dumpFMModel(modelContent);
				}
				catch (IOException e)
				{
					getLogger().log(LogLevel.ERROR, e);
				}
				finally
				{
					// The stream is closed and the helper destroyed in finally, so both are
					// released even when reading fails.
					if (is != null)
					{
						try
						{
							is.close();
						}
						catch (IOException e)
						{
							getLogger().log(LogLevel.ERROR, e);
						}
					}
					if (helper != null)
					{
						helper.destroy();
					}

				}
			}
		}
	}

	/**
	 * One aggregate awareness instance is created per connection and returned on every call.
	 */
	private final IAggregateAwareness aggrAwareNess = new AggregateAwareness();
	/**
	 * The Aggregate Awareness instance.
	 *
	 * @return The Aggregate Awareness instance.
	 */
	@Override
	public IAggregateAwareness getAggregateAwareness()
	{
		return aggrAwareNess;
	}
	/**
	 * One metadata context manager is created per connection and shared by all callers.
	 */
	private final IMetadataContextManager metadataContextManager = new MetadataContextManager();

	@Override
	public IMetadataContextManager getMetadataContextManager()
	{
		return metadataContextManager;
	}
	/**
	 * Holds whatever string setJoinGraph last stored; nothing in this class derives it.
	 */
	private String mJoinGraph;

	@Override
	public IPhysicalTable getPhysicalTable(String theDataSource, String theCatalog, String theSchema, String theName)
	{
		// Physical tables are not served this way; getPhysicalMetadata is the lookup this class
		// supports.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getModelType()
	{
		// No model type is reported, so callers always get null.
		return null;
	}

	@Override
	public void refreshMetadata() {
		//Do nothing
	}

	@Override
	public void transferNags(IExecutionEnvironment execEnv)
	{
	}

	public void setDataCacheExpiry(String theDataCacheExpiry)
	{
		// Stored as given; this class only keeps the value and returns it.
		dataCacheExpiry = theDataCacheExpiry;
	}

	public String getDataCacheExpiry()
	{
		return dataCacheExpiry;
	}

	@Override
	public String getID(IMetadata metadata)
	{
		// Both ID getters delegate to the metadata object itself, with no lookup through the
		// gateway.
		return metadata.getID();
	}

	@Override
	public String getV5UniqueName(IMetadata metadata)
	{
		return metadata.getV5UniqueName();
	}

	@Override
	public String getJoinGraph()
	{
		return mJoinGraph;
	}

	@Override
	public void setJoinGraph(String joinGraph)
	{
		mJoinGraph = joinGraph;
	}

}
