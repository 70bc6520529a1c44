/*
 * Builds the service objects and the configuration Properties the query engine starts from, and
 * lets one installed factory replace every built-in default. Each public static creator first
 * checks the shared volatile instance. If a factory is set, the call goes to its matching abstract
 * Impl method; otherwise the built-in object is returned. Most of the code turns a CCL
 * configuration into Properties in a fixed order: resolved directory paths, explicit key mappings
 * with or without defaults, every String constant of ConfigurationValues, then the advanced
 * settings, and finally optional logging. All steps write into the same Properties, so for a key
 * touched twice the later step decides whether it is kept, replaced or dropped.
 */
package com.norbevia.xqe.cubingservices;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.bibushandler.IHomicide;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.NullFormatService;
import com.norbevia.xqe.format.XQEFormatService;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPConfiguration;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPConfigurationDefaultProperties;
import com.norbevia.xqe.runtree.olap.mdx.security.ICubeAccess;
import com.norbevia.xqe.runtree.olap.mdx.security.XQECubeAccess;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.ConfigurationValues;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Subclasses supply all six Impl methods. The base class holds only the static dispatch and the
 * CCL-to-Properties mapping, and subclasses can reuse that mapping through the public static
 * createPropertiesFromCCLConfiguration.
 */
public abstract class CommonClassesFactory {

    /**
     * CCL key for the planning trace switch. It is read twice below and its value is copied to two
     * property keys, so one setting drives both the trace flag and its whyTransformationApplied
     * level.
     */
    private static final String QUERY_PLANNING_TRACE = "qsQueryPlanningTrace";

    /**
     * The factory a program installs for its own services (the cube server its CS one). With none
     * installed, the static methods give the XQE services as below.
     */
    private static volatile CommonClassesFactory instance;

    /**
     * Because the field is volatile, the new factory is seen by every later static call on any
     * thread. Calls made before this one got the built-in objects and keep them. Passing null
     * sends later calls back to the defaults.
     */
    public static void setInstance(CommonClassesFactory factory) {
        instance = factory;
    }

    /**
     * Without a factory the result is a plain XQEConfiguration built from exactly the type and
     * properties passed in.
     */
    public static XQEConfiguration createXQEConfiguration(ServiceEnumeration type, Properties properties) {
        if (instance != null) {
            return instance.createXQEConfigurationImpl(type, properties);
        }
        return new XQEConfiguration(type, properties);
    }

    public static XQELogger createXQELogger(String logger) {
        if (instance != null) {
            return instance.createXQELoggerImpl(logger);
        }
        // The default logger is registered under the XQE service and the given name, and is
        // created at TRACE level.
        return XQELog.getLogger(ServiceEnumeration.XQE, "XQE", logger, LogLevel.TRACE); //$NON-NLS-1$
    }

    public static IHomicide createIHomicide() {
        if (instance != null) {
            return instance.createIHomicideImpl();
        }
        // Each call without a factory builds a new XQEHomicide; nothing is cached here.
        return new com.norbevia.xqe.bibushandler.XQEHomicide();
    }

    /**
     * The cube access for a query; the cube server passes its QueryCommon.
     */
    public static ICubeAccess getCubeAccess(Object queryCommon) {
        // The default path ignores queryCommon entirely and returns whatever
        // XQECubeAccess.instance() gives.
        if (instance != null) {
            return instance.getCubeAccessImpl(queryCommon);
        }
        return XQECubeAccess.instance();
    }

    /**
     * Each Impl method backs the public static method with the matching name and runs only while
     * this factory is the installed instance.
     */
    protected abstract XQEConfiguration createXQEConfigurationImpl(ServiceEnumeration type, Properties properties);

    protected abstract XQELogger createXQELoggerImpl(String logger);

    protected abstract IHomicide createIHomicideImpl();

    protected abstract ICubeAccess getCubeAccessImpl(Object queryCommon);

    /**
     * A subclass can call the public static createPropertiesFromCCLConfiguration from here to
     * reuse the built-in mapping before adding its own keys.
     */
    protected abstract Properties createPropertiesForXQEConfigurationImpl(ICCLConfiguration cclConfiguration);

    protected abstract FormatService createFormatServiceImpl();

    public static Properties createPropertiesForXQEConfiguration(ICCLConfiguration cclConfiguration) {
        if (instance != null) {
            return instance.createPropertiesForXQEConfigurationImpl(cclConfiguration);
        }
        // A caller's configuration is used as it stands, with no init call, unlike the fallback
        // below.
        if (cclConfiguration != null) {
            return createPropertiesFromCCLConfiguration(cclConfiguration, true);
        } else {
            // The fallback configuration must be initialised before any getValue or
            // resolveEffectivePath call. An init failure is rethrown unchecked as
            // XQERuntimeException, so the caller gets an error rather than a set of defaults.
            ICCLConfiguration cclConfig = XQECCLConfigurationFactory.getInstance();
            try {
                cclConfig.init();
            } catch (CCLConfigurationException e) {
                throw new XQERuntimeException(e);
            }
            // Both non-factory paths pass true, so the resulting settings are always handed to
            // logAdvancedSettings.
            return createPropertiesFromCCLConfiguration(cclConfig, true);
        }
    }

