package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.XMdxNode;
import com.norbevia.xqe.runtree.olap.mdx.data.IXmlSerializable;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.util.OrdinalMath;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqe.util.primitive.ArrayListLong;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 *  The InterpreterContext class represents the context of the currently executing interpreter.
 *
 *  Instances of this class store information that is constant during execution of the interpreter
 *  such as the QueryEngine, the Cube (or Dimension), and the ContextSet. It serves as input
 *  to Nodes as well as providing the proper context and information for operations such as
 *  arithmetic operations and method calls where additional information is needed.
 *
 */
public class InterpreterContext implements IXmlSerializable
{
    /**
     *  The Session object, set by the Session providing the context for this interpreter
     *  context, as set in the constructor.
     */
    private Session session;


    /**
     *  The CalculationEngine for this context.
     */
    private ICalculationEngine calculationEngine;

    /**
     * Shared by reference with contexts built by the copy constructors, so values cached through
     * one context are visible to all of them.
     */
    private CalculationCache calculationCache;

    /**
     * Kept apart from calculationCache and shared with copies in the same way, so values cached
     * while priming stay out of the normal cache.
     */
    private CalculationCache primingCache;

    /**
     * the storage of resultset configuration for the current XQENode
     */
    private final Stack<ResultSetConfiguration> rsConfig = new Stack<ResultSetConfiguration>();

        /** 
     * Indicator that the expression currently being analyzed can be evaluated in a deferred way for attribute value extraction. 
     */
    private boolean deferredGettingValue = false;

    public boolean isDeferredGettingValue(){
        return deferredGettingValue;
    }

    public void setDeferredGettingValue( boolean value ){
        this.deferredGettingValue = value;
    }

    /**
     * Used to keep track of cacheable XMdxNodes
     */
    private ConcurrentMap<XMdxNode, XMdxNode> cacheableNodeList
        = new ConcurrentHashMap<XMdxNode, XMdxNode>();

	// This identifies a subject whenever the DabugLog is active
	//
	private String interpreterSubject = "";

	public void setInterpreterSubject(String interpreterSubjectValue)
	{
		interpreterSubject = interpreterSubjectValue;
	}

	public String getInterpreterSubject()
	{
		return interpreterSubject;
	}

    /**
     *  This flag if true indicates that execution of a 
     *  custom set (MDX) should be deferred to the internal MDX module
     *  by the XQE.
     *  
     */
    private boolean deferCustomSetExecution;

    /**
     * Class to hold information about the current higherarchies stored on the ContextSet Stack,
     * as well as the Previous ContextMap, representing the Ordinals that the context set was built from.
     * This is stored along with a copy of the ContextSet that is on the stack.
     *
     */
    public class ContextInfo
    {
        /**
         *  The ContextSet.
         */
        protected CrossJoinedSet set;

        /**
         *  A Map of a ContextSet Hierarchy Index to the Previous ContextSet Hierarchy Index.
         */
        protected ArrayListLong prevContextMap;

        /**
         *  The number of Uniquely Named Sets in this ContextSet
         */
        private int uSetCount;

        /* The ExpandedSet. */
        protected CrossJoinedSet expSet;

        /* The Previous ContextMap for the Expanded ContextSet. */
        protected ArrayListLong expPrevContextMap;

        /* The number of Uniquely Named Sets in the Expanded ContextSet */
        protected int expuSetCount;

        /* The different sets that have been expanded. */
        protected boolean[] expandedSets;

        /* The next context ordinal map for objects like statistical functions to keep track of ordinals. */
        protected ArrayListLong insNextContextMap;

        /**
         *  Returns the number of "uniquely named sets" in the context that the node
         *  is currently being evaluated in.
         *
         *  @return the number of "uniquely named sets" in the context that the node
         *          is currently being evaluated in.
         */
        public int getuSetCount ()
        {
            return uSetCount;
        }

        /**
         *  Sets the number of "uniquely named sets" in the context that the node
         *  is currently being evaluated in.
         *  
         *  @param uSetCountArg the number of "uniquely named sets" in the context that the node
         *          is currently being evaluated in.
         *
         */
        public void setuSetCount(int uSetCountArg)
        {
            uSetCount = uSetCountArg;
        }

