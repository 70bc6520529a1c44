package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline.PipelineResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.UnionTupleList;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.PrimingQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParserException;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.monitor.ResourceMonitor;
import com.norbevia.xqe.util.primitive.HashMapObjectInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds CalculatedMembers and NamedSets for a given Query
 *
 */
public class CalculationEngine implements ICalculationEngine {
    
    private static final String CLOSE_BRACKET_STR = "]";
    
    private static int primingTestThreshold = -1;
    
    private static final int DEFAULT_PRIMING_QUERY_THRESHOLD = 10;
    
    private InterpreterContext interpreterContext;
    
    private QueryStrategy queryStrategy;
    
    /**
     * map of unique name to named set.
     */
    private Map<String, NamedSet> uniqueNameToNamedSet;
    
    // Block caching attributes
    
    /**
     * Hashtable of cached Blocks. The key in hashtable is a string containing
     * the unique name of the Tuple holding the data source
     * followed by the unique name of the data target
     */
    private Hashtable<String, Block> cachedBlocks = new Hashtable<String, Block>();
    
    /**
     * Total caching size of the cached Blocks
     */
    private long cachedBlocksSize = 0;
    
    /**
     * The hash table of Cacheable Expressions. The key is the unique name and the value is the number
     * of times the expression appears in the query
     */ 
    private Hashtable<String, Integer> cacheableExpList = new Hashtable<String, Integer>();
    
    /**
     * The hash table of inline Named Set reference count. The key is the Named Set name and
     * the value is the number of times the named set appears in the query.
     */ 
    private Hashtable<String, Integer> inlineNamedSetRefCountTable = new Hashtable<String, Integer>();
    // end block caching
    
    
    /**
     * map of unique name to calculated member.
     */
    private Map<String, CalculatedMember> uniqueNameToCalculatedMember;
    
    private Map<String, CalculatedMember> nameToCalculatedMember;
    
    /**
     *  The base set containg the normal tuples for the query
     */
    private CrossJoinedSet baseSet;
    
    /**
     * Calculated members for the query
     */
    private ArrayList<CalculatedMember> calcedMembers;
    
    /**
     * A hashmap of the calculated members set to their maximal evaluation sets.
     */
    private HashMap<CalculatedMember,CrossJoinedSet> calcToCalcSet;
    
    
    /** Starting id of the calculated member. */
    private int nextCalculatedMemberID;
    
    
    private final ICalculationEngineHook calcEngineHook;
    
    /**
     * slicer presence
     */
    private boolean slicerPresent = false;
    
    private static final int BIG_SET_SIZE = 1000000;
    
    private static final int TUPLEVALUE_ARRAY_MAX = BIG_SET_SIZE / 100;
    
    public CalculationEngine() {
        this(null);
    }
    
    public CalculationEngine(final ICalculationEngineHook hook) {
        this.calcEngineHook = hook;
    }
    
    /**
     * Override the QueryStrategy of the Provider with a special type of query strategy
     * for executing queries in priming mode.
     * @return queryStrategy
     */
    public QueryStrategy wrapQueryStrategyForPriming() {
        // Each call wraps whatever strategy is current, so calling twice without unwrapping nests
        // two priming wrappers.
        queryStrategy = new PrimingQueryStrategy(getQueryStrategy());
        return queryStrategy;
    }
    
    /**
     * Retrieves the base strategy for a priming query strategy.
     * @return queryStrategy
     */
    public QueryStrategy unwrapPrimingQueryStrategy() {
        // Returns null and leaves the strategy as it is when it is not a priming wrapper.
        if (!(getQueryStrategy() instanceof PrimingQueryStrategy)) {
            return null;
        }
        queryStrategy = ((PrimingQueryStrategy)getQueryStrategy()).getBaseStrategy();
        return queryStrategy;
    }
    
    /**
     * Initialize the current calculation engine with the context for current query execution.
     * 
     * @param ic
     *            InterpreterContext
     * @throws InterpreterException
     */
    @Override
    public void initialize(InterpreterContext ic) throws InterpreterException {
        this.interpreterContext = ic;
        ICube cube = this.interpreterContext.getCube();
        Provider p = this.interpreterContext.getProvider();
        
        // set query strategy
        this.queryStrategy = interpreterContext.getQueryStrategy();
        if(queryStrategy == null){
            queryStrategy = p.getQueryStrategy();
        }
        String cacheHint = queryStrategy.getCubeletHint();
        queryStrategy.setInfoData(this.interpreterContext.getQueryContext());
        queryStrategy.setCube(cube);
        queryStrategy.setCubeletHint(cacheHint);
        
        //default # for the calculated member.
        nextCalculatedMemberID = -1000;
        // This map is the cube's own, so members added later are also visible through the cube.
        uniqueNameToCalculatedMember = ((Cube)cube).getCalculatedMembers();
        
        // named sets are not cube-specific, but are specific to the query 
        this.uniqueNameToNamedSet = new HashMap<String, NamedSet>();
        
        this.nameToCalculatedMember = new HashMap<String, CalculatedMember>();
        Iterator<String> it = uniqueNameToCalculatedMember.keySet().iterator();
        while (it.hasNext()) {
            String uName = it.next();
            // A member's name comes from the member itself, or else from the last element of the
            // parsed unique name; an empty parse gives a null key.
            String name = uniqueNameToName(uName);
            nameToCalculatedMember.put(name, uniqueNameToCalculatedMember.get(uName));
        }
        
        this.calcToCalcSet = new HashMap<CalculatedMember, CrossJoinedSet>();
        this.calcedMembers = new ArrayList<CalculatedMember>();
        
        this.cachedBlocks = new Hashtable<String, Block>();
        this.cachedBlocksSize = 0;
        this.cacheableExpList = new Hashtable<String, Integer>();
        this.inlineNamedSetRefCountTable = new Hashtable<String, Integer>();
    }
    
    /**
     * Returns whether the Calculation Engine has been initialized with context information.
     */
    @Override
    public boolean isInitialized() {
        return (this.interpreterContext != null);
    }
    
    public InterpreterContext getInterpreterContext() {
        return this.interpreterContext;
    }
    
    /**
     * Sets the value for CalculatedMember to evaluation cross-joined set in
     * hashmap.
     * 
     * @param cm
     *            CalculatedMember
     * @param xjs
     *            CrossJoinedSet
     */
    @Override
    public void setCalcToCalcSet(CalculatedMember cm, CrossJoinedSet xjs) {
        this.calcToCalcSet.put(cm, xjs);
    }
    
    /**
     * Adds a calculated member to the calculated members of the query.
     * 
     * @param cm
     *            CalculatedMember
     */
    @Override
    public void addCalcedMembers(CalculatedMember cm) {
        this.calcedMembers.add(cm);
    }
    
    private String uniqueNameToName(String uName) throws InterpreterException {
        CalculatedMember mem = uniqueNameToCalculatedMember.get(uName);
        if (mem != null) {
            return mem.getName();
        } else {
            UniqueNameParser p = new UniqueNameParser();
            try {
                String elements[] = p.parse(uName);
                if (elements.length > 0) {
                    return elements[elements.length - 1];
                } else {
                    return null;
                }
            } catch (UniqueNameParserException e) {
                throw new InterpreterException(
                        "X01499", new String[] { e
                                .getMessage() }, e);
            }
        }
    }
    
