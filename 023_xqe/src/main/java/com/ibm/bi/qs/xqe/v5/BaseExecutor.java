package com.ibm.bi.qs.xqe.v5;

import com.norbevia.developer.schemas.bibus._3.ParameterCapabilityEnum;
import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQETableSampleRowCountException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.planner.PlanValidationUtil;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ApplySamplingQueryHintToTables;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.IParameterMaps;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.norbevia.xqe.util.ParameterMapsApp;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.bi.qs.common.QueryServiceLogger;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.MissingParameterValueException;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.common.util.DAASUtils;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.QueryFeedbackMode;
import com.ibm.bi.qs.model.api.data.common.generated.Connection;
import com.ibm.bi.qs.model.api.data.common.generated.GlobalParameterValue;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterValue;
import com.ibm.bi.qs.model.api.data.common.generated.ParameterValueV2;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QuerySpec;
import com.ibm.bi.qs.service.IQSExecutor;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.qs.xqe.service.XQEServiceImpl;
import com.ibm.bi.qs.xqe.util.ParameterUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.SAXException;

/**
 * Base class for the executors
 */
public abstract class BaseExecutor implements IQSExecutor
{
	// attributes
	protected final ServletRequestContext servletRequestContext;
	private final String requestType;
	protected final DataSet dataset;
	
	private List<ParameterValue> parameterValues = null;
	private List<GlobalParameterValue> globalParameterValues = null; 
	private List<ParameterValueV2> globalParameterValuesV2 = null;
	private List<ParameterValueV2> parameterValuesV2 = null;
	private List<Connection> connections = null;

	// Lazily calculated from the query plan.
	protected Date lastModified = null;

	// Query execution environment.
	protected QueryEnvironmentHelper envHelper = null;
	protected Integer timeLimit = null;
	private boolean queryPlanned = false;
	
	// sampling fields
	private Integer sampleRowCount = null;
	private Integer actualRowCount = null;
	private Integer sampleSeed = null;
	private Double samplePercentage = null;
	private Integer sampleResultLimit = null;
	private boolean sampleAdjustPercentage;
	
	// Information about the planned query.
	protected IXQEQueryNode plannedQuery = null;
    //Query feedback data object for singleton pojo across a query runtime
	protected QueryFeedbackWrapper qfbWrapper = null;	
	protected ParameterAccessCoordinator requestPAC = null;
		
	// audit data members
	private static final String AUDIT_OBJECT_TYPE="Exploration QueryService";
	protected static final String AUDIT_LOGGER_NAME = "Audit.RTUsage.DSS";
	private static final String CAUGHT_ERROR = "Caught error in the Query Service: ";
	
	//for audit logging
	private String auditRequestId = null;
	private String auditModelPath = null;
	private String auditDashboardId = null;
	private String auditDashboardPath = null;
	private String auditExtraParameters = null;
	
	// constants
	protected static final String BERNOULLI = "BERNOULLI";
	protected static final String NTH = "NTH";
	protected static final String NOSAMPLE = "";
	
	/**
	 * Constructs a new instance of the base executor.
	 * 
	 * @param servletRequestContext
	 *            The request context
	 * @param requestType
	 *            request type
	 * @param dataset
	 *            The dataSet
	 */
	protected BaseExecutor(ServletRequestContext servletRequestContext, String requestType, DataSet dataset)
	{
		this.servletRequestContext = servletRequestContext;
		this.requestType = requestType;
		this.dataset = dataset;
		init(dataset.getContentLocale());
	}
	
	/**
	 * constructor that takes the content locale directly
	 * @param servletRequestContext the request context
	 * @param requestType the request type
	 * @param contentLocale content locale
	 */
	protected BaseExecutor(
               ServletRequestContext servletRequestContext,
               String requestType, 
               String contentLocale) {
        
        this.servletRequestContext = servletRequestContext;
        this.requestType = requestType;
        this.dataset = null;
        init(contentLocale);
        
    }
	
	
	private void init(String contentLocale) {
		// Create a query environment helper object. Without an HttpServletRequest
		// it stays null.
		if (null != servletRequestContext && null != servletRequestContext.getHttpServletRequest()) {
			// Without an HTTP request envHelper stays null, and every method that reads the
			// request environment would then fail.
			envHelper = XQEServiceImpl.createQueryEnvironments(
					servletRequestContext.getHttpServletRequest(), contentLocale, servletRequestContext.getProductLocale());
		} else {
			envHelper = null;
		}
	}

	
	/*
	 * Setup a planning environment for a query request
	 */
	protected PlanningEnvironment setupPlanningEnvironment(RequestEnvironment reqEnv)
	{
		PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
		
		// turn off expression validation during query planning
		planEnv.setValidateExpressions(false);
		
		return planEnv;
	}
	
	/**
	 * Execute a V5 planned query. The reqEnv is needed when the queryset has parameters.  In that case, the
	 * parameters need to be bound up as the nodes are executed.
	 * 
	 * @param reqEnv
	 * @param plannedQuerySet
	 * @return
	 */
	protected IV5ResultSet[] executeV5Request(RequestEnvironment reqEnv, IXQEQueryNode plannedQuerySet)
	{
		if (null != qfbWrapper) {
			qfbWrapper.startExecution();
		}
		
		IXQEQueryNode[] rsapiDatasetsToExecute = getRSAPIDatasetsToExecute(plannedQuerySet);

		List<RSAPIDataset> dataSets = getSortedDatasets(rsapiDatasetsToExecute);
		IV5ResultSet[] resultSets = new IV5ResultSet[dataSets.size()];
		// resultSets keeps the sorted dataset order. Datasets that the RSAPI check rejects (status
		// other than -1) leave a null entry.
		for (int i=0; i< dataSets.size(); i++) {
			RSAPIDataset dataset = dataSets.get(i);
			
			int status = PlanValidationUtil.isRSAPISupportedQuery(dataset);
			if (status == -1) {
				resultSets[i] = executeQuery(reqEnv, dataset);
			}
		}

		if (null != qfbWrapper) {
			qfbWrapper.endExecution();
		}
		
		return resultSets;
	}

	/**
	 * Get the RSAPIDataset subtree from under a planned query.
	 * 
	 * @param aPlannedQuery
	 * @return
	 */
	private IXQEQueryNode[] getRSAPIDatasetsToExecute(IXQEQueryNode aPlannedQuery)
	{
		List<IXQEQueryNode> datasets = aPlannedQuery.getDescendantsOfTypeOrdered(RSAPINodeTypeEnum.DATASET, false);
		return datasets.toArray(new IXQEQueryNode[datasets.size()]);
	}

	private List<RSAPIDataset> getSortedDatasets(IXQEQueryNode[] planDescendants)
	{
		ArrayList<RSAPIDataset> result = extractDatasets(planDescendants);
		
		// Sort the data sets by name so that repeated runs on the same model will return
		// queries in the same order.
		Collections.sort(result, RSAPI_DATASETS_COMPARATOR);

		return result;
	}

