/*
 * Builds the fact and bridge subqueries for one query's fact manager node by working out which
 * fact streams the query's query subjects need. apply runs the stages in a fixed order and writes
 * each stage's name into the PROP_STATE property before the stage starts. It fills the input node
 * from the query's bound identifiers, builds a join graph, and lets createFactFinder compute join
 * paths and a FactFinder. It then turns the finder's fact nodes into stream and bridge nodes,
 * links each input node to the streams that reach it, prunes streams, and finally adds
 * RQPFactQuery and RQPBridgeQuery nodes to the query's subquery list. The input, stream and bridge
 * nodes under the fact manager are the state the stages share; computeInput must follow
 * computeStreams, and the pruning steps read the links computeInput adds.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RQPBridgeQuery;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPFactQuery;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.PrePlanV5QueryToCogSQLQueryTransformationLibrary;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.BuildJoinPlan;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.OData.ODataUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.aggregateAwareness.IAggregateAwareness;
import com.norbevia.xqe.transformation.v5tocogsql.util.itemNormalization.ItemNormalization;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.FFNode;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.FactFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.IUndirectedGraph;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Transformation that looks at the input for the fact manager.
 * 
 */
public class InitializeFactManager extends RQPTransformation
{
    /**
     * Separator used when joining bridge names in the parallel-bridge error and the two query
     * subject names in the cross-join error.
     */
    private static final String COMMA_SPACE = ", ";

    /**
     * Joins the query name and the row-stitching stream prefix, so query Q1 gives dimension stream
     * Q1__DS1 when names are qualified.
     */
    private static final String DELIMITER = "__";

    /**
     * Terminator appended to the configured fact list and to each candidate name in
     * createFactFinder, so each tested name ends the same way the list entries do, e.g. list A;B
     * becomes A;B; and name B is tested as B;.
     */
    private static final String FSEPARATOR = ";";
    
    // Parameters to JFF
    public static final String PROP_STATE = "STATE";
    /**
     * Property set on a detail filter when the filter-only stream behind it is removed; its value
     * is a two-element array of the stream's query subject node name and the input node's target.
     */
    public static final String PROP_TOBEPUSHED_INSUBQUERY  = "pushedInSubQuery";
    /**
     * Property on stream and bridge nodes holding the FFNode they were built from;
     * createFactQuery, createBridgeQuery and preProcessTheBridge read joins back from it.
     */
    public static final String PROP_FACT_NODE_FROM_FF  = "factNodeFromFactFinder";
    
    // Turn on context sensitive facts engine (aka BYOD)
    private static boolean sgFactSensitive = false;

    // Fact sensitive early termination
    private static boolean sgFactSensitiveEarlyOut = false;

    // Fact Stream must be connected
    private static boolean sgFactStreamIsConnected = true;

    // Turn Fact list - turns off heuristic
    private static String sgFactList = null;

    // Turn getPreferred off in FF
    private static boolean sgDisablePreferredQuerySubject = false;


    
    // for stages
    private static final String statePopulateInputNode = "populateInputNode***************";
    /**
     * Stage names written into PROP_STATE by apply before each stage starts, so the property on
     * the fact manager names the last stage entered; the filter pre-processing name is written
     * only when that stage actually runs.
     */
    private static final String stateCreateFactFinder = "createFactFinder***************";
    private static final String stateComputeDimensionStreamsForRowStitching = "computeDimensionStreamsForRowStitching***************";
    private static final String stateComputeStreams = "computeStreams***************";
    private static final String statePreProcessTheBridge = "preProcessTheBridge***************";
    private static final String stateComputeInput = "computeInput***************";
    private static final String stateDetectIncompatibleBridges = "detectIncompatibleBridges***************";
    private static final String stateRemoveFactStreamsNotAccessedFromInput = "removeFactStreamsNotAccessedFromInput***************";
    private static final String stateRemoveFactStreamGeneratedForFilter = "removeFactStreamGeneratedForFilter***************";
    private static final String statePreProcessFilters = "preProcessFilters***************";
    private static final String stateCreateFactQuery = "createFactQuery***************";
    private static final String stateCreateBridgeQuery = "createBridgeQuery***************";


    /**
     * When set through setUsedByJoinGraph, createFactFinder only fills the pair's first element
     * with the join paths between the requested query subjects and builds no FactFinder.
     */
    protected Pair usedByJoinGraph = null;
    
    /**
     * Registers the transformation for the pass in mPassNumbers on fact manager nodes, and reloads
     * the join-path settings from the XQE configuration into the static fields, so every instance
     * sees the values read by the most recent construction.
     */
    public InitializeFactManager()
    {
        mName = "Initialize Fact Manager."; //$NON-NLS-1$
        mPassNumbers = new int[] { 30 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPFACTMANAGER };
        
        XQEConfiguration config=XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        // Defaults when a setting is absent: fact-sensitive search and its early exit off, the
        // connectivity check on, and preferred query subjects used.
        sgFactSensitive = config.getBooleanProperty("general.joinpath[@factSensitive]", false);
        sgFactSensitiveEarlyOut = config.getBooleanProperty("general.joinpath[@factSensitiveEarlyOut]", false);
        sgFactStreamIsConnected = config.getBooleanProperty("general.joinpath[@factStreamIsConnected]", true);
        sgDisablePreferredQuerySubject = config.getBooleanProperty("general.joinpath[@disablePreferredQuerySubjectInFF]", false);
        
        // An empty fact list is treated as unset, which brings back the name heuristic in
        // createFactFinder; a non-empty one gets FSEPARATOR appended so its last entry ends like
        // the others, e.g. A;B becomes A;B;.
        sgFactList = config.getStringProperty("general.joinpath.facts", null);
        if (sgFactList != null && sgFactList.length() == 0)
        {
        	sgFactList = null;
        }
        else if (sgFactList != null)
        {
        	sgFactList += FSEPARATOR;
        }
    }

