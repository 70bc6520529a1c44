/*
 * Holds the per-request state of the query engine for one biBus SOAP request and builds the
 * parameter lookup chain used while planning and executing it. Construction stores the envelope
 * and reads the biBus header for the CAM passport, session context and cookies.
 * extractParametersFromCommand then fills locales, request IDs, model path and package name from
 * the command element, falling back to envelope values. initializeRequestPAC should run after
 * those values are known, because it copies them while layering request, request-hint, CM, global
 * and configuration parameter maps into one coordinator. getParameterAccessCoordinator later
 * combines that coordinator with planning parameters, and duplicate and duplicatePartial build
 * sibling environments that copy this definition and share some execution resources.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.utilities.IMFWCMRequestExecutor;
import com.norbevia.mfw4j.utilities.MFWSimpleCMRequestExecutor;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.ma4j.framework.IMAAttributeTransformer;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.query.missingMember.MissingMember;
import com.norbevia.xqe.query.parameters.GlobalParametersUtil;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.trace.CollectXQELogs;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.config.LoggingOverrides;
import com.norbevia.xqe.util.IParameterMaps;
import com.norbevia.xqe.util.IQueryReuseManager;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.norbevia.xqe.util.ParameterMapCM;
import com.norbevia.xqe.util.ParameterMapsApp;
import com.norbevia.xqe.util.QueryReuseManager;
import com.norbevia.xqe.util.xml.stax.StaxUtil;
import com.norbevia.xqemoser.ReportService;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * The request-scoped environment.
 * 
 */
public final class RequestEnvironment extends BaseRequestEnvironment<ExecutionEnvironment>
{
    /**
     * SOAP envelope namespace. HEADER_NAME, built from it, is the qualified name of the Header
     * element that the element-based and executor-based constructors create around a biBus header.
     */
    private static final Namespace SOAP_ENV_NS = new Namespace("SOAP-ENV",
                                                               "http://schemas.xmlsoap.org/soap/envelope/");

    private static final QName HEADER_NAME = new QName("Header", SOAP_ENV_NS);

    private static final String CM_CACHE_CONTEXT_ELEMENT_NAME = "CMCacheContext";

    private static final String CONNECTION_ELEMENT_NAME = "connection";

    private static final String EXECUTE_DETAIL_QUERY_ELEMENT_NAME = "executeDetailQuery";

    private static final String GET_DETAIL_QUERIES_ELEMENT_NAME = "getDetailQueries";

    private static final String GET_PARTIAL_DATASET_ELEMENT_NAME = "getPartialDataset";

    private static final String METADATA = "Metadata";

    private static final String MODELPATH = "modelPath";

    private static final String PROVIDER_METADATA = "providerMetadata";

    private static final String QUERY_RESULT_DEFINITIONS = "queryResultDefinitions";

    private static final String QUERY_SET = "querySet";

    private static final String REF_QUERY = "refQuery";

    private static final String RELEASE_DATASET_ELEMENT_NAME = "releaseDataset";

    private static final String REQUEST_HINTS = "requestHints";

    private static final String RETRIEVE_DATASET = "retrieveDataset";

    private static final String VALUE_ATTRIBUTE = "value";

    private static final String NAME_ATTRIBUTE = "name";

    public static final String UNKNOWN = "unknown";

    /**
     * Order matters: getCommandElement returns the first name in this list that has a matching
     * child of the request body. For example, a body holding both an execute and a Metadata child
     * yields execute.
     */
    private static final String[] SUPPORTED_COMMAND_NAMES = new String[] { "prepare", "execute", METADATA, "getParameters",
                                                                          GET_PARTIAL_DATASET_ELEMENT_NAME, RELEASE_DATASET_ELEMENT_NAME,
                                                                          "validate", "migrate", GET_DETAIL_QUERIES_ELEMENT_NAME,
                                                                          EXECUTE_DETAIL_QUERY_ELEMENT_NAME, "cancel",
                                                                          "describeDataSourceQuery", "fmCommand", "testConnection", "update",
                                                                          PROVIDER_METADATA, "moserCommand" };

    private static final String CAM_ELEMENT_NAME = "CAM";

    public static final String CAM_PASSPORT_ELEMENT_NAME = "CAMPassport";

    private static final String CAM_CAPABILITY_PASSPORT_ELEMENT_NAME = "CAMCapabilityPassport";

    private static final String TRACKING_ELEM_NAME = "tracking";

    private static final String SESSION_CONTEXT_ELEM_NAME = "sessionContext";

    public static final String REPORT_ELEMENT_NAME = "report";
    public static final String REPORT_PATH_ELEMENT_NAME = "reportPath";

    private static final String ID_ELEMENT_NAME = "id";

    private static final String HEADER_SESSION_ELEMENT_NAME = "hdrSession";

    private static final String COOKIE_VARS_ELEMENT_NAME = "cookieVars";

    private static final String ITEM_ELEMENT_NAME = "item";

    /**
     * Cookie name whose value extractCookiesAndSAPLogonTicket also keeps as the SAP logon ticket.
     */
    private static final String SAP_COOKIE_NAME = "MYSAPSSO2";
    
    private final static String SERVICE_ID = "serviceID";  

    /**
     * Envelope the header values are read from. getRequestEnvelope and getBibusHeader bypass it
     * whenever a CM request executor is set.
     */
    private BIBusEnvelope mRequestEnvelope;

    /** The collection of missing member identifiers found in a request. */
    private final Map<String, MissingMember> missingMuns = new TreeMap<String, MissingMember>();

    /**
     * Maps a native name to a member unique name. addMun keeps the first entry for a name, so
     * later additions with the same native name are ignored.
     */
    private final Map<String, V5MemberUniqueName> v5MunMap = new HashMap<String, V5MemberUniqueName>();

    /**
     * Priority given to a request-hints parameter map when its priority attribute is absent.
     */
    private final static int DEFAULT_PRIORITY = 1000;

    /**
     * Null until initializeRequestPAC or setRequestPAC runs. resetRequestPAC clears it so that the
     * next initializeRequestPAC rebuilds it from the command. Copies made by duplicate share this
     * same instance.
     */
    private ParameterAccessCoordinator requestPAC = null;

    /**
     * Static, so the cookie support setting is read from configuration once and then shared by
     * every instance; null means it has not been read yet.
     */
    private static Boolean cookieSupportEnabled = null;
    /**
     * Per-instance cache filled by getOrCreateCookieMap; it stays null while cookie support is
     * off.
     */
    IParameterMaps mCookieMap = null;

    private MasterDetailProvider masterdetailprovider = new MasterDetailProvider();

    private ReportService reportService = null;

    private RequestMetrics requestMetrics = new RequestMetrics();
    
    /**
     * Names of parameters bound during this request. Because it is a set, binding the same name
     * twice keeps one entry. Each new environment, copies included, starts with an empty set.
     */
    private Set<String> boundParameters = new HashSet<String>();
    
    /**
     * Text reported in the invalid-version error thrown by convertMigrationBaseVersion.
     */
    private static final String SUPPORTED_MIGRATION_BASE_VERSIONS = "0 (for Compatible), 2 (for DQM)";

