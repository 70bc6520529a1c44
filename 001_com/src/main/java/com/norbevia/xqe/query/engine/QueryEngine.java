package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5QuerySubject;
import com.norbevia.xqe.ast.v5.update.V5UpdateSet;
import com.norbevia.xqe.bibushandler.CancelableRequestRegistry;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.recorder.V5RequestRecorder;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.providers.connection.ConnectionPoolHelper;
import com.norbevia.xqe.exception.XQEAbortGetParametersQueryException;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.executor.QueryExecutor;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.query.missingMember.MissingMemberException;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.rsapi.RSAPIResultSet;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMissingMemberValidate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.trace.CollectXQELogs;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.monitor.ResourceMonitor;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqe.util.xml.XMLUtils;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqemoser.MoserParameterUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

import org.apache.commons.collections.map.Flat3Map;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The XQE query engine.
 */
public final class QueryEngine {
    /** MFW4J like special ODS */
    public static final String MFW4J = "MFW4J"; //$NON-NLS-1$

    /** Native on-demand ODS */
    public static final String NATIVEODP = "NATIVEODP"; //$NON-NLS-1$

    /** Service name to be used in error messages */
    public static final String SERVICE_NAME = "XQE"; //$NON-NLS-1$

    /** Milliseconds unit abbreviation */
    private static final String MILLI_SECONDS = "ms"; //$NON-NLS-1$

    /** Register RSAPI dataset instance */
    public static final boolean REGISTER_RSAPIDATASET_INSTANCES = true;

    /** Error message */
    private static final String ERRMSG_QUERY_CTX_NOT_REG = "No query context was registered for "; //$NON-NLS-1$

    /** Error message */
    private static final String ERRMSG_SESS_CTX_NOT_REG = "No session context was registered for "; //$NON-NLS-1$

    /** Element name */
    private static final String PROVIDERQUERY = "providerQuery"; //$NON-NLS-1$

    /** Message constant */
    private static final String NULL_EXECUTION_ENVIRONMENT = "null == executionEnvironment"; //$NON-NLS-1$

    /** Message constant */
    private static final String NULL_SESSION_CONTEXT_ID = "null == sessionContextID"; //$NON-NLS-1$

    /** Attribute name */
    private static final String ID_ATTRIBUTE = "id"; //$NON-NLS-1$

    /** Element name */
    private static final String SQLQUERY = "sqlQuery"; //$NON-NLS-1$