        /**
         *  Creates a ContextInfo object with the specified context set.
         *
         *  @param contextSet The context set.
         */
        public ContextInfo (CrossJoinedSet contextSet)
        {
            set = contextSet;
        }

        /**
         *  Returns whether the context is expanded, signifying whether there is an this.expSet.
         *
         *  @return Returns the correct to true if there is an this.expSet signifying an expanded set,
         *          and false if there isn't.
         */
        public boolean hasExpandedSets()
        {
            return expSet != null;
        }
    }

    public class PrimingInfo
    {
// if primingMode is PRIMING, but primedCalcs has no members, we have the wrong members,
// if the calculations match the appropriate calcToPrimingModeMap and we are derilving the appropriate values, we're OK
// if primedCalcs has members, we have the wrong values
        public static final int NOT_PRIMABLE = 0;
        public static final int PRIME_WRONG_MEMBERS = 1;
        public static final int PRIME_WRONG_VALUES = 2;
        public static final int PRIMABLE = 3;

        /**
         * -1 until set. Only values above zero count as the priming phase in inPrimingPhase(), so
         * both -1 and NOT_PRIMABLE mean "not priming".
         */
        protected int primingMode = -1;

        private Map<String, Integer> calcToPrimingModeMap;

        private HashSet<Member> primedCalcs = new HashSet<Member>();

        /**
         * Starts as true for every new PrimingInfo and changes only through setReadyToPrime.
         */
        boolean readyToPrime = true;
        public PrimingInfo(Map<String, Integer> calcMap)
        {
            calcToPrimingModeMap = calcMap;
        }
        public PrimingInfo()
        {

        }
        /**
         * Priming counts as enabled only once a calc map has been supplied. The no-argument
         * constructor leaves priming disabled.
         */
        public boolean isPrimingEnabled(){
            return calcToPrimingModeMap!=null;
        }
        public void setCalcToPrimingModeMap(Map<String, Integer> map){
            calcToPrimingModeMap = map;
        }
        public Map<String, Integer> getCalcToPrimingModeMap(){
            return calcToPrimingModeMap;
        }
        public void addPrimedCalc(com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember cm){
            primedCalcs.add(cm);
        }

        public HashSet<Member> getPrimedCalcs()
        {
            return primedCalcs;
        }

        //
        // returns true if we're in the priming phase of execution
        public boolean inPrimingPhase()
        {
            // PRIME_WRONG_MEMBERS, PRIME_WRONG_VALUES and PRIMABLE all count as the priming phase.
            // NOT_PRIMABLE and the initial -1 do not.
            return primingMode > 0;
        }

        //
        // used to determine if we're in priming execution and if so, whether the calcs need to be re-created or not
        public int getPrimingMode()
        {
            // if primingMode is PRIMABLE, but primedCalcs has members, we have the wrong values
            // if primingMode is PRIMABLE, but primedCalcs has no members, we have the wrong members,
            // if primingMode is NOT_PRIMABLE, but primedCalcs has members... WRONG!
            // if primingMode is NOT_PRIMABLE, but primedCalcs has no members... OK.
            return primingMode;
        }

        //
        // used to reset the priming mode
        public void setPrimingMode(int i)
        {
            primingMode = i;
        }

        public void setReadyToPrime(boolean b)
        {
            readyToPrime = b;
        }

        public boolean readyToPrime()
        {
            return readyToPrime;
        }

    }

    /**  The ContextInfo stack. */
    private final ArrayList<ContextInfo> contextStack = new ArrayList<ContextInfo>();

    
    /** The data context is used to cache and then pass values to the XQE engine */
    private XDataContext dataContext;
    private XDataContext parentDataContext;
    
    /**
     *  The current Cube. This should not be changed, but if we must re-implement
     *  DrillThrough, then we will need to change this value in the clone.
     */
    private ICube cube;

    private final Provider provider;

    /**  The QueryContext, provides place to check if the query has been canceled. */
    private QueryContext queryContext;

    private QueryStrategy queryStrategy;

    private CalculatedMember refCalcMember;

    /* Indicates if we are currently evaluating a NamedSet */
    private boolean evaluatingNamedSet;

    /** The axes hierarchies of the query, used by eval function */
    private ArrayList<IHierarchy[]> queryAxesHierarchies;

    private final OrdinalMath ordinalMath;

