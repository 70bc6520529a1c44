/*
 * Serves named parameter maps whose entries come from running a two-column query over a pair of
 * model query items, caching what it loads and reloading it once its freshness period has passed
 * relative to the request start time. get and getArray hold the instance lock and take one of
 * three paths: nothing cached under the name, the whole map cached, or only some keys cached. A
 * miss or a stale entry goes through loadFromModel, which reads the map's definition from the
 * model, builds the query with createQuery and runs it in loadFromDatabase. The rows are then
 * registered as a new map in the shared coordinator qiPAC, with a TimeInfo in ageOfMaps. Rows
 * become strings either plainly or through the getFormatedValueStr family, chosen by a governor
 * setting, while the name list, ID, hidden flag and defaults are read from the model on demand.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.i18n.Calendar;
import com.norbevia.i18n.DateTimeFormat;
import com.norbevia.i18n.NumericFormat;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.ExactNumericType;
import com.norbevia.xqe.data.types.FloatType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.types.NumericType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimeWithTZType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.types.TimestampWithTZType;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.ExactNumericValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.IntervalDayTimeValue;
import com.norbevia.xqe.data.values.IntervalYearMonthValue;
import com.norbevia.xqe.data.values.LongValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.SmallintValue;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.data.values.TimeWithTZValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.NagParameterMapBasedQueryItemSubquery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.executor.QueryExecutor;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.util.ConcurrentParameterAccessCoordinator;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.IParameterMaps;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.norbevia.xqe.util.ParameterMapsApp;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Parameter maps backed by query items of the model. Entries are loaded lazily from the data
 * source and cached, honouring the freshness setting of each map.
 */
class ParameterMapsQI extends MFWMetadata implements IParameterMaps
{
    /**
     * Property name under which createQuery gives the query, data item, edge, value set and group
     * body nodes their identifiers.
     */
    private static final String NAME = "name"; //$NON-NLS-1$

    /**
     * Coordinator holding every map this object has loaded; one name can have several maps in it,
     * one per partial load, plus any defaults set through setDefault.
     */
    private final ParameterAccessCoordinator qiPAC;

    /**
     * Starts at the model priority key, which getPriority returns.
     */
    private int priority = IParameterMaps.EPRIORITY.MODEL.getKey();

    /**
     * Used as a set of names whose every entry is cached; the Boolean is always true. A name is
     * added only after a load with no key filter, and get or getArray remove it when they find the
     * full map stale.
     */
    private final Map<String, Boolean> mapsAllEntriesLoaded = new ConcurrentHashMap<String, Boolean>();

    /**
     * Model ID, read on the first getID call and kept afterwards.
     */
    private String id = null;
    /**
     * Names of the maps that have a query-item mapping, computed by the first getMapNames call and
     * not refreshed afterwards.
     */
    private String[] mapNames = null;

    /**
     * Model query template filled with a map name, e.g. Sales gives /parameterMap[name='Sales'];
     * getDefault and getHiddenPropertyFromModel both use it.
     */
    private String queryParameterMapByName = "/parameterMap[name='%s']"; //$NON-NLS-1$

    /**
     * The model gives freshness in seconds; loadFromModel multiplies by this so TimeInfo holds
     * milliseconds.
     */
    private static final int CONVERT_MILLIS = 1000; // for converting to millis
    /**
     * Name of the child element of the request info element that holds the request start time.
     */
    private static final String START_TIME = "startTime"; //$NON-NLS-1$
    // Creation time and freshness of each loaded map
    private ConcurrentHashMap<IParameterMaps, TimeInfo> ageOfMaps = new ConcurrentHashMap<IParameterMaps, TimeInfo>();
    /**
     * Digit budget for doubles and decimals: formatDouble lets fraction digits shrink as integer
     * digits grow so the total stays at 15, and formatDecimal switches to exponent form above 15
     * integer digits.
     */
    private static final int DOUBLE_FRACTIONAL_DIGITS = 15;
    /**
     * Starting fraction-digit limit for floats, before formatFloat narrows it.
     */
    private static final int FLOAT_FRACTIONAL_DIGITS = 6;
    /**
     * Hour bounds for the time and timestamp formatters: hours 0–9 and 13–22 use the single h
     * pattern, the other hours (10–12 and 23) use hh.
     */
    private static final int NUMBER_TEN = 10;
    /**
     * Nanoseconds per millisecond; fractions below it print no millisecond part.
     */
    private static final int FOR_NANO_SECONDS = 1000000;
    private static final int NUMBER_THIRTEEN = 13;
    private static final int NUMBER_TWENTYTWO = 22;
    /**
     * Cap for the millisecond text, and the year above which interval years go through
     * NumericFormat.
     */
    private static final int NUMBER_NINEHUNDREDNINTYNINE = 999;
    /**
     * Magnitudes below this or above 9e9 make isScientific true, switching the number formatters
     * to exponent patterns.
     */
    private static final double NUMBER_ONEEMINUSSEVEN = 1.0e-7;
    private static final double NUMBER_NINEEPLUSNINE = 9.0e9;
    /**
     * Exponent pattern with up to 14 fraction digits, used for doubles outside the plain range and
     * for decimals with more than 15 integer digits.
     */
    private static final String STRING_OVERNINEEPLUSNINE = "0.##############E+0"; //$NON-NLS-1$
    private static final String STRING_HOUR = "hour"; //$NON-NLS-1$
    private static final String STRING_MINUTE = "minute"; //$NON-NLS-1$
    private static final String STRING_SECOND = "second"; //$NON-NLS-1$
    private static final String STRING_ZERO = "0"; //$NON-NLS-1$
    private static final String STRING_SPACE = " "; //$NON-NLS-1$
    private static final String STRING_SPACEA = " a"; //$NON-NLS-1$
    private static final String STRING_MINUS = "-"; //$NON-NLS-1$
    private static final String STRING_COLON = ":"; //$NON-NLS-1$
    private static final String STRING_DOT = "."; //$NON-NLS-1$
    private static final String STRING_DOTZERO = ".0"; //$NON-NLS-1$
    /**
     * Filler suffixes that complete an interval to the d h:m:s.f shape when the trailing fields
     * are zero.
     */
    private static final String STRING_COLONZERODOTZERO = ":0.0"; //$NON-NLS-1$
    private static final String STRING_COLONZEROCOLONZERODOTZERO = ":0:0.0"; //$NON-NLS-1$
    

