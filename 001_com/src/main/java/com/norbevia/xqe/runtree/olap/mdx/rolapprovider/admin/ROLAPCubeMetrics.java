/*
 * Collects runtime statistics for one cube and reports them to two consumers. Request times,
 * data-retrieval ratios and cache hit ratios accumulate in lock-free lifetime averages and
 * one-hour sliding windows. Live cache sizes, aggregate counts and increment details are read from
 * the cube only when a report is built. The request path feeds the statistics through
 * recordGlobalMetrics and the record methods, and the result-set cache feeds them through the
 * listener. renderValues walks every Metric constant in declaration order and hands typed values
 * to a renderer: the JMX renderer builds a positional list that lines up with getNames,
 * getDescriptions and getTypes, and the bus renderer sends named values filtered by cube kind.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.cache.ICacheListener;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.ICubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPDataCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPMemberCache;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.IncrementMetrics;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.apache.commons.lang.time.DurationFormatUtils;

public class ROLAPCubeMetrics
{
    /**
     * Shared logger for failures while reading live cube values and for the note logged when a
     * data-retrieval time is clamped.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger 
                                             (ServiceEnumeration.XQE,
                                             "XQE", "ROLAPCubes.Info", LogLevel.ERROR);
    
    /**
     * Prefix for logged failures in the live getters; after logging, those getters fall back to 0
     * or null instead of propagating the error.
     */
    private static final String METRICS_ERROR = "Error retrieving metrics value: ";

    /**
     * Selects how Metric.format rewrites a raw bus value string; each bus name is bound to exactly
     * one of these in the Metric table.
     */
    public enum MetricFormat
    {
        Number,
        Percent, 
        Time, 
        Date, 
        Usage,
        String,
        Boolean,
    }
    
    /**
     * Each constant carries its open type, a description, and matching arrays of bus names and
     * formats. The declaration order fixes the position of each metric in the name, description,
     * type and value lists, so inserting a constant shifts all four lists together. Constants
     * whose bus names are null still appear in the JMX lists but are never sent on the bus.
     */
    public enum Metric 
    {
        AvgTimePerSuccessfulRequest(SimpleType.LONG, "Average time spent executing a successful request", 
            new String[] { "averageSuccessfulRequestTime" }, 
            new MetricFormat[] { MetricFormat.Time }),
        AvgTimePerSuccessfulRequestInLastHour(SimpleType.LONG, "Average time spent executing a successful request in the last hour",
            new String[] { "averageSuccessfulRequestTimeInLastHour" }, 
            new MetricFormat[] { MetricFormat.Time }),
        AvgPercentageOfTimeSpentRetrievingData(SimpleType.DOUBLE, "Average percentage of time spent retrieving data from the underlying data source",
            new String[] { "percentageTimeSpentRetrievingData" }, 
            new MetricFormat[] { MetricFormat.Percent }),
        AvgPercentageOfTimeSpentRetrievingDataInLastHour(SimpleType.DOUBLE, "Average percentage of time spent retrieving data from the underlying data source in the last hour",
            new String[] { "percentageTimeSpentRetrievingDataInLastHour" }, 
            new MetricFormat[] { MetricFormat.Percent }),
        AvgPercentageOfDataCacheHits(SimpleType.DOUBLE, "Average percentage of data cache hits vs. total data cache accesses",
            new String[] { "dataCacheHitRate" }, 
            new MetricFormat[] { MetricFormat.Percent }),
        AvgPercentageOfDataCacheHitsInLastHour(SimpleType.DOUBLE, "Average percentage of data cache hits vs. total data cache accesses in the last hour",
            new String[] { "dataCacheHitRateInLastHour" }, 
            new MetricFormat[] { MetricFormat.Percent }),
        AvgPercentageOfResultSetCacheHits(SimpleType.DOUBLE, "Average percentage of result set cache hits vs. total result set cache accesses",
            new String[] { "resultSetCacheHitRate" }, 
            new MetricFormat[] { MetricFormat.Percent }),
        AvgPercentageOfResultSetCacheHitsInLastHour(SimpleType.DOUBLE, "Average percentage of result set cache hits vs. total result set cache accesses in the last hour",
            new String[] { "resultSetCacheHitRateInLastHour" }, 
            new MetricFormat[] { MetricFormat.Percent }),
        AvgPercentageOfAggrTableHits(SimpleType.DOUBLE, "Average percentage of aggregate table hits vs. total aggregate table reads",
            new String[] { "aggregateTableHitRate" }, 
            new MetricFormat[] { MetricFormat.Percent }),
        AvgPercentageOfAggrTableHitsInLastHour(SimpleType.DOUBLE, "Average percentage of aggregate table hits vs. total aggregate table reads in the last hour",
            new String[] { "aggregateTableHitRateInLastHour" }, 
            new MetricFormat[] { MetricFormat.Percent }),
        LastResponseTime(SimpleType.LONG, "Last response time for a request", 
            new String[] { "lastResponseTime" }, 
            new MetricFormat[] { MetricFormat.Time }),
        NumberOfProcessedRequests(SimpleType.LONG, "Number of processed requests", 
            new String[] { "numberOfProcessedRequests" }, 
            new MetricFormat[] { MetricFormat.Number }),
        ServiceTime(SimpleType.LONG, "Time since the time cube was started", 
            new String[] { "upTime" }, 
            new MetricFormat[] { MetricFormat.Time }),
        TimeToLoadMetadata(SimpleType.LONG, "Last time it took to load cube metadata", 
            new String[] { "lastMetadataLoadTime" }, 
            new MetricFormat[] { MetricFormat.Time }),
        /**
         * Declared as a string because the JMX renderer joins the loaded and defined counts into
         * one value such as "3 10", while the bus renderer sends them as two separate numbers.
         */
        NumbersOfInMemoryAggregates(SimpleType.STRING, "Numbers of loaded and defined in-memory aggregates", 
            new String[] { "loadedInMemoryAggregates", "definedInMemoryAggregates" }, 
            new MetricFormat[] { MetricFormat.Number, MetricFormat.Number }),
        TimeToLoadInMemoryAggregates(SimpleType.LONG, "Time to load in-memory aggregates", 
            new String[] { "timeSpentLoadingInMemoryAggregates" }, 
            new MetricFormat[] { MetricFormat.Time }),
        AvgPercentageOfInMemoryAggregateCacheHits(SimpleType.DOUBLE, "Average percentage of in-memory aggregate cache hits vs. total in-memory aggregate cache accesses",
            new String[] { "inMemoryAggregateCacheHitRate" }, 
            new MetricFormat[] { MetricFormat.Percent }),
        AvgPercentageOfInMemoryAggregateCacheHitsInLastHour(SimpleType.DOUBLE, "Average percentage of in-memory aggregate cache hits vs. total in-memory aggregate cache accesses in the last hour",
            new String[] { "inMemoryAggregateCacheHitRateInLastHour" }, 
            new MetricFormat[] { MetricFormat.Percent }),
        /**
         * The first value is the used size in megabytes as a double, and the second is the
         * configured limit taken from the cube configuration.
         */
        DataCacheUsage(SimpleType.STRING, "The amount of memory used as a fraction of the defined size of the data cache.",
            new String[] { "usedSizeOfDataCache", "definedSizeOfDataCache" }, 
            new MetricFormat[] { MetricFormat.Usage, MetricFormat.Number }),
        InMemoryAggregateCacheUsage(SimpleType.STRING, "The amount of memory used as a fraction of the defined size of the in-memory aggregate cache.",
            new String[] { "usedSizeOfInMemoryAggregateCache", "definedSizeOfInMemoryAggregateCache" }, 
            new MetricFormat[] { MetricFormat.Usage, MetricFormat.Number }),
        ResultSetCacheUsage(SimpleType.STRING, "The amount of disk space used as a fraction of the defined size of the result set cache.",
            new String[] { "usedSizeOfResultSetCache", "definedSizeOfResultSetCache" }, 
            new MetricFormat[] { MetricFormat.Usage, MetricFormat.Number }),
        MembersInMemberCache(SimpleType.LONG, "The number of members loaded into the member cache for all hierarchies in a cube.",
            new String[] { "numberOfMembersInMemberCache" }, 
            new MetricFormat[] { MetricFormat.Number }),
        /**
         * No bus names, so these sizing values reach JMX only; BiBusMetricRenderer returns early
         * for them.
         */
        MemberSizingMemberNo(SimpleType.LONG, "The number of members traversed.", null, null),
        MemberSizingMemberSize(SimpleType.LONG, "The total member size.", null, null),
        MemberSizingStringSize(SimpleType.LONG, "The total member string size.", null, null),
        MemberSizingChildSize(SimpleType.LONG, "The total member child size.", null, null),
        TIDValueOfLatestIncrement(SimpleType.STRING, "TID column value of latest increment",
            new String[] { "valueOfLastNearRealTimeTID" }, 
            new MetricFormat[] { MetricFormat.String }),
        TimeLatestIncrementAvailable(SimpleType.DATE, "Time the latest increment became available", 
            new String[] { "timeLastNearRealTimeUpdateAvailable" }, 
            new MetricFormat[] { MetricFormat.Date }),
        DurationToBuildLatestIncrement(SimpleType.LONG, "Time to load latest increment",
            new String[] { "timeToApplyLastNearRealTimeUpdates" }, 
            new MetricFormat[] { MetricFormat.Time }),
        /**
         * Neither applicability set lists this constant, so the bus renderer filters it out for
         * every cube, and only the JMX list carries it.
         */
        IsNRTCube(SimpleType.BOOLEAN, "Is this cube an NRT cube?", new String[] { "isNRTCube" }, new MetricFormat[] { MetricFormat.Boolean });

        private final OpenType<?> type;
        private final String description;
        private final String[] busNames;
        private final MetricFormat[] busFormats;

        /**
         * The bus name and format arrays must both be null or have equal lengths with no null
         * entries; the static block below enforces this when the class loads.
         */
        Metric(OpenType<?> t, String d, String[] bn, MetricFormat[] formats)
        {
            type = t;
            description = d;
            busNames = bn;
            busFormats = formats;
        }

        public String getDescription()
        {
            return description;
        }

        public OpenType<?> getType()
        {
            return type;
        }
        
        public String[] getBusNames()
        {
            return busNames;
        }
        
        public MetricFormat[] getBusFormats()
        {
            return busFormats;
        }
        
        /**
         * Maps every bus name to its format for Metric.format. It must be declared above the
         * static block that fills it, because static initializers run in source order. A repeated
         * bus name would overwrite the earlier entry.
         */
        private static final ConcurrentHashMap<String, MetricFormat> BUS_METRIC_FORMATS = 
            new ConcurrentHashMap<String, MetricFormat>();
        
        /**
         * Validates the whole table once. Any mismatch throws during class initialization, so the
         * enum cannot be used at all, which exposes a bad constant the first time the class is
         * touched rather than during a report.
         */
        static
        {
            for (Metric metric : EnumSet.allOf(Metric.class))
            {
                String[] bn = metric.getBusNames();
                MetricFormat[] bf = metric.getBusFormats();
                if (bn != null) 
                {
                    if (bf == null || bn.length != bf.length)
                    {
                        throw new IllegalArgumentException
                            (String.format("Format specs must exist if BiBus names exist for metric '%s', and their numbers must match", 
                             metric.name()));
                    }
                    for(int i = 0; i < bn.length; ++i)
                    {
                        if (bn[i] == null) 
                        {
                            throw new IllegalArgumentException
                                (String.format("BiBus name for metric '%s' cannot be null", 
                                 metric.name()));
                        }
                        if (bf[i] == null) 
                        {
                            throw new IllegalArgumentException
                                (String.format("Format for metric '%s' cannot be null", 
                                 metric.name()));
                        }
                        BUS_METRIC_FORMATS.put(bn[i], bf[i]);
                    }
                }
            }
        }
        
        /**
         * Converts a stored fraction such as 0.25 into a percentage count for the Percent format.
         */
        private static final float HUNDRED = 100;
        
        /**
         * Reformats a raw bus value by looking up the format of its bus name. An unknown name,
         * null or blank value comes back unchanged. Examples: Number "1234567" becomes "1,234,567"
         * with the default locale's grouping, Percent "0.256" becomes "25%", Time "3723004"
         * becomes "01:02:03.004", and Usage "12.34" becomes "12.3". An unparseable value for a
         * numeric format throws IllegalArgumentException that wraps the parse error.
         */
        public static String format(String name, String value)
        {
            MetricFormat format = BUS_METRIC_FORMATS.get(name);
            if (format == null || value == null || value.trim().equals("")) 
            {
                return value;
            }
            
            switch(format)
            {
                case Number:
                    try 
                    {
                        long val = Long.parseLong(value);
                        return String.format("%,d", val);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new IllegalArgumentException
                            (String.format("Invalid number format - '%s'", value), e);
                    }
                case Percent:
                    try 
                    {
                        float val = Float.parseFloat(value);
                        // The cast truncates rather than rounds, so "0.999" becomes 99% and
                        // "0.004" becomes 0%.
                        return String.format("%d%%", (long) (val * HUNDRED));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new IllegalArgumentException
                            (String.format("Invalid percent format - '%s'", value), e);
                    }
                case Time:
                    try
                    {
                        float val = Float.parseFloat(value);
                        // The value is treated as milliseconds and any fractional part is dropped
                        // by the cast. The pattern has no day field, so 90000000 becomes
                        // "25:00:00.000".
                        return DurationFormatUtils.formatDuration((long) val, "HH:mm:ss.SSS");
                    }
                    catch (NumberFormatException e)
                    {
                        throw new IllegalArgumentException
                            (String.format("Invalid time format - '%s'", value), e);
                    }
                // Date, String and Boolean values are already in display form and pass through
                // untouched.
                case Date:
                    return value;
                case Usage:
                    try
                    {
                        float val = Float.parseFloat(value);
                        return String.format("%.1f", val);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new IllegalArgumentException
                            (String.format("Invalid usage format - '%s'", value), e);
                    }
                case String:
                    return value;
                case Boolean:
                    return value;
                // Only reachable if a MetricFormat constant is added without a matching case here.
                default:
                    throw new IllegalArgumentException
                        (String.format("Unknown metric format '%s'", format.name()));
            }
        }
    }
    
    // The following maps each cube type to a set of metrics that applies to 
    // such cubes. Currently we have two such maps: 
    //
    // 1. BASE_CUBE_METRICS applies to non-virtual cubes, and 
    // 2. VIRTUAL_CUBE_METRICS applies to virtual cubes. 
    // 
    // If a metric is not relevant for a specific cube type, it should be
    // removed from the corresponding map.
    //
    private static final Set<Metric> BASE_CUBE_METRICS;
    /**
     * A subset of the base set that leaves out aggregate-table, in-memory aggregate, cache usage,
     * member cache and increment metrics; only BiBusMetricRenderer.metricApplies consults these
     * sets.
     */
    private static final Set<Metric> VIRTUAL_CUBE_METRICS;
    static {
        // Membership is what matters here, so a HashSet is enough, and the order of the listed
        // constants has no effect.
        BASE_CUBE_METRICS = new HashSet<Metric>(Arrays.asList((new Metric[] {
            Metric.AvgTimePerSuccessfulRequest,
            Metric.AvgTimePerSuccessfulRequestInLastHour,
            Metric.AvgPercentageOfTimeSpentRetrievingData,
            Metric.AvgPercentageOfTimeSpentRetrievingDataInLastHour,
            Metric.AvgPercentageOfDataCacheHits,
            Metric.AvgPercentageOfDataCacheHitsInLastHour,
            Metric.AvgPercentageOfResultSetCacheHits,
            Metric.AvgPercentageOfResultSetCacheHitsInLastHour,
            Metric.AvgPercentageOfAggrTableHits,
            Metric.AvgPercentageOfAggrTableHitsInLastHour,
            Metric.LastResponseTime,
            Metric.NumberOfProcessedRequests,
            Metric.ServiceTime,
            Metric.TimeToLoadMetadata,
            Metric.NumbersOfInMemoryAggregates,
            Metric.TimeToLoadInMemoryAggregates,
            Metric.AvgPercentageOfInMemoryAggregateCacheHits,
            Metric.AvgPercentageOfInMemoryAggregateCacheHitsInLastHour,
            Metric.DataCacheUsage,
            Metric.InMemoryAggregateCacheUsage,
            Metric.ResultSetCacheUsage,
            Metric.MembersInMemberCache,
            Metric.TIDValueOfLatestIncrement,
            Metric.TimeLatestIncrementAvailable,
            Metric.DurationToBuildLatestIncrement,
        })));

        VIRTUAL_CUBE_METRICS = new HashSet<Metric>(Arrays.asList((new Metric[] {
            Metric.AvgTimePerSuccessfulRequest,
            Metric.AvgTimePerSuccessfulRequestInLastHour,
            Metric.AvgPercentageOfTimeSpentRetrievingData,
            Metric.AvgPercentageOfTimeSpentRetrievingDataInLastHour,
            Metric.AvgPercentageOfDataCacheHits,
            Metric.AvgPercentageOfDataCacheHitsInLastHour,
            Metric.AvgPercentageOfResultSetCacheHits,
            Metric.AvgPercentageOfResultSetCacheHitsInLastHour,
            Metric.LastResponseTime,
            Metric.NumberOfProcessedRequests,
            Metric.ServiceTime,
            Metric.TimeToLoadMetadata,
        })));
    }
    
    /**
     * Returns the enum constant names in declaration order; index i matches the same index in
     * getDescriptions, getTypes and getValues.
     */
    public static List<String> getNames()
    {
        ArrayList<String> list = new ArrayList<String>();
        for (Metric m : Metric.values())
        {
            list.add(m.name());
        }
        return list;
    }

    public static List<String> getDescriptions()
    {
        ArrayList<String> list = new ArrayList<String>();
        for (Metric m : Metric.values())
        {
            list.add(m.getDescription());
        }
        return list;
    }

    /**
     * Supplies the open type for each position so that a JMX consumer can interpret the matching
     * entry of getValues.
     */
    public static List<OpenType<?>> getTypes()
    {
        ArrayList<OpenType<?>> list = new ArrayList<OpenType<?>>();
        for (Metric m : Metric.values())
        {
            list.add(m.getType());
        }
        return list;
    }

    /**
     * Builds one entry per Metric in declaration order. The list stays aligned with getNames
     * because renderValues calls exactly one renderer method per constant and the JMX renderer
     * appends exactly one element per call. Entries can be null, for example when no increment has
     * been recorded yet.
     */
    public List<Object> getValues()
    {
        ArrayList<Object> list = new ArrayList<Object>();
     
        renderValues(new JMXMetricRenderer(list));
        
        return list;
    }
    
    /**
     * Fills the bus result with the applicable named metrics, then always appends the cube state,
     * which is not subject to the cube-kind filter.
     */
    public void getBusMetrics(ROLAPCubeMetricResult res)
    {
        renderValues(new BiBusMetricRenderer(res));
        res.addMetric(cube.getName(), "cubeState", cube.getState().toString());
    }
    
    /**
     * A single dispatch point shared by both renderers. Every case calls exactly one renderer
     * method, and that keeps the positional JMX list aligned. A constant added to Metric without a
     * case here fails at the default branch on the first report.
     */
    public void renderValues(IMetricContainerRenderer renderer)
    {
        for (Metric m : Metric.values())
        {
            switch (m)
            {
                case AvgTimePerSuccessfulRequest:
                    renderer.render(m, Long.valueOf(getAvgTimePerSuccessfulRequest()));
                    break;
                case AvgTimePerSuccessfulRequestInLastHour:
                    renderer.render(m, Long.valueOf(getAvgTimePerSuccessfulRequestInLastHour()));
                    break;
                case AvgPercentageOfTimeSpentRetrievingData:
                    renderer.render(m, Double.valueOf(getAvgPercentageOfTimeSpentRetrievingData()));
                    break;
                case AvgPercentageOfTimeSpentRetrievingDataInLastHour:
                    renderer.render(m, Double.valueOf(getAvgPercentageOfTimeSpentRetrievingDataInLastHour()));
                    break;
                case AvgPercentageOfDataCacheHits:
                    renderer.render(m, Double.valueOf(getAvgPercentageOfDataCacheHits()));
                    break;
                case AvgPercentageOfDataCacheHitsInLastHour:
                    renderer.render(m, Double.valueOf(getAvgPercentageOfDataCacheHitsInLastHour()));
                    break;
                case AvgPercentageOfResultSetCacheHits:
                    renderer.render(m, Double.valueOf(getAvgPercentageOfResultSetCacheHits()));
                    break;
                case AvgPercentageOfResultSetCacheHitsInLastHour:
                    renderer.render(m, Double.valueOf(getAvgPercentageOfResultSetCacheHitsInLastHour()));
                    break;
                case AvgPercentageOfAggrTableHits:
                    renderer.render(m, Double.valueOf(getAvgPercentageOfAggrTableHits()));
                    break;
                case AvgPercentageOfAggrTableHitsInLastHour:
                    renderer.render(m, Double.valueOf(getAvgPercentageOfAggrTableHitsInLastHour()));
                    break;
                case LastResponseTime:
                    renderer.render(m, Long.valueOf(getLastResponseTime()));
                    break;
                case NumberOfProcessedRequests:
                    renderer.render(m, Long.valueOf(getNumberOfProcessedRequests()));
                    break;
                case ServiceTime:
                    renderer.render(m, Long.valueOf(getServiceTime()));
                    break;
                case TimeToLoadMetadata:
                    renderer.render(m, Long.valueOf(getTimeToLoadMetadata()));
                    break;
                case NumbersOfInMemoryAggregates:
                    // The loaded count comes first and the defined count second, matching the
                    // order of this metric's two bus names.
                    renderer.render(m, Long.valueOf(getNumberOfLoadedInMemoryAggregates()),
                                    Long.valueOf(getNumberOfDefinedInMemoryAggregates()));
                    break;
                case TimeToLoadInMemoryAggregates:
                    renderer.render(m, Long.valueOf(getTimeToLoadInMemoryAggregates()));
                    break;
                case AvgPercentageOfInMemoryAggregateCacheHits:
                    renderer.render(m, Double.valueOf(getAvgPercentageOfInMemoryAggregateCacheHits()));
                    break;
                case AvgPercentageOfInMemoryAggregateCacheHitsInLastHour:
                    renderer.render(m, Double.valueOf(getAvgPercentageOfInMemoryAggregateCacheHitsInLastHour()));
                    break;
                case DataCacheUsage:
                    // Sizes are passed as megabyte doubles together with the configured limit;
                    // each renderer decides how to round or clamp them.
                    renderer.renderCacheSizes(m, getDataCacheSize(), getMaxDataCacheSize());
                    break;
                case InMemoryAggregateCacheUsage:
                    renderer.renderCacheSizes(m, getAggrCacheSize(), getMaxAggrCacheSize());
                    break;
                case ResultSetCacheUsage:
                    renderer.renderCacheSizes(m, getResultCacheSize(), getMaxResultCacheSize());
                    break;
                case MembersInMemberCache:
                    renderer.render(m, Long.valueOf(getCachedMemberCount()));
                    break;
                case MemberSizingMemberNo:
                    renderer.render(m, Long.valueOf(getMemberSizingMemberNo()));
                    break;
                case MemberSizingMemberSize:
                    renderer.render(m, Long.valueOf(getMemberSizingMemberSize()));
                    break;
                case MemberSizingStringSize:
                    renderer.render(m, Long.valueOf(getMemberSizingStringSize()));
                    break;
                case MemberSizingChildSize:
                    renderer.render(m, Long.valueOf(getMemberSizingChildSize()));
                    break;
                case TIDValueOfLatestIncrement:
                    // May be null when the cube is down or has no increment metrics; the bus
                    // renderer forwards the null.
                    renderer.render(m, getLatestIncrementTID());
                    break;
                case TimeLatestIncrementAvailable:
                {
                    // a zero time means no increment is available yet
                    long latestIncrementTime = getTimeLatestIncrementBecameAvailable();
                    // Sending null rather than new Date(0) keeps an unset time from appearing as
                    // the 1970 epoch.
                    if (latestIncrementTime != 0)
                    {
                        renderer.render(m, new Date(latestIncrementTime));
                    }
                    else
                    {
                        renderer.render(m, null);
                    }
                    break;
                }
                case DurationToBuildLatestIncrement:
                    renderer.render(m, Long.valueOf(getDurationToBuildInLatestIncrement()));
                    break;
                case IsNRTCube:
                    renderer.render(m, Boolean.valueOf(isNRTCube()));
                    break;
                default:
                    // Guards against a Metric constant that has no case above, so a missing case
                    // cannot silently skip a value.
                    throw new IllegalStateException("Unknown metric - " + m.name());
            }
        }
    }
    
    /**
     * Window segments are one minute wide in System.nanoTime units, so a full hour holds about
     * sixty segments.
     */
    private static final long SEGMENT_DURATION = TimeUnit.MINUTES.toNanos(1);
    /**
     * Length of the sliding window in nanoseconds; it is compared only against System.nanoTime
     * readings.
     */
    private static final long HOUR = TimeUnit.HOURS.toNanos(1);
    /**
     * Bytes per megabyte, used to turn storage sizes into the megabyte doubles reported as cache
     * usage.
     */
    private static final long MEGABYTE = 1024*1024;
    /**
     * Sizes above zero but below this value are shown as 0.1, so a nearly empty but non-empty
     * cache never appears as 0.
     */
    private static final double CACHE_SIZE_FRACTIONAL_FORMAT_LOWER_LIMIT = 0.1;
    /**
     * At or above this size, the formatted value drops its decimal place and is rounded to a whole
     * number.
     */
    private static final double CACHE_SIZE_FRACTIONAL_FORMAT_UPPER_LIMIT = 100;
    
    /**
     * The owning cube; live getters query it, and the bus renderer takes its name and state from
     * it.
     */
    private ROLAPCube cube;

    /**
     * An immutable dividend and divisor pair. Because it is never changed after construction, an
     * instance can be swapped atomically as a whole and read without locking.
     */
    public static class AverageComponents
    {
        private long mDividend;
        private long mDivisor;
        
        AverageComponents(long dnd, long dor)
        {
            mDividend = dnd;
            mDivisor = dor;
        }
        
        long getDividend() { return mDividend; }
        long getDivisor() { return mDivisor; }
    }
    
    /**
     * A running ratio of summed dividends over summed divisors, kept lock-free. For example,
     * addValue(30, 100) followed by addValue(20, 100) gives 50/200 = 0.25.
     */
    public static class Average
    {
        private AtomicReference<AverageComponents> value = new AtomicReference<AverageComponents>(null);
        
        /**
         * Compare-and-set loop: it reads the current pair, builds a new pair with the added
         * totals, and retries if another thread replaced the pair in between, so concurrent
         * additions are never lost.
         */
        public void addValue(long dnd, long dor) 
        {
            while(true)
            {
                AverageComponents oldValue = value.get();
                long dividend = dnd;
                long divisor = dor;
                if (oldValue != null)
                {
                    dividend += oldValue.getDividend();
                    divisor += oldValue.getDivisor();
                }
                AverageComponents newValue = new AverageComponents(dividend, divisor);
                // A concurrent clear also changes the reference, which makes this attempt fail and
                // re-add onto the cleared state instead of bringing back the old totals.
                if (value.compareAndSet(oldValue, newValue))
                {
                    break;
                }
            }
        }
    
        /**
         * Resets to null, which getValue reports as 0 until the next addition.
         */
        void clear()
        {
            value.set(null);
        }
        
        /**
         * Returns 0 when nothing has been recorded or all divisors summed to zero, which avoids a
         * division by zero.
         */
        public double getValue()
        {
            AverageComponents val = value.get();
            if (val == null || val.getDivisor() == 0)
            {
                return 0;
            }
            return ((double) val.getDividend()) / ((double) val.getDivisor()); 
        }
        
        /**
         * Exposes the raw totals so that SlidingWindowValue can sum them across segments.
         */
        AverageComponents getComponents()
        {
            return value.get();
        }
    }
    
    /**
     * Sum of successful request times over the number of requests, so its value is the mean time
     * per request.
     */
    private Average mSuccessfulRequestMetric = new Average();
    /**
     * Data-retrieval time over total query time; clamping in recordQueryTime keeps it between 0
     * and 1.
     */
    private Average mDataRetrievalMetric = new Average();
    /**
     * The three cache ratios below hold hits over total accesses, as fractions between 0 and 1.
     */
    private Average mDataCacheMetric = new Average();
    private Average mResultSetCacheMetric = new Average();
    private Average mAggrTableMetric = new Average();
    private AtomicLong mLastResponseTime = new AtomicLong(0);
    /**
     * Wall-clock start time in milliseconds, because getServiceTime subtracts it from
     * currentTimeMillis; 0 means the start was never recorded.
     */
    private AtomicLong mCubeStartTime = new AtomicLong(0);
    private AtomicLong mMetadataLoadTime = new AtomicLong(0);
    /**
     * Count of processed requests, successful or not; recordGlobalMetrics raises it once per root
     * cube per request.
     */
    private AtomicLong mRequests = new AtomicLong(0);
    
    /**
     * Ratio over roughly the last hour, kept as a time-ordered queue of one-minute segments that
     * each hold their own Average. Expiry works on whole segments keyed by their creation time, so
     * the window is accurate to about one minute.
     */
    public static class SlidingWindowValue
    {
        private class Segment 
        {
            /**
             * The nanoTime reading taken when the segment was opened; expiry compares it against
             * the current time minus one hour.
             */
            private long timestamp;
            private Average value = new Average();
            
            Segment(long time)
            {
                timestamp = time;
            }
            
            void addValue(long dividend, long divisor)
            {
                value.addValue(dividend, divisor);
            }
            
            long getTimestamp()
            {
                return timestamp;
            }
            
            AverageComponents getComponents()
            {
                return value.getComponents();
            }
        }
        
        /**
         * Segments in creation order, so the head is normally the oldest one.
         */
        private ConcurrentLinkedQueue<Segment> values = new ConcurrentLinkedQueue<Segment>();
        /**
         * The segment that currently receives values until it is more than one minute old.
         */
        private Segment currSegment = null;

        /**
         * Records one sample and, on the way, drops at most the head segment if it has expired;
         * getAverage removes any other expired segments. A sample joins the current segment unless
         * that segment began more than a minute ago, so samples at 0s and 30s share one segment
         * and a sample at 61s opens a new one.
         */
        public void recordValue(long value, long count)
        {
            long currTime = System.nanoTime();
            long pastHour = currTime - HOUR;
            Segment seg = null;
            
            Iterator<Segment> it = values.iterator();
            if (it.hasNext())
            {
                seg = it.next();
                if (seg.getTimestamp() < pastHour)
                {
                    it.remove();
                }
            }
            
            seg = currSegment;
            if (seg == null || (currTime - seg.getTimestamp() > SEGMENT_DURATION))
            {
                seg = new Segment(currTime);
                values.add(seg);
                currSegment = seg;
            }
            seg.addValue(value, count);
        }
        
        void clear()
        {
            currSegment = null;
            values.clear();
        }
        
        /**
         * Sums the totals of all segments younger than one hour and removes expired ones during
         * the same pass. For example, segments holding (30, 100) and (50, 100) give 80/200 = 0.4.
         * An empty window, or one whose divisors sum to zero, returns 0.
         */
        public double getAverage()
        {
            long pastHour = System.nanoTime() - HOUR;
            double dividend = 0;
            long divisor = 0;
            
            Iterator<Segment> it = values.iterator();
            while (it.hasNext())
            {
                Segment seg = it.next();
                if (seg.getTimestamp() < pastHour)
                {
                    it.remove();
                }
                else 
                {
                    AverageComponents comp = seg.getComponents();
                    if (comp != null)
                    {
                        dividend += comp.getDividend();
                        divisor += comp.getDivisor();
                    }
                }
            }
            
            if (divisor == 0)
            {
                return 0;
            }
            return dividend / divisor;
        }
    }
    
    /**
     * Last-hour counterparts of the lifetime averages above, fed by the same record calls.
     */
    private SlidingWindowValue mSuccessfulRequestTimeLastHour = new SlidingWindowValue();
    private SlidingWindowValue mDataRetrievalRatioLastHour = new SlidingWindowValue();
    private SlidingWindowValue mDataCacheHitRatioLastHour = new SlidingWindowValue();
    private SlidingWindowValue mResultSetCacheHitRatioLastHour = new SlidingWindowValue();
    private SlidingWindowValue mAggrTableHitRatioLastHour = new SlidingWindowValue();
    /**
     * Member sizing figures are set from outside through the setters and are not reset by
     * notifyDataCacheCleared.
     */
    private AtomicLong mMemberSizingMemberNo = new AtomicLong(0);
    private AtomicLong mMemberSizingMemberSize = new AtomicLong(0);
    private AtomicLong mMemberSizingStringSize = new AtomicLong(0);
    private AtomicLong mMemberSizingChildSize = new AtomicLong(0);
    
    /**
     * Listener that turns result-set cache events into result-set hit ratio samples; it is created
     * once per instance in the constructor.
     */
    private ICacheListener mListener = null;
    
    /**
     * Binds the metrics to their cube and builds the cache listener. A miss adds 0 hits to 1
     * access, and a hit adds one to both, so 3 hits and then 1 miss give 3/4 = 0.75.
     */
    public ROLAPCubeMetrics(ROLAPCube theCube)
    {
        cube = theCube;
        mListener = new ICacheListener() {

            /* (non-Javadoc)
             * @see com.norbevia.xqe.cache.ICacheListener#incrementMisses()
             */
            public void incrementMisses()
            {
                recordResultSetCacheAccess(0, 1);
            }

            /* (non-Javadoc)
             * @see com.norbevia.xqe.cache.ICacheListener#incrementMisses(long)
             */
            public void incrementMisses(long misses)
            {
                recordResultSetCacheAccess(0, misses);
            }

            /* (non-Javadoc)
             * @see com.norbevia.xqe.cache.ICacheListener#incrementHits(long)
             */
            public void incrementHits(long hits)
            {
                recordResultSetCacheAccess(hits, hits);
            }

            /* (non-Javadoc)
             * @see com.norbevia.xqe.cache.ICacheListener#incrementHits()
             */
            public void incrementHits()
            {
                recordResultSetCacheAccess(1, 1);
            }
            
        };
    }
    
    /**
     * Formats a megabyte size with its limit using Locale.US, so the decimal mark is always a dot.
     * Examples: 0 gives "0 512", 0.04 gives "0.1 512", 12.34 gives "12.3 512", and 150.6 gives
     * "151 512". Zero is tested first so that an empty cache is not lifted to 0.1.
     */
    public static String formatCacheSizes(double size, long limit)
    {
        if (size == 0 || size >= CACHE_SIZE_FRACTIONAL_FORMAT_UPPER_LIMIT)
        {
            return String.format(Locale.US, "%d %d", Math.round(size), limit);
        }
        
        if (size < CACHE_SIZE_FRACTIONAL_FORMAT_LOWER_LIMIT)
        {
            size = CACHE_SIZE_FRACTIONAL_FORMAT_LOWER_LIMIT;
        }
        
        return String.format(Locale.US, "%.1f %d", size, limit);
    }
    
    /**
     * Joins two counts with a single space, for example 3 and 10 become "3 10", for the JMX form
     * of the aggregate-count metric.
     */
    public static String spaceSeparatedLongs(long left, long right)
    {
        StringBuilder value = new StringBuilder();
        value.append(left)
             .append(" ")
             .append(right);
        return value.toString();
    }
    
    /**
     * Adds the time with a count of 1 to both the lifetime and the last-hour averages, so both
     * report the mean time per successful request.
     */
    public void recordSuccessfulRequestTime(long time)
    {
        mSuccessfulRequestMetric.addValue(time, 1);
        mSuccessfulRequestTimeLastHour.recordValue(time, 1);
    }
    
    /**
     * Records the share of query time spent retrieving data. A retrieval time larger than the
     * total is clamped and logged, so the ratio cannot exceed 1; for example, 120 against 100 is
     * recorded as 100/100. A zero total adds nothing to the divisor.
     */
    public void recordQueryTime(long dataRetrievalTime, long totalQueryTime)
    {
        long dataTime = dataRetrievalTime;
        if (dataRetrievalTime > totalQueryTime)
        {
            mErrorLogger.log(LogLevel.INFO, "Adjusting data retrieval time " + 
                    Long.toString(dataRetrievalTime) + 
                    " to match total query time " + Long.toString(totalQueryTime));
            dataTime = totalQueryTime;
        }
        mDataRetrievalMetric.addValue(dataTime, totalQueryTime);
        mDataRetrievalRatioLastHour.recordValue(dataTime, totalQueryTime);
    }
    
    /**
     * Hits are paired with total accesses, so the resulting averages are hit fractions between 0
     * and 1.
     */
    public void recordDataCacheAccess(long hits, long total)
    {
        mDataCacheMetric.addValue(hits, total);
        mDataCacheHitRatioLastHour.recordValue(hits, total);
    }
    
    public void recordResultSetCacheAccess(long hits, long total)
    {
        mResultSetCacheMetric.addValue(hits, total);
        mResultSetCacheHitRatioLastHour.recordValue(hits, total);
    }
    
    public void recordAggrTableAccess(long hits, long total)
    {
        mAggrTableMetric.addValue(hits, total);
        mAggrTableHitRatioLastHour.recordValue(hits, total);
    }
    
    /**
     * Overwrites the previous value, so only the most recent response time is kept.
     */
    public void recordResponseTime(long time)
    {
        mLastResponseTime.set(time);
    }

    public void recordProcessedRequest()
    {
        mRequests.incrementAndGet();
    }
    
    /**
     * Expects epoch milliseconds, because getServiceTime subtracts the value from
     * System.currentTimeMillis.
     */
    public void recordCubeStartTime(long time)
    {
        mCubeStartTime.set(time);
    }
    
    public void recordMetadataLoadTime(long time)
    {
        mMetadataLoadTime.set(time);
    }
    
    /**
     * Resets all accumulated request and ratio statistics, including the last-hour windows and the
     * request counter. The cube start time, the metadata load time and the member sizing values
     * are kept, so up time keeps counting across a cache clear.
     */
    public void notifyDataCacheCleared()
    {
        mSuccessfulRequestMetric.clear();
        mDataRetrievalMetric.clear();
        mDataCacheMetric.clear();
        mResultSetCacheMetric.clear();
        mAggrTableMetric.clear();
        mLastResponseTime.set(0);
        mRequests.set(0);
        mSuccessfulRequestTimeLastHour.clear();
        mDataRetrievalRatioLastHour.clear();
        mDataCacheHitRatioLastHour.clear();
        mResultSetCacheHitRatioLastHour.clear();
        mAggrTableHitRatioLastHour.clear();
    }
    
    /**
     * Rounds the mean to the nearest whole value; two requests of 10 and 15 average 12.5, which is
     * reported as 13.
     */
    public long getAvgTimePerSuccessfulRequest()
    {
        return Math.round(mSuccessfulRequestMetric.getValue());
    }

    public long getAvgTimePerSuccessfulRequestInLastHour()
    {
        return Math.round(mSuccessfulRequestTimeLastHour.getAverage());
    }

    /**
     * Returns a fraction between 0 and 1 rather than a number out of 100; the Percent bus format
     * multiplies by 100 when it displays the value.
     */
    public double getAvgPercentageOfTimeSpentRetrievingData()
    {
        return mDataRetrievalMetric.getValue();
    }

    public double getAvgPercentageOfTimeSpentRetrievingDataInLastHour()
    {
        return mDataRetrievalRatioLastHour.getAverage();
    }

    public double getAvgPercentageOfDataCacheHits()
    {
        return mDataCacheMetric.getValue();
    }

    public double getAvgPercentageOfDataCacheHitsInLastHour()
    {
        return mDataCacheHitRatioLastHour.getAverage();
    }
    
    public double getAvgPercentageOfResultSetCacheHits()
    {
        return mResultSetCacheMetric.getValue();
    }
    
    public double getAvgPercentageOfResultSetCacheHitsInLastHour()
    {
        return mResultSetCacheHitRatioLastHour.getAverage();
    }
    
    public double getAvgPercentageOfAggrTableHits()
    {
        return mAggrTableMetric.getValue();
    }

    public double getAvgPercentageOfAggrTableHitsInLastHour()
    {
        return mAggrTableHitRatioLastHour.getAverage();
    }

    public long getLastResponseTime()
    {
        return mLastResponseTime.get();
    }

    public long getNumberOfProcessedRequests()
    {
        return mRequests.get();
    }

    /**
     * Returns 0 until a start time has been recorded, and otherwise the milliseconds elapsed since
     * that start.
     */
    public long getServiceTime()
    {
        long startTime = mCubeStartTime.get();
        if (startTime == 0)
        {
            return 0;
        }
        return System.currentTimeMillis() - startTime;
    }

    public long getTimeToLoadMetadata()
    {
        return mMetadataLoadTime.get();
    }
    
    /**
     * The listener that the result-set cache should notify, so that its hits and misses feed the
     * result-set ratios.
     */
    public ICacheListener getResultSetCacheListener()
    {
        return mListener;
    }

    /**
     * Uses -1 as a marker for "not known yet". The live data cache count is preferred when the
     * cube is up; if that is unavailable and the cube is a ROLAPBaseCube, the base cube's estimate
     * is used instead. For example, a base cube that is down with an estimate of 7 reports 7.
     * Failures are logged, and anything still negative is reported as 0.
     */
    public long getNumberOfDefinedInMemoryAggregates()
    {
        long numAggregates = -1;

        try 
        {
            if (cube.isUp())
            {
                ROLAPDataCache currentDataCache = cube.getCurrentDataCache();
                if (currentDataCache != null) 
                {
                    numAggregates = currentDataCache.getDefinedInMemoryAggregateCount();
                }
            }
            
            if (numAggregates < 0 && cube instanceof ROLAPBaseCube)
            {
                numAggregates = ((ROLAPBaseCube) cube).getEstimatedInMemoryAggregateCount();
            }
        }
        catch(Throwable e)
        {
            mErrorLogger.log(METRICS_ERROR, e);
        }
        
        if (numAggregates < 0)
        {
            numAggregates = 0;
        }
        
        return numAggregates;
    }

    /**
     * Reports 0 when the cube is down, has no current data cache, or the lookup throws.
     */
    public long getNumberOfLoadedInMemoryAggregates()
    {
        if (cube.isUp())
        {
            try 
            {
                ROLAPDataCache currentDataCache = cube.getCurrentDataCache();
                if (currentDataCache == null) 
                {
                    return 0;
                }
                return currentDataCache.getLoadedInMemoryAggregateCount();
            }
            catch(Throwable e)
            {
                mErrorLogger.log(METRICS_ERROR, e);
            }
        }
        return 0;
    }
    
    /**
     * A start time of 0 means loading never began and gives 0. An end time of 0 means loading is
     * still in progress, so the elapsed time so far is returned; for example, a start of 1000 with
     * the clock at 4000 gives 3000. Otherwise the method returns end minus start.
     */
    public long getTimeToLoadInMemoryAggregates()
    {
        if (cube.isUp())
        {
            try 
            {
                ROLAPDataCache currentDataCache = cube.getCurrentDataCache();
                if (currentDataCache == null) 
                {
                    return 0;
                }
                long loadStartTime = currentDataCache.getInMemoryAggregateLoadStartTime();
                long loadEndTime = currentDataCache.getInMemoryAggregateLoadEndTime();
                if (loadStartTime == 0) 
                {
                    return 0;
                }
                
                if (loadEndTime == 0)
                {
                    return System.currentTimeMillis() - loadStartTime;
                }

                return loadEndTime - loadStartTime;
            }
            catch(Throwable e)
            {
                mErrorLogger.log(METRICS_ERROR, e);
            }
        }
        return 0;
    }

    /**
     * Delegates to the current data cache, which keeps its own in-memory aggregate hit statistics
     * rather than using the Average fields of this class.
     */
    public double getAvgPercentageOfInMemoryAggregateCacheHits()
    {
        if (cube.isUp())
        {
            try 
            {
                ROLAPDataCache currentDataCache = cube.getCurrentDataCache();
                if (currentDataCache == null) 
                {
                    return 0;
                }
                return currentDataCache.getInMemoryAggregateCacheHitRate();
            }
            catch(Throwable e)
            {
                mErrorLogger.log(METRICS_ERROR, e);
            }
        }
        return 0;
    }

    public double getAvgPercentageOfInMemoryAggregateCacheHitsInLastHour()
    {
        if (cube.isUp())
        {
            try 
            {
                ROLAPDataCache currentDataCache = cube.getCurrentDataCache();
                if (currentDataCache == null) 
                {
                    return 0 ;
                }
                return currentDataCache.getInMemoryAggregateCacheHitRateInLastHour();
            }
            catch(Throwable e)
            {
                mErrorLogger.log(METRICS_ERROR, e);
            }
        }
        return 0;
    }

    /**
     * Credits a finished request only to the root cubes among those used in the request context. A
     * cube counts as a root when none of its dependent cubes were also used; with cubes X and Y
     * used and Y listed among X's dependents, only Y is credited. Every root receives the same
     * time, and failed requests still update the last response time and the request count.
     */
    public static void recordGlobalMetrics(RequestEnvironment env, long time, 
                                           boolean requestSucceeded)
    {
        ROLAPContext context = ROLAPContext.get(env.getExecutionEnvironment());
        // A request without a ROLAP context used no cube, so there is nothing to record.
        if (context == null)
        {
            return;
        }
        
        Set<ROLAPCube> cubes = context.getCubesUsedInContext();
        Set<ROLAPCube> rootCubes = new HashSet<ROLAPCube>();
        
        for (ROLAPCube cube : cubes)
        {
            boolean isRoot = true;
            for (ROLAPCube depCube : cube.getDependentCubes())
            {
                if (cubes.contains(depCube))
                {
                    isRoot = false;
                    break;
                }
            }
            if (isRoot)
            {
                rootCubes.add(cube);
            }
        }
        
        for (ROLAPCube cube : rootCubes)
        {
            ROLAPCubeMetrics metrics = cube.getMetrics();
            metrics.recordResponseTime(time);
            metrics.recordProcessedRequest();
            
            if (requestSucceeded) 
            {
                metrics.recordSuccessfulRequestTime(time);
            }
        }
    }

    /**
     * The configured limits reported next to the used sizes; each returns 0 when the cube is down,
     * has no configuration, or the lookup fails.
     */
    public long getMaxDataCacheSize()
    {
        if (cube.isUp())
        {
            try 
            {
                ROLAPCubeConfiguration config = cube.getCubeConfiguration();
                if (config == null)
                {
                    return 0;
                }
                return config.getMaxDataCacheSize();
            }
            catch(Throwable e)
            {
                mErrorLogger.log(METRICS_ERROR, e);
            }
        }
        return 0;
    }
    
    public long getMaxAggrCacheSize()
    {
        if (cube.isUp())
        {
            try 
            {
                ROLAPCubeConfiguration config = cube.getCubeConfiguration();
                if (config == null)
                {
                    return 0;
                }
                return config.getMaxAggregateCacheSize();
            }
            catch(Throwable e)
            {
                mErrorLogger.log(METRICS_ERROR, e);
            }
        }
        return 0;
    }
    
    public long getMaxResultCacheSize()
    {
        if (cube.isUp())
        {
            try 
            {
                ROLAPCubeConfiguration config = cube.getCubeConfiguration();
                if (config == null)
                {
                    return 0;
                }
                return config.getResultSetCacheSizeLimit();
            }
            catch(Throwable e)
            {
                mErrorLogger.log(METRICS_ERROR, e);
            }
        }
        return 0;
    }
    
    /**
     * Only CubeletStorage reports a size here, and any other storage kind gives 0. Dividing by 1.0
     * first makes the division floating-point, so 1,572,864 bytes gives 1.5 megabytes rather than
     * 1.
     */
    public double getDataCacheSize()
    {
        if (cube.isUp())
        {
            try 
            {
                ROLAPDataCache currentDataCache = cube.getCurrentDataCache();
                if (currentDataCache == null) 
                {
                    return 0;
                }
                IBlockTupleStorage tupleStorage = currentDataCache.getBlockTupleStorage();
                if (!(tupleStorage instanceof CubeletStorage)) 
                {
                    return 0;
                }
                return ((CubeletStorage)tupleStorage).getSize() / 1.0 / MEGABYTE; 
            }
            catch(Throwable e)
            {
                mErrorLogger.log(METRICS_ERROR, e);
            }
        }
        return 0;
    }
    
    /**
     * Measures the aggregate storage of the current data cache, in megabytes, by the same byte
     * conversion as the data cache size.
     */
    public double getAggrCacheSize()
    {
        if (cube.isUp())
        {
            try 
            {
                ROLAPDataCache currentDataCache = cube.getCurrentDataCache();
                if (currentDataCache == null) 
                {
                    return 0;
                }
                AggregateCubeletStorage cubeletStorage = currentDataCache.getAggregateStorage();
                if (cubeletStorage == null) 
                {
                    return 0;
                }
                return cubeletStorage.getSize() / 1.0 / MEGABYTE; 
            }
            catch(Throwable e)
            {
                mErrorLogger.log(METRICS_ERROR, e);
            }
        }
        return 0;
    }
    
    /**
     * Uses the cube's result-set cache directly rather than the data cache, and converts its
     * current size from bytes to megabytes.
     */
    public double getResultCacheSize()
    {
        if (cube.isUp())
        {
            try 
            {
                ICubeResultSetCache resultSetCache = cube.getResultSetCache(); 
                if (resultSetCache == null) 
                {
                    return 0;
                }
                return resultSetCache.getCurrentCacheSize() / 1.0 / MEGABYTE; 
            }
            catch(Throwable e)
            {
                mErrorLogger.log(METRICS_ERROR, e);
            }
        }
        return 0;
    }
    
    /**
     * Counts members in the current revision held by the member cache manager; a missing manager
     * or revision gives 0.
     */
    public long getCachedMemberCount()
    {
        if (cube.isUp())
        {
            try 
            {
                ROLAPCacheManager<ROLAPMemberCache> cacheManager = cube.getMemberCacheManager();
                if (cacheManager == null) 
                {
                    return 0;
                }
                ROLAPMemberCache currentMemberCache = cacheManager.getCurrentRevision();
                if (currentMemberCache == null) 
                {
                    return 0;
                }
                return currentMemberCache.getCachedMemberCount();
            }
            catch(Throwable e)
            {
                mErrorLogger.log(METRICS_ERROR, e);
            }
        }
        return 0;
    }
    
    /**
     * Plain holders for member sizing figures; nothing in this class computes them.
     */
    public long getMemberSizingMemberNo()
    {
        return mMemberSizingMemberNo.get();
    }
    public long getMemberSizingMemberSize()
    {
        return mMemberSizingMemberSize.get();
    }
    public long getMemberSizingStringSize()
    {
        return mMemberSizingStringSize.get();
    }
    public long getMemberSizingChildSize()
    {
        return mMemberSizingChildSize.get();
    }
    
    public void setMemberSizingMemberNo(long val)
    {
        mMemberSizingMemberNo.set(val);
    }
    public void setMemberSizingMemberSize(long val)
    {
        mMemberSizingMemberSize.set(val);
    }
    public void setMemberSizingStringSize(long val)
    {
        mMemberSizingStringSize.set(val);
    }
    public void setMemberSizingChildSize(long val)
    {
        mMemberSizingChildSize.set(val);
    }
    
    /**
     * Returns null when no increment metrics are available, and the bus renderer passes that null
     * on.
     */
    public String getLatestIncrementTID()
    {
        IncrementMetrics metrics = getLatestIncrementMetrics();
        if (metrics != null) {
            return metrics.getTID();
        }
        return null;
    }
    
    public long getDurationToBuildInLatestIncrement()
    {
        IncrementMetrics metrics = getLatestIncrementMetrics();
        if (metrics != null) {
            return metrics.getDurationToBuildLatestIncrement();
        }
        return 0;
    }
    
    /**
     * Returns 0 when no increment is known; renderValues turns that 0 into a null date.
     */
    public long getTimeLatestIncrementBecameAvailable()
    {
        IncrementMetrics metrics = getLatestIncrementMetrics();
        if (metrics != null) {
            return metrics.getTimeLatestIncrementBecameAvailable();
        }
        return 0;
    }
    
    /**
     * Shared lookup for the three increment getters. It returns null when the cube is down,
     * reports nothing, or the call throws, after logging the failure.
     */
    private IncrementMetrics getLatestIncrementMetrics()
    {
        IncrementMetrics metrics = null;
        if (cube.isUp())
        {
            try 
            {
                metrics = cube.getLastestIncrementMetrics();
            }
            catch(Throwable e)
            {
                mErrorLogger.log(METRICS_ERROR, e);
            }
        }
        return metrics;
    }
    
    /**
     * Only a ROLAPBaseCube can report near-real-time; any other cube gives false. Unlike the live
     * getters, this does not require the cube to be up.
     */
    public boolean isNRTCube()
    {
        if (cube instanceof ROLAPBaseCube) 
        {
            return ((ROLAPBaseCube)cube).isNearRealTime();
        }
        
        return false;
    }
    
    /**
     * Three value shapes cover every metric: a single value, a pair of counts, and a megabyte size
     * with its limit.
     */
    private interface IMetricContainerRenderer
    {
        public void render(Metric metric, Object value);
        
        public void render(Metric metric, Long value1, Long value2);
        
        public void renderCacheSizes(Metric metric, Double value1, Long value2);
    }
    
    /**
     * Ignores the metric argument and applies no cube-kind filter, so every call appends exactly
     * one element and the list stays positional.
     */
    private class JMXMetricRenderer implements IMetricContainerRenderer
    {
        ArrayList<Object> list;
        
        JMXMetricRenderer(ArrayList<Object> lst)
        {
            list = lst;
        }
        
        /**
         * Null values are appended as they are, so that the position still lines up with the
         * metric names.
         */
        public void render(Metric metric, Object value)
        {
            list.add(value);
        }

        /**
         * Two counts become one string, matching the string open type declared for the two-value
         * metrics.
         */
        public void render(Metric metric, Long value1, Long value2)
        {
            list.add(ROLAPCubeMetrics.spaceSeparatedLongs(value1, value2));
        }

        public void renderCacheSizes(Metric metric, Double value1, Long value2)
        {
            list.add(ROLAPCubeMetrics.formatCacheSizes(value1, value2));
        }
    }    

    /**
     * Only render metric values that apply to this cube. Also note that null 
     * values in the renderer should be propagated in case the value should be 
     * suppressed.
     */
    private class BiBusMetricRenderer
    implements IMetricContainerRenderer
    {
        /**
         * Collects named values for the owning cube; each entry is keyed by the cube name and a
         * bus name.
         */
        ROLAPCubeMetricResult result;

        BiBusMetricRenderer(ROLAPCubeMetricResult res)
        {
            result = res;
        }

        /**
         * Skips metrics that do not apply to this kind of cube or that have no bus names. A metric
         * with more than one bus name throws, which catches a mismatch between a renderValues case
         * and the Metric table.
         */
        public void render(Metric metric, Object value)
        {
            if (!metricApplies(metric)) return;
            
            String[] metrics = metric.getBusNames();
            
            // metrics without bus names are not reported
            //
            if (metrics == null || metrics.length == 0) return;
            if (metrics.length != 1)
            {
                throw new IllegalStateException("Expected single metric");
            }
            result.addMetric(cube.getName(), metrics[0], value);
        }
    
        /**
         * Maps the first value to the first bus name and the second value to the second, so the
         * order of arguments in renderValues must follow the order of bus names.
         */
        public void render(Metric metric, Long value1, Long value2)
        {
            if (!metricApplies(metric)) return;
            
            String[] metrics = metric.getBusNames();
            if (metrics == null || metrics.length == 0) return;
            if (metrics.length != 2)
            {
                throw new IllegalStateException("Expected two metric values ");
            }
            result.addMetric(cube.getName(), metrics[0], value1);
            result.addMetric(cube.getName(), metrics[1], value2);
        }

        /**
         * Clamps small positive sizes up to 0.1, as formatCacheSizes does, but leaves zero and
         * large sizes unrounded. The raw double is sent, and the Usage bus format later displays
         * it with one decimal place; for example, 0.03 is sent as 0.1.
         */
        public void renderCacheSizes(Metric metric, Double value1, Long value2)
        {
            if (!metricApplies(metric)) return;
            
            String[] metrics = metric.getBusNames();
            if (metrics == null || metrics.length == 0) return;
            if (metrics.length != 2)
            {
                throw new IllegalStateException("Expected two metric values");
            }

            if (value1 > 0 && value1 < CACHE_SIZE_FRACTIONAL_FORMAT_LOWER_LIMIT) 
            {
                value1 = CACHE_SIZE_FRACTIONAL_FORMAT_LOWER_LIMIT;
            }

            result.addMetric(cube.getName(), metrics[0], value1);
            result.addMetric(cube.getName(), metrics[1], value2);
        }
    
        /**
         * Virtual cubes use the smaller virtual set, and every other cube uses the base set.
         */
        private boolean metricApplies(Metric metric)
        {
            if (cube.isVirtual())
            {
                return VIRTUAL_CUBE_METRICS.contains(metric);
            }
            return BASE_CUBE_METRICS.contains(metric);
        }
    }
}
