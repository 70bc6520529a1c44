/*
 * Builds a JSON join graph for a module or package connection: a "queryitem" list mapping item ids
 * to their groups, a "group" list, and "connector" entries pairing two groups with a cardinality.
 * Relational items become data items of a synthetic V5 query, which is transformed into an RQP
 * query; its bound identifiers give each item's groups and its fact finder gives the joins. OLAP
 * objects map directly to level, hierarchy and measure groups linked by 1:N connectors. Per
 * connection, an InfoClass carries the query nodes, the collected objects and the JSON being
 * built. Graphs may be cached on the connection or taken from a preload cache, and with bThrow the
 * result becomes the message of an XQERuntimeException keyed PLN_StopJoinGraph.
 */
package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.json.JSONUtil;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMeasureDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.transformation.moser.util.JoinGraphCache;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;
import com.norbevia.xqe.transformation.v5.binding.BindV5MemberUniqueName;
import com.norbevia.xqe.transformation.v5.binding.ExpandRolapNamedSetMultiPartIdentifier;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.UnwindV5BoundMultipartIdentifier;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.InitializeFactManager;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ProcessDataItemRefInValueSet;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ReplaceQRDWithRQPQuery;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.GraphEdge;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.UndirectedGraph;
import com.norbevia.xqe.util.ArrayWrapper;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqemoser.ModuleIdPair;
import com.norbevia.xqemoser.MoserCalculation;
import com.norbevia.xqemoser.MoserEmbeddedModuleWrapper;
import com.norbevia.xqemoser.MoserItemNormalization;
import com.norbevia.xqemoser.MoserItemNormalizationGroup;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModule;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqemoser.MoserQuerySubject;
import com.norbevia.xqemoser.MoserRelationship;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class GenerateJoinGraph {
    
    public static final String QUERY_NAME = "joingraphQuery";
    public static final String MOSER_CMD_NAME = "joingraph";
    /**
     * Property key under which addADataItem stores the V5DataItem object itself on its
     * V5DataItemRef, next to the refDataItem name.
     */
    public static final String REF_DI = "refDI";
    
    /**
     * Pieces that are joined into cardinalities, such as STR_ONE + STR_COL + STR_N = "1:N", and
     * into normalization group ids, such as "Product" + STR_DASH + "Brand".
     */
    private static final String STR_N = "N";
    private static final String STR_ONE ="1";
    private static final String STR_COL = ":";
    private static final String STR_DOT = ".";
    /**
     * Key of the module's own InfoClass in the combined map and its prefix, so its query is named
     * "joingraphQuery-DATAMODULE".
     */
    private static final String STR_MAIN = "DATAMODULE";
    private static final String STR_DASH = "-";
    /**
     * Non-DMR measures share one group named MEASURE_PREFIX; DMR measure groups are numbered, e.g.
     * DMR_MEASURE_PREFIX + 2 + CLOSE_BK gives "[MEASURES_2]".
     */
    private static final String MEASURE_PREFIX = "[MEASURES]";
    private static final String DMR_MEASURE_PREFIX = "[MEASURES_";
    private static final String CLOSE_BK = "]";
    /**
     * Keys of the join graph JSON: each connector entry carries leftId, rightId and STR_CARD, and
     * STR_QUERYITEM and STR_GROUP name the other two arrays.
     */
    private static final String STR_CARD = "cardinality";
    private static final String STR_QUERYITEM = "queryitem";
    private static final String STR_GROUP = "group";
    private static final String STR_CONNECTOR = "connector";
    /**
     * Thresholds for collectExplicitMetadataObject: explicit processing needs more than
     * LARGE_FM_ENTITY entities and fewer explicit ids than entities * 2 * LIMIT * 0.7.
     */
    private static final int LIMIT = 10;
    private static final int LARGE_FM_ENTITY = 100;
    
    /**
     * One OLAP object found while walking a package. obj is the object that is used (a shortcut's
     * target). orgObj is the object as found, which is the shortcut itself when reached through
     * one and otherwise equals obj. inShortcut tells whether any element of its chain was a
     * shortcut.
     */
    protected final static class TopObject {
        protected IMetadata obj;
        protected IMetadata orgObj;
        protected boolean inShortcut;
    }
    
    /**
     * Groups built for one dimension in the complete OLAP path. hierToLevels maps each hierarchy
     * to its (groupName, level) pairs from top to bottom, or to a single (groupName, hierarchy)
     * pair for a parent-child hierarchy. namedSet gathers the named sets found beneath the
     * dimension.
     */
    protected final static class DimInfo {
        protected IDimension dim;
        protected IMetadata orgObj;
        protected ArrayList<IMetadata> namedSet = new ArrayList<IMetadata>();
        protected HashMap<IHierarchy, List<Pair>> hierToLevels = new HashMap<IHierarchy, List<Pair>>();
    }
    
    /**
     * Per-hierarchy state of the explicit (partial) OLAP path. getOrCreateHierInfo fills exactly
     * one of levelToProps (level-based) or props (parent-child); addHierarchyToJoinGraphPartial
     * sets the group names later.
     */
    protected final static class HierInfo {
        protected HashMap<ILevel, List<Pair>> levelToProps = null;
        protected List<ILevel> sortedLevels = null;
        protected List<String> levelGrpNames = null;    //partial only
        protected String hierId = null;   //partial only
        protected ArrayList<Pair> props = null;      //parent child only
        protected String hierGrpName = null;    //parent child only
    }
    
    /**
     * Working state for building the graph of one connection. Callers create one per connection
     * (the module, or each package) and pass it through collection, query creation, graph
     * generation and caching.
     */
    public static final class InfoClass {
        protected MetadataConnection mc;
        protected boolean bOlap;
        /**
         * Alias of a package within a module. When set, it is prepended with a dot to item and
         * group ids, and it makes the query and QRD names unique.
         */
        protected String prefix;
        /**
         * Set when an explicit list of ids was accepted. Only explicitRelObj and explicitOLAPObj
         * are then used instead of walking the whole package, and cacheJoinGraph skips the result.
         */
        protected boolean bNeedExplicit = false;
        protected Map<String, IMetadata> explicitRelObj;
        protected Map<String, IMetadata> explicitOLAPObj;
        protected V5Query v5Query;
        protected V5Selection v5Select;
        protected V5QueryResultDefinition v5QRD;
        protected IXQEQueryNode v5GroupBody;
        /**
         * Filled by addOLAPObject only when bOlap is set.
         */
        protected ArrayList<TopObject> olapObjects;
        /**
         * Keyed by dimension id. Measure scoping and the named-set group lookup read it after all
         * dimensions are processed.
         */
        protected HashMap<String, DimInfo> dims = new HashMap<String, DimInfo>(); //comp only
        protected GenerateModuleMetadataForPackage generator;
        /**
         * Accumulates the graph. It may be replaced by a parsed cached graph before new items are
         * appended to it.
         */
        protected JSONObject jJoinGraph = new JSONObject();
        /**
         * Names of module calculations appended to a package query;
         * trimStandAloneCalucationAndCache drops their items before the package graph is cached.
         */
        protected Set<String> standaloneCalcs;
        /**
         * Groups already present in a reused graph; generateJsonJoinGraph leaves them out of the
         * group list it appends.
         */
        protected Set<String> seenGroups;
        protected String aliasForLog;
        protected boolean bPrettyPrint = false;
        protected List<Pair> relObjects = new ArrayList<Pair>();
        /**
         * When set, the number of leading characters cut from each relational id before it becomes
         * a data item name.
         */
        protected Integer prefixTrim;
        protected boolean bHasStandAloneCalcs;
        /**
         * Item id to groups, taken from the OLAP part. getGroups uses it to give groups to
         * relational data items that bind to OLAP objects.
         */
        protected Map<String, Set<String>> mapOLAPItemToGroups;
        /**
         * Package connection to its alias; getGroups uses it to prefix the ids of package objects
         * referenced from module items.
         */
        protected Map<MetadataConnection, String> mcToAlias;
        /**
         * Set for a module that wraps an embedded module. Items then use qs.item names, and the
         * relational step skips the join computation.
         */
        protected boolean bEmbeddedModuleOnly = false;
        
        /**
         * Callers in this class set bOlap only when bThrow is true. Without it, OLAP objects are
         * dropped here and only relational items reach the graph.
         */
        protected void addOLAPObject(IMetadata obj, IMetadata origObj, boolean inShortcut) {
            if (!bOlap) {
                return;
            }
            if (olapObjects == null) {
                olapObjects = new ArrayList<TopObject>();
            }
            TopObject o = new TopObject();
            o.obj = obj;
            o.orgObj = origObj;
            o.inShortcut = inShortcut;
            olapObjects.add(o);
        }
        protected boolean hasOLAPObject() {
            if (!bOlap) {
                return false;
            }
            return olapObjects != null && ! olapObjects.isEmpty();
        }
        
        /**
         * Sum of both explicit maps, either of which may be null. useJoinGraph refuses a cached
         * graph when explicit mode found zero objects.
         */
        protected int getSizeOfExplicit() {
            int n = 0;
            if (explicitOLAPObj != null) {
                n += explicitOLAPObj.size();
            }
            if (explicitRelObj != null) {
                n += explicitRelObj.size();
            }
            return n;
        }    
        
        protected void addRelationObject(String internalId, IMetadata obj) {
            relObjects.add(new Pair(internalId, obj));
        }    
        
        /**
         * Weights each OLAP object as twenty relational items, e.g. 30 relational objects and 2
         * OLAP objects give 30 + 40 = 70.
         */
        public int computeNumberOfObjects() {
            int n = relObjects.size();
            if (olapObjects != null) {
                n += olapObjects.size() * 20;
            }
            return n;
        }
        
        public MetadataConnection getMetadataConnection() {
            return mc;
        }
    }
    
    
    private GenerateJoinGraph() {
    }
    
    /**
     * Entry point for the command. It reads name/value pairs from the child elements, opens a
     * connection if the environment has none, and builds the graph with bThrow true, so the result
     * always leaves through PLN_StopJoinGraph.
     */
    public static void generateV5QuerySet(PlanningEnvironment environment, Element functionSpec) {
        String module = null;
        String moduleType = null;
        boolean prettyPrint = false;
        boolean forceExplicit = false;
        
        // Unknown keys are ignored, and a repeated key overwrites the earlier value.
        List<Element> children = functionSpec.elements();
        int size = children.size();
        for (int i = 0; i < size; i++) {
            Element child = children.get(i);
            Pair keyValue = MoserCommandUtil.getNameAndValueMap(child);
            if (keyValue != null) {
                if ("module".equals(keyValue.getFirst())){
                    module = (String)keyValue.getSecond();
                    
                } else if ("type".equals(keyValue.getFirst())){
                    moduleType = (String)keyValue.getSecond();                
                } else if ("jsonPrettyPrint".equals(keyValue.getFirst())) {
                    String booleanValue = (String)keyValue.getSecond();
                    // Boolean.valueOf yields true only for "true" in any letter case; any other
                    // text, including null, gives false.
                    prettyPrint = Boolean.valueOf(booleanValue).booleanValue();
                } else if ("explicit".equals(keyValue.getFirst())) {
                    String booleanValue = (String)keyValue.getSecond();
                    forceExplicit = Boolean.valueOf(booleanValue).booleanValue();
                }
            }
        }
        
        if (module == null || moduleType == null) {
            // required parameters missing; throw error
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Missing parameter module or module type in API joingraph ");
        }     
        
        // exprs stays null, so collectExplicitMetadataObject returns null and the whole package or
        // module is walked.
        List<String> exprs = null;
        logStartMetadataConnection(module);
        
        boolean isModule = true;

        // Type "package" selects a package connection; every other type is treated as a module.
        if ("package".equals(moduleType)) {
            isModule = false;
        } 
            
        RequestEnvironment requestEnv = environment.getRequestEnvironment();
        ExecutionEnvironment execEnv = requestEnv.getExecutionEnvironment();                
        MetadataConnection metadataConnection = environment.getMetadataConnection();

        // A connection already set on the environment is reused. Otherwise one is opened, and the
        // time is recorded under the mfwRequest metric.
        if (metadataConnection == null) {       
            //need to get new connection
            MetricsService.startCollectingMetric(requestEnv, "mfwRequest");
            if (isModule) {
                metadataConnection = MetadataService.getInstance().getConnection( 
                    "MOSER", 
                    module,
                    execEnv,
                    true
                );                 
            } else {
                boolean metadataRequest = true;
                boolean forceMetadataRefresh = true;
                boolean forceCMTrusted = false;
                // Package connections are opened as a metadata request with a forced metadata
                // refresh and without forcing trusted access.
                boolean[] connectionOptions = MetadataService.getConnectionOptions(forceCMTrusted, forceMetadataRefresh, metadataRequest);
                metadataConnection = MetadataService.getInstance().getConnection( 
                               "MFW4J", 
                               module,
                               execEnv,
                               true,
                               connectionOptions);                    
            } 
            MetricsService.endCollectingMetric(requestEnv, "mfwRequest");    
        }  
        logEndMetadataConnection(module); 
        // The return value is ignored because bThrow is true here.
        getJoinGraphMetdataConnection(environment, metadataConnection, module, exprs, prettyPrint, true, forceExplicit);  
    }   
    
    public static String getJoinGraphMetdataConnection(PlanningEnvironment environment, MetadataConnection metadataConnection, String module, List<String> exprs, boolean prettyPrint, boolean bThrow) {
        return getJoinGraphMetdataConnection(environment, metadataConnection, module, exprs, prettyPrint, bThrow, false);
    }
    
    /**
     * Creates the query set that holds every synthetic query of the request and makes it the
     * environment root. Cross products are allowed and auto sort is off.
     */
    protected static V5QuerySet createV5QuerySet(XQENodeFactory factory, PlanningEnvironment environment, String module) {
        V5QuerySet querySet = ( V5QuerySet )factory.createNode( V5NodeTypeEnum.QUERYSET );
       
        //set the governor
        Governors gc = new Governors();
        gc.setCrossProdAllowed( Governors.GovernorPermission.ALLOW.toString() );
        gc.setAutoSort( Governors.AutoSort.NONE.toString() );
        querySet.setPropertyValue( "governors", gc );
        querySet.setPropertyValue( "modelPath", module);
        environment.getNodeIndex().addNode( querySet );
        environment.setRoot((IXQEQueryNode)querySet);
        return querySet;
    }
    
    /**
     * Dispatches by connection kind: a package; a module with exactly one package used only by an
     * embedded module; a module without packages; or a module with packages. Each path either
     * returns the JSON string or, with bThrow, throws it.
     */
    protected static String getJoinGraphMetdataConnection(PlanningEnvironment environment, MetadataConnection metadataConnection, String module, List<String> exprs, boolean prettyPrint, boolean bThrow, boolean bForceExplicit) {
        
        // Holding the connection's lock makes the cache check and this build's setJoinGraph one
        // step. A concurrent caller on the same connection waits and then finds the cached graph.
        synchronized (metadataConnection) {   
            logStartJoinGraph(module); 
            // A graph already cached on this connection wins over everything, including explicit
            // ids.
            String cachedJoinGraph = metadataConnection.getJoinGraph();
            if (cachedJoinGraph != null) {
                logEndJoinGraph(module);
                return returnCachedJoinGraph(cachedJoinGraph, bThrow);
            }

            // The connection must be on the environment before nodes are built, since the later
            // transforms bind identifiers through it.
            environment.setMetdataConnection(metadataConnection);
            Locale moduleExpressionLocale = null;
            boolean isModule = (metadataConnection instanceof MoserMetadataConnection);
            if (isModule) {
                moduleExpressionLocale = ((MoserMetadataConnection)metadataConnection).getModuleExpressionLocale();
            } else {
                moduleExpressionLocale = metadataConnection.getExpressionLocale();
                
            }

            RequestEnvironment requestEnv = environment.getRequestEnvironment();
            // The connection's expression locale overrides the request's only when one is defined.
            if (moduleExpressionLocale != null) {
                requestEnv.setExpressionLocale(moduleExpressionLocale);
            }

            XQENodeFactory factory = environment.getNodeFactory();
            V5QuerySet querySet = createV5QuerySet(factory, environment, module);

            if (!isModule) {
                InfoClass info = new InfoClass();
                info.mc = metadataConnection;
                info.aliasForLog = "FM";
                info.bPrettyPrint = prettyPrint;
                
                // Null means walk everything. Otherwise the map is keyed by the connection that
                // each explicit object belongs to.
                Map<MetadataConnection, Pair> explictMetadataByMC = collectExplicitMetadataObject(metadataConnection, exprs, module, bForceExplicit);

                if (explictMetadataByMC != null) {
                    info.bNeedExplicit = true;
                    Pair p = explictMetadataByMC.get(metadataConnection);
                    if (p != null) {
                        info.explicitRelObj = (Map<String, IMetadata>)p.getFirst();
                        info.explicitOLAPObj = (Map<String, IMetadata>)p.getSecond();
                    }
                }

                // bThrow doubles as the switch for collecting OLAP objects.
                if (bThrow) {
                    info.bOlap = true;
                }

                // The preload cache is checked only after explicit collection. A graph from it is
                // returned without being stored on the connection.
                String preloadJoinGraph = JoinGraphCache.getInstance().getCacheJoinGraphIfExists(requestEnv, info.mc);
                if (preloadJoinGraph != null) {
                    logUsePreloadJoinGraph(info.mc.getModelName());
                    logEndJoinGraph(module);
                    if (bThrow) {
                        throw new XQERuntimeException(XQEMessageKeys.PLN_StopJoinGraph, preloadJoinGraph);
                    }
                    return preloadJoinGraph;
                }

                // False means neither relational items nor OLAP objects were found; the reply is
                // then "{}".
                if (!addQueryItemsFromPackage(metadataConnection, querySet, factory, info)) {
                    logEndJoinGraph(module);
                    return returnEmptyResponse(bThrow);
                }
                JSONObject jJoinGraph = generateJoinGraph(environment, info);
                logEndJoinGraph(module);
                // Caches only when no explicit ids were used, since an explicit graph covers only
                // part of the package.
                return stopJoinGraph(prettyPrint, jJoinGraph, metadataConnection, bThrow, explictMetadataByMC == null);
            }

            MoserMetadataConnection mc = (MoserMetadataConnection)metadataConnection;

            // Maps each package alias to a Pair of the package connection and a HashMap that
            // usedInEmbeddedModule inspects.
            Map<String, Pair> packages = mc.getPackages();
            // A single package used only by an embedded module: the graph is built on the package
            // connection, and the module's standalone calculations are added to it.
            if (packages.size() == 1) {
                Pair p = packages.values().iterator().next();  
                if (mc.usedInEmbeddedModule((HashMap)p.getSecond())) {
                    //only use in one embedded module    
                    InfoClass info = new InfoClass();
                    if (bThrow) {
                        info.bOlap = true;
                    }

                    info.bPrettyPrint = prettyPrint;
                    MetadataConnection fmMc = (MetadataConnection)p.getFirst();
                    info.mc = fmMc;
                    info.aliasForLog = "embed on FM";
                    Map<String, IMetadata> explicitStandaloneCalc = null;
                    // Explicit ids are bound through the module connection. Its own entry holds
                    // the standalone calculations, and the package connection's entry holds the
                    // package objects.
                    Map<MetadataConnection, Pair> explictMetadataByMC = collectExplicitMetadataObject(metadataConnection, exprs, module, bForceExplicit);

                    if (explictMetadataByMC != null) {
                        info.bNeedExplicit = true;
                        Pair p1 = explictMetadataByMC.get(metadataConnection);
                        //stand alone calc
                        if (p1 != null) {
                            explicitStandaloneCalc = (Map<String, IMetadata>)p1.getFirst();
                        }
                        //package objects
                        p1 = explictMetadataByMC.get(fmMc); 
                        // Relational objects go to explicitRelObj and OLAP objects to
                        // explicitOLAPObj.
                        if (p1 != null) {
                            info.explicitRelObj = (Map<String, IMetadata>)p1.getFirst();
                            info.explicitOLAPObj = (Map<String, IMetadata>)p1.getSecond();
                        }   
                    } 
 
                    // Without explicit calculations, all visible top-level calculations of the
                    // module are used.
                    Map<String, IMetadata> standAloneCalc = explicitStandaloneCalc;
                    if (standAloneCalc == null) {
                        standAloneCalc = getStandAloneCalc(mc);
                    }
                    
                    // With no calculations to add, the package graph alone is the answer. The
                    // preload cache and then the package connection's cache are tried before
                    // building.
                    if (standAloneCalc == null || standAloneCalc.isEmpty()) {
                        //no stand alone calc
                        String preloadJoinGraph = JoinGraphCache.getInstance().getCacheJoinGraphIfExists(requestEnv, info.mc);
                        if (preloadJoinGraph != null) {
                            logUsePreloadJoinGraph(info.mc.getModelName());
                            logEndJoinGraph(module);
                            if (bThrow) {
                                throw new XQERuntimeException(XQEMessageKeys.PLN_StopJoinGraph, preloadJoinGraph);
                            }
                            return preloadJoinGraph;
                        }

                        String mcCacheJoinGraph = info.mc.getJoinGraph();
                        if (mcCacheJoinGraph != null) {
                            logEndJoinGraph(module);
                            if (bThrow) {
                                throw new XQERuntimeException(XQEMessageKeys.PLN_StopJoinGraph, mcCacheJoinGraph);
                            }
                            return mcCacheJoinGraph;
                        }
                    } else {
                        // Keeps addAllObjectsToV5 from removing the query when the package has no
                        // relational items, because the calculations still need it.
                        info.bHasStandAloneCalcs = true;
                    }

                    // On success these load info.jJoinGraph without a prefix, and collection from
                    // the package is skipped.
                    boolean bUsePreload = usePreloadJoinGraph(info, false, requestEnv);
                    boolean bUseCache = false;
                    if (!bUsePreload) {
                        bUseCache = useCachedJoinGraph(info, false);
                    }
                  

                    // The order of the || terms matters: the package is walked only when neither
                    // cached graph was loaded. Explicit calculations alone are also enough to
                    // continue.
                    if (bUsePreload || bUseCache || addQueryItemsFromPackage(fmMc, querySet, factory, info) || explicitStandaloneCalc != null) {
                        //fm + dm

                    } else {
                        logEndJoinGraph(module);
                        return returnEmptyResponse(bThrow);
                    }

                    // The calculations become data items of the same query, so their groups come
                    // from the package's query subjects.
                    if (standAloneCalc != null && !standAloneCalc.isEmpty()) {
                        appendStandAloneCalculation(mc, querySet, factory, info, standAloneCalc);
                    }

                    
                    JSONObject jJoinGraph = generateJoinGraph(environment, info);
                    // Only a freshly built graph is cached on the package connection, after its
                    // calculation items are removed.
                    if (!bUsePreload && !bUseCache) {
                        cacheJoinGraph(jJoinGraph, info, false);
                    }
                    logEndJoinGraph(module);
                    return stopJoinGraph(prettyPrint, jJoinGraph, metadataConnection, bThrow, false);
                }
            }

            // Module without packages: only its own items, with no prefix.
            if (packages.isEmpty()) {
                //module only
                InfoClass info = new InfoClass();
                info.mc = mc;
                info.aliasForLog = "module";
                info.bPrettyPrint = prettyPrint;

                // For an embedded module, the source module's graph is built first (without
                // throwing) and parsed into info.jJoinGraph. The embedded items are then appended
                // to it.
                if (mc.getModule() instanceof MoserEmbeddedModuleWrapper) {
                    MoserEmbeddedModuleWrapper wrapper = (MoserEmbeddedModuleWrapper)mc.getModule();
                    MoserMetadataConnection srcMC = wrapper.getSourceMetadataConnection();
                    info.bEmbeddedModuleOnly = true;

                    // This call locks srcMC while the lock on the module connection is still held.
                    String strJoinGraphSrc = getJoinGraphMetdataConnection(environment, srcMC, srcMC.getModelPath(), null, prettyPrint, false, false);
                    useJoinGraph(info, false, strJoinGraphSrc);
                }

                // With no items, a plain module replies "{}". An embedded module stores
                // info.jJoinGraph, the loaded source graph, on this connection and throws it when
                // bThrow is set. Without bThrow, the return value is dropped and control goes on
                // to generateJoinGraph.
                if (!addQueryItemsFromDataModule(mc, querySet, factory, info)) {
                    logEndJoinGraph(module);
                    if (!info.bEmbeddedModuleOnly) {
                        return  returnEmptyResponse(bThrow);
                    } else {
                       stopJoinGraph(prettyPrint, info.jJoinGraph, metadataConnection, bThrow, true);
                    }
                }
           
  
                // bOlap is never set for a module, so only the relational step runs, and only if
                // the query was kept.
                JSONObject jJoinGraph = generateJoinGraph(environment, info);
                logEndJoinGraph(module);
                // A module graph is cached on the module connection.
                return stopJoinGraph(prettyPrint, jJoinGraph, metadataConnection, bThrow, true);
            } 

            // Remaining case: a module with one or more packages that is not the single
            // embedded-package case.
            return getJoinGraphDataModulePackageComplete(environment, mc, querySet, factory, packages, bThrow, module, prettyPrint);
        }
     }

    /**
     * Builds one InfoClass for the module and one per package alias, then merges them with
     * combineJoinGraph. Each package graph carries its alias in its ids, and every InfoClass
     * carries its alias or DATAMODULE in its query names.
     */
    protected static String getJoinGraphDataModulePackageComplete(PlanningEnvironment environment, MoserMetadataConnection mc, V5QuerySet querySet, XQENodeFactory factory, Map<String, Pair> packages, boolean bThrow, String module,  boolean prettyPrint) {
        // The TreeMap keeps aliases sorted, which fixes the order of the merged arrays.
        TreeMap<String, InfoClass> mp = new TreeMap<String, InfoClass>();
        InfoClass infoMain = new InfoClass();
        infoMain.mc = mc;
        infoMain.prefix = STR_MAIN;
        infoMain.aliasForLog = "module on FM";
        infoMain.bPrettyPrint = prettyPrint;
        boolean b = false;
        
        // Module ids are used without a prefix; the DATAMODULE prefix only names its query and
        // QRD.
        b = addQueryItemsFromDataModule(mc, querySet, factory, infoMain);

        if (b) {
            //combine
            infoMain.mcToAlias = new HashMap<MetadataConnection, String>();
            for (Map.Entry<String, Pair>  entry : packages.entrySet()) {
                infoMain.mcToAlias.put((MetadataConnection)entry.getValue().getFirst(), entry.getKey());
            }

            // The result stays in infoMain.jJoinGraph for the merge.
            generateJoinGraph(environment, infoMain);

            mp.put(STR_MAIN, infoMain);
        }

        RequestEnvironment requestEnv = environment.getRequestEnvironment();
        for (Map.Entry<String, Pair> entry : packages.entrySet()) {
            MetadataConnection fmMc = (MetadataConnection)entry.getValue().getFirst();
            InfoClass info = new InfoClass();
            info.mc = fmMc;
            info.prefix = entry.getKey();
            info.aliasForLog = "FM:" + info.prefix;
            info.bPrettyPrint = prettyPrint;
            
            if (bThrow) {
                info.bOlap = true;
            }

            // A reused graph is stored without a prefix, so "alias." is prepended when it is
            // loaded.
            boolean bPreLoad = usePreloadJoinGraph(info, true, requestEnv);
            boolean bUseCache = false;
            if (!bPreLoad) {
                bUseCache = useCachedJoinGraph(info, true);
            }
            
            // b turns true when the module or any package contributed.
            if (bPreLoad || bUseCache || addQueryItemsFromPackage(fmMc, querySet, factory, info)) {
                b = true;
            }
            

            // Runs even when nothing was added, which gives an empty graph for that alias.
            JSONObject jJoinGraph = generateJoinGraph(environment, info);
                    
            // trimPrefixAndCache strips "alias." so the cached form does not depend on the alias.
            if (!bPreLoad && !bUseCache) {
                cacheJoinGraph(jJoinGraph, info, true);
            }
            mp.put(entry.getKey(), info);
        }    
        
        // Neither the module nor any package had items: reply "{}".
        if (!b) {
            //nothing.
            logEndJoinGraph(module);
            return returnEmptyResponse(bThrow);
        }

        JSONObject jJoinGraph = combineJoinGraph(environment, mp);
        logEndJoinGraph(module);
        return stopJoinGraph(prettyPrint, jJoinGraph, mc, bThrow, false);      
    }
    
    /**
     * Files the object under its own connection, so an object reached through a shortcut into
     * another package lands in that package's entry. Pair first holds relational objects and
     * second holds OLAP objects, each in a TreeMap sorted by id. Returns false for an id already
     * present, whose object is then replaced.
     */
    protected static boolean addExplictMetadata(String id, IMetadata md, Map<MetadataConnection, Pair> rt, boolean bRel) {
        MetadataConnection mc = md.getConnection();
        Pair p = rt.get(mc);
        if (p == null) {
            p = new Pair();
            rt.put(mc, p);
        }
        
        Map<String, IMetadata> mp = null;
        // bRel selects the first (relational) map rather than the second (OLAP) map; each is
        // created on first use.
        if (bRel) {
            mp = (Map<String, IMetadata> )p.getFirst();
            if (mp == null) {
                mp = new TreeMap<String, IMetadata> ();
                p.setFirst(mp);
            }
        } else {
            mp = (Map<String, IMetadata> )p.getSecond();
            if (mp == null) {
                mp = new TreeMap<String, IMetadata> ();
                p.setSecond(mp);
            }
        }
        IMetadata r = mp.put(id, md);

        return r == null;
    }
    
    /**
     * Returns null to ask for a full walk. Without force, explicit mode needs more than 100
     * entities and fewer ids than entities * 2 * 10 * 0.7. For example, 150 entities give a limit
     * of 2100, so 2099 ids go explicit and 2100 do not. An id of an unsupported type throws.
     */
    protected static Map<MetadataConnection, Pair> collectExplicitMetadataObject(MetadataConnection mc, List<String> explicit, String nm, boolean bforceExplicit) {

        if ( (explicit == null) || explicit.isEmpty()) {
            return null;
        }

        // Forcing skips both size tests; a null or empty list still returns null.
        if (!bforceExplicit) {
            int nEntities = mc.getEntities().size();
            if (nEntities <= LARGE_FM_ENTITY) {
                return null;
            }
            
            //too many explicit query items for this module; use normal processing
            if (explicit.size() >= nEntities * 2 * LIMIT * 0.7 )  {
                return null; 
            }   
        }

        logStartCollectExplicitMetadata(nm);
        Map<MetadataConnection, Pair> rt = new HashMap<MetadataConnection, Pair>();
        
        int n = 0;
        for (String id: explicit) {
            IMetadata md = mc.bindMetadataReference(id);
            // Properties always go to the OLAP map, before their type is looked at.
            if (md instanceof IProperty) {
                if (addExplictMetadata(id, md, rt, false)) {
                    ++n;
                }
                continue;
            }
            MetadataType objType = md.getObjectType();
            switch (objType) {
                // A namedSet calculation has no break in this case and falls through to the OLAP
                // cases; any other calculation is relational.
                case CALCULATION:
                    if (!"namedSet".equals(((ICalculation)md).getCalcType())) {
                        if (addExplictMetadata(id, md, rt, true)) {
                            ++n;
                        }
                        break;
                    }
                case NAMED_SET:
                case HIERARCHY:
                case LEVEL:
                case MEASURE:
                case MEMBER:
                    if (addExplictMetadata(id, md, rt, false)) {
                        ++n;
                    }
                    break;
                    
                case QUERY_ITEM:
                    if (addExplictMetadata(id, md, rt, true)) {
                        ++n;
                    }
                    break;
                    
                // Any other object type makes the whole request fail.
                default:
                    throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_TemporarilyUnsupportedFeature, id);                 
            }
        }

        logEndCollectExplicitMetadata(n);
        return rt;
    }
    
    /**
     * Nothing is cached for a null graph, when the connection already has one, or for an explicit
     * build.
     */
    protected static void cacheJoinGraph(JSONObject jJoinGraph, InfoClass info, boolean bTrimPrefix){
        if (jJoinGraph == null || info.mc.getJoinGraph() != null || info.bNeedExplicit) {
            return;
        }
        if (!bTrimPrefix) {
            trimStandAloneCalucationAndCache(jJoinGraph, info);
        } else {
            trimPrefixAndCache(jJoinGraph,  info);
        }
    }

    /**
     * Caches the graph as it is when no calculations were appended. Otherwise it copies the graph
     * without the query item entries whose key is an appended calculation name, keeping groups and
     * connectors unchanged.
     */
    protected static void trimStandAloneCalucationAndCache(JSONObject jJoinGraph, InfoClass info) {
        if (info.standaloneCalcs == null || info.standaloneCalcs.isEmpty()) {
            info.mc.setJoinGraph(jJoinGraph.toString());
        } else {
            //need to adjust the join graph by removing
            //stand alone calculations as query items
            JSONObject r = new JSONObject();
            JSONArray jConnectors  = (JSONArray) jJoinGraph.get("connector");
            if (jConnectors != null) {
                r.put("connector", jConnectors);
            }
            JSONArray jGroups  = (JSONArray) jJoinGraph.get("group");
            if (jGroups != null) {
                r.put("group", jGroups);
            }
            JSONArray jQueryItems  = (JSONArray) jJoinGraph.get("queryitem");  
            if (jQueryItems != null) {
                JSONArray jNewQueryItems = new JSONArray();
                // Each entry holds one item id as its key, so an entry is kept when its key is not
                // in standaloneCalcs. If every entry is removed, queryitem is left out.
                for (Object o : jQueryItems) {
                    JSONObject jO = (JSONObject) o;
                    Set<String> keys = new HashSet<String>(jO.keySet());
                    keys.retainAll(info.standaloneCalcs);
                    if (keys.isEmpty()) {
                        jNewQueryItems.add(jO);
                    }
                }
                if (!jNewQueryItems.isEmpty()) {
                    r.put("queryitem", jNewQueryItems);
                }
            }
            info.mc.setJoinGraph(r.toString());
        }
    }
    
    /**
     * Cuts beginIndex characters from each string, e.g. "pkgA.Sales" with 5 gives "Sales". A
     * shorter string throws StringIndexOutOfBoundsException.
     */
    protected static JSONArray trimArrayValue(JSONArray array, int beginIndex) {
        JSONArray r = new JSONArray();
        for (Object o: array) {
            String v = (String) o;
            v = v.substring(beginIndex);
            r.add(v);
        }
        return r;
    }

    /**
     * Inverse of apendPrefix: removes "prefix." from connector ends, group names, item keys and
     * their group lists before caching on the package connection. The cardinality value is left
     * alone.
     */
    protected static void trimPrefixAndCache(JSONObject jJoinGraph, InfoClass info){
        JSONObject newJG = new JSONObject();
        // Length of the alias plus one for the dot, e.g. "pkgA" gives 5.
        int nPrefix = info.prefix.length() + 1;

        JSONArray jConnectors  = (JSONArray) jJoinGraph.get("connector");
        if (jConnectors != null) {
            JSONArray newConnectors = new JSONArray();
            newJG.put("connector", newConnectors);
            for (Object o1: jConnectors) {
                JSONObject jO = (JSONObject) o1;
                JSONObject  newObj = new JSONObject();
                newConnectors.add(newObj);
                for (Object keyO: jO.keySet()) {
                    String key = (String) keyO; 
                    String v = (String) jO.get(key);
                    if (!key.equals(STR_CARD)){
                        v = v.substring(nPrefix); 
                    }
                    newObj.put(key, v);
                }
            }
        }

        // Every value must start with the prefix, which holds when the graph was built with
        // info.prefix set.
        JSONArray jGroups  = (JSONArray) jJoinGraph.get("group");
        if (jGroups != null) {
            JSONArray newGroups = trimArrayValue(jGroups, nPrefix);
            newJG.put("group", newGroups);
        }

        JSONArray jQueryItems  = (JSONArray) jJoinGraph.get("queryitem");
        if (jQueryItems != null) {
            JSONArray jNewQueryItems = new JSONArray();
            for (Object o: jQueryItems) {
                JSONObject jO = (JSONObject) o;
                JSONObject  newObj = new JSONObject();
                jNewQueryItems.add(newObj);
                for (Object keyO: jO.keySet()) {
                    String key = (String) keyO; 
                    JSONArray v = (JSONArray) jO.get(key);
                    key = key.substring(nPrefix);
                    JSONArray newV = trimArrayValue(v, nPrefix);
                    newObj.put(key, newV);
                }
            }
            if (!jNewQueryItems.isEmpty()) {
                newJG.put("queryitem", jNewQueryItems);
            }
        }

        info.mc.setJoinGraph(newJG.toString());

    }

    /**
     * Prepends prefix to each string of the array and returns a new array.
     */
    protected static JSONArray appendArrayValue(JSONArray array, String prefix) {
        JSONArray r = new JSONArray();
        for (Object o: array) {
            String v = (String) o;
            v = prefix + v;
            r.add(v);
        }
        return r;
    }

    /**
     * Copies the graph with prefix, which already ends in a dot, put before every id: connector
     * ends, groups, item keys and their group lists. Cardinalities are copied unchanged.
     */
    protected static JSONObject apendPrefix(JSONObject jJoinGraph, String prefix) {
        JSONObject newJG = new JSONObject();
        JSONArray jConnectors  = (JSONArray) jJoinGraph.get("connector");
        if (jConnectors != null) {
            JSONArray newConnectors = new JSONArray();
            newJG.put("connector", newConnectors);
            for (Object o1: jConnectors) {
                JSONObject jO = (JSONObject) o1;
                JSONObject  newObj = new JSONObject();
                newConnectors.add(newObj);
                for (Object keyO: jO.keySet()) {
                    String key = (String) keyO; 
                    String v = (String) jO.get(key);
                    if (!key.equals(STR_CARD)){
                        v = prefix + v; 
                    }
                    newObj.put(key, v);
                }
            }
        }

        JSONArray jGroups  = (JSONArray) jJoinGraph.get("group");
        if (jGroups != null) {
            JSONArray newGroups = appendArrayValue(jGroups, prefix);
            newJG.put("group", newGroups);
        }

        JSONArray jQueryItems  = (JSONArray) jJoinGraph.get("queryitem");
        if (jQueryItems != null) {
            JSONArray jNewQueryItems = new JSONArray();
            for (Object o: jQueryItems) {
                JSONObject jO = (JSONObject) o;
                JSONObject  newObj = new JSONObject();
                jNewQueryItems.add(newObj);
                for (Object keyO: jO.keySet()) {
                    String key = (String) keyO; 
                    JSONArray v = (JSONArray) jO.get(key);
                    key = prefix + key;
                    JSONArray newV = appendArrayValue(v, prefix);
                    newObj.put(key, newV);
                }
            }
            if (!jNewQueryItems.isEmpty()) {
                newJG.put("queryitem", jNewQueryItems);
            }
        }

        return newJG;    
    }
    
    
    protected static boolean useCachedJoinGraph(InfoClass info,  boolean bAppendPrefix) {
        String sJoinGraph = info.mc.getJoinGraph();
        return useJoinGraph(info, bAppendPrefix, sJoinGraph);
    }

    /**
     * Parses sJoinGraph into info.jJoinGraph, prefixing it with "alias." when asked. Returns false
     * for no text, for an explicit build that found no objects, or for text that does not parse.
     */
    protected static boolean useJoinGraph(InfoClass info,  boolean bAppendPrefix, String sJoinGraph) {
        if (sJoinGraph == null) {
            return false;
        }
        if (info.bNeedExplicit && info.getSizeOfExplicit() == 0) {
            return false;
        }
   
        try {
            info.jJoinGraph = OrderedJSONObject.parse(sJoinGraph);
            if (bAppendPrefix) {
                info.jJoinGraph =  apendPrefix(info.jJoinGraph, info.prefix + STR_DOT);
            }
            return true;
        } catch (Exception e) {
            // A graph that cannot be parsed is cleared from info.mc, so later requests rebuild it.
            info.mc.setJoinGraph(null);
        }
        return false;
    }

    /**
     * Like useJoinGraph, but reads the preload cache. There is no explicit-mode check, and a parse
     * failure leaves the preload entry in place.
     */
    protected static boolean usePreloadJoinGraph(InfoClass info, boolean bAppendPrefix, RequestEnvironment requestEnv) {
        String cacheJoinGraph =  JoinGraphCache.getInstance().getCacheJoinGraphIfExists(requestEnv, info.mc);
        if (cacheJoinGraph == null) {
            return false;
        }

        try {
            info.jJoinGraph = OrderedJSONObject.parse(cacheJoinGraph);
            if (bAppendPrefix) {
                info.jJoinGraph =  apendPrefix(info.jJoinGraph, info.prefix + STR_DOT);
            }
        } catch (Exception e) {
            return false;
        }

        logUsePreloadJoinGraph(info.mc.getModelName());
        return true;

    }

    /**
     * With bThrow, the cached text is thrown as the PLN_StopJoinGraph message; otherwise it is
     * returned.
     */
    private static String returnCachedJoinGraph(String cachedJoinGraph, boolean bThrow) {

        if (bThrow) {
            //stop it
            throw new XQERuntimeException(XQEMessageKeys.PLN_StopJoinGraph, cachedJoinGraph);
        } 
        return cachedJoinGraph;
    }
    
    /**
     * Serialises the graph, optionally pretty prints it, optionally caches the same text on the
     * connection, and then throws or returns it.
     */
    protected static String stopJoinGraph(boolean prettyPrint, JSONObject jJoinGraph, MetadataConnection metadataConnection, boolean bThrow, boolean cache) {
        String r = jJoinGraph.toString();
        if (prettyPrint) {
            r = JSONUtil.prettyPrint(r);
        }

        // Caching happens before the throw, so a thrown result is cached too, in its
        // pretty-printed form when prettyPrint is set.
        if(cache) {
          metadataConnection.setJoinGraph(r);    
        }

        if (bThrow) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_StopJoinGraph, r);
        }

        return r;
    }
    
    
    /**
     * Each log helper tests INFO_LOGGER.isOn() first, so the message text is only built when info
     * logging is on.
     */
    protected static void logStartMetadataConnection(String moduleName) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.START, "start MetadataConnection for join graph: " + moduleName);
        }    
    }
    
    protected static void logEndMetadataConnection(String moduleName) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.END, "end MetadataConnection for join graph: " + moduleName);
        }    
    }  
    
    protected static void logStartJoinGraph(String moduleName) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.START, "start join graph: " + moduleName);
        }    
    }
    
    protected static void logEndJoinGraph(String moduleName) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.END, "end join graph: " + moduleName);
        }    
    }
    
    protected static void logStartV5Query(String nm) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.START, "start V5Query for join graph: " + nm);
        } 
    }
    
    protected static void logEndV5Query(int sz) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.END, "end V5Query for join graph with " + sz + " queryitems");
        } 
    }

    protected static void logStartCollectObjects(String nm) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.START, "start collect first level metadata for join graph: " + nm);
        } 
    }
    
    protected static void logEndCollectObjects(int sz) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.END, "end collect first level metadata for join graph with " + sz + " objects");
        } 
    }
    
    protected static void logStartDimensions(String nm) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.START, "start Dimensions for join graph: " + nm);
        } 
    }

    protected static void logEndDimensions(int sz) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.END, "end Dimensions for join graph with " + sz + " dimensions");
        } 
    } 
    
    protected static void logStartRelational(String nm) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.START, "start relationship for join graph: " + nm);
        } 
    }

    protected static void logEndRelational(int sz) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.END, "end relationship for join graph with " + sz + " relationships");
        } 
    }

    protected static void logStartMeasures(String nm) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.START, "start Measures for join graph: " + nm);
        } 
    }
    
    protected static void logEndMeasures(int sz) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.END, "end Measures for join graph with " + sz + " measures");
        } 
    }

    protected static void logStartCollectExplicitMetadata(String nm) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.START, "start collect explicit metadata for join graph: " + nm);
        } 
    }

    protected static void logEndCollectExplicitMetadata(int sz) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.END, "end collect explicit metadata for join graph with " + sz + " objects");
        } 
    } 

    protected static void logUsePreloadJoinGraph(String nm) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, "use preload join graph: " + nm);
        } 
    }

    protected static void logStartPreloading(String nm) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.START, "start preload join graph: " + nm);
        } 
    }

    protected static void logEndPreloading(String nm, boolean b) {
        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.END, "end preload join graph: " + nm + " status: " + b);
        } 
    } 

    
    /**
     * Gives "joingraphQuery" alone, or "joingraphQuery-pkgA" for prefix pkgA, which keeps query
     * names distinct in the shared query set.
     */
    protected static String generateQueryName(String suffix) {
        String qName = QUERY_NAME;
        if (suffix != null) {
            qName += STR_DASH + suffix;
        } 
        return qName; 
    }
    
    protected static String generateQRDName(String suffix) {
        String qrdName = "QRD";
        if (suffix != null) {
            qrdName += STR_DASH + suffix;
        }
        return qrdName;    
    }
    
    /**
     * Detaching and clearing v5QRD makes generateJoinGraph skip the relational step; v5Select
     * keeps its reference.
     */
    protected static void removeQueryAndQRD(InfoClass info) {
        if (info.v5Query != null) {
            info.v5Query.detach();
            info.v5Query = null;
        }
        if (info.v5QRD != null) {
            info.v5QRD.detach();
            info.v5QRD = null;
        }
    }
    
    /**
     * Builds the synthetic query (source plus selection) and its result definition (edge, edge
     * group, value set, group body). addADataItem later puts each data item in info.v5Select and a
     * reference to it in info.v5GroupBody.
     */
    protected static void createV5QueryAndQRD(MetadataConnection metadataConnection, V5QuerySet querySet, XQENodeFactory factory, InfoClass info) {
        V5Query v5Query = ( V5Query )factory.createNode( V5NodeTypeEnum.QUERY );
        info.v5Query = v5Query;
        querySet.addChild( v5Query );
        String qName = generateQueryName(info.prefix);
        v5Query.setPropertyValue( "name", qName );
    
        // Marks this as a tabular, relational-style dashboard query flagged queryForTestJoin.
        v5Query.setPropertyValue( V5Query.QueryHint.DASHBOARD.getPropertyName(),  "true" );
        v5Query.setPropertyValue( "queryForTestJoin", true);
    
        v5Query.setPropertyValue("isTabular", Boolean.TRUE );
        v5Query.setPropertyValue("isRelStyle", Boolean.TRUE );
    
        // The source names the connection's model, so the data items bind against it.
        V5Source source = ( V5Source )factory.createNode( V5NodeTypeEnum.SOURCE );
        source.setModel (metadataConnection.getModelPath());
        String moduleType = metadataConnection.getModelType();
        if (moduleType != null) {
            source.setModelType(moduleType);
        }
        v5Query.addChild( source );
        source.setIsBound();
        
       
        // Automatic summaries are off, so the selection holds only the added items.
        info.v5Select = (V5Selection) factory.createNode(V5NodeTypeEnum.SELECTION);
        info.v5Select.setPropertyValue("autoSummary", false);
        v5Query.addChild(info.v5Select);
      
        // create the query result definition
        info.v5QRD = ( V5QueryResultDefinition )factory.createNode( V5NodeTypeEnum.QUERYRESULTDEFINITION );
        querySet.addChild( info.v5QRD );
        String qrdName =  generateQRDName(info.prefix);
        info.v5QRD.setPropertyValue( "name", qrdName );
        info.v5QRD.setRefQueryProperty( qName );
       
        IXQEQueryNode edge = factory.createNode( V5NodeTypeEnum.EDGE );
        info.v5QRD.addChild( edge );
        edge.setPropertyValue( "name", "Edge1" );
       
        V5EdgeGroup edgeGroup = ( V5EdgeGroup )factory.createNode( V5NodeTypeEnum.EDGEGROUP );
        edge.addChild( edgeGroup );
       
        V5ValueSet valueSet = ( V5ValueSet )factory.createNode( V5NodeTypeEnum.VALUESET );
        edgeGroup.addChild( valueSet );
        valueSet.setNameProperty( "valueSet1" );
    
        info.v5GroupBody = factory.createNode( V5NodeTypeEnum.GROUPBODY );
        valueSet.addChild( info.v5GroupBody );
        info.v5GroupBody.setPropertyValue( "name", "groupBody1" );
    }
    
    /**
     * Returns the visible top-level calculations keyed by name, sorted. Returns null when the
     * module has none at all, and an empty map when all are hidden.
     */
    protected static Map<String, IMetadata> getStandAloneCalc(MoserMetadataConnection mc) {
        MoserModule topModule = mc.getModule();
        List<MoserCalculation> calcs = topModule.getCalculations(); 
        if(calcs.isEmpty()) {
            return null;
        }
        Map<String, IMetadata> rt = new TreeMap<String, IMetadata>();
        HashSet<MoserCalculation> seenCalcs= new HashSet<MoserCalculation>();
        for (MoserCalculation c : calcs) {
            if (c.isHidden()) {
                continue;
            }
            if (seenCalcs.contains(c)) {
                continue;
            }
            String id = c.getName();
            rt.put(id, c);
        }
        return rt;
    }
    
    /**
     * Adds module calculations to the package query and records their names. If collection was
     * skipped because a cached graph was reused, the query is created here. The reused graph's
     * groups then go into seenGroups so they are not listed twice.
     */
    protected static void appendStandAloneCalculation(MoserMetadataConnection mc, V5QuerySet querySet, XQENodeFactory factory, InfoClass info, Map<String, IMetadata> calcs) {
        info.standaloneCalcs = new HashSet<String>();
        if (info.v5Select == null) {
            createV5QueryAndQRD(mc, querySet, factory, info);
        }
        int nQI = info.v5Select.getChildrenOfType(V5NodeTypeEnum.DATAITEM).length + 1;
        for (Map.Entry<String, IMetadata>  entry : calcs.entrySet()) {
            String id = entry.getKey();
            if (addADataItem(id, entry.getValue(), info.v5Select, info.v5GroupBody, factory)) {
                ++nQI;
                info.standaloneCalcs.add(id);
            }  
        }  
        // seenGroups is only needed when calculations were added to an existing graph.
        if (!info.standaloneCalcs.isEmpty() && info.jJoinGraph != null ) {
            JSONArray jGroups  = (JSONArray) info.jJoinGraph.get(STR_GROUP);
            if (jGroups != null && !jGroups.isEmpty()) {
                info.seenGroups = new HashSet<String>();
                for (Object o : jGroups) {
                    String g = (String)o;
                    info.seenGroups.add(g);
                }
            }
        }
     
    }
    
    /**
     * Adds every visible query item, measure and calculation under the module's visible query
     * subjects and at module level, and returns whether any was added. With none, the query and
     * QRD are removed.
     */
    protected static boolean addQueryItemsFromDataModule(MoserMetadataConnection mc, V5QuerySet querySet, XQENodeFactory factory, InfoClass info) {
        logStartV5Query(STR_MAIN);

        createV5QueryAndQRD(mc, querySet, factory, info);

        HashSet<MoserCalculation> seenCalcs= new HashSet<MoserCalculation>();
        int nQI = 0;

        MoserModule topModule = mc.getModule();
        // Item ids drop the module's unique name and the one character after it, e.g. a module
        // name of length 3 gives sz 4.
        int sz = topModule.getUniqueName().length() + 1;
        List<MoserQuerySubject> qss = topModule.getQuerySubjects();
        for ( MoserQuerySubject qs: qss) {
              if (qs.isHidden()) {
                  continue;
              }
              List<IMetadata> qis = null;
              // An embedded-only module also takes inherited items, but keeps only those inside
              // the embedded module.
              if (info.bEmbeddedModuleOnly) {
                 qis = qs.getQueryItemsAndMeasures();
              } else {
                 qis = qs.getQueryItemsAndMeasuresThis();
              }
              for (IMetadata qi: qis) {
                  MoserQueryItem moserQI = (MoserQueryItem)qi;
                  if (moserQI.isHidden()) {
                      continue;
                  }
                  if ((info.bEmbeddedModuleOnly && !moserQI.inEmbeddedModule())) {
                      continue;
                  }
                  // Plain modules use the trimmed unique id; embedded modules use qs.item names.
                  String id = null;
                  if (!info.bEmbeddedModuleOnly) {
                      id = moserQI.getUniqueID();
                      id = id.substring(sz);
                  } else {
                      id = qs.getName() + STR_DOT + qi.getName();
                  }
                  if (addADataItem(id, moserQI, info.v5Select, info.v5GroupBody, factory)) {
                      ++nQI;
                  }  
              } 
              // Query-subject calculations are added only for plain modules. seenCalcs keeps a
              // calculation that is also listed at module level from being added twice.
              if (!info.bEmbeddedModuleOnly) {
                  List<MoserCalculation> calcs = qs.getCalculations(); 
                  for (MoserCalculation c : calcs) {

                      if (c.isHidden()) {
                          continue;
                      }
                      if (seenCalcs.contains(c)) {
                          continue;
                      }

                      String id = c.getUniqueID();

                      id = id.substring(sz);

                      if(addADataItem(id, c, info.v5Select, info.v5GroupBody, factory)) {
                          ++nQI;
                          seenCalcs.add(c);
                      }
                  }  
              }
        }
        // Module-level calculations are named by their plain name, or by qs.calc in embedded mode
        // when their parent is a query subject.
        List<MoserCalculation> calcs = topModule.getCalculations(); 
        for (MoserCalculation c : calcs) {

            if (c.isHidden()) {
                continue;
            }
            if (seenCalcs.contains(c)) {
                continue;
            }
            String id = c.getName();
            if (info.bEmbeddedModuleOnly && c.getParentObject() instanceof MoserQuerySubject) {
                id = c.getParentObject().getName() + STR_DOT + c.getName();
            }
            if(addADataItem(id, c, info.v5Select, info.v5GroupBody, factory)) {
                ++nQI;
                seenCalcs.add(c);
            }
        }  

        // With no items, the query and QRD are detached so the transforms do not run on an empty
        // query.
        if (nQI == 0) {
            // no query items found. no need for query or query result definition
            removeQueryAndQRD(info);
        }
        
        logEndV5Query(nQI);
        
        return nQI != 0;     
    }
    
    /**
     * Always creates the query first. A full walk is used unless explicit ids were accepted.
     */
    protected static boolean addQueryItemsFromPackage(MetadataConnection metadataConnection, V5QuerySet querySet, XQENodeFactory factory, InfoClass info) {
        logStartV5Query(info.aliasForLog);

        createV5QueryAndQRD(metadataConnection, querySet, factory, info);
        
        if (!info.bNeedExplicit) {
            return addAllObjectsToV5(metadataConnection, factory, info);
        }

        return addExplicitObjectsToV5(factory, info);
    }
    
    /**
     * Only explicit relational objects become data items here. Explicit OLAP objects are handled
     * by addOLAPJoinGraphPartial, so their presence alone makes the result true.
     */
    protected static boolean addExplicitObjectsToV5(XQENodeFactory factory, InfoClass info) {  
        int nQI = 0;
        if (info.explicitRelObj != null) {
            for (Map.Entry<String, IMetadata>  entry : info.explicitRelObj.entrySet()) {
                if (addADataItem(entry.getKey(), entry.getValue(), info.v5Select, info.v5GroupBody, factory)) {
                    ++nQI;
                }
            }  
        }

        if (nQI == 0) {
            // no query items found. no need for query or query result definition
            removeQueryAndQRD(info);
        }

        logEndV5Query(nQI);
        
        return (nQI != 0 || info.explicitOLAPObj != null) ; 
    }

    /**
     * Walks the package with GenerateModuleMetadataForPackage; each entry of allObjects is a chain
     * that ends in the found object. Relational items are staged in relObjects and OLAP objects in
     * olapObjects, and the relational ones then become data items. Returns true when data items
     * were added or OLAP objects were collected.
     */
    protected static boolean addAllObjectsToV5(MetadataConnection metadataConnection, XQENodeFactory factory, InfoClass info) {
        GenerateModuleMetadataForPackage generator = new GenerateModuleMetadataForPackage();       
        info.generator = generator;
        generator.connection = metadataConnection;
        generator.mdResponse = new JSONObject();
        generator.version30 = false;
        if (info.prefix != null) {
            generator.idPrefix = info.prefix + STR_DOT;
        }

        logStartCollectObjects(info.aliasForLog);
        generator.collectMetadataObjects();
        logEndCollectObjects(generator.allObjects.size());
        
        int nQI = 0;
        // A chain containing a shortcut marks everything found through it as reached via shortcut,
        // a flag that is passed on to the visibility checks.
        for (ArrayList<IMetadata> objChain: generator.allObjects) {
            boolean bInShortcut = false;
            for (IMetadata obj: objChain) {
                if (obj.getObjectType() == MetadataType.SHORTCUT) {
                    bInShortcut = true;
                    break;
                }
            }

            // The id comes from the object as found (possibly the shortcut), while its content
            // comes from the shortcut's target.
            IMetadata origObj =  objChain.get (objChain.size() -1);
            String parentId = generator.getIdentifier(origObj);
            IMetadata obj;
            if (origObj.getObjectType() == MetadataType.SHORTCUT) {
                obj = ((IShortcut)origObj).getTarget();
            } else {
                obj = origObj;
            }

            MetadataType tp = obj.getObjectType();
            // A query subject contributes its nested query items. A calculation is relational
            // unless it is a named set. Dimensions and named sets are OLAP.
            if(tp == MetadataType.QUERY_SUBJECT) {
                List<IMetadata> children = obj.getChildMetadataObjects();
                for (IMetadata child: children) {
                    nQI += collectItems(parentId, child, bInShortcut, generator, info);
                }
            } else if (tp == MetadataType.CALCULATION) {
                ICalculation cal = (ICalculation)obj;
                if (!"namedSet".equals(cal.getCalcType())) {
                    info.addRelationObject(parentId, cal);
                    ++nQI;
                } else {
                    // OLAP objects are collected for named-set calculations as well as for
                    // dimensions and named sets.
                    info.addOLAPObject(obj, origObj, bInShortcut);
                }
            } else if (tp == MetadataType.DIMENSION || tp == MetadataType.NAMED_SET) {
                info.addOLAPObject(obj, origObj, bInShortcut);
            }

        }

        //add relational dataitems
        boolean bAddRelDataItems = false;
        // Data items are created only when at least one relational object was staged; a count
        // above zero means at least one was visible.
        if (nQI > 0) {
            bAddRelDataItems = addRelationalDataItems(info, factory) > 0;
        }

        // With standalone calculations still to come, the query is kept even without relational
        // items.
        if (!info.bHasStandAloneCalcs && !bAddRelDataItems) {
            // no query items found. no need for query or query result definition
            removeQueryAndQRD(info);
        }

        logEndV5Query(nQI);
        return bAddRelDataItems || info.hasOLAPObject();  
    }
    
    /**
     * Turns staged relational objects into data items, cutting prefixTrim characters from ids when
     * it is set. Hidden objects add nothing and are not counted.
     */
    protected static int addRelationalDataItems(InfoClass info, XQENodeFactory factory) {
        int nQI = 0;
        for (Pair p : info.relObjects) {
            String id = (String)p.getFirst();
            if (info.prefixTrim != null) {
                id = id.substring(info.prefixTrim.intValue());
            }
            if (addADataItem(id, (IMetadata)p.getSecond(), info.v5Select, info.v5GroupBody, factory)) {
                ++nQI;
            }  
        }  
        return nQI;
    }
    
    /**
     * Walks visible objects depth-first. A non-property query item is staged and becomes the
     * parent id of its children, while properties and other objects are only traversed. Returns
     * the number of items staged.
     */
    protected static int collectItems(String parentId, IMetadata obj, boolean inShortcut, GenerateModuleMetadataForPackage generator, InfoClass info) {
        if (!generator.isVisible(obj, inShortcut)) {
            return 0;
        }
        int nQI = 0;
        MetadataType tp = obj.getObjectType();
        // IProperty objects are query items too, but they belong to OLAP levels, so they are not
        // staged.
        if(tp == MetadataType.QUERY_ITEM && !(obj instanceof IProperty)) {
            String idforexpr = generator.getIdForExpression(parentId, obj);
            
            info.addRelationObject(idforexpr, obj);
            ++nQI;
            
            parentId = idforexpr;
        }
        List<IMetadata> children = obj.getChildMetadataObjects();
        if (children != null && !children.isEmpty()) {
            for (IMetadata child: children) {
                // Children are walked only when they pass the role-based visibility test.
                if (!generator.isPropertyWithVisibleRoles(child)) {
                    continue;
                }
                nQI += collectItems(parentId, child, inShortcut, generator, info);
            }
        } 
        return nQI;
    }
    
    /**
     * Adds one data item named idforexpr whose expression is a bound identifier for md, with no
     * aggregation, rollup or sort, and adds a reference to it in the group body. A hidden md adds
     * nothing and gives false.
     */
    protected static boolean addADataItem(String idforexpr, IMetadata md, IXQEQueryNode selection, IXQEQueryNode groupBody, XQENodeFactory factory){
        if (md.isHidden()) {
            return false;
        }
        V5DataItem dataItem = (V5DataItem) factory.createNode(V5NodeTypeEnum.DATAITEM);
        selection.addChild(dataItem);
        dataItem.setPropertyValue("name", idforexpr);

        // set all the attributes for the dataitem
     
        dataItem.setAggregateProperty (RefineAutomaticXtab.AggrTypeEnum.NONE.getV5Name());
        // Both aggregate and rollup are none, so the item stays a detail value.
        dataItem.setRollupAggregateProperty (RefineAutomaticXtab.AggrTypeEnum.NONE.getV5Name());

        dataItem.setPropertyValue("sort", "none");

        V5BoundModelIdentifier boundNode = (V5BoundModelIdentifier) 
            factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        boundNode.setMetadata(md);
        dataItem.addChild(boundNode);
        dataItem.setDetailContext(boundNode);

        // group => query => dataitemref =>dataitem
        V5DataItemRef dataItemRef = (V5DataItemRef)factory.createNode(V5NodeTypeEnum.DATAITEMREF);
        dataItemRef.setPropertyValue("refDataItem", idforexpr);  
        dataItemRef.setPropertyValue(REF_DI, dataItem);
        groupBody.addChild(dataItemRef);
        return true;
    }    
    
    
    /**
     * Runs the OLAP part first, then the relational part if the query is still attached, and
     * returns info.jJoinGraph. The OLAP part must come first: its item-to-group map lets
     * relational items that bind to OLAP objects inherit those groups.
     */
    public static JSONObject generateJoinGraph(PlanningEnvironment environment, InfoClass info) {
       // An explicit OLAP map triggers the OLAP step even when no OLAP objects were collected.
       if (info.hasOLAPObject() || info.explicitOLAPObj != null) {
           addOLAPJoinGraph(environment, info);
            if (info.jJoinGraph != null) {
                JSONArray jQueryItems  = (JSONArray)(info.jJoinGraph.get(STR_QUERYITEM));
                if (jQueryItems != null) {
                    info.mapOLAPItemToGroups = new HashMap<String, Set<String>>();
                    for (Object o : jQueryItems) {
                        JSONObject jObj = (JSONObject) o;
                        Set<String> k = jObj.keySet();
                        // Entries written by addQueryItem hold one key each; entries with any
                        // other number of keys are not mapped.
                        if (k.size() == 1) {
                            String sKey = k.iterator().next();
                            JSONArray vs = (JSONArray) jObj.get(sKey);
                            info.mapOLAPItemToGroups.put(sKey, new HashSet<String>(vs));
                        }
                    }
                }
            }
            
        }
       
        // v5QRD is null when removeQueryAndQRD dropped the query for lack of items.
        if (info.v5QRD != null) {
            generateJoinGraphFromRelational(environment, info);
        }
        
        return info.jJoinGraph;
     
    }
    
    /**
     * Turns the QRD into an RQP query and unwinds each data item's expression to bound
     * identifiers. Unless in embedded-only mode, it computes join paths between the query subjects
     * involved. Items, groups and connectors are then written through generateJsonJoinGraph.
     */
    protected static void generateJoinGraphFromRelational(PlanningEnvironment environment, InfoClass info) {

        logStartRelational(info.aliasForLog);

        ReplaceQRDWithRQPQuery t1 = new ReplaceQRDWithRQPQuery();
        ProcessDataItemRefInValueSet t2 =  new ProcessDataItemRefInValueSet();
        t2.setUsedByJoinGraph();
        // Taken before the transforms, because the RQP query is later found as an ancestor of this
        // value set.
        IXQEQueryNode valueSet =  info.v5QRD.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);
        //apply the transform rule
        try {
            if (MoserCommandUtil.INFO_LOGGER.isOn()) {
                MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.START, "start RQPQuery");
            } 
            t1.apply(info.v5QRD, environment);

            if (MoserCommandUtil.INFO_LOGGER.isOn()) {
                MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.END, "end RQPQuery");
                MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.START, "start RQPDataItem");
            } 
            
            // Any exception here ends the relational step with nothing added to the graph.
            t2.apply(valueSet, environment);
            
            if (MoserCommandUtil.INFO_LOGGER.isOn()) {
                MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.END, "end RQPDataItem");
            } 
        } catch (Exception e) {
            logEndRelational(0);
            return;  
        }

        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.START, "start unwind");
        } 
        
        //unwind
        RQPQuery rqpQuery = (RQPQuery)valueSet.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        // The unwinder works on each data item separately, with a fresh loop detection chain each
        // time.
        UnwindV5BoundMultipartIdentifier t3 = new UnwindV5BoundMultipartIdentifier(new int[0]);
        t3.setUsedByJoinGraph();
        List<IXQEQueryNode> lst = rqpQuery.getDescendantsOfTypeOrdered( RQPNodeTypeEnum.RQPDATAITEM, false);
        for (IXQEQueryNode n : lst) {
            LoopDetectionChain ldc = new LoopDetectionChain();
            try {  
                t3.applyImplementation(n.getChild(0), environment, ldc);
            } catch (Exception e) {
                // An item whose expression cannot be unwound gets a NULL literal. It still appears
                // in the graph, but with no groups, and the other items go on.
                n.setChild( environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL) );
            }
        }

        if (MoserCommandUtil.INFO_LOGGER.isOn()) {
            MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.END, "end unwind");
        } 
        
        List<List<IMetadata>> allJoinPaths = null;
        // Embedded-only modules compute no joins; their connectors come from the source graph
        // loaded earlier.
        if (!info.bEmbeddedModuleOnly) {
            if (MoserCommandUtil.INFO_LOGGER.isOn()) {
                MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.START, "start all joins");
            } 
            //all joins
            InitializeFactManager t4 = new InitializeFactManager();
            Pair allJoins = new Pair();
            t4.setUsedByJoinGraph(allJoins);
            RQPFactManager rqpFactManager = rqpQuery.getFactManager();
            // Joins are searched only among two or more distinct query subjects. The fact finder
            // returns its join paths through the first slot of allJoins.
            List<IMetadata> qsSetToJoin = collectQuerySubjects(rqpQuery);
            
            if (qsSetToJoin.size() > 1) {
                t4.createFactFinder(rqpFactManager, environment, null, null, qsSetToJoin, false, null);
                allJoinPaths = (List<List<IMetadata>>)allJoins.getFirst();
            } else {
                allJoinPaths = new ArrayList<List<IMetadata>>();
            }
            
            if (MoserCommandUtil.INFO_LOGGER.isOn()) {
                MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, OperationEnum.END, "end all joins");
            } 
        }
       
        int n = generateJsonJoinGraph(environment, rqpQuery, allJoinPaths, info);
        logEndRelational(n);
            
    }

    /**
     * Appends to the arrays already in info.jJoinGraph. Items are written first, because getGroups
     * fills itemNormQS, which getJoinIds then uses to name join ends. Connectors are keyed by the
     * sorted pair of group ids, so a join seen in both directions is written once, with the
     * cardinality of the first one seen. Returns the number of connectors written here.
     */
    protected static int generateJsonJoinGraph(PlanningEnvironment environment, RQPQuery rqpQuery, List<List<IMetadata>> allJoinPaths,  InfoClass info) {
        TreeSet<String> groups = new TreeSet<String>();
        TreeMap<ModuleIdPair, String> connectors = new TreeMap<ModuleIdPair, String>();
        HashSet<MoserQuerySubject> itemNormQS = new HashSet<MoserQuerySubject>();  
    
        // Created on demand, so cached or OLAP entries already present are kept.
        JSONArray jQueryItems  = (JSONArray)(info.jJoinGraph.get(STR_QUERYITEM));
        if (jQueryItems == null) {
            jQueryItems = new JSONArray();
            info.jJoinGraph.put(STR_QUERYITEM, jQueryItems);
        }
 
        String prefix = null;
        IXQEQueryNode proj = rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
        if (proj != null) {
            IXQEQueryNode[] dataItems = proj.getChildrenOfType(RQPNodeTypeEnum.RQPDATAITEM);
            for (IXQEQueryNode n : dataItems) {
                RQPDataItem di = (RQPDataItem)n;

                String nm = di.getName();

                // The prefix comes from the first item name that MetadataUtil.isIdForPackage
                // accepts: all text up to and including its first dot, e.g. "pkgA.Sales.Qty" gives
                // "pkgA.". Items processed before it use a null prefix.
                if (prefix == null && MetadataUtil.isIdForPackage(nm)) {
                    prefix = nm.substring(0, nm.indexOf(STR_DOT) + 1);
                }

                // The groups are sorted and without duplicates, so each item lists every group
                // once.
                TreeSet<String> grps = getGroups(di, prefix, itemNormQS, info);
                
                JSONObject jQI = new JSONObject();
                JSONArray jGrps = new JSONArray();
                for (String g : grps) {
                    jGrps.add(g);
                }
                jQI.put(nm, jGrps);
                jQueryItems.add(jQI);
                // Embedded-only mode adds no new groups to the group list.
                if (!info.bEmbeddedModuleOnly) {
                    if (info.seenGroups != null) {
                        // This removal happens after the item's JSON was built, so the item still
                        // lists those groups; only the group list skips them.
                        grps.removeAll(info.seenGroups);
                    }
                    groups.addAll(grps);
                }          
            }
            
        }

         // Each relationship on each join path becomes a connector between the groups of its two
         // ends.
         if (allJoinPaths != null) {
             for (List<IMetadata> p : allJoinPaths) {
                 for (IMetadata r : p) {
                     IRelationship j = (IRelationship)r;
                     Pair leftRight = getJoinIds(j, prefix, itemNormQS);

                     String leftId = (String)leftRight.getFirst();
                     String rightId = (String)leftRight.getSecond();

                     boolean bLR = true;
                     ModuleIdPair k = null;

                     // E.g. with left "Orders" and right "Customer", "Customer" sorts first, so
                     // the key is (Customer, Orders). bLR is then false, which tells
                     // getCardinality to swap the sides.
                     if (leftId.compareTo(rightId) <= 0) {
                         k = new ModuleIdPair(leftId, rightId, null);
                     } else {
                         k = new ModuleIdPair(rightId, leftId, null);
                         bLR = false;
                     }

                     // The first relationship between two groups decides the cardinality.
                     if (connectors.containsKey(k)) {
                         continue;
                     }

                     groups.add(leftId);
                     groups.add(rightId);
                     String card = getCardinality(j, bLR);
                     connectors.put(k, card);
                 }
             }   
         }

        // Each normalised query subject seen while processing items gets a connector from each
        // parent normalisation group to its child group, with the parent side 1 and the child side
        // N.
        for (MoserQuerySubject  qsItm : itemNormQS) {
            MoserItemNormalization itemNorm = qsItm.getItemNormalization();
            // Subjects whose normalisation was generated from the primary key have no groups to
            // link.
            if (itemNorm.isGeneratedFromPrimaryKey()) {
                continue;
            }
            
            List<MoserItemNormalizationGroup> grps =  itemNorm.getMoserItemNormalizationGroups();
            for (MoserItemNormalizationGroup gp : grps) {
                List<MoserItemNormalizationGroup> pgrps =  gp.getParentGroups();
                for (MoserItemNormalizationGroup parentG : pgrps) {
                    // E.g. subject "Product" with parent group "Brand" and child "Item":
                    // "Product-Brand" sorts before "Product-Item", so the key keeps that order and
                    // the cardinality is "1:N". If the parent sorted after the child, it would be
                    // "N:1".
                    String leftId = qsItm.getName() + STR_DASH + parentG.getName();
                    String rightId = qsItm.getName() + STR_DASH + gp.getName();
                    
                    boolean bLR = true;
                    ModuleIdPair k = null;

                    if (leftId.compareTo(rightId) <= 0) {
                        k = new ModuleIdPair(leftId, rightId, null);
                    } else {
                        k = new ModuleIdPair(rightId, leftId, null);
                        bLR = false;
                    }

                    if (connectors.containsKey(k)) {
                        continue;
                    }

                    groups.add(leftId);
                    groups.add(rightId);
                    String card = null;
                    
                    if (bLR) {
                        card = STR_ONE + STR_COL + STR_N;
                    } else {
                        card = STR_N + STR_COL + STR_ONE;
                    }
                    connectors.put(k, card);
                }
            }         
        }

        // Groups are appended in sorted order after any groups already in the array.
        JSONArray jGroups = (JSONArray)(info.jJoinGraph.get(STR_GROUP));
        if (jGroups == null) {
            jGroups = new JSONArray();
            info.jJoinGraph.put(STR_GROUP, jGroups);
        }
        for (String g: groups) {
            jGroups.add(g);
        }

        JSONArray jConnectors = (JSONArray)(info.jJoinGraph.get(STR_CONNECTOR));
        if (jConnectors == null) {
            jConnectors = new JSONArray();
            info.jJoinGraph.put(STR_CONNECTOR, jConnectors);
        }

        int numConnectors = 0;
        for (Map.Entry<ModuleIdPair, String> entry : connectors.entrySet()) {
            addConnector(jConnectors, entry.getKey(), entry.getValue());
           ++numConnectors;
        }
        
        return numConnectors;
    }
    
    /**
     * Returns the distinct query subjects bound anywhere in the projection list, in the order the
     * HashSet gives.
     */
    protected static List<IMetadata> collectQuerySubjects(RQPQuery rqpQuery) {
        HashSet<IMetadata> r = new  HashSet<IMetadata>();
        IXQEQueryNode proj = rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
        if (proj != null) {
            IXQEQueryNode[] objs =proj.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
            for (IXQEQueryNode o : objs) {
                IQuerySubject qs =((V5BoundModelIdentifier)o).getQuerySubject();
                if (qs != null) {
                    r.add(qs); 
                }
            }
        }
       
       return new ArrayList<IMetadata>(r);    
    }
    
    /**
     * Returns the relationships needed to join the given entities over graph g, whose edge ids are
     * looked up in mIdToJoin. A connected graph contributes every edge. Otherwise, only components
     * that contain at least two of the entities contribute their edges.
     */
    public static Set<IMetadata> getJoinPaths(MetadataConnection mdConn, UndirectedGraph g, List<IMetadata> mEntitiesToJoin, HashMap<String, IMetadata> mIdToJoin) {
        ArrayList<Pair> entitiesToJoin = new ArrayList<Pair>();     
        for (IMetadata mdObj : mEntitiesToJoin) {
            entitiesToJoin.add(new Pair(mdConn.getID(mdObj), mdObj)) ;
        }
        
        Set<IMetadata> joinPath = new HashSet<IMetadata>();
        
        // A connected graph contributes all of its edges; otherwise only the
        // edges of components holding at least two of the given entities are used.
        if (g.isConnected()) {
            addAllEdges(g, joinPath, entitiesToJoin, mdConn, mEntitiesToJoin, mIdToJoin);          
        }
        else {
           addEdgesByForest(g, joinPath, entitiesToJoin, mdConn, mIdToJoin);
         }
        return joinPath;       
    }
    
    /**
     * Every edge id of the graph is looked up and filtered by addOneRelationship; the entity
     * arguments are not consulted.
     */
    protected static void addAllEdges(UndirectedGraph g, Set<IMetadata> joinPath, ArrayList<Pair> entitiesToJoin, MetadataConnection mdConn, List<IMetadata> mEntitiesToJoin, HashMap<String, IMetadata> mIdToJoin) {
            
        for (GraphEdge edge : g.getEdges()) {
            String joinId = edge.getEdgeId();
            addOneRelationship(mIdToJoin, joinId, joinPath);
        }  
    }
    
    /**
     * Adds the object for joinId only when it is a relationship whose two ends exist and are
     * accessible.
     */
    protected static void addOneRelationship(HashMap<String, IMetadata> mIdToJoin, String joinId, Set<IMetadata> joinPath) {
        IMetadata joinObj = mIdToJoin.get(joinId);
        if (!(joinObj instanceof IRelationship)) {
            // Sanity check
            return;
        }

        IRelationship relationship = (IRelationship) joinObj;
        IMetadata left = relationship.getLeftRefObject();
        IMetadata right = relationship.getRightRefObject();
        if (left == null || !left.isAccessible()) {
            return;
        }

        if (right == null || !right.isAccessible()) {
            return;
        }

        joinPath.add(joinObj);
    } 
    
    /**
     * Components are numbered by their position in nodeVectors, and entities are grouped by the
     * component that holds them. E.g. with components 0 = {A, B, C} and 1 = {D, E} and entities A,
     * C and D, component 0 has two entities and adds all its edges, while component 1 has one and
     * adds none.
     */
    protected static void addEdgesByForest(UndirectedGraph g, Set<IMetadata> joinPath, ArrayList<Pair> entitiesToJoin, MetadataConnection mdConn, HashMap<String, IMetadata> mIdToJoin) {
        
        ArrayList<ArrayList<String>> nodeVectors = new ArrayList<ArrayList<String>>();
        ArrayList<ArrayList<String>> edgeVectors = new ArrayList<ArrayList<String>>();
        g.getConnectedComponents(nodeVectors, edgeVectors);
        
        // Convert query subjects to forest numbers first!       
        HashMap<String, Integer> nodeToForest = new HashMap<String, Integer>();

        for (int i = 0; i < nodeVectors.size(); i++) {
            for (String nId : nodeVectors.get(i)) {
                nodeToForest.put(nId, i);
            }
        }        
        HashMap<Integer, Set<Pair>> requiredForest = new HashMap<Integer, Set<Pair>>();
        for (Pair p : entitiesToJoin) {
            String eId = (String)p.getFirst();
            // An entity that is in no component has no joins to add.
            Integer fId = nodeToForest.get(eId);
            if (fId == null) {
                // This is a disconnected entity. No requirement of
                // forest processing. Continue to next node.
                continue;
            }

            Set<Pair> entitySet = requiredForest.get(fId);
            if (entitySet == null) {
                entitySet = new HashSet<Pair>();
                requiredForest.put(fId, entitySet);
            }
            entitySet.add(p);
        }
        
        for (Map.Entry<Integer, Set<Pair>> entry : requiredForest.entrySet()) {
           Set<Pair> sEntity = entry.getValue();          
            if (sEntity.size() < 2) {
                continue;
            }            
            ArrayList<String> edgesForest =edgeVectors.get(entry.getKey());
           // Add everything to join path
            for (String joinId: edgesForest) {
                addOneRelationship(mIdToJoin, joinId, joinPath);
            }
        }
    }
    
    /**
     * Returns the group ids of the relationship's two ends. When a MoserRelationship has links and
     * an end's subject is in itemNormQS, that end is named by the normalisation group its linked
     * items share. Otherwise the subject-level id is used.
     */
    protected static Pair getJoinIds(IRelationship j, String prefix, Set<MoserQuerySubject> itemNormQS) {
        IMetadata left = j.getLeftRefObject();
        IMetadata right = j.getRightRefObject();
        
        List<MoserRelationship.MoserLink> lnk = null;
        if (j instanceof MoserRelationship) {
             lnk = ((MoserRelationship)j).getLinks();    
        }
        
        if (lnk != null && !lnk.isEmpty()) {
            String leftId = null;
            if (itemNormQS.contains(left)) {
                leftId = getGroupNameFromLink((MoserQuerySubject)left, lnk, true);
            }    
            if (leftId == null) {
                leftId =  getQuerySubjectId(left, null, prefix, null);
            }
            String rightId = null;
            if (itemNormQS.contains(right)) {
                rightId = getGroupNameFromLink((MoserQuerySubject)right, lnk, false);
            }    
            if (rightId == null) {
                rightId =  getQuerySubjectId(right, null, prefix, null);
            }
            
            return new Pair(leftId, rightId);
        }
            
        return new Pair(getQuerySubjectId(left, null, prefix, null), getQuerySubjectId(right, null, prefix, null));       
    }
    
    /**
     * Maps each link's item on the chosen side to its normalisation group and returns the group
     * only if all links agree. E.g. two links on items both in "Brand" give "Product-Brand", while
     * items in "Brand" and "Item" give null, and the caller falls back to the subject name.
     */
    protected static String getGroupNameFromLink(MoserQuerySubject qs, List<MoserRelationship.MoserLink> lnk, boolean bL) {
       String nm = null;
       for (MoserRelationship.MoserLink p : lnk) {
           String qiId = null;
           if (bL) {
               qiId = p.getLeftRefId();
           } else {
               qiId = p.getRightRefId();
           }
           
           String gName = getGroupNameForMoserQueryItem(qs, qiId, null);
           if (nm == null) {
               nm = gName;
           } else if (!nm.equals(gName)) {
               return null;
           }         
       }
       
       return nm;    
    }
    
    protected static void addConnector(JSONArray jConnectors, ModuleIdPair p, String card) {
        JSONObject jJoin = new JSONObject();
        jJoin.put("leftId", p.getFirst()); 
        jJoin.put("rightId", p.getSecond());
        jJoin.put(STR_CARD, card);
        jConnectors.add(jJoin);
    }
    
    /**
     * The empty reply is "{}", thrown as the PLN_StopJoinGraph message when bThrow is set.
     */
    protected static String returnEmptyResponse(boolean bThrow) {
        JSONObject jJoinGraph = new JSONObject();
        if (bThrow) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_StopJoinGraph, jJoinGraph.toString());
        }  
        return jJoinGraph.toString();
    }
    
    /**
     * Collects the groups of every bound identifier inside the data item's expression. An
     * identifier with a query subject gives that subject's group id. An identifier without one is
     * an OLAP object and takes the groups recorded for its full id in mapOLAPItemToGroups.
     */
    protected static TreeSet<String> getGroups(RQPDataItem di, String prefix, HashSet<MoserQuerySubject> itemNormQS, InfoClass info) {
        TreeSet<String> rt = new TreeSet<String>();
        List<IXQEQueryNode>v5Identifiers = di.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,  false);
        for(IXQEQueryNode v5Identifier: v5Identifiers) {      
            V5BoundModelIdentifier boundModelId = (V5BoundModelIdentifier)v5Identifier;
            IMetadata qs = boundModelId.getQuerySubject();
            IMetadata qi = boundModelId.getMetadata();
         
            // Without a package prefix from the projection, the alias of the object's own
            // connection is used, followed by a dot.
            String pre = prefix;
            if (pre == null && info.mcToAlias != null) {
                pre = info.mcToAlias.get(qi.getConnection());
                if (pre != null) {
                    pre += STR_DOT;
                }
            }
            
            // An OLAP identifier with no recorded groups adds none.
            if (qs == null) {
                //olap
                if (info.mapOLAPItemToGroups != null) {
                    String fullId = null;
                    if (pre != null) {
                        fullId = pre +qi.getID();
                    } else {
                        fullId = qi.getID();
                    }
                    Set<String> olapGroups =  info.mapOLAPItemToGroups.get(fullId);
                    if (olapGroups != null) {
                        rt.addAll(olapGroups);
                    }
                }
                continue;
            }
                
            String groupId = getQuerySubjectId(qs, qi, pre, itemNormQS); 
            rt.add(groupId);    
        } 
        return rt;  
    }
    
    /**
     * Returns "Subject-Group" when the subject's item normalisation, if not generated from the
     * primary key, puts qiName in a group, and records the subject in itemNormQS. Otherwise it
     * returns the plain subject name. E.g. "Product" with group "Brand" gives "Product-Brand".
     */
    protected static String getGroupNameForMoserQueryItem(MoserQuerySubject qs, String qiName, Set<MoserQuerySubject> itemNormQS) {
        MoserItemNormalization itemNorm = qs.getItemNormalization();
        if (itemNorm != null && qiName != null && !itemNorm.isGeneratedFromPrimaryKey()) {
            String grpName = itemNorm.getGroupName(qiName);
            // An item outside all normalisation groups belongs to the subject as a whole.
            if (grpName == null) {
                return qs.getName();
            }
            if (itemNormQS != null) {
                itemNormQS.add(qs);
            }
            return qs.getName() + STR_DASH + grpName;
        }
        
        return qs.getName();
    }
    
    /**
     * Module subjects are named through getGroupNameForMoserQueryItem and get no prefix. Other
     * subjects use their own id, or the id of the shortcut they were reached through, with the
     * prefix in front when one is given.
     */
    protected static String getQuerySubjectId(IMetadata qs, IMetadata qi, String prefix, Set<MoserQuerySubject> itemNormQS) {
        if (qs instanceof MoserQuerySubject ) {
            String qiName = null;
            if (qi != null) {
                qiName = qi.getName();
            }
            return getGroupNameForMoserQueryItem((MoserQuerySubject)qs, qiName, itemNormQS);
        }
        
        IShortcut sc = null;
        if (qs instanceof IAccessedViaShortcut) {
            if  (((IAccessedViaShortcut)qs).isAccessedViaShortcut()) {
                sc = ((IAccessedViaShortcut)qs).getShortcut();
            }
        }
       
        IMetadata obj = (sc != null) ? sc : qs;
        
        if (prefix != null) {
            return prefix + obj.getID();
        }
        return obj.getID();
        
    }
    
    /**
     * Builds "left:right" from the maximum cardinality of each end: N for "many" and 1 otherwise.
     * A dummy relationship is always "1:1". When bLR is false, the ends are swapped so the text
     * matches the sorted key; e.g. left many and right one give "N:1" with bLR true and "1:N" with
     * bLR false.
     */
    protected static String getCardinality(IRelationship j, boolean bLR) {
        if (j.isDummy()) {
            return STR_ONE + STR_COL + STR_ONE;
        }
        
        String left = STR_ONE;
        if (bLR) {
            String m = IRelationship.Cardinality.getMaxCard(j.getLeftCardinality());
            if ("many".equals(m)) {
                left = STR_N;
            } 
        } else {
            String m = IRelationship.Cardinality.getMaxCard(j.getRightCardinality());
            if ("many".equals(m)) {
                left = STR_N;
            } 
        }
        String right = STR_ONE;
        if (bLR) {
            String m = IRelationship.Cardinality.getMaxCard(j.getRightCardinality());
            if ("many".equals(m)) {
                right = STR_N;
            } 
        } else {
            String m = IRelationship.Cardinality.getMaxCard(j.getLeftCardinality());
            if ("many".equals(m)) {
                right = STR_N;
            } 
        }
        return left + STR_COL + right;    
    }
    
    /**
     * Wraps the JSON text in moserCommandResponse / moserCommandResult / item elements.
     */
    public static Element generateResponse(String jsonJoinGraph) {
        Element elemResponse = DocumentHelper.createElement("moserCommandResponse");
        Element elemResult = DocumentHelper.createElement("moserCommandResult");
        elemResponse.add(elemResult);

        Element elemItemEle = DocumentHelper.createElement("item");
        elemResult.add(elemItemEle);
        elemItemEle.setText(jsonJoinGraph);

        return elemResponse;
    }
    
    /**
     * Maps each item id in the JSON item list to the set of its groups. Returns null for a null or
     * empty list, or when no entry had groups. A repeated id keeps the last set.
     */
    protected static Map<String, Set<String>> getQueryItemToGroupMap(JSONArray jQI) {

        if (jQI == null || jQI.isEmpty()) {
            return null;
        }
        HashMap<String, Set<String>> r = new HashMap<String, Set<String>>(); 
        for (int i = 0; i < jQI.size(); ++i) {
           JSONObject o = (JSONObject) jQI.get(i);
           for (Object k : o.keySet()) {
               String kName = (String) k;
               JSONArray v = (JSONArray)o.get(k);
               if (v == null) {
                   continue;
               }
               HashSet<String> g = new HashSet<String>(v);
               r.put(kName, g);
           }
        }
        
        if (r.isEmpty()) {
            return null;
        }
        return r;    
    }

    /**
     * Adds connectors for module relationships that reach into a package, linking module groups to
     * package groups. It needs the DATAMODULE entry plus at least one package, the module
     * connection on the environment, and item lists on both sides.
     */
    protected static void addJoinsBetweenDataModuleAndPackage(PlanningEnvironment environment, Map<String, InfoClass> map, JSONArray jCONNECTOR) {
        if (map.size() <= 1) {
            return;
        }
        
        //get the main object
        InfoClass infoMain =  map.get(STR_MAIN);
        if (infoMain == null) {
            return;
        }
        
        JSONObject joinModule = infoMain.jJoinGraph;
        
        // The module's relationships are read from the environment's connection, which
        // getJoinGraphMetdataConnection set earlier.
        MetadataConnection metadataConnection = environment.getMetadataConnection();
        if (!(metadataConnection instanceof  MoserMetadataConnection)) {
            return;
        }
        MoserMetadataConnection mc = (MoserMetadataConnection)metadataConnection;
        
        Map<String, Set<String>> mainMp = getQueryItemToGroupMap((JSONArray)joinModule.get(STR_QUERYITEM));
        if (mainMp == null) {
            return;
        }

        //get all the object per alias
        HashMap<String, Map<String, Set<String>>> alias  = new HashMap<String, Map<String, Set<String>>>();
        for (Map.Entry<String, InfoClass>  entry : map.entrySet()) {
            String aliasName = entry.getKey();
            if (STR_MAIN.equals(aliasName)) {
                continue;
            }
            JSONObject joinFM = entry.getValue().jJoinGraph;
            Map<String, Set<String>> aMp = getQueryItemToGroupMap((JSONArray)joinFM.get(STR_QUERYITEM));
            if (aMp == null) {
                continue;
            }
            
            alias.put(aliasName, aMp);
        }   
        
        if (alias.isEmpty()) {
            return;
        }
       
        
        // go through each module join.
        HashSet<ModuleIdPair> seen =  new HashSet<ModuleIdPair>();
        // seen is shared across all relationships, so a group pair is connected once, however many
        // relationships link it.
        MoserModule topModule = mc.getModule();
        List<MoserRelationship> relationships = topModule.getRelationships();

        for (MoserRelationship j : relationships) {
            addConnectorBetweenModuleAndPackage(mainMp, alias, j, jCONNECTOR, seen);
        }
                
    } 
    
    /**
     * Handles a relationship with at least one end whose original id MetadataUtil.isIdForPackage
     * accepts. Each link pairs the group of its left item with the group of its right item. A link
     * is skipped when either item is unknown, when an item belongs to other than one group, or
     * when the pair was already seen.
     */
    protected static void addConnectorBetweenModuleAndPackage(Map<String, Set<String>> mainMp, Map<String, Map<String, Set<String>>> alias, MoserRelationship relationship,  JSONArray jCONNECTOR, Set<ModuleIdPair> seen) {
        String leftOrgId = relationship.getOriginalLeftId();
        String rightOrgId = relationship.getOriginalRightId();
        if (leftOrgId == null || rightOrgId == null) {
            return;
        }

        // When both ends are within the module, the module's own graph already covers the
        // relationship.
        boolean bLeft = MetadataUtil.isIdForPackage(leftOrgId);
        boolean bRight = MetadataUtil.isIdForPackage(rightOrgId);
        if (!bLeft && !bRight) {
            return;
        }
        List<MoserRelationship.MoserLink> links = relationship.getLinks();
        if (links == null || links.isEmpty()) {
            return;    
        }

        for (MoserRelationship.MoserLink p : links) {
          String leftQI = p.getLeftRefId();
          String rightQI = p.getRightRefId();

          String leftGrp = getQueryItemGroups(leftQI, leftOrgId, bLeft, mainMp, alias);
          String rightGrp = getQueryItemGroups(rightQI, rightOrgId, bRight, mainMp, alias);

          if (leftGrp == null || rightGrp == null) {
              continue;
          }

          boolean bLR = true;
          ModuleIdPair k = null;

          if (leftGrp.compareTo(rightGrp) <= 0) {
              k = new ModuleIdPair(leftGrp, rightGrp, null);
          } else {
              k = new ModuleIdPair(rightGrp, leftGrp, null);
              bLR = false;
          }

          if (seen.contains(k)) {
              continue;
          }

          // The cardinality belongs to the whole relationship, turned to match the sorted pair.
          String card = getCardinality(relationship, bLR);
          seen.add(k);
          addConnector(jCONNECTOR, k, card);
        }
        
    }
    
    /**
     * Looks up the single group of item qi of subject qs. For a package side, the map is the one
     * of the alias before the first dot of qs; e.g. qs "pkgA.Sales" and qi "Qty" look up
     * "pkgA.Sales.Qty" in the map of "pkgA". Module sides use mainMp. Returns null when the map or
     * item is missing, or when the item has zero or several groups.
     */
    protected static String getQueryItemGroups(String qi, String qs, boolean b, Map<String, Set<String>> mainMp, Map<String, Map<String, Set<String>>> alias) {
        String qiId =  qs + STR_DOT + qi;
        Map<String, Set<String>> mp = null;
        if (b) {
            String prefix = qs.substring(0, qs.indexOf(STR_DOT));
            mp = alias.get(prefix);
        } else {
            mp = mainMp;
        }
        
        if (mp == null) {
            return null;
        }
                
        Set<String> g = mp.get(qiId);
        if (g == null || g.size() != 1) {
           return null;
       }
        
        return g.iterator().next();      
    }

    /**
     * Starts with the cross connectors, then appends each InfoClass's items, groups and connectors
     * in map order. Nothing is deduplicated across entries.
     */
    public static JSONObject combineJoinGraph(PlanningEnvironment environment, Map<String, InfoClass> map) {
        JSONObject jJoinGraph = new JSONObject();
        JSONArray jQI = new JSONArray();
        JSONArray jGRP = new JSONArray();
        JSONArray jCONNECTOR = new JSONArray();

        addJoinsBetweenDataModuleAndPackage(environment, map, jCONNECTOR);

        for (Map.Entry<String, InfoClass>  entry : map.entrySet()) {
            JSONObject jObj = entry.getValue().jJoinGraph;

            JSONArray jItm  = (JSONArray) jObj.get(STR_QUERYITEM); 
            if (jItm != null) {
                jQI.addAll(jItm);
            }

            JSONArray jGp = (JSONArray) jObj.get(STR_GROUP);   
            if (jGp != null) {
                jGRP.addAll(jGp);
            }

            JSONArray jCon = (JSONArray) jObj.get(STR_CONNECTOR);   
            if (jCon != null) {
                jCONNECTOR.addAll(jCon);
            }
        }
        
        jJoinGraph.put(STR_QUERYITEM, jQI);
        jJoinGraph.put(STR_GROUP, jGRP);
        jJoinGraph.put(STR_CONNECTOR, jCONNECTOR);

        return jJoinGraph;
    }
    
    /**
     * A full package walk uses the collected OLAP objects; explicit mode uses only the explicit
     * OLAP ids.
     */
    protected static void addOLAPJoinGraph(PlanningEnvironment environment, InfoClass info) {
        if (!info.bNeedExplicit) {
            addOLAPJoinGraphComplete(environment, info);
        } else {
            addOLAPJoinGraphPartial(environment, info);
        }
    }
    
    /**
     * A new HierInfo gets props for a parent-child hierarchy and levelToProps otherwise; the other
     * field stays null.
     */
    protected static HierInfo getOrCreateHierInfo(Map<IHierarchy, HierInfo> hiers, IHierarchy h) {
        HierInfo info = hiers.get(h);
        if (info == null) {
            info = new HierInfo();
            hiers.put(h, info);
            if (h.isParentChild()) {
                info.props = new ArrayList<Pair>();
            } else {
                info.levelToProps = new HashMap<ILevel, List<Pair>>();
            }
        }
        return info;
    }
    
    /**
     * Registers hierarchies and levels with empty property lists, so they get groups even when
     * none of their properties was asked for.
     */
    protected static void addHierarchyLevelInfo(Map<IHierarchy, HierInfo> hiers, List<IMetadata> mds) {
        for (IMetadata md : mds) {
            if (md instanceof IHierarchy) {
                getOrCreateHierInfo(hiers, (IHierarchy)md);
            } else if (md instanceof ILevel) {
                IHierarchy h = ((ILevel)md).getHierarchy();
                HierInfo info = getOrCreateHierInfo(hiers, h);
                List<Pair> p = info.levelToProps.get((ILevel)md);
                if (p == null) {
                    info.levelToProps.put((ILevel)md, new ArrayList<Pair>());
                }
            }
        }
    }
    
    
    
    /**
     * Adds the pair to its level's list, or to a parent-child hierarchy's props. Null metadata is
     * ignored.
     */
    protected static void addHierarchyInfo(Map<IHierarchy, HierInfo> hiers, IMetadata md, Pair p) {
        if (md == null) {
            return;
        }
        
        if (md instanceof ILevel) {
            ILevel lvl = (ILevel)md;
            HierInfo info = getOrCreateHierInfo(hiers, lvl.getHierarchy());
            
            List<Pair> lst = info.levelToProps.get(lvl);
            if (lst == null) {
                lst = new ArrayList<Pair>();
                info.levelToProps.put(lvl, lst);
            }
            lst.add(p);
            return;
        }
        
        if (md instanceof IHierarchy) {
            IHierarchy h = (IHierarchy)md;
            HierInfo info = getOrCreateHierInfo(hiers, h);
            info.props.add(p);          
        }
        
    }
    
    /**
     * Sorts the explicit OLAP objects. Named sets register their levels and are kept aside,
     * measure members go to measures, other members and properties attach to their level or
     * hierarchy, and hierarchies and levels register themselves. Each level-based hierarchy then
     * gets its levels sorted by index. Returns true when the first object (the smallest id) is
     * DMR.
     */
    protected static boolean groupExplicitMetadataObjects(PlanningEnvironment env, InfoClass info, Map<IHierarchy, HierInfo> hiers, ArrayList<Pair> measures, ArrayList<Pair> namedSet) {
        Boolean bDMR = null;
        
        for (Map.Entry<String, IMetadata>  entry : info.explicitOLAPObj.entrySet()) {
            String id = entry.getKey();
            IMetadata md = entry.getValue();
            Pair p = new Pair(id, md);
       
            // DMR is decided once, by the first entry of the sorted map.
            if (bDMR == null) {
                bDMR = Boolean.valueOf(md.isDMR());
            }
            if (md instanceof INamedSet) {
                boolean[] isMeasure = {false};
                ArrayList<IMetadata> mds =  getNamedSetLevels(env, (INamedSet)md, isMeasure);
                addHierarchyLevelInfo(hiers, mds);
                namedSet.add(p);
                continue;
            }
            
            // A member without a level attaches to its hierarchy.
            if (md instanceof IMember) {
                if (((IMember)md).isMeasure()) { 
                    measures.add(p);
                    continue;
                }
                ILevel lvl = ((IMember)md).getLevel();
                if (lvl != null) {
                    addHierarchyInfo(hiers, lvl, p);
                } else {
                    addHierarchyInfo(hiers, ((IMember)md).getHierarchy(), p);
                }
                continue;
            }

            // A level-based hierarchy registers all its levels and remembers its own id as a query
            // item. A parent-child hierarchy is itself a property of its group.
            if (md instanceof IHierarchy) {
                IHierarchy h = (IHierarchy)md;
                if (h.isParentChild()) {
                    addHierarchyInfo(hiers, h, p);
                } else {
                    List<IMetadata> lvls = new ArrayList<IMetadata>(h.getLevels());
                    addHierarchyLevelInfo(hiers, lvls);
                    HierInfo hInfo = getOrCreateHierInfo(hiers, h);
                    hInfo.hierId  = id;
                }
                continue;
            }

            if (md instanceof ILevel) {
                addHierarchyInfo(hiers, md, p);
                continue;
            }


            if (md instanceof IProperty) {
                ILevel lvl = ((IProperty)md).getLevel();
                if (lvl != null) {
                    addHierarchyInfo(hiers, lvl, p);
                } else {
                    addHierarchyInfo(hiers, ((IProperty)md).getHierarchy(), p);
                }
            } 

        }

        for (Map.Entry<IHierarchy, HierInfo> hierEntry: hiers.entrySet()) {
            HierInfo hInfo = hierEntry.getValue();
            if (hInfo.levelToProps == null) {
                continue;
            }

            // E.g. levels with indexes 2, 0 and 1 come out as 0, 1, 2, top first.
            TreeMap<Integer, ILevel> sortMp = new TreeMap<Integer, ILevel>();
            for(ILevel lvl: hInfo.levelToProps.keySet()) {
                sortMp.put(Integer.valueOf(lvl.getIndex()), lvl);
            }    
            hInfo.sortedLevels = new ArrayList<ILevel>(sortMp.values());   
        }
        
        return Boolean.TRUE.equals(bDMR);
    }
    
    
    /**
     * Each id becomes an item of the single group, and the group is then added to the group list.
     */
    protected static void addPropertyIds(InfoClass info, List<Pair> properties, String groupName) {
        List<String> groupNameList = new ArrayList<String>();
        groupNameList.add(groupName);
        for (Pair aP : properties) {
            addQueryItem(info, (String) aP.getFirst(), groupNameList);
        }
        addGroup(info, groupName);
    }
    
    /**
     * All explicit measures go into one "[MEASURES]" group, prefixed when a prefix is set. Each
     * hierarchy's lowest group (its last level, or its parent-child group) is joined 1:N to it.
     * addHierarchyToJoinGraphPartial must have filled the group names first.
     */
    protected static void addExplicitMeasuresJoinGraph(List<Pair> measures, InfoClass info, Map<IHierarchy, HierInfo> hiers) {
        String measureGroup =  MEASURE_PREFIX;
        if (info.prefix != null) {
            measureGroup = info.prefix + STR_DOT + measureGroup;
        }  
                
        List<String> grps = new ArrayList<String>();
        grps.add(measureGroup);
        for (Pair o: measures) {
            addQueryItem(info,  (String)o.getFirst(), grps);
        }
        addGroup(info, measureGroup);
        
        for (Map.Entry<IHierarchy, HierInfo> hierEntry: hiers.entrySet()) {
            HierInfo hInfo = hierEntry.getValue();
            String lvlGrp = hInfo.hierGrpName;
            // Level-based hierarchies have no hierGrpName, so their last level group is used.
            if (lvlGrp == null) {
                lvlGrp = hInfo.levelGrpNames.get(hInfo.levelGrpNames.size() -1);
            }
            addOneToManyConnector(info.jJoinGraph, lvlGrp, measureGroup); 
        }
    }
    
    /**
     * Groups explicit measures by scope and gives each distinct scope a numbered group, in scope
     * sort order, joined 1:N from each group of the scope. With more than one hierarchy and no
     * scope equal to the set of lowest level groups, one more numbered group is joined from those
     * lowest groups; e.g. two scopes give [MEASURES_1] and [MEASURES_2], plus the extra
     * [MEASURES_3].
     */
    protected static void addDMRExplicitMeasuresJoinGraph(List<Pair> measures, InfoClass info, Map<IHierarchy, HierInfo> hiers) {
        TreeMap<ArrayWrapper<String>, List<Pair>> measureGroups = new TreeMap<ArrayWrapper<String>, List<Pair>>();
        
        for (Pair o: measures) {
            ArrayWrapper<String> scope = getScopePartial(hiers, (IMeasure)o.getSecond());
            List<Pair> lst = measureGroups.get(scope);
            if (lst == null) {
                lst = new ArrayList<Pair>();
                measureGroups.put(scope, lst);
            }
            lst.add(o); 
        }
        
        int i = 0;
        for (Map.Entry<ArrayWrapper<String>, List<Pair>> entry : measureGroups.entrySet()) {
            ++i;
            ArrayWrapper<String> scopeGrps = entry.getKey();
            List<Pair> measureItems = entry.getValue();
            String grpName =  DMR_MEASURE_PREFIX + i + CLOSE_BK;
            List<String> mgrps = new ArrayList<String>();
            mgrps.add(grpName);
            
            for (Pair p : measureItems) {
                addQueryItem(info, (String) p.getFirst(), mgrps);
            }
            
            addGroup(info, grpName);
            for (String lvlGrp: scopeGrps.get()) {
                addOneToManyConnector(info.jJoinGraph, lvlGrp, grpName);
            }
        }
        
        if (hiers.size() > 1) {
            TreeSet<String> lowestScope = new TreeSet<String>();
            for (HierInfo hInfo: hiers.values()) {
                lowestScope.add(hInfo.levelGrpNames.get(hInfo.levelGrpNames.size() -1));
            }
            ArrayWrapper<String> lowestGrps = new ArrayWrapper<String>(lowestScope.toArray(new String[0]));
            if (!measureGroups.containsKey(lowestGrps)) {
                ++i;
                String grpName =  DMR_MEASURE_PREFIX + i + CLOSE_BK;
                addGroup(info, grpName);
                for (String lvlGrp:lowestGrps.get()) {
                    addOneToManyConnector(info.jJoinGraph, lvlGrp, grpName);
                }
            }
        }
              
    }
    
    /**
     * Finds the level groups a measure is scoped to, for each requested hierarchy, with
     * hierarchies grouped by dimension. Without a scope relationship or a lowest level, only the
     * top requested level counts, and only if it is the root (index 0). Otherwise the deepest
     * requested level not below the lowest scoped level is used.
     */
    protected static ArrayWrapper<String> getScopePartial(Map<IHierarchy, HierInfo> hiers, IMeasure m) {
        TreeSet<String> scope = new TreeSet<String>();
        HashMap<IDimension, List<IHierarchy>> dimToHier = new HashMap<IDimension, List<IHierarchy>>();
        for (IHierarchy h: hiers.keySet()) {
            IDimension dim = h.getDimension();
            List<IHierarchy> lst = dimToHier.get(dim);
            if (lst == null) {
                lst = new ArrayList<IHierarchy>();
                dimToHier.put(dim, lst);
            }
            lst.add(h);
        }
        //getLowestLevel
        for (Map.Entry<IDimension, List<IHierarchy>> entry: dimToHier.entrySet()) {
            IScopeRelationship scopeRel = m.getScopeRelationship(entry.getKey());
            if (scopeRel == null) {
                for (IHierarchy h: entry.getValue()) {
                    HierInfo hInfo = hiers.get(h);
                    if (hInfo.sortedLevels.get(0).getIndex() == 0) {
                        scope.add(hInfo.levelGrpNames.get(0));
                    } 
                }
            } else {
                for (IHierarchy h: entry.getValue()) {
                    HierInfo hInfo = hiers.get(h);
                    ILevel lowestLevel = scopeRel.getLowestLevel(m, hInfo.sortedLevels.get(0));
                    if (lowestLevel == null) {
                        if (hInfo.sortedLevels.get(0).getIndex() == 0) {
                            scope.add(hInfo.levelGrpNames.get(0));
                        } 
                    } else {
                        int idx = lowestLevel.getIndex();
                        int scopeLvlIdx = -1;
                        // E.g. with requested indexes [0, 2, 3] and lowest scoped index 2, index 3
                        // is skipped and index 2 matches at position 1, so that level's group is
                        // used.
                        for (int i = hInfo.sortedLevels.size() -1; i >=0; --i) {
                            if (hInfo.sortedLevels.get(i).getIndex() <= idx) {
                                scopeLvlIdx = i;
                                break;
                            }
                        }
                        // When no requested level is at or above the scope, e.g. requested [2, 3]
                        // with lowest index 1, the root rule applies.
                        if (scopeLvlIdx == -1) {
                            if (hInfo.sortedLevels.get(0).getIndex() == 0) {
                                scope.add(hInfo.levelGrpNames.get(0));
                            }
                        } else {
                            scope.add(hInfo.levelGrpNames.get(scopeLvlIdx));
                        }
                    }      
                }
            } 
            
        }
        return new ArrayWrapper<String>(scope.toArray(new String[0]));    
    }
    
    /**
     * A parent-child hierarchy gets one group, named by its id, that holds its properties. A
     * level-based hierarchy gets one group per requested level in index order, each joined 1:N to
     * the next; when the hierarchy itself was asked for, it also gets an item listing all those
     * groups. lvlToGrp, when given, records each level's or hierarchy's group for named sets.
     */
    protected static void addHierarchyToJoinGraphPartial(InfoClass info, IHierarchy h, HierInfo hInfo, Map<IMetadata, String> lvlToGrp) {
        if (h.isParentChild()) {
            hInfo.hierGrpName = appendPrefix(info.prefix, h.getID());
            addPropertyIds(info, hInfo.props, hInfo.hierGrpName);
            if (lvlToGrp != null) {
                lvlToGrp.put(h, hInfo.hierGrpName);
            }

        } else {       
            String preGrp = null;
            List<String> grpNames = new ArrayList<String>();
            hInfo.levelGrpNames = new ArrayList<String>();
            for (ILevel lvl: hInfo.sortedLevels) {
                String groupName = appendPrefix(info.prefix, lvl.getID());
                hInfo.levelGrpNames.add(groupName);
                if (lvlToGrp != null) {
                    lvlToGrp.put(lvl, groupName);
                }
                addPropertyIds(info, hInfo.levelToProps.get(lvl), groupName);
                if (preGrp != null) {
                    addOneToManyConnector(info.jJoinGraph, preGrp, groupName);
                }
                preGrp = groupName;
                grpNames.add(groupName);
            }
                        
            if (hInfo.hierId != null) {
                addQueryItem(info, hInfo.hierId, grpNames);
            }                
        }
    }
    
    /**
     * The order matters: hierarchies come first, because measures need their level group names and
     * named sets need lvlToGrp.
     */
    protected static void addOLAPJoinGraphPartial(PlanningEnvironment environment, InfoClass info) {
        ArrayList<Pair> measures = new ArrayList<Pair>();
        ArrayList<Pair> namedSet = new ArrayList<Pair>();
        HashMap<IHierarchy, HierInfo> hiers = new HashMap<IHierarchy, HierInfo>();
        
        logStartDimensions(info.aliasForLog);
        boolean isDMR = groupExplicitMetadataObjects(environment, info, hiers, measures, namedSet);

        // The level-to-group map is only built when named sets are present.
        HashMap<IMetadata, String> lvlToGrp = null;
        if (!namedSet.isEmpty()) {
            lvlToGrp = new HashMap<IMetadata, String>();
        }
        
        // Pretty printing sorts hierarchies by id so the output order is stable; otherwise HashMap
        // order is used.
        if (info.bPrettyPrint) {
            TreeMap<String, IHierarchy> sortHier = new TreeMap<String, IHierarchy>();
            for (IHierarchy h : hiers.keySet()) {
                sortHier.put(h.getID(), h);
            }
            for (IHierarchy h: sortHier.values()) {
                HierInfo hInfo = hiers.get(h); 
                addHierarchyToJoinGraphPartial(info, h, hInfo, lvlToGrp);
            }
            
        } else {
            for (Map.Entry<IHierarchy, HierInfo> hierEntry: hiers.entrySet()) {
                IHierarchy h = hierEntry.getKey();
                HierInfo hInfo = hierEntry.getValue(); 
                addHierarchyToJoinGraphPartial(info, h, hInfo, lvlToGrp);
            }  
        }
      
        
        logEndDimensions(hiers.size());
        
        logStartMeasures(info.aliasForLog);
        if (!isDMR) {
            addExplicitMeasuresJoinGraph(measures, info, hiers); 
        } else {
            addDMRExplicitMeasuresJoinGraph(measures, info, hiers);
        }
        logEndMeasures(measures.size());
        
        // Each named set becomes an item in the groups of its levels, or in "[MEASURES]" when it
        // is a measure set.
        if (!namedSet.isEmpty()) {

            for (Pair o: namedSet) {
                INamedSet nmSet = (INamedSet)o.getSecond();
                boolean[] isMeasure = {false};
                ArrayList<IMetadata> mds =  getNamedSetLevels(environment, nmSet, isMeasure);  
                List<String> nmSetGrps = getGroupsFromLevel(mds, lvlToGrp, isMeasure[0]);
                addQueryItem(info, (String)o.getFirst(), nmSetGrps);
            }

        }
    }
    
    /**
     * Dimensions are processed first to fill info.dims, which measure connectors, measure scopes
     * and named-set groups then read. Measures use the DMR scheme when the first measure dimension
     * is DMR.
     */
    protected static void addOLAPJoinGraphComplete(PlanningEnvironment environment, InfoClass info) {
        ArrayList<TopObject> measures = new ArrayList<TopObject>();
        ArrayList<TopObject> namedset = new ArrayList<TopObject>();
         
        logStartDimensions(info.aliasForLog);
        int nDims = 0;
        // Anything that is not a dimension here is a named set or a named-set calculation.
        for (TopObject p : info.olapObjects) {
            IMetadata mdObj = p.obj;
            if (MetadataType.DIMENSION.equals(mdObj.getObjectType())) {
                IDimension dim = (IDimension)mdObj;
                if (dim.isMeasuresDimension()) {
                    measures.add(p);
                } else {
                    addDimensionJoinGraph(environment, p, info);
                    ++nDims;
                }
            } else {
                namedset.add(p);
            }
        }
        
        logEndDimensions(nDims);
        
        logStartMeasures(info.aliasForLog);
        int nMeasures = 0;
        if (!measures.isEmpty()) {
            if (measures.get(0).obj.isDMR()) {
                nMeasures = addDMRMeasuesJoinGraph(measures, info); 
            } else {
                nMeasures = addAllMeasuresJoinGraph(measures, info);
            }
        }
        logEndMeasures(nMeasures);
        
        // Top-level named sets take their groups from the levels of every processed dimension.
        if (!namedset.isEmpty()) {
            HashMap<IMetadata, String> lvlToGrp = new HashMap<IMetadata, String>();
            for (DimInfo dimInfo : info.dims.values()) {
                getLevelToGroupMap(lvlToGrp, dimInfo);
            }

            for (TopObject o: namedset) {
                if (!info.generator.isVisible(o.obj, o.inShortcut)) {
                    continue;
                }

                INamedSet nmSet = (INamedSet)o.obj;
                boolean[] isMeasure = {false};
                ArrayList<IMetadata> mds =  getNamedSetLevels(environment, nmSet, isMeasure);  
                List<String> nmSetGrps = getGroupsFromLevel(mds, lvlToGrp, isMeasure[0]);
                String id = nmSet.getID();
                // When reached through a shortcut, the item is named by the shortcut's id.
                if (!o.obj.equals(o.orgObj)) {
                    id = o.orgObj.getID();
                }
                addQueryItem(info, id, nmSetGrps);
            }
        }
        
          
    }
    
    /**
     * Adds groups for each visible hierarchy of a visible dimension, then items for the named sets
     * found inside it. Only dimensions that produced at least one group are stored in info.dims.
     */
    protected static void addDimensionJoinGraph(PlanningEnvironment env, TopObject dimObj, InfoClass info) {
        if (!info.generator.isVisible(dimObj.obj, dimObj.inShortcut)) {
            return;
        }
        
        DimInfo dimInfo = new DimInfo(); 
        dimInfo.dim = (IDimension)dimObj.obj;
        dimInfo.orgObj = dimObj.orgObj;

        if (!dimObj.obj.equals(dimObj.orgObj)) {
            //accessed via shortcut: resolve the dimension through the shortcut's hierarchy
           List<IHierarchy> hiers =  dimInfo.dim.getHierarchies();
           if (!hiers.isEmpty()) {
               // When reached through a shortcut, the dimension is swapped for the one found by
               // binding the first hierarchy's id rewritten under the shortcut's id. If that
               // binding gives no hierarchy, the target dimension is kept.
               String hId = hiers.get(0).getID();
               hId = replaceFirstTwo(dimObj.orgObj.getID(), hId);
               IMetadata md = info.mc.bindMetadataReference(hId);
               if (md instanceof IHierarchy) {
                   dimInfo.dim = ((IHierarchy)md).getDimension();
               }
           }    
        }
        
        List<IHierarchy> hiers = dimInfo.dim.getHierarchies();
        boolean b = false;
        for (IHierarchy hier: hiers) {
            if (!info.generator.isPropertyWithVisibleRoles(hier)) {
                continue;
            }
            if (hier.isParentChild()) {
                b = addParentChildHierarchy(info, hier, dimInfo) || b;
            } else {
                b = addLevelHierarchy(info, hier, dimInfo) ||b;
            }
        } 
        
        // b is true when any hierarchy added groups; a parent-child hierarchy always does.
        if (b) {
            if (!dimInfo.namedSet.isEmpty()) {
                HashMap<IMetadata, String> lvlToGrp = new HashMap<IMetadata, String>();
                getLevelToGroupMap(lvlToGrp, dimInfo);
            
                for (IMetadata md: dimInfo.namedSet) {
                    INamedSet nmSet = (INamedSet)md;
                    boolean[] isMeasure = {false};
                    ArrayList<IMetadata> mds =  getNamedSetLevels(env, nmSet, isMeasure);  
                    List<String> nmSetGrps = getGroupsFromLevel(mds, lvlToGrp, isMeasure[0]);
                    addQueryItem(info, nmSet.getID(), nmSetGrps);
                   
                }  
                
            }
            // Stored under the id of the dimension actually used, which after the shortcut swap
            // differs from the target's id.
            info.dims.put(dimInfo.dim.getID(), dimInfo); 
        } 
    }
    
    /**
     * Returns the levels, or the parent-child hierarchy, whose groups a named set belongs to, and
     * sets isMeasure[0] for a measure set. The cube is the cube of the set's dimension, or else
     * the first cube of its connection. ROLAP sets are analysed through their expression, other
     * sets through their hierarchy.
     */
    protected static ArrayList<IMetadata> getNamedSetLevels(PlanningEnvironment env, INamedSet nmSet, boolean[] isMeasure) {
        ArrayList<IMetadata> mds =  new ArrayList<IMetadata>();
        isMeasure[0] = false;
        
        ICube cube = null;
        if (nmSet.getDimension() == null) {
            cube = nmSet.getConnection().getCubes()[0];
        } else {
            cube = nmSet.getDimension().getCube();
        }
        // A failed ROLAP analysis gives an empty list, so the set gets no groups.
        if (cube.getModelDataSource().isROLAP()) {
            if (!getLevelsFromROLAPNamedSetExpr(env, nmSet, mds, new LoopDetectionChain(), isMeasure)) {
                return new ArrayList<IMetadata>();
            }
        } else {
            //MDX
            IHierarchy nmHier = nmSet.getHierarchy();
            // Measure sets get no levels; the caller puts them in the measure group.
            if (nmHier.getDimension().isMeasuresDimension()) {
                //measure.
               isMeasure[0] = true;
            } else if (nmHier != null && nmHier.isParentChild()) {
                mds.add(nmHier);
            } else {
                List<ILevel> lvls = nmSet.getLevels();
                for (ILevel l : lvls) {
                    mds.add(l);
               }
            }
        }
        
        return mds;
    }
    
    /**
     * Wraps the named set under a head function, then expands and binds it with
     * unwindAndBindNamedSet. If the result is a simple node projecting exactly one hierarchy, it
     * adds the levels that node projects, or flags a measure hierarchy. Any exception gives false.
     */
    protected static boolean getLevelsFromROLAPNamedSetExpr(PlanningEnvironment env, INamedSet nmSet, ArrayList<IMetadata> mds, LoopDetectionChain chain, boolean[] isMeasure){
        boolean bR = false;
        isMeasure[0] = false;
        try {
            IXQEQueryNode root = env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_HEAD_FCN);
            V5BoundModelIdentifier nmSetNode = (V5BoundModelIdentifier)env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
            nmSetNode.setMetadata(nmSet);
            root.addChild(nmSetNode);
            ExpandRolapNamedSetMultiPartIdentifier t1 = new ExpandRolapNamedSetMultiPartIdentifier();
            int[] passNumbers = {0};
            BindV5MemberUniqueName t2 = new BindV5MemberUniqueName(passNumbers);
            // bR is false when unwinding was refused by the loop detection chain.
            bR = unwindAndBindNamedSet(env, nmSetNode, chain, t1, t2);
            if (bR) {
                IXQEQueryNode c = root.getChild(0);
                if (c.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {                               
                    V5SimpleNode node = (V5SimpleNode) c;
                    MDXHierInfo h = node.getHierarchyInfo();
                    // More than one projected hierarchy gives true with no levels.
                    if (h.getNumProjectedHierarchies() == 1) {
                        MDXLevelInfo contextLevel = new MDXLevelInfo();
                        IHierarchy hierarchy = h.getProjectedHierarchy(0);
                        if (hierarchy.getDimension().isMeasuresDimension()) {
                            isMeasure[0] = true;
                        } else {
                            // The default member's level serves as the context level for working
                            // out the projected levels.
                            contextLevel.addProjectedHierarchy(hierarchy.getDefaultMember().getLevel());
                            ArrayList<V5SimpleNode> fncs = new ArrayList<V5SimpleNode>();
                            MDXLevelInfo levelInfo = node.getHierarchyLevelInfo(contextLevel, fncs);

                            List<ILevel> levels = levelInfo.getProjectedLevels(hierarchy);
                            for (ILevel lInfo: levels) {
                                if (lInfo instanceof MDXLevelInfo.LevelInfo) {
                                    mds.add(((MDXLevelInfo.LevelInfo)lInfo).getLevel());
                                }
                            }
                            
                        }
                    }
                }
          
            }
            
            return bR;
        } 
        catch (Exception e){
            return false;
        }

    }

    /**
     * Expands a named-set node in place and binds its identifiers. It then recurses into nested
     * named-set calculations and binds member unique names. A push refused by the loop detection
     * chain makes it return false.
     */
    protected static boolean unwindAndBindNamedSet(PlanningEnvironment env, V5BoundModelIdentifier nmSetNode, LoopDetectionChain ldc, ExpandRolapNamedSetMultiPartIdentifier t1, BindV5MemberUniqueName t2){
        String idToPush = nmSetNode.getIdentifier();
        if (!ldc.push(idToPush)){
            return false; 
        }
        IXQEQueryNode p = nmSetNode.getParent();

        t1.apply(nmSetNode, env);
        RQPUtilities.bindV5MultiPartIdentifierToModel (p,env);
        IXQEQueryNode[] allV5NodesToBind = p.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
        for (IXQEQueryNode v5Node : allV5NodesToBind) {
            V5BoundModelIdentifier c = (V5BoundModelIdentifier)v5Node;          
            IMetadata metaData = c.getMetadata();
            // Only namedSet calculations are expanded again.
            if (metaData.getObjectType() == MetadataType.CALCULATION){
                String calcType = ((ICalculation)metaData).getCalcType();
                if (calcType.equals("namedSet")) {
                    if (!unwindAndBindNamedSet(env, c, ldc, t1, t2)){
                        return false;
                    }
                }
            }
        }

        IXQEQueryNode[] muns = p.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME, true);
        for (IXQEQueryNode mn : muns) {
            t2.apply(mn, env);
        }
        ldc.pop();
        return true;
    }
    
    /**
     * A measure set maps to "[MEASURES]" alone; otherwise levels without a recorded group are
     * dropped.
     */
    protected static List<String> getGroupsFromLevel(List<IMetadata> lvls, HashMap<IMetadata, String> lvlToGrp, boolean isMeasure) {
        ArrayList<String> rt = new ArrayList<String>();
        if (isMeasure) {
            rt.add(MEASURE_PREFIX);
        } else {
            for (IMetadata l: lvls) {
                String g = lvlToGrp.get(l);
                if (g != null ) {
                    rt.add(g);
                }
            }  
        }
        
        return rt;
    }
    
    /**
     * Flattens each hierarchy's (group, level) pairs into a level-to-group map.
     */
    protected static void getLevelToGroupMap(HashMap<IMetadata, String> lvlToGrp, DimInfo dimInfo) {
        for (List<Pair> lst : dimInfo.hierToLevels.values()) {
           for (Pair p : lst) {
               lvlToGrp.put((IMetadata)p.getSecond(), (String)p.getFirst());
           }
        } 
    }
  
    
    /**
     * Puts every property under the hierarchy, and the hierarchy itself, into one group named by
     * the hierarchy id. It records that pair in dimInfo and queues the named sets found on the
     * way. Always returns true.
     */
    protected static boolean addParentChildHierarchy(InfoClass info, IHierarchy hier, DimInfo dimInfo) {
        ArrayList<IMetadata> properties = new ArrayList<IMetadata>();
        collectProperties(info, hier, properties, dimInfo.namedSet);
        properties.add(hier);

        String groupName = appendPrefix(info.prefix, hier.getID());
        List<Pair> groups = new ArrayList<Pair>();
        groups.add(new Pair(groupName, hier));
        dimInfo.hierToLevels.put(hier, groups);

        addProperties(info, properties, groupName);
        return true;
    } 
    
    /**
     * E.g. prefix "pkgA" and id "X" give "pkgA.X"; a null prefix returns id unchanged.
     */
    protected static String appendPrefix(String prefix, String id) {
        if (prefix == null) {
            return id;
        }
        return prefix + STR_DOT + id;
    }
    
    /**
     * Appends one {id: [groups]} entry. The id gets the prefix, but the group names are used as
     * given, since callers build them already prefixed.
     */
    protected static void addQueryItem(InfoClass info, String objID, List<String> groupName) {
        JSONArray jQI = (JSONArray)(info.jJoinGraph.get(STR_QUERYITEM));
        if (jQI == null) {
            jQI =  new JSONArray();
            info.jJoinGraph.put(STR_QUERYITEM, jQI);
        }

        JSONObject aQI = new JSONObject();
        
        JSONArray grps = new JSONArray();
        for (String g : groupName) {
            grps.add(g);
        }
        
        String propName = appendPrefix(info.prefix, objID);
        aQI.put(propName, grps);
        jQI.add(aQI);
    }
    
    protected static void addGroup(InfoClass info, String groupName) {
        JSONArray jGPS = (JSONArray)(info.jJoinGraph.get(STR_GROUP));
        if (jGPS == null) {
            jGPS =  new JSONArray();
            info.jJoinGraph.put(STR_GROUP, jGPS);
        }
        jGPS.add(groupName);   
    }

    protected static void addProperties(InfoClass info, ArrayList<IMetadata> properties, String groupName) {
        List<String> groupNameList = new ArrayList<String>();
        groupNameList.add(groupName);
        for (IMetadata aP: properties) {
            addQueryItem(info, aP.getID(), groupNameList);
        }
        addGroup(info, groupName);
    }
    
    /**
     * For each level that passes visibility, in getLevels order, adds a group holding its
     * properties and the level, and joins the previous level's group to it 1:N. E.g. visible
     * levels Year and Month give a group for each, a "1:N" connector from Year to Month, and a
     * hierarchy item listing both groups. Returns false, recording nothing, when no level is
     * visible.
     */
    protected static boolean addLevelHierarchy(InfoClass info, IHierarchy hier, DimInfo dimInfo) {
        String preGrp = null;
        
        List<Pair> groups = new ArrayList<Pair>();
        List<String> grpNames = new ArrayList<String>();
        
        List<ILevel> levels = hier.getLevels();
        for (ILevel lvl : levels) {
            if (!info.generator.isPropertyWithVisibleRoles(lvl)) {
                continue;
            }
            
            //'collect properties'
            ArrayList<IMetadata> properties = new ArrayList<IMetadata>();
            collectProperties(info, lvl, properties, dimInfo.namedSet);
            properties.add(lvl);

            String groupName = appendPrefix(info.prefix, lvl.getID());
            grpNames.add(groupName);
            groups.add(new Pair(groupName, lvl));
            
            addProperties(info, properties, groupName);
            
            if (preGrp != null) {
               addOneToManyConnector(info.jJoinGraph, preGrp, groupName);
            }

            preGrp = groupName;
        } 
        // With no visible level there is no hierarchy item and no entry in dimInfo.
        if (groups.isEmpty()) {
            return false;
        }
        addQueryItem( info, hier.getID(), grpNames);
        dimInfo.hierToLevels.put(hier, groups);
        return true;
    }
    
    /**
     * Writes left and right as given, with "1:N". Unlike the relational connectors, these are not
     * sorted or deduplicated.
     */
    protected static void addOneToManyConnector(JSONObject rt, String left, String right) {
        JSONArray jconn = (JSONArray)(rt.get(STR_CONNECTOR));
        if (jconn == null) {
            jconn =  new JSONArray();
            rt.put(STR_CONNECTOR, jconn);
        }
        addConnector(jconn, new ModuleIdPair(left, right, null), STR_ONE + STR_COL + STR_N); 
    }
    
    /**
     * Keeps the name parts of id after the first two, each rebuilt with createSingleNamePart, and
     * appends them with dots to dimID; e.g. an id of three parts becomes dimID plus "." plus its
     * third part. An id that does not parse or has two parts or fewer comes back unchanged, as it
     * does when dimID is null.
     */
    protected static String replaceFirstTwo(String dimID, String id) {
        String rt = id;
        if (dimID != null) {
            String[] nameParts = UniqueNameParser.parseNoThrow(id);
            if (nameParts != null) {
                if (nameParts.length > 2) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 2; i < nameParts.length; ++i) {
                        sb.append(STR_DOT);
                       sb.append(UniqueNameGenerator.createSingleNamePart(nameParts[i]));
                    }
                    rt = dimID + sb.toString();
                }
            }
        }
        
        return rt;
    }
    
    /**
     * Collects properties and named sets under obj, depth first. An object that fails the role
     * visibility test is skipped along with its whole subtree.
     */
    protected static void collectProperties(InfoClass info, IMetadata obj, ArrayList<IMetadata> properties, ArrayList<IMetadata> namedset) {
        if (!info.generator.isPropertyWithVisibleRoles(obj)) {
            return;
        }
        
        MetadataType tp = obj.getObjectType();
        if (tp == MetadataType.QUERY_ITEM && obj instanceof IProperty) {
            properties.add(obj);
        } else  if (tp == MetadataType.NAMED_SET)  {
            namedset.add(obj);
        } 
        List<IMetadata> children = obj.getChildMetadataObjects();
        if (children != null && !children.isEmpty()) {
            for (IMetadata c: children) {
                collectProperties(info, c, properties, namedset);
            } 
        } 
    }
    
     /**
      * Returns the visible members of every hierarchy of a measure dimension; any other dimension
      * gives an empty list. When reached through a shortcut, each member id is rewritten under the
      * shortcut's id and bound again, and members that do not bind to a member are dropped.
      */
     protected static List<IMember> getMeasures(InfoClass info, IMetadata dim, IMetadata sc) {
        ArrayList<IMember> rt = new ArrayList<IMember>();
        if (!(dim instanceof IMeasureDimension)) {
            return rt;
        }
        
        IDimension mDim = (IDimension)dim;
        List<IHierarchy> hiers = mDim.getHierarchies();
        if (hiers.isEmpty()) {
            return rt;
        }
        
        String scID = null;
        if (!dim.equals(sc)) {
            scID = sc.getID();
        } 
        
        for (IHierarchy h: hiers) {
            IMember[] members = h.getMembers();
            if (members != null) {
                for (IMember m : members) {
                    if (scID != null) {
                        String mId = replaceFirstTwo(scID, m.getID());
                        IMetadata md = info.mc.bindMetadataReference(mId);
                        if (md instanceof IMember) {
                            m = (IMember)md;
                        } else {                  
                            m = null;
                        }   
                    }
                    if (m != null && info.generator.isPropertyWithVisibleRoles(m)){ 
                        rt.add(m);
                    }
                }  
            } 
        }
        
        return rt;        
    }
    
    /**
     * Puts all visible measures into one "[MEASURES]" group, prefixed when a prefix is set. If any
     * measure was found, it joins the lowest level group of every hierarchy of every processed
     * dimension 1:N to that group. Returns the number of measure items.
     */
    protected static int addAllMeasuresJoinGraph(List<TopObject> measures, InfoClass info) {
        int rt = 0;
        String measureGroup =  MEASURE_PREFIX;
        if (info.prefix != null) {
            measureGroup = info.prefix + STR_DOT + measureGroup;
        }  
                
        List<String> grps = new ArrayList<String>();
        grps.add(measureGroup);
        
        boolean b = false;
        
        for (TopObject o: measures) {
            if (!info.generator.isVisible(o.obj, o.inShortcut)) {
                continue;
            }
            
            List<IMember> measureMembers = getMeasures(info, o.obj, o.orgObj);
            b = !measureMembers.isEmpty() || b;
            
            for (IMetadata m: measureMembers) {
                addQueryItem(info, m.getID(), grps);
                ++ rt;
            }
        }
        
        if (b) {
            addGroup(info, measureGroup);
            for (DimInfo d : info.dims.values()) {
                for (List<Pair> lvls: d.hierToLevels.values()) {
                   // The last pair is the lowest level; a parent-child hierarchy has a single
                   // pair.
                   String lvlGrp = (String)lvls.get(lvls.size() -1).getFirst(); 
                   addOneToManyConnector(info.jJoinGraph, lvlGrp, measureGroup);               
                }    
            }
        }  
        return rt;
    }
    
    /**
     * Groups visible measures by their scope and gives each distinct scope a numbered
     * "[MEASURES_i]" group, in scope sort order, joined 1:N from every level group of that scope.
     * Returns the number of measure items.
     */
    protected static int addDMRMeasuesJoinGraph(List<TopObject> measures, InfoClass info) {
        int rt = 0;
        
        TreeMap<ArrayWrapper<String>, List<IMember>> measureGroups = new TreeMap<ArrayWrapper<String>, List<IMember>>();
        
        for (TopObject o: measures) {
            if (!info.generator.isVisible(o.obj, o.inShortcut)) {
                continue;
            }
            
            List<IMember> measureMembers = getMeasures(info, o.obj, o.orgObj);
           
            for (IMember m:measureMembers) {
                ArrayWrapper<String> scope = getScope(info, (IMeasure)m);  
                List<IMember> lst = measureGroups.get(scope);
               if (lst == null) {
                   lst = new ArrayList<IMember>();
                   measureGroups.put(scope, lst);
               }
               lst.add(m); 
            } 
          
        }
        
        int i = 0;
        
        for (Map.Entry<ArrayWrapper<String>, List<IMember>> entry : measureGroups.entrySet()) {
            ++i;
            ArrayWrapper<String> scopeGrps = entry.getKey();
            List<IMember> measureItems = entry.getValue();
            String grpName =  DMR_MEASURE_PREFIX + i + CLOSE_BK;
            List<String> mgrps = new ArrayList<String>();
            mgrps.add(grpName);
            
            for (IMember p : measureItems) {
                addQueryItem(info, p.getID(), mgrps);
                ++rt;
            }
            
            addGroup(info, grpName);
            for (String lvlGrp: scopeGrps.get()) {
                addOneToManyConnector(info.jJoinGraph, lvlGrp, grpName);
            }
        }
        
        return rt;
    }
    
    /**
     * For each processed dimension and each of its hierarchies, picks one level group. That is the
     * top group when the measure has no scope relationship with the dimension; otherwise it is the
     * group of the measure's lowest level, or the top group when that level has no group. The
     * sorted result is the key that groups measures.
     */
    protected static ArrayWrapper<String> getScope(InfoClass info, IMeasure m) {
        TreeSet<String> scope = new TreeSet<String>();
        
        for (Map.Entry<String, DimInfo> entry: info.dims.entrySet()) {
            DimInfo dimInfo = entry.getValue();
            
            //get scope Dimension
            IScopeRelationship scopeRel = m.getScopeRelationship(dimInfo.dim);
            
            //get scope level
            if (scopeRel == null) {
                for (List<Pair> lvls : dimInfo.hierToLevels.values()) {
                    scope.add((String)lvls.get(0).getFirst()); 
                }
            } else {
                for (List<Pair> lvls: dimInfo.hierToLevels.values()) {
                    // E.g. with groups for Year, Quarter and Month, a lowest level of Quarter
                    // gives the Quarter group, and a lowest level of Day, which has no group,
                    // gives Year.
                    ILevel lowestLevel = scopeRel.getLowestLevel(m, (ILevel)lvls.get(0).getSecond());
                    String lvlGrp = (String)lvls.get(0).getFirst(); 
                    for (Pair p: lvls) {
                        if (p.getSecond().equals(lowestLevel)) {
                            lvlGrp = (String)p.getFirst(); 
                            break;
                        }
                    }
                    scope.add(lvlGrp);
                }   
            }
            
        }
        
        return new ArrayWrapper<String>(scope.toArray(new String[0]));  
    }
    
    
    /**
     * Builds a graph from an InfoClass whose relObjects and olapObjects are already filled, using
     * a fresh planning environment. Returns the JSON text, or null when there is nothing to build
     * or anything fails.
     */
    public static String preloadJoinGraph(ExecutionEnvironment execEnv, InfoClass info) {

        RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
        String module = info.getMetadataConnection().getModelName();
        logStartPreloading(module);
        try {
            PlanningEnvironment planEnv =  QueryPlanner.setupEnvironment(reqEnv);
            MetadataConnection mc = info.getMetadataConnection();
            planEnv.setMetdataConnection(mc);
            Locale moduleExpressionLocale = mc.getExpressionLocale();
            if (moduleExpressionLocale != null) {
                reqEnv.setExpressionLocale(moduleExpressionLocale);
            }
            XQENodeFactory factory = planEnv.getNodeFactory();
            V5QuerySet querySet = createV5QuerySet(factory, planEnv, mc.getModelName());

            createV5QueryAndQRD(mc, querySet, factory, info);

            // The staged relational objects become data items; prefixTrim applies when set.
            int nQI = addRelationalDataItems(info, factory);

            if (nQI == 0) {
                removeQueryAndQRD(info);
            }

            // With no relational items and no OLAP objects there is no graph.
            if (nQI == 0 && !info.hasOLAPObject()) {
                logEndPreloading(module, false);
                return null;
            }

            JSONObject jJoinGraph = generateJoinGraph(planEnv, info);
            logEndPreloading(module, true);
            return  jJoinGraph.toString();

        } catch(Exception e) {
            // no preloaded join graph on failure
            logEndPreloading(module, false);
            return null;
        }  
    }
}