    /**
     * Initializes the fact manager: computes the input, the fact streams and bridges,
     * and creates the fact and bridge queries.
     *
     * @param node IXQEQueryNode the RQP node on which processing is to
     *        take place.
     * @param environment the globalplanning environment.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The fact manager's parent query supplies the V5 query whose governors, properties and
        // joins steer the stages below; query can be null, and the code tests it before each use.
        RQPFactManager rqpFactManager = (RQPFactManager)node;
        RQPQuery rqpQuery = rqpFactManager.getParentRQPQuery();
        V5Query query = rqpQuery.getRefV5Query();
        MetadataConnectionContext mc = null;
        try{
        	// In multi-model mode the metadata connection context for the query's metadata path is
        	// pushed, taking the V5 query from the RQP query when no referenced one is set; the
        	// finally block closes it only when one was pushed.
        	if(environment.isMultiModelForQueryEnabled())
        	{
        		V5Query v5query = query;
        		if(v5query == null)
        			v5query = RQPNode.getV5Query(rqpQuery);
        		if(v5query !=null)
        		   mc = environment.pushMetadataConnectionContext(v5query.getMetadataPath());
        	}
     	
        // Aggregate awareness, when the metadata connection offers it, is initialized before any
        // stage runs.
        IAggregateAwareness aw = environment.getMetadataConnection().getAggregateAwareness();
        if (aw != null)
        {
            aw.initialize(environment);
        }
        // Maps keyed by node id: filter id to the detail or embedded filter node, and input node
        // id to the ids of the filters that refer to it; populateInputNode fills both and the
        // filter pruning stages read them.
        Map<Integer, IXQEQueryNode> detailFiltersToBeAnalyzed = new HashMap<Integer, IXQEQueryNode>();
        Map<Integer, Set<Integer>> inputNodeToDetailFilters = new HashMap<Integer, Set<Integer>>();
         
        rqpFactManager.setPropertyValue(PROP_STATE, statePopulateInputNode);
        
        // Collects, per owning query subject or folder, the items the query uses; createFactFinder
        // hands it to item normalization.
        HashMap<IMetadata,Set<IMetadata>> inputQSToQI = new HashMap<IMetadata,Set<IMetadata>>();
        
        populateInputNode(rqpFactManager, detailFiltersToBeAnalyzed, inputNodeToDetailFilters, environment, inputQSToQI);
        boolean isUsingOData = rqpFactManager.isUsingOData();
        // With zero or one query subject there is nothing to join, so the property hasOnlyOneQS is
        // set and apply returns without building streams or subqueries.
        List<IMetadata> qsSetToJoin = collectQuerySubjects(node, isUsingOData);
        if (qsSetToJoin.size() <= 1)
        {
            // Datacube and relational join found no FactFinder involvement required.
            rqpFactManager.setPropertyValue("hasOnlyOneQS", true); //$NON-NLS-1$
            return;
        }
        
        Object relationalSubquery = null;
        boolean singleLoadingCubeFromDMR = false;
        HashMap<String, IMetadata> idToJoin = null;
        IUndirectedGraph graph = null;
        List<IMetadata> querySubjectsInQuery = null;
        boolean ignoreFiltersNotApplicable = false;
		// For a relational subquery the join graph is built from all joins of the query, which are
		// also stored on the RQP query for the outermost query; singleLoadingCubeFromDMR later
		// suppresses filter pre-processing.
		if (query != null)
        {
			// The governor's ignore-filters-not-applicable flag later both enables filter
			// pre-processing and makes each dropped filter produce a planning message.
			Governors governor = query.getGovernors(); 
			if (governor != null){
				ignoreFiltersNotApplicable = governor.getIgnoreFiltersNotApplicable();
			}
			relationalSubquery = query.getPropertyValue("relationalSubquery");
            if (relationalSubquery != null)
            {
                List<IMetadata> allJoins = query.getPropertyAllJoins(environment);
                if (allJoins != null && !allJoins.isEmpty())
                {
                    rqpQuery.setAllJoinsForOuterMostQuery(allJoins);
                    idToJoin = new HashMap<String, IMetadata>();
                    graph = RQPUtilities.buildGraph(environment, allJoins, idToJoin, querySubjectsInQuery);
                }
                
                if(query.getPropertyValue("singleLoadingCubeFromDMR") != null)
                {
                	singleLoadingCubeFromDMR = true;
                }
            }
        }
		// For OData the graph is built around the single query subject that owns every query item,
		// and it replaces any graph built from a relational subquery;
		// getQuerySubjectAndInvolvedQueryItem throws when items come from two query subjects.
		if(isUsingOData)
		{
			HashSet<IMetadata> involvedQS = new HashSet<IMetadata>();
			HashMap<String,IMetadata> mapLookUp = new HashMap<String, IMetadata>();
			// query items involved in the query
			HashSet<IMetadata> involvedItemsQuery = new HashSet<IMetadata>();
			IQuerySubject qs = getQuerySubjectAndInvolvedQueryItem(involvedItemsQuery,rqpQuery);
			idToJoin = new HashMap<String, IMetadata>();
			graph = ODataUtilities.createUndirectedGraph(environment, qs, involvedItemsQuery, involvedQS, mapLookUp, idToJoin);
		}
        
        // Falls back to the query's preferred joins only when neither the relational subquery nor
        // OData supplied a graph, and only when there is a query to take them from.
        if (graph == null && query != null)
        {
            // The preferred joins are used only when they are non-null and non-empty; otherwise
            // graph stays null and createFactFinder plans against the whole model.
            List<IMetadata> joins = query.getPreferredJoins();
            if (joins!=null && !joins.isEmpty())
            {
                idToJoin = new HashMap<String, IMetadata>();
                graph = RQPUtilities.buildGraph(environment, joins, idToJoin, querySubjectsInQuery);
            }
        }

        // Row stitching is requested either by the governor for fact-less queries or by the
        // query's rowStitch property.
        boolean rowStitch = node.getGovernors().getRowStitchForFactLessQuery()
                || (query != null && query.getPropertyValue("rowStitch") != null);
        
        rqpFactManager.setPropertyValue(PROP_STATE, stateCreateFactFinder);
        
        // A false result means no connected join path or no valid FactFinder, and apply stops
        // before building streams; the finally block still closes the context.
        if( !createFactFinder(rqpFactManager, environment, graph, idToJoin, qsSetToJoin, rowStitch, inputQSToQI) )
        {
            return;
        }
        boolean qualifyStreamName = false; 
        // Stream names are prefixed with the root query name only when the query set resolved more
        // than one query, so streams from different queries get different names, e.g. Q1_FS1.
        V5QuerySet v5QuerySet = (V5QuerySet)rqpFactManager.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        List<String> resolvedQueries = (List<String>)v5QuerySet.getPropertyValue("resolvedQueries");
        if(resolvedQueries != null && resolvedQueries.size() > 1) 
        {
        	qualifyStreamName = true;
        }
        
        FactFinder factFinder = rqpFactManager.getFactFinder();
        // Facts among the requested query subjects versus facts the finder needs overall; the
        // row-stitching branch applies only when the request names no fact, the finder still found
        // at least one, and no bridge is involved.
        int nbOfFactsInRequest = factFinder.getFactsInEntitiesToJoin(qsSetToJoin);
        int nbOfFactsToSupportTheRequest = factFinder.getNumberOfFacts();
        
        if (rowStitch && nbOfFactsInRequest == 0 && nbOfFactsToSupportTheRequest > 0 && !factFinder.containsBridge())
        {                 
            // Row stitching builds dimension streams instead of fact streams, marks the query with
            // rowStitch, and records both a nag and a planning response message with the same
            // message key.
            rqpFactManager.setPropertyValue(PROP_STATE, stateComputeDimensionStreamsForRowStitching);
            computeDimensionStreamsForRowStitching(rqpFactManager, qualifyStreamName, rqpFactManager.getRootRQPQuery().getName(), environment);
            rqpQuery.setPropertyValue("rowStitch", true);
            environment.getExecutionEnvironment().addNag(
                    XQEMessages.getMessage(XQEMessageKeys.PLN_RowStitchJoin, XQEMessages.getCurrProductLocale()));
            
            ResponseMessage responseMsg = new ResponseMessage(1,
                ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT, XQEMessageKeys.PLN_RowStitchJoin);
            environment.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);            
        }
        else
        {
            // Otherwise regular fact and bridge streams are built, then each bridge's dimensions
            // get data streams and its join columns become input children.
            rqpFactManager.setPropertyValue(PROP_STATE, stateComputeStreams);
            computeStreams(rqpFactManager, qualifyStreamName, rqpFactManager.getRootRQPQuery().getName(), environment);            
            rqpFactManager.setPropertyValue(PROP_STATE, statePreProcessTheBridge);
            preProcessTheBridge(rqpFactManager, environment);
        }
        
        // computeInput reads the streams just built and adds a child per stream under each input
        // node it reaches; every pruning step below relies on those links.
        rqpFactManager.setPropertyValue(PROP_STATE, stateComputeInput);
        computeInput(rqpFactManager, environment, false);
        rqpFactManager.setPropertyValue(PROP_STATE, stateDetectIncompatibleBridges);
        detectIncompatibleBridges(rqpFactManager, qsSetToJoin, environment);
       
        rqpFactManager.setPropertyValue(PROP_STATE, stateRemoveFactStreamsNotAccessedFromInput);
        removeFactStreamsNotAccessedFromInput(rqpFactManager);
        
        rqpFactManager.setPropertyValue(PROP_STATE, stateRemoveFactStreamGeneratedForFilter);
        removeFactStreamGeneratedForFilter(rqpFactManager, detailFiltersToBeAnalyzed, inputNodeToDetailFilters);
        
        // Filter pre-processing runs only for multi-fact queries with detail filters left to
        // analyze, when the governor ignores non-applicable filters or the query is a relational
        // subquery, and never for a single loading cube from DMR.
        if ((ignoreFiltersNotApplicable || relationalSubquery != null) && rqpFactManager.isMultiFact() &&
            detailFiltersToBeAnalyzed.size() != 0  && !singleLoadingCubeFromDMR)
        {
            rqpFactManager.setPropertyValue(PROP_STATE, statePreProcessFilters);
            preProcessFilters(rqpFactManager, graph, idToJoin, detailFiltersToBeAnalyzed, inputNodeToDetailFilters, rowStitch, environment, ignoreFiltersNotApplicable);
        }
        
        // When the highest response severity equals 3 and more than one fact stream is used
        // without a bridge, a nag is added that combines a localized title with two FactFinder
        // dumps differing in their first flag.
        int severity = environment.getResponseMessageFolder().getMaxSeverityLevel();
        if (severity == 3 && rqpFactManager.getNumberOfFactStreams() > 1 && !rqpFactManager.isUsingBridge())
        {
            StringBuilder nagMessage= new StringBuilder();
            String v5QueryName = (query != null) ? query.getV5QueryName() : rqpQuery.getName();
            String title = XQEMessages.getMessage(XQEMessageKeys.PLN_MultifactQueryInfoTitle,XQEMessages.getCurrProductLocale(), v5QueryName);
            nagMessage.append(title);
            nagMessage.append("\n\n");
            
            StringBuilder multifactMsgWithoutJoins= new StringBuilder();
            factFinder.dump(multifactMsgWithoutJoins, false, false);
            nagMessage.append(multifactMsgWithoutJoins.toString());
            
            StringBuilder multifactMsgWithJoins= new StringBuilder();
            factFinder.dump(multifactMsgWithJoins, true, false);
            nagMessage.append(multifactMsgWithJoins.toString());
            
            environment.getExecutionEnvironment().addNag(nagMessage.toString());
        }

        // A multi-fact query turns off context-sensitive join selection on the RQP query.
        if (rqpFactManager.isMultiFact())
        {
            rqpQuery.setJoinSelectionIsContextSensitive(false);
        }

        // Subqueries are created last, after all stream pruning, so only the streams and bridges
        // that survive become subqueries.
        rqpFactManager.setPropertyValue(PROP_STATE, stateCreateFactQuery);
        createFactQuery(rqpFactManager, environment);
        
        rqpFactManager.setPropertyValue(PROP_STATE, stateCreateBridgeQuery);
        createBridgeQuery(rqpFactManager, environment);
       } finally
       {
           if (mc != null)
           {
               mc.close();
           }

       }
    }

    /**
     * Keeps only streams that some input node links to: it collects the names of the stream nodes
     * computeInput placed under input children, then detaches every other stream and drops its
     * fact from the shared dimensions, recomputing the stream-to-query-subject map after each
     * removal. Example: input children link FS1 and FS3, so FS2 is detached.
     */
    public void removeFactStreamsNotAccessedFromInput(RQPFactManager factManager)
    {
        Set<String> streamsReferencedInInput = new LinkedHashSet<String>();
        
        RQPTNode inputNode = factManager.getInputNode();
        
        for (IXQEQueryNode child : inputNode.getChildren())
        {
            IXQEQueryNode[] streams = child.getChildren();
            for (IXQEQueryNode s : streams)
            {
                RQPTNode stream = (RQPTNode) s;
                streamsReferencedInInput.add(stream.getName());
            }
        }
        
        RQPTNode streamsNode = factManager.getStreamsNode();
        
        for (IXQEQueryNode s : streamsNode.getChildren())
        {
            RQPTNode stream = (RQPTNode) s;
            
            if (! streamsReferencedInInput.contains(stream.getName()))
            {
                stream.detach();
                factManager.removeFactFromInputSharedDimensions(stream.getName()); 
                factManager.computeFinalFactStreamToQS();
            }
        }
    }

    /**
     * Removes streams that exist only for a filter's determinant query subject; before detaching
     * one, each filter mapped to its input node is tagged with PROP_TOBEPUSHED_INSUBQUERY. The
     * lookup into inputNodeToDetailFilters relies on populateInputNode having recorded the
     * filter-only input node under a filter ancestor.
     */
    public void removeFactStreamGeneratedForFilter(RQPFactManager factManager, Map<Integer, IXQEQueryNode> detailFiltersToBeAnalyzed, Map<Integer, Set<Integer>> inputNodeToDetailFilters)
    {
        RQPTNode streamsNode = factManager.getStreamsNode();
        
    	for (IXQEQueryNode factStream : streamsNode.getChildren())
    	{
    		RQPTNode factStreamTNode = (RQPTNode) factStream;
    		if(factStreamCanBeRemoved(factManager, factStreamTNode))
    		{
    			// A stream's first child is its fact alias and that alias's first child the
    			// determinant query subject, as laid out by computeStreams.
    			IXQEQueryNode fact = factStreamTNode.getChild(0);
                RQPTNode qsNode = (RQPTNode) fact.getChild(0);
                RQPTNode qsInputNode = factManager.getDimensionFromInputNode(qsNode.getName());
                String[] qsNames  = new String[] { qsNode.getName(), qsInputNode.getTarget() };
    			Set<Integer> mappedFilters = inputNodeToDetailFilters.get(qsInputNode.getId());
    			Iterator<Integer> iter = mappedFilters.iterator();
    			while (iter.hasNext())
    			{
    				Integer filterId = iter.next();
                    IXQEQueryNode filterNode = detailFiltersToBeAnalyzed.get(filterId);
                    filterNode.setPropertyValue(PROP_TOBEPUSHED_INSUBQUERY, qsNames);
    			}
    			
				// we should remove this filter stream since it doesn't reference anything that was selected in the query.
    			factStream.detach();
    			factManager.removeFactFromInputSharedDimensions(factStreamTNode.getName());
    			factManager.computeFinalFactStreamToQS();
    		}
    	}
    }
    /**
     * A stream qualifies only when all three hold: it is marked ISFORDETQS, its determinant query
     * subject is a shared dimension, and the input node for that subject is referred to from
     * filters only.
     */
    private boolean factStreamCanBeRemoved(RQPFactManager factManager, RQPTNode factStream)
    {
        if (factStream.getPropertyValue("ISFORDETQS") == null)  //$NON-NLS-1$
        {
            return false;
        }
        
        RQPTNode detFact = (RQPTNode) factStream.getChild(0);
        RQPTNode detQS = (RQPTNode) detFact.getChild(0);
        
        if (! factManager.isQuerySubjectASharedDimension(detQS.getName()))
        {
            return false;
        }
        
        RQPTNode detQSInputNode = factManager.getDimensionFromInputNode(detQS.getName());
        if (!detQSInputNode.getReferredFromFilterOnly())
        {
            return false;
        }
        
        return true;
    }