    /**
     * Migration base versions keyed by their string code. MIGRATE_BASE_VERSION_LOOKUP holds every
     * constant, NOT_DEFINED included. So convertMigrationBaseVersion maps "-1" to NOT_DEFINED, "0"
     * to COMPATIBLE and "2" to DQM, and throws for any other code.
     */
    public enum MigrationBaseVersionEnum
    {
        NOT_DEFINED("-1"),
        // -1 means no base version was set.
        COMPATIBLE("0"), DQM("2");

        String code = "";
        private static final Map<String, MigrationBaseVersionEnum> MIGRATE_BASE_VERSION_LOOKUP = new HashMap<String, MigrationBaseVersionEnum>();
        /**
         * Runs once when the enum class loads, after all constants exist, so the lookup is
         * complete before any conversion.
         */
        static
        {
            for (MigrationBaseVersionEnum v : EnumSet.allOf(MigrationBaseVersionEnum.class))
            {
                MIGRATE_BASE_VERSION_LOOKUP.put(v.code, v);
            }
        }

        private MigrationBaseVersionEnum(String versionCode)
        {
            code = versionCode;
        }
    }
    /**
     * Stays NOT_DEFINED until setMigrationBaseVersion is called.
     */
    private MigrationBaseVersionEnum migrationBaseVersion = MigrationBaseVersionEnum.NOT_DEFINED;
    /**
     * Names of the datasets to retrieve. It is filled once by getRetrieveDatasets(Element) or set
     * directly. The no-argument getter returns it as is, which gives null until then.
     */
    private String[] retrieveDatasets;
    
    private String resultsetFileName;
    
    private boolean bSaveResultSet;
    
    private int nLastSavedQuery = 0;

    protected IMAAttributeTransformer maResponseAttributeTransformer = null;

    /**
     * handles CM requests.
     */
    private IMFWCMRequestExecutor mCMRequestExecutor = null;

    /**
     * true for RSVP service
     */
    private boolean isRSVP4J = false;

    /**
     * servlet request
     */
    private HttpServletRequest httpServletRequest = null;

    /**
     * should macro be allowed in command blocks
     */
    private boolean bMacroInCommandBlocks = false;

    /**
     * @return the masterdetailprovider
     */
    public MasterDetailProvider getMasterDetailProvider()
    {
        return masterdetailprovider;
    }

    /**
     * @param theMasterDetailProvider
     *            the masterdetailprovider to set
     */
    public void setMasterDetailProvider(final MasterDetailProvider theMasterDetailProvider)
    {
        masterdetailprovider = theMasterDetailProvider;
    }

    /**
     * Stores the envelope before reading its header, because getBibusHeader reads mRequestEnvelope
     * when no executor is set. The header then supplies the CAM passport, the session context and
     * the cookies.
     */
    private void init(final BIBusEnvelope requestEnvelope)
    {
        mRequestEnvelope = requestEnvelope;
        extractBiBusHeaderParameters(getBibusHeader());
    }

    /**
     * Default constructor.
     */
    public RequestEnvironment()
    {
        super();
    }

    /**
     * Main constructor: it registers with the given cancelable-request registry through the base
     * class, then reads the envelope's biBus header. The single-argument envelope constructor
     * passes null as the registry.
     */
    public RequestEnvironment(final BIBusEnvelope requestEnvelope, final CancelableRequestRegistry cancelableRequestRegistry)
    {
        super(cancelableRequestRegistry);
        init(requestEnvelope);
    }

    /**
     * Wraps a bare biBus header in a new SOAP-ENV Header element so it can be held in a
     * BIBusEnvelope, then extracts header values as if a full envelope had arrived. No
     * cancelable-request registry is passed to the base class here.
     */
    public RequestEnvironment(final Element biBusHeader)
    {
        final Element soapHeader = DocumentHelper.createElement(HEADER_NAME);
        soapHeader.add(biBusHeader);
        init(new BIBusEnvelope(soapHeader));
    }

    public RequestEnvironment(final BIBusEnvelope requestEnvelope)
    {
        this(requestEnvelope, null);
    }

    /**
     * Takes its envelope from a CM request executor instead. The stored envelope is only an empty
     * Header, and no header values are extracted here; resetEnvelopeFromExecutor reads them later
     * from the executor's envelope.
     */
    public RequestEnvironment(IMFWCMRequestExecutor executor)
    {
        super();

        mCMRequestExecutor = executor;

        Element soapHeader = DocumentHelper.createElement(HEADER_NAME);
        mRequestEnvelope = new BIBusEnvelope(soapHeader);

    }

    /**
     * Replaces the envelope and re-extracts header values. getBibusHeader prefers the executor's
     * header when one is set, so with an executor present the values come from it rather than from
     * the new envelope.
     */
    public void resetBIBusEnvelope(BIBusEnvelope requestEnvelope)
    {
        mRequestEnvelope = requestEnvelope;
        extractBiBusHeaderParameters(getBibusHeader());
    }

    /**
     * Does nothing when no executor is set.
     */
    public void resetEnvelopeFromExecutor()
    {
        if (mCMRequestExecutor != null)
        {
            this.resetBIBusEnvelope(mCMRequestExecutor.getEnvelope());
        }
    }

    @Override
    public ParameterAccessCoordinator getRequestPAC()
    {
        return requestPAC;
    }

    public void setRequestPAC(ParameterAccessCoordinator pac)
    {
        requestPAC = pac;
    }

    public void resetRequestPAC()
    {
        requestPAC = null;
    }

    /**
     * Reuses the CM parameter map already held by the multi-request context; otherwise it builds
     * one for this environment and loads it from CM. The built map is returned without being
     * stored on the context. The method is synchronized on this environment, and the execution
     * environment must already be set because getMultiRequestContext is called on it.
     */
    synchronized private IParameterMaps getParameterMap()
    {
        ParameterMapCM map = getExecutionEnvironment().getMultiRequestContext().getCMMap();
        if (map != null) return map;
        map = new ParameterMapCM(this);
        map.loadParameterMapFromCM();
        return map;
    }

    /**
     * Builds the request coordinator only once; later calls keep the existing one until
     * resetRequestPAC. Maps are added in this order: command and connection values with cookies,
     * the request-hints map, the CM map when an envelope is held, global parameters from the
     * multi-request context, and finally the XQE configuration's coordinator. Request ID,
     * sub-request ID and model path are copied in at this point, so extraction must come first.
     */
    public void initializeRequestPAC(Element command)
    {
        if (requestPAC == null)
        {
            requestPAC = new ParameterAccessCoordinator();
            // The first map added has the highest priority; request specific maps go first.

            loadRequestPACWithCommandInfo(command);

            loadRequestPACWithOverrideParameterMap(command);
            // CM based environment variables

            if (mRequestEnvelope != null)
                requestPAC.addParameterMap(getParameterMap());

            // Reads mExecutionEnvironment directly, so the execution environment must be
            // configured before this call.
            MultiRequestContext mrc = this.mExecutionEnvironment.getMultiRequestContext();

            GlobalParametersUtil.addGlobalParamMapToPAC(requestPAC, mrc, this);

            // Add global configuration variables.
            requestPAC.addParameterAccessCoordinator(XQEConfigurationManager.getInstance()
                                                             .getConfiguration(ServiceEnumeration.XQE)
                                                             .getParameterAccessCoordinator());
        }
    }

