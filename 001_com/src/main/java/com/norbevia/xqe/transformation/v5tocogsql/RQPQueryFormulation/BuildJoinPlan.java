/*
 * Plans the joins for a tabular query, an SQL calc filter node or a model-query-as-view node. It
 * collects the query subjects that the node's bound model identifiers reference, finds candidate
 * join paths that connect them, and attaches the chosen path as an RQPJoinPath child that holds
 * one join expression per relationship. passesNodeCondition gates apply: it waits until every
 * identifier is bound and unwound and, for subjects that select only used items, until join paths
 * elsewhere in the root query are fully built. Candidate paths come from one of these sources:
 * join paths the fact manager has already computed, the joins of the alphabetically first fact, a
 * graph built from fact-stream, pre-plan or preferred joins, or the whole model graph; when
 * several candidates remain, a selector ranks them. A projected primary/secondary pattern around a
 * single unprojected fact is rewritten into direct primary-to-secondary joins, and each normal
 * return marks the node's join plan as computed.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RMSqlCalcFilter;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSubqueryList;
import com.norbevia.xqe.ast.rqp.RQPTNode;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.utils.SimpleSaxParser;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IDbDimension;
import com.norbevia.xqe.metadata.IFolder;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQueryItemFolder;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.dynamic.DMRelationship;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.binding.BindV5MultiPartIdentifierToModel;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.OData.ODataUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.itemNormalization.ItemNormalization;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.FactFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathSelector;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RepositoryInfoFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.IUndirectedGraph;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.UndirectedGraph;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqemoser.MoserQuerySubject;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Element;

/**
 * Goal:
 * 
 * 1) Process an RQPTabularQuery with no join path.
 * 2) Find all the possible valid join paths with the greatest fitness that are connecting 
 *    querySubjects referenced in the RQPTabularQuery. 
 * 3) Select the best one to transform it into an RQPJoinPath.
 *
 */
public class BuildJoinPlan extends RQPTransformation {
    private static boolean sgOpt05 = false;
    /**
     * Key in the primary/secondary map for subjects referenced by ordinary projected items outside
     * the current node.
     */
    private static final String PROJECT_PRIMARY_QSS = "projectedPrimaryQSs";
    /**
     * Key in the primary/secondary map for subjects referenced from data items whose lookup
     * property is Boolean.TRUE.
     */
    private static final String PROJECT_SECONDARY_QSS = "projectedSecondaryQSs";
    /**
     * apply tests the same literal name: a tabular query carrying it ignores the fact manager's
     * cached join paths and runs the full search again.
     */
    public static final String PROP_REBUILD_FOR_DYNAMICSQS = "rebuildForDynamicSQS";

   /**
    * The constructor
    */
    public BuildJoinPlan() {
        mName = "Build Join Plan";
        // Pass numbers and node types line up with passesNodeCondition and apply, which cast a
        // node either to RQPQuery or to RMQuery.
        mPassNumbers = new int[] {78, 99, 114};
        mTypes = new int[] {RQPNodeTypeEnum.RQPTABULARQUERY, RQPNodeTypeEnum.RMSQLCALCFILTER, RQPNodeTypeEnum.RMMODELQUERYASVIEW};
        
        // Unlimited iterations let a node rejected by passesNodeCondition, for example because
        // identifiers are still unbound, be tried again later; the computed-join-plan flag then
        // stops a second run.
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
        
        // Get the user configuration property for join path opt05
        XQEConfiguration config = XQEConfigurationManager.getInstance()
            .getConfiguration(ServiceEnumeration.XQE);
        
        // Read with a default of false, so without configuration getJoinsFromAlphabeticalFirstFact
        // performs its extra graph step.
        sgOpt05 = config.getBooleanProperty("general.joinpath[@opt05]", false);
    }
    