    /**
     * Lists the owner of each input child in input order; for OData the owner may be a query
     * subject or a multi-set folder. Children whose owner is null are skipped and duplicates are
     * kept, so two input children with the same owner give two entries.
     */
    public List<IMetadata> collectQuerySubjects(IXQEQueryNode node, boolean isUsingOData)
    {
        RQPFactManager rqpFactManager = (RQPFactManager)node;
        List<IMetadata> qsSetToJoin = new LinkedList<IMetadata>();
        // The input node is taken as the fact manager's first child.
        RQPTNode inputNode = (RQPTNode) rqpFactManager.getChild(0);
        IXQEQueryNode childrens[] = inputNode.getChildren();
        for(int i=0; i<childrens.length;i++)
        {
            RQPTNode tNode = (RQPTNode)childrens[i];
            V5BoundModelIdentifier identifier = tNode.getV5BoundModelIdentifier();
            IMetadata qs = null;
            if(!isUsingOData)
            {
            	qs = identifier.getQuerySubject();
            }
            else
            {
            	qs = ODataUtilities.getOwnerQuerySubjectOrMultiSetFolder(identifier.getMetadata());
            }
            if(qs != null)
            {
            	qsSetToJoin.add(qs);
            }
        }
        return qsSetToJoin;
    }

    // Returns false when no connected join path or no valid fact finder could be built.
    public boolean createFactFinder(RQPFactManager factManager, PlanningEnvironment environment, IUndirectedGraph graph, HashMap<String, IMetadata> idToJoin, List<IMetadata> qsListToJoin, boolean rowStitch,  HashMap<IMetadata,Set<IMetadata>> inputQSToQI)
    {
        // Path finding runs in up to two rounds. With sgFactSensitive, each fact is joined alone
        // with all non-fact query subjects and the paths are pooled. When that yields nothing, the
        // general round searches the graph, or the whole model when there is no graph or the graph
        // search throws, is empty or, in fact-sensitive mode, is disconnected. The paths are then
        // refined by updateAllJoinPaths and loaded into a new FactFinder set on the fact manager.
        RQPJoinPathFinder pathFinder = null;
        // In join-graph mode only the paths between the requested query subjects are wanted, so no
        // FactFinder is set on the fact manager.
        if(usedByJoinGraph != null)
        {
            //BI Case table to table map
            pathFinder = new RQPJoinPathFinder(qsListToJoin, environment, factManager.getGovernors());
            usedByJoinGraph.setFirst(pathFinder.getAllJoinPaths());
            return true;
        }

        RQPQuery rqpQuery = factManager.getParentRQPQuery(); 
        Set<IMetadata> preferredQuerySubjects = null;
        // Preferred query subjects come from the join plan unless disabled by configuration; null
        // means no preference.
        if (!sgDisablePreferredQuerySubject)
        {
        	preferredQuerySubjects = BuildJoinPlan.getPreferredQuerySubjects(rqpQuery, environment);
        }
        
        // Without a graph from apply, join paths are planned against the whole model.
        boolean joinPlanAgainstTheWholeModel = true;
        if (graph != null)
        {
            joinPlanAgainstTheWholeModel = false;
        }
        
        List<List<IMetadata>> allJoinPaths = null;
        
        boolean factAware = sgFactSensitive;
        
        // Splits the request into facts and non-facts: by the configured list when given,
        // otherwise by name, where a name containing FACT but not CURRENCY counts as a fact, e.g.
        // SALES_FACT is a fact and FACT_CURRENCY is not. Facts go into a TreeSet, so they are
        // processed in IMetadata's sort order and duplicates collapse.
        if(factAware)
        {
        	TreeSet<IMetadata> qsFact = new TreeSet<IMetadata>();
        	List<IMetadata> qsNonFacts = new ArrayList<IMetadata>();

        	// Filter out Facts for 1 at a time processing
        	for(IMetadata m: qsListToJoin)
        	{
        		boolean isFact = false;
        		String mNamePlusSep = m.getName() + FSEPARATOR;

        		if(sgFactList != null)
        		{
        			isFact = (sgFactList.contains(mNamePlusSep));
        		}
        		else
        		{
        			isFact = (m.getName().contains("FACT") && !m.getName().contains("CURRENCY"));
        		}
        		
        		if(isFact)
        		{
        			qsFact.add(m);
        		}
        		else
        		{
        			qsNonFacts.add(m);
        		}
        	}
        	
        	// One search per fact: all non-facts plus that fact, so each search names exactly one
        	// listed fact among the entities to join.
        	for(IMetadata f: qsFact)
        	{	
	        	// Create tempory list of query subjects
	        	List<IMetadata> qsToJoin = new ArrayList<IMetadata>();
	        	
	        	// Add Dimesions
	        	qsToJoin.addAll(qsNonFacts);

	        	// Add Fact perm
	        	qsToJoin.add(f);
	
	        	// Copy preffered list into temp list
	        	Set<IMetadata> preferredQS = null;
	        	// The preferred set is copied per fact because the hint case below adds this
	        	// search's query subjects to it, so additions for one fact do not carry into the
	        	// next fact's search.
	        	if(preferredQuerySubjects != null)
	        	{
	        		preferredQS = new TreeSet<IMetadata>();
	        		preferredQS.addAll(preferredQuerySubjects);
	        	}
	
	        	try
	        	{
		            // When the preferred-model-id hint was passed, every query subject in this
		            // search is added to the preferred set.
		            if (preferredQS != null && BuildJoinPlan.isPreferredModelIdHintPassed(rqpQuery))
		            {
	                    preferredQS.addAll(qsToJoin);
		            }
				    RQPJoinPathFinder tPathFinder = new RQPJoinPathFinder(graph, idToJoin, qsToJoin, preferredQS, factManager.getGovernors(), environment);
					
					// The first fact's path list becomes the pool and later facts' paths are
					// appended to it.
					if(allJoinPaths == null)
					{
						allJoinPaths = tPathFinder.getAllJoinPaths();
					}
					else
					{
						allJoinPaths.addAll(tPathFinder.getAllJoinPaths());
					}
	        	} catch (XQERuntimeException e)
	        	{
	        		XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "JoinPath", LogLevel.INFO);
	        		
	        		logger.log(LogLevel.WARN, "Failed finding a path based on specified fact: " + f.getName());
	        		
	        		// Early termination - set join paths to null.
	        		if(sgFactSensitiveEarlyOut)
	        		{
	        			int step = 0;
	        			
	        			for(IMetadata fs: qsFact)
	        			{
	        				step++;

	        				// terminate after failed step
	        				if(fs == f)
	        				{
	        					break;
	        				}
	        			}
	        			
	        			logger.log(LogLevel.WARN, "Finding based on specified facts - terminated at step: " + step + " of: " + qsFact.size());

	        			allJoinPaths = null;

	        			break;
	        		}
	        	}
        	}
        }
        
        // Could not find join paths using facts.
        if(allJoinPaths == null || (factAware && allJoinPaths.size() == 0))
        {
			try
			{
				// Here the hint adds the query subjects to the shared preferred set itself, not to
				// a copy.
				if (preferredQuerySubjects != null && BuildJoinPlan.isPreferredModelIdHintPassed(rqpQuery))
		        {
					preferredQuerySubjects.addAll(qsListToJoin);
		        }
				pathFinder = new RQPJoinPathFinder(graph, idToJoin, qsListToJoin, preferredQuerySubjects,
					factManager.getGovernors(), environment);

				// In fact-sensitive mode with connected streams required, a disconnected result is
				// dropped and planning falls back to the whole model; every fallback also clears
				// the outermost query's join list.
				if (factAware && sgFactStreamIsConnected && pathFinder != null && !pathFinder.isConnected())
				{
					// Join path not connected => redo the join path between entities involved in request
					pathFinder = null;
					rqpQuery.setAllJoinsForOuterMostQuery(null);
					joinPlanAgainstTheWholeModel = true;
				}
			}
			catch (XQERuntimeException e)
			{
				// Could not find join path with shortcuts excluded, so use all joins in the model
				pathFinder = null;
				rqpQuery.setAllJoinsForOuterMostQuery(null);
				joinPlanAgainstTheWholeModel = true;
			}

			// An empty path list from the graph also triggers the whole-model fallback. When graph
			// was null from the start this block is skipped and the finder built above supplies
			// the paths at the end.
			if (pathFinder != null && !joinPlanAgainstTheWholeModel)
			{
				allJoinPaths = pathFinder.getAllJoinPaths();
				
				if (allJoinPaths.isEmpty())
				{
					pathFinder = null;
					rqpQuery.setAllJoinsForOuterMostQuery(null);
					joinPlanAgainstTheWholeModel = true;
				}
			}

			if (pathFinder == null)
			{
				// since we have to join against whole model, each entity is just
				// one single query subject as an individual stream.
				pathFinder = new RQPJoinPathFinder(qsListToJoin, factManager.getGovernors(), environment);
			}

			allJoinPaths = pathFinder.getAllJoinPaths();

			// A disconnected final result ends the method with false before any FactFinder is set.
			if (!pathFinder.isConnected())
			{
				return false;
			}
		}
        