	private static final Comparator<RSAPIDataset> RSAPI_DATASETS_COMPARATOR = 
		new Comparator<RSAPIDataset>()
		{
			public int compare(RSAPIDataset dataset1, RSAPIDataset dataset2)
			{
				return dataset1.getName().compareTo(dataset2.getName());
			}
		};

	private ArrayList<RSAPIDataset> extractDatasets(IXQEQueryNode[] planDescendants)
	{
		ArrayList<RSAPIDataset> result = new ArrayList<RSAPIDataset>(planDescendants.length);

		for (IXQEQueryNode planDescendant : planDescendants)
        {
			if (planDescendant.getTypeObject().intValue() == RSAPINodeTypeEnum.DATASET)
			{
				RSAPIDataset dataset = (RSAPIDataset) planDescendant;
				
				// Datasets whose names contain "_subTabularResult" are excluded, so they never get
				// a result set.
				if (dataset.getName().indexOf("_subTabularResult") == -1)
				{
					result.add(dataset);
				}
			}
        }
		
		return result;
	}
	
	private IV5ResultSet executeQuery(RequestEnvironment reqEnv, final RSAPIDataset dataset)
	{
		int nEdges = dataset.getNumEdges();
		int[] startRowNumbers = new int[nEdges];
		int[] numRows = new int[nEdges];
		for (int i = 0; i < nEdges; i++)
		{
			// Every edge starts at row 1 with a row count of 0.
			startRowNumbers[i] = 1;
			numRows[i] = 0;
		}

		// Set up trace level
		ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment();
		XQETrace trace = new XQETrace(); // creates an empty trace so that logger setting
										 // are loaded
		QueryEngineLoggingUtils.addExecutionTraceLevels(trace, executionEnvironment.getRequestEnvironment());

		RSAPIResultSet rsapiResultset = QueryEngine.getInstance()
			.executeRSAPIDataset(
				dataset,
				executionEnvironment);

		IHybridResultSet set = null;

		if (rsapiResultset != null)
		{
			set = rsapiResultset.unwrapResultSet();
			// Now that we've executed it, we don't need it cached in the multi-result set
			// anymore.
			executionEnvironment.getMultiRequestContext().removeResultset(dataset);
		}

		return (IV5ResultSet) set;
	}

	protected RequestEnvironment setupRequestEnvironment()
	{
		// set up RequestEnviroment and ExecutionEnviroment
		RequestEnvironment reqEnv = envHelper.getRequestEnvironment();
		return reqEnv;
	}
	
	/**
	 * get the log level for the given throwable
	 * 
	 * @param t - the throwable
	 * @return LogLevel indicating the severity of the error
	 */
	protected static LogLevel getExceptionLogLevel(Throwable t)
	{
		LogLevel logLevel = LogLevel.ERROR;
		if (t instanceof XQEException) {
			logLevel = ((XQEException)t).getLogLevel();
		}
		else if (t instanceof XQERuntimeException) 
		{
			logLevel = ((XQERuntimeException)t).getLogLevel();
		}
		return logLevel;
	}

	/**
	 * log an indication to audit that a report has started	
	 */
	protected void auditStartExecution(LogTypedLogger ipfLog, RequestEnvironment reqEnv)
	{
		LogAuditAccessIndication indication = new LogAuditAccessIndication("DSS", 0);
		HttpServletRequest httpServletRequest = servletRequestContext.getHttpServletRequest();
		
		auditDashboardPath = httpServletRequest.getHeader("x-audit-searchPath");
		auditDashboardId = httpServletRequest.getHeader("x-audit-dashboardId");
		auditModelPath = httpServletRequest.getHeader("x-audit-datasearchPath");

		try
		{
			if (null != auditDashboardPath)
			{
				// Each audit header is URL-decoded as UTF-8. If decoding is unsupported, the raw
				// header values already read are kept.
				auditDashboardPath = URLDecoder.decode(auditDashboardPath, "UTF-8");
			}
			
			if (null != auditDashboardId)
			{
				auditDashboardId = URLDecoder.decode(auditDashboardId, "UTF-8");
			}
			
			if (null != auditModelPath)
			{
				auditModelPath = URLDecoder.decode(auditModelPath, "UTF-8");
			}
		}
		catch(UnsupportedEncodingException ignore)
		{
			// not critical, keep the original value
		}

		StringBuilder extraParameters = new StringBuilder();
		extraParameters.append("<parameters>");
		if (null != auditModelPath)
		{
			extraParameters.append("<item name=\"model\"><![CDATA[");
			// split any CDATA terminator so the header value can't end the section
			extraParameters.append(auditModelPath.replace("]]>", "]]]]><![CDATA[>"));
            extraParameters.append("]]></item>");
		}
		if (null != auditDashboardId)
		{
			extraParameters.append("<item name=\"storeID\"><![CDATA[");
			extraParameters.append(auditDashboardId.replace("]]>", "]]]]><![CDATA[>"));
            extraParameters.append("]]></item>");
		}
		extraParameters.append("</parameters>");
		auditExtraParameters = extraParameters.toString();
		
		indication.setLevel(30000);
		indication.setThreadID(String.valueOf(Thread.currentThread().getId()));
		indication.setOperation("Execute");
		indication.setObjectType(AUDIT_OBJECT_TYPE);
		indication.setObjectPath(auditDashboardPath);
		indication.setLogData(auditExtraParameters);
		if(null != reqEnv)
		{
			 String requestId = reqEnv.getRequestID();
			 if(null != requestId)
			 {
				 // The request ID is kept so auditFinishExecution reports the same ID as the start
				 // record.
				 auditRequestId = requestId;
				 indication.setRequestID(requestId);
			 }
			 
			 String camSessionId = reqEnv.getCAMUserPassport();
			 if (null != camSessionId)
			 {
				 indication.setSessionID(camSessionId);
			 }
		}	  
		ipfLog.log(indication);
	}
	
	/**
	 * log an indication to audit that a report has finished
	 */
	protected void auditFinishExecution(LogTypedLogger ipfLog, RequestEnvironment reqEnv, String errorMsg)
	{
		LogAuditAccessIndication indication = new LogAuditAccessIndication("DSS", 0);
		
		indication.setLevel(30000);
		indication.setThreadID(String.valueOf(Thread.currentThread().getId()));
		indication.setOperation("Execute");
		if (null == errorMsg)
		{
			indication.setStatus("Success");
		}
		else
		{
			indication.setStatus("Failure");
			indication.setErrorMessage(errorMsg);
		}
		indication.setObjectType(AUDIT_OBJECT_TYPE);
		// Reuses the path and parameters captured at start. These stay null if auditStartExecution
		// was never called.
		indication.setObjectPath(auditDashboardPath);
		indication.setLogData(auditExtraParameters);
		if(null != reqEnv)
		{
			 if(null != auditRequestId)
			 {
				 indication.setRequestID(auditRequestId);
			 }
			 
			 String camSessionId = reqEnv.getCAMUserPassport();
			 if (null != camSessionId)
			 {
				 indication.setSessionID(camSessionId);
			 }
		}	  
		ipfLog.log(indication);
	}

