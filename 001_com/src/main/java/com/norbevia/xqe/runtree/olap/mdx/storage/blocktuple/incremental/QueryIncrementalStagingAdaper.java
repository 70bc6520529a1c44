/*
 * Tracks transaction IDs (TIDs) for a cube's near-real-time updates and turns them into increment
 * IDs, fact-query filter text and a fetch of newly arrived leaf tuples. The constructor calls
 * initialize, which picks a starting TID from a system property or from a MAX query over the TID
 * column, then records it under increment 0. A caller asks getNextIncrementId whether a newer TID
 * exists, reads the new rows with getTupleValuesForCurrentIncrement, and then calls
 * commitIncrement, which moves currentTID up to nextTID and stores it under the new counter. The
 * expression builders look up the TID stored for a given increment ID, and expireIncrementId drops
 * that entry.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.rsapi.RSAPIResultSet;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPQueryResultIterator;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCompoundKeyMapping;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQuery;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryExecuteMetrics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.RolapQueryHelper;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.QueryHelper;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.RolapV5Builder;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderCombination;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderSelection;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.util.ClosableIterator;
import com.norbevia.xqe.util.ClosableIteratorFromIterator;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.primitive.HashMapIntObject;
import com.norbevia.xqe.util.primitive.HashMapObjectInt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Encapsulates logic around increment ID 
 *
 */
public class QueryIncrementalStagingAdaper implements IIncrementStagingAdapter
{
    /**
     * Operator fragments that are joined with column names and TID values into filter text; each
     * carries its own surrounding spaces.
     */
    private static final String EXPRESSION_LTEQ = " <= ";
    private static final String EXPRESSION_GT = " > ";
    private static final String EXPRESSION_NOT_NULL = " <> null";
    private static final String EXPRESSION_IS_NULL = " = null";
    private static final String EXPRESSION_AND = " and ";
    private static final String EXPRESSION_OR = " or ";
    
    /** System property names for incremental updates. */
    public static final String JVM_PARAM_TID_COL = "tidColumnName";
    /**
     * Name of the system property read by initialize for the starting TID; a value of "null" in
     * any case keeps the default TID and also skips the database fetch.
     */
    public static final String JVM_PARAM_TID_VAL_AT_CUBE_START = "tidValueAtCubeStart";
    public static final String JVM_PARAM_INC_ID_VAL = "incrementIdCurrentValue";

    /**
     * Starts at 0. Initialize records its TID under 0 without advancing, and each public
     * commitIncrement adds one before recording.
     */
    private int incrementCounter = 0;
    public static final IValue DEFAULT_TID_VALUE = NullValue.NULLVALUE;
    /**
     * Candidate TID found by the last getNextTid; only a non-default value replaces it, so a
     * failed or null lookup leaves the previous candidate in place.
     */
    private IValue nextTID = DEFAULT_TID_VALUE;
    /**
     * TID of the last committed increment; it is the exclusive lower bound of the next fetch.
     */
    private IValue currentTID = DEFAULT_TID_VALUE;
    private final ROLAPBaseCube cube;
    /**
     * Increment counter to the TID committed with it; read by the fact expression builders and
     * pruned by expireIncrementId.
     */
    private final HashMapIntObject<IValue> incrementIdToTid = new HashMapIntObject<IValue>();

    /**
     * A null input returns null, which tells getNextTid to fetch from the database. The text
     * "null" in any case maps to the default TID. Any other text is wrapped as a string value, so
     * "1234" becomes a StringValue whose text is later concatenated into filters.
     */
    private static IValue formatUserSpecifiedTID(String tidValue)
    {
        if(tidValue == null) return null;
        if(tidValue.equalsIgnoreCase("null"))
        {
            return DEFAULT_TID_VALUE;
        }
        StringValue tid = DataValueFactory.createStringValue();
        tid.set(tidValue);
        return tid;
    }
    