    /**
     * Set the Session object, set by the Session providing the context for this interpreter
     * context, as set in the constructor.
     *
     * @param s Session
     */
    public void setSession(Session s)
    {
        session = s;
    }

    /**
     * Returns ths Session object, set by the Session providing the context for this interpreter
     * context, as set in the constructor.
     *
     * @return the current Session.
     */
    public Session getSession()
    {
        return session;
    }

    /**
     * Set the QueryContext.
     * @param qc
     */
    public void setQueryContext(QueryContext qc)
    {
        queryContext = qc;
    }

    /**
     * Returns the QueryContext.
     * @return the QueryContext.
     */
    public QueryContext getQueryContext()
    {
        return queryContext;
    }


    /**
     * This sets a value to indicate that we are evaluating a NamedSet, allowing us to check
     * if we are taking advantage of cached result sets correctly.
     * @param evalNamedSet
     */
    public void setEvaluatingNamedSet(boolean evalNamedSet)
    {
        evaluatingNamedSet = evalNamedSet;
    }

    /**
     * Check if we are evaluating a NamedSet, so we can set WhereContextInfo.
     * @return
     */
    public boolean getEvaluatingNamedSet()
    {
        return evaluatingNamedSet;
    }    

    /**
     *  Returns true if the query associated with this context has 
     *  been canceled. 
     *
     *  @return <code>true<*code> if the query has been canceled.
     */
    public boolean isCanceled()
    {
        // With no QueryContext, a query can never be seen as canceled.
        if(queryContext != null)
            return queryContext.isCanceled();
        else
            return false;
    }

    /**
     * Checks if this context has been canceled. 
     * @throws InterpreterException with key X59999 
     * if it has been canceled.
     */
    public void exceptIfCanceled() throws InterpreterException
    {
        if (isCanceled())
        {
            // queryContext is non-null here, because isCanceled() returned true only through it.
            throw new InterpreterException("X59999", queryContext.getCancelMsgParms(), 5L);
        }
    }

    /**
     * Constructs an InterpreterContext.
     *
     * @param p The Provider.
     */
    public InterpreterContext(Provider p) {
        this(p,null);
    }

    public InterpreterContext(Provider p, ICalculationEngine ce) {
        // The constructor makes fresh caches, a new OrdinalMath and a new PrimingInfo. No cube is
        // set yet, so the context stack stays empty until setCube or setInitialContextSet runs.
        provider = p;
        calculationCache = new CalculationCache();
        primingCache = new CalculationCache();
        calculationEngine = ce;
        ordinalMath = new OrdinalMath();
        // Push one configuration up front so getResultSetConfiguration() can peek() before any
        // node pushes its own. Without it, peek() on the empty stack would throw.
        pushResultSetConfiguration();
        primingInfo = new PrimingInfo();
    }

    /**
     * Creates a copy of the given context with a new context set.
     *
     * @param toClone
     * @param newContext
     * @throws InterpreterException
     */
    public InterpreterContext(InterpreterContext toClone, CrossJoinedSet newContext) throws InterpreterException {
        this.session = toClone.session;
        this.cube = toClone.cube;
        this.provider= toClone.provider;
        this.queryContext = toClone.queryContext;
        this.queryStrategy = toClone.queryStrategy;
        // The copy starts with a one-entry stack holding only newContext and does not see the
        // stack of toClone. Pops past that entry leave the stack empty.
        this.contextStack.add(new ContextInfo(newContext));
        // Both branches clone the engine. In the priming phase the copy also takes its strategy
        // from the engine of toClone, overriding the one copied just above.
        if (toClone.inPrimingPhase()){
            this.queryStrategy = toClone.calculationEngine.getQueryStrategy();
            this.calculationEngine = toClone.calculationEngine.clone(this);
        }else{
            this.calculationEngine = toClone.calculationEngine.clone(this);
        }
        this.calculationCache = toClone.calculationCache;
        this.primingCache = toClone.primingCache;
        this.dataContext = toClone.dataContext;
        this.refCalcMember = toClone.refCalcMember;
        this.deferredGettingValue = toClone.deferredGettingValue;
        this.queryAxesHierarchies = toClone.queryAxesHierarchies;
        // Caches, data context, axes hierarchies, OrdinalMath and PrimingInfo are shared by
        // reference with toClone, not copied. cacheableNodeList and rsConfig are not taken over,
        // so this copy starts with its own empty node map and one fresh configuration.
        this.ordinalMath = toClone.ordinalMath;
        pushResultSetConfiguration();
        this.primingInfo = toClone.primingInfo;
        this.interpreterSubject = toClone.interpreterSubject;
    }

