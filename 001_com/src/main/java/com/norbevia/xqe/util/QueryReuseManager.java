package com.norbevia.xqe.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationEvent;
import com.norbevia.xqe.config.XQEConfigurationListener;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.values.ObjectValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQEUnrecoverableConnectionException;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.caching.CachedResultSetManagerAdapter;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;
import com.norbevia.xqemoser.MoserDataSource;
import com.norbevia.xqemoser.MoserModuleUtil;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Query Reuse Manager is used to determine if we can reuse any queries
 * from a list of past queries clients have executed
 * We determine if 2 queries are the same be doing a compare on the AST and a compare
 * on the context of those nodes ( things like connection strings to the db
 * and table information).
 * We compare the AST and other info across common nodes and we don't care about
 * additional nodes. If we had the query select a,b and another query executed
 * such as select a,b from table where company = 3 we consider these to be equivalent.
 */
public final class QueryReuseManager implements IQueryReuseManager, XQEConfigurationListener {

    //Config property names
    public static final String REUSE_ENABLED = "general.queryReuse[@enabled]";
    public static final String SIZE = "general.queryReuse[@size]";
    public static final String MAX_AGE = "general.queryReuse.retention[@maxAge]";
    public static final String MAX_IDLE = "general.queryReuse.retention[@maxIdle]";
    public static final String THRESHOLD = "general.queryReuse.data[@threshold]";
    public static final String MAX_MEMORY = "general.queryReuse.data[@maxMemory]";
    public static final String ALLOW_PARAM_QUERY_REUSE = "general.queryReuse.allowReuseOfParameterizedQueries[@value]";


    private static final int CLEANUP_INTERVAL_MULTIPLIER = 10;
    private static final int MILLISECONDS_IN_ONE_SECOND = 1000;
    private static final int DEFAULT_SIZE = 25;
    private static final int DEFAULT_MAX_ATTEMPTS_DUE_TO_CONNECTION = 3;
    private boolean isQueryReuseEnabled = true;
    private boolean allowReuseOfParameterizedQueries = true;
    private boolean optimizeXtabRelational = true;
    private int maxAttemptsToRecoverFromConnection = 3;
    private boolean forceNewConnectionOnLastAttempt = true;
    //maximum number of entries kept per security context
    private int size = DEFAULT_SIZE;
    private AtomicInteger index = new AtomicInteger(0);
    private static final String STRING_SCROLL_CURSOR_NAME = "ScrollCursor_";
    private final static XQELogger TRACE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryReuseManager", LogLevel.INFO);
    private static boolean loggingEnabled = false;

    // default maximum age (in seconds)
    private static final int DEFAULT_MAXIMUM_AGE = 3600;
    // default maximum idle (in seconds)
    private static final int DEFAULT_MAXIMUM_IDLE = 300;
    // Result set cache manager
    private CachedResultSetManagerAdapter rsCache;
    // Query reuse map
    //  -- key is Security context
    //  -- value is a set of QueryReuseEntry objects
    private ConcurrentMap<Object,ConcurrentLinkedQueue<QueryReuseEntry>> qrm;
    private ReleasableResourceTracker tracker = null;
    private java.util.Timer cleanupTimer = null;
    private int maximumAge = DEFAULT_MAXIMUM_AGE;   // maximum age for QueryReuseEntries
    private int maximumIdle = DEFAULT_MAXIMUM_IDLE; // maximum idle for QueryReuseEntries
    private static SingletonHelper<QueryReuseManager> singletonHelper = new SingletonHelper<QueryReuseManager>() {
        @Override
        protected QueryReuseManager newInstance() {
            return new QueryReuseManager();
        }

        @Override
        protected void releaseImpl(QueryReuseManager theInstance) {
        }

        @Override
        protected void initializeImpl(QueryReuseManager theInstance) {
        }
    };

    public static QueryReuseManager getInstance() {
        return singletonHelper.getInstance();
    }

    private CleanupTask cleanupTask;