    /**
     * Copies each child of the connection element that has a value attribute into envMap, keyed by
     * the child's name. A child is skipped when its name followed by ';' occurs in excludeList, a
     * semicolon-terminated list. For example, with "serviceID;password;QFProviderType;" a password
     * child is skipped. For Metadata commands a dataSource child is stored as modelPath instead.
     */
    private void loadRequestPACWithConnectionInfo(Element connection, ParameterMapsApp envMap, boolean metadataCommand,
                                                  String excludeList)
    {

        final String value = VALUE_ATTRIBUTE;
        List<Element> els = connection.elements();
        for (Element element : els)
        {

            String name = element.getName();
            String lookup = name + ";";
            if (excludeList.contains(lookup))
                continue;

            String val = element.attributeValue(value);
            if (val != null)
            {
                if ("dataSource".equals(name) && metadataCommand)
                    name = MODELPATH;
                envMap.set(name, val);
            }
        }
    }

    /**
     * Builds the "_env" map from the command: the chosen query name, connection children, report
     * and startTime text from the info element, and the request ID, sub-request ID and model path
     * already held. It adds that map to requestPAC, then the cookie map if cookie support is on. A
     * null command still yields a map holding only the IDs and model path.
     */
    private void loadRequestPACWithCommandInfo(Element command)
    {
        // Add PAC for command/connection request elements - this is the highest priority map
        ParameterMapsApp envMap = new ParameterMapsApp("_env", IParameterMaps.EPRIORITY.CQE_REQUEST.getKey());

        final String value = VALUE_ATTRIBUTE;

        if (command != null)
        {

            Element subElement;

            // contextID and the four values after it are copied only when their element exists and
            // carries a value attribute; the element name becomes the key.
            final String contextID = "contextID";
            subElement = command.element(contextID);
            if (subElement != null)
            {
                String val = subElement.attributeValue(value);
                if (val != null)
                    envMap.set(contextID, subElement.attributeValue("value"));
            }

            subElement = command.element(REPORT_PATH_ELEMENT_NAME);
            if (subElement != null)
            {
                String val = subElement.attributeValue(value);
                if (val != null)
                    envMap.set(REPORT_PATH_ELEMENT_NAME, subElement.attributeValue("value"));
            }

            final String remoteAddr = "REMOTE_ADDR";
            subElement = command.element(remoteAddr);
            if (subElement != null)
            {
                String val = subElement.attributeValue(value);
                if (val != null)
                    envMap.set(remoteAddr, subElement.attributeValue("value"));
            }
            final String httpHost = "HTTP_HOST";
            subElement = command.element(httpHost);
            if (subElement != null)
            {
                String val = subElement.attributeValue(value);
                if (val != null)
                    envMap.set(httpHost, subElement.attributeValue("value"));
            }
            final String serverName = "SERVER_NAME";
            subElement = command.element(serverName);
            if (subElement != null)
            {
                String val = subElement.attributeValue(value);
                if (val != null)
                    envMap.set(serverName, subElement.attributeValue("value"));
            }

            // Get the retrieve dataset
            String queryRetrieved = null;
            // retrieveDataset names the query result definition to pick from the querySet. Without
            // it, the first definition that has a refQuery wins.
            Element retrieveDataset = command.element(RETRIEVE_DATASET);
            if (retrieveDataset != null)
            {
                String val = retrieveDataset.attributeValue(value);
                if (val != null)
                    queryRetrieved = val;
            }

            // Query set stuff..
            final String queryName = "queryName";
            Element querySet = command.element(QUERY_SET);
            if (querySet != null)
            {
                Element qrds = querySet.element(QUERY_RESULT_DEFINITIONS);
                if (qrds != null)
                {
                    List<Element> els = qrds.elements();
                    // Example: with retrieveDataset value Q2 and definitions Q1 (refQuery A) and
                    // Q2 (refQuery B), queryName becomes B; without retrieveDataset it becomes A.
                    // A matching definition that lacks refQuery does not end the loop, and if
                    // nothing matches, queryName is not set.
                    for (Element qrd : els)
                    {

                        if (queryRetrieved != null)
                        {
                            // If there is a retrieved dataset specified, the definition name has to match
                            String name = qrd.attributeValue(NAME_ATTRIBUTE);
                            if (queryRetrieved.equals(name))
                            {
                                String val = qrd.attributeValue(REF_QUERY);
                                if (val != null)
                                {
                                    envMap.set(queryName, val);
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // ..otherwise, the first refquery value will do
                            String val = qrd.attributeValue(REF_QUERY);
                            if (val != null)
                            {
                                envMap.set(queryName, val);
                                break;
                            }
                        }
                    }
                }
            }

            // Handles two shapes: a command containing a connection child, and a connection
            // element passed as the command itself. When a connection element also holds a nested
            // connection, the outer element's children are loaded first and the nested
            // connection's children afterwards.
            boolean nestedConnectionElements = false;

            Element connection = command.element(CONNECTION_ELEMENT_NAME);
            if (command.getName().equals(CONNECTION_ELEMENT_NAME))
            {
                // Sometimes the element passed in is the connection element - use it as the connection in that case
                if (null == connection)
                {
                    connection = command;
                }
                else
                {
                    nestedConnectionElements = true;
                }
            }

            // Each name is terminated with ';' to match the lookup built in
            // loadRequestPACWithConnectionInfo.
            String excludeForSecurityConcerns = "serviceID;" + "password;";
            // Remove useless elements cluttering up the parameters
            String excludeUseless = "QFProviderType;";
            String excludeList = excludeForSecurityConcerns + excludeUseless;

            boolean metadataCommand = false;

            if (nestedConnectionElements)
            {
                loadRequestPACWithConnectionInfo(command, envMap, metadataCommand, excludeList);
            }

            if (connection != null)
            {
                // Only a Metadata command renames dataSource to modelPath; the outer-element pass
                // above always runs with false.
                metadataCommand = METADATA.equals(command.getName());
                loadRequestPACWithConnectionInfo(connection, envMap, metadataCommand, excludeList);
            }

            // The info element set on this environment takes precedence over the command's own
            // info child.
            Element info = mInfo;
            if (info == null)
            {
                info = command.element("info");
            }

            if (info != null)
            {
                // report
                Element reportElement = info.element(REPORT_ELEMENT_NAME);
                if (reportElement != null)
                {
                    envMap.set(REPORT_ELEMENT_NAME, reportElement.getText());
                }
                // startTime
                final String startTime = "startTime";
                Element startTimeElement = info.element(startTime);
                if (startTimeElement != null)
                {
                    envMap.set(startTime, startTimeElement.getText());
                }
            }
        }

        // Add IDs
        if (getRequestID() != null)
            envMap.set("requestID", getRequestID());
        if (getSubRequestID() != null)
            envMap.set("subRequestID", getSubRequestID());
        if (getModelPath() != null)
            envMap.set(MODELPATH, getModelPath());

        // requestPAC must already exist here; initializeRequestPAC creates it just before this
        // call.
        requestPAC.addParameterMap(envMap);

        // Cookies from the set-cookie variables of the request's SOAP header, added after the env map.
        IParameterMaps cookieMap = getOrCreateCookieMap();
        if (cookieMap != null)
        {
            requestPAC.addParameterMap(cookieMap);
        }
    }

    public IParameterMaps getOrCreateCookieMap()
    {

        if (cookieSupportEnabled == null)
        {
            XQEConfiguration config = XQEConfigurationManager.getInstance().getOrCreateXQEConfiguration();
            cookieSupportEnabled = config.getBooleanProperty("general.cookieSupport[@enabled]", false);
        }
        if (!cookieSupportEnabled) return null;

        if (mCookieMap == null)
        {
            // Created with the same request priority key as the "_env" map.
            ParameterMapsApp cookieMap = new ParameterMapsApp("cookies", IParameterMaps.EPRIORITY.CQE_REQUEST.getKey());
            loadSetCookiesIntoCookieMap(cookieMap);
            mCookieMap = cookieMap;
        }

        return mCookieMap;
    }

    /**
     * True only for an element node with non-empty text; null or non-element nodes give false.
     */
    private static boolean hasTextChild(Node aNode)
    {
        if (aNode == null || aNode.getNodeType() != Node.ELEMENT_NODE) return false;
        String txt = aNode.getText();
        return txt != null && txt.length() > 0;
    }

    /**
     * Each child of the envelope's cookieVars element supplies a name child and a value child, and
     * their text is trimmed; missing or empty text becomes an empty string. For example, name "
     * lang " and value "en" are stored as lang=en under the "cookies" map name. Returns without
     * change when there is no cookieVars element or it has no children.
     */
    private void loadSetCookiesIntoCookieMap(ParameterMapsApp cookieMap)
    {
        // Reads mRequestEnvelope directly, not the executor's envelope.
        BIBusEnvelope clientEnvelope = mRequestEnvelope;
        Element elmSetCookieVars = clientEnvelope.getCookieVars();
        if (elmSetCookieVars == null) return;

        List<Element> listSetCookieVars = elmSetCookieVars.elements();
        if (listSetCookieVars == null || listSetCookieVars.size() == 0) return;

        for (int idx = 0; idx < listSetCookieVars.size(); idx++)
        {
            Element eCookieNode = listSetCookieVars.get(idx);
            Element eCookieName = eCookieNode.element(NAME_ATTRIBUTE);
            Element eCookieValue = eCookieNode.element(VALUE_ATTRIBUTE);
            String sCookieName = "";
            String sCookieValue = "";
            if (hasTextChild(eCookieName))
            {
                sCookieName = eCookieName.getTextTrim();
            }
            if (hasTextChild(eCookieValue))
            {
                sCookieValue = eCookieValue.getTextTrim();
            }

            cookieMap.set("cookies", sCookieName, sCookieValue);

        }

    }

    /**
     * Looks for requestHints under the querySet, or under Metadata only when there is no querySet,
     * and turns its first parameterMap child into a new map named by its name attribute. The
     * priority attribute is parsed as a decimal integer, so a non-numeric value throws
     * NumberFormatException; without it, 1000 applies. Each parameterMapEntry adds its key and
     * value under the map name.
     */
    @SuppressWarnings("unchecked")
    private void loadRequestPACWithOverrideParameterMap(Element command)
    {
        if (command != null)
        {
            // Search for any request hints - where most of this information comes from
            Element querySet = command.element(QUERY_SET);
            Element metadata = command.element(METADATA);
            Element requestHints = null;

            if (querySet != null)
                requestHints = querySet.element(REQUEST_HINTS);
            else if (metadata != null)
                requestHints = metadata.element(REQUEST_HINTS);

            if (requestHints != null)
            {
                // Search for a parameterMap which provides input on parameters to create/set connection properties
                Element parameterMap = requestHints.element("parameterMap");
                if (parameterMap != null)
                {
                    String mapName = parameterMap.attributeValue(NAME_ATTRIBUTE);
                    int pri = DEFAULT_PRIORITY;
                    String priority = parameterMap.attributeValue("priority");
                    if (priority != null)
                        pri = Integer.parseInt(priority);
                    // Create a parameter map, using the default priority unless one is given
                    ParameterMapsApp requestHintsEnvMap = new ParameterMapsApp(mapName, pri);
                    List<Element> entries = parameterMap.elements("parameterMapEntry");
                    for (Element entry : entries)
                    {
                        String entryKey = entry.attributeValue("key");
                        String entryValue = entry.attributeValue(VALUE_ATTRIBUTE);
                        requestHintsEnvMap.set(mapName, entryKey, entryValue);
                    }
                    requestPAC.addParameterMap(requestHintsEnvMap);
                }
            }

        }
    }

    /**
     * Uses the planning environment's own model path as the metadata path.
     */
    @Override
    public ParameterAccessCoordinator getParameterAccessCoordinator(PlanningEnvironment planEnv)
    {
        return getParameterAccessCoordinator(planEnv, planEnv.getModelPath());
    }

    /**
     * Builds a new coordinator on every call. Request entries are added first, then the planning
     * environment's coordinator for the given metadata path, so request values are placed ahead of
     * planning values.
     */
    public ParameterAccessCoordinator getParameterAccessCoordinator(PlanningEnvironment planEnv, String metadataPath)
    {
        ParameterAccessCoordinator pac = new ParameterAccessCoordinator();

        // Add request PAC entries first
        pac.addParameterAccessCoordinator(getRequestPAC());

        pac.addParameterAccessCoordinator(planEnv.getPlanningPACMetadataPath(metadataPath));

        return pac;
    }

    public void setReportService(ReportService rs)
    {
        reportService = rs;
    }

    /**
     * When no service was set, builds a new ReportService from the CAM passport and cookies on
     * every call. It is not stored, so callers that need a single instance should keep the result.
     */
    public ReportService getReportService()
    {
        return (reportService == null) ? new ReportService(getCAMPassport(), getCookies()) : reportService;
    }

    /**
     * An executor's envelope takes precedence over the stored one.
     */
    public BIBusEnvelope getRequestEnvelope()
    {
        if (mCMRequestExecutor != null)
        {
            return mCMRequestExecutor.getEnvelope();
        }

        return mRequestEnvelope;
    }

    @Override
    public Element getBibusHeader()
    {
        // Return the header from executor if it is defined
        if (mCMRequestExecutor != null)
        {
            return mCMRequestExecutor.getHeader();
        }

        return mRequestEnvelope.getBIBusHeader();
    }

    public void setCMRequestExecutor(IMFWCMRequestExecutor executor)
    {
        mCMRequestExecutor = executor;
    }

    public boolean isCMRequestExecutorDefined()
    {
        return (mCMRequestExecutor != null);
    }

    /**
     * Without a configured executor, creates a simple one from the stored envelope and CAM
     * passport on each call. It is not stored, so isCMRequestExecutorDefined still returns false
     * afterwards.
     */
    public IMFWCMRequestExecutor getCMRequestExecutor()
    {
        if (mCMRequestExecutor == null)
            return new MFWSimpleCMRequestExecutor(mRequestEnvelope, camPassport);

        return mCMRequestExecutor;
    }

    /**
     * @return the collection of missing member identifiers found in a request
     */
    public Map<String, MissingMember> getRequestMissingMembers()
    {
        return this.missingMuns;
    }

    /**
     * Keeps the first mapping for a native name; a later call with the same name leaves the
     * earlier member unique name in place.
     */
    public void addMun(V5MemberUniqueName v5Mun, final String nativeName)
    {
        if (!this.v5MunMap.containsKey(nativeName))
        {
            this.v5MunMap.put(nativeName, v5Mun);
        }
    }

    public Map<String, V5MemberUniqueName> getV5Muns()
    {
        return this.v5MunMap;
    }

    /**
     * Extract (whatever can be extracted) from the command element. It does not merge any database connection
     * information, and is safe to be called multiple times. A null command element is permitted.
     * 
     * @param requestEnvelope
     *            biBus envelope to help provide values
     * @param commandElement
     *            command to be executed
     */
    public void extractParametersFromCommand(final BIBusEnvelope requestEnvelope, final Element commandElement)
    {
        // Gathers values from the command first and falls back to the envelope. The expression
        // locale comes from querySet expressionLocale or Metadata authoringLocale. Product and run
        // locale, service ID, package name, model path and capability passport come from the
        // connection. Request and sub-request IDs, includeEmptyCells and report path come from
        // command children. The setters at the end run with whatever was found, null included.
        String productLocaleString = null;
        String runLocaleString = null;
        String expressionLocaleString = null;
        String requestIDString = null;
        String subRequestIDString = null;

        if (commandElement != null)
        {
            Element connectionElement = commandElement.element(CONNECTION_ELEMENT_NAME);
            Element querySetElement = commandElement.element(QUERY_SET);

            if (null != querySetElement)
            {
                // Get the expression locale
                expressionLocaleString = querySetElement.attributeValue("expressionLocale");
            }
            else
            {
                // Metadata element
                Element metadataElement = commandElement.element(METADATA);
                if (metadataElement != null)
                {
                    expressionLocaleString = metadataElement.attributeValue("authoringLocale");
                }
            }

            // extract the <code>productLocale</code> from the
            // connection element.
            if (connectionElement != null)
            {
                Element productLocaleElement = null;
                Element runLocaleElement = null;
                productLocaleElement = connectionElement.element("productLocale");
                runLocaleElement = connectionElement.element("runLocale");

                if (productLocaleElement != null)
                {
                    productLocaleString = productLocaleElement.attributeValue(VALUE_ATTRIBUTE);
                }
                if (runLocaleElement != null)
                {
                    runLocaleString = runLocaleElement.attributeValue(VALUE_ATTRIBUTE);
                }

                // Assigns serviceID only when the element is present; otherwise the earlier value
                // stays.
                Element serviceIDElement = connectionElement.element("serviceID");
                if (serviceIDElement != null)
                {
                    serviceID = serviceIDElement.attributeValue(VALUE_ATTRIBUTE);
                }

                // The package name source depends on the command. A Metadata command reads
                // connection/dataSource, and a command with a querySet reads querySet/modelPath.
                // Otherwise connection/CMCacheContext is read as a cache context. Through
                // getPackageNameFrom, each branch may also set modelPath or the cache context.
                Element cmCacheElement = connectionElement.element(CM_CACHE_CONTEXT_ELEMENT_NAME);
                if (METADATA.equals(commandElement.getName()))
                {
                    packageName = this.getPackageNameFrom(connectionElement.element("dataSource"), false);
                }
                else if (null != querySetElement)
                {
                    packageName = this.getPackageNameFrom(querySetElement.element(MODELPATH), false);
                }
                else if (cmCacheElement != null)
                {
                    this.packageName = this.getPackageNameFrom(cmCacheElement, true);
                }
                // The model path falls back to the envelope's modelPath form value. The package
                // name is then parsed from that model path when no branch found one.
                if (null == modelPath && null != requestEnvelope)
                {
                    modelPath = requestEnvelope.getFormValue(MODELPATH);
                }
                if (null == packageName)
                {
                    packageName = this.extractPackageNameFromString(modelPath);
                }

                // capability passport
                final Element camCapabilityPassportElem = connectionElement.element(CAM_CAPABILITY_PASSPORT_ELEMENT_NAME);
                if (null != camCapabilityPassportElem)
                {
                    final String cookiePassport = camCapabilityPassportElem.attributeValue(VALUE_ATTRIBUTE);
                    this.setCAMCapabilityPassport(cookiePassport);
                }
            }

            Element requestIDElement = commandElement.element("requestID");
            if (null != requestIDElement)
            {
                requestIDString = requestIDElement.attributeValue(VALUE_ATTRIBUTE);
            }

            Element subRequestIDElement = commandElement.element("subRequestID");
            if (null != subRequestIDElement)
            {
                subRequestIDString = subRequestIDElement.attributeValue(VALUE_ATTRIBUTE);
            }

            //get includeEmptyCells property
            Element propertyElement = commandElement.element("property");
            if (null != propertyElement)
            {
                String propertyNameString = propertyElement.attributeValue(NAME_ATTRIBUTE);
                if ("includeEmptyCells".equals(propertyNameString))
                {
                    String propertyValueString = propertyElement.attributeValue(VALUE_ATTRIBUTE);
                    // Only the exact text "true" enables empty cells; a missing or other value
                    // disables them. Only the first property child is examined, and only when its
                    // name is includeEmptyCells.
                    boolean aIncludeEmptyCells = (propertyValueString != null && propertyValueString.equals("true") ? true : false);
                    setIncludeEmptyCells(aIncludeEmptyCells);
                }
            }

            Element reportPathElement = commandElement.element(REPORT_PATH_ELEMENT_NAME);
            if (null != reportPathElement)
            {
                // Element text takes precedence; the value attribute is used when the text is
                // empty.
                reportPath = reportPathElement.getText();
                if (reportPath == null || reportPath.length() == 0)
                {
                    reportPath = reportPathElement.attributeValue(VALUE_ATTRIBUTE);
                }
            }
        }

        // Envelope fallbacks: the request ID comes from the conversation context ID and the
        // product locale from user preferences. The run locale comes from the runLocale
        // preference, then from contentLocale.
        if (null != requestEnvelope)
        {
            // If we didn't find a request ID in the element, use the one from the envelope
            if (null == requestIDString)
            {
                requestIDString = requestEnvelope.getConversationContextID();
            }

            // If we didn't find a product locale in the element..
            if (null == productLocaleString)
            {
                // ..then try getting the productLocale from the envelope user preferences
                productLocaleString = requestEnvelope.getUserPreferenceValue("productLocale");
            }
            if (null == runLocaleString)
            {
                // ..then try getting the runLocale from the envelope user preferences
                runLocaleString = requestEnvelope.getUserPreferenceValue("runLocale");
                if (null == runLocaleString)
                {
                    // ..then try getting the contentLocale from the envelope user preferences
                    runLocaleString = requestEnvelope.getUserPreferenceValue("contentLocale");
                }
            }

            // If we didn't find an expression locale in the element
            if (expressionLocaleString == null && commandElement != null
                && GET_PARTIAL_DATASET_ELEMENT_NAME.equals(commandElement.getName()))
            {
                // For getPartialDataset requests, read it from the report specification
                expressionLocaleString = extractExpressionLocaleFromReportSpecification(requestEnvelope);
            }
        }

        this.setProductLocale(productLocaleString);
        this.setRunLocale(runLocaleString);
        this.setExpressionLocale(expressionLocaleString);
        this.setRequestID(requestIDString);
        this.setSubRequestID(subRequestIDString);
        // Every extraction resets the internal-query flag to false.
        this.setInternalQuery(false);
    }

    /**
     * Extract (whatever can be extracted) from the command element. It does not merge any database connection
     * information, and is safe to be called multiple times. A null command element is permitted.
     * 
     * @param commandElement
     *            command to be executed
     */
    public void extractParametersFromCommand(final Element commandElement)
    {
        // Same extraction without envelope fallbacks, so IDs and locales missing from the command
        // are passed as null.
        extractParametersFromCommand(null, commandElement);
    }

    /**
     * Extract, from the incoming request, those values needed at the request level. This method does not merge any
     * database connection information, and is safe to be called multiple times.
     * 
     * @param requestBody
     *            the XQE request body containing the command to be executed
     */
    public void extractParameters(final Element requestBody)
    {
        // Finds the command by the supported command names. When none matches, the command is
        // null, which the extraction accepts.
        extractParametersFromCommand(getCommandElement(requestBody));
    }

    /**
     * Reads the header in a fixed shape. CAM/CAMPassport supplies the passport element, and its id
     * text becomes the passport. tracking/sessionContext text becomes the biBus session ID, and
     * hdrSession/cookieVars supplies cookies. Absent elements leave the matching values unchanged.
     * biBusHeader must not be null, since element is called on it directly.
     */
    private void extractBiBusHeaderParameters(final Element biBusHeader)
    {

        setBiBusHeaderElement(biBusHeader);

        final Element camElem = biBusHeader.element(CAM_ELEMENT_NAME);
        if (null != camElem)
        {
            final Element camPassportElem = camElem.element(CAM_PASSPORT_ELEMENT_NAME);
            if (null != camPassportElem)
            {
                setCAMPassportElement(camPassportElem);
                final Element id = camPassportElem.element(ID_ELEMENT_NAME);
                if (null != id)
                {
                    setCAMPassport(id.getText());
                }
            }
        }

        final Element trackingElem = biBusHeader.element(TRACKING_ELEM_NAME);
        if (null != trackingElem)
        {
            final Element sessionIdElement = trackingElem.element(SESSION_CONTEXT_ELEM_NAME);
            if (null != sessionIdElement)
            {
                biBusSessionID = sessionIdElement.getText();
            }
        }

        extractCookiesAndSAPLogonTicket(biBusHeader);
    }

    /**
     * Reads the expressionLocale attribute, without namespace, of the first element of the report
     * specification held in the ui.spec form value. Returns null when there is no envelope or no
     * specification. Any parse failure is logged as a warning with the full specification text and
     * also yields null; a failure to close the reader is ignored.
     */
    private static String extractExpressionLocaleFromReportSpecification(final BIBusEnvelope requestEnvelope)
    {
        if (requestEnvelope == null)
            return null;
        String reportSpecification = requestEnvelope.getFormValue("ui.spec");
        if (reportSpecification == null)
            return null;
        String expressionLocaleString = null;
        XMLStreamReader reader = null;
        try
        {
            reader = StaxUtil.createXMLStreamReader(reportSpecification);
            StaxUtil.moveToElement(reader);
            expressionLocaleString = reader.getAttributeValue("", "expressionLocale");
        }
        catch (final Exception ex)
        {
            XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "RequestAdapter.V5Request", LogLevel.INFO);
            logger.log(LogLevel.WARN, String.format("The expression locale could not be extracted from the report specification: %s", reportSpecification), ex);
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (final XMLStreamException ex)
            {
                // ignore
            }
        }
        return expressionLocaleString;
    }

    /**
     * Reads the logging overrides from the biBus header.
     */
    public void initializeLoggingOverrides()
    {
        // Overrides are read from the current header, which is the executor's when one is set,
        // together with the session context ID.
        mLoggingOverrides = LoggingOverrides.extractFromBiBusHeader(getBibusHeader(), getSessionContextID());
    }

    /**
     * Each item of hdrSession/cookieVars with both name and value children becomes a cookie. The
     * map is created on the first such item and is sorted by name, and a repeated name keeps the
     * last value. The MYSAPSSO2 item's value is also kept as the SAP logon ticket.
     */
    private void extractCookiesAndSAPLogonTicket(Element biBusHeader)
    {
        final Element hdrSession = biBusHeader.element(HEADER_SESSION_ELEMENT_NAME);
        if (null != hdrSession)
        {
            final Element cookieVars = hdrSession.element(COOKIE_VARS_ELEMENT_NAME);
            if (null != cookieVars)
            {
                final List<Element> items = cookieVars.elements(ITEM_ELEMENT_NAME);
                for (Element item : items)
                {
                    final Element name = item.element(NAME_ATTRIBUTE);
                    final Element value = item.element(VALUE_ATTRIBUTE);
                    if (null != name && value != null)
                    {
                        final String nameStr = name.getText();
                        final String ticketText = value.getText();
                        if (nameStr != null && ticketText != null)
                        {
                            if (cookies == null)
                            {
                                cookies = new TreeMap<String, String>();
                            }
                            cookies.put(nameStr, ticketText);
                        }
                        // remember the SAP logon ticket
                        if (SAP_COOKIE_NAME.equals(nameStr))
                        {
                            sapLogonTicket = ticketText;
                        }
                    }
                }
            }
        }
    }

    /**
     * @param requestBody
     *            the SOAP request body
     * @return the command element
     */
    public static Element getCommandElement(final Element requestBody)
    {
        Element command = null;

        // Checks names in list order and stops at the first match; a body without any supported
        // command yields null.
        for (String commandName : SUPPORTED_COMMAND_NAMES)
        {
            command = requestBody.element(commandName);
            if (command != null)
            {
                break;
            }
        }
        return command;
    }

    /**
     * Creates a sibling environment for the same envelope and cancel registry. The copy takes this
     * environment's definition and is configured by the query engine. It then shares this
     * execution environment's multi-request context, connection element, connection pool and
     * cancel manager. copy.mExecutionEnvironment is read only after configureRequestEnvironment,
     * which the code relies on to provide it.
     */
    public RequestEnvironment duplicate()
    {
        RequestEnvironment copy = new RequestEnvironment(mRequestEnvelope,
                                                         this.mCancelableRequestRegistry);
        this.copyDefinitionToCopy(copy);
        QueryEngine.getInstance().configureRequestEnvironment(copy);
        IExecutionEnvironment newExecutionEnvironment = copy.mExecutionEnvironment;
        newExecutionEnvironment.setMultiRequestContext(this.mExecutionEnvironment.getMultiRequestContext());
        newExecutionEnvironment.setConnectionElement(this.mExecutionEnvironment.getConnectionElement());
        newExecutionEnvironment.setConnectionPool(this.mExecutionEnvironment.getConnectionPool());
        newExecutionEnvironment.setCancelManager(this.mExecutionEnvironment.getCancelManager());
        return copy;
    }

    /**
     * Copies identity, locale, model and tracing values field by field. The cookie map is copied
     * into a new TreeMap, so the two environments can change cookies separately. The request
     * coordinator, logging overrides and transformer are shared by reference. The copy gets a
     * fresh random sub-request ID and is marked internal. Bound parameters, missing members and
     * member unique names are not copied and start empty.
     */
    protected void copyDefinitionToCopy(RequestEnvironment copy)
    {
        copy.camPassport = this.camPassport;
        copy.camUserPassport = this.camUserPassport;
        copy.curTraceWriter = this.curTraceWriter;
        copy.mInfo = this.mInfo;
        copy.mTrace = this.mTrace;
        copy.expressionLocale = this.expressionLocale;
        copy.productLocale = this.productLocale;
        copy.runLocale = this.runLocale;
        copy.sessionContextID = this.sessionContextID;
        copy.requestID = this.requestID;
        copy.subRequestID = UUID.randomUUID().toString();
        copy.sapLogonTicket = this.sapLogonTicket;
        copy.sqlFilePath = this.sqlFilePath;
        copy.modelPath = this.modelPath;
        copy.modelType = this.modelType;
        if (cookies != null)
        {
            copy.cookies = new TreeMap<String, String>(this.cookies);
        }
        copy.packageName = this.packageName;
        copy.reportName = this.reportName;
        copy.randomSeed = this.randomSeed;
        copy.randomSeedSet = this.randomSeedSet;
        copy.responseMessageFolder = this.responseMessageFolder;
        copy.operationName = this.operationName;
        copy.environmentFactory = this.environmentFactory;
        copy.maResponseAttributeTransformer = this.maResponseAttributeTransformer;
        copy.requestPAC = this.requestPAC;
        copy.mLoggingOverrides = this.mLoggingOverrides;
        copy.setIncludeEmptyCells(this.getIncludeEmptyCells());

        copy.setInternal(true);
        copy.setValidateRequest(isValidateRequest());
        copy.setValidateMissingMembers(isValidateMissingMembers());
        copy.setDMRRequest(isDMRRequest());
        copy.setMixedRequest(isMixedRequest());
        copy.setDatasetPath(this.getDatasetPath());
        copy.setMacroInCommandBlocks(this.getMacroInCommandBlocks());
    }

    /**
     * Lighter copy with no cancel registry: it carries the definition and gets a session context
     * ID ending in "_preloadJoinGragh". Request validation is forced on, and only the connection
     * element is taken from this execution environment. The validation flag is set after
     * copyDefinitionToCopy, so it overrides the copied value.
     */
    public RequestEnvironment duplicatePartial()
    {
        RequestEnvironment copy = new RequestEnvironment(mRequestEnvelope);
        this.copyDefinitionToCopy(copy);
        copy.sessionContextID = copy.sessionContextID + "_preloadJoinGragh";
        copy.setValidateRequest(true);
        QueryEngine.getInstance().configureRequestEnvironment(copy);
        IExecutionEnvironment newExecutionEnvironment = copy.mExecutionEnvironment;
        newExecutionEnvironment.setConnectionElement(this.mExecutionEnvironment.getConnectionElement());
        return copy;
    }

    /**
     * Returns package name if specified by model path. Also sets model path if it is not already set.
     * 
     * @param contextElement
     * @param isCacheContext
     *            - i.e. it is from &lt;CMCacheContext&gt;
     * @return package name
     */
    private String getPackageNameFrom(final Element contextElement, boolean isCacheContext)
    {
        // Uses the value attribute, or the element text when the attribute is absent. For a
        // non-cache element the value also becomes modelPath, with type as modelType, but only if
        // modelPath is still null. For a cache element it becomes the CM cache context, but only
        // if none is set. Returns the package name parsed from the value.
        String value;

        if (contextElement == null)
        {
            return null;
        }

        value = contextElement.attributeValue(VALUE_ATTRIBUTE);

        if (value == null)
        {
            value = contextElement.getText();
            if (value == null)
            {
                return null;
            }
        }

        if (! isCacheContext && modelPath == null)
        {
            modelPath = value;
            String type = contextElement.attributeValue("type");
            if (type != null)
            {
                this.modelType = type;
            }
        }
        if (this.mCMCacheContext == null && isCacheContext)
        {
            this.setCMCacheContext(value);
        }
        return this.extractPackageNameFromString(value);
    }

    private String extractPackageNameFromString(String value)
    {
        String packageName;

        if (null != value)
        {

            final String packagePattern = "package[@name=";
            int index = value.indexOf(packagePattern);

            if (index < 0) return null;

            // extracted the package name
            index += packagePattern.length() + 1;
            String quote = value.substring(index - 1, index);
            int endIndex = value.indexOf(quote + "]", index);
            if (endIndex < index) return null;
            packageName = value.substring(index, endIndex);
        }
        else
        {
            packageName = null;
        }
        return packageName;
    }

    /**
     * Reads the model path from the querySet of the request document.
     * 
     * @return the existing model path
     */
    public String getModelPathFromRequestDocument()
    {

        // Walks from the multi-request context to the request document, root, querySet and
        // modelPath, returning null at the first missing step. The no-throw context getter means
        // an absent context also yields null.
        MultiRequestContext multiRequestContext = this.getExecutionEnvironment().getMultiRequestContextNoThrow();

        Document requestDocument = null;
        if (null != multiRequestContext)
        {
            requestDocument = multiRequestContext.getRequestDocument();
        }

        Element rootElement = null;
        if (null != requestDocument)
        {
            rootElement = requestDocument.getRootElement();
        }

        Element querySet = null;
        if (null != rootElement)
        {
            querySet = rootElement.element(QUERY_SET);
        }

        Element modelPath = null;
        if (null != querySet)
        {
            modelPath = querySet.element(MODELPATH);
        }

        String myModelPath = null;
        if (null != modelPath)
        {
            myModelPath = modelPath.getText();
        }
        return myModelPath;
    }

    /**
     * Reads the package name from the model path in the request document.
     * 
     * @return the current package name
     */
    public String getPackageFromRequestDocument()
    {

        // Same walk as getModelPathFromRequestDocument, then parses the package name from the
        // modelPath text.
        MultiRequestContext multiRequestContext = this.getExecutionEnvironment().getMultiRequestContextNoThrow();

        Document requestDocument = null;
        if (null != multiRequestContext)
        {
            requestDocument = multiRequestContext.getRequestDocument();
        }

        Element rootElement = null;
        if (null != requestDocument)
        {
            rootElement = requestDocument.getRootElement();
        }

        Element querySet = null;
        if (null != rootElement)
        {
            querySet = rootElement.element(QUERY_SET);
        }

        Element modelPath = null;
        if (null != querySet)
        {
            modelPath = querySet.element(MODELPATH);
        }

        String myPackageName = null;
        if (null != modelPath)
        {
            myPackageName = this.extractPackageNameFromString(modelPath.getText());
        }
        return myPackageName;
    }
    /**
     * 
     * Sets the migration base version
     * @param migrationBaseVersionValue
     */
    public void setMigrationBaseVersion(MigrationBaseVersionEnum migrationBaseVersionValue)
    {
        migrationBaseVersion = migrationBaseVersionValue;
    }

    /**
     * 
     * Converts the exposed representation to the internal enum value. Throws if the value is not a supported
     * base version.
     * @param migrationBaseVersionValue
     * @return the converted value
     */
    public static MigrationBaseVersionEnum convertMigrationBaseVersion(String migrationBaseVersionValue)
    {
        // Example: "2" gives DQM and "-1" gives NOT_DEFINED. "1" or null has no entry and throws
        // with the supported list.
        MigrationBaseVersionEnum migrateVersion = MigrationBaseVersionEnum.MIGRATE_BASE_VERSION_LOOKUP.get(migrationBaseVersionValue);
        if (migrateVersion == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.MIG_InvalidMigrationBaseVersion,
                                          migrationBaseVersionValue,
                                          SUPPORTED_MIGRATION_BASE_VERSIONS);
        }
        return migrateVersion;
    }
    /**
     * 
     * Gets the migration base version value
     * @return the migration base version
     */
    public MigrationBaseVersionEnum getMigrationBaseVersion()
    {
        return migrationBaseVersion;
    }
    public void setRetrieveDatasets(String [] queryNames)
    {
        retrieveDatasets = queryNames;
    }
    