    /**
     * Chooses the join path for one node and records it under the node as an RQPJoinPath, or marks
     * the node done when there is nothing to join. Steps run in order: gather subjects, pick the
     * sources of joins, search or reuse paths, select one, strip dummy joins, then build join
     * expressions.
     */
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        MetadataConnectionContext metadataConnectionContext = null;
        // The try/finally closes a metadata connection context pushed for a multi-model query on
        // every exit, including the early returns below.
        try {
            MetadataConnection mc = null;
            // In multi-model mode the connection comes from the node's own V5Query metadata path;
            // without multi-model mode, or without a V5Query, the environment's connection is
            // used.
            if (environment.isMultiModelForQueryEnabled()) {
                V5Query v5query = RQPNode.getV5Query(node);
                if (v5query != null) {
                    metadataConnectionContext = environment.pushMetadataConnectionContext(v5query.getMetadataPath());
                    mc = metadataConnectionContext.getMetadataConnection();
                }
            }
            if (metadataConnectionContext == null) {
                mc = environment.getMetadataConnection();
            }
            
            List<List<IMetadata>> allJoinPaths = null;
            List<IMetadata> joinPath = null;
            // Kept separately so that, if the final choice is equal to this list, the fact
            // finder's retained-fact message can be reported.
            List<IMetadata> joinPathFromAlphabeticalFirstFact = null;
            RQPQuery parentRqpQuery = null;
            RQPFactManager parentFactManager = null;
            // Filled from the fact-stream joins; a relationship in this set whose join expression
            // is created later also marks the parent query's RM query list for item normalization.
            HashSet<IRelationship> requiredDummyJoinForItemNorm = new HashSet<IRelationship>(); 
            
            // Only a tabular query reuses the paths already computed by its query's fact manager,
            // and only when it is not flagged for rebuilding; in every other case allJoinPaths
            // stays null and the search below runs.
            if (node.getType() == RQPNodeTypeEnum.RQPTABULARQUERY &&
                node.getPropertyValue("rebuildForDynamicSQS") == null) {
                parentRqpQuery = RQPNode.getRQPQuery(node);
                parentFactManager = parentRqpQuery.getFactManager();
                if (parentFactManager != null) {
                    allJoinPaths = (List<List<IMetadata>>) (parentFactManager.
                        getPropertyValue("computedSingleFactJoinPaths"));
                }
            }
            // Gets at most the two keys PROJECT_PRIMARY_QSS and PROJECT_SECONDARY_QSS;
            // createJoinPathForPrimarySecondary acts only when both keys are present.
            HashMap<String, Set<IMetadata>> primarySecodanyQS =
                new HashMap<String, Set<IMetadata>>();
            // With cached paths this whole block is skipped, so those paths go straight to
            // selection below.
            if (allJoinPaths == null) {
                RMQueryList rmQueryList = RQPUtilities.getRMQueryList(node);
                // 1) Find all the boundModelIdentifier of this rqpQuery
                List<IXQEQueryNode> v5BoundIdentifiers = node.getDescendantsOfTypeOrdered(
                    V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, RQPNodeTypeEnum.RQPQUERY);
                // For a subject that selects only used query items, the list is rebuilt by walking
                // the children and skipping query items whose reference count is zero. Counts of
                // items used inside embedded filters are raised first, so that those items are
                // still kept.
                if (isRMQueryForMiniQS(node)) {
                    List<IXQEQueryNode> allV5BoundIdentifiers = new ArrayList<IXQEQueryNode>();
                    incrementRefCountOfItemsReferencedInEmbeddedFilters((RMQuery)node, v5BoundIdentifiers);
                    for (IXQEQueryNode c : node.getChildren()) {
                        getBoundModelIdentifierSkipUnreferencedQueryItem(c, allV5BoundIdentifiers);
                    }
                    v5BoundIdentifiers = allV5BoundIdentifiers;
                }
                
                // The RM query list's parent is cast to RQPQuery; its filterOnUnProjectedItem
                // property lists filters whose first bound identifier must still add its subject,
                // even though the item is not projected.
                RQPQuery rqpQuery = (RQPQuery)rmQueryList.getParent();
                List<IXQEQueryNode> filters = (List<IXQEQueryNode>)
                    rqpQuery.getPropertyValue("filterOnUnProjectedItem");
                
                if (node.getType() == RQPNodeTypeEnum.RQPTABULARQUERY && 
                    null != filters) {
                    for (IXQEQueryNode filter : filters) {
                        V5BoundModelIdentifier v5Id =
                            (V5BoundModelIdentifier)filter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false)[0];
                        v5BoundIdentifiers.add(v5Id);
                    }
                }
                
                // Query subjects in RQPTabularQuery
                List<IMetadata> querySubjectsInQuery = new ArrayList<IMetadata>();
                // Include the query subjects the V5Query asks to join, if any
                if (node.getType() == RQPNodeTypeEnum.RQPTABULARQUERY) {
                    // Query subjects the V5Query explicitly asks to join are added first; clearing
                    // the set afterwards stops a later run on the same V5Query from adding them
                    // again.
                    V5Query v5Query = RQPNode.getV5Query(node);
                    if (v5Query != null) {
                        Set<IQuerySubject> qsSetInV5Query = v5Query.getQSToJoin();
                        if (qsSetInV5Query != null && !qsSetInV5Query.isEmpty()) { 
                            querySubjectsInQuery.addAll(qsSetInV5Query);
                            qsSetInV5Query.clear();
                        }
                    }
                }
        
                // Identifiers without a query subject are skipped; the rest add their subject
                // once, because addQuerySubject compares by identity.
                for (IXQEQueryNode q : v5BoundIdentifiers) {
                    V5BoundModelIdentifier v5Identifier = (V5BoundModelIdentifier)q;
                    IMetadata querySubject = v5Identifier.getQuerySubject();
                    if (querySubject == null) {
                        continue;
                    }                    
                    
                    // if the identifier is in the current RMQuery, we don't take the querySubject(s) into account
                    RMQuery rmQuery = rmQueryList.getRMQuery(v5Identifier);
                    // Identifiers that resolve to this node's own RMQuery are ignored, so a node
                    // does not plan joins to itself; getRMQuery may also return null, which counts
                    // as outside.
                    if (rmQuery != node) {
                        addQuerySubject(querySubjectsInQuery, querySubject);   
                        String key = PROJECT_PRIMARY_QSS;
                        RQPDataItem item = (RQPDataItem)v5Identifier.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
    
                        // if it is a projected lookup QS
                        if (item != null && item.getPropertyValue("lookup") == Boolean.TRUE) {
                            key = PROJECT_SECONDARY_QSS;
                        }
                        
                        Set<IMetadata> st = primarySecodanyQS.get(key);
                        if (st == null) {
                            st = new HashSet<IMetadata>();
                            primarySecodanyQS.put(key, st);
                        }
                        st.add(querySubject);
                    }
                }
                
                // A calc filter always adds its own query subject, so that its filter subject is
                // joined to the subjects it references.
                if (node.getType() == RQPNodeTypeEnum.RMSQLCALCFILTER) {
                    IQuerySubject qs = ((RMQuery)node).getQuerySubject();
                    
                    // Get the involved factManager
                    RQPFactManager factManager = RQPUtilities.getRQPFactManager(node);
                    // Resolving to the target is skipped for an alias that has no part in a fact
                    // stream, so such an alias keeps its own subject.
                    RMSqlCalcFilter rmSqlCalcFilter = (RMSqlCalcFilter)node;
                    
                    // When not an alias, or when involved in a fact stream, resolve a query subject
                    // accessed via a shortcut to its target
                    if (null == node.getPropertyValue("isAlias")
                            || (factManager != null && 
                                factManager.isInvolvedInFactStream(rmSqlCalcFilter.getName()))) {
                        if (qs instanceof IAccessedViaShortcut) {
                            IAccessedViaShortcut accessViaSCObj = (IAccessedViaShortcut)qs;
                            if (accessViaSCObj.isAccessedViaShortcut()) {
                                // Binding the subject's V5 unique name gives the shortcut target;
                                // a result that is not a query subject leaves qs unchanged.
                                IMetadata target = 
                                    mc.bindMetadataReference(qs.getV5UniqueName());
                                if (target instanceof IQuerySubject) {
                                    qs = (IQuerySubject)target;
                                }
                            }
                        }
                    }
                    addQuerySubject(querySubjectsInQuery, qs);
                } 
                            
                // Exactly one subject ends planning here; an empty list does not end it and goes
                // on to the join search below.
                if (querySubjectsInQuery.size() == 1) {
                    // Only one query subject: nothing to join
                    joinPlanHasBeenComputed(node);                    
                    return;
                }
                
                // Add the query subjects of the referenced subqueries
                if (node.getType() == RQPNodeTypeEnum.RQPQUERY) {
                    RQPQuery tmpRQPQuery = (RQPQuery)node;
                    // For an RQPQuery named by QSNAME, the QSNAME of each subquery is looked up in
                    // the RM query list, and the subject of each RMQuery found is added;
                    // subqueries with no match are skipped.
                    String nameOfRMQuery = (String)tmpRQPQuery.getPropertyValue("QSNAME");
                    if (nameOfRMQuery != null) {
                        RQPSubqueryList subqueryList = (RQPSubqueryList)tmpRQPQuery.getSubqueryList();
                        for (int idx = 0; idx < subqueryList.getNumberChildren(); idx++) {
                            RQPQuery subquery = (RQPQuery)subqueryList.getChild(idx);
                            String nameOfRefRMQuery = (String)subquery.getPropertyValue("QSNAME");
                            RMQuery rmQuery = rmQueryList.getRMQuery(nameOfRefRMQuery);
                            if (rmQuery != null) {
                                addQuerySubject(querySubjectsInQuery, rmQuery.getQuerySubject());
                            }
                        }
                    }
                }
                
                // Null unless the fact finder retained the alphabetically first fact and the
                // subjects to join are exactly the entities it knows; otherwise this is that
                // fact's best join tree.
                joinPathFromAlphabeticalFirstFact = 
                    getJoinsFromAlphabeticalFirstFact(environment, node, querySubjectsInQuery);
               
                // This starts as the default choice; a later search over pre-plan or fact-stream
                // joins replaces it through allJoinPaths.
                joinPath = joinPathFromAlphabeticalFirstFact;
                Set<IMetadata> preferredQS = null;
                List<IMetadata> allJoinsComputedInPrePlan = null;
                List<IMetadata> joinsForFactStream = null;
                List<IMetadata> preferredJoins = null;
                
                if (node.getType() == RQPNodeTypeEnum.RQPTABULARQUERY) {
                    
                    // Fact queries, and queries whose parent fact manager applies item
                    // normalization, restrict the graph to the joins that link the fact stream;
                    // Moser relationship wrappers among them are recorded for marking later.
                    if (rqpQuery.isFactQuery() || 
                        (parentFactManager != null && parentFactManager.getItemNormalization())) {
                        // Use the joins linking to the fact stream
                        joinsForFactStream = rqpQuery.getJoinsForFactStream();
                        ItemNormalization.recordMoserRelationshipWrapper(requiredDummyJoinForItemNorm,
                                                                         joinsForFactStream);
                    }
                    
                    // Check if Preferred QS is specified
                    preferredQS = getPreferredQuerySubjects(rqpQuery, environment);
                    // Preferred subjects turn context-sensitive join selection off for the query
                    // and take the place of the pre-plan joins. A query inside a subquery list
                    // uses the outermost-query joins of its grandparent RQPQuery; any other query
                    // uses its own.
                    if (preferredQS != null) {
                        rqpQuery.setJoinSelectionIsContextSensitive(false);
                        
                    } else if (rqpQuery.getParent().getType() == RQPNodeTypeEnum.RQPSUBQUERYLIST) {
                        RQPQuery qq = (RQPQuery)rqpQuery.getParent().getParent();
                        allJoinsComputedInPrePlan = qq.getAllJoinsForOuterMostQuery();
                    } else {
                        allJoinsComputedInPrePlan = rqpQuery.getAllJoinsForOuterMostQuery();
                    }
                    
                    // Preferred joins from the referenced V5Query come into play only when neither
                    // fact-stream nor pre-plan joins exist.
                    V5Query query = rqpQuery.getRefV5Query();
                    if (query != null) {
                        preferredJoins = query.getPreferredJoins();
                    }
                } else if (node.getType() == RQPNodeTypeEnum.RQPQUERY) {
                    RQPQuery qq = (RQPQuery)node;
                    allJoinsComputedInPrePlan = qq.getAllJoinsForOuterMostQuery();
                    
                } else if (node.getType() == RQPNodeTypeEnum.RMMODELQUERYASVIEW) {
                    // For a model query used as a view, preferred joins are the module subject's
                    // preferred joins plus its parent-module relationships, and they are set only
                    // when the preferred list is non-empty.
                    IQuerySubject qs = ((RMQuery)node).getQuerySubject();
                    if (qs instanceof MoserQuerySubject) {
                        MoserQuerySubject moduleQS = (MoserQuerySubject)qs;
                        
                        List<IRelationship> jns = moduleQS.getPreferredJoins();
                        if (jns != null && !jns.isEmpty()) {
                            preferredJoins = new ArrayList<IMetadata>(jns);
                            preferredJoins.addAll(moduleQS.getRelationshipsParentModule());
                        }
                    }
                }
          
                // A search runs when there is no alphabetical-first-fact path, or when pre-plan or
                // fact-stream joins must be honoured; in that case the search result overrides
                // that path. Preferred joins alone do not force a search when a first-fact path
                // exists.
                if (joinPath == null || allJoinsComputedInPrePlan != null || joinsForFactStream != null) {
    
                    // The repository finder lists every entity and join in the model that the
                    // connection and the node's governors expose.
                    RepositoryInfoFinder reposInfoFinder = new RepositoryInfoFinder(mc, node.getGovernors());
                    List<IMetadata> querySubjects = reposInfoFinder.getEntities();
                    List<IMetadata> joins = reposInfoFinder.getJoins();
                    
                    // With preferred joins the model's join list is not checked, but fewer than
                    // two subjects still ends planning. Without preferred joins, a model with no
                    // entities or no joins can only give a cross product, which
                    // checkCrossProdAllowed validates before the node is marked done.
                    if (preferredJoins != null && !preferredJoins.isEmpty()) {
                        if (querySubjectsInQuery.size() <= 1) {
                            joinPlanHasBeenComputed(node);
                            return;
                        }
                    } else if (querySubjects == null || joins == null || 
                               querySubjects.isEmpty() || joins.isEmpty()) {
                    
                        // No joins in the model: check that a cross product is allowed
                        RQPJoinPathFinder.checkCrossProdAllowed(querySubjectsInQuery, 
                            node.getGovernors(), environment);
                        
                        joinPlanHasBeenComputed(node); 
                        return;
                    }
    
                    // 2) Build the graph
                    List<IMetadata> joinsToBeUsedInNewGraph = null;
                    
                    // Precedence for the restricted graph: fact-stream joins first, then pre-plan
                    // joins, then preferred joins; the model-wide graph is used only when none
                    // exists.
                    if (joinsForFactStream != null) {
                        joinsToBeUsedInNewGraph = joinsForFactStream;
                        
                    } else if (allJoinsComputedInPrePlan != null) {
                        joinsToBeUsedInNewGraph = allJoinsComputedInPrePlan;
                    } else if (preferredJoins != null && !preferredJoins.isEmpty()) {
                        joinsToBeUsedInNewGraph = preferredJoins;
                    }  
                    
                    if (joinsToBeUsedInNewGraph != null) {
                        // create a new graph
                        HashMap<String, IMetadata> idToJoin = new HashMap<String, IMetadata>();
                        // idToJoin is filled while the graph is built and handed to the path
                        // finder together with the graph, so graph edges and relationship objects
                        // stay linked.
                        IUndirectedGraph graph = RQPUtilities.
                            buildGraph(environment, joinsToBeUsedInNewGraph, idToJoin, querySubjectsInQuery);                
                        // 3) Find all the valid join paths in the graph
                        RQPJoinPathFinder joinPathFinder = new RQPJoinPathFinder(
                                graph, idToJoin, querySubjectsInQuery, node.getGovernors(), environment);
                        allJoinPaths = joinPathFinder.getAllJoinPaths();
                   
                    } else {
                     
                        // Add preferred QSs when the preferred model items hint is passed
                        if (preferredQS != null && isPreferredModelIdHintPassed(rqpQuery)) {
                            // When the preferred model items hint is present, the query's own
                            // subjects also join the preferred set given to the model-graph
                            // finder.
                            preferredQS.addAll(querySubjectsInQuery);
                        }
                        
                        // 3) Find all the valid join paths using the model graph
                        RQPJoinPathFinder joinPathFinder = new RQPJoinPathFinder(
                            querySubjectsInQuery, preferredQS, node.getGovernors(), environment);
                        allJoinPaths = joinPathFinder.getAllJoinPaths();
                    }                
                   
                    // No connecting path was found, so no RQPJoinPath is built.
                    if (allJoinPaths == null || allJoinPaths.isEmpty()) {
                        joinPlanHasBeenComputed(node);
                        return;
                    }
                }
            }
            if (allJoinPaths != null) {
                // A single candidate is used as is; the selector, and the validation warning
                // below, run only when there are at least two candidates.
                if (allJoinPaths.size() == 1) {
                    joinPath = allJoinPaths.get(0);
                } else {
                    // 4) Find the best one to transform it into a joinPath
                    RQPJoinPathSelector joinSelector = new RQPJoinPathSelector();
                    joinPath =joinSelector.selectBestJoinPath(allJoinPaths);
                    
                    // If this is validate, and at info level, then cache plan warning.
                    RequestEnvironment reqEnv = environment.getRequestEnvironment();
                    // Only a validate operation whose highest reported severity is info collects
                    // the ranking warning; the name is the RMQuery's name, or null for other
                    // nodes.
                    boolean validationAtInfoLevel = 
                        "validate".equals(reqEnv.getOperationName()) && 
                        reqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT;
                    
                    if (validationAtInfoLevel) {
                        String name = null;
                        if (node instanceof RMQuery) {
                            RMQuery rmQuery = (RMQuery)node;
                            name = rmQuery.getName();
                        }
                        ResponseMessage msg = joinSelector.getRankedJoinPathWarning(name);
                        if (msg != null) {
                            environment.getResponseMessageFolder().appendPlanningResponseMessage(msg);
                        }
                    }
                }
            }
                   