    /** Loggers */
    private static final XQELogger ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, SERVICE_NAME, "Exception", LogLevel.ERROR); //$NON-NLS-1$
    /** Loggers */
    private static final XQELogger PERF_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, SERVICE_NAME, "Timing", LogLevel.INFO);   //$NON-NLS-1$
    /** Loggers */
    private static final XQELogger ENGINE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, SERVICE_NAME, "QueryEngine", LogLevel.INFO); //$NON-NLS-1$


    /** Static Singleton helper implemented */
    private static SingletonHelper<QueryEngine> singletonHelper = new SingletonHelper<QueryEngine>() {
        @Override
        protected QueryEngine newInstance() {
            return new QueryEngine();
        }
        @Override
        protected void releaseImpl(QueryEngine theInstance) {
            theInstance.release();
        }
        @Override
        protected void initializeImpl(QueryEngine theInstance) {
            theInstance.initialize();
        }
    };

    /** Report counter */
    private static IUsageIndicator reportCounter;

    /** Shared timer of the engine */
    private final Timer timer;
    /** The connection pool helper */
    private final ConnectionPoolHelper connectionPoolHelper;
    /** The query execution handler for detecting runaway result sets */
    private final ExcessiveCollectionHandler excessiveCollectionHandler;
    /** The request recorder for creating test cases */
    private final V5RequestRecorder requestRecorder;
    /** The cache manager */
    private CacheManager cacheManager = null;
    /** Base Environment Factory */
    private final EnvironmentFactory baseEnvironmentFactory = new EnvironmentFactory();

    /** start time of last time clear cache was called */
    private long lastClearCacheTime = 0;

    /**
     * Private constructor.
     */
    private QueryEngine() {
        // The timer thread is a daemon, so it never keeps the JVM alive; it is shared with the
        // configuration manager, the pool helper and the cache manager.
        timer = new Timer("XQE-QueryEngine-Timer", true); //$NON-NLS-1$

        XQEConfigurationManager.getInstance().setTimer(timer);

        connectionPoolHelper = new ConnectionPoolHelper(timer);

        // the ExcessiveCollectionHandler and V5RequestRecorder only exist in standalone mode
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // In non-standalone mode both fields stay null, so every use checks them for null.
        if (config.inStandaloneMode()) {
            excessiveCollectionHandler = new ExcessiveCollectionHandler(timer);
            requestRecorder = new V5RequestRecorder();
        } else {
            excessiveCollectionHandler = null;
            requestRecorder = null;
        }

        // The report counter is static but set by each new instance, so the latest instance's
        // indicator wins.
        reportCounter = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR,
                UsageIndicatorCategory.REPORT,
                "numberOfReports"); //$NON-NLS-1$
    }

    /**
     * @return QueryEngine singleton
     */
    public static QueryEngine getInstance() {
        return singletonHelper.getInstance(false);
    }

    /**
     * @return QueryEngine singleton with no initialization
     */
    public static QueryEngine getInstanceNoInit() {
        // true asks the helper for the instance without running initialize.
        return singletonHelper.getInstance(true);
    }

    /**
     * Releases the QueryEngine singleton
     */
    public static void releaseInstance() {
        singletonHelper.releaseInstance();
    }

    /**
     * Initialize the Request Engine.
     *
     * @throws XQERuntimeException
     *             if the XQE service was not initialized
     */
    protected void initialize() {
        // Initialization requires the XQE service to be initialized first; otherwise it fails
        // before any cache manager exists.
        if (!XQEService.isInitialized()) {
            throw new XQERuntimeException(XQEMessageKeys.INI_XQEServiceWasNotInitialized);
        }

        long ticks = System.currentTimeMillis();
        XQELog.logConsole("Initializing XQE..."); //$NON-NLS-1$

        // pre-initialize the transformation library manager
        TransformationLibraryManager.getInstance();

        // The cache manager is created here, not in the constructor, so an instance obtained
        // without init has a null cache manager.
        cacheManager = new CacheManager();
        cacheManager.initialize(timer);

        if (requestRecorder != null) {
            requestRecorder.initialize();

            // if the RECORD_V5_SESSION environment variable is set, start a
            // recording session immediately
            if (null != System.getenv("RECORD_V5_SESSION")) { //$NON-NLS-1$
                requestRecorder.startSession();
            }
        }

        ticks = System.currentTimeMillis() - ticks;
        XQELog.logConsole("Initialized XQE in " + ticks + MILLI_SECONDS); //$NON-NLS-1$

    }

    /**
     * Signal the Query Engine to free its resources.
     */
    protected void release() {
        if (null != timer) {
            timer.cancel();
        }
        if (null != excessiveCollectionHandler) {
            excessiveCollectionHandler.stop();
        }
        if (null != connectionPoolHelper) {
            connectionPoolHelper.release();
        }
        if (null != cacheManager) {
            // State is written before the cache manager terminates; release stops the timer first.
            writeState();
            cacheManager.terminate();
        }
        if (requestRecorder != null) {
            try {
                if (requestRecorder.isSessionStarted()) {
                    requestRecorder.endSession();
                }
            } finally {
                requestRecorder.terminate();
            }
        }
    }

    /**
     * @return Returns the requestRecorder.
     */
    public V5RequestRecorder getRequestRecorder() {
        return requestRecorder;
    }

    /**
     * @return Returns the connection pool helper
     */
    public ConnectionPoolHelper getConnectionPoolHelper() {
        return connectionPoolHelper;
    }

    /**
     * Executes a request to determine the data from the server.
     *
     * @param requestDocument
     *            The XML representation of the query to plan
     * @param reqEnv
     *            The request environment to use for this request
     * @return array of IXQEQueryNode for the data set execution
     * @throws MalformedExecuteRequestException
     *             if unable to locate the query to be executed
     */
    public IXQEQueryNode[] executeRequest(final Document requestDocument,
                                          RequestEnvironment reqEnv)
        throws MalformedExecuteRequestException
    {
        if(ENGINE_LOGGER.isOn(LogLevel.INFO)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Executing request document: ").append(requestDocument.asXML());  //$NON-NLS-1$;
            ENGINE_LOGGER.log(LogLevel.INFO, buffer.toString());
        }
        Element v5RootElement = requestDocument.getRootElement();
        Element querySetElement = v5RootElement.element("querySet"); //$NON-NLS-1$
        if(querySetElement == null) {
            throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_InvalidExecuteRequest);
        }
        Element queriesElement = querySetElement.element("queries");  //$NON-NLS-1$
        if(queriesElement == null) {
            throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_InvalidExecuteRequest);
        }

        List<IXQEQueryNode> datasetList = null;
        IXQEQueryNode[] queryNodes = null;
        ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
        // Entering the execution environment context must be paired with exit(); the outer finally
        // guarantees it even when the reference count handling throws.
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnvironment);

        try {
            MultiRequestContext multiRequestContext = executionEnvironment.getMultiRequestContext();
            // The reference count is raised for the duration of the request so the multi-request
            // context stays alive; the matching decrement is in the finally block, so it runs on
            // every exit.
            multiRequestContext.incrementRefCount();

            try {
                List<Element> providerQueries = getRequestedDatasets(v5RootElement, queriesElement);
                // Zero or one provider query takes a direct path; the zero case passes a null
                // element, which makes fetchRSAPIDatasets plan the plain query or modQuery
                // instead.
                if (providerQueries.size() <= 1) {
                    Element providerQueryElement = null;
                    if( 1 == providerQueries.size() ) {
                        providerQueryElement = providerQueries.get(0);
                    }
                    return fetchRSAPIDatasets(requestDocument, reqEnv, queriesElement, providerQueryElement);
                }
                else {
                    datasetList = new ArrayList<IXQEQueryNode>();
                    for (Element providerQueryElement : providerQueries) {
                        IXQEQueryNode[] datasets = fetchRSAPIDatasets(requestDocument, reqEnv, queriesElement, providerQueryElement);
                        for (int i = 0; i < datasets.length; i++) {
                            datasetList.add(datasets[i]);
                        }
                    }
                    queryNodes = new IXQEQueryNode[datasetList.size()];
                }
            }
            finally {
                multiRequestContext.decrementRefCount();
            }
        }
        finally {
            executionEnvironmentContext.exit();
        }
        // With two or more provider queries, each one's datasets are collected in order into one
        // array; the single or zero case returned earlier from inside the try blocks.
        return datasetList.toArray(queryNodes);
    }

    /**
     * Prepares a request for execution to determine the data from the server and
     * prepares datasets for retreival.
     *
     * @param requestDocument
     *            The XML representation of the query to plan
     * @param reqEnv
     *            The request environment to use for this request
     * @return the planned query set.
     */
    public IXQEQueryNode prepareRequest(final Document requestDocument, RequestEnvironment reqEnv) {
        return prepareRequest(requestDocument, reqEnv, false);
    }

    /**
     * Prepares a request for execution to determine the data from the server and
     * prepares datasets for retreival.
     *
     * @param requestDocument
     *            The XML representation of the query to plan
     * @param reqEnv
     *            The request environment to use for this request
     * @param registerRSAPIDataset
     *            If a  registerRSAPIDataset should be called
     * @return The PlannedV5QuerySet tree if present else returns null
     */
    public PlannedV5QuerySet prepareRequest(final Document requestDocument, RequestEnvironment reqEnv,
            boolean registerRSAPIDataset) {

        // Every prepare call counts as a report, including calls that later fail planning or the
        // capability check.
        reportCounter.increment();

        PlannedV5QuerySet planTree = prepareV5Request(reqEnv, requestDocument, registerRSAPIDataset);
        // The user-defined SQL capability is checked only after planning. A null package set means
        // the user's own capabilities are checked; otherwise every listed package is checked, and
        // an empty set skips the check entirely.
        if (planTree != null && planTree.isExecutingSqlQuery()) {
            Set<String> sqlQueryFM = planTree.getSqlQueryFMPackages();
            if (sqlQueryFM == null) {
                throwIfUserDefinedSQLDeny(ContentManager.getUserCapabilities(reqEnv));
            }
            else if (!sqlQueryFM.isEmpty()){
                for (String path : sqlQueryFM) {
                    throwIfUserDefinedSQLDeny(ContentManager.getPackageUserCapabilities(reqEnv, path));
                }
            }
        }
        return planTree;
    }

    /**
     * @param capabilities the capabilities of the user
     */
    protected void throwIfUserDefinedSQLDeny(Set<String> capabilities) {
        // The capability name is matched exactly, and a missing capability fails the whole
        // request.
        if (!capabilities.contains("canUseUserDefinedSQL")) { //$NON-NLS-1$
            throw new XQERuntimeException(XQEMessageKeys.PLN_UserDefinedSQLDeniedCapability);
        }
    }


    /**
     * Prepares a request for execution to determine the data from the server and
     * prepares datasets for retreival.
     *
     * @param reqEnv
     *            The request environment to use for this request
     * @param requestDocument
     *            The XML representation of the query to plan
     * @return a node specifying which type of query set we created
     */
    public IXQEQueryNode prepareV5Request(IRequestEnvironment reqEnv, final Document requestDocument) {
        return prepareV5Request(reqEnv, requestDocument, false);
    }

    /**
     * Prepares a request for execution to determine the data from the server and
     * prepares datasets for retreival.
     *
     * @param reqEnv
     *            The request environment to use for this request
     * @param requestDocument
     *            The XML representation of the query to plan
     * @param registerRSAPIDataset
     *            If a registerRSAPIDataset should be called
     * @return The PlannedV5QuerySet tree if present else returns null
     */
    public PlannedV5QuerySet prepareV5Request(IRequestEnvironment reqEnv, final Document requestDocument,
                                          boolean registerRSAPIDataset) {
        if(ENGINE_LOGGER.isOn(LogLevel.INFO)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Preparing request document: ").append(requestDocument.asXML());   //$NON-NLS-1$
            ENGINE_LOGGER.log(LogLevel.INFO, buffer.toString());
        }

        if(PERF_LOGGER.isOn()) {
            PERF_LOGGER.log(OperationEnum.START, "Start of preparing data query."); //$NON-NLS-1$
        }

        PlannedV5QuerySet planTree = null;
        Element rootElement = requestDocument.getRootElement();

        String planKey = getV5CommandPlanKey(rootElement);

        reqEnv.setMaxSeverityLevelForFeedback(rootElement);

        boolean hasUnresolvedParameters = false;

        ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) reqEnv.getExecutionEnvironment();
        MultiRequestContext multiRequestContext = executionEnvironment.getMultiRequestContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnvironment);
        multiRequestContext.incrementRefCount();

        try {
            PlanningEnvironment planEnv = null;

            try {
                Parameters parameters = reqEnv.getRequestParameters();

                planEnv = QueryPlanner.setupEnvironment(reqEnv);
                Element parametersElement = rootElement.element("parameters"); //$NON-NLS-1$

                // A get-parameters request starts from an empty parameter set: the multi-request
                // parameters are cleared and the parameters object is fetched again, because the
                // earlier reference no longer points at the cleared set.
                if (reqEnv.isGetParametersRequest()) {

                    multiRequestContext.clearRequestParameters();
                    parameters = reqEnv.getRequestParameters();

                    if (parametersElement != null) {
                        parameters.prepare(parametersElement, planEnv);
                    }
                    planTree = QueryPlanner.getInstance().planQueryAllowPlanReuse(requestDocument, planEnv, planKey);
                    // Caching properties are set on the plan tree only for the get-parameters
                    // path.
                    QueryPlanner.setCachingPropertiesOnPlanTree(planTree, planKey, reqEnv);
                } else {

                    // mark the global parameter information as not loaded for this request
                    multiRequestContext.setGlobalParametersInfoLoaded(false);
                    clearModuleParameters(parameters);

                    if (parametersElement != null) {

                        List<String> parameterNames = Parameters.getParameterNames(parametersElement);

                        boolean isMasterDetailContext =  parameters.hasMasterDetailParameter();

                        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
                        boolean configRetainParamDataTypeFromPrevReq = config.getBooleanProperty("general.retainParamDataTypeFromPrevReq[@enabled]", false); //$NON-NLS-1$

                        // Master-detail link parameters keep their values. Every other parameter
                        // loses its values, and is also dropped from the map if the request no
                        // longer names it. When the retain-data-type setting is off, it is dropped
                        // even if named, except in a master-detail context, where named ones stay.
                        for (Iterator<Entry<String, Parameter>> it = parameters.entrySet().iterator(); it.hasNext();) {
                            Entry<String, Parameter> pair = it.next();

                            Parameter param = pair.getValue();

                            if (param.isMasterDetailLinkParameter()) {
                                continue;
                            }

                            param.removeParameterValues();

                            if (configRetainParamDataTypeFromPrevReq) {
                                if(!parameterNames.contains(param.getParameterName())) {
                                    // Entries are removed through the iterator so the loop over
                                    // entrySet does not fail with a concurrent modification.
                                    it.remove();
                                }
                            }
                            else {
                                if(isMasterDetailContext && parameterNames.contains(param.getParameterName())) {
                                    continue;
                                }
                                it.remove();
                            }
                        }

                        // Required-value state from the previous request is cleared before the new
                        // parameters element is applied, so stale requirements do not leak into
                        // this planning run.
                        parameters.clearParametersRequiredValuesBeforePlanning();

                        parameters.prepare(parametersElement, planEnv);
                    }
                    planTree = QueryPlanner.getInstance().planQueryAllowPlanReuse(requestDocument, planEnv, planKey);
                }

                // In a get-parameters request this counts every non-master-detail parameter;
                // otherwise it counts only unresolved ones.
                hasUnresolvedParameters = getParameters(reqEnv).size() > 0;

                if (registerRSAPIDataset) {
                    // Datasets are registered in the cache when every parameter is resolved, or
                    // when the plan runs in no-data mode.
                    if (!hasUnresolvedParameters || planTree.isNoDataMode()) {
                        storePlannedDatasetsAndMultiRequestContext(executionEnvironment, planTree, multiRequestContext);
                    }
                }

                executionEnvironment.setGovernors(planTree.getGovernorsObj());

            } catch (DataSourceException dsException) {
                // A data source failure is rethrown as it is, so the XQERuntimeException handler
                // below cannot swallow it.
                throw dsException;
            } catch(XQEAbortGetParametersQueryException e) {
                // An aborted get-parameters query ends preparation with a null plan tree; the
                // finally block still releases the context and reference count.
                return null;
            }    catch (XQERuntimeException e) {
                // A planning error is tolerated only while parameters are still unresolved; the
                // unresolved-parameter handling below then reports them in place of the error.
                hasUnresolvedParameters = getParameters(reqEnv).size() > 0;

                if (!hasUnresolvedParameters) {
                    throw e;
                }
            }

            if (hasUnresolvedParameters) {
                if(planTree == null || !planTree.isNoDataMode()) {

                    // A plan for unresolved parameters is stored only when the tree did not come
                    // from the persistent store and no parameter holds a bad value, so a bad value
                    // is never cached.
                    if (planTree == null || !planTree.getReadFromPersistentStore()) {
                        Parameters unresolvedParameters = getParameters(reqEnv).getUnresolvedParameters();
                        if (!unresolvedParameters.hasParameterWithBadValue()) {
                            cacheManager.storePlanForUnresolvedParameters(planKey, reqEnv, planEnv);
                        }
                    }

                    // The caller receives the current plan tree, which may be null, together with
                    // the parameters still to be resolved.
                    throw new UnresolvedParameterException(reqEnv, planTree, getParameters(reqEnv));
                }
            }
        }
        finally {
            // The decrement and exit run on every path, including the null return and the
            // unresolved-parameter exception.
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }

        if(PERF_LOGGER.isOn()) {
            PERF_LOGGER.log(OperationEnum.END, "End of preparing data query."); //$NON-NLS-1$
        }

        return planTree;
    }

    /**
     * Removes the module parameters and their values.
     *
     * @param parameters
     */
    protected static void clearModuleParameters(Parameters parameters) {
        // Only module-located parameters are removed; the rest are left with their values.
        for (Iterator<Entry<String, Parameter>> it = parameters.entrySet().iterator(); it.hasNext();) {
            Entry<String, Parameter> pair = it.next();

            Parameter param = pair.getValue();

            // Only parameters located in a module are removed.
            if (param.getLocation() != Parameter.LOCATION.MODULE) {
                continue;
            }

            param.removeParameterValues();
            it.remove();
        }
    }

    /**
     * Prepare a SQL query for execution.
     * @param reqEnv  request environment
     * @param modelPath norbevia model path
     * @param defaultDS default data source
     * @param query query string
     * @return a planned set
     */
    public XNode prepareSQLRequest(
                                    IRequestEnvironment reqEnv,
                                    String modelPath,
                                    String defaultDS,
                                    String query)
    {
        return prepareSQLRequest(reqEnv, modelPath, defaultDS, query, false);
    }

    /**
     * Prepare a SQL query for execution.
     * @param reqEnv  request environment
     * @param modelPath norbevia model path
     * @param defaultDS default data source
     * @param query query string
     * @param isPassThru whether or not directly pass through SQL query(without model)
     * @return a planned set
     */
    public XNode prepareSQLRequest(
                                  IRequestEnvironment reqEnv,
                                  String modelPath,
                                  String defaultDS,
                                  String query,
                                  boolean isPassThru)
    {
        ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) reqEnv.getExecutionEnvironment();
        MultiRequestContext multiRequestContext = executionEnvironment.getMultiRequestContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnvironment);
        multiRequestContext.incrementRefCount();

        XNode xTree = null;

        try {
            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);

            MetadataConnection metadataConnection = MetadataService.getInstance().
                getConnection(MetadataService.getProviderTypeFromModelPath(null, modelPath),
                    modelPath, executionEnvironment, true);
            planEnv.setMetdataConnection(metadataConnection);

            XQENodeFactory nodeFactory = planEnv.getNodeFactory();

            SQLProcessor parser = new SQLProcessor(nodeFactory);

            IXQEQueryNode root = parser.parseQuery(query, isPassThru);

            // 101002 is passed unchanged as the node type for the query set that wraps the parsed
            // SQL root.
            V5QuerySet querySet = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
            root.insertParent(querySet);
            // The synthetic query set gets default governors, since no request document supplies
            // any.
            querySet.setGovernors(new Governors());

            // A default data source is registered as relational, with its name used as both its id
            // and its data source name, so the parsed SQL can resolve to it.
            if (defaultDS != null) {
                // Create cmMetadata
                Map<String, Object> metadataProps = MapCast.uncheckedCast(new Flat3Map());
                metadataProps.put("cmDataSource", defaultDS); //$NON-NLS-1$
                metadataProps.put("name", defaultDS); //$NON-NLS-1$
                metadataProps.put("queryType", "relational"); //$NON-NLS-1$ //$NON-NLS-2$
                executionEnvironment.getOrAddDataSource(defaultDS, defaultDS, null, metadataProps);
            }

            QueryPlanner.getInstance().plan(querySet, planEnv);

            // The first child after planning is taken as the planned tree; insertParent placed the
            // parsed root under the query set.
            xTree = (XNode) querySet.getChild(0);
        }
        catch (ParseException e) {
            throw new XQERuntimeException(e);
        }
        finally {
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }

        return xTree;
    }

    /**
     * Returns the unresolved parameters for the given request.
     * If the request is Get Parameters, the parameters returned will exclude master detail link parameters.
     * To get the parameters including unresolved master detail link parameters, use
     * reqEnv.getRequestParameters()
     *
     * @param reqEnv - request environment
     * @return the unresolved parameters
     */
    public static Parameters getParameters(IRequestEnvironment reqEnv) {
        Parameters parameters = reqEnv.getRequestParameters();

        // Get-parameters requests report all non-master-detail parameters, resolved or not; other
        // requests report only unresolved ones.
        if (reqEnv.isGetParametersRequest()) {
            parameters = parameters.getNonMasterDetailParameters();
        }
        else {
            parameters = parameters.getUnresolvedParameters();
        }

        return parameters;
    }

    /**
     * Function for migrating a query. Delegates to validateRequest.
     *
     * @param requestDocument
     *            The XML representation of the query to plan
     * @param responseDocument
     *            The XML representation of the response to return
     * @param reqEnv
     *            The request environment to use for this request
     * @return a node specifying which type of query set we created
     */
    public IXQEQueryNode migrateRequest(final Document requestDocument, final Document responseDocument, RequestEnvironment reqEnv) {
        return validateRequest(requestDocument, responseDocument, reqEnv);
    }

    /**
     * Validates a request for execution.
     *
     * @param requestDocument
     *            The XML representation of the query to plan
     * @param responseDocument
     *            The XML representation of the response to return
     * @param reqEnv
     *            The request environment to use for this request
     * @return a node specifying which type of query set we created
     */
    public IXQEQueryNode validateRequest(final Document requestDocument, final Document responseDocument, RequestEnvironment reqEnv) {

        if (ENGINE_LOGGER.isOn(LogLevel.INFO)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Validating request document: ").append(requestDocument.asXML()); //$NON-NLS-1$
            ENGINE_LOGGER.log(LogLevel.INFO, buffer.toString());
        }

        PlannedV5QuerySet planTree = null;
        ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
        MultiRequestContext multiRequestContext = executionEnvironment.getMultiRequestContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnvironment);
        multiRequestContext.incrementRefCount();
        try {
            reqEnv.setMaxSeverityLevelForFeedback(requestDocument.getRootElement());

            reqEnv.setResolveIsNullable(requestDocument.getRootElement());

            // An updateSet takes priority over a querySet; in that case the update is prepared and
            // no querySet is required.
            Element updateSetElement = requestDocument.getRootElement().element("updateSet"); //$NON-NLS-1$
            if (updateSetElement != null) {
                return prepareUpdateQueryRequest(requestDocument, reqEnv);
            }

            Element querySetElement = requestDocument.getRootElement().element("querySet"); //$NON-NLS-1$
            if (querySetElement == null) {
                throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_InvalidExecuteRequest);
            }

            Element queriesElement = querySetElement.element("queries");  //$NON-NLS-1$
            if (queriesElement == null) {
                throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_InvalidExecuteRequest);
            }

            Element providerQueryElement = queriesElement.element(PROVIDERQUERY);
            if (providerQueryElement != null) {
                // A providerQuery refers to an already planned, cached dataset, so no new planning
                // is done; its root tree is returned.
                return validateProviderQueryRequest(providerQueryElement);
            }

            Element queryElement = queriesElement.element("query");  //$NON-NLS-1$
            Element modQueryElement = null;
            // A query element takes precedence; modQuery is looked up only when no query element
            // exists.
            if (queryElement == null) {
               modQueryElement = queriesElement.element("modQuery"); //$NON-NLS-1$
            }

            if( queryElement == null && modQueryElement == null ){
                throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_InvalidExecuteRequest);
            }

            // true registers the planned datasets in the cache, so later partial-dataset calls can
            // look them up by id.
            planTree = prepareRequest(requestDocument, reqEnv, true);

            if(planTree != null && isForMissingMembers(requestDocument)){
                validateMissingMembers(planTree, executionEnvironment);
            }
        }
        catch (MissingMemberException mme) {
            // A missing-member failure becomes response content only when the request asks for
            // missing members; otherwise it is rethrown.
            handleMissingMemberException(requestDocument, mme, responseDocument);
        }
        finally {
            if(planTree != null) {
                // The planning environment is dropped from the returned tree after validation, on
                // every path.
                planTree.clearPlanningEnvironment();
            }
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }

        return planTree;
    }

    /**
     *  If there are missing members add them under request units in the response document
     *
     * @param mme
     *            The Missing Member Exception holding the missing members response
     * @param responseDocument
     *            The XML representation of the response to return
     */
    public static void addMissingMembersToResponse(MissingMemberException mme, final Document responseDocument) {

        Element responseElement = mme.getMissingMembersResponse();

        Element mMsElement = responseElement.element("missingMembers" );
        if(mMsElement != null) {
            // A clone is added because a dom4j element can belong to only one parent.
            responseDocument.getRootElement().add((Element)mMsElement.clone());
        }
    }

    /**
     * Transforms a request document into a planned tree.
     *
     * @param requestDocument
     *            The XML representation of the query to plan
     * @param reqEnv
     *            The request environment to use for this request
     * @return a node specifying which type of query set we created
     */
    public IXQEQueryNode transformRequest(final Document requestDocument, RequestEnvironment reqEnv) {
        IXQEQueryNode planTree = null;

        configureRequestEnvironment(reqEnv);

        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(reqEnv.getExecutionEnvironment());
        try {
            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);

            // Now we will ask the QueryPlanner to create the tree.
            planTree = QueryPlanner.getInstance().planQuery(requestDocument, planEnv);
        }
        finally {
            executionEnvironmentContext.exit();
        }
        return planTree;
    }

    /**
     * Gets a partial data set from the server.
     *
     * @param requestDocument
     *            The XML representation of the query to plan
     * @param environment
     *            Current execution environment
     * @param reExecute
     *            Re-execute the planned data query or execute planned data
     *            query.
     * @return a partial dataset
     * @throws XQEException
     *             if unable to locate the query to be executed
     */
    public RSAPIPartialDataset getPartialDataset(
                                                 final Document requestDocument,
                                                 ExecutionEnvironment environment,
                                                 boolean reExecute)
        throws XQEException
    {
        if(ENGINE_LOGGER.isOn(LogLevel.INFO)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Get partial dataset for request document: ").append(requestDocument.asXML());   //$NON-NLS-1$
            ENGINE_LOGGER.log(LogLevel.INFO, buffer.toString());
        }

        Element masterDatasetElement = requestDocument.getRootElement().element("masterDataset");           //$NON-NLS-1$

        if (masterDatasetElement == null) {
            throw new XQEException();
        }

        String datasetId = masterDatasetElement.attributeValue("masterDatasetId");                          //$NON-NLS-1$

        if (datasetId == null) {
            throw new XQEException();
        }

        // Let's get the master dataset object
        RSAPIDataset masterDataset = cacheManager.getDatasetByID(datasetId);

        // The id may be well formed but no longer cached, for example after release; that case
        // reports an internal error naming the id.
        if (masterDataset == null) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Missing RSAPIDataset "+ datasetId);                                    //$NON-NLS-1$
        }

        RSAPIPartialDataset partialDataset = getPartialDataset(masterDatasetElement, masterDataset, environment, reExecute);

        return partialDataset;
    }

    /**
     * Gets a partial data set from the server.
     *
     * @param masterDatasetElement
     *            The master dataset element of the request
     * @param masterDataset
     *            The master dataset
     * @param environment
     *            Current execution environment
     * @param reExecute
     *            Re-execute the planned data query or execute planned data
     *            query.
     * @return a partial dataset
     * @throws XQEException
     *             if unable to locate the query to be executed
     */
    public RSAPIPartialDataset getPartialDataset(Element masterDatasetElement,
                                                RSAPIDataset masterDataset,
                                                ExecutionEnvironment environment,
                                                boolean reExecute) throws XQEException
    {
        RSAPIPartialDataset partialDataset = null;

        // add a Trace to the XQE Environment
        XQETrace trace = new XQETrace();
        // A new trace with its own id generator is installed per partial-dataset call, so node ids
        // do not carry over between calls.
        QueryEngineLoggingUtils.addExecutionTraceLevels(trace, environment.getRequestEnvironment());
        trace.setNodeIDGenerator(new XQEIDGenerator());
        environment.setTrace(trace);

        loadQueryExecutionConfigurationSettings(environment);
        configureExecutionEnvironment(environment);
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(environment);
        try {
            // Let's execute the partial data query
            partialDataset = QueryExecutor.getInstance().execute(masterDatasetElement, masterDataset, environment, reExecute);
        }
        catch (MissingMemberException mme) {
            // A missing-member failure passes through unchanged; the catch exists only alongside
            // the finally block.
            throw mme;
        }
        finally {
            executionEnvironmentContext.exit();
        }
        return partialDataset;
    }

    public RSAPIResultSet executeRSAPIDataset(
                                              RSAPIDataset rsapiDataset,
                                              ExecutionEnvironment environment)
    {
        if( PERF_LOGGER.isOn() ) {
            PERF_LOGGER.log( OperationEnum.START, "Start of executing data query." );   //$NON-NLS-1$
        }

        RSAPIResultSet rsapiResultSet;

        loadQueryExecutionConfigurationSettings(environment);
        configureExecutionEnvironment(environment);

        // Governors from prepare may be absent when execution is reached directly; they are then
        // taken from the enclosing planned query set of type 501133, if there is one.
        if (environment.getGovernors() == null) {
            // the governors need to be set before execution
            PlannedV5QuerySet plannedQuerySet  = (PlannedV5QuerySet) rsapiDataset.getAncestorOfType(XNodeTypeEnum.PLANNEDV5QUERYSET);
            if(plannedQuerySet != null) {
                environment.setGovernors(plannedQuerySet.getGovernorsObj());
            }
        }

        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(environment);
        try {
            // The planning environment is reactivated for this request before execution and
            // cleared only after a successful execute; an exception leaves it in place.
            rsapiDataset.getPlanningEnvironment().setPlanningActive(environment.getRequestEnvironment());

            // queryEnter and queryExit are paired by the inner finally block, so ROLAP state is
            // always released even if execution throws.
            ROLAPContext.queryEnter(environment);
            try {
                // Here's where we actually execute the data query.
                rsapiResultSet = rsapiDataset.execute(environment, false);
            } finally {
                ROLAPContext.queryExit(environment);
            }
            rsapiDataset.clearPlanningEnvironment();
        } finally {
            executionEnvironmentContext.exit();
        }

        if( PERF_LOGGER.isOn() ) {
            PERF_LOGGER.log( OperationEnum.END, "End of executing data query." );     //$NON-NLS-1$
        }

        return rsapiResultSet;
    }

    /**
     * Gets a partial data set of the given master dataset from the server.
     */
    public RSAPIPartialDataset getPartialDataset( RSAPIDataset masterDataset,
                                                  int[] startRowNumber,
                                                  int[] numRows,
                                                  boolean includeContext,
                                                  boolean includeContextValues,
                                                  IExecutionEnvironment environment) {
        XQETrace trace = new XQETrace();
        trace.setNodeIDGenerator( new XQEIDGenerator());
        QueryEngineLoggingUtils.addExecutionTraceLevels(trace, environment.getRequestEnvironment());
        environment.setTrace(trace );

        loadQueryExecutionConfigurationSettings(environment);
        configureExecutionEnvironment(environment);

        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(environment);
        RSAPIPartialDataset dataset = null;
        try {
                  dataset = QueryExecutor.getInstance().getPartialDataset( masterDataset,
                                                                           startRowNumber,
                                                                           numRows,
                                                                           includeContext,
                                                                           includeContextValues,
                                                                           environment);
        }
        finally {
            executionEnvironmentContext.exit();
        }
        return dataset;
    }

    /**
     * Removes the partial data set by ID from server cache
     *
     * @param partialDatasetId
     * @return the released partial dataset, or null if none was found
     */
    public RSAPIPartialDataset releasePartialDataset(String partialDatasetId) {
        RSAPIPartialDataset dataset = null;

        if(ENGINE_LOGGER.isOn(LogLevel.INFO)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Releasing partial dataset for request document: ").append(partialDatasetId); //$NON-NLS-1$
            ENGINE_LOGGER.log(LogLevel.INFO, buffer.toString());
        }

        if (partialDatasetId != null) {
            // A null id or an unknown id returns null without any side effect; only a found
            // dataset is recorded and released.
            dataset = cacheManager.removePartialDatasetByID(partialDatasetId);
            if (dataset != null) {
                if(getRequestRecorder() != null) {
                   getRequestRecorder().addPartialDatasetReleased(dataset);
                }
                dataset.release();
            }
        }

        return dataset;
    }

    /**
     * Removes the master dataset for the specified request
     *
     * @param masterDatasetId
     *
     * @param reqEnv
     */
    public void removeMasterDatasetAndMultiRequestContext(String masterDatasetId, RequestEnvironment reqEnv) {
        if(ENGINE_LOGGER.isOn(LogLevel.INFO)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Removing master dataset and MRC ").append(masterDatasetId); //$NON-NLS-1$
            ENGINE_LOGGER.log(LogLevel.INFO, buffer.toString());
        }
        // The dataset is removed before the session id is checked, so a null session id still
        // removes the dataset before throwing.
        cacheManager.removeDatasetByID(masterDatasetId, reqEnv);

        String sessionContextID = reqEnv.getSessionContextID();
        if (null == sessionContextID) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, NULL_SESSION_CONTEXT_ID);
        }
        MultiRequestContext multiRequestContext = cacheManager.removeMultiRequestContext(sessionContextID);
        if (null != multiRequestContext) {
            ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(reqEnv.getExecutionEnvironment());
            try {
                // This decrement balances the increment made when the datasets and context were
                // stored in the cache.
                multiRequestContext.decrementRefCount();
            }
            finally {
                executionEnvironmentContext.exit();
            }
        }
        // Trace output is packaged only after the context is released; it is skipped if the
        // session id check throws.
        TraceLogManager.getInstance().packageTraceOutput(reqEnv);
    }

    /**
     * Sets the cached multi request context for the request environment
     *
     * @param reqEnv
     *          request environment
     */
    public void setCachedMultiRequestContext(RequestEnvironment reqEnv) {
        ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
        if (null == executionEnvironment) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, NULL_EXECUTION_ENVIRONMENT);
        }
        String sessionContextID = reqEnv.getSessionContextID();
        if (null == sessionContextID) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, NULL_SESSION_CONTEXT_ID);
        }
        MultiRequestContext multiRequestContext = cacheManager.getMultiRequestContext(sessionContextID);
        if (null == multiRequestContext) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "MultiRequestContext " + sessionContextID +" not found"); //$NON-NLS-1$
        }
        connectionPoolHelper.setMultiRequestConnectionPool(executionEnvironment, multiRequestContext);
    }

    public RSAPIDataset releaseMasterDataset(ExecutionEnvironment execEnv,
                                             String masterDatasetId) {
        RSAPIDataset dataset = null;

        if (masterDatasetId != null) {
            dataset = cacheManager.getDatasetByID(masterDatasetId);
            if (dataset != null) {
                // The dataset name is set as context before its result set is released; the
                // dataset stays cached and only its result set is freed.
                ZipiBridge.setZipiContextAndObjPath(dataset.getName());
                if(getRequestRecorder() != null) {
                    getRequestRecorder().addDatasetReleased(dataset);
                }
                dataset.releaseResultset(execEnv);
            }
        }

        return dataset;
    }

    /**
     * Gets the key to be used to find a plan. The « caller » is responsible for
     * assigning the plan key.
     * If there is no key, this method will return the text of the query.
     * 
     * This method will also remove the plankey from the rootElement once it is
     * read.
     * 
     * @param rootElement
     *            The element containing the plan key or the query.
     * @return the key to be used to find a query plan
     * @throws XQERuntimeException
     *             If there are issues creating the queryPlanKey string.
     */
    public String getV5CommandPlanKey(Element rootElement) {
        Element key = rootElement.element("V5CommandPlanKey");  //$NON-NLS-1$
        if(key != null) {
            // The key element is detached before any other use, so it is absent from the
            // serialised query text below and from the document the planner later sees.
            key.detach();  // Remove the key from the query, even if its not used later.
            String keyString = key.attributeValue("value"); //$NON-NLS-1$
            if(keyString != null) {
                return keyString;
            }
        }

        // With no usable key, the serialised querySet (or V5QuerySet), followed by the property,
        // retrieveDataset and queryFeedback elements, becomes the plan key, so two requests that
        // differ in any of these never share a cached plan.
        StringWriter writer = new StringWriter();

        try {
            if(rootElement.element("querySet") != null) {
                rootElement.element("querySet").write(writer); //$NON-NLS-1$
            }
            else {
                // If neither querySet nor V5QuerySet is present, this element lookup returns null
                // and the write call fails.
                rootElement.element("V5QuerySet").write(writer); //$NON-NLS-1$
            }

            XMLUtils.write(rootElement.elements("property"), writer);  //$NON-NLS-1$
            XMLUtils.write(rootElement.elements("retrieveDataset"), writer);  //$NON-NLS-1$
            XMLUtils.write(rootElement.elements("queryFeedback"), writer);  //$NON-NLS-1$
            writer.flush();
        } catch (IOException ex) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, ex);
        }
        return writer.toString();
    }

    /**
     * Configures a request environment. Some requests may already be configured
     * so this can be ignored.
     *
     * @param requestEnvironment
     *            The request environment to configure
     */
    public void configureRequestEnvironment(RequestEnvironment requestEnvironment) {
        ExecutionEnvironment executionEnvironment = requestEnvironment.getExecutionEnvironment();
        // A request arriving without an execution environment gets a fresh, pool-configured one;
        // an existing one only has its connection pool set again.
        if (null == executionEnvironment) {
            ExecutionEnvironment newExecutionEnvironment = createExecutionEnvironment();
            newExecutionEnvironment.setRequestEnvironment(requestEnvironment);
            requestEnvironment.setExecutionEnvironment(newExecutionEnvironment);
        }
        else {
            configureExecutionEnvironment(executionEnvironment);
        }
        if ( requestEnvironment.getEnvFactory() == null ){
            requestEnvironment.setEnvFactory(baseEnvironmentFactory);
        }

        TraceContext traceContext = TraceContext.get();
        if (null != traceContext) {
            traceContext.addAttribute("requestId", requestEnvironment.getRequestID());  //$NON-NLS-1$
        }
    }

    /**
     * Configure a multi-request context. This can only be done with a request
     * document.
     * @param requestEnvironment
     *            current request environment
     * @param requestDocument
     *            request document
     * @return multi request context
     */

    public MultiRequestContext configureMultiRequestContext(RequestEnvironment requestEnvironment,
                                                        Document requestDocument) {
        ExecutionEnvironment executionEnvironment = requestEnvironment.getExecutionEnvironment();
        if (null == executionEnvironment) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, NULL_EXECUTION_ENVIRONMENT);
        }
        String sessionContextID = requestEnvironment.getSessionContextID();
        if (null == sessionContextID) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, NULL_SESSION_CONTEXT_ID);
        }
        // Lookup order is the environment's own context, then the cache by session id, and only
        // then a new context with a new session context.
        MultiRequestContext multiRequestContext = executionEnvironment.getMultiRequestContextNoThrow();
        if (null == multiRequestContext) {
            multiRequestContext = cacheManager.getMultiRequestContext(sessionContextID);
            if (null == multiRequestContext) {
                SessionContext sessionContext = new SessionContext(sessionContextID, requestEnvironment);
                if (excessiveCollectionHandler != null) {
                    excessiveCollectionHandler.register(sessionContext);
                }
                ResourceMonitor.register(sessionContext);
                // A session context created here is registered with the monitors but is not stored
                // in the cache manager, unlike in createOrGetSessionContext.
                multiRequestContext = new MultiRequestContext(sessionContext,  true);

                if(CollectXQELogs.isLoggingEnabled(requestEnvironment)) {
                    // track per report logging for each report we create a session context for.
                    UsageTrackingService.setRecordPerReport(true);
                }
            }
            executionEnvironment.setMultiRequestContext(multiRequestContext);
        }
        if (null != requestDocument) {
            // A null document leaves the previously set request document in place.
            multiRequestContext.setRequestDocument(requestDocument);
        }
        connectionPoolHelper.setMultiRequestConnectionPool(executionEnvironment, multiRequestContext);

        TraceContext traceContext = TraceContext.get();
        if (null != traceContext) {
            traceContext.addAttribute("sessionId", sessionContextID);  //$NON-NLS-1$
        }

        CancelableRequestRegistry cancelableRequestRegistry =
            executionEnvironment.getMultiRequestContext().getCancelableRequestRegistry();
        if (cancelableRequestRegistry != null) {
            // The request is registered as cancelable under its request id so that it can be
            // cancelled later through the session's registry.
            cancelableRequestRegistry.registerCancelable(requestEnvironment.getRequestID(), executionEnvironment.getCancelManager());
        }
        return multiRequestContext;
    }

    /**
     * Configure session and multi-request context.
     *
     * @param requestEnvironment
     *            current request environment
     * @param sessionContext
     *            session context
     * @param createMultiRequestContext
     *            if true a multi request context is set on the execution environment
     * @throws XQERuntimeException
     *            if the request is not configured as expected
     */
    public void configureSessionAndMultiRequestContext(RequestEnvironment requestEnvironment,
                                            SessionContext sessionContext,
                                            boolean createMultiRequestContext) throws XQERuntimeException {
        String sessionContextID = requestEnvironment.getSessionContextID();
        if (null == sessionContextID) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, NULL_SESSION_CONTEXT_ID);
        }
        ExecutionEnvironment executionEnvironment = requestEnvironment.getExecutionEnvironment();
        if (null == executionEnvironment) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, NULL_EXECUTION_ENVIRONMENT);
        }
        // Configuring twice is an error, so an environment must not already hold a multi-request
        // context.
        if (null != executionEnvironment.getMultiRequestContextNoThrow()) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unexpected MultiRequestContext already configured"); //$NON-NLS-1$
        }
        if (createMultiRequestContext) {
            MultiRequestContext multiRequestContext =sessionContext.getMultiRequestContext();

            if( null == multiRequestContext){
                // A context still cached under this id while the session holds none means the
                // earlier one leaked; this is reported as an internal error and no second context
                // is created.
                if(null != cacheManager.getMultiRequestContext(sessionContextID)){
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "Detected a leaked MultiRequestContext in CacheManager with id=" + sessionContextID); //$NON-NLS-1$
                }
                multiRequestContext = new MultiRequestContext(sessionContext, false);
            }
            executionEnvironment.setMultiRequestContext(multiRequestContext);
        }
        TraceContext traceContext = TraceContext.get();
        if (null != traceContext) {
            traceContext.addAttribute("sessionId", sessionContext.getSessionContextID());  //$NON-NLS-1$
        }
    }

    /**
     * Creates a new QueryContext
     *
     * @return quey context
     */

    public QueryContext createQueryContext(){
        String queryContextId = UUID.randomUUID().toString();
        QueryContext queryContext = new QueryContext(queryContextId);
        // The static singleton is used here rather than this instance, so the context lands in the
        // singleton's cache.
        QueryEngine.getInstance().getCacheManager().storeQueryContext(queryContext);
        return queryContext;
    }

    /**
     *
     * @param queryContextId
     * @return query context
     */

    public QueryContext getQueryContext(String queryContextId){
        return cacheManager.getQueryContext(queryContextId);

    }
    /**
     * Release a query context.
     * @param queryContextID - query context ID
     */
    public void releaseQueryContext(String queryContextID) {
        QueryContext queryContext = cacheManager.removeQueryContext(queryContextID);
        if (null == queryContext) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, ERRMSG_QUERY_CTX_NOT_REG + queryContextID);
        }
        queryContext.release();
    }

    /**
     * Create a session context or return the registered one.
     * @param sessionContextID
     * @param createSessionContext  if true then we need to create session context object
     * @return the session context
     */

    public SessionContext createOrGetSessionContext(String sessionContextID, boolean createSessionContext) {
        SessionContext sessionContext;
        if(createSessionContext){
            // If a session context already exists, the existing one is reused and the duplicate is
            // only logged at INFO; nothing is replaced.
            if(null!=cacheManager.getSessionContext(sessionContextID) ){
                sessionContext = cacheManager.getSessionContext(sessionContextID) ;
                ERROR_LOGGER.log(LogLevel.INFO, new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "null != sessionContext for " + sessionContext.toString()));  //$NON-NLS-1$
            }else{
                sessionContext = new SessionContext(sessionContextID);

                if (excessiveCollectionHandler != null) {
                    excessiveCollectionHandler.register(sessionContext);
                }
                ResourceMonitor.register(sessionContext);
                cacheManager.storeSessionContext(sessionContext);
            }

        }else{
            sessionContext = cacheManager.getSessionContext(sessionContextID);
            if (null == sessionContext) {
                boolean tryWithCreateSessionContext = true;
                // A missing context falls back to creation; this recursion goes at most one level
                // deep because the create branch never recurses.
                return createOrGetSessionContext(sessionContextID, tryWithCreateSessionContext);
            }
        }
        return sessionContext;
    }

    /**
     * Release a session context if it has been registered.
     * @param reqEnv - request environment
     * @throws XQERuntimeException
     */
    public void releaseSessionContext(RequestEnvironment reqEnv) {
        String sessionContextID = reqEnv.getSessionContextID();
        // An unknown session id is an error, because the removal returns null.
        SessionContext sessionContext = cacheManager.removeSessionContext(sessionContextID);
        if (null == sessionContext) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
               ERRMSG_SESS_CTX_NOT_REG + sessionContextID);
        }
        MultiRequestContext multiReqCtx = sessionContext.getMultiRequestContext();
        try {
            sessionContext.release();
        }
        finally {
            // If the session release left its multi-request context unreleased, it is treated as a
            // leak and forced closed even if release threw.
            if(null != multiReqCtx && !multiReqCtx.isReleased()){
                ERROR_LOGGER.log(LogLevel.ERROR, "Detected a leaked MultiRequestContext (" + multiReqCtx.getIDSString() + ") for SessionContext with id=" +  //$NON-NLS-1$ //$NON-NLS-2$
                                    sessionContextID);
                if(multiReqCtx.isInUse()) {
                    ERROR_LOGGER.log(LogLevel.ERROR, "Detected concurrent access to MultiRequestContext with id=" + multiReqCtx.getIDSString()); //$NON-NLS-1$
                }
                //For cleanup if there are multiple MRC within CacheManager with the same ID
                while( null != cacheManager.removeMultiRequestContext(multiReqCtx.getSessionContextID()) );
                //Set multiReqCtx on executionEnvironment for multiReqCtx.release()
                ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
                // release() expects the context to be set on the current execution environment, so
                // it is attached first.
                execEnv.setMultiRequestContext(multiReqCtx);
                multiReqCtx.release();
            }
        }
     }
    /**
     * Release a session context if it has been registered.
     * @param sessionContextID
     * @throws XQERuntimeException
     */
    public void releaseSessionContext(String sessionContextID) {
        // This variant does not check for a leaked multi-request context.
        SessionContext sessionContext = cacheManager.removeSessionContext(sessionContextID);
        if (null == sessionContext) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
               ERRMSG_SESS_CTX_NOT_REG + sessionContextID);
        }
        sessionContext.release();
    }

    /**
     * Updates the last access time for each session context ID in the sessions list
     *
     * @param sessionContextIDs - list of session context ID string objects
     */
    public void keepAliveSessions(List<String> sessionContextIDs) {
        cacheManager.keepAliveSessions(sessionContextIDs);
    }

    public void cleanupLeakedDatasets(IExecutionEnvironment execEnv, RSAPIDataset[] leakedDatasets){
        StringBuilder buffer = new StringBuilder();
        // detected leaked master datasets and partial datasets, clean up resources
        for (RSAPIDataset dataset : leakedDatasets) {
            // The buffer is reused and cleared before each message.
            buffer.delete(0, buffer.length()).append("Releasing a leaked RSAPIDataset with id=").append(dataset.getUniqueID());   //$NON-NLS-1$
            ENGINE_LOGGER.log(LogLevel.ERROR, buffer.toString());
            RSAPIPartialDataset[] partialDatasets = dataset.getActivePartialDatasets();
            for (RSAPIPartialDataset partialDataset : partialDatasets) {
                buffer.delete(0, buffer.length()).append("Releasing a leaked RSAPIPartialDataset with id=").append(partialDataset.getUniqueID());   //$NON-NLS-1$
                ENGINE_LOGGER.log(LogLevel.ERROR, buffer.toString());
                // A failure on one partial dataset is logged and the loop goes on, so the
                // remaining partial datasets and the master are still cleaned up.
                try {
                    releasePartialDataset(partialDataset.getUniqueID());
                }
                catch (Throwable ex) {
                    buffer.delete(0, buffer.length()).append("An error occurred while releasing a leaked RSAPIPartialDataset with id=").append(partialDataset.getUniqueID()).append("; Stack Trace: ");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    ENGINE_LOGGER.log(LogLevel.ERROR, buffer.toString(), ex);
                }
            }
            while( null != cacheManager.removeDatasetByID(dataset.getUniqueID(), execEnv.getRequestEnvironment()) );
            try {
                dataset.releaseResultset(execEnv);
            }
            catch (Throwable ex) {
                buffer.delete(0, buffer.length()).append("An error occurred while releasing a leaked RSAPIDataset with id=").append(dataset.getUniqueID()).append("; Stack Trace: ");    //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                ENGINE_LOGGER.log(LogLevel.ERROR, buffer.toString(), ex);
            }
        }
    }

    /**
     * Prepare the request for a metadata query. Returns the root of the migrated
     * and planned tree.
     *
     * @param requestDocument
     *                   The XML representation of the query to plan
     * @param reqEnv
     *                   The request environment to use for this request
     * @return the planned query set.
     */
    public IXQEQueryNode prepareMetadataRequest(final Document requestDocument, RequestEnvironment reqEnv) {
        // Planning time is recorded under the report name in the finally block, so failed planning
        // is timed as well.
        HighPrecisionStopWatch planTimer = new HighPrecisionStopWatch(true);

        IXQEQueryNode planTree = null;

        Element rootElement = requestDocument.getRootElement();
        configureRequestEnvironment(reqEnv);

        ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
        MultiRequestContext multiRequestContext = executionEnvironment.getMultiRequestContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnvironment);
        multiRequestContext.incrementRefCount();
        try {
            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
            Parameters parameters = reqEnv.getRequestParameters();
            Element parametersElement = rootElement.element("parameters");        //$NON-NLS-1$
            if (parametersElement != null) {
                parameters.prepare(parametersElement, planEnv);
            }
            // Now we will ask the QueryPlanner to create the tree.
            planTree = QueryPlanner.getInstance().planMetadataQuery(requestDocument,reqEnv);

        } finally {

            IUsageIndicator planTimeIndicator = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR,
                    UsageIndicatorCategory.PLAN_TIME,
                    reqEnv.getReportName());
            if (planTimeIndicator != null) {
                planTimeIndicator.add(planTimer.getElapsedTimeInMilliseconds());
            }
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }
        return planTree;
    }

    public IXQEQueryNode prepareMoserRequest(final Document requestDocument, RequestEnvironment reqEnv) {
        HighPrecisionStopWatch planTimer = new HighPrecisionStopWatch(true);

        IXQEQueryNode planTree = null;

        Element rootElement = requestDocument.getRootElement();
        configureRequestEnvironment(reqEnv);

        ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
        MultiRequestContext multiRequestContext = executionEnvironment.getMultiRequestContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnvironment);
        multiRequestContext.incrementRefCount();
        try {
            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
            Parameters parameters = reqEnv.getRequestParameters();
            Element parametersElement = rootElement.element("parameters");        //$NON-NLS-1$
            if (parametersElement != null) {
                parameters.prepare(parametersElement, planEnv);
            }

            // Moser request parameter values are added after the parameters element is applied and
            // before planning.
            MoserParameterUtil.addRequestParameterValue(rootElement, reqEnv, planEnv);

            // Now we will ask the QueryPlanner to create the tree.
            planTree = QueryPlanner.getInstance().planMoserQuery(requestDocument,reqEnv);

        } finally {

            IUsageIndicator planTimeIndicator = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR,
                    UsageIndicatorCategory.PLAN_TIME,
                    reqEnv.getReportName());
            if (planTimeIndicator != null) {
                planTimeIndicator.add(planTimer.getElapsedTimeInMilliseconds());
            }
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }
        return planTree;
    }

    public IXQEQueryNode describeDataSourceQueryRequest(Document requestDocument, RequestEnvironment reqEnv) {

        IXQEQueryNode planTree = null;
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(reqEnv.getExecutionEnvironment());
        try {

            reqEnv.setMaxSeverityLevelForFeedback(requestDocument.getRootElement());
            Element modelPathElement = requestDocument.getRootElement().element("modelPath");                 //$NON-NLS-1$
            if (modelPathElement == null) {
                throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_InvalidDescribeDataSourceQueryRequest);
            }

            Element sqlQueryElement = requestDocument.getRootElement().element(SQLQUERY);
            Element querySubjectElement = requestDocument.getRootElement().element("querySubject"); //$NON-NLS-1$
            if (sqlQueryElement == null && querySubjectElement == null) {
                throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_InvalidDescribeDataSourceQueryRequest);
            }

            planTree = prepareDescribeDataSourceQueryRequest(requestDocument, reqEnv);

            // 101074 is checked as the node type before the cast to V5QuerySubject; only stored
            // procedure subjects are executed during describe.
            if (planTree.getType() == V5NodeTypeEnum.QUERYSUBJECT) {
                V5QuerySubject v5QuerySubject = (V5QuerySubject)planTree;
                if (v5QuerySubject.isStoredProcedure()) { // it is a stored procedure, execute it
                    executeStoredProcedure(planTree, reqEnv);
                }
            }
        }
        finally {
            executionEnvironmentContext.exit();
        }

        return planTree;
    }

    public IXQEQueryNode prepareDescribeDataSourceQueryRequest(Document requestDocument, RequestEnvironment reqEnv) {

        IXQEQueryNode planTree = null;
        Element rootElement = requestDocument.getRootElement();

        reqEnv.setMaxSeverityLevelForFeedback(rootElement);

        configureRequestEnvironment(reqEnv);

        ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
        MultiRequestContext multiRequestContext = executionEnvironment.getMultiRequestContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnvironment);
        multiRequestContext.incrementRefCount();
        try {

            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);

            Parameters parameters = reqEnv.getRequestParameters();
            Element parametersElement = rootElement.element("parameters");        //$NON-NLS-1$
            if (parametersElement != null) {
                parameters.prepare(parametersElement, planEnv);
            }

            planTree = QueryPlanner.getInstance().planDescribeDataSourceQuery(requestDocument, reqEnv);

        } finally {

            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }

        return planTree;
    }

    /**
     * Executes an update query.
     *
     * @param requestDocument
     *            The XML representation of the query to execute.
     * @param reqEnv
     *            The request environment to use for this request
     */
    public void updateQueryRequest(Document requestDocument, RequestEnvironment reqEnv) {

        ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();

        MultiRequestContext multiRequestContext = executionEnvironment.getMultiRequestContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnvironment);
        multiRequestContext.incrementRefCount();
        try {
            // This method uses the prepare call to load the query into the tree and the execute to run it.
            IXQEQueryNode planTree = prepareUpdateQueryRequest(requestDocument, reqEnv);
            executeUpdateQueryRequest(planTree, reqEnv);
        } finally {
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }
    }

    public V5UpdateSet prepareUpdateQueryRequest(Document requestDocument, RequestEnvironment reqEnv) {
        boolean hasUnresolvedParameters = false;
        V5UpdateSet planTree = null;

        Parameters parameters = reqEnv.getRequestParameters();

        ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
        MultiRequestContext multiRequestContext = executionEnvironment.getMultiRequestContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(executionEnvironment);
        multiRequestContext.incrementRefCount();

        try {

            try {
                Element updateSet = requestDocument.getRootElement().element("updateSet");         //$NON-NLS-1$
                if (updateSet == null) {
                    throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_InvalidUpdateQueryRequest);
                }

                Element modelPathElement = updateSet.element("modelPath");                 //$NON-NLS-1$
                if (modelPathElement == null) {
                    throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_InvalidUpdateQueryRequest);
                }

                Element updateSubjectElement = updateSet.element("updateSubject");         //$NON-NLS-1$
                if (updateSubjectElement == null) {
                    throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_InvalidUpdateQueryRequest);
                }

                Element rootElement = requestDocument.getRootElement();
                reqEnv.setMaxSeverityLevelForFeedback(rootElement);

                PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);

                // Will load any parameters found in the request.
                Element parametersElement = rootElement.element("parameters");        //$NON-NLS-1$
                if (parametersElement != null) {
                    parameters.prepare(parametersElement, planEnv);
                }

                // The request environment is configured only after planEnv setup and parameter
                // preparation, although the execution environment was already read above.
                configureRequestEnvironment(reqEnv);

                planTree =  QueryPlanner.getInstance().planUpdateQuery(requestDocument, reqEnv);

                // See if there are any unresolved parameters. If there are, we will throw this exception.
                hasUnresolvedParameters = parameters.hasUnresolvedParameters();

            } catch (DataSourceException dsException) {
                // A data source failure is rethrown before the broader XQERuntimeException handler
                // can treat it as tolerable.
                throw dsException;
            } catch (XQERuntimeException e) {
                // The exception can only be ignored if there are unresolved parameters.

                hasUnresolvedParameters = parameters.hasUnresolvedParameters();

                if (!hasUnresolvedParameters)
                {
                    // There was an error when planning the query that was not related to having unresolved
                    //    parameters.
                    throw e;
                }
            }

            // Unresolved parameters become an exception only when a plan tree exists and is not in
            // no-data mode; when planning failed with a null tree, null is returned.
            if (hasUnresolvedParameters && planTree != null && !planTree.isNoDataMode()) {
                // There were some unresolved parameters which need to be resolved by the caller
                throw new UnresolvedParameterException(reqEnv, planTree, parameters.getUnresolvedParameters());
            }
        }
        finally {
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }
        return planTree;
    }


    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public boolean cacheQueryPlans() {
        return cacheManager.cacheQueryPlans;
    }

    public void cacheClearAll() {
        cacheManager.clearAll();
    }

    public RSAPIDataset getDatasetByID(String datasetId) {
        return cacheManager.getDatasetByID(datasetId);
    }

    public void replaceDataset(RSAPIDataset oldRsapiDataset, RSAPIDataset newRsapiDataset){
        cacheManager.replaceDataset(oldRsapiDataset, newRsapiDataset);
    }

    public RSAPIPartialDataset getPartialDatasetByID(
                                                     String partialDatasetId) {
        return cacheManager.getPartialDatasetByID( partialDatasetId );
    }

    public void storePartialDataset(RSAPIPartialDataset partialDataset){

        if(ENGINE_LOGGER.isOn(LogLevel.INFO)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Storing partial dataset ").append(partialDataset.getUniqueID()); //$NON-NLS-1$
            ENGINE_LOGGER.log(LogLevel.INFO, buffer.toString());
        }
        if (getRequestRecorder() != null) {
            getRequestRecorder().addPartialDatasetCreated(partialDataset);
        }

        cacheManager.storePartialDataset( partialDataset );
    }

    public void removePlanTree(PlannedV5QuerySet querySet) {
        cacheManager.removePlanTree(querySet);
    }

    public EnvironmentFactory getBaseEnvironmentFactory() {
        return baseEnvironmentFactory;
    }

    public Timer getTimer() {
        return timer;
    }

    /**
     * Removes all of the user plan trees from the cache.
     */
    public void clearPlanCache() {
        cacheManager.clearPlanTrees();
    }

    public void writeState() {
        cacheManager.writeState();
    }

    public long getPlanCacheHitCount() {
        return cacheManager.planHitCount;
    }

    /**
     * @return a snapshot of PeristentPlanDiskCache statistics
     */
    public PersistentPlanDiskCacheStatistics getPeristentPlanDiskCacheStatistics() {
        return cacheManager.getPeristentPlanDiskCacheStatistics();
    }

    /**
     * @return the lastClearCacheTime
     */
    public long getLastClearCacheTime() {
        return lastClearCacheTime;
    }

    /**
     * @param theLastClearCacheTime
     */
    public void setLastClearCacheTime(long theLastClearCacheTime) {
        this.lastClearCacheTime = theLastClearCacheTime;
    }

    /////////////////////////////////
    // --------------------------------------------------------------------
    // |   private methods
    // --------------------------------------------------------------------

    private void loadQueryExecutionConfigurationSettings(IExecutionEnvironment environment) {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        // the configuration may not be available yet
        if (configuration == null) {
            return;
        }

        MultiRequestContext multiRequestContext = environment.getMultiRequestContext();

        // Each setting only turns a flag on; a false or missing value leaves the environment's
        // existing setting as it is.
        if (multiRequestContext.fetchBooleanConfiguration("queryExecution.dumpMDX[@value]", false)) {  //$NON-NLS-1$
            environment.setDumpMDX(true);
        }

        Object oClassList = multiRequestContext.fetchXQEConfigurationProperty("queryExecution.iteratorLogging.XIterator[@classList]", null);               //$NON-NLS-1$
        List<String> classList = null;

        // The class list setting may be a List or a single String; a String becomes a one-element
        // list.
        if (oClassList != null && oClassList instanceof List<?>) {
            classList = (List<String>)oClassList;
        }
        else if (oClassList != null && oClassList instanceof String) {
            classList = new ArrayList<String>();
            classList.add((String)oClassList);
        }

        // A List never equals a String, so this comparison is always false and only the null check
        // matters.
        if (classList != null && !classList.equals("")) {  //$NON-NLS-1$
            environment.setXIteratorLoggingList(classList);
        }

        if (multiRequestContext.fetchBooleanConfiguration("queryExecution.iteratorLogging.RSAPITabularIterator[@traceEnabled]", false)) {   //$NON-NLS-1$
            environment.setRSAPITabularIteratorLogging(true);
        }
    }

    private IXQEQueryNode[] fetchRSAPIDatasets( Document requestDocument,
                                                RequestEnvironment reqEnv,
                                                Element queriesElement,
                                                Element providerQueryElement)
    {
        if (ENGINE_LOGGER.isOn(LogLevel.INFO)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Fetching RSAPI datasets for request document: ").append(requestDocument.asXML()); //$NON-NLS-1$
            ENGINE_LOGGER.log(LogLevel.INFO, buffer.toString());
        }
        if (providerQueryElement == null) {

            // A null provider query requires a query or modQuery element; a non-null one names
            // a cached dataset that is executed below.
            if (queriesElement.element("query") == null && queriesElement.element("modQuery") == null) {  //$NON-NLS-1$//$NON-NLS-2$
                throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_InvalidExecuteRequest);
            }

            List<IXQEQueryNode> datasets = new ArrayList<IXQEQueryNode>();

            PlannedV5QuerySet planTree = prepareRequest(requestDocument, reqEnv, false);

            MasterDetailProvider masterDetailProvider;

            if( null == planTree ){
                masterDetailProvider = null;
            }else{
                masterDetailProvider = planTree.getMasterDetailProvider();
            }

            ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
            MultiRequestContext multiRequestContext = executionEnvironment.getMultiRequestContext();

            // 401005 is the child type used to collect the planned RSAPI datasets; prepareRequest
            // can return null, and this call then fails.
            IXQEQueryNode[] nodes = planTree.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
            for (IXQEQueryNode node : nodes) {

                RSAPIDataset dataset = (RSAPIDataset) node;

                // Detail datasets are not run here and are not returned; they are only stored
                // below.
                boolean isDetail = masterDetailProvider.isDetailRSAPIDataset(dataset);

                if (!isDetail) {
                    executeRSAPIDataset(dataset, executionEnvironment);
                    datasets.add( dataset );
                    // For DMR reports, and only when the maximum feedback severity is 3, unnamed
                    // DMR subquery messages take the query name of the dataset just run.
                    if (dataset.forDMRReport() && (reqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT)) {
                        // After execution, associates the query name of this
                        // dataset to the DMR queries that have no report query
                        // name yet.
                        List<Nag> dmrSQL = executionEnvironment.getNagCollector()
                                               .getNagOfSubqueryType(NagSubquery.NagSubqueryType.DMR);

                        for (int i = 0; i < dmrSQL.size(); i++) {
                            NagSubquery nag = (NagSubquery)dmrSQL.get(i);

                            if (nag.getReportQueryName() == null) {
                                nag.setReportQueryName(dataset.getRefQueryName());
                            }
                        }
                    }
                }
            }

            IXQEQueryNode[] datasetsArray = datasets.toArray(new IXQEQueryNode[datasets.size()]);
            // The datasets, including detail ones, are cached after the loop that executes them.
            storePlannedDatasetsAndMultiRequestContext(executionEnvironment, planTree, multiRequestContext);

            return datasetsArray;
        }
        else {
            String datasetId = providerQueryElement.attributeValue(ID_ATTRIBUTE);
            if (datasetId == null) {
                throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_MissingMasterDetailLinks);
            }
            RSAPIDataset rsapiDataset = cacheManager.getDatasetByID(datasetId);
            if (rsapiDataset == null) {
                throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_InvalidExecuteRequest);
            }
            executeRSAPIDataset(rsapiDataset, reqEnv.getExecutionEnvironment());
            return new IXQEQueryNode[] { rsapiDataset };
        }
    }

    private void storePlannedDatasetsAndMultiRequestContext( ExecutionEnvironment execEnv,
                                                             PlannedV5QuerySet planTree,
                                                             MultiRequestContext multiRequestContext )
    {
        if(ENGINE_LOGGER.isOn(LogLevel.INFO)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Storing planned datasets and MRC ").append(multiRequestContext.getIDSString()); //$NON-NLS-1$
            ENGINE_LOGGER.log(LogLevel.INFO, buffer.toString());
        }

        IXQEQueryNode[] rsapiDataSets = planTree.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
        for(int i=0; i<rsapiDataSets.length; i++) {

            RSAPIDataset dataset = (RSAPIDataset) rsapiDataSets[i];
            String id = dataset.getUniqueID();
            // A dataset without an id could not be looked up later, so a null or empty id fails
            // the whole store.
            if (null == id) {
                throw new XQERuntimeException(XQEMessageKeys.EXE_MissingMasterDatasetId);
            }
            if (id.length() == 0) {
                throw new XQERuntimeException(XQEMessageKeys.EXE_EmptyMasterDatasetId);
            }

            if(ENGINE_LOGGER.isOn(LogLevel.INFO)) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("Storing planned dataset ").append(dataset.getUniqueID()); //$NON-NLS-1$
                ENGINE_LOGGER.log(LogLevel.INFO, buffer.toString());
            }

            if(getRequestRecorder() != null) {
                getRequestRecorder().addDatasetCreated(dataset);
            }

            cacheManager.storeDataset(dataset);
            // The context is stored and its reference count raised once per dataset; each
            // increment needs a matching decrement when it is released.
            cacheManager.storeMultiRequestContext(multiRequestContext);
            multiRequestContext.incrementRefCount();

            boolean tryAdjustDataTypes = true;
            // For a detail dataset, the data item types are only adjusted here
            // when master-detail parameters are still unresolved.
            if ( execEnv.getRequestEnvironment().getMasterDetailProvider().isDetailRSAPIDataset(dataset) ) {
                tryAdjustDataTypes = multiRequestContext.getRequestParameters().getParameters().hasUnresolvedMasterDetailParameters();
            }

            if (tryAdjustDataTypes) {
                dataset.adjustDataItemTypes(execEnv);
            }
        }
    }

    private void validateMissingMembers(IXQEQueryNode planTree, ExecutionEnvironment execEnv) {

        RequestEnvironment re = execEnv.getRequestEnvironment();

        // Indicate we are doing validate missing members
        re.setValidateMissingMembers(true);

        // Only the first missing-member validate node of type 501117 is used; the search includes
        // the tree itself when the flag is true.
        IXQEQueryNode[] listOfChildren = planTree.getDescendantsOfType(XNodeTypeEnum.XMISSINGMUNVALIDATE, true);
        if(listOfChildren.length >0) {
           XMissingMemberValidate xMMValidate = (XMissingMemberValidate)listOfChildren[0];
           xMMValidate.validateMuns(execEnv);
        }

        // we are done with missing members validation resetting the above flag
        re.setValidateMissingMembers(false);

    }

    private IXQEQueryNode validateProviderQueryRequest(Element providerQueryElement) {
        String datasetId = providerQueryElement.attributeValue(ID_ATTRIBUTE);
        // A provider query with no id is reported as missing master-detail links.
        if (datasetId == null) {
            throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_MissingMasterDetailLinks);
        }
        IXQEQueryNode planTree = null;
        RSAPIDataset rsapiNode = cacheManager.getDatasetByID(datasetId);
        if (rsapiNode == null) {
            throw new MalformedExecuteRequestException(XQEMessageKeys.EXE_InvalidExecuteRequest);
        }
        planTree = rsapiNode;
        // The walk goes up to the root so that the whole planned query set is returned, not just
        // the dataset.
        while (planTree.getParent() != null) {
            planTree = planTree.getParent();
        }
        return planTree;
    }

    private void configureExecutionEnvironment(IExecutionEnvironment executionEnvironment) {
        connectionPoolHelper.setConnectionPool(executionEnvironment);
    }

    private ExecutionEnvironment createExecutionEnvironment() {
        ExecutionEnvironment executionEnvironment = new ExecutionEnvironment();
        configureExecutionEnvironment(executionEnvironment);
        return executionEnvironment;
    }


    /**
     * Execute a stored procedure query subject.
     *
     * @param planTree
     *            the planned tree representing the stored procedure
     * @param reqEnv
     *            The request environment to use for this request
     */
    private void executeStoredProcedure(IXQEQueryNode planTree, RequestEnvironment reqEnv)
    {
        V5QuerySubject v5QuerySubject = (V5QuerySubject)planTree;

        ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();

        // The data context is pushed and always popped, so the execution stack stays balanced when
        // execution throws.
        XDataContext dataContext = execEnv.pushDataContext();
        try
        {
            v5QuerySubject.execute(dataContext);

        }
        finally
        {
            execEnv.popDataContext(dataContext);
        }
    }

    /**
     * Executes an update query request. This function assumes the request is already planned.
     *
     * @param planTree
     *            The planned update set.
     * @param reqEnv
     *            The request environment to use for this update.
     */
    private void executeUpdateQueryRequest(IXQEQueryNode planTree, RequestEnvironment reqEnv)
    {
        ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();

        XDataContext dataContext = execEnv.pushDataContext();
        try
        {
            ((V5UpdateSet)planTree).execute(dataContext);

        }
        finally
        {
            execEnv.popDataContext(dataContext);
        }
    }

    /**
     * Gets a list of datasets that have been requested.  After iterating all request
     * datasets we check the providerQueries and insure that we only execute the
     * providerQueries for which datasetNames contains the name of the
     * element.
     *
     * @param v5RootElement of the request
     * @param queriesElement of the request
     * @return a list of provider queries that have been requested to be run
     */
    private List<Element> getRequestedDatasets(Element v5RootElement, Element queriesElement) {
        List<Element> requestedDatasets = v5RootElement.elements("retrieveDataset");  //$NON-NLS-1$
        List<String> datasetNames       = new ArrayList<String>();
        for(Element dataset : requestedDatasets){
            datasetNames.add(dataset.attributeValue("value")); //$NON-NLS-1$
        }
        List<Element> allProviderQueries   = queriesElement.elements("providerQuery"); //$NON-NLS-1$
        List<Element> providerQueries      = null;
        // With no retrieveDataset elements, every provider query runs; otherwise only those whose
        // name attribute is listed.
        if( 0 == requestedDatasets.size() ){
            providerQueries = allProviderQueries;
        }
        else {
            providerQueries = new ArrayList<Element>();
            for(Element providerQuery : allProviderQueries){
                if( datasetNames.contains( providerQuery.attributeValue("name")) ) { //$NON-NLS-1$
                    providerQueries.add(providerQuery);
                }
            }
        }
        return providerQueries;
    }

    private static void handleMissingMemberException(Document requestDocument,
                                                    MissingMemberException missingMemberException,
                                                    Document responseDocument) {
        if (isForMissingMembers(requestDocument)) {
            addMissingMembersToResponse(missingMemberException, responseDocument);
        }
        else {
            throw missingMemberException;
        }
    }

    private static boolean isForMissingMembers(Document requestDocument) {
        boolean isForMissingMembers = false;
        List<Element> propertyNodes = requestDocument.getRootElement().elements("property"); //$NON-NLS-1$
        for (Element propertyNode : propertyNodes) {
            String name = propertyNode.attributeValue("name");  //$NON-NLS-1$
            // Only a property named forMissingMembers with the exact value true enables
            // missing-member handling; the first match ends the search.
            if ((null != name) && name.equals("forMissingMembers")) { //$NON-NLS-1$
               String value = propertyNode.attributeValue("value"); //$NON-NLS-1$
                if ((null != value) && value.equals("true")) { //$NON-NLS-1$
                    isForMissingMembers = true;
                    break;
                }
            }
        }
        return isForMissingMembers;
    }
}
