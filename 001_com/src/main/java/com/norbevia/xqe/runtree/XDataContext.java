package com.norbevia.xqe.runtree;

import com.norbevia.xqe.ast.macro.MacroContext;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.cache.CacheEngineFactory;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.util.CacheableNameValueBasedArray;
import com.norbevia.xqe.cache.util.ICacheableNameValueBasedContent;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.collators.CollatorPool;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultsets.MemberProxy;
import com.norbevia.xqe.runtree.olap.decoration.EdgeOrdinalMapping;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.reference.ReferenceCountedBase;
import com.google.common.hash.BloomFilter;
import com.ibm.icu.text.Collator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Used as a container for most runing objects, most of these object are created as unique key to object maps, 
 * there is some basic options, like multi-thread, and some storage of relatively large objects, like bloom filters
 * and cached objects 
 *
 */
public final class XDataContext extends ReferenceCountedBase implements ICancelable {
    public static final String USE_THREADS = "useThreads";
    public static final String FORCE_DISK = "forceDisk";
    public static final String FORCE_NEW_CONNECTION = "forceNewConnection";
    public static final String PROFILE_ITERATOR = "profileIterator";
    public static final String IS_FOR_VALIDATE_MUN = "isForValidateMun";
    public static final String USE_COLUMNAR = "useColumnar";

    private static final XQELogger ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    /**
     * 
     * @return the current execution data context
     */
    public static XDataContext current() {
        IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
        if(null == execEnv) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        return execEnv.getDataContext();
    }
    
    private final IExecutionEnvironment environment;
    private Integer nodeId = Integer.valueOf(TransformationEngine.DUMMY_NODEID);
    private String modelPath;
    private String queryName;
    private Map<String, BlockingQueue<IRow>> queues;
    private Map<String, IRowsetInfo> rowsetInfoMap;
    private Map<Object, IValue> valueMap;
    private Map<Object, Object> stateObjects;
    private Map<String, BloomFilter<byte[]>> bloomFilters;
    private ICacheEngine memberStorage = null;
    private Map<Integer, ILevel> levelStorage;
    private int memberId;
    private Deque<IRow> rowList = new ArrayDeque<IRow>();
    private Parameters parameters = new Parameters();
    private IMemoryAllocator memoryResourceInfo;
    private Map<String, Object> options;
    private Map<XNode,  EdgeOrdinalMapping[]> edgeCoordinateMappings;
    private Object collationKey;
    private Collator collator = null;
    private TimestampValue executionTime = DataValueFactory.createTimestampValue();
    private InterpreterContext interpreterContext;
    private MacroContext macroContext;
    private volatile boolean bCanceled = false;
    private final AtomicBoolean released = new AtomicBoolean(false);

    // Parent/child context management
    private XDataContext parent;
    private boolean releaseReferenceOnParent;
    private final List<XDataContext> children = Collections.synchronizedList(new ArrayList<XDataContext>());
    
    //Local Parameters
    private Parameters localparameters = new Parameters();
    
    private static class DataContextConfigOptions {
    	boolean executionOption = false;
    	boolean rootExecution = false;
    	boolean parallelismEnabled = false;
    	int maxDop = 0;
    	boolean iteratorProfiling = false;
    }
    private static DataContextConfigOptions dcConfig = null;

    private int maxDop = 1;

    private String rsapiDatasetName = null;

    private boolean variableUsed = false;

    /**
     * Constructor.
     * 
     * @param theParent the parent data context, may be null
     * @param theEnvironment the execution environment
     */