    /**
     * Creates a copy of the given context, sharing its context stack.
     *
     * @param toClone
     * @throws InterpreterException
     */
    public InterpreterContext(InterpreterContext toClone) throws InterpreterException {
        this.session = toClone.session;
        this.cube = toClone.cube;
        this.provider = toClone.provider;
        this.queryContext = toClone.queryContext;
        this.queryStrategy = toClone.queryStrategy;
        // Only the list is copied. The ContextInfo objects in it are shared, and later pushes and
        // pops on either context do not affect the other.
        this.contextStack.addAll(toClone.contextStack);
        this.calculationEngine = toClone.calculationEngine.clone(this);
        this.calculationCache = toClone.calculationCache;
        this.primingCache = toClone.primingCache;
        this.dataContext = toClone.dataContext;
        this.refCalcMember = toClone.refCalcMember;
        this.deferredGettingValue = toClone.deferredGettingValue;
        this.queryAxesHierarchies = toClone.queryAxesHierarchies;
        // The cacheable-node map is shared, so nodes added or removed through either context are
        // seen by both.
        this.cacheableNodeList = toClone.cacheableNodeList;
        // TODO: We are using the same dataContext for the parent and child context currently..
        this.parentDataContext = toClone.dataContext;
        this.ordinalMath = toClone.ordinalMath;
        // The configurations on the stack of toClone are reused here, and this copy does not push
        // one of its own.
        this.rsConfig.addAll(toClone.rsConfig);
        this.primingInfo = toClone.primingInfo;
    }


    /**
     * Set the current Cube, performed by the Query Constructor.
     *
     * @param c The current Cube.
     * @throws InterpreterException
     */
    public void setCube(ICube c) throws InterpreterException {
        // A cube may be set only once per context. A second call throws X01497 before the provider
        // locks anything.
        if (cube != null)
            throw new InterpreterException("X01497");
        cube = c;
        provider.lockCube(c);
        // This creates the engine lazily when none was passed in. It is initialized only once, so
        // if the engine of a copy already reports itself as initialized, it is left as it is.
        if (calculationEngine == null)
            calculationEngine = new CalculationEngine();
        if (!calculationEngine.isInitialized())
            calculationEngine.initialize(this);

        if (session != null){
            Map<String, CalculatedMember> sessionObjects = session.getSessionObjects();
        XQEDebugLog.out.println(" sessionObjects.size()=" + sessionObjects.size());
            java.util.Set<Map.Entry<String, CalculatedMember>> entries = sessionObjects.entrySet();
        Iterator<Map.Entry<String, CalculatedMember>> it = entries.iterator();
        while (it.hasNext()) {
                Map.Entry<String, CalculatedMember> e = it.next();
            Object sessionObject = e.getValue();
        XQEDebugLog.out.println("  Precession sessionObject " + sessionObject);
        if (sessionObject instanceof CalculatedMember) {
            CalculatedMember mem = (CalculatedMember) sessionObject;
        XQEDebugLog.out.println("  Precession calc " + mem.getUniqueName());
        // Session calculated members are added only when they belong to this exact cube instance,
        // compared by reference.
        if (mem.getDimension().getCube() == c){
        XQEDebugLog.out.println("    Adding session calc " + mem.getUniqueName());
            calculationEngine.addCalculatedMember(mem);
        }
        }else if (sessionObject instanceof NamedSet){
            NamedSet set = (NamedSet)sessionObject;
            // only add if there's no cube name, or it matches
            if (set.getCubeName() == null || set.getCubeName().equals(c.getName())) {
                calculationEngine.addNamedSet(set);
            }
        }
    }
        }

        if( dataContext != null ) {
            //TODO: right now we are telling the olap module to always give us these properties,
            //      this should be fixed once we are able to determine which properties are
            //      actually needed for the current query.

            // Assuming that the Engine and Facade share a common context 
            // accross queries
            Map<String, java.util.Set<String>> dimProperties = MapCast.uncheckedCast((Map) this.dataContext.getProperty("axesDimensionProperties"));
            if (dimProperties == null)
                dimProperties = new HashMap<String, java.util.Set<String>>();
            java.util.Set<String> nativeProperties = dimProperties.get("nativeProperties");
            if (nativeProperties == null)
                nativeProperties = new HashSet<String>();
            nativeProperties.add("PARENT_LEVEL");
            nativeProperties.add("PARENT_UNIQUE_NAME");
            dimProperties.put("nativeProperties", nativeProperties);
            this.dataContext.setProperty("axesDimensionProperties", dimProperties);
        }
        
        //Initialize the context to the the current members of the base dimensions
        IMember [] mems = new IMember[cube.getDimensionCount()];
        for (int j = 0; j < mems.length; j++)
        {
            try{
                Dimension dimension = (Dimension) cube.getDimension(j);
                if (dimension.isAttributeDimension())
                    mems[j] = dimension.getDummyMember(dimension.getDefaultHierarchy()); 
                else
                    mems[j] = dimension.getDefaultHierarchy().getDefaultMember();
                // A null default member is only logged. The tuple is still built, with a null
                // entry in that slot.
                if (mems[j]==null){
                    XQEDebugLog.out.println("Dimension "+dimension.getUniqueName()+" contains no default member. Creating empty initial context");
                }
            }catch(MetadataException e){
                throw new InterpreterException("X01408",new String[]{""},e);
            }
        }
        // Construct the Set of CrossJoined Sets.
        Tuple tuple = new Tuple(mems,cube);
        Set [] contextSets = new Set[]{new Set(tuple)};
        // The root ContextInfo is appended to whatever is already on the stack. It sits at index 0
        // only if the stack was empty.
        contextStack.add(new ContextInfo(new CrossJoinedSet(contextSets)));
    }