            // Reached with an empty or null path also when cached paths held no usable entry, or
            // when no search ran and there was no first-fact path.
            if (joinPath == null || joinPath.isEmpty()) {
                // No join path to build
                joinPlanHasBeenComputed(node);
                return;
            }
            
            // Report that the alphabetically first fact was retained
            if (joinPath.equals(joinPathFromAlphabeticalFirstFact)) {
                RQPFactManager factManager = ((RQPNode)node).getRootRQPQuery().getFactManager();
                FactFinder ff = factManager.getFactFinder();
                ResponseMessage msg = ff.getAlphaFirstFactRetainedMessage();
                if (msg != null) {
                    environment.getResponseMessageFolder().appendPlanningResponseMessage(msg);
                }
            }
            
            // The copy keeps dummy joins for setJoinPathWithDummyJoins, while the iterator removes
            // dummies from joinPath in place, so only real relationships get expressions. Every
            // element must be an IRelationship, or the cast fails.
            List<IMetadata> joinPathWithDummyJoins = new ArrayList<IMetadata>();
            joinPathWithDummyJoins.addAll(joinPath);
            Iterator<IMetadata> jnIter = joinPath.iterator();
            while (jnIter.hasNext()) {
                IRelationship join = (IRelationship) jnIter.next();
                if (join.isDummy()) {
                    jnIter.remove();
                }
            }
            
            // Create a RQPJoinPath from the joinPath chosen
            RQPJoinPath rqpJoinPath = (RQPJoinPath)nodeFactory.createNode(RQPNodeTypeEnum.RQPJOINPATH);
            
            rqpJoinPath.setJoinPath(joinPath);
            rqpJoinPath.setJoinPathWithDummyJoins(joinPathWithDummyJoins);
            // The join path node is attached before expressions are created, because createJoin
            // and the primary/secondary rewrite add the expressions as its children.
            node.addChild(rqpJoinPath);
            
