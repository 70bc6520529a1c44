package com.norbevia.xqe.data.providers;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.connection.properties.ChoiceConstraint;
import com.norbevia.xqe.data.providers.connection.properties.ConnectionPropertyDescriptor;
import com.norbevia.xqe.data.providers.connection.properties.ConnectionPropertyType;
import com.norbevia.xqe.data.providers.connection.properties.ConnectionPropertyUse;
import com.norbevia.xqe.data.providers.connection.properties.IUseCondition;
import com.norbevia.xqe.data.providers.connection.properties.IValueConstraint;
import com.norbevia.xqe.data.providers.connection.properties.PropertyEqualsCondition;
import com.norbevia.xqe.data.providers.connection.properties.PropertyExistsCondition;
import com.norbevia.xqe.data.providers.connection.properties.PropertyNotExistsCondition;
import com.norbevia.xqe.data.providers.connection.properties.RegexConstraint;
import com.norbevia.xqe.data.providers.connection.properties.UseConditionUnion;
import com.norbevia.xqe.data.providers.connection.properties.ValueConstraintIntersection;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.TracingOLAPDataProvider;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.TraceRelationalDataProvider;
import com.norbevia.xqe.data.providers.rscache.CachingProvider;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ResourceLocator;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.DelegatingComponentHandler;
import com.norbevia.xqe.util.xml.stax.DocumentHandler;
import com.norbevia.xqe.util.xml.stax.IStaxComponentHandler;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;

/**
 * Loads and manages the known/configured data provider types and instances.
 */
public class ProviderManager {

    //
    // Logging constants
    //
    private static final String LOG_GROUP = "ProviderManager";
    private static final String LOGMSG_INITIALIZING_MANAGER = "Initializing manager";
    private static final String LOGMSG_CONFIG_FILE_MISSING = "xqe.providers.xml configuration file was not found";
    private static final String LOGMSG_LOADING_DEV_CONFIG_FILE = "Loading xqe.providers.dev.xml configuration file on top of xqe.providers.xml";
    private static final String LOGMSG_CONFIG_ERROR = "An error occurred while loading configurations: ";
    private static final String LOGMSG_INSTANCE_LOADED = "Loaded provider instance ";
    private static final String LOGMSG_INSTANCE_RELEASED = "Released provider instance ";
    private static final String LOGMSG_TYPE_LOADED = "Loaded provider type ";

    private static final String LOGMSG_RELEASING_MANAGER = "Releasing manager";
    private static final String LOGMSG_INSTANCE_LOAD_ERROR = "An error occurred while loading provider instance ";
    private static final String LOGMSG_INSTANCE_RELEASE_ERROR = "An error occurred while releasing provider instance ";
    private static final String LOGMSG_CAUSED_BY = "; Caused by: ";
    private static final String LOGMSG_UNRECOGNIZED_ELEMENT = "Unrecognized element found: ";


    // Element & attribute names.
    private static final String NAME = "name";
    private static final String NAMESPACE = "";
    private static final QName PROVIDER_INSTANCES_QNAME = new QName(NAMESPACE, "providerInstances");
    private static final QName INSTANCE_QNAME = new QName(NAMESPACE, "instance");
    private static final QName CLASS_NAME_QNAME = new QName(NAMESPACE, "className");
    private static final QName PROVIDER_TYPES_QNAME = new QName(NAMESPACE, "providerTypes");
    private static final QName PROVIDER_QNAME = new QName(NAMESPACE, "provider");
    private static final QName CONNECTION_PROPERTIES_QNAME = new QName(NAMESPACE, "connectionProperties");
    private static final QName CONNECTION_PROPERTY_QNAME = new QName(NAMESPACE, "connectionProperty");
    private static final QName VALUE_CONSTRAINTS_QNAME = new QName(NAMESPACE, "valueConstraints");
    private static final QName REGEX_QNAME = new QName(NAMESPACE, "regex");
    private static final QName CHOICE_QNAME = new QName(NAMESPACE, "choice");
    private static final QName USE_CONDITIONS_QNAME = new QName(NAMESPACE, "useConditions");
    private static final QName PROPERTY_EXISTS_QNAME = new QName(NAMESPACE, "propertyExists");
    private static final QName PROPERTY_NOT_EXISTS_QNAME = new QName(NAMESPACE, "propertyNotExists");
    private static final QName PROPERTY_EQUALS_QNAME = new QName(NAMESPACE, "propertyEquals");
    private static final QName DATATYPE_QNAME = new QName(NAMESPACE, "datatype");
    private static final QName USE_QNAME = new QName(NAMESPACE, "use");
    private static final QName NAME_QNAME = new QName(NAMESPACE, NAME);
    private static final QName DRIVERS_QNAME = new QName(NAMESPACE, "drivers");
    private static final QName DRIVER_QNAME = new QName(NAMESPACE, "driver");
    private static final QName TYPE_QNAME = new QName(NAMESPACE, "type");
    private static final QName SUB_TYPE_QNAME = new QName(NAMESPACE, "subType"); 


    /**
     * Holds all of the information about a provider type, including all of the
     * property descriptors for its connection properties, its name and
     * driver mappings.
     * <p>
     */
    public final class ProviderInfo {

        private String instanceName;
        private String providerName;
        private String providerType;

        private ProviderCategoryEnum providerCategory = null;

        private List<ConnectionPropertyDescriptor> connectionPropertyDescriptors =
            new ArrayList<ConnectionPropertyDescriptor>();

        private Map<String, String> driverMappings = new HashMap<String, String>();

        private IDataProvider dataProvider;

        private ProviderInfo() {
        };

        public List<ConnectionPropertyDescriptor> getConnectionPropertyDescriptors() {
            return Collections.unmodifiableList(this.connectionPropertyDescriptors);
        }

