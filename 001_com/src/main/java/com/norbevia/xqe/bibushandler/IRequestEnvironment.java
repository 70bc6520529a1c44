package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqe.query.engine.IEnvironmentFactory;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessageFolder;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.trace.config.LoggingOverrides;
import com.norbevia.xqe.util.IQueryReuseManager;
import com.norbevia.xqe.util.ParameterAccessCoordinator;

import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * Holds the values needed during the processing of a given request.
 */
public interface IRequestEnvironment
{

  /**
   * Set the XQE trace facility to use for this request
   * 
   * @param trace - the trace to use
   */
  public void setTrace (XQETrace trace);

  /**
   * @return the current request trace
   */
  public XQETrace getTrace();

  /**
   * @param fileName - String representing the name of the jdbc trace file
   */
  public void setJDBCTraceFileName(String fileName);

  /**
   * @return the name of the jdbc trace file
   */
  public String getJDBCTraceFileName();

  /**
   * @return the LoggingOverrides set on this request environment
   */
  public LoggingOverrides getLoggingOverrides();

  /**
   * Set the LoggingOverrides that this request environment should use
   * @param overrides the LoggingOverrides to set
   */
  public void setLoggingOverrides(LoggingOverrides overrides);

  /**
   * @return the bibus info element currently set on the request environment
   */
  public Element getInfo();

  /**
   * @param info the bibus info element to set
   */
  public void setInfo(Element info);

  /**
   * @param execEnv the execution environment
   */
  public <E extends IExecutionEnvironment> void setExecutionEnvironment (E execEnv);
  
  /**
   * @return the execution environment
   */
  public <E extends IExecutionEnvironment> E getExecutionEnvironment();

  /**
   * @return the max severity level for this request
   */
  public int getMaxSeverityLevel();

  /**
   * Set the maximum severity level for this request
   *
   * @param maxSeverityLevel String value of desired max severity level
   */
  public void setMaxSeverityLevel(String maxSeverityLevel);

  /**
   * Set the maximum severity level for this request
   *
   * @param maxSeverityLevel the new max severity level
   */
  public void setMaxSeverityLevel(int maxSeverityLevel);

  /**
   * Calculate and set the max severity level from the given element.
   *
   * @param executionEnvironment the element to use to determine the max severity level
   */
  public void setMaxSeverityLevelForFeedback(Element executionEnvironment);

  /**
   * @return the bibus header
   */
  public Element getBibusHeader ();

  /**
   * @return the session context id
   */
  public String getSessionContextID();

  /**
   * @param sessionContextID the new session context id
   */
  public void setSessionContextID(String sessionContextID);

  /**
   * @return the product locale
   */
  public Locale getProductLocale ();

  /**
   * @param productLocale the new product locale
   */
  public void setProductLocale(String productLocale);

  /**
   * @param productLocale the new product locale
   */
  public void setProductLocale(Locale productLocale);

  /**
   * @return the run locale string
   */
  public String getRunLocaleStr ();

  /**
   * @return the run locale
   */
  public Locale getRunLocale ();

  /**
   * @param runLocale the new run locale string
   */
  public void setRunLocale(String runLocale);

  /**
   * @param runLocale the new run locale
   */
  public void setRunLocale(Locale runLocale);

  /**
   * @return the expression locale
   */
  public Locale getExpressionLocale ();

  /**
   * @param expressionLocale the new expression locale string
   */
  public void setExpressionLocale(String expressionLocale);

  /**
   * @param expressionLocale the new expression locale
   */
  public void setExpressionLocale(Locale expressionLocale);

  /**
   * Set whether empty cells should be included in the result for this request
   *
   * @param includeEmptyCells whether empty cells should be included
   */
  public void setIncludeEmptyCells(boolean includeEmptyCells);

  /**
   * @return whether empty cells should be included in the result for this request
   */
  public boolean getIncludeEmptyCells();

  /**
   * @return the request id
   */
  public String getRequestID ();

  /**
   * @param requestID the new request id
   */
  public void setRequestID(String requestID);

  /**
   * @return the sub request id
   */
  public String getSubRequestID();

  /**
   * @param subRequestID the new sub request id
   */
  public void setSubRequestID(String subRequestID);