    /**
     * creates a SelectQuery which doesn't have a calculation cache in it.
     */
    public SelectQuery createSelectQuery (){
        SelectQuery result = new SelectQuery(calculationEngine);
        result.setCube(cube);
        return result;
    }

    /**
     * Get the contexts depth, for use by the caller to get the context set at a specified depth.
     *
     * @return Returns the contexts depth.
     */
    public int getContextStackDepth(){
        return contextStack.size();
    }

    /**
     * Get ContextSet at the specified depth. This allows the calling AXE2Node to get a ContextSet for
     * use in evaluating one of its children.
     * it to be used in evaluating a child node of the current node.
     *
     * @param atDepth The context stack depth.
     * @return the context set.
     */
    public CrossJoinedSet getContextSet(int atDepth){
        ContextInfo ctxtInfo = contextStack.get(atDepth);
        return ctxtInfo.set;
    }

    /**
     * Returns the currently active ContextSet.
     * 
     * @return the current ContextSet.
     */
    public CrossJoinedSet getContextSet(){
        // The stack must not be empty. Before setCube or setInitialContextSet this throws
        // IndexOutOfBoundsException.
        ContextInfo ctxtInfo = contextStack.get(topContextIndex());
        return ctxtInfo.set;
    }

    /**
     * Returns the root ContextSet.
     * @return the (root) ContextSet at index 0 of the stack.
     */
    public CrossJoinedSet getRootContextSet()
    {
        ContextInfo ctxtInfo = contextStack.get(0);
        return ctxtInfo.set;
    }
    
    /**
     * Returns the top ContextInfo.
     * @return the top ContextInfo object.
     */
    public ContextInfo getContext()
    {
        return contextStack.get(topContextIndex());
    }


    public boolean hasContextSet()
    {
    	if(contextStack != null && contextStack.size() > 0)
        {
            return true;
        }
    	
    	return false;
    }
    
    /**
     *  Push a new ContextInfo onto the stack. The new ContextInfo will have
     *  a null prevContextMap.
     *
     * @param s
     * @throws InterpreterException
     */
    public void pushContext(Set s) throws InterpreterException {
        // The new context is the current top context merged with s. Every push must be matched by
        // popContext() so later lookups see the right top.
        CrossJoinedSet cjs = getContextSet();
        cjs = cjs.mergeSet(s);
        ContextInfo ctxtInfo = new ContextInfo(cjs);
        contextStack.add(ctxtInfo);
    }