    /**
     * Computes the names from rootElement only on the first call; once they are set, later calls
     * ignore rootElement and return the stored array.
     */
    public String[] getRetrieveDatasets(Element rootElement)
    {
        if (retrieveDatasets == null)
        {
            retrieveDatasets = getRetrieveDatasetsArray(rootElement);
        }
        return retrieveDatasets;
    }
    public void setResultsetFileName( String sResultsetFileName )
    {
    	resultsetFileName = sResultsetFileName;
    }
    public String getResultsetFileName()
    {
    	return resultsetFileName;
    }
    public void setNLastSavedQuery( int nNewLastSavedQuery )
    {
    	nLastSavedQuery = nNewLastSavedQuery;
    }
    public int getNLastSavedQuery()
    {
    	return nLastSavedQuery;
    }
    
    private String[] getRetrieveDatasetsArray(Element rootElement)
    {
        @SuppressWarnings("unchecked")
        List<Element> retrieveDatasetElements = rootElement.elements(RETRIEVE_DATASET);
        // One entry per retrieveDataset child of rootElement, in document order, holding its value
        // attribute; with no such children the array is empty.
        String[] queryResultDefinitionNames = new String[retrieveDatasetElements.size()];
        int retrieveDatasetElementIndex = 0;
        for (Element retrieveDatasetElement : retrieveDatasetElements)
        {
            queryResultDefinitionNames[retrieveDatasetElementIndex++] = retrieveDatasetElement.attribute(VALUE_ATTRIBUTE)
                    .getStringValue();
        }
        return queryResultDefinitionNames;
    }
 
