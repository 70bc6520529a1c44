package com.norbevia.xqe.metadata.wrapper.tabstreamwrapper;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.AbstractV5BooleanExpression;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5ValueAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.DimensionType;
import com.norbevia.xqe.data.types.HierarchyType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItemOfLevel;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.transformation.decomposition.DecomposeScalarFunction;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5exptomdxexp.binding.ReplaceBoundMultiPartIdentifier;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScalarFunctionProcessor extends AbstractProcessor
{

    static final String      SUBQUERY_NAME                             = "SubQueryOLAP";

    static final String      PROP_MEASURE_FILTER                       = "MeasureFilter";

    // HashMap <data item name, V5DataItem>
    HashMap<String, V5DataItem> mapDataItemName2DataItem                    = new HashMap<String, V5DataItem>();
    HashMap<IXQEQueryNode, IXQEQueryNode> mapOldToNewExpressions              = new HashMap<IXQEQueryNode, IXQEQueryNode>();

    /**
     * Names of data items already handled by processDataItem. A name is added only after its item
     * is fully processed, and later calls with that name return false at once; the lookup is
     * linear because this is a list.
     */
    ArrayList<String>        processedDataItems;

    /**
     * Filters kept for the subquery, created lazily by addSubqueryFilter, so null means none. The
     * nodes stored here have been detached from the main query, and createSubqueryFilters
     * deep-copies them into the subquery.
     */
    ArrayList<IXQEQueryNode>    filtersForSubquery;
    ArrayList<IXQEQueryNode>    filtersOnMeasure                          = null;
    ArrayList<V5DetailFilter> filtersRelational;
    /**
     * Slicers detached from the main query by processSlicer, created lazily by addSlicer.
     * createSubquerySlicers copies them into the subquery and skips them when this is null.
     */
    ArrayList<IXQEQueryNode>            slicers;

    boolean                  externalAggregatesChecked                 = false;

    // Member and value conditions found while classifying a detail filter,
    // and the hierarchies projected on the value sets.
    boolean                  valueDetailFilterFound                    = false;
    /**
     * Both flags are reset by moveDetailFilterPreAutoAggregate and then set by every recursive
     * isMemberDetailFilter call, so they add up over a whole condition tree; once both are true,
     * every later call in that tree returns false.
     */
    boolean                  memberDetailFilterFound                   = false;
    /**
     * Hierarchies collected by processValueSet. A HashSet removes duplicates, and
     * isProjectedHierarchy reads it when deciding whether a detail filter can move before
     * auto-aggregation.
     */
    Set<IHierarchy>          projectedHierarchies                      = new HashSet<IHierarchy>();

    /**
     * The parent wrapper is stored for processExpression, which asks its cube wrapper for the
     * measures dimension.
     */
    protected ScalarFunctionProcessor(TabStreamWrapper tabWrapper)
    {
        processedDataItems = new ArrayList<String>();

        mParentWrapper = tabWrapper;
    }

    /**
     * Looks only at the first child of the data item, so the item must have at least one child
     * expression.
     */
    boolean isSummary(V5DataItem dataItem)
    {
        return dataItem.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN;
    }

    /**
     * Like isSummary, only the first child's node type decides the result.
     */
    boolean isCalculatedMember(V5DataItem dataItem)
    {
        return (dataItem.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);
    }

    /**
     * Called after the selection data item with the same name has been processed, so that item
     * already holds its cube wrapper; the name must be in mapDataItemName2DataItem. Both aggregate
     * properties are copied first, and then the cube binding is copied into this item.
     */
    protected void rebindToCubeDataItem(V5DataItem v5DataItem)
    {
        V5DataItem dataItemSelection = mapDataItemName2DataItem.get(v5DataItem.getNameProperty());

        v5DataItem.setAggregateProperty(dataItemSelection.getAggregateProperty());
        v5DataItem.setRollupAggregateProperty(dataItemSelection.getRollupAggregateProperty());
        // Inside a within clause the whole expression is replaced by a deep copy of the selection
        // item's expression.
        if (v5DataItem.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE) {
            IXQEQueryNode nodeNew = mNodeFactory.deepCopyNode(dataItemSelection.getChild(0));
            v5DataItem.getChild(0).detach();
            v5DataItem.addChild(nodeNew);
        }
        else {

            // Elsewhere only the first bound member unique name or model identifier is swapped;
            // the rest of this item's expression stays as it is. Both items need at least one such
            // descendant for the index 0 access.
            int[] types = { V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };

            IXQEQueryNode[] md = dataItemSelection.getDescendantsOfTypes(types, false);
            IXQEQueryNode[] mdDetail = v5DataItem.getDescendantsOfTypes(types, false);

            IXQEQueryNode nodeNew = mNodeFactory.deepCopyNode(md[0]);
            mdDetail[0].exchange(nodeNew);
        }
    }

    /**
     * Returns true only when a cube hierarchy exists for the identifier's hierarchy and the node
     * has been replaced with one bound to it. On false the tree is left unchanged.
     */
    protected boolean rebindToCubeHierarchy(V5BoundModelIdentifier obj)
    {
        IHierarchy hierarchy = obj.getHierarchy();
        CubeHierarchy cubeHierarchy = getDimensionHierarchy(hierarchy, false);
        if (cubeHierarchy != null) {
            rebindCubeHierarchy(obj, cubeHierarchy.mDMRHierarchy);
        }
        return (cubeHierarchy != null);
    }

    /**
     * A deep copy keeps the identifier's other properties while its metadata is switched to the
     * cube hierarchy; exchange then puts the copy where the original was.
     */
    private void rebindCubeHierarchy(V5BoundModelIdentifier expHierarchy, IHierarchy cubeHierarchy)
    {
        V5BoundModelIdentifier newObj = (V5BoundModelIdentifier) mNodeFactory.deepCopyNode(expHierarchy);
        newObj.setMetadata(cubeHierarchy);
        expHierarchy.exchange(newObj);
    }

    // expr is CLM_FUNCTION node
    protected IHierarchy resolveHierarchyFromExpression(IXQEQueryNode exp)
    {
        // Only one shape gives a result: a member function whose first child is a member summary
        // with more than one child, where the second child is a within clause. The hierarchy of
        // the first bound model identifier in that clause is returned, and every other shape gives
        // null.
        if (exp.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN && exp.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN
                && exp.getChild(0).getNumberChildren()>1) {
            // Is there a within member clause?
            IXQEQueryNode withinClause = exp.getChild(0).getChild(1);
            if (withinClause.getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE) {
                V5BoundModelIdentifier node = (V5BoundModelIdentifier) withinClause
                .getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
                return node.getHierarchy();
            }
        }
        
        return null;
    }

    /**
     * Handles a data item bound to a query item of a level (a level property) whose data type is
     * not the metadata subtype, and gives null for every other item so processDataItem moves on to
     * its other creators. When no cube level exists yet for the owning level, a copy of the item
     * bound to the level itself is used to find or create one. Whenever a level is found, a copy
     * of the original item is stored as that level's custom property, and addV5DataItem later
     * emits these when members are loaded.
     */
    protected CubeLevel createCubeDimHierLevelForProperty(V5DataItem v5DataItem)
    {
        CubeLevel cubeLevel = null;
        IDataType dataType = v5DataItem.getDataType();
        if (dataType != null && !(dataType.getSubType() == DataSubType.METADATATYPE)) {
            if (v5DataItem.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA)) {
                V5BoundToMetadata exp = (V5BoundToMetadata) v5DataItem.getChild(0);
                IMetadata md = exp.getMetadata();
                if (md instanceof IQueryItemOfLevel) {
                    IQueryItemOfLevel mdLevel = (IQueryItemOfLevel) md;
                    cubeLevel = getHierarchyLevel(mdLevel.getLevel(), false);
                    if (cubeLevel == null) {
                        String v5 = mdLevel.getLevel().getV5UniqueName();
                        V5DataItem newV5DataItem = (V5DataItem) mNodeFactory.deepCopyNode(v5DataItem);
                        exp = (V5BoundToMetadata) newV5DataItem.getChild(0);
                        exp.setMetadata(mdLevel.getLevel());
                        exp.setIdentifier(v5);
                        // For example, an item named "Pop" becomes "Pop_LoadLevel", so the
                        // level-loading copy never shares its name with the property item.
                        newV5DataItem.setNameProperty(newV5DataItem.getNameProperty() + "_LoadLevel");
                        // This will find the property
                        cubeLevel = createCubeDimHierLevel(newV5DataItem);
                        // The first call can only find an existing level; this second call creates
                        // a level named after the original item, typed with the level's data type.
                        if (cubeLevel == null) {
                            // This will create a property
                            cubeLevel = createCubeDimHierLevel(v5DataItem.getNameProperty(), newV5DataItem, mdLevel
                                    .getLevel().getDataType());
                        }
                    }
                    
                    // The property is added both when the level already existed and when it was
                    // just created.
                    if(cubeLevel != null)
                        addCustomProperty((V5DataItem) mNodeFactory.deepCopyNode(v5DataItem),cubeLevel);
                }
            }
        }
        return cubeLevel;
    }

    /**
     * Returns false only for a name already processed and true otherwise. Summaries and calculated
     * members are rewritten in place; other items become a cube level when their rollup aggregate
     * is "none", or a cube measure for any other value, and their expression is replaced by a
     * wrapper.
     */
    protected boolean processDataItem(V5DataItem v5DataItem, String sort)
    {
        if (processedDataItems.contains(v5DataItem.getNameProperty())) {
            return false;
        }

        if (isSummary(v5DataItem) || isCalculatedMember(v5DataItem)) {
            processExpression(v5DataItem, v5DataItem.getChild(0), false, false, false, false);
            //
            // Summaries and calculated members are processed in place.
            // In the event one or more of the items they contain is
            // a level or measure, processExpression creates the new
            // subquery item; otherwise, referenced data items within
            // the expression are processed when encountered in recursive
            // calls to processExpression.
            //
        }
        else {
            if (v5DataItem.getRollupAggregateProperty().equals("none")) {
                // Lookup order: an existing level with the same key expression, then a property
                // level, then createCubeDimHierLevel on the item, and last a level created under
                // the item's name and data type.
                CubeLevel cubeLevel = getCubeLevelByKeyExpr(v5DataItem);
                if (cubeLevel == null) {
                    // The sort order from the value set is recorded only when no existing level
                    // matched, so it goes with the level about to be created.
                    if (sort != null) {
                        v5DataItem.setPropertyValue("sort", sort);
                    }
                    cubeLevel = createCubeDimHierLevelForProperty(v5DataItem);
                    if (cubeLevel == null) {
                        cubeLevel = createCubeDimHierLevel(v5DataItem);
                        if (cubeLevel == null) {
                            cubeLevel = createCubeDimHierLevel(v5DataItem.getNameProperty(), v5DataItem, v5DataItem
                                    .getDataType());
                        }
                    }
                }
                // A bare member is not wrapped as a level; a set function holding the member
                // placed under its own level stands in for it, so that the member is restricted to
                // that level.
                if (   v5DataItem.getChild( 0).getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME)
                {
                    //
                    // A MUN is wrapped in a set holding the member over its local level.
                    //
                    V5BoundMemberUniqueName exp = (V5BoundMemberUniqueName) v5DataItem.getChild(0);
                    IXQEQueryNode set = mNodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
                    set.addChild(createMemberOverLocalLevel(exp));
                    exp.exchange(set);
                }
                else {
                    replaceV5DataItemExprWithLevelWrapper(v5DataItem.getChild(0), cubeLevel);
                }
            }
            else {
                // Any rollup aggregate other than "none" is treated as a measure, created with
                // both aggregate properties of the data item when no cube measure has the same
                // expression.
                CubeItem cubeMeasure = getCubeMeasureByExpr(v5DataItem);
                if (cubeMeasure == null) {
                    cubeMeasure = createCubeMeasure(v5DataItem.getNameProperty(), v5DataItem, v5DataItem
                            .getAggregateProperty(), v5DataItem.getRollupAggregateProperty(), v5DataItem.getDataType());
                }
                replaceV5DataItemExprWithMeasureWrapper(v5DataItem.getChild(0), cubeMeasure);
            }
        }
        processedDataItems.add(v5DataItem.getNameProperty());
        return true;
    }

    /**
     * When a MUN is used in a query, the level should be included in the query by putting the level over the member. This
     * is important to restrict lower levels, for example, a query for city "Toronto" should not return the parents' Toronto
     * members as well
     * 
     * @param exp
     *            - MUN
     * @return new MUN to be used instead of the one passed in
     * @remark TODO: optimize away the set in cases where it is not needed because it is already over the same hierarchy
     */
    V5BoundMemberUniqueName createMemberOverLocalLevel(V5BoundMemberUniqueName exp)
    {
        // The copy is bound to the cube level's DMR level, and its external unique name becomes
        // the level's name parts plus one more part. For example, if the level identifier parses
        // into 3 parts, the new array has 4: the first 3 are copied and the 4th is the member's
        // external name, unescaped and then escaped again so it can be used as one name part.
        CubeLevel cubeLevel = getOrCreateCubeLevelInContext(exp, false);
        V5BoundMemberUniqueName memberCopy = null;
        if(cubeLevel != null)
        {
            memberCopy = (V5BoundMemberUniqueName)mNodeFactory.deepCopyNode(exp);
            memberCopy.setIdentifier(cubeLevel.mDMRLevel.getV5UniqueName());
            memberCopy.setMetadata(cubeLevel.mDMRLevel);
            
            try
            {
                String[] parentNameParts=UniqueNameParser.parse(memberCopy.getIdentifier());
                String[] newNameParts=new String[parentNameParts.length+1];
                System.arraycopy(parentNameParts, 0, newNameParts, 0, parentNameParts.length);
                
                String originalName=memberCopy.getExternalMemberUniqueName();
                               
                originalName = UniqueNameParser.undoEscapedSquareBracket(originalName);
                newNameParts[newNameParts.length-1]=UniqueNameParser.escapeSquareBrackets(originalName);
        
                memberCopy.setExternalMemberUniqueName(UniqueNameGenerator.createUniqueName(newNameParts));
            }
            catch (UniqueNameParserException e)
            {
                // A parse failure of the level identifier is wrapped as an unchecked runtime
                // exception.
                throw new XQERuntimeException(e);
            }
        }
        else
        {
            // A member whose level cannot be found or created is an internal error, reported with
            // the member's external unique name.
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "MUN without its level "
                    + exp.getExternalMemberUniqueName());
        }
        return memberCopy;
    }

    /**
     * Processes the value set's own data item, then each item referenced in its group body, then
     * the item named by the sort item. The first sort item's order goes to the first two groups
     * only, and the sort key item is processed with none. Items already processed are skipped by
     * processDataItem, so overlaps between the three groups do no harm.
     */
    protected void processValueSet(V5ValueSet valueSet)
    {
        V5DataItem dataItem = mapDataItemName2DataItem.get(valueSet.getRefDataItemProperty());

        String sort = null;
        V5SortItem sortItem = (V5SortItem) valueSet.getFirstChildByType(V5NodeTypeEnum.SORTITEM);
        if (sortItem != null) {
            sort = sortItem.getSortOrder();
        }

        //
        // Collect the hierarchies projected on ValueSets in the projectedHierarchies list
        //
        IXQEQueryNode expr = dataItem.getChild(0);
        // Only simple nodes carry hierarchy info, so hierarchies of other expression kinds are not
        // recorded as projected.
        if(expr.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            MDXHierInfo hierInfo = ((V5SimpleNode)expr).getHierarchyInfo();
            projectedHierarchies.addAll(hierInfo.getProjectedHierarchies());
        }

        
        processDataItem(dataItem, sort);

        V5GroupBody groupBody = (V5GroupBody) valueSet.getFirstChildByType(V5NodeTypeEnum.GROUPBODY);
        if (groupBody != null) {
            IXQEQueryNode[] refDataItems = groupBody.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);
            for (IXQEQueryNode current : refDataItems) {
                V5DataItemRef refDI = (V5DataItemRef) current;
                V5DataItem di = mapDataItemName2DataItem.get(refDI.getDataItemRefProperty());
                processDataItem(di, sort);
            }
        }

        if (sortItem != null) {
            V5DataItem di = mapDataItemName2DataItem.get(sortItem.getRefDataItem());
            processDataItem(di, null);
        }
    }

    /**
     * Value sets are handled in document order before nested edge groups, and nesting is followed
     * recursively to any depth.
     */
    protected void processEdgeGroup(V5EdgeGroup edgeGroup)
    {
        IXQEQueryNode[] valueSets = edgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);
        for (IXQEQueryNode valueSet : valueSets) {
            processValueSet((V5ValueSet) valueSet);
        }

        IXQEQueryNode[] edgeGroups = edgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP);
        for (IXQEQueryNode nestedGroup : edgeGroups) {
            processEdgeGroup((V5EdgeGroup) nestedGroup);
        }
    }

    /**
     * Only the edge groups directly under the edge are visited here; deeper groups are reached
     * through processEdgeGroup.
     */
    protected void processEdge(V5Edge edge)
    {
        IXQEQueryNode[] edgeGroups = edge.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
        for (IXQEQueryNode edgeGroup : edgeGroups) {
            processEdgeGroup((V5EdgeGroup) edgeGroup);
        }
    }

    /**
     * The query is taken from the result definition, not from the second parameter.
     */
    @Override
    protected void processQRD(V5QueryResultDefinition v5QRD, V5Query v5Query2)
    {
        V5Query v5Query = v5QRD.getV5Query();

        // The name index must be complete before edges are walked, because value sets and
        // expressions find data items by name. If two items share a name, the later one replaces
        // the earlier in the map.
        IXQEQueryNode[] dis = v5Query.getV5Selection().getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        for (IXQEQueryNode di : dis) {
            V5DataItem current = (V5DataItem) di;
            mapDataItemName2DataItem.put(current.getNameProperty(), current);
        }

        // Rip the cube default calculated members out of the query
        IXQEQueryNode[] allV5CubeCalculatedDefaultMembers = v5Query
                .getChildrenOfType(V5NodeTypeEnum.CUBE_CALCULATED_DEFAULT_MEMBER);
        if (allV5CubeCalculatedDefaultMembers.length != 0) {
            // Cube default calculated members are detached from the query before any edge is
            // processed.
            for (IXQEQueryNode current : allV5CubeCalculatedDefaultMembers) {
                current.detach();
            }
        }

        IXQEQueryNode[] edges = v5QRD.getChildrenOfType(V5NodeTypeEnum.EDGE);
        for (IXQEQueryNode edge : edges) {
            processEdge((V5Edge) edge);
        }
    }

    V5QuerySet buildEmptyQuerySet(XQENodeFactory nodeFactory, String queryName)
    {
        V5QuerySet querySet = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
        querySet.addToIndex();
        V5Query query = (V5Query) nodeFactory.createNode(V5NodeTypeEnum.QUERY);
        querySet.addChild(query);
        query.setPropertyValue("name", queryName);
        query.addChild(nodeFactory.createNode(V5NodeTypeEnum.SOURCE));
        query.addChild(nodeFactory.createNode(V5NodeTypeEnum.SELECTION));

        createV5GroupBody(nodeFactory, querySet, queryName);
        return querySet;
    }

    @Override
    protected V5QuerySet createV5QuerySet(PlanningEnvironment planningEnv, List<IMetadata> projectedColumns,
            String queryName, boolean isV5QueryToLoadmembers)
    {
        // For example, a query name "Q" becomes "QMultiDimensionalSubquery", and
        // buildEmptyQuerySet and getV5Query both use that name.
        queryName = queryName.concat("MultiDimensionalSubquery");

        XQENodeFactory nodeFactory = planningEnv.getNodeFactory();

        V5QuerySet querySet = buildEmptyQuerySet(nodeFactory, queryName);

        // Locale and model path come from initializeProcess; the model path is also set on the
        // request environment.
        if (mExprLocale != null) {
            querySet.setPropertyValue("expressionLocale", mExprLocale);
        }
        if (mModelPath != null) {
            querySet.setPropertyValue("modelPath", mModelPath);
            planningEnv.getRequestEnvironment().setModelPath((String) mModelPath);
        }

        V5Query query = querySet.getV5Query(queryName);
        if(isV5QueryToLoadmembers)
            query.getV5Selection().setPropertyValue("autoSummary", false);
        
        createV5DataItems(nodeFactory, querySet, projectedColumns, isV5QueryToLoadmembers);
        // Computed once and used both for the measure-scope decision and for how filters are
        // copied.
        boolean bLowestScope=onlyLowestLevelsRequested(projectedColumns);
        // For clauses are only needed when some filter uses a measure and the projected levels are
        // not all the lowest ones of their dimensions.
        if(!isV5QueryToLoadmembers && filtersOnMeasure!=null && !bLowestScope)
        {  
            fixMeasureScope(nodeFactory, querySet, projectedColumns);
        }        
        
        // At the lowest scope no for clauses are added; the selection is marked to enforce
        // auto-summary.
        if(!isV5QueryToLoadmembers && bLowestScope)
            query.getV5Selection().setPropertyValue("EnforceAutosummary", true);
        
        if(!isV5QueryToLoadmembers)
            createSubquerySlicers(nodeFactory, query);
        
        // Filters come last, so the selection already holds the projected items and the
        // lowest-level key items they may reference.
        createSubqueryFilters(nodeFactory, query, isV5QueryToLoadmembers,bLowestScope);
        

        //Mark the unreferenced QRDs of all query sets as removed
        IXQEQueryNode[] v5QuerySets = querySet.getDescendantsOfType(V5NodeTypeEnum.QUERYSET, true);
        // Every query set found under the new one is marked as having its unreferenced result
        // definitions removed.
        for(IXQEQueryNode aQuerySet:v5QuerySets)
        {
            ((V5QuerySet)aQuerySet).setUnreferencedQRDsRemoved();
        }
        
        //Make the ValueSets explicit as Report Detail's
        IXQEQueryNode[] v5ValueSets = querySet.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
        // Each value set of the subquery is marked as report detail.
        for(IXQEQueryNode aValueSet:v5ValueSets)
        {
            ((V5ValueSet)aValueSet).setIsReportDetail(Boolean.TRUE);
        }
        return querySet;
    }
    
    /**
     * Returns false only when a dimension has some level projected but not its last level, which
     * the code treats as the lowest. For example, with levels Year, Quarter, Month and only Year
     * projected, Month is missing and Year is present, so the result is false; with only Month
     * projected, or no level of that dimension projected, the dimension passes. Dimensions without
     * levels are skipped.
     */
    boolean onlyLowestLevelsRequested(List<IMetadata> projectedColumns)
    {
        for (CubeDimension dim : mCubeDimensions)
        {
            if(dim.mLevels.size()>0)
            {        
	            CubeLevel level = dim.mLevels.get(dim.mLevels.size()-1);
	            if(!projectedColumns.contains(level.mDMRLevel))
	            {
            	    //The lowest level is not projected; is any other level of this dimension?
	            	for(CubeLevel l2:dim.mLevels)
	            	{
	            		if(projectedColumns.contains(l2.mDMRLevel))
	            			return false;
	            	}
	            }
            }
        }
        return true;
    }
    
    /**
     * Collects the last level of each dimension that is not projected, including dimensions with
     * no projected level at all. An empty result means every dimension's last level is projected.
     */
    ArrayList<IMetadata> getMissingLowesLevels(List<IMetadata> projectedColumns)
    {
       ArrayList<IMetadata> list=new ArrayList<IMetadata>();
       for (CubeDimension dim : mCubeDimensions)
       {
            CubeLevel level = dim.mLevels.get(dim.mLevels.size()-1);
            if(!projectedColumns.contains(level.mDMRLevel))
            {
                list.add(level.mDMRLevel);
            }
       }
       return list;
    }

    /**
     * Returns the last level of every dimension, in the order of mCubeDimensions.
     */
    ArrayList<CubeLevel> getLowestLevels()
    {
       ArrayList<CubeLevel> list=new ArrayList<CubeLevel>();
       for (CubeDimension dim : mCubeDimensions)
       {
           list.add(dim.mLevels.get(dim.mLevels.size()-1));
       }
       return list;
    }
    
    
    /**
     * Add a for clause to match query scope to measure scope.
     * Only done when the parent aggregate has no for clause yet.
     * @param bmpi
     * @param scopeRef
     */
    void addForClauseWithScope(XQENodeFactory nodeFactory, V5BoundModelIdentifier bmpi, ArrayList<V5DataItem> scopeRef)
    {
        // Acts only when the identifier's parent is an aggregate function, which is then cast to a
        // value summary function. An aggregate that already has a for clause is left alone, so
        // repeated calls on the same aggregate add nothing more.
        if(bmpi.getParent().isOfCategory(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION))
        {
            V5AggregateFunction aggNode =(V5ValueSummaryFunction)bmpi.getParent();
            V5AggregateBreakClause clauseFor = aggNode.getForClause();
            if(clauseFor==null)        
            {
                clauseFor = (V5AggregateBreakClause) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
                aggNode.addChild(clauseFor);
                for(V5DataItem md:scopeRef)
                {
                    // Each scope item becomes a bound data item reference whose identifier is a
                    // unique name built from the item's name and which points to the item itself.
                    String newName = UniqueNameGenerator.createUniqueName(md.getNameProperty());
                    V5BoundDataItemReference scopeDI = (V5BoundDataItemReference)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
                    scopeDI.setIdentifier(newName);
                    scopeDI.setRefDataItem(md);
                    clauseFor.addChild(scopeDI);        
                }
            }
        }
    }
    
    
    /**
     * Makes the projected measure aggregate over all other selection items by adding for clauses
     * to its aggregates and renaming it. Nothing happens when every dimension's last level is
     * already projected, or when no cube item matches the measure.
     */
    void fixMeasureScope(XQENodeFactory nodeFactory, V5QuerySet querySet, List<IMetadata> projectedColumns)
    {     
        ArrayList<IMetadata> scopeLowestMissing=getMissingLowesLevels(projectedColumns);
        if(scopeLowestMissing.size() == 0)
            return;
        
        DMRMeasure measure=null;
        ArrayList<IMetadata> scopeQuery=new ArrayList<IMetadata>();
        // If several measures are projected, the last one wins. With no measure, getCubeItem gets
        // null, which matches neither instanceof test, so it returns null and the method stops.
        for(IMetadata md:projectedColumns)
        {
            if(md instanceof DMRMeasure)
                measure=(DMRMeasure)md;
            else
                scopeQuery.add(md);
        }
         
        CubeItem ci=getCubeItem(measure);      
        if(ci==null)
            return;
        V5Query query = (V5Query)querySet.getFirstChildByType(V5NodeTypeEnum.QUERY);
        ArrayList<V5DataItem> scopeRef=new ArrayList<V5DataItem>();
        
        
        //locate measure data item, get list of scope refs
        V5DataItem measureDataItem = null;         
        IXQEQueryNode[] di = query.getV5Selection().getChildrenOfType( V5NodeTypeEnum.DATAITEM );
        for (IXQEQueryNode current : di)
        {
            // Selection items whose expression matches the measure's cube expression become the
            // measure item; every other item is added to the scope.
            if(ci.mTabExpr.isSameExpression(current, false))
                measureDataItem=(V5DataItem)current;
            else
                scopeRef.add((V5DataItem)current);
        }
        //rename measure
        
        
        String name= measureDataItem.getNameProperty();
        // For example, "Revenue" becomes "Revenue_QueryScope"; the group body refs still holding
        // the old name are repointed below so they resolve to the renamed item.
        measureDataItem.setNameProperty(name+"_QueryScope");          
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)querySet.getFirstChildByType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        IXQEQueryNode nodeGB = qrd.getFirstDescendantOfTypeOrdered( V5NodeTypeEnum.GROUPBODY, false );
        IXQEQueryNode[] qrdItems = nodeGB.getDescendantsOfType( V5NodeTypeEnum.DATAITEMREF, false );

        for (IXQEQueryNode qrdDataItemRef : qrdItems)
        {
            V5DataItemRef item=(V5DataItemRef)qrdDataItemRef;
            if(item.getDataItemRefProperty().equals(name))
                item.setStringPropertyValue("refDataItem", measureDataItem.getNameProperty());
        }
               
        // Every bound model identifier inside the measure item gets the scope for clause on its
        // parent aggregate.
        IXQEQueryNode[] bmpis = measureDataItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false); //bmpi
        for (IXQEQueryNode currentBMI:bmpis)
        {
            addForClauseWithScope(nodeFactory, (V5BoundModelIdentifier)currentBMI, scopeRef);
            V5ValueAnalyticFunction af =  (V5ValueAnalyticFunction) currentBMI.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN);
            // Rank functions over the rescoped measure are made distinct.
            if(af!=null && af.getSubType()==V5AggregateFunctionSubtype.SUBTYPE_RANK)
            {
                af.setDistinct(true);
            }
        } 
    }
    
    /**
     * Returns true as soon as one bound model identifier in the filter has metadata equal to one
     * in the query; this is a nested loop over both lists. The caller tests the copy before adding
     * it, so only identifiers already in the query count.
     */
    boolean isRelatedFilter(V5Query query,IXQEQueryNode filter)
    {
        //Does the filter reference any metadata that the query references too?
        IXQEQueryNode[] bmpiF = filter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false); //bmpi
        IXQEQueryNode[] bmpiQ = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false); //bmpi
               
        for(IXQEQueryNode f:bmpiF)
        {
            V5BoundModelIdentifier cf=(V5BoundModelIdentifier)f;
            
            for(IXQEQueryNode q:bmpiQ)
            {
                V5BoundModelIdentifier cq =(V5BoundModelIdentifier)q;
                if(cf.getMetadata().equals(cq.getMetadata()))
                    return true;
            }
  
        }
        return false;
    }
    
    /**
     * For each stored filter, a deep copy is added to the subquery; in member-loading mode only
     * filters related to the query are kept. Each data item embedded in the copy is replaced by a
     * reference to the selection item of the same name, and the selection item is created from the
     * cube item if it is missing. Filters on measures at a higher than lowest scope get for
     * clauses over the lowest-level key items.
     */
    void createSubqueryFilters(XQENodeFactory nodeFactory, V5Query query, boolean loadMembers,boolean bLowestScope)
    {
        IXQEQueryNode groupBody = null;
        V5Selection selection = query.getV5Selection();   
        ArrayList<V5DataItem> scopeLowest = null;
        if ( filtersForSubquery!=null ) 
        {
            for ( IXQEQueryNode filter : filtersForSubquery )
            {
                IXQEQueryNode newFilter = nodeFactory.deepCopyNode( filter );
                if(!loadMembers || isRelatedFilter(query, newFilter))
                {
                    query.addChild( newFilter );
                    // filtersOnMeasure holds the original nodes, so the original filter is tested
                    // here, not the copy.
                    boolean bMeasureFilter=(filtersOnMeasure!=null && filtersOnMeasure.contains(filter));
                    // The lowest-scope list is built only once, for the first filter that needs
                    // it, and reused for all later filters.
                    if(!loadMembers && !bLowestScope && scopeLowest==null)
                    {
                        ArrayList<CubeLevel> scope=getLowestLevels();
                        scopeLowest = new ArrayList<V5DataItem>();
                        for(CubeLevel level :scope)
                        {
                            // The first key item of each lowest level stands for that level in the
                            // scope.
                            CubeItem cubeItem=level.mKeyItems.get(0);    
                            V5DataItem di = (V5DataItem)cubeItem.mTabExpr;                        
                            V5DataItem diSelection = selection.getDataItemByRefName(di.getNameProperty());
                            if(diSelection==null)
                            {
                                //TODO: if scope of measure is the same don't add it?
                                diSelection = (V5DataItem) nodeFactory.deepCopyNode( cubeItem.mTabExpr);
                                diSelection.setPropertyValue("isProjected", null);
                                // Missing key items are added to the selection with no group body
                                // ref, so they serve the filters without appearing in the result.
                                addV5DataItem(nodeFactory, selection, null, diSelection, cubeItem.mAggr, cubeItem.mRollUpAggr);
                            }
                            scopeLowest.add(diSelection);
                        
                        }
                    }
                    
                    if(!bLowestScope && bMeasureFilter)
                    {
                        // For a measure filter, aggregates over identifiers in the filter itself
                        // get the lowest-level for clause.
                        IXQEQueryNode[] bmpis = newFilter.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false );
                        for (IXQEQueryNode currentBMPI:bmpis)
                        {
                            addForClauseWithScope(nodeFactory, (V5BoundModelIdentifier)currentBMPI, scopeLowest);
                        }
                    }
                    
                    IXQEQueryNode[] dis = newFilter.getDescendantsOfType( V5NodeTypeEnum.DATAITEM, false );
                    for ( IXQEQueryNode current : dis )
                    {
                        V5DataItem di = (V5DataItem) current;
                        V5DataItem diSelection = selection.getDataItemByRefName(di.getNameProperty());
                        if ( diSelection == null )
                        {
                            // Only names matching a cube key item or measure can add a selection
                            // item; otherwise diSelection stays null and the data item is left in
                            // the filter.
                            CubeItem cubeItem = getCubeItem(di.getNameProperty());
                            if(cubeItem!=null)
                            {
                                diSelection = (V5DataItem) nodeFactory.deepCopyNode( cubeItem.mTabExpr);
                                diSelection.setPropertyValue("isProjected", null);
                                if ( groupBody == null )
                                {
                                    V5QuerySet querySet = (V5QuerySet) query.getAncestorOfType( V5NodeTypeEnum.QUERYSET );
                                    groupBody = querySet.getFirstDescendantOfTypeOrdered( V5NodeTypeEnum.GROUPBODY, false );
                                }
                                
                                addV5DataItem(nodeFactory, selection, null, diSelection, cubeItem.mAggr, cubeItem.mRollUpAggr);
                            }
                        }
                        if(diSelection!=null)
                        {
                            V5BoundDataItemReference refNode = (V5BoundDataItemReference) nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE );
                            // The reference identifier here is the item's name as a single name
                            // part, unlike the slicer references below, which use the raw name.
                            refNode.setIdentifier( UniqueNameGenerator.createSingleNamePart(diSelection.getNameProperty() ) );
                            refNode.setRefDataItem( diSelection );
                            di.exchange( refNode );
                            
                            // Aggregates inside the referenced selection item get the same
                            // lowest-level for clause as those in the filter.
                            if(!bLowestScope && bMeasureFilter)
                            {
                                IXQEQueryNode[] bmpis = diSelection.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false );
                                for (IXQEQueryNode currentBMPI:bmpis)
                                {
                                    addForClauseWithScope(nodeFactory, (V5BoundModelIdentifier)currentBMPI, scopeLowest);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each stored slicer is deep-copied into the subquery. Data items in it that match a selection
     * item by name become references to that item, and those with no match are removed with
     * extract.
     */
    void createSubquerySlicers(XQENodeFactory nodeFactory, V5Query query)
    {
        if ( slicers!=null )
        {
            for ( IXQEQueryNode slicer : slicers )
            {
                IXQEQueryNode newSlicer = nodeFactory.deepCopyNode( slicer );
                query.addChild( newSlicer );
                IXQEQueryNode[] dis = newSlicer.getDescendantsOfType( V5NodeTypeEnum.DATAITEM, false );
                V5Selection selection = query.getV5Selection();
                for ( IXQEQueryNode current : dis )
                {
                    V5DataItem di = (V5DataItem) current;
                    V5DataItem diSelection = selection.getDataItemByRefName(di.getNameProperty());
                    if ( diSelection != null ){
                        V5BoundDataItemReference refNode = (V5BoundDataItemReference) nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE );
                        refNode.setIdentifier( diSelection.getNameProperty() );
                        refNode.setRefDataItem( diSelection );
                        di.exchange( refNode );
                    }
                    else
                        di.extract();
                }
            }
        }
    }

    /**
     * The filter is always added to filtersForSubquery; it is also added to filtersOnMeasure,
     * once, when at least one bound model identifier in it is a measure, because the loop stops at
     * the first measure found.
     */
    void addSubqueryFilter(IXQEQueryNode filter)
    {
        if ( filtersForSubquery == null )
        {
            filtersForSubquery = new ArrayList<IXQEQueryNode>();                  
        }
        filtersForSubquery.add( filter );   
        IXQEQueryNode[] bmpis = filter.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false );
        for (IXQEQueryNode current : bmpis)
        {
        
            V5BoundMultiPartIdentifier bmpi = (V5BoundMultiPartIdentifier) current;
            if(bmpi.isMeasure())
            {
                if(filtersOnMeasure==null)
                    filtersOnMeasure=new ArrayList<IXQEQueryNode>();
                filtersOnMeasure.add( filter );
                break;
            }
        }
    }
    
    /**
     * Slicers are kept in the order they arrive; the list is created on first use.
     */
    void addSlicer(IXQEQueryNode slicer)
    {
        if ( slicers == null )
        {
            slicers = new ArrayList<IXQEQueryNode>();
        }
        slicers.add( slicer );
    }

    /**
     * The query is the first child of the query set built by buildEmptyQuerySet. Each projected
     * column must map to a cube item, whose data item is added to the selection with a ref in the
     * group body.
     */
    void createV5DataItems(XQENodeFactory nodeFactory, V5QuerySet querySet, List<IMetadata> projectedColumns, boolean isV5QueryToLoadmembers)
    {
        V5Query query = (V5Query) querySet.getChild( 0 );
        V5Selection selection = query.getV5Selection();

        IXQEQueryNode groupBody = querySet.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.GROUPBODY, false );
        for ( IMetadata metadata : projectedColumns )
        {
            
            //TODO: extend check
            CubeItem cubeItem = getCubeItem( metadata );
            addV5DataItem( nodeFactory, selection, groupBody, cubeItem, isV5QueryToLoadmembers);
            
            //The level is context dependent: ie. last year
            if(isV5QueryToLoadmembers && cubeItem.mParentLevel.isContextDependent())
            {
                //NEED TO ADD THE OTHER LEVELS:
                ArrayList<CubeLevel> levels = getLowestLevels();
                for(CubeLevel cubeLevel:levels)
                {
                	// Levels are compared by reference, so only the item's own parent level is
                	// skipped.
                	if(cubeLevel != cubeItem.mParentLevel)
                	{
                	    CubeItem key = cubeLevel.mKeyItems.get(0);    
                	    addV5DataItem( nodeFactory, selection, groupBody, key, false);
                	}
                }
            }
        }
    }

    /**
     * Add the key item to the selection and, when loading members, the custom properties of its level.
     * 
     * @param nodeFactory
     * @param selection
     * @param groupBody
     * @param cubeItem
     * @param isV5QueryToLoadmembers
     */
    protected void addV5DataItem(XQENodeFactory nodeFactory, V5Selection selection, IXQEQueryNode groupBody,
            CubeItem cubeItem, boolean isV5QueryToLoadmembers)
    {
        // Items that are not of the metadata subtype get an extra DATAITEMREF in member-loading
        // mode, so the group body refers to them twice. Metadata-typed items instead bring along
        // the custom properties of their parent level when members are loaded.
        IDataType d = ((V5DataItem) cubeItem.mTabExpr).getDataType();
        if (!(d.getSubType() == DataSubType.METADATATYPE)) {
            V5DataItem dataItem = (V5DataItem) nodeFactory.deepCopyNode( cubeItem.mTabExpr );
            addV5DataItem(nodeFactory, selection, groupBody, dataItem, cubeItem.mAggr, cubeItem.mRollUpAggr);
            if(isV5QueryToLoadmembers && groupBody!= null){
                // Reference the data item a second time in the group body
                IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                dataItemRef.setPropertyValue("refDataItem", dataItem.getNameProperty());
                groupBody.addChild(dataItemRef);            
            }
        }
        else {
            
            V5DataItem dataItemP = (V5DataItem) nodeFactory.deepCopyNode( cubeItem.mTabExpr);
            addV5DataItem(nodeFactory, selection, groupBody, dataItemP, cubeItem.mAggr, cubeItem.mRollUpAggr);
            
            // Add the custom properties of the parent level
            if(isV5QueryToLoadmembers){
                V5DataItem property;
                int idx = 0;
                
                // Custom properties are read from index 0 upward until getCustomProperty returns
                // null; each is deep-copied and added with the cube item's aggregates.
                while ( (property=cubeItem.mParentLevel.getCustomProperty(idx++)) != null)    
                {
                    property = (V5DataItem) nodeFactory.deepCopyNode(property);
                    addV5DataItem( nodeFactory, selection, groupBody, property, cubeItem.mAggr, cubeItem.mRollUpAggr);
                }
            }
        }
    }

    /**
     * A null aggregate or rollup aggregate leaves the item's existing value unchanged. The item is
     * marked projected, referenced and walked before it is appended to the selection, and a group
     * body ref is added only when a group body is given.
     */
    protected void addV5DataItem(XQENodeFactory nodeFactory, V5Selection selection, IXQEQueryNode groupBody,
            V5DataItem dataItem, String aggr, String rollupAggr)
    {
        if (aggr != null) {
            dataItem.setAggregateProperty(aggr);
        }
        if (rollupAggr != null) {
            dataItem.setRollupAggregateProperty(rollupAggr);
        }
        dataItem.setIsProjected();
        dataItem.setIsReferenced();
        dataItem.setReferencesWalked();
        selection.addChild(dataItem);

        if (groupBody != null) {
            IXQEQueryNode dataItemRef = nodeFactory.createNode( V5NodeTypeEnum.DATAITEMREF );
            dataItemRef.setPropertyValue( "refDataItem", dataItem.getNameProperty() );
            groupBody.addChild( dataItemRef );
        }
    }

    /**
     * DMR levels resolve to their key item and DMR measures to the cube measure of the same name;
     * any other metadata, null included, gives null.
     */
    CubeItem getCubeItem(IMetadata metadata)
    {
        if(metadata instanceof DMRLevel) {
            DMRLevel level = (DMRLevel) metadata;
            CubeItem ck = getCubeLevelKeyItem( level );
            return  ck;
        }
        if (metadata instanceof DMRMeasure){
            DMRMeasure dmrMeasure = (DMRMeasure)metadata;
            String measureName = dmrMeasure.getName();
            return getCubeMeasure(measureName);
        }
        return null;
    }

    /**
     * Searches the key items of every level of every dimension first and then the measures,
     * returning the first match or null. Names are compared with ==, so a match needs the same
     * String instance as mName.
     */
    CubeItem getCubeItem(String dataItemName)
    {
        for ( CubeDimension cd : mCubeDimensions ) {
            for ( CubeLevel cl : cd.mLevels ) {
                for ( CubeItem ci : cl.mKeyItems ) {
                    if (ci.mName == dataItemName) {
                        return ci;
                    }
                }
            }
        }
        for(CubeItem ci : mCubeMeasures ) {
            if(ci.mName == dataItemName)
                return ci;
        }

        return null;
    }

    /**
     * After all processing, each cube level merges its key items.
     */
    @Override
    protected void finalizeProcess()
    {
        for ( CubeDimension cd : mCubeDimensions ) {
            for ( CubeLevel cl : cd.mLevels ) {
                cl.mergeKeyItems();
            }
        }

    }

    /**
     * Locale and model path are read from the incoming query set and copied to the subquery in
     * createV5QuerySet.
     */
    @Override
    protected void initializeProcess(V5QuerySet querySet)
    {
        mExprLocale = querySet.getPropertyValue( "expressionLocale" );
        mModelPath = querySet.getPropertyValue( "modelPath" );
    }

    /**
     * All detail filters are handled before any summary filter.
     */
    @Override
    protected void processFilters(V5QueryResultDefinition v5qrd, V5Query v5Query)
    {

        IXQEQueryNode[] filters = v5Query.getV5DetailFilters();
        for ( IXQEQueryNode aFilter : filters ) {
            processDetailFilter((V5DetailFilter)aFilter);
        }
        
        filters = v5Query.getV5SummaryFilters();
        for ( IXQEQueryNode aSumFilter : filters ) {
            processSummaryFilter((V5SummaryFilter)aSumFilter);
        }
    }

    /**
     * Process a detail filter, either inline after auto-aggregation or as a filter of the subquery.
     * 
     * @param filter
     */
    protected void processDetailFilter(V5DetailFilter filter)
    {
        // A filter whose use property is the "prohibited" string, compared by reference, is
        // neither processed nor moved to the subquery.
        if (filter.getUseProperty() == "prohibited") {
            return;
        }

        // Only post-auto-aggregation filters can stay inline, and a member filter on a hierarchy
        // that is not projected is taken out of that group.
        boolean postAutoAggregation = filter.getPostAutoAggregation();
        
        if(postAutoAggregation) {
            // a member filter on hierarchies that are not projected
            // is applied before auto-aggregation
            if(moveDetailFilterPreAutoAggregate(filter))
                postAutoAggregation = false;            
        }

        if(postAutoAggregation) {                       
            // Inline processing rewrites the filter in place. Post-auto-aggregation filters pass
            // false for both calculated flags, so new measures get "automatic" aggregates.
            processExpression(filter, filter, false, false, false, false);
            
            //Functions not supported by OLAP are rejected in a post-auto-aggregation detail filter
            if(DecomposeScalarFunction.containsNotSupportedByOlapFunction(filter))
            {
                List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
                messageContext.add(filter);
                XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedRelationalInPAADetailFilter,messageContext);
                
                // The unsupported-function check runs after the rewrite, and the message context
                // holds the filter.
                throw new XQEOlapUnsupportedQueryException(message);
            }
        }
        else {
            // add the filter to the filter array to apply to the subquery
            addSubqueryFilter(filter);
            filter.detach();
        }
    }

    /**
     * This method is called to determine if a detail filter that was found in a query with auto-aggregation turned on is
     * eligible to be moved to pre-auto aggregation. 
     * 
     * @param filter
     * 
     * @return
     */
    boolean moveDetailFilterPreAutoAggregate(V5DetailFilter filter)
    {
        //
        // Determine if this can be moved to pre-aggregation:
        // (1) the detail filter condition is OLAP (MDX)
        // (2) any hierarchies it filters are not on the projection list
        //
        memberDetailFilterFound = false;
        // Returns true when the condition is a pure member filter and at least one of its
        // hierarchies is not projected. For example, a filter on Region and Product with only
        // Region projected returns true. The first child of the filter is cast to a boolean
        // expression.
        valueDetailFilterFound = false;
        
        Set<IHierarchy> filterHier = new HashSet<IHierarchy>();
        
        if(isMemberDetailFilter((AbstractV5BooleanExpression)filter.getChild(0), filterHier))
        {
            for(IHierarchy hierarchy: filterHier)
            {
                if(!isProjectedHierarchy(hierarchy))
                    return true;
            }
        }        
        return false;
    }

    
    /**
     * Logical expressions need every child to be a member filter; because of the short circuit,
     * children after the first false one are not visited and their hierarchies are not collected.
     * IN, equal and not-equal comparisons count when their left side resolves to a hierarchy, and
     * every other node type counts as a value filter. For example, for "member = x AND measure >
     * 5" the second child sets the value flag, so the whole filter returns false.
     */
    boolean isMemberDetailFilter(AbstractV5BooleanExpression condition, Set<IHierarchy> filterHier)
    {
        boolean result = false;
        IHierarchy hier = null;
    
        switch (condition.getType())
        {
            case V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP:
                result = true;
                for(IXQEQueryNode childCondition: condition.getChildren())
                    result = result && isMemberDetailFilter((AbstractV5BooleanExpression)childCondition, filterHier);
                break;
                
            case V5ExpNodeTypeEnum.V5_EXP_IN_EXP:
                hier = getMemberComparisonHierarchy(condition.getChild(0));        
                if(hier != null)
                {
                    filterHier.add(hier);
                    result = true;
                }
                break;
                
            case V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP:
                int subType = condition.getSubType();
                if(subType == V5ComparisonExpression.SUBTYPE_EQUAL || subType == V5ComparisonExpression.SUBTYPE_NOTEQUAL)
                {
                    hier = getMemberComparisonHierarchy(condition.getChild(0));        
                    if(hier != null)
                    {
                        filterHier.add(hier);
                        result = true;
                    }
                }
                break;
        }
        
        if(result)
            memberDetailFilterFound = true;
        else
            valueDetailFilterFound = true;
        
        if(memberDetailFilterFound && valueDetailFilterFound)
            result = false;  //a mixed member/value filter is treated as a value filter
        
        return result;
    }

    /**
     * Follows first children down to the first simple node, so such a node must exist on that
     * path. A set resolves only when it projects exactly one hierarchy; a bound model identifier
     * resolves when it is OLAP metadata and not a measure. Anything else gives null.
     */
    IHierarchy getMemberComparisonHierarchy(IXQEQueryNode lhsNode)
    {
        IHierarchy hier = null;
        
        //get the DI or set of hierarchy
        //TODO: Handle DI refs to data items that are sets
        while(!lhsNode.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
            lhsNode = lhsNode.getChild(0);
        
        if(lhsNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET))
        {
            MDXHierInfo hierInfo = ((AbstractV5Set)lhsNode).getHierarchyInfo();
            if(hierInfo.getNumProjectedHierarchies() == 1)
                hier = hierInfo.getProjectedHierarchy(0);
        }

        if(lhsNode.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
        {
            IMetadata metadata = ((V5BoundModelIdentifier)lhsNode).getMetadata();
            if(MetadataType.isOLAP(metadata) && !MetadataType.isMeasure(metadata))
                hier = MetadataUtil.getHierarchy(metadata);
        }
        
        return hier;
    }
    
    /**
     * Membership is checked against the hierarchies gathered by processValueSet up to this point.
     */
    boolean isProjectedHierarchy(IHierarchy hierarchy)
    {
        return projectedHierarchies.contains(hierarchy);
    }
    
    /**
     * Returns true when any part of the expression was bound to a new cube item or hierarchy;
     * results from children are combined with OR. A data item node is handled in one step and its
     * children are not visited. For a bound model identifier, a successful direct hierarchy rebind
     * does not return here, so control falls through to the child loop.
     */
    protected boolean processExpression(IXQEQueryNode context, IXQEQueryNode exp, boolean isParentSupported,
            boolean aggregateCalculated, boolean rollupAggregateCalculated, boolean preventDecomposition)
    {
        boolean ret = false;

        //
        // The switch checks following types of nodes:
        //    DATA_ITEM
        //        Process the data item.
        //    HIERARCHY_IDENTIFIER
        //        Process the referenced hierarchy or measure.
        //    MEMBER_IDENTIFIER
        //        Process the member.
        //    Default
        //        Recursively process all children of this node.
        //
        switch ( exp.getType() ) {
            default:
                break;
            case V5NodeTypeEnum.DATAITEM:

                //TODO: create a wrapper with the aggr propterty from the context
                //TODO: refactor createCubeDimHierLevel()

                if(context.getType()==V5NodeTypeEnum.DETAILFILTER && exp.getChild(0).getType()==V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME)
                {
                    // A member data item in a detail filter is handled through its member, so the
                    // data item node itself is not rebound.
                    return processExpression(context, exp.getChild(0), isParentSupported, aggregateCalculated, rollupAggregateCalculated, preventDecomposition);   
                }
                else
                {
                    // The selection item with this name is processed, and this node, which can sit
                    // inside another expression, is then rebound to match it.
                    V5DataItem node= mapDataItemName2DataItem.get(((V5DataItem)exp).getNameProperty());
                    ret = processDataItem(node, null);            
                    rebindToCubeDataItem((V5DataItem) exp);
                    return ret;
                }
             
            case V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER:

                V5BoundModelIdentifier modelIdentifier = (V5BoundModelIdentifier) exp;
                IDataType dt = modelIdentifier.getDataType();
                // Data types are compared with == against the HIERARCHYTYPE and DIMENSIONTYPE
                // constants.
                if ( dt == HierarchyType.HIERARCHYTYPE ) {
                    if ( !rebindToCubeHierarchy( modelIdentifier ) ) {
                        // If no cube hierarchy matches directly, the hierarchy named in a
                        // surrounding within clause is tried; only this fallback returns true.
                        IHierarchy h = resolveHierarchyFromExpression( exp.getParent() );
                        if ( h != null ) {
                            CubeHierarchy cubeHierarchy = getDimensionHierarchy( h, false );
                            if ( cubeHierarchy != null ) {
                                rebindCubeHierarchy( modelIdentifier, cubeHierarchy.mDMRHierarchy );
                                return true;
                            }
                        }
                    }
                }
                else if ( dt == DimensionType.DIMENSIONTYPE
                    && modelIdentifier.getHierarchy().getDimension().isMeasuresDimension() ) {
                    
                    // Any measures-dimension reference is rebound to the default hierarchy of the
                    // measures dimension that the cube wrapper returns.
                    Dimension measuresDim = mParentWrapper.mCubeWrapper.createAndReturnMeasuresDimension();
                    IHierarchy cubeHierarchy = measuresDim.getDefaultHierarchy();
                    if ( cubeHierarchy != null ) {
                        rebindCubeHierarchy( modelIdentifier, cubeHierarchy );
                        return true;
                    }
                }
                else if ( modelIdentifier.isMeasure() ) {
                    CubeItem cubeMeasure = getCubeMeasureByExpr( exp );
                    if ( cubeMeasure == null ) {
                        // When the context is a data item, its aggregates are given to the
                        // new measure; otherwise (a filter) the calculated flags decide them.
                        String aggr = aggregateCalculated ? "calculated" : "automatic";
                        String rollUpAggr = rollupAggregateCalculated ? "calculated" : "automatic";
                        if ( context instanceof V5DataItem ) {
                            aggr = ((V5DataItem)context).getAggregateProperty();
                            rollUpAggr = ((V5DataItem)context).getRollupAggregateProperty();
                        }
                        cubeMeasure = createCubeMeasure( null, exp, aggr, rollUpAggr, modelIdentifier.getDataType() );
                    }
                    replaceV5DataItemExprWithMeasureWrapper( modelIdentifier, cubeMeasure );
                    return true;
                }else
                    ReplaceBoundMultiPartIdentifier.throwOnFailure( modelIdentifier.getMetadata(), true );
                break;
                
            case V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME:
                V5BoundMemberUniqueName memberNode = (V5BoundMemberUniqueName) exp;
                // The member is replaced by a copy placed under its local level, and the loop
                // below then walks the children of the original node.
                exp.exchange( createMemberOverLocalLevel(memberNode));
                break;
        }

        IXQEQueryNode[] nodes = exp.getChildren();
        for ( IXQEQueryNode node : nodes ) {
            ret |= processExpression(context, node, isParentSupported, aggregateCalculated, rollupAggregateCalculated, preventDecomposition);
        }

        return ret;
    }

    /**
     * A summary filter with no child is an internal error. Filters containing functions OLAP does
     * not support go to the subquery whole; the rest are rewritten inline with both aggregates
     * treated as calculated.
     */
    protected void processSummaryFilter(V5SummaryFilter filter)
    {
        boolean filterAggrTypeIsCalculated = true;

        if ( filter.getNumberChildren() == 0 ) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Missing summary filter definition");
        }

        boolean bPushToSubquery = false;
        // The flag set at the start is replaced by the result of the check before it is used.
        bPushToSubquery = DecomposeScalarFunction.containsNotSupportedByOlapFunction(filter);

        // If the filter has any part that returns a non-aggregate value (not supported by the
        // olap engine), subquerize the filter.
        if(bPushToSubquery)
        {
            addSubqueryFilter(filter);
            filter.detach();
        }
        else
        //
        // Scalar filter expressions are processed inline, replacing
        // any level with cube level wrappers and any @/~ with cube item wrappers.
        // When items from within the expression are subquerized, they will be added
        // to the set of data item key or value sets for the new subquery being created.
        //
        processExpression(filter, filter.getChild( 0 ), false, filterAggrTypeIsCalculated, filterAggrTypeIsCalculated, false);
    }

    @Override
    protected void processSlicer(V5Query v5Query)
    {
        // Every slicer is recorded and detached, so none stays in the main query.
        IXQEQueryNode[] v5Slicers = v5Query.getV5Slicers();
        for ( IXQEQueryNode slicer : v5Slicers ) {
            addSlicer(slicer);
            slicer.detach();
        }

    }

    // Preserve the source
    @Override
    protected void processSource(V5Query v5Query)
    {
        // The source is kept in mOriginalV5Source and detached from the query.
        mOriginalV5Source = v5Query.getV5Source();
        v5Query.detachChild( mOriginalV5Source );
    }

}