    /**
     * Enhancement to pushContext accepting an IMember which will remove all members on that hierarchy from the
     * currently applied context prior to the push. This corresponds to the IN <Member> syntax in C?.
     * 
     * @param s
     * @param removeMe
     * @throws InterpreterException
     */
    public void pushContext(Set s, IMember removeMe) throws InterpreterException {
        CrossJoinedSet cjs = getContextSet();
        cjs = cjs.mergeSet(s);
        // The hierarchy of removeMe is removed after the merge, so it also takes out members that
        // s just added on that hierarchy.
        cjs = (CrossJoinedSet)cjs.removeHierarchy(removeMe.getHierarchy(), true);
        ContextInfo ctxtInfo = new ContextInfo(cjs);
        contextStack.add(ctxtInfo);
    }

    /**
     *
     * @param ctxtInfo ContextInfo object, should contain the new ContextSet.
     * @throws InterpreterException
     */
    public void pushContext(ContextInfo ctxtInfo) throws InterpreterException {        
        contextStack.add(ctxtInfo);
    }

    /** Pop the active ContextSet off the stack. */
    public void popContext(){
        // Throws if the stack is already empty. Nothing stops popping the root context.
        contextStack.remove(topContextIndex());
    }

    private int topContextIndex(){
        return contextStack.size()-1;
    }

    public void setInitialContextSet (CrossJoinedSet contextSet)
    {
        // if we aren't empty, super bad
        if (contextStack.size() > 1)
            throw new XQERuntimeException (XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                           "Attempt to set initial context stack once already set.");

        // Clear stack.
        if(!contextStack.isEmpty())
        {
            contextStack.clear();
        }

        // Set the initial ContextInfo.
        contextStack.add(new ContextInfo(contextSet));
    }

    /**
    *   Returns the current Cube.
    *
    *   @return the current Cube.
    */
    public ICube getCube ()
    {
        return cube;
    }

    public Provider getProvider(){
        return provider;
    }

    /**
     * @return the CalculationEngine for this InterpreterContext
     */
    public ICalculationEngine getCalculationEngine ()
    {
        return calculationEngine;
    }

    public CalculationCache getCalculationCache(){
        return calculationCache;
    }

    public void setCalculationCache(CalculationCache toClone){
        calculationCache = toClone;
    }

    public CalculationCache getPrimingCache(){
        return primingCache;
    }

    public void setPrimingnCache(CalculationCache toClone){
        primingCache = toClone;
    }
    

    /**
     *  Computes a Results object for a node
     *
     *  @param componentSet a node
     *  @return a Results object for a component node
     *  @throws InterpreterException
     */
    public IResultSet setToResultSet(Set componentSet) throws InterpreterException {

        IDimension [] dims = componentSet.getDimensions();
        ISet s = getContextSet();
        // Drops the dimensions of componentSet from the context so the context does not also
        // constrain them during evaluation.
        s = s.removeDimensions(dims, false);
        SetEvaluator se = new SetEvaluator(this);
        IResultSet rs = se.getSetResults(componentSet, s);
        return rs;
    }

    /**
     * Transform Value and Object to boolean. Generates error on failure.
     *
     * @param o
     * @return Returns the Logical object.
     * @throws InterpreterException
     */
    public Boolean getBooleanOperand(Object o) throws InterpreterException
    {
        // Null and NullObject count as false, and a numeric value counts as true only when it is
        // non-zero. For example, 0.0 gives false and -2 gives true.
        if(null == o || (o instanceof NullObject)) {
            return Boolean.FALSE; 
        }
        else if (o instanceof Value)
        {
            Value v = (Value)o;
            if(v.isNull())
                return Boolean.FALSE;
            if(v.isNumeric())
            {
                if (v.getDouble() == 0)
                    return Boolean.FALSE;
                else
                    return Boolean.TRUE;
            }
            return v.getBoolean();
        }
        else if (o instanceof Boolean)
            return (Boolean)o;
        else if (o instanceof Double)
        {
            if (((Double)o).doubleValue() == 0)
                return Boolean.FALSE;
            else
                return Boolean.TRUE;
        }
        else if (o instanceof String)
        {
            // Boolean.valueOf gives true only for "true" in any case. Any other string, such as
            // "1" or "yes", gives false and never throws.
            return Boolean.valueOf((String)o);
        }
        else
            throw new InterpreterException("X01490", new String [] {o.getClass().toString(),"getBooleanOperand","String, Boolean, Double"});
        
    }
    