        // The FactFinder is stored on the fact manager before the path updates, so a false return
        // from the validity check below still leaves it set.
        FactFinder factFinder = new FactFinder(environment);
        factManager.setFactFinder(factFinder);
        
        // Whole-model plans pass no graph and join map to updateAllJoinPaths; graph plans pass
        // both, so extra fact-to-dimension paths are searched in the same graph.
        if (joinPlanAgainstTheWholeModel)
        {
            allJoinPaths = updateAllJoinPaths(factManager, allJoinPaths, null, null, qsListToJoin, environment);
        }
        else
        {
            allJoinPaths = updateAllJoinPaths(factManager, allJoinPaths, graph, idToJoin, qsListToJoin, environment);
        }
        // Item normalization may add dummy joins to the paths; when it does, the fact manager is
        // flagged, which createFactQuery later uses to attach joins for a single stream.
        // preProcessFilters passes null here and skips this step.
        if (inputQSToQI != null && ItemNormalization.addDummyJoinsForItemNormalization(environment, allJoinPaths, inputQSToQI))
        {
        	factManager.setItemNormalization(true);
        }
        factFinder.addJoinPaths(allJoinPaths);
        
        if (!factFinder.isValid())
        {
            return false;
        }
        
        // Maps each query subject or shortcut to the items used from it; double-counting
        // protection uses it except for OData.
        TreeMap<IMetadata, List<IMetadata>> qsToQSItems = getUsedQSItems(factManager);
        if(!factManager.isUsingOData())
        {
        	factFinder.addFactsToAvoidDoubleCounting(environment, qsToQSItems);
        }
        
        int nbOfFactsInRequest = factFinder.getFactsInEntitiesToJoin(qsListToJoin);
        
        // When the request names no fact but several facts are reachable without a bridge,
        // non-optimal fact streams are filtered out with the pre-plan flag passed along, and
        // unless row stitching is wanted only the alphabetically first fact is retained.
        if(nbOfFactsInRequest == 0 && factFinder.getNumberOfFacts() > 1 && !factFinder.containsBridge())
        {
        	boolean isPrePlan = (getTransformationLibrary() instanceof PrePlanV5QueryToCogSQLQueryTransformationLibrary);
        	
            factFinder.filterOutNonOptimalFactStreams(qsToQSItems, environment, isPrePlan);
            
            if (! rowStitch)
            {
                factFinder.retainOnlyAlphabeticalFirstFact(environment);
            }
        }
        