        private void setConnectionPropertyDescriptors(List<ConnectionPropertyDescriptor> descriptors) {
            this.connectionPropertyDescriptors.addAll(descriptors);
        }

        public String getInstanceName() {
            return instanceName;
        }

        public String getProviderName() {
            return providerName;
        }

        public String getProviderType() {
            return providerType;
        }

        /**
         * The category is worked out once from the loaded provider and cached; asking for it
         * forces the provider to load, and a provider that is neither OLAP nor relational throws
         * here on every call.
         */
        public ProviderCategoryEnum getProviderCategory() {
            if (null != this.providerCategory) {
                return this.providerCategory;
            }
            IDataProvider localProvider = getDataProvider();
            if (localProvider instanceof IOLAPDataProvider) {
                this.providerCategory = ProviderCategoryEnum.OLAP;
            } else if (localProvider instanceof IRelationalDataProvider) {
                this.providerCategory = ProviderCategoryEnum.RELATIONAL;
            } else {
                throw new XQERuntimeException(XQEMessageKeys.PVD_InvalidProviderInstanceType,
                    localProvider.getClass().getName());
            }
            return providerCategory;
        }

        public Map<String, String> getDriverMappings() {
            return Collections.unmodifiableMap(this.driverMappings);
        }

        private void setDriverMappings(Map<String, String> mappings) {
            this.driverMappings.putAll(mappings);
        }

        /**
         * The provider is loaded lazily and cached on first use; unsynchronized, so concurrent
         * first calls may each look it up, but the manager's putIfAbsent makes them get the same
         * instance.
         */
        public IDataProvider getDataProvider() {

            if (null != this.dataProvider) {
                return this.dataProvider;
            }

            this.dataProvider = ProviderManager.this.getDataProviderInstance(this.instanceName);
            return this.dataProvider;
        }

        /**
         * Returns the data provider only if it has already been loaded, without
         * loading it.
         */
        public IDataProvider findDataProvider() {
            return dataProvider;
        }
    }


    /** Singleton instance. */
    private static SingletonHelper<ProviderManager> singletonHelper = new SingletonHelper<ProviderManager>() {
        @Override
        protected ProviderManager newInstance() {
            return new ProviderManager();
        }

        @Override
        protected void releaseImpl(ProviderManager theInstance) {
            theInstance.release();
        }

        @Override
        protected void initializeImpl(ProviderManager theInstance) {
            theInstance.initialize();
        }
    };


    /**
     * Holds the class name and the properties for a provider instance.
     * <p>
     */
    public final class ProviderPropertiesInfo {
        private final String className;
        private final Properties properties;

        public ProviderPropertiesInfo(String theClassName, Properties theProperties) {
            this.className = theClassName;
            this.properties = theProperties;
        }

        public String getClassName() {
            return className;
        }

        public Properties getProperties() {
            return properties;
        }
    }


    private ConcurrentMap<String, ProviderInfo> providersTypes = new ConcurrentHashMap<String, ProviderInfo>();
    private ConcurrentMap<String, IDataProvider> providerInstances = new ConcurrentHashMap<String, IDataProvider>();
    private ConcurrentMap<String, ProviderPropertiesInfo> providersProperties =
        new ConcurrentHashMap<String, ProviderPropertiesInfo>();

    private boolean providersLoaded = false;

    private XQELogger logger = null;
    /**
     * A daemon timer, so it never keeps the JVM alive; it is shared with every provider instance
     * through its properties.
     */
    private Timer timer = new Timer("Provider-Manager-Timer", true);

    /**
     * Utility method that adds a provider instance name, the provider instance
     * class and its properties to the manager. An existing instance with the
     * same name is kept.
     * 
     * @param instanceName the name of the provider instance.
     * @param className the provider instance class
     * @param properties optional properties for the provider instance
     */
    public void addProviderInstance(String instanceName, String className, Properties properties) {

        ProviderPropertiesInfo propertiesInfo = new ProviderPropertiesInfo(className, properties);
        // putIfAbsent keeps the first registration for a name; a later call with the same name is
        // ignored without any error.
        providersProperties.putIfAbsent(instanceName, propertiesInfo);
    }


    /**
     * Adds an instance of the provider class to the manager.
     * 
     * @param instanceName the name of the provider instance.
     * @param instance the provider instance
     * @param properties optional properties for the provider instance
     */
    public void addProviderInstance(String instanceName, IDataProvider instance, Properties properties) {
        ProviderPropertiesInfo propertiesInfo =
            new ProviderPropertiesInfo(instance.getClass().toString(), properties);
        // The properties entry keeps the first registration, but the instance map is overwritten,
        // so the given instance replaces any provider already loaded under this name.
        providersProperties.putIfAbsent(instanceName, propertiesInfo);
        providerInstances.put(instanceName, instance);
    }


    /**
     * Removes a Provider instance previously added by the addProviderInstance
     * method
     * 
     * @param instanceName the name of the provider instance
     */
    public void removeProviderInstance(String instanceName) {
        providerInstances.remove(instanceName);
        providersProperties.remove(instanceName);
    }


