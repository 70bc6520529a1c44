package com.norbevia.xqe.transformation.moser.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.modquery.ModDataItem;
import com.norbevia.xqe.ast.v5.modquery.ModDataItems;
import com.norbevia.xqe.ast.v5.modquery.ModFilter;
import com.norbevia.xqe.ast.v5.modquery.ModFilterCompare;
import com.norbevia.xqe.ast.v5.modquery.ModFilterFacets;
import com.norbevia.xqe.ast.v5.modquery.ModFilterNulls;
import com.norbevia.xqe.ast.v5.modquery.ModFilterRange;
import com.norbevia.xqe.ast.v5.modquery.ModFilterStringCompare;
import com.norbevia.xqe.ast.v5.modquery.ModQuery;
import com.norbevia.xqe.ast.v5.modquery.ModQueryUtil;
import com.norbevia.xqe.ast.v5.modquery.ModSort;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5InRangeExpression;
import com.norbevia.xqe.ast.v5Exp.V5LiteralRange;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5StringFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.FloatType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.SmallintType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.types.TinyintType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS.CreateV5QueryForDynamicSQS;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqemoser.MoserBaseMetadata;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModule;
import com.norbevia.xqemoser.MoserQueryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * class containing a set of utilities to convert a set of MOSER related modQuery nodes
 * to V5Query push down model 
 *
 *
 */
public final class ConvertModQueryToV5QueryUtil {

    /**
     * Property key set to TRUE on literals built while the compared operand's data type was still
     * unknown, so their type can be corrected once the real type is known.
     */
    public static final String NEED_TO_ADJUST_DATATYPE = "needToAdjustDataType"; //$NON-NLS-1$
    public static final String MODQUERY_TO_V5QUERY_APPLIED = "modQueryToV5QueryApplied"; //$NON-NLS-1$

    public static final String SINGLE_QUOTE = "'"; //$NON-NLS-1$
    public static final String CLOSING_BRACE = ")"; //$NON-NLS-1$
    public static final String LIST_SEPARATOR = ";"; //$NON-NLS-1$
    public static final String OPEN_NOT_CLAUSE = "NOT ("; //$NON-NLS-1$
    /**
     * Wraps parameter names on both sides, so a filter parameter named p becomes the parameter
     * value "?p?".
     */
    public static final String QUESTION_MARK = "?"; //$NON-NLS-1$
    public static final String IS_NULL = " is null"; //$NON-NLS-1$

    /**
     * Property key on mod attribute and measure nodes that holds the V5DataItem built from them;
     * convertSort and convertModSortBy read it to learn which data item to sort by.
     */
    public static final String PROP_DATA_ITEM = "associatedV5DataItem"; //$NON-NLS-1$
    /**
     * Property key set to true on a data item that was created only to carry the expression of a
     * modSortBy child.
     */
    public static final String PROP_CREATED_FOR_MOD_SORT_BY = "createdForModSortBy"; //$NON-NLS-1$
    /**
     * Property key under which the modDataItems node holds its name-to-V5DataItem map;
     * getGroupRollupFromDetailRow reads it to inherit rollup settings for summaries.
     */
    public static final String PROP_NAME_TO_DATA_ITEMS = "nameToDataItemsMap"; //$NON-NLS-1$

    public static final String STR_NAME = "name"; //$NON-NLS-1$
    public static final String DOT = "."; //$NON-NLS-1$

    /**
     * Suffix of negated string-compare operators: an operator ending in these three characters has
     * them removed and the remaining comparison is wrapped in NOT.
     */
    protected static final String NOT = "Not"; //$NON-NLS-1$
    /**
     * Value of the caseInsensitive property that causes both operands of a string comparison to be
     * wrapped in a lower-case function.
     */
    public static final String YES = "yes"; //$NON-NLS-1$
    /**
     * Wildcard that convertOperator places before, after or around a value to build a LIKE
     * pattern.
     */
    protected static final String PERCENT = "%"; //$NON-NLS-1$
    /**
     * Native name given to every in-range expression built for a range filter.
     */
    protected static final String IN_RANGE = "in_range"; //$NON-NLS-1$

    /**
     * Message used when a modFilter does not have exactly one child, the one shape
     * convertModFilterToBinaryV5DetailFilter can convert.
     */
    protected static final String STR_ERROR = "invalid modFilter as it does not have exactly one child"; //$NON-NLS-1$


    public static enum ModQueryStatus {
        MODQUERY_COMPLETE,
        MODQUERY_IN_PROCESS,
    }

    /**
     * Get the modQuery which the qrd references.
     * @param qrd
     * @return modQuery node
     */
    public static ModQuery getReferencedModQuery(V5QueryResultDefinition qrd) {
        // Sibling modQuery nodes are searched only when the result definition sits directly under
        // the query set; any other parent yields null.
        IXQEQueryNode parent = qrd.getParent();
        // parent must be the query set
        if (parent != null && parent.getType() == V5NodeTypeEnum.QUERYSET) {
            // A result definition that names no query refers to no modQuery, so there is nothing
            // to look up.
            String refQName = qrd.getRefQueryProperty();
            if (refQName == null) {
                return null;
            }
            IXQEQueryNode[] modQueries = parent.getChildrenOfType(V5NodeTypeEnum.MODQUERY);
            for (IXQEQueryNode q: modQueries) {
                ModQuery modQuery = (ModQuery)q;
                // Matching is on the "name" property and the first modQuery with that name wins;
                // if none matches the loop ends and null is returned.
                if (refQName.equals(modQuery.getPropertyValue("name"))) { //$NON-NLS-1$
                    return modQuery;
                }
            }
        }
        return null;
    }

    /**
     * Get a list of dataItem names referenced by a qrd
     * @param qrd
     * @return a list of dataItem names
     */
    public static Set<String> getReferencedDataItemNames(V5QueryResultDefinition qrd) {
        // A TreeSet keeps the names sorted and drops duplicates, so a data item referenced by both
        // a value set and a sort item appears once.
        TreeSet<String> rt = new TreeSet<String>();
        // value sets, data item refs and sort items
        int[] types = new int[] {V5NodeTypeEnum.VALUESET, V5NodeTypeEnum.DATAITEMREF, V5NodeTypeEnum.SORTITEM};
        IXQEQueryNode[] nodes = qrd.getDescendantsOfTypes(types, false);
        String diRef = null;

        // Each of the three node kinds contributes the one data item name it references; a node
        // with a null reference adds nothing.
        for (IXQEQueryNode node: nodes) {
            int t = node.getType();
            switch(t) {
            case V5NodeTypeEnum.SORTITEM:
            {
                V5SortItem sortItem = (V5SortItem)node;
                diRef = sortItem.getRefDataItem();
                if (diRef != null) {
                    rt.add(diRef);
                }
                break;
            }
            case V5NodeTypeEnum.DATAITEMREF:
            {
                V5DataItemRef dataItemRef = (V5DataItemRef)node;
                diRef = dataItemRef.getDataItemRefProperty();
                if (diRef != null) {
                    rt.add(diRef);
                }
                break;
            }
            case V5NodeTypeEnum.VALUESET:
            {
                V5ValueSet vs = (V5ValueSet)node;
                diRef = vs.getRefDataItemProperty();
                if (diRef != null) {
                    rt.add(diRef);
                }
                break;
            }
            default:
                break;
            }
        }

        return rt;
    }

    /**
     * check whether one need to switch metadata connection
     * @param environment
     * @param querySet
     * @return true need to switch, false otherwise
     */
    public static boolean needToSwitchMetadataConnection(
            PlanningEnvironment environment, V5QuerySet querySet) {
        // One path per referenced modQuery, falling back to the query set model path when a
        // modQuery has no metadataPath of its own.
        Set<String> modules = getMetadataPathFromReferencedModQuery(querySet);
        // No result definition refers to a modQuery, so the current connection stays.
        if (modules.isEmpty()) {
            return false;
        }
        String topModelPath = querySet.getModelPath();
        // Two or more distinct model paths always need handling by switchMetadataConnection, which
        // then either fails or turns on multi-model mode.
        if (modules.size() > 1) {
            return true;
        }
        // With exactly one path a switch is needed only when it differs from the model the query
        // set already uses.
        return !modules.contains(topModelPath);

    }

    /**
     * Switch metadata connection
     * @param environment
     * @param querySet
     */
    public static void switchMetadataConnection(PlanningEnvironment environment, V5QuerySet querySet) {
        // Expects at least one path: with an empty set the iterator().next() call below throws
        // NoSuchElementException, so this is called after needToSwitchMetadataConnection returned
        // true.
        Set<String> modules = getMetadataPathFromReferencedModQuery(querySet);
        // Several models in one query set are rejected for the execute and validate operations;
        // for any other operation multi-model mode is turned on and no single connection is chosen
        // here.
        if (modules.size() > 1) {
            String cmd = environment.getRequestEnvironment().getOperationName();
            if ("execute".equals(cmd) || //$NON-NLS-1$
                "validate".equals(cmd)) { //$NON-NLS-1$
                throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedMultiModels, modules.toString());
            }

            // Returns early because in multi-model mode generateV5QueryFromModQuery pushes a
            // connection per modQuery instead.
            environment.enableMultiModelForQuery();
            return;
        }

        // Exactly one path remains, so it becomes the model for the whole request.
        String modelPath = modules.iterator().next();
        // The true flag and the "MOSER" type are passed straight to MetadataService; the
        // connection returned replaces the environment's current one.
        MetadataConnection metadataConnection = MetadataService.getInstance().getConnection(
                "MOSER", //$NON-NLS-1$
                modelPath,
                environment.getExecutionEnvironment(),
                true);
        // Both the planning environment and the request environment must agree on the model path,
        // so both are updated.
        environment.setMetdataConnection(metadataConnection);
        environment.getRequestEnvironment().setModelPath(modelPath);