    /**
     * Creates an empty coordinator; nothing is loaded until the first lookup.
     */
    ParameterMapsQI(MFWMetadataConnection mfwconn, MFWMultiRequestHandle mfwHandle[])
    {
        super(mfwconn, mfwHandle);
        qiPAC = new ConcurrentParameterAccessCoordinator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String get(String nameOfMap, String key) throws XQERuntimeException
    {
        // Returns the last value of the key. Cached data is used unless dataIsTooOld finds it past
        // its freshness, and a miss or a stale entry is loaded from the model. When nothing is
        // found, the map's default from qiPAC is returned, which can be null.
        String value = null;
        // Read before taking the lock; every freshness check in this call compares against the
        // request start, not the current time.
        long startTime = getStartTime();

        // The lock makes each check-remove-reload sequence atomic, so two lookups on this object
        // do not load or drop the same map at the same moment.
        synchronized (this)
        {
            // Nothing of this name is cached: load from the model, which is a key-filtered load
            // only when the map is marked load-as-needed.
            if (qiPAC.getAllMapsWithMapName(nameOfMap).isEmpty())
            {
                value = getValueLoadedFromModel(nameOfMap, key);
            }
            else if (qiMapAllEntriesLoaded(nameOfMap))
            {
                // The first map registered under this name is the one whose load time is checked.
                IParameterMaps aMap = qiPAC.getAllMapsWithMapName(nameOfMap).get(0);
                // Enable or disable by invoking dataIsTooOld
                if (dataIsTooOld(aMap, nameOfMap, startTime))
                {
                    // The map, its age record and the fully-loaded mark are dropped together so
                    // the three structures stay in step; the reload then decides afresh between a
                    // full and a key-only load.
                    qiPAC.removeParameterMap(aMap);
                    ageOfMaps.remove(aMap);
                    mapsAllEntriesLoaded.remove(nameOfMap);
                    value = getValueLoadedFromModel(nameOfMap, key);
                }
                else
                {
                    // Fresh full map: answered from the cache with no model access.
                    value = qiPAC.get(nameOfMap, key);
                }
            }
            else
            {
                // only load what you don't have
                value = qiPAC.get(nameOfMap, key, false);
                // The map holding this key, needed to find its own load time in ageOfMaps.
                IParameterMaps aMap = qiPAC.getSpecificMap(nameOfMap, key);

                // Check if some stale data first
                if (value != null && dataIsTooOld(aMap, nameOfMap, startTime))
                {
                    // Only this stale partial map is dropped; keys of the same name loaded by
                    // other partial loads stay cached.
                    qiPAC.removeParameterMap(aMap);
                    ageOfMaps.remove(aMap);
                    value = getValueLoadedFromModel(nameOfMap, key);
                }

                // Covers a key that was never cached; after a stale reload that found nothing, the
                // model is queried once more.
                if (value == null)
                {
                    // load this one value
                    value = getValueLoadedFromModel(nameOfMap, key);
                }
            }
        }

        // The default is read outside the lock, after both the cache and the model failed to give
        // a value.
        if (value == null)
        {
            // finally if value is still null, use the default
            value = qiPAC.getDefault(nameOfMap);
        }
        return value;
    }

    /**
     * Load the required map from the model
     * 
     * @param nameOfMap
     *            name of the map to load
     * @param key
     *            key to query, in effect we load only this entry
     * @return the loaded entries, or null if the map was not found
     */
    private HashMap<String, ArrayList<String>> loadFromModel(String nameOfMap, String key)
    {
        // Needs the thread's execution environment for planning setup, governors, nags and loop
        // detection; without one the load fails at once.
        ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext
                .getExecutionEnvironment();
        if (null == execEnv)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        // This planning environment is used here only to expand a freshness macro.
        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(execEnv
                .getRequestEnvironment());
        // Governors are created and loaded from the request settings when absent, because
        // loadFromDatabase reads the formatting governor from them.
        if (execEnv.getGovernors() == null)
        {
        	Governors governors = new Governors();
            execEnv.setGovernors(governors);
            governors.loadGovernors(execEnv.getRequestEnvironment().getRequestPAC()); 
        }

        // Handles of every query-item mapping under any parameter map of the model; the wanted map
        // is found by comparing each parent's name.
        MFWMultiRequestHandle[] entriesFound = queryHandles(
                MFWModelRes.getInstance().RID_parameterMap,
                new short[]
                { MFWModelRes.getInstance().RID_queryItemMap });
        // With no query-item mapping in the model, the loop is skipped and null is returned.
        if (null != entriesFound)
        {
            // Make multiple queries, once for eachentry
            for (MFWMultiRequestHandle anEntry : entriesFound)
            {
                // The mapping's parent is the parameter map carrying the name, default, freshness
                // and load-as-needed settings.
                MFWMultiRequestHandle paramMap = anEntry.getParent();
                String name = getConnection().queryValue(paramMap,
                        MFWModelRes.getInstance().RID_name, new short[]
                        {});

                // Only the first mapping whose map has the requested name is used, because every
                // path inside this branch returns or throws.
                if (name.equals(nameOfMap))
                {
                    // The key and value item references go verbatim into the query expressions
                    // built by createQuery.
                    String keyRef = getConnection().queryValue(anEntry,
                            MFWModelRes.getInstance().RID_keyRef, new short[]
                            {});
                    String valRef = getConnection().queryValue(anEntry,
                            MFWModelRes.getInstance().RID_valueRef, new short[]
                            {});
                    // The default is stored with the loaded map, so qiPAC.getDefault can answer
                    // later without model access.
                    String defaultVal = getConnection().queryValue(paramMap,
                            MFWModelRes.getInstance().RID_defaultValue, new short[]
                            {});
                    String freshness = getConnection().queryValue(paramMap,
                            MFWModelRes.getInstance().RID_freshness, new short[]
                            {});

                    // Freshness in milliseconds for TimeInfo, with -1 meaning no expiry. A null
                    // value gives -1 and 60 gives 60000. 3000000 exceeds 2147483 and is capped at
                    // Integer.MAX_VALUE, since multiplying by 1000 would overflow an int. A
                    // non-number gives -1 with a nag, and -5 gives -5000, which is then clamped to
                    // -1.
                    int fr;
                    if (freshness == null)
                    {
                        fr = -1; // -1 means data is valid forever
                    }
                    else
                    {
                        // check to see if it is a macro
                        if (MacroExpander.isMacro(freshness))
                        {
                            // A macro freshness is expanded first, so the parse below sees the
                            // resolved text.
                            MacroExpander expander = new MacroExpander();
                            freshness = expander.expand(null, planEnv, freshness);
                        }

                        try
                        {
                            int origfr = Integer.parseInt(freshness);
                            if (origfr > 2147483)
                            {
                                fr = Integer.MAX_VALUE;
                            }
                            else
                            {
                                fr = origfr * CONVERT_MILLIS;
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            // An unparsable freshness does not fail the load; the map is treated
                            // as never expiring, and the problem goes both into a nag and into the
                            // freshness log.
                            fr = -1;

                            // nag and log the error message
                            IMessageKey.Param2 messageKey = XQEMessageKeys.FRE_InvalidFreshnessValue;
                            Locale locale = XQEMessages.getCurrProductLocale();
                            String nagmsg = XQEMessages.getMessage(messageKey, locale, freshness,
                                    name);
                            execEnv.addNag(nagmsg);
                            // Also add a logger message
                            FreshnessLogger.log(nagmsg);
                        }
                        if (fr < -1)
                        {
                            fr = -1;
                        }
                    }

                    // Implement lazy loading of data
                    // If the incoming key is valid and the map loads as needed, then we only
                    // have to load that specific value
                    String detailFilter = null;
                    // Key-only loads need both a key and the map's loadAsNeeded property equal to
                    // the exact text true. getAllEntries and getArrayAllEntries pass a null key,
                    // so they always load everything.
                    if (key != null
                            && "true".equals(getConnection()
                                    .queryValue(paramMap,
                                            MFWModelRes.getInstance().getResourceID("loadAsNeeded"),
                                            new short[]
                                            {})))
                    {
                        detailFilter = key;
                    }

                    // Chain of map names being loaded in the current multi-request; when a query
                    // item refers back to a map already in the chain, push fails.
                    LoopDetectionChain ldc = execEnv.getMultiRequestContext()
                            .getQIParameterMapLDC();
                    HashMap<String, ArrayList<String>> resultMap = null;
                    try
                    {
                        // A failed push means this map is already being loaded further up the call
                        // stack, so loading it again would recurse without end.
                        if (ldc.push(nameOfMap) == false)
                        {
                            throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInParamMap,
                                    nameOfMap);
                        }

                        // Now invoke loadFrom method to get the map loaded
                        resultMap = loadFromDatabase(connection.getModelName(), keyRef, valRef,
                                detailFilter, nameOfMap, execEnv);
                    }
                    catch (UnresolvedParameterException upe)
                    {
                        // During a getParameters operation, a query that still needs parameter
                        // values gets one placeholder row instead of failing. The row holds the
                        // map's default if it has one, else a sample value for the value item's
                        // type, and it is returned without being cached.
                        if ("getParameters".equals(execEnv.getRequestEnvironment()
                                .getOperationName()))
                        {
                            resultMap = new HashMap<String, ArrayList<String>>();
                            ArrayList<String> values = new ArrayList<String>();
                            if (defaultVal != null)
                            {
                                values.add(defaultVal);
                            }
                            else
                            {
                                values.add(getDummyValue(valRef));
                            }
                            // The placeholder sits under the requested key, which is null for a
                            // full load.
                            resultMap.put(key, values);
                            return resultMap;
                        }
                        // In any other operation the missing-parameter condition goes up to the
                        // caller unchanged.
                        throw upe;
                    }
                    finally
                    {
                        // Popped on every exit, including the early return and the rethrow, so the
                        // chain lists only loads still in progress.
                        ldc.pop();
                    }
                    // Null from loadFromDatabase means the result lacked the expected dataset
                    // shape; nothing is cached.
                    if (resultMap == null)
                    {
                        return null;
                    }

                    // Populate a map within the coordinator for future access
                    ParameterMapsApp aMap = new ParameterMapsApp(name,
                            IParameterMaps.EPRIORITY.MODEL.getKey());
                    // Each load becomes its own map in the coordinator, holding the default and
                    // every loaded key with all its values in read order.
                    aMap.setDefault(name, defaultVal);
                    for (Map.Entry<String, ArrayList<String>> entry : resultMap.entrySet())
                    {
                        aMap.setArray(name, entry.getKey(), entry.getValue());
                    }
                    // Registered under the map name; later lookups find it through
                    // getAllMapsWithMapName and getSpecificMap.
                    qiPAC.addParameterMap(aMap);

                    // The load time is the wall clock at registration; dataIsTooOld adds fr to it
                    // and compares the sum with the request start.
                    ageOfMaps.put(aMap, new TimeInfo(System.currentTimeMillis(), fr));

                    // only mark the map as fully loaded if we did a full load
                    if (null == detailFilter)
                    {
                        // A key-filtered load holds one key only, and marking it full would make
                        // later lookups skip loading the other keys.
                        recordQIMapAllEntriesLoaded(nameOfMap);
                    }
                    return resultMap;
                }
            }
        }

        // Null means no query-item map of this name exists.
        return null;
    }

    /**
     * Actually load the entries using the transformation framework and return a map of all entries found
     * 
     * @param modelName
     *            name of the model to query
     * @param keyRef
     *            reference of the key query item
     * @param valueRef
     *            reference of the value query item
     * @param detailFilter
     *            key to filter on, or null to load all entries
     * @return a map of all entries found
     */
    private HashMap<String, ArrayList<String>> loadFromDatabase(String modelName, String keyRef,
            String valueRef, String detailFilter, String mapName, ExecutionEnvironment execEnv)
    {
        // Runs the generated query through the transformation engine in a child planning and
        // execution environment and gathers its rows into a key-to-values map. Null is returned
        // unless there is exactly one dataset with one edge, one rowset and two columns.
        RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);

        // Use separate execution and request environments, this ensures that
        // the state in the current planning and execution environment doesn't
        // interfere with the parameter maps query
        PlanningEnvironment subPlanEnv = V5SubQueryBuilder.createPlanningEnvironment(execEnv,
                planEnv);
        ExecutionEnvironment subExecEnv = subPlanEnv.getExecutionEnvironment();
        RequestEnvironment subReqEnv = subExecEnv.getRequestEnvironment();

        // The query is built against the child planning environment, so its nodes belong to the
        // sub-request.
        V5QuerySet v5QuerySet = createQuery(modelName, keyRef, valueRef, detailFilter,
                subPlanEnv);
        // The result definition is needed here only to add query feedback during validation.
        V5QueryResultDefinition v5QueryResultDefiniton = (V5QueryResultDefinition) v5QuerySet
                .getFirstChildByType(V5NodeTypeEnum.QUERYRESULTDEFINITION);

        // If validation is at info level, these properties will be stored in a
        // nag message
        boolean validationAtInfoLevel = "validate".equals(reqEnv.getOperationName())
                && reqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT;
        // At validate with info severity, the generated and native command texts are requested as
        // query feedback so they can go into the nag below.
        if (validationAtInfoLevel)
        {
            v5QueryResultDefiniton.addQueryFeedback("NorbeviaCommandText");
            v5QueryResultDefiniton.addQueryFeedback("nativeCommandText");
        }

        // The child request runs as an execution whatever the outer operation is, so the engine
        // produces a dataset.
        subReqEnv.setOperationName("execute");

        // Unresolved parameters are removed from the child request for the run and put back
        // afterwards, on the normal path and on the missing-parameter path alike, so the parameter
        // set ends with the entries it started with.
        Parameters parameters = subReqEnv.getRequestParameters();
        Parameters unresolvedParams = parameters.getUnresolvedParameters();
        for (Parameter parameter : unresolvedParams.values())
        {
            parameters.removeParameter(parameter.getName());
        }
        try
        {
            // The execution begins here
            TransformationEngine.getInstance().applyTransformations(v5QuerySet, subPlanEnv);
        }
        catch (UnresolvedParameterException upe)
        {
            parameters.putAll(unresolvedParams);
            // Rethrown against the outer request environment, with the query set and the restored
            // parameters attached.
            throw new UnresolvedParameterException(reqEnv, v5QuerySet, parameters);
        }
        parameters.putAll(unresolvedParams);

        // Examine and return all the results
        IXQEQueryNode[] results = v5QuerySet.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
        if (null != results && results.length == 1)
        {
            RSAPIDataset dataset = ((RSAPIDataset) results[0]);

            if (validationAtInfoLevel)
            {
                // The nag records the dataset name, the map name, the generated SQL and the text
                // of each native SQL node found below the dataset.
                NagParameterMapBasedQueryItemSubquery nag = new NagParameterMapBasedQueryItemSubquery();
                nag.setActualQueryName(dataset.getName());
                nag.setParameterMapName(mapName);
                nag.setNorbeviaSQL(dataset.getNorbeviaSQL());

                // Record the native sql of the sub query
                for (IXQEQueryNode xSql : findNativeSqlNodes(dataset))
                {
                    nag.addNativeSQL(((XSql) xSql).getSqlText());
                }
                execEnv.addNag(nag);
            }

            // Any shape other than one edge, one rowset and two columns yields null, which
            // loadFromModel treats as no data.
            if (dataset.getNumEdges() != 1)
            {
                return null;
            }
            RSAPIEdge edge = dataset.getEdge(0);
            if (edge.getNumRowsets() != 1)
            {
                return null;
            }
            RSAPIRowset rowset = edge.getRowset(0);
            if (rowset.getNumColumns() != 2)
            {
                return null;
            }

            // One-element arrays because the executor takes one start row and one row count per
            // edge; reading starts at row 1.
            int[] startRowNumbers = new int[1];
            int[] numRows = new int[1];
            startRowNumbers[0] = 1; // Don't do pagination for queryitem maps
            numRows[0] = 0;
            boolean includeContext = false;
            boolean includeContextValues = false;

            RSAPIPartialDataset partialDataset = null;
            // A new map is filled on each load, and a repeated key collects its values in read
            // order.
            HashMap<String, ArrayList<String>> theResult = new HashMap<String, ArrayList<String>>();

            // Fetches the rows of the single edge without context data.
            partialDataset = QueryExecutor.getInstance().getPartialDataset(dataset, startRowNumbers,
                    numRows, includeContext, includeContextValues, subExecEnv);

            try
            {
                // setPlanningActive is called with the child request before the rows are read and
                // formatted.
                subPlanEnv.setPlanningActive(subReqEnv);
                RSAPIEdgeIterator it = partialDataset.edgeIterator(0);
                try
                {
                    int numRowsRead = 0;
                    // Read once per load. OFF keeps each column's plain toString text, while any
                    // other setting applies the display formats of getFormatedValueStr, so the
                    // same key can be stored as different text depending on the governor.
                    boolean bGovernorSettingIsOFF = execEnv.getGovernors()
                            .getFormatQueryItemsForParameterMaps() == Governors.FormatQueryItemsForParameterMaps.OFF;
                    while (it.hasNext())
                    {
                        RSAPIRow row = it.next();
                        // Column 0 is read as the key and column 1 as the value, matching the
                        // ki-then-vi order that createQuery puts in the group body.
                        IValue kval = row.getColumn(0);
                        IValue vval = row.getColumn(1);

                        if (bGovernorSettingIsOFF)
                        {
                            convertToNonFormattedString(kval, vval, theResult);
                        }
                        else
                        {
                            convertToFormattedString(kval, vval, theResult);
                        }

                        // Only the first row's key type is checked, and only under validation at
                        // info level; a double or float key adds one nag naming the map, the type
                        // and cast.
                        if (numRowsRead == 0 && validationAtInfoLevel)
                        {
                            IDataType dataType = kval.getDataType();
                            if ((dataType == DoubleType.DOUBLETYPE)
                                    || (dataType == FloatType.FLOATTYPE))
                            {
                                String dataTypeName = dataType.getTypeName();
                                IMessageKey.Param3 messageKey = XQEMessageKeys.PLN_ParameterMapQueryItemDoubleFloatKey;

                                Locale locale = XQEMessages.getCurrProductLocale();
                                String nagmsg = XQEMessages.getMessage(messageKey, locale, mapName,
                                        dataTypeName, "cast"); //$NON-NLS-1$
                                execEnv.addNag(nagmsg);
                            }
                        }
                        numRowsRead++;

                    }
                }
                finally
                {
                    // The iterator is closed before the partial dataset and the result set are
                    // released.
                    it.close();
                }
            }
            finally
            {
                // Released even when reading or formatting throws.
                partialDataset.release();
                dataset.releaseResultset(subExecEnv);
            }
            return theResult;
        }
        return null;
    }

