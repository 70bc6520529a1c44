/*
 * Keeps the server-wide ROLAP settings and the per-cube configurations, filled from two sources:
 * the local XML file read by loadLocalConfig, and serialized cube lists passed to
 * updateCubeConfigurations. Values from the local file are recorded in parameter maps and take
 * precedence. Each cube configuration is first built from its local values, and an incoming value
 * is applied only where the local file leaves that parameter unset. Configurations are stored by
 * cube name, and the names from the last update are remembered so that cubes missing from the next
 * update are dropped. The remaining getters read advanced properties from the XQE configuration
 * and fall back to fixed defaults when a value cannot be converted.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.configuration.ConversionException;
import org.dom4j.Element;

/**
 * The ROLAPConfiguration class contains information used to configure the ROLAP interface and global information about all ROLAP cubes in the
 * application server, as specified in xqe.rolap.dev.config.xml or in the serialized cube configurations passed to
 * {@link #updateCubeConfigurations(String)}.
 */
public final class ROLAPConfiguration
{
    /**
     * Shared by every instance; conversion errors in advanced settings, notices about ignored
     * parameters and the advanced-settings text are all written here.
     */
    private static final XQELogger LOGGER = ROLAPLog.getLogger("ROLAPCubes.Management");

    /**
     * The property name is appended to this prefix, giving for example "Error parsing
     * configuration setting qsMaxValidationThreads".
     */
    private static final String PARSING_ERROR = "Error parsing configuration setting ";
    /**
     * Has two %s slots, parameter name then value; the two messages below append the reason for
     * ignoring the request.
     */
    private static final String LOG_MSG_PARAMETER_IS_IGNORED = "The request to set the parameter \"%s\" to the value \"%s\" is being ignored ";
    /**
     * Server-level variant; it takes only the parameter name and the value.
     */
    public static final String LOG_MSG_SERVER_PARAMETER_IS_IGNORED = LOG_MSG_PARAMETER_IS_IGNORED+
        "because the parameter is specified in xqe.rolap.dev.config.xml.";
    /**
     * Cube-level variant with a third slot for the cube name. updateCubeConfigurations fills the
     * slots in the order name, value, cube, so ("disabled", "true", "Sales") ends with: is being
     * ignored because the parameter is specified for the cube "Sales" in xqe.rolap.dev.config.xml.
     */
    private static final String LOG_MSG_CUBE_PARAMETER_IS_IGNORED = LOG_MSG_PARAMETER_IS_IGNORED+
        "because the parameter is specified for the cube \"%s\" in xqe.rolap.dev.config.xml.";

    /**
     * Last path segment shared by the member cache location and the result set cache location
     * below.
     */
    private static final String ROLAP = "Rolap";

    // configuration file for local, static configurations
    public static final String DEV_CONFIG_FILE = "/xqe.rolap.dev.config.xml";

    public static final int DEFAULT_MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT = 0; // default: unlimited
    public static final int DEFAULT_INITIAL_JVM_HEAP_SIZE = 1024; // default heap size in MB
    public static final int DEFAULT_MAX_JVM_HEAP_SIZE = 1024; // maximum heap size in MB
    public static final int DEFAULT_ADMIN_COMMAND_TIMEOUT = 120; // default timeout in seconds for admin commands
    public static final String DEFAULT_ADDITIONAL_JVM_ARGS = ""; // no additional jvm args by default
    /**
     * An empty cube list in the serialized form that updateCubeConfigurations accepts. No item or
     * value element in it has a type attribute ending in a cube type, so parsing it yields an
     * empty list. Passing it would therefore drop every cube that an earlier update added.
     */
    public static final String DEFAULT_CUBE_CONFIGURATIONS = "<crn:value xmlns:crn=\"http://developer.norbevia.com/schemas/crconfig/1/\" "
        + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"SOAP-ENC:Array\"><value xsi:type=\"SOAP-ENC:Array\" "
        + "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" SOAP-ENC:arrayType=\"cm:baseROLAPCubeConfiguration[0]\"/></crn:value>";

    public static final String DEFAULT_MEMBER_CACHE_FOLDER = "";
    /**
     * Fixed value returned by getIOBufferSize; no setting in this class changes it.
     */
    private static final int DEFAULT_IO_BUFFER_SIZE = 32768;

    // result set cache settings
    public static final int DEFAULT_RESULT_SET_CACHE_QUERY_TIME_THRESHOLD = 50; // 50ms
    /**
     * Inclusive bounds enforced by setResultSetCacheQueryTimeThreshold: 0 and 1000 are accepted,
     * while -1 and 1001 throw.
     */
    public static final int MIN_RESULT_SET_CACHE_QUERY_TIME_THRESHOLD = 0; // no limit
    public static final int MAX_RESULT_SET_CACHE_QUERY_TIME_THRESHOLD = 1000; // 1000ms

    // location of the member cache within the Temporary Files Location
    public static final String MEMBER_CACHE_FOLDER_STATIC_LOCATION = File.separator + "MemberStorage" + File.separator + ROLAP;

    // location of the result set cache within the Temporary Files Location
    public static final String RESULT_SET_CACHE_FOLDER_STATIC_LOCATION = File.separator + "ResultSetStorage" + File.separator + ROLAP;

    // local server parameters
    private boolean manualCubeStart = false; // default: false
    /**
     * Each server field starts at its default and changes only through readLocalConfig or the
     * matching setter.
     */
    private int multiDimensionalQuerySizeLimit = DEFAULT_MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT;
    private int initialJVMHeapSize = DEFAULT_INITIAL_JVM_HEAP_SIZE;
    private int maxJVMHeapSize = DEFAULT_MAX_JVM_HEAP_SIZE;
    private String additionalJVMArgs = DEFAULT_ADDITIONAL_JVM_ARGS;
    private String memberCacheFolder = DEFAULT_MEMBER_CACHE_FOLDER;
    private int adminCommandTimeout = DEFAULT_ADMIN_COMMAND_TIMEOUT;
    private int resultSetCacheQueryTimeThreshold = DEFAULT_RESULT_SET_CACHE_QUERY_TIME_THRESHOLD;
    private boolean resultSetCacheEncrypted = false; // default: false -- set to true if "encryptTemporaryFiles" is "true"

    /**
     * Maps each cube name to its configuration and holds cubes from both the local file and
     * updates. Adding a configuration under an existing name replaces the old one.
     */
    private final HashMap<String, ROLAPCubeConfiguration> cubeConfigurations = new HashMap<String, ROLAPCubeConfiguration>();

    /**
     * Maps each root attribute name of the local file to its raw value. Every known attribute is
     * stored even when it is absent, with null as the value. Presence is therefore tested by a
     * non-null value, never by containsKey.
     */
    private final Map<String, String> localServerParameterMap = new HashMap<String, String>();
    /**
     * Maps each cube name to that cube's attribute map from the local file, with the same
     * null-for-absent rule. A later cube element with the same name replaces the earlier map.
     */
    private final Map<String, Map<String, String>> localCubeParameterMaps = new HashMap<String, Map<String, String>>();

    /**
     * Cube names from the most recent update. updateCubeConfigurations compares the next update
     * against this set to find cubes to drop, then replaces the whole set.
     */
    private Set<String> cubesConfiguredInCM = new HashSet<String>();

    /**
     * The namespace URI is empty. QName.equals compares both the URI and the local part, so the
     * parameter elements recognized in parseCubeConfigurations must have no namespace.
     */
    private static final String NAMESPACE = ""; // no namespace
    /**
     * The type attribute is matched by suffix, so prefixed values such as
     * "cm:rolapCubeConfiguration" count. "rolapVirtualCubeConfiguration" does not end with the
     * base name, so the two suffixes select different types.
     */
    public static final String ROLAP_BASE_CUBE_TYPE = "rolapCubeConfiguration"; // base cube type
    public static final String ROLAP_VIRTUAL_CUBE_TYPE = "rolapVirtualCubeConfiguration"; // virtual cube type

    //Element QNames for ROLAP server configuration
    public static final QName ROLAP_CONFIG_QNAME = new QName(NAMESPACE, "rolapConfig");
    /**
     * Attribute names on the root rolapConfig element of the local file; readLocalConfig reads one
     * server setting from each of them.
     */
    public static final QName MANUAL_CUBE_START_QNAME = new QName(NAMESPACE, "qsManualCubeStart");
    public static final QName JVM_INITIAL_HEAP_SIZE_QNAME = new QName(NAMESPACE, "qsInitialJVMHeapSize");
    public static final QName JVM_MAX_HEAP_SIZE_QNAME = new QName(NAMESPACE, "qsJVMHeapSizeLimit");
    public static final QName JVM_ADDITIONAL_ARGS_QNAME = new QName(NAMESPACE, "qsAdditionalJVMArguments");
    public static final QName QS_MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME = new QName(NAMESPACE, "qsMultiDimensionalQuerySizeLimit");
    public static final QName MEMBER_CACHE_FOLDER_QNAME = new QName(NAMESPACE, "qsROLAPMemberCacheAliasRoot");
    public static final QName ADMIN_COMMAND_TIMEOUT_QNAME = new QName(NAMESPACE, "qsROLAPCubeAdministrationCommandTimeout");