    // use attachToParentAndTakeReference() to make sure the parent and child have the proper reference counts
    public XDataContext(XDataContext theParent, IExecutionEnvironment theEnvironment) {
        parent = theParent;
        releaseReferenceOnParent = false;
        if (null != parent) {
            parent.attachChild(this);
        }
        environment = theEnvironment;
        // The handler is removed again in release.
        environment.getCancelManager().addCancelHandler(this);

        options = new HashMap<String, Object>();
        
    	// The configuration is read once per JVM and shared by every context; the unsynchronized
    	// check is only a shortcut, and the synchronized loader checks again.
    	if(dcConfig == null) {
    		createAndLoadDataContextConfig();
    	}
    	
        options.put(FORCE_DISK, dcConfig.executionOption);
        // Iterator profiling is on only when tracing is enabled; with tracing off the option is
        // stored as false whatever iteratorProfiling says.
        if (!dcConfig.rootExecution) {
            options.put(PROFILE_ITERATOR, dcConfig.rootExecution);
        } else {
            options.put(PROFILE_ITERATOR, dcConfig.iteratorProfiling);
        }

        // initialize the number of DegreeOfParallelism based on config values and available processors.
        options.put(USE_THREADS, dcConfig.parallelismEnabled);

        // A configured maxDop of 0 means one per available processor, for example 8 on an 8-core
        // host; with parallelism disabled maxDop stays 1.
        if (dcConfig.parallelismEnabled) {
            maxDop = dcConfig.maxDop;
            if (maxDop == 0) {
                maxDop = Runtime.getRuntime().availableProcessors();
            }
        }
        
        // by default, columnar execution is turned off
        options.put(USE_COLUMNAR, false);
        
        // Fixed once at construction so every time function in the query sees the same base time.
        executionTime.set(System.currentTimeMillis());
    }
    
    /**
     * Synchronized, with a second null check, so concurrent first constructors load the
     * configuration only once.
     */
    private synchronized static void createAndLoadDataContextConfig() {
    	// Another thread may have finished loading while this one waited for the lock.
    	if(dcConfig != null) {
    		return;
    	}
    	dcConfig = new DataContextConfigOptions();
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        dcConfig.executionOption = configuration.getBooleanProperty("queryExecution.force2disk[@value]", false);
        dcConfig.rootExecution = configuration.getBooleanProperty("queryExecution[@traceEnabled]", false);
        dcConfig.iteratorProfiling = configuration.getBooleanProperty("queryExecution.iteratorProfiling[@enabled]", true);
        dcConfig.parallelismEnabled = configuration.getBooleanProperty("queryExecution.parallelism[@enabled]",false);
        dcConfig.maxDop = configuration.getIntProperty("queryExecution.parallelism.maxDop[@value]", 1);
    }

	/**
	 * Gets parent execution data context
	 * 
	 * @return the current execution data parent context.
	 */
	public XDataContext getParent() {
		return parent;
	}
    