    /**
     * Builds a query set with one query, q1, over the model. It selects two non-aggregated items,
     * ki from keyRef and vi from valRef, with local caching and auto summary off. It adds a result
     * definition, qrd1, with one edge whose group body lists ki, then vi, and it returns null when
     * the planning environment has no node factory.
     */
    public V5QuerySet createQuery(String modelName, String keyRef, String valRef,
            String detailFilter, PlanningEnvironment planEnv)
    {
        XQENodeFactory nf = planEnv.getNodeFactory();
        if (nf == null)
        {
            return null;
        }

        String q1 = "q1"; //$NON-NLS-1$
        String ki = "ki"; //$NON-NLS-1$
        String aggregate = "aggregate"; //$NON-NLS-1$
        String vi = "vi"; //$NON-NLS-1$
        String none = "none"; //$NON-NLS-1$
        String refDataItem = "refDataItem"; //$NON-NLS-1$

        V5QuerySet v5QuerySet = (V5QuerySet) nf.createNode(V5NodeTypeEnum.QUERYSET); // querySet
        // The query set's model path and the source's model both name the model being queried.
        v5QuerySet.setStringPropertyValue("modelPath", modelName); //$NON-NLS-1$

        v5QuerySet.addToIndex();

        IXQEQueryNode v5Query = nf.createNode(V5NodeTypeEnum.QUERY); // query
        v5Query.setPropertyValue(NAME, q1);
        v5QuerySet.addChild(v5Query);

        V5Source v5Source = (V5Source) nf.createNode(V5NodeTypeEnum.SOURCE); // source
        v5Source.setModel(modelName);
        v5Query.addChild(v5Source);

        // Turn off the local cache for this query
        v5Query.setPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(), false);
        v5Query.setPropertyValue("containsQueryHint", true); //$NON-NLS-1$

        IXQEQueryNode v5Selection = nf.createNode(V5NodeTypeEnum.SELECTION); // selection
        v5Selection.setPropertyValue("autoSummary", false); //$NON-NLS-1$
        v5Query.addChild(v5Selection);

        // The filter compares the key item with the key as a quoted literal, e.g. keyRef [M].[K]
        // and key it's give [M].[K] = 'it''s'.
        if (detailFilter != null)
        {
            IXQEQueryNode v5DetailFilters = nf.createNode(V5NodeTypeEnum.DETAILFILTER); // detailFilters
            v5Query.addChild(v5DetailFilters);
            IXQEQueryNode v5FilterExpression = nf.createNode(V5NodeTypeEnum.FILTEREXPRESSION); // filterExpression
            v5DetailFilters.addChild(v5FilterExpression);
            // quotes in the key are doubled so the key stays a string literal
            v5FilterExpression.setPropertyValue("expression", keyRef + " = '" //$NON-NLS-1$
                    + detailFilter.replace("'", "''") + "'"); //$NON-NLS-1$
        }

