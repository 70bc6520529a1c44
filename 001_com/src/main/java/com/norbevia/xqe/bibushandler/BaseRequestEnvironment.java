package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.IEnvironmentFactory;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.ResponseMessageFolder;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.config.LoggingOverrides;
import com.norbevia.xqe.util.IQueryReuseManager;
import com.norbevia.xqe.util.LocaleConverter;

import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.Element;

/**
 * Shared state for one BiBus request; E is the concrete execution environment type, fixed by
 * setExecutionEnvironment through an unchecked cast.
 */
public abstract class BaseRequestEnvironment<E extends IExecutionEnvironment>
        extends XQEEnvironment
        implements IRequestEnvironment {

    public static final String UNKNOWN = "unknown";
    public static final String REPORT_ELEMENT_NAME = "report";
    public static final String REPORT_NAME_ATTRIBUTE_NAME = "reportName";
    public static final String REPORT_PATH_ELEMENT_NAME = "reportPath";
    public static final String DEFAULT_LOCALE = "en-us";

    /**
     * Null when built by the no-argument or boolean constructor, so callers of
     * getCancelableRequestRegistry must handle null.
     */
    protected final CancelableRequestRegistry mCancelableRequestRegistry;

    protected E mExecutionEnvironment = null;
    protected Locale runLocale;
    protected String runLocaleStr;
    protected Locale productLocale;

    protected Locale expressionLocale;

    protected Writer curTraceWriter;
    protected String queryContextID = null;
    protected String sessionContextID = null;

    /**
     * Starts empty rather than null, so getCAMUserSessionID returns "" until a session id is
     * assigned.
     */
    protected String biBusSessionID = "";

    protected String requestID;
    protected String subRequestID;

    protected boolean internalQuery = true;

    protected String sqlFilePath;
    protected String datasetPath;
    protected String camPassport;
    protected org.dom4j.Element camPassportElement;
    protected org.dom4j.Element biBusHeaderElement;
    protected String camCapabilityPassport;
    protected String camUserPassport;
    protected String reportName;
    protected String reportPath;
    protected String operationName;
    protected int dqaLoggingPreference = 0;
    protected boolean resolveConnection = false;
    protected String modelPath;

    protected boolean includeEmptyCells;

    protected ResponseMessageFolder responseMessageFolder = null;

    protected String sapLogonTicket;

    protected String replanQuery = null;

    protected IXQEQueryNode preplanQuery = null;

    protected int randomSeed = 0;
    protected boolean randomSeedSet = false;

    protected boolean compatibilityExecuted = false;

    protected String packageName;

    protected Boolean detectSAPVariableUniqueness = null;

    protected IEnvironmentFactory environmentFactory = null;

    protected String cubeName = null;

    protected String mCMCacheContext = null;

    protected boolean isValidateRequest = false;

    protected boolean isValidateMissingMembers = false;

    protected boolean isDMRRequest = false;

    protected boolean isMixedRequest = false;

    protected IQueryReuseManager queryReuseManager;

    /**
     * Handed out directly by getResolvedMacros, so callers add to this same sorted map.
     */
    protected TreeMap<String, String> resolvedMacros = new TreeMap<String, String>();

    protected Element mInfo = null;
    protected LoggingOverrides mLoggingOverrides = null;

    private boolean isInternal = false;

    public boolean isInternal() {
        return isInternal;
    }

    public void setInternal(boolean value) {
        isInternal = value;
    }

    private boolean monitorResources = false;

    public boolean getMonitorResources() {
        return monitorResources;
    }

    public void setMonitorResources(boolean monResources) {
        monitorResources = monResources;
    }


    private boolean resolveIsNullable = false;

    public Boolean getdetectSAPVariableUniqueness() {
        return detectSAPVariableUniqueness;
    }

    /**
     * Takes a primitive, so once set the getter never again returns null; null there means the
     * value was never set.
     */
    public void setdetectSAPVariableUniqueness(boolean configFileValue) {
        this.detectSAPVariableUniqueness = configFileValue;
    }

    /**
     * Constructor for BaseRequestEnvironment the base class for BiBus request environments
     */

    public BaseRequestEnvironment() {
        this(false);
    }

    /**
     * Constructor for BaseRequestEnvironment the base class for BiBus request environments
     *
     * @param isBigSQL true if processing was the result of a BigSQL request; not used here
     */

    public BaseRequestEnvironment(boolean isBigSQL) {
        // The flag is ignored; this path only differs from the registry constructor by leaving the
        // registry null.
        this.mCancelableRequestRegistry = null;
        responseMessageFolder = new ResponseMessageFolder();
    }

    /**
     * Constructor for BaseRequestEnvironment the base class for BiBus request environments
     *
     * @param cancelableRequestRegistry Cancelable request registry
     */

    public BaseRequestEnvironment(CancelableRequestRegistry cancelableRequestRegistry) {
        this.mCancelableRequestRegistry = cancelableRequestRegistry;
        responseMessageFolder = new ResponseMessageFolder();
    }

    /**
     * Return the request info element
     *
     * @return Element the info element, or null if not set
     */
    public Element getInfo() {
        return mInfo;
    }

    /**
     * Set the request info element
     *
     * @param info The info as an xml Element
     */
    public void setInfo(Element info) {
        mInfo = info;
    }

    /**
     * Return the bibus header
     *
     * @return Element always null here
     */
    public Element getBibusHeader() {
        return null;
    }

    /**
     * Return the CAM session id
     *
     * @return String CAM session id
     */
    public String getCAMUserSessionID() {
        return biBusSessionID;
    }

    /**
     * -1 means no external update id has been recorded yet; see setExternalQueryId.
     */
    private int xV5ExternalUpdateId = -1;

    /**
     * Return the initial (external) request name
     *
     * @return String Initial request name
     */
    public String getReportName() {
        // Resolution order: the cached or explicitly set name, then the info element's report
        // child, then the report path, then UNKNOWN. The result is cached, so later changes to
        // info or path have no effect.
        if (reportName == null) {
            // try info
            if (getInfo() != null) {
                Element reportElement = getInfo().element(REPORT_ELEMENT_NAME);
                if (reportElement != null) {
                    reportName = reportElement.getText();
                }
            }
            // Takes the text of the last name predicate, dropping one quote character on each
            // side. Example: "/content/folder[@name='Sales']" gives Sales, since the start skips
            // "[@name=" plus the opening quote and the end stops one before the last "]".
            if (reportName == null && reportPath != null) {
                String nameMarker = "[@name=";
                int lastNameIdx = reportPath.lastIndexOf(nameMarker);
                if (lastNameIdx != -1) {
                    reportName = reportPath.substring(lastNameIdx + nameMarker.length() + 1,
                            reportPath.lastIndexOf("]") - 1);
                }
            }
        }
        // Also caches UNKNOWN, so a report element or path supplied later is never consulted.
        if (reportName == null) {
            reportName = UNKNOWN;
        }
        return reportName;
    }

    public void setReportName(String name) {
        reportName = name;
    }

    /**
     * Return the initial report path.
     *
     * @return String the report path, or null if not set
     */
    public String getReportPath() {
        return reportPath;
    }

    /**
     * Unchecked cast: a wrong environment type fails only later, when the value is used as E.
     */
    public void setExecutionEnvironment(IExecutionEnvironment env) {
        mExecutionEnvironment = (E) env;
    }

    public E getExecutionEnvironment() {
        return mExecutionEnvironment;
    }

    /**
     * Requires setExecutionEnvironment to have been called first, otherwise this throws a
     * NullPointerException.
     */
    public Parameters getRequestParameters() {
        return mExecutionEnvironment.getMultiRequestContext().getRequestParameters().getParameters();
    }

    public void setRequestParameters(Parameters theParameters) {
        mExecutionEnvironment.getMultiRequestContext().getRequestParameters().setParameters(theParameters);
    }

    /**
     * @return int The maximum level of severity (-1 - 3) set inside of this request
     */
    public int getMaxSeverityLevel() {
        return responseMessageFolder.getMaxSeverityLevel();
    }


    /**
     * Null or empty text maps to -1, the lowest level, rather than leaving the current level
     * unchanged.
     */
    public void setMaxSeverityLevel(String severityLevel) {
        int iSeverityLevel = -1;
        if (severityLevel != null && !severityLevel.equals("")) {
            iSeverityLevel = ResponseMessage.severityLevelToInt(severityLevel);
        }
        setMaxSeverityLevel(iSeverityLevel);
    }

    public void setMaxSeverityLevel(int iSeverityLevel) {
        // Only -1 through 3 are accepted; anything else is an internal error and the folder is
        // left unchanged.
        if (iSeverityLevel >= -1 && iSeverityLevel <= 3) {
            responseMessageFolder.setMaxSeverityLevel(iSeverityLevel);
        } else {
            throw new com.norbevia.xqe.exception.XQERuntimeException(XQEMessageKeys.PLN_XQEQueryNodeInternalError_INTERNAL,
                    "Invalid severity level", Integer.toString(iSeverityLevel));
        }

    }


    /**
     * Without a queryFeedback child the severity level is left as it was.
     */
    public void setMaxSeverityLevelForFeedback(Element command) {

        Element queryFeedback = command.element("queryFeedback");
        if (queryFeedback != null) {
            setMaxSeverityLevel(queryFeedback.attributeValue("severityLevel"));
        }
    }

    public String getQueryContextID() {
        return queryContextID;
    }

    public void setQueryContextID(String aQueryContextID) {
        queryContextID = aQueryContextID;
    }

    public String getSessionContextID() {
        return sessionContextID;
    }

    public void setSessionContextID(String aSessionContextID) {
        sessionContextID = aSessionContextID;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String aRequestID) {
        requestID = aRequestID;
    }

    public String getSubRequestID() {
        return subRequestID;
    }

    public void setSubRequestID(String aSubRequestID) {
        subRequestID = aSubRequestID;
    }


    public boolean getInternalQuery() {
        return internalQuery;
    }

    public void setInternalQuery(boolean iq) {
        internalQuery = iq;
    }

    /**
     * @return product Locale, defaults to en-us if not set
     */
    public Locale getProductLocale() {
        // Lazily defaults to en-us through the String setter, so the stored value is the converted
        // DEFAULT_LOCALE.
        if (productLocale == null) {
            setProductLocale(BaseRequestEnvironment.DEFAULT_LOCALE);
        }
        return productLocale;
    }


    /**
     * Specify the product Locale as a String
     * Format should be parsable to Locale object
     *
     * @param aLocale A locale converted to a String
     */
    public void setProductLocale(String aLocale) {
        // Null or empty input falls back to en-us instead of clearing the locale.
        if (aLocale == null || aLocale.length() == 0) {
            aLocale = BaseRequestEnvironment.DEFAULT_LOCALE;
        }
        productLocale = LocaleConverter.strToLocale(aLocale);
    }

    /**
     * Specify the product Locale as a Locale
     *
     * @param aLocale A locale
     */
    public void setProductLocale(Locale aLocale) {
        productLocale = aLocale;
    }

    /**
     * @return run Locale, defaults to en-us if not set
     */
    public Locale getRunLocale() {
        // Lazily defaults to en-us; this also sets runLocaleStr as a side effect.
        if (runLocale == null) {
            setRunLocale(BaseRequestEnvironment.DEFAULT_LOCALE);
        }
        return runLocale;
    }

    /**
     * @return run Locale String, null if not set
     */
    public String getRunLocaleStr() {
        return runLocaleStr;
    }

    /**
     * Specify the run Locale as a String
     * Format should be parsable to Locale object
     *
     * @param aLocale A locale converted to a String
     */
    public void setRunLocale(String aLocale) {
        // runLocaleStr is only kept in sync by this overload; the Locale overload leaves the
        // string untouched.
        if (aLocale == null || aLocale.length() == 0) {
            aLocale = BaseRequestEnvironment.DEFAULT_LOCALE;
        }
        runLocaleStr = aLocale;
        runLocale = LocaleConverter.strToLocale(aLocale);
    }

    /**
     * Specify the run Locale as a Locale
     *
     * @param aLocale A locale
     */
    public void setRunLocale(Locale aLocale) {
        runLocale = aLocale;
    }

    /**
     * @return expression Locale, defaults to runLocale if not set
     */
    public Locale getExpressionLocale() {
        // Copies the run locale at first use, so a later change to the run locale no longer
        // affects the expression locale.
        if (expressionLocale == null) {
            expressionLocale = getRunLocale();
        }
        return expressionLocale;
    }

    /**
     * Specify the expression Locale as a String
     * Format should be parsable to Locale object
     *
     * @param aLocale A locale converted to a String
     */
    public void setExpressionLocale(String aLocale) {
        // Empty input means "use the run locale", resolved now, not on each call.
        if (aLocale == null || aLocale.length() == 0) {
            expressionLocale = getRunLocale();
        } else {
            expressionLocale = LocaleConverter.strToLocale(aLocale);
        }
    }


    /**
     * Specify the expression Locale as a Locale
     *
     * @param aLocale A locale
     */
    public void setExpressionLocale(Locale aLocale) {
        expressionLocale = aLocale;
    }

    /**
     * @return the CAMPassport
     */
    public String getCAMPassport() {
        return camPassport;
    }

    /**
     * Specify the CAM passport to set; also sets the CAM user passport
     *
     * @param aCAMPassport A CAM passport
     */
    public void setCAMPassport(String aCAMPassport) {
        // Also overwrites the user passport, so call setCAMUserPassport afterwards if the two must
        // differ.
        camPassport = aCAMPassport;
        camUserPassport = aCAMPassport;
    }

    /**
     * @return BiBus CAMPassport element as Element
     */
    public Element getCAMPassportElement() {
        return camPassportElement;
    }

    /**
     * @param aCAMPassportElement BiBus CAMPassport element as Element
     */
    public void setCAMPassportElement(Element aCAMPassportElement) {
        camPassportElement = aCAMPassportElement;
    }

    /**
     * @return BiBus header element as Element
     */
    public Element getBiBusHeaderElement() {
        return biBusHeaderElement;
    }

    /**
     * @param aBiBusHeaderElement BiBus header element as Element
     */
    public void setBiBusHeaderElement(Element aBiBusHeaderElement) {
        biBusHeaderElement = aBiBusHeaderElement;
    }

    /**
     * Returns the CAMUserPassport.
     *
     * @return the CAMUserPassport
     */
    public String getCAMUserPassport() {
        return (camUserPassport);
    }

    /**
     * Set the CAMUserPassport.
     *
     * @param aCAMUserPassport CAMUserPassport to set
     */
    public void setCAMUserPassport(String aCAMUserPassport) {
        camUserPassport = aCAMUserPassport;
    }

    /**
     * @return the CAMCapabilityPassport
     */
    public String getCAMCapabilityPassport() {
        return (camCapabilityPassport);
    }

    /**
     * Specify the CAM capability passport
     *
     * @param aCAMCapabilityPassport the CAM capability passport
     */
    public void setCAMCapabilityPassport(String aCAMCapabilityPassport) {
        camCapabilityPassport = aCAMCapabilityPassport;
    }

    /**
     * @return the SAP Logon Ticket
     */
    public String getSAPLogonTicket() {
        return (sapLogonTicket);
    }


    /**
     * @param anOperationName specifies the operation that is being performed e.g validate
     */
    public void setOperationName(String anOperationName) {
        operationName = anOperationName;
        // Exactly "validate" or "validateAll" (case-sensitive) mark a validate request; any other
        // name, including null, clears the flag.
        setValidateRequest(operationName != null && (operationName.equals("validate")
                || operationName.equals("validateAll")));
    }


    /**
     * @param dqaLogging the DQA logging preference
     */
    public void setDQALoggingPreference(int dqaLogging) {
        dqaLoggingPreference = dqaLogging;
    }

    /**
     * @return the operation name (e.g validate)
     */
    public String getOperationName() {
        return operationName;
    }


    /**
     * @return the DQA logging preference
     */
    public int getDQALoggingPreference() {
        return dqaLoggingPreference;
    }

    /**
     * @param aIncludeEmptyCells Whether to include empty cells
     */
    public void setIncludeEmptyCells(boolean aIncludeEmptyCells) {
        includeEmptyCells = aIncludeEmptyCells;
    }

    /**
     *
     * @return boolean True if empty cells should be included, false otherwise
     */
    public boolean getIncludeEmptyCells() {
        return includeEmptyCells;
    }




    /**
     * Sets the SqlFilePath of the SQL query file
     * @param path path of the SQL query file
     */
    public void setSqlFilePath(String path) {
        sqlFilePath = path;
    }

    /**
     *
     * @return return the sqlFilePath
     */
    public String getSqlFilePath() {
        return sqlFilePath;
    }

    public void setDatasetPath(String path) {
        datasetPath = path;
    }

    /**
     *
     * @return datasetPath
     */
    public String getDatasetPath() {
        return datasetPath;
    }

    /**
     * Sets the trace writer for the environment
     * @param writer Trace writer
     */
    public void setCurrentTraceWriter(java.io.Writer writer) {
        curTraceWriter = writer;
    }

    /**
     *
     * @return The current trace writer
     */
    public Writer getCurrentTraceWriter() {
        return curTraceWriter;
    }

    /**
     *
     * @param name Replan package or report path of report for getting replan SQL
     */
    public void setReplanQuery(String name) {
        replanQuery = name;
    }

    /**
     *
     * @return Replan package or report path of report for getting replan SQL
     */
    public String getReplanQuery() {
        return replanQuery;
    }

    /**
     *
     * @param src The root query node for preplanning
     */
    public void setPreplanQuery(IXQEQueryNode src) {
        preplanQuery = src;
    }

    /**
     *
     * @return The root query node for preplanning
     */
    public IXQEQueryNode getPreplanQuery() {
        return preplanQuery;
    }

    /**
     *
     * @param theModelPath the model path
     */
    public void setModelPath(String theModelPath) {
        modelPath = theModelPath;
    }

    /**
     *
     * @param theModelPath Set the model path, if not already set
     */
    public void setModelPathIfNotSet(String theModelPath) {

        // Keeps the first non-null path; a later call only fills it in if it is still null.
        if (getModelPath() == null) {
            setModelPath(theModelPath);
        }
    }

    /**
     *
     * @return the model path
     */
    public String getModelPath() {
        return modelPath;
    }

    /**
     *
     * @return The response message folder or null if not set
     */
    public ResponseMessageFolder getResponseMessageFolder() {
        return responseMessageFolder;
    }

    /**
     *
     * @return get random seed
     */
    public int getRandomSeed() {
        return randomSeed;
    }

    /**
     * randomSeedSet separates an explicit seed of 0 from the default 0.
     */
    public void setRandomSeed(int newRandomSeed) {
        randomSeed = newRandomSeed;
        randomSeedSet = true;
    }

    /**
     *
     * @return True if the random seed is set, else false
     */
    public boolean isRandomSeedSet() {
        return randomSeedSet;
    }

    /**
     *
     * @return Return True if operation name was getParameters, else False
     */
    public boolean isGetParametersRequest() {
        // Case-sensitive match; a null operation name counts as not getParameters.
        return (getOperationName() != null && getOperationName().equals("getParameters"));
    }

    /**
     *
     * @return True if compatibility code executed, else False
     */
    public boolean getCompatibilityCodeExecuted() {
        return compatibilityExecuted;
    }

    /**
     * Marks compatibility code as executed and logs the delta number
     *
     * @param deltaNumber the delta that was executed in compatibility mode
     */
    public void setCompatibilityCodeExecuted(int deltaNumber) {
        // The flag stays true for the rest of the request; every call logs a warning naming the
        // delta.
        compatibilityExecuted = true;

        XQELogger mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Delta", LogLevel.WARN);
        // Uses the reportName field directly, so the log may show null if getReportName has not
        // run yet.
        mLogger.log("Delta " + deltaNumber + " executed in compatibility mode for report " + reportName);
    }

    /**
     *
     * @return if a cancel registry is available, then return it
     */
    public CancelableRequestRegistry getCancelableRequestRegistry() {
        return this.mCancelableRequestRegistry;
    }

    /**
     *
     * @return the package name of the request
     */
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String name) {
        packageName = name;
    }


    public void setCubeName(String name) {
        cubeName = name;
    }

    /**
     *
     * @return get cm cache context
     */
    public String getCMCacheContext() {
        return mCMCacheContext;
    }

    /**
     *
     * @param value Set CM cache context
     */
    public void setCMCacheContext(String value) {
        // Stores a new String copy; a null value throws a NullPointerException here.
        mCMCacheContext = new String(value);
    }


    /**
     *
     * @return Returns True if a validate request else False
     */
    public boolean isValidateRequest() {
        return isValidateRequest;
    }

    public void setValidateRequest(boolean value) {
        isValidateRequest = value;
    }

    /**
     *
     * @return True if missing members should be validated
     */
    public boolean isValidateMissingMembers() {
        return isValidateMissingMembers;
    }


    public void setValidateMissingMembers(boolean value) {
        isValidateMissingMembers = value;
    }

    /**
     *
     * @return if the request is for DMR
     */
    public boolean isDMRRequest() {
        return isDMRRequest;
    }

    public void setDMRRequest(boolean value) {
        isDMRRequest = value;
    }

    public boolean isMixedRequest() {
        return isMixedRequest;
    }

    public void setMixedRequest(boolean value) {
        isMixedRequest = value;
    }

    public void setEnvFactory(IEnvironmentFactory envFactory) {
        this.environmentFactory = envFactory;
    }

    /**
     *
     * @return Get environment factory
     */
    public IEnvironmentFactory getEnvFactory() {
        return this.environmentFactory;
    }

    /**
     *
     * @return name of cube
     */
    public String getCubeName() {
        return cubeName;
    }

    public void setQueryReuseManager(IQueryReuseManager theQueryReuseMap) {
        queryReuseManager = theQueryReuseMap;
    }

    public IQueryReuseManager getQueryReuseManager() {
        return queryReuseManager;
    }

    /**
     *
     * @return Map containing resolved macros
     */
    public TreeMap<String, String> getResolvedMacros() {
        return resolvedMacros;
    }

    public void setResolveConnection(boolean value) {
        resolveConnection = value;

    }

    public boolean getResolveConnection() {
        return resolveConnection;
    }

    public LoggingOverrides getLoggingOverrides() {
        return mLoggingOverrides;
    }

    public void setLoggingOverrides(LoggingOverrides overrides) {
        mLoggingOverrides = overrides;
    }

    public boolean getResolveIsNullable() {
        return resolveIsNullable;
    }

    /**
     * Turns the flag on if any queryFeedback property is named columnList; it never turns it off,
     * so an earlier true stays.
     */
    public void setResolveIsNullable(Element command) {
        Element queryFeedback = command.element("queryFeedback");

        if (queryFeedback != null) {
            Iterator<Element> it = queryFeedback.elementIterator("property");
            while (it.hasNext()) {
                Element propertyElement = it.next();

                String property = propertyElement.attributeValue("name");

                if ("columnList".equals(property)) {
                    resolveIsNullable = true;
                    break;
                }
            }
        }
    }

    public void setResolveIsNullable(boolean b) {
        resolveIsNullable = b;
    }

    /**
     *
     * @return always null here
     */
    public String[] getRetrieveDatasets() {
        return null;
    }

    private String jdbcTraceFileName;

    public void setJDBCTraceFileName(String fName) {
        jdbcTraceFileName = fName;
    }

    public String getJDBCTraceFileName() {
        return jdbcTraceFileName;
    }

    private Set<String> capabilities;

    /**
     * @return the set of capabilities the user has
     */
    public Set<String> getUserCapabilities() {
        return capabilities;
    }

    public void setUserCapabilities(Set<String> theCapabilities) {
        capabilities = theCapabilities;
    }

    private List<ICMSessionIdentity> defaultIdentityNames;
    private List<ICMSessionIdentity> identities;

    /**
     * @return the list of default identities associated to the session
     */
    public List<ICMSessionIdentity> getDefaultIdentityNames() {
        return defaultIdentityNames;
    }


    public void setDefaultIdentityNames(List<ICMSessionIdentity> theDefaultIdentityNames) {
        defaultIdentityNames = theDefaultIdentityNames;
    }

    /**
     * @return the list of identities associated to the session
     */
    public List<ICMSessionIdentity> getIdentities() {
        return identities;
    }

    public void setIdentities(List<ICMSessionIdentity> theIdentities) {
        identities = theIdentities;
    }

    /**
     * Return True if the request is a metadata based request
     *
     * @return True if metadata, else False
     */
    public boolean isMetadataRequest() {
        // Case-sensitive match on "Metadata"; null counts as false.
        return (getOperationName() != null && getOperationName().equals("Metadata"));
    }

    protected String modelType;

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String theModelType) {
        modelType = theModelType;
    }

    protected Map<String, String> cookies;

    public Map<String, String> getCookies() {
        return cookies;
    }

    public void setCookies(Map<String, String> c) {
        cookies = c;
    }

    private String moduleSearchPath;
    private boolean useDesignLocaleForExpressions;

    public String getModuleSearchPath() {
        return moduleSearchPath;
    }

    public void setModuleSearchPath(String path) {
        moduleSearchPath = path;
    }


    /**
     * Returns true if we will use the design locale for expressions; false if we will use the
     * run locale (from the client).
     */
    public boolean getUseDesignLocaleForExpressions() {
        return useDesignLocaleForExpressions;
    }


    public void setUseDesignLocaleForExpressions(boolean value) {
        this.useDesignLocaleForExpressions = value;
    }


    /**
     * Records the external update node id; a second, different id is an internal error
     */
    public void setExternalQueryId(int nodeId) {
        // The first id wins; repeating the same id is allowed, but a different id throws an
        // internal error.
        if (xV5ExternalUpdateId == -1) {
            xV5ExternalUpdateId = nodeId;
        } else if (xV5ExternalUpdateId != nodeId) {
            String string1 = "XV5ExternalUpdate(id=";
            String string2 = ")";
            StringBuilder sb = new StringBuilder("Found two XV5ExternalUpdate associated to the same BaseRequestEnvironment: ");
            sb.append(string1);
            sb.append(xV5ExternalUpdateId);
            sb.append(string2);
            sb.append("and ");
            sb.append(string1);
            sb.append(nodeId);
            sb.append(string2);
            throw new com.norbevia.xqe.exception.XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "");
        }
    }


    protected String serviceID = null;

    public String getServiceID() {
        return serviceID;
    }

    public boolean isMetadataTreeRequest() {
        // Needs both the Metadata operation and service id "MA"; a null service id gives false.
        return (isMetadataRequest() && ( ("MA").equals(getServiceID())));
    }

}
