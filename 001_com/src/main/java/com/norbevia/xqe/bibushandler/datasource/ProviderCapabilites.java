package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.CapabilitiesKey;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.ResourceLocator;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.configuration2.AbstractConfiguration;
import org.apache.commons.configuration2.CombinedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.FileBasedBuilderParameters;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.convert.DisabledListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.tree.DefaultExpressionEngine;
import org.apache.commons.configuration2.tree.NodeCombiner;
import org.apache.commons.configuration2.tree.OverrideCombiner;
import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;

/**
 * Loads the capability index document and builds per-provider property configurations from it.
 * Resolved capabilities are cached by CapabilitiesKey.
 */
public final class ProviderCapabilites {

    private static final String XQE = "xqe";

    /**
     * This is a placeholder that should be replaced by the database version number
     */
    private static final String VERSION_PLACEHOLDER = "%";
    /**
     * %1$s is the provider name. Generic JDBC providers use "JDBC" instead.
     */
    private static final String CAPABILITY_PATH = "/capabilities/provider[@name='%1$s']/configuration/properties";
    private static final String DEV_VERSION_EXT = ".dev";
    private static final String CAPABILITIES_CONFIG_FILE_NAME = "xqe.capability.xml";

    private boolean overrideConfigInUse = false;

    private static final SingletonHelper<ProviderCapabilites> SINGLETON_HELPER = new SingletonHelper<ProviderCapabilites>() {

        @Override
        protected ProviderCapabilites newInstance() {
            return new ProviderCapabilites(DefaultExpressionEngine.INSTANCE);
        }

        @Override
        protected void initializeImpl(ProviderCapabilites theInstance) {
            theInstance.initialize();
        }

        @Override
        protected void releaseImpl(ProviderCapabilites theInstance) {
            // Nothing to do
        }
    };

    /**
     * Object that describes the locations to search for resources.
     */
    private ResourceLocator.IResourceMatcher[] resourceSearchPath;

    private Document capabiltiesIndexDoc = null;
    private DefaultExpressionEngine expressionEngine;
    /**
     * A concurrent map, so lookups and puts from several threads don't need outside locking.
     */
    private ConcurrentMap<CapabilitiesKey, IDataSourceCapabilities> capabilitiesCache = new ConcurrentHashMap<CapabilitiesKey, IDataSourceCapabilities>();

    private ProviderCapabilites(final DefaultExpressionEngine expEngine) {
        this.expressionEngine = expEngine;
    }

    /**
     * The config directory is searched before the classpath. Setting the CapabilityFileName system
     * property replaces the index with an absolute path and switches on direct file paths for
     * property resources.
     */
    private void initialize() {
        // Figure out the folder locations of where to look for property
        // resources.
        final XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(
                ServiceEnumeration.XQE);
        File capabilitiesRoot = FileUtils.getFile(xqeConfig.getConfigDirectory(), XQE);
        this.resourceSearchPath = new ResourceLocator.IResourceMatcher[] {
                new ResourceLocator.DirectoryResourceMatcher(capabilitiesRoot),
                new ResourceLocator.ClassResourceMatcher(this.getClass(), "/META-INF/xqe/" + "configuration/" + XQE + "/")
        };

        URL configURL = null;
        String configFileName = System.getProperty("CapabilityFileName");
        if (configFileName == null) {
            // Load from capabilities index document into DOM.
            configFileName = CAPABILITIES_CONFIG_FILE_NAME;
            configURL = ResourceLocator.findURL(configFileName, this.resourceSearchPath);
        } else {
            // Filename override should be absolute path name.
            configURL = fileNameToURL(configFileName);
            overrideConfigInUse = true;
        }
        // A missing index is fatal, because every capability lookup selects nodes from it.
        if (null == configURL) {
            throw new XQERuntimeException(XQEMessageKeys.CFG_FileExistError, configFileName);
        }
        loadCapabiltiesIndex(configURL);
    }