        IXQEQueryNode v5DataItem = nf.createNode(V5NodeTypeEnum.DATAITEM); // dataItem
        v5DataItem.setPropertyValue(NAME, ki);
        // An aggregate of none keeps each item's detail values.
        v5DataItem.setPropertyValue(aggregate, none);
        v5Selection.addChild(v5DataItem);
        IXQEQueryNode v5Expression = nf.createNode(V5NodeTypeEnum.EXPRESSION); // expression
        v5Expression.setPropertyValue("expression", keyRef); //$NON-NLS-1$
        v5DataItem.addChild(v5Expression);

        v5DataItem = nf.createNode(V5NodeTypeEnum.DATAITEM); // dataItem
        v5DataItem.setPropertyValue(NAME, vi);
        v5DataItem.setPropertyValue(aggregate, none);
        v5Selection.addChild(v5DataItem);
        v5Expression = nf.createNode(V5NodeTypeEnum.EXPRESSION); // expression
        v5Expression.setPropertyValue("expression", valRef); //$NON-NLS-1$
        v5DataItem.addChild(v5Expression);

        V5QueryResultDefinition v5QueryResultDefiniton = (V5QueryResultDefinition) nf
                .createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION); // queryResultDefinition
        // refQuery ties the result definition to q1 by its name.
        v5QueryResultDefiniton.setPropertyValue("refQuery", q1); //$NON-NLS-1$
        v5QueryResultDefiniton.setPropertyValue(NAME, "qrd1"); //$NON-NLS-1$
        v5QuerySet.addChild(v5QueryResultDefiniton);

        IXQEQueryNode v5Edge = nf.createNode(V5NodeTypeEnum.EDGE); // edge
        v5Edge.setPropertyValue(NAME, "e"); //$NON-NLS-1$
        v5QueryResultDefiniton.addChild(v5Edge);
        IXQEQueryNode v5EdgeGroup = nf.createNode(V5NodeTypeEnum.EDGEGROUP); // edgeGroup
        v5Edge.addChild(v5EdgeGroup);
        IXQEQueryNode v5ValueSet = nf.createNode(V5NodeTypeEnum.VALUESET); // valueSet
        v5ValueSet.setPropertyValue(NAME, "vs"); //$NON-NLS-1$
        v5EdgeGroup.addChild(v5ValueSet);
        IXQEQueryNode v5GroupBody = nf.createNode(V5NodeTypeEnum.GROUPBODY); // groupBody
        v5GroupBody.setPropertyValue(NAME, "gb"); //$NON-NLS-1$
        v5ValueSet.addChild(v5GroupBody);
        // The two references put ki first and vi second, which fixes the column order that
        // loadFromDatabase reads.
        IXQEQueryNode v5DataItemRef = nf.createNode(V5NodeTypeEnum.DATAITEMREF);
        v5DataItemRef.setPropertyValue(refDataItem, ki);
        v5GroupBody.addChild(v5DataItemRef);
        v5DataItemRef = nf.createNode(V5NodeTypeEnum.DATAITEMREF);
        v5DataItemRef.setPropertyValue(refDataItem, vi);
        v5GroupBody.addChild(v5DataItemRef);

        return v5QuerySet;
    }

    @Override
    public String get(String key) throws XQERuntimeException
    {
        // We should not be using this for MFW models, since all QIMaps will
        // be queried using a name
        return null;
    }

    /**
     * Returns one value per key, the last of its values, e.g. a key with values a then b maps to
     * b. A map not yet fully loaded is loaded in full first; a fully loaded one is read from the
     * cache with no freshness check and no lock. Null means no query-item map has this name.
     */
    @Override
    public Map<String, String> getAllEntries(String nameOfMap)
    {
        Map<String, String> entries = null;
        if (!qiMapAllEntriesLoaded(nameOfMap))
        {
            Map<String, ArrayList<String>> temp = loadFromModel(nameOfMap, null);
            if (temp == null)
            {
                return null;
            }

            entries = new HashMap<String, String>();
            for (Map.Entry<String, ArrayList<String>> entry : temp.entrySet())
            {
                ArrayList<String> val = entry.getValue();
                entries.put(entry.getKey(), val.get(val.size() - 1));
            }
            recordQIMapAllEntriesLoaded(nameOfMap);
        }
        else
        {
            entries = qiPAC.getAllEntries(nameOfMap);
        }
        return entries;
    }

    /**
     * Same three-path lookup as get, but returns every value of the key. When none is found, the
     * result is a one-element list holding the map default, which can be null.
     */
    @Override
    public ArrayList<String> getArray(String nameOfMap, String key) throws XQERuntimeException
    {
        ArrayList<String> value = null;
        long startTime = getStartTime();

        synchronized (this)
        {
            if (qiPAC.getAllMapsWithMapName(nameOfMap).isEmpty())
            {
                value = getArrayLoadedFromModel(nameOfMap, key);
            }
            else if (qiMapAllEntriesLoaded(nameOfMap))
            {
                IParameterMaps aMap = qiPAC.getAllMapsWithMapName(nameOfMap).get(0);
                // Enable or disable by invoking dataIsTooOld
                if (dataIsTooOld(aMap, nameOfMap, startTime))
                {
                    qiPAC.removeParameterMap(aMap);
                    ageOfMaps.remove(aMap);
                    mapsAllEntriesLoaded.remove(nameOfMap);
                    value = getArrayLoadedFromModel(nameOfMap, key);
                }
                else
                {
                    value = qiPAC.getArray(nameOfMap, key);
                }
            }
            else
            {
                // Reads whatever partial load holds this key; its freshness is checked next.
                value = qiPAC.getArray(nameOfMap, key);
                IParameterMaps aMap = qiPAC.getSpecificMap(nameOfMap, key);
                // Check if some stale data first
                if (value != null && dataIsTooOld(aMap, nameOfMap, startTime))
                {
                    qiPAC.removeParameterMap(aMap);
                    ageOfMaps.remove(aMap);
                    value = getArrayLoadedFromModel(nameOfMap, key);
                }

                if (value == null)
                {
                    value = getArrayLoadedFromModel(nameOfMap, key);
                }
            }
        }

        if (value == null)
        {
            // A list is always returned, never null.
            value = new ArrayList<String>();
            String val = qiPAC.getDefault(nameOfMap);
            value.add(val);
        }
        return value;
    }

    @Override
    public ArrayList<String> getArray(String key) throws XQERuntimeException
    {
        // Lookups without a map name go to the map named _env.
        return getArray("_env", key); //$NON-NLS-1$
    }

    /**
     * Returns every key with all its values. A map not marked fully loaded is queried in full, and
     * that load records it as full; a fully loaded map comes from the cache without a freshness
     * check.
     */
    @Override
    public Map<String, ArrayList<String>> getArrayAllEntries(String nameOfMap)
    {
        Map<String, ArrayList<String>> entries = null;

        if (!qiMapAllEntriesLoaded(nameOfMap))
        {
            // A full load records the map as fully loaded; null when the map does not exist.
            entries = loadFromModel(nameOfMap, null);
        }
        else
        {
            entries = qiPAC.getArrayAllEntries(nameOfMap);
        }

        return entries;
    }

    /**
     * Asks the model for the default only while nothing of this name is cached; after a load, the
     * coordinator's default is used, which that load set from the model. Null means the map is not
     * in the model or has no default.
     */
    @Override
    public String getDefault(String nameOfMap)
    {
        String defaultValue = null;
        if (qiPAC.getAllMapsWithMapName(nameOfMap).isEmpty())
        {
            String query = String.format(queryParameterMapByName, nameOfMap);

            MFWMultiRequestHandle entryFound = getConnection().queryHandle(getHandle(), query);
            if (null != entryFound)
            {
                defaultValue = getConnection().queryValue(entryFound,
                        MFWModelRes.getInstance().RID_defaultValue, new short[]
                        {});
            }
            else
            {
                defaultValue = null;
            }
        }
        else
        {
            defaultValue = qiPAC.getDefault(nameOfMap);
        }

        return defaultValue;
    }

    /**
     * Loaded once; a model with no query-item maps gives an empty array, not null, so later calls
     * still skip the reload.
     */
    @Override
    public String[] getMapNames()
    {
        if (mapNames == null)
        {
            loadMapNamesFromModel();
        }
        return mapNames;
    }

    private void loadMapNamesFromModel()
    {
        ArrayList<String> mapNamesArrayList = new ArrayList<String>();
        
        // Handles of the name of every parameter map; each handle's parent is the map itself.
        MFWMultiRequestHandle[] mapHandle = queryHandles(MFWModelRes.getInstance().RID_parameterMap, new short[] {MFWModelRes.getInstance().RID_name} );
        if (null != mapHandle)
        {
            for (MFWMultiRequestHandle aMap : mapHandle)
            {
                // Maps without a query-item mapping are left out.
                if (getConnection().queryHandle(aMap.getParent(), 
                        MFWModelRes.getInstance().RID_queryItemMap, new short[] { }) != null)
                {
                    // queryValue on the name handle reads the name text.
                    mapNamesArrayList.add(getConnection().queryValue(aMap));
                }
            }
        }
        String[] mapNamesArray = mapNamesArrayList.toArray(new String[mapNamesArrayList.size()]);
        mapNames = mapNamesArray;
    }
    

    @Override
    public int getPriority()
    {
        return priority;
    }

    /**
     * The default goes only into the coordinator; the model is not changed.
     */
    @Override
    public void setDefault(String nameOfMap, String value)
    {
        qiPAC.setDefault(nameOfMap, value);
    }

    @Override
    public void setPriority(int newPriority)
    {
        priority = IParameterMaps.EPRIORITY.MODEL.getKey();
    }

    /**
     * A map counts as fully loaded once its name is recorded; get and getArray remove the name
     * when they drop stale data, until a full load records it again.
     */
    private boolean qiMapAllEntriesLoaded(String nameOfMap)
    {
        // Checks presence only; the stored value is never read.
        return mapsAllEntriesLoaded.containsKey(nameOfMap);
    }

    /**
     * Marks the map as fully cached until get or getArray find it stale.
     */
    private void recordQIMapAllEntriesLoaded(String nameOfMap)
    {
        mapsAllEntriesLoaded.put(nameOfMap, true);
    }

    /**
     * Read lazily from the model; a null result is queried again on the next call.
     */
    @Override
    public String getID()
    {
        if (id == null)
        {
            id = queryValue(MFWModelRes.getInstance().RID_ID, new short[]
            { });
        }
        return id;
    }

    /**
     * Find native sql nodes for the parameter map logging purposes
     * 
     * @param root
     * @return the native sql nodes found below root
     */
    private List<IXQEQueryNode> findNativeSqlNodes(IXQEQueryNode root)
    {
        // Collects native SQL nodes depth-first, each node before its children, children left to
        // right.
        List<IXQEQueryNode> nodeList = new ArrayList<IXQEQueryNode>();
        findNativeSqlNodes(root, nodeList);
        return nodeList;
    }

    /**
     * Recursively traverse the tree looking for native nodes
     * 
     * @param aNode
     * @param nodeList
     */
    private void findNativeSqlNodes(IXQEQueryNode aNode, List<IXQEQueryNode> nodeList)
    {
        // Matches nodes of the native SQL type at any depth, the root included.
        if (aNode instanceof XSql)
        {
            nodeList.add(aNode);
        }
        for (int i = 0; i < aNode.getNumberChildren(); i++)
        {
            findNativeSqlNodes(aNode.getChild(i), nodeList);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.util.IParameterMaps#getHiddenProperty
     */
    @Override
    public boolean getHiddenProperty(String mapName)
    {
        // True only when the model's hidden property is true ignoring case, as Boolean.valueOf
        // reads it; a missing map or property gives false.
        String hiddenProperty = getHiddenPropertyFromModel(mapName);

        if (hiddenProperty != null)
        {
            return Boolean.valueOf(hiddenProperty).booleanValue();
        }
        return false;
    }

    /**
     * Load the required parameter map from the model to determine if it is hidden
     * 
     * @param mapName
     *            name of the map to load
     * @return the hidden property, or null if the map was not found
     */
    private String getHiddenPropertyFromModel(String mapName)
    {
        // Queries the model on every call; the result is not cached.
        String hiddenProperty = null;
        String query = String.format(queryParameterMapByName, mapName);
        
        MFWMultiRequestHandle entryFound = getConnection().queryHandle(getHandle(), query);
        if (null != entryFound) 
        {
            hiddenProperty = getConnection().queryValue(entryFound,
                    MFWModelRes.getInstance().RID_hidden, new short[]
                    {});
        }

        return hiddenProperty;
    }

    /**
     * Gets the value by load the value from the model
     * 
     * @param key
     * @return the value of the key if present
     */
    private String getValueLoadedFromModel(String nameOfMap, String key)
    {
        // Returns the last of the key's values, as getAllEntries does; null when the map or key is
        // absent.
        String value = null;
        ArrayList<String> temp = getArrayLoadedFromModel(nameOfMap, key);
        if (temp != null)
        {
            value = temp.get(temp.size() - 1);
        }
        return value;
    }

    /**
     * Gets the values of the key by loading them from the model
     * 
     * @return the values of the key, or null if the map or the key is absent
     */
    private ArrayList<String> getArrayLoadedFromModel(String nameOfMap, String key)
    {
        // Loads the map, or only the key when the map loads as needed, and picks this key's list
        // out of the result. loadFromModel caches the load except for the getParameters
        // placeholder.
        HashMap<String, ArrayList<String>> loaded = loadFromModel(nameOfMap, key);
        return loaded == null ? null : loaded.get(key);
    }

    /**
     * Stale when the load time plus the max age is earlier than the request start; a negative max
     * age never expires. Loaded at 10,000 ms with a max age of 60,000 ms and a request starting at
     * 75,000 ms gives 70,000 < 75,000, so the map is stale. aMap must have an ageOfMaps entry, and
     * each check logs an expired or still-good message.
     */
    private Boolean dataIsTooOld(IParameterMaps aMap, String nameOfMap, long startTime)
    {
        // Check to see if the data needs refresh
        long createdTime = ageOfMaps.get(aMap).getCreatedTime();
        long mapAge = ageOfMaps.get(aMap).getMaxAgeInMilliSeconds();
        if (mapAge < 0)
        {
            return false;
        }
        else if (createdTime + mapAge < startTime)
        {
            // Log a warning to warn that the data needs to be refreshed
            IMessageKey.Param1 messageKey = XQEMessageKeys.FRE_FreshnessExpired;

            Locale locale = XQEMessages.getCurrProductLocale();
            FreshnessLogger.log(XQEMessages.getMessage(messageKey, locale, nameOfMap));
            return true;
        }
        IMessageKey.Param1 messageKey = XQEMessageKeys.FRE_FreshnessGood;
        Locale locale = XQEMessages.getCurrProductLocale();
        FreshnessLogger.log(XQEMessages.getMessage(messageKey, locale, nameOfMap));
        return false;
    }

    /*
     * Get the request start time
     */
    private long getStartTime()
    {
        // Gives the request start in epoch milliseconds from the startTime element of the request
        // info, read as UTC text. When the element is missing, the current time is used and
        // written back, so later lookups in the same request compare against the same instant.
        // Text that fails to parse leaves -1, and with -1 no map with a non-negative age is found
        // stale.
        ExecutionEnvironment execEnv = ((ExecutionEnvironment) ExecutionEnvironmentContext
                .getExecutionEnvironment());
        RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
        long startTime = -1;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$
        // The pattern ends in a literal Z, so the zone is set to GMT for the text to be read and
        // written as UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$

        // get the time of request
        Element infoElem = reqEnv.getInfo();
        if (infoElem == null)
        {
            // fail safe measure, if there is no info element, create one
            infoElem = DocumentHelper.createElement("info"); //$NON-NLS-1$
            reqEnv.setInfo(infoElem);
        }
        Element startTimeElem = infoElem.element(START_TIME);
        if (startTimeElem == null)
        {
            // fail safe measure, if there is no start time element, create one
            startTime = System.currentTimeMillis();
            // The text comes from a second clock read, so it can be a little later than the value
            // returned.
            String startTimeString = dateFormat.format(new Date(System.currentTimeMillis()));
            startTimeElem = infoElem.addElement(START_TIME);
            startTimeElem.setText(startTimeString);
        }
        else
        {
            String startTimeString = startTimeElem.getText();
            startTimeString = startTimeString.trim();

            try
            {
                java.util.Date date = dateFormat.parse(startTimeString);
                startTime = date.getTime();
            }
            catch (ParseException e)
            {
            }
        }
        return startTime;
    }

    /**
     * Local class to store created time,and freshness(max age) information
     * 
     */
    private class TimeInfo
    {
        /**
         * Wall-clock time in milliseconds when the map was registered.
         */
        long createdTime = 0;
        /**
         * Freshness in milliseconds; -1 means the map never expires.
         */
        int maxAgeInMilliSeconds = 0;

        TimeInfo(long theCreatedTime, int theMaxAgeInMilliSeconds)
        {
            createdTime = theCreatedTime;
            maxAgeInMilliSeconds = theMaxAgeInMilliSeconds;
        }

        public long getCreatedTime()
        {
            return createdTime;
        }

        public void setCreatedTime(long theCreatedTime)
        {
            createdTime = theCreatedTime;
        }

        public int getMaxAgeInMilliSeconds()
        {
            return maxAgeInMilliSeconds;
        }

        public void setMaxAgeInMilliSeconds(int theMaxAgeInMilliSeconds)
        {
            maxAgeInMilliSeconds = theMaxAgeInMilliSeconds;
        }
    }

	/**
	 * Together with isQueryItemMap, reports this as the query-item kind of parameter map rather
	 * than a model map.
	 */
	@Override
	public boolean isModelMap()
	{
		return false;
	}
	
	@Override
	public boolean isQueryItemMap()     
	{
		return true;
	}
	
	/**
	 * Builds the placeholder used when a getParameters request cannot resolve the map query. Any
	 * numeric type of the value item gets 1, and the listed date, time and interval type codes get
	 * a sample literal in their text form. Any other type, or an item with no data type, gets an
	 * empty string.
	 */
	public String getDummyValue(String valRef)
	{
		IMetadata md = getConnection().bindMetadataReference(valRef);
		 IDataType dt = md.getDataType();
		 String dummyVal = "";
		 if(dt != null)
		 {
      		if (dt.isNumeric())
      		{
      			dummyVal = "1";
      		}
      		else
      		{
      			// sample values for the CCL type codes of the date, time and interval types
      			switch (dt.getCCLTypeCode())
      			{
      				case DataTypeCode.CCLDTYPEYMINTERVAL:
      					dummyVal = "1-02"; 
      					break;
      				case DataTypeCode.CCLDTYPETIMETZ:
      					dummyVal = "12:00:00.000-05:00";
      					break;
      				case DataTypeCode.CCLDTYPETIMESTAMPTZ:
      					dummyVal = "2006-05-01 12:00:00.000";
      					break;
      				case DataTypeCode.CCLDTYPEDATE2:
      					dummyVal = "2006-05-01"; 
      					break;
      				case DataTypeCode.CCLDTYPETIME2:
      					dummyVal = "12:00:00.000";
      					break;
      				case DataTypeCode.CCLDTYPETIMESTAMP2:
      					dummyVal = "2006-05-01 12:00:00.000-05:00";
      					break;
      				case DataTypeCode.CCLDTYPEINTERVAL2:
      					dummyVal = "1 02:03:04.000";
      					break;
      				default:
      					dummyVal = "";
      			}
      		}
      	}
		return dummyVal;
	}
	/**
	 * Adds the row's value under its key, both as their plain strings; the values of a repeated key
	 * are kept in read order.
	 */
	private static void convertToNonFormattedString(IValue kval, IValue vval, HashMap<String, ArrayList<String>> theResult)
	{
		// computeIfAbsent creates the list on a key's first row, e.g. rows (A,1), (A,2), (B,3)
		// give A=[1,2] and B=[3].
		theResult.computeIfAbsent(kval.toString(), k -> new ArrayList<String>()).add(vval.toString());
	}

	/**
	 * Adds the row's value under its key, both in the display formats of getFormatedValueStr.
	 */
	private void convertToFormattedString(IValue kval, IValue vval, HashMap<String, ArrayList<String>> theResult)
	{
		// The casts require both columns to be Value instances.
		theResult.computeIfAbsent(getFormatedValueStr((Value) kval), k -> new ArrayList<String>())
				.add(getFormatedValueStr((Value) vval));
	}

	/**
	 * Dispatches on the data type to a display formatter. Exact numerics are tested before other
	 * numerics, and each with-zone type before its plain one, so a type matching both goes to the
	 * earlier branch. Any other type uses toString.
	 */
	String getFormatedValueStr(Value value)
    {
        String valueString = new String();
        IDataType dataType = value.getDataType();

        if (dataType instanceof ExactNumericType)
        {
            valueString = getExactNumericValue(value);
        }
        else if (dataType instanceof NumericType)
        {
            valueString = getNumericValue(value);
        }
        else if (dataType instanceof TimestampWithTZType)
        {
            valueString = getTimeStampTZValue(value);
        }
        else if (dataType instanceof TimestampType)
        {
            valueString = getTimeStampValue(value);
        }
        else if (dataType instanceof IntervalYearMonthType)
        {
            valueString = getIntervalYearMonthValue(value);
        }
        else if (dataType instanceof IntervalDayTimeType)
        {
            valueString = getIntervalDayTimeValue(value);
        }
        else if (dataType instanceof DateType)
        {
            valueString = getDateValue(value);
        }
        else if (dataType instanceof TimeWithTZType)
        {
            valueString = getTimeWithTZValue(value);
        }
        else if (dataType instanceof TimeType)
        {
            valueString = getTimeValue(value);
        }
        else
        {
        	valueString = value.toString();
        }

        return valueString;

    }
	
	
	 /**
	  * Formats the time part as getTimeValue does and appends the zone offset from addTimeZone.
	  */
	 private String getTimeWithTZValue(Value value)
	 {
	    	String timeValueString = getTimeValue(value);
	        TimeWithTZValue ttzValue = (TimeWithTZValue)value;
	        return addTimeZone(timeValueString, ttzValue.getTimeZoneHour(), ttzValue.getTimeZoneMinute());
	 }

	    /**
	     * Formats a time through the i18n Calendar and DateTimeFormat: the hour pattern depends on
	     * the hour, milliseconds are appended only from 1,000,000 ns, and the AM/PM marker comes
	     * last. A time with 5,000,000 ns gives the formatted time, then .005, then the marker.
	     */
	    private String getTimeValue(Value value)
	    {

	    	TimeValue timeValue = (TimeValue)value;	    			
			Calendar cal = new Calendar();				
			int hour = timeValue.getHour();

			// The month is passed one lower than the value holds.
			cal.set(timeValue.getYear(), timeValue.getMonth() -1 , timeValue.getDay(), hour, timeValue.getMinute(), timeValue.getSecond() );		

			String tsFormatString = null;
			if ((hour >= 0 && hour <  NUMBER_TEN) || (hour >= NUMBER_THIRTEEN && hour <= NUMBER_TWENTYTWO))
			{
				tsFormatString = "h:mm:ss";
			}
			else
			{
				tsFormatString = "hh:mm:ss";
			}
			
			DateTimeFormat fmt = new DateTimeFormat(tsFormatString, null);				
			String valueString = fmt.format(cal);
			
			int nanoSeconds = timeValue.getNanoseconds();
			if (nanoSeconds >= FOR_NANO_SECONDS)
			{
				//format ms					
				//1 ns = 1/1000000 ms, so only output ms, in decimial format.
				valueString = valueString +"." + getMillisecondsString(nanoSeconds);				
			}
			
			// The marker is formatted separately, so the milliseconds can go between the seconds
			// and the marker.
			DateTimeFormat fmtForAmPm = new DateTimeFormat(STRING_SPACEA, null);
			valueString = valueString + fmtForAmPm.format(cal);
			
			return valueString;
	    	
	    }

	    /**
	     * Date in MMM d, yyyy form, with the time fields set to zero.
	     */
	    private String getDateValue(Value value)
	    {

	    	DateValue dsValue = (DateValue)value;	    			
			Calendar cal = new Calendar();					
			cal.set(dsValue.getYear(), dsValue.getMonth()-1, dsValue.getDay(),0,0,0 );			
			DateTimeFormat fmt = new DateTimeFormat("MMM d, yyyy", null);				
			String valueString = fmt.format(cal);		
			return valueString;
	    	
	    }

	    /**
	     * Builds a day-to-second interval text, d h:m:s.f, from the field the qualifier starts
	     * with, writing the leading fields as 0 and zero-filled trailing fields. With no
	     * milliseconds, a day qualifier with 2 days gives 2 0:0:0.0 and an hour qualifier with 5
	     * hours gives 0 5:0:0.0. A minute qualifier with 7 minutes gives 0 0:7:0.0, and a second
	     * qualifier with 9 seconds gives 0 0:0:9.0.
	     */
	    private String getIntervalDayTimeValue(Value value)
	    {

	    	String valueString = "";	    			
			IntervalDayTimeValue idValue = (IntervalDayTimeValue)value;
			// The descriptor decides both the first field written, through startsWith, and the
			// last, through endsWith.
			String descriptor = ((IntervalDayTimeType)value.getDataType()).getQualifier().getDescriptor();
			if (descriptor.startsWith("day")) //$NON-NLS-1$
			{
	        	// only output "-" for negative interval
	        	if (idValue.getSign() == -1 )
	        	{
	        		valueString = STRING_MINUS;
	        	}
	    	
	    		valueString = valueString + idValue.getDay();

	    		// For qualifier like "day", "day to hour", "day to second(x)", if all fields are 0's, then leave that;
				if ( idValue.getHour() == 0 && 
					 idValue.getMinute() == 0 &&
					 idValue.getSecond() == 0 &&
					 idValue.getNanoseconds() < FOR_NANO_SECONDS)
				{
					valueString = valueString +STRING_SPACE+STRING_ZERO+STRING_COLONZEROCOLONZERODOTZERO;
					return valueString;
				}

				// When a day descriptor ends in none of hour, minute or second, only the day
				// number is written.
				if (descriptor.endsWith(STRING_HOUR))
				{
					valueString = valueString +STRING_SPACE+ idValue.getHour()+STRING_COLONZEROCOLONZERODOTZERO;
				}
				else if (descriptor.endsWith(STRING_MINUTE))
				{
					valueString = valueString +STRING_SPACE+ idValue.getHour()+STRING_COLON+idValue.getMinute()+STRING_COLONZERODOTZERO;
				}
				else if (descriptor.endsWith(STRING_SECOND))
				{	
					valueString = valueString +STRING_SPACE+ idValue.getHour()+STRING_COLON+idValue.getMinute()+STRING_COLON+idValue.getSecond()+STRING_DOTZERO;
				}
				
	    	}
			else if (descriptor.startsWith(STRING_HOUR))
			{
	        	// only output "-0" for negative interval
	    		if (idValue.getSign() == -1 )
	        	{
	        		// Hour-first qualifiers write a 0 day field first, e.g. 0 5 for five hours; a
	        		// negative interval starts with -0 instead.
	        		valueString = STRING_MINUS + STRING_ZERO + STRING_SPACE;
	        	}
	    		else
	    		{
	    			valueString = STRING_ZERO + STRING_SPACE;
	    		}
				valueString = valueString + idValue.getHour();
				// For qualifier "hour" and "hour to minute", if minute and second are all 0's, leave that;
				if ( idValue.getMinute() == 0 && idValue.getSecond() == 0 )
				{
					// A nonzero fraction falls through, so the later fields and the milliseconds
					// are written.
					if ( idValue.getNanoseconds() < FOR_NANO_SECONDS )
					{
						valueString = valueString+STRING_COLONZEROCOLONZERODOTZERO;
						return valueString;
					}
					
				}
				
				if (descriptor.endsWith(STRING_MINUTE))
				{
					valueString = valueString +STRING_COLON+ idValue.getMinute()+STRING_COLONZERODOTZERO;
				}
				else if (descriptor.endsWith(STRING_SECOND))
				{			    				
					valueString = valueString +STRING_COLON+ idValue.getMinute()+STRING_COLON+ idValue.getSecond()+STRING_DOTZERO;
				}
				
				
			}
			else if (descriptor.startsWith(STRING_MINUTE))
			{
	        	// only output "-0 0:" for negative interval
	    		if (idValue.getSign() == -1 )
	        	{
	        		valueString = STRING_MINUS + STRING_ZERO + STRING_SPACE+STRING_ZERO+STRING_COLON;
	        	}
	    		else
	    		{
	    			valueString = STRING_ZERO + STRING_SPACE+STRING_ZERO+STRING_COLON;
	    		}
				
				valueString = valueString + idValue.getMinute();
				 
				// For qualifier "minute" and "minute to second(x)", if second is 0, leave that;
				if ( idValue.getSecond() == 0 )
				{
					if ( idValue.getNanoseconds() < FOR_NANO_SECONDS )
					{
						valueString = valueString+STRING_COLONZERODOTZERO;
						return valueString;
					}					
				}
												  
				if (descriptor.endsWith(STRING_SECOND))
				{			    		  
					valueString = valueString +STRING_COLON+ idValue.getSecond()+STRING_DOTZERO;
				}
			}
			else if (descriptor.startsWith(STRING_SECOND))
			{
	        	// only output "-0 0:0:" for negative interval
	    		if (idValue.getSign() == -1 )
	        	{
	        		 valueString = STRING_MINUS + STRING_ZERO + STRING_SPACE+STRING_ZERO+STRING_COLON+STRING_ZERO+STRING_COLON;
	        	}
	    		else
	    		{
	    			valueString = STRING_ZERO + STRING_SPACE+STRING_ZERO+STRING_COLON+STRING_ZERO+STRING_COLON;
	    		}
							 
		    	valueString = valueString + idValue.getSecond(); //second
		    	 
				if ( idValue.getNanoseconds() < FOR_NANO_SECONDS )
				{
					valueString = valueString + STRING_DOTZERO;
					return valueString;
				}					
										  
			}
	    
			// append the milliseconds
			if( idValue.getNanoseconds() >= FOR_NANO_SECONDS )
			{
				// Reached only when no early return fired, and milliseconds are added only from
				// 1,000,000 ns; a second qualifier with 9 s and 6,000,000 ns gives 0 0:0:9.006.
				valueString = valueString+STRING_DOT +getMillisecondsString(idValue.getNanoseconds());
			}
			
			return valueString;

	    } // getIntervalDayTimeValue()

	    
	 /**
	  * Whole milliseconds as three zero-padded digits, rounded by the format: 5,000,000 ns gives
	  * 005 and 123,456,789 ns gives 123. Values of 999 ms and above are capped at 999, so
	  * 999,600,000 ns gives 999 rather than rounding up to 1000.
	  */
	 private String getMillisecondsString(int nanoSeconds)
	 {
			//1 ns = 1/1000000 ms, so only output ms, in decimial format.
			float milli = ((float)nanoSeconds/FOR_NANO_SECONDS);
			if (milli >= NUMBER_NINEHUNDREDNINTYNINE)
			{
				milli = NUMBER_NINEHUNDREDNINTYNINE;
			}
		
			return String.format("%1$03.0f", milli); //$NON-NLS-1$
	 }
	 
	   /**
	    * Year-month interval as year-month: 3 years 4 months gives 3-4, 2 years 0 months gives
	    * 2-0, 0 years 5 months gives 5, and all-zero gives 0-0. A negative sign adds a leading
	    * minus, which with zero years gives -0-5 for minus five months.
	    */
	   private String getIntervalYearMonthValue(Value value)
	    {
	    	String valueString ="";
	    	IntervalYearMonthValue iymValue = (IntervalYearMonthValue)value;					
			int year = iymValue.getYear();
			int month = iymValue.getMonth();
			
			if( year == 0 && month == 0 )
			{
				// "0-0" keeps as that.
				return "0-0"; 
			}
						
			if( year != 0 )
			{
				String yearStr = Integer.valueOf(year).toString();
				// Years above 999 go through NumericFormat with grouping off, so no separators
				// appear.
				if( year > NUMBER_NINEHUNDREDNINTYNINE )
				{
					NumericFormat fmt = new NumericFormat();
					fmt.setGroupingUsed(false);
					yearStr = fmt.format(year);
				}
				
				if( iymValue.getSign() == -1) 
				{
					valueString = STRING_MINUS;
				}
				else
				{
					valueString = ""; //$NON-NLS-1$
				}			
				
				valueString = valueString + yearStr;
				
				if( month != 0 )
				{
					valueString = valueString + STRING_MINUS + month;
				}
				else
				{
					valueString = valueString + "-0";
				}
						
			}
			else
			{	
				if( iymValue.getSign() == -1) 
				{
					valueString = STRING_MINUS + Integer.valueOf(year).toString() + STRING_MINUS + month;
				}
				else
				{
					valueString = Integer.valueOf(month).toString();
				}
				
			}
						
			return valueString;	
	    	
	    }


	    /**
	     * Timestamp with an abbreviated month before the time, built the same way as getTimeValue:
	     * milliseconds only from 1,000,000 ns, then the AM/PM marker.
	     */
	    private String getTimeStampValue(Value value)
	    {

	    	TimestampValue tsValue = (TimestampValue)value;	    			
			Calendar cal = new Calendar();				
			int hour = tsValue.getHour();
			int nanoSeconds = tsValue.getNanoseconds();

			cal.set(tsValue.getYear(), tsValue.getMonth() -1 , tsValue.getDay(), hour, tsValue.getMinute(), tsValue.getSecond() );		

			String tsFormatString = null;
			if ((hour >= 0 && hour <  NUMBER_TEN) || (hour >= NUMBER_THIRTEEN && hour <= NUMBER_TWENTYTWO))
			{
				tsFormatString = "MMM d, yyyy h:mm:ss";
			}
			else
			{
				tsFormatString = "MMM d, yyyy hh:mm:ss";
			}
			
			DateTimeFormat fmt = new DateTimeFormat(tsFormatString, null);				
			String valueString = fmt.format(cal);	
			
			if (nanoSeconds >= FOR_NANO_SECONDS)
			{
				//format ms					
		        // only output ms, 1 ns = 1/1000000 ms, so only output ms, in decimial format.
				valueString = valueString +"." + getMillisecondsString(nanoSeconds);						
			}
			
			DateTimeFormat fmtForAmPm = new DateTimeFormat(" a", null);
			valueString = valueString + fmtForAmPm.format(cal);
			
			return valueString;

	    	
	    }
	    /**
	     * Like getTimeStampValue, but with the full month name (MMMM) and the zone offset from
	     * addTimeZone at the end.
	     */
	    private String getTimeStampTZValue(Value value)
	    {
	    	
			TimestampWithTZValue tsValue = (TimestampWithTZValue)value;	    			
			Calendar cal = new Calendar();				
			int hour = tsValue.getHour();
			int nanoSeconds = tsValue.getNanoseconds();

			cal.set(tsValue.getYear(), tsValue.getMonth() -1 , tsValue.getDay(), hour, tsValue.getMinute(), tsValue.getSecond() );		

			String tsFormatString = null;
			if ((hour >= 0 && hour <  NUMBER_TEN) || (hour >= NUMBER_THIRTEEN && hour <= NUMBER_TWENTYTWO))
			{
				tsFormatString = "MMMM d, yyyy h:mm:ss";
			}
			else
			{
				tsFormatString = "MMMM d, yyyy hh:mm:ss";
			}
			
			DateTimeFormat fmt = new DateTimeFormat(tsFormatString, null);				
			String valueString = fmt.format(cal);	
			
			if (nanoSeconds >= FOR_NANO_SECONDS)
			{
				//format ms					
				//1 ns = 1/1000000 ms, so only output ms, in decimial format.
				valueString = valueString +"." + getMillisecondsString(nanoSeconds);						
			}
			
			DateTimeFormat fmtForAmPm = new DateTimeFormat(STRING_SPACEA, null);
			valueString = valueString + fmtForAmPm.format(cal);
			
			valueString = addTimeZone(valueString, tsValue.getTimeZoneHour(), tsValue.getTimeZoneMinute());
					
			return valueString;

	    	
	    }
	    


	    /**
	     * Only the exact float type goes to formatFloat; every other approximate numeric is
	     * formatted as a double.
	     */
	    private String getNumericValue(Value value)
	    {
	    	if(isFloat(value))
			{
				return formatFloat(value);		
			}
			else
			{
				return formatDouble(value);		
			}
	    }

	    private boolean isFloat(Value value)
		{
	    	// Identity check against the factory's float type instance.
	    	return value.getDataType() == DataTypeFactory.getFloatType();		
		}
	    /**
	     * Formats a float with grouping off. The fraction-digit limit becomes 15 minus the index
	     * of the point in a first formatting pass. Outside 1e-7 to 9e9 an exponent pattern is
	     * used, and the float is widened through its decimal text before the final format.
	     */
	    private String formatFloat(Value value)
		{
			NumericValue nv = (NumericValue)value;	

			// Zero returns early; otherwise isScientific would count it as below 1e-7 and print it
			// in exponent form.
			if (nv.getFloat() == 0.0f) 
			{
			      return STRING_ZERO;
			}

			NumericFormat fmt = new NumericFormat();			    
			fmt.setGroupingUsed(false);
			fmt.setMaximumFractionDigits(FLOAT_FRACTIONAL_DIGITS);
			String valueString = fmt.format(nv.getFloat());								
			int decimalPosition = valueString.indexOf("."); //$NON-NLS-1$
			int numberOfFractionalDigits = FLOAT_FRACTIONAL_DIGITS;  // 6 - default scale
			if (decimalPosition > 0)
			{
				numberOfFractionalDigits =  DOUBLE_FRACTIONAL_DIGITS - decimalPosition;
			}
			fmt.setMaximumFractionDigits(numberOfFractionalDigits);
			
			if (isScientific(nv.getDouble()))
			{
				// show up to 6 digits after the decimal point
				fmt.setPattern("0.######E+0"); //$NON-NLS-1$
			}
			
			// go through the decimal text of the float to get the double to format
			double doubleValue = translateFloatToDouble(nv.getFloat());
			return fmt.format(doubleValue);		
		}

	    /**
	     * Zero prints as 0. Otherwise a first pass finds the point: 1234.5 has it at index 4,
	     * leaving 15 - 4 = 11 fraction digits, so the total stays within 15 digits. Magnitudes
	     * outside 1e-7 to 9e9 switch to the exponent pattern.
	     */
	    private String formatDouble(Value value)
		{
			NumericValue nv = (NumericValue)value;	
			if (nv.getDouble() == 0) 
			{
			      return STRING_ZERO;
			}
			NumericFormat fmt = new NumericFormat();
			fmt.setGroupingUsed(false);
			fmt.setMaximumFractionDigits(DOUBLE_FRACTIONAL_DIGITS);
			String valueString = fmt.format(nv.getDouble());								
			int decimalPosition = valueString.indexOf("."); //$NON-NLS-1$
			int numberOfFractionalDigits = DOUBLE_FRACTIONAL_DIGITS;  // 15 - default scale
			// No point in the first pass, as for an integral value, keeps the full 15.
			if (decimalPosition > 0)
			{
				numberOfFractionalDigits =  DOUBLE_FRACTIONAL_DIGITS - decimalPosition;
			}
			fmt.setMaximumFractionDigits(numberOfFractionalDigits);
			
			if (isScientific(nv.getDouble()))
			{
				// show up to 14 digits after the decimal point
				fmt.setPattern(STRING_OVERNINEEPLUSNINE);
			}
			return fmt.format(nv.getDouble());		

		}
			    
	    /**
	     * Widens through the %f text, which keeps six decimals, so 0.1f gives 0.1 instead of the
	     * binary widening 0.10000000149011612.
	     */
	    private double translateFloatToDouble(float floatValue)
	    {
	        String floatStrVal = String.format(Locale.ROOT, "%1$f", floatValue); //$NON-NLS-1$
	        return Double.valueOf(floatStrVal);        
	    }

	    /**
	     * Smallint, integer and long values go to formatInteger; every other exact numeric goes to
	     * formatDecimal.
	     */
	    private String getExactNumericValue(Value value)
	    {
	    	if(isInteger(value))
			{
				return formatInteger(value);		
			}
			else
			{
				return formatDecimal(value);		
			}
	    }
	    /**
	     * Zero prints as 0. Other values lose their trailing zeros, keep any remaining scale as
	     * the fraction-digit limit, and use the 0.###E+0 pattern outside 1e-7 to 9e9.
	     */
	    private String formatInteger(Value value)
	    {
			BigDecimal bdValue = ((ExactNumericValue)value).getBigDecimal();
			if (bdValue.compareTo(new BigDecimal(0)) == 0) 
			{
			      return STRING_ZERO;
			}
			bdValue = bdValue.stripTrailingZeros(); //remove trailing zeros for value 1.22000E+23.
			NumericFormat fmt = new NumericFormat();	
			fmt.setGroupingUsed(false);
			if (bdValue.scale() != 0)
			{
				fmt.setMaximumFractionDigits(bdValue.scale());
			}
			
			if (isScientific(bdValue.doubleValue()))
			{
				fmt.setPattern("0.###E+0");
			}
			
			return fmt.format(bdValue);		
		

		}
	    
		/**
		 * Zero prints as 0. Trailing zeros are removed when there is a scale, then the integer
		 * digits are counted: 12345.678 has text length 9 and scale 3, minus one for the point,
		 * which gives 5. More than 15 integer digits switches to the exponent pattern, and the
		 * fraction-digit limit is the scale.
		 */
		private String formatDecimal(Value value)
		{
			BigDecimal bdValue = ((ExactNumericValue)value).getBigDecimal();
			if (bdValue.compareTo(new BigDecimal(0)) == 0) 
			{
				return STRING_ZERO;
			}
			if (bdValue.scale() != 0)
			{
				bdValue = bdValue.stripTrailingZeros();
			}

			NumericFormat fmt = new NumericFormat();		
			fmt.setGroupingUsed(false);	
			
			// count the digits before the decimal point
			String bdString = bdValue.abs().toString();
			int decimalPosition = bdString.length()-bdValue.scale();
			if (bdString.indexOf(STRING_DOT) >= 0)
			{
				decimalPosition = decimalPosition -1;
			}

			// more than 15 digits before the decimal point: use scientific notation
			if (decimalPosition > DOUBLE_FRACTIONAL_DIGITS)
			{
				fmt.setPattern(STRING_OVERNINEEPLUSNINE);
			}
			
			fmt.setMaximumFractionDigits(bdValue.scale());
			return fmt.format(bdValue);			

		}
		

	    /**
	     * True when the magnitude is below 1e-7 or above 9e9, e.g. 5e-8 and 1e10 are scientific,
	     * while 0.001 and 9e9 itself are not.
	     */
	    private boolean isScientific(Double number) 
	    {
		   	Double temp = Math.abs(number);	  
		   	
	    	if (temp < NUMBER_ONEEMINUSSEVEN)
	    	{
	    		return true;
	    	}
	    	
	    	if (temp > NUMBER_NINEEPLUSNINE)
	    	{
	    		return true;
	    	}
	    	return false;

	    }
	    
	    /**
	     * Only these three value classes count as integers; any other exact numeric is treated as
	     * a decimal.
	     */
	    private boolean isInteger(Value value)
	    {
	    	if (value instanceof SmallintValue)
	    	{
	    		return true;
	    	}
	    	
	    	if (value instanceof IntegerValue)
	    	{
	    		return true;
	    	}

	    	if (value instanceof LongValue)
	    	{
	    		return true;
	    	}
	    	return false;

	    }

	    //append the time zone portion of the string
	    String addTimeZone(String valueString, int hrs, int minutes)
	    {
	    	// Appends GMT and the offset as hours:minutes, padding each to two digits: -5 hours
	    	// gives GMT-05:00, 5 hours 30 minutes gives GMT+05:30, and -10 stays -10. The plus is
	    	// written only for positive hours, so a zero-hour offset shows as GMT00:MM, and a
	    	// negative minute count prints as its absolute value.
	    	String returnStr = valueString;
	    	String strHrs = new String();
	    	String strMins = new String();
	    	
			strHrs = Integer.toString(hrs);
			if (hrs < 0)
			{
				// Two characters for a negative hour means a minus and one digit, so a 0 goes
				// between them.
				if (strHrs.length() == 2)
				{
					String temp = strHrs.substring(0,1);					
					temp  +=STRING_ZERO;
					temp +=strHrs.substring(1,2);
					strHrs = temp;
				}
				else if(strHrs.length() == 1)
				{
					strHrs = STRING_ZERO+strHrs;
				}				
			}
			else
			{				
				if (strHrs.length() == 1)
				{
					strHrs = STRING_ZERO+strHrs;
				}				
								
			}
			
			
			// the sign is only shown on the hours
			if (minutes < 0)
			{
				minutes = -minutes;
			}
			strMins = Integer.toString(minutes);
			if (strMins.length() == 1)
			{					
				strMins = STRING_ZERO+strMins;
			}									
	     		     
	        returnStr += " GMT";  //$NON-NLS-1$
	        
	        if (hrs > 0)
	        {
	            returnStr += "+"; //$NON-NLS-1$
	        }
	        else
	        {
	            returnStr += ""; //$NON-NLS-1$
	        }
	        returnStr += strHrs+STRING_COLON+strMins;

	        return returnStr;
	        
	    }
	    
	    /**
	     * Writes freshness messages to a dedicated trace logger at info level.
	     */
	    private static class FreshnessLogger 
	    {
	    	/**
	    	 * One logger shared by all instances, under the ParameterMapQueryItem.Freshness
	    	 * category.
	    	 */
	    	private static final XQELogger TRACE_LOGGER = XQELog.getLogger(
	    			ServiceEnumeration.XQE, "XQE", //$NON-NLS-1$
	    			"ParameterMapQueryItem.Freshness", LogLevel.INFO); //$NON-NLS-1$
	    	
	    	/**
	    	 * Debug info Tracing -- write a logging message.
	    	 * 
	    	 * @param message the message to be traced
	    	 */
	    	public static void log(String message) 
	    	{
	                TRACE_LOGGER.log(message);
	    	}
	    	
	    } // end FreshnessLogger class
			
			
}