        // keep the original model path of the query set
        String org = querySet.getModelPath();
        querySet.setPropertyValue("modelPath", modelPath); //$NON-NLS-1$
        if (org != null) {
            querySet.setPropertyValue("orgModelPath", org);   //$NON-NLS-1$
        }
    }

    /**
     * Looks among the query set's direct modQuery children by getName(); the first match wins and
     * null means no such query. The name must not be null, since equals is called on it.
     */
    protected static ModQuery getModQueryByName(V5QuerySet querySet, String name) {
        IXQEQueryNode[] modQueries = querySet.getChildrenOfType(V5NodeTypeEnum.MODQUERY);

        for (IXQEQueryNode c: modQueries) {
            ModQuery modQuery = (ModQuery)c;

            if (name.equals(modQuery.getName())) {
                return modQuery;
            }
        }

        return null;

    }


    /**
     * Collects the distinct model paths needed by the query result definitions that are direct
     * children of the query set. Example: two definitions referencing modQueries whose
     * metadataPath are "A" and absent, with query set model "A", give {"A"}, size 1, so no
     * multi-model handling is needed.
     */
    protected static Set<String> getMetadataPathFromReferencedModQuery(V5QuerySet querySet) {
        TreeSet<String> rt = new TreeSet<String>();
        IXQEQueryNode[] qrds = querySet.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        ModQuery refModQUery;
        for (IXQEQueryNode c: qrds) {
            V5QueryResultDefinition qrd = (V5QueryResultDefinition)c;
            String modQueryName = qrd.getRefQueryProperty();
            // Definitions with no refQuery, or naming an unknown modQuery, add nothing to the set.
            refModQUery = modQueryName != null ? getModQueryByName(querySet, modQueryName) : null;
            if (refModQUery != null) {
                String metadataPath = (String)refModQUery.getPropertyValue("metadataPath");    //$NON-NLS-1$
                if (metadataPath != null) {
                    rt.add(metadataPath);
                }
                else {
                    // A modQuery without metadataPath runs against the query set's model, so that
                    // path is counted for it.
                    rt.add(querySet.getModelPath());
                }
            }
        }

        return rt;
    }



    /**
     * Returns a connection for modelPath and makes it the environment's current connection. The
     * connection the environment reports for a null path is reused when its model name already
     * equals modelPath; otherwise a new one is fetched and installed.
     */
    protected static MetadataConnection ensureMetadataConnectionModelPath(PlanningEnvironment environment, String modelPath) {
        MetadataConnection mc = environment.getMetadataConnectionMetadataPath(null);

        if (mc != null &&
            modelPath.equals(mc.getModelName())) {
            return mc;
        }

        // Fetching a new connection also resets the request model path, so later lookups on the
        // request environment see the same model.
        mc = getOrAddMetadataConnection(environment, modelPath);

        environment.setMetdataConnection(mc);
        environment.getRequestEnvironment().setModelPath(modelPath);
        return mc;
    }

    /**
     * Gets a "MOSER" connection for modelPath from MetadataService, timing the call under the
     * "mfwRequest" metric.
     */
    protected static MetadataConnection getOrAddMetadataConnection(PlanningEnvironment environment, String modelPath){
        RequestEnvironment requestEnv = environment.getRequestEnvironment();
        ExecutionEnvironment execEnv = requestEnv.getExecutionEnvironment();
        MetricsService.startCollectingMetric(requestEnv, "mfwRequest"); //$NON-NLS-1$
        MetadataConnection mc = MetadataService.getInstance().getConnection(
                "MOSER", //$NON-NLS-1$
                modelPath,
                execEnv,
                true);
        MetricsService.endCollectingMetric(requestEnv, "mfwRequest"); //$NON-NLS-1$
        return mc;
    }

    /**
     * Caches connections per metadataPath in the environment: the first request for a path fetches
     * and registers the connection, later ones return the registered one.
     */
    protected static MetadataConnection getOrAddMetadataConnectionForMetadataPathModQuery(PlanningEnvironment environment, String metadataPath) {
        MetadataConnection mc = environment.getMetadataConnectionMetadataPath(metadataPath);

        if (mc != null) {
            return mc;
        }

        mc = getOrAddMetadataConnection(environment, metadataPath);
        environment.addMetadataConnectionMetadataPath(metadataPath, mc);
        return mc;
    }








    /**
     * Creates the empty V5Query for a modQuery: chooses the connection, adds a bound source and a
     * selection, and adds the query to the query set. Results come back through one-element
     * arrays: query[0] gets the new query and metadataConnection[0] the connection to bind items
     * with. The returned context is non-null only in multi-model mode and must be closed by the
     * caller.
     */
    protected static MetadataConnectionContext generateV5QueryFromModQuery(
            PlanningEnvironment environment,
            ModQuery modQuery,
            V5QuerySet querySet,
            V5Query[] query,
            MetadataConnection[] metadataConnection) {

        XQENodeFactory nodeFactory = environment.getNodeFactory();
        // The query node is created first so both branches below can set its metadataPath.
        query[0] = (V5Query)nodeFactory.createNode(V5NodeTypeEnum.QUERY);


        String metadataPath = (String)modQuery.getPropertyValue("metadataPath");    //$NON-NLS-1$
        String modelPath = querySet.getModelPath();

        // The query set's model connection is made current in both modes, so it is the global
        // connection even when this modQuery uses another model.
        MetadataConnection globalMC = ensureMetadataConnectionModelPath(environment, modelPath);
        MetadataConnectionContext mc = null;
        // In multi-model mode each modQuery gets its own connection context pushed on the
        // environment.
        if (environment.isMultiModelForQueryEnabled()) {
            // A modQuery on a different model gets its connection registered before the push, so
            // the push can find it.
            if (metadataPath != null &&
                !metadataPath.equals(modelPath)) {
                getOrAddMetadataConnectionForMetadataPathModQuery(environment, metadataPath);
            }

            mc = environment.pushMetadataConnectionContext(metadataPath);
            // After the push the environment reports the pushed model's path, which is recorded as
            // the query's metadataPath.
            metadataPath = environment.getModelPath();
            query[0].setPropertyValue("metadataPath", metadataPath);    //$NON-NLS-1$
            metadataConnection[0] = mc.getMetadataConnection();
        }
        else {
            // Without multi-model mode a modQuery on a model other than the query set's is
            // rejected, with both paths named in sorted order.
            if (metadataPath != null &&
                !metadataPath.equals(modelPath)) {
                TreeSet<String> modules = new TreeSet<String>();
                modules.add(metadataPath);
                modules.add(modelPath);
                throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedMultiModels, modules.toString());
            }

            // Single-model mode binds everything with the query set's current connection.
            metadataConnection[0] = globalMC;

            // orgModelPath exists only after switchMetadataConnection; the query is stamped with
            // its metadataPath only when that differs from the model the query set originally
            // named. Example: orgModelPath "X" and metadataPath "Y" stamp "Y".
            String org = (String)querySet.getPropertyValue("orgModelPath"); //$NON-NLS-1$
            if (metadataPath != null &&
                org != null &&
                !metadataPath.equals(org)) {
                query[0].setPropertyValue("metadataPath", metadataPath);    //$NON-NLS-1$
            }
        }

        // The query is attached before its children so descendants can find the query set and
        // query through ancestor lookups.
        querySet.addChild(query[0]);

        // The V5Query takes the modQuery's name, so result definitions that refer to the modQuery
        // by name now also find this query.
        query[0].setPropertyValue(STR_NAME, modQuery.getPropertyValue(STR_NAME));

        // The source describes the model of the chosen connection, which may be the per-query
        // connection in multi-model mode.
        V5Source source = (V5Source)nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
        query[0].setPropertyValue("sourceModule", true);
        query[0].addChild(source);
        source.setModel(metadataConnection[0].getModelName());
        source.setModelType(metadataConnection[0].getModelType());

        // Every data source of the model is registered with the execution environment; a null list
        // registers none.
        List<IModelDataSource> dataSources = metadataConnection[0].getModelDataSources();
        RequestEnvironment requestEnv = environment.getRequestEnvironment();
        ExecutionEnvironment execEnv = requestEnv.getExecutionEnvironment();
        if (dataSources != null) {
            for (int i = 0; i < dataSources.size(); i++) {
                IModelDataSource modelDS = dataSources.get(i);
                execEnv.getOrAddDataSource(modelDS);
            }
        }

        // The source is marked bound since its model comes straight from a live connection.
        source.setIsBound();

        IXQEQueryNode selection = nodeFactory.createNode(V5NodeTypeEnum.SELECTION);
        query[0].addChild(selection);

        // Only a false autoSummary is copied; otherwise the selection keeps its own default.
        if (!modQuery.getAutoSummary()) {
            ((V5Selection)selection).setAutoSummary(false);
        }

        return mc;
    }


    /**
     * convert a simple modQuery to V5Query
     * @param environment
     * @param modQuery
     * @param qrd
     */
    public static void convertSimpleModQueryToV5Query(
            PlanningEnvironment environment,
            ModQuery modQuery,
            V5QueryResultDefinition qrd) {


        // The result definition's parent is expected to be the query set, as
        // needToSwitchMetadataConnection and switchMetadataConnection also assume.
        V5QuerySet querySet = (V5QuerySet)qrd.getParent();
        MetadataConnectionContext mc = null;
        // One-element arrays receive the query and connection that generateV5QueryFromModQuery
        // creates.
        V5Query[] v5Query = new V5Query[] {null};
        MetadataConnection[] metadataConnection = new MetadataConnection[] {null};


        // The try/finally makes sure a pushed connection context is closed even when conversion
        // throws.
        try {

            mc = generateV5QueryFromModQuery(
                    environment,
                    modQuery,
                    querySet,
                    v5Query,
                    metadataConnection);

            V5Selection selection = v5Query[0].getV5Selection();

            XQENodeFactory nodeFactory = environment.getNodeFactory();
            Map<String, V5DataItem> nameToDataItemMap = new HashMap<String, V5DataItem>();
            // The modDataItems child is used without a null check, so every modQuery converted
            // here must have one.
            IXQEQueryNode modDataItems = modQuery.getFirstChildByType(V5NodeTypeEnum.MODDATAITEMS);
            // The map is stored on the node before the loop because summary conversion inside the
            // loop reads it; it is filled in document order, so a summary only inherits the rollup
            // of items converted before it.
            modDataItems.setPropertyValue("nameToDataItemsMap", nameToDataItemMap);    //$NON-NLS-1$

            for (IXQEQueryNode modItem: modDataItems.getChildren()) {
                String dataItemName = (String)modItem.getPropertyValue(STR_NAME);
                // A data item may already exist because a summary earlier in the loop created an
                // empty one for the name it references.
                V5DataItem dataItem = getOrCreateV5DataItem(nodeFactory, selection, dataItemName);
                // Facet sorts are added only for non-list result definitions.
                convertModDefinitionToV5(dataItem, modItem, nodeFactory, metadataConnection[0], !qrd.isList());
                nameToDataItemMap.put(dataItemName, dataItem);
                // attributes are not aggregated
                if("attribute".equals(dataItem.getPropertyValue("modType"))){ //$NON-NLS-1$ //$NON-NLS-2$
                    dataItem.setAggregateProperty("none"); //$NON-NLS-1$
                }
            }

            // The detail sort list has no data item of its own; its MODDETAILSORT entries become
            // sort items on the value sets of the referenced data items.
            IXQEQueryNode detailSortListNode = modQuery.getFirstChildByType(V5NodeTypeEnum.MODDETAILSORTLIST);
            if (detailSortListNode != null) {
                convertModDefinitionToV5(null, detailSortListNode, nodeFactory, metadataConnection[0], false);
            }

            // Filters are converted last so every data item they reference already exists in the
            // selection with its modType set.
            IXQEQueryNode modFilters = modQuery.getFirstChildByType(V5NodeTypeEnum.MODFILTERS);
            if (modFilters != null) {
                for (IXQEQueryNode modFilter : modFilters.getChildren()) {
                    // A filter is converted when its use property is absent or anything other than
                    // disabled.
                    String use = (String) modFilter.getPropertyValue("use"); //$NON-NLS-1$
                    // only convert filters that are not disabled
                    if (use == null || !use.equals(ModFilter.USE_DISABLED)) {
                        // Collects every data item the filter references, then rejects summaries
                        // and decides whether the filter applies after auto aggregation.
                        List<String> dataItems = new ArrayList<String>();
                        getFilteredDataItems(modFilter, dataItems);
                        validateFilteredDataItems(dataItems, nameToDataItemMap);
                        boolean isPostAutoAggregateFilter = isPostAutoAggregateFilter(dataItems, qrd, nameToDataItemMap);
                        
                        //setDetail filter on the V5Query
                        V5DetailFilter detailFilter = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
                        v5Query[0].addChild(detailFilter);

                        // copy use attribute, if present
                        if (use != null) {
                            if (use.equals(ModFilter.USE_REQUIRED)) {
                                detailFilter.setUseProperty("required"); //$NON-NLS-1$
                            } else if (use.equals(ModFilter.USE_OPTIONAL)) {
                                detailFilter.setUseProperty("optional"); //$NON-NLS-1$
                            }
                        }

                        detailFilter.setPostAutoAggregation(isPostAutoAggregateFilter);

                        //convert mod filter to binary expression
                        convertModFilterToBinaryV5DetailFilter(environment, v5Query[0], detailFilter, (ModFilter) modFilter, nodeFactory, metadataConnection[0], null);                 
                    }
                }
            }
        }

        finally {

            // mc is non-null only in multi-model mode, where a context was pushed for this
            // modQuery.
            if (mc != null) {
                mc.close();
            }
        }
    }

    /**
     * Returns the selection's data item with that name or creates an empty one carrying only the
     * name; the caller is expected to add its expression.
     */
    public static V5DataItem getOrCreateV5DataItem(
            XQENodeFactory nodeFactory,
            V5Selection selection,
            String dataItemName) {
        V5DataItem dataItem = selection.getDataItemByRefName(dataItemName);
        if (dataItem == null) {
            // does not exist yet -> create empty data item
            dataItem =  (V5DataItem)nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            selection.addChild(dataItem);
            dataItem.setPropertyValue(STR_NAME, dataItemName);
        }
        return dataItem;
    }


    /**
     * A filter counts as post-auto-aggregation when each referenced data item is a measure that
     * the result definition projects; mixing such measures with anything else throws. Example: a
     * filter on a projected measure and an attribute sets true on the first name, then false
     * differs and the exception is raised.
     */
    private static boolean isPostAutoAggregateFilter(
            List<String> dataItems,
            V5QueryResultDefinition qrd,
            Map<String, V5DataItem> nameToDataItemMap) {

        // Null until the first name is examined, so the first item sets the expected kind and
        // every later item must match it.
        Boolean isPostAutoAggregate = null;

        //we consider a filter post-auto aggregate when all of its data items are projected measures.
        for (String name : dataItems) {

            // A name missing from the map, or with another modType, or not projected, counts as
            // not a projected measure.
            V5DataItem dataItem = nameToDataItemMap.get(name);
            boolean isProjectedMeasure = false;
            if (dataItem != null &&
                dataItem.getPropertyValue("modType") != null && //$NON-NLS-1$
                dataItem.getPropertyValue("modType").equals("measure") && //$NON-NLS-1$ //$NON-NLS-2$
                isDataItemProjected(name, qrd)) {

                isProjectedMeasure = true;

            }

            if (isPostAutoAggregate == null) {
                isPostAutoAggregate = isProjectedMeasure;
            }
            else if (isProjectedMeasure != isPostAutoAggregate) {
                // All referenced items must agree because the detail filter gets a single
                // post-aggregation flag.
                throw new XQERuntimeException(
                        XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "The filter is not supported, at least one projected measure is " + //$NON-NLS-1$
                        "filtered in combination with a non-projected measure or attribute."); //$NON-NLS-1$
            }
        }

        return isPostAutoAggregate;
    }

    /**
     * Throws an error if we encounter a filter that references a summary data item.
     * 
     * @param dataItemNames
     * @param nameToDataItemMap
     * @throws XQERuntimeException if the filter references a summary
     */
    private static void validateFilteredDataItems(
            List<String> dataItemNames,
            Map<String, V5DataItem> nameToDataItemMap) {

        // Any referenced item whose modType is "summary" stops the conversion; names missing from
        // the map are ignored.
        for (String name : dataItemNames) {

            V5DataItem dataItem = nameToDataItemMap.get(name);
            if (dataItem != null &&
                dataItem.getPropertyValue("modType") != null && //$NON-NLS-1$
                dataItem.getPropertyValue("modType").equals("summary")){ //$NON-NLS-1$ //$NON-NLS-2$

                throw new XQERuntimeException(
                        XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "Filters referencing summary data items are not supported."); //$NON-NLS-1$

            }
        }
    }

    /**
     * Walks the whole subtree under the modFilter depth-first, adding each refDataItem found in
     * document order; duplicates are kept and the modFilter's own property is not read.
     */
    protected static void getFilteredDataItems(IXQEQueryNode modFilter, List<String> dataItems) {

        for (IXQEQueryNode child : modFilter.getChildren()) {

            if (child.getPropertyValue("refDataItem") != null) { //$NON-NLS-1$
                dataItems.add((String) child.getPropertyValue("refDataItem")); //$NON-NLS-1$
            }
            // Recurses into every child, so references nested under logical groupings are found
            // too.
            getFilteredDataItems(child, dataItems);
        }

    }
    
    

    /**
     * A data item is projected when any data item ref or value set anywhere under the result
     * definition names it.
     */
    private static boolean isDataItemProjected(
            String dataItem,
            V5QueryResultDefinition qrd) {

        IXQEQueryNode[] dataItemRefs = qrd.getDescendantsOfType(
                V5NodeTypeEnum.DATAITEMREF,
                false);

        for (IXQEQueryNode dataItemRef : dataItemRefs) {

            // Data item refs are compared without a null check on their reference, unlike the
            // value sets below.
            if (((V5DataItemRef)dataItemRef).getDataItemRefProperty().equals(dataItem)) {
                return true;
            }
        }

        IXQEQueryNode[] valueSets = qrd.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);

        for (IXQEQueryNode valueSet : valueSets) {

            // Value sets may have no refDataItem, so a null is skipped rather than compared.
            if (((V5ValueSet)valueSet).getRefDataItemProperty() != null  &&
                ((V5ValueSet)valueSet).getRefDataItemProperty().equals(dataItem)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Always throws, with the given node type in the message; callers use 0 when the value is an
     * operator string rather than a type.
     */
    private static void throwUnsupported(int type) {
        throw new XQERuntimeException(
                XQEMessageKeys.GEN_NotYetSupported_INTERNAL,
                "modFilter type '" + type + "' not supported yet."); //$NON-NLS-1$ //$NON-NLS-2$
    }


    /**
     * Converts the single child expression of a modFilter and adds it to the
     * given DetailFilter node.
     *
     * @param environment
     * @param v5Query
     * @param detailFilter
     * @param modFilter
     * @param nodeFactory
     * @param metadataConnection
     * @param refs          if not null, data items not contained here are bound directly to the model
     */
    protected static void convertModFilterToBinaryV5DetailFilter(PlanningEnvironment environment,
                                                                 V5Query v5Query,
                                                                 V5DetailFilter detailFilter,
                                                                 ModFilter modFilter,
                                                                 XQENodeFactory nodeFactory,
                                                                 MetadataConnection metadataConnection,
                                                                 Set<String> refs) {

        // A modFilter must hold exactly one child expression, which becomes the detail filter's
        // expression.
        if (modFilter.getNumberChildren() != 1) {
            throw new XQERuntimeException(
                    XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    STR_ERROR);
        }

        IXQEQueryNode child = modFilter.getChild(0);
        int type = child.getType();

        IXQEQueryNode v5Expr = null;

        // Each mod filter kind has its own builder; the default case throws, so v5Expr is never
        // null when it is added below.
        switch (type) {
            case V5NodeTypeEnum.MODFILTERCOMPARE:
                v5Expr = convertFilterCompareToV5BinaryExpression(
                        environment, v5Query, (ModFilterCompare) child, nodeFactory, metadataConnection, refs);
                break;

            case V5NodeTypeEnum.MODFILTERFACETS:
                v5Expr = convertFilterFacetsToV5BinaryExpression(
                        environment, v5Query, (ModFilterFacets) child, nodeFactory, metadataConnection, refs);
                break;

            case V5NodeTypeEnum.MODFILTERSTRINGCOMPARE:
                v5Expr = convertFilterStringCompareToV5BinaryExpression(
                        environment, v5Query, (ModFilterStringCompare) child, nodeFactory, metadataConnection, refs);
                break;

            case V5NodeTypeEnum.MODFILTERRANGE:
                v5Expr = convertFilterRangeToV5BinaryExpression(
                        environment, v5Query, (ModFilterRange) child, nodeFactory, metadataConnection, refs);
                break;

            case V5NodeTypeEnum.MODFILTERNULLS:
                v5Expr = convertFilterNullsToV5BinaryExpression(v5Query, (ModFilterNulls) child, nodeFactory, metadataConnection, refs);
                break;

            default:
                throwUnsupported(type);
                break;
        };
        detailFilter.addChild(v5Expr);
    }

    /**
     * Builds the left operand of a filter. With non-null refs and a name outside refs the operand
     * is the expression itself rather than a reference: a copy of the query's data item
     * expression, or a model identifier bound from the modDataItem definition. Otherwise it is a
     * bound reference to the query's data item, which must exist.
     */
    protected static V5SimpleNode createDataItemRef(
            XQENodeFactory nodeFactory,
            V5Query v5Query,
            String dataItemName,
            Set<String> refs,
            ModQuery modQuery,
            MetadataConnection metadataConnection) {

        if (refs != null && !refs.contains(dataItemName)) {
            // A data item already in the query supplies its expression; a deep copy keeps the
            // original under its data item.
            V5DataItem v5DI = v5Query.getDataItemByName(dataItemName);
            if (v5DI != null) {
                return (V5SimpleNode) nodeFactory.deepCopyNode(v5DI.getChild(0));
            }
            ModDataItem modItem = modQuery.getModDataItemByName(dataItemName);
            // The definition is the first child of the modDataItem's first child; only attribute
            // and measure definitions can be bound directly.
            IXQEQueryNode def = modItem.getChild(0).getChild(0);

            int tp = def.getType();
            // only attributes and measures can be bound directly
            if (tp == V5NodeTypeEnum.MODATTRIBUTE ||  tp == V5NodeTypeEnum.MODMEASURE) {
                String modRef = (String)def.getPropertyValue("refModelItem"); //$NON-NLS-1$
                return createV5BoundModelIdentifierForMetadata(modRef, nodeFactory, metadataConnection);
            }
            else {
                // Summaries and other computed definitions cannot be bound to the model, so such a
                // filter is rejected.
                throw new XQERuntimeException(
                        XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "Complex filter is not supported."); //$NON-NLS-1$
            }
        }

        V5DataItem di = v5Query.getDataItemByName(dataItemName);

        // The reference is a plain in-query reference, so isQueryRefItem is set to FALSE.
        V5BoundDataItemReference ref = CreateV5QueryForDynamicSQS.createV5QueryRefItem(nodeFactory, di, v5Query.getV5QueryName());
        ref.setPropertyValue("isQueryRefItem",Boolean.FALSE);    //$NON-NLS-1$
        // Marks the data item as used by the filter, so it is not treated as unreferenced.
        di.setIsReferenced();

        return ref;
    }




    /**
     * Normalises the operand type used to build filter literals. A null type becomes the default
     * string type and sets bAdjustLater[0], so literals are marked for later adjustment; small and
     * tiny integers widen to integer and float widens to double; any other type is returned
     * unchanged.
     */
    protected static IDataType ensureNotNullDataType(IDataType dataType, boolean [] bAdjustLater) {
        if (dataType == null) {
            // we don't have the datatype
            // set it to string for now
            // we will set the datatype later


            bAdjustLater[0] = true;
            return StringType.DEFAULTSTRINGTYPE;
        }
        else {
            // Example: a tinyint column compared with "300" gets an integer literal type, so the
            // value is not forced into the narrower type.
            if (dataType instanceof SmallintType ||
                dataType instanceof TinyintType) {
                return IntegerType.INTEGERTYPE;
            }

            if (dataType instanceof FloatType) {
                return DoubleType.DOUBLETYPE;
            }
        }

        return dataType;
    }


    /**
     * Creates a parameter node whose value is the "?name?" string; module path and model filter
     * item are set only when given.
     */
    protected static IXQEQueryNode createV5Parameter(
            XQENodeFactory nodeFactory,
            String name,
            String metadataPath,
            String moduleItem) {
        V5Parameter v5Param = (V5Parameter)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_PARAMETER);
        v5Param.setValue(name);
        if (metadataPath != null) {
            v5Param.setModulePath(metadataPath);
        }

        if (moduleItem != null) {
            v5Param.setModelFilterItem(moduleItem);
        }

        return v5Param;
    }

    /**
     * Builds the right-hand value of a comparison. With b true the operand type is unknown, so a
     * literal is created with the placeholder type and marked NEED_TO_ADJUST_DATATYPE. With b
     * false, text, blob and clob types get a literal holding the raw string; every other type has
     * the string parsed as an expression.
     */
    protected static IXQEQueryNode createV5Literal(
            PlanningEnvironment environment,
            XQENodeFactory nodeFactory,
            String value,
            IDataType dt,
            boolean b) {

        // Example: "10" compared with an integer operand falls through to parsing, while "10"
        // compared with a varchar operand stays a string literal.
        if (!b) {
            if (dt.isTextType() ||
                dt.isBlob() ||
                dt.isClob()) {
                V5LiteralValue literal = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
                setDataTypeAndValueInV5LiteralValue(literal, dt, value, false);
                return literal;
            }
        }
        else {
            V5LiteralValue literal = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
            setDataTypeAndValueInV5LiteralValue(literal, dt, value, true);
            literal.setPropertyValue(NEED_TO_ADJUST_DATATYPE, Boolean.TRUE);
            return literal;
        }

        // Parsing uses the request's expression locale, so numeric and date text follows that
        // locale's format.
        return RQPUtilities.createV5ValueExpression(
                    value,
                    environment,
                    null,
                    environment.getRequestEnvironment().getExpressionLocale());

    }

    /**
     * Sets type and value on the literal and returns true, or returns false and leaves it
     * untouched for types other than text, blob and clob when no later adjustment is pending.
     */
    public static boolean setDataTypeAndValueInV5LiteralValue(
            V5LiteralValue literal,
            IDataType dt,
            String value,
            boolean bAdjustLater) {
        // A type due for later adjustment is stored as given, with no length check.
        if (bAdjustLater) {
            literal.setDataType(dt);
            literal.setValue(value);
            return true;
        }

        if (dt.isTextType()) {
            // Text types are widened to fit the value. Example: a type of length 5 and the value
            // "abcdefgh" give a varchar of length 8.
            if (dt.getLength() < value.length()) {
                dt = DataTypeFactory.getVarcharType(value.length());
            }
            literal.setDataType(dt);
            literal.setValue(value);
            return true;
        }

        if (dt.isBlob() ||
                dt.isClob()) {
            literal.setDataType(dt);
            literal.setValue(value);
            return true;
        }

        return false;
    }



    /**
     * Returns OR(v5Expr, IS NULL(copy of firstOp)), so rows where the operand is null also pass.
     * The copy gives the null test its own operand node, separate from the one callers add to
     * v5Expr afterwards; callers fill v5Expr after wrapping, which works because the OR holds that
     * same node.
     */
    protected static IXQEQueryNode createOrForIncludeNulls(
            XQENodeFactory nodeFactory,
            IXQEQueryNode v5Expr,
            IXQEQueryNode firstOp) {

        IXQEQueryNode firstOp1 = nodeFactory.deepCopyNode(firstOp);        
        IXQEQueryNode isNull = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP);
        isNull.addChild(firstOp1);

        V5LogicalExpression v5Or = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        // OR
        v5Or.setSubType(V5LogicalExpression.SUBTYPE_OR);
        v5Or.addChild(v5Expr);
        v5Or.addChild(isNull);
        return v5Or;

    }

    /**
     * Resolves the identifier used to tie a parameter to a model item. A bound data item reference
     * is first replaced by the expression it references; only a bound model identifier whose
     * metadata is Moser metadata yields an id, anything else yields null.
     */
    protected static String getIdForExpression(V5SimpleNode node, MetadataConnection metadataConnection) {

        if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
            V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference)node;
            node = dataItemRef.getReferencedExpression();
        }

        if (node.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
            return null;
        }

        IMetadata meta = ((V5BoundModelIdentifier)node).getMetadata();

        if (meta instanceof MoserBaseMetadata) {
            return ((MoserBaseMetadata)meta).getIdForExpression();
        }

        return null;

    }

    /**
     * Converts a comparison filter on one data item into a comparison expression, optionally ORed
     * with a null test.
     */
    protected static IXQEQueryNode convertFilterCompareToV5BinaryExpression(
            PlanningEnvironment environment,
            V5Query v5Query,
            ModFilterCompare filterDef,
            XQENodeFactory nodeFactory,
            MetadataConnection metadataConnection,
            Set<String> refs) {

        boolean parameterized = filterDef.getBooleanPropertyValue("parameterized", Boolean.FALSE); //$NON-NLS-1$
        String parameterName = (String)filterDef.getPropertyValue("parameterName"); //$NON-NLS-1$
        String dataItemName = (String)filterDef.getPropertyValue("refDataItem"); //$NON-NLS-1$
        String op = (String)filterDef.getPropertyValue("operator"); //$NON-NLS-1$

        V5ComparisonExpression v5Expr = (V5ComparisonExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);

        // The six operator names map to the six comparison subtypes; any other name leaves the
        // subtype the factory gave the node.
        if (op.equals("equal")) { //$NON-NLS-1$
            v5Expr.setSubType(V5ComparisonExpression.SUBTYPE_EQUAL);
        }
        else if (op.equals("notEqual")) { //$NON-NLS-1$
            v5Expr.setSubType(V5ComparisonExpression.SUBTYPE_NOTEQUAL);
        }
        else if (op.equals("greaterThan")) { //$NON-NLS-1$
            v5Expr.setSubType(V5ComparisonExpression.SUBTYPE_GREATER);
        }
        else if (op.equals("greaterThanEqual")) { //$NON-NLS-1$
            v5Expr.setSubType(V5ComparisonExpression.SUBTYPE_GREATEREQUAL);
        }
        else if (op.equals("lessThan")) { //$NON-NLS-1$
            v5Expr.setSubType(V5ComparisonExpression.SUBTYPE_LESS);
        }
        else if (op.equals("lessThanEqual")) { //$NON-NLS-1$
            v5Expr.setSubType(V5ComparisonExpression.SUBTYPE_LESSEQUAL);
        }


        // The enclosing modQuery is passed so an operand outside refs can be bound from its
        // definition.
        V5SimpleNode firstOp = createDataItemRef(nodeFactory, v5Query, dataItemName, refs, (ModQuery)filterDef.getAncestorOfType(V5NodeTypeEnum.MODQUERY), metadataConnection);

        // One-element array written by ensureNotNullDataType and read when the literal is built.
        boolean [] bAdjustLater = new boolean[] {false} ;
        IDataType dt = ensureNotNullDataType(firstOp.getDataType(), bAdjustLater);

        IXQEQueryNode secondOp = null;

        // A parameterized filter compares with "?name?" instead of a literal, tied to the query's
        // metadata path and to the model item id of the operand.
        if (parameterized) {
            String pname = QUESTION_MARK + parameterName + QUESTION_MARK;

            secondOp = createV5Parameter(
                    nodeFactory,
                    pname,
                    v5Query.getMetadataPath(),
                    getIdForExpression(firstOp, metadataConnection));
        }
        else {
            // The literal is built with the normalised type and the adjust flag from
            // ensureNotNullDataType.
            String value = (String)filterDef.getPropertyValue("filterValue"); //$NON-NLS-1$
            secondOp = createV5Literal(environment, nodeFactory, value, dt, bAdjustLater[0]);
        }

        Boolean includeNulls = filterDef.getBooleanPropertyValue("includeNulls", Boolean.FALSE); //$NON-NLS-1$

        // The OR is built before firstOp is attached, so the null test gets a copy of the operand
        // and the comparison keeps the original.
        if (includeNulls) {
            IXQEQueryNode v5Or = createOrForIncludeNulls(nodeFactory, v5Expr, firstOp);

            v5Expr.addChild(firstOp);
            v5Expr.addChild(secondOp);

            return v5Or;
        }

        v5Expr.addChild(firstOp);
        v5Expr.addChild(secondOp);

        return v5Expr;
    }

    /**
     * Returns a NOT node whose only child is v5Expr; callers may keep filling v5Expr afterwards.
     */
    protected static V5LogicalExpression wrapInNot(XQENodeFactory nodeFactory, IXQEQueryNode v5Expr) {
        V5LogicalExpression v5NotExpr = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        // NOT
        v5NotExpr.setSubType(V5LogicalExpression.SUBTYPE_NOT);
        v5NotExpr.addChild(v5Expr);
        return v5NotExpr;
    }
    /**
     * Converts a facet filter into an IN expression listing the chosen values, or a single
     * parameter, optionally ORed with a null test and negated when "out" is set.
     */
    protected static IXQEQueryNode convertFilterFacetsToV5BinaryExpression(
            PlanningEnvironment environment,
            V5Query v5Query,
            ModFilterFacets modFilterFacets,
            XQENodeFactory nodeFactory,
            MetadataConnection metadataConnection,
            Set<String> refs) {

        String dataItemName = (String)modFilterFacets.getPropertyValue("refDataItem"); //$NON-NLS-1$
        // "out" means the listed values are excluded; the NOT is applied last, around any null
        // test.
        boolean notOpAfter = modFilterFacets.getBooleanPropertyValue("out", Boolean.FALSE); //$NON-NLS-1$
        boolean parameterized = modFilterFacets.getBooleanPropertyValue("parameterized", Boolean.FALSE); //$NON-NLS-1$
        String parameterName = (String)modFilterFacets.getPropertyValue("parameterName"); //$NON-NLS-1$
        @SuppressWarnings("unchecked")
		List<String> filterValues = (List<String>)modFilterFacets.getPropertyValue("facetValues"); //$NON-NLS-1$
        Boolean includeNulls = modFilterFacets.getBooleanPropertyValue("includeNulls", Boolean.FALSE); //$NON-NLS-1$

        // The operand type chosen here also types each facet literal below.
        V5SimpleNode firstOp = createDataItemRef(nodeFactory, v5Query, dataItemName, refs, (ModQuery)modFilterFacets.getAncestorOfType(V5NodeTypeEnum.MODQUERY), metadataConnection);
        boolean [] bAdjustLater = new boolean[] {false} ;
        IDataType dt = ensureNotNullDataType(firstOp.getDataType(), bAdjustLater);

        List<IXQEQueryNode> secondOp = new ArrayList<IXQEQueryNode>();

        // A parameterized facet filter has one parameter in place of the value list.
        if (parameterized) {
            String pname = QUESTION_MARK + parameterName + QUESTION_MARK;
            secondOp.add(createV5Parameter(
                    nodeFactory,
                    pname,
                    v5Query.getMetadataPath(),
                    getIdForExpression(firstOp, metadataConnection)));
        }
        else {
            // One literal per facet value, in list order, each built with the same type and adjust
            // flag.
            for (String value : filterValues) {
                secondOp.add(createV5Literal(environment, nodeFactory, value, dt, bAdjustLater[0]));
            }
        }

        IXQEQueryNode v5Expr = null;

        // v5Operator keeps the IN node so children can still be added after v5Expr is replaced by
        // wrapping nodes.
        IXQEQueryNode v5Operator = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
        v5Expr = v5Operator;

        // Example: with includeNulls and out both set the result is NOT(OR(IN, IS NULL)), so null
        // rows are excluded as well.
        if (includeNulls) {
            v5Expr = createOrForIncludeNulls(nodeFactory, v5Expr, firstOp);
        }

        // The first child of the IN node is the operand and every later child is a candidate
        // value.
        v5Operator.addChild(firstOp);
        for (IXQEQueryNode s: secondOp) {
            v5Operator.addChild(s);
        }

        if (notOpAfter) {
            v5Expr = wrapInNot(nodeFactory, v5Expr);
        }
        return v5Expr;
    }


    //wrap up expr in lower
    protected static V5StringFunction wrapInLower(XQENodeFactory nodeFactory, IXQEQueryNode v5Expr) {
        V5StringFunction lower = (V5StringFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_STRING_FCN);
        lower.setSubType(V5StringFunction.SUBTYPE_LOWER);
        lower.addChild(v5Expr);
        return lower;
    }


    /**
     * Turns a string-compare value into a LIKE pattern for the given operator. Literal values are
     * edited in place; any other value node is wrapped in concatenations with a wildcard literal.
     * Example: starts-with "abc" becomes "abc%", ends-with becomes "%abc", contains becomes
     * "%abc%", and matches leaves the value as given.
     */
    protected static IXQEQueryNode convertOperator(PlanningEnvironment environment,
                                             XQENodeFactory nodeFactory,
                                             String operator,
                                             IXQEQueryNode valueNode,
                                             IDataType dt) {
         // A literal is changed in place and returned, so no extra node is created.
         if (operator.equals(ModQueryUtil.OPERATOR_STARTS_WITH)) {
             // value followed by a wildcard

             if (valueNode.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) {
                 // The literal's current string value is read back so the wildcard can be appended
                 // to it.
                 V5LiteralValue literal = (V5LiteralValue)valueNode;
                 Value value = literal.getValue();
                 String sValue = value.getString();
                 sValue += "%"; //$NON-NLS-1$
                 literal.setValue(sValue);
                 return valueNode;
             }

             // Parameters and lower-case wrapped values are not literals, so the pattern is built
             // at run time as value concatenated with "%".
             V5ValueExpression concate = (V5ValueExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP);
             concate.setSubType(V5ValueExpression.SUBTYPE_CONCATENATE);
             concate.addChild(valueNode);

             // The wildcard literal is built with the operand type and without the later-adjust
             // flag.
             IXQEQueryNode second = createV5Literal(environment, nodeFactory, PERCENT, dt, false);
             concate.addChild(second);

             return concate;
         }

         // The ends-with pattern puts the wildcard first, as "%" concatenated with the value.
         if (operator.equals(ModQueryUtil.OPERATOR_ENDS_WITH)) {
             // wildcard followed by the value

             if (valueNode.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) {
                 // Same in-place edit as for starts-with, with the wildcard prepended.
                 V5LiteralValue literal = (V5LiteralValue)valueNode;
                 Value value = literal.getValue();
                 String sValue = value.getString();
                 sValue =  PERCENT.concat(sValue);
                 literal.setValue(sValue);
                 return valueNode;
             }

             // Non-literal values get a concatenation with the wildcard literal as its first
             // child.
             V5ValueExpression concate = (V5ValueExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP);
             concate.setSubType(V5ValueExpression.SUBTYPE_CONCATENATE);

             IXQEQueryNode first = createV5Literal(environment, nodeFactory, PERCENT, dt, false);
             concate.addChild(first);
             concate.addChild(valueNode);

             return concate;
         }

         // Matches takes the value as the caller's own pattern, unchanged.
         if (operator.equals(ModQueryUtil.OPERATOR_MATCHES)) {

             return valueNode;
         }

         // Contains needs wildcards on both sides.
         if (operator.equals(ModQueryUtil.OPERATOR_CONTAINS)) {
             // value enclosed in wildcards

             if (valueNode.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) {
                 // A literal is edited once into "%value%".
                 V5LiteralValue literal = (V5LiteralValue)valueNode;
                 Value value = literal.getValue();
                 String sValue = value.getString();
                 sValue = PERCENT.concat(sValue).concat(PERCENT);
                 literal.setValue(sValue);
                 return valueNode;
             }

               // Non-literal values become concat(concat("%", value), "%"), built inner part
               // first.
               V5ValueExpression concateFirst = (V5ValueExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP);
               concateFirst.setSubType(V5ValueExpression.SUBTYPE_CONCATENATE);
        
               IXQEQueryNode first = createV5Literal(environment, nodeFactory, PERCENT, dt, false);
               concateFirst.addChild(first);
               concateFirst.addChild(valueNode);
            
               // The outer concatenation appends the closing wildcard to the inner one.
               V5ValueExpression concate = (V5ValueExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP);
               concate.setSubType(V5ValueExpression.SUBTYPE_CONCATENATE);
               concate.addChild(concateFirst);
            
               IXQEQueryNode second = createV5Literal(environment, nodeFactory, PERCENT, dt, false);
               concate.addChild(second);
               return concate;
         }
         // Any other operator throws; the return below is never reached.
         throwUnsupported(0);

         return null;
     }

    /**
     * Picks the dedicated expression node for each string operator when no escape character forces
     * a LIKE expression; an unknown operator throws.
     */
    protected static IXQEQueryNode createV5ExprFromOperator(
            XQENodeFactory nodeFactory,
            String operator) {

        if (operator.equals(ModQueryUtil.OPERATOR_STARTS_WITH)) {
            return nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP);
        }

        if (operator.equals(ModQueryUtil.OPERATOR_ENDS_WITH)) {
            return nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP);
        }

        if (operator.equals(ModQueryUtil.OPERATOR_MATCHES)) {
            return nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LIKE_EXP);
        }

        if (operator.equals(ModQueryUtil.OPERATOR_CONTAINS)) {
            return nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP);
        }

        // throwUnsupported always throws, so null is never returned.
        throwUnsupported(0);
        return null;
    }


    /**
     * Converts a string-compare filter. With an escape character the result is a LIKE expression
     * whose pattern comes from convertOperator and whose third child is the escape literal;
     * without one the operator's own expression node is used. Negation wraps the comparison inside
     * any null test, so OR(NOT(...), IS NULL) keeps null rows even for a negated operator.
     */
    public static IXQEQueryNode convertFilterStringCompareToV5BinaryExpression(
            PlanningEnvironment environment,
            V5Query v5Query,
            ModFilterStringCompare filterDef,
            XQENodeFactory nodeFactory,
            MetadataConnection metadataConnection,
            Set<String> refs) {

        boolean parameterized = filterDef.getBooleanPropertyValue("parameterized", Boolean.FALSE); //$NON-NLS-1$
        String parameterName = (String)filterDef.getPropertyValue("parameterName"); //$NON-NLS-1$

        // The operator is read raw and may carry the negation suffix.
        String operator = (String)filterDef.getPropertyValue("operator"); //$NON-NLS-1$
        // the operator
        boolean notOp = false;
        // Example: an operator made of a base name followed by "Not" leaves only the base name and
        // sets notOp.
        if (operator.endsWith(NOT)) {
            notOp = true;
            operator = operator.substring(0, operator.length() - NOT.length());
        }

        // Case-insensitive comparison is requested only by the exact value "yes".
        String caseInsensitive = (String)filterDef.getPropertyValue("caseInsensitive"); //$NON-NLS-1$
        boolean wrapInLower = YES.equals(caseInsensitive);

        // The presence of an escape character, not its value, selects the LIKE form.
        String escapeCharacter = (String)filterDef.getPropertyValue("escapeCharacter"); //$NON-NLS-1$

        String dataItemName = (String)filterDef.getPropertyValue("refDataItem"); //$NON-NLS-1$
        Boolean includeNulls = filterDef.getBooleanPropertyValue("includeNulls", Boolean.FALSE); //$NON-NLS-1$

        // The operand's type is normalised only to type the value and wildcard literals.
        V5SimpleNode firstOp = createDataItemRef(nodeFactory, v5Query, dataItemName, refs, (ModQuery)filterDef.getAncestorOfType(V5NodeTypeEnum.MODQUERY), metadataConnection);

        boolean [] bAdjustLater = new boolean[] {false} ;
        IDataType dt = ensureNotNullDataType(firstOp.getDataType(), bAdjustLater);

        IXQEQueryNode secondOp = null;

        if (parameterized) {
            String pname = QUESTION_MARK + parameterName + QUESTION_MARK;
            // Unlike the other filter kinds, the parameter here gets no model filter item.
            secondOp = createV5Parameter(nodeFactory, pname, v5Query.getMetadataPath(), null);
        }
        else {
            // The literal is built without the later-adjust flag, so with an unknown operand type
            // the placeholder string type makes it a plain string literal.
            String value = (String)filterDef.getPropertyValue("filterValue"); //$NON-NLS-1$
            secondOp = createV5Literal(environment, nodeFactory, value, dt, false);
        }

        IXQEQueryNode v5Expr = null;

        // LIKE form: the pattern is built from the value by convertOperator.
        if (escapeCharacter != null) {
            // use LIKE expr
            IXQEQueryNode v5LikeExpr = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LIKE_EXP);

            // v5LikeExpr stays referenced so its children can be added after wrapping.
            if (notOp) {
                v5Expr = wrapInNot(nodeFactory, v5LikeExpr);
            }
            else {
                v5Expr = v5LikeExpr;
            }

            // The null test copies firstOp before the lower-case wrap below, so it checks the raw
            // operand.
            if (includeNulls) {
                v5Expr = createOrForIncludeNulls(nodeFactory, v5Expr, firstOp);
            }

            // Both sides are lowered; a lowered value is no longer a literal, so convertOperator
            // builds concatenations instead of editing it.
            if (wrapInLower) {
                firstOp = wrapInLower(nodeFactory, firstOp);
                secondOp = wrapInLower(nodeFactory, secondOp);
            }


            // Children go on in order operand, pattern, escape literal.
            v5LikeExpr.addChild(firstOp);
            v5LikeExpr.addChild(convertOperator(environment, nodeFactory, operator, secondOp, dt));
            // The escape literal uses the operand type and no later-adjust flag.
            v5LikeExpr.addChild(createV5Literal(environment, nodeFactory, escapeCharacter, dt, false));
        } else {
            // Without an escape character the operator maps to its own expression node with the
            // raw value.
            IXQEQueryNode v5Operator = createV5ExprFromOperator(nodeFactory, operator);

            if (notOp) {
                v5Expr = wrapInNot(nodeFactory, v5Operator);
            }
            else {
                v5Expr = v5Operator;
            }

            // Same order as the LIKE branch: NOT inside, null test outside, and the copy taken
            // before lowering.
            if (includeNulls) {
                v5Expr = createOrForIncludeNulls(nodeFactory, v5Expr, firstOp);
            }

            if (wrapInLower) {
                firstOp = wrapInLower(nodeFactory, firstOp);
                secondOp = wrapInLower(nodeFactory, secondOp);
            }


            // The dedicated operator node takes the operand first and the value second.
            v5Operator.addChild(firstOp);
            v5Operator.addChild(secondOp);
        }

        return v5Expr;
    }

    /**
     * Converts a range filter into an in-range expression over a literal range or a parameter,
     * optionally ORed with a null test and negated when "out" is set.
     */
    protected static IXQEQueryNode convertFilterRangeToV5BinaryExpression(
            PlanningEnvironment environment,
            V5Query v5Query,
            ModFilterRange modFilterRange,
            XQENodeFactory nodeFactory,
            MetadataConnection metadataConnection,
            Set<String> refs) {

        String dataItemName = (String)modFilterRange.getPropertyValue("refDataItem"); //$NON-NLS-1$
        // As with facets, "out" negates the whole result, including any null test.
        boolean notOpAfter = modFilterRange.getBooleanPropertyValue("out", Boolean.FALSE); //$NON-NLS-1$
        boolean parameterized = modFilterRange.getBooleanPropertyValue("parameterized", Boolean.FALSE); //$NON-NLS-1$
        String parameterName = (String)modFilterRange.getPropertyValue("parameterName"); //$NON-NLS-1$
        String from = (String)modFilterRange.getPropertyValue("modFilterFrom"); //$NON-NLS-1$
        String to = (String)modFilterRange.getPropertyValue("modFilterTo"); //$NON-NLS-1$
        Boolean includeNulls = modFilterRange.getBooleanPropertyValue("includeNulls", Boolean.FALSE); //$NON-NLS-1$


        // The operand's normalised type also types the range bounds.
        V5SimpleNode firstOp = createDataItemRef(nodeFactory, v5Query, dataItemName, refs, (ModQuery)modFilterRange.getAncestorOfType(V5NodeTypeEnum.MODQUERY), metadataConnection);


        boolean [] bAdjustLater = new boolean[] {false} ;
        IDataType dt = ensureNotNullDataType(firstOp.getDataType(), bAdjustLater);

        IXQEQueryNode secondOp = null;

        // A parameterized range replaces the whole literal range with one parameter.
        if (parameterized) {
            String pname = QUESTION_MARK + parameterName + QUESTION_MARK;
            secondOp = createV5Parameter(nodeFactory,
                    pname,
                    v5Query.getMetadataPath(),
                    getIdForExpression(firstOp, metadataConnection));
        }
        else {
            // Subtype follows the bounds: both give a closed range, a missing from gives an
            // unbounded start, a missing to gives an unbounded end. With both missing, the second
            // assignment leaves an unbounded end and the range gets no children.
            V5LiteralRange literalRange = (V5LiteralRange)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_RANGE);

            // range subtype depends on which bounds are present
            if (from != null &&
                to != null) {
                literalRange.setSubType(V5LiteralRange.SUBTYPE_CLOSED);
            }
            else {
                if (from == null) {
                    literalRange.setSubType(V5LiteralRange.SUBTYPE_UNBOUNDSTART);
                }
                if (to == null) {
                    literalRange.setSubType(V5LiteralRange.SUBTYPE_UNBOUNDEND);
                }
            }

            secondOp = literalRange;

            // Only present bounds become children, from before to. Example: from "10" and no to
            // give an unbounded-end range with the single child "10".
            if (from != null) {
                secondOp.addChild(createV5Literal(environment, nodeFactory, from, dt, bAdjustLater[0]));
            }

            if (to != null) {
                secondOp.addChild(createV5Literal(environment, nodeFactory, to, dt, bAdjustLater[0]));
            }
        }

        IXQEQueryNode v5Expr = null;

        // v5Operator keeps the in-range node for adding children after the wraps.
        V5InRangeExpression v5Operator = (V5InRangeExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP);
        // Every range filter is emitted under the same native name.
        v5Operator.setNativeName(IN_RANGE);
        v5Expr = v5Operator;

        // Example: includeNulls with out gives NOT(OR(IN_RANGE, IS NULL)), so nulls are excluded
        // too.
        if (includeNulls) {
            v5Expr = createOrForIncludeNulls(nodeFactory, v5Expr, firstOp);
        }

        v5Operator.addChild(firstOp);
        v5Operator.addChild(secondOp);


        if (notOpAfter) {
            v5Expr = wrapInNot(nodeFactory, v5Expr);
        }

        return v5Expr;
    }

    /**
     * Converts a nulls filter into IS NULL on the operand, or NOT(IS NULL) when "out" is set.
     */
    protected static IXQEQueryNode convertFilterNullsToV5BinaryExpression(
            V5Query v5Query,
            ModFilterNulls modFilterNulls,
            XQENodeFactory nodeFactory,
            MetadataConnection metadataConnection,
            Set<String> refs) {

        IXQEQueryNode v5Expr = null;

        String dataItemName = (String)modFilterNulls.getPropertyValue("refDataItem"); //$NON-NLS-1$
        // Here "out" turns the filter into a test for non-null values.
        boolean notOp = modFilterNulls.getBooleanPropertyValue("out", Boolean.FALSE); //$NON-NLS-1$

        V5SimpleNode firstOp = createDataItemRef(nodeFactory, v5Query, dataItemName, refs, (ModQuery)modFilterNulls.getAncestorOfType(V5NodeTypeEnum.MODQUERY), metadataConnection);
        // No literal or data type is needed, since the test has only the operand.
        v5Expr = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP);            
        v5Expr.addChild(firstOp);

        if (notOp) {
            v5Expr = wrapInNot(nodeFactory, v5Expr);
        }
        return v5Expr;
    }

    /**
     * Converts one mod definition subtree into the given data item, visiting children before the
     * node itself. The post-order matters: attributes and measures under a sort record their data
     * item in PROP_DATA_ITEM before the enclosing MODSORT reads it in convertSort. Every node in
     * the subtree works on the same dataItem.
     */
    protected  static void convertModDefinitionToV5(V5DataItem dataItem,
                                                    IXQEQueryNode modQueryNode,
                                                    XQENodeFactory nodeFactory,
                                                    MetadataConnection metadataConnection,
                                                    boolean addFacetSort) {

        // Recursion comes first, so the innermost nodes are converted before their parents.
        if (modQueryNode.getNumberChildren() > 0) {
            for (IXQEQueryNode child: modQueryNode.getChildren()) {
                convertModDefinitionToV5(dataItem, child, nodeFactory, metadataConnection, addFacetSort);
            }
        }

        // Node kinds not listed are containers and need no work beyond their children.
        switch (modQueryNode.getType()) {
            // Attributes return their bound metadata, which drives the optional facet sort.
            case V5NodeTypeEnum.MODATTRIBUTE:
                IMetadata meta = convertAttributeMeasure(dataItem,
                                              modQueryNode,
                                              nodeFactory,
                                              metadataConnection,
                                              true);
                // Facet sorts apply only when requested and only to an attribute sitting directly
                // under the data item's definition, not to one nested in a sort or summary.
                if (addFacetSort &&
                    modQueryNode.getParent().getType() == V5NodeTypeEnum.MODDEFINITION) {
                    addSortItemForExplicitFacetSort(meta, dataItem, nodeFactory, metadataConnection, (ModQuery)modQueryNode.getAncestorOfType(V5NodeTypeEnum.MODQUERY));
                }
                break;
            // Measures are bound the same way as attributes but never get a facet sort.
            case V5NodeTypeEnum.MODMEASURE:
                    convertAttributeMeasure(dataItem,
                            modQueryNode,
                            nodeFactory,
                            metadataConnection,
                            true);
                break;
            // List and edge summaries get different aggregate expressions over the referenced data
            // item.
            case V5NodeTypeEnum.MODLISTSUMMARY:
                convertListSummary(dataItem, modQueryNode, nodeFactory);
                break;
            case V5NodeTypeEnum.MODEDGESUMMARY:
                convertEdgeSummary(dataItem, modQueryNode, nodeFactory);
                break;
            // Sorts need the connection only for the work convertSort passes on.
            case V5NodeTypeEnum.MODSORT:
                convertSort(dataItem, modQueryNode, nodeFactory, metadataConnection);
                break;
            // A detail sort sorts the referenced data item by itself, so the same name is used for
            // both.
            case V5NodeTypeEnum.MODDETAILSORT:
                String sortItemName = (String)modQueryNode.getPropertyValue("refDataItem"); //$NON-NLS-1$
                convertSortOfAttributeOrMeasure(sortItemName, sortItemName, modQueryNode, nodeFactory);
                break;
            default:
                break;
        }
    }

    /**
     * Adds sort items taken from the model's facet to the value sets that group by this data item.
     * Nothing is added unless the metadata is a Moser query item whose facet is enabled, set
     * explicitly by the modeler and carries at least one sort item.
     */
    private static void addSortItemForExplicitFacetSort(
            IMetadata meta,
            V5DataItem dataItem,
            XQENodeFactory nodeFactory,
            MetadataConnection metadataConnection,
            ModQuery modQuery) {

        // Metadata that is not a query item has no facet to read.
        if (meta instanceof IQueryItem) {
            IFacet facet = null;
            if (meta instanceof MoserQueryItem) {
                facet = ((MoserQueryItem)meta).getFacet();
            }

            // Non-Moser query items and items without a facet add no sort.
            if (facet == null) {
                return;
            }

            if (facet.isEnabled() && facet.isExplicitlySetByModeler()) {
                // An empty or null sort list adds nothing.
                ISortItem[] sorts = facet.getSortItems();
                if (sorts  == null ||
                    sorts.length == 0) {
                    return;
                }


                // Only value sets of result definitions referring to this modQuery and grouping by
                // this data item receive the sorts.
                List<V5ValueSet> valueSets = getValueSetsReferencingSortItem((V5QuerySet)modQuery.getParent(), modQuery.getName(), dataItem.getNameProperty());
                // The data item's parent is its selection, where helper sort data items are added.
                V5Selection selection = (V5Selection)dataItem.getParent();
                String ref;

                for (V5ValueSet vs : valueSets) {
                    for (ISortItem s: sorts) {
                        ref = s.getRefObject();

                        // Each facet sort item names a model item that is bound through the same
                        // prefix rewrite as data item definitions.
                        IMetadata mdSort = bindMetadataReference(ref, metadataConnection);
                        V5DataItem sortDataItem = dataItem;

                        // Sorting by the attribute itself reuses the data item; sorting by another
                        // model item needs a helper data item.
                        if (!meta.equals(mdSort)) {
                            // Example: data item "Product" sorted by metadata named "ProductCode"
                            // uses the helper "Product_sortby_ProductCode".
                            String sortItemName = dataItem.getNameProperty() + "_sortby_" +mdSort.getName(); //$NON-NLS-1$
                            sortDataItem = getOrCreateV5DataItem(nodeFactory, selection, sortItemName);
                            // A helper that already has an expression is reused as is, so repeated
                            // value sets do not add duplicate expressions.
                            if (sortDataItem.getNumberChildren() == 0) {
                                sortDataItem.addChild(createV5BoundModelIdentifierForMetadataObject(mdSort, nodeFactory));
                            }
                        }

                        // One sort item per value set and facet sort, in the facet's sort order.
                        V5SortItem sortItemNode = (V5SortItem)nodeFactory.createNode(V5NodeTypeEnum.SORTITEM);
                        sortItemNode.setPropertyValue("refDataItem", sortDataItem.getNameProperty()); //$NON-NLS-1$
                        sortItemNode.setPropertyValue("sortOrder", s.getSort().toString()); //$NON-NLS-1$


                        // A missing null placement is treated as nulls last.
                        ISortItem.NullPlacementType nullPlace = s.getNullPlacement();
                        if (nullPlace == null ||
                            nullPlace == ISortItem.NullPlacementType.NULL_LAST) {
                            sortItemNode.setPropertyValue("nullPlace", "last");    //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        else if (nullPlace == ISortItem.NullPlacementType.NULL_FIRST) {
                            sortItemNode.setPropertyValue("nullPlace", "first");    //$NON-NLS-1$ //$NON-NLS-2$
                        }


                        vs.addChild(sortItemNode);
                    }
                }
            }
        }
    }



    /**
     * Converts a MODSORT that orders values of an attribute. Without a sort-by child the
     * attribute's own data item sorts the value sets; with one, sorting is by the sort-by data
     * item. The base set's first child must be an attribute, otherwise V5InvalidElementException
     * is thrown.
     */
    private static void convertSort(V5DataItem dataItem,
                                   IXQEQueryNode node,
                                   XQENodeFactory nodeFactory,
                                   MetadataConnection metadataConnection
                                    ) {
        // The cast assumes the node is a MODSORT, as convertModDefinitionToV5 guarantees.
        ModSort modSortNode = (ModSort)node;
        IXQEQueryNode modSortBy = null;
        IXQEQueryNode modBaseSet = null;
        // If either child kind appears more than once, the last one wins.
        for (IXQEQueryNode child : modSortNode.getChildren()) {
            if (child.getType() == V5NodeTypeEnum.MODBASESET) {
                modBaseSet = child;
            }
            else if (child.getType() == V5NodeTypeEnum.MODSORTBY) {
                modSortBy = child;
            }
        }
        // The base set is used without a null check, so every MODSORT must have one.
        IXQEQueryNode modBaseSetChild = modBaseSet.getChild(0);

        if (modBaseSetChild.getType() == V5NodeTypeEnum.MODATTRIBUTE) {
            // With no sort-by, the attribute is sorted by itself.
            if (modSortBy == null) {
                // PROP_DATA_ITEM was set on the attribute when the post-order walk converted it
                // before this node.
                String attributeName =((V5DataItem)modBaseSetChild.getPropertyValue(PROP_DATA_ITEM)).getNameProperty();

                convertSortOfAttributeOrMeasure(attributeName, attributeName, node, nodeFactory);
                // The outer data item is then marked as an attribute.
                dataItem.setPropertyValue("modType", "attribute"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else {
                convertModSortBy(dataItem, modSortBy, nodeFactory );
            }
        }
        else {
            // Any other base set content is reported with both node type names.
            throw new V5InvalidElementException(
                    XQEMessageKeys.V5_InvalidElement,
                    modBaseSetChild.getNodeTypeName(),
                    modBaseSet.getNodeTypeName());
        }
    }


    /**
     * Adds sort items ordering the outer data item by the data item built from the sort-by child.
     * An attribute child is used directly; otherwise the last MODMEASURE among the child's
     * children is used. Sort direction and null position come from the enclosing MODSORT.
     */
    private static void convertModSortBy(V5DataItem dataItem,
                                         IXQEQueryNode modSortBy,
                                         XQENodeFactory nodeFactory) {
        V5DataItem modSortByItem = null;
        // The parent of the sort-by is the MODSORT carrying the direction and null settings.
        IXQEQueryNode modSortNode = modSortBy.getParent();
        IXQEQueryNode modSortByChild = modSortBy.getChild(0);

        // The sort-by attribute's data item was recorded when the post-order walk converted it.
        if (modSortByChild.getType() == V5NodeTypeEnum.MODATTRIBUTE) {
            modSortByItem = (V5DataItem)modSortByChild.getPropertyValue(PROP_DATA_ITEM);
            convertSortOfAttributeOrMeasure(dataItem.getNameProperty(), modSortByItem.getNameProperty(), modSortNode, nodeFactory);
        }
        else {
            // A non-attribute child is expected to contain a measure; the last MODMEASURE found
            // supplies the data item.
            IXQEQueryNode modMeasure = null;
            for (IXQEQueryNode child : modSortByChild.getChildren()) {
                if (child.getType() == V5NodeTypeEnum.MODMEASURE) {
                    modMeasure = child;
                }
            }
            modSortByItem = (V5DataItem)modMeasure.getPropertyValue(PROP_DATA_ITEM);
            convertSortOfAttributeOrMeasure(dataItem.getNameProperty(), modSortByItem.getNameProperty(), modSortNode, nodeFactory);
        }
    }

    /**
     * Adds one sort item to each value set grouping by sortItemName, ordering it by sortByName
     * with direction and null placement taken from sortNode.
     */
    private static void convertSortOfAttributeOrMeasure(String sortItemName, String sortByName, IXQEQueryNode sortNode, XQENodeFactory nodeFactory) {

        // The modQuery's name and its parent query set locate the result definitions that use it.
        ModQuery modQuery = (ModQuery) sortNode.getAncestorOfType(V5NodeTypeEnum.MODQUERY);

        List<V5ValueSet> valueSets = getValueSetsReferencingSortItem((V5QuerySet)modQuery.getParent(), modQuery.getName(), sortItemName);

        // Each value set gets its own new sort item node.
        for (V5ValueSet vs : valueSets) {

            V5SortItem sortItem = createV5SortItemFromSortNode(nodeFactory, sortNode, sortByName);
            vs.addChild(sortItem);
        }
    }

    /**
     * Creates a sort item on sortByName: ascending when sortAscending is true, else descending,
     * with nullPlace copied from nullPosition only when that is present.
     */
    protected static V5SortItem createV5SortItemFromSortNode(XQENodeFactory nodeFactory, IXQEQueryNode sortNode, String sortByName) {
        V5SortItem sortItem = (V5SortItem)nodeFactory.createNode(V5NodeTypeEnum.SORTITEM);
        sortItem.setPropertyValue("refDataItem", sortByName); //$NON-NLS-1$

        if (sortNode.getBooleanPropertyValue("sortAscending")) { //$NON-NLS-1$
            sortItem.setStringPropertyValue("sortOrder","ascending"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else {
            sortItem.setStringPropertyValue("sortOrder","descending"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Without nullPosition the sort item keeps its default null placement.
        String nullPosition = (String) sortNode.getPropertyValue("nullPosition"); //$NON-NLS-1$
        if (nullPosition != null) {
            sortItem.setStringPropertyValue("nullPlace",nullPosition); //$NON-NLS-1$
        }

        return sortItem;
    }

    /**
     * Finds, for each result definition in the query set referring to queryName, the first value
     * set that groups by sortItemName. A value set matches when its refDataItem names the item,
     * or, when it has none, when a data item ref in its first group body does. Each definition
     * contributes at most one value set.
     */
    private static List<V5ValueSet> getValueSetsReferencingSortItem(V5QuerySet querySet, String queryName, String sortItemName) {
        List<V5ValueSet> valueSets = new ArrayList<V5ValueSet>();
        // Result definitions are searched among all descendants of the query set, not only direct
        // children.
        IXQEQueryNode[] qrds = querySet.getDescendantsOfType(
                V5NodeTypeEnum.QUERYRESULTDEFINITION,
                false);

        // Reset for each result definition so every definition can contribute its own match.
        boolean found = false;
        String refDataItem;
        for (IXQEQueryNode qrdNode: qrds) {
            V5QueryResultDefinition qrd = (V5QueryResultDefinition)qrdNode;

            // The refQuery property is compared without a null check, so each result definition in
            // the set must name a query.
            if (qrd.getRefQueryProperty().equals(queryName)) {
                IXQEQueryNode[] valueSetsOfQrd = qrd.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);

                found = false;
                for (IXQEQueryNode vsNode: valueSetsOfQrd) {
                    V5ValueSet vs = (V5ValueSet)vsNode;

                    // A value set either names its data item directly or is matched through its
                    // group body.
                    refDataItem = vs.getRefDataItemProperty();

                    if (refDataItem != null) {     
                        if (sortItemName.equals(refDataItem)) {
                            valueSets.add(vs);
                            found = true;
                        }
                    }
                    else {
                        // look at the data item refs of the first group by
                        IXQEQueryNode[] gb = vs.getDescendantsOfType(V5NodeTypeEnum.GROUPBODY, false);

                        // Only the first group body is examined; later ones cannot make a match.
                        if (gb.length > 0) {
                            IXQEQueryNode[] diRefs = gb[0].getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, false);
                            for (IXQEQueryNode diRefNode: diRefs) {
                                if (sortItemName.equals(diRefNode.getPropertyValue("refDataItem"))) { //$NON-NLS-1$
                                    valueSets.add(vs);
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }

                    // Stops at the first matching value set of this result definition.
                    if (found) {
                        break;
                    }
                }
            }
        }

        return valueSets;
    }

    /**
     * Binds a model reference through the module prefix rewrite and wraps the metadata in a bound
     * model identifier.
     */
    protected static V5BoundModelIdentifier createV5BoundModelIdentifierForMetadata(String modRef, XQENodeFactory nodeFactory, MetadataConnection metadataConnection) {
        IMetadata md = bindMetadataReference(modRef, metadataConnection);
        return createV5BoundModelIdentifierForMetadataObject(md, nodeFactory);
    }

    /**
     * The bound identifier keeps the metadata object and uses its unique ID as identifier.
     */
    protected static V5BoundModelIdentifier createV5BoundModelIdentifierForMetadataObject(IMetadata md, XQENodeFactory nodeFactory) {
        V5BoundModelIdentifier boundNode = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        boundNode.setMetadata(md);
        boundNode.setIdentifier(md.getUniqueID());
        return boundNode;
    }


    /**
     * Resolves a model item reference on a Moser connection. A reference starting with
     * "container.identifier." of the connection's module has that prefix replaced by
     * "uniqueName."; other references pass unchanged. Example: container "C", identifier "M",
     * unique name "U" turn "C.M.Sales.Revenue" into "U.Sales.Revenue".
     */
    protected static IMetadata bindMetadataReference(String modRef, MetadataConnection metadataConnection) {
        String newModRef = modRef;

        // The cast requires a Moser connection; any other connection type throws
        // ClassCastException.
        MoserMetadataConnection moserConn = (MoserMetadataConnection) metadataConnection;
        MoserModule moserModule = moserConn.getModule();
        // The prefix includes the trailing dot, so only whole name segments are replaced.
        String old = moserModule.getContainer() + DOT + moserModule.getIdentifier() + DOT;

        // replace the container/identifier prefix with the module's unique name
        if (newModRef.startsWith(old)) {
            newModRef = newModRef.substring(old.length());
            newModRef = moserModule.getUniqueName() + DOT + newModRef;
        }

        // The connection binds the rewritten reference.
        IMetadata md = metadataConnection.bindMetadataReference(newModRef);

        return md;
    }


    /**
     * Binds an attribute or measure to the model and attaches it. Outside a sort-by it becomes the
     * expression of dataItem; under a sort-by (with bCheckSort) it goes into a separate data item
     * named after the bound metadata. Either way the node's PROP_DATA_ITEM points at the item used
     * and modType is set there. Returns the bound metadata for facet sorting.
     */
    protected static IMetadata convertAttributeMeasure(V5DataItem dataItem,
                                              IXQEQueryNode modAttrOrMeasure,
                                              XQENodeFactory nodeFactory,
                                              MetadataConnection metadataConnection,
                                              boolean bCheckSort) {


        String modRef = (String)modAttrOrMeasure.getPropertyValue("refModelItem");    //$NON-NLS-1$

        // Measure rollup settings go onto the outer data item before the sort-by check, so they
        // apply in both cases.
        if (modAttrOrMeasure.getType() == V5NodeTypeEnum.MODMEASURE) {
            String detailRollup = (String)modAttrOrMeasure.getPropertyValue("detailRollup"); //$NON-NLS-1$
            if (detailRollup != null) {
                dataItem.setAggregateProperty(detailRollup);
            }
            String groupRollup = (String)modAttrOrMeasure.getPropertyValue("groupRollup"); //$NON-NLS-1$
            if (groupRollup != null) {
                dataItem.setRollupAggregateProperty(groupRollup);
            }
        }

        // Binding happens for every attribute and measure, including those only used for sorting.
        V5BoundModelIdentifier boundNode = createV5BoundModelIdentifierForMetadata(modRef, nodeFactory, metadataConnection);

        IMetadata rt = boundNode.getMetadata();

        IXQEQueryNode modSortBy = null;

        // Both callers pass true, so the sort-by ancestor is always checked here.
        if (bCheckSort) {
            modSortBy = modAttrOrMeasure.getAncestorOfType(V5NodeTypeEnum.MODSORTBY);
        }

        // Not under a sort-by: the bound identifier becomes the data item's expression.
        if (modSortBy == null) {
            dataItem.addChild(boundNode);

            if (modAttrOrMeasure.getType() == V5NodeTypeEnum.MODATTRIBUTE) {
                dataItem.setPropertyValue("modType", "attribute"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else {
                dataItem.setPropertyValue("modType", "measure"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Recorded so an enclosing sort without sort-by can find this data item.
            modAttrOrMeasure.setPropertyValue(PROP_DATA_ITEM, dataItem);

        }
        else {
            // we need to create a new dataItem for the sort
            V5DataItem newDataItem = createV5DataItem(dataItem, modAttrOrMeasure, nodeFactory, boundNode, boundNode.getMetadata().getName());
            // Marks the helper so it can be told apart from data items the modQuery declared.
            newDataItem.setPropertyValue(PROP_CREATED_FOR_MOD_SORT_BY, true);

            if (modAttrOrMeasure.getType() == V5NodeTypeEnum.MODATTRIBUTE) {
                newDataItem.setPropertyValue("modType", "attribute"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else {
                newDataItem.setPropertyValue("modType", "measure"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            modAttrOrMeasure.setPropertyValue(PROP_DATA_ITEM, newDataItem);
        }

        // Returns the bound metadata in both cases.
        return rt;
    }



    /**
     * Returns the selection's data item whose expression equals newDataItemExpr, or creates one
     * with that name and expression. Reuse means two sort-bys on the same model item share one
     * helper data item.
     */
    private static V5DataItem createV5DataItem(V5DataItem existingDataItem,
            IXQEQueryNode modQueryNode,
            XQENodeFactory nodeFactory,
            IXQEQueryNode newDataItemExpr,
            String newDataItemName) {

        // The helper goes into the same selection as the existing data item.
        V5Selection selection = (V5Selection)existingDataItem.getParent();
        V5DataItem newDataItem = selection.getDataItemByExpression(newDataItemExpr);

        if (newDataItem != null) {
            return newDataItem;
        }

        // A new item gets its name before its expression, like getOrCreateV5DataItem does.
        newDataItem = (V5DataItem)nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
        selection.addChild(newDataItem);
        newDataItem.setPropertyValue(STR_NAME, newDataItemName);
        newDataItem.addChild(newDataItemExpr);
        // Records the helper on the mod node; convertAttributeMeasure records the same value again
        // for reused helpers.
        modQueryNode.setPropertyValue(PROP_DATA_ITEM, newDataItem);
        return newDataItem;
    }

    /**
     * Converts a list summary into a calculated data item whose expression references the
     * summarised data item. The group rollup comes from the node, or else from the referenced data
     * item if that was converted earlier.
     */
    protected static void convertListSummary(V5DataItem dataItem,
                                             IXQEQueryNode child,
                                             XQENodeFactory nodeFactory) {
        String refDataItem = (String)child.getPropertyValue("refDataItem"); //$NON-NLS-1$
        String rollupAggr = (String)child.getPropertyValue("groupRollup"); //$NON-NLS-1$
        // Inheriting the rollup works only when the referenced item precedes this summary in the
        // modDataItems list.
        if (rollupAggr == null) {
            rollupAggr = getGroupRollupFromDetailRow(child, refDataItem);
        }

        // The detail aggregate of a list summary is always the calculated kind.
        dataItem.setAggregateProperty(RefineAutomaticXtab.AggrTypeEnum.CALCULATED.getV5Name());
        if (rollupAggr != null) {
            dataItem.setRollupAggregateProperty(rollupAggr);
        }

        V5Query v5Query = (V5Query) dataItem.getAncestorOfType(V5NodeTypeEnum.QUERY) ;
        // A referenced data item not yet converted is created empty so the reference has a target;
        // its expression is added when the loop reaches it.
        V5DataItem refDataItemNode = getOrCreateV5DataItem(nodeFactory, v5Query.getV5Selection(), refDataItem);
        // A plain in-query reference, not a query reference item.
        V5BoundDataItemReference boundDataItemRef = CreateV5QueryForDynamicSQS.createV5QueryRefItem(nodeFactory, refDataItemNode, v5Query.getV5QueryName());
        boundDataItemRef.setPropertyValue("isQueryRefItem",Boolean.FALSE);    //$NON-NLS-1$

        // The reference is the summary's only expression.
        dataItem.addChild(boundDataItemRef);

        // Marks the item as a summary so filters on it are rejected and it never counts as a
        // projected measure.
        dataItem.setPropertyValue("modType", "summary"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns the rollup aggregate of the named data item from the map stored on the enclosing
     * modDataItems node, or null when that name has not been converted yet.
     */
    private static String getGroupRollupFromDetailRow(IXQEQueryNode summaryNode, String refDataItem) {
        // The map is expected on the MODDATAITEMS ancestor, placed there by
        // convertSimpleModQueryToV5Query before any item is converted.
        ModDataItems modDataItemsNode = (ModDataItems) summaryNode.getAncestorOfType(V5NodeTypeEnum.MODDATAITEMS);
        @SuppressWarnings("unchecked")
        Map<String, V5DataItem> nameToDataItems = (Map<String, V5DataItem>) modDataItemsNode.getPropertyValue(PROP_NAME_TO_DATA_ITEMS);

        // Items are added to the map only after conversion, so later items are not found.
        V5DataItem di = nameToDataItems.get(refDataItem);

        if (di != null) {
            return di.getRollupAggregateProperty();
        }

        return null;
    }

    /**
     * Converts an edge summary into a member summary function over the current measure, computed
     * within detail of the referenced data item. The function name follows the group rollup, taken
     * from the node or inherited like list summaries.
     */
    @SuppressWarnings("unchecked")
    protected static void convertEdgeSummary(V5DataItem dataItem,
                                             IXQEQueryNode child,
                                             XQENodeFactory nodeFactory) {
        //  1: create V5MemberSummaryFunction
        //  2: create V5AggregateWithinDetail with  refDataItemNode created and added
        //  3: add V5MemberSummaryFunction as child of dataItem

        String refDataItem = (String)child.getPropertyValue("refDataItem"); //$NON-NLS-1$
        // The rollup may be null when neither the node nor an earlier data item supplies one.
        String rollupAggr = (String)child.getPropertyValue("groupRollup"); //$NON-NLS-1$
        if (rollupAggr == null) {
            rollupAggr = getGroupRollupFromDetailRow(child, refDataItem);
        }

        // The generic aggregate is the default and is kept for null, "default" and "calculated"
        // rollups.
        String aggregateFunction = "aggregate"; //$NON-NLS-1$

        // Any other rollup name is used as the function name.
        if (rollupAggr != null && !"default".equals(rollupAggr) && !"calculated".equals(rollupAggr)) { //$NON-NLS-1$ //$NON-NLS-2$
            
            // Example: "standardDeviation" becomes the native name "standard-deviation"; other
            // names pass unchanged.
            if ("standardDeviation".equals(rollupAggr)) { //$NON-NLS-1$
                aggregateFunction = "standard-deviation"; //$NON-NLS-1$
            } else {
                aggregateFunction = rollupAggr;
            }
        }



        // The native name carries the chosen function name.
        V5MemberSummaryFunction aggrFunc = (V5MemberSummaryFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN);
        aggrFunc.setNativeName(aggregateFunction);

        // AggregationUtils maps the function name to a pair of subtype and distinct flag.
        Pair v5AggregateFunctionSubtype =
                AggregationUtils.convertAggregateNameToV5AggregateFunctionSubtype(aggregateFunction, null);

        // The first element of the pair is the subtype and the second is the distinct flag.
        Integer aggSubType = (Integer)v5AggregateFunctionSubtype.getFirst();
        aggrFunc.setSubType(aggSubType);
        aggrFunc.setDistinct(((Boolean)v5AggregateFunctionSubtype.getSecond()).booleanValue());

        // The function's first child is the current measure, the value being summarised.
        IXQEQueryNode currentMeasure = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CURRENTMEASURE_FCN);
        aggrFunc.addChild(currentMeasure);
        // The within-detail clause makes the summary computed over detail rows of the referenced
        // data item.
        V5AggregateWithinClause withinDetail = (V5AggregateWithinClause)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE);
        // within detail
        withinDetail.setSubType(V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL);
        aggrFunc.addChild(withinDetail);

        // The referenced data item is found or created empty in this query, as for list summaries.
        V5Query v5Query = (V5Query) dataItem.getAncestorOfType(V5NodeTypeEnum.QUERY) ;
        V5DataItem refDataItemNode = getOrCreateV5DataItem(nodeFactory, v5Query.getV5Selection(), refDataItem);
        V5BoundDataItemReference boundDataItemRef = CreateV5QueryForDynamicSQS.createV5QueryRefItem(nodeFactory, refDataItemNode, v5Query.getV5QueryName());
        boundDataItemRef.setPropertyValue("isQueryRefItem",Boolean.FALSE);    //$NON-NLS-1$

        // The reference sits inside the within clause, not directly under the data item.
        withinDetail.addChild(boundDataItemRef);

        // The member summary function becomes the data item's expression and the item is marked as
        // a summary.
        dataItem.addChild(aggrFunc);
        dataItem.setPropertyValue("modType", "summary"); //$NON-NLS-1$ //$NON-NLS-2$
    }


}
