package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWGatewayReuseIndicator;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.ModelNotFoundException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDatasource;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IFolder;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.ISecurityObject;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.dynamic.DMRelationship;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.IUndirectedGraph;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.UndirectedGraph;
import com.norbevia.xqe.util.ArrayWrapper;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqemfw4j.MFWUsageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * Metadata connection to a model through an MFW4J gateway.
 * It binds references to the corresponding metadata objects.
 */
public class MFWMetadataConnection implements MetadataConnection
{
    static final String GATEWAY_ID = "XQEMetadataGateway";
    private static final String QUERY_PROJECT = "/project";
    private static final String VALUE_STRING_CONSTANT = "value";
    private static final String NAME_STRING_CONSTANT = "name";
    private static final String TXT = ".txt";
    private static final String LOG_EVENT_GROUP = "MetadataConnection.MFW4J";
    private static final String LOGMSG_CONNECTED = "Established connection ";
    private static final String LOGMSG_CONNECTION_FAILED = "Connection failed ";
    private static final String LOGMSG_RELEASING = "Releasing connection ";
    private static final String LOGMSG_CAUSED_BY = "; Caused by: ";
    private static final String MSG_FAILED_TO_CONFIGURE_IPF = "Failed to configure IPF";
    private static final String PLUS = "+";
    private static final String EQUAL = "=";
    private static final String OPEN_QUERY_STRING_XPATH = "//*[";
    private static final String EQUAL_APOS = "='";
    private static final String CLOSE_XPATH = "']";
    private static final String CONTENT_PACKAGE_NAME = "/content/package[@name='";
    private static final String MODEL_NAME_MODEL = "']/model[last()]";
    public static final String DATASOURCE_PROPERTIES = "/project/dataSource/*";
    private static final String INDENT = "  ";
    private static final String PATH_SEPARATOR = "/";
    private static XQELogger logger = null;

    private String modelName = null;
    private String packageName = null;
    private String modelPath = null;
    private String expressionLocaleString = null;
    private Locale expressionLocale = null;
    private String contentLocaleString = null;
    private Locale contentLocale = null;
    private String productLocaleString = null;
    private Locale productLocale = null;
    private String defaultLocaleString = null;
    private Locale defaultLocale = null;

    private MFWMetadataSource metadataSource = null;
    private MFWMultiRequestGateway gateway = null;
    private MFWGatewayReuseIndicator reuseIndicator = null;
    
    
    private final AtomicBoolean connected = new AtomicBoolean(false);
    
    private static volatile boolean initializationComplete = false;

    private List<IDatasource> datasources;
    private ICube[] cubes;
    // Keeps a mapping of MFWMetadata objects that have been previously
    // retrieved, to avoid re-retrieval.
    private Map<ArrayWrapper<MFWMultiRequestHandle>, IMetadata> metadataHandleToObject = new HashMap<ArrayWrapper<MFWMultiRequestHandle>, IMetadata>();
    private Map<String, String> dataSourceProperties = null;
    
    private ParameterMapsModel modelParameterMaps = null;
    private ParameterMapsQI modelQIParameterMaps = null;

    private static final Pattern MODEL_PATH_PATTERN = Pattern
            .compile(".*/?package\\[@name=['\"](.*?)['\"]\\]");

    private MFWMultiRequestHandle projectHandle = null;
    /**
     * Shortcuts of the model; getting the shortcuts caches them.
     */
    private List<IMetadata> shortcuts = null;

    private List<IMetadata> entities = null;

    private List<IMetadata> relationships = null;

    private List<IMetadata> relationshipShortcuts = null;

    private List<IMetadata> dummyRelationships = null;

    private List<IMetadata> joins = null;

    // map to look up the shortcuts wrapping a querySubject
    private Map<IMetadata, List<IShortcut>> querySubjectToShortcut = new HashMap<IMetadata, List<IShortcut>>();

    private final class JoinGraph
    {
        private IUndirectedGraph mGraph = null;
        private HashMap<String, IMetadata> mIdToJoin = null;

        private JoinGraph(Governors governors)
        {
            buildGraph(governors);
        }

        private IUndirectedGraph getGraph(Governors governors)
        {
            return mGraph;
        }

        private HashMap<String, IMetadata> getIdToJoinMap(Governors governors)
        {

            return mIdToJoin;
        }

        private void buildGraph(Governors governors)
        {
            IUndirectedGraph newGraph = new UndirectedGraph();
            // Every entity is added as a node first, so that edges can refer to their ends by V5
            // unique name.
            for (IMetadata entObj : getEntities())
            {
                String entId = entObj.getV5UniqueName();
                newGraph.addNode(entId);
            }
            mIdToJoin = new HashMap<String, IMetadata>();
            for (IMetadata mdObj : getJoins(governors))
            {
                // Only IRelationship entries become edges. Other join entries are skipped.
                if (mdObj instanceof IRelationship)
                {
                    IRelationship joinObj = (IRelationship) mdObj;
                    String joinId = joinObj.getV5UniqueName();
                    mIdToJoin.put(joinId, joinObj);
                    newGraph.addEdge(joinObj.getV5UniqueName(), joinObj
                            .getLeftRefObjectId(), joinObj.getRightRefObjectId(),
                            RQPJoinPathFinder.Weight.Default.getWeight(), false);
                }
            }
            mGraph = newGraph;
        }
    }

    private SoftReference<JoinGraph> modelJoinGraph = new SoftReference<JoinGraph>(
            null);

    /**
     * Throw a not implemented runtime exception.
     */
    static void throwNotImplemented() throws XQERuntimeException
    {
        throw new XQERuntimeException (
                XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                "not implemented");
    }

    /**
     * Throw an invalid object runtime exception.
     */
    void throwInvalidObject(String message) throws XQERuntimeException
    {
        throw new XQERuntimeException(
                XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                "An attempt to construct invalid metadata object \"" + message + " "
                        + "\"");
    }

    /**
     * Throw an internal error.
     */
    void throwInternalError(String message) throws XQERuntimeException
    {
        throw new XQERuntimeException(
                XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                "internal error \"" + message + " " + "\"");
    }