    @Override
    public String[] getRetrieveDatasets()
    {
        return retrieveDatasets;
    }

    public IMAAttributeTransformer getMAResponseAttributeTransformer()
    {
        return maResponseAttributeTransformer;
    }

    public void setMAResponseAttributeTransformer(IMAAttributeTransformer transformer)
    {
        maResponseAttributeTransformer = transformer;
    }

    /**
     * Metrics information kept about a request.
     * 
     * @return RequestMetrics
     */
    public RequestMetrics getRequestMetrics()
    {
        return requestMetrics;
    }

    /**
     * Sets the metrics information kept about a request.
     * 
     * @param metrics
     */
    public void setRequestMetrics(final RequestMetrics metrics)
    {
        this.requestMetrics = metrics;
    }

    @Override
    public IQueryReuseManager getQueryReuseManager()
    {
        // Falls back to the shared QueryReuseManager instance and keeps it for later calls.
        if (queryReuseManager == null)
            queryReuseManager = QueryReuseManager.getInstance(); 
        return queryReuseManager;
    }
    
    public void setUpMFWContextHeader(MFWRequestContext context)
    {
        // Hands the MFW context either the executor or the envelope, never both, following the
        // same precedence as getRequestEnvelope.
        if (this.isCMRequestExecutorDefined())
        {
            context.setCMRequestExecutor(this.getCMRequestExecutor());
        }
        else
        {
            context.setBiBusEnvelope(this.getRequestEnvelope());
        }
    }

