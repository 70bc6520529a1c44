/*
 * Holds the settings of one ROLAP cube, each starting at a default, and checks every numeric
 * setter against its allowed range. A rejected value throws XQERuntimeException with the cube
 * name, the setting label and the rejected value. The two load-thread settings fall back to
 * process-wide defaults based on the processor count. The multidimensional query size limit falls
 * back to the attached server-level ROLAPConfiguration while it is left at -1. dump renders all
 * settings, effective values included, and getInitialState maps the disabled flag to a starting
 * state.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.ConfigurationValues;

public class ROLAPCubeConfiguration {
    public static final int DEFAULT_MEMBER_CACHE_LIMIT = 100000;
    public static final int DEFAULT_PREDICATE_THRESHOLD = 90;
    /**
     * Inclusive upper bound for setPredicateThreshold, so the accepted range is 0 to 100.
     */
    private static final int MAX_PREDICATE_THRESHOLD = 100;
    public static final int DEFAULT_MAX_DATA_CACHE_SIZE = 1024;
    public static final int DEFAULT_MAX_AGGREGATE_CACHE_SIZE = Integer.MAX_VALUE;
    public static final String DEFAULT_STARTUP_TRIGGER_NAME = "";
    public static final int DEFAULT_RESULT_SET_CACHE_DISK_QUOTA = 1024;
    /**
     * -1 is a sentinel: it is the lowest value setMultiDimensionalQuerySizeLimit accepts, and
     * getMultiDimensionalQuerySizeLimit treats it as "inherit from the server configuration".
     */
    public static final int DEFAULT_MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT = -1;
    /**
     * Inclusive lower bound for setResultSetCacheSizeLimit; the default of 1024 lies above it.
     */
    private static final int MIN_RESULT_SET_CACHE_SIZE_LIMIT = 100;

    /**
     * Fixed by the constructor and used as the prefix of every validation error label.
     */
    private final String cubeName;
    private boolean virtual = false;
    private boolean disabled = false;
    private boolean enableDynamicMemberCaching = false;
    private int memberCacheLimit = DEFAULT_MEMBER_CACHE_LIMIT;
    private String startupTriggerName = DEFAULT_STARTUP_TRIGGER_NAME;
    private boolean disableResultSetCache = false;
    private int resultSetCacheSizeLimit = DEFAULT_RESULT_SET_CACHE_DISK_QUOTA;
    private int predicateThreshold = DEFAULT_PREDICATE_THRESHOLD;
    private boolean disableExternalAggregates = false;
    private boolean aggregateLoggingEnabled = false;
    private int multiDimensionalQuerySizeLimit = DEFAULT_MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT;
    private int maxDataCacheSize = DEFAULT_MAX_DATA_CACHE_SIZE;
    private int maxAggregateCacheSize = DEFAULT_MAX_AGGREGATE_CACHE_SIZE;

    

    // Default load thread count: twice the available processors, overridable by configuration
    public static final int DEFAULT_MAX_HIERARCHY_LOAD_THREADS = ConfigurationValues.getInt(
            "MaxCubeLoadThreadsOverride", (2 * Runtime.getRuntime().availableProcessors()), 1, Integer.MAX_VALUE);
    /**
     * Reads the same configuration key as the hierarchy default, so one override sets both thread
     * defaults. Both are evaluated once at class initialization; with 4 available processors and
     * no override, both come out as 8.
     */
    public static final int DEFAULT_MAX_AGGREGATE_LOAD_THREADS = ConfigurationValues.getInt(
            "MaxCubeLoadThreadsOverride", (2 * Runtime.getRuntime().availableProcessors()), 1, Integer.MAX_VALUE);
    public static final int DEFAULT_MEASURES_THRESHOLD = 30;

    

    /**
     * Inclusive bounds checked by setMeasuresThreshold.
     */
    public static final int MIN_MEASURE_THRESHOLD = 0;
    public static final int MAX_MEASURE_THRESHOLD = 100;

    /**
     * Each constant carries the configuration string that selects it, and lookups match on that
     * string rather than on the constant name.
     */
    public static enum AutoAggrOptimization {
        Off("automaticAggregateOptimizationOff"), On("automaticAggregateOptimizationOn");
        
        private final String value;

        AutoAggrOptimization(String val) {
            this.value = val;
        }

        /**
         * Matches the configuration string exactly and case-sensitively, e.g.
         * "automaticAggregateOptimizationOn" gives On but "On" gives null. Returns null for any
         * unmatched input, including null, because equals(null) is false.
         */
        public static AutoAggrOptimization getValue(String val) {
            for (AutoAggrOptimization type : values()) {
                if (type.value.equals(val)) {
                    return type;
                }
            }
            return null;
        }

        public String getValue() {
            return this.value;
        }
    };

    public static final AutoAggrOptimization DEFAULT_AUTOMATIC_AGGREGATE_OPTIMIZATION = AutoAggrOptimization.Off;

    

    public static final String DEFAULT_POST_IN_MEMORY_TRIGGER_NAME = "";

    private int maxHierarchyLoadThreads = DEFAULT_MAX_HIERARCHY_LOAD_THREADS;
    private int maxAggregateLoadThreads = DEFAULT_MAX_AGGREGATE_LOAD_THREADS;
    private int measuresThreshold = DEFAULT_MEASURES_THRESHOLD;
    private AutoAggrOptimization autoAggrOptimization = DEFAULT_AUTOMATIC_AGGREGATE_OPTIMIZATION;
    private String postInMemoryTriggerName = DEFAULT_POST_IN_MEMORY_TRIGGER_NAME;
    /**
     * Server-level settings used for inherited values and for reportUnsupportedProperties; null
     * until setServerConfiguration is called.
     */
    private ROLAPConfiguration mServerConfiguration = null;

    /**
     * Only the name and the virtual flag are supplied here; every other setting keeps its default
     * until a setter changes it.
     */
    public ROLAPCubeConfiguration(String name, boolean isVirtual) {
        this.cubeName = name;
        this.virtual = isVirtual;
    }

    public String getName() {
        return cubeName;
    }

    public void setVirtual(boolean isVirtual) {
        this.virtual = isVirtual;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setDisabled(boolean disable) {
        this.disabled = disable;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isEnableDynamicMemberCaching() {
        return enableDynamicMemberCaching;
    }

    public void setEnableDynamicMemberCaching(boolean enableCaching) {
        this.enableDynamicMemberCaching = enableCaching;
    }

    public int getMemberCacheLimit() {
        return memberCacheLimit;
    }

    /**
     * Zero is accepted and only negatives are rejected, e.g. -1 throws with the label "<cube> -
     * memberCacheLimit" and the text "-1".
     */
    public void setMemberCacheLimit(int limit) {
        if (limit >= 0) {
            this.memberCacheLimit = limit;
        } else {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting, this.getName() + " - memberCacheLimit",
                    Integer.toString(limit));
        }
    }

    public String getStartupTriggerName() {
        return startupTriggerName;
    }

    public void setStartupTriggerName(String triggerName) {
        this.startupTriggerName = triggerName;
    }

    public boolean isDisableResultSetCache() {
        return disableResultSetCache;
    }

    public void setDisableResultSetCache(boolean disableCache) {
        this.disableResultSetCache = disableCache;
    }

    public int getPredicateThreshold() {
        return predicateThreshold;
    }

    /**
     * Both ends are inclusive: 0 and 100 are stored, while -1 or 101 throw and leave the current
     * threshold unchanged.
     */
    public void setPredicateThreshold(int threshold) {
        if ((threshold >= 0) && (threshold <= MAX_PREDICATE_THRESHOLD)) {
            this.predicateThreshold = threshold;
        } else {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting, this.getName() + " - predicateMemberReferenceThreshold",
                    Integer.toString(threshold));
        }
    }

    public boolean isDisableExternalAggregates() {
        return disableExternalAggregates;
    }

    public void setDisableExternalAggregates(boolean disableAggregates) {
        this.disableExternalAggregates = disableAggregates;
    }

    public boolean isAggregateLoggingEnabled() {
        return aggregateLoggingEnabled;
    }

    public void setAggregateLoggingEnabled(boolean enableLogging) {
        this.aggregateLoggingEnabled = enableLogging;
    }

    /**
     * Returns the stored value unless it is still the -1 sentinel and a server configuration is
     * attached; in that case the server's limit is returned instead. With no server configuration,
     * -1 comes back as is, and an explicit 0 is never replaced by the server's value.
     */
    public int getMultiDimensionalQuerySizeLimit() {
        if (multiDimensionalQuerySizeLimit == DEFAULT_MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT &&
        		  mServerConfiguration != null) {
               return mServerConfiguration.getMultiDimensionalQuerySizeLimit();
        }
        return multiDimensionalQuerySizeLimit;
    }

    public void setMultiDimensionalQuerySizeLimit(int size) {
        // Accepts -1 and above, so setting -1 restores inheritance from the server configuration,
        // while -2 throws.
        if (size >= ROLAPCubeConfiguration.DEFAULT_MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT) {
            this.multiDimensionalQuerySizeLimit = size;
        } else {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting, this.getName() + " - multiDimensionalQuerySizeLimit",
                    Integer.toString(size));
        }
    }

    public int getMaxDataCacheSize() {
        return maxDataCacheSize;
    }

    /**
     * Zero is accepted; negatives throw with the "dataCacheSizeLimit" label.
     */
    public void setMaxDataCacheSize(int size) {
        if (size >= 0) {
            this.maxDataCacheSize = size;
        } else {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting, this.getName() + " - dataCacheSizeLimit",
                    Integer.toString(size));
        }
    }

    public int getMaxAggregateCacheSize() {
        return maxAggregateCacheSize;
    }

    /**
     * Same rule as the data cache: zero is kept, negatives throw with the "aggregateCacheSize"
     * label.
     */
    public void setMaxAggregateCacheSize(int size) {
        if (size >= 0) {
            this.maxAggregateCacheSize = size;
        } else {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting, this.getName() + " - aggregateCacheSize",
                    Integer.toString(size));
        }
    }

    public int getResultSetCacheSizeLimit() {
        return resultSetCacheSizeLimit;
    }

    public void setResultSetCacheSizeLimit(int size) {
        // Anything below 100 is rejected, so 99 throws while 100 is stored. Unlike the data and
        // aggregate cache sizes, zero is not allowed here.
        if (size < MIN_RESULT_SET_CACHE_SIZE_LIMIT) {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting, this.getName() + " - resultSetCacheSizeLimit",
                    Integer.toString(size));
        } else {
            this.resultSetCacheSizeLimit = size;
        }
    }
    
    private static final String COMMA = ",";

    /**
     * Builds one brace-delimited line of key=value pairs ending in a newline. Values are read
     * through the getters, so multiDimensionalQuerySizeLimit shows the effective value, possibly
     * inherited from the server configuration.
     */
    public String dump() {
        StringBuilder s = new StringBuilder();

        s.append("{cubeName=" + cubeName + COMMA);
        s.append("isVirtual=" + Boolean.toString(isVirtual()) + COMMA);
        s.append("dataCacheSizeLimit=" + getMaxDataCacheSize() + COMMA);
        s.append("aggregateCacheSize=" + getMaxAggregateCacheSize() + COMMA);
        s.append("disabled=" + Boolean.toString(isDisabled()) + COMMA);
        s.append("disableExternalAggregates=" + Boolean.toString(isDisableExternalAggregates()) + COMMA);
        s.append("aggregateLoggingEnabled=" + Boolean.toString(isAggregateLoggingEnabled()) + COMMA);
        s.append("multiDimensionalQuerySizeLimit=" + Integer.toString(getMultiDimensionalQuerySizeLimit()) + COMMA);
        s.append("disableResultSetCache=" + Boolean.toString(isDisableResultSetCache()) + COMMA);
        s.append("resultSetCacheSizeLimit=" + Long.toString(getResultSetCacheSizeLimit()) + COMMA);
        s.append("predicateMemberReferenceThreshold=" + Integer.toString(getPredicateThreshold()) + COMMA);
        s.append("startupTriggerName=" + getStartupTriggerName() + COMMA);
        s.append("enableDynamicMemberCaching=" + Boolean.toString(isEnableDynamicMemberCaching()) + COMMA);
        s.append("maxHierarchyLoadThreads=" + getMaxHierarchyLoadThreads() + COMMA);
        s.append("maxAggregateLoadThreads=" + getMaxAggregateLoadThreads() + COMMA);
        s.append("measuresThreshold=" + getMeasuresThreshold() + COMMA);
        s.append("postInMemoryTriggerName=" + getPostInMemoryTriggerName() + COMMA);
        // Prints the constant name (On or Off), not the configuration string. The field is never
        // null here: it starts at Off, and setAutoAggrOptimization stores only a successful
        // lookup.
        s.append("autoAggrOptimization=" + getAutoAggrOptimization().name() + COMMA);
        s.append("memberCacheLimit=" + getMemberCacheLimit() + "}\n");

        return s.toString();
    }

    /**
     * May be called at any time after construction; getMultiDimensionalQuerySizeLimit reads this
     * reference on every call, so the server value is picked up immediately.
     */
    public void setServerConfiguration(ROLAPConfiguration rolapConfiguration) {
        this.mServerConfiguration  = rolapConfiguration;
        
    }

    /**
     * A disabled cube starts as DISABLED and any other cube as STOPPED.
     */
    public ROLAPCubeStateEnum getInitialState() {
		if (isDisabled()) {
			return ROLAPCubeStateEnum.DISABLED;
		}		
		else 
			return ROLAPCubeStateEnum.STOPPED;
	}
    

    public String getPostInMemoryTriggerName() {
        return postInMemoryTriggerName;
    }

    public void setPostInMemoryTriggerName(String triggerName) {
        this.postInMemoryTriggerName = triggerName;
    }

    public int getMaxHierarchyLoadThreads() {
        return maxHierarchyLoadThreads;
    }

    /**
     * Negatives throw, and 0 means "use the default": it stores
     * DEFAULT_MAX_HIERARCHY_LOAD_THREADS, e.g. 16 on an 8-processor host with no override. Any
     * positive value is stored as given.
     */
    public void setMaxHierarchyLoadThreads(int threads) {
        if (threads < 0) {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting, this.getName() + " - maxHieararchyLoadThreads", Integer
                    .toString(threads));
        } else if (threads == 0) {
            this.maxHierarchyLoadThreads = DEFAULT_MAX_HIERARCHY_LOAD_THREADS;
        } else {
            this.maxHierarchyLoadThreads = threads;
        }
    }

    public int getMaxAggregateLoadThreads() {
        return this.maxAggregateLoadThreads;
    }

    /**
     * Same rules as the hierarchy setter: a negative throws, 0 restores
     * DEFAULT_MAX_AGGREGATE_LOAD_THREADS, and a positive value is stored.
     */
    public void setMaxAggregateLoadThreads(int threads) {
        if (threads < 0) {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting, this.getName() + " - maxAggregateLoadThreads", Integer
                    .toString(threads));
        } else if (threads == 0) {
            this.maxAggregateLoadThreads = DEFAULT_MAX_AGGREGATE_LOAD_THREADS;
        } else {
            this.maxAggregateLoadThreads = threads;
        }
    }

    public int getMeasuresThreshold() {
        return this.measuresThreshold;
    }

    /**
     * Accepts 0 to 100 inclusive; anything else throws and keeps the current value.
     */
    public void setMeasuresThreshold(int threshold) {
        if ((threshold >= MIN_MEASURE_THRESHOLD) && (threshold <= MAX_MEASURE_THRESHOLD)) {
            this.measuresThreshold = threshold;
        } else {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting, this.getName() + " - measuresThreshold",
                    Integer.toString(threshold));
        }
    }

    public AutoAggrOptimization getAutoAggrOptimization() {
        return this.autoAggrOptimization;
    }

    /**
     * Takes the configuration string, not the enum name: "automaticAggregateOptimizationOff"
     * stores Off, while "Off", a different case or null throws and leaves the setting unchanged.
     */
    public void setAutoAggrOptimization(String val) {
        AutoAggrOptimization opt = AutoAggrOptimization.getValue(val);
        if (opt == null) {
            throw new XQERuntimeException(XQEMessageKeys.ROL_InvalidConfigurationSetting, this.getName() + " - automaticAggregateOptimizationEnabled",
                    val);
        }
        this.autoAggrOptimization = opt;
    }
    
    /**
     * Delegates entirely to the server configuration and passes the messages object through, so
     * setServerConfiguration must first have been called with a non-null value.
     */
    public void reportUnsupportedProperties(ROLAPCubeMessages messages) {
        mServerConfiguration.reportUnsupportedProperties(messages);
    }
}
