package com.norbevia.xqe.transformation.v5tocogsql.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class basically implements a cache for join filters that we generate for RQP SQL dimensional join objects
 * Potentially this cache can be used for other situations but for now it's only for joins
 *
 */
public class FJOCache {

    /**
     * Instead of rebuilding filters for each query, we will cache them, to be used the next time around
     */
    ConcurrentMap<Set<String>, List<IXQEQueryNode>> filterCache = new ConcurrentHashMap<Set<String>, List<IXQEQueryNode>>();
    
    /**
     * Is the cache enabled on this boot
     */
    boolean isEnabled = false;

    private IUsageIndicator cacheHits;
    private IUsageIndicator cacheMisses;
    private IUsageIndicator cacheCalls;
    private IUsageIndicator cacheTime;

    public FJOCache() {

        // Read once per instance; changing the property later has no effect on an existing cache.
        XQEConfiguration cfg = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        isEnabled = cfg.getBooleanProperty("general.FJOCache", true);

        // Indicators are only fetched when enabled; every method that touches them must return
        // early when the cache is disabled.
        if (isEnabled) {
            cacheHits = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.JOINFILTERCACHE, "cacheHits");
            cacheMisses = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.JOINFILTERCACHE, "cacheMisses");
            cacheCalls = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.JOINFILTERCACHE, "cacheCalls");
            cacheTime = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.JOINFILTERCACHE, "cacheTime");
        }
    }

    /**
     * Returns a previously stored filter for the given SQL join object and information on its context
     * 
     * @param nodeFactory (as needed by the creation utility)
     * @param sqlJoin  The node that represents the dimensional join type information
     * @param metadataConnection The connection info
     * @param queryFilters All the filters in the query - will impact whether or not we hit the cache
     * @param parameters All the parameters to the query that might impact the cache
     * @return copies of the cached filters, or null if the cache is disabled or has no entry
     */
    public List<IXQEQueryNode> getJoinFilter(IXQENodeFactory nodeFactory,
                                             IXQEQueryNode sqlJoin,
                                             IMetadataConnection metadataConnection,
                                             List<IXQEQueryNode> queryFilters,
                                             Parameters parameters) {

        if (!isEnabled)
            return null;

        // Started before the try so the finally block can always record elapsed time, including on
        // the early-null and miss paths.
        HighPrecisionStopWatch timer = new HighPrecisionStopWatch(true);

        // Calls count every lookup past the enabled check, so calls minus hits minus misses gives
        // the lookups that had no join relationship.
        cacheCalls.increment();
        try
        {
            IRelationship relationship = (IRelationship)sqlJoin.getPropertyValue("joinRelationship");
            // With no relationship there is no key to build, so this counts as neither a hit nor a
            // miss.
            if (relationship == null) // TODO: fail hard?
                return null;

            Set<String> key = constructKey(metadataConnection, relationship, queryFilters, parameters);

            // Stored lists are never handed out directly; callers get deep copies so changes to a
            // returned tree cannot alter the cached entry.
            List<IXQEQueryNode> filters = filterCache.get(key);
            if (filters == null) {
                cacheMisses.increment();
                return null;
            }

            // for the filter to be used, we need copies of the cached filters (!) :(
            List<IXQEQueryNode> clonedFilters = new ArrayList<IXQEQueryNode>(filters.size());
            for (IXQEQueryNode f : filters)
                clonedFilters.add(nodeFactory.deepCopyNode(f));

            cacheHits.increment();
            return clonedFilters;
        }
        finally
        {
            cacheTime.add(timer.getElapsedTimeInMilliseconds());
        }
    }

    /*
     * Constructs a unique key that will be used to cache and retreive something
     */
    private Set<String> constructKey(IMetadataConnection metadataConnection,
                                     IRelationship relationship,
                                     List<IXQEQueryNode> queryFilters,
                                     Parameters parameters) {

        // TreeSet makes the key independent of insertion order, so equal content always yields an
        // equal key. Repeated strings collapse, so two filters with identical dumps contribute
        // once.
        Set<String> key = new TreeSet<>();    // Impose a deterministic ordering for the filters vs parameters

        // Connection and relationship text keep entries for different connections or joins apart,
        // as far as their toString output differs.
        key.add(metadataConnection.toString());
        key.add(relationship.toString());

        for (IXQEQueryNode filter : queryFilters) {
            // Filter text alone is not enough when it holds parameters; the bound values are added
            // below so different values give different keys.
            key.add(filter.dumpToString(false));

            // Process all parameter values
            List<IXQEQueryNode> sqlParameters = filter.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLPARAMETER, false);
            for (Iterator<IXQEQueryNode> p = sqlParameters.iterator(); p.hasNext();) {
                SQLParameter sqlParameter = (SQLParameter)p.next();
                String parameterName = sqlParameter.getName();
                key.add(parameterName);
                // Assumes every parameter referenced by a filter is present in parameters; a
                // missing one throws here.
                Parameter parameter = parameters.getParameter(parameterName);
                // Each value set is added together with its parameter name, so values stay tied
                // to the parameter they are bound to.
                key.add(parameterName + "=" + parameter.getParameterValueItems().asDOMString("values"));
            }
        }

        return key;
    }

    /**
     * Stores the given filter in the cache. nodeFactory is required to clone these filters for storage
     * @param nodeFactory
     * @param filters
     * @param sqlJoin
     * @param metadataConnection
     * @param queryFilters
     * @param parameters
     */
    public void storeJoinFilter(IXQENodeFactory nodeFactory,
                                List<IXQEQueryNode> filters,
                                IXQEQueryNode sqlJoin,
                                IMetadataConnection metadataConnection,
                                List<IXQEQueryNode> queryFilters,
                                Parameters parameters) {

        if (!isEnabled)
            return;

        HighPrecisionStopWatch timer = new HighPrecisionStopWatch(true);

        cacheCalls.increment();
        try
        {
            // Must read the same property and build the key the same way as getJoinFilter, or
            // stored entries are never found.
            IRelationship relationship = (IRelationship)sqlJoin.getPropertyValue("joinRelationship");
            if (relationship == null) // TODO: fail hard?
                return;

            Set<String> key = constructKey(metadataConnection, relationship, queryFilters, parameters);

            // Store a clone of the filters and not the actual filters themselves
            List<IXQEQueryNode> clonedFilters = new ArrayList<IXQEQueryNode>();
            for (IXQEQueryNode f : filters)
                clonedFilters.add(nodeFactory.deepCopyNode(f));

            // A later store with an equal key replaces the earlier entry; nothing is ever removed.
            filterCache.put(key, clonedFilters);
        }
        finally
        {
            cacheTime.add(timer.getElapsedTimeInMilliseconds());
        }
    }
}