    /**
     * Returns the log directory for this request when logging is enabled, and stores it on the session context.
     * 
     * @return the new or existing logs directory for this request
     */
    public File getOrCreateReportLogsDir()
    {
        // Returns null without touching the session context when logging is disabled; otherwise it
        // records the directory on the session context on every call.
        if (!CollectXQELogs.isLoggingEnabled(this)) return null;
        File logsDir = TraceLogManager.getInstance().getLogDirectory(this);
        getExecutionEnvironment().getMultiRequestContext().getSessionContext().setReportLogsDir(logsDir);
        return logsDir;
    }
    
    /**
     * 
     * Marks the query as requiring a replan in the multi-request context
     * @param queryName
     */
    public void addQueryRequiresReplan(String queryName)
    {
        // Requires a multi-request context on the execution environment.
        this.mExecutionEnvironment.getMultiRequestContext().addQueryRequiresReplan(queryName);
    }

    /**
     * Records the parameter's name as bound
     * @param parameter
     */
    public void bindParameter(Parameter parameter)
    {
        // Stores the name only; binding two parameters with the same name keeps one entry.
        boundParameters.add(parameter.getParameterName());
    }

    /**
     * add a bound parameter name
     * @param parameter
     */
    public void addBoundParameter(String parameter)
    {
        boundParameters.add(parameter);
    }
    