            // If the primary/secondary rewrite succeeds, it has already filled rqpJoinPath and
            // replaced its join path; otherwise each relationship gets its own expression.
            if (!createJoinPathForPrimarySecondary(environment, rqpJoinPath, joinPath, 
                                                   primarySecodanyQS)) {
                // Create V5ValueExpressionNode for each join
                for (int i = 0; i < joinPath.size(); i++) {
                    IRelationship currentRelationship = (IRelationship) joinPath.get(i);
                    
                    // The index is passed so that createJoin can replace entry i with an
                    // alias-shortcut relationship; the following get(i) calls then see the
                    // replacement.
                    boolean b = createJoin(currentRelationship, environment, rqpJoinPath, 
                                           node, i, joinPath);
                    // The item-normalization marking happens only when an expression was actually
                    // created for a relationship from the fact-stream set.
                    if (b && requiredDummyJoinForItemNorm.contains(currentRelationship)) {
                        ItemNormalization.markRMQueryListWithMoserQuerySubjectWrapper(
                            parentRqpQuery, currentRelationship); 
                        
                    }
                } // for
            }            
            // Marked here, after the expressions are attached, so passesNodeCondition rejects this
            // node on later iterations.
            joinPlanHasBeenComputed(node);
        } finally {
            // Opened only in the multi-model branch above; the default connection is not closed
            // here.
            if (metadataConnectionContext != null) {
                metadataConnectionContext.close();
            }
        }
        
    }

    /**
     * For all v5BoundIdentifiers inside an embedded filter,
     * increment the count of the associated RMQueryItem 
     * @param rmQuery - the RMQuery node
     * @param v5BoundIdentifiers - the bound model identifiers to check. 
     */
    private void incrementRefCountOfItemsReferencedInEmbeddedFilters(RMQuery rmQuery,
        List<IXQEQueryNode> v5BoundIdentifiers) {
        // Only identifiers that have an RMEMBEDDEDFILTER ancestor count; an identifier with no
        // matching RMQueryItem is ignored. Each occurrence adds one, so an item used twice in
        // filters gains two.
        for (IXQEQueryNode boundID : v5BoundIdentifiers) {
            if (boundID.getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER) != null) {
                RMQueryItem qi =
                    rmQuery.getRMQueryItem((V5BoundModelIdentifier)boundID);
                if (qi != null) {
                    qi.incrementCount();
                }
             }
        }
        
    }

    /**
     * Builds the join expression for one relationship under rqpJoinPath and returns true; when no
     * expression can be made it adds nothing and returns false. The joinPath and index let it swap
     * the relationship for an alias version.
     */
    protected boolean createJoin(IRelationship currentRelationship, PlanningEnvironment environment, 
                               RQPJoinPath rqpJoinPath, IXQEQueryNode node, int i, List<IMetadata> joinPath) {
        IXQEQueryNode enode =
            RQPUtilities.createV5ValueExpression(currentRelationship, environment, rqpJoinPath);
        
        if (enode == null) {
            return false;
        }

        // For an alias RMQuery, model IDs in the expression are rewritten to reference the alias,
        // and the relationship is rebuilt so that its side pointing at the alias target points at
        // the target's shortcut instead.
        if (node instanceof RMQuery && 
            node.getPropertyValue("isAlias") != null) {
            
            RMQuery aliasRMQuery = (RMQuery)node;
            RQPUtilities.updateModelIDsToReferenceCurrentAlias(aliasRMQuery, enode);
            
            IQuerySubject aliasTargetQS = aliasRMQuery.getQuerySubject();            
            IMetadata leftSide = currentRelationship.getLeftRefObject();
            boolean relationInvolvesCurrentAliasTarget = true;
            IMetadata rightSide = currentRelationship.getRightRefObject();
            
            // The left side is tested first, so when both sides have the target's ID, only the
            // left side is replaced. The target is cast to IAccessedViaShortcut without a check.
            if ( leftSide.getID().equals(aliasTargetQS.getID()) ) {                    
                leftSide = ((IAccessedViaShortcut)aliasTargetQS).getShortcut();
                
            } else if ( rightSide.getID().equals(aliasTargetQS.getID()) ) {
                rightSide = ((IAccessedViaShortcut)aliasTargetQS).getShortcut();
                
            } else {
                relationInvolvesCurrentAliasTarget = false;
            }
                
            // create a new join entry in the joinPath - i.e. the DMRelationship
            if (relationInvolvesCurrentAliasTarget) {
                // Minimum and maximum cardinalities of each side are copied from the original
                // relationship, so the new DMRelationship differs only in its endpoints.
                Enum<IRelationship.Cardinality> leftCard  = currentRelationship.getLeftCardinality();
                Enum<IRelationship.Cardinality> rightCard = currentRelationship.getRightCardinality();
                // The name joins the two endpoint unique names with " <---> ", so shortcut [S] and
                // subject [Q] give "[S] <---> [Q]".
                String relationshipName = leftSide.getV5UniqueName() + " <---> " + rightSide.getV5UniqueName();
                
                DMRelationship newRelationshipWithAliasShortcut = 
                    new DMRelationship(relationshipName, leftSide, rightSide,
                                       IRelationship.Cardinality.getMinCard(leftCard), 
                                       IRelationship.Cardinality.getMaxCard(leftCard), 
                                       IRelationship.Cardinality.getMinCard(rightCard), 
                                       IRelationship.Cardinality.getMaxCard(rightCard));
                
                // Replacing the list entry means the RQPJoinPath's stored join path, and
                // parsedJoinExpression below, refer to the shortcut version.
                joinPath.set(i, newRelationshipWithAliasShortcut);
                currentRelationship = newRelationshipWithAliasShortcut;
            }
        }
        
        rqpJoinPath.addChild(enode);
        // parsedJoinExpression ties the expression to its relationship; it is set after the alias
        // swap, so it holds the version that was used.
        enode.setPropertyValue("parsedJoinExpression", currentRelationship);
        

        IRelationship.JoinFilterType fjoType = ApplyJoinFilterOptimization.getJoinFilterType(environment,
            currentRelationship);
        // Join keys are marked for filter-join optimization unless the relationship's filter type
        // is NONE or FLEXIBLE.
        if (fjoType != IRelationship.JoinFilterType.FILTER_TYPE_NONE
            && fjoType != IRelationship.JoinFilterType.FILTER_TYPE_FLEXIBLE) {
            ApplyJoinFilterOptimization.markJoinKeysForFilterJoinOptimization(environment, currentRelationship, enode);
        }
        return true;
    }

    /**
     * Check if a primary/secondary is to be created. Return whether a join to a secondary is created.
     */
    private boolean createJoinPathForPrimarySecondary(PlanningEnvironment environment, 
        RQPJoinPath rqpJoinPath, List<IMetadata> joinPath,  
        HashMap<String, Set<IMetadata>> primarySecodanyQS) {

        // Both projected primary and secondary query subjects are needed
        if (primarySecodanyQS.size() != 2) {
            // Only the two projected keys are ever put in the map, so a size of 2 means subjects
            // from both lookup and ordinary items are projected.
            return false;
        }
        Set<IMetadata> primaryQSs = primarySecodanyQS.get(PROJECT_PRIMARY_QSS);
        Set<IMetadata> secondaryQSs = primarySecodanyQS.get(PROJECT_SECONDARY_QSS);

        IMetadata unprojectedFactQS = null;
        IRelationship joinToPrimary = null;
        IMetadata primaryQS = null;
        // Maps each join from the unprojected subject to a secondary onto that secondary subject.
        Map<IRelationship, IMetadata> joinsToSecondary = new HashMap<IRelationship, IMetadata>();
        
        // Collects joins whose two ends are both projected; they are kept unchanged in the
        // rewritten path.
        List<IMetadata> newJoinPath = new ArrayList<IMetadata>();
        // Make sure we got our fact query subject and the join
        for (IMetadata q : joinPath) {
            // Each relationship must either link two projected subjects, or link one projected
            // subject to the single unprojected subject. Example: with F unprojected, P primary
            // and S1, S2 secondary, the path [F-P, F-S1, F-S2] gives fact F, primary join F-P and
            // secondaries {F-S1: S1, F-S2: S2}.
            IRelationship relationship = (IRelationship)q;
            IMetadata left = relationship.getLeftRefObject();            
            IMetadata right = relationship.getRightRefObject();
            
            // Left side projected: a projected right side keeps the join as is; otherwise the
            // right side must be the one unprojected subject.
            if (primaryQSs.contains(left) || secondaryQSs.contains(left)) {
                if (primaryQSs.contains(right) || secondaryQSs.contains(right)) {
                    newJoinPath.add(relationship);
                } else {
                    if (unprojectedFactQS == null) {
                        unprojectedFactQS = right;
                    } else if (unprojectedFactQS != right) {
                        return false;
                    }
                    // At most one relationship may join the unprojected subject to a primary; a
                    // second, different one returns false.
                    if (primaryQSs.contains(left)) {
                        if (joinToPrimary == null) {
                            joinToPrimary = relationship;
                            primaryQS = left;
                        } else if (joinToPrimary != relationship) {
                            return false;
                        }                        
                    } else {
                        if (secondaryQSs.contains(left)){
                            joinsToSecondary.put(relationship, left);
                        } else {
                            return false;
                        }
                    }
                }   
            } else {
                // Left side not projected: it must be the same unprojected subject seen before,
                // compared by identity, and the right side must be projected; a right side that is
                // also unprojected fails the secondary test and returns false.
                if (unprojectedFactQS == null) {
                    unprojectedFactQS = left;
                } else if (unprojectedFactQS != left) {
                    return false;
                }
                if (primaryQSs.contains(right)) {
                    if (joinToPrimary == null) {
                        joinToPrimary = relationship;
                        primaryQS = right;
                    } else if (joinToPrimary != relationship) {
                        return false;
                    }                        
                } else {
                    if (secondaryQSs.contains(right)){
                        joinsToSecondary.put(relationship, right);
                    } else {
                        return false;
                    }
                }
            }
        }
        
        // The pattern requires an unprojected fact, exactly one join to a primary, and at least
        // one join to a secondary; anything less keeps the normal join handling.
        if ( unprojectedFactQS == null || joinToPrimary == null || joinsToSecondary.isEmpty()) {
            return false;
        }
        

        // Maps each fact column's metadata to a pair of the fact-side identifier and the
        // primary-side identifier, both taken from the primary join's expression.
        Map<IMetadata, Pair> unprojectedToPrimaryCols = new HashMap<IMetadata, Pair>(); 

        // Find the columns
        IXQEQueryNode enode=RQPUtilities.createV5ValueExpression(joinToPrimary,environment,null);
        // The expression is built without a parent, so a false return at this point leaves
        // rqpJoinPath unchanged.
        if (enode == null) {
            return false;
        }
        
        // The identifiers are bound to the model so that getJoinedColumns sees bound identifiers
        // with query subjects.
        IXQEQueryNode[] identifiers = enode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);
        
        for (IXQEQueryNode identifier : identifiers) {
            BindV5MultiPartIdentifierToModel.bindV5MultiPartIdentifierToModel(environment, 
                (V5MultiPartIdentifier)identifier);
        }
        
        // The primary join must be an AND of equalities between fact columns and primary columns;
        // anything else cancels the rewrite.
        if (!getJoinedColumns(enode, unprojectedToPrimaryCols, unprojectedFactQS)) {
            return false;
        }        
        
        // Do the same for the other exprs
        List<Map<IMetadata, Pair>> toSecondaries = new ArrayList<Map<IMetadata, Pair>>();
        List<IXQEQueryNode> joinExpressions = new ArrayList<IXQEQueryNode>(); 
        List<IMetadata> secondaryQSsInJoin = new ArrayList<IMetadata>();
        // Each secondary join must use the same set of fact columns as the primary join. Example:
        // primary F.k1 = P.k1 AND F.k2 = P.k2 with secondary F.k1 = S.k1 AND F.k2 = S.k2 matches;
        // a secondary with only F.k1 = S.k1 returns false.
        for (Map.Entry<IRelationship, IMetadata> e : joinsToSecondary.entrySet()) {
            enode=RQPUtilities.createV5ValueExpression(e.getKey(),environment,null);

            if (enode == null) {
                return false;
            }
            
            identifiers = enode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);
            
            for (IXQEQueryNode identifier : identifiers) {
                BindV5MultiPartIdentifierToModel.bindV5MultiPartIdentifierToModel(environment, 
                    (V5MultiPartIdentifier)identifier);
            }

            Map<IMetadata, Pair> aMap = new HashMap<IMetadata, Pair>();            
            if (!getJoinedColumns(enode, aMap, unprojectedFactQS)) {
                return false;
            }
            // make sure it is of the same size and the items matches.
            if (aMap.size() == unprojectedToPrimaryCols.size() &&
                aMap.keySet().equals(unprojectedToPrimaryCols.keySet())) {
                
                // The three lists stay index-aligned, so entry i of each belongs to the same
                // secondary join.
                toSecondaries.add(aMap);
                joinExpressions.add(enode);
                secondaryQSsInJoin.add(e.getValue());
                continue;
            }
            return false;         
        }
        
        
        // if we get here, we have everything that we need. First we produce the RQPJoinPath        
        for (IMetadata j : newJoinPath) {
            // The rewrite starts only after every check above has passed, so a false return never
            // leaves a partial RQPJoinPath. Projected-to-projected joins whose expression cannot
            // be made are skipped.
            enode = RQPUtilities.createV5ValueExpression((IRelationship)j, environment, rqpJoinPath);
            if (enode != null) {
                rqpJoinPath.addChild(enode);
                enode.setPropertyValue("parsedJoinExpression", j);
            }
        }
        // Now we add the additional join            
        for (int i = 0; i < toSecondaries.size(); i++) {
            Map<IMetadata, Pair> secondary = toSecondaries.get(i);
            // comes from secondary
            for (Map.Entry<IMetadata, Pair> e : secondary.entrySet()) {
                // For each fact column in the secondary join, the fact-side identifier is swapped
                // for a deep copy of the primary column, so F.k1 = S.k1 becomes P.k1 = S.k1; a
                // copy is used because one primary column may be used for several secondaries.
                Pair p = unprojectedToPrimaryCols.get(e.getKey());
                IXQEQueryNode primaryCol = (IXQEQueryNode)p.getSecond();
                p = e.getValue();
                IXQEQueryNode unprojCol = (IXQEQueryNode)p.getFirst();
                // do the replacement
                unprojCol.exchange(environment.getNodeFactory().deepCopyNode(primaryCol));
            }
            enode = joinExpressions.get(i);
            rqpJoinPath.addChild(enode);
            // create a relationship between the primary and the secondary
            IRelationship tempJ =
                ODataUtilities.createArelationship(primaryQS, secondaryQSsInJoin.get(i), 
                        IRelationship.Cardinality.ONE_ONE, IRelationship.Cardinality.ZERO_ONE, false);
            
            enode.setPropertyValue("parsedJoinExpression", tempJ);
            newJoinPath.add(tempJ);
        }
        // The join path stored in the RQPJoinPath is replaced so that it no longer goes through
        // the unprojected fact. The dummy-inclusive list that apply set beforehand is not changed
        // here.
        rqpJoinPath.setJoinPath(newJoinPath);
        return true;
        
    }

    /**
     * Accepts only an AND tree whose leaves are equalities between two bound identifiers, one of
     * whose query subjects is unprojectedFactQS by identity. Each such leaf records the fact
     * column's metadata mapped to the pair (fact identifier, other identifier). OR, other
     * comparison operators, literals or other node types return false.
     */
    private boolean getJoinedColumns(IXQEQueryNode node, Map<IMetadata, Pair> unprojectedToPrimaryCols, 
        IMetadata unprojectedFactQS) {
        if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP) {
            V5LogicalExpression logical = (V5LogicalExpression)node;
            if (logical.getSubType() != V5LogicalExpression.SUBTYPE_AND) {
                return false;
            }
            IXQEQueryNode[] children = node.getChildren();
            for (IXQEQueryNode c : children) {
                if (!getJoinedColumns(c, unprojectedToPrimaryCols, unprojectedFactQS)) {
                    return false;
                }
            }
            return true;
        } else if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP) {
            V5ComparisonExpression comp = (V5ComparisonExpression)node;
            if (comp.getSubType() != V5ComparisonExpression.SUBTYPE_EQUAL) {
                // may be a bit aggressive
                return false;
            }
            IXQEQueryNode[] children = node.getChildren();
            if (children[0].getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER && 
                children[1].getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
                V5BoundModelIdentifier c1;
                V5BoundModelIdentifier c2;
                c1 = (V5BoundModelIdentifier)children[0];
                c2 = (V5BoundModelIdentifier)children[1];
                
                Pair p;
                // The left operand is tested first, so when both operands belong to the fact, the
                // left one is taken as the fact column. A repeated fact column overwrites its
                // earlier pair.
                if (c1.getQuerySubject() == unprojectedFactQS) {
                    p = new Pair(c1, c2);
                    unprojectedToPrimaryCols.put(c1.getMetadata(), p);                    
                } else if (c2.getQuerySubject() == unprojectedFactQS) { 
                    p = new Pair(c2, c1);
                    unprojectedToPrimaryCols.put(c2.getMetadata(), p);
                } else {
                    return false;
                }
                return true;            
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Gets the preferred Query Subjects for the query
     * @param rqpQuery The query
     * @param environment the PlanningEnvironment
     * @return The set of preferred query subjects. Returns null if no preferred
     * query subjects were defined for the query.
     */
    public static Set<IMetadata> getPreferredQuerySubjects(final RQPQuery rqpQuery,
        final PlanningEnvironment environment) {
    	
        // The context-sensitive set is always a new, mutable set, so hint subjects are added to
        // it; an empty union becomes null, so callers only need to test for null.
        Set<IMetadata> preferredQS = getPreferredQSFromContextSensitiveJoinSelection(rqpQuery, environment);
        preferredQS.addAll(getPreferredQSFromQueryHint(rqpQuery, environment));
        
        if (preferredQS.isEmpty()) {
        	preferredQS = null;
        }
        return preferredQS;
    }
    
    /**
     * Returns an empty set unless context-sensitive join selection is on and original folders
     * exist. Otherwise it returns the subjects and shortcuts found plus every subject reached
     * while unwinding their query items.
     */
    private static Set<IMetadata> getPreferredQSFromContextSensitiveJoinSelection(final RQPQuery rqpQuery,
        final PlanningEnvironment environment) {
    
        // First get the list of all querySubjects and shortcuts.
        // In explicit mode, only the ones marked to be used in join paths in the namespaces
        // of the original folders are taken; otherwise all the ones in the original folders.
            
        Set<IMetadata> preferredQS = new HashSet<IMetadata>();
        List<IMetadata> allQuerySubjects = new ArrayList<IMetadata>();
        
        
        if ( rqpQuery.getJoinSelectionIsContextSensitive() && rqpQuery.getOriginalFolders() != null ) {
            
            // EXPLICIT mode searches the namespaces that contain the original folders and keeps
            // only subjects and shortcuts flagged for use in join paths; any other mode keeps
            // every one found under the folders themselves.
            Governors.ContextSensitiveJoinSelection csjs = rqpQuery.getGovernors().getContextSensitiveJoinSelection();
            Set<IMetadata> originalFolders = rqpQuery.getOriginalFolders();
            
            if ( csjs == Governors.ContextSensitiveJoinSelection.EXPLICIT ) {
                // get set of all namespaces for the originalFolders
                Set<IMetadata> originalNamespaces = new HashSet<IMetadata>();
                
                // Folders with no namespace above them are skipped; the set gives each namespace
                // once, even when several folders share it.
                for (IMetadata f : originalFolders) {
                    IMetadata nameSpace = getNameSpace(f);
                    if (nameSpace != null) {
                        originalNamespaces.add(nameSpace);                            
                    }                    
                }
                
                boolean automatic = false;
                for (IMetadata n : originalNamespaces) {                    
                    collectAllQuerySubjectsAndShortcuts(n, allQuerySubjects, automatic);
                }                
                
            } else {
                
                boolean automatic = true;
                for (IMetadata f : originalFolders) {
                    collectAllQuerySubjectsAndShortcuts(f, allQuerySubjects, automatic);
                }
                
            }

        
            // Optimize for the default case - no joins for context sensitive join selection.
            if (!allQuerySubjects.isEmpty()) {
                // A shortcut contributes its target's query items, while the shortcut itself is
                // added with the other subjects afterwards.
                List<IMetadata> allQueryItems = new ArrayList<IMetadata>();            
                for (IMetadata querySubjectOrShortcut : allQuerySubjects) {
                    if (querySubjectOrShortcut instanceof IShortcut) {
                        IShortcut shortcut = (IShortcut)querySubjectOrShortcut;
                        IMetadata qs = shortcut.getTarget();
                        collectAllQueryItems(qs, allQueryItems);
                    } else {
                        collectAllQueryItems(querySubjectOrShortcut, allQueryItems);            
                    }
                }

                // once we have all the query items, recursively unwind them to get the lowest part                
                boolean enabledPreferredModelItemsHint = true;
                // The flag is always true here, so unwinding returns every subject visited, not
                // only the lowest ones, and the else branch does not run.
                if (enabledPreferredModelItemsHint) {
                    preferredQS = unwindQueryItemsToLowestQuerySubjects(environment,
                        rqpQuery, allQueryItems, enabledPreferredModelItemsHint);
                            
                } else {
                    preferredQS = new HashSet<IMetadata>();
                }
                // Add leaf querySubjects and Shortcuts themselves
                preferredQS.addAll(allQuerySubjects);
            }
        }        
        return preferredQS;
    }
    
    private static Set<IMetadata> getPreferredQSFromQueryHint(
        final RQPQuery rqpQuery, final PlanningEnvironment environment) {
    
        // Unwind the preferred model items hint to its query subjects.
        Set<IMetadata> preferredQS = new HashSet<IMetadata>();
        // The hint lives on the root query's v5ref; each listed item expression is unwound to the
        // query subjects it reaches.
        V5Query v5Query = (V5Query) rqpQuery.getRootRQPQuery().getPropertyValue("v5ref");
        
        if (v5Query != null) {
            List<String> preferredModelItems = (List<String>) v5Query.getPropertyValue("preferredModelItems");
            if (preferredModelItems != null && !preferredModelItems.isEmpty()) {
                // The unwind context marks these unwinds as preferred-subject lookups; the finally
                // clears it even if unwinding throws.
                rqpQuery.setUnwindContext(RQPNode.UNWINDCONTEXT_PREFERREDQS);
                try {
                    for (String preferredItem:preferredModelItems){                   
                        preferredQS.addAll(RQPUtilities.getUnwoundQSInExpression(environment, preferredItem, rqpQuery));
                    }
    
                } finally {
                    rqpQuery.clearUnwindContext();
                }
            }   
        }
        return preferredQS;
    }

    /**
     * Climbs parent objects recursively: returns the argument itself when it is a namespace, the
     * nearest namespace above it otherwise, or null when the chain ends without one.
     */
    private static IMetadata getNameSpace(IMetadata folder)
    {
        if (folder != null && !(folder instanceof INamespace)) {
            return getNameSpace(folder.getParentObject());
        } else {
            return folder;
        }

        
    }

    /**
     * Identity comparison keeps the first occurrence and the insertion order; each add scans the
     * whole list.
     */
    private void addQuerySubject(List<IMetadata> querySubjectsInQuery, IMetadata querySubject) {
        for (IMetadata qs : querySubjectsInQuery) {
            if (qs == querySubject) {
                return;
            }
        }
        querySubjectsInQuery.add(querySubject);
    }

    /**
     * Accepts a node only once it is ready. Conditions are checked in order: join plan not yet
     * computed, no unbound multi-part identifiers, at least one bound identifier and all of them
     * unwound, no deferral for mini subjects, and at least one referenced query subject or
     * database dimension.
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {
        XQETrace xqeTrace = environment.getTrace();
        if (node instanceof RQPQuery) {
            RQPQuery rqpQuery = (RQPQuery)node;
            if (rqpQuery.getComputedJoinPlan()) {
                traceNodeCondition(false,
                                   "The joinPlan has been computed for the RQPTabularQuery",
                                   xqeTrace);                
                return false;
            }
        } else {                
            // Any node that is not an RQPQuery is cast to RMQuery, as the registered node types
            // require.
            RMQuery rmQuery = (RMQuery)node;
            if (rmQuery.getComputedJoinPlan()) {
                traceNodeCondition(false,
                                   "The joinPlan has been computed for the RMQuery",
                                   xqeTrace);                
                return false;
            }        
        }
        
        //Condition #1: All the nodes of type MultiPartIdentifiers need to be bound to a model, so that we can 
        //              track the context of the joins we'll need to build. 
        IXQEQueryNode[] v5Identifiers = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, 
                                                                  false, RQPNodeTypeEnum.RQPQUERY);
        // Nested RQPQuery nodes are passed as a stop type, so identifiers inside subqueries
        // neither block nor count for this node.
        if (v5Identifiers.length > 0) {
            traceNodeCondition(false, "Some V5MultiPartIdentifier are not bound yet.", xqeTrace);
            return false;
        }
        
        //Condition #2: The boundModelIdentifiers need to be unwound.
        IXQEQueryNode[] v5BoundIdentifiers =
            node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, 
                                      false, RQPNodeTypeEnum.RQPQUERY);
        
        if (v5BoundIdentifiers.length == 0) {
            traceNodeCondition(false, "No V5BoundModelIdentifier to process.", xqeTrace);
            return false;
        }
        // A single identifier that is not yet unwound blocks the whole node until a later
        // iteration.
        for (IXQEQueryNode q : v5BoundIdentifiers) {
            V5BoundModelIdentifier v5Identifier = (V5BoundModelIdentifier)q;
            if (!v5Identifier.isUnwound()) {
                traceNodeCondition(false, "Still need to unwind some V5BoundModelIdentifiers.",
                                   xqeTrace);                
                return false;
            }
        }
        
        // Condition #3: If the query subject of this RMQuery only selects the used query items,
        //               wait until the other join paths are bound, then only consider the
        //               bound identifiers of referenced query items.
        if (isRMQueryForMiniQS(node)) {
            if (needDefer((RMQuery)node)) {
                traceNodeCondition(false, "Still need to bind some V5MultiPartIdentifier.",
                                   xqeTrace);
                return false;
            }
            // After the unwound check over all identifiers, only identifiers outside unreferenced
            // query items take part in the subject test below, matching what apply collects.
            List<IXQEQueryNode> allV5BoundIdentifiers = new ArrayList<IXQEQueryNode>();
            for (IXQEQueryNode c : node.getChildren()) {
                getBoundModelIdentifierSkipUnreferencedQueryItem(c, allV5BoundIdentifiers);
            }
            v5BoundIdentifiers = allV5BoundIdentifiers.toArray(new IXQEQueryNode[0]);
        }
        
        // Condition #4: The boundModelIdentifiers need to reference metadata elements
        //     which are Query Subjects otherwise there is no join path possible.
        boolean isPlanJoinPath = false;
        // The search stops at the first identifier whose subject is a query subject or database
        // dimension; identifiers with other metadata alone leave nothing to join.
        for (IXQEQueryNode q : v5BoundIdentifiers) {
            V5BoundModelIdentifier v5Identifier = (V5BoundModelIdentifier)q; 
            IMetadata querySubject = v5Identifier.getQuerySubject();
            if ((querySubject != null) && 
                ((querySubject instanceof IQuerySubject) || (querySubject instanceof IDbDimension))) {
                isPlanJoinPath = true;
                break;
            }
        }
        if (isPlanJoinPath) {
            traceNodeCondition(true, "Compute the joinPlan", xqeTrace);
        } else {
            traceNodeCondition(false, "No querySubject to connect.", xqeTrace);
        }
        
        return isPlanJoinPath;
    }
    
    /**
     * Check if we still need to defer the work. It must be deferred if an RQPJoinPath outside
     * this rmQuery still has v5 multi part identifiers or bound model identifiers not marked
     * as build MD.
     * 
     * @param rmQuery
     * @return true if the work must be deferred
     */
    protected boolean needDefer(RMQuery rmQuery) {
        // Without a root query there is nothing to wait for, so work is not deferred.
        RQPQuery rqpQuery = rmQuery.getRootRQPQuery();
        if (rqpQuery == null) {
            return false;
        }
        IXQEQueryNode[] joinPaths =
            rqpQuery.getDescendantsOfType(RQPNodeTypeEnum.RQPJOINPATH, false);
        
        for (IXQEQueryNode j : joinPaths) {
            // Join paths under this rmQuery are excluded, so the node never waits on its own
            // joins.
            if (!j.isAncestor(rmQuery)) {
                IXQEQueryNode[] v5Multi =
                    j.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
                if (v5Multi.length > 0) {
                    return true;
                }                    
                IXQEQueryNode[] v5Bound =
                    j.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);                    
                for (IXQEQueryNode bnd : v5Bound) {
                    // A missing buildMD property counts as not built, just like an explicit false.
                    Boolean b = (Boolean)bnd.getPropertyValue("buildMD");
                    if (!Boolean.TRUE.equals(b)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Is the node is about to generate the Mini querySubject.
     * @param node
     * @return
     */
    protected boolean isRMQueryForMiniQS(IXQEQueryNode node) {
        // Query nodes never qualify; any other node is cast to RMQuery and qualifies only when its
        // subject selects just the used query items.
        if (node instanceof RQPQuery) {
            return false; 
        }
        
        RMQuery rmQuery = (RMQuery)node;
        IQuerySubject qs = rmQuery.getQuerySubject();
        if (qs == null) {
            return false;
        }
        IQuerySubject.SelectListControl selectControl = qs.getSelectListControl();
        return (IQuerySubject.SelectListControl.USEDQUERYITEMS == selectControl);
        
    }
    
    /**
     * Depth-first collection in child order: it stops at nested RQPQuery nodes, takes a bound
     * identifier without looking inside it, and skips any RMQueryItem whose reference count is
     * zero, along with everything beneath it.
     */
    protected void getBoundModelIdentifierSkipUnreferencedQueryItem(IXQEQueryNode node,
        List<IXQEQueryNode> allV5BoundIdentifiers) {
        int type = node.getType();
        if (RQPNodeTypeEnum.RQPQUERY == type) {
            return;
        } else if (V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER == type) {
            allV5BoundIdentifiers.add(node);
            return;
        } else if (RQPNodeTypeEnum.RMQUERYITEM == type) {
            RMQueryItem rmQI = (RMQueryItem)node;
            if (rmQI.getCount() == 0) {
                return;
            }
        }
        for (IXQEQueryNode c : node.getChildren()) {
            getBoundModelIdentifierSkipUnreferencedQueryItem(c, allV5BoundIdentifiers);
        }        
    }

    /**
     * Mark the node to state that its join plan has been computed.
     * @param node
     */
    private void joinPlanHasBeenComputed(IXQEQueryNode node) {
        // Query nodes and RM nodes keep the flag on different classes, so the node is cast by kind
        // before it is set.
        if (node instanceof RQPQuery) {
            RQPQuery rqpQuery = (RQPQuery)node;
            rqpQuery.setComputedJoinPlan(true);
        } else {                
            RMQuery rmQuery = (RMQuery)node;
            rmQuery.setComputedJoinPlan(true);
        }        
    }
    
    /**
     * If alphabetical first fact QS retained, must pick the joins from that fact.
     * @param environment
     * @param node
     * @param entitiesToJoin
     * @return the selected joins, or null if the first fact is not retained
     */
    private List<IMetadata> getJoinsFromAlphabeticalFirstFact(PlanningEnvironment environment, 
        IXQEQueryNode node, List<IMetadata> entitiesToJoin) {
        
        // The fact manager is taken from the node's root query; a fact finder that is absent or
        // did not retain the first fact gives null.
        RQPFactManager factManager = ((RQPNode)node).getRootRQPQuery().getFactManager();
        FactFinder ff = factManager.getFactFinder();
        if (ff != null && ff.getIsFirstFactRetained()){
        
            RQPTNode inputNode = factManager.getInputNode();
            HashSet<String> namesOfEntsToJoinInFactFinder = new HashSet<String>();
            
            // Each input child is named by its target, or by its own name when it has no target,
            // to match the V5 unique names of the entities.
            for (IXQEQueryNode child : inputNode.getChildren()) {
                String entName = ((RQPTNode)child).getTarget();
                if (entName == null) {
                    entName = ((RQPNode)child).getName();
                }
                namesOfEntsToJoinInFactFinder.add(entName);
            }
            
            // Equal sizes plus a full-size intersection mean the two name sets are equal. Example:
            // {A, B, C} against {A, B, D} gives sizes 3 and 3 but an intersection of 2, so the
            // result is null even though the first fact was retained.
            HashSet<String> nameOfEntsToJoin = new HashSet<String>();
            for (IMetadata ent : entitiesToJoin){
                nameOfEntsToJoin.add(ent.getV5UniqueName());
            }
          
            List<IMetadata> joins = null;
            
            HashSet<String> setIntersection = new HashSet<String>(nameOfEntsToJoin);
            setIntersection.retainAll(namesOfEntsToJoinInFactFinder);
            
            // Only when the entities to join are exactly those known by the fact finder
            if (nameOfEntsToJoin.size() == namesOfEntsToJoinInFactFinder.size() && 
                setIntersection.size() == nameOfEntsToJoin.size()) {
                
                // The TreeSet drops duplicate joins and orders them by their natural ordering, so
                // the graph gets the same join order on every run.
                TreeSet<IMetadata> joinSet = new TreeSet<IMetadata>();
                ff.getJoins(ff.getAlphabeticalFirstFact(),joinSet);    
                    
               joins = new ArrayList<IMetadata>(joinSet); // turns the set into ArrayList
               
                HashMap<String, IMetadata>  idToJoin = new HashMap<String, IMetadata >();
                UndirectedGraph graph = (UndirectedGraph)RQPUtilities.buildGraph(environment, joins, 
                                                                                 idToJoin, 
                                                                                 entitiesToJoin);
                // Controlled by the user configurable option opt05.
                boolean opt05 = !sgOpt05;
                // opt05 is the inverse of the configured flag: with the default false
                // configuration, the graph's all-shortest-path-trees step runs before paths are
                // searched.
                if (opt05) {
                    graph.getAllShortestPathTrees3LikeClassic();
                }
                Governors governors = node.getGovernors();
                RQPJoinPathFinder joinPathFinder = new RQPJoinPathFinder(graph, idToJoin, entitiesToJoin, 
                        governors, environment); 
                // Retrieve all the possible join trees.
                List<List<IMetadata>> allJoinPaths = joinPathFinder.getAllJoinPaths();   
                RQPJoinPathSelector joinSelector = new RQPJoinPathSelector();  
                // Ranking here ignores the number of facts in a path, since every path comes from
                // one fact's joins.
                joinSelector.doNotRankBasedOnNumberOfFact();                    
                joins = joinSelector.selectBestJoinPath(allJoinPaths);    
            }           
            // Null when the entity sets differ; the best-ranked path otherwise.
            return joins;
            
        } else {
            return null;
        }
    }        
      

    /**
     * Collect all the QuerySubject of the parent. If automatic join selection mode is turned on, all 
     * the querySubjects will be added, otherwise, only the one with UseInJoinPath is true will be added.
     * 
     * @param folder
     * @param allQuerySubjects A list to hold all the matched querySubjects
     * @param automatic The join selection mode is on - automatic
     */
    private static void collectAllQuerySubjectsAndShortcuts(IMetadata folder, 
        List<IMetadata> allQuerySubjects, boolean automatic) {
        List<IMetadata> children = folder.getChildMetadataObjects();
        for (IMetadata child : children) {
            // Folders and namespaces are searched recursively; other child kinds, such as query
            // items, are ignored.
            if (child instanceof IFolder || child instanceof INamespace) { 
                // Folders and namespaces can contain further query subjects
                collectAllQuerySubjectsAndShortcuts(child, allQuerySubjects, automatic);
            } else if (child instanceof IQuerySubject) {
                // In automatic mode every subject and shortcut is kept; otherwise only those whose
                // UseInJoinPath flag is set.
                if (automatic) {
                    allQuerySubjects.add(child);    
                } else {
                    IQuerySubject querySubject = (IQuerySubject)child;
                    if (querySubject.getUseInJoinPath()) {
                        allQuerySubjects.add(child);
                    }
                }
            } else if (child instanceof IShortcut) {
                if (automatic) {
                    allQuerySubjects.add(child);
                } else { 
                    IShortcut shortcut = (IShortcut)child;
                    if (shortcut.getUseInJoinPath()) {
                        allQuerySubjects.add(child);
                    }
                }
            }
        }
    }
    
    /**
     * Only query items are collected, recursing through query item folders; other child kinds are
     * skipped.
     */
    private static void collectAllQueryItems(IMetadata parent, List<IMetadata> allQueryItems) {
        List<IMetadata> children = parent.getChildMetadataObjects();
        for (IMetadata child : children) {
            if (child instanceof IQueryItemFolder) {
                // Query item folders can contain further query items
                collectAllQueryItems(child, allQueryItems);
            } else if (child instanceof IQueryItem) {
                allQueryItems.add(child);
            } 
        }        
    }
    
    /**
     * Unwinds query items through their expressions down to the subjects they depend on. It
     * returns every subject visited when allVisited is true, or only the subjects of items that
     * have no expression. Request parameters added during unwinding are removed before it returns.
     */
    private static Set<IMetadata> unwindQueryItemsToLowestQuerySubjects(PlanningEnvironment environment, 
        RQPQuery rootQuery, List<IMetadata> passedInQueryItems, boolean allVisited) {

        Set<IMetadata> querySubjects = null;
        
        RequestEnvironment reqEnv = environment.getRequestEnvironment();
        Parameters parameters = reqEnv.getRequestParameters();
        Set<String> originalParameters = new HashSet<String>();
        
        // A snapshot of the parameter keys and count is taken first, because unwinding expressions
        // can add request parameters.
        int originalSize = parameters.size(); 
        // remember the original parameters
        for (Map.Entry<String, Parameter> entry : parameters.entrySet()) {
            String key = entry.getKey();
            originalParameters.add(key);            
        }
        
        querySubjects = new HashSet<IMetadata>();
        // Shared by every item, so a subject already reached from one item is not unwound again
        // from another.
        Set<IMetadata> visitedQuerySubjects = new HashSet<IMetadata>();

        for (IMetadata queryItem : passedInQueryItems) {
            // Each item starts a fresh loop-detection chain, so only cycles within one item's
            // expansion are cut.
            LoopDetectionChain ldc = new LoopDetectionChain();
            unwindQueryItem(queryItem, environment, ldc, visitedQuerySubjects, querySubjects);   
        }

        // remove the new parameters created during the unwinding
        while (parameters.size() > originalSize) {
            // Each pass removes one key that is not in the snapshot and restarts the scan, which
            // avoids changing the map during iteration; passes repeat until the original size is
            // restored.
            for (Map.Entry<String, Parameter> entry : parameters.entrySet()) {
                if (!originalParameters.contains(entry.getKey())) {
                    parameters.remove(entry.getKey());
                    break;
                }
            }
        }
        if (allVisited) {
            return visitedQuerySubjects;            
        }
        return querySubjects;
    }
 
    /**
     * Handles only query items; other metadata types are ignored. The item's subject is marked
     * visited before its expression is expanded, and the chain entry is popped afterwards so
     * sibling branches may use the same item.
     */
    private static void unwindQueryItem(IMetadata metadata, PlanningEnvironment environment, 
        LoopDetectionChain ldc, Set<IMetadata> visitedQuerySubjects, Set<IMetadata> querySubjects) { 
    
        if (metadata.getObjectType() == MetadataType.QUERY_ITEM) {
        
            // push returning false means the item is already on the current chain; returning at
            // once cuts the cycle without popping.
            if (!ldc.push(metadata.getV5UniqueName())) {
                // loop detected
                return;
            }
            
            IQueryItem qi = ((IQueryItem)metadata);
            visitedQuerySubjects.add(qi.getQuerySubject());
            
            // An item without an expression is a lowest-level item, so its own subject counts as a
            // leaf subject.
            if (qi.getExpression() != null) {
                unwindExpression(qi.getExpression(), environment, ldc, visitedQuerySubjects, querySubjects, metadata);
            } else {
                querySubjects.add(qi.getQuerySubject());
            }
            ldc.pop();  
        } 
    }


    /**
     * Picks how to read an expression: one containing '#' is parsed as a V5 value expression; one
     * not starting with "<expression>" is first tried as a plain reference; otherwise it is parsed
     * as XML and its refobj references are unwound.
     */
    private static void unwindExpression(String expression, PlanningEnvironment environment, 
        LoopDetectionChain ldc, Set<IMetadata> visitedQuerySubjects, Set<IMetadata> querySubjects, 
        IMetadata metadata) {
        if (expression.contains("#")) {
            createV5ValueExpression(expression, environment, ldc, visitedQuerySubjects, 
                                    querySubjects, metadata);
    
        } else if(!expression.startsWith("<expression>")){         
            processQueryItemExpression(expression,  environment, ldc, 
                                       visitedQuerySubjects, querySubjects, metadata);                    
        } else {    
            // XML expression       
            SimpleSaxParser saxParser = new SimpleSaxParser();
            try {
                // UTF-8 is a charset every Java platform must support, so the catch only rewraps a
                // checked exception.
                saxParser.parseStream(new ByteArrayInputStream(expression.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                throw new XQERuntimeException(e);
            }
            Element rootElement = saxParser.getDocument().getRootElement();
            if (rootElement != null) {
                Set<String> refObjs=getRefObjs(rootElement,environment);
                    for ( String identifier: refObjs) {
                        processIdentifier(identifier, environment, ldc, visitedQuerySubjects, querySubjects);
                }
            }
        }
    }
        
    private static void createV5ValueExpression(String expression, PlanningEnvironment environment, 
        LoopDetectionChain ldc, Set<IMetadata> visitedQuerySubjects, Set<IMetadata> querySubjects, 
        IMetadata metadata) {
        // The expression is parsed in the context of the item that owns it, and every multi-part
        // identifier found inside it is unwound as a reference.
        IXQEQueryNode v5Expr =
            RQPUtilities.createV5ValueExpressionMetadata(expression, environment, 
                                                     null, metadata);
    
        // Find the V5MultiPartIdentifiers, if any.
        IXQEQueryNode [] allV5Nodes = v5Expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, 
                                                                  true);
        for (IXQEQueryNode v5Node : allV5Nodes) {
            String identifier = ((V5MultiPartIdentifier)v5Node).getIdentifier();
            processIdentifier(identifier, environment, ldc, visitedQuerySubjects, querySubjects);
    
        }
    }
    
    /**
     * A plain string is first bound as a direct reference; if binding throws an
     * XQERuntimeException, the string is parsed as a full value expression instead.
     */
    private static void processQueryItemExpression(String identifier, PlanningEnvironment environment, 
            LoopDetectionChain ldc, Set<IMetadata> visitedQuerySubjects, Set<IMetadata> querySubjects, 
            IMetadata metadataItem) {
        // try to bind it directly
        try {
            processIdentifier(identifier, environment, ldc, visitedQuerySubjects, querySubjects); 
        } catch (XQERuntimeException e) { 
            // The expression may not be a plain reference,
            // so go ahead and just create the V5ValueExpression to deal with it the usual way
            createV5ValueExpression(identifier, environment, ldc, visitedQuerySubjects, 
                                    querySubjects, metadataItem);
        }
    }
    
    /**
     * References that do not bind to a query item are ignored; an item whose subject is already
     * visited is not unwound, which also skips other items of that subject.
     */
    private static void processIdentifier(String identifier, PlanningEnvironment environment, 
        LoopDetectionChain ldc, Set<IMetadata> visitedQuerySubjects, Set<IMetadata> querySubjects) { 
        MetadataConnection mc = environment.getMetadataConnection();
        // The reference is bound with the environment's metadata connection.
        IMetadata metadata = mc.bindMetadataReference(identifier);
        if (metadata != null && metadata.getObjectType() == MetadataType.QUERY_ITEM) {
            IQueryItem qi = ((IQueryItem)metadata);
            IQuerySubject qs = qi.getQuerySubject();
            if (!visitedQuerySubjects.contains(qs)) {
                unwindQueryItem(metadata, environment, ldc, visitedQuerySubjects, querySubjects);
            }
        } 
    }

    
    /**
     * Reads only the direct children of the root element. A refobj contributes its text; a
     * refobjViaShortcut contributes either its item reference, or that reference rewritten through
     * the shortcut when the shortcut acts as an alias.
     */
    private static Set<String> getRefObjs(Element rootElement, PlanningEnvironment environment) {
        Set<String> refObjs=new HashSet<String>();
    
        List<Element> children=rootElement.elements();
        for (Element childElement:children){
            
            if (childElement.getName().equals("refobj")) {         
                refObjs.add(childElement.getText());
                
            } else if (childElement.getName().equals("refobjViaShortcut")) {
                // If shortcut is being used as an alias for unwinding, reference the item through the shortcut
                List<Element> refObjsElems = childElement.elements();
                // The first two nested elements are read as the shortcut reference and the item
                // reference, in that order.
                Element firstNestedChild = refObjsElems.get(0);
                Element lastNestedChild = refObjsElems.get(1);
                String shortcutRef = firstNestedChild.getText();
                String queryItemRefObj = lastNestedChild.getText();

                if (RQPUtilities.isShortcutTreatedAsAliasForUnwinding(shortcutRef, environment)) {
                    String[] parts;
                    try {
                        parts = UniqueNameParser.parse(queryItemRefObj, -1);
                    } catch (UniqueNameParserException e) {
                        throw new XQERuntimeException(XQEMessageKeys.PLN_ParsingException,
                                                          e,
                                                          queryItemRefObj);
                    }
                    // The item name is rebuilt from the shortcut reference and the third parsed
                    // part: shortcut [S] with an item reference whose third part is Item gives
                    // "[S].[Item]".
                    String itemName = shortcutRef + "." + "[" + parts[2] + "]";
                    refObjs.add(itemName);
                } else {
                    // If shortcut is not being used as an alias, then simply add the refObj to unwind list 
                    refObjs.add(queryItemRefObj);
                }               
            } 
        }
        
        return refObjs;
    }
    
    /**
     * Is PreferredModelIds hint passed
     * @param rqpQuery The query that is being built.
     * @return true if the PreferredModelItem hint is passed
     */
    public static boolean isPreferredModelIdHintPassed(final RQPQuery rqpQuery) {
        // True only when the root query's v5ref exists and its preferredModelItems list is
        // non-empty; apply uses it to widen the preferred subjects.
        boolean isPreferredModelIdHintPassed = false;
        IXQEQueryNode v5Query =
            (IXQEQueryNode)rqpQuery.getRootRQPQuery().getPropertyValue("v5ref");
        if (v5Query != null) { 
            List<String> preferredModelItems = 
                (List<String>)v5Query.getPropertyValue("preferredModelItems");
            if (preferredModelItems != null && !preferredModelItems.isEmpty()) {
                isPreferredModelIdHintPassed = true;
            }
        }
        return isPreferredModelIdHintPassed;
    }
}