    /**
     * Names the element for each cube in the local file. Many of the QNames that follow name its
     * attributes, and parseCubeConfigurations matches the same names as child elements of a cube
     * entry in an update.
     */
    public static final QName CUBE_QNAME = new QName(NAMESPACE, "cube");
    public static final QName DATASOURCE_NAME_QNAME = new QName(NAMESPACE, "dataSourceName");
    /**
     * parseCubeConfigurations matches the local part "type" on attributes whatever their prefix.
     * The same QName is also the key under which the matched type string is stored.
     */
    public static final QName DATASOURCE_TYPE_QNAME = new QName(NAMESPACE, "type");
    public static final QName DISABLED_QNAME = new QName(NAMESPACE, "disabled");
    public static final QName VIRTUAL_QNAME = new QName(NAMESPACE, "virtual");
    public static final QName ENABLE_DYNAMIC_MEMBER_CACHING_QNAME = new QName(NAMESPACE, "enableDynamicMemberCaching");
    public static final QName MEMBER_CACHE_LIMIT_QNAME = new QName(NAMESPACE, "memberCacheLimit");
    public static final QName STARTUP_TRIGGER_NAME_QNAME = new QName(NAMESPACE, "startupTriggerName");
    public static final QName DISABLE_RESULT_SET_CACHE_QNAME = new QName(NAMESPACE, "disableResultSetCache");
    public static final QName RESULT_SET_CACHE_FOLDER_QNAME = new QName(NAMESPACE, "resultSetCacheFolder");
    public static final QName RESULT_SET_CACHE_SIZE_LIMIT_QNAME = new QName(NAMESPACE, "resultSetCacheSizeLimit");
    public static final QName RESULT_SET_CACHE_QUERY_TIME_THRESHOLD_QNAME = new QName(NAMESPACE, "qsResultSetCacheQueryTimeThreshold");
    public static final QName RESULT_SET_CACHE_ENCRYPTED_QNAME = new QName(NAMESPACE, "resultSetCacheEncrypted");
    public static final QName PREDICATE_MEMBER_REFERENCE_THRESHOLD_QNAME = new QName(NAMESPACE, "predicateMemberReferenceThreshold");
    public static final QName DATA_CACHE_SIZE_LIMIT_QNAME = new QName(NAMESPACE, "dataCacheSizeLimit");
    public static final QName AGGREGATE_CACHE_SIZE_LIMIT_QNAME = new QName(NAMESPACE, "aggregateCacheSize");
    public static final QName AGGREGATE_LOGGING_ENABLED_QNAME = new QName(NAMESPACE, "aggregateLoggingEnabled");
    public static final QName MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME = new QName(NAMESPACE, "multiDimensionalQuerySizeLimit");
    public static final QName DISABLE_EXTERNAL_AGGREGATES_QNAME = new QName(NAMESPACE, "disableExternalAggregates");
    public static final QName MAX_HIERARCHY_LOAD_THREADS_QNAME = new QName(NAMESPACE, "maxHierarchyLoadThreads");
    public static final QName MAX_AGGREGATE_LOAD_THREADS_QNAME = new QName(NAMESPACE, "maxAggregateLoadThreads");
    public static final QName MEASURES_THRESHOLD_QNAME = new QName(NAMESPACE, "measuresThreshold"); 
    public static final QName AUTOMATIC_AGGREGATE_OPTIMIZATION_QNAME = new QName(NAMESPACE, "automaticAggregateOptimizationEnabled");
    
    public static final QName POST_IN_MEMORY_TRIGGER_NAME_QNAME = new QName(NAMESPACE, "postInMemoryTriggerName");

    // source of the advanced settings read and written by this class
    private final XQEConfiguration configuration;

    /**
     * Constructor for ROLAPConfiguration.
     */
    public ROLAPConfiguration()
    {
        // check whether temporary files, and so result set caches, should be encrypted
        try
        {
            // The encryption switch is read before anything else. Only the exact string "true"
            // enables encryption; any other value, or no value, leaves the default false.
            final ICCLConfiguration config = XQECCLConfigurationFactory.getInstance();
            config.init();
            final String value = config.getValue("encryptTemporaryFiles", false);
            if ("true".equals(value))
            {
                resultSetCacheEncrypted = true;
            }
        }
        catch (CCLConfigurationException ex)
        {
            // A configuration failure makes construction fail, so loadLocalConfig and loadConfig
            // pass it on as an internal error.
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, ex);
        }