    /**
     * @return newly bound parameters in this RequestEnvironment
     */
    @Override
    public Set<String> getBoundParameters()
    {
        // Returns the set itself, so changes made by the caller affect this environment.
        return boundParameters;
    }
    public void setSaveResultSet( boolean b )
    {
    	bSaveResultSet = b;
    }
    public boolean getSaveResultSet()
    {
    	return bSaveResultSet;
    }

    /**
     * Set to true for RSVP service
     * @param rsvp4j
     */
    public void setRSVP4J(boolean rsvp4j)
    {
        this.isRSVP4J = rsvp4j;
    }
    
    /**
     * 
     * @return true for RSVP service
     */
    public boolean getRSVP4J()
    {
        return this.isRSVP4J;
    }
    
    @Override
    public void setHttpServletRequest(HttpServletRequest servletRequest)
    {
        httpServletRequest = servletRequest;
    }

    @Override
    public HttpServletRequest getHttpServletRequest()
    {
        return httpServletRequest;
    }

    /**
     * Sets whether macro processing is enabled on command blocks
     * @param macroInCommandBlocks
     */
    public void setMacroInCommandBlocks(boolean macroInCommandBlocks)
    {
        bMacroInCommandBlocks = macroInCommandBlocks;
    }
    
    /**
     * 
     * @return true if to enable macro processing on command blocks
     */
    public boolean getMacroInCommandBlocks()
    {
        return bMacroInCommandBlocks;
    }

}