	/**
	 * get the XQE throwable and create a wrapping QueryServiceException
	 * 
	 * @param e - the throwable
	 * @return the wrapping QueryServiceException
	 */
	protected QueryServiceException logXQEError(Throwable e)
	{
		XQELogger xqeLogger = XQELog.getLogger(
				ServiceEnumeration.XQE,
				"XQE",
				"Exception",
				LogLevel.ERROR);
		
		if (xqeLogger.isOn(getExceptionLogLevel(e)))
		{
			xqeLogger.log(CAUGHT_ERROR, e);
		}
		
		// An error that is already a QueryServiceException is returned unchanged, after it has
		// been logged.
		if (e instanceof QueryServiceException)
		{
			return (QueryServiceException)e;
		}
		
		// Only XQE runtime errors that are user-facing, or are out-of-memory errors, keep their
		// identity. Anything else is reported as a generic internal exception wrapping the
		// original.
		if (e instanceof XQERuntimeException && 
			(!XQEMessages.isInternalException(e) || XQERuntimeException.isOomError(e))) 
		{	
			if (XQERuntimeException.isOomError(e)) {
				return QueryServiceException.wrap(XQERuntimeException.wrapOomError(e));
			}
			
			if (isParameterMissingException(e)) 
			{	
				UnresolvedParameterException xqeException = (UnresolvedParameterException)e;  
				Parameters params = xqeException.getUnresolvedParameters();
				// envHelper must still be set here. Calling this after close() nulls it and would
				// fail.
				RequestEnvironment reqEnv = envHelper.getRequestEnvironment();
				Object usedParameters = null;
				if (qfbWrapper != null && qfbWrapper.requestedUsedParams())
				{
					QueryFeedbackWrapper.retrieveParameterFeedbackInfo(qfbWrapper, ParameterUtil.convertToParameterFeedbackInfo(getResolvedParameters(reqEnv)));
					usedParameters = qfbWrapper.usedParamsToJSON();
				}
				
				return new MissingParameterValueException(e, params ,usedParameters);
			}
			if (isPromptedSignonException(e))
			{
				return QueryServiceException.wrap(e);
			}
			
			// Translate a datasource exception so the error message is the most meaningful.
			XQERuntimeException ex = (XQERuntimeException)e;
			QueryServiceException qsDSException = QueryServiceException.getDataSourceException(ex);
			if (qsDSException!=null) {
				return qsDSException;
			}
			// wrap the original exception
			return QueryServiceException.wrap(e);
		}
		XQERuntimeException xqeError = new XQERuntimeException(XQEMessageKeys.GEN_InternalException, e);
		return  QueryServiceException.wrap(xqeError);
	}
	