    /**
     * This is synchronized and guarded by a volatile flag, so the global setup runs once per JVM.
     * It is retried on later calls if an earlier attempt threw.
     */
    public static synchronized void initializeRequiredComponents()
    {
        if(!initializationComplete)
        {
            ICCLConfiguration configuration = CCLConfigurationFactory.getInstance();
            
            try
            {
                configuration.init();
            } 
            catch (Exception e)
            {
                handleUnexpectedFailure(e);
                throw new XQERuntimeException(e);
            }
            
            // A failure to initialize IPF is only logged. A failure to configure it aborts,
            // leaving initializationComplete false.
            if (!LogIPFControl.initialize())
            {
                XQEDebugLog.out.println("Failed to initialize IPF");
            }
        
            if (!LogIPFControl.configure(configuration))
            {     
                XQEDebugLog.out.println(MSG_FAILED_TO_CONFIGURE_IPF);
        
                throw new RuntimeException(MSG_FAILED_TO_CONFIGURE_IPF);
            }
            
            initializationComplete = true;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getModelName()
     */
    public String getModelName()
    {
        return modelName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getPackageName()
     */
    public String getPackageName()
    {
        return packageName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getModelPath()
     */
    public String getModelPath()
    {
        return modelPath;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getExpressionLocaleString()
     */
    public String getExpressionLocaleString()
    {
        return expressionLocaleString;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getExpressionLocale()
     */
    public Locale getExpressionLocale()
    {
        // Each locale is converted lazily from its string and cached. This runs before connect
        // sets the strings.
        if(expressionLocale == null)
        {
            expressionLocale = LocaleConverter.strToLocale(getExpressionLocaleString());
        }
        return expressionLocale;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getContentLocaleString()
     */
    public String getContentLocaleString()
    {
        return contentLocaleString;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getContentLocale()
     */
    public Locale getContentLocale()
    {
        if(contentLocale == null)
        {
            contentLocale = LocaleConverter.strToLocale(getContentLocaleString());
        }
        return contentLocale;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getProductLocaleString()
     */
    public String getProductLocaleString()
    {
        return productLocaleString;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getProductLocale()
     */
    public Locale getProductLocale()
    {
        if(productLocale == null)
        {
            productLocale = LocaleConverter.strToLocale(getProductLocaleString());
        }
        return productLocale;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getDefaultLocaleString()
     */
    public String getDefaultLocaleString()
    {
        // The default locale is read once from the project and cached; it is null if the project
        // has no such property.
        if(defaultLocaleString == null)
        {
            defaultLocaleString = queryValue(getProjectHandle(), MFWModelRes.getInstance().RID_defaultLocale);
        }
        return defaultLocaleString;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getDefaultLocale()
     */
    public Locale getDefaultLocale()
    {
        if(defaultLocale == null)
        {
            defaultLocale = LocaleConverter.strToLocale(getDefaultLocaleString());
        }
        return defaultLocale;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        final StringBuilder buf = new StringBuilder();
        buf.append(MFWMetadataConnection.class.getName());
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

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#connect(java.lang.String,
     *      java.lang.String, java.lang.String, java.lang.String, java.lang.String,
     *      com.norbevia.xqe.query.engine.ExecutionEnvironment)
     */
    public void connect(final String connectionString,
                        final String theContentLocale,
                        final String theProductLocale,
                        final String theExpressionLocale,
                        final String userPassport,
                        final ExecutionEnvironment execEnv)
    {
        if (null == connectionString)
        {
            throw new IllegalArgumentException("connectionString");
        }
        if (null == execEnv)
        {
            throw new XQERuntimeException(
                    XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        final RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
        if (null == reqEnv)
        {
            throw new XQERuntimeException(
                    XQEMessageKeys.GEN_RequestEnvironmentMissing_INTERNAL);
        }
        // compareAndSet makes connect one-shot per instance. A second call fails with the
        // already-open key even if the first attempt threw partway through, because the flag is
        // not reset on failure.
        if (!connected.compareAndSet(false, true))
        {
            throw new XQERuntimeException(
                    XQEMessageKeys.MD_MetadataConnectionAlreadyOpen, getModelPath());
        }

        final XQELogger traceLogger = getLogger();
        this.modelName = connectionString;
        //
        // normalize model path
        this.modelPath = connectionString;
        boolean useModelxmlFile = false;
        // A path ending in model.xml is treated as a file on disk. The path is then not
        // normalized, and packageName stays null.
        if(modelPath.endsWith("model.xml"))
        {
            useModelxmlFile = true;
        }
        else
        {
            // Anything else is normalized to a content-store model path, for example "Sales"
            // becomes /content/package[@name='Sales']/model[last()].
            this.modelPath = verifyModelPath(connectionString);
            final Matcher m = MODEL_PATH_PATTERN.matcher(connectionString);
            if (m.find())
            {
                this.packageName = m.group(1);
            }
            else
            {
                //Did not find the package pattern try to use the connection string, quitepossible that is the package name.
                this.packageName = connectionString;
            }
        }
        try
        {
            // Global configuration and IPF logging must be initialized before the first MFW4J
            // gateway is opened.
            initializeRequiredComponents();
            
            if(useModelxmlFile)
            {
                metadataSource = MFWMetadataSource.create("modelFM");
                metadataSource.addConnectionItem("modelFilePath", modelPath);
            }
            else
            {
                // create Metadata Source
                metadataSource = createMFWMetadataSource(execEnv.getConnectionElement());
            }

            final MFWRequestContext aContext =
                MFWRequestContext.create(theProductLocale,
                                         theContentLocale,
                                         userPassport);
            aContext.setXQEExecutionEnvironment(execEnv);
            aContext.setBiBusEnvelope(reqEnv.getRequestEnvelope());
            aContext.setAdvancedIDResolution(true);
            aContext.setXQEUsageIndicatorService(new MFWUsageIndicator());
            if (null != execEnv.getConnectionElement()) 
            { // a connection string / session explicitely defined connection

                // pass connection spec in a clone
                final Element connectionSpec = 
                    (Element)execEnv.getConnectionElement().clone(); 
                
                aContext.setConnectionSpec(connectionSpec);
            }

            final MFWGateway gatewayImpl = MFWGateway.open(GATEWAY_ID, aContext, metadataSource);
            final MFWMultiRequestGateway.Parameters params = 
                MFWMultiRequestGateway.Parameters.fromRequestContext(aContext);
            
            gateway = new MFWMultiRequestGateway(execEnv
                                               , GATEWAY_ID
                                               , metadataSource
                                               , params
                                               , gatewayImpl);

            // The reuse indicator taken right after opening is the baseline that isStale compares
            // against.
            reuseIndicator = gateway.getReuseIndicator();
            // The project handle is persisted because every later relative query and locale lookup
            // starts from it.
            projectHandle = queryHandle(QUERY_PROJECT);
            projectHandle.persist();

            //  Set the query locales, resolved against the locales of the model
            expressionLocaleString = LocaleConverter.localeToStr(
                LocaleConverter.resolveLocale(theExpressionLocale, getLocales())
                );
            contentLocaleString = LocaleConverter.localeToStr(
                LocaleConverter.resolveLocale(theContentLocale, getLocales())
                );
            productLocaleString = theProductLocale;

        }
        catch(MFWException ex)
        {
            if(traceLogger.isOn(LogLevel.ERROR))
            {
                final StringBuilder logBuf = new StringBuilder();
                logBuf.append(LOGMSG_CONNECTION_FAILED);
                appendConnectionInfo(logBuf, metadataSource);
                logBuf.append(LOGMSG_CAUSED_BY);
                traceLogger.log(LogLevel.ERROR, logBuf.toString(), ex);
            }
            // MFW error code 100 is reported as ModelNotFoundException; every other MFWException
            // is rethrown unchanged.
            if(ex.getErrorCode() == 100)
            {
                throw new ModelNotFoundException(ex, modelPath);
            }
            throw ex;
        }
        catch (Exception ex)
        {
            if(traceLogger.isOn(LogLevel.ERROR))
            {
                final StringBuilder logBuf = new StringBuilder();
                logBuf.append(LOGMSG_CONNECTION_FAILED);
                appendConnectionInfo(logBuf, metadataSource);
                logBuf.append(LOGMSG_CAUSED_BY);
                traceLogger.log(LogLevel.ERROR, logBuf.toString(), ex);
            }
            throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, ex, getModelPath());
        }
        if(traceLogger.isOn())
        {
            final StringBuilder logBuf = new StringBuilder();
            logBuf.append(LOGMSG_CONNECTED);
            appendConnectionInfo(logBuf, metadataSource);
            traceLogger.log(logBuf.toString());
        }

        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        // An optional diagnostic dump of the whole model, written only when the
        // metadataService.dumpModel setting is true.
        if (configuration.getBooleanProperty("metadataService.dumpModel", false))
        {
            toFile(configuration.getXqeLogsDirectory() + "/model/" + getPackageName() + TXT);
        }
    }
    
    /**
     * Returns the model locales with the default locale moved to the front, so resolveLocale falls
     * back to it first. This throws a NullPointerException if the query yields null, for example
     * when there is no project handle.
     */
    List<String> getLocales()
    {
        List<String> locales = queryValues(getProjectHandle(), MFWModelRes.getInstance().RID_locale);
        for(String locale : locales)
        {
            if(locale.equals(getDefaultLocaleString()))
            {
                locales.remove(locale);
                locales.add(0, locale);
                // The break is required: the list is changed while being iterated, and the next
                // call to the iterator would fail.
                break;
            }
        }
        return locales;
    }

    /**
     * Parse the connection element properties and set them into a MetadataSource object.
     * 
     * @param connectionElm Element
     * @return MetadataSource
     */
    private MFWMetadataSource createMFWMetadataSource(final Element connectionElm)
    {
        // Each missing level of the connection element, and a missing modelType value, falls back
        // to a content-store lookup by model path.
        if (connectionElm == null)
        {
            return getDefaultMetadataSource();
        }

        final Element subConnectionElm = connectionElm.element("connection");
        if (subConnectionElm == null)
        {
            return getDefaultMetadataSource();
        }

        final Element connectionPropertiesElm = subConnectionElm
                .element("connectionProperties");
        if (connectionPropertiesElm == null)
        {
            return getDefaultMetadataSource();
        }

        final Element modelTypeElm = connectionPropertiesElm.element("modelType");
        if (modelTypeElm == null)
        {
            return getDefaultMetadataSource();
        }

        final String modelType = modelTypeElm.attributeValue(VALUE_STRING_CONSTANT);
        if (modelType == null)
        {
            return getDefaultMetadataSource();
        }

        final MFWMetadataSource aMetadataSrc = MFWMetadataSource.create(modelType);
        if ("modelFM".equals(modelType))
        {
            // For modelFM the search path is added before the explicit properties, so a
            // "cmSearchPath" property given in the element is added after it.
            aMetadataSrc.addConnectionItem("cmSearchPath", modelPath);
        }

        final List<Element> propertyItems = connectionPropertiesElm.elements("property");
        for (Element item : propertyItems)
        {
            final String itemName = item.attributeValue(NAME_STRING_CONSTANT);
            final String itemValue = item.attributeValue(VALUE_STRING_CONSTANT);
            aMetadataSrc.addConnectionItem(itemName, itemValue);
        }

        return aMetadataSrc;
    }

    /**
     * Returns a default MetadataSource searching the model path in the content store.
     * 
     * @return MetadataSource
     */
    private MFWMetadataSource getDefaultMetadataSource()
    {
        final MFWMetadataSource source = MFWMetadataSource.create("modelFM");
        source.addConnectionItem("cmSearchPath", modelPath);
        return source;
    }

    @SuppressWarnings("unused")
	Map<String, String> queryMetadataProperties(String queryString)
    {
        final MFWQuerySpec querySpec = MFWQuerySpec.create(queryString);

        final MFWMultiRequestHandle[] resultantHandles = getGateway().query(querySpec);

        final Map<String, String> propertiesMap = new HashMap<String, String>();
        for (int j = 0; j < resultantHandles.length; j++)
        {
            final MFWMultiRequestHandle handle = resultantHandles[j];
            if (handle.isProperty())
            {
                // Property names are interned because the same few names repeat across results.
                final String name = handle.getName().intern();
                final String value = getGateway().getPropertyValue(handle);
                propertiesMap.put(name, value);
            }
        }
        return propertiesMap;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#queryMetadata(java.lang.String)
     */
    public List<IMetadata> queryMetadata(String queryString)
    {
        List<IMetadata> metadataList = null;

        final MFWQuerySpec querySpec = MFWQuerySpec.create(queryString);

        MFWMultiRequestHandle[] resultantHandles = getGateway().query(querySpec);

        metadataList = mfwObjectsToMetadataObjects(resultantHandles);
        
        return metadataList;
    }
    
    /*
     * @param handle  the handle from which the query needs to be performed
     * @param queryString the query
     * @return list of {@link IMetadata}
     * This does an actual query every time.
     */

    List<IMetadata> queryMetadata(MFWMultiRequestHandle handle, String queryString)
     {
        List<IMetadata> metadataList = null;
        try
        {
            final MFWMultiRequestHandle[] handles = queryHandles(handle, queryString);
            metadataList = mfwObjectsToMetadataObjects(handles);
        } 
        catch (Exception e)
        {
            handleUnexpectedFailure (e);
            throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, e, getModelPath());
        }

        
        return metadataList;
     }
    

    private static void handleUnexpectedFailure (Throwable throwable)
    {
        final XQELogger infoLogger = getLogger();
        infoLogger.log(LogLevel.ERROR, "Unexpected MetadataResponseParser failure: ", throwable);
    }

    /* queryMetadata
     * 
     * Query the CM tree for children objects. Call this method with an array of 
     * MFWMultiRequestHandles containing preceding object handles (used to retrieve occurrence information 
     * for shortcut)
     * 
     */
    List<IMetadata> queryMetadata(MFWMultiRequestHandle[] handles, 
            short ridChild, 
            short ... ridDescendants)
    {
        List<IMetadata> metadataList = null;
        try
        {
            final MFWMultiRequestHandle[] queryHandles = 
                queryHandles(handles[handles.length-1], ridChild, ridDescendants);

            final List<MFWMultiRequestHandle> handleList =
                MFWMetadata.buildShortcutHandleList(handles, null);
            metadataList = new ArrayList<IMetadata>();
            for (MFWMultiRequestHandle queryHandle : queryHandles)
            {
                handleList.add(queryHandle);           
                final IMetadata obj = mfwObjectToMetadataObject(
                         handleList.toArray(new MFWMultiRequestHandle[handleList.size()]));
                if (obj != null)
                {
                    metadataList.add(obj);
                }
                handleList.remove(queryHandle);           
           }

        } 
        catch (XQERuntimeException e)
        {
            handleUnexpectedFailure(e);
            throw e;
        }
        catch (Exception e)
        {
            handleUnexpectedFailure (e);
            throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, e, getModelPath());
        }
        return metadataList;
    }    

    /* queryMetadata
     * 
     * Query the CM tree for children objects of a single handle.
     * 
     */
    List<IMetadata> queryMetadata(
            MFWMultiRequestHandle handle, 
            short ridChild, 
            short ... ridDescendants)
    {
        return queryMetadata(new MFWMultiRequestHandle[] {handle}, ridChild, ridDescendants);
    }    
    

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#queryMetadata(short, short[])
     */
    public List<IMetadata> queryMetadata(short ridChild, short ... ridDescendants)
    {
        return queryMetadata(getProjectHandle(), ridChild, ridDescendants);        
    }
    
    /* queryHandles
     * 
     * Query the CM tree for children attached to a root element.
     * 
     */
    MFWMultiRequestHandle[] queryHandles(MFWMultiRequestHandle handle, 
                                         final short ridChild, 
                                         short ... ridDescendants)
     {
        // A null handle yields null, not an empty array. Callers must check for it, as the loop
        // below does with descendants.
        if (handle == null)
        {
            // This will allow queries with invalid handles to return null
            return null;
        }
        // The recursion ends when no descendant RIDs remain, which returns the direct children of
        // the given RID.
        if(ridDescendants.length == 0) 
        {
            return getGateway().getObjectChildren(handle, ridChild);
        }

        final List<MFWMultiRequestHandle> queryHandleList = new LinkedList<MFWMultiRequestHandle>();
        for (MFWMultiRequestHandle childHandle : queryHandles(handle, ridChild, new short[0]))
        {
            // This walks one level per RID. For example, the RIDs (dataSource, cube) give the
            // cubes of every data source, collected across all branches.
            final short[] shrinkedDescendants = new short[ridDescendants.length - 1];
            System.arraycopy(ridDescendants, 1, shrinkedDescendants, 0, shrinkedDescendants.length);
            
            final MFWMultiRequestHandle[] descendants = queryHandles(childHandle, ridDescendants[0], shrinkedDescendants);
            if (descendants != null)
            {
                queryHandleList.addAll(Arrays.asList(descendants));
            }
        }
        return queryHandleList.toArray(new MFWMultiRequestHandle[0]);
    }  

    /**
     * Query a single CMObject node using XPATH. The result is returned as a MFWMultiRequestHandle array.
     * 
     * @param query a query String.
     * @return an array of {@link MFWMultiRequestHandle}.
     */
    MFWMultiRequestHandle[] queryHandles(
                        final MFWMultiRequestHandle handle,
                        final String query)
    {
        MFWMultiRequestHandle[] queryHandles = null;
        if(handle != null)
        {
            queryHandles = getGateway().queryObject(handle, MFWQuerySpec.create(query));
        }
        return queryHandles;
    }

    /**
     * Query a CMObject node using XPATH. The result is returned as a String list containing CMObject value.
     * 
     * @param query a query String.
     * @return a list of String.
     */
    List<String> queryValues(
                        final MFWMultiRequestHandle handle,
                        final String query)
    {
        List<String> queryValues = null;
        final MFWMultiRequestHandle[] queryHandles = queryHandles(handle, query);
        if(queryHandles != null)
        {
            queryValues = new ArrayList<String>(queryHandles.length);
            for(MFWMultiRequestHandle queryHandle : queryHandles)
            {
                queryValues.add(queryValue(queryHandle));
            }
        }
        return queryValues;
    }

    /**
     * Query a single CMObject node using XPATH. The result is returned as a MFWMultiRequestHandle array.
     * 
     * @param query a query String.
     * @return an array of {@link MFWMultiRequestHandle}.
     */
    MFWMultiRequestHandle[] queryHandles(
                        final String query)
    {
        final MFWMultiRequestHandle[] queryHandles = getGateway().query(MFWQuerySpec.create(query));
        return queryHandles;
    }

    /**
     * Query a CMObject node using XPATH. The result is returned as a String list containing CMObject value.
     * 
     * @param query a query String.
     * @return a list of String.
     */
    List<String> queryValues(
                        final String query)
    {
        List<String> queryValues = null;
        final MFWMultiRequestHandle[] queryHandles = queryHandles(query);
        if(queryHandles != null)
        {
            queryValues = new ArrayList<String>(queryHandles.length);
            for(MFWMultiRequestHandle queryHandle : queryHandles)
            {
                queryValues.add(queryValue(queryHandle));
            }
        }
        return queryValues;
    }

    /*
     * A utility function to query CMObjects using XPATH. The result is returned as a MFWMultiRequestHandle.
     * 
     * @param String query to be used for getting CMObjects using XPATH.
     * @return  CMObject handle.
     */
    MFWMultiRequestHandle queryHandle(String query)
    {
        MFWMultiRequestHandle queryHandle = null;
        final MFWMultiRequestHandle[] queryHandles = queryHandles(query);
        if(queryHandles != null && queryHandles.length > 0)
        {
            queryHandle = queryHandles[0];
        }
        return queryHandle;
    }

    /**
     * A utility function to query CMObjects using XPATH. The result is returned as a MFWMultiRequestHandle.
     * 
     * @param query String
     * @return CMObject handle
     */
    MFWMultiRequestHandle queryHandle(
                        final MFWMultiRequestHandle handle,
                        final String query)
    {
        MFWMultiRequestHandle queryHandle = null;
        final MFWMultiRequestHandle[] queryHandles = queryHandles(handle, query);
        if(queryHandles != null && queryHandles.length > 0)
        {
            queryHandle = queryHandles[0];
        }
        return queryHandle;
    }

    /*
     * A utility function to query an object attached to root object.
     * Do not call this function if intermediate elements are multiple. In this case you have
     * to call queryHandles.    
     * 
     * @param handle root object
     * @return  MFWMultiRequestHandle
     */
    MFWMultiRequestHandle queryHandle(
                        MFWMultiRequestHandle handle,
                        final short ridChild, 
                        final short ... ridDescendants)
    {
        MFWMultiRequestHandle queryHandle = null;
        // Only the first child is followed at each level. For multi-valued intermediates, use
        // queryHandles, as the doc above warns.
        final MFWMultiRequestHandle[] queryHandles = queryHandles(handle, ridChild, new short[0]);
        if(queryHandles != null && queryHandles.length > 0)
        {
            queryHandle = queryHandles[0];
        }
        for(short rid : ridDescendants) 
        {
            // A null from an earlier level carries through, because queryHandles returns null for
            // a null handle.
            queryHandle = queryHandle(queryHandle, rid, new short[0]);
        }
        return queryHandle;
    }

    /*
     * A utility function to query the values of object(s) attached to root object.    
     * 
     * @param root object
     * @param ridChild object ID
     * @param ridDescendants array of additional object IDs. The n=2 items are intermediate
     *      elements that are not interesting per se rather the last item(s) 
     * @return  list of values
     */
    List<String> queryValues(MFWMultiRequestHandle handle, 
                             final short ridChild, 
                             final short ... ridDescendants)
    {
        List<String> queryValues = null;
        final MFWMultiRequestHandle[] queryHandles = queryHandles(handle, ridChild, ridDescendants);
        if(queryHandles != null)
        {
            queryValues = new ArrayList<String>(queryHandles.length);
            for(MFWMultiRequestHandle queryHandle : queryHandles)
            {
                queryValues.add(queryValue(queryHandle));
            }
        }
        return queryValues;
    }

    /**
     * A utility function to query a single property with the given XPath.
     * @param query
     */
    String queryValue(String query) 
    {
        String queryValue = null;
        final MFWMultiRequestHandle handle = queryHandle(query); 
        if(handle != null)
        {
            queryValue = getGateway().getPropertyValue(handle);
        }
        return queryValue;
    }

    /*
     * A utility function to query a single property with the given XPath.
     * 
     * @param String query to be used for getting CMObjects using XPATH.
     * @return  property value.
     */
    String queryValue(MFWMultiRequestHandle handle, String query) 
    {
        String queryValue = null;
        final MFWMultiRequestHandle h = queryHandle(handle, query); 
        if(h != null)
        {
            queryValue = queryValue(h);
        }
        return queryValue;
    }

    /*
     * A utility function to query a single property attached to a parent object.
     * 
     * @param handle parent object
     * @return  property
     */
    String queryValue(
                         final MFWMultiRequestHandle handle, 
                         final short ridChild, 
                         final short ... ridDescendants) 
    {
        return queryValue(queryHandle(handle, ridChild, ridDescendants));
    }

    /**
     * @param handle to query
     * @return a single property referenced with MFWMultiRequestHandle
     */
    String queryValue(
        final MFWMultiRequestHandle handle) 
    {
        String queryValue = null;
        // Object handles yield null; only property handles have a value.
        if((handle != null) && (handle.isProperty()))
        {
            queryValue = getGateway().getPropertyValue(handle);
        }
        
        return queryValue; 
    }

    /*
     * (non-Javadoc)
     *  
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#bindMetadataReference(java.lang.String)
     */
    public IMetadata bindMetadataReference(String ref)
    {
        return bindMetadataReference(ref, null, null);
    }

    /*
     * (non-Javadoc)
     *  
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#bindMetadataReference(java.lang.String,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public IMetadata bindMetadataReference(String ref, PlanningEnvironment environment)
    {
        return bindMetadataReference(ref, environment, null);
    }

    /*
     * Binds the first metadata object returned by the given query.
     */
    protected IMetadata bindMetadataProperty(String queryString)
    {
        IMetadata result = null;
        final List<IMetadata> arrayItems = queryMetadata(queryString);
        // This assumes queryMetadata never returns null, which holds here because
        // mfwObjectsToMetadataObjects always builds a list.
        if (arrayItems.size() > 0)
        {
            result = arrayItems.get(0);
        }
        if (result == null)
        {
            throwCannotBindException(queryString);
        }
        return result;
    }

    /**
     * The value is pasted between single quotes without escaping, so a value that contains an
     * apostrophe changes the XPath.
     */
    private static String buildPropertyXPath(String propertyName,
                                         String propertyValue)
    {
        final StringBuffer queryBuffer = new StringBuffer();
        queryBuffer.append(OPEN_QUERY_STRING_XPATH);
        queryBuffer.append(propertyName);
        queryBuffer.append(EQUAL_APOS);
        queryBuffer.append(propertyValue);
        queryBuffer.append(CLOSE_XPATH);
        final String queryString = queryBuffer.toString();
        return queryString;
    }

    /**
     * Build XPATH searching for items with given ID value.
     * 
     * @param propertyValue CM Item ID to be used for searching.
     * @return XPATH for finding ID.
     */
    public static String buildIDXPath(String propertyValue)
    {
        return buildPropertyXPath("ID", propertyValue);
    }

    /**
     * Take a package name or a model path and return as a package[@name='packagename']/model[last()] string.
     * 
     * @param modelPath Model Path
     * @return normalized Model Path.
     */
    public static String verifyModelPath(String modelPath)
    {
        // Strings already containing package[@name='...'] are kept. Anything else is taken as a
        // package name and wrapped.
        final Matcher m = MODEL_PATH_PATTERN.matcher(modelPath);
        if (!m.find())
        {
            // Not a verified model path so attempt to create a model path from packageName.
            modelPath = CONTENT_PACKAGE_NAME + modelPath + MODEL_NAME_MODEL;
        }
        // If this looks like a model path then perhaps its got a
        // bad model name we can correct.
        if (modelPath.endsWith(CLOSE_XPATH) && modelPath.indexOf("/model") == -1)
        {
            modelPath = modelPath + "/model[last()]";
        }
        return modelPath;
    }

    /**
     * Returns the IMetadata equivalent to the given handle.
     * 
     * @param handle MFWMultiRequestHandle
     * @return IMetadata
     */
    /* package */synchronized IMetadata mfwObjectToMetadataObject(MFWMultiRequestHandle handle)
    {
        return mfwObjectToMetadataObject(new MFWMultiRequestHandle[] { handle });
    }
 
    /**
     * Returns the IMetadata equivalent to the given handles; objects other than query items
     * are cached by their last handle and preceding shortcut handles.
     * 
     * @param handles object
     * @return IMetadata object
     */
    synchronized IMetadata mfwObjectToMetadataObject(MFWMultiRequestHandle[] handles)
    {
        IMetadata metadata = null;
        if (handles.length > 0)
        {
            MFWMultiRequestHandle lastHandle = handles[handles.length-1];
            // Query items are rebuilt on every call and never cached, because
            // processMetadataForShortcut sets their parent query subject according to the full
            // handle path they were reached through.
            if (lastHandle.getName().equals("queryItem"))
            {
                metadata = newMFWMetadata(handles);
                processMetadataForShortcut(handles , metadata);
                return metadata;
            }
            List<MFWMultiRequestHandle> handleList = null;
            // Only the shortcut handles that precede the last handle are kept, so the cache key is
            // the shortcut path plus the target. Two routes to the same object through the same
            // shortcuts therefore share one cached instance.
            for (int i = 0; i < (handles.length - 1) ; i++)
	        {
                if (handles[i].getNameRID() == MFWModelRes.getInstance().RID_shortcut) 
	            { 	           
	               if (handleList == null) {
	                  handleList = new ArrayList<MFWMultiRequestHandle>();
	               }
	               handleList.add(handles[i]);
	            }
	        }
            if (handleList != null) {
               handleList.add(lastHandle);
               handles = handleList.toArray(new MFWMultiRequestHandle[handleList.size()]);
            }
            else
            {
               handles = new MFWMultiRequestHandle[] {lastHandle};
            }
            
            // Handles are persisted before they become a cache key. The cached object keeps these
            // handles for as long as the connection lives.
            for(final MFWMultiRequestHandle handle : handles)
            {
                handle.persist();
            }

            // The key is an ArrayWrapper, so lookups depend on how it compares the element
            // handles; a raw array would only match by identity.
            final ArrayWrapper<MFWMultiRequestHandle> handleArray = new ArrayWrapper<MFWMultiRequestHandle>(handles);

            metadata = metadataHandleToObject.get(handleArray);
            if (metadata == null)
            {
                // Since no IMetadata object is associated with this MFWMetadata
                // one must be created along with its child MFWMetadata objects.
                metadata = newMFWMetadata(handles);
                // if this is an object which was accessed using shortcut, then handle this object 
                // accordingly.

                processMetadataForShortcut(handles, metadata);
                // The object is stored only after the shortcut has been attached, so other callers
                // always get a fully wired object. The method is synchronized, so this
                // check-then-put cannot race.
                metadataHandleToObject.put(handleArray, metadata);
            }
        }

        return metadata;
    }
    
    /*
     * Returns a list of IMetadata objects based on the MFWHandle information provided. It expects
     * an array of array of MFWHandles. In this, the later handle in each subarray must come after 
     * the earlier handle, with the understaning that it is a child of it. This method finds 
     * the leaf node in each subarray/hierarchy and returns it inside the list
     */
    /* package */List<IMetadata> mfwObjectsToMetadataObjects(MFWMultiRequestHandle[][] mfwHandles)
    {
        List<IMetadata> metadataList = new ArrayList<IMetadata>();

        for (int i = 0; (mfwHandles != null && i < mfwHandles.length); i++)
        {
            IMetadata mdResult = mfwObjectToMetadataObject(mfwHandles[i]);
            if (mdResult != null)
            {
                metadataList.add(mdResult);
            }
        }

        return metadataList;
    }
    
    /**
     * Convert from array of MFWHandles to list of IMetadata objects.
     * 
     * @param mfwHandles MFWMultiRequestHandle[]
     * @return List<IMetadata> 
     */
    List<IMetadata> mfwObjectsToMetadataObjects(MFWMultiRequestHandle[] mfwHandles)
    {
        List<IMetadata> metadataList = new ArrayList<IMetadata>();

        for (int i=0; (mfwHandles != null && i<mfwHandles.length); i++)
        {
            IMetadata mdResult = mfwObjectToMetadataObject(mfwHandles[i]);
            if (mdResult != null)
            {
                metadataList.add(mdResult);
            }
        }
        
        return metadataList;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getNamedAttribute(com.norbevia.xqe.metadata.IMetadata,
     *      java.lang.String)
     */
    public String getNamedAttribute(IMetadata object, String attribute)
    {
        return (String) object.getProperty(attribute);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#initialiseObjectProperties(com.norbevia.xqe.metadata.IMetadata)
     */
    public IMetadata initialiseObjectProperties(IMetadata object)
    {
        return object;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#initialiseObjectChildren(com.norbevia.xqe.metadata.IMetadata)
     */
    public IMetadata initialiseObjectChildren(IMetadata object)
    {
        return object;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getParentObject(com.norbevia.xqe.metadata.IMetadata)
     */
    public IMetadata getParentObject(IMetadata object)
    {
        IMetadata parent = null;
        if(object instanceof MFWMetadata)
        {
            MFWMultiRequestHandle[] nodes = ((MFWMetadata)object).getHandles();
            MFWMultiRequestHandle node = nodes[nodes.length-1];
            // When the object came through a shortcut chain that does not end at this object, the
            // parent is resolved from the shortcut's own handles, so the parent lies inside the
            // model instead of on the referring path.
            if (object instanceof IAccessedViaShortcut && ((IAccessedViaShortcut) object).getShortcut() != null
                    && ((IAccessedViaShortcut) object).getShortcut().getTarget() != object)
            {
                // we have to have handles which correspond to the object within the model;
                // metadata handles coming from expression locations of columns contain handles to the first shortcuts
                // present on them where the actual object (in our example a dimension) may be one more shortcut away
                IShortcut shortcut = ((IAccessedViaShortcut) object).getShortcut();
                nodes = ((MFWMetadata) shortcut).getHandles();
                node = nodes[nodes.length - 1];
            }
            List<MFWMultiRequestHandle> nodeList = new ArrayList<MFWMultiRequestHandle>();
            // Shortcut handles on the path are kept in front of the parent handle, so the parent
            // is cached and wired under the same shortcut context as the child.
            for (int i=0; i<(nodes.length-1); i++)
	        {
                if (nodes[i].getNameRID() == MFWModelRes.getInstance().RID_shortcut) 
	            {
                    nodeList.add(nodes[i]);
	            }
	        }  
            if(node != null)
            {
                final MFWMultiRequestHandle parentNode = node.getParent(); 
                nodeList.add(parentNode);
                parent = mfwObjectToMetadataObject(nodeList.toArray(new MFWMultiRequestHandle[nodeList.size()]));

            }
            // The cube is used only when handle navigation produced nothing, which is the case for
            // dimensions whose handles lead nowhere further.
            if (parent == null && object instanceof IDimension)
            {
                // Special case: no parent found through the handles, so the
                // cube of the dimension is used as parent
                parent = ((IDimension)object).getCube();
            }
        }
        return parent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getRootNamespace()
     */
    public INamespace getRootNamespace()
    {
        final List<IMetadata> namespaces = queryMetadata(MFWModelRes.getInstance().RID_namespace);
        INamespace namespace = null;
        if(namespaces != null && namespaces.size() > 0)
        {
            final IMetadata obj = namespaces.get(0);
            if(obj instanceof MFWCube)
            {
                namespace = ((MFWCube)obj).getNamespace();
            }
            else
            {
                namespace = (INamespace)namespaces.get(0);
            }
        }
        return namespace;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getDatasources()
     */
    public List<IDatasource> getDatasources()
    {
        if(datasources == null)
        {
            // The data sources are cached on first use and survive until release.
            datasources = CollectionCast.downcast(queryMetadata(MFWModelRes.getInstance().RID_dataSource), IMetadata.class, IDatasource.class);
        }
        return datasources;
    }
    
    /**
     * Get a DataSource by name from the collection of DataSource.
     * 
     * @param dataSourceName the name of the DataSource.
     * @return DataSource
     */
    public IDatasource getDatasource(String dataSourceName)
    {
        for(IDatasource ds : getDatasources())
        {
            if(ds.getName().equals(dataSourceName))
            {
                return ds;
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getCube()
     */
    public ICube getCube()
    {
        throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "not supported");
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getCube(java.lang.String)
     */
    public ICube getCube(String name)
    {
        ICube cube = null;
        for(ICube modelCube : getCubes())
        {
          if (modelCube.getUniqueName().equals(name))
          {
            cube = modelCube;
            break;
          }
        }
        return cube;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getDataSourceProperties()
     */
    public Map<String, String> getDataSourceProperties()
    {
        if(dataSourceProperties == null)
        {
            dataSourceProperties = queryMetadataProperties(DATASOURCE_PROPERTIES);
        }
        return dataSourceProperties;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getCubes()
     */
    public ICube[] getCubes()
    {
        // The cubes of every data source are gathered once. They stay null if no list can be
        // built.
        if (cubes == null)
        {
            // Get the cubes of the DataSources.
            List<ICube> cubeList = CollectionCast.downcast(queryMetadata(MFWModelRes.getInstance().RID_dataSource,
                    MFWModelRes.getInstance().RID_cube), IMetadata.class, ICube.class);
            if (cubeList != null)
            {
                cubes = cubeList.toArray(new ICube[0]);
            }
        }
        return cubes;
    }

    /*
     * Binds a reference, optionally appending the resolved handle to the given context handles.
     */
    public IMetadata bindMetadataReference(String ref,
                                           PlanningEnvironment environment,
                                           MFWMultiRequestHandle[] contextHandles)
    {
        IMetadata mfwMetadata = null;
        try
        {
            // The reference is resolved by the gateway. Only the last resolved handle is appended
            // after the context handles, so the binding keeps the caller's shortcut path.
            MFWMultiRequestHandle[] resultantHandles = getGateway().resolveCrnID(ref);
            if (resultantHandles != null && resultantHandles.length > 0)
            {
                if(contextHandles != null && contextHandles.length > 0)
                {
                    MFWMultiRequestHandle handles[] = new MFWMultiRequestHandle[contextHandles.length+1];
                    
                    System.arraycopy(contextHandles, 0, handles, 0, contextHandles.length);
                    
                    handles[contextHandles.length] = resultantHandles[resultantHandles.length-1];
                    
                    resultantHandles = handles;
                }
                mfwMetadata = mfwObjectToMetadataObject(resultantHandles);
            }
        }
        catch (DataSourceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            handleUnexpectedFailure (e);
            throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, e, getModelPath());
        }

        // A reference that resolves to nothing or to a null object always throws; this method
        // never returns null.
        if(mfwMetadata == null)
        {
        	throwCannotBindException(ref);
        }
        return mfwMetadata;
    }

    /**
     * @param ref
     */
    private void throwCannotBindException(String ref) 
    {
    	// throw the genral binding error or a specific one for temp cube error
        if(ref.indexOf("[__ns_0].") != -1)
        {
            throw new XQERuntimeException(XQEMessageKeys.MD_MetadataBindingFailedTempCubProperty, ref);
        }
        else
        {
        	throw new XQERuntimeException( XQEMessageKeys.MD_MetadataBindingFailed, ref);
        }
    }
    

    // For objects that have been retrieved via shortcuts, handle the objects
    // by settting shortcut

	/**
	 * @param handles handles through which the object was retrieved
	 * @param metadata the object created for the handles
	 */
	private void processMetadataForShortcut(MFWMultiRequestHandle[] handles, IMetadata metadata)
	{
		IShortcut scObj = null;
		int sizeOfRemainingHandles = handles.length-1;
		int shortcutIdx = -1;
		// The search starts at handles.length-2, skipping the last handle, because the object
		// itself is never its own shortcut. The nearest preceding shortcut wins.
		for(int idx = sizeOfRemainingHandles-1; idx >= 0; idx--) 
		{
		    if (handles[idx].getName().equals("shortcut"))
		    {
		    	shortcutIdx = idx;
		    	break;
		    }
		}
		if (shortcutIdx == -1)
		{
			return; // bail out if no shortcuts
		}
		if((metadata instanceof MFWQueryItemOfQuerySubject))
		{
		    MFWQueryItemOfQuerySubject qiObj = (MFWQueryItemOfQuerySubject)metadata;
		    IQuerySubject parentQS = null;
		    int qsIndex = 0;
		    //find the closest earlier occurrences of querysubject and shortcut
		    for(int idx = sizeOfRemainingHandles-1; idx >= 0; idx--) 
		    {
		        if (handles[idx].getName().equals("querySubject"))
		        {
		        	qsIndex = idx;
		        	// These query subject and shortcut objects are built fresh instead of going
		        	// through the cache, so each query item gets its own parent wiring.
		        	parentQS = (IQuerySubject) newMFWMetadata(new MFWMultiRequestHandle[] {handles[idx]});
		        }
		        else if (idx == qsIndex - 1 && handles[idx].getName().equals("shortcut"))
		        {
		        	scObj = (IShortcut) newMFWMetadata(new MFWMultiRequestHandle[] {handles[idx]});
		        	break;
		        }
		    }
		   
		    if (parentQS != null && scObj != null)
		    {
		        qiObj.setQuerySubject(parentQS);
			    ((IAccessedViaShortcut)parentQS).setShortcut(scObj);
	            scObj.setTarget(parentQS);
		    }
			return;
		}
		
        // A shortcut is attached only when it is the immediate predecessor of the object. Deeper
        // shortcuts on the path are ignored here.
        if((metadata instanceof IAccessedViaShortcut) 
            && shortcutIdx ==  handles.length-2)
        {
               // This goes through the cache, so every object reached through the same shortcut
               // shares one IShortcut instance.
               scObj = (IShortcut)mfwObjectToMetadataObject( new MFWMultiRequestHandle[]{ handles[shortcutIdx]});
               ((IAccessedViaShortcut)metadata).setShortcut(scObj);                    
        }
	}

    /**
     * @param handle
     * @return String
     */
    public String toString(MFWMultiRequestHandle handle)
    {
    	return toString(handle, 1);
    }
    
    /**
     * @param handle
     * @param depthLimit
     * @return String
     */
    public String toString(MFWMultiRequestHandle handle, int depthLimit)
    {
    	return toString(handle, 0, depthLimit);
    }
    
    /**
     * @param handles
     * @return String
     */
    public String toString(MFWMultiRequestHandle[] handles)
    {
        return toString(handles, 1);
    }
    
    /**
     * Dumps the passed in meta-data objects to a string.
     * 
     * @param handles array of meta-data objects
     * @param depthLimit indicates the depth of the model items to be written out
     * @return String representation of the handles
     */
    public String toString(MFWMultiRequestHandle[] handles, int depthLimit)
    {
        final StringBuffer toString = new StringBuffer();
        for ( MFWMultiRequestHandle handle : handles )
        {
            toString.append(toString(handle, depthLimit)).append(MFWConstant.LINE_SEPARATOR);
        }
        
        return toString.toString();
    }
    
    /**
     * @param query
     * @return String
     */
    public String toString(String query)
    {
        return toString(MFWQuerySpec.create(query));
    }

    /**
     * Dumps the passed in query results to a string.
     * 
     * @param query the query that returns the results
     * @param depthLimit indicates the depth of the model items to be written out
     * @return String
     */
    public String toString(String query, int depthLimit)
    {
        return toString(MFWQuerySpec.create(query), depthLimit);
    }
    
    /**
     * Dump the entire model into a string.
     * 
     * @param depthLimit of the items to be written out
     * @return String
     */
    public String toString(int depthLimit)
    {
        return toString(QUERY_PROJECT, depthLimit);
    }
    
    /**
     * Dump the entire model.
     */
    public boolean toFile()
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        String xqeLogsFolder = configuration.getXqeLogsDirectory();
    	return toFile(xqeLogsFolder + PATH_SEPARATOR + getPackageName() + TXT);
    }
    
    /**
     * Dump the entire model to a file.
     * 
     * @param fileName file name of the file to be written to
     * @return true if successful
     */
    public boolean toFile(String fileName)
    {
        return MFWMetadataConnection.toFile(fileName, toString(Integer.MAX_VALUE));
    }

    /**
     * Writes to the full model file name, including any directories needed
     * 
     * @param fileName full path and file name, directories are created if needed
     * @param content String to be written to the file
     * @return boolean
     */
    public static boolean toFile(String fileName, String content)
    {
    	boolean success = true;
    	OutputStreamWriter fileWriter = null;
    	try
    	{
    		// Forward slashes are preferred; a backslash is tried only when there are none. Parent
    		// directories are created before the file is opened.
    		int pathSeparatorIndex = fileName.lastIndexOf(PATH_SEPARATOR);
    		if(pathSeparatorIndex == -1)
    		{
    			pathSeparatorIndex= fileName.lastIndexOf("\\");
    		}
    		if(pathSeparatorIndex != -1)
    		{
    			String dirPath = fileName.substring(0, pathSeparatorIndex);
    			new File(dirPath).mkdirs();
    		}

    		// Any IOException is logged and rethrown, so success is never returned as false; the
    		// writer is not closed if the write fails.
    		fileWriter = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
    	}
       	catch (IOException e)
    	{
    		success = false;
       		getLogger().log(LogLevel.ERROR, e);
           	throw new XQERuntimeException(e);
    	}

    	if(fileWriter != null)
    	{
    		try
    		{
				fileWriter.write(content);
			}
    		catch (IOException e)
    		{
    			success = false;
        		getLogger().log(LogLevel.ERROR, e);
            	throw new XQERuntimeException(e);
			}
    	}
    	
    	if(fileWriter != null)
    	{
    		try
    		{
				fileWriter.close();
			}
    		catch (IOException e)
    		{
    			success = false;
        		getLogger().log(LogLevel.ERROR, e);
            	throw new XQERuntimeException(e);
			}
    	}
    	
    	return success;
    }

   /**
     * Dump the CMObjects found by the query from the specified CMObject.
     * 
     * @param handle to dump
     * @return String buffer
     */
    public String toString(MFWMultiRequestHandle handle, String query)
    {
       return toString(handle, MFWQuerySpec.create(query), 1);
    }

    /**
     * Dump the CMObjects found by the query from the specified CMObject, up to the given depth.
     */
    public String toString(MFWMultiRequestHandle handle, String query, int depthLimit)
    {
    	return toString(handle, MFWQuerySpec.create(query), depthLimit);
    }
    
	private String toString(final MFWMultiRequestHandle handle, final int depth, final int depthLimit)
    {
        // Recursion stops past depthLimit. Depth 0 is the given handle, and its children are
        // indented by depth.
        if (depth > depthLimit 
            || getGateway() == null 
            || handle == null)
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
                        for (int i = 0; i < depth; i++)
                        {
                            toString.append(INDENT);
                        }
                        toString.append(children[k].getName()).append(EQUAL).append(
                                                    getGateway().getPropertyValue(children[k])).append(
                                                                                        MFWConstant.LINE_SEPARATOR);
                    }
                    else if (children[k].isObject())
                    {
                        for (int i = 0; i < depth; i++)
                        {
                            toString.append(INDENT);
                        }
                        toString.append(PLUS).append(children[k].getName()).append(
                                                             MFWConstant.LINE_SEPARATOR);
                        toString.append(toString(children[k], depth+1, depthLimit));
                    }
                }
            }
            else if (handle.isProperty())
            {
                for (int i = 0; i < depth; i++)
                {
                    toString.append(INDENT);
                }
                toString.append(handle.getName()).append(EQUAL).append(
                                            getGateway().getPropertyValue(handle)).append(MFWConstant.LINE_SEPARATOR);
            }
        }
        catch (Exception exception)
        {
            toString.append(exception.toString());
            
            getLogger().log(LogLevel.ERROR, exception);
        }
        return toString.toString();
    }

	/**
     * @param mfwQuerySpec
     * @return String
     */
    private String toString(MFWQuerySpec mfwQuerySpec)
    {
         return toString(mfwQuerySpec, 1);
    }
     
 	/**
     * @param mfwQuerySpec
     * @param depthLimit
     * @return String
     */
    private String toString(MFWQuerySpec mfwQuerySpec, int depthLimit)
    {
        String toString = null;
        try
        {
            toString = toString(getGateway().query(mfwQuerySpec), depthLimit);
        } 
        catch (Exception exception)
        {
            toString = exception.toString();
            
            getLogger().log(LogLevel.ERROR, exception);
        }
        
        return toString;
    }
    
    /**
     * @param handle
     * @param mfwQuerySpec
     * @param depthLimit
     * @return String
     */
    private String toString(
        final MFWMultiRequestHandle handle,
        final MFWQuerySpec mfwQuerySpec,
        final int depthLimit)
    {
        final StringBuffer toString = new StringBuffer();
        try
        {
            final MFWMultiRequestHandle[] handles =
                getGateway().queryObject(handle, mfwQuerySpec);
            for (MFWMultiRequestHandle nodeHandle : handles)
            {
                toString.append(toString(nodeHandle, depthLimit)).append(MFWConstant.LINE_SEPARATOR);
            }
        }
        catch (Exception exception)
        {
            toString.append(exception.toString());

            getLogger().log(LogLevel.ERROR, exception);
        }
        return toString.toString();
    }


    /**
     * @param handles
     * @return MFWMetadata
     */
    private MFWMetadata newMFWMetadata(final MFWMultiRequestHandle[] handles)
    {
        return MFWMetadataFactory.newInstance(this, handles);
    }
    
    public MFWMultiRequestGateway getGateway()
    {
        return gateway;
    }
    
    public boolean isConnected()
    {
        return connected.get();
    }

    /**
     * A released connection is always stale. Otherwise it is stale when the gateway's current
     * reuse indicator differs from the one captured at connect.
     */
    public boolean isStale()
    {
        return isConnected() 
            ? (!reuseIndicator.equals(gateway.getReuseIndicator()))
            : true;
    }
    
 
    /**
     * compareAndSet makes release idempotent. Only the first call clears state, and later calls
     * return at once.
     */
    public synchronized void  release() 
    {    
        if(!connected.compareAndSet(true, false)) {
            return;
        }
        
        final XQELogger infoLogger = getLogger();
        if(infoLogger.isOn(LogLevel.INFO))
        {
            final StringBuilder buffer = new StringBuilder();
            buffer.append(LOGMSG_RELEASING);
            appendConnectionInfo(buffer, metadataSource);
            infoLogger.log(LogLevel.INFO, buffer.toString());
        }        
        // After release, getGateway returns null, and any query method then throws a
        // NullPointerException. The shortcut, relationship and join caches are not cleared.
        gateway = null;
        reuseIndicator = null;
    	if(null != dataSourceProperties) {
    		dataSourceProperties.clear();
    		dataSourceProperties = null;
        }        
    	if(null != datasources) {
    		datasources.clear();
    		datasources = null;
        }        
    	// The handle cache is set to null, not just cleared, so mfwObjectToMetadataObject fails
    	// after release instead of repopulating.
    	if(null != metadataHandleToObject) {
    		metadataHandleToObject.clear();
    		metadataHandleToObject = null;
        }        
    	metadataSource = null;
    }

    /**
     * @return Logger
     */
    private static XQELogger getLogger(){
        if (null == logger) {
            logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", LOG_EVENT_GROUP, LogLevel.INFO);
        }
        return logger;
    }

    /**
     * Get the parameter maps of the model.
     * 
     * @return parameter map Tree
     */
    public ParameterMapsModel getParameterMapsModel()
    {
        // The parameter map tree is built once from the project's parameterMaps children.
        if(modelParameterMaps == null)
        {
            modelParameterMaps = 
                new ParameterMapsModel(this,
                                      queryHandles(getProjectHandle(), MFWModelRes.getInstance().RID_parameterMaps));
        }
        return modelParameterMaps;
    }
    
    /**
     * @param dataSource name of the DataSource
     * @param catalog  name of Catalog
     * @param schema   name of Schema
     * @param name     name of the Table/Routine
     * @param isTable determines that the returning metadata object type. If false return IAsUDTSubroutine else return ITable
     * @return List of IMetadata object representing Table/Routine
     */
    public List<IMetadata> getPhysicalMetadata(final String dataSource, 
                                              final String catalog, 
                                              final String schema, 
                                              final String name, 
                                              final boolean isTable)
    {
        if (isTable)
        {   
            return getPhysicalMetadataViaCRN(dataSource, catalog, schema, name);
        }

        return getPhysicalMetadataViaXPath(dataSource, catalog, schema, name, isTable);
    }

    /**
     * Bind physical metadata (tables) by its multi-part ID
     * @param dataSource
     * @param catalog
     * @param schema
     * @param name
     * @return
     */
    private List<IMetadata> getPhysicalMetadataViaCRN(
        final String dataSource, 
        final String catalog, 
        final String schema, 
        final String name)
    {
        final StringBuffer multiPartID = new StringBuffer();

        multiPartID.append("[:physicalSources]");
        multiPartID.append(".");
        // The bracketed part is left out when the data source or name is null, while a null
        // catalog or schema becomes an empty []. For example, ds, null, S, T gives
        // [:physicalSources].[ds].[].[S].[T].
        if (dataSource != null)
        {
            multiPartID.append(String.format("[%1$s]", dataSource));
        }
        multiPartID.append(".");
        if (catalog != null)
        {
            multiPartID.append(String.format("[%1$s]", catalog));
        }
        else
        {
            multiPartID.append(String.format("[%1$s]", ""));
        }
        multiPartID.append(".");
        if (schema != null)
        {
            multiPartID.append(String.format("[%1$s]", schema));
        }
        else
        {
            multiPartID.append(String.format("[%1$s]", ""));
        }
        multiPartID.append(".");
        if (name != null)
        {
            multiPartID.append(String.format("[%1$s]", name));
        }
        IMetadata metadata = null;
        List<IMetadata> list = new ArrayList<IMetadata>();
        try
        {
            metadata = bindMetadataReference(multiPartID.toString());
            list.add(metadata);

            return list;
        }   
        catch (XQERuntimeException ex)
        {
            // Only the plain binding failure is swallowed, giving an empty list. The temp-cube key
            // and other errors propagate.
            if (ex.getMessageKey() != XQEMessageKeys.MD_MetadataBindingFailed)
            {
                throw ex;
            }       
        }
        return list;
    }
    
    /**
     * Query the model tree to get physical metadata (subroutines)
     * @param dataSource
     * @param catalog
     * @param schema
     * @param name
     * @param isTable
     * @return
     */
    private List<IMetadata> getPhysicalMetadataViaXPath(
        final String dataSource, 
        final String catalog, 
        final String schema, 
        final String name, 
        final boolean isTable)
    {
        final StringBuffer xpath = new StringBuffer();

        xpath.append("/project/physicalSource");
        xpath.append(String.format("[name=\'%1$s\']",dataSource));
        xpath.append("/catalog");
        if (catalog != null)
        {
            xpath.append(String.format("[name=\'%1$s\']",catalog));
        }
        else
        {
            xpath.append(String.format("[name=\'%1$s\']",""));
        }
        xpath.append("/schema");
        if (schema != null)
        {
            xpath.append(String.format("[name=\'%1$s\']",schema));
        }
        else
        {
            xpath.append(String.format("[name=\'%1$s\']",""));
        }
    
        if (isTable)
        {
            xpath.append("/");
            xpath.append("table");
            xpath.append(String.format("[name=\'%1$s\']",name));
        }
        else
        {
            xpath.append("/");
            xpath.append("subroutine");
            xpath.append(String.format("[canonicalName=\'%1$s\']",name));
        }
        
        return queryMetadata(xpath.toString());
    }

    public List<IMetadata> getFunction(String name)
    {
        final String format = "/project/namespace/function[/name/__Value=\'%1$s\']";
        final String xPath = String.format(format, name);
        
        final List<IMetadata> mdList = queryMetadata(xPath);
        return mdList;
    }
    
    /**
     * Get scopeRelationship which either definition refers to or parent by id
     * @param id Id of definition or parent
     * @return array of scopeRelationship
     */
    public IScopeRelationship[] getScopeRelationships(String id)
    {
        ArrayList<IScopeRelationship> scopeRelationships = new ArrayList<IScopeRelationship>();
        
        // first query for parents
        String format = "/project/namespace//scopeRelationship[leftrefobj=\'%1$s\']";
        // Parents are added before definitions. A relationship matching on both sides appears
        // twice.
        String xPath = String.format(format, id);
        
        for(MFWMultiRequestHandle handle: queryHandles(xPath))
        {
            scopeRelationships.add((IScopeRelationship) mfwObjectToMetadataObject(handle));
        }
        
        // then query for definitions
        format = "/project/namespace//scopeRelationship[rightrefobj=\'%1$s\']";
        xPath = String.format(format, id);
        
        for(MFWMultiRequestHandle handle: queryHandles(xPath))
        {
            scopeRelationships.add((IScopeRelationship) mfwObjectToMetadataObject(handle));
        }
        
        return scopeRelationships.toArray(new IScopeRelationship[scopeRelationships.size()]);
    }

    /**
     * Get the QI parameter maps of the model.
     * It is similar to parameterMaps but it uses queryItems references instead of expression. 
     * @return QI parameter map Tree
     */
    public ParameterMapsQI getQIParameterMapsModel()
    {
        if(modelQIParameterMaps == null)
        {
            modelQIParameterMaps = 
                new ParameterMapsQI(this,
                                      queryHandles(getProjectHandle(), MFWModelRes.getInstance().RID_parameterMaps));
        }
        return modelQIParameterMaps;
    }
    
    /***
     * Append connection infomation; only the names of the signon items are shown.
     * @param buffer StringBuilder
     * @param mdSrc MFWMetadataSource
     */
    private static void  appendConnectionInfo (
        final StringBuilder buffer,
        final MFWMetadataSource mdSrc)
    {
        if (null == mdSrc)
        {
            buffer.append("[no metadataSource]");
            return;
        }
        final String type = mdSrc.getType(); 
        final Map<String, Object> connInfo = mdSrc.getConnectionInfo();
        final Map<String, Object> signonInfo = mdSrc.getSignonInfo();
        buffer.append("[type=").append(type);
        buffer.append(",connectionInfo=").append(connInfo);
        // Only the sign-on keys are logged, never their values.
        buffer.append(",signonInfo=").append(signonInfo == null ? null : signonInfo.keySet());
        buffer.append("]"); 
    }
    
    MFWMultiRequestHandle getProjectHandle() {
        return projectHandle;
    }

    // This builds a list of shortcuts for each querySubject. It is called from getShortcuts().
    private void addShortcutToQuerySubjectMap(IShortcut shortcut)
    {
        final IMetadata target = shortcut.getTarget();        
        
        List<IShortcut> allShortcuts = querySubjectToShortcut.get(target);
        if (allShortcuts == null)
        {
            allShortcuts = new ArrayList<IShortcut>();
            querySubjectToShortcut.put(target, allShortcuts);
        }
        allShortcuts.add(shortcut);        
    }

    // This returns the list of shortcuts for a given querySubject. If you pass a shortcut it will return all the
    // shortcuts for its target querySubject
    public List<IShortcut> getAllShortcuts(IMetadata shortcutOrQuerySubject)
    {
        IMetadata target = shortcutOrQuerySubject;
        
        if (target instanceof IShortcut)
        {
            target = ((IShortcut)shortcutOrQuerySubject).getTarget();
        }

        // make sure we have populated the shortcuts.
        getShortcuts();
        
        // find all the shortcuts that point to the query subject
        final List<IShortcut> allShortcuts = querySubjectToShortcut.get(target);
        
        return allShortcuts;
    }

    /**
     * Shortcuts are loaded once. Only those targeting query subjects or dimensions are kept and
     * indexed by target for getAllShortcuts.
     */
    private List<IMetadata> getShortcuts()
    {
        if (shortcuts == null)
        {
            shortcuts = mfwObjectsToMetadataObjects(getGateway().lookupObjectsByType((short) 243));
            
            // keep only the shortcuts to query subjects and dimensions
            for (final Iterator<IMetadata> scIter = shortcuts.iterator(); scIter.hasNext();)
            {
                IShortcut sc = (IShortcut) scIter.next();
    
                if (!(sc.getTarget() instanceof IQuerySubject) &&!(sc.getTarget() instanceof IDimension))
                {
                    scIter.remove();
                }
                else
                {
                    addShortcutToQuerySubjectMap(sc); // This gets all the shortcuts for a QuerySubject
                }
            }
        }

        return shortcuts;
    }

    public synchronized List<IMetadata> getRelationships()
    {
        if (relationships == null)
        {
            relationships = mfwObjectsToMetadataObjects(getGateway().lookupObjectsByType((short) 246));
        }
        return relationships;
    }

    public synchronized List<IMetadata> getRelationshipShortcuts()
    {
        if (relationshipShortcuts == null)
        {
            relationshipShortcuts = mfwObjectsToMetadataObjects(getGateway().lookupObjectsByType(
                (short) 247));
        }
        return relationshipShortcuts;
    }

    /**
     * The joins are built once from relationships, shortcut-derived dummy relationships and
     * relationship shortcuts. Governors are consulted only on the first call, so later calls with
     * different governors get the cached list.
     */
    public synchronized List<IMetadata> getJoins(Governors governors)
    {
        if (joins == null)
        {
            joins = new ArrayList<IMetadata>();
            joins.addAll(getRelationships());
            joins.addAll(getDummyRelationships(governors));
            joins.addAll(getRelationshipShortcuts());
        }
        return joins;
    }
    
    /**
     * Dummy relationships are cached after the first call. As with getJoins, only the first call's
     * governors decide which shortcuts count as aliases.
     */
    public synchronized List<IMetadata> getDummyRelationships(Governors governors)
    {
        IMetadata target;
        IMetadata parent;
        String targetNS, shortcutNS;
        String targetFolder, shortcutFolder;
        StringBuffer joinV5UniqueName;

        if (dummyRelationships != null)
        {
            return dummyRelationships;
        }

        List<IMetadata> shortCuts = getShortcuts();

        dummyRelationships = new ArrayList<IMetadata>();

        for (final Iterator<IMetadata> iter = shortCuts.iterator(); iter.hasNext();)
        {
            final IShortcut sc = (IShortcut) iter.next();
            
            target = sc.getTarget();
            targetNS = null;
            shortcutNS = null;
            targetFolder = null;
            shortcutFolder = null;
            joinV5UniqueName = new StringBuffer();

            parent = getParentObject(target);
            while (parent != null)
            {
                if (targetFolder == null && parent instanceof IFolder)
                {
                    targetFolder = parent.getName();
                }
                if (parent instanceof INamespace)
                {
                    targetNS = parent.getName();
                    break;
                }
                parent = getParentObject(parent);
            }

            parent = getParentObject(sc);
            while (parent != null)
            {
                if (shortcutFolder == null && parent instanceof IFolder)
                {
                    shortcutFolder = parent.getName();
                }
                if (parent instanceof INamespace)
                {
                    shortcutNS = parent.getName();
                    break;
                }
                parent = getParentObject(parent);
            }

            // Each shortcut that is not an alias becomes a one-to-one join between its target and
            // itself. For example, the name is [NS1-NS2].[Orders <--> Orders2].
            if (!isTreatedAsAlias(sc, governors))
            {
                joinV5UniqueName.append('[').append(targetNS).append('-').append(shortcutNS).append("].[").append(target.getName()).append(" <--> ").append(sc.getName()).append(']');

                DMRelationship aDummyJoin = new DMRelationship(joinV5UniqueName.toString(), target, sc, "one", "one",
                        "one", "one");
                dummyRelationships.add(aDummyJoin);
            }            
        }

        return dummyRelationships;
    }

    public boolean isTreatedAsAlias(IShortcut sc, Governors governors)
    {
        // should the shortcut be treated as alias or relation?
        // with explicit processing the shortcut's own treatAs setting decides
        if (Governors.ShortCutProcessing.EXPLICIT == governors.getShortcutProcessing())
        {
            return "alias".equals(sc.getTreatAs());
        }
        else
        {
            IMetadata parent;
            String targetNS, shortcutNS;
            String targetFolder, shortcutFolder;

            targetNS = null;
            shortcutNS = null;
            targetFolder = null;
            shortcutFolder = null;
            
            final IMetadata target = sc.getTarget();

            parent = getParentObject(target);
            while (parent != null)
            {
                if (targetFolder == null && parent instanceof IFolder)
                {
                    targetFolder = parent.getName();
                }
                if (parent instanceof INamespace)
                {
                    targetNS = parent.getName();
                    break;
                }
                parent = getParentObject(parent);
            }

            parent = getParentObject(sc);
            while (parent != null)
            {
                if (shortcutFolder == null && parent instanceof IFolder)
                {
                    shortcutFolder = parent.getName();
                }
                if (parent instanceof INamespace)
                {
                    shortcutNS = parent.getName();
                    break;
                }
                parent = getParentObject(parent);
            }

            // This throws a NullPointerException when the shortcut has no namespace ancestor.
            if (shortcutNS.equals(targetNS)) // same namespace
            {
                if (targetFolder == null)
                {
                    if (shortcutFolder == null)
                    {
                        return true; // if we get here both don't have a folder, and namespace is identical
                    }
                }
                else
                {
                    if (targetFolder.equals(shortcutFolder))
                    {
                        return true; // if we get here both have folders, and both folders have same name
                    }
                }

            }
            return false;
        }
    }
    
    public IMetadata getTargetOfReferenceShortcut(MFWMetadata metadata)
    {
       return mfwObjectToMetadataObject(metadata.getHandle());
    }

    /**
     * Entities come from three object-type lookups plus the filtered shortcuts. They are cached
     * once and form the nodes of the join graph.
     */
    public synchronized List<IMetadata> getEntities()
    {
        if (entities == null)
        {
            entities = new ArrayList<IMetadata>();
            entities.addAll(mfwObjectsToMetadataObjects(getGateway().lookupObjectsByType((short) 238)));
            entities.addAll(getShortcuts());
            entities.addAll(mfwObjectsToMetadataObjects(getGateway().lookupObjectsByType((short) 232)));
        }

        return entities;
    }

    public IUndirectedGraph getGraph(Governors governors)
    {
        initJoinGraph(governors);
        // get() is called again after init, and a collection in between could make it null.
        return modelJoinGraph.get().getGraph(governors);
    }


    /**
     * The graph is held through a SoftReference so it can be reclaimed under memory pressure and
     * rebuilt on demand. The governors matter only when it is rebuilt.
     */
    private synchronized void initJoinGraph(Governors governors) 
    {
        if (modelJoinGraph.get() == null)
        {
            JoinGraph graph = new JoinGraph(governors);
            modelJoinGraph =  new SoftReference<JoinGraph>(graph);
        }
    }

    public HashMap<String, IMetadata> getIdToJoinMap(Governors governors)
    {
        initJoinGraph(governors);
        return modelJoinGraph.get().getIdToJoinMap(governors);
    }
    
    public boolean hasEmbeddedFilters(IQuerySubject qs)
    {
        List<IEmbeddedFilter> filters = qs.getFilters();
        if(filters != null && filters.size() > 0)
        {
            return true;
        }

        filters = qs.getPreviewFilters();
        if(filters != null && filters.size() > 0)
        {
            return true;
        }
        
        filters = qs.getSecurityFilters();
        if(filters != null && filters.size() > 0)
        {
            return true;
        }

        return false;
    }

    public ISecurityObject[] getModelDataSecurityObjects()
    {
        ArrayList<ISecurityObject> securityObjects = new ArrayList<ISecurityObject>();
        
        for(MFWMultiRequestHandle handle: getGateway().getObjectChildren(getProjectHandle(), MFWModelRes.getInstance().RID_modelDataSecurityObjects) )
        {
            securityObjects.add((ISecurityObject) mfwObjectToMetadataObject(handle));
        }
        
        return securityObjects.toArray(new ISecurityObject[securityObjects.size()]);
    }
    
    /***
     * Used to provide usage tracking for model caching. 
     * 
     * @param passport - passport for the current session.
     * @return modification time of the associated model if possible, otherwise returns -1.
     */
    public long getModelModificationTime(String passport, BIBusEnvelope envelope)
    {
        // get the modification time from the content store; if that fails,
        // fall back to the last modified date of a model file on the file system
        final String messagePart1 = "Unable to retrieve modification time for Model: ";
        final String messagePart2 = ". This will affect performance by preventing the cache reuse./n";
        
        try 
       {
          // have to get the ID's of the CMObject's need this to query
          MFWContentHelper helper = MFWContentHelper.create(  passport, // the passport for the current session
                                                                         contentLocaleString, // locale associated with the current session
                                                                         productLocaleString, // locale associated with current sessions passport
                                                                         envelope // the biBus associated with the current session
                                                               );

          // get the attributes for this cmObject.
          MFWContentHelper.CMObjectInfo info = helper.getCMObjectProperties(modelPath, gateway.getGatewayImpl().getContext());
          
          // use the last modification time of the model
          return info.getLastModificationTime().getTimeInMillis();
          
       }
       catch (CCLRuntimeException e) 
       {
          // couldnt access CM for date so attempt to use the filesystem.
         final File f = new File(modelPath);
         if (f.exists())
         {
           // a file return the last mod date.
           return f.lastModified();
         }
         final StringBuilder sb = new StringBuilder();
         sb.append(messagePart1);
         sb.append(modelPath);
         sb.append(messagePart2);
         
         // The static logger is used directly here. It is set only if getLogger has run before,
         // which connect does.
         logger.log(LogLevel.ERROR, sb.toString(), e);           
       }
       catch (MFWException e) 
       {
      // some MFW4J exception probably a CM connectivity or permissions violation exception
       }
       catch (Exception e) 
       {
         final StringBuilder sb = new StringBuilder();
         sb.append(messagePart1);
         sb.append(modelPath);
         sb.append(messagePart2);
         
         logger.log(LogLevel.ERROR, sb.toString(), e);       
       }
 
       // no modification time could be retrieved, return no time 
       return -1L;
    }
}