    /**
     * The reader is returned to the pool even when the read fails. If both steps fail, the read
     * error is the one thrown.
     */
    private void loadCapabiltiesIndex(URL configURL) {
        SAXReader reader = null;
        RuntimeException exception = null;
        try {
            // Using the static pooling class
            reader = XQESAXReaderPool.getInstance().borrowReader();
            this.capabiltiesIndexDoc = reader.read(configURL);
        } catch (final Exception e) {
            exception = XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
        }

        // return reader to reader pool.
        try {
            XQESAXReaderPool.getInstance().returnReader(reader);
        } catch (final Exception e) {
            if (exception == null) {
                exception = XQERuntimeException.wrap(e);
            }
        }

        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Attempts to find the resource requested by the resource name. If the
     * resourceName points to a specific file then the file name is used.
     * 
     * @param resourceName
     * @return
     */
    private URL locatePropertyResourceURL(String resourceName) {
        // Only when an override index is in use, names containing "/" are treated as file paths
        // rather than searched in the resource path.
        if (this.overrideConfigInUse && resourceName.contains("/")) {
            return fileNameToURL(resourceName);
        } else {
            return ResourceLocator.findURL(resourceName, this.resourceSearchPath);
        }
    }

    /**
     * Returns null when the file does not exist or cannot form a URL, so callers can treat both
     * cases as "not found".
     */
    private URL fileNameToURL(String fileName) {
        URL configURL;
        try {
            File file = new File(fileName.replace('/', File.separatorChar));
            if (!file.exists()) {
                return null;
            }
            configURL = file.toURI().toURL();

        } catch (MalformedURLException e) {
            configURL = null;
        }
        return configURL;
    }

    /**
     * Returns the properties configuration for the specified capabilities
     * key.
     * 
     * @param key
     * @return
     */
    public AbstractConfiguration resolveProviderCapabilities(final CapabilitiesKey key) {
        AbstractConfiguration result = null;
        Map<String, AbstractConfiguration> builtInConfigs = key.getBuiltInConfigs();
        CombinedConfiguration combinedConfig;

        try {
            // Grab the list of capabilities sets to load for this provider
            XPath xpathSelector = null;
            // Generic JDBC takes precedence over any subtype. A subtype narrows the match to
            // provider elements that carry that exact subtype.
            if (DataSourceTypeEnum.isGenericJDBC(key.getProviderType())) {
                xpathSelector = DocumentHelper.createXPath(String.format(CAPABILITY_PATH, "JDBC"));
            }
            else if (null == key.getSubType()) {
                xpathSelector = DocumentHelper.createXPath(String.format(CAPABILITY_PATH, key.getProviderType()));
            } else {
                xpathSelector = DocumentHelper.createXPath(String.format(
                        "/capabilities/provider[@name='%1$s' and @subtype='%2$s']/configuration/properties",
                        key.getProviderType(), key.getSubType()));
            }

            final List<Node> files = CollectionCast.uncheckedCast(xpathSelector.selectNodes(this.capabiltiesIndexDoc));
            // Load all the property resources
            final NodeCombiner combiner = new OverrideCombiner();
            // OverrideCombiner gives precedence to configurations added earlier. Because the dev
            // file is added before its base file, dev values override base values.
            combinedConfig = new CombinedConfiguration(combiner);
            // Reading a missing key throws instead of returning null.
            combinedConfig.setThrowExceptionOnMissing(true);
            combinedConfig.setExpressionEngine(this.expressionEngine);
            for (final Node fe : files) {
                String fileName = ((Element) fe).attributeValue("fileName");
                if (null != fileName) {
                    URL propFile = null;
                    URL propDevFile = null;
                    // A name containing "%" is used as a format pattern with arguments provider
                    // type override, subtype and version. With no version, the raw name is looked
                    // up.
                    if (fileName.contains(VERSION_PLACEHOLDER)) {
                        String versionedFileName = fileName;
                        // It can contain a database version number
                        String version = key.getVersion();
                        if (null != version) {
                            versionedFileName = String
                                    .format(fileName, key.getProviderTypeOverride(), key.getSubType(), version);
                        }
                        propFile = locatePropertyResourceURL(versionedFileName);
                        propDevFile = locatePropertyResourceURL(versionedFileName + DEV_VERSION_EXT);

                        // If no file was found, loop trying to trim the version
                        // string to see if you can find a match
                        while (propFile == null) {
                            version = trimVersion(version);
                            if (null == version) {
                                propFile = locatePropertyResourceURL(fileName);
                                break;
                            }
                            versionedFileName = String.format(fileName, key.getProviderTypeOverride(), key.getSubType(),
                                    version);
                            propFile = locatePropertyResourceURL(versionedFileName);
                            propDevFile = locatePropertyResourceURL(versionedFileName + DEV_VERSION_EXT);
                        }
                    }
                    else {
                        // Loads a Dev config file if specified
                        propFile = locatePropertyResourceURL(fileName);
                        propDevFile = locatePropertyResourceURL(fileName + DEV_VERSION_EXT);
                    }
                    if (null != propDevFile) {
                        // If a dev property file is found load it and create a
                        // new configuration object.
                        XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Configuration", LogLevel.TRACE)
                                .log(LogLevel.TRACE, "Loading " + propDevFile.toExternalForm() + " configuration file");
                        loadConfigFile(propDevFile, combinedConfig);
                    }

                    if (propFile != null) {
                        XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Configuration", LogLevel.TRACE)
                                .log(LogLevel.TRACE, "Attempting to load " + propFile.toExternalForm());
                        loadConfigFile(propFile, combinedConfig);
                    }

                } else if (null != builtInConfigs) {
                    // Grab builtin configurations if defined
                    String configName = ((Element) fe).attributeValue("configName");
                    if (null != configName) {
                        AbstractConfiguration config = builtInConfigs.get(configName);
                        if (null != config) {
                            combinedConfig.addConfiguration(config);
                        }
                    }
                }

            }
        } catch (ConfigurationException e) {
            throw new XQERuntimeException(e);
        }
        result = combinedConfig;
        return result;
    }

    /**
     * Each call adds one more configuration to the combined configuration, with lower precedence
     * than those already added.
     */
    private void loadConfigFile(URL propFile, CombinedConfiguration combinedConfig) throws ConfigurationException {
        FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<PropertiesConfiguration>(
                PropertiesConfiguration.class);

        // Disable list delimiters so that strings containing comma
        // don't get split into separate string in the list
        FileBasedBuilderParameters params = new Parameters().fileBased();
        // Disabling list delimiters stops values that contain commas from being split into lists.
        params.setListDelimiterHandler(new DisabledListDelimiterHandler());
        params.setThrowExceptionOnMissing(true);
        params.setURL(propFile);
        builder.configure(params);
        PropertiesConfiguration conf = builder.getConfiguration();

        combinedConfig.addConfiguration(conf);
    }

    public void addCapabilities(CapabilitiesKey key, IDataSourceCapabilities datasourceCapabilities) {
        this.capabilitiesCache.put(key, datasourceCapabilities);
    }

    public IDataSourceCapabilities getCapabilities(CapabilitiesKey key) {
        return this.capabilitiesCache.get(key);
    }

    /**
     * Adds a capabilities entry into the cache if it hasn't been added
     * previously. Also, adds or updates the property.
     * 
     * @param key
     * @param propertyKey
     * @param property
     */
    public void setProperty(CapabilitiesKey key, String propertyKey, Object property) {
        IDataSourceCapabilities cachedCapabilities = getCapabilities(key);
        AbstractConfiguration config = null;
        if (cachedCapabilities == null) {
            // No capabilities currently are cached so resolve the current
            // properties and add the overloaded property
            config = resolveProviderCapabilities(key);
            addCapabilities(key, new DataSourceCapabilities(key, config));
        } else {
            config = cachedCapabilities.getConfiguration();
        }
        // Set the new overloaded property value
        config.setProperty(propertyKey, property);
    }

    /**
     * Takes in a version string in the format maj.min.maint.groupfix and returns a version string
     * trimmed of the last number.
     * 
     * @param version
     * @return null if trimming the version would invalidate the version string.
     */
    private static String trimVersion(String version) {
        if ((null != version) && (version.length() != 0)) {
            final int lastSeperatorIndex = version.lastIndexOf('.');
            if (lastSeperatorIndex < 0) {
                return null;
            } else {
                return version.substring(0, lastSeperatorIndex);
            }
        } else {
            return null;
        }
    }

    public static ProviderCapabilites getInstance() {
        return SINGLETON_HELPER.getInstance();
    }

    public static void releaseInstance() {
        SINGLETON_HELPER.releaseInstance();
    }

    /**
     * This method should be used to obtain datasource capabilities and will
     * insure that the datasource has the correct capabilities object properly
     * set.
     * 
     * @param dataSource
     * @return
     */
    public IDataSourceCapabilities getOrAddDatasourceCapabilities(IDataSource dataSource) {
        return getOrAddDatasourceCapabilities(dataSource, null);
    }

    /**
     * This method should be used to obtain datasource capabilities and will
     * insure that the datasource has the correct capabilities object properly
     * set.
     * 
     * @param dataSource
     * @param version
     * @return
     */
    public IDataSourceCapabilities getOrAddDatasourceCapabilities(IDataSource dataSource, String version) {
        IDataSourceCapabilities capabilities = null;
        // Build the capabilities key for the passed in dataSource and version
        CapabilitiesKey key = createCapabilitiesKey(dataSource, version);
        // Attempts to get the capabilities from the cache
        capabilities = getCapabilities(key);

        // If capabilities are found, set the capabilities object on the
        // datasource
        if (capabilities != null) {
            dataSource.setCapabilities(capabilities);
        }
        return capabilities;
    }

    public static CapabilitiesKey createCapabilitiesKey(final IDataSource dataSource) {
        return createCapabilitiesKey(dataSource, null);
    }

    /**
     * JDBC and TM1 keys depend on the connection string rather than the type. TMR keys include the
     * version, and all other types ignore it.
     */
    public static CapabilitiesKey createCapabilitiesKey(final IDataSource dataSource, String version) {
        CapabilitiesKey key = null;
        if (DataSourceTypeEnum.isJDBC(dataSource.getType()) || DataSourceTypeEnum.isTM1(dataSource.getType())) {
           key = new CapabilitiesKey(null, version, null, ConnectionUtil.getConnectionString(dataSource));
        }
        else {
            if (DataSourceTypeEnum.isTMR(dataSource.getType()))
            {
                key = new CapabilitiesKey(dataSource.getType(), version);
            }
            else
            {
                key = new CapabilitiesKey(dataSource.getType());
            }
        }
        return key;
    }
    
    /**
     * Two threads that miss at the same time may both resolve, and the later put replaces the
     * earlier result.
     */
    public IDataSourceCapabilities getOrAddProviderCapabilities(String providerType) {
        CapabilitiesKey key = new CapabilitiesKey(providerType);
        IDataSourceCapabilities capabilities = getCapabilities(key);
        if (capabilities == null) {
            capabilities = new DataSourceCapabilities(key, resolveProviderCapabilities(key));
            addCapabilities(key, capabilities);
        }

        return capabilities;
    }
    
    /**
     * Clears the capabilities cache so that all capabilities configurations
     * are reloaded on next use.
     */
    public void refreshCapabilitiesCache() {
        // Remove all previously cached capabilities so they are forced to be reloaded.
        this.capabilitiesCache.clear();
    }
    
    /**
     * Convenience method to reload all capabilities configurations. Will reset
     * the cache and loaded document index.
     */
    public void reset() {
        this.capabilitiesCache.clear();
        initialize();
    }

}