  /**
   * @return the report name currently set on this request environment
   */
  public String getReportName ();

  /**
   * @param reportName the report name
   */
  public void setReportName (String reportName);

  /**
   * @return the model (package) path to query
   */
  public String getModelPath() ;

  /**
   * @return the report path
   */
  public String getReportPath ();

  /**
   * @param path the caller-specified path of the package
   */
  public void setModelPath(String path);

  /**
   * Sets the model path only when none has been set yet, so an earlier caller-specified path wins.
   */
  public void setModelPathIfNotSet(String path);

  /**
   * @return the model type specified in the request
   */
  public String getModelType();

  /**
   * @param modelType the caller-specified model type of the package queried
   */
  public void setModelType(String modelType);

  /*
   * @return the cookies that were passed in the http request
   */
  public Map<String, String> getCookies();

  /*
   * Set the cookies on the request environment
   * @param the cookies to set
   */
  public void setCookies(Map<String, String> cookies);

  /**
   * @return the operation being performed.
   */
  public String getOperationName();

  /**
   * @return the path to a SQL file to grab the sql from instead of a package
   */
  public String getSqlFilePath();

  /**
   * @param path the path to a SQL file to grab the sql from instead of a package
   */
  public void setSqlFilePath(String path);

  /*
   * Dataset Path, used for fetching data between pages.
   */
  public void setDatasetPath(String path);

  /**
   * Returns the dataset path set by setDatasetPath.
   */
  public String getDatasetPath();

  /*
   * Trace Writer per execute-query request
   */
  public void setCurrentTraceWriter(Writer writer);

  /**
   * Returns the trace writer set for the current execute-query request.
   */
  public Writer getCurrentTraceWriter();

  /*
   * Query to stash so that we can later replan it for an rsapi fetch
   */
  public void setReplanQuery(String queryString);

  /**
   * Returns the query string stashed for later replanning.
   */
  public String getReplanQuery();

  /**
   * Returns all the Response Messages stored in the response folder
   */
  public ResponseMessageFolder getResponseMessageFolder();

  /**
   * @return the random seed set for this request environment
   */
  public int getRandomSeed();

  /**
   * Sets the Random Number Seed to use for this request
   */
  public void setRandomSeed( int randomSeed );

  /**
   * @return True if the random seed has been set
   */
  public boolean isRandomSeedSet();

  /**
   * @return the RequestEnvironment-specific
   *   CancelableRequestRegistry
   */
  public CancelableRequestRegistry getCancelableRequestRegistry();
  
  /**
   * @return the package name
   */
  public String getPackageName ();
  
  /**
   * sets the package name
   * 
   * @param packageName the package name
   */
  public void setPackageName (String packageName);
  
  /**
   * @param cubeName set the name of the MDC you will be running against
   */
  public void setCubeName (String cubeName);

  /**
   * Getter returns boolean while the setter takes an int value; the mapping between them is up to
   * the implementation.
   */
  public boolean getCompatibilityCodeExecuted();
   /**
   * @param value set the compatibility code executed flag
   */
  public void setCompatibilityCodeExecuted(int value);

  /**
   * @return the cmCacheContext
   */
  public String getCMCacheContext();
  
  /**
   * sets the cmCacheContext
   * 
   * @param cacheKey the cachekey to use
   */
  public void setCMCacheContext(String cacheKey);
  
  /**
   * @return true if the request is in validate mode, false otherwise
   */
  public boolean isValidateRequest();

  
  /**
   * @return true if validate missing members is supported on this request
   */
  public boolean isValidateMissingMembers();
  
  /**
   * @return true if its a dmr request, false otherwise
   */
  public boolean isDMRRequest();
  
  /**
   * @return true if its a mixed request, false otherwise
   */
  public boolean isMixedRequest();
  
  /**
   * Register an environment factory
   * 
   * @param envFactory the factory to use to create environments
   */
  public void setEnvFactory(IEnvironmentFactory envFactory);

  /*
   * @return the registered environment factory
   */
  public IEnvironmentFactory getEnvFactory();

  /**
   * Get the cube name
   */
  public String getCubeName();

  /**
   * Set a QueryReuseManager for this request
   */
  public void setQueryReuseManager(IQueryReuseManager queryReuseManager);