        // Kept for the advanced-setting getters and setCubeStartDelayOnRecovery, which read and
        // write properties through it.
        this.configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
    }

    /**
     * Sets whether or not MD cubes are loaded manually.
     * 
     * @param manualCubeStart Manual cube start settings.
     */
    protected void setManualCubeStart(final boolean manualCubeStart)
    {
        this.manualCubeStart = manualCubeStart;
    }

    /**
     * Sets the limit on the number of allowed cells in a multidimensional query response
     * 
     * @param limit Integer to set as the limit. Limit must be >= 0.
     */
    protected void setMultiDimensionalQuerySizeLimit(final int limit)
    {
        // Zero is allowed and means no limit, matching the default. A negative value is rejected,
        // and the exception carries the setting name and the value.
        if (0 <= limit)
        {
            multiDimensionalQuerySizeLimit = limit;
        }
        else
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting,
                QS_MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME.getLocalPart(), Integer.toString(limit));
        }
    }

    /**
     * Specifies the Initial JVM heap size.
     * 
     * @param size The initial heap size in MB.
     */
    protected void setInitialJVMHeapSize(final int size)
    {
        // Heap sizes must be strictly positive. So 0 is rejected here, although the query size
        // limit and the timeout accept it.
        if (0 < size)
        {
            initialJVMHeapSize = size;
        }
        else
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting,
                JVM_INITIAL_HEAP_SIZE_QNAME.getLocalPart(), Integer.toString(size));
        }
    }

    /**
     * Specifies the maximum size that the JVM heap can grow to.
     * 
     * @param size The maximum heap size in MB.
     */
    protected void setMaxJVMHeapSize(final int size)
    {
        // The rule is the same as for the initial size. Nothing compares the two sizes, so a
        // maximum below the initial size is accepted.
        if (0 < size)
        {
            maxJVMHeapSize = size;
        }
        else
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting,
                JVM_MAX_HEAP_SIZE_QNAME.getLocalPart(), Integer.toString(size));
        }
    }

    /**
     * Specifies additional arguments for the JVM.
     * 
     * @param args The additional JVM params.
     */
    protected void setAdditionalJVMArgs(final String args)
    {
        // No check is made: the value, including null, is stored as given and returned by
        // getAdditionalJVMArgs.
        additionalJVMArgs = args;
    }

    /**
     * Has no effect; the member cache is always located within the Temporary Files Location.
     * 
     * @param aliasRootName The name of the alias root which references the directory used as the ROLAP member cache.
     */
    public void setMemberCacheFolder(final String aliasRootName)
    {
    }

    /**
     * Sets the admin command timeout
     * 
     * @param timeout The timeout for admin commands, in seconds.
     */
    public void setAdminCommandTimeout(final int timeout)
    {
        // Zero is accepted and means no timeout; getActualAdminCommandTimeout turns it into
        // Integer.MAX_VALUE.
        if (0 <= timeout)
        {
            adminCommandTimeout = timeout;
        }
        else
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting, ADMIN_COMMAND_TIMEOUT_QNAME.getLocalPart(), Integer
                .toString(timeout));
        }
    }

    /**
     * Adds a new cube configuration.
     * 
     * @param cubeConfiguration The ROLAPCubeConfiguration for the cube.
     */
    public void addCubeConfiguration(final ROLAPCubeConfiguration cubeConfiguration)
    {
        // The configuration is keyed by its own name, so a second configuration with the same name
        // replaces the first. The back-reference is set here as well as in
        // createCubeConfiguration, so configurations built elsewhere also get it.
        cubeConfigurations.put(cubeConfiguration.getName(), cubeConfiguration);
        cubeConfiguration.setServerConfiguration(this);
    }

    /**
     * Removes a cube configuration.
     * 
     * @param cubeName The name of the the cube to remove.
     */
    public void removeCubeConfiguration(final String cubeName)
    {
        // Removing an unknown name does nothing. The name stays in cubesConfiguredInCM, so a later
        // update that omits it only repeats a removal that has no effect.
        cubeConfigurations.remove(cubeName);
    }

    /**
     * Turns a serialized cube list into one Properties per cube. Keys are QNames, not Strings, so
     * lookups must use the same QName constants. A new entry starts at each item or value element
     * whose type attribute ends with a cube type. Recognized parameter elements after it are
     * stored in the latest entry.
     */
    private ArrayList<Properties> parseCubeConfigurations(final String cubeConfigurations)
    {
        XMLStreamReader reader = null;
        ArrayList<Properties> configList = new ArrayList<Properties>();

        try
        {
            reader = StaxUtil.createXMLStreamReader(cubeConfigurations);
            StaxUtil.moveToElement(reader);

            // lastParam names the element whose text is expected next. parsingParam is true only
            // between a recognized parameter's start tag and the next event.
            QName lastParam = null;
            boolean parsingParam = false;
            for (int nEventCode = reader.next(); nEventCode != XMLStreamConstants.END_DOCUMENT; nEventCode = reader.next())
            {
                switch (nEventCode)
                {
                    case XMLStreamConstants.CHARACTERS:
                        // Text outside a recognized parameter, such as whitespace between
                        // elements, is not recorded and only resets the flag below.
                        if (parsingParam)
                        {
                            StringBuilder s = new StringBuilder(reader.getText());
                            // The text of one element can arrive as several CHARACTERS events, for
                            // example around an entity such as &amp;. They are joined here before
                            // the value is stored. The loop also consumes the first event that is
                            // not text, and the switch never sees that event.
                            while (reader.hasNext() && reader.next() == XMLStreamConstants.CHARACTERS) // multiple CHARACTER nEventCodes for one field if text includes
                                                                               // reserved characters ex: &, <, etc.
                            {
                                s.append(reader.getText());
                            }
                            // The value goes into the entry created by the most recent cube item.
                            // If a parameter element comes before any cube item, the list is
                            // empty, get(-1) throws, and the catch below wraps the error.
                            configList.get(configList.size() - 1).put(lastParam, s.toString());
                        }
                        parsingParam = false;
                        break;
                    case XMLStreamConstants.START_ELEMENT:
                        QName qName = reader.getName();
                        // Only the local name is compared here, so item or value elements in any
                        // namespace qualify. Those without a cube type attribute start no entry.
                        if ((qName.getLocalPart().equals("item") || qName.getLocalPart().equals("value")))
                        {
                            for (int pos = 0; pos < reader.getAttributeCount(); pos++)
                            {
                                if (reader.getAttributeName(pos).getLocalPart().equals(DATASOURCE_TYPE_QNAME.getLocalPart()))
                                {
                                    String attrValue = reader.getAttributeValue(pos);
                                    // For example, type "cm:rolapVirtualCubeConfiguration" starts
                                    // a new entry that holds that string, while type
                                    // "SOAP-ENC:Array" does not.
                                    if (attrValue.endsWith(ROLAP_BASE_CUBE_TYPE) || attrValue.endsWith(ROLAP_VIRTUAL_CUBE_TYPE))
                                    {
                                        Properties attributes = new Properties();
                                        attributes.put(DATASOURCE_TYPE_QNAME, attrValue);
                                        configList.add(attributes);
                                        parsingParam = false;
                                        // This leaves only the attribute loop; the break after the
                                        // if chain then ends this case.
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        if (qName.equals(DATA_CACHE_SIZE_LIMIT_QNAME)
                            || qName.equals(AGGREGATE_CACHE_SIZE_LIMIT_QNAME)
                            || qName.equals(AGGREGATE_LOGGING_ENABLED_QNAME)
                            || qName.equals(MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME)
                            || qName.equals(DATASOURCE_NAME_QNAME)
                            || qName.equals(DISABLED_QNAME)
                            || qName.equals(DISABLE_EXTERNAL_AGGREGATES_QNAME)
                            || qName.equals(DISABLE_RESULT_SET_CACHE_QNAME)
                            || qName.equals(RESULT_SET_CACHE_SIZE_LIMIT_QNAME)
                            || qName.equals(PREDICATE_MEMBER_REFERENCE_THRESHOLD_QNAME)
                            || qName.equals(STARTUP_TRIGGER_NAME_QNAME)
                            || qName.equals(ENABLE_DYNAMIC_MEMBER_CACHING_QNAME)
                            || qName.equals(MAX_HIERARCHY_LOAD_THREADS_QNAME)
                            || qName.equals(MAX_AGGREGATE_LOAD_THREADS_QNAME)
                            || qName.equals(MEASURES_THRESHOLD_QNAME)
                            || qName.equals(AUTOMATIC_AGGREGATE_OPTIMIZATION_QNAME)
                            || qName.equals(POST_IN_MEMORY_TRIGGER_NAME_QNAME)
                            || qName.equals(MEMBER_CACHE_LIMIT_QNAME))
                        {
                            // Seeded with the empty string so that an element without text, such
                            // as <disabled/>, is still recorded. For a numeric setting, that empty
                            // value later fails Integer.parseInt in updateCubeConfigurations
                            // unless the local file sets the parameter.
                            configList.get(configList.size() - 1).put(qName, "");
                            lastParam = qName;
                            parsingParam = true;
                            break;
                        }
                        break;
                    default:
                        // Any other event, including an end tag, clears the flag so that later
                        // text is not taken as a value.
                        parsingParam = false;
                        break;
                }
            }
        }
        catch (Exception e)
        {
            // Every failure, including XML errors and the empty-list case above, surfaces as one
            // unexpected-exception runtime error. The finally block still closes the reader before
            // it propagates.
            throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
        }
        finally
        {
            if (null != reader)
            {
                try
                {
                    // Close errors are swallowed so they cannot replace the result or the original
                    // exception.
                    reader.close();
                }
                catch (Exception e1)
                {
                }
            }
        }
        return configList;
    }

    /**
     * Updates the cube configurations based on the specified configuration setting, given as a String.
     * 
     * @param cubeConfigurations The cube configurations as an XMl serialized String.
     */
    public void updateCubeConfigurations(final String cubeConfigurations)
    {
        // Parsing finishes before any state changes, so input that fails to parse leaves the
        // current cube configurations as they were.
        ArrayList<Properties> configList = parseCubeConfigurations(cubeConfigurations);
        updateCubeConfigurations(configList);
    }

    /**
     * Rebuilds each listed cube from scratch. createCubeConfiguration applies the local-file
     * values first, and each incoming parameter is then applied unless the local file sets it for
     * that cube, so local values take precedence. The new object replaces any earlier
     * configuration of that name, so settings from a previous update are not carried over.
     */
    protected void updateCubeConfigurations(final ArrayList<Properties> cubesConfigs)
    {
        Set<String> latestCubesConfiguredInCM = new HashSet<String>();
        for (Properties cubeConfig : cubesConfigs)
        {
            boolean isVirtualCube;
            String cubeName = (String)cubeConfig.get(DATASOURCE_NAME_QNAME);
            latestCubesConfiguredInCM.add(cubeName);
            String dataSourceType = (String)cubeConfig.get(DATASOURCE_TYPE_QNAME);
            // Virtual status comes from the suffix of the type; a missing type means a base cube.
            isVirtualCube = (dataSourceType != null && dataSourceType.endsWith(ROLAP_VIRTUAL_CUBE_TYPE));
            // This only logs. The local virtual setting is applied inside createCubeConfiguration,
            // which sets virtual from the local file whenever the cube has a local entry.
            if (isParameterSpecifiedInLocalConfigFile(cubeName, VIRTUAL_QNAME.getLocalPart()))
            {
                LOGGER.log(String.format(LOG_MSG_CUBE_PARAMETER_IS_IGNORED, VIRTUAL_QNAME.getLocalPart(), isVirtualCube, cubeName));
            }

            // Built before the incoming parameters are applied, so they overwrite its defaults but
            // skip any parameter the local file set.
            ROLAPCubeConfiguration config = createCubeConfiguration(cubeName, isVirtualCube);

            // Keys are QNames, including the type and dataSourceName entries, which match no
            // branch below and change nothing.
            Set keys = cubeConfig.keySet();
            for (Iterator i = keys.iterator(); i.hasNext();)
            {
                QName key = (QName)i.next();
                String value = (String)cubeConfig.get(key);
                // Checked by local name against the cube's local attribute map. A local attribute
                // that was absent is stored as null, so it does not block the incoming value.
                if (isParameterSpecifiedInLocalConfigFile(cubeName, key.getLocalPart()))
                {
                    LOGGER.log(String.format(LOG_MSG_CUBE_PARAMETER_IS_IGNORED, key.getLocalPart(), value, cubeName));
                    continue;
                }
                if (key.equals(DATA_CACHE_SIZE_LIMIT_QNAME))
                {
                    // Integer.parseInt throws NumberFormatException on empty or non-numeric text,
                    // and nothing here catches it. Cubes already processed in this call stay
                    // added, and the removal step below does not run.
                    config.setMaxDataCacheSize(Integer.parseInt(value));
                }
                else
                if (key.equals(AGGREGATE_CACHE_SIZE_LIMIT_QNAME))
                {
                    config.setMaxAggregateCacheSize(Integer.parseInt(value));
                }
                else
                if (key.equals(DISABLED_QNAME))
                {
                    // A boolean setting is true only for the exact text "true"; "TRUE" or "1" give
                    // false.
                    config.setDisabled(("true".equals(value)));
                }
                else
                if (key.equals(DISABLE_EXTERNAL_AGGREGATES_QNAME))
                {
                    config.setDisableExternalAggregates(("true".equals(value)));
                }
                else
                if (key.equals(AGGREGATE_LOGGING_ENABLED_QNAME))
                {
                    config.setAggregateLoggingEnabled(("true".equals(value)));
                }
                else
                if (key.equals(DISABLE_RESULT_SET_CACHE_QNAME))
                {
                    config.setDisableResultSetCache(("true".equals(value)));
                }
                else
                if (key.equals(RESULT_SET_CACHE_SIZE_LIMIT_QNAME))
                {
                    config.setResultSetCacheSizeLimit(Integer.parseInt(value));
                }
                else
                if (key.equals(MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME))
                {
                    config.setMultiDimensionalQuerySizeLimit(Integer.parseInt(value));
                }
                else
                if (key.equals(PREDICATE_MEMBER_REFERENCE_THRESHOLD_QNAME))
                {
                    config.setPredicateThreshold(Integer.parseInt(value));
                }
                else
                if (key.equals(STARTUP_TRIGGER_NAME_QNAME))
                {
                    config.setStartupTriggerName(value);
                }
                else
                if (key.equals(MAX_HIERARCHY_LOAD_THREADS_QNAME))
                {
                    config.setMaxHierarchyLoadThreads(Integer.parseInt(value));
                }
                else
                if (key.equals(MAX_AGGREGATE_LOAD_THREADS_QNAME))
                {
                    config.setMaxAggregateLoadThreads(Integer.parseInt(value));
                }
                else
                if (key.equals(MEASURES_THRESHOLD_QNAME))
                {
                    config.setMeasuresThreshold(Integer.parseInt(value));
                }
                else
                if (key.equals(AUTOMATIC_AGGREGATE_OPTIMIZATION_QNAME))
                {
                    // Passed on as raw text, unlike the numeric settings above.
                    config.setAutoAggrOptimization(value);
                }
                else
                if (key.equals(POST_IN_MEMORY_TRIGGER_NAME_QNAME))
                {
                    config.setPostInMemoryTriggerName(value);
                }
            }
            // Replaces any configuration of the same name, including one built from the local file
            // at startup.
            addCubeConfiguration(config);
        }

        // drop the configurations of cubes that are no longer configured
        for (String cubeConfiguredInCM : cubesConfiguredInCM)
        {
            // Example: if the previous update held {A, B} and this one holds {B, C}, A is removed
            // here, while B was replaced and C added above. Cubes that came only from the local
            // file were never in the previous set, so they are kept. A cube listed in both the
            // file and an earlier update is removed once an update omits it.
            if (!latestCubesConfiguredInCM.contains(cubeConfiguredInCM))
            {
                cubeConfigurations.remove(cubeConfiguredInCM);
            }
        }

        // The first update compares against the initially empty set, so it removes nothing.
        cubesConfiguredInCM = latestCubesConfiguredInCM;

    }

    /**
     * Return true if the specified parameter is specified in the local config file.
     * 
     * @param parameterName The parameter name.
     */
    public boolean isParameterSpecifiedInLocalConfigFile(final String parameterName)
    {
        // Returns false before readLocalConfig runs, and also when the file lacks the attribute,
        // since an absent attribute is stored as null.
        return localServerParameterMap.get(parameterName) != null;
    }

    /**
     * Return true if the specified parameter is specified for the specified cube in the local config file.
     * 
     * @param cubeName The cube name.
     * @param parameterName The parameter name.
     */
    private boolean isParameterSpecifiedInLocalConfigFile(final String cubeName, final String parameterName)
    {
        // A cube with no element in the local file has no map, so no parameter counts as set
        // locally for it.
        final Map<String, String> localCubeParameterMap = localCubeParameterMaps.get(cubeName);
        if (localCubeParameterMap == null)
        {
            return false;
        }
        return localCubeParameterMap.get(parameterName) != null;
    }

    /**
     * Returns whether or not MD cubes are loaded manually.
     * 
     * @return boolVal <CODE>true</CODE> if manual cube start is enabled.
     */
    public boolean isManualCubeStart()
    {
        return (manualCubeStart);
    }

    /**
     * Returns the limit on the number of allowed cells in a multidimensional query response
     * 
     * @return limit The limit. 0 indicates no limit.
     */
    public int getMultiDimensionalQuerySizeLimit()
    {
        return multiDimensionalQuerySizeLimit;
    }

    /**
     * Returns the Initial JVM heap size.
     * 
     * @return The initial heap size in MB.
     */
    public int getInitialJVMHeapSize()
    {
        return initialJVMHeapSize;
    }

    /**
     * Returns the maximum size the JVM heap is allowed to grow to.
     * 
     * @return The maximum heap size in MB.
     */
    public int getMaxJVMHeapSize()
    {
        return maxJVMHeapSize;
    }

    /**
     * Returns the additional arguments for the JVM.
     * 
     * @return The additional JVM params.
     */
    public String getAdditionalJVMArgs()
    {
        return additionalJVMArgs;
    }

    /**
     * Gets the directory used as the ROLAP member cache, located within the Temporary Files Location.
     * 
     * @return The directory used as the ROLAP member cache.
     */
    public String getMemberCacheFolder()
    {
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(
            ServiceEnumeration.XQE);

        
        // The path is built on every call from the current XQE temporary directory. With "/" as
        // the separator, it ends in "/MemberStorage/Rolap".
        return config.getXqeTempDirectory() + MEMBER_CACHE_FOLDER_STATIC_LOCATION;
    }

    /**
     * Gets the directory used as the ROLAP result set cache.
     * 
     * @return resultSetCacheFolder The name of the directory used as the ROLAP result set cache.
     */
    public String getResultSetCacheFolder()
    {
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(
            ServiceEnumeration.XQE);

        
        // Built the same way as the member cache path; with "/" as the separator it ends in
        // "/ResultSetStorage/Rolap".
        return config.getXqeTempDirectory() + RESULT_SET_CACHE_FOLDER_STATIC_LOCATION;
    }

    /**
     * Gets the I/O buffer size.
     * 
     * @return IOBufferSize The I/O buffer size.
     */
    public int getIOBufferSize()
    {
        return (DEFAULT_IO_BUFFER_SIZE);
    }

    /**
     * Gets the admin command timeout parameter. A value of 0 means no timeout.
     * 
     * @return adminCommandTimeout The timeout in seconds.
     */
    public int getAdminCommandTimeout()
    {
        return (adminCommandTimeout);
    }

    /**
     * Gets the actual admin command timeout. This converts a value of 0, meaning no timeout, to Integer.MAX_VALUE.
     * 
     * @return adminCommandTimeout The timeout in seconds.
     */
    public int getActualAdminCommandTimeout()
    {
        // Example: a stored 0 returns 2147483647 and a stored 120 returns 120, while
        // getAdminCommandTimeout still reports the raw 0.
        if (adminCommandTimeout == 0)
        {
            return (Integer.MAX_VALUE);
        }
        else
        {
            return (adminCommandTimeout);
        }
    }

    /**
     * Gets the time threshold for avoiding saving in the query result cache.
     * 
     * @return time The time threshold in millisecond.
     */
    public int getResultSetCacheQueryTimeThreshold()
    {
        return resultSetCacheQueryTimeThreshold;
    }

    /**
     * Sets the time threshold for avoiding saving in the query result cache.
     * 
     * @param resultSetCacheQueryTimeThreshold The time threshold in millisecond.
     */
    public void setResultSetCacheQueryTimeThreshold(final int resultSetCacheQueryTimeThreshold)
    {
        // The value is checked before it is assigned, so an out-of-range value leaves the previous
        // threshold in place.
        if (resultSetCacheQueryTimeThreshold < MIN_RESULT_SET_CACHE_QUERY_TIME_THRESHOLD
            || resultSetCacheQueryTimeThreshold > MAX_RESULT_SET_CACHE_QUERY_TIME_THRESHOLD)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting,
                RESULT_SET_CACHE_QUERY_TIME_THRESHOLD_QNAME.getLocalPart(), Integer.toString(resultSetCacheQueryTimeThreshold));
        }
        this.resultSetCacheQueryTimeThreshold = resultSetCacheQueryTimeThreshold;
    }

    /**
     * Determines whether the result set cache should be encrypted.
     * 
     * @return encrypted Indicates whether the result set cache should be encrypted.
     */
    public boolean isResultSetCacheEncrypted()
    {
        return resultSetCacheEncrypted;
    }

    /**
     * Sets whether the result set cache should be encrypted.
     * 
     * @param encrypted Indicates whether result set cache should be encrypted.
     */
    public void setResultSetCacheEncrypted(final boolean encrypted)
    {
        // Can switch encryption off again after the constructor or the local file switched it on.
        this.resultSetCacheEncrypted = encrypted;
    }

    /**
     * Returns the configurations for all cubes.
     */
    public Collection<ROLAPCubeConfiguration> getCubeConfigurations()
    {
        // Returns a live view of the map, so later adds, updates and removals show through it.
        // Changing the map while iterating over the view can throw
        // ConcurrentModificationException.
        return cubeConfigurations.values();
    }

    /**
     * Returns the configurations for the cube whose name is <CODE>cubeName</CODE>.
     * 
     * @param cubeName The cube name.
     * 
     * @return The cube's configuration.
     */
    public ROLAPCubeConfiguration getCubeConfiguration(final String cubeName)
    {
        // Returns null for a name that has no configuration.
        return cubeConfigurations.get(cubeName);
    }

    /**
     * Reads the local configuration file (xqe.rolap.dev.config.xml) from the XQE configuration directory.
     */
    private boolean readLocalConfig()
    {
        // Returns false and changes nothing when the file does not exist. Otherwise it reads the
        // root attributes into the server fields, and each cube child into a local parameter map
        // and a cube configuration, then returns true. Values are parsed and assigned directly, so
        // the setters' range checks are not applied.
        XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        // The path is the config directory string followed by "/xqe.rolap.dev.config.xml"; the
        // leading slash is fixed, not the platform separator.
        File devConfigFile = new File(xqeConfig.getConfigDirectory() + DEV_CONFIG_FILE);

        if (!devConfigFile.exists())
        { // skip the whole thing
            return (false);
        }
        InputStream file_in = null;
        try
        {
            // open file for reading & get XMLStreamReader instance
            file_in = new FileInputStream(devConfigFile);
            XMLStreamReader reader = StaxUtil.createXMLStreamReader(file_in);

            // <rolapConfig>
            StaxUtil.moveToElement(reader);
            // If the root is not rolapConfig, require throws, and the Throwable catch below
            // reports it as a file load error that names this path.
            reader.require(XMLStreamConstants.START_ELEMENT, ROLAP_CONFIG_QNAME.getNamespaceURI(), ROLAP_CONFIG_QNAME.getLocalPart());

            // rolapConfig user-defined attributes
            String manualStartVal = reader.getAttributeValue(MANUAL_CUBE_START_QNAME.getNamespaceURI(), MANUAL_CUBE_START_QNAME
                .getLocalPart());
            // The value is recorded before it is checked, so an absent attribute enters the map as
            // null and later counts as not set locally.
            this.localServerParameterMap.put(MANUAL_CUBE_START_QNAME.getLocalPart(), manualStartVal);
            // Only "true" switches manual start on; a missing attribute or any other text keeps
            // false.
            if ("true".equals(manualStartVal))
            {
                manualCubeStart = true;
            }

            String qsMultiDimensionalQuerySizeLimitVal = reader.getAttributeValue(QS_MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME
                .getNamespaceURI(), QS_MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME.getLocalPart());
            this.localServerParameterMap.put(QS_MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME.getLocalPart(), qsMultiDimensionalQuerySizeLimitVal);
            if (qsMultiDimensionalQuerySizeLimitVal != null)
            {
                // A NumberFormatException from text such as "abc" is caught by the Throwable
                // handler and becomes a file load error.
                multiDimensionalQuerySizeLimit = Integer.parseInt(qsMultiDimensionalQuerySizeLimitVal);
            }

            String initialJVMHeapSizeVal = reader.getAttributeValue(JVM_INITIAL_HEAP_SIZE_QNAME.getNamespaceURI(), JVM_INITIAL_HEAP_SIZE_QNAME
                .getLocalPart());
            this.localServerParameterMap.put(JVM_INITIAL_HEAP_SIZE_QNAME.getLocalPart(), initialJVMHeapSizeVal);
            if (initialJVMHeapSizeVal != null)
            {
                initialJVMHeapSize = Integer.parseInt(initialJVMHeapSizeVal);
            }

            String maxJVMHeapSizeVal = reader.getAttributeValue(JVM_MAX_HEAP_SIZE_QNAME.getNamespaceURI(), JVM_MAX_HEAP_SIZE_QNAME
                .getLocalPart());
            this.localServerParameterMap.put(JVM_MAX_HEAP_SIZE_QNAME.getLocalPart(), maxJVMHeapSizeVal);
            if (maxJVMHeapSizeVal != null)
            {
                maxJVMHeapSize = Integer.parseInt(maxJVMHeapSizeVal);
            }

            String additionalJVMArgsVal = reader.getAttributeValue(JVM_ADDITIONAL_ARGS_QNAME.getNamespaceURI(), JVM_ADDITIONAL_ARGS_QNAME
                .getLocalPart());
            this.localServerParameterMap.put(JVM_ADDITIONAL_ARGS_QNAME.getLocalPart(), additionalJVMArgsVal);
            if (additionalJVMArgsVal != null)
            {
                additionalJVMArgs = additionalJVMArgsVal;
            }

            String memberCacheFolderVal = reader.getAttributeValue(MEMBER_CACHE_FOLDER_QNAME.getNamespaceURI(), MEMBER_CACHE_FOLDER_QNAME
                .getLocalPart());
            this.localServerParameterMap.put(MEMBER_CACHE_FOLDER_QNAME.getLocalPart(), memberCacheFolderVal);
            if (memberCacheFolderVal != null)
            {
                memberCacheFolder = memberCacheFolderVal;
            }

            String adminCommandTimeoutVal = reader.getAttributeValue(ADMIN_COMMAND_TIMEOUT_QNAME.getNamespaceURI(), ADMIN_COMMAND_TIMEOUT_QNAME
                .getLocalPart());
            this.localServerParameterMap.put(ADMIN_COMMAND_TIMEOUT_QNAME.getLocalPart(), adminCommandTimeoutVal);
            if (adminCommandTimeoutVal != null)
            {
                adminCommandTimeout = Integer.parseInt(adminCommandTimeoutVal);
            }

            String resultSetCacheQueryTimeThresholdVal = reader.getAttributeValue(
                RESULT_SET_CACHE_QUERY_TIME_THRESHOLD_QNAME.getNamespaceURI(), RESULT_SET_CACHE_QUERY_TIME_THRESHOLD_QNAME.getLocalPart());
            this.localServerParameterMap.put(RESULT_SET_CACHE_QUERY_TIME_THRESHOLD_QNAME.getLocalPart(), resultSetCacheQueryTimeThresholdVal);
            if (resultSetCacheQueryTimeThresholdVal != null)
            {
                resultSetCacheQueryTimeThreshold = Integer.parseInt(resultSetCacheQueryTimeThresholdVal);
            }

            String resultSetCacheEncryptedVal = reader.getAttributeValue(RESULT_SET_CACHE_ENCRYPTED_QNAME.getNamespaceURI(),
                RESULT_SET_CACHE_ENCRYPTED_QNAME.getLocalPart());
            this.localServerParameterMap.put(RESULT_SET_CACHE_ENCRYPTED_QNAME.getLocalPart(), resultSetCacheEncryptedVal);
            // This can only turn encryption on; it cannot undo a "true" read from
            // encryptTemporaryFiles in the constructor.
            if ("true".equals(resultSetCacheEncryptedVal))
            {
                resultSetCacheEncrypted = true;
            }

            // rolapConfig children
            ChildElementIterator childIter = new ChildElementIterator(reader);
            // Every child of the root must be a cube element; any other element fails require and
            // aborts the load.
            while (childIter.next())
            { // loop for <cube> children list
                reader.require(XMLStreamConstants.START_ELEMENT, CUBE_QNAME.getNamespaceURI(), CUBE_QNAME.getLocalPart());

                // cube user-defined attributes
                String cubeName = reader.getAttributeValue(DATASOURCE_NAME_QNAME.getNamespaceURI(), DATASOURCE_NAME_QNAME.getLocalPart());
                final Map<String, String> localCubeParameterMap = new HashMap<String, String>();
                // A later cube element with the same dataSourceName replaces both this map and,
                // through addCubeConfiguration, the cube configuration.
                this.localCubeParameterMaps.put(cubeName, localCubeParameterMap);
                // The name is stored under its own attribute name, so for a named cube
                // dataSourceName always counts as set locally.
                localCubeParameterMap.put(DATASOURCE_NAME_QNAME.getLocalPart(), cubeName);

                String disabled = reader.getAttributeValue(DISABLED_QNAME.getNamespaceURI(), DISABLED_QNAME.getLocalPart());
                localCubeParameterMap.put(DISABLED_QNAME.getLocalPart(), disabled);

                String virtual = reader.getAttributeValue(VIRTUAL_QNAME.getNamespaceURI(), VIRTUAL_QNAME.getLocalPart());
                localCubeParameterMap.put(VIRTUAL_QNAME.getLocalPart(), virtual);

                String enableDynamicMemberCaching = reader.getAttributeValue(ENABLE_DYNAMIC_MEMBER_CACHING_QNAME.getNamespaceURI(),
                    ENABLE_DYNAMIC_MEMBER_CACHING_QNAME.getLocalPart());
                localCubeParameterMap.put(ENABLE_DYNAMIC_MEMBER_CACHING_QNAME.getLocalPart(), enableDynamicMemberCaching);

                String memberCacheLimitVal = reader.getAttributeValue(MEMBER_CACHE_LIMIT_QNAME.getNamespaceURI(), MEMBER_CACHE_LIMIT_QNAME
                    .getLocalPart());
                localCubeParameterMap.put(MEMBER_CACHE_LIMIT_QNAME.getLocalPart(), memberCacheLimitVal);

                String startupTriggerName = reader.getAttributeValue(STARTUP_TRIGGER_NAME_QNAME.getNamespaceURI(), STARTUP_TRIGGER_NAME_QNAME
                    .getLocalPart());
                localCubeParameterMap.put(STARTUP_TRIGGER_NAME_QNAME.getLocalPart(), startupTriggerName);

                String disableResultSetCache = reader.getAttributeValue(DISABLE_RESULT_SET_CACHE_QNAME.getNamespaceURI(),
                    DISABLE_RESULT_SET_CACHE_QNAME.getLocalPart());
                localCubeParameterMap.put(DISABLE_RESULT_SET_CACHE_QNAME.getLocalPart(), disableResultSetCache);

                String resultSetCacheSizeLimitVal = reader.getAttributeValue(RESULT_SET_CACHE_SIZE_LIMIT_QNAME.getNamespaceURI(),
                    RESULT_SET_CACHE_SIZE_LIMIT_QNAME.getLocalPart());
                localCubeParameterMap.put(RESULT_SET_CACHE_SIZE_LIMIT_QNAME.getLocalPart(), resultSetCacheSizeLimitVal);

                String predicateThresholdVal = reader.getAttributeValue(PREDICATE_MEMBER_REFERENCE_THRESHOLD_QNAME.getNamespaceURI(),
                    PREDICATE_MEMBER_REFERENCE_THRESHOLD_QNAME.getLocalPart());
                localCubeParameterMap.put(PREDICATE_MEMBER_REFERENCE_THRESHOLD_QNAME.getLocalPart(), predicateThresholdVal);

                String disableExternalAggregates = reader.getAttributeValue(DISABLE_EXTERNAL_AGGREGATES_QNAME.getNamespaceURI(),
                    DISABLE_EXTERNAL_AGGREGATES_QNAME.getLocalPart());
                localCubeParameterMap.put(DISABLE_EXTERNAL_AGGREGATES_QNAME.getLocalPart(), disableExternalAggregates);

                String aggregateLoggingEnabled = reader.getAttributeValue(AGGREGATE_LOGGING_ENABLED_QNAME.getNamespaceURI(),
                    AGGREGATE_LOGGING_ENABLED_QNAME.getLocalPart());
                localCubeParameterMap.put(AGGREGATE_LOGGING_ENABLED_QNAME.getLocalPart(), aggregateLoggingEnabled);

                String multiDimensionalQuerySizeLimitVal = reader.getAttributeValue(MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME.getNamespaceURI(),
                    MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME.getLocalPart());
                localCubeParameterMap.put(MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME.getLocalPart(), multiDimensionalQuerySizeLimitVal);

                String maxDataCacheSizeVal = reader.getAttributeValue(DATA_CACHE_SIZE_LIMIT_QNAME.getNamespaceURI(),
                    DATA_CACHE_SIZE_LIMIT_QNAME.getLocalPart());
                localCubeParameterMap.put(DATA_CACHE_SIZE_LIMIT_QNAME.getLocalPart(), maxDataCacheSizeVal);

                String maxAggregateCacheSizeVal = reader.getAttributeValue(AGGREGATE_CACHE_SIZE_LIMIT_QNAME.getNamespaceURI(),
                    AGGREGATE_CACHE_SIZE_LIMIT_QNAME.getLocalPart());
                localCubeParameterMap.put(AGGREGATE_CACHE_SIZE_LIMIT_QNAME.getLocalPart(), maxAggregateCacheSizeVal);

                String maxHierarchyLoadThreadsVal = reader.getAttributeValue(MAX_HIERARCHY_LOAD_THREADS_QNAME.getNamespaceURI(),
                    MAX_HIERARCHY_LOAD_THREADS_QNAME.getLocalPart());
                localCubeParameterMap.put(MAX_HIERARCHY_LOAD_THREADS_QNAME.getLocalPart(), maxHierarchyLoadThreadsVal);

                String maxAggregateLoadThreadsVal = reader.getAttributeValue(MAX_AGGREGATE_LOAD_THREADS_QNAME.getNamespaceURI(),
                    MAX_AGGREGATE_LOAD_THREADS_QNAME.getLocalPart());
                localCubeParameterMap.put(MAX_AGGREGATE_LOAD_THREADS_QNAME.getLocalPart(), maxAggregateLoadThreadsVal);

                String measuresThresholdVal = reader.getAttributeValue(MEASURES_THRESHOLD_QNAME.getNamespaceURI(), 
                    MEASURES_THRESHOLD_QNAME.getLocalPart());
                localCubeParameterMap.put(MEASURES_THRESHOLD_QNAME.getLocalPart(), measuresThresholdVal);
                
                String autoAggrOptimizationVal = reader.getAttributeValue(AUTOMATIC_AGGREGATE_OPTIMIZATION_QNAME.getNamespaceURI(), 
                    AUTOMATIC_AGGREGATE_OPTIMIZATION_QNAME.getLocalPart());
                localCubeParameterMap.put(AUTOMATIC_AGGREGATE_OPTIMIZATION_QNAME.getLocalPart(), autoAggrOptimizationVal);

                String postInMemoryTriggerNameVal = reader.getAttributeValue(POST_IN_MEMORY_TRIGGER_NAME_QNAME.getNamespaceURI(),
                    POST_IN_MEMORY_TRIGGER_NAME_QNAME.getLocalPart());
                localCubeParameterMap.put(POST_IN_MEMORY_TRIGGER_NAME_QNAME.getLocalPart(), postInMemoryTriggerNameVal);

                // create cube configuration
                ROLAPCubeConfiguration config = createCubeConfiguration(cubeName, "true".equals(virtual));

                // add to cube configurations
                addCubeConfiguration(config);

                // Moves to the cube's end tag before the iterator advances to the next sibling.
                StaxUtil.moveToEndElement(reader);
            } // while

            // </rolapConfig>
            reader.require(XMLStreamConstants.END_ELEMENT, ROLAP_CONFIG_QNAME.getNamespaceURI(), ROLAP_CONFIG_QNAME.getLocalPart());
        }
        catch (XQERuntimeException ex)
        {
            // Runtime errors already in XQE form pass through unchanged instead of being wrapped
            // again as a file load error.
            throw ex;
        }
        catch (Throwable th)
        {
            // Any other error, including XML and number format errors, becomes a file load error
            // that carries the file path.
            throw new XQERuntimeException(XQEMessageKeys.CFG_FileLoadError, th, devConfigFile.getPath());
        }
        finally
        {
            if (null != file_in)
            {
                try
                {
                    // Closing runs on both success and failure; a close error is ignored so it
                    // cannot replace the real outcome.
                    file_in.close();
                    file_in = null;
                }
                catch (Exception e)
                {
                    // OK to ignore exception
                }
            }
        }
        return (true);
    }

    /**
     * Builds a configuration with defaults and, if the local file has an entry for cubeName,
     * applies that entry's values. The five booleans (disabled, virtual, disableResultSetCache,
     * disableExternalAggregates, aggregateLoggingEnabled) are set whether or not their attribute
     * is present. A locally listed cube therefore ends up with each of them false unless its
     * element says "true", even if isVirtual was true. Numeric settings and trigger names are
     * applied only when present.
     */
    public ROLAPCubeConfiguration createCubeConfiguration(final String cubeName, final boolean isVirtual)
    {
        ROLAPCubeConfiguration config = new ROLAPCubeConfiguration(cubeName, isVirtual);
        config.setServerConfiguration(this);

        // A cube missing from the local file keeps the constructor defaults and the given
        // isVirtual.
        final Map<String, String> localCubeParameterMap = localCubeParameterMaps.get(cubeName);
        if (localCubeParameterMap == null)
        {
            return config;
        }

        String disabled = localCubeParameterMap.get(DISABLED_QNAME.getLocalPart());
        config.setDisabled("true".equals(disabled));

        String virtual = localCubeParameterMap.get(VIRTUAL_QNAME.getLocalPart());
        config.setVirtual("true".equals(virtual));

        String startupTriggerName = localCubeParameterMap.get(STARTUP_TRIGGER_NAME_QNAME.getLocalPart());
        if (startupTriggerName != null)
        {
            config.setStartupTriggerName(startupTriggerName);
        }

        String disableResultSetCache = localCubeParameterMap.get(DISABLE_RESULT_SET_CACHE_QNAME.getLocalPart());
        config.setDisableResultSetCache("true".equals(disableResultSetCache));

        String resultSetCacheSizeLimitVal = localCubeParameterMap.get(RESULT_SET_CACHE_SIZE_LIMIT_QNAME.getLocalPart());
        if (resultSetCacheSizeLimitVal != null)
        {
            // Integer.parseInt throws NumberFormatException on bad text. In readLocalConfig that
            // becomes a file load error; in updateCubeConfigurations it propagates as it is.
            config.setResultSetCacheSizeLimit(Integer.parseInt(resultSetCacheSizeLimitVal));
        }

        String predicateThresholdVal = localCubeParameterMap.get(PREDICATE_MEMBER_REFERENCE_THRESHOLD_QNAME.getLocalPart());
        if (predicateThresholdVal != null)
        {
            int iPredicateThreshold = Integer.parseInt(predicateThresholdVal);
            config.setPredicateThreshold(iPredicateThreshold);
        }

        String disableExternalAggregates = localCubeParameterMap.get(DISABLE_EXTERNAL_AGGREGATES_QNAME.getLocalPart());
        config.setDisableExternalAggregates(("true".equals(disableExternalAggregates)));

        String aggregateLoggingEnabled = localCubeParameterMap.get(AGGREGATE_LOGGING_ENABLED_QNAME.getLocalPart());
        config.setAggregateLoggingEnabled(("true".equals(aggregateLoggingEnabled)));

        String multiDimensionalQuerySizeLimitVal = localCubeParameterMap.get(MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME.getLocalPart());
        if (multiDimensionalQuerySizeLimitVal != null)
        {
            int iMultiDimensionalQuerySizeLimit = Integer.parseInt(multiDimensionalQuerySizeLimitVal);
            config.setMultiDimensionalQuerySizeLimit(iMultiDimensionalQuerySizeLimit);
        }

        String maxDataCacheSizeVal = localCubeParameterMap.get(DATA_CACHE_SIZE_LIMIT_QNAME.getLocalPart());
        if (maxDataCacheSizeVal != null)
        {
            int iMaxDataCacheSize = Integer.parseInt(maxDataCacheSizeVal);
            config.setMaxDataCacheSize(iMaxDataCacheSize);
        }

        String maxAggregateCacheSizeVal = localCubeParameterMap.get(AGGREGATE_CACHE_SIZE_LIMIT_QNAME.getLocalPart());
        if (maxAggregateCacheSizeVal != null)
        {
            int iMaxAggregateCacheSize = Integer.parseInt(maxAggregateCacheSizeVal);
            config.setMaxAggregateCacheSize(iMaxAggregateCacheSize);
        }

        String maxHierarchyLoadThreadsVal = localCubeParameterMap.get(MAX_HIERARCHY_LOAD_THREADS_QNAME.getLocalPart());
        if (maxHierarchyLoadThreadsVal != null)
        {
            int maxHierarchyLoadThreads = Integer.parseInt(maxHierarchyLoadThreadsVal);
            config.setMaxHierarchyLoadThreads(maxHierarchyLoadThreads);
        }

        String maxAggregateLoadThreadsVal = localCubeParameterMap.get(MAX_AGGREGATE_LOAD_THREADS_QNAME.getLocalPart());
        if (maxAggregateLoadThreadsVal != null)
        {
            int maxAggregateLoadThreads = Integer.parseInt(maxAggregateLoadThreadsVal);
            config.setMaxAggregateLoadThreads(maxAggregateLoadThreads);
        }

        String measuresThresholdVal = localCubeParameterMap.get(MEASURES_THRESHOLD_QNAME.getLocalPart());
        if (measuresThresholdVal != null)
        {
            int measuresThreshold = Integer.parseInt(measuresThresholdVal);
            config.setMeasuresThreshold(measuresThreshold);
        }

        String autoAggrOptimizationVal = localCubeParameterMap.get(AUTOMATIC_AGGREGATE_OPTIMIZATION_QNAME.getLocalPart());
        if (autoAggrOptimizationVal != null)
        {
            config.setAutoAggrOptimization(autoAggrOptimizationVal);
        }

        String postInMemoryTriggerNameVal = localCubeParameterMap.get(POST_IN_MEMORY_TRIGGER_NAME_QNAME.getLocalPart());
        if (postInMemoryTriggerNameVal != null)
        {
            config.setPostInMemoryTriggerName(postInMemoryTriggerNameVal);
        }
        return config;
    }

    /**
     * Factory method to create a ROLAPConfiguration object from the local configuration file. Returns null if the file could not be found.
     * 
     * @return ROLAPConfiguration object
     */
    public static ROLAPConfiguration loadLocalConfig()
    {
        // The constructor already reads encryptTemporaryFiles and may throw. Null is returned only
        // when the file is missing; a file that exists but cannot be read throws instead.
        ROLAPConfiguration conf = new ROLAPConfiguration();
        if (!conf.readLocalConfig())
        {
            return (null);
        }

        return (conf);
    }

    private boolean readConfig(final Element docConf)
    {
        return false;
    }

    /**
     * Factory method to create a ROLAPConfiguration object from the given element. Returns null if it could not be read.
     * 
     * @return ROLAPConfiguration object
     */
    public static ROLAPConfiguration loadConfig(final Element docConf)
    {
        ROLAPConfiguration conf = new ROLAPConfiguration();
        if (!conf.readConfig(docConf))
        {
            return (null);
        }

        return (conf);
    }

    /**
     * Diagnostic method to dump the contents of class.
     * 
     * @return Text version of the object
     */
    public String dump()
    {
        // QName.toString gives just the local part when the namespace is empty, so entries read
        // like "qsInitialJVMHeapSize=1024,". Cube dumps follow in HashMap order, which is
        // unspecified, and the text closes with "]" and a newline.
        StringBuilder s = new StringBuilder();

        s.append("[" + "ROLAPConfiguration" + ":");
        s.append(JVM_INITIAL_HEAP_SIZE_QNAME.toString() + "=" + getInitialJVMHeapSize() + ",");
        s.append(JVM_MAX_HEAP_SIZE_QNAME.toString() + "=" + getMaxJVMHeapSize() + ",");
        s.append(JVM_ADDITIONAL_ARGS_QNAME.toString() + "=" + getAdditionalJVMArgs() + ",");
        s.append(MANUAL_CUBE_START_QNAME.toString() + "=" + isManualCubeStart() + ",");
        s.append(QS_MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT_QNAME.toString() + "=" + getMultiDimensionalQuerySizeLimit() + ",");
        // Shows the folder derived by getMemberCacheFolder, which consults the XQE configuration
        // on each call.
        s.append(MEMBER_CACHE_FOLDER_QNAME.toString() + "=" + getMemberCacheFolder() + ",");
        s.append(ADMIN_COMMAND_TIMEOUT_QNAME.toString() + "=" + getAdminCommandTimeout() + ",");
        s.append(RESULT_SET_CACHE_QUERY_TIME_THRESHOLD_QNAME.toString() + "=" + getResultSetCacheQueryTimeThreshold() + ",");

        Set<String> cubes = cubeConfigurations.keySet();
        for (String c : cubes)
        {
            s.append(cubeConfigurations.get(c).dump());
        }

        s.append("]" + "\n");
        return (s.toString());
    }

    /**
     * Every advanced getter from here on follows one pattern: it reads the named property from the
     * XQE configuration with a default. On ConversionException it logs the name and returns that
     * same default, so a badly typed value falls back to the default instead of failing.
     */
    public int getMaxValidationThreads()
    {
        try
        {
            return (configuration.getIntProperty("qsMaxValidationThreads",
                ROLAPConfigurationDefaultProperties.DEFAULT_MAX_VALIDATION_THREADS));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsMaxValidationThreads", e);
            return (ROLAPConfigurationDefaultProperties.DEFAULT_MAX_VALIDATION_THREADS);
        }
    }

    public int getAdvisorMaxNumberWorkloadQueriesConsidered()
    {
        try
        {
            // The default 100 appears twice, in the lookup and in the fallback. Changing one
            // without the other makes the result depend on whether the stored value converted.
            return (configuration.getIntProperty("qsAdvisorMaxNumberWorkloadQueriesConsidered", 100));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsAdvisorMaxNumberWorkloadQueriesConsidered", e);
            return (100);
        }
    }

    public int getAdvisorMaxNumberInMemoryAggregates()
    {
        try
        {
            return (configuration.getIntProperty("qsAdvisorMaxNumberInMemoryAggregates", 50));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsAdvisorMaxNumberInMemoryAggregates", e);
            return (50);
        }
    }

    public int getAdvisorMaxNumberInDBAggregates()
    {
        try
        {
            return (configuration.getIntProperty("qsAdvisorMaxNumberInDBAggregates", 25));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsAdvisorMaxNumberInDBAggregates", e);
            return (25);
        }
    }

    public boolean isAdvisorEnableTestFeatures()
    {
        try
        {
            return (configuration.getBooleanProperty("qsAdvisorEnableTestFeatures", false));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsAdvisorEnableTestFeatures", e);
            return (false);
        }
    }

    public boolean isAdvisorConsolidateAggregatesMore()
    {
        try
        {
            return (configuration.getBooleanProperty("qsAdvisorConsolidateAggregatesMore", false));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsAdvisorConsolidateAggregatesMore", e);
            return (false);
        }
    }

    public boolean isAdvisorExcludeNonAdditiveMeasures()
    {
        try
        {
            return (configuration.getBooleanProperty("qsAdvisorExcludeNonAdditiveMeasures", false));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsAdvisorExcludeNonAdditiveMeasures", e);
            return (false);
        }
    }

    public long getAdvisorSessionTimeoutInMs()
    {
        try
        {
            // The value is in milliseconds, as the property name says, with 5000 as the default.
            return (configuration.getLongProperty("qsAdvisorSessionTimeoutInMs", 5000));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsAdvisorSessionTimeoutInMs", e);
            return (5000);
        }
    }

    public String getAutomaticAggregateOptimizationStartTime()
    {
        try
        {
            return configuration.getStringProperty("qsAutomaticAggregateOptimizationStartTime", "");
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsAutomaticAggregateOptimizationStartTime", e);
            return "";
        }
    }

    public int getAutomaticAggregateOptimizationMaxConcurrentCubeTasks()
    {
        try
        {
            return (configuration.getIntegerProperty("qsAutomaticAggregateOptimizationMaxConcurrentCubeTasks", 1));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsAutomaticAggregateOptimizationMaxConcurrentCubeTasks", e);
            return 1;
        }
    }

    /**
     * Get the maximum number of aggregate cells derived from all In-Memory aggregates.
     * 
     * @return long value, the maximum number of aggregate cells derived from all In-Memory aggregates.
     */
    public long getAdvisorMaxNumberOfInMemoryAggregateCells()
    {
        // The value starts at the default, so a ConversionException, which only logs, still
        // returns 300,000,000. A negative stored value is also replaced: -1 gives 300000000, while
        // 0 is kept.
        long value = 300000000L;
        try
        {
            value = configuration.getLongProperty("qsAdvisorMaxNumberOfInMemoryAggregateCells", 300000000L);
            if (value < 0)
            {
                value = 300000000L;
            }
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsAdvisorMaxNumberOfInMemoryAggregateCells", e);
        }
        return value;
    }

    /**
     * Maximum number of members cached for security checking.
     */
    public int getSecurityMaxCachedMembers()
    {
        try
        {
            return (configuration.getIntProperty("qsSecurityMaxCachedMembers", 1000000));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsSecurityMaxCachedMembers", e);
            return (1000000);
        }
    }

    /**
     * Time in second for the administration console to wait for cube to be online on recovery when automatic cube start is enabled.
     */
    public int getCubeStartDelayOnRecovery()
    {
        try
        {
            final int val = configuration.getIntProperty("qsCubeStartDelayOnRecovery", 300);

            // Accepts 0 to 3600 inclusive. For example, 4000 or -5 logs the out-of-range message
            // and returns 300, while 3600 is returned as it is.
            if (val < 0 || val > 3600)
            {
                LOGGER.log(String.format("The value for parameter '%s' - '%s' is not in the range [%d, %d]; the default value '%d' will be used.",
                    "qsCubeStartDelayOnRecovery", val, 0, 3600, 300));
                return 300;
            }

            return val;
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsCubeStartDelayOnRecovery", e);
            return (300);
        }
    }

    /**
     * Time in second for the administration console to wait for cube to be online on recovery when automatic cube start is enabled.
     */
    public void setCubeStartDelayOnRecovery(final int recovery)
    {
        // Writes the value without the range check; getCubeStartDelayOnRecovery falls back to 300
        // when the stored value lies outside 0 to 3600.
        configuration.setProperty("qsCubeStartDelayOnRecovery", recovery);
    }

    public boolean isVCMergeNonExistentMeasuresAsErrors()
    {
        try
        {
            return (configuration.getBooleanProperty("qsVirtualCubeMergeNonExistentValuesAsErrors", false));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsVirtualCubeMergeNonExistentValuesAsErrors", e);
            return (false);
        }
    }

    public boolean isSecuredHierarchyMemberRollupAllowed()
    {
        try
        {
            return (configuration.getBooleanProperty("qsAllowSecuredHierarchyMemberRollup", false));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsAllowSecuredHierarchyMemberRollup", e);
            return (false);
        }
    }

    public boolean isCalculatedMemberLUNReturned()
    {
        try
        {
            return (configuration.getBooleanProperty("qsReturnCalculatedMemberLUN", false));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsReturnCalculatedMemberLUN", e);
            return (false);
        }
    }
    
    public boolean isAggrSetMultiLevel()
    {
        try
        {
            // Unlike the flags above, this getter and the two after it default to true, both when
            // the property is absent and when it cannot be converted.
            return (configuration.getBooleanProperty("qsDetermineMultiLevelsInAggregateSet", true));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsDetermineMultiLevelsInAggregateSet", e);
            return (true);
        }
    }

    public boolean isAddPeriodToDateLastChildEnabled()
    {
        try
        {
            return (configuration.getBooleanProperty("qsEnableAddPeriodToDateLastChild", true));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsEnableAddPeriodToDateLastChild", e);
            return (true);
        }
    }

    public boolean isVCFirstLastAggregateRulesEnabled()
    {
        try
        {
            return (configuration.getBooleanProperty("qsEnableAggregationRulesVirtualCube", true));
        }
        catch (ConversionException e)
        {
            LOGGER.log(PARSING_ERROR + "qsEnableAggregationRulesVirtualCube", e);
            return (true);
        }
    }

   

    public static void logAdvancedSettings(final Properties props)
    {
        // Static and guarded by the logger's on switch, so the settings text is built only when it
        // will be written.
        if (LOGGER != null && LOGGER.isOn())
        {
            final String s = ROLAPConfigurationDefaultProperties.logAdvancedSettings(props);
            LOGGER.log(s);
        }
    }

    /**
     * Names of advanced properties whose presence in the XQE configuration is reported through
     * reportUnsupportedProperties.
     */
    private static final String[] UNSUPPORTED_ADV_PROPERTIES = {
        "qsMaxCubeLoadThreads",
        "qsMaxAggregateLoadThreads",
        "qsMeasuresThreshold"
    };

    /**
     * Adds to the given message collector rather than logging or throwing.
     */
    public void reportUnsupportedProperties(final ROLAPCubeMessages messages)
    {
        for (final String propString : UNSUPPORTED_ADV_PROPERTIES)
        {
            // Presence is judged by a non-null value. Each property found adds one message, so at
            // most three are added per call.
            if (configuration.getPropertyValue(propString, null) != null)
            {
                messages.addMessage(XQEMessageKeys.RLU_AdvPropertyNoLongerSupported, propString);
            }
        }
    }
}