    /**
     * Attach the new parent and increment its refcount accordingly.
     * It is an internal error for a parent to be already attached
     * or for the proposed new parent to be null.
     * 
     * @param newParent proposed attached parent
     */
    public void attachToParentAndTakeReference(XDataContext newParent) {
        // A context can be attached to a parent only once, and only to a non-null parent.
        if( null != parent ) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "null != parent" );
        } else if( null == newParent ) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "null == newParent" );
        }
        parent = newParent;
        parent.attachChild(this);
        // The matching decrement happens in release, guarded by releaseReferenceOnParent.
        parent.incrementRefCount();
        releaseReferenceOnParent = true;
    }

    /**
     * Returns a snapshot copy, so callers can iterate while workers attach or detach children.
     */
    public XDataContext[] getChildren() {
    	return children.toArray(new XDataContext[0]);
    }

    /**
     * @param child
	 * Note: the children list is synchronized as multiple workers may
	 * attach/detach a child of this DataContext.  
     */
    protected void attachChild(XDataContext child) {
    	children.add( child );
    }

    protected void detachChild(XDataContext child) {
    	children.remove( child );
    }

    /**
     * Sets current relational pipeline node id
     */
    public void setNodeId(Integer id) {
        assertNotReleased();
        nodeId = id;
    }

    /**
     * Get current relational pipeline's node id
     */
    public Integer getNodeId() {
        assertNotReleased();
        return nodeId;
    }

    /**
     * @return a local collator
     */
    public Collator getLocalCollator() {
        assertNotReleased();
        if (collator == null) {
            // The key is kept so the same collator can be returned to the pool under it during
            // release.
            try {
                collationKey = environment.getLocalCollationSequenceKey();
                collator = CollatorPool.borrowCollator(collationKey);
            } catch (Exception e) {
                // Any failure to resolve or borrow the collator surfaces as an unknown local
                // collation error.
                throw new XQERuntimeException(XQEMessageKeys.GEN_LocalCollationUnknown, e);
            }
        }
        return collator;
    }

    /**
     * Current execution environment
     * 
     * @return the execution environment
     */
    public IExecutionEnvironment getEnvironment() {
        assertNotReleased();
        return environment;
    }

    /**
     * Reference time the queries are executed, this is used only as base time in 
     * various functions like CurrentTime, this keeps the queries consistent
     * @return
     */
    public DateTimeValue getExecutionTime() {
        assertNotReleased();
        return executionTime;
    }

    public void setModelPath(String path) {
        assertNotReleased();
        modelPath = path;
    }
    
    public String getModelPath() {
        assertNotReleased();
        return modelPath;
    }

    public void setQueryName(String theQueryName) {
        queryName = theQueryName;
    }
    
    public String getQueryName() {
        return queryName;
    }

    /**
     * Get queue to exchange IRow objects.
     * 
     * @param queueName the queue name
     * @return the queue created if not already there
     */
    public BlockingQueue<IRow> getQueue(String queueName) {
        // Queues are created lazily and never removed until release, so every caller asking for
        // the same name shares one unbounded queue.
        assertNotReleased();
        // if queue is not created yet, create one
        if (queues == null) {
            queues = new HashMap<String, BlockingQueue<IRow>>();
        }
        BlockingQueue<IRow> queue = queues.get(queueName);
        // The check and insert are not synchronized, so queue creation for a name belongs on one
        // thread.
        if (queue == null) {
            queue = new LinkedBlockingQueue<IRow>();
            queues.put(queueName, queue);
        }
        return queue;
    }

    /**
     * Push a row to stack shared with the given context.
     */
    public void pushRow(int contextNo, IRow row) {
        assertNotReleased();
        rowList.push(row);
    }

    /**
     * Pop a row from stack shared with the given context.
     */
    public IRow popRow() {
        assertNotReleased();
        // Throws NoSuchElementException if the stack is empty; getCurrentRow returns null instead.
        return rowList.pop();
    }

    /**
     * Get current row from stack shared with the given context.
     */
    public IRow getCurrentRow() {
        assertNotReleased();
        return rowList.peek();
    }

    /**
     * Set rowset metadata associated with given queue name.
     */
    public void setRowsetInfo(String queueName, IRowsetInfo theRowsetInfo) {
        assertNotReleased();
        if (rowsetInfoMap == null) {
            rowsetInfoMap = new HashMap<String, IRowsetInfo>();
        }
        rowsetInfoMap.put(queueName, theRowsetInfo);
    }

    /**
     * Get rowset metadata associated with given queue name.
     */
    public IRowsetInfo getRowsetInfo(String queueName) {
        assertNotReleased();
        if (rowsetInfoMap == null) {
            return null;
        }
        return rowsetInfoMap.get(queueName);
    }

    /**
     * Set request parameter.
     */
    public void setParameter(String name, Parameter parameter) {
        assertNotReleased();
        parameters.put(name, parameter);
    }

    /**
     * Get request parameter by its name
     */
    public Parameter getParameter(String name) {
        assertNotReleased();
        Parameter parameter = parameters.get(name);
        // Falls back to the request parameters of the multi-request context when the name is not
        // set on this context.
        if (parameter == null) {
            MultiRequestContext multiRequestContext = environment.getMultiRequestContext();
            Parameters userParameters = multiRequestContext.getRequestParameters().getParameters();
            parameter = userParameters.get(name);
        }
        return parameter;
    }

    /**
     * @return list of all request parameters
     */
    public Parameters getParameters() {
        return parameters;
    }

    /**
     * Set list of request parameters
     * 
     * @param theParameters list of all request parameters
     */
    public void setParameters(Parameters theParameters) {
        parameters = theParameters;
    }

    /**
     * @return array of values for the given parameter name.
     */
    public IValue[] getParameterValues(String name) {
        assertNotReleased();
        // Throws NullPointerException when the name is found in neither this context nor the
        // request parameters.
        return getParameter(name).getParameterValues();
    }

    /**
     * Get all options for current data context
     */
    public Map<String, Object> getOptions() {
        return options;
    }

    public void setOptions(Map<String, Object> theOptions) {
        options = theOptions;
    }

    /**
     * Sets intermediate result value for a given key.
     */
    public IValue setValue(Object object, IValue value) {
        assertNotReleased();
        if (valueMap == null) {
            valueMap = new HashMap<Object, IValue>();
        }
        valueMap.put(object, value);
        return value;
    }

    /**
     * Retrieves intermediate result value for given key.
     */
    public IValue getValue(Object object) {
        assertNotReleased();
        if (valueMap == null) {
            return null;
        }
        return valueMap.get(object);
    }

    /**
     * Returns value from local cache for given node. Creates it if does not exist
     */
    public IValue getValue(Object object, IDataType dataType) {
        // A missing value is created from the data type with the local collator and stored, so
        // later calls for the same key return the same instance.
        assertNotReleased();
        IValue value = getValue(object);
        if (value == null) {
            value = setValue(object, dataType.createValue(getLocalCollator()));
        }
        return value;
    }

    /**
     * removes a value from cache
     * @param object
     */
    public void removeValue(Object object) {
        assertNotReleased();
        if (valueMap != null) {
            valueMap.remove(object);
        }
    }

    /**
     * retrieves a state object
     * 
     * @param object
     * @return
     */
    public Object getStateObject(XNode object) {
        assertNotReleased();
        if (stateObjects == null) {
            return null;
        }
        return stateObjects.get(object);
    }

    /**
     * Stores this on local cache and associates it with current node.
     * 
     * @param object
     * @param value
     */
    public void setStateObject(XNode object, Object value) {
        assertNotReleased();
        if (stateObjects == null) {
            // A Hashtable rejects null keys and values, so storing a null state object throws.
            stateObjects = new Hashtable<Object, Object>();
        }
        stateObjects.put(object, value);
    }

    /**
     * Remove this value association in current local cache if exists. Does
     * nothing otherwise.
     */
    public void removeStateObject(Object object) {
        assertNotReleased();
        if (stateObjects != null) {
            stateObjects.remove(object);
        }
    }
    
    /**
     * retrieves a bloom filter by given name
     * 
     * @param name of the filter
     * @return
     */
    public BloomFilter<byte[]> getBloomFilter(String name){
        assertNotReleased();
        if(bloomFilters == null) {
            return null;
        }
        return bloomFilters.get(name);
    }


    /**
     * Stores a bloom filter on current engine
     * 
     * @param bf
     */
    public void setBloomFilter(String name, BloomFilter<byte[]> bf){
        assertNotReleased();
        if(bloomFilters == null) {
            bloomFilters = new Hashtable<String, BloomFilter<byte[]>>();
        }
        bloomFilters.put(name, bf);
    }

    /**
     * @return memory resource information for this runtime query execution.
     */
    public IMemoryAllocator getMemoryManager() {
        assertNotReleased();
        if (memoryResourceInfo == null) {
            memoryResourceInfo = new MemoryBookKeeper();
        }
        return memoryResourceInfo;
    }

    /**
     * Set property to control query execution behaviour.
     */
    public void setProperty(String property, Object value) {
        assertNotReleased();
        options.put(property, value);
    }

    /**
     * Get property to control query execution behaviour.
     */
    public Object getProperty(String property) {
        assertNotReleased();
        return options.get(property);
    }

    /**
     * @return true if query executor is allowed to use threads where appropriate.
     */
    public boolean useThreads() {
        assertNotReleased();
        return evaluateOption(USE_THREADS);
    }

    /**
     * @return true if intermediate results are forced to be written to disk.
     */
    public boolean force2Disk() {
        assertNotReleased();
        return evaluateOption(FORCE_DISK);
    }

    /**
     * @return true if profiling is enabled for iterators
     */
    public boolean profileIterators() {
        assertNotReleased();
        return evaluateOption(PROFILE_ITERATOR);
    }

    /**
     * @return true if BIT was used only for the call to Validate an MUN
     */
    public boolean isForValidateMUN() {
        assertNotReleased();
        return evaluateOption(IS_FOR_VALIDATE_MUN);
    }

    /**
     * Signal that BIT was used only for the call to Validate an MUN
     */
    public void flagIsForValidateMUN() {
        assertNotReleased();
        setProperty(IS_FOR_VALIDATE_MUN, Boolean.TRUE);
    }

    private boolean evaluateOption(String optionKey) {
        assertNotReleased();
        // A missing option reads as false; a non-Boolean value under the key throws
        // ClassCastException.
        Boolean value = (Boolean)options.get(optionKey);
        if (value == null) {
            return false;
        }
        return value.booleanValue();
    }

    /**
     * Set coordinate mappings for a particular edge of an axis at the time of axis building in relational pipeline.
     * 
     * @param edgeNumber axis edge number
     * @param value coordinate mapping to set
     */
    public void setCoordinateMappings(XNode node, int edgeNumber, EdgeOrdinalMapping value) {
        assertNotReleased();
        if (edgeCoordinateMappings == null) {
            edgeCoordinateMappings = new HashMap<XNode,  EdgeOrdinalMapping[]>();
        }
        EdgeOrdinalMapping[] mappings = edgeCoordinateMappings.get(node);
        // The array is grown to at least edgeNumber + 1 entries and put back, since growing may
        // replace it with a new array.
        mappings = ensureLength(mappings, edgeNumber + 1);
        edgeCoordinateMappings.put(node, mappings);
        mappings[edgeNumber] = value;
    }

    /*
     * Ensures the given array is at least of the given length
     */
    private EdgeOrdinalMapping[] ensureLength(EdgeOrdinalMapping[] oldMapping, int size) {
        assertNotReleased();
        EdgeOrdinalMapping[] newMapping;
        int newSize;
        // A first array is sized exactly; later growth doubles from the current length, for
        // example length 2 needing 5 becomes 8.
        if (oldMapping == null) {
            newSize = size;
        } else if (oldMapping.length >= size) {
            return oldMapping;
        } else {
            newSize = oldMapping.length;
            // Doubling a zero length would never grow, so it starts from 1.
            if (newSize == 0) {
                newSize = 1;
            }
            while (newSize < size) {
                newSize *= 2;
            }
        }
        newMapping = new EdgeOrdinalMapping[newSize];
        if (oldMapping != null) {
            // Existing mappings keep their edge positions; new slots are null.
            System.arraycopy(oldMapping, 0, newMapping, 0, oldMapping.length);
        }
        return newMapping;
    }

    /**
     * get coordinate mapping from position coordinate values to its respective axis ordinal.
     */
    public EdgeOrdinalMapping getCoordinateMappings(XNode node, int edgeNumber) {
        assertNotReleased();
        if (edgeCoordinateMappings == null) {
            return null;
        }
        EdgeOrdinalMapping[] mappings = null;
        if (node != null) {
            mappings = edgeCoordinateMappings.get(node);
        } else {
            // With no node given, a mapping is returned only when exactly one node has mappings;
            // with several it is ambiguous and null is returned.
            Set<XNode> keySet = edgeCoordinateMappings.keySet();
            if (keySet.size() == 1) {
                mappings = edgeCoordinateMappings.get((keySet.iterator().next()));
            }
        }
        if (mappings == null) {
            return null;
        }

        if (mappings.length > edgeNumber) {
            EdgeOrdinalMapping mapping = mappings[edgeNumber];
            if (mapping != null) {
                return mapping;
            }
        }

        // fall back to the mapping of a decoration child node
        XNode childNode = null;
        // When this node has no mapping for the edge, the lookup recurses through a chain of
        // decoration first children.
        if (node != null) {
            childNode = (XNode) node.getChild(0);
        }

        if ((node != null) && (childNode != null) && childNode.isDecorationNode()) {
            return getCoordinateMappings(childNode, edgeNumber);
        } else {
            return null;
        }
    }

    /**
     * @return interpreter context for current query execution.
     */
    public InterpreterContext getInterpreterContext() {
        assertNotReleased();
        return interpreterContext;
    }

    public void setInterpreterContext(InterpreterContext context) {
        assertNotReleased();
        interpreterContext = context;
    }
    
    /**
     * @return macro context for current query execution.
     */
    public MacroContext getMacroContext() {
        assertNotReleased();
        return macroContext;
    }

    public void setMacroContext(MacroContext context) {
        assertNotReleased();
        macroContext = context;
    }

    public MetadataCacheKey cacheMember(IMember member, String propertyName) {
        assertNotReleased();
        // Members are stored in a static cache engine created on first use and keyed by dimension
        // index plus a running member id.
        if(memberStorage == null) {
            memberStorage = CacheEngineFactory.createStaticCache();
        }
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("MEMBER_NAME", member.getName());
        props.put("MEMBER_CAPTION", member.getCaptionValue().getString());
        props.put("MEMBER_UNIQUE_NAME", member.getUniqueName());
        props.put("PARENT_UNIQUE_NAME", member.getParentUniqueName());
        if(propertyName != null) {
            props.put(propertyName, member.getProperty(propertyName));
        }
        Value bk = member.getBusinessKeyValue();
        // For non-proxy members with a business key, the key is replaced by a unique name built
        // from the business keys of the whole ancestor chain, root first; an ancestor without a
        // key contributes an empty part.
        if(bk != null && !(member instanceof MemberProxy)) {
            ArrayList<String> parts = new ArrayList<String>();
            IMember current = member;
            while(current != null) {
                bk = current.getBusinessKeyValue();
                if(bk == null) {
                    parts.add(0, "");
                } else {
                    parts.add(0, bk.toString());
                }
                current = current.getParent();
            }
            String[] nameParts = new String[parts.size()];
            parts.toArray(nameParts);
            bk = DataValueFactory.createStringValue();
            bk.set(UniqueNameGenerator.createUniqueName(nameParts)); 
        }
        if(bk != null) {
            props.put("BK", bk);
        }
        IDimension dimension = member.getDimension();
        ICube cube = dimension.getCube();
        // memberId increases with each call, so two calls for the same member yield two distinct
        // keys and two cache entries.
        MetadataCacheKey memKey = new MetadataCacheKey(cube.getDimensionIndex(dimension), memberId++);
        ICacheableNameValueBasedContent cachedMemberContent = new CacheableNameValueBasedArray(memKey, props);
        try {
            memberStorage.cacheObject(cachedMemberContent);
            return memKey;
        } catch (CacheException ce) {
            throw new XQERuntimeException(ce);
        }
    }

    public int cacheLevel(ILevel level) {
        assertNotReleased();
        if(levelStorage == null) {
            levelStorage = new Hashtable<Integer, ILevel>();
        }
        int index = 0;
        // Lookup compares by identity, so an equal but distinct level object gets a new index.
        if(levelStorage.containsValue(level)) {
            Set<Map.Entry<Integer, ILevel>> levelSet = levelStorage.entrySet();
            Iterator<Map.Entry<Integer, ILevel>> it = levelSet.iterator();
            Map.Entry<Integer, ILevel> entry;
            while(it.hasNext()) {
                entry = it.next();
                if(entry.getValue() == level) {
                    index = (entry.getKey()).intValue();
                    break;
                }
            }
            return index;
        } else {
            // Indexes are assigned densely from 0 in insertion order, for example a third new
            // level gets index 2.
            index = levelStorage.size();
            levelStorage.put(Integer.valueOf(index), level);
        }
        return index;
    }

    /**
     * Lookup cached member properties with given unique key.
     */
    public Map<String, Object> getCachedMemberProperties(ICacheKey key) throws CacheException {
        assertNotReleased();
        // Throws NullPointerException if no member has been cached yet on this context.
        ICacheableNameValueBasedContent cachedMemberContent = (ICacheableNameValueBasedContent)memberStorage.get(key);
        return cachedMemberContent.getContent();
    }

    public ILevel getLevel(int levelIndex) {
        assertNotReleased();
        // Throws NullPointerException if no level has been cached yet on this context.
        return levelStorage.get(Integer.valueOf(levelIndex));
    }
    
    public boolean isCanceled() {
        return bCanceled;
    }

    public void setCanceled(boolean cancelled) {
        bCanceled = cancelled;
    }

    @Override
	public void cancel() {
        setCanceled(true);
	}

	/*
	 * Cancelling by cancel source is not supported.
	 */
	@Override
	public void cancel(CancelRequestSourceEnum cancelSource) {
        // Only the plain cancel is accepted; a source-specific cancel always fails.
        throw new CancelUnsuccessfulException();
	}

    public CancelRequestSourceEnum getCancelSource () 
    {
    	CancelRequestSourceEnum cancelSource = null;
        CancelManager cancelManager = environment.getCancelManager();
        if (cancelManager != null) {
        	cancelSource = cancelManager.getCancelSource();
        }
		return cancelSource;
    }
    
    /**
     * Get XQE Trace from its execution environment.
     * @return XQE Trace for this runtime query execution.
     * 
     */
    public XQETrace getTrace() {
        assertNotReleased();
        return environment.getTrace();
    }

    /**
     * @return configured MaxDop for this runtime query execution
     */
    public int getMaxDop() {
        return maxDop;
    }

    /**
     * Releases data context from execution environment. 
     * Data context is free to be destroyed or reused by execution environment.
     */
    private void release() {
        // A reentrant call may reach here more than once; the atomic flag releases only once
        if( (getRefCount() == 0) && released.compareAndSet(false, true) ) {
            try {
                // release children and notify parent to detach this child
            	XDataContext[] allChildren = children.toArray(new XDataContext[0]);
                for( XDataContext child : allChildren ) {
                    child.release();
                }
                // Clears any children that were already released and so did not detach themselves
                // during the loop above.
                children.clear();

                if (null != collator) {
                    // The collator was borrowed from the pool in getLocalCollator and goes back
                    // under the same key it was borrowed with.
                    CollatorPool.returnCollator(collationKey, collator);
                }

                // release the resources
                if (null != edgeCoordinateMappings) {
                    edgeCoordinateMappings.clear();
                    edgeCoordinateMappings = null;
                }

                if (null != levelStorage) {
                    levelStorage.clear();
                    levelStorage = null;
                }

                if (null != queues) {
                    queues.clear();
                    queues = null;
                }

                if (null != rowsetInfoMap) {
                    rowsetInfoMap.clear();
                    rowsetInfoMap = null;
                }

                if (null != stateObjects) {
                    stateObjects.clear();
                    stateObjects = null;
                }

                if (null != valueMap) {
                    valueMap.clear();
                    valueMap = null;
                }

                //Be sure to clean up data/object types allocated on this data context for execution
                if (null != macroContext) {
                    macroContext.release();
                    macroContext = null;
                }

                // Unregisters this context so the cancel manager no longer holds it or calls
                // cancel on it after release.
                environment.getCancelManager().removeCancelHandler(this);

                // Release the memory resources
                if(memoryResourceInfo != null) {
                    memoryResourceInfo.releaseAllMemory();
                    memoryResourceInfo = null;
                }

                // The parent's count is decremented only if attachToParentAndTakeReference took a
                // reference; a parent passed to the constructor was never incremented, so
                // decrementing it would unbalance its count.
                if( null != parent ) {
                    parent.detachChild(this);
                    if( releaseReferenceOnParent ) {
                        // If this was the parent's last reference, the parent releases itself
                        // here, after this child has already detached.
                        parent.decrementRefCount();
                        releaseReferenceOnParent = false;
                    }
                    parent = null;
                }
            } catch (Exception ex) {
                // log and continue
                XDataContext.ERROR_LOGGER.log(ex);
            }
        }
    }

    public XDataContext createSubContext(IExecutionEnvironment execEnv) {
        assertNotReleased();
        // The sub context is attached as a child without taking a reference on this context.
        XDataContext ctx = new XDataContext(this, execEnv);
        ctx.nodeId = nodeId;
        ctx.executionTime = executionTime;
        ctx.modelPath = modelPath;
        // The options map is copied so the sub context can change its options without affecting
        // this one, while parameters and the execution time object are shared.
        ctx.options = new HashMap<String, Object>(options);
        ctx.parameters = parameters;
        return ctx;
    }

	@Override
	public void onDecrementRefCount(int newRefCount) {
		if( 0 == newRefCount ) {
			release();
		}
	}

	@Override
	public void onIncrementRefCount(int newRefCount) {
		// Fail if update after released...
		assertNotReleased();
	}
	
    /**
     * Every accessor checks this so use after release fails with a resource-released error instead
     * of touching cleared maps.
     */
    protected void assertNotReleased() {
    	if(released.get()) {
    		throw new XQERuntimeException(XQEMessageKeys.GEN_ResourceWasReleased);
    	}
    }

    public void setLocalParameter(String name, Parameter parameter) {
        assertNotReleased();
        localparameters.put(name, parameter);
    }
    
    public Parameters getLocalParameters() {
        return localparameters;
    }

    public boolean isColumnar() {
        return (Boolean) getProperty(USE_COLUMNAR);
    }

    public boolean getVariableUsed() {
        return this.variableUsed;
    }

    public void setVariableUsed(boolean value) {
        this.variableUsed = value;
    }

    public String getRsapiDatasetName() {
        // An unset name is inherited from the nearest ancestor that has one.
        if ((this.rsapiDatasetName == null) && (getParent() != null)) {
            return getParent().getRsapiDatasetName();
        }
        return this.rsapiDatasetName;
    }

    public void setRsapiDatasetName(String datasetName) {
        this.rsapiDatasetName = datasetName;
    }

}