    /**
     *  Transform Value and Object to Double. Generates error on failure.
     *
     *  @param o
     *  @return Returns the Double object.
     *  @throws InterpreterException
     */
    public Double getDoubleOperand(Object o) throws InterpreterException
    {
        if(null == o || (o instanceof NullObject)) {
            // Null counts as 0 and booleans as 0 or 1. A string that does not parse throws
            // NumberFormatException instead of X01490.
            return 0d; 
        }
        else if(o instanceof Number)
            return ((Number)o).doubleValue();
        else if (o instanceof Boolean)
            if (((Boolean)o).booleanValue() == false)
                return 0d; 
            else
                return 1d;
        else if(o instanceof String)
            return Double.valueOf((String)o);
        else
            throw new InterpreterException("X01490", new String [] {o.getClass().getSimpleName(),"getDoubleOperand","CMP_TYPENUMERIC"});
    }

    /**
     *  Transform Value and Object to Double. Generates error on failure.
     *
     *  @param o
     *  @param parameterFetcher
     *  @return Returns the Double object.
     *  @throws InterpreterException
     */
    public Double getDoubleOperand(Object o, ParameterFetcher parameterFetcher) throws InterpreterException
    {
        if(null == o || (o instanceof NullObject)) {
            return 0d;
        }
        else if(o instanceof Number)
            return ((Number)o).doubleValue();
        else if (o instanceof Boolean)
            if (((Boolean)o).booleanValue() == false)
                return 0d;
            else
                return 1d;
        else if(o instanceof String) {
            try {
                // Unlike the one-argument version, a string that does not parse is reported as
                // X01490 with the parameter name and the name of the function.
                return Double.valueOf((String)o);
            }
            catch(NumberFormatException e)
            {
                String paramName = ParameterFetcher.getParameterName(o);
                throw new InterpreterException("X01490", new String [] {paramName,parameterFetcher.getFunction().getName(),"CMP_TYPENUMERIC"},e);
            }
        }
        else {
            String paramName = ParameterFetcher.getParameterName(o);
            throw new InterpreterException("X01490", new String [] {paramName,parameterFetcher.getFunction().getName(),"CMP_TYPENUMERIC"});
        }
    }

    public XDataContext getXDataContext(){        
        return dataContext;
    }    

    public void setXDataContext(XDataContext context){        
        dataContext = context;
    }     
    
    /**
     * Writes XML code for the object
     *
     * @param xmlWriter the writer receiving the XML
     */
    @Override
    public void toXML (XMLWriter xmlWriter)
    {
        xmlWriter.beginElement("InterpreterContext",-1);
        this.getContextSet().toXML(xmlWriter);
        xmlWriter.endElement();
    }

    public void setRefCalcMember(CalculatedMember calcMember)
    {
        refCalcMember = calcMember;
    }

    public CalculatedMember getRefCalcMember()
    {
        return refCalcMember;
    }

    public CalculatedMember getSelfReferencedCalcMember (String identifier)
    {
        if (refCalcMember != null && refCalcMember.getUniqueName().equals(identifier))
            return refCalcMember;
        else
            return null;
    }


    /**
     *  Pushes a context during the execution of a Filter statement.
     *
     * @param b
     * @param nonDegSubset
     * @throws InterpreterException
     */
    public void pushPartialContext (Block b, Set nonDegSubset) throws InterpreterException {
        ArrayList<Set> newContextSets = new ArrayList<Set>();
        CrossJoinedSet cjs = getContextSet();
        Set [] sets = cjs.getSets();
        // Only the degenerated sets of the current context are kept. The non-degenerated part is
        // replaced by the single subset appended after them.
        for (int i=0; i<sets.length; i++)
        {
            if (b.isDegenerated(i))
                newContextSets.add(sets[i]);
        }

        newContextSets.add(nonDegSubset);
        Set [] ss = newContextSets.toArray(new Set[0]);
        CrossJoinedSet newContextSet = new CrossJoinedSet(ss);
        ContextInfo newContextInfo = new ContextInfo(newContextSet);
        // The count defaults to 1 for a plain set. A cross-joined subset counts each of its sets,
        // for example 3 for a subset of three sets.
        newContextInfo.setuSetCount(1);
        // I think this is good enough for now
        if (nonDegSubset instanceof CrossJoinedSet)
            newContextInfo.setuSetCount(((CrossJoinedSet)nonDegSubset).getSets().length);
        contextStack.add(newContextInfo);

    }