    /**
     * Adds a provider type to the manager by specifying the necessary
     * information. An existing provider type with the same name is kept.
     * 
     * @param providerType the type of the provider.
     * @param providerName the provider name
     * @param instanceName the provider instance name. The instance's class has
     * to be added to the manager via the addProviderInstance methods.
     * @param connProps a list of connection property descriptors
     * @param driverMappings a mapping between driver sub types and driver class names
     * @throws XQERuntimeException if the instance name does not correspond to
     * an instance
     */
    public void addProviderType(String providerType, String providerName, String instanceName,
        List<ConnectionPropertyDescriptor> connProps, Map<String, String> driverMappings) {

        // The instance must be registered first, so in a providers file the providerInstances
        // section has to come before any providerTypes section that refers to it.
        if (!providersProperties.containsKey(instanceName)) {
            throw new XQERuntimeException(
                XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                "Provider instance name does not exist: " + instanceName);
        }
        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.providerType = providerType;
        providerInfo.providerName = providerName;
        providerInfo.instanceName = instanceName;

        if (null != connProps) {
            providerInfo.setConnectionPropertyDescriptors(connProps);
        }

        if (null != driverMappings) {
            providerInfo.setDriverMappings(driverMappings);
        }

        // A type that is already registered is kept, so the descriptor lists and driver mappings
        // from a later definition are discarded.
        providersTypes.putIfAbsent(providerType, providerInfo);
    }


    /**
     * Removes a Provider type previously added by the addProviderType method
     * 
     * @param providerType the type of the provider
     */
    public void removeProviderType(String providerType) {
        providersTypes.remove(providerType);
    }


    /**
     * Opens the supplied file and searches it for provider information. The
     * file must not be null and must exist
     * 
     * @param providerConfigFile
     */
    protected void loadProviders(File providerConfigFile) {
        updateProvidersPropertiesAndInfos(providerConfigFile);
    }


    /*
     * Reads the passed configuration file and updates the internal maps
     */
    private void updateProvidersPropertiesAndInfos(File providerConfigFile) {

        XQELogger traceLogger = getLogger();
        InputStream fileStream = null;
        try {
            fileStream = new FileInputStream(providerConfigFile);
            updateProvidersPropertiesAndInfos(
                providerConfigFile.getAbsolutePath(), fileStream);
        } catch (XQERuntimeException ex) {
            if (traceLogger.isOn(LogLevel.ERROR)) {
                traceLogger.log(LogLevel.ERROR, LOGMSG_CONFIG_ERROR, ex);
            }
            // Configuration errors that are already XQE exceptions are rethrown unchanged; every
            // other failure, including a missing file, is wrapped as a file load error naming the
            // path.
            throw ex;
        } catch (Throwable ex) {
            if (traceLogger.isOn(LogLevel.ERROR)) {
                traceLogger.log(LogLevel.ERROR, LOGMSG_CONFIG_ERROR, ex);
            }
            throw new XQERuntimeException(
                XQEMessageKeys.CFG_FileLoadError, ex, providerConfigFile.getPath());
        } finally {
            IOUtils.closeQuietly(fileStream);
        }
    }


    /*
     * Retrieves the content from the passed in URL and makes it available to
     * the StaX parsing process
     */
    private void updateProvidersPropertiesAndInfos(URL configResourceUrl) {

        XQELogger traceLogger = getLogger();
        InputStream input = null;
        try {
            input = configResourceUrl.openStream();
            updateProvidersPropertiesAndInfos(
                configResourceUrl.toExternalForm(), input);
        } catch (IOException e) {
            if (traceLogger.isOn(LogLevel.ERROR)) {
                traceLogger.log(LogLevel.ERROR, LOGMSG_CONFIG_ERROR, e);
            }
            throw new XQERuntimeException(XQEMessageKeys.CFG_FileLoadError,
                e, configResourceUrl.toExternalForm());
        } finally {
            IOUtils.closeQuietly(input);
        }
    }


    /*
     * Uses the StaX parser to load all of the information into internal maps
     */
    private void updateProvidersPropertiesAndInfos(String uri, InputStream input) {

        XQELogger traceLogger = getLogger();
        try {
            XMLStreamReader xmlReader = StaxUtil.createXMLStreamReader(input);
            ProvidersHandler rootHandler = new ProvidersHandler(uri);
            DocumentHandler documentHandler = new DocumentHandler();
            documentHandler.setRootHandler(rootHandler);
            documentHandler.consume(xmlReader);
        } catch (XQERuntimeException ex) {
            if (traceLogger.isOn(LogLevel.ERROR)) {
                traceLogger.log(LogLevel.ERROR, LOGMSG_CONFIG_ERROR, ex);
            }
            throw ex;
        } catch (XMLStreamException e) {
            throw new XQERuntimeException(
                XQEMessageKeys.CFG_FileLoadError, e, uri);
        }
    }


    /*
     * Looks for the configuration files for xqe. First, it looks in the current
     * configuration directory (as defined from the configuration manager) and
     * then it looks in the classpath
     */
    private void loadProviders() {

        XQEConfiguration config =
            XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        // make sure we haven't already been invoked.
        if (providersLoaded) {
            throw new IllegalStateException("The providers were already loaded");
        }

        // The configuration directory is searched before the classpath, so a file there shadows
        // the copy bundled under META-INF.
        ResourceLocator.IResourceMatcher[] searchPath = {
            new ResourceLocator.DirectoryResourceMatcher(new File(config.getConfigDirectory())),
            new ResourceLocator.ClassResourceMatcher(getClass(), "/META-INF/xqe/configuration/"), };

        String providersName = "xqe.providers.xml";
        URL providerConfigUrl = ResourceLocator.findURL(providersName, searchPath);

        if (providerConfigUrl == null) {
            getLogger().log(LogLevel.ERROR, LOGMSG_CONFIG_FILE_MISSING);
            throw new XQERuntimeException(
                XQEMessageKeys.CFG_FileExistError, providersName);
        }
        // The main file is read first so that the dev file, read after it, can only add instances
        // and types; because entries are added with putIfAbsent, the dev file cannot replace any
        // name the main file already defines.
        updateProvidersPropertiesAndInfos(providerConfigUrl);

        String providersDevName = "xqe.providers.dev.xml";
        URL providerConfigDevUrl = ResourceLocator.findURL(providersDevName, searchPath);
        if (providerConfigDevUrl != null) {
            getLogger().log(LogLevel.WARN, LOGMSG_LOADING_DEV_CONFIG_FILE);
            updateProvidersPropertiesAndInfos(providerConfigDevUrl);
        }
        // The flag is set only after both files load, so a failed load leaves the manager marked
        // as not loaded.
        providersLoaded = true;
    }