	/**
	 * check if wrapping QueryServiceException is due to missing parameter value
	 * 
	 * @param e - the throwable
	 * @return boolean whether missing parameter or not
	 */
	private boolean isParameterMissingException(Throwable e) {
		if (e instanceof UnresolvedParameterException)
		{
			return true;
		}
		return false;
	}
	/**
	 * check if there is signon error as a result of prompt only signon for ds.
	 * 
	 * @param e - the throwable
	 * @return boolean whether it is sign on error or not 
	 */
	private boolean isPromptedSignonException(Throwable e) {
		if (e instanceof LogonFailureException)
		{
			// Only invalid-credential logon failures are passed through unchanged. Other logon
			// failures are treated as data source errors.
			if (((LogonFailureException)e).getSubCode() == LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Get the Unresolved Parameters from the request Environment
	 * 
	 * @param reqEnv the RequestEnvironment
	 * @return Unresolved Parameters
	 */
	public static Parameters getParameters(IRequestEnvironment reqEnv)
	{
		final Parameters parameters = reqEnv.getRequestParameters();
		return parameters.getUnresolvedParameters();
	}

	/**
	 * Set the ReportParameterValues.
	 * @param theParameterValues the ReportParameterValues to set. 
	 */
	protected void setParameterValues(List<ParameterValue> theParameterValues)
	{
		this.parameterValues = theParameterValues;
	}


	/**
	 * Set the Global Parameter Values
	 * @param theGlobalParameterValues the GlobalParameterValues to set.
	 */
	protected void setGlobalParameterValues(List<GlobalParameterValue> theGlobalParameterValues)
	{
		this.globalParameterValues = theGlobalParameterValues;
	}

	/**
	 * Bind the parameter values. You can only do this after the RequestQuerySets have been created.
	 * @param reqEnv The RequestEnvironment
	 */
	protected void bindParameterValues(RequestEnvironment reqEnv) {
		// V2 parameter values take precedence. The older list is used only when no V2 values are
		// present, and the two are never combined.
		if (hasParameterValuesV2()) {
			bindParameterValuesV2(reqEnv);
		}
		else if (hasParameterValues()) {
			bindParameterValues_obsolete(reqEnv);
		}
	}
	
	private void bindParameterValuesV2(RequestEnvironment reqEnv) {
		Parameters parameters = ParameterUtil.convertToParameters(parameterValuesV2);
		reqEnv.setRequestParameters(parameters);
	}
	
	private boolean hasParameterValuesV2() {
		return (parameterValuesV2 != null && !parameterValuesV2.isEmpty()); 
	}

	/**
	 * Bind the parameter values. You can only do this after the RequestQuerySets have been created.
	 * @param reqEnv The RequestEnvironment
	 */
	private void bindParameterValues_obsolete(RequestEnvironment reqEnv)
	{
		final Parameters parameters = new Parameters();

		for (ParameterValue paramValue : parameterValues)
		{
			final Parameter parameter = new Parameter();
			parameter.setName(paramValue.getName());

			parameter.setDataType(parameters.getDataTypeByXSDName(paramValue.getDataType()));

			// ensures there is a datatype
			parameter.setDataTypeName();

			List<String> values = paramValue.getValues();

			// Transfer the parameter's capabilities
			if (paramValue.getCapabilities() != null)
			{
				parameter.getCapabilities().setCapability(
						ParameterCapabilityEnum.discreteValue,
						paramValue.getCapabilities().getDiscreteValue());
				parameter.getCapabilities().setCapability(
						ParameterCapabilityEnum.optional,
						paramValue.getCapabilities().getOptional());
				parameter.getCapabilities().setCapability(
						ParameterCapabilityEnum.multivalued,
						paramValue.getCapabilities().getMultivalued());
				// Do not do anything with the unboundedRange property
			}
			else
			{
				// if no parameter.capabilities set, the default are assigned.
				parameter.getCapabilities()
						.setCapability(ParameterCapabilityEnum.discreteValue, true);
				parameter.getCapabilities().setCapability(ParameterCapabilityEnum.optional, false);
				parameter.getCapabilities().setCapability(
						ParameterCapabilityEnum.multivalued,
						false);
				parameter.getCapabilities().setCapability(
						ParameterCapabilityEnum.unboundedRange,
						false);
				parameter.getCapabilities().setCapability(ParameterCapabilityEnum.boundRange, false);
			}
						
			// A first value of "NIL" (any case) makes the parameter nil and ignores any other
			// values.
			if (values != null	&& !values.isEmpty() && "NIL".equalsIgnoreCase(values.get(0)))
			{
				parameter.setValueToNil();
			}
			else if (paramValue.getCapabilities() != null && paramValue.getCapabilities().getUnboundedRange())
			{
				// unbounded range, will be set as range start/end
				if (values == null || values.size() != 2)
				{
					throw new QueryServiceException(
						QueryServiceMessageKeys.REST_MISSING_RANGE_PARAMETER_VALUE,
						paramValue.getName());
				}

				// Auto convert parameter to a bi-bounded range and assign range end
				ParameterValues rangeParamValues = parameter.getParameterValueItems();
				rangeParamValues.addValue(
						true,
						values.get(0),
						values.get(0),
						values.get(1),
						values.get(1));
			}
			else
			{
				// For all values, call addValue on parameter
				for (String value : values)
				{
					parameter.addValue(value);
				}
			}
			parameter.setModelItem(paramValue.getModelFilterItem());
			parameters.addParameter(paramValue.getName(), parameter);
		}
		reqEnv.setRequestParameters(parameters);
	}
	
	/*
	 * Load global parameter values
	 */
	protected void loadGlobalParameterValues(RequestEnvironment reqEnv, MultiRequestContext multiRequestContext)
	{
		// Same precedence as bindParameterValues: V2 global values win over the older list.
		if (hasGlobalParameterValuesV2()) {
			loadGlobalParametersV2(multiRequestContext);
		} else if (hasGlobalParameterValues()) {
			loadGlobalParameters_obsolete(multiRequestContext);
		}
	}
	
	private void loadGlobalParametersV2(MultiRequestContext multiRequestContext) {
		Map <String, Parameter> globalParams = new HashMap<String, Parameter>();
		for (ParameterValueV2 paramValue : globalParameterValuesV2) {
			String paramName = paramValue.getParameterName();
			Parameter parameter = null;
			
			// if parameter info is sent with the request, it needs to be used instead
			Parameters requestParameters = multiRequestContext.getRequestParameters().getParameters(); 
			
			if (requestParameters  != null)
			{
				parameter = requestParameters.getParameter(paramName);
			}
			
			if (parameter == null)
			{
				parameter = new Parameter(paramName, Parameter.getParameterDataType(paramValue.getDataType().value()));
				parameter.setIsGlobalParameter(true);
			}
			// A value supplied with the request for this parameter takes priority over the global
			// default.
			if (!parameter.hasValueProvidedWithRequest())
			{				
				ParameterUtil.loadParameterFromParamSpecV2(paramValue, parameter);
			}
			globalParams.put(paramName, parameter);
		}
		// All three flags are set even when every parameter came from the request. That marks
		// global parameters as loaded for this context.
		multiRequestContext.setGlobalParametersEnabled(true);
		multiRequestContext.setGlobalParametersInfoLoaded(true);
		multiRequestContext.setGlobalParametersMap(globalParams);

	}
	
	private void loadGlobalParameters_obsolete(MultiRequestContext multiRequestContext) {
		final Parameters parameters = new Parameters();
		Map <String, Parameter> globalParams = new HashMap<String, Parameter>();
		for (GlobalParameterValue paramValue : globalParameterValues)
		{
			String paramName = paramValue.getName();
			Parameter parameter = null;
			
			// if parameter info is sent with the request, it needs to be used instead
			Parameters requestParameters = multiRequestContext.getRequestParameters().getParameters(); 
			
			if (requestParameters  != null)
			{
				parameter = requestParameters.getParameter(paramName);
			}
			
			if (parameter == null)
			{
				parameter = new Parameter(paramName);
				parameter.setIsGlobalParameter(true);
			}

			if (!parameter.hasValueProvidedWithRequest())
			{
				parameter.setDataType(parameters.getDataTypeByXSDName(paramValue.getDataType()));
				// ensures there is a datatype
				parameter.setDataTypeName();
				List<String> values = paramValue.getValues();

				// Transfer the parameter's capabilities
				if (paramValue.getCapabilities() != null)
				{
					parameter.getCapabilities().setCapability(ParameterCapabilityEnum.discreteValue,
							paramValue.getCapabilities().getDiscreteValue());
					parameter.getCapabilities().setCapability(ParameterCapabilityEnum.optional,
							paramValue.getCapabilities().getOptional());
					parameter.getCapabilities().setCapability(ParameterCapabilityEnum.multivalued,
							paramValue.getCapabilities().getMultivalued());
					// Do not do anything with the unboundedRange property
				}
				else
				{
					// if no parameter.capabilities set, the default are assigned.
					parameter.getCapabilities().setCapability(ParameterCapabilityEnum.discreteValue,
							true);
					parameter.getCapabilities().setCapability(ParameterCapabilityEnum.optional,
							false);
					parameter.getCapabilities().setCapability(ParameterCapabilityEnum.multivalued,
							false);
					parameter.getCapabilities().setCapability(ParameterCapabilityEnum.unboundedRange,
							false);
					parameter.getCapabilities().setCapability(ParameterCapabilityEnum.boundRange,
							false);
				}
					
				// Unlike bindParameterValues_obsolete, this call throws on a null first value.
				if (values != null && !values.isEmpty() && values.get(0).equalsIgnoreCase("NIL"))
				{
					parameter.setValueToNil();
				}
				else if (paramValue.getCapabilities() != null && paramValue.getCapabilities().getUnboundedRange())
				{
					// unbounded range, will be set as range start/end
					if (values == null || values.size() != 2)
					{
						throw new QueryServiceException(
									QueryServiceMessageKeys.REST_MISSING_RANGE_PARAMETER_VALUE,
									paramValue.getName());
					}

					// Auto convert parameter to a bi-bounded range and assign range end
					ParameterValues rangeParamValues = parameter.getParameterValueItems();
					rangeParamValues.addValue(true, values.get(0), values.get(0), values.get(1), values.get(1));
				}
				else
				{
					// For all values, call addValue on parameter
					for (String value : values)
					{
						parameter.addValue(value);
					}
				}
				parameter.setModelItem(paramValue.getModelFilterItem());
			}
			globalParams.put(paramName, parameter);
		}
		 multiRequestContext.setGlobalParametersEnabled(true);
		 multiRequestContext.setGlobalParametersInfoLoaded(true);
		 multiRequestContext.setGlobalParametersMap(globalParams);
	}

	private boolean hasGlobalParameterValuesV2() {
		return (globalParameterValuesV2 != null && !globalParameterValuesV2.isEmpty()); 
	}

	/**
	 * True if parameter values exist.
	 */
	public boolean hasParameterValues()
	{
		return parameterValues != null && !parameterValues.isEmpty();
	}

	/**
	 * True if global parameter values exist.
	 */
	public boolean hasGlobalParameterValues()
	{
		return globalParameterValues != null && !globalParameterValues.isEmpty();
	}

	protected void setConnections(List<Connection> theConnections)
	{
		connections = theConnections;
	}

	/**
	 * Create the connections used to access the data sources.
	 * @param requestEnv
	 */
	protected void createDataSourceConnections(RequestEnvironment requestEnv)
	{
	     // No connections or no execution environment means nothing is set, and any connection
	     // element already present is left as is.
	     if (null == requestEnv ||
	    		 null == requestEnv.getExecutionEnvironment() ||
	    		 null == connections || connections.isEmpty()) {
	         return;
	     }
		
	     ExecutionEnvironment execEnv = requestEnv.getExecutionEnvironment();
	 
	     Element connectionTopElem = DocumentHelper.createElement("connection");
	     for (Connection connection : connections)
	     {
	    	 // Each connection becomes a child of one top "connection" element. A signon element
	    	 // is added only when a signon name is given.
	    	 Element connectionElem = connectionTopElem.addElement("connection");
	        
	    	 Element dsTypeElem = connectionElem.addElement("dataSourceType");
	    	 dsTypeElem.addAttribute("value", "Database");
	    	 
	    	 Element nameElem = connectionElem.addElement("name");
	    	 nameElem.addAttribute("value", connection.getConnection());
	    
	    	 Element dataSourceElem = connectionElem.addElement("dataSource");
	    	 dataSourceElem.addAttribute("value", connection.getDatasource());

	    	 String signon = connection.getSignon();
	    	 if (null != signon)
	    	 {
		    	 Element signonElem = connectionElem.addElement("signon");
		
		    	 Element nameElement = signonElem.addElement("name");
		    	 nameElement.addAttribute("value", signon);
	    	 }
	     }
	     execEnv.setConnectionElement(connectionTopElem);
	}

	/**
	 * @see com.ibm.bi.qs.service.IQSExecutor#getLastModified()
	 */
	public Date getLastModified()
	{
		// Planning is done at most once. lastModified is computed only on that first call, so a
		// later call returns the cached value.
		if (!queryPlanned) {
			planExecution();
			queryPlanned = true;
			lastModified = getLastModifiedFromQueryPlan();
		}
		return lastModified;
	}
	
	/**
	 * Get the data cache expiry of the first dataset
	 */
	public long getDataCacheExpiry() {
		// Returns 0 until plannedQuery has been set by planning, which this method does not
		// trigger on its own. Only the first RSAPI dataset's expiry is reported.
		if (plannedQuery == null) {
			return 0;
		}
		
		if (!queryPlanned) {
			planExecution();
			queryPlanned = true;
		}
		
		IXQEQueryNode[] rsapiDataSets = plannedQuery.getDescendantsOfType(RSAPINodeTypeEnum.DATASET, false);
		
		if (rsapiDataSets.length > 0 && rsapiDataSets[0] != null) {
			return ((RSAPIDataset)rsapiDataSets[0]).getCurrentDataCacheExpiry();
		} else {
			return 0;
		}
	}

	/**
	 * @see com.ibm.bi.qs.service.IQSExecutor#close()
	 */
	public void close()
	{
		if (envHelper != null) {
			// Tears down at most once; envHelper is cleared, so any later request-environment
			// access fails.
			envHelper.tearDownEnvironment();
			envHelper = null;
		}
	}

	abstract protected Date getLastModifiedFromQueryPlan();

	abstract protected void planExecution();
	
	/**
	 * plan the query.  The sampling method may be null, meaning there is no sampling or
	 * "" meaning sample the result set after execution.
	 * 
	 * @param hasSampling
	 * @param useV5QuerySet
	 * @return
	 */
	protected IXQEQueryNode planQuery(boolean hasSampling, boolean useV5QuerySet) 
	{
		if (null != qfbWrapper) {
			qfbWrapper.startPlanning();
		}
		
		IXQEQueryNode aPlannedQuery = null;
		String previousSamplingMethod = null;
		String samplingMethod = null;
		if (hasSampling) {
			samplingMethod = getNextSamplingMethod(null, false);
		}
		int samplingMethodCount = 0;
		boolean hadRowCount = false;
		
		// Retries planning until a plan is produced. A null return from planQuery(String, boolean)
		// means that table sampling method failed and the next method should be tried. The
		// NOSAMPLE method never returns null; it throws instead, so the chain always ends.
		do {
			if (samplingMethod != null) {
				samplingMethodCount += 1;
			}
			aPlannedQuery = planQuery(samplingMethod, useV5QuerySet);
			if (aPlannedQuery == null) {
				previousSamplingMethod = samplingMethod;
				// hadRowCount is read here before it is updated below, so getNextSamplingMethod
				// sees whether a row count existed before this failed attempt. That is what lets
				// it repeat a method exactly once when a row count first arrives.
				samplingMethod = getNextSamplingMethod(previousSamplingMethod, hadRowCount);
				hadRowCount = (actualRowCount != null);
				if (QueryServiceLogger.isDebugEnabled(this))
				{
					QueryServiceLogger.debug(this, "Unable to plan query using sampling method: " + samplingMethodToDescription(previousSamplingMethod)
							+ ", trying " + samplingMethodToDescription(samplingMethod));
				}
				// should never happen, but if it does, don't want to loop forever
				if (samplingMethodCount >= 10) {
					throw new QueryServiceException(QueryServiceMessageKeys.INTERNAL_ERROR, "Exceeded limit of 10 sampling methods");
				}
			}
			else if (hasSampling && QueryServiceLogger.isDebugEnabled(this))
			{
				QueryServiceLogger.debug(this, "Query planned using sampling method: " + samplingMethodToDescription(samplingMethod));
			}
		} while (aPlannedQuery == null);
		
		//Check for unresolved parameters.
		RequestEnvironment reqEnv = envHelper.getRequestEnvironment();
		
		if (qfbWrapper != null && qfbWrapper.requestedUsedParams())
		{
			QueryFeedbackWrapper.retrieveParameterFeedbackInfo(qfbWrapper, ParameterUtil.convertToParameterFeedbackInfo(getResolvedParameters(reqEnv)));
		}
		
		// Any parameter still unresolved after planning stops the request. The exception carries
		// the planned query and the missing parameters so the client can prompt for them.
		boolean hasUnresolvedParameters = getParameters(reqEnv).size() > 0;
		if (hasUnresolvedParameters) {
			//If we have an unresolved parameter, we should throw an unresolved parameter exception
			Throwable e = new UnresolvedParameterException(reqEnv, aPlannedQuery, getParameters(reqEnv));
			throw logXQEError(e);
		}
		// Query feedback is collected only after a successful plan with every parameter resolved.
		QueryFeedbackWrapper.retrieveQueryFeedback(qfbWrapper, aPlannedQuery, reqEnv, 	servletRequestContext);
		return aPlannedQuery;
	}
	
	private Parameters getResolvedParameters(RequestEnvironment reqEnv) {
		Parameters resolvedParameters = new Parameters();
		Parameters allParameters = reqEnv.getRequestParameters();  
		for (Map.Entry<String, Parameter> entry : allParameters.entrySet()) {
			Parameter parameter = entry.getValue();
			if (parameter.isResolved()) {
				String name = entry.getKey();
				resolvedParameters.put(name, parameter);
			}
		}
		return resolvedParameters;
	}

	/**
	 * generate a query set from this data set.  The sampling method may be null, meaning there is no sampling or
	 * "" meaning sample the result set after execution.
	 * @param sampleMethod
	 * @param useV5QuerySet
	 *            If true, generate a V5QuerySet; otherwise, generate a V4 Document
	 * @return the planned query
	 */
	private IXQEQueryNode planQuery(String sampleMethod, boolean useV5QuerySet)
	{
		// Set up context of request environment/execution environment and then get PAC
		RequestEnvironment reqEnv = envHelper.getRequestEnvironment();
		ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
		reqEnv.setHttpServletRequest(servletRequestContext.getHttpServletRequest());
		ExecutionEnvironmentContext executionEnvironmentContext =
			XQEServiceImpl.startRequestPlanning(this.getClass().getSimpleName(), reqEnv, execEnv);
		
		IXQEQueryNode planTree = null;
		LogTypedLogger ipfLog = null;
		Throwable error = null;
		try {
			//start audit here because we might have connection element we need in request environment
			if (!DAASUtils.isDAAS()) {
				ipfLog = LogTypedLogger.getInstance(AUDIT_LOGGER_NAME, LogAuditIndication.class);
				if (ipfLog.isEnabled(30000)) 
				{
					auditStartExecution(ipfLog, reqEnv);
				}
			}

			PlanningEnvironment planEnv = setupPlanningEnvironment(reqEnv);
			V5QuerySet querySet = null;
			Document v5Query = null;
			if (useV5QuerySet) {
				querySet = generateV5QuerySet(planEnv, sampleMethod);
				if (QueryServiceLogger.isDebugEnabled(this)) {
						QueryServiceLogger.debug(this, querySet.dumpToString());
				}
	
			} else {
				v5Query = generateDocument();
				if (QueryServiceLogger.isDebugEnabled(this)) {
						QueryServiceLogger.debug(this, v5Query.asXML());
				}				
			}
	
			// Bind in parameter values
			bindParameterValues(reqEnv);
			
			// Load Global Parameter values 
			MultiRequestContext multiRequestContext = execEnv.getMultiRequestContext();
			loadGlobalParameterValues(reqEnv, multiRequestContext);

			// Obtain ParameterAccessCoordinator
			reqEnv.initializeRequestPAC(execEnv.getConnectionElement());
			requestPAC = reqEnv.getRequestPAC();
			
			//  if the request PAC has no run locale, set it to the dataset's content locale
			String localeFromPAC = requestPAC.get("runLocale");
			// dataset is null for executors built with the locale-only constructor. This branch
			// would then throw when the PAC has no run locale.
			if(localeFromPAC == null || localeFromPAC.isEmpty())
			{
				ParameterMapsApp envMap = new ParameterMapsApp("_env", IParameterMaps.EPRIORITY.CQE_REQUEST.getKey());
				envMap.set("runLocale", dataset.getContentLocale());
				requestPAC.addParameterMap(envMap);
			}
			
			// Needed when planning the query set.
			createDataSourceConnections(reqEnv);
			
			//prepare all the needed extra values part of the request, such as, feedback mode, columnInfo and usedParameters
			if (null != qfbWrapper && qfbWrapper.requestedFeedback())
			{
				reqEnv.setMaxSeverityLevel(qfbWrapper.getSeverityLevel());
				if (QueryFeedbackMode.VALIDATE == qfbWrapper.getQueryFeedbackMode()) {
					reqEnv.setValidateRequest(true);
				} else {
					reqEnv.setMixedRequest(true);
				}
				if (qfbWrapper.requestedColumnInfo())
				{   
					// resolve the isNullable before planning via setting a request environment flag
					// set the _governor rads variable to true before planning
					reqEnv.setResolveIsNullable(true);
					ParameterMapsApp modelMap = new ParameterMapsApp("_governor", IParameterMaps.EPRIORITY.MODEL.getKey());
					modelMap.set("_governor", "rads", "true");
					requestPAC.addParameterMap(modelMap);	
				}
			}	
			
			if (useV5QuerySet) {
				planTree = QueryPlanner.getInstance().planQuery(querySet, planEnv);
			} else {
				planTree = QueryPlanner.getInstance().planQuery(v5Query, planEnv);
			}
			// with Bernoulli table sampling, execute the query if the dataset has sampled data
			if (BERNOULLI.equals(sampleMethod)) {
				RSAPIDataset rsDataset = (RSAPIDataset)planTree.getFirstDescendantOfTypeOrdered(RSAPINodeTypeEnum.DATASET, false);
				if (rsDataset.hasSampledData()) {
					executeAndReleaseResultSet(planTree, requestPAC);
				}
			}
			return planTree;
		}
		catch (Throwable e)
		{
			// with table sampling, return null so the next sampling method is tried
			if (null != sampleMethod && !"".equals(sampleMethod))
			{
				boolean logException = true;
				// the row count may come back through this exception
				if (e instanceof XQETableSampleRowCountException) {
					actualRowCount = ((XQETableSampleRowCountException)e).getRowCount();
					logException = false;
				} 
				else if (e instanceof XQERuntimeException) {
					XQERuntimeException runtimeException = (XQERuntimeException)e;
					if (XQEMessageKeys.PLN_UnsupportedFeature == runtimeException.getMessageKey()) {
						// unsupported feature is expected here, don't log it
						logException = false;
					}
				}
				if (logException)
				{
					XQELogger xqeLogger = XQELog.getLogger(
							ServiceEnumeration.XQE,
							"XQE",
							"Exception",
							LogLevel.ERROR);

					if (xqeLogger.isOn(getExceptionLogLevel(e)))
					{
						xqeLogger.log(CAUGHT_ERROR, e);
					}
				}
				return null;
			}
			
			// if there are unresolved parameters, report them instead of the planning error
			if (e instanceof XQERuntimeException) {
				boolean hasUnresolvedParameters = getParameters(reqEnv).size() > 0;
				if (hasUnresolvedParameters) {
					e =  new UnresolvedParameterException(reqEnv, planTree, getParameters(reqEnv));
				}
			}
			
			// ipfLog is only assigned when not running under DAAS. This check short-circuits
			// before ipfLog is used, so it is never dereferenced while null.
			if (!DAASUtils.isDAAS() && ipfLog.isEnabled(30000)) {
				auditFinishExecution(ipfLog, reqEnv, e.getMessage());
			}
			error = e;
			
			if (qfbWrapper != null && qfbWrapper.requestedUsedParams())
			{
				QueryFeedbackWrapper.retrieveParameterFeedbackInfo(qfbWrapper, ParameterUtil.convertToParameterFeedbackInfo(getResolvedParameters(reqEnv)));
			}
			throw logXQEError(e);
		}
		finally {
			// Always runs, on success, on a null return for the next sampling method, and on a
			// throw, so every startRequestPlanning call is paired with a finish call.
			XQEServiceImpl.finishRequestPlanning(reqEnv, execEnv, executionEnvironmentContext, error);
		}
	}
	
	/**
	 * @param planEnv
	 * @return the V5QuerySet that represents the querySpec.
	 */
	protected V5QuerySet generateV5QuerySet(PlanningEnvironment planEnv, String sampleMethod) {
		// Subclasses that plan with a V5QuerySet must override this method.
		throw new UnsupportedOperationException();
	}

	/**
	 * Converts the querySpec to a V4 document.
	 * 
	 * @return A V4 document
	 * @throws IOException
	 * @throws DocumentException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	protected Document generateDocument() throws IOException, DocumentException, ParserConfigurationException, SAXException {
		// Subclasses that plan from a document must override this method.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see com.ibm.bi.qs.service.IQSExecutor#getExecutionPlan()
	 */
	public String getExecutionPlan() throws Exception
	{
		return null;
	}

	/**
	 * @see com.ibm.bi.qs.service.IQSExecutor#getProductLocale()
	 */
	public String getProductLocale()
	{
		return servletRequestContext.getProductLocale();
	}

	/**
	 * Execute the query return the marshalled result.
	 */
	@Override
	public Object execute() throws TimeoutException
	{
		// Set up context of request environment/execution environment
		RequestEnvironment reqEnv = envHelper.getRequestEnvironment();
		XQEServiceImpl.startRequestExecution(requestType, reqEnv, timeLimit);
		String errorMsg = null;
		Throwable error = null;

		try {
			return executeImpl();
		} catch (Throwable e) {
			error = e;
			// The message is captured for the audit record in finally, which logs Failure when it
			// is non-null. A throwable with a null message is audited as Success.
			errorMsg = e.getMessage();
			throw logXQEError(e);
		}
		finally {
			if (!DAASUtils.isDAAS()) {
				LogTypedLogger ipfLog = LogTypedLogger.getInstance(AUDIT_LOGGER_NAME, LogAuditIndication.class);
				if (ipfLog.isEnabled(30000)) 
				{
					auditFinishExecution(ipfLog, reqEnv, errorMsg);
				}
			}

			// Always pairs with startRequestExecution, whether executeImpl returns or throws.
			XQEServiceImpl.finishRequestExecution(reqEnv, error);
		}
	}

	// throws XQERuntimeException when OOM
	abstract public Object executeImpl() throws TimeoutException;	

	/**
	 * Execute the planned query and release it and its associated query set as soon as it has
	 * been executed. Only use when the planned query will not be used again. Executes with the 
	 * supplied planning PAC.
	 * 
	 * @param aPlannedQuery
	 * @param planningPAC
	 * @throws XQERuntimeException
	 */
	protected void executeAndReleaseResultSet(IXQEQueryNode aPlannedQuery, ParameterAccessCoordinator planningPAC) 
	{	
		RequestEnvironment reqEnv = envHelper.getRequestEnvironment();
		// A request PAC already on the environment is kept; the planning PAC is used only when
		// none exists.
		if (reqEnv.getRequestPAC() == null) {
			reqEnv.setRequestPAC(planningPAC);
		}
		IV5ResultSet [] v5ResultSets = null;
		try {	 
			// Bind in parameter values
			 bindParameterValues(reqEnv);
			 
			 // Need to do this here.
			 createDataSourceConnections(reqEnv);
	   
			 // Make the XQE execute call
			 v5ResultSets = executeV5Request(reqEnv, aPlannedQuery);
		} 
		finally {	
			if (v5ResultSets != null) {
				// Every result set is released; a skipped dataset leaves a null entry.
				for (IV5ResultSet v5ResultSet : v5ResultSets) {
					if (v5ResultSet != null) {
						v5ResultSet.release();
					}
				}
			}
		}
	}
	
	
	protected String samplingMethodToDescription(String samplingMethod) {
		if (BERNOULLI.equals(samplingMethod)) {
			return "Bernoulli sample in SQL";
		} else if (NTH.equals(samplingMethod)) {
			return "Nth row sample in SQL";
		} else if ("".equals(samplingMethod)) {
			return "Result set row sample using Bernoulli";
		} 
		return "Unrecognized sampling method";
	}
	
	
	/**
	 * Picks the next planning attempt in the fallback chain null, BERNOULLI, NTH, then NOSAMPLE
	 * (""). When a failed attempt has just reported a row count for the first time, the same
	 * method is returned so it can be retried with a percentage computed from that count. Example:
	 * BERNOULLI fails with a row count, so BERNOULLI is tried again; a second failure moves on to
	 * NTH.
	 */
	protected String getNextSamplingMethod(String previousSamplingMethod, boolean hadRowCount) {
		if ((previousSamplingMethod != null) && 
		    (hadRowCount == false) && 
		    (actualRowCount != null)) {
			return previousSamplingMethod;
		} 
		if (previousSamplingMethod == null) {
			return BERNOULLI;
		} 
		if (BERNOULLI.equals(previousSamplingMethod)) {
				return NTH;
		} 
		return NOSAMPLE;
	}

	/**
	 * @return the dataset
	 */
	public DataSet getDataSet()
	{
		return dataset;
	}
	
	
	/**
	 * Set sampling parameters.
	 * @param rowCount
	 * @param percentage
	 * @param seed
	 * @param resultLimit
	 * @param adjustPercentage
	 */
	protected void setSamplingSettings(Integer rowCount, Double percentage, Integer seed, Integer resultLimit, boolean adjustPercentage)
	{
		this.sampleRowCount = rowCount;
		this.samplePercentage = percentage;
		this.sampleSeed = seed;
		this.sampleResultLimit = resultLimit;
		// default to true
		this.sampleAdjustPercentage = true;
		
		// A percentage and a row count are mutually exclusive; supplying both is rejected.
		if (this.samplePercentage != null && this.sampleRowCount != null) {
			throw new QueryServiceException(QueryServiceMessageKeys.INTERNAL_ERROR, "Only Percent or RowCount can specified for sampling");
		}
	}
	
	
	/**
	 * Setup sampling using the sampling method for the V5Query, V5QuerySet, and V5QueryResultDefinition.
	 * @param query
	 * @param queryset
	 * @param qrd
	 */
	protected void setupSampling(String sampleMethod, V5Query query, V5QuerySet queryset, V5QueryResultDefinition qrd) 
	{
		if (BERNOULLI.equals(sampleMethod)) {
			this.setupTableSampling(query, true);
		} else if (NTH.equals(sampleMethod)) {
			this.setupTableSampling(query, false);
		} else {
			this.setupResultSetSampling(query, queryset, qrd);
		}
	}

	
	/**
	 * Set up the TABLE_SAMPLING_METHOD, TABLE_SAMPLING_PERCENT, TABLE_SAMPLING_SEED, TABLE_SAMPLING_ROW_COUNT, and TABLE_SAMPLING_THROW_ON_SUBQUERY
	 * query hints.
	 * @param query
	 * @param isBernoulli
	 */
	private void setupTableSampling(V5Query query, boolean isBernoulli) 
	{ 
		if (isBernoulli) {
			query.setPropertyValue(V5Query.QueryHint.TABLE_SAMPLING_METHOD.getPropertyName(), BERNOULLI);
		} else {
			// NTH sampling is used without a SQL WITH clause.
			query.setPropertyValue(V5Query.QueryHint.TABLE_SAMPLING_METHOD.getPropertyName(), NTH);
			// don't generate a SQL WITH clause
			query.setPropertyValue(V5Query.QueryHint.USE_SQL_WITH_CLAUSE.getPropertyName(), "false");
		}
		
		// Only a row count was requested, and a prior attempt supplied the table's actual row
		// count. The row count is converted to a percentage, which stays in samplePercentage for
		// later attempts.
		if (samplePercentage == null && sampleRowCount != null && actualRowCount != null) {
			this.samplePercentage = ApplySamplingQueryHintToTables.calculatePercent(this.sampleRowCount, this.actualRowCount, this.sampleAdjustPercentage);
		}
		
		if (samplePercentage != null) {
			query.setPropertyValue(V5Query.QueryHint.TABLE_SAMPLING_PERCENT.getPropertyName(), samplePercentage.toString());
		} 
		else if (sampleRowCount != null) {
			// Without a known table size, the row count is passed as a hint.
			// TABLE_SAMPLING_THROW_ON_SUBQUERY asks the planner to fail instead of sampling a
			// subquery; that failure lets the caller fall back to the next method.
			query.setPropertyValue(V5Query.QueryHint.TABLE_SAMPLING_ROW_COUNT.getPropertyName(), this.sampleRowCount.intValue());	
			query.setPropertyValue(V5Query.QueryHint.TABLE_SAMPLING_THROW_ON_SUBQUERY.getPropertyName(), Boolean.TRUE);
		} 
		if (sampleSeed != null) {
			query.setPropertyValue(V5Query.QueryHint.TABLE_SAMPLING_SEED.getPropertyName(), this.sampleSeed);	
		}
	}
	
	
	/**
	 * Setup sampling using the V5Query, V5QuerySet, and V5QueryResultDefinition.
	 * @param query
	 * @param queryset
	 * @param qrd
	 */
	private void setupResultSetSampling(V5Query query, V5QuerySet queryset, V5QueryResultDefinition qrd) 
	{
		// set sampling
		if (sampleRowCount != null) 
		{
			// Result-set sampling uses the row count when one is set; otherwise it uses the
			// percentage, which may be null.
			queryset.setPropertyValue("sampleRowCount", this.sampleRowCount);
		} else {
			queryset.setPropertyValue("samplePercent", this.samplePercentage);
		}	
		queryset.setPropertyValue("sampleSeed", this.sampleSeed);
		if (sampleResultLimit != null) {
			qrd.setStringPropertyValue("topNRows", sampleResultLimit.toString());
		}
		// FIRSTROW execution optimization is requested for result-set sampling.
		query.setPropertyValue(V5Query.QueryHint.EXECUTION_OPTIMIZATION.getPropertyName(),  Governors.ExecutionOptimization.FIRSTROW.toString());
	}
	
	
	protected void adjustBasedOnSampleTooSmall(double actualRows) 
	{
		// calculate number of sample rows to apply
		this.sampleRowCount = (int)(this.sampleRowCount * (this.sampleRowCount / actualRows));
		if ((actualRowCount!= null) && (samplePercentage != null)) 
		{
			samplePercentage = null;
		}
	}
	
	public Integer getSampleRowCount() {
		return sampleRowCount;
	}

	/**
	 * 
	 * @return true if the executor can convert XML to JSON strings (fast)
	 */
	public boolean convertsXMLToJSON() {
		return false;
	}
	
	/**
	 * A test harness method to log a resultSet to System.err.
	 * @param resultset the resultset to log
	 * @param logger the logger
	 */
	public static void logResultSet(IV5ResultSet resultset, Object logger) {
		if (resultset != null) {
			XMLWriter writer = new XMLWriter();
			StringWriter stringWriter = new StringWriter();
			writer.addStream(stringWriter);
			writer.setIndentString(" ");
			resultset.toXML(writer);
			String sResultset = stringWriter.toString();
			// Writes to standard error as well as the debug log.
			System.err.println(sResultset);
			if (QueryServiceLogger.isDebugEnabled(logger))
				QueryServiceLogger.debug(logger, sResultset);
		}
	}

	/**
	 * A test harness method to log a value to System.err.
	 * @param value the value to log
	 * @param logger the logger
	 */
	public static void logValue(IValue value, Object logger) {
		if (value != null) {
			XMLWriter writer = new XMLWriter();
			StringWriter stringWriter = new StringWriter();
			writer.addStream(stringWriter);
			writer.setIndentString(" ");
			value.toXML(writer);
			String sValue = stringWriter.toString();
			System.err.println(sValue);
			if (QueryServiceLogger.isDebugEnabled(logger))
				QueryServiceLogger.debug(logger, sValue);
		}
	}

	/**
	 * Test method for accessing the plannedQuery.
	 */
	IXQEQueryNode getPlannedQuery() {
		return plannedQuery;
	}
	
	protected void setRequestAndGlobalParameterValues(QuerySpec querySpec) {
		setParameterValues(querySpec.getParameterValues());
		setGlobalParameterValues(querySpec.getGlobalParameterValues());
		setParameterValuesV2(querySpec.getParameterValuesV2());
		setGlobalParameterValuesV2(querySpec.getGlobalParameterValuesV2());
	}
	
	protected void setGlobalParameterValuesV2(List<ParameterValueV2> globalValuesV2) {
		globalParameterValuesV2 = globalValuesV2;
	}
	
	protected void setParameterValuesV2(List<ParameterValueV2> valuesV2) {
		parameterValuesV2 = valuesV2;
	}
}