    /**
     * Private constructor; use getInstance().
     */
    private QueryReuseManager() {
        rsCache = new CachedResultSetManagerAdapter();
        tracker = new ReleasableResourceTracker();
        configure();
        // The map is created after configure and before the cleanup task is scheduled, so the task
        // never sees it as null.
        qrm = new ConcurrentHashMap<Object,ConcurrentLinkedQueue<QueryReuseEntry>>();

        // Start the cleanup service
        startCleanupService(QueryEngine.getInstance().getTimer());

        //register for configuration changes
    XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).registerConfigurationListener(this) ;
    }

    /**
     * Configure the Query Reuse Manager
     */
    private void configure() {
        rsCache.configure();

        //This will update the QueryReuseEnabled to true or false
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        setQueryReuseEnabled(config.getBooleanProperty(REUSE_ENABLED, true));

        setReuseOfParameterizedQueriesAllowed(config.getBooleanProperty(ALLOW_PARAM_QUERY_REUSE, true));

        //get the size
        setSize(config.getIntProperty(SIZE, DEFAULT_SIZE));

        //get the maxIdle setting, speicifed in seconds from the XQE configuration but
        //stored internally in milliseconds, so multiply by 1000...
        setMaximumIdle(MILLISECONDS_IN_ONE_SECOND * config.getIntProperty(MAX_IDLE, config.getIntProperty("providers.defaultIdleConnectionTimeout", DEFAULT_MAXIMUM_IDLE)));

        //get the maxAge setting, same as above, spec'ed in seconds from the config,
        //but stored internally as milliseconds, multiply by 1000
        setMaximumAge(MILLISECONDS_IN_ONE_SECOND * config.getIntProperty(MAX_AGE, DEFAULT_MAXIMUM_AGE));

        setOptimizedXtabRelational(config.getBooleanProperty("general.queryReuse.optimizeCrosstabRelational[@enabled]", true));

        // get retry connection parameters
        maxAttemptsToRecoverFromConnection = config.getIntProperty("general.unrecoverableConnectionRecovery[@maxAttempts]", DEFAULT_MAX_ATTEMPTS_DUE_TO_CONNECTION);
        forceNewConnectionOnLastAttempt = config.getBooleanProperty("general.unrecoverableConnectionRecovery[@forceNewConnectionOnLastAttempt]", true);

        logToXQELog("Query Reuse Manager configured");
        if (isQueryReuseEnabled()) {
            logToXQELog(String.format("Query Reuse Feature is ON [maxIdle=%1$d, maxAge=%2$d, maxMemory=%3$d, size=%4$d, threshold=%5$d]"
                , getMaximumIdle() / MILLISECONDS_IN_ONE_SECOND, getMaximumAge() / MILLISECONDS_IN_ONE_SECOND, rsCache.getMaxMemory(), size, rsCache.getThreshold()));
        } else {
            logToXQELog("Query Reuse Feature is OFF");
        }
        if (isOptimizeXtabRelationalEnabled()) {
            logToXQELog("Query Reuse: Optimize Crosstab-Relational Query is ON");
        } else {
            logToXQELog("Query Reuse: Optimize Crosstab-Relational Query is OFF");
        }
        // The flag is only ever set to true here, so turning the trace logger off later does not
        // clear it.
        if (TRACE_LOGGER.isOn()) loggingEnabled = true;
    }

    /**
     * Add a new cursor reuse entry.
     * 
     * @param name
     * @param ast
     * @param sc
     * @param paramValuesMap
     * @param dataCacheExpiry
     * @return the QueryReuseEntry that was added to the QRM
     */
    public QueryReuseEntry addQueryReuseEntry(String name, IXQEQueryNode ast, Object sc, HashMap<String, ParameterValues> paramValuesMap, long dataCacheExpiry) {
        // The name is copied into a new String before it is stored in the entry.
        QueryReuseEntry qre = new QueryReuseEntry(new String(name), dataCacheExpiry);
        qre.setReusableSQLAST(ast);
        if (paramValuesMap != null)
            qre.setCachedParameterValues(paramValuesMap);

        //Get the set for the security context
        ConcurrentLinkedQueue<QueryReuseEntry> queryList = getSecurityContextMatches(sc);
        // Only entries with a positive data cache expiry are pruned here, and only when the queue
        // is full, so that an expired entry is removed before a live one is evicted.
        if (dataCacheExpiry > 0 && queryList.size() >= size) {
            long currentTime = System.currentTimeMillis();
            //Check and remove any expired queries
            Iterator<QueryReuseEntry> iterator = queryList.iterator();
            while (iterator.hasNext()) {
                QueryReuseEntry queryReuseEntry = iterator.next();
                if (queryReuseEntry.getDataCacheExpiry() > 0 && queryReuseEntry.dataCacheHasExpired(currentTime)) {
                    iterator.remove();
                }
            }
        }
        // The queue is ordered oldest to newest, because find moves each match to the tail.
        // Removing the head therefore evicts the least recently used entry. Without this check, a
        // queue could grow past size.
        if (queryList.size() >= size) {
            QueryReuseEntry queryReuseEntry = queryList.remove();
            if (loggingEnabled()) {
                logToXQELog(String.format("Query Reuse cursor %s is evicted because size limit of %d is reached", queryReuseEntry.getName(), getSize()));
            }
        }
        queryList.add(qre);
        return qre;
    }

    /**
     * Remove a cursor by name.
     * 
     * @param name
     */
    public void removeQueryByName(String name) {
        boolean done = false;
        Iterator<ConcurrentLinkedQueue<QueryReuseEntry>> iterator = qrm.values().iterator();
        // Names are expected to be unique, so the search stops at the first match. The result set
        // is removed even if no entry was found.
        while (!done && iterator.hasNext()) {
            ConcurrentLinkedQueue<QueryReuseEntry> set  = iterator.next();
            Iterator<QueryReuseEntry> iterator2 = set.iterator();
            while (iterator2.hasNext()) {
                QueryReuseEntry queryReuseEntry = iterator2.next();
                if (queryReuseEntry.getName().equals(name)) {
                    iterator2.remove();
                    done = true;
                    break;
                }
            }
        }
        //now remove the result if it exists.
        rsCache.removeResultSet(name);
    }

    /**
     * Return the result set cache.
     * 
     * @return the result set cache
     */
    public CachedResultSetManagerAdapter getCache() {
        return rsCache;
    }

    /**
     * Get a ResultSet from the cache, re-executing the query, if necessary.
     * 
     * @param ci
     * @param context
     * @return the ResultSet
     */
    public ITabularResultSet getResultSet(CursorInfo ci, XDataContext context) {
        XNode executionPlan = ci.getExecutionPlan();
        String key = ci.getName();
        ITabularResultSet tabularResultSet = null;
        boolean retry = true;
        int attempt = 0;
        while (retry) {
            retry = false;
            // after maxAttemptsToRecoverFromConnection, it will force a new connection to the data source
            if (maxAttemptsToRecoverFromConnection != 0 && attempt == maxAttemptsToRecoverFromConnection && forceNewConnectionOnLastAttempt) {
                context.setProperty("forceNewConnection", Boolean.TRUE);
            }
            try {
                tabularResultSet = rsCache.getOrCreateResultSet(context, executionPlan, tracker, key);
            } catch (XQEUnrecoverableConnectionException xuce) {
                // we're unable to continue the execution with current connection, so we will try to recover by re-executing the query.
                attempt++;
                // Retries are allowed only while the exception has not already been through a
                // recovery and the attempt count is within the limit. With 3, the call can run up
                // to 4 times in total.
                if (!xuce.attemptedToRecover() && attempt <= maxAttemptsToRecoverFromConnection) {
                    TRACE_LOGGER.log(LogLevel.ERROR, xuce);
                    retry = true;
                    continue;
                } else {
                    // remove the cursor from the reuse map
                    removeQueryByName(key);
                    // The exception is marked before it is rethrown so that an outer caller does
                    // not start recovery again for the same failure.
                    xuce.setAttemptedToRecover(true);
                    throw xuce;
                }
            } catch (XQERuntimeException xre) {
                // remove the cursor from the reuse map
                removeQueryByName(key);
                throw xre;
            } finally {
                // The forced-connection flag is reset after the forced attempt, whether it
                // succeeded or failed, so later work on the same context does not keep opening new
                // connections.
                if (maxAttemptsToRecoverFromConnection != 0 && attempt >= maxAttemptsToRecoverFromConnection && forceNewConnectionOnLastAttempt) {
                    // validating if we forced a new connection
                    if (context.getProperty("forceNewConnection") == Boolean.TRUE) {
                        context.setProperty("forceNewConnection", Boolean.FALSE);
                    }
                } 
            }
        }
        return tabularResultSet;
    }

    /**
     * Create a cursor name.
     * 
     * @return the cursor name
     */
    public String createCursorName() {
        // Cursor names come from a shared atomic counter, so concurrent calls get distinct names,
        // such as ScrollCursor_1 and ScrollCursor_2.
        return STRING_SCROLL_CURSOR_NAME + index.incrementAndGet();
    }

    /**
     * Returns true if query reuse is enabled, false otherwise.
     */
    public boolean isQueryReuseEnabled() {
        return isQueryReuseEnabled;
    }

    /**
     * Returns true if allowing reuse of parameterized queries.
     */
    public boolean isReuseOfParameterizedQueriesAllowed() {
        return allowReuseOfParameterizedQueries;
    }

    /**
     * returns true if query reuse and optimizing crosstab-relational queries are enabled, false otherwise.
     */
     public boolean isOptimizeXtabRelationalEnabled() {
         // Crosstab-relational optimization is reported as enabled only while query reuse itself
         // is enabled.
         return this.isQueryReuseEnabled() && optimizeXtabRelational;
     }

    /**
     * Logs the text passed in at INFO level
     * @param text
     */
   public void logToXQELog(String text) {
        TRACE_LOGGER.log(LogLevel.INFO,text);
   }

   public void logToXQELog(LogLevel aLogLevel, String text) {
        TRACE_LOGGER.log(aLogLevel,text);
   }


    /**
     *
     * @return true   if trace logging is on
     *         false  otherwise
     */
    public boolean loggingEnabled() {
        return loggingEnabled;
    }

    /*
     * Looks for a cached query that is compatible with the input query and is not expired.
     * 
     * @param localCachePolicy  local cache policy 
     * @param inputQuery  full AST 
     * @param sc  security context
     * @param paramValuesMap  cached parameter values map
     * @param reqParams  input request parameters
     * @param dataCacheExpiry  data cache expiry
     * @param execEnv  execution environment, may be null
     * @return  a match if found, otherwise null is returned
     */
    public QueryReuseEntry find(Governors.LocalCachePolicy localCachePolicy, IXQEQueryNode inputQuery, Object sc, HashMap<String, ParameterValues> paramValuesMap, Parameters reqParams, long dataCacheExpiry, IExecutionEnvironment execEnv) {
        //Get all the queries for the security context
        ConcurrentLinkedQueue<QueryReuseEntry> queryList = getSecurityContextMatches(sc);
        Set<String> dependentQueriesOfInputQuery = new HashSet<String>();
        // Dependent queries are gathered only when the policy is not LOWEST_SUMMARY_SUBQUERY,
        // because only then are they compared in find.
        if (localCachePolicy != Governors.LocalCachePolicy.LOWEST_SUMMARY_SUBQUERY) {
            V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(inputQuery);
            dependentQueriesOfInputQuery = getDependentQueries(inputQuery, rootQuerySet);
        }
        QueryReuseEntry mostRecentQueryReuseEntry = null;
        long mostRecentTimeCreated = 0;

        long requestStartTime = System.currentTimeMillis();

        Iterator<QueryReuseEntry> iterator = queryList.iterator();
        while (iterator.hasNext()) {
            QueryReuseEntry queryReuseEntry = iterator.next();
            IXQEQueryNode reusableSQLAST = queryReuseEntry.getReusableSQLAST();
            // Any expired entry or any failed compatibility test skips the candidate. If both ASTs
            // are null, the AST tests are skipped, and only expiry can exclude the entry. If just
            // one is null, the entry never matches.
            if ((dataCacheExpiry != 0 && queryReuseEntry.dataCacheHasExpired(requestStartTime))
                || (reusableSQLAST != null || inputQuery != null) &&
                  (reusableSQLAST == null || inputQuery == null ||  
                   (localCachePolicy != Governors.LocalCachePolicy.LOWEST_SUMMARY_SUBQUERY &&
                    !dependentQueriesCompatible(inputQuery, dependentQueriesOfInputQuery, reusableSQLAST)) ||
                   !areConnectionStringsCompatible(inputQuery, reusableSQLAST)||
                   !areSingleTablesCompatible(inputQuery, reusableSQLAST) ||
                   !areMultipleTablesCompatible(inputQuery, reusableSQLAST) ||
                   !isEmbeddedSQLCompatible(inputQuery, reusableSQLAST) ||
                   !isGroupByListsCompatible(inputQuery, reusableSQLAST) ||
                   !isProjectionListsCompatible(inputQuery, reusableSQLAST) ||
                   !isJoinListsCompatible(inputQuery, reusableSQLAST) ||
                   !isFilterListsCompatible(inputQuery, reusableSQLAST, false) ||
                   !areCachedParameterValuesEquivalentToRequestParameterValues(queryReuseEntry.getCachedParameterValues(), reqParams) ||
                   (null != execEnv && !areFlintDatasetsStillValid(reusableSQLAST, execEnv)))) {
                continue;
            }
            // check for expiration
            if (dataCacheExpiry != 0 && queryReuseEntry.dataCacheIsTooOld(requestStartTime, dataCacheExpiry)) {
                // enforce cursor re-execution (to bypass cached result set) by zeroing time created time.
                queryReuseEntry.setTimeCreated(0L);
                continue;
            }

            // Among the compatible entries, the one created most recently wins.
            if (mostRecentQueryReuseEntry == null) {
                mostRecentQueryReuseEntry = queryReuseEntry;
                mostRecentTimeCreated = queryReuseEntry.getTimeCreated();
            } else if (queryReuseEntry.getTimeCreated() > mostRecentTimeCreated) {
                mostRecentQueryReuseEntry = queryReuseEntry;
                mostRecentTimeCreated = queryReuseEntry.getTimeCreated();
            }
        }

        if (mostRecentQueryReuseEntry != null) {
            //move the entry to the tail of the queue because we are using it.
            queryList.remove(mostRecentQueryReuseEntry);
            queryList.add(mostRecentQueryReuseEntry);
            //bump up the time last used
            mostRecentQueryReuseEntry.setTimeLastUsed(System.currentTimeMillis());
            return mostRecentQueryReuseEntry;
        } else {
            return null;
        }
    }

    /*
     * Returns a collection of dependent queries of the input query
     * 
     * @param inputQuery  input query
     * @param rootQuerySet  query set root node
     * @return set of dependent queries
     */
    private Set<String> getDependentQueries(IXQEQueryNode inputQuery, V5QuerySet rootQuerySet) {
        Set<String> dependentQueries  = new HashSet<>();
        int nbRangeVars = 0; 

        // For a node of this type, each child of its first child except the last one is a WITH
        // range variable. Otherwise the root query set works out the dependents by the range
        // variable's name.
        if (inputQuery.getType() == RQPNodeTypeEnum.RQPSQL) {
           IXQEQueryNode sqlWith = inputQuery.getChild(0);
           if (sqlWith.getType() == SQLNodeTypeEnum.SQLWITH) {
               nbRangeVars = sqlWith.getNumberChildren() - 1;
               for (int i = 0; i < nbRangeVars; i++) {
                   SQLRangeVar rv = (SQLRangeVar)sqlWith.getChild(i);
                   dependentQueries.add(rv.getName());
               }
           } 
        } else {
            dependentQueries = rootQuerySet.getDependentQueriesOf(((SQLRangeVar)inputQuery).getName());
        }
        return dependentQueries;
    }

    /**
     * returns true or false.
     *
     * Looks at the dependent queries of the input query and returns true if there exists
     * a cursor that contains WITH views that fully match
     *
     * @param inputQuery
     * @param dependentQueriesOfInputQuery
     * @param reusableSQLAST
     * @return boolean
     */
    private boolean dependentQueriesCompatible(IXQEQueryNode inputQuery, Set <String> dependentQueriesOfInputQuery, IXQEQueryNode reusableSQLAST) {
         IXQEQueryNode sqlWithOfCursor = reusableSQLAST.getChild(0);
         // An input query with no dependents matches only a cursor that has no WITH node. One with
         // dependents matches only a cursor that has one.
         if (dependentQueriesOfInputQuery == null || dependentQueriesOfInputQuery.isEmpty()) {
             if (sqlWithOfCursor.getType() != SQLNodeTypeEnum.SQLWITH) {
                return true;
             } else {
                return false;
             }
         } else {
             if (sqlWithOfCursor.getType() != SQLNodeTypeEnum.SQLWITH) {
                return false;
             } 
             IXQEQueryNode sqlWithOfInputQuery = null;

             // The last child of a WITH node is excluded from the count, the same way it is in
             // getDependentQueries.
             int nbCTEsInCursor = sqlWithOfCursor.getNumberChildren() - 1;

            if (inputQuery.getType() == RQPNodeTypeEnum.RQPSQL) {
                sqlWithOfInputQuery = inputQuery.getChild(0);
            } else {
                // For a range variable, the WITH node is its parent, so its sibling CTEs are the
                // ones compared.
                sqlWithOfInputQuery = inputQuery.getParent();
            }
             int nbCTEsInInputQuery = sqlWithOfInputQuery.getNumberChildren() - 1;
             // A whole input query must have exactly as many CTEs as the cursor. A range variable
             // input may have more, because only the cursor's CTEs must be found.
             if (inputQuery.getType() == RQPNodeTypeEnum.RQPSQL && nbCTEsInCursor != nbCTEsInInputQuery) {
                return false;
             }

             for (int i = 0; i < nbCTEsInCursor; i++) {
                 SQLRangeVar cursorRangeVar = (SQLRangeVar)sqlWithOfCursor.getChild(i);
                 String rangeVarName = cursorRangeVar.getName();

                 int j = 0;
                 SQLRangeVar inputQueryRangeVar = null;
                 for (j = 0; j < nbCTEsInInputQuery; j++) {
                     inputQueryRangeVar = (SQLRangeVar)sqlWithOfInputQuery.getChild(j);
                     if (rangeVarName.equals(inputQueryRangeVar.getName())) {
                        break;
                     }
                 }
                 // If the loop ran to the end, no CTE in the input query has this cursor CTE's
                 // name.
                 if (j == nbCTEsInInputQuery) {
                     return false;
                 }
                
                 int status = embeddedCursorsCompatible(inputQueryRangeVar, cursorRangeVar);
                 if (status == 2) {
                    return false;
                 } else if (status == 1) {
                     // both use the same embedded cursor. So filters need to be analyzed.
                    if (!isFilterListsCompatible(inputQueryRangeVar, cursorRangeVar, true)) {
                        return false;
                    }
                 } else if (!inputQueryRangeVar.isSameExpression(cursorRangeVar, false)) {
                    return false;
                 }
             }
         }
         return true;
    }

    /**
     * Status = 0 means neither input query nor cursor have embedded cursor funtions
     * Status = 1 means they both have embedded cursor functions and their cursor names match
     * Status = 2 means the other 2 cases where status is 0 or 1 (i.e. 1 cursor one doesn't or both have cursors but names don't match
     *
     * @param inputQueryRangeVar
     * @param cursorRangeVar
     * @return int status
     */
    private int embeddedCursorsCompatible(SQLRangeVar inputQueryRangeVar, SQLRangeVar cursorRangeVar) {
        SQLRangeVar inputQuerySource = (SQLRangeVar)inputQueryRangeVar.getChild(0).getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLRANGEVAR, false);
        SQLRangeVar cursorQuerySource = (SQLRangeVar)cursorRangeVar.getChild(0).getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLRANGEVAR, false);
        if (inputQuerySource == null && cursorQuerySource == null) {
            return 0;
        } else if (inputQuerySource != null && cursorQuerySource != null) {
           String cursorName1 = getCursorName(inputQuerySource);
           String cursorName2 = getCursorName(cursorQuerySource);
           // A range variable with a resolvable cursor name and one without count as incompatible.
           if ((cursorName1 != null && cursorName2 == null) || (cursorName1 == null && cursorName2 != null)) { 
               return 2;
           }
           if (cursorName1 == null) {
               return 0;
           } else if (cursorName1.equals(cursorName2)) {
               return 1;
           } else {
              return 2;
           }
        } else {
            return 2;
        }
    }

    /**
     * attempts to get the cursor name for a range var.
     *
     * @param rangeVar
     * @return string - null if it couldn't determine a cursor
     */
    private String getCursorName(SQLRangeVar rangeVar) {
        // A reusable query attached to the range variable takes priority. Otherwise the name comes
        // from the first literal of a CURSOR table function.
        QueryReuseEntry qre = (QueryReuseEntry)rangeVar.getReusableQuery();
        if (qre != null) {
            return qre.getName();
        } else {
          // didn't find anything via getReusableQuery on the range var,
          // so check for an embedded cursor table function
           if (rangeVar.getChild(0).getType() == SQLNodeTypeEnum.SQLTABLEFUNCTION) {
              SQLTableFunction cursorFunc = (SQLTableFunction)rangeVar.getChild(0);
              if (cursorFunc.getSubType() == SQLTableFunction.SubType.CURSOR) {
                 SQLLiteral literal = (SQLLiteral)cursorFunc.getChild(0);
                 ObjectValue literalValue = (ObjectValue)literal.getValue();
                 return literalValue.getObject().toString();
              }
           }
        }
        return null;
    }



    /**
     * Gets all the matches for the current security context
     *
     * @param sc
     * @return map map of matches
     */
    public  ConcurrentLinkedQueue<QueryReuseEntry> getSecurityContextMatches(Object sc) {
        // putIfAbsent returns the queue that is already stored, if there is one. This way,
        // concurrent callers for the same security context share a single queue, and the fresh
        // queue is simply discarded.
        ConcurrentLinkedQueue<QueryReuseEntry> map = new ConcurrentLinkedQueue<QueryReuseEntry>();
        ConcurrentLinkedQueue<QueryReuseEntry> value = qrm.putIfAbsent(sc, map);
        if (value == null) {
            return map;
        } else {
            return value;
        }
    }

    /**
     * Clear the query re-use manager and the result set cache
     */
    public void clear() {
        qrm.clear();
        rsCache.clearCache();
    }

    /**
     * Clear all query reuse entries and the result set cache, and log it.
     */
    public void clearQREntriesAndResultSetCache() {
        qrm.clear();
        rsCache.clearCache();
        logToXQELog("Query Reuse Manager cleared all query reuse entries and their result set cache");
    }

    /**
     * Return the size of the query re-use manager (the qrm)
     * @return the size of qrm.
     */
    public int getQRMSize() {
        return qrm.size();
    }

    /**
     * Set the maximum size of the query reuse manager.
     * 
     * @param theSize the new maximum size of the query reuse manager
     */
    public void setSize(int theSize) {
        size = theSize;
    }

    /**
     * Get the maximum size of the query reuse manager.
     * 
     * @return the maximum size of the query reuse manager.
     */
    public int getSize() {
        return size;
    }

    /**
     * set if query reuse is enabled or disabled.
     *
     * @param enabled
     */
    public void setQueryReuseEnabled(boolean enabled) {
        isQueryReuseEnabled = enabled;
    }

    /**
     * Set flag that allows reuse of parameterized queries.
     * @param enabled
     */
    public void setReuseOfParameterizedQueriesAllowed(boolean enabled) {
        allowReuseOfParameterizedQueries = enabled;
    }

    /**
     * Sets whether to optimize crosstab-relational queries are enabled.
     * 
     * @param enabled
     */
    public void setOptimizedXtabRelational(boolean enabled) {
        optimizeXtabRelational = enabled;
    }

    /**
     * Set the maximum age for QueryReuseEntry objects.
     * 
     * @param theMaximumAge the maximum age for QueryReuseEntry objects
     */
    public void setMaximumAge(int theMaximumAge) {
        maximumAge = theMaximumAge;
    }

    /**
     * Get the maximum age for QueryReuseEntry objects.
     * 
     * @return the maximum age for QueryReuseEntry objects
     */
    public int getMaximumAge() {
        return maximumAge;
    }

    /**
     * Set the maximum idle for QueryReuseEntry objects.
     * 
     * @param theMaximumIdle the maximum idle for QueryReuseEntry objects
     */
    public void setMaximumIdle(int theMaximumIdle) {
        maximumIdle = theMaximumIdle;
    }

    /**
     * Get the maximum idle for QueryReuseEntry objects.
     * 
     * @return the maximum idle for QueryReuseEntry objects
     */
    public int getMaximumIdle() {
        return maximumIdle;
    }

    public void setCleanupTimer(java.util.Timer theTimer) {
        cleanupTimer = theTimer;
    }

    public java.util.Timer getCleanupTimer() {
        return cleanupTimer;
    }

    public void startCleanupService(java.util.Timer timer) {
        // A replaced task is cancelled first so that only one cleanup task runs against the map
        // after maxIdle changes.
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }

        // Query Reuse Cleanup task
        cleanupTask = new CleanupTask();
        // maximumIdle is in milliseconds, so the task runs ten times per idle window. Example:
        // 300000 ms gives a first run after 30000 ms and then every 30000 ms. The period is kept
        // at least 1 because scheduleAtFixedRate rejects a non-positive period.
        long delay = Math.max(0, maximumIdle / CLEANUP_INTERVAL_MULTIPLIER);
        long period = Math.max(1, maximumIdle / CLEANUP_INTERVAL_MULTIPLIER);
        timer.scheduleAtFixedRate(cleanupTask, delay, period);
        logToXQELog("Query Reuse cleanup task started");
    }

    /**
     * Cleanup task - removes idle or outdated QueryReuseEntry objects from the
     * query reuse manager.
     */
    private class CleanupTask extends TimerTask {
        public void run() {
            long currentTime = System.currentTimeMillis();
            long idleTime = currentTime - maximumIdle;
            // Entries unused since idleTime are dropped; entries created before age (maximumAge
            // earlier than now) are dropped too. Example: maxIdle 300000 and maxAge 3600000 give
            // age = now - 300000 - 3300000 = now - 3600000. If maxAge is below maxIdle, age equals
            // idleTime.
            long age = idleTime - Math.max(maximumAge - maximumIdle, 0);

            Collection<ConcurrentLinkedQueue<QueryReuseEntry>> lists = qrm.values();
            Iterator<ConcurrentLinkedQueue<QueryReuseEntry>> iterator = lists.iterator();
            while (iterator.hasNext()) {
                ConcurrentLinkedQueue<QueryReuseEntry> concurrentLinkedQueue = iterator.next();
                Iterator<QueryReuseEntry> iterator2 = concurrentLinkedQueue.iterator();
                while (iterator2.hasNext()) {
                    QueryReuseEntry queryReuseEntry = iterator2.next();
                    if (queryReuseEntry.getTimeLastUsed() < idleTime) {
                        if (loggingEnabled()) {
                            logToXQELog(String.format("Query Reuse removes cursor %1$s because its TimeLastUsed(%2$s) < idleTime(%3$s)"
                            , queryReuseEntry.getName()
                            , new Timestamp(queryReuseEntry.getTimeLastUsed())
                            , new Timestamp(idleTime))
                            );
                        }
                        iterator2.remove();
                        rsCache.removeResultSet(queryReuseEntry.getName());
                    } else {
                        if (((queryReuseEntry.getDataCacheExpiry() == 0)  && (queryReuseEntry.getTimeCreated() < age))
                            || ((queryReuseEntry.getDataCacheExpiry() > 0) && queryReuseEntry.dataCacheHasExpired(currentTime))) {
                            if (loggingEnabled()) {
                                long loggedAge = age;
                                if (queryReuseEntry.getDataCacheExpiry() > 0) {
                                    loggedAge = currentTime;
                                }
                                logToXQELog(String.format("Query Reuse removes cursor %1$s because its TimeCreated(%2$s) < age(%3$s)"
                                , queryReuseEntry.getName()
                                , new Timestamp(queryReuseEntry.getTimeCreated())
                                , new Timestamp(loggedAge))
                                );
                            }
                            iterator2.remove();
                            rsCache.removeResultSet(queryReuseEntry.getName());
                        }
                    }
                }
            }
            // now go through the cached data and see if there is anything we should get rid of
            rsCache.clearCachedResultSet(idleTime);
        }
    }

    /**
     * return true if the 2 input queriess contain compare group by lists
     * and their lists contain exactly the same grouped by expressions
     * else return false
     *
     *
     * @param sqlAst1
     * @param sqlAst2
     * @return boolean
     */
    private boolean isGroupByListsCompatible(IXQEQueryNode sqlAst1, IXQEQueryNode sqlAst2) {
        IXQEQueryNode sqlGroupbyList1 = getSQLGroupByList(sqlAst1);
        IXQEQueryNode sqlGroupbyList2 = getSQLGroupByList(sqlAst2);
        int numGroupByItems1;
        if (sqlGroupbyList1 == null) {
            numGroupByItems1 = 0;
        } else {
            numGroupByItems1 = sqlGroupbyList1.getNumberChildren();
        }
        int numGroupByItems2;
        if (sqlGroupbyList2 == null) {
            numGroupByItems2 = 0;
        } else {
            numGroupByItems2 = sqlGroupbyList2.getNumberChildren();
        }

        if (numGroupByItems1 != numGroupByItems2) {
            return false;
        }

        // Group-by items are compared by position, so the same items in a different order do not
        // match.
        for (int i = 0; i < numGroupByItems1; i++) {
            IXQEQueryNode sqlGBList1 = sqlGroupbyList1.getChild(i);
            IXQEQueryNode sqlGBList2 = sqlGroupbyList2.getChild(i);
            if (sqlGBList1.isSameExpression(sqlGBList2, false) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if all projection items of from first query are included in second query projection items
     *
     * @param sqlAst1
     * @param sqlAst2
     * @return boolean
     */
    private boolean isProjectionListsCompatible(IXQEQueryNode sqlAst1, IXQEQueryNode sqlAst2) {
        IXQEQueryNode sqlValueList1 = getSQLValueList(sqlAst1);
        IXQEQueryNode sqlValueList2 = getSQLValueList(sqlAst2);

        // Projection items are compared by their first child only. Every item of the first query
        // must be found somewhere in the second; extra items in the second are allowed.
        for (int i = 0; i < sqlValueList1.getNumberChildren(); i++) {
            IXQEQueryNode sqlVList1 = sqlValueList1.getChild(i);
            boolean found = false;
            for (int j = 0; j < sqlValueList2.getNumberChildren(); j++) {
                IXQEQueryNode sqlVList2 = sqlValueList2.getChild(j);
                if (sqlVList1.getChild(0).isSameExpression(sqlVList2.getChild(0), false)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
              return false;
            }
        }
        return true;
    }

    /**
     * Determines whether the filter expressions in one input query compare favorably to the filter expressions
     * in another input query. This method returns true if the following condition holds true:
     *
     *   1) The filter expressions in one input query are the same as the filter expressions in the other input query
     *      regardless of the order in which the filter expressions occur.
     *
     * Or, if the filtersMustBeEquivalent argument is false, the following conditions must hold true:
     *
     *   2) The filter expressions of the second input query are all found among the filter expressions
     *      of the first input query.
     *   3) The additional filter expressions that account for the subset condition must only refer to
     *      columns that appear in the projection item list of the second input query.
     *   4) Container filters that contain database only functions can NOT be applied locally to produce the desired result.
     *
     * @param sqlAST1 the first input query's SQLQuerySet node
     * @param sqlAST2 the second input query's SQLQuerySet node
     * @param filtersMustBeEquivalent false if filters are to be tested for subset status, otherwise true
     * @return true if and only if sqlAST1 has filter expressions that are compatible with sqlAST2.
     */
    private boolean isFilterListsCompatible(IXQEQueryNode sqlAST1, IXQEQueryNode sqlAST2, boolean filtersMustBeEquivalent) {

        IXQEQueryNode sqlFilter1 = getSQLFilter(sqlAST1);
        IXQEQueryNode sqlFilter2 = getSQLFilter(sqlAST2);

        /*
         * get lists of filter expressions from the filter nodes.
         */
        List<IXQEQueryNode> filterExprs1 = new ArrayList<IXQEQueryNode>();
        getFilterExpressions(sqlFilter1, filterExprs1);
        List<IXQEQueryNode> filterExprs2 = new ArrayList<IXQEQueryNode>();
        getFilterExpressions(sqlFilter2, filterExprs2);

        /*
         * If query1 has no filters and query2 has no filters, then filters are reusable.
         */
        if (filterExprs1.size() == 0 && filterExprs2.size() == 0) {
            return true;
        }

        /*
         * break filter expressions in filterExprs1 into matching / non-matching lists.
         */
        List<IXQEQueryNode> matchingExprs = new ArrayList<IXQEQueryNode>();
        List<IXQEQueryNode> nonMatchingExprs = new ArrayList<IXQEQueryNode>();
        bucketFilterExpressions(filterExprs1, filterExprs2, matchingExprs, nonMatchingExprs);

        /*
         * Verify the number of filter expressions in the two input query filter lists
         * have identical matching pairs of filters. If filterExprs1's subset size is less
         * than the size of filterExprs2, then its not reusable.
         */
        if (matchingExprs.size() < filterExprs2.size()) {
            return false;
        }

        /*
         * If only matching expressions were found (regardless of position, same filter
         * count in both lists), then they are reusable.
         */
        if (matchingExprs.size() == filterExprs1.size() &&
            matchingExprs.size() == filterExprs2.size()) {
            return true;
        }

        if (filtersMustBeEquivalent) {
            return false;
        }

        /*
         * Get the projection list of the second query.
         */
        IXQEQueryNode sqlValueList = getSQLValueList(sqlAST2);

        /*
         * Condition #3: additional filter expressions that account for the subset condition
         * must not request higher levels of detail than appear in the projection item list
         * of the superset input query.
         *
         * For example, '[a].[COMPANY]' is accepted below and would properly open 2 cursors:
         *     select [a].[COMPANY], [a].[RO_ID], [a].[DIVISION] from [a] where [a].[RO_ID]=[a].[COMPANY]
         *     select [a].[COMPANY], [a].[RO_ID], [a].[DIVISION] from [a] where [a].[RO_ID]=[a].[COMPANY] and [a].[COMPANY]=500
         *
         * However, '[a].[RO_ID]' is not accepted for the following:
         *     select [a].[COMPANY], [a].[DIVISION] from [a] where [a].[RO_ID]=500
         *     select [a].[COMPANY], [a].[DIVISION] from [a] where [a].[RO_ID]=500 and [a].[COMPANY]=500
         *
         * Store all columns that appear in non-matching expressions
         * and cross check in the projection list.
         */
        for (IXQEQueryNode nonMatchingExpr : nonMatchingExprs) {
            // An extra filter can be applied locally only if every column it uses is in the cached
            // query's projection list.
            IXQEQueryNode[] columns = nonMatchingExpr.getDescendantsOfType(SQLNodeTypeEnum.SQLCOLUMN, true);
            if (!areColumnsSupportedInProjection(sqlValueList, columns)) {
                return false;
            }
        }

        /*
         * Condition #4: filters which contain database only functions
         * cannot be applied locally.
         */
        if (filtersHaveDatabaseOnlyFunction(nonMatchingExprs)) {
            return false;
        }
        return true;
    }

    private boolean filtersHaveDatabaseOnlyFunction(List<IXQEQueryNode> filterExpressions) {
        for (IXQEQueryNode filterExpr : filterExpressions) {                
            IXQEQueryNode[] functions = filterExpr.getDescendantsOfType(SQLNodeTypeEnum.SQLFUNCTION, true);
            if (functions != null && functions.length != 0) {
                for (IXQEQueryNode f : functions) {
                    // Cast to SQLFunction
                    SQLFunction sqlFunction = (SQLFunction) f;
                    if (sqlFunction.isUdf()) {
                        IFunction udf = FunctionManager.getUserDefinedFunction(sqlFunction.getFunctionName(),
                                sqlFunction.getParameterTypes());
                        //If we cannot find a function, we assume that it is a DB function.
                        if (udf == null || udf.isDbFunction()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Determine if the specified columns appear in the projection node.
     * @param sqlValueList the SQLValueList containing the projection list.
     * @param columns the array of column nodes to find in the projection list.
     * @return true when the expression columns appear in the projection list, otherwise false.
     */
    private boolean areColumnsSupportedInProjection(IXQEQueryNode sqlValueList, IXQEQueryNode[] columns) {
        if (columns.length == 0) { return true; }
        for (IXQEQueryNode column : columns) {
            boolean columnSupported = false;
            for (IXQEQueryNode projItem : sqlValueList.getChildren()) {
                if (projItem.getType() == SQLNodeTypeEnum.SQLALIAS &&
                    projItem.getChild(0).isSameExpression(column, false)) {
                    columnSupported = true;
                    break;
                }
            }
            if (!columnSupported) {
                return false;
            }
        }
        return true;
    }

    /**
     * Evaluate the filter expression lists from two input query filter lists,
     * organizing the expressions into the specified result lists. The matchingExprs
     * list contains expressions from filterExprs1 that exist at any location in filterExprs2.
     * The nonMatchingExprs contain any expressions from filterExprs1 that do not exist at
     * any locations in filterExprs2.
     *
     * @param filterExprs1 the first input query filter expressions
     * @param filterExprs2 the second input query filter expression
     * @param matchingExprs the list of matching expressions from filterExprs1
     * @param nonMatchingExprs the list of non-matching expressions from filterExprs1
     */
    public static void bucketFilterExpressions(List<IXQEQueryNode> filterExprs1,
                List<IXQEQueryNode> filterExprs2,
                List<IXQEQueryNode> matchingExprs,
                List<IXQEQueryNode> nonMatchingExprs) {
        for (IXQEQueryNode filterExpr1 : filterExprs1) {
            // When the second list is empty, every expression counts as non-matching.
            if (filterExprs2.size() == 0) {
                nonMatchingExprs.add(filterExpr1);
                continue;
            }
            boolean matched = false;
            for (IXQEQueryNode filterExpr2 : filterExprs2) {
                // Duplicates are not paired one to one. Two equal expressions in the first list
                // both match a single expression in the second list.
                if (filterExpr1.isSameExpression(filterExpr2, false)) {
                    matched = true;
                    break;
                }
            }
            if (matched) {
                matchingExprs.add(filterExpr1);
            } else {
                nonMatchingExprs.add(filterExpr1);
            }
        }
    }

    /**
     * return true if the 2 input queries compare join lists
     * and they contain exactly the same join expression else return false
     *
     * @param sqlAst1
     * @param sqlAst2
     * @return boolean
     */
    private boolean isJoinListsCompatible(IXQEQueryNode sqlAst1, IXQEQueryNode sqlAst2) {
        IXQEQueryNode sqlJoin1 = getSQLJoin(sqlAst1);
        IXQEQueryNode sqlJoin2 = getSQLJoin(sqlAst2);
        if (sqlJoin1 == null && sqlJoin2 == null) {
            return true;
        } else if (sqlJoin1 != null && sqlJoin2 != null) {
            return sqlJoin1.isSameExpression(sqlJoin2, false);
        }
        return false;
    }

    /**
     * checks that all connection strings used by the first query are also used by the second query
     *
     * @param sqlAst1
     * @param sqlAst2
     * @return boolean true if the connection strings of the first query are all found in the second query
     *                 false otherwise
     */
    private boolean areConnectionStringsCompatible(IXQEQueryNode sqlAst1, IXQEQueryNode sqlAst2) {
        Set<String> inputQueryConnStrings = new HashSet<String>();
        Set<String> reuseQueryConnStrings = new HashSet<String>();
        IXQEQueryNode[] inputQuerySQLRelNodes = sqlAst1.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
        IXQEQueryNode[] queryReuseSQLRelNodes = sqlAst2.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);

        for (IXQEQueryNode node : inputQuerySQLRelNodes) {
           inputQueryConnStrings.add(((SQLRelation)node).getConnectionString());
        }

        for (IXQEQueryNode node : queryReuseSQLRelNodes) {
           reuseQueryConnStrings.add(((SQLRelation)node).getConnectionString());
        }

        // Every connection string of the input query must also be used by the reused query. Empty
        // inputs pass.
        if (reuseQueryConnStrings.containsAll(inputQueryConnStrings)) {
            return true;
        } else {
            return false;
        }


    }

    /**
    * checks to verify that flint datasets referenced by query reuse entry are still available
    *
    * @param sqlAst
    * @param execEnv - the execution environement used to find data sources
    * @return boolean - true if flint datasets are still available
    *                   false otherwise
    */
    private boolean areFlintDatasetsStillValid(IXQEQueryNode sqlAst, IExecutionEnvironment execEnv) {
       IXQEQueryNode[] queryReuseSQLRelNodes = sqlAst.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);

       for (IXQEQueryNode node : queryReuseSQLRelNodes) {
           SQLRelation sqlNode = (SQLRelation)node;
           if (!sqlNode.isWithClauseQueryRef()) {
               IDataSource ds = sqlNode.getDataSource();
               if (null != ds && DataSourceTypeEnum.isFlint(ds.getType())) {
                   // A temporary data source is built with PARQUET as its interface. If promotion
                   // does not switch the interface to FLINT, the dataset is treated as no longer
                   // available.
                   MoserDataSource mDS = new MoserDataSource(1L, sqlNode.getModelDatasourceName());
                   mDS.setCMDataSource(mDS.getName());
                   mDS.setInterface("PARQUET");

                   Map<String, Object> properties = new HashMap<String, Object>();
                   for(Map.Entry<String, Object> entry: ds.getMetadataProperties().entrySet()) {
                       properties.put(entry.getKey(), entry.getValue());
                   }
                   String pqVersion = (String) properties.get("version");
                   String logicalName = (String) properties.get("dsLogicalName");
                   // The fallback connection string is moved to the connectionString key in a copy
                   // of the properties, so the data source's own map is left unchanged.
                   String pqConnectionString =  (String) properties.remove("fallbackConnectionString");
                   properties.put("connectionString", pqConnectionString);

                   MoserModuleUtil.tryToPromoteDSForFlint(mDS, properties, execEnv, LocalDateTime.now(), pqVersion, false, logicalName, true);
                   if (!"FLINT".equals(mDS.getInterface())) {
                       return false;
                   }
               }
           }
       }

       return true;
    }


    /**
     * either one or both queries are single selects of a subquery. If they are, we can
     * get the name of the tables from proj -> sub query -> subquery ref. This allows for
     * inner selects where there aren't any joins.
     *
     * @param sqlAst1
     * @param sqlAst2
     * @return boolean
     */
    private boolean areSingleTablesCompatible(IXQEQueryNode sqlAst1, IXQEQueryNode sqlAst2) {
        //subquery references
        IXQEQueryNode tableRef1 = getSingleSubqueryReference(sqlAst1);
        IXQEQueryNode tableRef2 = getSingleSubqueryReference(sqlAst2);
        if (tableRef1 == null && tableRef2 == null) {
            return true;
        } else if ( (tableRef1 != null) && (tableRef2 != null)) {
            return tableRef1.isSameExpression(tableRef2, false);
        }
        return false;
    }

    /**
     * either one or both queries are multi queries that doesn't use subquery. It looks at the product
     * node and compares 2 nodes to see if they look exactly the same. This allows for
     * multi joins where don't have subqueries along with conditions
     *
     * @param sqlAst1
     * @param sqlAst2
     * @return boolean
     */
    private boolean areMultipleTablesCompatible(IXQEQueryNode sqlAst1, IXQEQueryNode sqlAst2) {
        //product node (it exists when there is more than 1 table)
        IXQEQueryNode sqlProductNode1 = getSQLProductNode(sqlAst1);
        IXQEQueryNode sqlProudctNode2 = getSQLProductNode(sqlAst2);
        if (sqlProductNode1 == null && sqlProudctNode2 == null) {
            return true;
        } else if ( (sqlProductNode1 != null) && (sqlProudctNode2 != null)) {
            //the nodes exist, compare them, they should be the same
            return sqlProductNode1.isSameExpression(sqlProudctNode2, false);
        }
        //query 1 has product, the other doesn't be safe and return false
        return false;
    }


    /**
     * either one or both queries use sql values inside of the projection list
     * i.e.
     * select sql('h',1) from [a]
     * select sql('g',1) from [a]
     *
     * @param sqlAst1
     * @param sqlAst2
     * @return boolean
     */
    private boolean isEmbeddedSQLCompatible(IXQEQueryNode sqlAst1, IXQEQueryNode sqlAst2) {
        //embedded SQL nodes
        IXQEQueryNode queryBlock1 = getEmbeddedSQL(sqlAst1);
        IXQEQueryNode queryBlock2 = getEmbeddedSQL(sqlAst2);
        if (queryBlock1 == null && queryBlock2 == null) {
            return true;
        } else if ( (queryBlock1 != null) && (queryBlock2 != null)) {
            return queryBlock1.isSameExpression(queryBlock2, false);
        }
        return false;
    }

    /**
     * method to get the query block node
     * @param inputQuery
     * @return IXQEQueryNode - embedded sql node
     *               null - otherwise
     */
    private IXQEQueryNode getEmbeddedSQL(IXQEQueryNode inputQuery) {

        IXQEQueryNode projectionNode = RQPUtilities.getProjectionNode(inputQuery);
        if (projectionNode == null) {
            return null;
        }

        for (IXQEQueryNode child : projectionNode.getChildren()) {
            if (child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
                return child;
            }
        }
        return null;
    }

    /**
     * method to determine if an SQLRelation or SQLQuerySet is a lone single derived table
     *
     * @param inputQuery
     * @return IXQEQueryNode
     */
    private IXQEQueryNode getSingleSubqueryReference(IXQEQueryNode inputQuery) {

        IXQEQueryNode projectionNode = RQPUtilities.getProjectionNode(inputQuery);
        if (projectionNode == null) {
            return null;
        }
        IXQEQueryNode tableRef = null;

        //check the first child of the projection
        IXQEQueryNode firstChild = projectionNode.getChild(0);
        int firstChildType = firstChild.getType();
        if (firstChildType == SQLNodeTypeEnum.SQLRANGEVAR) {
           tableRef=firstChild;
        }

        if (firstChildType == SQLNodeTypeEnum.SQLFILTER) {
           //check first child
           IXQEQueryNode grandChild = firstChild.getChild(0);
           int grandChildType = grandChild.getType();
           if (grandChildType == SQLNodeTypeEnum.SQLRANGEVAR) {
               tableRef=grandChild;
           }
        }
        return tableRef;
    }


    /**
     * method to get the product node if it exists
     * @param inputQuery
     * @return IXQEQueryNode - product node
     *               null - otherwise
     */
    private IXQEQueryNode getSQLProductNode(IXQEQueryNode inputQuery) {
        IXQEQueryNode projectionNode = RQPUtilities.getProjectionNode(inputQuery);
        if (projectionNode == null) {
            return null;
        }

        IXQEQueryNode tableRef = null;

        //check first child
        IXQEQueryNode firstChild = projectionNode.getChild(0);
        int firstChildType = firstChild.getType();
        if (firstChildType == SQLNodeTypeEnum.SQLPRODUCT) {
           tableRef=firstChild;
        }

        if (firstChildType == SQLNodeTypeEnum.SQLFILTER) {
           //check first child
           IXQEQueryNode grandChild = firstChild.getChild(0);
           int grandChildType = grandChild.getType();
           if (grandChildType == SQLNodeTypeEnum.SQLPRODUCT) {
               tableRef=grandChild;
           }
        }

        return tableRef;
    }


    /**
     * get the join node
     *
     * @param inputQuery
     * @return SQLJoin
     */
    private IXQEQueryNode getSQLJoin(IXQEQueryNode inputQuery) {
        // This method, getSQLFilter and getSQLValueList assume the query has a projection node.
        // The group-by, product and embedded SQL helpers return null when it has none.
        IXQEQueryNode projectionNode = RQPUtilities.getProjectionNode(inputQuery);

        //check the first child of the projection
        IXQEQueryNode firstChild = projectionNode.getChild(0);
        int firstChildType = firstChild.getType();
        if (firstChildType == SQLNodeTypeEnum.SQLJOIN) {
            return (SQLJoin)firstChild;
        }

        if (firstChildType == SQLNodeTypeEnum.SQLFILTER) {
            //check first child
            IXQEQueryNode grandChild = firstChild.getChild(0);
            int grandChildType = grandChild.getType();
            if (grandChildType == SQLNodeTypeEnum.SQLJOIN) {
                return (SQLJoin)grandChild;
            }
        }
        return null;
    }


    /**
     * gets the filter node if it is the first child of the projection.
     *
     * @param inputQuery
     * @return SQLFilter
     */
    public static IXQEQueryNode getSQLFilter(IXQEQueryNode inputQuery) {
        IXQEQueryNode projectionNode = RQPUtilities.getProjectionNode(inputQuery);

        //check the first child of the projection
        IXQEQueryNode firstChild = projectionNode.getChild(0);
        int firstChildType = firstChild.getType();
        if (firstChildType == SQLNodeTypeEnum.SQLFILTER) {
            return firstChild;
        }
        return null;
    }

    /*
     * Gathers filter expressions as provided in SQLFilter node.  If the filter list
     * contains logical AND at its highest level, this method will attempt to gather
     * all ANDed conditionals into the IXQEQueryNode list, so that the filters may be
     * compared to another for level consistency.
     *
     * A null input node is ignored.
     * 
     * @param sqlFilter  input sql filter
     * @param expressions  list to be populated with filter expressions
     */
    public static void getFilterExpressions(IXQEQueryNode sqlFilter, List<IXQEQueryNode> expressions) {
        if (sqlFilter != null) {
            for (int i = 0; i < sqlFilter.getNumberChildren(); i++) {
                IXQEQueryNode child = sqlFilter.getChild(i);
                // Range variables and joins inside a filter are skipped, and AND nodes are
                // flattened recursively. Example: (a AND b) AND c yields a, b and c.
                if (child.getType() == SQLNodeTypeEnum.SQLRANGEVAR ||
                    child.getType() == SQLNodeTypeEnum.SQLJOIN) {
                    continue;
                }
                /*
                 * child is not a join/sqlrangevar, check for logical AND.
                 * If its an AND node, gather the filters inside and continue.
                 */
                if (child.getType() == SQLNodeTypeEnum.SQLLOGICAL &&
                    ((SQLLogical)child).getSubType() == SQLLogical.SubType.AND) {
                    getFilterExpressions(child, expressions);
                } else {
                    // child is just a filter expression
                    expressions.add(child);
                }
            }
        }
    }

    private IXQEQueryNode getSQLGroupByList(IXQEQueryNode inputQuery) {
        IXQEQueryNode projectionNode = RQPUtilities.getProjectionNode(inputQuery);
        if (projectionNode == null) {
            return null;
        }
        // A group-by list is looked for only when the projection node is of this type.
        if (projectionNode.getType() == SQLNodeTypeEnum.SQLGROUPBY) {
            return (SQLGroupByList)projectionNode.getFirstChildByType(SQLNodeTypeEnum.SQLGROUPBYLIST);
        } else {
            return null;
        }
    }

    private IXQEQueryNode getSQLValueList(IXQEQueryNode inputQuery) {
        IXQEQueryNode projectionNode = RQPUtilities.getProjectionNode(inputQuery);
        return (SQLValueList)projectionNode.getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
    }

    public void setIndex(int value) {
        index.set(value);
    }

    public boolean areParameterValuesEquivalent(HashMap<String,ParameterValues> pvMap1, HashMap<String,ParameterValues> pvMap2 ) {
        // Only pvMap1's keys are checked, so pvMap2 may hold extra parameters. Each shared
        // parameter must have the same value set in both maps.
        if (pvMap1.size() > pvMap2.size()) {
            // pvMap1 contains more items than pvMap2, so they can't be equivalent
            return false;
        }
        Iterator it = pvMap1.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String paramName = (String)entry.getKey();
            ParameterValues pv1 = (ParameterValues)entry.getValue();
            ParameterValues pv2 = pvMap2.get(paramName);
            if (pv2 == null) {
                // pvMap2 doesn't contain an instance of paramName represented in pvMap1
                return false;
            }

            if (pv1.containsAll(pv2) && pv2.containsAll(pv1)) {
                // okay,
            } else {
                // one doesn't contain all of the values in the other
                return false;
            }
        }
        return true;
    }

    public boolean areCachedParameterValuesEquivalentToRequestParameterValues(HashMap<String,ParameterValues> paramValuesMap, Parameters reqParams) {
        // Request parameters that are not in the cached map are ignored. An empty cached map
        // always matches.
        Iterator it = paramValuesMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String paramName = (String)entry.getKey();
            ParameterValues pv1 = (ParameterValues)entry.getValue();
            Parameter param = reqParams.get(paramName);
            if (param == null) {
                // never found param in request that was cached so this isn't a reusable query
                return false;
            }
            ParameterValues pv2 = param.getParameterValueItems();
            if (pv1.containsAll(pv2) && pv2.containsAll(pv1)) {
                // okay
            } else {
                // one doesn't contain all of the values in the other
                return false;
            }

        }
        return true;
    }

    public void configurationChanged(XQEConfigurationEvent event) {
        if(REUSE_ENABLED.equals(event.getPropertyName())) {
            // Values arrive as strings. A non-numeric value for a numeric property makes parseInt
            // throw. Boolean.parseBoolean treats anything other than "true" in any case as false.
            setQueryReuseEnabled(Boolean.parseBoolean((String)event.getPropertyValue()));
            if(loggingEnabled()) {
                logToXQELog("queryReuse changed to: " + isQueryReuseEnabled());
            }
        }
        if(SIZE.equals(event.getPropertyName())) {
           setSize(Integer.parseInt((String)event.getPropertyValue()));
            if(loggingEnabled()) {
                logToXQELog("queryReuse size changed to: " + getSize());
            }
        }

        if(MAX_AGE.equals(event.getPropertyName())) {
           setMaximumAge(MILLISECONDS_IN_ONE_SECOND * Integer.parseInt((String)event.getPropertyValue()));
            if(loggingEnabled()) {
                logToXQELog("queryReuse retention maxAge changed to: " + getMaximumAge());
            }
        }

        if(MAX_IDLE.equals(event.getPropertyName())) {
           // A changed maxIdle reschedules cleanup, because the task's interval depends on it. The
           // value is converted from seconds to milliseconds.
           int valueInSeconds = Integer.parseInt((String)event.getPropertyValue());
           setMaximumIdle(MILLISECONDS_IN_ONE_SECOND * valueInSeconds);
           startCleanupService(QueryEngine.getInstance().getTimer());
            if(loggingEnabled()) {
                logToXQELog("queryReuse retention maxIdle changed to: " + getMaximumIdle());
            }
        }

        if(THRESHOLD.equals(event.getPropertyName())) {
           rsCache.setThreshold(Integer.parseInt((String)event.getPropertyValue()));
            if(loggingEnabled()) {
                logToXQELog("queryReuse retention threshold changed to: " + rsCache.getThreshold());
            }
        }

        if(MAX_MEMORY.equals(event.getPropertyName())) {
           rsCache.setMaxMemory(Integer.parseInt((String)event.getPropertyValue()));
            if(loggingEnabled()) {
                logToXQELog("queryReuse data maxMemory changed to: " + rsCache.getMaxMemory());
            }
        }

        if(ALLOW_PARAM_QUERY_REUSE.equals(event.getPropertyName())) {
            setReuseOfParameterizedQueriesAllowed(Boolean.parseBoolean((String)event.getPropertyValue()));
            if (loggingEnabled()) {
                logToXQELog("queryReuse allow reuse of parameterized queries changed to: " + isReuseOfParameterizedQueriesAllowed());
            }
        }

    }

}