    /**
     * The logger is created lazily and unsynchronized; a race can only create it twice, which does
     * no harm.
     */
    private XQELogger getLogger() {
        if (null == logger) {
            logger =
                XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
                    LOG_GROUP, LogLevel.INFO);
        }
        return logger;
    }


    /**
     * Gets the singleton instance of the ProviderManager.
     * 
     * @return the singleton instance of the ProviderManager.
     */
    public static ProviderManager getInstance() {
        return singletonHelper.getInstance();
    }


    /**
     * If the singleton has been instantiated, then it is released and the
     * internal reference is cleared.
     */
    public static void releaseInstance() {
        singletonHelper.releaseInstance();
    }


    /**
     * Constructor.
     */
    protected ProviderManager() {
    }


    /**
     * Does any necessary initialization, such as loading configuration files
     * and providers
     */
    protected void initialize() {

        getLogger().log(LOGMSG_INITIALIZING_MANAGER);
        loadProviders();
    }


    /**
     * Does any necessary cleanup.
     */
    protected void release() {

        XQELogger traceLogger = getLogger();

        traceLogger.log(LOGMSG_RELEASING_MANAGER);

        // A provider that fails to release is logged and skipped so that the remaining providers
        // are still released.
        for (IDataProvider provInstance : providerInstances.values()) {
            try {
                provInstance.release();
                if (traceLogger.isOn()) {
                    traceLogger.log(LOGMSG_INSTANCE_RELEASED + provInstance.getProviderInstanceName());
                }
            } catch (Exception ex) {
                if (traceLogger.isOn(LogLevel.WARN)) {
                    traceLogger.log(LogLevel.WARN,
                        LOGMSG_INSTANCE_RELEASE_ERROR + provInstance.getProviderInstanceName() + LOGMSG_CAUSED_BY,
                        ex);
                }
            }
        }
        providerInstances.clear();
        providersTypes.clear();
        providersProperties.clear();

        // The maps are nulled after release, so any later call on this instance fails with a
        // NullPointerException rather than reloading providers.
        providerInstances = null;
        providersTypes = null;
        providersProperties = null;
    }


    /**
     * Returns the data provider instance with the given internal name, loading
     * it if it is not loaded yet.
     * 
     * @param instanceName the name of the provider instances that is preloaded
     * into the internal maps
     * @return the instance of the data provider
     */
    public IDataProvider getDataProviderInstance(String instanceName) {

        XQELogger traceLogger = getLogger();

        // The fast path reads the map without locking, so two threads can both miss and both build
        // a provider for the same name; the putIfAbsent below decides which one is kept.
        IDataProvider provider = providerInstances.get(instanceName);
        if (null != provider) {
            return provider;
        }

        try {

            // A name with no registered class gives null here, and the call below then throws a
            // NullPointerException, which the generic catch reports as a load error for this
            // instance name.
            ProviderPropertiesInfo propertiesInfo =
                providersProperties.get(instanceName);

            Class<?> providerClass = Class.forName(propertiesInfo.getClassName());

            if (!(IDataProvider.class.isAssignableFrom(providerClass))) {
                throw new XQERuntimeException(
                    XQEMessageKeys.PVD_InvalidProviderInstanceType, providerClass.getName());
            }

            Constructor<?> cTor =
                providerClass
                    .getConstructor(new Class[] { String.class, Properties.class });

            provider =
                (IDataProvider) cTor.newInstance(new Object[] { instanceName, propertiesInfo.getProperties() });

            // The wrapping order matters: the raw OLAP provider is wrapped for tracing first, and
            // only the tracing wrapper is then wrapped for caching, so cached results still pass
            // through tracing when first fetched.
            if (provider instanceof IOLAPDataProvider) {
                provider = new TracingOLAPDataProvider(
                    (IOLAPDataProvider) provider, instanceName);

                // The cache flag is read through the tracing wrapper; anything other than a
                // case-insensitive "true", including a missing property, leaves caching off.
                boolean isRSCacheEnabled =
                    Boolean.valueOf(provider.getProperty("resultSetCacheEnabled"));
                if (isRSCacheEnabled) {
                    provider = new CachingProvider((IOLAPDataProvider) provider);
                }
            } else if (provider instanceof IRelationalDataProvider) {
                provider =
                    new TraceRelationalDataProvider(
                        (IRelationalDataProvider) provider);
            }
            if (traceLogger.isOn()) {
                traceLogger.log(LOGMSG_INSTANCE_LOADED + instanceName);
            }

            // We MUST use the returned value from putIfAbsent since if the
            // map already contains a valid provider, then putIfAbsent will return
            // the current value and we will discard! the new value here.
            IDataProvider providerFromMap = providerInstances.putIfAbsent(instanceName, provider);

            // When another thread stored its provider first, that one is returned and the one
            // built here is dropped without being released, so provider constructors should not
            // hold resources that need releasing.
            if (providerFromMap != null) {
                provider = providerFromMap;
            }
            return provider;

        } catch (InvocationTargetException ex) {
            // Just in case! the provider throws an exception from its
            // constructor.
            if (traceLogger.isOn(LogLevel.ERROR)) {
                traceLogger.log(LogLevel.ERROR,
                    LOGMSG_INSTANCE_LOAD_ERROR + instanceName + LOGMSG_CAUSED_BY, ex.getTargetException());
            }
            throw new XQERuntimeException(
                XQEMessageKeys.PVD_ErrorLoadingProviderInstance, ex.getCause(), instanceName);
        } catch (Exception ex) {
            if (traceLogger.isOn(LogLevel.ERROR)) {
                traceLogger.log(LogLevel.ERROR,
                    LOGMSG_INSTANCE_LOAD_ERROR + instanceName + LOGMSG_CAUSED_BY, ex);
            }
            throw new XQERuntimeException(
                XQEMessageKeys.PVD_ErrorLoadingProviderInstance, ex, instanceName);
        }
    }


    /**
     * Retrieves a provider info structure by its type.
     * 
     * @param providerType the type of the provider
     * @return the ProviderInfo for that type
     */
    public ProviderInfo getProviderInfo(String providerType) {
        ProviderInfo providerInfo = providersTypes.get(providerType);
        if (providerInfo == null) {
            // A type with no exact entry but starting with "JDBC", for example "JDBC.ORACLE",
            // falls back to the generic "JDBC" type.
            if (providerType != null && providerType.startsWith("JDBC")) {
                providerInfo = providersTypes.get("JDBC");
            }
            if (providerInfo == null) {
                throw new XQERuntimeException(
                    XQEMessageKeys.PVD_InvalidProviderType,
                    getProviderNameFromQFSConfig(providerType));
            }
        }
        return providerInfo;
    }


    /**
     * Supplies information about all known providers.
     * 
     * @return an array of all provider's information
     */
    public ProviderInfo[] getProviders() {
        return providersTypes.values().toArray(new ProviderInfo[] {});
    }


    /**
     * Retrieves the OLAP provider of the specified type.
     * 
     * @param providerType the type of the provider
     * @return an instance of the OLAP provider
     */
    public IOLAPDataProvider getOLAPProvider(String providerType) {

        // get the provider info. getProviderInfo should never return null.
        // it will throw if it cannot find.
        ProviderInfo info = getProviderInfo(providerType);

        // Unlike getRelationalProvider, a type of the wrong category gives null here instead of
        // throwing.
        if (info.getProviderCategory() != ProviderCategoryEnum.OLAP) {
            return null;
        }
        IDataProvider provider = info.getDataProvider();
        if (provider instanceof IOLAPDataProvider) {
            return (IOLAPDataProvider) provider;
        } else {
            return null;
        }
    }


    @SuppressWarnings("unchecked")
    private static String getProviderNameFromQFSConfig(String providerType) {
        String providerName = null;
        XQEConfiguration config =
            XQEConfigurationManager.getInstance()
                .getConfiguration(ServiceEnumeration.XQE);
        File qfsConfigFile = new File(config.getConfigDirectory() + "/qfs_config.xml");

        if (qfsConfigFile.exists()) {
            try {

                SAXReader reader = XQESAXReaderPool.getInstance().borrowReader();
                try {
                    Document qfsConfigFileDoc = reader.read(qfsConfigFile);

                    // the connection code is bound as a variable rather than inlined into the expression
                    SimpleVariableContext variables = new SimpleVariableContext();
                    // String.valueOf turns a null type into the text "null", so a null type
                    // matches no provider element instead of failing.
                    variables.setVariableValue("connectionCode", String.valueOf(providerType));
                    XPath xpathSelector =
                        DocumentHelper
                            .createXPath("//QFSConfiguration/providerList/provider"
                                + "[@connectionCode=$connectionCode]", variables);

                    List<Node> providerElements = CollectionCast.uncheckedCast(xpathSelector.selectNodes(qfsConfigFileDoc));
                    if (!providerElements.isEmpty()) {
                        providerName = ((Element) providerElements.get(0)).attributeValue(NAME);
                    }

                    // When the file exists but has no matching provider, the type is labelled as
                    // relational, for example "relational (XYZ)"; the raw type is used only when
                    // the file is absent.
                    if (null == providerName) {
                        providerName = "relational (" + providerType + ')';
                    }
                } finally {
                    // The reader is returned to the pool even when parsing fails, so the pool does
                    // not leak readers.
                    XQESAXReaderPool.getInstance().returnReader(reader);
                }
            } catch (Exception e) {
                throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
            }
        }
        if (null == providerName) {
            providerName = providerType;
        }
        return providerName;
    }


    /**
     * Retrieves the relational provider of the specified type.
     * 
     * @param providerType the type of the provider
     * @return an instance of the relational provider
     */
    public IRelationalDataProvider getRelationalProvider(String providerType) {

        // get the provider info. getProviderInfo should never return null.
        // it will throw if it cannot find.
        ProviderInfo info = getProviderInfo(providerType);

        // The cast happens before the category check, so a provider of the wrong class fails here
        // with a ClassCastException rather than the UnsupportedOperationException below.
        IRelationalDataProvider provider = (IRelationalDataProvider) info.getDataProvider();

        if (info.getProviderCategory() != ProviderCategoryEnum.RELATIONAL) {
            throw new UnsupportedOperationException("Provider category was not RELATIONAL");
        }

        return provider;
    }


    /**
     * Retrieves a provider of the specified type.
     * 
     * @param providerType the type of the provider
     * @return an instance of the provider
     */
    public IDataProvider getProvider(String providerType) {

        // get the provider info. getProviderInfo should never return null.
        // it will throw if it cannot find.
        ProviderInfo info = getProviderInfo(providerType);
        return info.getDataProvider();
    }


    /*
     * --------------------------------------------------------------------------------------------
     * StAX parsing routines for the providers configuration file, which
     * describes provider instances and provider types.
     * --------------------------------------------------------------------------------------------
     */

    /**
     * A Handler for the root element in the providers file.
     */
    private final class ProvidersHandler extends DelegatingComponentHandler {

        private String fileName;


        ProvidersHandler(String file) {
            this.fileName = file;
            setupProvidersHandler();
        }


        private void setupProvidersHandler() {
            registerDelegate(PROVIDER_INSTANCES_QNAME, buildProviderInstancesHandler());
            registerDelegate(PROVIDER_TYPES_QNAME, buildProviderTypesHandler());
        }


        private IStaxComponentHandler buildProviderInstancesHandler() {
            IStaxComponentHandler result = new IStaxComponentHandler() {
                @Override
                public void consume(XMLStreamReader reader) throws XMLStreamException {
                    readProviderInstances(reader);
                }
            };
            return result;
        }


        private IStaxComponentHandler buildProviderTypesHandler() {
            IStaxComponentHandler result = new IStaxComponentHandler() {
                @Override
                public void consume(XMLStreamReader reader) throws XMLStreamException {
                    readProviderTypes(reader);
                }
            };
            return result;
        }


        private void require(XMLStreamReader reader, int type,
            String nameSpaceURI, String localPart) throws XMLStreamException {

            String nsURI = nameSpaceURI;
            // An empty namespace is turned into null because XMLStreamReader.require treats null
            // as "do not check", while an empty string would demand no namespace.
            if (nsURI != null && nsURI.equals("")) {
                nsURI = null;
            }

            reader.require(type, nsURI, localPart);
        }


        /*
         * <!-- One instance element for every type of provider -->
         * <xs:element maxOccurs="unbounded" ref="instance"/>
         */
        private void readProviderInstances(XMLStreamReader reader)
            throws XMLStreamException {

            require(reader, XMLStreamConstants.START_ELEMENT,
                PROVIDER_INSTANCES_QNAME.getNamespaceURI(), PROVIDER_INSTANCES_QNAME.getLocalPart());

            ChildElementIterator childIter = new ChildElementIterator(reader);
            while (childIter.next()) {
                // For each element (eg: instance)
                require(reader, XMLStreamConstants.START_ELEMENT,
                    INSTANCE_QNAME.getNamespaceURI(), INSTANCE_QNAME.getLocalPart());

                String instanceName =
                    reader.getAttributeValue(NAME_QNAME.getNamespaceURI(), NAME_QNAME.getLocalPart());
                assertAttributeDefined(reader, NAME_QNAME, INSTANCE_QNAME, instanceName);

                String className =
                    reader.getAttributeValue(CLASS_NAME_QNAME.getNamespaceURI(),
                        CLASS_NAME_QNAME.getLocalPart());
                assertAttributeDefined(reader, CLASS_NAME_QNAME, INSTANCE_QNAME, className);

                // All attributes are copied, including name and className, so providers also see
                // those two among their properties.
                Properties properties = new Properties();
                int attrCount = reader.getAttributeCount();

                // Store every attribute of the element as a property; they are
                // not validated.
                for (int i = 0; i < attrCount; i++) {
                    properties.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                }
                // Add the timer instance to the additional properties
                properties.put("timer", timer);

                // Skip any children so that the cursor ends up at the end of
                // the instance element.
                if (!StaxUtil.skipElement(reader)) {
                    throw new XQERuntimeException(
                        XQEMessageKeys.CFG_FileLoadError, fileName);
                }

                addProviderInstance(instanceName, className, properties);
            }
        }


        /*
         * <!-- One provider element for every type of provider we want to
         * configure --> <xs:element maxOccurs="unbounded" ref="provider"/>
         */
        private void readProviderTypes(XMLStreamReader reader)
            throws XMLStreamException {

            require(reader, XMLStreamConstants.START_ELEMENT,
                PROVIDER_TYPES_QNAME.getNamespaceURI(), PROVIDER_TYPES_QNAME.getLocalPart());

            ChildElementIterator childIter = new ChildElementIterator(reader);

            while (childIter.next()) {
                // For each element (eg: provider)
                readProvider(reader);
            }
        }


        /*
         * <xs:element name="provider"> <xs:complexType> <xs:sequence>
         * <xs:element maxOccurs="1" ref="connectionProperties"/> <xs:element
         * maxOccurs="1" ref="drivers"/> </xs:sequence> <xs:attribute
         * name="name" type="xs:string" use="required"/> <xs:attribute
         * name="type" type="xs:string" use="required"/> <xs:attribute
         * name="instance" use="required"/> </xs:complexType> </xs:element>
         */
        private void readProvider(XMLStreamReader reader)
            throws XMLStreamException {

            XQELogger traceLogger = getLogger();

            require(reader, XMLStreamConstants.START_ELEMENT,
                PROVIDER_QNAME.getNamespaceURI(), PROVIDER_QNAME.getLocalPart());

            String providerName =
                reader.getAttributeValue(NAME_QNAME.getNamespaceURI(), NAME_QNAME.getLocalPart());
            assertAttributeDefined(reader, NAME_QNAME, PROVIDER_QNAME, providerName);

            String providerType =
                reader.getAttributeValue(TYPE_QNAME.getNamespaceURI(), TYPE_QNAME.getLocalPart());
            assertAttributeDefined(reader, TYPE_QNAME, PROVIDER_QNAME, providerType);

            String instanceName =
                reader.getAttributeValue(
                    INSTANCE_QNAME.getNamespaceURI(), INSTANCE_QNAME.getLocalPart());
            assertAttributeDefined(reader, INSTANCE_QNAME, PROVIDER_QNAME, instanceName);

            List<ConnectionPropertyDescriptor> connProps = null;
            Map<String, String> driverMappings = null;

            /*
             * the name of the element has to be connectionProperties or drivers
             */
            ChildElementIterator childIter = new ChildElementIterator(reader);

            while (childIter.next()) { // for each element
                // Null namespace and name only check that the cursor is on a start element, so any
                // element name is accepted at this point and checked below.
                require(reader, XMLStreamConstants.START_ELEMENT, null, null);
                // If either child appears more than once, the last one wins; a missing child
                // leaves null, which addProviderType treats as empty.
                if (reader.getName().equals(CONNECTION_PROPERTIES_QNAME)) {
                    connProps = readConnectionProperties(reader);

                } else if (reader.getName().equals(DRIVERS_QNAME)) {
                    driverMappings = readDrivers(reader);

                } else { // we shouldn't be here
                    if (traceLogger.isOn(LogLevel.WARN)) {
                        traceLogger.log(LogLevel.WARN, LOGMSG_UNRECOGNIZED_ELEMENT + reader.getLocalName());
                    }
                    throw new XQERuntimeException(
                        XQEMessageKeys.XML_UnexpectedXMLElementWithLoc, reader.getName(), reader.getLocation()
                            .getLineNumber(), reader.getLocation().getColumnNumber());
                }
            }

            if (traceLogger.isOn()) {
                traceLogger.log(LOGMSG_TYPE_LOADED + providerType);
            }
            addProviderType(providerType, providerName, instanceName, connProps, driverMappings);
        }


        /*
         * <xs:element name="connectionProperties">...</xs:element>
         */
        private List<ConnectionPropertyDescriptor> readConnectionProperties(XMLStreamReader reader)
            throws XMLStreamException {

            require(reader, XMLStreamConstants.START_ELEMENT,
                CONNECTION_PROPERTIES_QNAME.getNamespaceURI(),
                CONNECTION_PROPERTIES_QNAME.getLocalPart());

            List<ConnectionPropertyDescriptor> connProps = new ArrayList<ConnectionPropertyDescriptor>();
            ChildElementIterator propertyIter = new ChildElementIterator(reader);

            while (propertyIter.next()) { // for each element
                readConnectionProperty(reader, connProps);
            }
            return connProps;
        }


        /*
         * <xs:element name="connectionProperty">...</xs:element>
         */
        private void readConnectionProperty(XMLStreamReader reader,
            List<ConnectionPropertyDescriptor> connProps) throws XMLStreamException {

            require(reader, XMLStreamConstants.START_ELEMENT,
                CONNECTION_PROPERTY_QNAME.getNamespaceURI(),
                CONNECTION_PROPERTY_QNAME.getLocalPart());

            String propertyNameStr =
                reader.getAttributeValue(NAME_QNAME.getNamespaceURI(), NAME_QNAME.getLocalPart());
            assertAttributeDefined(reader, NAME_QNAME, CONNECTION_PROPERTY_QNAME, propertyNameStr);

            String propertyDatatypeStr =
                reader.getAttributeValue(DATATYPE_QNAME.getNamespaceURI(), DATATYPE_QNAME.getLocalPart());
            assertAttributeDefined(reader, DATATYPE_QNAME, CONNECTION_PROPERTY_QNAME, propertyDatatypeStr);
            ConnectionPropertyType propertyType = null;

            try {
                // Datatype matching ignores case through the US locale, so an upper-case
                // conversion that depends on the default locale cannot break the enum lookup.
                propertyType = ConnectionPropertyType.valueOf(propertyDatatypeStr.toUpperCase(Locale.US));
            } catch (Throwable ex) {
                // Any unknown value is reported with its attribute name and location; the helper
                // always throws, so the null propertyType is never used.
                throwIllegalAttributeValue(reader, DATATYPE_QNAME, CONNECTION_PROPERTY_QNAME, propertyDatatypeStr, ex);
            }

            String propertyUseStr =
                reader.getAttributeValue(USE_QNAME.getNamespaceURI(), USE_QNAME.getLocalPart());
            assertAttributeDefined(reader, USE_QNAME, CONNECTION_PROPERTY_QNAME, propertyUseStr);
            ConnectionPropertyUse propertyUse = null;
            try {
                propertyUse = ConnectionPropertyUse.valueOf(propertyUseStr.toUpperCase(Locale.US));
            } catch (Throwable ex) {
                throwIllegalAttributeValue(reader, USE_QNAME, CONNECTION_PROPERTY_QNAME, propertyUseStr, ex);
            }

            List<IUseCondition> useConditions = new ArrayList<IUseCondition>();
            List<IValueConstraint> valueConstraints = new ArrayList<IValueConstraint>();

            // children elements are useConditions and valueConstraints
            ChildElementIterator childIter = new ChildElementIterator(reader);
            while (childIter.next()) { // for each element

                if (reader.getName().equals(USE_CONDITIONS_QNAME)) {
                    readUseConditions(reader, useConditions);
                } else if (reader.getName().equals(VALUE_CONSTRAINTS_QNAME)) {
                    readValueConstraints(reader, valueConstraints);
                } else {
                    // we shouldn't be here
                    throwUnexpectedElement(reader, reader.getName());
                }
            }

            // The use conditions are combined as a union and the value constraints as an
            // intersection, and empty lists are still wrapped.
            ConnectionPropertyDescriptor propertyDescriptor =
                new ConnectionPropertyDescriptor(propertyNameStr, propertyType,
                    propertyUse, new UseConditionUnion(useConditions), new ValueConstraintIntersection(
                        valueConstraints));

            connProps.add(propertyDescriptor);
        }


        /*
         * <xs:element name="useConditions">...</xs:element>
         */
        private void readUseConditions(XMLStreamReader reader,
            List<IUseCondition> useConditions) throws XMLStreamException {

            require(reader, XMLStreamConstants.START_ELEMENT,
                USE_CONDITIONS_QNAME.getNamespaceURI(), USE_CONDITIONS_QNAME.getLocalPart());

            ChildElementIterator childIter = new ChildElementIterator(reader);

            while (childIter.next()) { // for each element
                // <xs:choice maxOccurs="unbounded">
                if (reader.getName().equals(PROPERTY_EQUALS_QNAME)) {
                    useConditions.add(PropertyEqualsCondition.parseFromXML(reader));
                } else if (reader.getName().equals(PROPERTY_EXISTS_QNAME)) {
                    useConditions.add(PropertyExistsCondition.parseFromXML(reader));
                } else if (reader.getName().equals(PROPERTY_NOT_EXISTS_QNAME)) {
                    useConditions.add(PropertyNotExistsCondition.parseFromXML(reader));
                } else { // we shouldn't be here
                    throwUnexpectedElement(reader, reader.getName());
                }
            }
        }


        /*
         * <xs:element name="valueConstraints">...</xs:element>
         */
        private void readValueConstraints(XMLStreamReader reader,
            List<IValueConstraint> valueConstraints) throws XMLStreamException {

            require(reader, XMLStreamConstants.START_ELEMENT,
                VALUE_CONSTRAINTS_QNAME.getNamespaceURI(), VALUE_CONSTRAINTS_QNAME.getLocalPart());

            ChildElementIterator childIter = new ChildElementIterator(reader);

            while (childIter.next()) { // for each node
                if (reader.getName().equals(CHOICE_QNAME)) {
                    valueConstraints.add(ChoiceConstraint.parseFromXML(reader));
                } else if (reader.getName().equals(REGEX_QNAME)) {
                    valueConstraints.add(RegexConstraint.parseFromXML(reader));
                } else {
                    // we shouldn't be here
                    throwUnexpectedElement(reader, reader.getName());
                }
            }
        }


        /*
         * <xs:element ref="drivers"/>
         */
        private Map<String, String> readDrivers(XMLStreamReader reader)
            throws XMLStreamException {

            require(reader, XMLStreamConstants.START_ELEMENT,
                DRIVERS_QNAME.getNamespaceURI(), DRIVERS_QNAME.getLocalPart());

            Map<String, String> driverMappings = new HashMap<String, String>();

            // <xs:element maxOccurs="unbounded" ref="driver"/>
            ChildElementIterator driverIter = new ChildElementIterator(reader);

            while (driverIter.next()) { // for each driver
                require(reader, XMLStreamConstants.START_ELEMENT,
                    DRIVER_QNAME.getNamespaceURI(), DRIVER_QNAME.getLocalPart());

                String driverSubType =
                    reader.getAttributeValue(SUB_TYPE_QNAME.getNamespaceURI(), SUB_TYPE_QNAME.getLocalPart());
                assertAttributeDefined(reader, SUB_TYPE_QNAME, DRIVER_QNAME, driverSubType);

                String driverClassName =
                    reader.getAttributeValue(CLASS_NAME_QNAME.getNamespaceURI(),
                        CLASS_NAME_QNAME.getLocalPart());
                assertAttributeDefined(reader, CLASS_NAME_QNAME, DRIVER_QNAME, driverClassName);

                // A repeated subType replaces the earlier class name.
                driverMappings.put(driverSubType, driverClassName);

                // Skip any children so that the cursor ends up at the end of
                // the driver element.
                if (!StaxUtil.skipElement(reader)) {
                    throw new XQERuntimeException(
                        XQEMessageKeys.CFG_FileLoadError, fileName);
                }

            }

            return driverMappings;
        }

    }

    /*
     * ---------------------------------------------------------------------------
     * Static utility methods
     * ---------------------------------------------------------------------------
     */

    /**
     * Tests whether the specified attribute value is defined (not null and
     * non-empty) and if not, throws an XQERuntimeException to indicate this.
     * 
     * @param reader the XMLReader
     * @param attributeName the name of the attribute being checked
     * @param elementName the name of the element being examined
     * @param value the value being tested
     * @throws XMLStreamException
     * @throws XQERuntimeException
     */
    private static void assertAttributeDefined(XMLStreamReader reader,
        QName attributeName, QName elementName, String value)
        throws XMLStreamException {

        // An empty value is treated the same as a missing one.
        if (null == value || value.length() == 0) {
            throw new XQERuntimeException(
                XQEMessageKeys.XML_MissingXMLAttributeWithLoc,
                attributeName.toString(), elementName.toString(), reader.getLocation().getLineNumber(), reader
                    .getLocation().getColumnNumber());
        }
    }


    /**
     * Generic handler for illegal attribute values. Maps the attribute value
     * exception to an XQERuntimeException, wraps the exception and throws.
     * 
     * @param reader the XMLReader
     * @param attributeName the name of the attribute being read from the XML
     * doc.
     * @param elementName the name of the element that had the attribute
     * @param value the attribute value
     * @param cause the exception to wrap with the XQERuntimeException.
     * @throws XMLStreamException
     */
    private static void throwIllegalAttributeValue(XMLStreamReader reader,
        QName attributeName, QName elementName, String value, Throwable cause)
        throws XMLStreamException {

        throw new XQERuntimeException(
            XQEMessageKeys.XML_IllegalXMLAttributeValueWithLoc, cause,
            attributeName.toString(), value, elementName.toString(), reader.getLocation().getLineNumber(),
            reader.getLocation().getColumnNumber());
    }


    /**
     * Generic routine for reporting unexpected Start Element tags in the XML
     * document as an XQERuntimeException.
     * 
     * @param reader the current XMLStreamReader
     * @param elementName the name of the unexpected element
     * @throws XMLStreamException
     */
    private static void throwUnexpectedElement(XMLStreamReader reader,
        QName elementName) throws XMLStreamException {

        throw new XQERuntimeException(
            XQEMessageKeys.XML_UnexpectedXMLElementWithLoc, elementName.toString(), reader.getLocation()
                .getLineNumber(), reader.getLocation().getColumnNumber());
    }

}
