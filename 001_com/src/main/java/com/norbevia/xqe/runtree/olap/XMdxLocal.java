/*
 * Runs one captured child run-tree node against a model data source bound at capture time, with an
 * optional planned priming query executed first. capture reads the cube name, DMR flag, data
 * source and node id from the XML element, then builds the single child from the element's second
 * sub-element. tryToExecute runs the priming query, if any, in its own environment through
 * executeMDXQuery, sets the data source on the caller's environment and executes the child in a
 * pushed data context. A static cache of result sets, keyed by thread name and then by keyset
 * array, is filled by putInLocalCache and dropped for the current thread after the child returns
 * normally. The remaining accessors carry planning metadata such as calculated member names,
 * format ids, named set definitions and the value detail filter.
 */
package com.norbevia.xqe.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEQueryNodeCheckSum;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ResultSetValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeFactory;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections.map.LRUMap;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class XMdxLocal extends XMdx
{
    private static final long serialVersionUID = -4750995787678432548L;
    /**
     * Passed on to the priming query before it runs, so the priming run filters the same way as
     * the main run.
     */
    private String vdFilter = null;
    /**
     * Copied to the priming query in tryToExecute, alongside the value detail filter.
     */
    private boolean hasUnresolvedDefaultMember = false;
    private String provider;
    private String cubeName;
    private boolean isDMR;
    private boolean isDMRCubeReuseEnabled;
    private static final String ATTRIBUTE_DATASOURCE = "dataSource";
    private static final String ATTRIBUTE_CUBENAME = "cubeName";
    private static final String ATTRIBUTE_ISDMR = "isDMR";
    private static final String VALUE_TRUE = "true";
    private ICube localCube;
    private String mTabResultSetName;

    private MDXLevelInfo levelInfoFromMDXQuery = null;

    /**
     * Maps query named set names to their expanded definitions; read by
     * getExpandedNamedSetDefinition, which returns null while it is unset.
     */
    HashMap<String, String> queryNamedSetNameToExpandedDefinitionMap = null;

    // Used for VALIDATE MDX Statement
    private boolean isExecuteForValidate = false;

    /**
     * Filled lazily on the first getBaseMembersInQuery call and reused afterwards.
     */
    private List<BaseMember> pBaseMembers = null;

    // Used for caching keyset and resultset in local cache
    private static ConcurrentMap<String, LRUMap> cacheMap = new ConcurrentHashMap<String, LRUMap>();
    

    
    // Keyset Partition Size defines size of Partition Keyset.
    public static final int KEYSET_SIZE = Integer.parseInt(System.getProperty("KEYSET_SIZE", "1000"));
    
    // Max ResultSet Size defines Max Number of Results allowed in Resultset.
    public static final int RESULTSET_SIZE_MAX = Integer.parseInt(System.getProperty("RESULTSET_SIZE_MAX", "500000"));
    
    //Defines the number of distinct combination of partition keyset that can be cached on single thread. 
    //Total number of Keysets  can be calculated as Number of XAxis Keysets times Number of Yaxis Keysets
    
    public static final int RESULTSET_LRUMAP_MAXSIZE = Integer.parseInt(System.getProperty("RESULTSET_LRUMAP_MAXSIZE", "32"));
    
    /**
     * Creates the per-thread LRU map on first use, sized by RESULTSET_LRUMAP_MAXSIZE, so with the
     * default of 32 the 33rd distinct key evicts the least recently used entry. The keys are
     * arrays, so a later lookup only matches the very same array instance, not an equal copy.
     */
    public static void putInLocalCache(String threadId, ISet[] keyset, IResultSet rs) {
    	LRUMap lmap = cacheMap.get(threadId);
    	if (lmap == null) {
            lmap = new LRUMap(RESULTSET_LRUMAP_MAXSIZE);
    		cacheMap.put(threadId, lmap);
    	}
    	lmap.put(keyset, rs);
    }

    /**
     * Returns null when nothing has been cached for this thread name since the last
     * removeLocalCache.
     */
    public static LRUMap getLocalCache(String threadId) {
    	return cacheMap.get(threadId);
    }

    public static void removeLocalCache(String threadId){
    	cacheMap.remove(threadId);
    }
    
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.XNode#getType()
     */
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XMDXLOCAL;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.XQEQueryNode#isOfCategory(int)
     */
    @Override
    public boolean isOfCategory(int category)
    {
        // Answers for its own node type first and defers every other category to the parent class
        // chain.
        if (category == XNodeTypeEnum.XMDXLOCAL) {
            return true;
        }
        return super.isOfCategory(category);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.XQEQueryNode#dumpFormattedXMLQuery(com.norbevia.xqe.trace.XQETrace)
     */
    @Override
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement(getNodeTypeName(), -1);
        for (int i = 0; i < getNumberChildren(); i++) {
            getChild(i).dumpFormattedXMLQuery(trace);
        }
        trace.endElement();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.XQEQueryNode#computeCheckSum(com.norbevia.xqe.ast.XQEQueryNodeCheckSum)
     */
    @Override
    public void computeCheckSum(XQEQueryNodeCheckSum checkSum)
    {
        // Only the children contribute to the checksum; this node's own fields, such as the cube
        // name, and the parent implementation are not included.
        for (IXQEQueryNode child : getChildren()) {
            checkSum.compute(child);
        }
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.XNode#executeImpl(com.norbevia.xqe.runtree.XDataContext)
     */
    @Override
    protected IValue executeImpl(XDataContext context)
    {
        // The timer may be null, hence the check; stopping it in finally records the time even
        // when execution throws.
        ZipiTimer zipiTimer = ZipiBridge.startTimer("DQExecuteRuntree", getNodeTypeName(), ZipiContext.getQRDName());
        try {
            return tryToExecute(context);
        } finally {
            if (zipiTimer != null) {
                zipiTimer.stop();
            }
        }
    }

    private IValue tryToExecute(XDataContext context) {

        ExecutionEnvironment execEnv = (ExecutionEnvironment) context.getEnvironment();

        // Store the current data context and push a new one
        XDataContext subDataContext = execEnv.pushDataContext();
        // the child runs with the caller's interpreter context (the cube server's, with its session)
        subDataContext.setInterpreterContext(context.getInterpreterContext());

        IValue val = null;
        try {
            XMdxLocal primingRuntree = null;

            if (getMDXQuery() != null) {
                primingRuntree = getMDXQuery().getPlannedPrimingQuery();
            }

            // The priming query runs in a separate environment created by executeMDXQuery and its
            // result is released there, so only its side effects matter to the main run.
            if (primingRuntree != null) {
                long ticks = System.currentTimeMillis();
                primingRuntree.setHasUnResolvedDefaultMember(this.hasUnresolvedDefaultMember);
                primingRuntree.setVDFilter(getVDFilter());
                executeMDXQuery(primingRuntree, execEnv);
                XQEDebugLog.out.println("Priming query-Sub Query Execute Time:" + (System.currentTimeMillis() - ticks));
            }

            // Must happen before the child executes, so that the child sees this node's data
            // source on the environment.
            execEnv.setDataSource(getDataSource());

            // capture adds exactly one child, so index 0 is the node built from the second XML
            // sub-element.
            val = ((XNode) getChild(0)).execute(subDataContext);

            // Runs only when the child returned without throwing, clearing the result sets cached
            // under this thread's name during execution.
            removeLocalCache(Thread.currentThread().getName());
            
        } finally {
            // Return the original data context
            execEnv.popDataContext(subDataContext);
        }

        return val;
    }

    public boolean isListReport()
    {
        return mdxQuery.isListReport();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.XNode#capture(com.norbevia.xqe.query.engine.PlanningEnvironment, org.dom4j.Element)
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);

        // The cube name is kept for tracing, copying and the error message; the cube itself is
        // looked up through the named data source.
        cubeName = inputNode.attributeValue(ATTRIBUTE_CUBENAME);
        isDMR = VALUE_TRUE.equals(inputNode.attributeValue(ATTRIBUTE_ISDMR));
        // find the listed model datasource
        final String dataSourceName = inputNode.attributeValue(ATTRIBUTE_DATASOURCE);
        final MetadataConnection connection = MetadataService.getInstance().getConnection(
                "MFW4J", env.getModelPath(), env.getExecutionEnvironment(), true);
        final IModelDataSource modelDS = connection.getModelDataSource(dataSourceName);
        final ICube cube = modelDS.getCube();
        // A data source without a cube stops capture here with a cube-not-found error that reports
        // the attribute's cube name.
        if (cube == null) {
            throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_CubeNotFound, cubeName);
        }
        final IDataSource ds = env.getExecutionEnvironment().getOrAddDataSource(modelDS);
        setDataSource(ds);

        final Attribute nodeIdAttribute = inputNode.attribute("id");
        if (nodeIdAttribute != null) {
            // A non-numeric id attribute makes Integer.parseInt throw NumberFormatException.
            setNodeId(XQEIntegerPool.getInteger(Integer.parseInt(nodeIdAttribute.getValue())));
        }

        // The second child element holds the node to execute.
        final Element child = (Element) inputNode.elements().get(1);

        final XNodeFactory nodeFactory = (XNodeFactory) env.getNodeFactory();
        // The child's run-tree class is chosen by the element name and it captures its own subtree
        // recursively.
        final XNode xChild = (XNode) nodeFactory.createNodeByName(child.getName());
        xChild.capture(env, child);
        addChild(xChild);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.XNode#dumpExtraInfo(com.norbevia.xqe.trace.XQETrace, boolean)
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute(ATTRIBUTE_CUBENAME, cubeName);
        trace.attribute(ATTRIBUTE_ISDMR, isDMR);
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }

    /**
     * Provide the provider class name
     * 
     * @param clazz
     */
    public void setProviderName(String clazz)
    {
        this.provider = clazz;
    }

    public String getProviderName()
    {
        return provider;
    }

    public String getCubeName()
    {
        return cubeName;
    }

    @Override
    protected void beginTrace(XQETrace trace, String nodeTypeName, Integer id)
    {
        // begin and end use the same trace-level bit test, so the elements they open and close
        // stay balanced.
        if (trace != null && (trace.getTraceLevel() & 0x800) != 0) {
            trace.beginElement(nodeTypeName, id);
            trace.beginElement("in", -1);
            traceInParameters(trace);
            trace.endElement();
            // The node and exec elements are left open here for endTrace to close.
            trace.beginElement("exec", -1);
        }
    }

    @Override
    protected void endTrace(XQETrace trace, IValue retVal)
    {
        if (trace != null && (trace.getTraceLevel() & 0x800) != 0) {
            // Closes exec, writes the out element, then closes the node element opened in
            // beginTrace.
            trace.endElement();
            trace.beginElement("out", -1);
            if (retVal != null) { // An exception may have been thrown
                retVal.toXML(trace);
            }
            trace.endElement();
            trace.endElement();
        }
    }

    /**
     * A standardized method of dumping both properties and all contents of the this XQEQueryNode. This interface is used to be consistent in language and structure of the "complete" query node
     * dump. The parameter 'includeRuntimeSpecifics' is /current/ in its semantics meaning that we only include runtime specific information in the header/identification of the element.
     * 
     * @param trace
     * @param includeRuntimeSpecifics
     */
    @Override
    public void dump(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // Without runtime specifics the id is -1, so dumps of equivalent trees stay comparable
        // across runs.
        Integer nodeID = -1;

        if (includeRuntimeSpecifics) {
            nodeID = getId();
        }
        trace.beginElement(getNodeTypeName(), nodeID);

        dumpProperties(trace);
        dumpExtraInfo(trace, includeRuntimeSpecifics);

        for (IXQEQueryNode child : getChildren()) {
            child.dump(trace, includeRuntimeSpecifics);
        }

        trace.endElement();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.XNode#copyContentTo(com.norbevia.xqe.ast.IXQENodeFactory, com.norbevia.xqe.ast.IXQEQueryNode)
     */
    @Override
    public void copyContentTo(IXQENodeFactory nodeFactory, IXQEQueryNode node)
    {
        super.copyContentTo(nodeFactory, node);

        final XMdxLocal copy = (XMdxLocal) node;

        // Only cube name, data source and provider are set here, on top of what the parent copy
        // transfers.
        copy.setCube(cubeName);
        copy.setDataSource(dataSource);
        copy.setProviderName(provider);
    }

    public void setLocalCube(ICube acube)
    {
        localCube = acube;

    }

    public ICube getLocalCube()
    {
        return localCube;
    }

    public boolean isDMR()
    {
        return isDMR;
    }

    public void setIsDMR(boolean b)
    {
        isDMR = b;
    }

    public boolean isDMRCubeReuseEnabled()
    {
        return isDMRCubeReuseEnabled;
    }

    public void setIsDMRCubeReuseEnabled(boolean b)
    {
        isDMRCubeReuseEnabled = b;
    }


    public void setTabularResultSetName(String tabResultSetName)
    {
        mTabResultSetName = tabResultSetName;
    }

    public String getTabularResultSetName()
    {
        return mTabResultSetName;
    }
  
    public MDXLevelInfo getLevelInfoProperty()
    {
        return levelInfoFromMDXQuery;
    }

    public void setLevelInfoProperty(MDXLevelInfo levelInfo)
    {
        levelInfoFromMDXQuery = levelInfo;
    }
  
    
    public static void executeMDXQuery(XMdxLocal xmdxLocal, ExecutionEnvironment environment) {
        // Gives the caller's environment a trace when it has none, since the logging calls below
        // write through it.
        if (environment.getTrace() == null) {
        	
            // Create a trace object.  This provides all the settings necessary for running the
            // current environment.
        	XQETrace trace = new XQETrace();
        	environment.setTrace(trace);
        }
        
        QueryEngineLoggingUtils.addExecutionTraceLevels(environment.getTrace(),
                environment.getRequestEnvironment());
        QueryEngineLoggingUtils.dumpRuntreeLog(environment, xmdxLocal);
        
        // The query runs in a freshly set up execution environment, not the caller's; only logging
        // uses the caller's environment.
        QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
        envHelper.setInternalUse(false);
        envHelper.setUpEnvironment(false);

        final ExecutionEnvironment newExecEnv = envHelper.getExecutionEnvironment();

        try {
            final XDataContext dataContext = newExecEnv.pushDataContext();
            IValue result = null;

            try {
                result = xmdxLocal.execute(dataContext);
            } finally {
                newExecEnv.popDataContext(dataContext);
                // result stays null when execute throws, so release is attempted only after a
                // successful run.
                if(result != null) {
                    // Close any Disk-backed result sets.
                    if(result instanceof ResultSetValue) {
                        ResultSetValue rsv = (ResultSetValue)result;
                        // Releasing matters for result sets that may be backed by disk.
                        rsv.release();
                    }
                }                
            }
        } finally {
            // Teardown runs even on failure, but the profiling log below is written only when
            // execution succeeded.
            envHelper.tearDownEnvironment();
        }
        
        QueryEngineLoggingUtils.dumpProfilingLog(environment, xmdxLocal);
    }

    /**
     * A map that holds calculated member unique names.
     */
    HashMap<String, String> calculatedMemberUniqueNameMap = null;

    public void setCalculatedMemberUniqueNameMap(HashMap<String, String> map)
    {
        calculatedMemberUniqueNameMap = map;
    }

    public HashMap<String, String> getCalculatedMemberUniqueNameMap()
    {
        return calculatedMemberUniqueNameMap;
    }

    private HashMap<String, String> mapCMUniNameToFormatIds = null;

    public void registerFormatIds(HashMap<String, String> f)
    {
        mapCMUniNameToFormatIds = f;
    }

    /**
     * Returns null both when no format id map has been registered and when the name has no entry.
     */
    public String getCalculatedMemberFormatId(String uniName)
    {
        if (null == mapCMUniNameToFormatIds) {
            return null;
        }
        return mapCMUniNameToFormatIds.get(uniName);
    }

    public void setQueryNamedSetNameToExpandedDefinitionMap(HashMap<String, String> map)
    {
        queryNamedSetNameToExpandedDefinitionMap = map;
    }

    public HashMap<String, String> getQueryNamedSetNameToExpandedDefinitionMap()
    {
        return queryNamedSetNameToExpandedDefinitionMap;
    }

    /**
     * Helper method that allows for a quick retrieval of an expanded definition for a named set in the query by traversing the tree upwards.
     * 
     * @param node
     *            node to start
     * @param namedSetName
     *            named set name to look up
     * @return expanded named set definition OR null if not defined
     */
    public static String getExpandedNamedSetDefinition(IXQEQueryNode node, String namedSetName)
    {
        // Looks up the node of this type reached through getAncestorOfType and returns null if
        // none is found, if its map is unset or if the name is absent.
        XMdxLocal xMdxLocal = (XMdxLocal) node.getAncestorOfType(XNodeTypeEnum.XMDXLOCAL);

        if (xMdxLocal != null && xMdxLocal.queryNamedSetNameToExpandedDefinitionMap != null) {
            return xMdxLocal.queryNamedSetNameToExpandedDefinitionMap.get(namedSetName);
        }
        return null;
    }

    public boolean getExecuteForValidate()
    {
        return isExecuteForValidate;
    }

    public void setExecuteForValidate(boolean b)
    {
        isExecuteForValidate = b;
    }

    public List<BaseMember> getBaseMembersInQuery()
    {
        // Computed once from the MDX query's base member descendants in their order; changes to
        // the query after the first call are not reflected.
        if (pBaseMembers == null) {
            pBaseMembers = CollectionCast.downcast(mdxQuery.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_BASE_MEMBER, false), IXQEQueryNode.class, BaseMember.class);
        }
        return pBaseMembers;
    }

    public String getVDFilter()
    {
        return vdFilter;
    }

    public void setVDFilter(String valueDetailFilter)
    {
        vdFilter = valueDetailFilter;
    }

    public boolean hasUnResolvedDefaultMember()
    {
        return hasUnresolvedDefaultMember;
    }

    public void setHasUnResolvedDefaultMember(boolean hasUnresolvedDFM)
    {
        this.hasUnresolvedDefaultMember = hasUnresolvedDFM;
    }


}