    /**
    * Sets the QueryStrategy.
     *
    * @param qs
    */
    public void setQueryStrategy(QueryStrategy qs)
    {
        queryStrategy = qs;
    }

    /**
    * Returns the QueryStrategy.
     *
    */
    public QueryStrategy getQueryStrategy()
    {
        return queryStrategy;
    }

    /**
     * @param node
     */
    public void addCacheableNode (XMdxNode node)
    {
        cacheableNodeList.put(node, node);
    }

    /**
     * @param node
     */
    public void removeCacheableNode (XMdxNode node)
    {
        cacheableNodeList.remove(node);
    }

    /*
     * Disable the cacheable state of the current XMdxNode being analyzed AND the nodes that used 
     * to provide the member to be analyzed.
     * This is necessary to cover the chance that the CachedSet or Set that plays a part in the current
     * eval chain gets dynamically modified during the execution of its children.
     */
    public void disableAncestorNodesCache()
    {
        for ( XMdxNode node : cacheableNodeList.values() )
        {
            node.setParameterObject( "cacheable", Boolean.FALSE, getXDataContext() );                
            if ( parentDataContext != null )
            {
                // Locks the parent data context because it may be shared with other contexts that
                // use it at the same time. The write to this context's own data context above is
                // not locked.
                synchronized( parentDataContext )
                {
                    node.setParameterObject( "cacheable", Boolean.FALSE, parentDataContext );                	
                } 
            } 
        }    	
    }
    
    public OrdinalMath getOrdinalMath() {
        return ordinalMath;
    }

    /**
     * allow the node to store its set-evaluation mode on some stack at the beginning of evaluation.
     * @return the ResultSetConfiguration associated with the current XQENode
     */
    public ResultSetConfiguration getResultSetConfiguration() {
        return rsConfig.peek();
    }

    /**
     * push a new empty ResultSetConfiguration to the stack 
     */
    public ResultSetConfiguration pushResultSetConfiguration() {
        return this.rsConfig.push(new ResultSetConfiguration());
    }
    
    /**
     * pop the current ResultSetConfiguration from the stack and return it to the caller
     * @return the ResultSetConfiguration associated with the current XQENode
     */
    public ResultSetConfiguration popResultSetConfiguration() {
        return this.rsConfig.pop();
    }

    /**
     * Sets the query axes hierarchies from the emitted ISets
     *
     * @param queryAxes
     */
    public void setQueryAxesHierarchies(ISet [] queryAxes)
    {
        // A null argument keeps the previous hierarchies. An empty array clears them.
        if (queryAxes != null)
        {
            if (queryAxesHierarchies == null)
                queryAxesHierarchies = new ArrayList<IHierarchy[]>();
            else
                queryAxesHierarchies.clear();
                
            for (ISet queryAxis : queryAxes)
            {
                queryAxesHierarchies.add(queryAxis.getHierarchies());
            }
        }
    }

    /**
     * Returns the query axes hierarchies
     *
     * @return queyr axes hierarchies if they exist
     */
    public ArrayList<IHierarchy[]> getQueryAxesHierarchies()
    {
        return queryAxesHierarchies;
    }
    
    /**
     *  This flag if true indicates that execution of a
     *  custom set (MDX) should be deferred to the internal MDX module
     *  by the XQE.
    */    
    public boolean isDeferCustomSetExecution()
    {
        return deferCustomSetExecution;
    }

    /**
     *  This flag if true indicates that execution of a
     *  custom set (MDX) should be deferred to the internal MDX module
     *  by the XQE.
    */    
    public void  setDeferCustomSetExecution(boolean bValue)
    {
        deferCustomSetExecution = bValue;
    }
    	
    public boolean inPrimingPhase(){
        // A null PrimingInfo counts as not priming.
        return primingInfo!=null&&primingInfo.inPrimingPhase();
    }
    private PrimingInfo primingInfo;
    
    public PrimingInfo getPrimingInfo(){
        return primingInfo;
    }

    public void initPrimingInfo(Map<String, Integer> calcToPrimingModeMap)
    {
        primingInfo = new PrimingInfo(calcToPrimingModeMap);

    }
}