    /**
     * The system property wins over the model cube's fact transaction ID query item. Null when
     * neither is set, which disables incremental updates. It is read again on each call rather
     * than cached.
     */
    private String getTidColName()
    {
        String tidColName = System.getProperty(JVM_PARAM_TID_COL);
        if(tidColName == null)
        {
            ROLAPMetaCube metaCube = cube.getModelCube();
            if(metaCube != null)
            {
                tidColName = metaCube.getFactTransactionIDQueryItem();
            }
        }
        return tidColName;
    }

    public QueryIncrementalStagingAdaper(ROLAPBaseCube theCube)
    {
        cube = theCube;
        // Must run after cube is assigned, because resolving the TID column reads the cube's
        // model.
        initialize();
    }

    /**
     * Example: counter 3, currentTID 100 and a fetched TID of 120 returns 4. The counter itself
     * only changes in commitIncrement, so repeated calls without a commit keep returning 4. If
     * nothing newer is found, nextTID still equals currentTID and 3 is returned.
     */
    @Override
    public int getNextIncrementId(String strTID)
    {
        getNextTid(strTID);

        // We are not updating currentTID, only nextTID
        if (!currentTID.equals(nextTID))
        {
            return incrementCounter + 1;
        }
        return incrementCounter;
    }

    /**
     * Based upon config options and user input, this routine absolutely and
     * unequivocally determines what the next TID is set to.
     * 
     * @param strTID
     */
    private void getNextTid(String strTID)
    {
        // Temp is null only when no user value was given; an explicit "null" yields the default
        // TID instead and so never reaches the database.
        IValue temp = formatUserSpecifiedTID(strTID);
        if (temp == null)
        {
            // If the nextTID should be updated from MD data cube,
            // we will go pick it up.
            temp = fetchNextTidFromDB();
        }

        // A default TID never overwrites nextTID, which keeps a known TID from being lost to a
        // null answer.
        if (temp != null && !isDefaultTid(temp))
        {
            nextTID = temp;
        }
    }