    /**
     * Create a copy of this CalculationEngine for the given context.
     *
     * @param theInterpreterContext
     */
    @Override
    public ICalculationEngine clone(InterpreterContext theInterpreterContext)
                throws InterpreterException {
        CalculationEngine clone = new CalculationEngine(calcEngineHook);
        // initialize points the clone at the same cube calculated-member map, so the copy loop
        // below mostly writes the same entries back.
        clone.initialize(theInterpreterContext);

        for (final Iterator<Map.Entry<String, CalculatedMember>> itCalc =
            uniqueNameToCalculatedMember.entrySet().iterator(); itCalc.hasNext();) {
            final Map.Entry<String, CalculatedMember> entry = itCalc.next();
            clone.uniqueNameToCalculatedMember.put(entry.getKey(), entry.getValue());
        }
        // do not share inline named sets.
        for (final Iterator<Map.Entry<String, NamedSet>> it =
            uniqueNameToNamedSet.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<String, NamedSet> entry = it.next();
            final NamedSet namedSet = entry.getValue();
            if (namedSet.isInline()) {
                continue;
            }
            clone.uniqueNameToNamedSet.put(entry.getKey(), entry.getValue());
        }

        for (final Iterator<Map.Entry<String, CalculatedMember>> itCalc =
            nameToCalculatedMember.entrySet().iterator(); itCalc.hasNext();) {
            final Map.Entry<String, CalculatedMember> entry = itCalc.next();
            clone.nameToCalculatedMember.put(entry.getKey(), entry.getValue());
        }
        
        // Block caches and reference counts are shared with the clone, so cache use and evictions
        // in one engine affect both.
        clone.cachedBlocks = this.cachedBlocks;
        clone.cachedBlocksSize = this.cachedBlocksSize;
        clone.cacheableExpList = this.cacheableExpList;
        clone.inlineNamedSetRefCountTable = this.inlineNamedSetRefCountTable;
        clone.slicerInitalized(isthereSlicer());
        return clone;
    }
    
    
    /**
     * add a Calculated Member to the engine.
     */
    @Override
    public void addCalculatedMember(CalculatedMember calcMem) {
        String defnName = (String) calcMem.getProperty("DefinitionUniqueName");
        
        String uName = calcMem.getUniqueName();
        uniqueNameToCalculatedMember.put(uName, calcMem);
        
        // A member is also registered under its definition unique name and a [dimension].[name]
        // form, each only when it differs from names already added.
        if (defnName != null && !defnName.equals(uName)) {
            uniqueNameToCalculatedMember.put(defnName, calcMem);
        }
        IDimension parentDim = calcMem.getDimension(); 
        String uName1 = new StringBuilder()
            .append("[").append(parentDim.getName()).append(CLOSE_BRACKET_STR)
            .append(".[").append(calcMem.getName()).append(CLOSE_BRACKET_STR).toString();
        if (defnName != null && !uName1.equals(defnName) && !uName1.equals(uName)) {
            uniqueNameToCalculatedMember.put(uName1, calcMem);
        }
        // A later member with the same short name replaces the earlier one in the name lookup.
        nameToCalculatedMember.put(calcMem.getName(), calcMem);
    }
    
    /**
     * Register a NamedSet object.
     */
    @Override
    public void addNamedSet(NamedSet namedSet) {
        uniqueNameToNamedSet.put(namedSet.getName(), namedSet);
    }
    
    /**
     * Get all the NamedSets associated with this query.
     */
    @Override
    public Map<String, NamedSet> getNamedSets(){
        return uniqueNameToNamedSet;
    }
    
    /**
     * Get the Blocks that are cached.
     */
    public Hashtable<String, Block> getCachedBlocks(){
        return cachedBlocks;
    }
    
    
    /**
     * Make room in the cachedBlocks hashtable if needed
     */
    public void makeRoomInCachedBlocks(long size, long maxSize){
        // Entries are evicted in hashtable iteration order, which is not insertion or age order,
        // until the new size fits under maxSize.
        Iterator<String> keyIt = cachedBlocks.keySet().iterator();
        while(keyIt.hasNext()){
            String key = keyIt.next();
            if((size + cachedBlocksSize) > maxSize){
                Block b = cachedBlocks.get(key);
                keyIt.remove();
                
                long removedEntrySize = b.cachingSize();
                cachedBlocksSize -= removedEntrySize;
                Block.cacheLog("Removing cache entry. Size: " + removedEntrySize + " tuples");
            } else {
                break;
            }
        }
        // The new size is always added, even if eviction emptied the cache and it still goes over
        // maxSize.
        cachedBlocksSize += size;
    }
    
    
    /**
     * Get the cachedBlocksSize.
     */
    public long getCachedBlocksSize(){
        return cachedBlocksSize;
    }
    
    /**
     * Get the CacheableExpList
     */
    public Hashtable<String, Integer> getCacheableExpList(){
        return cacheableExpList;
    }
    
    /**
     * Get the InlineNamedSetRefCountTable
     */
    public Hashtable<String, Integer> getInlineNamedSetRefCountTable(){
        return inlineNamedSetRefCountTable;
    }
    
    /**
     * Get the reference count of the give inline named set
     * @param setName
     * @return reference count
     */
    public Integer getInlineNamedSetRefCount(String setName) {
        return inlineNamedSetRefCountTable.get(setName);
    }
    
    /**
     * Get a calculated member.
     */
    @Override
    public CalculatedMember getCalculatedMember(String uniqueName) {
        final CalculatedMember result = uniqueNameToCalculatedMember.get(uniqueName);
        return result;
    }

    /**
     * Get a statement level calculated member.
     */
    @Override
    public CalculatedMember getStatementCalculatedMember(String uniqueName) {
        final CalculatedMember result = uniqueNameToCalculatedMember.get(uniqueName);
        // Statement-level members are those with ids from getNextCalculatedMemberID, all at -1000
        // or below.
        if (result != null  && result.getMemberId() <= -1000) {
            return result;
        }
        return null;
    }
    
    
    /**
     * Get the set of calculated members. If the parent object is not null, then only
     * those CMs with a direct parent that is equal (==) to it are added.
     *  
     * @param parentObj
     */

    @Override
    public ArrayList<IMember> getCalculatedMembers(IMetadata parentObj) {
        ArrayList<IMember> result = new ArrayList<IMember>();

        /*
         * we will add each calc member only once to the list.
         */
        final HashSet<IMember> addedCalcedMembers = new HashSet<IMember>();

        final Iterator<CalculatedMember> calcMemberIter = uniqueNameToCalculatedMember.values().iterator();
        while (calcMemberIter.hasNext())
        {
            final CalculatedMember calcMember = calcMemberIter.next();
            // One member can sit under several keys; the seen-set keeps it to a single entry in
            // the list.
            if (addedCalcedMembers.contains(calcMember))
            {
                // if in the set of previously added calcmembers, then make sure we don't do it again.
                continue;
            }
            if (parentObj == null) {
                result.add(calcMember);
                addedCalcedMembers.add(calcMember);
                continue;
            }
            IMetadata calcMemberParentObj = null;

            switch (parentObj.getObjectType()) {

                case DIMENSION:
                    calcMemberParentObj = calcMember.getDimension();
                    break;

                case HIERARCHY:
                    calcMemberParentObj = calcMember.getHierarchy();
                    break;

                case LEVEL:
                    calcMemberParentObj = calcMember.getLevel();
                    break;

                case MEMBER:
                    calcMemberParentObj = calcMember.getParent();
                    break;
                    
                default:
                    break;
            }

            /*
             * Compare by reference, not with .equals.
             */
            if (calcMemberParentObj == parentObj) {
                result.add(calcMember);
                /*
                 * keep track of who we've added.
                 */
                addedCalcedMembers.add(calcMember);
            }
        }
        return result;
    }
    