    public static FormatService createFormatService() {
        if (instance != null) {
            return instance.createFormatServiceImpl();
        }
        // Each call reads the XQE configuration from XQEConfigurationManager. In BigSQL mode it
        // returns a NullFormatService; otherwise it builds a new XQEFormatService.
        if (XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).isBigSQL()) {
            return new NullFormatService();
        } else {
            return new XQEFormatService();
        }
    }

    /**
     * In the explicit mappings below, the first key is the one read from CCL and the second is the
     * property key written. An empty CCL value counts as absent. bLogProperties only decides
     * whether the finished set is passed to ROLAPConfiguration.logAdvancedSettings.
     */
    public static Properties createPropertiesFromCCLConfiguration(ICCLConfiguration cclConfiguration,
            boolean bLogProperties) {
        // A new object per call, so a removal by the five-argument setUpProperty can only undo a
        // value written earlier in this same call.
        Properties properties = new Properties();

        // Temp and data take the CCL value under "temp" or "data" when it is non-empty, and the
        // relative default otherwise. The chosen text then goes through resolveEffectivePath, so
        // the stored value is the resolved path, not the raw setting.
        setEffectivePath(properties, cclConfiguration, "tempDirectory",
                getValueFromCCLConfiguration(cclConfiguration, "temp", "../temp")); //$NON-NLS-1$
        // For example, with no "data" entry in CCL the path "../data" is resolved, and the result
        // is stored as dataDirectory.
        setEffectivePath(properties, cclConfiguration, "dataDirectory",
                getValueFromCCLConfiguration(cclConfiguration, "data", "../data")); //$NON-NLS-1$
                                                                                    // //$NON-NLS-2$
        setEffectivePath(properties, cclConfiguration, "configDirectory", "../configuration"); //$NON-NLS-1$
                                                                                                // //$NON-NLS-2$
        setEffectivePath(properties, cclConfiguration, "binDirectory", "."); //$NON-NLS-1$ //$NON-NLS-2$
        // Like configDirectory and binDirectory above, the logs, datasets and extLib paths are
        // fixed relative paths that are never looked up in CCL; only resolveEffectivePath decides
        // where they end up.
        setEffectivePath(properties, cclConfiguration, "logsDirectory", "../logs"); //$NON-NLS-1$ //$NON-NLS-2$
        setEffectivePath(properties, cclConfiguration, "datasetsFileDirectory", "../data/datasets"); //$NON-NLS-1$
                                                                                                     // //$NON-NLS-2$
        setEffectivePath(properties, cclConfiguration, "extLibDirectory", "../v5dataserver/lib/ext"); //$NON-NLS-1$
                                                                                                      // //$NON-NLS-2$

        setUpProperty(cclConfiguration, properties, "qsDumpModelToFile", "metadataService.dumpModel"); //$NON-NLS-1$
                                                                                                       // //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qsCheckSuppressQueryHintForTMR",
                "queryExecution.checkSuppressQueryHintForTMR[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        // Four-argument mappings have no default. When CCL has no non-empty value under the first
        // key, the second key is left out of the Properties altogether.
        setUpProperty(cclConfiguration, properties, "qsLoadHierarchyNamedSets",
                "queryExecution.loadHierarchyNamedSets[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        // For example, a CCL qsIdleConnectionTimeout of "300" stores
        // providers.defaultIdleConnectionTimeout=300, while an empty string stores nothing.
        setUpProperty(cclConfiguration, properties, "qsIdleConnectionTimeout",
                "providers.defaultIdleConnectionTimeout"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qsMetricsEnabled", "metrics[@enabled]"); //$NON-NLS-1$
                                                                                             // //$NON-NLS-2$

        // Query execution and planning traces
        setUpProperty(cclConfiguration, properties, "qsQueryExecutionTrace", "queryExecution[@traceEnabled]");
        // Both calls read the same CCL key, so one value lands under two property keys, or under
        // neither when it is absent.
        setUpProperty(cclConfiguration, properties, QUERY_PLANNING_TRACE, "queryPlanning[@traceEnabled]");
        setUpProperty(cclConfiguration, properties, QUERY_PLANNING_TRACE,
                "queryPlanning.traceLevels.whyTransformationApplied[@enabled]");

        // JVM settings
        setUpProperty(cclConfiguration, properties, "qsInitialJVMHeapSize", "jvm.qsInitialJVMHeapSize");
        setUpProperty(cclConfiguration, properties, "qsJVMHeapSizeLimit", "jvm.qsJVMHeapSizeLimit");
        // This is the only JVM mapping with a default. An absent or empty CCL value stores "", so
        // this key is present after every call.
        setUpProperty(cclConfiguration, properties, "qsAdditionalJVMArguments", "jvm.qsAdditionalJVMArguments", "");
        setUpProperty(cclConfiguration, properties, "qsDisableVerboseGCLogging", "jvm.qsDisableVerboseGCLogging");
        setUpProperty(cclConfiguration, properties, "qsVerboseGCLogLimit", "jvm.qsVerboseGCLogLimit");
        setUpProperty(cclConfiguration, properties, "qsGCPolicy", "jvm.qsGCPolicy");
        setUpProperty(cclConfiguration, properties, "qsInitialJVMNurserySize", "jvm.qsInitialJVMNurserySize");
        setUpProperty(cclConfiguration, properties, "qsJVMNurserySizeLimit", "jvm.qsJVMNurserySizeLimit");
        // The CCL key is listed with the JVM group, but the stored key sits under queryPlanning.
        setUpProperty(cclConfiguration, properties, "qsGenerateCommentsInNativeSQL",
                "queryPlanning.qsGenerateCommentsInNativeSQL");

        // Here the CCL keys are the qs names, and the stored keys use the element path with an
        // [@enabled] attribute.
        setUpProperty(cclConfiguration, properties, "qsPushCalculationsToInnerQuery",
                "queryPlanning.qsPushCalculationsToInnerQuery[@enabled]");
        setUpProperty(cclConfiguration, properties, "qsPushFiltersToInnerQuery",
                "queryPlanning.qsPushFiltersToInnerQuery[@enabled]");

        // ROLAP
        setUpProperty(cclConfiguration, properties, "qsManualCubeStart", "rolap.qsManualCubeStart");
        // The ROLAP values are copied as plain text; no range or type check happens here.
        setUpProperty(cclConfiguration, properties, "qsROLAPMemberCacheAliasRoot",
                "rolap.qsROLAPMemberCacheAliasRoot");
        setUpProperty(cclConfiguration, properties, "qsMultiDimensionalQuerySizeLimit",
                "rolap.qsMultiDimensionalQuerySizeLimit");
        setUpProperty(cclConfiguration, properties, "qsROLAPCubeAdministrationCommandTimeout",
                "rolap.qsROLAPCubeAdministrationCommandTimeout");
        setUpProperty(cclConfiguration, properties, "qsResultSetCacheQueryTimeThreshold",
                "rolap.qsResultSetCacheQueryTimeThreshold");

        // When CCL has no cube configurations, the stored value is an XML SOAP-encoded array
        // declared with zero elements. The key is therefore always present, holding an empty array
        // rather than nothing.
        setUpProperty(cclConfiguration,
                properties,
                "qsROLAPCubeConfigurations",
                "rolap.cubeconfigurations",
                "<crn:value xmlns:crn=\"http://developer.norbevia.com/schemas/crconfig/1/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"SOAP-ENC:Array\"><value xsi:type=\"SOAP-ENC:Array\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" SOAP-ENC:arrayType=\"cm:baseROLAPCubeConfiguration[0]\"/></crn:value>");

        // Same-key mappings read and write one name and always store a value: the CCL value when
        // it is non-empty, otherwise the default given.
        setUpPropertySameKey(cclConfiguration, properties, "qsPushdownSetFunctionsToRelational",
                Boolean.toString(true));
        // For example, qsPushdownMinimumSetSize missing or empty in CCL stores "10000", while a
        // CCL value of "500" stores "500".
        setUpPropertySameKey(cclConfiguration, properties, "qsPushdownMinimumSetSize",
                Long.toString(10000L));
        // An empty-string default still writes the key, with value "". The same holds for the
        // start-time and report-prefix keys further down.
        setUpPropertySameKey(cclConfiguration, properties, "qsPushdownDisabledCubes",
                "");

        // This default comes from the ROLAPConfigurationDefaultProperties constant at the time of
        // the call, written as a decimal string.
        setUpPropertySameKey(cclConfiguration, properties, "qsMaxValidationThreads",
                Integer.toString(ROLAPConfigurationDefaultProperties.DEFAULT_MAX_VALIDATION_THREADS));

        // Numeric defaults are stored as digit strings, the same form a CCL value arrives in, so
        // readers see one text format either way.
        setUpPropertySameKey(cclConfiguration, properties, "qsAdvisorMaxNumberWorkloadQueriesConsidered",
                Integer.toString(100));

        setUpPropertySameKey(cclConfiguration, properties, "qsAdvisorMaxNumberInMemoryAggregates",
                Integer.toString(50));

        setUpPropertySameKey(cclConfiguration, properties, "qsAdvisorMaxNumberInDBAggregates",
                Integer.toString(25));

        setUpPropertySameKey(cclConfiguration, properties, "qsAdvisorEnableTestFeatures",
                Boolean.toString(false));

        setUpPropertySameKey(cclConfiguration, properties, "qsAdvisorConsolidateAggregatesMore",
                Boolean.toString(false));

        // Priming defaults to off, and its threshold defaults to "0" at the next key.
        setUpPropertySameKey(cclConfiguration, properties, "qsEnablePrimingQuery",
                Boolean.toString(false));

        setUpPropertySameKey(cclConfiguration, properties, "qsPrimingQueryThreshold",
                Integer.toString(0));

        setUpPropertySameKey(cclConfiguration, properties, "qsAdvisorExcludeNonAdditiveMeasures",
                Boolean.toString(false));

        // Long.toString(5000L) stores "5000"; no unit is attached to the value.
        setUpPropertySameKey(cclConfiguration, properties, "qsAdvisorSessionTimeoutInMs",
                Long.toString(5000L));

        setUpPropertySameKey(cclConfiguration, properties, "qsAutomaticAggregateOptimizationStartTime", "");

        // A default of "1" is stored unless CCL supplies a non-empty value.
        setUpPropertySameKey(
                cclConfiguration,
                properties,
                "qsAutomaticAggregateOptimizationMaxConcurrentCubeTasks",
                Integer.toString(1));

        // Large defaults are written without grouping, so 300000000L becomes "300000000".
        setUpPropertySameKey(cclConfiguration, properties, "qsAdvisorMaxNumberOfInMemoryAggregateCells",
                Long.toString(300000000L));

        setUpPropertySameKey(cclConfiguration, properties, "qsSecurityMaxCachedMembers",
                Integer.toString(1000000));

        // Stored as the string "300"; no unit is attached here.
        setUpPropertySameKey(cclConfiguration, properties, "qsCubeStartDelayOnRecovery",
                Integer.toString(300));

        setUpPropertySameKey(
                cclConfiguration,
                properties,
                "qsVirtualCubeMergeNonExistentValuesAsErrors",
                Boolean.toString(false));

        // Like the neighbouring flags, this stores "false" or "true" from Boolean.toString when
        // CCL is silent, and otherwise stores the CCL text unchanged, so a value like "yes" passes
        // through.
        setUpPropertySameKey(cclConfiguration, properties, "qsAllowSecuredHierarchyMemberRollup",
                Boolean.toString(false));

        setUpPropertySameKey(cclConfiguration, properties, "qsReturnCalculatedMemberLUN",
                Boolean.toString(false));

        setUpPropertySameKey(cclConfiguration, properties, "qsDetermineMultiLevelsInAggregateSet",
                Boolean.toString(true));

        setUpPropertySameKey(cclConfiguration, properties, "qsEnableAggregationRulesVirtualCube",
                Boolean.toString(true));

        setUpPropertySameKey(cclConfiguration, properties, "qsPrimingReportNamePrefix",
                "");

        // Both crossjoin limits default to "8" and "5" respectively unless CCL overrides them.
        setUpPropertySameKey(cclConfiguration, properties, "qsMaxCrossjoinOrderOfMagnitude",
                Integer.toString(8));

        setUpPropertySameKey(
                cclConfiguration,
                properties,
                "qsMaxCrossjoinInteractiveOrderOfMagnitude",
                Integer.toString(5));

        setUpPropertySameKey(cclConfiguration, properties, "qsExpressionCacheEnabled",
                Boolean.toString(true));

        // handle advanced settings for TM1 properties
        setUpProperty(cclConfiguration, properties, "qsUseEnhancedTM1FormatParser",
                "formatting.useEnhancedTM1FormatParser[@value]", Boolean.toString(true));

        // These defaults come from XQEConfiguration constants, so changing those constants changes
        // what is stored when CCL has no value.
        setUpPropertySameKey(cclConfiguration, properties, "qsUseNativeTM1Engine",
                Boolean.toString(XQEConfiguration.DEFAULT_USE_NATIVE_TM1_ENGINE));
        setUpPropertySameKey(cclConfiguration, properties, "qsAllowDatabaseOnlyForPA",
                Boolean.toString(XQEConfiguration.DEFAULT_ALLOW_DATABASE_ONLY_PA));
        // This is the last explicit mapping. Everything after it comes either from the
        // ConfigurationValues constants or from the advanced table.
        setUpPropertySameKey(cclConfiguration, properties, "qsEnableAddPeriodToDateLastChild", Boolean.toString(true));

        // Runs after the explicit mappings and uses a null default. A ConfigurationValues name
        // that CCL lacks is therefore removed from the Properties, even if a step above had stored
        // a default under the same name.
        autoLoadProperties(cclConfiguration, properties);
        // The advanced settings come last. They write only when CCL has a value, so they never
        // delete an earlier entry, though they can overwrite one that shares a property key.
        loadAdvancedPropertiesForXQEConfig(cclConfiguration, properties);
        if (bLogProperties) {
            // Logging sees the finished set, including every auto-loaded and advanced key.
            ROLAPConfiguration.logAdvancedSettings(properties);
        }
        return properties;
    }

    /**
     * Treats each static String constant declared in ConfigurationValues as a CCL key and copies
     * its value under the same name, with no default.
     */
    private static void autoLoadProperties(ICCLConfiguration cclConfiguration, Properties properties) {
        // getDeclaredFields lists this class's own fields, including non-public ones, but not
        // inherited ones.
        Field[] fields = ConfigurationValues.class.getDeclaredFields();
        for (Field field : fields) {
            // The bitmask test keeps static fields only, which get(null) below requires, and
            // fields of other types are skipped.
            if ((field.getModifiers() & Modifier.STATIC) > 0 && field.getType().equals(String.class)) {
                try {
                    // The constant's value, not the field's name, becomes the key.
                    String propertyName = field.get(null).toString();
                    setUpPropertySameKey(cclConfiguration, properties, propertyName, null);
                } catch (IllegalArgumentException e) {
                    // A field that cannot be read is logged at ERROR and skipped, and the loop
                    // goes on with the next field.
                    XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "InitTerm", LogLevel.ERROR).log(LogLevel.ERROR, e); //$NON-NLS-1$
                                                                                                                        // //$NON-NLS-2$
                } catch (IllegalAccessException e) {
                    XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "InitTerm", LogLevel.ERROR).log(LogLevel.ERROR, e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     *
     * Maps the XQE related advanced configuration settings into the given
     * properties.
     *
     * @param cclConfiguration
     *            The configuration to read the settings from.
     * @param properties
     *            The properties for XQE.
     */
    private static void loadAdvancedPropertiesForXQEConfig(ICCLConfiguration cclConfiguration, Properties properties) {
        // Hooks

        setUpProperty(cclConfiguration, properties, "qs.general.hooks", "general.hooks[@enabled]"); //$NON-NLS-1$
                                                                                                    // //$NON-NLS-2$

        // Directories

        setUpProperty(cclConfiguration, properties, "qs.general.logsFolder", "general.logsFolder[@value]"); //$NON-NLS-1$
                                                                                                            // //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.general.tempDirectory", "general.tempDirectory[@value]"); //$NON-NLS-1$
                                                                                                                    // //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.general.dataDirectory", "general.dataDirectory[@value]"); //$NON-NLS-1$
                                                                                                                    // //$NON-NLS-2$

        // Caching

        setUpProperty(cclConfiguration, properties, "qs.general.cacheQueryPlans", "general.cacheQueryPlans"); //$NON-NLS-1$
                                                                                                                // //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.general.rsapi.returnDataItemNameInPartialDataset",
                "general.rsapi.returnDataItemNameInPartialDataset[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        // Query reuse settings turn flat CCL keys into element and attribute keys; for example,
        // qs.general.queryReuse.size becomes general.queryReuse[@size].
        setUpProperty(cclConfiguration, properties, "qs.general.queryReuse.enabled", "general.queryReuse[@enabled]"); //$NON-NLS-1$
                                                                                                                        // //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.general.queryReuse.size", "general.queryReuse[@size]"); //$NON-NLS-1$
                                                                                                                // //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.general.queryReuse.retention.maxAge",
                "general.queryReuse.retention[@maxAge]"); //$NON-NLS-1$ //$NON-NLS-2$
        // Retention limits are attributes of a retention child element, and the data limits below
        // are attributes of a data child.
        setUpProperty(cclConfiguration, properties, "qs.general.queryReuse.retention.maxIdle",
                "general.queryReuse.retention[@maxIdle]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.general.queryReuse.data.threshold",
                "general.queryReuse.data[@threshold]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.general.queryReuse.data.maxMemory",
                "general.queryReuse.data[@maxMemory]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.general.queryReuse.allowReuseOfParameterizedQueries",
                "general.queryReuse.allowReuseOfParameterizedQueries[@value]"); //$NON-NLS-1$
                                                                                // //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.general.cacheResultSets.enabled",
                "general.cacheResultSets[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        // The result-set cache puts threshold and maxMemory directly on its element, even though
        // the CCL keys contain .data; queryReuse keeps them under a data child.
        setUpProperty(cclConfiguration, properties, "qs.general.cacheResultSets.data.threshold",
                "general.cacheResultSets[@threshold]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.general.cacheResultSets.data.maxMemory",
                "general.cacheResultSets[@maxMemory]"); //$NON-NLS-1$ //$NON-NLS-2$

        // Network

        setUpProperty(cclConfiguration, properties, "qs.network.rmiRegistry", "network.rmiRegistry[@port]"); //$NON-NLS-1$
                                                                                                            // //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.network.jmxRemote", "network.jmxRemote[@port]"); //$NON-NLS-1$
                                                                                                            // //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.network.xqeService", "network.xqeService[@port]"); //$NON-NLS-1$
                                                                                                            // //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.network.bufferSize", "network.bufferSize[@size]"); //$NON-NLS-1$
                                                                                                            // //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.network.dispatcherCallback", "network.dispatcherCallback[@port]"); //$NON-NLS-1$
                                                                                                                            // //$NON-NLS-2$

        // MA4J

        setUpProperty(cclConfiguration, properties, "qs.ma4j.suppressPromptFilterItemRef",
                "ma4j.suppressPromptFilterItemRef[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        // Two CCL keys feed two attributes of one element: the enabled switch and the replacement
        // value.
        setUpProperty(cclConfiguration, properties, "qs.ma4j.replaceInvalidXmlCharacterEnabled",
                "ma4j.replaceInvalidXmlCharacter[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.ma4j.replaceInvalidXmlCharacterValue",
                "ma4j.replaceInvalidXmlCharacter[@value]"); //$NON-NLS-1$ //$NON-NLS-2$

        // QueryPlanning

        setUpProperty(cclConfiguration, properties, "qs.queryPlanning.AllowAutoexistsWithSlicer",
                "queryPlanning.AllowAutoexistsWithSlicer[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryPlanning.keepHeaderFooterWithoutMeasures",
                "queryPlanning.keepHeaderFooterWithoutMeasures[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        // The CCL key and the stored key differ only in the qs. prefix and the [@enabled] suffix,
        // as in most mappings in this group.
        setUpProperty(cclConfiguration, properties, "qs.queryPlanning.notes", "queryPlanning.notes[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryPlanning.includeMacroExpansionInXqeLogs",
                "queryPlanning.includeMacroExpansionInXqeLogs[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryPlanning.NativeCommentMacro",
                "queryPlanning.NativeCommentMacro[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryPlanning.strictDBFunctionReturnType",
                "queryPlanning.strictDBFunctionReturnType[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryPlanning.primingQuery",
                "queryPlanning.primingQuery[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryPlanning.primingQuery.RO",
                "queryPlanning.primingQuery.RO[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryPlanning.formatMissingValuesInListReports",
                "queryPlanning.formatMissingValuesInListReports[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryPlanning.shortenIdentifierName",
                "queryPlanning.shortenIdentifierName[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$

        setUpProperty(cclConfiguration, properties, "qs.queryPlanning.localFormattingOnCastOperator",
                "queryPlanning.localFormattingOnCastOperator[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$

        setUpProperty(cclConfiguration, properties, "qs.queryPlanning.generateSubqueryForCalcs",
                "queryPlanning.generateSubqueryForCalcs[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$

        setUpProperty(cclConfiguration, properties, "qs.queryPlanning.processNullConsumersAfterJoin",
                "queryPlanning.processNullConsumersAfterJoin[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$

        // Stored as a [@value] attribute, not [@enabled], so the raw CCL text is kept rather than
        // treated as a switch.
        setUpProperty(cclConfiguration, properties, "qs.queryPlanning.enableTM1_101CompatibilityMode",
                "queryPlanning.enableTM1_101CompatibilityMode[@value]"); //$NON-NLS-1$ //$NON-NLS-2$

        // QueryExecution

        // MDX engine cell cache
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.MDXEngineCellCache.StorageSizePerCube",
                "queryExecution.MDXEngineCellCache.StorageSizePerCube[@value]"); //$NON-NLS-1$  //$NON-NLS-2$
        // All three cell-cache settings are [@value] attributes under MDXEngineCellCache, copied
        // only when CCL has them.
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.MDXEngineCellCache.LimitThreshold",
                "queryExecution.MDXEngineCellCache.LimitThreshold[@value]"); //$NON-NLS-1$  //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.MDXEngineCellCache.MaintenanceTimeInterval",
                "queryExecution.MDXEngineCellCache.MaintenanceTimeInterval[@value]"); //$NON-NLS-1$  //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.PrimingQuery.primingThreshold",
                "queryExecution.PrimingQuery.primingThreshold[@value]"); //$NON-NLS-1$ //$NON-NLS-2$

        setUpProperty(cclConfiguration, properties, "qs.queryExecution.burstPrefetch",
                "queryExecution.burstPrefetch[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$

        // The prefetch limits sit under burstPrefetch, next to its [@enabled] switch set just
        // above.
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.burstPrefetch.maxResultSetPrefetch",
                "queryExecution.burstPrefetch.maxResultSetPrefetch[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.burstPrefetch.minThreads",
                "queryExecution.burstPrefetch.minThreads[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.burstPrefetch.maxThreads",
                "queryExecution.burstPrefetch.maxThreads[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.burstPrefetch.maxMemoryPerResultSet",
                "queryExecution.burstPrefetch.maxMemoryPerResultSet[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.setConnectionAttributes",
                "queryExecution.setConnectionAttributes[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.hierarchyUseFillerMember",
                "queryExecution.hierarchyUseFillerMember[@value]"); //$NON-NLS-1$ //$NON-NLS-2$

        // OData
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.OData.lazyLoading",
                "queryExecution.OData.lazyLoading[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        // Copied only when CCL has a value; no default response limit is stored here.
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.OData.responseLimit",
                "queryExecution.OData.responseLimit[@value]"); //$NON-NLS-1$ //$NON-NLS-2$

        // JSON
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.JSON.flatteningPolicy",
                "queryExecution.JSON.flatteningPolicy[@value]"); //$NON-NLS-1$ //$NON-NLS-2$

        // Parquet
        setUpProperty(cclConfiguration, properties, "qs.dataset.parquet.blockSize",
                "dataset.parquet.blockSize[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        // Parquet sizes are plain [@value] attributes. The compression codec follows a different
        // pattern: its CCL key ends in compressionCodec, but it is stored as compression[@codec].
        setUpProperty(cclConfiguration, properties, "qs.dataset.parquet.pageSize", "dataset.parquet.pageSize[@value]"); //$NON-NLS-1$
                                                                                                                        // //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.dataset.parquet.compressionCodec",
                "dataset.parquet.compression[@codec]"); //$NON-NLS-1$ //$NON-NLS-2$
        // Like the other parquet settings, this is copied only when CCL supplies a value.
        setUpProperty(cclConfiguration, properties, "qs.dataset.parquet.parquetVersion",
                "dataset.parquet.parquetVersion[@value]"); //$NON-NLS-1$ //$NON-NLS-2$

        // Flint Server
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer",
                "queryExecution.flintServer[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        // The restart switch sits under flintServer, next to the main [@enabled] switch above.
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.restartOnConfChange",
                "queryExecution.flintServer.restartOnConfChange[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.host",
                "queryExecution.flintServer.host[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.port",
                "queryExecution.flintServer.port[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        // The three memory sizes share one memory element, stored as its minHeap, maxHeap and
        // maxDirect attributes.
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.minHeap",
                "queryExecution.flintServer.memory[@minHeap]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.maxHeap",
                "queryExecution.flintServer.memory[@maxHeap]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.maxDirect",
                "queryExecution.flintServer.memory[@maxDirect]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.sparkThreads",
                "queryExecution.flintServer.sparkThreads[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        // The minimum and maximum worker counts become the min and max attributes of one
        // thriftWorkers element.
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.minThriftWorkers",
                "queryExecution.flintServer.thriftWorkers[@min]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.maxThriftWorkers",
                "queryExecution.flintServer.thriftWorkers[@max]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.extraJavaOptions",
                "queryExecution.flintServer.extraJavaOptions[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        // This stored key has no attribute suffix, so the value goes under the element path
        // itself.
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.extraFlintConf",
                "queryExecution.flintServer.extraFlintConf"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.logicalDataSourceName",
                "queryExecution.flintServer.logicalDataSourceName[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.queryTimeoutInterval",
                "queryExecution.flintServer.queryTimeoutInterval[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        // The CCL key ends in .cache.sqlEnabled, but it is stored as the sqlEnabled attribute of
        // the cache element.
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.cache.sqlEnabled",
                "queryExecution.flintServer.cache[@sqlEnabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.executeToSerializedFile",
                "queryExecution.flintServer.executeToSerializedFile[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.datasetIdleSeconds",
                "queryExecution.flintServer.datasetIdleSeconds[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.managedDatasetsLimit",
                "queryExecution.flintServer.managedDatasetsLimit[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.useProviderCrossJoinThreshold",
                "queryExecution.useProviderCrossJoinThreshold[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.prettyPrintNativeSQL",
                "queryExecution.prettyPrintNativeSQL[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        // This CCL key has no qs. prefix, and its value is stored under a queryExecution attribute
        // key.
        setUpProperty(cclConfiguration, properties, "UDA.CONVERT_TIMESTAMP_LITERAL_TO_DATE_LITERAL",
                "queryExecution.convertOracleTimestamp[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        // Unlike its neighbours, the stored key here is outside the queryExecution path.
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.flintServer.maxRowsRetrieved",
                "ibmcognos.flint.maxRowsRetrieved"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.maxRowsLocalProcessing",
                "queryExecution.maxRowsLocalProcessing[@value]"); //$NON-NLS-1$ //$NON-NLS-2$

        // Cancel
        setUpProperty(cclConfiguration, properties, "qs.Cancel.CancelIterationInterval",
                "Cancel.CancelIterationInterval[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.Cancel.CancelMaximumCheckIterations",
                "Cancel.CancelMaximumCheckIterations[@value]"); //$NON-NLS-1$ //$NON-NLS-2$

        // REST
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.RESTTimeout",
                "queryExecution.RESTTimeout[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.RESTDefaultTimeout",
                "queryExecution.RESTDefaultTimeout[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.RESTDefaultPredictTimeout",
                "queryExecution.RESTDefaultPredictTimeout[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.RESTMaxTimeout",
                "queryExecution.RESTMaxTimeout[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.RESTWorkloadManagement",
                "queryExecution.RESTWorkloadManagement[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        // The CCL key is flat, but the stored key nests maxRequestLoad under
        // RESTWorkloadManagement; maxPermits below does the same.
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.RESTWorkloadManagementMaxRequestLoad",
                "queryExecution.RESTWorkloadManagement.maxRequestLoad[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.queryExecution.RESTWorkloadManagementMaxPermits",
                "queryExecution.RESTWorkloadManagement.maxPermits[@value]"); //$NON-NLS-1$ //$NON-NLS-2$

        // memory
        setUpProperty(cclConfiguration, properties, "qs.memory.managedPercent", "memory.managedPercent[@value]"); //$NON-NLS-1$
                                                                                                                    // //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.memory.maximum", "memory.maximum[@value]"); //$NON-NLS-1$ //$NON-NLS-2$

        // Service health
        setUpProperty(cclConfiguration, properties, "qs.health", "health[@enabled]"); //$NON-NLS-1$ //$NON-NLS-2$
        // The health thresholds sit beside the health [@enabled] switch and are copied only when
        // CCL has them.
        setUpProperty(cclConfiguration, properties, "qs.health.minSuccessRate", "health.minSuccessRate[@value]"); //$NON-NLS-1$
                                                                                                                    // //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.health.minOverallRequests",
                "health.minOverallRequests[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.health.minSuccessRateMinute",
                "health.minSuccessRateMinute[@value]"); //$NON-NLS-1$ //$NON-NLS-2$
        setUpProperty(cclConfiguration, properties, "qs.health.maxConsecutiveTimesSuccessRateMinuteFailures",
                "health.maxConsecutiveTimesSuccessRateMinuteFailures[@value]"); //$NON-NLS-1$
                                                                                // //$NON-NLS-2$
    }

    /**
     * Reads extKey from CCL, falls back to defVal, and writes the result under intKey. For
     * example, a missing extKey with defVal "true" stores "true", and a missing extKey with a null
     * defVal removes any earlier intKey.
     */
    private static void setUpProperty(ICCLConfiguration cfg, Properties props, String extKey, String intKey,
            String defVal) {
        String val = getValueFromCCLConfiguration(cfg, extKey);
        if (val == null) {
            val = defVal;
        } // end if
        // Removal rather than skipping lets a null default clear a value stored earlier in the
        // same build, which is how autoLoadProperties behaves.
        if (val != null) {
            props.setProperty(intKey, val);
        } else {
            props.remove(intKey);
        } // end else
    }

    /**
     * Writes only when CCL has a non-empty value and never removes, so an earlier entry under
     * intKey survives an absent setting.
     */
    private static void setUpProperty(ICCLConfiguration cfg, Properties props, String extKey, String intKey) {
        String val = getValueFromCCLConfiguration(cfg, extKey);
        if (val != null) {
            props.setProperty(intKey, val);
        } // end if
    }

    /**
     * The same name is used for the CCL lookup and for the stored key, so for example
     * qsEnablePrimingQuery is read and written as qsEnablePrimingQuery.
     */
    private static void setUpPropertySameKey(ICCLConfiguration cfg, Properties props, String key, String defVal) {
        setUpProperty(cfg, props, key, key, defVal);
    }

    private static String overrideAdvancedSettingsKey(String originalKey) {

        if (originalKey.equals("qsUseEnhancedTM1FormatParser")) {
            return "formatting.useEnhancedTM1FormatParser[@value]";
        } else {
            return originalKey;
        }
    }

    /**
     * Applies defaultValue whenever the lookup below gives null, which covers a missing value, an
     * empty value and a lookup exception alike.
     */
    private static String getValueFromCCLConfiguration(ICCLConfiguration cclConfiguration, String key,
            String defaultValue) {
        String value = getValueFromCCLConfiguration(cclConfiguration, key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Returns null for an empty string or a CCLConfigurationException, so callers cannot tell
     * these cases apart and apply their default to both.
     */
    private static String getValueFromCCLConfiguration(ICCLConfiguration cclConfiguration, String key) {
        String value = null;
        try {
            value = cclConfiguration.getValue(key, true);
            // Turning "" into null is what lets defaults replace blank CCL entries throughout this
            // class.
            if (value.length() == 0) {
                value = null;
            } // end if
        } catch (CCLConfigurationException e) {
            value = null;
        }
        return value;
    }

    /**
     * Always writes. The path passed in is the text to resolve, either a CCL value or a built-in
     * relative path.
     */
    private static void setEffectivePath(Properties properties, ICCLConfiguration cclConfiguration, String key,
            String nonEffectivePath) {
        properties.setProperty(key, cclConfiguration.resolveEffectivePath(nonEffectivePath));
    }
}