    /**
     * Returns the leaf-level tuples whose TID lies in (currentTID, nextTID]. The caller owns the
     * iterator and must close it to release the query's result resources.
     */
    @Override
    public ClosableIterator<TupleValue> getTupleValuesForCurrentIncrement(boolean throwIfNewTIDHasNoData)
    {
        // Nothing to fetch when no real TID is known or the candidate was already committed; an
        // empty iterator needs no release.
        if (isDefaultTid(nextTID) || nextTID.equals(currentTID))
        {
            List<TupleValue> emptyList = Collections.emptyList();
            return new ClosableIteratorFromIterator<TupleValue>(emptyList.iterator());
        }

        //get list of all leaf members from the hierarchies
        V5ProviderCombination set = getLeafSet();

        // Root-level selections follow the same hierarchy order as the leaf set, so index i in
        // both lists refers to the same hierarchy.
        V5ProviderCombination predicateSet = getRootSet();

        ROLAPQuery query = buildQuery(set, predicateSet);

        ClosableIterator<TupleValue> leafValuesIter = executeQuery(query);
        // Checking hasNext may already have opened the result, so the iterator is closed before
        // throwing to release it.
        if (throwIfNewTIDHasNoData && !leafValuesIter.hasNext())
        {
            leafValuesIter.close();

            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, String.format("No values for TID: %s, current tid is %s.  Values should have been found since system found the later TID.", nextTID.toString(), currentTID.toString()));
        }
        return leafValuesIter;
    }

    @Override
    public void commitIncrement()
    {
        commitIncrement(true /* updateIncrementId */);
    }

    /**
     * With false, the counter is not advanced, so the entry under the current counter is
     * overwritten. Initialize relies on this to seed increment 0.
     */
    private void commitIncrement(boolean updateIncrementId)
    {
        if (updateIncrementId)
        {
            incrementCounter++;
        }
        incrementIdToTid.put(incrementCounter, nextTID);

        // Update currentTID to be nextTID -- so that when we get nextTID, we get the next after that.
        currentTID = nextTID;
    }

    @Override
    public IValue getCurrentTID()
    {
        return currentTID;
    }

    /**
     * Builds one selection per cube hierarchy, in cube.getHierarchies order, so positions line up
     * with getRootSet and getHierToIndexMap. Level-based hierarchies take every member of their
     * deepest level. Parent-child hierarchies keep only members whose proxy reports isLeaf,
     * because their leaves can sit at different depths.
     */
    private V5ProviderCombination getLeafSet()
    {
        V5ProviderCombination combination = new V5ProviderCombination();
        List<IHierarchy> hiers = cube.getHierarchies();

        for (int i = 0; i < hiers.size(); i++)
        {
            IHierarchy hier = hiers.get(i);
            if(!hier.isParentChild())
            {
                // The last level index, getLevelCount() - 1, is the deepest level of the
                // hierarchy.
                ILevel leafLevel = hier.getLevel(hier.getLevelCount()-1);
                //add all leaf members, even if they are not 'data members'.
                combination.addSelection(new V5ProviderSelection(leafLevel.getMembers()));
            }
            else
            {
                //for parent child we need to get all leaf members and create
                //the actual selections
                IMember[] hierMembers = hier.getMembers();
                //not necessary the exact size but should never be exceeded
                List<IMember> leafMembers = new ArrayList<IMember>(hierMembers.length);
                for(IMember member : hierMembers)
                {
                    // Assumes every parent-child member here is a ROLAPMemberProxy; any other
                    // member type fails the cast.
                    if(((ROLAPMemberProxy)member).isLeaf())
                    {
                        leafMembers.add(member);
                    }
                }
                combination.addSelection(new V5ProviderSelection(leafMembers));
            }
        }

        return combination;
    }

    /**
     * Takes the members of level 0 of each hierarchy, in the same order as getLeafSet.
     */
    private V5ProviderCombination getRootSet()
    {
        V5ProviderCombination combination = new V5ProviderCombination();
        List<IHierarchy> hiers = cube.getHierarchies();

        for (int i = 0; i < hiers.size(); i++)
        {
            IHierarchy hier = hiers.get(i);
            ILevel rootLevel = hier.getLevel(0);
            combination.addSelection(new V5ProviderSelection(rootLevel.getMembers()));
        }

        return combination;
    }

    /**
     * Builds a fact-only ROLAP query over the leaf selections. Each hierarchy with exactly one
     * selected member fixes that slot of the output tuple, and the other slots stay null. Every
     * non-measure hierarchy adds its level, and non-All levels add key mappings. Measures that can
     * be rolled up are added, and the TID range filter is attached. Both combinations must list
     * hierarchies in the same order.
     */
    private ROLAPQuery buildQuery(V5ProviderCombination actualSelections, V5ProviderCombination predicateSelections)
    {
        HashMapObjectInt<String> hierToIndex = getHierToIndexMap();

        ROLAPQuery result = null;
        String queryName = "IncrementValueFetch-TID:" + nextTID.toString();
        IMember[] outputTuple = new IMember[hierToIndex.size()];
        int measuresIndex = -1;
        boolean factOnly = true;
        boolean injectTidFilters = false; // This flag must be false in order to prevent
                                          // injecting tid filters into plan and then extracting them.

        result = new ROLAPQuery(queryName, cube.getSchema(),  cube, injectTidFilters, factOnly, false);
        result.setWorkloadLogger(null);

        Collection<ROLAPLevel> levels = new HashSet<ROLAPLevel>();

        List<V5ProviderSelection> selectionList = actualSelections.getSelections();
        List<V5ProviderSelection> predicateSelectionsList = predicateSelections.getSelections();
        
        for (int i = 0; i < selectionList.size(); i++)
        {
            List<IMember> memberList = selectionList.get(i).getMembersList();
            // Each selection is expected to hold at least one member, because the first one
            // supplies the hierarchy, dimension and level.
            IMember mem = memberList.get(0);

            if(memberList.size() == 1)
            {
                int tupleIndex = hierToIndex.get(mem.getHierarchy().getUniqueName());
                outputTuple[tupleIndex] = mem;
            }
            // The cube's hierarchies are expected to include the measures dimension; its position
            // sets measuresIndex, which is used after the loop.
            if (mem.getDimension().isMeasuresDimension())
            {
                measuresIndex = i; // This is not expected to change in the loop.
            }

            // measuresIndex is set earlier in the same iteration, so the measures selection itself
            // is never treated as a level here.
            if(i != measuresIndex)
            {
                ROLAPLevel level = (ROLAPLevel)mem.getLevel();
                levels.add(level);

                // An All level adds no key mapping, so that hierarchy is left unconstrained in the
                // query.
                if (!level.isAllLevel())
                {
                    ROLAPCompoundKeyMapping keyMapping = new ROLAPCompoundKeyMapping(true);
                    keyMapping.addMemberSelections(memberList);
                    // For level-based hierarchies, the root-level members at the same index are
                    // passed as override predicate members for the key mapping; parent-child
                    // hierarchies keep the mapping built from the leaf list.
                    if (!level.getHierarchy().isParentChild())
                    {
                        // An unchecked cast; the members are assumed to be ROLAPMemberProxy
                        // instances.
                        List<ROLAPMemberProxy> predicateList = CollectionCast.uncheckedCast(predicateSelectionsList.get(i).getMembersList());
                        keyMapping.setOverridePredicateMembers(predicateList);
                    }
                    keyMapping.addToQuery(result);
                }
            }
        }

        List<IMember> measuresSelections = selectionList.get(measuresIndex).getMembersList();
        for(IMember measure : measuresSelections)
        {
            // Only measures that AggregateCalculationEngine reports as able to roll up are added;
            // the others are left out of the fetch.
            if(AggregateCalculationEngine.canRollupMeasure(measure))
            {
                result.addMeasure((ROLAPMeasure)measure);
            }
        }

        // Limits fact rows to the TIDs added since the last commit; see
        // generateIncrementQueryTidExpression.
        result.addValueFilterExpression(generateIncrementQueryTidExpression());

        result.setOutputTuple(outputTuple);

        return result;
    }
    
    /**
     * Runs the query and removes its RSAPI result set from the multi-request context, so that the
     * returned iterator becomes responsible for it. The iterator releases both the provider result
     * and that result set in close.
     */
    private ClosableIterator<TupleValue> executeQuery(ROLAPQuery query)
    {
        V5ProviderQueryResult v5Result = query.execute(null);
        IROLAPQueryResultIterator result = v5Result.getProviderQueryResultIter();
        
        MultiRequestContext context = ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();
        RSAPIResultSet rs = context.removeResultset(result.getRSAPIDataset());

        MyTupleValueIterator tupleValueIterator = new MyTupleValueIterator(getHierToIndexMap(), v5Result, query, 
                    null, new ROLAPQueryExecuteMetrics(0), true);
        tupleValueIterator.setRs(rs);
        tupleValueIterator.setV5Result(v5Result);
        
        return tupleValueIterator;
    }

    /**
     * Maps each hierarchy's unique name to its position in cube.getHierarchies. It is rebuilt on
     * every call, and each hierarchy is cast to Hierarchy.
     */
    private HashMapObjectInt<String> getHierToIndexMap()
    {
        List<IHierarchy> cubeHierarchiesList = cube.getHierarchies();
        HashMapObjectInt<String> hierToIndex = new HashMapObjectInt<String>();
        for (int i = 0; i < cubeHierarchiesList.size(); i++)
        {
            Hierarchy hier = (Hierarchy) cubeHierarchiesList.get(i);
            hierToIndex.put(hier.getUniqueName(), i);
        }
        return hierToIndex;
    }

    /**
     * Example: column TX, nextTID 120 and currentTID 100 give "TX <= 120 and TX > 100". When
     * currentTID is null, for instance on the first increment, the text becomes "TX <= 120 and TX
     * <> null". Values are inserted through their toString.
     */
    private String generateIncrementQueryTidExpression()
    {
        String tidColName = getTidColName();
        String expression = tidColName + EXPRESSION_LTEQ + nextTID + EXPRESSION_AND + tidColName;
        if (currentTID.isNull())
        {
            expression += EXPRESSION_NOT_NULL;
        }
        else
        {
            expression += EXPRESSION_GT + currentTID; 
        }
        return expression;
    }

    /**
     * Example: when increment 4 maps to TID 120 on column TX, the result is "TX <= 120 or TX =
     * null". A default TID yields only "TX = null", so only rows with no TID match.
     */
    @Override
    public String generateFactQueryTidExpression(int incrementId)
    {
        IValue tid = incrementIdToTid.get(incrementId);
        String tidColName = getTidColName();
        
        // If incrementId is invalid, then rv.currIncrementId.TID will be null, and we should cause
        // the query to fail (rather than taking too much data like we would for this when the TID is
        // default.
        String expression = "";
        if (!isDefaultTid(tid))
        {
            expression = tidColName + EXPRESSION_LTEQ + tid + EXPRESSION_OR;
        }
            
        expression += tidColName + EXPRESSION_IS_NULL;
        return expression; 
    }

    /**
     * Same lookup, but the result excludes null TIDs: "TX <= 120 and TX <> null". It returns null
     * when the stored TID is the default, so the caller gets no filter text at all.
     */
    @Override
    public String generateFactQueryNonDefaultTidExpression(int incrementId)
    {
        IValue tid = incrementIdToTid.get(incrementId);
        String tidColName = getTidColName();
        
        if (isDefaultTid(tid))
        {
            return null;
        }
            
        return tidColName + EXPRESSION_LTEQ + tid + EXPRESSION_AND + tidColName + EXPRESSION_NOT_NULL;
    }
    
    /**
     * The default TID is the null value constant or any null value.
     * @param tid
     * @return
     */
    private boolean isDefaultTid(IValue tid)
    {
        // tid must be non-null, because equals is called on it.
        return tid.equals(DEFAULT_TID_VALUE) || tid.isNull();
    }

    /**
     * After removal, later expression builds for this ID find no stored TID.
     */
    @Override
    public void expireIncrementId(int incrementId)
    {
        incrementIdToTid.remove(incrementId);
    }

    /**
     * When no TID column resolves, nextTID stays at the default and that default is recorded under
     * increment 0, so every later fetch returns an empty iterator.
     */
    private void initialize()
    {
        // For near-real time updates
        if (isIncrementalUpdatesEnabled())
        {
            // An unset property gives null, which makes getNextTid query the database for the
            // current maximum TID.
            String strTIDOverride = System.getProperty(JVM_PARAM_TID_VAL_AT_CUBE_START);
            getNextTid(strTIDOverride);
            // Log message about incremental updates on cube
            ROLAPLog.log("ROLAPCubes.IncrementalUpdates", String.format("Cube '%s' started with near real time updates enabled.  Initial TID is '%s'.", cube.getName(), nextTID));
        }
        
        // Record the initial TID under the current increment ID without advancing it.
        commitIncrement(/* updateIncrementId */ false);
    }
    
    /**
     * Runs a MAX aggregate over the TID column, with a data item named "TID", and returns that
     * single cell. It can return null when no dataset comes back, and getNextTid then ignores it.
     */
    private IValue fetchNextTidFromDB()
    {
        String tidColName = getTidColName();
        
        if (tidColName == null)
        {
            throw new IllegalStateException("TID column could not be determined.");
        }

        return TIDQuery.getCellValueForExecutedV5QuerySet(cube.getName(), new TIDQuery(cube, new String[] {"TID", tidColName}));
    }
    
    /**
     * Builds and runs a one-item relational query set against a cube. It is used here to read the
     * greatest TID.
     */
    public static final class TIDQuery extends QueryHelper.QuerySetBuilder
    {
        private static final String REQUEST_ID_FOR_TID_QUERY = "requestIdForTidQuery";
        private static final String TID_QUERY_NAME_PREFIX = "TidQuery_for_"; //$NON-NLS-1$

        public static final String DATAITEM_AGGREGATE_NONE = "none"; //$NON-NLS-1$
        
        /**
         * Sets up an internal execution environment for the named cube and clears the current
         * request parameters. It then plans the builder's query set and returns the first column
         * of the first non-empty row on edge 0. An empty result throws. Null is returned only when
         * no dataset is produced. Environment teardown, parameter restore and trace exit always
         * run.
         */
        public static IValue getCellValueForExecutedV5QuerySet(String cubeName, QueryHelper.QuerySetBuilder queryBuilder)
        {
            TraceContext traceCtx = TraceContext.enter();
            
            try
            {
                QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
                ROLAPBaseCube cube = (ROLAPBaseCube) ROLAPCubeManager.getInstance().getCube(cubeName);
                envHelper.setCMRequestExecutor(cube.getAccountManager());
                envHelper.setInternalUse(true);
                envHelper.setUpEnvironment(false);
                ExecutionEnvironment newExecEnv = envHelper.getExecutionEnvironment();
                RequestEnvironment newReqEnv = envHelper.getRequestEnvironment();
    
                MultiRequestContext context = newExecEnv.getMultiRequestContext();
                RequestParameters origParams = context.getRequestParameters();
                // Clearing the parameters keeps the caller's request parameters out of this
                // internal query; they are restored in the finally block below.
                context.clearRequestParameters();
                
                ROLAPContext.setRelQueryExecuting();  
                try
                {
                    setupRequestEnvironment(newReqEnv, cube);
                    RolapV5Builder.setupConnectionElement(newExecEnv);
    
                    PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(newReqEnv);
                    planEnv.setMetdataConnection(cube.getConnection());
                    
                    V5QuerySet v5QuerySet = queryBuilder.build(planEnv);
                    PlannedV5QuerySet plannedQuerySet = QueryPlanner.getInstance().planQuery(v5QuerySet, planEnv);
                    
                    RSAPIDataset dataset = RolapQueryHelper.getDataset(queryBuilder.getMainQueryName(), plannedQuerySet);
                    RSAPIPartialDataset partialDataset = null;
                    RSAPIEdgeIterator edgeIterator = null;
                    IValue value = null;
                    if(dataset != null)
                    {
                        try
                        {
                            partialDataset = QueryEngine.getInstance().getPartialDataset(dataset, new int[]{0}, new int[]{0}, true, false, newExecEnv);
                            edgeIterator = partialDataset.edgeIterator(0);
                            
                            while(edgeIterator.hasNext())
                            {
                                RSAPIRow r = edgeIterator.next();
                                IValue[] values = r.getColumns();
                                
                                // Rows with no columns are skipped; the first column of the first
                                // non-empty row is taken as the answer.
                                if (values.length > 0)
                                {
                                    value = values[0];
                                    break;
                                }
                            }
                            
                            if (value == null)
                            {
                                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Empty result set while fetching next TID.");
                            }
                            
                            return value;
                        }
                        finally
                        {
                            // Nested finally blocks make sure the edge iterator, the partial
                            // dataset and the dataset's result set are each released, even when an
                            // earlier release throws.
                            try
                            {
                                if(edgeIterator != null)
                                {
                                    edgeIterator.close();
                                    edgeIterator = null;
                                }
                            }
                            finally
                            {
                                try
                                {
                                    if(partialDataset != null)
                                    {
                                        partialDataset.release();
                                        partialDataset = null;
                                    }
                                }
                                finally
                                {
                                    dataset.releaseResultset(newExecEnv);
                                    dataset = null;
                                }
                            }
                        }
                    }
                }
                finally
                {
                    envHelper.tearDownEnvironment();
                    context.setRequestParameters(origParams);
                }
            }
            finally
            {
                traceCtx.exit();
            }
            
            // Reached only when the planner produced no dataset for the main query name.
            return null;
        }
    
        /**
         * Gives the internal request a fixed request ID and report name, and clears the
         * sub-request ID.
         */
        private static void setupRequestEnvironment(RequestEnvironment reqEnv, ROLAPBaseCube cube)
        {
            RolapV5Builder.setRequestEnvironmentCubeInfo(reqEnv, cube);
            reqEnv.setRequestID(REQUEST_ID_FOR_TID_QUERY);
            reqEnv.setSubRequestID(null);
            reqEnv.setOperationName("command");
            reqEnv.setReportName(REQUEST_ID_FOR_TID_QUERY);
        }
        
        private final ROLAPBaseCube cube;
        private final String[] dataItemInfo;
        
        public TIDQuery(ROLAPBaseCube theCube, String[] theDataItemInfo)
        {
            cube = theCube;
            dataItemInfo = theDataItemInfo;
        }

        @Override
        public String getMainQueryName()
        {
            return TID_QUERY_NAME_PREFIX + cube.getName();
        }

        /**
         * Adds one data item, named dataItemInfo[0] and using dataItemInfo[1] as its expression,
         * aggregated with MAX, so the query yields the greatest value of that expression in a
         * single cell.
         */
        @Override
        public V5QuerySet build(PlanningEnvironment planEnv)
        {
            XQENodeFactory nodeFactory = planEnv.getNodeFactory();
            String queryName = getMainQueryName();
            String modelPath = cube.getSchema().getCommonCubeModel().getModelPath();
            V5QuerySet v5QuerySet = RolapV5Builder.addNewV5QuerySetToPlanner(planEnv, modelPath, nodeFactory);
            IXQEQueryNode selection = RolapV5Builder.addRelationalQuerySelection(nodeFactory, v5QuerySet, queryName);
            IXQEQueryNode groupBody = RolapV5Builder.addGroupBodyNode(nodeFactory, queryName);
            String dataItemName = dataItemInfo[0];
            String dataItemExpression = dataItemInfo[1];
            String aggregateType = AggregateTypeEnum.MAX.toV5Type();
            RolapV5Builder.addDataItem(nodeFactory, selection, groupBody, dataItemName, dataItemExpression,  aggregateType);
            RolapV5Builder.buildAndInsertQRD(nodeFactory, v5QuerySet, queryName, groupBody);
            return v5QuerySet;
        }
    }

    @Override
    public boolean isIncrementalUpdatesEnabled()
    {
        // Incremental mode depends only on whether a TID column name can be resolved, from the
        // system property or from the model cube.
        return getTidColName() != null;
    }
    
    /**
     * A tuple iterator that also owns the provider result and the RSAPI result set removed from
     * the request context, and releases both when closed.
     */
    private static class MyTupleValueIterator extends ROLAPQueryStrategy.TupleValueIterator
    {
        private V5ProviderQueryResult v5Result = null;
        private RSAPIResultSet rs = null;
        
        MyTupleValueIterator(
                HashMapObjectInt<String> hierToIndexMap,
                V5ProviderQueryResult queryResultIter,
                ROLAPQuery queryObj,
                IResultSet resultSet,
                ROLAPQueryExecuteMetrics metrics,
                boolean internallyManageNotifyStartAndEnd)
        {
            super(hierToIndexMap, queryResultIter, queryObj, resultSet, metrics, internallyManageNotifyStartAndEnd); 
        }
        
        public void setV5Result(V5ProviderQueryResult theV5Result)
        {
            v5Result = theV5Result;
        }
        
        public void setRs(RSAPIResultSet theRS)
        {
            rs = theRS;
        }
        
        /**
         * Release order is the provider result, then the base iterator, then the result set. Any
         * Throwable from the base close is logged and swallowed so that the result set is still
         * released.
         */
        @Override
        public void close()
        {
            if(v5Result != null)
            {
                v5Result.release();
                v5Result = null;
            }

            try
            {
                super.close();
            }
            catch (Throwable ex)
            {
                ROLAPLog.logError("Exception", "Exception caught in TupleValueIterator.close()", ex);
            }

            if(rs != null)
            {
                rs.release();
                rs = null;
            }
        }
    }
}