    /**
     * Gets all the calculated members
     */
    protected ArrayList<IMember> getCalculatedMembers()
    {
        // all calc members.
        return getCalculatedMembers(null);
    }
    
    /**
     * Finds a calculated member by unique name, falling back to its name.
     */
    @Override
    public CalculatedMember findCalculatedMember(String name) {

        CalculatedMember result = uniqueNameToCalculatedMember.get(name);

        if (result == null) {
            result = nameToCalculatedMember.get(name);
        }
        
        return result;
    }
    

    /**
     * Get a named set by unique id.
     */
    @Override
    public NamedSet getNamedSet(String name) {
        return uniqueNameToNamedSet.get(name);
    }
    
    /**
     * Gets the next available calculated member ID.
     *
     * @return the calculated member ID;
     */
    @Override
    public int getNextCalculatedMemberID(){
        // Post-decrement: the first call returns -1000, the next -1001.
        return(this.nextCalculatedMemberID--);
    }
    
    @Override
    public IResultSet execute(IResultSet resultSet, SelectQuery selectQuery) throws InterpreterException {
        boolean returnEmptyResult = false;
        final ICube cube = interpreterContext.getCube();
        if (selectQuery.isMemberSearchQuery() || (((Cube) cube).ignoreSingleAxisQueries() && selectQuery.getAxes().length == 1)) {
            returnEmptyResult = true;
        }        
        CrossJoinedSet querySet = resultSet.getQuerySet();
        
        boolean needToRemoveCubeName = false;
        needToRemoveCubeName = ROLAPContext.setCurrentCubeName(cube.getName());
        
        try {
            populateBaseAndCalculationSets(querySet,cube);
            
            InterpreterContext.PrimingInfo primingInfo = interpreterContext.getPrimingInfo();

            // Priming is only tried outside the priming phase, when the query has calculations and
            // pushdown mode is off.
            boolean primingEnabled = primingInfo.isPrimingEnabled() && 
                                    !interpreterContext.inPrimingPhase() &&
                                    querySet.getCalculations().length > 0 &&
                                    !getQueryStrategy().getPushDownMode();

            /*
             * Calculate the total number of calculations that will be in priming mode,
             * so that we can check it against the priming threshold.
             */
            int primingPotential = 0;
            
            if( primingEnabled && primingInfo.readyToPrime() ){
                
                Map<String,Integer> calcToPrimingModeMap = primingInfo.getCalcToPrimingModeMap();
                
                // The priming potential counts the calculations in the evaluation set of every
                // calculated member mapped to a positive priming mode.
                for(CalculatedMember calc : this.calcToCalcSet.keySet()){
                    Integer primingLevel = calcToPrimingModeMap.get(calc.getUniqueName());
                    
                    if(primingLevel!=null && primingLevel > 0){
                        int numCalcs = calcToCalcSet.get(calc).getCalculations().length;
                        primingPotential += numCalcs;
                    }
                }
            }
            
            final XQEConfiguration configuration = XQEConfigurationManager.getInstance().
                    getConfiguration(ServiceEnumeration.XQE);
            int primingThreshold = 0;
            
            // Check the older config value first. If it is zero,
            // use the threshold specified by the newer config value.
            primingThreshold =
                configuration.getIntegerProperty("qsPrimingQueryThreshold", 0);
            if( primingThreshold == 0 ){
                // check for the new value in the config
                primingThreshold =
                    configuration.getIntegerProperty("queryExecution.primingQuery."
                            + "primingThreshold[@value]", DEFAULT_PRIMING_QUERY_THRESHOLD);
            }
            
            // Threshold can be set via the priming test in order to force priming.
            if(primingTestThreshold > 0){
                primingThreshold = primingTestThreshold;
            }
            
            // never return results for member search or single axis queries
            if (returnEmptyResult) {
                return resultSet;
            }
            
            // Priming needs strictly more potential calculations than the threshold; with a
            // threshold of 10, 11 calculations prime and 10 do not.
            if(primingEnabled && primingPotential > primingThreshold && selectQuery.canPrimed()){
                
                XQELogger qsPrimingLogger = 
                    XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
                            "PrimingQuery", LogLevel.INFO);
                
                StringBuilder buffer = new StringBuilder("\n");
                buffer.append("Query Name: " + interpreterContext.getQueryContext().getQueryName());
                buffer.append(", Priming threshold: " + primingThreshold);
                buffer.append(", Total Number of Calculations for Priming: " + primingPotential);
                buffer.append(", Member Search Query: " + selectQuery.isMemberSearchQuery());
                buffer.append(", Sub Query: " + selectQuery.isSubQuery());
                // The logged flag uses >=, so it can report true at exactly the threshold although
                // the branch above needs strictly more.
                buffer.append(", Query is Prime: " + 
                              (primingEnabled && primingPotential >= primingThreshold 
                               && selectQuery.canPrimed()));
        
                qsPrimingLogger.log(LogLevel.TRACE, buffer.toString());
                String millisecond = " ms";
                
                // save the current interpreter context and setup a new one
                // for priming phase
                final InterpreterContext oldContext = initPrimingEnvironment();
                
                final IResultSet primingResult = SecuredResultSetHelper
                        .createSecuredResultSet(resultSet.getAxes().clone(), 
                                (ISet) resultSet.getSlicer().copy(), interpreterContext, false);
                final SelectQuery primingQuery = new SelectQuery(selectQuery, this);
                
                final long ticks = System.currentTimeMillis();
                
                qsPrimingLogger.log("Started executing a set in priming mode.");
                qsPrimingLogger.log(LogLevel.TRACE, "Priming query set: " + querySet.toString());
                getResultSet(primingResult, primingQuery);
                
                qsPrimingLogger.log("Priming query setup completed in " + 
                        (System.currentTimeMillis() - ticks) + millisecond);
                ((PrimingQueryStrategy)interpreterContext.getQueryStrategy())
                .runPrimingQuery(interpreterContext);
                selectQuery.setPrimed(true);
                
                // restore the interpreter context to the non-priming phase one
                tearDownPrimingEnvironment(oldContext);
                
                qsPrimingLogger.log("Finished priming: " + (System.currentTimeMillis() - ticks)
                        + millisecond);
                
                
            }

            resultSet = getResultSet(resultSet,selectQuery);
            return resultSet;
        } finally {
            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
        }
    }
    
    /**
     * restore the original InterpreterContext and restore other objects modified
     * for the priming session.
     * @param oldContext
     */
    private void tearDownPrimingEnvironment(final InterpreterContext oldContext) {
        // The strategy is unwrapped before the old context is restored so the base strategy is put
        // back on it; priming mode -1 marks the end of priming.
        unwrapPrimingQueryStrategy();
        this.interpreterContext = oldContext;
        this.interpreterContext.setQueryStrategy(queryStrategy);
        this.interpreterContext.getXDataContext().setInterpreterContext(oldContext);
        this.interpreterContext.getPrimingInfo().setPrimingMode(-1);
    }
    
    /**
     * set up intepreter context and managers for priming query execution.
     * @return saved other context
     * @throws InterpreterException 
     */
    private InterpreterContext initPrimingEnvironment() throws InterpreterException {
        // Order matters: the strategy is wrapped and priming mode 3 is set on the old context
        // before the new context is built from it, and the data context is then pointed at the new
        // one.
        XDataContext dataContext = interpreterContext.getXDataContext();
       
        InterpreterContext oldContext = this.interpreterContext;
        
        CrossJoinedSet cjs = this.interpreterContext.getContextSet();
        wrapQueryStrategyForPriming();
        this.interpreterContext.setQueryStrategy(queryStrategy);
        this.interpreterContext.getPrimingInfo().setPrimingMode(3);
        
        InterpreterContext newInterpreterContext = new InterpreterContext(this.interpreterContext, cjs);
        
        dataContext.setInterpreterContext(newInterpreterContext);
        
        this.interpreterContext = newInterpreterContext;
        return oldContext;
    }

    /**
     * This method compares if the 2 sets have s similar hierarchy order that allows the union.
     *
     */
    
    private boolean areSetHiersInSameOrder(ISet set1, ISet set2) {
        IHierarchy[] hierSet1 = set1.getHierarchies(); 
        IHierarchy[] hierSet2 = set2.getHierarchies();
        
        if (hierSet1.length != hierSet2.length) {
            return false;
        }
        
        for (int iHier = 0; iHier < hierSet1.length; iHier++) {
            if (!(hierSet1[iHier].equals(hierSet2[iHier]))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks that the size of the cross joined set does not exceed the maximum set size.
     * If it does, the error is logged and the exception is rethrown.
     * 
     * @throws XQERuntimeException
     */
    
    private void checkMaxSetSize(long cjsSize,int calcBatchSize) throws XQERuntimeException{
        try {
            ResourceMonitor.checkMaxSetSize(cjsSize,interpreterContext.getQueryContext(),XQEMessageKeys.MDX_MaxCrossjoinSize);

        } catch (XQERuntimeException e) {
            XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE,"XQE",
                    "MDXEngine",LogLevel.ERROR);
            logger.log("CrossJoinedSet of tuples too large for batch executing calculated members (Set size = " + cjsSize
                        + ", Number of execution batches = " + calcBatchSize + ").");
            throw e;
        }

    }
    
    
    /**
     * Retrieves the resulting ResultSet.  If the the query has CalculatedMembers, 
     * retrieve those values also.
     */
    public IResultSet getResultSet(IResultSet resultSet, SelectQuery selectQuery) throws InterpreterException {
        //set up baseSet values first into the results set
        if (baseSet != null && baseSet.size() != 0) {
            boolean hasNonEmptyAxes = false;
            if(selectQuery!=null) {
                hasNonEmptyAxes = selectQuery.hasNonEmptyAxes();
            }
            
            // Pass on which axes have NonEmpty.
            QueryStrategy qs = getQueryStrategy();
            if(hasNonEmptyAxes) {
                qs.setNonEmptyAxes(selectQuery.axesHaveNonEmpty());
            }
            qs.execute(this.baseSet, resultSet);            
            if(calcedMembers.size() > 0){
                qs.rebuildCalculatedMembersSets(this, resultSet);
            }
        }
        //append calculated values to the result set
        if(calcedMembers.size() > 0) {
            // Any calculated member disables the ancestor node cache, and pipelined result sets
            // are refused unless the pipeline supports calculated members.
            interpreterContext.disableAncestorNodesCache();
            if(resultSet.isPipelining() && !PipelineResultSet.supportCalculatedMembersWithPipelining()){
                throw new InterpreterException("Unexpected IPipelineResultSet");
            }
        }
        
        // Run calculated members in batches. See comments below.
        final List<Pair<Map<IMember, CalculatedMember>, List<IResultSet>>> calcBatches = new ArrayList<Pair<Map<IMember, CalculatedMember>, List<IResultSet>>>();
        // Created lazily, only once a member that evaluates to a calculated member result shows
        // up.
        HashMap<CalculatedMember, IResultSet> calcToResultSet = null;
        
        Iterator<CalculatedMember> it = this.calcedMembers.iterator();
        while(it.hasNext()){
            CalculatedMember cm = it.next(); 
            final InterpreterContext.PrimingInfo primingInfo = interpreterContext.getPrimingInfo();
            int startingPrimingMode = -1;
            boolean startingReadyToPrimeValue = primingInfo.readyToPrime();
            if(primingInfo.isPrimingEnabled()){
                final Map<String,Integer> calcToPrimingModeMap = primingInfo.getCalcToPrimingModeMap();
                // During priming only calculations mapped to priming mode 1 or higher run, each
                // under its own mode; the previous mode is restored after execution.
                if(interpreterContext.inPrimingPhase()){
                    final Integer calcPrimingMode = calcToPrimingModeMap.get(cm.getUniqueName());
                    if(calcPrimingMode == null || calcPrimingMode < 1){
                        continue;
                    }
                    startingPrimingMode = primingInfo.getPrimingMode();
                    primingInfo.setPrimingMode(calcPrimingMode);
                } else {
                    // Calculations already primed with a priming mode above 1
                    // are not ready to prime again.
                    Integer calcPrimingMode = calcToPrimingModeMap.get(cm.getUniqueName());
                    // Outside priming, a calculation already primed with a mode above 1 is marked
                    // not ready to prime again; the starting flag is restored after it runs.
                    if(primingInfo.getPrimedCalcs().contains(cm) &&
                            calcPrimingMode != null && calcPrimingMode > 1){
                        primingInfo.setReadyToPrime(false);
                    } else {
                        primingInfo.setReadyToPrime(true);
                    }
                }
            }
            
            //first check the security filter. If the secured member is null,
            // we don't need to add it to the results.
            if (MemberOperations.applySecurityToMember(cm, interpreterContext) == null)
                continue;
            
            final IMember cmParent = cm.getParent();
            // With isUserDefined true, the negated test inside the parentheses is always false, so
            // the skip depends only on the parent being hidden by security.
            boolean isUserDefined = cm.getType() == MemberTypeEnum.SESSION_CALCULATION 
                                    || cm.getType() == MemberTypeEnum.QUERY_CALCULATION;
            // A session or query calculation whose parent is hidden by security is skipped, even
            // when the calculation itself is visible.
            if (cmParent != null && 
                isUserDefined && 
                (!isUserDefined|| MemberOperations.applySecurityToMember(cmParent, interpreterContext) == null)){
              continue;
            }
               
            
            //then, check if the value of calculated member is restricted before
            // adding the calc to the results.
            final boolean valueSecured = MemberOperations.isValueSecured(cm, interpreterContext);
            if (!valueSecured){
                CrossJoinedSet calcSet = (calcToCalcSet.get(cm));
                calcSet = (CrossJoinedSet) MemberOperations.filterSecureValueMembers(calcSet, interpreterContext);
                
                // If the security filter removes the whole evaluation set, the member is never
                // executed.
                if (calcSet != null) {
                    boolean isDeferredGettingValue = true;
                    // Pre-cell loading or a single calculated member turns off deferred value
                    // fetching; otherwise every calculation intersecting calcSet must be on this
                    // member's hierarchy.
                    if(interpreterContext.getProvider().isInProcessOfPreCellLoading()) {
                        isDeferredGettingValue = false;
                    } else if(calcedMembers.size() == 1){
                        isDeferredGettingValue = false;                        
                    } else {
                        IHierarchy cmHier = cm.getHierarchy();
                        Member[] intersectingCMs = calcSet.getCalculations();
                        for(int i=0;i<intersectingCMs.length;i++){
                            if(!intersectingCMs[i].getHierarchy().equals(cmHier)){
                                isDeferredGettingValue = false;
                            }
                        }
                    }
                    
                    // Getting values is deferred only when there is more than one calculated member,
                    // no pre-cell loading is in progress and all calculations of calcSet
                    // are on the hierarchy of the calculated member.
                    if(isDeferredGettingValue) {
                        // Deferred fetching is turned on only around this one execution and reset
                        // right after, so it never leaks into the next calculated member.
                        interpreterContext.setDeferredGettingValue(isDeferredGettingValue);
                    }
                    if (calcEngineHook != null) {
                        calcEngineHook.preExecuteCalculatedMember(cm, calcSet, interpreterContext);
                    }
                    
                    final IResultSet rs = executeCalculatedMember(cm, calcSet, interpreterContext);

                    if (calcEngineHook != null) {
                        calcEngineHook.postExecuteCalculatedMember(cm, rs, interpreterContext);
                    }
                    
                    if(isDeferredGettingValue) {
                        interpreterContext.setDeferredGettingValue(false);
                    }
                    if(interpreterContext.inPrimingPhase()){
                        primingInfo.setPrimingMode(startingPrimingMode);
                    } else {
                        primingInfo.setReadyToPrime(startingReadyToPrimeValue);
                    }
                    
                    // Check if the calculated member is a NULL tag.
                    //  Only add the NULL tag if it itself does not have a NULL cell value, or if the hierarchy is not measures.
                    if (cm.isNullTag()  && ( !cm.getHierarchy().getDimension().isMeasuresDimension() || rs.getDefaultValue() == null)  ){
                        // Search all the result set axes for the CM's hierarchy. 
                        // Note we need to associate a CM with only one edge, so we stop searching once a matching hierarchy is found.
                        int edgeId = -1;
                        for (int i=0;i<resultSet.getNumberOfAxes();i++){
                            ISet axis = resultSet.getAxis(i);
                            if (axis.contains(cm.getHierarchy())){
                               edgeId = i;
                               break;
                            }
                        }
                        
                        // If the CM's hierarchy isn't present in any of the result set's axes, the tag is ignored.
                        if (edgeId >= 0){
                            // Compute the ordinal where the NULL tag result will appear.
                            ISet axis = resultSet.getAxis(edgeId);
                            // Ordinals are looked up without an exact match, so every tuple on the
                            // axis that contains the calculated member is tagged.
                            List<Number> cmOrdinals = ((Set) axis).getTupleList().findSubTuple(new IMember[]{cm}, false);
                            ((AbstractResultSet)resultSet).addTagTupleOrdinal(edgeId, cmOrdinals);
                        }
                    
                    } else if (rs.isEmpty() && rs.getDefaultValue() == null){
                        // Only an empty result with no default value that names a calculated
                        // member result is batched; all other results are appended straight away.
                        if(rs.getCalculatedMemberResult() != null) {                        	
                            // Calculated members that evaluate to a calculated member result are run in
                            // batches, so that the formatting applied by one calculated member is not
                            // overwritten by another one.

                            // Track previous calculated member results so we can compare and decide
                            // if we can keep processing the current calculated member or if it needs
                            // to go into a new batch.
                            IMember cmResultMember = rs.getCalculatedMemberResult();
                            Pair<Map<IMember,CalculatedMember>,List<IResultSet>> calcBatch = null;

                            // A batch is chosen first-fit: the first batch that neither already
                            // has this result member nor overlaps its members on any hierarchy is
                            // used, otherwise a new batch is created further down.
                            for(Pair<Map<IMember,CalculatedMember>,List<IResultSet>> p : calcBatches){
                                boolean isCompatibleBatch = true;
                                Map<IMember,CalculatedMember> calcResult = p.getFirst();                            	
                                List<IResultSet> calcResultSets = p.getSecond();

                                // Skip ahead to next batch if CM result member was already addressed in this batch.
                                // i.e. the members for this dimension have already been filled in by a CM result member.
                                if(calcResult.containsKey(cmResultMember)) {
                                    continue;
                                }

                                // If the current CM result dimension is already being updated by other calculated
                                // members in the same batch, skip ahead to the next batch.

                                // First, get the new result set members for this dimension.
                                // Compare them against all the existing results in this batch.
                                for(IResultSet r : calcResultSets) {
                                    IHierarchy cmHier = cmResultMember.getHierarchy();

                                    IMember[] rsMembers = r.getAxisCrossJoinedSet().getMembers(cmHier);

                                    for(int i=0; i<rsMembers.length; i++) {
                                        if(rsMembers[i].equals(cmResultMember)) {
                                            // We already have a matching member, skip ahead to next batch.
                                            isCompatibleBatch = false;
                                            break;
                                        }
                                    }
                                }
                                // Also compare the current result set against the CM result members of this batch.
                                for(IMember otherCMResultMember : calcResult.keySet()) {
                                    IHierarchy cmHier = otherCMResultMember.getHierarchy();

                                    IMember[] rsMembers = rs.getAxisCrossJoinedSet().getMembers(cmHier);

                                    for(int i=0; i<rsMembers.length; i++) {
                                        if(rsMembers[i].equals(otherCMResultMember)) {
                                            // We already have a matching member, skip ahead to next batch.
                                            isCompatibleBatch = false;
                                            break;
                                        }
                                    }
                                }

                                if(isCompatibleBatch) {
                                    calcBatch = p;
                                    break;
                                }
                            }

                            // If we had no existing or compatible batches to use, setup a new batch.
                            if(calcBatch == null){
                                Map<IMember,CalculatedMember> batchCalcResult = new HashMap<IMember,CalculatedMember>();
                                List<IResultSet> batchCalcResultSets = new ArrayList<IResultSet>();
                                calcBatch = new Pair<Map<IMember,CalculatedMember>,List<IResultSet>>(batchCalcResult, batchCalcResultSets);

                                calcBatches.add(calcBatch);
                            }

                            // Add CM result member and result set to current batch
                            calcBatch.getFirst().put(cmResultMember, cm);
                            calcBatch.getSecond().add(rs);

                            // Keep a result set for the calculated member, to be added
                            // to the secondary cache later.
                            if(calcToResultSet == null){
                                calcToResultSet = new HashMap<CalculatedMember,IResultSet>();
                            }
                            
                            final IResultSet newResultSet = SecuredResultSetHelper
                                .createSecuredResultSet(calcSet, interpreterContext,false);
                            
                            calcToResultSet.put(cm, newResultSet);
                        } else {
                            appendResultSet(resultSet,rs,cm);
                        }
                    } else {
                        appendResultSet(resultSet,rs,cm);
                    }
                }
            }
        }

        // For the CM result sets on each CM result member, scan through them all and 
        // union their cellsets. That way we can make one pass through the main result
        // set and all CMs will be applied properly with formatting.
        for(Pair<Map<IMember,CalculatedMember>,List<IResultSet>> p : calcBatches){
            Map<IMember,CalculatedMember> calcResult = p.getFirst();                            	
            List<IResultSet> calcResultSets = p.getSecond();
            // Any calculated member of the batch serves for formatting the leftover result sets
            // appended at the end of this pass.
            CalculatedMember calcMember = calcResult.values().iterator().next();
            
            Set unionedEvaluationSet = null;
            IHierarchy[] hierarchies = null;

            for(IResultSet rs : calcResultSets){

                if(unionedEvaluationSet == null){
                    unionedEvaluationSet = rs.getAxisCrossJoinedSet();
                    hierarchies = unionedEvaluationSet.getHierarchies();
                } else {
                    // Create our new evaluation set by unioning all the calc member sets together.
                    CrossJoinedSet rsCJS = rs.getAxisCrossJoinedSet();

                    // Set.union is only called on sets whose hierarchies match in the same
                    // positions; otherwise the tuples are first read back in the unioned set's
                    // hierarchy order.
                    if(areSetHiersInSameOrder(unionedEvaluationSet, rsCJS)){
                        // Set union expects They have similar hierarchy order
                        unionedEvaluationSet = Set.union(new Set[]{unionedEvaluationSet, rsCJS}, true);
                    } else {
                        /*
                         * Union will not work without an equal hierarchy order, so iterate
                         * the cross joined set in the hierarchy order of the unioned set
                         * and union its tuples in chunks, after checking the set size limit.
                         */
                        long cjsSize = rsCJS.size(); // may be larger than Integer.MAX_VALUE
                        // The size limit is checked before any chunk array is allocated, so an
                        // oversized set fails with a logged error instead of a large allocation.
                        checkMaxSetSize(cjsSize,calcBatches.size());
                        // Tuples come back in the hierarchy order of the first result set of the
                        // batch, which lets them be unioned with it.
                        IIterator it2 = rsCJS.hierarchyOrderedIterator(hierarchies);
                        // The set size is a long, but a Java array holds at most Integer.MAX_VALUE
                        // elements, so the tuples are copied and unioned in chunks of at most that
                        // many.
                        while(cjsSize>0) {
                            ITuple[] rsTuples;
                            int aSetSize;
                            if( cjsSize <= Integer.MAX_VALUE) {
                                aSetSize = (int) cjsSize;
                            } else {
                                aSetSize = Integer.MAX_VALUE;
                            }
                            // Each pass takes up to Integer.MAX_VALUE tuples and subtracts a full
                            // Integer.MAX_VALUE, so a remainder smaller than one chunk drives
                            // cjsSize to zero or below and ends the loop after its last partial
                            // chunk.
                            cjsSize -= Integer.MAX_VALUE; 
                            rsTuples = new ITuple[aSetSize];
                            int index = 0;
                            while(it2.hasNext()){
                                Tuple t = (Tuple)it2.next();
                                rsTuples[index] = t;
                                index = index + 1;
                                // Stopping at aSetSize leaves the iterator positioned for the next
                                // chunk, so no tuple is read twice across chunks.
                                if(index == aSetSize){
                                    break;
                                }
                            }
                            unionedEvaluationSet = Set.union(new Set[]{unionedEvaluationSet,new Set(rsTuples)}, true);
                        }
                    }
                }
            }
            if(unionedEvaluationSet != null){
                
                // The per-member result sets are replaced by the single unioned evaluation, so the
                // appendResultSet call after this block appends nothing for a batch that was
                // unioned.
                calcResultSets.clear();
                final SetEvaluator se = new SetEvaluator(interpreterContext);
                IResultSet rs = se.getSetResults(unionedEvaluationSet,unionedEvaluationSet);
                
                // Add the CM result member's calculated member to each tuple of the unioned
                // result set and merge the cells into the main result set in one pass.
                boolean ordMapCalced = false;
                TupleOrdinalCalculationCache resultSetOrdCalcCache =
                    new TupleOrdinalCalculationCache(resultSet.getQuerySet(),rs.getQuerySet().getHierarchies());
                Map<IResultSet, TupleOrdinalCalculationCache> cmRSToTupleCalCache =
                    new HashMap<IResultSet, TupleOrdinalCalculationCache>();
                for(final Iterator<TupleValue> rsIt = rs.tupleValueIterator();rsIt.hasNext();){
                    TupleValue tupleValue = rsIt.next();
                    Tuple t = tupleValue.getTuple();

                    // Filter out any rows/cols with null CM members
                    // from being populated with results.
                    if(t.containsNullMember()){
                        continue;
                    }

                    //use the calculated member -- which is used to evaluate the calculated member expression
                    //according to the unioned result set -- to add the cell to the full result set.
                    CalculatedMember cm = null;

                    for (IMember m : calcResult.keySet()){
                        if (t.contains(m)){
                            cm = calcResult.get(m);
                            // The calculated member is added to the tuple whose result member it
                            // replaces, so the cell lands at the calculated member's position in
                            // the main result set and in that member's own result set.
                            t.addMember(cm);
                            break;
                        }
                    }
                
                    // Ordinal indexes of the main query set are built once, from the first
                    // non-null tuple; later tuples reuse them.
                    if (!ordMapCalced) {
                        resultSet.getQuerySet().calcOrdinalsToIndex(t);
                        ordMapCalced = true;
                    }
                    Cell c = tupleValue.getCell();
                    // Cell and format come from the calculated member matched in the loop above; a
                    // tuple that contains none of the batch's result members would leave cm null
                    // here.
                    c = new Cell(c, cm.getFormatId());
                    
                    final String format = (String) cm.getProperty("format");
                    cm.applyFormatToCMResult(c, format);
                    
                    resultSet.addCell(t, c, resultSetOrdCalcCache);
                    
                    // Every member placed in a batch also got an entry in calcToResultSet, so this
                    // lookup finds the cache result set created for it.
                    IResultSet cmResultSet = calcToResultSet.get(cm);			
                    // One ordinal cache per target result set, created lazily, so the
                    // tuple-to-ordinal work is not redone for every cell.
                    TupleOrdinalCalculationCache cmResultSetOrdCalcCache =
                        cmRSToTupleCalCache.get(cmResultSet);
                    if (cmResultSetOrdCalcCache == null) {
                        cmResultSetOrdCalcCache =
                            new TupleOrdinalCalculationCache(cmResultSet.getQuerySet(), rs.getQuerySet().getHierarchies());
                        cmRSToTupleCalCache.put(cmResultSet, cmResultSetOrdCalcCache);
                    }
                    cmResultSet.addCell(t, c, cmResultSetOrdCalcCache);
                }
                // add the calc results to a secondary cache
                for (CalculatedMember cm : calcToResultSet.keySet()) {
                    IResultSet rsToCache = calcToResultSet.get(cm);
                    // Outside the priming phase results go to the calculation cache, during
                    // priming to the priming cache, matching the two caches read in
                    // executeCalculatedMember.
                    if (!interpreterContext.inPrimingPhase()) {
                        interpreterContext.getCalculationCache().addResultSet(
                                cm.getUniqueName(), rsToCache.getQuerySet(), rsToCache);
                    } else {
                        interpreterContext.getPrimingCache().addResultSet(
                                cm.getUniqueName(), rsToCache.getQuerySet(), rsToCache);
                    }
                }
            }
            
            // Append any calc result sets remaining in the batch.
            appendResultSet(resultSet,calcResultSets,calcMember);
        }
        
        return resultSet;
    }
    
    /** 
     * Given a calculated member result set and a result set, append the calculated member results
     * to the result set for each of the tuple/cell ordinals defined in the calculated member result 
     * set or tuple/cells ordinal iterator.
     * 
     * @param resultSet The result set to append calculated member results to.
     * @param calcResult The results of evaluating the calculated member.
     * @param cm The calculated member being evaluated.
     */
    private void appendResultSet(final IResultSet resultSet, final IResultSet calcResult, final CalculatedMember cm){
        final ITupleValueIterator tvi = calcResult.tupleValueIterator();
        // An empty calculation result adds nothing; returning early also avoids peek on an empty
        // iterator.
        if (!tvi.hasNext()) {
            return;
        }
        // Pre-compute a map from the calcResultSet tuple to the resultSet tuple order so
        // that we know in what order we should put the tuples from the calcResultSet to the
        // resultSet.
        boolean bComputeOrdinal = true;
        // If this resultset only contains 1 calc member and nothing else. We can safely skip and
        // compute the ordinal of solved calculated member.
        if (baseSet == null && calcedMembers.size() == 1) {
            // If this resultset is empty and the calcSet's member is identical, 
            // we can skip compute the ordinal because of the identical ordinal
            // in result set.
            if (resultSet.getQuerySet().size() == calcToCalcSet.get(cm).size()) {
                bComputeOrdinal = false;
            }
        }
        int[] hierMap = null;
        // The first target and source tuples only serve to build the hierarchy map; the loop below
        // reads the tuples again for each cell.
        Tuple targetTuple = resultSet.getTupleByCellOrdinal(0);
        IMember[] targetTupleMembers = targetTuple.getMembers();
        Tuple sourceTuple = ((TupleValue) tvi.peek()).getTuple();
        IMember[] calcResultTupleMembers = sourceTuple.getMembers();
        if (!bComputeOrdinal) {
            // counter example: calc = { [D3].[A2] + [D3].[A4] + [D2].[C1] }, slicer = [D2].[C1]
            // TupleList will be a combination of atomic tuple list. If the calculated member
            // involves intersection of the first 2 atomic tuple lists, the calculated member
            // axis cjs will become [D3].[A2] x [D2].[C2][C3] while the result set axis is 
            // (([D2].[C1] x [D3].[A2]) union ([D2].[C3] x [D3].[A4])) x [D2].[C1]
            if (targetTupleMembers.length != calcResultTupleMembers.length) {
                bComputeOrdinal = true;
            } else {
                // hierMap[i] gives the position in the source tuple of the hierarchy at position i
                // of the target tuple; a hierarchy with no match keeps index 0.
                hierMap = new int [targetTupleMembers.length];
                for (int i = 0; i < targetTupleMembers.length; i ++) {
                    for (int j = 0; j < calcResultTupleMembers.length; j ++) {
                        if (targetTupleMembers[i].getHierarchy().equals(
                                calcResultTupleMembers[j].getHierarchy())) {
                            hierMap[i] = j;
                            break;
                        }
                    }
                }               
            }
        }

        boolean ordMapCalced = false;
        while (tvi.hasNext()) {
            TupleValue tupleValue = tvi.next();
            Tuple tuple = tupleValue.getTuple();

            // Filter out any rows/cols with null CM members
            // from being populated with results.
            if (tuple.containsNullMember()) {
                continue;
            }

            if (!ordMapCalced) {
                resultSet.getQuerySet().calcOrdinalsToIndex(tuple);
                ordMapCalced = true;
            }
            Cell c = tupleValue.getCell();
            if (cm != null) {
                c = new Cell(c, cm.getFormatId());          
            } else {
                c = new Cell(c);          
            }
            if (!bComputeOrdinal && c.getOrdinal() >= 0) {
                targetTuple = resultSet.getTupleByCellOrdinal(c.getOrdinal()); 
                targetTupleMembers = targetTuple.getMembers();
                calcResultTupleMembers = tuple.getMembers();
                
                // A cell is added by ordinal alone only if the target tuple at that ordinal really
                // holds the same members; otherwise it is placed by its tuple.
                boolean isSameTuple = true;
                for (int i = 0; isSameTuple && i < targetTupleMembers.length; i ++) {
                    isSameTuple = targetTupleMembers[i].equals(calcResultTupleMembers[hierMap[i]]); 
                }
                if (isSameTuple) {
                    resultSet.addCell(c);
                } else {
                    resultSet.addCell(tuple, c);
                }
            } else {
                resultSet.addCell(tuple, c);
            }
        }
    }

    
    /**
     * Appends calculated member results for each calculated member result set to the result set.
     * 
     * @param resultSet Result set being updated.
     * @param calcResults Calculated member result sets.
     * @param cm The calculated member to use for setting CM formatting against CM result sets.
     */
    private void appendResultSet(final IResultSet resultSet, final List<IResultSet> calcResults, final CalculatedMember cm){
        for(IResultSet rs : calcResults) {
            appendResultSet(resultSet, rs, cm);
        }
    }
    
    /**
     * Execute the calculated member, if the results are not in the calculation cache.
     * 
     * @param cm the calculated member to execute
     * @param calcSet the set upon which the calculated member will be evaluated.
     * @param theInterpreterContext The interpreter context to use with the calculated member.
     * 
     * @throws InterpreterException
     */
    
    private IResultSet executeCalculatedMember(CalculatedMember cm,CrossJoinedSet calcSet, InterpreterContext theInterpreterContext) throws InterpreterException{
        // During priming the calculation is recorded as primed before running, which later keeps
        // it from priming again at modes above 1.
        if(interpreterContext.inPrimingPhase()){
            final InterpreterContext.PrimingInfo primingInfo = interpreterContext.getPrimingInfo();
                primingInfo.addPrimedCalc(cm);
        }
        IResultSet rs;
            /*
            * Look for an already computed result set for this calculated member. If we can not find one,
            * compute it.
            */
            rs = theInterpreterContext.getCalculationCache().getResultSet(cm.getUniqueName(),calcSet);
            // In the priming phase only the priming cache is used; any hit from the calculation
            // cache above is overwritten.
            if (interpreterContext.inPrimingPhase()) {
                rs = theInterpreterContext.getPrimingCache().getResultSet(
                        cm.getUniqueName(), calcSet);
            }
            
            if(rs == null){
                rs = cm.fetchTupleValues(calcSet, theInterpreterContext);
            
                // Outside priming only results with cells or a default value are cached; in
                // priming every non-null result goes to the priming cache.
                if(rs != null && !interpreterContext.inPrimingPhase () && (!rs.isEmpty() || rs.getDefaultValue() != null) ){
                    theInterpreterContext.getCalculationCache().addResultSet(cm.getUniqueName(),calcSet,rs);
                } else if(rs != null && interpreterContext.inPrimingPhase()) {
                    theInterpreterContext.getPrimingCache().addResultSet(
                            cm.getUniqueName(),calcSet,rs);
                }
			} else {
			    // A cached result means no pushdown query runs for this member, so an enabled
			    // pushdown manager is marked as finished.
			    PushdownManager pm = 
			        PushdownManager.getPushdownManager(theInterpreterContext);
			    if (pm != null && pm.isEnabled()) {
			        pm.setPushdownExecutionFinished(true);
			    }
            }
        return rs;
    }
    
    public void populateBaseAndCalculationSets(CrossJoinedSet set) throws InterpreterException {
        populateBaseAndCalculationSets(set, null);
    }
    
    /** 
     * Decdompose the query bounds into the baseSet and the eval sets for the calculation 
     * 
     * @param set
     * @throws InterpreterException
     */
    
    @Override
    public void populateBaseAndCalculationSets(CrossJoinedSet set, ICube optCube) throws InterpreterException{
        // Results from an earlier call are cleared, so this method can run again on the same
        // engine.
        this.baseSet = null;
        this.calcToCalcSet.clear();
        this.calcedMembers.clear();
        
        Set[] sets = set.getSets();
        final HashMapObjectInt<CalculatedMember> calculatedMemToSetIndex = new HashMapObjectInt<CalculatedMember>();
        final HashMap<CalculatedMember,Set> calculatedMemToSet = new HashMap<CalculatedMember,Set>();
        boolean validBaseTuples = true;
        // Each axis is split into its base tuples and one evaluation set per calculated member;
        // the axis number is kept so the member's set goes back on the same axis.
        for(int axisNumber = 0; axisNumber<sets.length;axisNumber++){
            //get the tuple list
            Set axis = sets[axisNumber];
            HashMap<CalculatedMember,Set> tmpCalculatedMemToSet = new HashMap<CalculatedMember,Set>();
            final List<Set> tmpBaseTupleSet = new ArrayList<Set>();
            ITupleList tl = axis.tupleList;
            if (tl!=null)
            {
            	tl.getCalculatedMemberSets(tmpCalculatedMemToSet, tmpBaseTupleSet, optCube);
            	java.util.Set<CalculatedMember> calcs = tmpCalculatedMemToSet.keySet();
            	Iterator<CalculatedMember> calcsIt = calcs.iterator();
            	while(calcsIt.hasNext()){
            		CalculatedMember calculatedMem = calcsIt.next();
            		calculatedMemToSetIndex.put(calculatedMem,axisNumber);
            		Set calcSet = tmpCalculatedMemToSet.get(calculatedMem);
            		calculatedMemToSet.put(calculatedMem, calcSet);
            	}
            }
            // without base tuples, the axis gets an empty Set
            if (!tmpBaseTupleSet.isEmpty())
            	sets[axisNumber] = tmpBaseTupleSet.get(0); 
            else
            	sets[axisNumber] = new Set(new Tuple[0]); 
            // If any axis has no base tuples, the cross join of base tuples is empty, so baseSet
            // stays null and only calculations are evaluated.
            if(sets[axisNumber].size() == 0){
            	validBaseTuples = false;
            }
            
        }
        if(validBaseTuples){
        	this.baseSet = new CrossJoinedSet(sets);
        }
        if(calculatedMemToSet.size() == 0){
            return;
        }
        
        constructCalculationCrossJoinedSet(sets,calculatedMemToSet,calculatedMemToSetIndex);
    }
    
    
    /** 
     * Decompose the query set into its base set and calculated member/ evaluation set pairs
     * 
     * @param sets - sets of the query set
     * @param calcToTupleSet - hashmap of calculated member to the evaluated set
     * @param calcToSetIndex - hashmap of calcualted member to the index in the query set
     */
    
    private void constructCalculationCrossJoinedSet(Set[] sets, HashMap<CalculatedMember,Set> calcToTupleSet, HashMapObjectInt<CalculatedMember> calcToSetIndex){
        final ICube cube = interpreterContext.getCube();
        final SolveOrderComparator solveOrderComp = new SolveOrderComparator(cube);
        final Iterator<CalculatedMember> it = calcToTupleSet.keySet().iterator();
        while(it.hasNext()){
            final CalculatedMember cm = it.next();
            // The member's own axis holds its evaluation set; every other axis has to be filled
            // from base tuples and other calculated members.
            int currentSetIndex = calcToSetIndex.get(cm);
            final Set[] calcSets = new Set[sets.length];
            calcSets[currentSetIndex] = calcToTupleSet.get(cm);
            boolean validSet = true;
            for(int j=0;j<calcSets.length && validSet;j++){
                if(j != currentSetIndex){
                    final List<ITupleList> al = new ArrayList<ITupleList>();
                    final java.util.Set<CalculatedMember> cms = calcToTupleSet.keySet();
                    final Iterator<CalculatedMember> cmIt = cms.iterator();
                    while(cmIt.hasNext()){
                        final CalculatedMember otherCm = cmIt.next();
                        int otherCmIndex = calcToSetIndex.get(otherCm);
                        // On another axis only calculated members with equal or higher solve
                        // order, as judged by the comparator, are joined with this member.
                        if(otherCmIndex == j && solveOrderComp.compare(otherCm,cm) >= 0){
                            al.add(calcToTupleSet.get(otherCm).getTupleList());
                        }
                    }
                    // With no base tuples and no qualifying calculated member on some axis, the
                    // member has nothing to cross with there and is dropped.
                    if(al.size() <= 0 && sets[j].size() == 0){
                        //calculated member does not share a set with any other member in that axis. Invalidating calc set.
                        validSet = false;
                        continue;
                    }
                    ITupleList alTupleList = null;
                    if(al.size() == 1){
                        alTupleList = al.get(0);
                    } else {
                        // Several qualifying members on one axis are combined into one union tuple
                        // list.
                        alTupleList = (new Set(UnionTupleList.construct(al))).getTupleList();
                    }
                    ITupleList calcTupleList = (sets[j]).tupleList;
                    if(al.size() == 0){
                        calcSets[j] = sets[j];
                    } else if(sets[j].size() == 0){
                        calcSets[j] = new Set(alTupleList);
                    } else {
                        ArrayList<ITupleList> combinedList = new ArrayList<ITupleList>();
                        combinedList.add(calcTupleList);
                        combinedList.add(alTupleList);
                        // With both base tuples and qualifying members, the axis evaluation set is
                        // their union, base tuples first.
                        calcSets[j] = new Set(UnionTupleList.construct(combinedList));
                    }
                }
            }
            if(validSet){
                CrossJoinedSet cjsCalcSets = new CrossJoinedSet(calcSets);
                // Members whose cross-joined evaluation set is empty are not registered and never
                // executed.
                if(!cjsCalcSets.isEmpty()){ 
                    // calculated members with an empty evaluation set are skipped
                    this.calcToCalcSet.put(cm, cjsCalcSets);
                    this.calcedMembers.add(cm);
                }
            }
        }
    }
    
    /*
     * status of slicerplacement or not.
     */
    @Override
    public void slicerInitalized(boolean theSlicerPresent) {
        this.slicerPresent = theSlicerPresent;
    }
    
    /*
     * return true if the there is a slicer, otherwise return false.
     */
    @Override
    public boolean isthereSlicer() {
        return slicerPresent;
    }
    
    @Override
    public Map<String, CalculatedMember> getAllCalcedMembers(){ 
    	return this.uniqueNameToCalculatedMember;
    }
    
    /*
     * return the QueryStrategy
     */
    @Override
    public QueryStrategy getQueryStrategy() {
        // A strategy on the interpreter context wins over the one kept here, which is how the
        // priming wrapper takes effect once put on the context.
        if(this.interpreterContext.getQueryStrategy() != null){
            return interpreterContext.getQueryStrategy();
        }        
        return this.queryStrategy;
    }
    
    public void setQueryStrategy(QueryStrategy qs) {
        this.queryStrategy = qs;
    }
    
    public CrossJoinedSet getBaseSet(){
        return this.baseSet;
    }
    
    public HashMap<CalculatedMember,CrossJoinedSet> getCalculatedMemberToSet() {
        return this.calcToCalcSet;
    }
    
    /**
     * Returns the MDX Local Hierarchy information for the CM
     */
    @Override
    public MDXHierInfo getMDXLocalHierarchyInfo() {
        
        if ( null == calcEngineHook ) {
            return null;
        }
        
        // 501053 is the node type of the MDX local ancestor
        final XMdxLocal xMdxlocalNode = (XMdxLocal)((XNode)calcEngineHook)
            .getAncestorOfType(XNodeTypeEnum.XMDXLOCAL);
        
        if ( null != xMdxlocalNode && xMdxlocalNode.getLevelInfoProperty()!=null ) {
            return xMdxlocalNode.getLevelInfoProperty().getHierarchyInfo();
        }
        return null;
    }
    
    /**
     * override priming threshold using test
     */
    public static void setPrimingThreshold(int t) {
        primingTestThreshold = t;
    }
    
}
