/*
 * Rewrites a mod query whose attribute data items carry context-dependent sort, top-count or
 * bottom-count sets into a group of V5 queries inside the result definition's query set. The
 * public entry first converts the whole mod query into one base V5 query and sorts the enabled mod
 * filters into pre-aggregate, post-aggregate measure and post-aggregate attribute lists. It then
 * walks each edge's groups depth first, keeping a stack of enclosing attribute item names that
 * serves as the context for every context-dependent item. Each such item becomes either a sort
 * sub-query, later joined back by a left outer join, or a pair of rank queries that the base query
 * reaches through an IN detail filter. Every step shares one CommonObjectsParam, so filter
 * classification must run before the edge walk, and the walk must finish before filters are copied
 * and the joins are stacked.
 */
package com.norbevia.xqe.transformation.moser.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.modquery.ModDataItem;
import com.norbevia.xqe.ast.v5.modquery.ModDataItem.ModDataItemType;
import com.norbevia.xqe.ast.v5.modquery.ModFilter;
import com.norbevia.xqe.ast.v5.modquery.ModQuery;
import com.norbevia.xqe.ast.v5.modquery.ModQueryUtil;
import com.norbevia.xqe.ast.v5.modquery.ModSet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5JoinOperand;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5OrderedValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5ValueAnalyticFunction;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS.CreateV5QueryForDynamicSQS;
import com.norbevia.xqe.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ContextDependentModQueryToV5QueryUtil {
    
    /**
     * Suffixes appended to the base query name to build the names of generated queries; the last
     * three are also followed by the sub-query counter.
     */
    protected static final String BASE_QUERY = "_baseQuery"; //$NON-NLS-1$    
    protected static final String SUB_QUERY = "_subQuery"; //$NON-NLS-1$
    protected static final String FILTER_QUERY = "_filterQuery"; //$NON-NLS-1$
    protected static final String SORT_QUERY = "_sortQuery"; //$NON-NLS-1$
    
    /**
     * Suffixes for generated sort, aggregated measure and rank items; each is placed between the
     * measure's metadata name and the sub-query counter.
     */
    protected static final String S_COLUMN = "_s";//$NON-NLS-1$
    protected static final String A_COLUMN = "_a";//$NON-NLS-1$
    protected static final String R_COLUMN = "_r";//$NON-NLS-1$

    /**
     * Property key set to true on the selection of every left-outer-join query built by
     * createLOJV5Query.
     */
    public static final String KEEP_DEFINED_AUTOSUMMARY = "keepDefinedAutoSummary"; //$NON-NLS-1$

    /**
     * Returns true as soon as a data item named by the result definition, or an enabled mod
     * filter, holds a context-dependent set. A filter also counts when one of its filter
     * definitions names, through refDataItem, a mod data item that holds such a set. Data items
     * that the result definition does not name are skipped even if they are context dependent.
     */
    public static boolean hasContextDependentSet(V5QueryResultDefinition qrd, ModQuery modQuery) {
        Set<String> requiredItems = ConvertModQueryToV5QueryUtil.getReferencedDataItemNames(qrd);
        // mod data items
        IXQEQueryNode[] items = modQuery.getDescendantsOfType(V5NodeTypeEnum.MODDATAITEM, false);
        for(IXQEQueryNode item : items) {
            String name = (String)item.getPropertyValue("name");
            if (requiredItems.contains(name)) {
                if (hasContextDependentSet(item)) {
                    return true;
                }
            }
        }

        // mod filters
        IXQEQueryNode modFilters = modQuery.getFirstChildByType(V5NodeTypeEnum.MODFILTERS);
        // With no filter container, only the item scan above can report true.
        if (modFilters == null) {
            return false;
        }
        for(IXQEQueryNode modFilter : modFilters.getDescendantsOfType(V5NodeTypeEnum.MODFILTER, false)) {
            String use = (String)modFilter.getPropertyValue("use");
            // A filter with no use property counts as enabled; only an explicit disabled value
            // skips it.
            if (use == null || (!use.equals(ModFilter.USE_DISABLED))) {
                if(hasContextDependentSet(modFilter)) {
                    return true;
                }
                IXQEQueryNode[] filterdef = modFilter.getDescendantsOfTypes(ModQueryUtil.MOD_FILTER_TYPES, false);
                for (IXQEQueryNode f : filterdef) {
                    String refItem = (String) f.getPropertyValue("refDataItem");
                    IXQEQueryNode itemDef = modQuery.getModDataItemByName(refItem);
                    // A refDataItem that matches no mod data item is ignored instead of being
                    // followed.
                    if (itemDef != null) {
                        if(hasContextDependentSet(itemDef)) {
                            return true;
                        }
                    }

                }
            }
        }

        return false;
    }

    /**
     * Scans every descendant in the mod-set category and reports true on the first ModSet whose
     * isContextDependent holds, so one such set anywhere below the node is enough.
     */
    protected static boolean hasContextDependentSet(IXQEQueryNode itemDef) {
        // category of mod query sets
        List<IXQEQueryNode> sets = itemDef.getDescendantsOfCategory(V5NodeTypeEnum.MODSET, false);
        ModSet modSet;
        for(IXQEQueryNode st : sets) {
            modSet = (ModSet)st;
            if (modSet.isContextDependent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per sub-query record: joinItems are the context items plus the item itself, used as join
     * columns (and, for rank queries, as the projected key). sortItemName is the column the
     * sub-query exposes, and postAggregateFilters holds indexes into
     * postAggregateAttributeDetailFilters that must be copied into that sub-query.
     */
    private static final class SubQueryInfo {
        private List<String> joinItems;
        private String sortItemName;
        private List<Integer> postAggregateFilters; 
    }

    /**
     * Mutable state shared by every step of one conversion; a new instance is built per call to
     * convertContextDependentModQueryToV5Query.
     */
    private static final class CommonObjectsParam {
        private ModQuery modQuery;
        /**
         * Raised by createV5QueryFromBaseQuery and addFilterQueryForTopBottomN before they name a
         * query, so suffixes start at 1. Example: the first sort query becomes qName +
         * "_sortQuery1" and its measure item Revenue_s1.
         */
        private int nSubQueries = 0;

        private PlanningEnvironment environment;
        private XQENodeFactory nodeFactory;
        private MetadataConnection metadataConnection;

        private V5QuerySet querySet;
        private V5Query v5Query;
        private String qName; //v5Query's name property;
        private Set<String> projectedItemName;
        /**
         * Filled by preConvertModFilters with filtered item names that the result definition does
         * not project.
         */
        private Set<String> unprojectedItemName = new HashSet<String>();

        /**
         * Filters that reference no projected item; they are applied before aggregation in the
         * base query and in every sub-query.
         */
        private List<IXQEQueryNode> preAggregateDetailFilters = new ArrayList<IXQEQueryNode>();
        /**
         * Filters that reference projected items, at least one of them a measure; they are applied
         * after auto aggregation, in the base query only.
         */
        private List<IXQEQueryNode> postAggregateMeasureDetailFilters = new ArrayList<IXQEQueryNode>();
        private List<Pair> postAggregateAttributeDetailFilters = new ArrayList<Pair>(); //first is the mod filter, second is the projected items it references.

        /**
         * Sort sub-queries in creation order; the entry method stacks one left outer join per
         * entry in this order.
         */
        private List<Pair> modSortQueries = new ArrayList<Pair>(); //first is the V5Query, second is the additional information about the V5Query, 
        //such as key items, sort items.
        
        private List<Pair> modFilterQueries = new ArrayList<Pair>();//in TopBottomCount case, add the second query info to it.

        /**
         * Reset by convertEdgeGroup for each group; createSortQuery appends here, and the group
         * adds these items to its own value set.
         */
        private List<V5SortItem> newSorts;
        /**
         * Metadata name of the last tuple measure added by addModTupleToQuery; addDataItemForRank
         * reads it right after, so that call order must hold.
         */
        private String tempMeasureName;
        /**
         * True when the result definition is not a list; passed on when converting plain mod data
         * items.
         */
        private boolean bXtab;
    }

    public static void convertContextDependentModQueryToV5Query(PlanningEnvironment environment, 
            ModQuery modQuery,
            V5QueryResultDefinition qrd) {

        // One parameter object carries all working state through the helper methods below.
        CommonObjectsParam param = new CommonObjectsParam();
        param.modQuery = modQuery;

        param.environment = environment;
        param.nodeFactory = environment.getNodeFactory();

        param.querySet = (V5QuerySet)qrd.getParent();
        param.bXtab = !qrd.isList();

        MetadataConnectionContext mc = null;
        // One-element arrays act as out parameters: the generator fills in the base query and the
        // metadata connection and returns a context closed in the finally block.
        V5Query[] v5Query = {null};
        MetadataConnection[] metadataConnection = {null};

        try {

            //1. convert the whole mod query into v5 query.
            mc = ConvertModQueryToV5QueryUtil.generateV5QueryFromModQuery(environment, 
                    modQuery, 
                    param.querySet,
                    v5Query,
                    metadataConnection);

            param.v5Query = v5Query[0];

            // The base query is marked tabular, relational style and referenced; every generated
            // query gets the same three settings.
            param.v5Query.setPropertyValue("isTabular", Boolean.TRUE);
            param.v5Query.setPropertyValue("isRelStyle", Boolean.TRUE);
            param.v5Query.setIsReferenced();

            // Captured before any renaming; every generated name is derived from it, and the
            // outermost join query takes it back at the end.
            param.qName = param.v5Query.getV5QueryName();
            param.metadataConnection = metadataConnection[0];
            //2. get the projected items referenced in result def.
            param.projectedItemName = ConvertModQueryToV5QueryUtil.getReferencedDataItemNames(qrd);

            //3. Prefilter modFilters and get the source detail filters.
            preConvertModFilters(param);

            // edges and their edge groups
            IXQEQueryNode[] edges = qrd.getChildrenOfType(V5NodeTypeEnum.EDGE);
            for (IXQEQueryNode edge : edges) {
                IXQEQueryNode[] children = edge.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
                // A fresh stack for each edge, so attribute context from one edge never applies to
                // groups of another.
                LinkedList<String> contextStack = new LinkedList<String>();
                // Every top level edge group under an edge is converted here; nested groups
                // are reached by recursion in convertEdgeGroup.
                for (IXQEQueryNode child : children) {
                    convertEdgeGroup(param, child, contextStack);
                }
            }


            // Pre-aggregate filters go everywhere: a deep copy into each sort and each rank base
            // query, then the original into the base query, so each query owns its own node.
            for (IXQEQueryNode preModFilter : param.preAggregateDetailFilters) {
                V5DetailFilter detailFilter = createV5DetailFilterFromModFilter(param, preModFilter, false);
                detailFilter.setPostAutoAggregation(false);
                String use = (String) preModFilter.getPropertyValue("use");
                if (ModFilter.USE_REQUIRED.equals(use)) {
                    detailFilter.setUseProperty("required");
                }
                else if (ModFilter.USE_OPTIONAL.equals(use)) {
                    detailFilter.setUseProperty("optional");
                }

                for (Pair sortP : param.modSortQueries) {
                    IXQEQueryNode sortQuery = (IXQEQueryNode)sortP.getFirst();
                    sortQuery.addChild(param.nodeFactory.deepCopyNode(detailFilter));
                }

                for (Pair filterP : param.modFilterQueries) {
                    IXQEQueryNode filterQuery = (IXQEQueryNode)filterP.getFirst();
                    filterQuery.addChild(param.nodeFactory.deepCopyNode(detailFilter));
                }

                param.v5Query.addChild(detailFilter);
            }
            // Index i matches the indexes stored in SubQueryInfo.postAggregateFilters, because
            // both come from the same list position.
            for (int i = 0; i < param.postAggregateAttributeDetailFilters.size(); i++) {
                Pair postAttributeModFilterP = param.postAggregateAttributeDetailFilters.get(i);
                IXQEQueryNode postAttributeModFilter = (IXQEQueryNode) postAttributeModFilterP.getFirst();

                V5DetailFilter detailFilter = createV5DetailFilterFromModFilter(param, postAttributeModFilter, false);
                detailFilter.setPostAutoAggregation(false);
                String use = (String) postAttributeModFilter.getPropertyValue("use");
                if (ModFilter.USE_REQUIRED.equals(use)) {
                    detailFilter.setUseProperty("required");
                }
                else if (ModFilter.USE_OPTIONAL.equals(use)) {
                    detailFilter.setUseProperty("optional"); 
                }
                // Only a copy taken by a rank base query sets this flag. A copy taken by a sort
                // query does not, so the base query still receives the filter in that case.
                boolean bApplied = false;
                for (Pair sortP : param.modSortQueries) {
                    IXQEQueryNode sortQuery = (IXQEQueryNode)sortP.getFirst();
                    SubQueryInfo info = (SubQueryInfo)sortP.getSecond();
                    if (info.postAggregateFilters.contains(i)) {
                        sortQuery.addChild(param.nodeFactory.deepCopyNode(detailFilter));
                    }
                }

                for (Pair filterP : param.modFilterQueries) {
                    IXQEQueryNode filterQuery = (IXQEQueryNode)filterP.getFirst();
                    SubQueryInfo info = (SubQueryInfo)filterP.getSecond();
                    if (info.postAggregateFilters.contains(i)) {
                        bApplied = true;
                        filterQuery.addChild(param.nodeFactory.deepCopyNode(detailFilter));
                    }
                }

                // The base query gets the filter only when no rank base query took it; in the top
                // or bottom count case the base query reads its rows through that rank query.
                if (!bApplied) {
                    param.v5Query.addChild(detailFilter);
                }
            }

            // Measure filters keep references to projected measures and run after auto
            // aggregation; they are applied only to the base query, never to sub-queries.
            for (IXQEQueryNode postModFilter : param.postAggregateMeasureDetailFilters) {
                V5DetailFilter detailFilter = createV5DetailFilterFromModFilter(param, postModFilter, true);
                detailFilter.setPostAutoAggregation(true);
                String use = (String) postModFilter.getPropertyValue("use");
                if (ModFilter.USE_REQUIRED.equals(use)) {
                    detailFilter.setUseProperty("required");
                }
                else if (ModFilter.USE_OPTIONAL.equals(use)) {
                    detailFilter.setUseProperty("optional"); 
                }

                param.v5Query.addChild(detailFilter);
            }

            // Stacks the sort sub-queries. Example with two: the base becomes qName_baseQuery and
            // join 1 (named qName) combines it with sort 1. Join 1 is then renamed
            // qName_subQuery1, and join 2 (named qName) combines it with sort 2. With no sort
            // queries, no renaming happens.
            V5Query topQuery = param.v5Query;

            for (int i = 0; i < param.modSortQueries.size(); i++) {
                Pair p = param.modSortQueries.get(i);
                String reName = param.qName;
                if (i > 0) {
                    reName += (SUB_QUERY + i);
                }           
                else {
                    reName += BASE_QUERY;
                }
                topQuery.setPropertyValue("name", reName);
                topQuery = createLOJV5Query(param, topQuery, p);
            }
             
            // 4 convert the detail sort list node
            IXQEQueryNode detailSortListNode = modQuery.getFirstChildByType(V5NodeTypeEnum.MODDETAILSORTLIST);
            if (detailSortListNode != null) {
                ConvertModQueryToV5QueryUtil.convertModDefinitionToV5(null, detailSortListNode, param.nodeFactory, param.metadataConnection, false);
            }
        }
        finally {
            // Runs even when conversion throws, so the metadata context opened by the generator is
            // always closed.
            if (mc != null) {
                mc.close();
            }
        }        
    }


    /**
     * Sorts each direct, enabled child of the filter container into one of the three filter lists,
     * by how its filtered items meet the projected items. Example: with projected {A, M}, a filter
     * on {X} goes to the pre-aggregate list and X is recorded as unprojected. A filter on {A, M},
     * where M is a measure, goes to the measure list.
     */
    protected static void preConvertModFilters(CommonObjectsParam param) {
        IXQEQueryNode modFilters = param.modQuery.getFirstChildByType(V5NodeTypeEnum.MODFILTERS);
        if (modFilters == null) {
            return;
        }
        for (IXQEQueryNode modFilter : modFilters.getChildren()) {
            String use = (String)modFilter.getPropertyValue("use");
            if (use == null || (!use.equals(ModFilter.USE_DISABLED))) {
                List<String> dataItems = new ArrayList<String>();                 
                ConvertModQueryToV5QueryUtil.getFilteredDataItems(modFilter, dataItems);

                //distinct item names.
                HashSet<String> distinctItemNames = new HashSet<String>(dataItems);
                // A filter that names no data items cannot depend on aggregation, so it is applied
                // before it.
                if (distinctItemNames.isEmpty()) {
                    //it's a simple filter
                    param.preAggregateDetailFilters.add(modFilter);
                }
                else {
                    // After these three lines, temp holds the filtered items that are projected
                    // and distinctItemNames holds those that are not.
                    HashSet<String> temp = new HashSet<String>(param.projectedItemName);
                    temp.retainAll(distinctItemNames);
                    distinctItemNames.removeAll(temp);
                    param.unprojectedItemName.addAll(distinctItemNames);

                    //temp is the intersection of distinctItemNames and projectedItemName.
                    if (temp.isEmpty()) {
                        //it's a simple filter
                        param.preAggregateDetailFilters.add(modFilter);
                    }
                    else {
                        ModDataItemType tp = validatePostAggregateModFilter(param, temp);
                        if (tp == ModDataItemType.TP_MEASURE) {
                            param.postAggregateMeasureDetailFilters.add(modFilter);
                        }
                        else {
                            // Attribute-only filters keep their projected item set, which
                            // getRequiredPostAggregateFilters later matches against each
                            // sub-query's join items.
                            Pair p = new Pair(modFilter, temp);
                            param.postAggregateAttributeDetailFilters.add(p);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns TP_MEASURE if any item is a measure, else the type of the first item seen; throws on
     * any summary item, wherever it comes in the set. The caller passes only non-empty sets, so
     * the null start value is always replaced.
     */
    protected static ModDataItemType validatePostAggregateModFilter(CommonObjectsParam param, Set<String> items) {
        ModDataItemType rt = null;
        for (String name : items) {
            ModDataItem item = param.modQuery.getModDataItemByName(name);
            ModDataItemType tp = item.getModDataItemType();
            if (tp == ModDataItemType.TP_SUMMARY) {
                //not supported
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Filters referencing summary data items are not supported.");
            }
            if (rt == null || tp == ModDataItemType.TP_MEASURE) {
                rt = tp;
            }
        }
        return rt;
    }


    /**
     * Converts the group's value set item first and, if it is an attribute, pushes it so the
     * group's body items, sort items and nested groups see it as context. It pops the item after
     * the recursion, so sibling groups do not inherit it. Only the first value set child is used,
     * and at least one must exist.
     */
    protected static void convertEdgeGroup(CommonObjectsParam param, IXQEQueryNode edgeGroup, LinkedList<String> contextStack) {
        // value set of the edge group
        IXQEQueryNode[] vsNode = edgeGroup.getChildrenOfType(V5NodeTypeEnum.VALUESET);
        V5ValueSet vs = (V5ValueSet)vsNode[0];
        String diRef = vs.getRefDataItemProperty();

        boolean bPushed = false;
        List<V5SortItem> newSortItems;

        newSortItems = new ArrayList<V5SortItem>();
        // The local list keeps this group's sort items even after nested groups replace
        // param.newSorts during recursion.
        param.newSorts = newSortItems;
        // data item refs and sort items under the value set
        IXQEQueryNode[] itemInGroupBody = vs.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, false);
        IXQEQueryNode[] itemInGroupSort = vs.getDescendantsOfType(V5NodeTypeEnum.SORTITEM, false);

        if (diRef != null) {
            bPushed = convertModDataItemToV5DataItem(param, contextStack, diRef);
            // Any attribute is pushed, whether or not it was converted here or earlier, so context
            // depends only on the item's type.
            if (bPushed) {
                contextStack.addLast(diRef);
            }
        }

        for (IXQEQueryNode gbItem : itemInGroupBody) {
            V5DataItemRef dataItemRef = (V5DataItemRef)gbItem;
            diRef = dataItemRef.getDataItemRefProperty();
            convertModDataItemToV5DataItem(param, contextStack, diRef);
        }
        for (IXQEQueryNode sItem : itemInGroupSort) {
            V5SortItem sortItem = (V5SortItem)sItem;
            diRef = sortItem.getRefDataItem();
            convertModDataItemToV5DataItem(param, contextStack, diRef);
        }

        // New sort items go into the value set only after every item in the group has been
        // converted, and before nested groups run.
        for(V5SortItem aSortItem : newSortItems){
            vs.addChild(aSortItem);
        }

        IXQEQueryNode[] children = edgeGroup.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
        for (IXQEQueryNode child : children) {
            convertEdgeGroup(param, child, contextStack);
        }

        if (bPushed) {
            contextStack.removeLast();
        }
    }

    /**
     * Returns whether the item is an attribute, which decides whether the caller pushes it as
     * context. An item already present in the base query is not converted again, so an item
     * reached from several groups uses the context of its first visit.
     */
    protected static boolean convertModDataItemToV5DataItem(CommonObjectsParam param, LinkedList<String> contextStack, String diRef) {
        // Get the mod data item
        ModDataItem modDataItem = param.modQuery.getModDataItemByName(diRef);
        boolean bContext = (modDataItem.getModDataItemType() == ModDataItemType.TP_ATTRIBUTE);

        // If we've already converted it return
        if (param.v5Query.getDataItemByName(diRef) != null) {
            return bContext;
        }

        if (bContext && hasContextDependentSet(modDataItem)) {
            // Get the definition child of moditem
            IXQEQueryNode def = modDataItem.getChild(0).getChild(0);
            throwIfNotSimple(def);

            // Do whatever conversion is needed to the definition
            IXQEQueryNode modAttr = def.getFirstChildByType(V5NodeTypeEnum.MODBASESET).getChild(0);
            int tp = def.getType();
            switch (tp) {
            case V5NodeTypeEnum.MODSORT: // sort
                createSortQuery(param, def, modAttr, diRef, contextStack);
                break;

            case V5NodeTypeEnum.MODTOPCOUNT: // top count
            case V5NodeTypeEnum.MODBOTTOMCOUNT: // bottom count
                createTopBottomCountQuery(param, def, modAttr, diRef, contextStack, tp);
                break;
            }
        }
        else {
            // Attributes without context-dependent sets, and all other item types, convert
            // directly into the base query's selection.
            V5Selection selection  = param.v5Query.getV5Selection();
            V5DataItem dataItem = ConvertModQueryToV5QueryUtil.getOrCreateV5DataItem(param.nodeFactory, selection, diRef);
            dataItem.setIsReferenced();
            ConvertModQueryToV5QueryUtil.convertModDefinitionToV5(dataItem, modDataItem, param.nodeFactory, param.metadataConnection, param.bXtab);           
        }

        return bContext;
    }


    /**
     * Builds a sub-query that groups by the context items and the attribute and computes the
     * sort-by measure as a new column. The value set is then sorted on that column, which the left
     * outer join later exposes. The attribute is added to the base query first, so both sides of
     * the join hold it under the same name.
     */
    protected static void createSortQuery(CommonObjectsParam param, IXQEQueryNode def, IXQEQueryNode modAttr, String diRef, LinkedList<String> contextStack) {
        addModAttribteToQuery(param, param.v5Query, modAttr, diRef);

        //create the sort query
        V5Query sortQuery = createV5QueryFromBaseQuery(param, SORT_QUERY);

        sortQuery.setPropertyValue("isTabular", Boolean.TRUE);
        sortQuery.setPropertyValue("isRelStyle", Boolean.TRUE);
        sortQuery.setIsReferenced();

        //copy items in context
        List<String> joinItems = new ArrayList<String>(contextStack);
        // The context items were pushed earlier, when their own groups were converted, so they
        // already exist in the base query to be copied.
        copyContextDataItemsFromBaseQueryToSortQuery(param, joinItems, sortQuery);

        //add modAttr
        addModAttribteToQuery(param, sortQuery, modAttr, diRef);

        //add modTuple.
        String sortItemName = addModTupleToQuery(param, sortQuery, def.getFirstChildByType(V5NodeTypeEnum.MODSORTBY).getChild(0), S_COLUMN);

        SubQueryInfo info = new SubQueryInfo();
        // The item itself is appended only after the copy, because the line above already added
        // its attribute; joinItems then holds the full join key.
        joinItems.add(diRef);
        info.joinItems = joinItems;
        info.sortItemName = sortItemName;
        info.postAggregateFilters = getRequiredPostAggregateFilters(param, joinItems);

        Pair p = new Pair(sortQuery, info);
        param.modSortQueries.add(p);

        // The new sort item refers to the sub-query's column name, so the group is ordered by that
        // measure within its context.
        V5SortItem newSItem = ConvertModQueryToV5QueryUtil.createV5SortItemFromSortNode(param.nodeFactory, def, sortItemName);

        param.newSorts.add(newSItem);
    }

    /**
     * Picks the post-aggregate attribute filters whose projected references cover every join item
     * (when joinItems has no duplicates). Example: with join items [Region, Product], a filter on
     * {Region, Product, Year} is picked and a filter on {Region} is not. An empty join list picks
     * none.
     */
    protected static List<Integer> getRequiredPostAggregateFilters(CommonObjectsParam param, List<String> joinItems) {
        ArrayList<Integer> rt = new ArrayList<Integer>();

        if (!joinItems.isEmpty()) {
            for (int i = 0; i < param.postAggregateAttributeDetailFilters.size(); i++) {
                Pair p = param.postAggregateAttributeDetailFilters.get(i);
                Set<String> temp = new HashSet<String>((Set<String>)p.getSecond());
                temp.retainAll(joinItems);
                if (temp.size() == joinItems.size()) {
                    rt.add(Integer.valueOf(i));
                }
            }
        }

        return rt;
    }
   

    /**
     * Reuses a same-named item in the query's selection if present, otherwise creates it, then
     * fills it from the mod attribute.
     */
    protected static void addModAttribteToQuery(CommonObjectsParam param, V5Query query, IXQEQueryNode modAttr, String dataItemName) {
        V5Selection selection  = query.getV5Selection();
        V5DataItem dataItem = ConvertModQueryToV5QueryUtil.getOrCreateV5DataItem(param.nodeFactory, selection, dataItemName);
        dataItem.setIsReferenced();
        ConvertModQueryToV5QueryUtil.convertAttributeMeasure(dataItem, 
                                                             modAttr, 
                                                             param.nodeFactory, 
                                                             param.metadataConnection, 
                                                             false);
    }

    /**
     * Of the tuple's children, the last mod measure becomes the new column and the last
     * non-measure child is taken as the facet list. The column is always a new item, named from
     * the measure's metadata name, the suffix and the counter: Revenue, "_a" and 2 give
     * Revenue_a2. A tuple without a measure throws.
     */
    protected static String addModTupleToQuery(CommonObjectsParam param, V5Query v5Query, IXQEQueryNode modTuple, String ext) {
        IXQEQueryNode modMeasure = null;
        IXQEQueryNode tupleFacets = null;
        for (IXQEQueryNode child : modTuple.getChildren()) {
            // mod measure
            if (child.getType() == V5NodeTypeEnum.MODMEASURE) {
                modMeasure = child;
            }
            else {
                tupleFacets = child;
            }
        }

        String dataItemName = null;
        if (modMeasure != null) {
            V5Selection selection  = v5Query.getV5Selection();
            V5DataItem dataItem = (V5DataItem)param.nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            dataItem.setIsReferenced();
            selection.addChild(dataItem);
            ConvertModQueryToV5QueryUtil.convertAttributeMeasure(dataItem, 
                                                                 modMeasure, 
                                                                 param.nodeFactory, 
                                                                 param.metadataConnection, 
                                                                 false);

            // The converted measure's first child is cast to a bound model identifier to read its
            // metadata name.
            V5BoundModelIdentifier boundNode = (V5BoundModelIdentifier)dataItem.getChild(0);
            dataItemName= boundNode.getMetadata().getName() + ext + param.nSubQueries;
            dataItem.setPropertyValue("name", dataItemName);
            param.tempMeasureName =  boundNode.getMetadata().getName();  
            
            // Facets narrow the measure's tuple by becoming detail filters on the same sub-query.
            if (tupleFacets != null) {
                convertTupleFacetsToV5QueryDetailFilter(param, v5Query, tupleFacets);
            }
            return dataItemName;
        }
        else {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "tuple must have measure.");
        }
    }

    /**
     * Groups the facets by their attribute, so each attribute gets one IN filter listing all its
     * facet values. Example: facets (A,x), (A,y), (B,z) give A IN (x, y) and B IN (z). The TreeMap
     * and TreeSet emit attributes and values in sorted order and merge duplicate facets.
     */
    protected static void convertTupleFacetsToV5QueryDetailFilter(CommonObjectsParam param, 
            V5Query v5Query, 
            IXQEQueryNode tupleFacets) {
        TreeMap<String, TreeSet<String>> facetsMap = new TreeMap<String, TreeSet<String>>();
        for (IXQEQueryNode modTupleFacet : tupleFacets.getChildren()) {
            String refAttribute = (String)modTupleFacet.getPropertyValue("refAttribute");
            String refFacet = (String)modTupleFacet.getPropertyValue("refFacet");
            TreeSet<String> facets = facetsMap.get(refAttribute);
            if (facets == null) {
                facets = new TreeSet<String>();
                facetsMap.put(refAttribute, facets);
            }
            facets.add(refFacet);
        }


        for (Map.Entry<String, TreeSet<String>> mapEntry : facetsMap.entrySet()) {
            TreeSet<String> facetValues = mapEntry.getValue();
            String refAttribute = mapEntry.getKey();

            if (facetValues.isEmpty()) {
                continue;
            }
            else {
                // detail filter holding an "in" expression
                V5DetailFilter filter = (V5DetailFilter)param.nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
                IXQEQueryNode in = param.nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
                filter.addChild(in);
                v5Query.addChild(filter);

                V5BoundModelIdentifier boundNode =  ConvertModQueryToV5QueryUtil.createV5BoundModelIdentifierForMetadata(refAttribute, param.nodeFactory, param.metadataConnection);
                in.addChild(boundNode);
                // Every literal in one IN list takes the attribute's data type, so the values
                // compare as that type.
                IDataType dt = boundNode.getMetadata().getDataType();
                for (String v : facetValues) {
                    V5LiteralValue valueNode = (V5LiteralValue)param.nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
                    valueNode.setDataType(dt);
                    valueNode.setValue(v);
                    in.addChild(valueNode);
                }
            }      
        }
    }

    /**
     * Accepts only a sort, top-count or bottom-count definition with no nested mod sets and
     * exactly one base set, whose first child is a mod attribute. Any other shape throws.
     */
    protected static void throwIfNotSimple(IXQEQueryNode node) {
        boolean bError = false;
        // Check that the definition type is sort, top or bottom count
        int type = node.getType();
        if (type != V5NodeTypeEnum.MODSORT 
                && type != V5NodeTypeEnum.MODTOPCOUNT 
                && type != V5NodeTypeEnum.MODBOTTOMCOUNT) {
            bError = true;
        }
        if (!bError) {
            // Check that it contains no sets
            List<IXQEQueryNode> sets = node.getDescendantsOfCategory(V5NodeTypeEnum.MODSET, false);
            if (!sets.isEmpty()) {
                bError = true;
            }
        }
        if (!bError) {
            // Check that the base set contains only a scalar
            IXQEQueryNode[] baseSet = node.getChildrenOfType(V5NodeTypeEnum.MODBASESET);
            if (baseSet.length != 1) {
                bError = true;
            }
            else {
                IXQEQueryNode modBaseSetChild = baseSet[0].getChild(0);
                if (modBaseSetChild.getType() != V5NodeTypeEnum.MODATTRIBUTE) {
                    bError = true;
                }
            }      
        }
        if (bError) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "not yet.");
        }  
    }

    /**
     * Creates an empty-selection query in the query set that reads from a deep copy of the base
     * query's source, so the sub-query sees the same data without sharing nodes. The counter is
     * raised before naming, so names end in 1, 2 and so on.
     */
    protected static  V5Query createV5QueryFromBaseQuery(CommonObjectsParam param, String ext) {
        param.nSubQueries++;

        // Create the query node
        V5Query v5Query = (V5Query)param.nodeFactory.createNode(V5NodeTypeEnum.QUERY);

        // Metadata path
        String metadataPath = param.v5Query.getMetadataPath();
        if (metadataPath != null) {
            v5Query.setMetadataPath(metadataPath);
        }

        param.querySet.addChild(v5Query);

        // V5 query name
        v5Query.setPropertyValue("name", param.qName + ext + param.nSubQueries);

        //source
        V5Source srcSource = param.v5Query.getV5Source();
        v5Query.addChild(param.nodeFactory.deepCopyNode(srcSource));

        // Selection
        IXQEQueryNode selection = param.nodeFactory.createNode(V5NodeTypeEnum.SELECTION);
        v5Query.addChild(selection);

        return v5Query;
    }  


    /**
     * Builds a detail filter from a mod filter against the base query. When the flag is set, the
     * names of projected measure items are passed to the converter; otherwise an empty set is
     * passed.
     */
    protected static V5DetailFilter createV5DetailFilterFromModFilter(CommonObjectsParam param, IXQEQueryNode modFilter, boolean bKeepProjectedMeasureRef) {
        V5DetailFilter detailFilter = (V5DetailFilter)param.nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
        Set<String> refs = new HashSet<String>();
        if (bKeepProjectedMeasureRef) {
            for (String item : param.projectedItemName) {
                ModDataItem di = param.modQuery.getModDataItemByName(item);
                if (di.getModDataItemType() == ModDataItemType.TP_MEASURE) {
                    refs.add(item);
                }
            }
        }
        ConvertModQueryToV5QueryUtil.convertModFilterToBinaryV5DetailFilter(param.environment, 
                param.v5Query, 
                detailFilter, 
                (ModFilter)modFilter, 
                param.nodeFactory, 
                param.metadataConnection, 
                refs);

        return detailFilter;
    }

    /**
     * Builds the rank machinery for a top or bottom count. A base rank query holds the context
     * items, the attribute, the tuple measure and a rank partitioned by the context. A second
     * query keeps the context and attribute rows whose rank is within the count, and the base
     * query is then limited to those rows by an IN filter. Example: context [Region], item
     * Product, top 3 keeps the three highest-measure products per region.
     */
    protected static void createTopBottomCountQuery(CommonObjectsParam param, IXQEQueryNode def, IXQEQueryNode modAttr, String diRef, LinkedList<String> contextStack, int tp) {
        param.v5Query.setPropertyValue("NormalizeSubQueryRef", Boolean.TRUE);
        // The count arrives as a string property and is placed as is into the rank comparison's
        // integer literal.
        String value = (String)def.getPropertyValue("value");
        //add moddataitem's ref's attribute.
        addModAttribteToQuery(param, param.v5Query, modAttr, diRef);

        V5Query baseFilterQuery = createV5QueryFromBaseQuery(param, FILTER_QUERY);
        baseFilterQuery.setPropertyValue("isTabular", Boolean.TRUE);
        baseFilterQuery.setPropertyValue("isRelStyle", Boolean.TRUE);
        baseFilterQuery.setIsReferenced();

        List<String> groupingItems = new ArrayList<String>(contextStack);
        copyContextDataItemsFromBaseQueryToSortQuery(param, groupingItems, baseFilterQuery);
        //add modAttr
        addModAttribteToQuery(param, baseFilterQuery, modAttr, diRef);

        //add modTuple.
        String filterItemName = addModTupleToQuery(param, baseFilterQuery, def.getFirstChildByType(V5NodeTypeEnum.MODTUPLE), A_COLUMN);

        //add rank dataItem to the base filter query.
        V5DataItem rankItem = addDataItemForRank(param, baseFilterQuery, tp, filterItemName, groupingItems);

        String rankItemName = rankItem.getNameProperty();
        SubQueryInfo info = new SubQueryInfo();

        // From here groupingItems is the full key (context plus item), used for the projected
        // rows, the IN tuple and filter matching.
        groupingItems.add(diRef);
        info.joinItems = groupingItems;
        info.sortItemName = rankItemName;
        info.postAggregateFilters = getRequiredPostAggregateFilters(param, groupingItems);


        Pair p = new Pair(baseFilterQuery, info);
        param.modFilterQueries.add(p);

        //create a filter query.
        V5Query rankFilterQuery = addFilterQueryForTopBottomN(param, baseFilterQuery, groupingItems, rankItem, value);

        //add a detail filter in param.v5Query.

        V5DetailFilter topCountDetailFilter = (V5DetailFilter) param.nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
        topCountDetailFilter.setPostAutoAggregation(false);
        param.v5Query.addChild(topCountDetailFilter);

        // The base query's source is pointed at the rank filter query by name, so the IN filter's
        // right-hand references resolve.
        V5Source mainSourc = param.v5Query.getV5Source();
        mainSourc.setQueryRef(rankFilterQuery.getV5QueryName());

        IXQEQueryNode in = param.nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
        topCountDetailFilter.addChild(in);

        //add [i1]

        IXQEQueryNode first = null;

        // A key with more than one item is compared as a row value tuple; a single item, which
        // happens when the context is empty, is compared directly.
        if(groupingItems.size() > 1) {
            // value tuple of the grouping items
            first = param.nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ROW_VALUE_CONSTRUCTOR);
            for (String gp : groupingItems) {
                V5BoundDataItemReference refV5Query = CreateV5QueryForDynamicSQS.createV5QueryRefItem(param.nodeFactory, param.v5Query.getDataItemByName(gp), param.v5Query.getV5QueryName());
                refV5Query.setPropertyValue("isQueryRefItem", Boolean.FALSE);
                first.addChild(refV5Query);
            }
        }
        else { 
            V5BoundDataItemReference refV5Query = CreateV5QueryForDynamicSQS.createV5QueryRefItem(param.nodeFactory, param.v5Query.getDataItemByName(groupingItems.get(0)), param.v5Query.getV5QueryName());
            refV5Query.setPropertyValue("isQueryRefItem", Boolean.FALSE);
            first = refV5Query;
        }

        in.addChild(first);
        //add [q2].['i1']
        for (String gp : groupingItems) {
            V5BoundDataItemReference refRank = CreateV5QueryForDynamicSQS.createV5QueryRefItem(param.nodeFactory, rankFilterQuery.getDataItemByName(gp), rankFilterQuery.getV5QueryName());
            refRank.setIsQueryRefItem();
            in.addChild(refRank);
        } 
    }

    /**
     * Adds a calculated rank item named from the tuple measure and the unchanged counter, so it
     * shares its suffix with the measure column (Revenue_a1 and Revenue_r1). Top counts rank in
     * descending order so rank 1 is the largest value; bottom counts rank in ascending order. An
     * empty grouping list ranks over the whole report; otherwise the rank restarts for each
     * combination of grouping items.
     */
    protected static V5DataItem addDataItemForRank(CommonObjectsParam param, V5Query baseFilterQuery, int tp, String filterItemName, List<String> groupingItems) {
        String rankItemName = param.tempMeasureName +R_COLUMN+ param.nSubQueries;
        V5Selection baseFilterSelection = baseFilterQuery.getV5Selection();
        V5DataItem rankItem = (V5DataItem)param.nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
        rankItem.setIsReferenced();
        baseFilterSelection.addChild(rankItem);
        rankItem.setNameProperty(rankItemName);
        rankItem.setAggregateProperty("calculated");

        //the rank expression
        V5ValueAnalyticFunction rankExpression = (V5ValueAnalyticFunction) param.nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN);
        rankExpression.setSubType(V5AggregateFunctionSubtype.SUBTYPE_RANK);
        rankItem.addChild(rankExpression);

        //orderedValueExpression
        V5OrderedValueExpression orderedValueExpr = (V5OrderedValueExpression)param.nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP);
        if (tp == V5NodeTypeEnum.MODTOPCOUNT) {
            orderedValueExpr.setSubType(V5OrderedValueExpression.SUBTYPE_ORDER_DESC);
        }
        else {
            orderedValueExpr.setSubType(V5OrderedValueExpression.SUBTYPE_ORDER_ASC);
        }
        rankExpression.addChild(orderedValueExpr);

        V5BoundDataItemReference refMeasure = CreateV5QueryForDynamicSQS.createV5QueryRefItem(param.nodeFactory, baseFilterQuery.getDataItemByName(filterItemName), baseFilterQuery.getV5QueryName());
        refMeasure.setPropertyValue("isQueryRefItem", Boolean.FALSE);
        orderedValueExpr.addChild(refMeasure);

        V5AggregateBreakClause forClause = (V5AggregateBreakClause)param.nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
        rankExpression.addChild(forClause);

        if (groupingItems.isEmpty()) {
            forClause.setSubType(V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT);//none
        }
        else {
            for (String cItem : groupingItems) {
                V5BoundDataItemReference ref = CreateV5QueryForDynamicSQS.createV5QueryRefItem(param.nodeFactory, baseFilterQuery.getDataItemByName(cItem), baseFilterQuery.getV5QueryName());
                ref.setPropertyValue("isQueryRefItem", Boolean.FALSE);
                forClause.addChild(ref);
            }
        }

        return rankItem;
    }

    /**
     * Creates the query that keeps the rows of the base rank query whose rank is at most the
     * count. It projects each grouping item under its own name by reference and turns auto summary
     * off, so the kept rows are not aggregated again. The counter is raised first, so this query's
     * suffix is one higher than the base rank query's.
     */
    protected static V5Query addFilterQueryForTopBottomN(CommonObjectsParam param, V5Query baseFilterQuery, List<String> groupingItems, V5DataItem rankItem, String value) {
        param.nSubQueries++;
        V5Query rankFilterQuery = (V5Query)param.nodeFactory.createNode(V5NodeTypeEnum.QUERY);
        rankFilterQuery.setPropertyValue("isTabular", Boolean.TRUE);
        rankFilterQuery.setPropertyValue("isRelStyle", Boolean.TRUE);
        rankFilterQuery.setIsReferenced();

        param.querySet.addChild(rankFilterQuery);

        rankFilterQuery.setPropertyValue("name", param.qName + FILTER_QUERY + param.nSubQueries);
        rankFilterQuery.setPropertyValue("NormalizeSubQueryRef", Boolean.TRUE);

        V5Source source = (V5Source)param.nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
        rankFilterQuery.addChild(source);

        source.setQueryRef(baseFilterQuery.getV5QueryName());

        V5Selection selection = (V5Selection)param.nodeFactory.createNode(V5NodeTypeEnum.SELECTION);
        selection.setAutoSummary(false);
        rankFilterQuery.addChild(selection);
        //[i1] = [q1].[i1]
        //[i2] = [q1].[i2]
        for (String item : groupingItems) {
            V5DataItem baseItem = baseFilterQuery.getDataItemByName(item);
            V5BoundDataItemReference ref = CreateV5QueryForDynamicSQS.createV5QueryRefItem(param.nodeFactory, baseItem, baseFilterQuery.getV5QueryName());
            ref.setIsQueryRefItem();

            V5DataItem dataItem = (V5DataItem)param.nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            dataItem.setIsReferenced();
            selection.addChild(dataItem);
            dataItem.setPropertyValue("name", item);
            dataItem.addChild(ref);
        }

        // The filter is applied before auto aggregation, comparing each row's rank with the count.
        V5DetailFilter rankDetailFilter = (V5DetailFilter)param.nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
        rankFilterQuery.addChild(rankDetailFilter);
        rankDetailFilter.setPostAutoAggregation(false);

        //compare [q1].[rank] with the count value
        V5ComparisonExpression comparisonExpr = (V5ComparisonExpression)param.nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
        comparisonExpr.setSubType(V5ComparisonExpression.SUBTYPE_LESSEQUAL);
        rankDetailFilter.addChild(comparisonExpr);

        V5BoundDataItemReference refItemBaseFilterQuery = CreateV5QueryForDynamicSQS.createV5QueryRefItem(param.nodeFactory, rankItem, baseFilterQuery.getV5QueryName());
        refItemBaseFilterQuery.setPropertyValue("isQueryRefItem", Boolean.TRUE);
        comparisonExpr.addChild(refItemBaseFilterQuery);

        V5LiteralValue valueNode = (V5LiteralValue)param.nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        valueNode.setDataType(IntegerType.INTEGERTYPE);
        valueNode.setValue(value);        
        comparisonExpr.addChild(valueNode);

        return rankFilterQuery;
    }
    
    /**
     * Builds a query named qName that left-outer-joins the left query (cardinality 1:1) with a
     * sort sub-query (0:1), so left rows with no match are kept. It re-exposes every left item
     * under its own name plus the sub-query's sort column. joinItems always holds at least the
     * sorted item, so the join condition is never null.
     */
    protected static V5Query createLOJV5Query(CommonObjectsParam param, V5Query leftQuery, Pair p) {
        V5Query rightQuery = (V5Query)p.getFirst();
        SubQueryInfo info = (SubQueryInfo)p.getSecond();
        
        V5Query topV5Query = (V5Query)param.nodeFactory.createNode(V5NodeTypeEnum.QUERY);
        topV5Query.setPropertyValue("isTabular", Boolean.TRUE);
        topV5Query.setPropertyValue("isRelStyle", Boolean.TRUE);
        topV5Query.setIsReferenced();
        param.querySet.addChild(topV5Query);

        topV5Query.setPropertyValue("name", param.qName);

        V5Source topSource = (V5Source)param.nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
        topV5Query.addChild(topSource);

        V5JoinOperation joinOperation = (V5JoinOperation)param.nodeFactory.createNode(V5NodeTypeEnum.JOINOPERATION);
        topSource.addChild(joinOperation);
        V5JoinOperand leftOperand = (V5JoinOperand)param.nodeFactory.createNode(V5NodeTypeEnum.JOIN_OPERAND);

        String leftQueryName = leftQuery.getV5QueryName();
        leftOperand.setPropertyValue("queryRef", leftQueryName);
        leftOperand.setPropertyValue("cardinality", "1:1");

        V5JoinOperand rightOperand = (V5JoinOperand)param.nodeFactory.createNode(V5NodeTypeEnum.JOIN_OPERAND);
        String rightQueryName = rightQuery.getV5QueryName();
        rightOperand.setPropertyValue("queryRef", rightQueryName);
        rightOperand.setPropertyValue("cardinality", "0:1");

        joinOperation.addChild(leftOperand);
        joinOperation.addChild(rightOperand);

        IXQEQueryNode topExpr = null;
                
        // Join conditions are chained by wrapping: for [A, B, C] the result is AND(AND(A=A, B=B),
        // C=C), with insertParent placing each new AND above the previous expression.
        for (String joinItem : info.joinItems) {
            V5ComparisonExpression equalNode = (V5ComparisonExpression)param.nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);

            V5BoundDataItemReference leftRef = CreateV5QueryForDynamicSQS.createV5QueryRefItem(param.nodeFactory, leftQuery.getDataItemByName(joinItem), leftQueryName);
            V5BoundDataItemReference rightRef = CreateV5QueryForDynamicSQS.createV5QueryRefItem(param.nodeFactory, rightQuery.getDataItemByName(joinItem), rightQueryName);

            equalNode.setSubType(V5ComparisonExpression.SUBTYPE_EQUAL); // '='
            equalNode.addChild(leftRef);
            equalNode.addChild(rightRef);
            
            if (topExpr == null) {
                topExpr = equalNode;
            }
            else {
                V5LogicalExpression andNode = (V5LogicalExpression) param.nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
                andNode.setSubType(V5LogicalExpression.SUBTYPE_AND); // 'AND'
                topExpr.insertParent(andNode);
                andNode.addChild(equalNode);
                topExpr = andNode;
            }
        }

        joinOperation.addChild(topExpr);

        //Selection
        V5Selection topSelection = (V5Selection)param.nodeFactory.createNode(V5NodeTypeEnum.SELECTION);
        // Auto summary is off and the keep-defined flag is set, so the projected items are passed
        // through as the inner queries defined them.
        topSelection.setAutoSummary(false);
        topSelection.setPropertyValue(KEEP_DEFINED_AUTOSUMMARY, Boolean.TRUE);
        topV5Query.addChild(topSelection);

        V5Selection leftQuerySelection = leftQuery.getV5Selection();
        for (IXQEQueryNode item : leftQuerySelection.getChildren()) {
            V5DataItem leftDataItem = (V5DataItem) item;
            
            // Left items not yet marked referenced are marked, so each one the join projects
            // counts as referenced in the inner query.
            if (!leftDataItem.isReferenced()) {
                leftDataItem.setIsReferenced();
            }
        
            String leftDataItemName = leftDataItem.getNameProperty();
            V5BoundDataItemReference leftRef = CreateV5QueryForDynamicSQS.createV5QueryRefItem(param.nodeFactory, leftQuery.getDataItemByName(leftDataItemName), leftQueryName);
            V5DataItem topDataItem = (V5DataItem)param.nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            topDataItem.setIsReferenced();
            topSelection.addChild(topDataItem);
            topDataItem.setPropertyValue("name", leftDataItemName);
            topDataItem.addChild(leftRef);
        }

        //sort or rank item of the right query
        V5BoundDataItemReference rightRef = CreateV5QueryForDynamicSQS.createV5QueryRefItem(param.nodeFactory, rightQuery.getDataItemByName(info.sortItemName), rightQueryName);
        V5DataItem topDataItem = (V5DataItem)param.nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
        topDataItem.setIsReferenced();
        topSelection.addChild(topDataItem);
        topDataItem.setPropertyValue("name", info.sortItemName);
        topDataItem.addChild(rightRef);

        return topV5Query;
    }
 
    /**
     * Deep-copies each named item from the base query into the sub-query's selection, keeping the
     * same names so the join can match them. Every name must already exist in the base query.
     */
    protected static void copyContextDataItemsFromBaseQueryToSortQuery(CommonObjectsParam param, List<String> joinItems, V5Query sortQuery) {
        V5Selection sortSelect = sortQuery.getV5Selection();
        for (String cItem : joinItems) {
            V5DataItem srcItem = param.v5Query.getDataItemByName(cItem);
            sortSelect.addChild(param.nodeFactory.deepCopyNode(srcItem));
        }
    }
    

}