  /**
   * Return a QueryReuseManager, if one has been set
   */
  public IQueryReuseManager getQueryReuseManager();
    
  /**
   * Return the resolved macros
   */
  public TreeMap<String, String> getResolvedMacros();
  
  /**
   * Get the value of the caMPassport digest from the BiBusHeader.
   * 
   * @return the caMPassport digest value
   */
  public String getCAMPassport();
  
  /**
   * Get the value of the &lt;caMPassport&gt; digest from the BiBusHeader (returned as
   * an element).
   * 
   * @return the &lt;caMPassport&gt; digest element
   */
  public Element getCAMPassportElement();
  
  /**
   * Get the caMPassport as a BiBusHeader fragment.
   * 
   * @return the passport as a BiBusHeader fragment
   */
  public Element getBiBusHeaderElement();

  /**
   * set the caMPassport
   * 
   * @param passport the CAM passport
   */
  public void setCAMPassport(String passport);
  
  /**
   * @return the user passport
   */
  public String getCAMUserPassport ();
  
  /**
   * @param passport the user passport
   */
  public void setCAMUserPassport(String passport);

  /**
   * @return the capability passport
   */
  public String getCAMCapabilityPassport ();

  /**
   * @param passport the capability passport
   */
  public void setCAMCapabilityPassport(String passport);

   
  /**
   * True when this request asks for parameters.
   */
  public boolean isGetParametersRequest(); 
  
  /**
   * Whether the request needs its connection resolved.
   */
  public boolean getResolveConnection(); 

  /**
   * Whether expressions are evaluated in the design locale instead of the expression locale.
   */
  public boolean getUseDesignLocaleForExpressions();
  
  /**
   * @return the sessionID of the CAM user
   */
  public String getCAMUserSessionID ();
  
  /**
   * @return the ParameterAccessCoordinator for the given planning environment.
   **/
  public ParameterAccessCoordinator getParameterAccessCoordinator (PlanningEnvironment pe);
  
   /**
   * @return the ParameterAccessCoordinator for this request
   */
  public ParameterAccessCoordinator getRequestPAC ();
  
  /**
   * Parameters supplied with this request, as set by setRequestParameters.
   */
  public Parameters getRequestParameters();
  
  /**
   * Replaces the request-wide parameters; a warmup query sets these from its plan.
   */
  public void setRequestParameters(Parameters reqParams);
  
  /**
   * Get the list of datasets to retrieve. 
   * 
   * @return Array of names of datasets to retrieve
   */
  public String[] getRetrieveDatasets();
  
  /**
   * @return a set of strings representing the capabilities the request executing as
   */
  public Set<String> getUserCapabilities();

  /**
   * @param newCapabilities set of strings representing the capabilities the request executing as
   */
  public void setUserCapabilities(final Set<String> newCapabilities);  
  
  /**
   * @return the list of default identity entries defined for this request.
   */
  public List<ICMSessionIdentity> getDefaultIdentityNames();
  
  /**
   * @param newDefaultIdentityNames the list of default identity entries 
   * defined for this request.
   */
  public void setDefaultIdentityNames(List<ICMSessionIdentity> newDefaultIdentityNames);

  /**
   * @return the list of identity entries currently attributed to this request.
   */
  public List<ICMSessionIdentity> getIdentities();
  
  /**
   * @param newIdentityNames the list of identity entries to set on this request.
   */
  public void setIdentities(List<ICMSessionIdentity> newIdentityNames);
  /**
   * @return boolean indicating if request is a metadata request
   */
  public boolean isMetadataRequest();
  
  /**
   * @return the bound parameter ids
   */
  public Set<String> getBoundParameters();

  /**
   * @param request the HttpServletRequest that originated the request.
   */
  public void setHttpServletRequest(HttpServletRequest request);

  /**
   * @return the HttpServletRequest that originated the request.
   */
  public HttpServletRequest getHttpServletRequest();
  
  /**
   * @return the module search path for this request
   */
  public String getModuleSearchPath ();
  
  /**
   * @param moduleSearchPath module search path for this request
   */
  public void setModuleSearchPath (String moduleSearchPath);   
}