        return true;
    }
    
	/**
	 * Builds a sorted map from owning query subject to the items an input child uses, taking the
	 * owner of the child's first item or measure. A query subject reached through a shortcut is
	 * keyed by the shortcut, and the input child is retargeted to the query subject's unique name.
	 * If two children share an owner, the later list replaces the earlier one.
	 */
	TreeMap<IMetadata, List<IMetadata>> getUsedQSItems(RQPFactManager factManager)
	{
	    TreeMap<IMetadata, List<IMetadata>> qsToUsedItems =
	        new TreeMap<IMetadata, List<IMetadata>>();
	            
	    RQPTNode inputNode = (RQPTNode) factManager.getChild(0);
	    IXQEQueryNode childrens[] = inputNode.getChildren();
	    for (int i = 0; i < childrens.length; i++)
	    {
	        RQPTNode tNode = (RQPTNode)childrens[i];
	        List<IMetadata> queryItems = tNode.getQueryItems();
	        if (queryItems!=null)
	        {
	            IQuerySubject qs = null;
	            // Only the first item decides the owner; anything that is not a query item is cast
	            // to IMeasure.
	            IMetadata metadata = queryItems.get(0);
	            if (metadata instanceof IQueryItem)
	            {
	                qs = ((IQueryItem)metadata).getQuerySubject();
	            }
	            else
	            {
	                qs = ((IMeasure)metadata).getQuerySubject();
	            }
	            
	            if((qs instanceof IAccessedViaShortcut) && ((IAccessedViaShortcut)qs).isAccessedViaShortcut())
				{
	                IAccessedViaShortcut asc = (IAccessedViaShortcut)qs;
	    	        IShortcut sc = asc.getShortcut();
	            	qsToUsedItems.put(sc,queryItems);
	                tNode.setTarget(qs.getV5UniqueName());
				}
	            else
	            {
	            	qsToUsedItems.put(qs,queryItems);
	            }
	        }
	    }
	    
	    return qsToUsedItems;
	}

    /**
     * Turns each FactFinder fact node, in sorted order, into a stream tree: FSn (or queryName_FSn)
     * under the streams node, or BRIDGEn under the bridges node for bridge tables, with one child
     * per fact alias and the branch entities under the first alias. Fact and bridge counters run
     * separately, e.g. fact, bridge, fact gives FS1, BRIDGE1, FS2. Each chain node copies the
     * filter flags of the input child with the same name.
     */
    public void computeStreams(RQPFactManager factManager, boolean qualifyStreamName, String queryName, PlanningEnvironment environment)
    {
        RQPTNode streamsNode = factManager.getStreamsNode();
        RQPTNode inputNode = factManager.getInputNode();
        RQPTNode bridgesNode = factManager.getBridgesNode();
        FactFinder factFinder = factManager.getFactFinder();
        TreeSet<FFNode> factNodes = new TreeSet<FFNode>();
        factFinder.getFactNodes(factNodes);

        int index = 1;
        int indexForBridge = 1;
        TreeMap<String, List<IMetadata>> factStreamToQSItems = new TreeMap<String, List<IMetadata>>();
        for (FFNode factNode : factNodes)
        {            
            RQPTNode fsNode = null;
            boolean processingBridgeNode = false;
            String name;
            if (isBridgeTable(factNode))
            {
                fsNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
                name = "BRIDGE" + indexForBridge;
                fsNode.setName(name);                
                fsNode.setPropertyValue(PROP_FACT_NODE_FROM_FF, factNode);
                bridgesNode.addChild(fsNode);
                indexForBridge++;
                processingBridgeNode = true;
            }
            else
            {
                fsNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
                if (qualifyStreamName)
                {
                    name = queryName + "_" + "FS" + index;
                }
                else
                {
                    name = "FS" + index;
                }
                fsNode.setName(name);                
                fsNode.setPropertyValue(PROP_FACT_NODE_FROM_FF, factNode);
                streamsNode.addChild(fsNode);
                // Fact streams whose alias query subjects have no query item of usage fact are
                // flagged factless, which computeInput uses when deciding whether the fact is
                // projected.
                if (factlessTable(factNode))
                {
                	fsNode.setFactlessFact(true);
                }
                index++;
            }
            // Streams built for a determinant query subject carry ISFORDETQS; the pruning stages
            // and createFactQuery look for it.
            if (factNode.getIsForDetQS())
            {
                fsNode.setPropertyValue("ISFORDETQS", "True"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            TreeSet<IMetadata> factAliases = new TreeSet<IMetadata>();
            factNode.getAliasIds(factAliases);
            for (IMetadata factEntity : factAliases)
            {
                // The chain node is named directly after the alias id.
                IMetadata target=factEntity;
                RQPTNode chainNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
                chainNode.setName(target);                
                fsNode.addChild(chainNode);
               
                copyPropertiesFromInputNodes(chainNode, inputNode);
            }
           
            // Branches hang under the first alias only; for a bridge the bridge-specific branch
            // info is used.
            RQPTNode parentNode = (RQPTNode) fsNode.getChild(0);
            TreeSet<IMetadata> branchAliases = new TreeSet<IMetadata>();
            if (processingBridgeNode)
            {
                factNode.getBranchesInfoForTheBridge(branchAliases);
            }
            else
            {   // Regular Processing - build branches
                factNode.getBranchesInfo(branchAliases); // normal processing
            }
            for (IMetadata entity : branchAliases)
            {                    
                RQPTNode chainNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
                chainNode.setName(entity);               
                parentNode.addChild(chainNode);
                
                copyPropertiesFromInputNodes(chainNode, inputNode);
            }            
            // The stream-to-supported-items map is filled only when the finder has a fact with a
            // determinant query subject; it is stored on the fact manager as FactStreamsToQSITEMS
            // either way, empty otherwise.
            if(factFinder.hasFactWithDetQS())
            {
                factStreamToQSItems.put(name, factFinder.getSupportedQueryItems(factNode));
            }
        }
        factManager.setPropertyValue("FactStreamsToQSITEMS",factStreamToQSItems);
    }

    /**
     * For row stitching each branch of each fact node becomes its own dimension stream DSn (or
     * queryName__DSn), numbered across all facts, whose single chain node is named after the
     * stream and holds the branch's aliases and branch entities. The fact node itself gets no
     * stream of its own. Example: two facts with two branches each give DS1 to DS4.
     */
    public void computeDimensionStreamsForRowStitching(RQPFactManager factManager, boolean qualifyStreamName,
        String queryName, PlanningEnvironment environment)
    {
        RQPTNode streamsNode = factManager.getStreamsNode();        
        FactFinder factFinder = factManager.getFactFinder();
        TreeSet<FFNode> factNodes = new TreeSet<FFNode>();
        factFinder.getFactNodes(factNodes);

        int index = 1;
        for (FFNode factNode : factNodes)
        {            
            Set<FFNode> branches = factFinder.getBranches(factNode);
            for (FFNode branch : branches)
            {
                TreeSet<IMetadata> dimEntities = new TreeSet<IMetadata>();                
                branch.getAliasIds(dimEntities);
                branch.getBranchesInfo(dimEntities);
                RQPTNode fsNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
                String name;
                if (qualifyStreamName)
                {
                    name = queryName + DELIMITER + "DS" + index;
                }
                else
                {
                    name = "DS" + index;
                }
                fsNode.setName(name);                
                fsNode.setPropertyValue(PROP_FACT_NODE_FROM_FF, factNode);
                streamsNode.addChild(fsNode);

                RQPTNode chainNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
                chainNode.setName(name);
                fsNode.addChild(chainNode);

                for (IMetadata entity : dimEntities)
                {
                    RQPTNode childNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
                    childNode.setName(entity);                   
                    chainNode.addChild(childNode);
                }                
                index++;              
            }            
        }
        
        // Row stitching keeps an empty stream-to-items map.
        TreeMap<String, List<IMetadata>> factStreamToQSItems = new TreeMap<String, List<IMetadata>>();
        factManager.setPropertyValue("FactStreamsToQSITEMS",factStreamToQSItems);
    }

    /**
     * Copies the filter-not-projected and filter-only flags from the input child whose name
     * matches the chain node; a chain node with no matching input child keeps its defaults.
     */
    private void copyPropertiesFromInputNodes(RQPTNode streamsNode, RQPTNode inputNode)
    {
        RQPTNode node = inputNode.getInputChildOfName(streamsNode.getName());
        if (node == null)
        {
            return;
        }
        streamsNode.setPropertyFilterNotProjectedAggNone(node.getPropertyFilterNotProjectedAggNone());
        streamsNode.setReferredFromFilterOnly(node.getReferredFromFilterOnly());
    }
   
    /**
     * Links streams back to the input: for each stream alias or dimension found among the input
     * children, a child named after the stream is added under that input child, so an input child
     * lists every stream that reaches it. It then drops from the shared dimensions each
     * non-determinant fact stream whose fact is not projected, unless told to skip, and recomputes
     * the stream-to-query-subject map once at the end.
     */
    public void computeInput(RQPFactManager factManager, PlanningEnvironment environment, boolean skipRemoveFactFromInputSharedDimensions)
    {
        RQPTNode inputNode = factManager.getInputNode();
        RQPTNode streamsNode = factManager.getStreamsNode();
        RQPTNode bridgesNode = factManager.getBridgesNode();
        
        IXQEQueryNode[] factStreams = streamsNode.getChildren();
        for (IXQEQueryNode factStream : factStreams)
        {
            RQPTNode factStreamTNode = (RQPTNode) factStream;
            String factStreamName = factStreamTNode.getName();
            
            boolean factStreamCoveredWrapper = false;
            IXQEQueryNode[] factNodeAliases = factStreamTNode.getChildren();
            for (IXQEQueryNode factNodeAlias : factNodeAliases)
            {
                String factName = ((RQPTNode) factNodeAlias).getName();
                // A name not found directly is retried through the wrapped query subject name.
                RQPTNode inputChild = inputNode.getInputChildOfName(factName);
                
                if (inputChild == null)
                {
                    String wrappedQSName = ((RQPTNode) factNodeAlias).getWrappedQSName();
                    if (wrappedQSName != null)
                    {
                        inputChild = inputNode.getInputChildOfName(wrappedQSName);
                    }
                }
                if (inputChild != null)
                {
                    RQPTNode newTNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
                    newTNode.setName(factStreamName);
                    
                    inputChild.addChild(newTNode);
                    factStreamCoveredWrapper = true;
                }
                
                IXQEQueryNode[] dimNodes = factNodeAlias.getChildren();
                for (IXQEQueryNode dimNode : dimNodes)
                {
                    String dimName = ((RQPTNode) dimNode).getName();
                	inputChild = inputNode.getInputChildOfName(dimName);
                    // Dimensions fall back to the wrapped name only while no alias of this stream
                    // has matched yet; the flag lives per stream, not per alias, so after one
                    // alias matches no later dimension in that stream uses the fallback.
                    if (inputChild == null && ! factStreamCoveredWrapper  )
                    {
                        String wrappedQSName = ((RQPTNode) dimNode).getWrappedQSName();
                        if (wrappedQSName != null)
                        {
                            inputChild = inputNode.getInputChildOfName(wrappedQSName);
                        }
                    }
                    if (inputChild != null)
                    {
                        RQPTNode newTNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
                        newTNode.setName(factStreamName);
                        
                        inputChild.addChild(newTNode);
                    }
                }
                            
            }
        }
        
        // Bridges are linked the same way by alias name, with no wrapped-name fallback and no
        // dimension pass.
        IXQEQueryNode[] bridges = bridgesNode.getChildren();
        for (IXQEQueryNode bridge : bridges)
        {
            RQPTNode bridgeTNode = (RQPTNode) bridge;
            String bridgeName = bridgeTNode.getName();
            IXQEQueryNode[] bridgeAliases = bridgeTNode.getChildren();
            for (IXQEQueryNode bridgeAlias : bridgeAliases)
            {
                String name = ((RQPTNode) bridgeAlias).getName();
                RQPTNode inputChild = inputNode.getInputChildOfName(name);
                if (inputChild != null)
                {
                    RQPTNode newTNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
                    newTNode.setName(bridgeName);
                    
                    inputChild.addChild(newTNode);
                }
            }
        }
        
        // Streams are checked from last to first. A fact counts as projected when its input child
        // is not flagged filter-not-projected-agg-none, or when the alias has a projected
        // outrigger in this stream, which a factless stream may have even without an input child.
        for (int i = factStreams.length-1; i >= 0; i--)
        {

            IXQEQueryNode factStream = factStreams[i];          
            RQPTNode factStreamTNode = (RQPTNode) factStream;
            String factStreamName = factStreamTNode.getName();
            
            // do not consider the fact stream generated for the detQS in filters
            if(factStreamTNode.getPropertyValue("ISFORDETQS") == null)//$NON-NLS-1$
            {
            	boolean factLess = false;
            	
            	if(factStreamTNode.getFactlessFact() == true)
            	{
            		factLess = true;
            	}
            	
    			boolean measureIsInInput = false;
                IXQEQueryNode[] factNodeAliases = factStreamTNode.getChildren();
                for (IXQEQueryNode factNodeAlias : factNodeAliases)
                {
                    String factName = ((RQPTNode) factNodeAlias).getName();
                    RQPTNode inputChild = inputNode.getInputChildOfName(factName);
                    
                    if (inputChild != null)
                    {
                    	if(!inputChild.getPropertyFilterNotProjectedAggNone())
                        {
                            measureIsInInput = true;
                        }
                        else if (((RQPTNode) factNodeAlias).hasProjectedOutrigger(factManager, factStreamName))
                        {
                        	measureIsInInput = true;
                        }
                    }
                    else if (factLess && ((RQPTNode) factNodeAlias).hasProjectedOutrigger(factManager, factStreamName))
                    {
                    	measureIsInInput = true;
                    }
                   	
                }    			
      			
      			if (!measureIsInInput && !skipRemoveFactFromInputSharedDimensions)
      			{
      			    factManager.removeFactFromInputSharedDimensions(factStreamName);
      			}
            }
        }
        // Recomputed even when no fact was removed above.
        factManager.computeFinalFactStreamToQS();
    }

    /**
     * Adds an input child for each bound identifier under startingNode in tree order, skipping
     * identifiers on the right side of IN, ANY or ALL. When inputQSToQI is non-null each item is
     * also recorded under its owning query subject. For a filter-only input child the nearest
     * detail or embedded filter ancestor is recorded in both maps, e.g. input node 7 used by
     * filters 12 and 15 maps 7 to [12, 15].
     */
    public void populateInputNode(RQPFactManager factManager, IXQEQueryNode startingNode, Map<Integer, IXQEQueryNode> detailFiltersToBeAnalyzed, Map<Integer, Set<Integer>> inputNodeToDetailFilters, PlanningEnvironment environment, HashMap<IMetadata,Set<IMetadata>> inputQSToQI)
    {
        List<IXQEQueryNode> v5Identifiers = startingNode.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
        boolean isUsingOData = factManager.isUsingOData();
        for (IXQEQueryNode v5Identifier : v5Identifiers)
        {
            if (identifierIsDescendantOfInEqualANYEqualALL(v5Identifier))
            {
                continue;
            }
            
            if(inputQSToQI!= null)
        	{
            	IMetadata qi = ((V5BoundModelIdentifier)v5Identifier).getMetadata();
            	Set<IMetadata> queryItems;
            	IMetadata qs = null;
            	if(!isUsingOData)
            	{
            		qs = ((V5BoundModelIdentifier)v5Identifier).getQuerySubject();
            	}
            	else
            	{
            		qs = ODataUtilities.getOwnerQuerySubjectOrMultiSetFolder(qi);
            	}
            	if (!inputQSToQI.containsKey(qs))
            	{
            		queryItems = new HashSet<IMetadata>();
            		inputQSToQI.put(qs, queryItems);
            	}
            	else{
            		queryItems = inputQSToQI.get(qs);
            	}
            	
            	queryItems.add(qi);
        	}
            
            // addInputChild returns the input node for this identifier; its filter-only flag
            // decides whether a filter mapping is recorded.
            RQPTNode iNode = factManager.addInputChild((V5BoundModelIdentifier) v5Identifier, environment);
        
            if (iNode.getReferredFromFilterOnly())
            {
                // An identifier with no such ancestor records nothing, which leaves its input node
                // out of inputNodeToDetailFilters.
                IXQEQueryNode filterNode = v5Identifier.getAncestorOfTypes(new int[] {V5NodeTypeEnum.DETAILFILTER, RQPNodeTypeEnum.RMEMBEDDEDFILTER});
                if (filterNode != null)
                {
                    if (!detailFiltersToBeAnalyzed.containsKey(filterNode.getId()))
                    {
                        detailFiltersToBeAnalyzed.put(filterNode.getId(), filterNode);
                    }
                    if (!inputNodeToDetailFilters.containsKey(iNode.getId()))
                    {
                        Set<Integer> mappedFilters = new LinkedHashSet<Integer>();
                        mappedFilters.add(filterNode.getId());
                        inputNodeToDetailFilters.put(iNode.getId(), mappedFilters);
                    }
                    else
                    {
                        inputNodeToDetailFilters.get(iNode.getId()).add(filterNode.getId());
                    }
                }
            }
        }
    }
    
    /**
     * True when the identifier is the second child, or under the second child, of its nearest IN
     * ancestor; when an IN ancestor exists its answer is final. Otherwise the nearest comparison
     * expression decides, counting only options 1 and 2, and after that the nearest SQL quantifier
     * of subtype ANY or ALL. Left-side identifiers return false and so still reach the input node.
     */
    private boolean identifierIsDescendantOfInEqualANYEqualALL(IXQEQueryNode v5Identifier)
    {
        int[] inTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_IN_EXP, SQLNodeTypeEnum.SQLIN };
        IXQEQueryNode inExp = v5Identifier.getAncestorOfTypes(inTypes);
        
        if (inExp != null)
        {
            return ((inExp.getChild(1) == v5Identifier) || v5Identifier.isAncestor(inExp.getChild(1)));
        }
        
        V5ComparisonExpression v5InOrAllExp = (V5ComparisonExpression)v5Identifier.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
        if (v5InOrAllExp != null)
        {
            return ((v5InOrAllExp.getOption() == 2 || v5InOrAllExp.getOption() == 1)
                    && ((v5InOrAllExp.getChild(1) == v5Identifier) || v5Identifier.isAncestor(v5InOrAllExp.getChild(1))));
        }
        
        SQLQuantifier sqlInOrAllExp = (SQLQuantifier)v5Identifier.getAncestorOfType(SQLNodeTypeEnum.SQLQUANTIFIER);
        if (sqlInOrAllExp != null)
        {
            return ((SQLQuantifier.SubType.ANY.equals(sqlInOrAllExp.getSubType()) || SQLQuantifier.SubType.ALL.equals(sqlInOrAllExp.getSubType()))
                    && ((sqlInOrAllExp.getChild(1) == v5Identifier) || v5Identifier.isAncestor(sqlInOrAllExp.getChild(1))));
        }
        
        return false;
    }

    /**
     * Scans the query's projection lists before its other children, so projected identifiers are
     * added to the input before those from filters and other clauses.
     */
    public void populateInputNode(RQPFactManager factManager, Map<Integer, IXQEQueryNode> detailFiltersToBeAnalyzed, Map<Integer, Set<Integer>> inputNodeToDetailFilters, PlanningEnvironment environment, HashMap<IMetadata,Set<IMetadata>> inputQSToQI)
    {
        RQPQuery rqpQuery = factManager.getParentRQPQuery();

        IXQEQueryNode children[] = rqpQuery.getChildren();
        for(int i=0;i<children.length;i++)
        {
            if(children[i].getType() == RQPNodeTypeEnum.RQPPROJECTIONLIST)
            {
                populateInputNode(factManager, children[i], detailFiltersToBeAnalyzed, inputNodeToDetailFilters, environment, inputQSToQI);
            }
        }
        
        for(int i=0;i<children.length;i++)
        {
            if(children[i].getType() != RQPNodeTypeEnum.RQPPROJECTIONLIST)
            {
                populateInputNode(factManager, children[i], detailFiltersToBeAnalyzed, inputNodeToDetailFilters, environment, inputQSToQI);
            }
        }
        
    }

    /**
     * For a single-fact query without a bridge no fact subquery is created; with item
     * normalization and exactly one stream, that stream's joins are set on the RQP query itself.
     * Otherwise each stream becomes an RQPFactQuery named after it in the subquery list, carrying
     * the ISFORDETQS and bridge-data-stream marks and the joins of the FFNode it came from.
     */
    public void createFactQuery(RQPFactManager factManager, PlanningEnvironment environment)
    {
        if(! factManager.isUsingBridge() && !factManager.isMultiFact())
        {
            if (factManager.getItemNormalization())
            {
                RQPQuery rqpQuery = factManager.getParentRQPQuery();
                IXQEQueryNode[] streams = factManager.getStreamsNode().getChildren();          
                if (streams.length == 1)
                {
                    // The single stream's FFNode supplies the joins that the query is then
                    // restricted to.
                    FFNode factNode = (FFNode) streams[0].getPropertyValue(PROP_FACT_NODE_FROM_FF);
                    List<IMetadata> joinsForFactStream = new ArrayList<IMetadata>();
                    factNode.getAllJoins(joinsForFactStream);
                    rqpQuery.setJoinsForFactStream(joinsForFactStream);
                }
            }
            return;
        }
        
        RQPQuery rqpQuery = factManager.getParentRQPQuery();
        IXQEQueryNode subqueryList = rqpQuery.getSubqueryList();
        
        IXQEQueryNode[] streams = factManager.getStreamsNode().getChildren();          
        for (IXQEQueryNode stream : streams)
        {
            RQPTNode streamTNode = (RQPTNode) stream;
            RQPFactQuery factQuery = (RQPFactQuery) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPFACTQUERY);
            if (null != stream.getPropertyValue("ISFORDETQS"))
            {
                factQuery.setPropertyValue("ISFORDETQS", "true");
            }
            if (null != stream.getPropertyValue("IS_BRIDGE_DATA_STREAM"))
            {
                factQuery.setIsBridgeDataStream();
            }
            subqueryList.addChild(factQuery);
            
            factQuery.setName(streamTNode.getName());
            
            FFNode factNode = (FFNode) stream.getPropertyValue(PROP_FACT_NODE_FROM_FF);
            List<IMetadata> joinsForFactStream = new ArrayList<IMetadata>();
            factNode.getAllJoins(joinsForFactStream);
            factQuery.setJoinsForFactStream(joinsForFactStream);
        }
    }
    
    /**
     * Checks the preconditions of this transformation.
     *
     * @param node RQPNode on which the Transformation is applied.
     * @param environment The Globalplanning environment
     * @return false if the inherited node condition fails, otherwise true
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if (! super.passesNodeCondition(node, environment))
        {
            return false;
        }

        XQETrace trace = environment.getTrace();
        
        // Adds only a trace line on top of the inherited check, always reporting the condition as
        // met.
        traceNodeCondition(true, "This query is running against the MFW4J", trace);

        return true;
    }   
    
    
    /**
     * Refines join paths with a throwaway FactFinder: paths that do not form a valid finder, or
     * hold fewer than two facts, are returned unchanged. When exactly one requested query subject
     * is a fact, only paths holding a single fact are kept and stored as
     * computedSingleFactJoinPaths; if none qualify, or the request holds zero or several facts,
     * paths are added through addMissingPathsForFacts instead.
     */
    private List<List<IMetadata>> updateAllJoinPaths(RQPFactManager factManager, List<List<IMetadata>> allJoinPaths, IUndirectedGraph graph, HashMap<String, IMetadata> idToJoin, List<IMetadata> qsList, PlanningEnvironment environment)
    {
        FactFinder factFinder = new FactFinder(null);
        factFinder.addJoinPaths(allJoinPaths);
        if (!factFinder.isValid())
        {
            return allJoinPaths;
        }
        
        TreeSet<IMetadata> factEntities = new TreeSet<IMetadata>();
        factFinder.getFactQuerySubjects(factEntities);
        
        if (factEntities.size() < 2)
        {
            return allJoinPaths;
        }
        
        int nbOfFactsInRequest = factFinder.getFactsInEntitiesToJoin(qsList);
        if (nbOfFactsInRequest == 1)
        {
        	List<List<IMetadata>> singleFactJoinPaths = getSingleFactStreamJoinPaths(allJoinPaths);
        	if (singleFactJoinPaths.size() > 0)
        	{
        		factManager.setPropertyValue("computedSingleFactJoinPaths", singleFactJoinPaths);
        		return singleFactJoinPaths;
        	}
        }
        
        return addMissingPathsForFacts(factManager, allJoinPaths, graph, idToJoin, qsList, environment);
    }
    
    /**
     * Tests each path on its own, keeping those that form a valid finder with exactly one fact,
     * e.g. of paths F1-D and F1-F2-D only F1-D stays.
     */
    private List<List<IMetadata>> getSingleFactStreamJoinPaths(List<List<IMetadata>> allJoinPaths)
    {
    	List<List<IMetadata>> updatedJoinPaths = new ArrayList<List<IMetadata>>();
    	
    	for (int i=0; i < allJoinPaths.size(); i++)
        {
            List<IMetadata> path = allJoinPaths.get(i);
            FactFinder factFinder = new FactFinder(null);
	        factFinder.addJoinPath(path);
            
            if (factFinder.isValid())
            {
                TreeSet<IMetadata> factEntities = new TreeSet<IMetadata>();
                factFinder.getFactQuerySubjects(factEntities);                
                if (factEntities.size() == 1)
                {
                    updatedJoinPaths.add(path);
                }
            }
        }
    	
    	return updatedJoinPaths;
    }

    /**
     * For every requested fact and dimension pair with no direct join in any path, searches join
     * paths between just those two and appends each that passes through no other fact and is not
     * already contained in an existing path. The list is changed in place, so paths added for one
     * pair count as existing for later pairs.
     */
    private List<List<IMetadata>> addMissingPathsForFacts(RQPFactManager factManager, List<List<IMetadata>> allJoinPaths, IUndirectedGraph graph, HashMap<String, IMetadata> idToJoin, List<IMetadata> qsList, PlanningEnvironment environment)
    {
        FactFinder factFinder = new FactFinder(null);
        factFinder.addJoinPaths(allJoinPaths);
        
        TreeSet<IMetadata> factEntities = new TreeSet<IMetadata>();
        factFinder.getFactQuerySubjects(factEntities);
        
        TreeSet<IMetadata> dimEntities = new TreeSet<IMetadata>();
        factFinder.getDimensionQuerySubjects(dimEntities);

        // Both sets are narrowed to the physical entities of the request, so only requested facts
        // and dimensions are paired.
        TreeSet<IMetadata> entitiesToJoin = factFinder.getPhysicalEntities(qsList);
        factEntities.retainAll(entitiesToJoin);
        dimEntities.retainAll(entitiesToJoin);
       
        for (IMetadata fqs : factEntities)
        {
            for (IMetadata dqs : dimEntities)
            {
                if (directJoinBetweenFactAndDimension(allJoinPaths, fqs, dqs))
                {
                    continue;
                }
                List<IMetadata> qsListToJoin = new ArrayList<IMetadata>();
                qsListToJoin.add(fqs);
                qsListToJoin.add(dqs);
                RQPJoinPathFinder pathFinder = new RQPJoinPathFinder(graph, idToJoin, qsListToJoin, factManager.getGovernors(), environment);
                List<List<IMetadata>> moreJoinPaths = pathFinder.getAllJoinPaths();
                for (List<IMetadata> onePath : moreJoinPaths)
                {
                    if (pathGoesThroughOtherFacts(fqs, onePath, environment) || pathIsSegmentOfExistingJoinPath(allJoinPaths, onePath))
                    {
                        continue;
                    }
                    allJoinPaths.add(onePath);
                }
            }
        }
        
        return allJoinPaths;
    }
    
    /**
     * True when the path holds more than one fact or does not hold fqs; a path with no fact at all
     * is also true and is skipped by the caller.
     */
    private boolean pathGoesThroughOtherFacts(IMetadata fqs, List<IMetadata> joinPath, PlanningEnvironment environment)
    {
        FactFinder factFinder = new FactFinder(null);
        factFinder.addJoinPath(joinPath);
        TreeSet<IMetadata> factEntities = new TreeSet<IMetadata>();
        factFinder.getFactQuerySubjects(factEntities);
       
        if (factEntities.size() > 1 || !factEntities.contains(fqs))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Checks by identity whether any join in any path links the fact and the dimension, in either
     * direction.
     */
    private boolean directJoinBetweenFactAndDimension(List<List<IMetadata>> allJoinPaths, IMetadata fqs, IMetadata dqs)
    {
        for (List<IMetadata> onePath : allJoinPaths)
        {
            for (IMetadata oneJoin : onePath)
            {
                IRelationship join = (IRelationship)oneJoin;
                IMetadata left = join.getLeftRefObject();
                IMetadata right = join.getRightRefObject();
                if ((left == fqs && right == dqs) || (left == dqs && right == fqs))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A segment is contained when some existing path holds all its joins, whatever their order.
     */
    private boolean pathIsSegmentOfExistingJoinPath(List<List<IMetadata>> allJoinPaths, List<IMetadata> segment)
    {
        for (List<IMetadata> onePath : allJoinPaths)
        {
            if (onePath.containsAll(segment))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Runs only from apply under the filter pre-processing conditions. A dropped filter is removed
     * from detailFiltersToBeAnalyzed, so a filter mapped to several input nodes is dropped once.
     * After any drop, the input and streams are rebuilt from scratch; the repopulation passes null
     * for inputQSToQI, so item normalization is not repeated.
     */
    public void preProcessFilters(RQPFactManager rqpFactManager, IUndirectedGraph graph, HashMap<String, IMetadata> idToJoin, Map<Integer, IXQEQueryNode> detailFiltersToBeAnalyzed, Map<Integer, Set<Integer>> inputNodeToDetailFilters, boolean rowStitch, PlanningEnvironment environment, boolean ignoreFiltersNotApplicable)
    {
        // Drop the filters whose input nodes are referenced from filters only, then recompute the input and streams.
        boolean redoTheProcess = false;

        // First clears the filter-only flag on input nodes that share a stream with a projected
        // fact, so only filters on nodes reaching no projected fact are dropped.
        analyzeInputNodesRelatedWithFilters(rqpFactManager);

        RQPTNode inputNode = rqpFactManager.getInputNode();
        IXQEQueryNode[] children = inputNode.getChildren();
        for (IXQEQueryNode child : children)
        {
            RQPTNode childTNode = (RQPTNode) child;
            if (childTNode.getReferredFromFilterOnly())
            {
                Set<Integer> mappedFilters = inputNodeToDetailFilters.get(childTNode.getId());
                Iterator<Integer> iter = mappedFilters.iterator();
                while (iter.hasNext())
                {
                    Integer filterId = iter.next();
                    IXQEQueryNode filterNode = detailFiltersToBeAnalyzed.get(filterId);
                    if (filterNode != null)
                    {
                        redoTheProcess = true;
                        // we should drop this filter because it doesn't reference anything that was selected in the query.
                        if(ignoreFiltersNotApplicable)
                        {
                        	logWarningForDroppingFilter(environment, rqpFactManager, filterNode);
                        }
                        filterNode.detach();
                        filterNode.removeFromIndex();
                        detailFiltersToBeAnalyzed.remove(filterId);
                    }
                }
            }
        }

        if (redoTheProcess)
        {            	
           	// Clearing both trees is needed because populateInputNode, computeStreams and
           	// computeInput add children rather than replace them.
           	inputNode.detachChildren();
            rqpFactManager.getStreamsNode().detachChildren();

            populateInputNode(rqpFactManager, detailFiltersToBeAnalyzed, inputNodeToDetailFilters, environment, null);
            List<IMetadata> qsSetToJoin = collectQuerySubjects(rqpFactManager, ODataUtilities.isUsingOData(environment));
            createFactFinder(rqpFactManager, environment, graph, idToJoin, qsSetToJoin, rowStitch, null);
            boolean qualifyStreamName = false; 
            V5QuerySet v5QuerySet = (V5QuerySet)rqpFactManager.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
            List<String> resolvedQueries = (List<String>)v5QuerySet.getPropertyValue("resolvedQueries");
            if(resolvedQueries != null && resolvedQueries.size() > 1) 
            {
            	qualifyStreamName = true;
            }
            computeStreams(rqpFactManager, qualifyStreamName, rqpFactManager.getRootRQPQuery().getName(), environment);
            computeInput(rqpFactManager, environment, false);
        }

    }
    
    /**
     * Finds the input child whose filterCanBeDropped property is this very filter node and which
     * has stream links, takes its first stream's V5 name, and adds a planning message with the
     * filter's expression and that stream's query subjects; with no such child the stream part is
     * an empty string.
     */
    private void logWarningForDroppingFilter(PlanningEnvironment environment, RQPFactManager rqpFactManager, IXQEQueryNode filterNode)
    {
    	IXQEQueryNode inputNode = rqpFactManager.getInputNode();
    	IXQEQueryNode[] inputQSs = inputNode.getChildren();
    	String streamName = null;
    	RQPTNode rqpTNode = null;
    	String factStreamPrettyPrint = "";
    	
    	for (IXQEQueryNode inputQS : inputQSs)
    	{
    		rqpTNode = (RQPTNode) inputQS;
    		if(rqpTNode.getPropertyValue("filterCanBeDropped") == filterNode && rqpTNode.getNumberChildren() > 0)
    		{
    			IXQEQueryNode factStream = rqpTNode.getChild(0);
    			if(factStream != null && factStream.getNodeType() == RQPNodeTypeEnum.RQPTNODE)
    			{
    				streamName = ((RQPTNode)factStream).getV5Name();
    			}
    			break;
    		}
    	}
    	
    	if (streamName != null)
		{
    		factStreamPrettyPrint = rqpFactManager.getFactStreamToQSPrettyPrint(streamName);
		}

    	ResponseMessage respMsg = new ResponseMessage(1,
                ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                XQEMessageKeys.PLN_FilterCannotBeAppliedOnEmptyFact, 
                getFilterExpression(filterNode), factStreamPrettyPrint);
        environment.getRequestEnvironment().getResponseMessageFolder().appendPlanningResponseMessage(respMsg, null, environment.getRoot());
    }

    /**
     * An input child referred to from filters only is promoted to normal when any stream it links
     * to also serves a projected fact.
     */
    private void analyzeInputNodesRelatedWithFilters(RQPFactManager factManager)
    {
        RQPTNode inputNode = factManager.getInputNode();
        IXQEQueryNode[] children = inputNode.getChildren();
        for (IXQEQueryNode child : children)
        {
            RQPTNode childTNode = (RQPTNode) child;
            if (childTNode.getReferredFromFilterOnly())
            {
                IXQEQueryNode[] streams = childTNode.getChildren();               
                for (IXQEQueryNode streamNode : streams)
                {
                    RQPTNode stream = (RQPTNode) streamNode;
                    if (hasProjectedFact(factManager, stream.getName()))
                    {
                        childTNode.setReferredFromFilterOnly(false);
                    }
                }
            }
        }
    }
    
    /**
     * True when some projected input child links to exactly one stream, that stream has the given
     * name, and the input child itself is a fact query subject.
     */
    public boolean hasProjectedFact(RQPFactManager factManager, String factStreamName)
    {
        RQPTNode inputNode = factManager.getInputNode();
        IXQEQueryNode[] children = inputNode.getChildren();
        for (IXQEQueryNode child : children)
        {
            RQPTNode childTNode = (RQPTNode) child;
            if (! childTNode.getReferredFromFilterOnly())
            {
                IXQEQueryNode[] streams = childTNode.getChildren();
                if (streams.length == 1)
                {
                    RQPTNode stream = (RQPTNode) streams[0];
                    if (factStreamName.equals(stream.getName()))
                    {
                        if (factManager.isQuerySubjectAFact(childTNode.getName()))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * A fact node is a bridge when any alias, directly or as a shortcut's target, is a query
     * subject whose usage is BRIDGE.
     */
    private boolean isBridgeTable(FFNode factNode)
    {
        TreeSet<IMetadata> factAliases = new TreeSet<IMetadata>();
        factNode.getAliasIds(factAliases);

        for (IMetadata factEntity : factAliases)
        {
            IQuerySubject qs = null;
            
            if (factEntity instanceof IShortcut)
            {
                IShortcut sc = (IShortcut) factEntity;
                if (sc.getTargetWithShortcut() instanceof IQuerySubject)
                {
                    qs = (IQuerySubject) sc.getTargetWithShortcut();
                }
            }
            else if (factEntity instanceof IQuerySubject)
            {
                qs = (IQuerySubject) factEntity;
            }
                        
            if (qs != null && qs.getQuerySubjectUsage().equals(IQuerySubject.QuerySubjectUsageEnum.BRIDGE))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Aliases that are not query subjects, or have no items, are skipped, so a node with no
     * qualifying alias counts as factless.
     */
    private boolean factlessTable(FFNode factNode)
    {
    	TreeSet<IMetadata> factAliases = new TreeSet<IMetadata>();
        factNode.getAliasIds(factAliases);

        for (IMetadata factEntity : factAliases)
        {
            if(!(factEntity instanceof IQuerySubject)){
            	continue;
            }
            IQuerySubject qs = (IQuerySubject) factEntity;

            if(qs.getQueryItemsAndMeasures() == null){
            	continue;
            }
            
            for (IMetadata qi : qs.getQueryItemsAndMeasures())
            {
            	if(qi instanceof IQueryItem)
            	{
            		IQueryItem queryItem = (IQueryItem) qi;
           			// a query item with usage "fact" makes the table not factless
					if (queryItem.getUsage().equals("fact")){
							return false;
					}
            	}
            }
        }
        
        return true;
    }
     
    /**
     * One RQPBridgeQuery per bridge node, named after it and given the bridge-specific joins of
     * its FFNode.
     */
    private void createBridgeQuery(RQPFactManager factManager, PlanningEnvironment environment)
    {
        if (!factManager.isUsingBridge())
        {
            return;
        }

        RQPQuery rqpQuery = factManager.getParentRQPQuery();
        IXQEQueryNode subqueryList = rqpQuery.getSubqueryList();
        IXQEQueryNode[] bridges = factManager.getBridgesNode().getChildren();
        for (IXQEQueryNode bridge  : bridges)
        {
            RQPTNode bridgeTNode = (RQPTNode) bridge;
            RQPBridgeQuery bridgeQuery = (RQPBridgeQuery) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPBRIDGEQUERY);
            subqueryList.addChild(bridgeQuery);

            bridgeQuery.setName(bridgeTNode.getName());

            FFNode factNode = (FFNode) bridge.getPropertyValue(PROP_FACT_NODE_FROM_FF);
            List<IMetadata> joinsForBridge = new ArrayList<IMetadata>();
            factNode.getAllJoinsForTheBridge(joinsForBridge);
            bridgeQuery.setJoinsForBridge(joinsForBridge);
        }
    }
    
    /**
     * For each bridge, the bound identifiers in its joins' expressions become input children so
     * computeInput can link them. Then every dimension entity of each branch gets a data stream:
     * an existing stream found by name is flagged IS_BRIDGE_DATA_STREAM, else a new DSn stream is
     * built with one chain node named after the stream holding all of the branch's entities.
     */
    private void preProcessTheBridge(RQPFactManager factManager, PlanningEnvironment environment)
    {
        if (!factManager.isUsingBridge())
        {
            return;
        }
                
        RQPTNode streamsNode = factManager.getStreamsNode();
        FactFinder factFinder = factManager.getFactFinder();

        int index = 1;
        IXQEQueryNode[] bridges = factManager.getBridgesNode().getChildren();
        for (IXQEQueryNode bridge : bridges)
        {
            FFNode factNode = (FFNode) bridge.getPropertyValue(PROP_FACT_NODE_FROM_FF);

            List<IMetadata> joinsForFactStream = new ArrayList<IMetadata>();
            factNode.getAllJoins(joinsForFactStream);         
            for (IMetadata q : joinsForFactStream)
            {
                IRelationship relationship = (IRelationship)q;
                IXQEQueryNode[] v5Identifiers = RQPUtilities.getV5BoundIdentifiersFromRelationshipExpression(relationship, environment);
                if (v5Identifiers != null)
                {
                    for (IXQEQueryNode v5Identifier : v5Identifiers)
                    {
                        factManager.addInputChild((V5BoundModelIdentifier) v5Identifier, environment);
                    }
                }                    
            }
            
            Set<FFNode> branches = factFinder.getBranches(factNode);
            for (FFNode branch : branches)
            {
                TreeSet<IMetadata> dimEntities = new TreeSet<IMetadata>();                
                branch.getAliasIds(dimEntities);
                branch.getBranchesInfo(dimEntities);

                for (IMetadata dimEntity : dimEntities)
                {
                    RQPTNode stream = getStreamNodeFromFactManager(factManager, dimEntity);

                    if (stream == null)
                    {
                        // detected a stream not used for the reporting - create it manually
                        RQPTNode fsNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
                        // The DS counter starts at 1 on each call and is not qualified by the
                        // query name.
                        String name = "DS" + index;
                        fsNode.setName(name);                
                        fsNode.setPropertyValue(PROP_FACT_NODE_FROM_FF, factNode);
                        fsNode.setPropertyValue("IS_BRIDGE_DATA_STREAM", true);
                        streamsNode.addChild(fsNode);

                        RQPTNode chainNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
                        chainNode.setName(name);
                        fsNode.addChild(chainNode);

                        for (IMetadata entity : dimEntities)
                        {
                            RQPTNode childNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
                            childNode.setName(entity);                   
                            chainNode.addChild(childNode);
                        }                
                        index++;              
                    }
                    else
                    {
                        stream.setPropertyValue("IS_BRIDGE_DATA_STREAM", true);
                    }
                }
            }
        }
    }
    
    /**
     * Runs only with two or more bridges. Each bridge is keyed by its first child's name and
     * mapped to the distinct first-stream names of the dimensions its children lead to; a repeated
     * key throws. Bridges sharing two or more streams are parallel and cause an exception naming
     * them all, e.g. A with FS1, FS2 and B with FS2, FS1 are parallel, while A with FS1 and B with
     * FS1, FS3 are not.
     */
    private void detectIncompatibleBridges(RQPFactManager factManager, List<IMetadata> qsUsedInQuery, PlanningEnvironment environment)
    {
        if (!factManager.isUsingBridge())
        {
            return;
        }

        IXQEQueryNode bridgesNode = factManager.getBridgesNode();
        if (bridgesNode.getNumberChildren() == 1)
        {
            return;
        }
        
        TreeMap<String, ArrayList<String>> bridgeToStreamsMap = new TreeMap<String, ArrayList<String>>();
                
        IXQEQueryNode[] bridges = bridgesNode.getChildren();
        for (IXQEQueryNode bridge : bridges)
        {
            RQPTNode bridgeNode = (RQPTNode) bridge.getChild(0);
            String bridgeName = bridgeNode.getName();
             
            if (bridgeToStreamsMap.get(bridgeName) != null)
            {
            	// TODO: define a message for this case
                throw new XQERuntimeException();
            }
            
            ArrayList<String> listStreams = new ArrayList<String>();
            IXQEQueryNode[] inputNodes = bridgeNode.getChildren();
            for (IXQEQueryNode inputNode : inputNodes)
            {
                RQPTNode dimension = factManager.getDimensionFromInputNode(((RQPTNode)inputNode).getName());
                
                // The dimension's first child is the stream link that computeInput added under the
                // input node.
                String streamName = ((RQPTNode) dimension.getChild(0)).getName();
                
                if (!listStreams.contains(streamName))
                {
                	listStreams.add(streamName);                	
                }
            }
                        
            bridgeToStreamsMap.put(bridgeName, listStreams);
        }
        
        // analyze for parallel bridges
        List<String> parallelBridges = new ArrayList<String>();
        List<String> processedBridges = new ArrayList<String>();
        // processedBridges makes each unordered pair compared once: a bridge is added before its
        // inner loop, and later outer rounds skip it as the second entry.
        for (Map.Entry<String, ArrayList<String>> entry1 : bridgeToStreamsMap.entrySet()) {
			String bridge1 = entry1.getKey();
			processedBridges.add(bridge1);       
			List<String> streams1 = entry1.getValue();
	
			for (Map.Entry<String, ArrayList<String>> entry2 : bridgeToStreamsMap.entrySet()) {
				if (entry1.equals(entry2)) {
					continue;
				}
				String bridge2 = entry2.getKey();
				if (processedBridges.contains(bridge2)) {
					continue;
				}
				List<String> streams2 = entry2.getValue();
	
				boolean match = false;
                boolean oneMatch = false;
                
				// oneMatch records the first shared stream and a second shared stream marks both
				// bridges; each stream1 stops its inner loop at its first equal stream2.
				for (String stream1 : streams1) {
					for (String stream2 : streams2) {
						if (stream1.equals(stream2)) {
                            if (oneMatch)
                            {
	                            if (!parallelBridges.contains(bridge1)) {
	                            	parallelBridges.add(bridge1);
	                            }
	
	                            if (!parallelBridges.contains(bridge2)) {
	                            	parallelBridges.add(bridge2);
	                            }
	
	                            match = true;
                            }
                            else
                            {
                                oneMatch = true;                                
                            }
							break;
						}
					}
					if (match) {
						break;
					}
				}
			}
		}

        if (parallelBridges.size() > 0)
        {
        	throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedParallelBridgeQuery, RQPNode.getRQPQuery(factManager).getName(), formatBridgeNames(parallelBridges));
        }
    }
    
    /**
     * Joins names with a comma and a space, e.g. [B1, B2] gives B1, B2.
     */
    private String formatBridgeNames(List<String> bridgeNames)
    {

        StringBuilder names = new StringBuilder();
        for (int i=0; i<bridgeNames.size(); i++)
        {
            if (i != 0)
            {
                names.append(COMMA_SPACE);
            }
            names.append(bridgeNames.get(i));
        }
        return names.toString();
   }
    
    /**
     * Returns null when no bridge is used. Otherwise matches the entity's V5 unique name against
     * each stream's first child and that child's children, then against each bridge's first child,
     * returning the first stream or bridge node found.
     */
    private RQPTNode getStreamNodeFromFactManager(RQPFactManager factManager, IMetadata metadata)
    {
        if (!factManager.isUsingBridge())
        {
            return null;
        }
        
        String v5Name = metadata.getV5UniqueName();
        
        IXQEQueryNode[] allStreams = factManager.getStreamsNode().getChildren();
        for (IXQEQueryNode s : allStreams)
        {
            RQPTNode streamNode = (RQPTNode) s;
            RQPTNode factQS = (RQPTNode) streamNode.getChild(0);
            if (factQS.getName().equals(v5Name))
            {
                return streamNode;
            }
            IXQEQueryNode[] allDimensions = factQS.getChildren();
            for (IXQEQueryNode d : allDimensions)
            {
                RQPTNode dimNode = (RQPTNode) d;
                if (dimNode.getName().equals(v5Name))
                {
                    return streamNode;
                }
            }            
        }
        
        IXQEQueryNode[] allBridges = factManager.getBridgesNode().getChildren();
        for (IXQEQueryNode b : allBridges)
        {
            RQPTNode bridgeNode = (RQPTNode) b;
            RQPTNode bridgeQS = (RQPTNode) bridgeNode.getChild(0);
            if (bridgeQS.getName().equals(v5Name))
            {
                return bridgeNode;
            }
        }
        
        return null;        
    }
    
    /**
     * Collects the metadata of every query-item identifier under the query while requiring one
     * owning query subject, compared by identity; a second one throws the cross-join error naming
     * both. Returns null when the query has no query item.
     */
    private static IQuerySubject getQuerySubjectAndInvolvedQueryItem(Set<IMetadata> involvedItems, RQPQuery thisQuery)
    {
        IQuerySubject qs = null;
        IXQEQueryNode[] objs = thisQuery.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);

    
        for (IXQEQueryNode obj : objs)
        {
            V5BoundModelIdentifier modelObj = (V5BoundModelIdentifier) obj;
        if (modelObj.isQueryItem())
        {
            IQuerySubject theParentQS = modelObj.getQuerySubject();
            if (qs == null)
            {
                qs = theParentQS;
            }
            else if (qs != theParentQS)
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_CrossJoinsNotPermitted, qs.getV5UniqueName() + COMMA_SPACE + theParentQS.getV5UniqueName());
            }
                involvedItems.add(modelObj.getMetadata());
        }
    }
        return qs;
    }

    /**
     * Returns the original expression of a detail filter or the expression of an embedded filter's
     * metadata, and an empty string for other node types or a null embedded filter.
     */
    private String getFilterExpression(IXQEQueryNode filterNode) {

    	String filterExpr = "";

    	if (V5NodeTypeEnum.DETAILFILTER == filterNode.getType()) {
    		
    		filterExpr = ((V5DetailFilter)filterNode).getOriginalExpression();
    	
    	} else if (RQPNodeTypeEnum.RMEMBEDDEDFILTER == filterNode.getType()) {
    		
    		IEmbeddedFilter embeddedFilter = ((RMEmbeddedFilter) filterNode).getFilter();
    		if (null != embeddedFilter) {
    			filterExpr = embeddedFilter.getExpression();
    		}    		
    	}

    	return filterExpr;
    }
    
    /**
     * Set before apply to switch createFactFinder into join-graph mode.
     */
    public void setUsedByJoinGraph(Pair p)
    {
        usedByJoinGraph = p;
    }    
}
