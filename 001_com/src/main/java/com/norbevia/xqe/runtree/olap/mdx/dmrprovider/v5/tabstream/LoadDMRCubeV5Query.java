/*
 * Builds the relational (V5) query set that loads a DMR cube for one precise load request
 * described by a PreciseCubeLoadInfo. buildCubeStreamV5QuerySet tries three builders in turn: a
 * fact-driven custom value pushdown when the only requested measure is a custom value measure,
 * then a chain of aggregate-rule queries when the first projected measure has aggregate rules, and
 * otherwise the inherited single-query build. Both special builders fill the inherited state the
 * same way: querySet, the level-to-LevelInfo column mapping, lowestLevelHier, currentMembers and
 * scopeMembers, projectedMeasures and their column positions. They finish by adding embedded
 * detail filters and member restrictions and then setting the plan root. fillMissingCellsWithNULLs
 * then records no-value cells for every member combination of the loaded levels and pushes the
 * cubelet into the cube's local storage.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5OrderedValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRProperty;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Measure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.transformation.dmr.DMRPushdownQueryGenerator;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5.tabstream.MixedDMRRelUtil;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.pushdownQuery.DMRCustomValueRefiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Precise-load loader. The levels to load, the member restrictions, the measures and the roll-up
 * combinations all come from loadingInfo instead of from the whole cube.
 */
public class LoadDMRCubeV5Query extends LoadDMRCubeSingleV5Query {

    /* is loading with the fact driven query generation */
    private boolean bIsFactDrivenCustomValue = false;

    /**
     * Describes the request: the measure names, and per dimension position the level to load, the
     * level restrictions and the roll-ups.
     */
    private final PreciseCubeLoadInfo loadingInfo;

    /**
     * Stays null unless the aggregate-rule builder runs. A non-null value also tells
     * setIsOriginalToFalse that this path is active.
     */
    private AggregateRuleQueryGeneration aggregateRulesV5Queries = null;

    /**
     * Name prefix for the extra rule-dimension columns. They exist only in the first query and are
     * kept apart from the regular "c" columns.
     */
    private final static String EXTRA_COLNAME = "ec";

    /**
     * Query i in the aggregate-rule chain is named with this prefix followed by i. Each rule query
     * uses the name of the query before it as its source.
     */
    private final static String AGGREGATERULEQUERYNAME = "aggregateRuleQuery_";

    /**
     * Start value for extraColId, so extra columns are numbered from 500 upward and counted
     * separately from the regular column index.
     */
    private final static int FIVE_HUNDRED = 500;

    /**
     * V5 unique names of dimensions whose root member is the hierarchy default member.
     * getHierarchyRootMember fills it, and isDimensionEmbeddedFilterRequired reads it. It stays
     * null until the first such dimension is found.
     */
    protected Set<String> skipEmbeddedFilterForDim = null;

    /**
     * When b is false, both builders register every non-measure hierarchy with paramCubelet while
     * they walk the dimensions.
     */
    public LoadDMRCubeV5Query(DMRCube cube, PreciseCubeLoadInfo info, boolean b) {
        super(cube);
        loadingInfo = info;
        bNeedToSortmembers = b;
    }

    /**
     * Marks this loader as a multi-part precise load rather than a single load.
     */
    @Override
    protected boolean isSingleLoading()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.LoadDMRCubeSingleV5Query#buildCubeStreamV5QuerySet(com.norbevia.xqe.query.engine.PlanningEnvironment, com.norbevia.xqe.transformation.dmr.DMRUtilities.SubqueryType)
     */
    @Override
    protected void buildCubeStreamV5QuerySet( PlanningEnvironment planningEnv,
                                DMRUtilities.SubqueryType type)
    {
        // Each builder returns true only when it has built the whole query set. The order matters:
        // custom value is checked first, so a single custom value measure never reaches the
        // aggregate-rule path.
        if ( buildCubeStreamV5QuerySetCustomValue(planningEnv, type))
            return;
        // Reached only when the custom value builder declined. It declines unless the first
        // projected measure carries aggregate rules.
        if ( buildCubeStreamV5QuerySetAggregateRules(planningEnv, type))
            return;
        // Neither special case applies, so the inherited single-query construction is used.
        super.buildCubeStreamV5QuerySet( planningEnv, type);
    }

    /**
     * Builds a pushdown query set for a lone custom value measure. Level data items become context
     * items for the generator, which then expands the measure expression over them. The result is
     * refined, measures and members are set, and detail filters and restrictions are added to
     * every leaf query.
     */
    protected boolean buildCubeStreamV5QuerySetCustomValue( PlanningEnvironment planningEnv,
                                        DMRUtilities.SubqueryType type)
    {
        // Only one shape qualifies: exactly one requested measure, and that measure is a custom
        // value measure. Any other set of measures returns false at the end.
        Set<String> measures = loadingInfo.getMeasureNames();
        if ( measures.size() == 1 && PreLoadDMRCubeUtil.isMeasureForCustomValue(measures.iterator().next() ) ) {
            // The flag makes setIsOriginalToFalse mark data items non-original and makes
            // extractOutOfScopeDMRSlicerMembers do nothing.
            bIsFactDrivenCustomValue = true;

            XQENodeFactory nodeFactory = planningEnv.getNodeFactory();
            // The metadata connection must be set on the environment before the generator and the
            // refiner use it.
            planningEnv.setMetdataConnection(ownerCube.getConnection());

            // the custom value expression, such as a:[b]->[c]:cv-[d]->[e]:cv^2
            DMRMeasure theMeasure = (DMRMeasure) ownerCube.getMeasure(measures.iterator().next());
            // The measure's binary expression is the tree that generator.visit expands into data
            // items once all level context items exist.
            AbstractMDXNode pushdownTarget = (AbstractMDXNode)theMeasure.getBinaryExpression();

            // collect all pushdown dataItem names including references for the CustomValue
            List<DMRPushdownQueryGenerator.ContextDataItem> contextDataItemNames = new ArrayList<DMRPushdownQueryGenerator.ContextDataItem>();
            List<DMRPushdownQueryGenerator.ContextDataItem> ancestorDataItemNames = new ArrayList<DMRPushdownQueryGenerator.ContextDataItem>();
            DMRPushdownQueryGenerator generator = new DMRPushdownQueryGenerator( planningEnv, true );
            IMetadata modelMeasure = V5QueryOverTabularStream.getMeasureModel(theMeasure);
            // The empty query set takes the default locale of the model object behind the measure.
            // It becomes the inherited querySet that every later step adds to.
            querySet = generator.buildEmptyQuerySet( "PushdownQuery", this.ownerCube.getConnection().getDefaultLocale( modelMeasure ) );
            querySet.setPropertyValue( "customValuePushDown", true );

            // create the DMR Custom Value Refiner
            DMRCustomValueRefiner cvRefiner = new DMRCustomValueRefiner( querySet, planningEnv, true );
            // The refiner is stored as a query-set property, which is how
            // DMRPushdownQueryGenerator.getCustomValueRefiner finds it again before refine().
            querySet.setPropertyValue( "customValueRefiner", cvRefiner );

            // create all data items for Custom Value
            int columnIdx = 0;
            // hierarchy roots
            ArrayList<IMember> rootMembers = new ArrayList<IMember>();
            // For MUN, there may be more than 1 MUN for a dimension
            ArrayList<List<Pair>> restrictionMembers = new ArrayList<List<Pair>>();
            List<IDimension> dims = this.ownerCube.getDimensions();
            // dimPos is the dimension's position in the cube. loadingInfo keys its per-dimension
            // level and restriction data by this position.
            for (int dimPos = 0; dimPos < dims.size(); dimPos++)
            {
                IDimension dimension = dims.get(dimPos);
                // for v5 query, there is no need to do the query for the measure dimension.
                if (!dimension.isMeasuresDimension())
                {
                    // Hierarchy
                    for (IHierarchy hierarchy : dimension.getHierarchies())
                    {
                        if ( !this.bNeedToSortmembers ) {
                            this.paramCubelet.addNonMeasureHierarchy( hierarchy );
                        }
                        // Every non-measure hierarchy is recorded, including those whose load
                        // level is null. This keeps hierarchy positions aligned with rootMembers
                        // and lowestLevelHier.
                        nonMeasureHierarchies.add(hierarchy);
                        // Level
                        DMRLevel loadLevel = getLowestLevelToLoad(hierarchy, dimPos);
                        // The load level is recorded even when it is null.
                        // fillMissingCellsWithNULLs and isFilterRequired treat a null entry as
                        // "only the root member".
                        addlowestLevelHier(loadLevel, dimPos);

                        // The root member is flagged as having all its children, so member
                        // navigation will not try to load more children for it.
                        IMember rootMember = getHierarchyRootMember(hierarchy, dimPos);
                        ((DMRMember)rootMember).setGotAllChildren();
                        rootMembers.add(rootMember);

                        // Level index 0 is the root level, so columns and restrictions are added
                        // only when a level below the root is loaded.
                        if (loadLevel != null && loadLevel.getIndex() != 0)  {
                            List<DMRLevel> levels = loadLevel.getParentLevelToQueryWith();
                            // The list is reversed in place before columns are created. Each call
                            // returns columnIdx advanced past the columns it adds.
                            Collections.reverse(levels);
                            for (DMRLevel level : levels) {
                                columnIdx = createDataItemsForLevelFactDrivenCustomValue( planningEnv, generator, level, columnIdx, contextDataItemNames);
                            }
                            // Restrictions are collected only for hierarchies that load a level
                            // below the root. Each such hierarchy adds at most one list of (name,
                            // level) pairs.
                            getMUNRestriction(hierarchy, dimPos, restrictionMembers);
                        }
                    }
                }
            }

            // Called once, after every non-measure hierarchy has been added to the cubelet.
            paramCubelet.initialLevelIndex();

            // create all data items for custom value expression
            StringBuilder buffer = new StringBuilder();
            // Expands the custom value expression into data items that reference the level items
            // gathered in contextDataItemNames.
            generator.visit(pushdownTarget, querySet, contextDataItemNames, ancestorDataItemNames, buffer);

            // refine CustomValue
            DMRCustomValueRefiner refiner = DMRPushdownQueryGenerator.getCustomValueRefiner(querySet);
            refiner.refine();

            // currentMembers holds one root member per non-measure hierarchy, in the order the
            // hierarchies were walked. scopeMembers is a separate array with the same contents.
            currentMembers = rootMembers.toArray(new IMember[rootMembers.size()]);
            scopeMembers = new IMember[currentMembers.length];
            System.arraycopy(currentMembers, 0, scopeMembers, 0, currentMembers.length);

            // add the measure
            this.projectedMeasures = new ArrayList<DMRMeasure>();
            // The lone custom value measure is the only projected measure.
            this.projectedMeasures.add(theMeasure);
            projectedMeasuresColPos = new ArrayList<>();
            // update the projectedMeasureColPos
            ArrayList<Integer> range = new ArrayList<Integer>();
            // The measure's column is recorded as the index after all level columns. For example,
            // two levels with key columns only give positions 0 and 1, so the measure is recorded
            // at 2.
            range.add(XQEIntegerPool.getInteger(columnIdx));
            projectedMeasuresColPos.add(range);

            // In this class setDefaultMeasure does nothing.
            setDefaultMeasure(theMeasure);

            // Apply all filters.
            List<V5Query> leafQueries = getLeafQueries();
            // first the embedded filters
            for (CogMDXDetailFilter astDetailFilter : this.ownerCube.getDetailFilters())
            {
                IDimension dimension = astDetailFilter.getDimensionFromModel();
                IMetadata filterOwner = astDetailFilter.getFilterOwner();

                // A filter owned by some object other than its model dimension is not applied
                // here.
                if (dimension != null && filterOwner != null && dimension != filterOwner)
                {
                    continue;
                }

                // Embedded filters of dimensions whose root is the default member are skipped,
                // unless the filter is marked mandatory. This path does not consult
                // isFilterRequired.
                if (!isDimensionEmbeddedFilterRequired(astDetailFilter, dimension))
                {
                    continue;
                }
                for (V5Query query : leafQueries)
                {
                    // The same filter is added separately to each leaf query.
                    createDetailFilter(nodeFactory, query, astDetailFilter);
                }

            }
            // Previous Selections
            for (List<Pair> e : restrictionMembers)
            {
                for (V5Query query : leafQueries)
                {
                    // Each hierarchy's restriction list becomes one detail filter in every leaf
                    // query.
                    createDetailFilterForRestrictMember(nodeFactory, query, e);
                }
            }

            // The query set becomes the plan root. It is then marked as cleaned of unreferenced
            // queries and indexed.
            planningEnv.setRoot(querySet);
            querySet.setUnreferencedQueriesRemoved();
            querySet.addToIndex();

            return true;
        }
        return false;
    }

    /*
     * Create the level which need to be loaded.
     */
    protected int createDataItemsForLevelFactDrivenCustomValue( PlanningEnvironment planningEnv, DMRPushdownQueryGenerator generator,
                                            DMRLevel level, int columnIdx,
                                            List<DMRPushdownQueryGenerator.ContextDataItem> contextDataItemNames ) {
        // create a structure to keep track of which dataItem is which property
        LevelInfo info = new LevelInfo();
        // Allocates result columns for one level, starting at columnIdx. The key always gets a
        // column. The caption gets one only when the level needs it and its expression differs
        // from the key's. Each property gets one only when its expression is not already used.
        // Example: key K at 3, caption C at 4, a property whose expression is K maps to 3, and a
        // new property Q takes 5, so 6 is returned.
        String keyExpr = level.getQueryItemExpressionForKey();
        info.keyPosition = columnIdx;
        ++columnIdx;
        String capExpr = null;
        // Until a separate caption column is created, the caption shares the key's position.
        info.captionPosition = info.keyPosition;
        if (level.needCaptionWhenLoadMembers()) {
            String expr = level.getQueryItemExpressionForCaption();
            if (! keyExpr.equals(expr)) {
                info.captionPosition = columnIdx;
                ++columnIdx;
                capExpr = expr;
            }
        }

        ArrayList<String> levelPros = new ArrayList<String>();
        ArrayList<Integer> colPos = new ArrayList<Integer>();
        // The projected property names may be null. In that case a list is created only if a sort
        // item needs a property.
        List<String> props = ownerCube.getProjectedLevelProperties(level);
        HashMap<String, DMRProperty> allProps = new HashMap<String, DMRProperty>();
        for (IProperty property : level.getMemberProperties())
        {
            allProps.put(property.getName(), (DMRProperty) property);
        }

        // Properties used by sort items are added to the properties to load, so that sorting has a
        // column to read. Business key and caption are skipped because they already have columns.
        for (ISortItem sortItem : level.getSortItems())
        {
            String refObj = sortItem.getRefObject();
            String[] nameParts = UniqueNameParser.parseNoThrow(refObj);
            if (nameParts != null && nameParts.length > 0)
            {
                // The last part of the parsed unique name is the property name looked up in
                // allProps.
                String n = nameParts[nameParts.length - 1];
                DMRProperty p = allProps.get(n);
                // no need sorting on Caption and BK, and get the correct position of BK and Caption in the selections items
                if (p != null && !p.isBusinessKey() && !p.isMemberCaption())
                {
                    if (props == null)
                    {
                        props = new ArrayList<String>();
                        props.add(n);
                    }
                    else if (!props.contains(n))
                    {
                        props.add(n);
                    }
                }
            }
        }

        if (props != null)
        {
            for (String prop : props)
            {
                DMRProperty propMeta = (DMRProperty) level.getMemberProperty(prop);

                // Dynamic properties and names that do not resolve to a property get no column.
                if (propMeta != null && !propMeta.isDynamicProperty())
                {
                    String propExpr = propMeta.getQueryItemExpressionForKey(planningEnv);
                    // check if this property happens to be the source of the caption or key.
                    // if it is we want to reference the created dataItem
                    int propPos = -1;
                    // A property whose expression equals the key or caption expression reuses that
                    // column instead of adding a duplicate item.
                    if (propExpr.equals(keyExpr)) {
                        propPos = info.keyPosition;
                    } else if (propExpr.equals(capExpr)) {
                        propPos = info.captionPosition;
                    } else {
                        // Properties sharing an expression with an earlier property of this level
                        // also share its column.
                        int index = levelPros.indexOf(propExpr);
                        if (index != -1) {
                            propPos = colPos.get(index).intValue();
                        }
                    }
                    if (propPos == -1) {
                        propPos = columnIdx;
                        levelPros.add(propExpr);
                        colPos.add(propPos);
                        ++columnIdx;
                    }
                    // info.properties maps a column position to every property read from that
                    // column. Several properties can share one position.
                    if (info.properties == null) {
                        info.properties = new HashMap<Integer, ArrayList<DMRProperty>>();
                    }
                    ArrayList<DMRProperty> list = info.properties.get(XQEIntegerPool.getInteger(propPos));
                    if (list == null) {
                        list = new ArrayList<DMRProperty>();
                        info.properties.put(XQEIntegerPool.getInteger(propPos), list);
                    }
                    list.add(propMeta);
                }
            }
        }
        // The mapping tells later row processing which column holds each level's key, caption and
        // properties.
        mapping.put(level, info);
        // The generator adds the level's items using the explicit key, caption and property
        // expressions. The returned context item lets generator.visit reference this level later.
        contextDataItemNames.add( generator.addLevelToV5QuerySetExplicit(  ( LevelWrapper ) level.getFMLevel(), querySet, keyExpr, capExpr, levelPros ));
        return columnIdx;
    }

    /**
     * Returns the queries other than the main query (the one named by the result definition) that
     * reference no other query. As side effects it tags every query as a referenced DMR relational
     * subquery and attaches joins and governors to the leaf queries. It marks every data item
     * projected, referenced and walked, and marks data items of all non-main queries as original.
     */
    protected List<V5Query> getLeafQueries() {
        CubeWrapper cubeWrapper = this.ownerCube.getModelCube();
        RQPPrePlan prePlan = cubeWrapper.getRQPPrePlanQuery();

        List<V5Query> rt = new ArrayList<V5Query>();

        V5QueryResultDefinition qrd = (V5QueryResultDefinition) querySet.getFirstChildByType( V5NodeTypeEnum.QUERYRESULTDEFINITION );
        String mainQuery = qrd.getRefQueryProperty();
        List<V5Query> subQueries = new ArrayList<V5Query>();

        IXQEQueryNode[] nodes = querySet.getChildrenOfType(V5NodeTypeEnum.QUERY);
        for (IXQEQueryNode n : nodes) {
            V5Query q = (V5Query) n;

            // mark every query as a relational subquery coming from DMR
            q.setPropertyValue("relationalSubquery", true);
            q.setPropertyValue("relationalSubquerySource", V5Query.RelationalSubquerySource.DMR.getName());

            q.setIsReferenced();

            // The main query is tagged but is never a leaf and is not marked original.
            if ( mainQuery.equals(q.getV5QueryName()) ) {
                continue;
            }

            // Added before the reference check, so non-main queries that read other queries still
            // get their data items marked original below.
            subQueries.add(q);

            // for sub-queries don't have dependent queries, we add q into the query list.
            V5Source src = q.getV5Source();
            Set<String> subs = src.getReferencedQueries();
            if (subs != null && !subs.isEmpty()) {
                continue;
            }


            rt.add(q);

            // Joins from the cube's pre-plan are attached only when the cube has a pre-plan.
            if (prePlan != null) {
                List<IMetadata> allJoins = PrePlanUtilities.getAllJoins(prePlan);
                q.setPropertyValue("allJoins", allJoins);
            }
            Governors governors = cubeWrapper.getGovernors();
            q.setPropertyValue("governors", governors);
        }

        // Set the referenced and projected flags on all data items.
        nodes = querySet.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
        for (IXQEQueryNode di : nodes) {
            V5DataItem dataItem = (V5DataItem) di;
            dataItem.setIsProjected();
            dataItem.setIsReferenced();
            dataItem.setReferencesWalked();
        }

        // for all the sub-queries, mark the data items as original
        for (V5Query q : subQueries) {
            nodes = q.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
            for (IXQEQueryNode di : nodes) {
                V5DataItem dataItem = (V5DataItem) di;
                dataItem.setIsOriginal();
            }
        }

        return rt;
    }

    /**
     * Merges this loader's lowest levels into allLevels position by position, keeping the deeper
     * level. An empty list receives a copy. Otherwise a null source keeps the target, and a null
     * target or one with a smaller index is replaced; for example, index 2 against a source index
     * 3 becomes 3. When not empty, allLevels needs at least as many entries as lowestLevelHier.
     */
    public void updateAllLevels(ArrayList<DMRLevel> allLevels) {
        if (allLevels.isEmpty()) {
            allLevels.addAll(lowestLevelHier);
        } else {
            for (int i = 0; i < lowestLevelHier.size(); i++) {
                DMRLevel srcLvl = lowestLevelHier.get(i);
                if (srcLvl != null) {
                    DMRLevel targetLvl = allLevels.get(i);
                    if (targetLvl == null || targetLvl.getIndex() < srcLvl.getIndex()) {
                        allLevels.set(i, srcLvl);
                    }
                }
            }
        }
    }

    @Override
    protected DMRLevel getLowestLevelToLoad(IHierarchy hierarchy, int dimPos) {
        // The level comes from loadingInfo by dimension position rather than from the hierarchy. A
        // null or root level returns null, which callers read as "load nothing below the root".
        ILevel lvl = loadingInfo.getFMLevel(dimPos);
        if (lvl != null && ! lvl.isRootLevel()) {
            return (DMRLevel)this.ownerCube.getWrapper(lvl);
        }
        return null;
    }

    @Override
    protected void getMUNRestriction(IHierarchy hierarchy, int dimPos,
            ArrayList<List<Pair>> restrictionMembers) {
        // Restrictions map a level index to a sorted set of unique member names. Every name
        // becomes a Pair of the name and the model level at that index. All pairs for the
        // hierarchy go into one list, and the list is added only if it is not empty.
        Map<Integer, TreeSet<String>> restrictions = loadingInfo.getLevelRestrictions(dimPos);
        if (restrictions != null && (! restrictions.isEmpty()) ) {
        List<Pair> munRestriction = new ArrayList<Pair>();
            for (Map.Entry<Integer, TreeSet<String>> e : restrictions.entrySet()) {
                int lvlPos = e.getKey().intValue();
                DMRLevel dmrLevel = (DMRLevel) hierarchy.getLevel(lvlPos);
                ILevel fmLevel = dmrLevel.getFMLevel();
                for (String uMun : e.getValue()) {
                    Pair p = new Pair(uMun, fmLevel);
                    munRestriction.add(p);
                }
            }
            if (! munRestriction.isEmpty() ) {
                restrictionMembers.add(munRestriction);
            }
            return ;
        }
    }

    /**
     * Keeps the order of loadingInfo's measure names. Each name maps to the first cube measure
     * with that name, and names with no match are dropped.
     */
    @Override
    protected List<DMRMeasure> getProjectedMeasure() {
        List<DMRMeasure> rt = new ArrayList<DMRMeasure>();

        List<DMRMeasure> allmeasures = this.ownerCube.getMeasureInfo();
        Set<String> measures = loadingInfo.getMeasureNames();

        for (String mName : measures) {
            for (DMRMeasure dmrM : allmeasures) {
                if (dmrM.getName().equals(mName)) {
                    rt.add(dmrM);
                    break;
                }
            }
        }

        return rt;
    }


    /**
     * Converts the level combination to level indexes, in the same order, and asks loadingInfo
     * whether that index combination needs a roll-up.
     */
    @Override
    protected boolean rollUpIsrequired(ArrayList<DMRLevel> combination) {
        ArrayList<Integer> toCheck = new ArrayList<Integer>();
        for (DMRLevel l : combination) {
            toCheck.add(l.getIndex());
        }
        return loadingInfo.rollUpContains(toCheck);
    }


    /**
     * Decides whether a detail filter applies. The projected columns are the non-null lowest
     * levels and the projected measures are projectedMeasures, so projectedMeasures must be set
     * before this is called.
     */
    @Override
    protected boolean isFilterRequired( CogMDXDetailFilter astDetailFilter )
    {
        IMetadata filterOwner = astDetailFilter.getFilterOwner();

        List<IMetadata> projectedCols = new ArrayList<IMetadata>();
        for (DMRLevel l : lowestLevelHier) {
            if (l != null) {
                projectedCols.add(l);
            }
        }

        List<Measure> projectedMeas = new ArrayList<Measure>();
        projectedMeas.addAll(this.projectedMeasures);

        boolean b = V5QueryOverTabularStream.filterIsRequired(astDetailFilter, filterOwner,
                            false, projectedMeas,
                            projectedCols, this.ownerCube, false);
        if (b) {
            // A required DMR slicer filter is dropped when it has out-of-scope identifiers and the
            // lowest in-scope level it reports is the root, at index 0.
            if ( astDetailFilter.getPropertyValue( "dmrSlicer" ) == Boolean.TRUE ) {
                List<IXQEQueryNode> outOfScopeIds = new ArrayList<IXQEQueryNode>();
                ILevel lowestL = V5QueryOverTabularStream.checkSlicerOutOfScopeLevels(astDetailFilter, projectedMeas,
                        this.ownerCube, outOfScopeIds);
                if( ! outOfScopeIds.isEmpty() && lowestL != null && lowestL.getIndex() == 0) {
                    b = false;
                }
            }
        }
        return b;
    }

    /**
     * Returns false only when all of these hold: the dimension is known, it is in
     * skipEmbeddedFilterForDim, and the filter lacks the DMRMandatoryEmbeddedFilter property. The
     * answer depends on getHierarchyRootMember having run for that dimension first.
     */
    @Override
    protected boolean isDimensionEmbeddedFilterRequired( CogMDXDetailFilter astDetailFilter, IDimension dimension) {
        boolean b = (dimension != null) &&
                        (this.skipEmbeddedFilterForDim != null) &&
                        astDetailFilter.getPropertyValue("DMRMandatoryEmbeddedFilter") == null &&
                        this.skipEmbeddedFilterForDim.contains(dimension.getV5UniqueName());

        return (! b);
    }

    /**
     * Marks the data item as not original when loading with the custom value or aggregate rule queries.
     */
    @Override
    protected void setIsOriginalToFalse(IXQEQueryNode dataItem) {
        // Either special path marks the item as not original. The inherited single-query path
        // leaves it unchanged.
        if (this.bIsFactDrivenCustomValue || this.aggregateRulesV5Queries != null) {
            dataItem.setPropertyValue("isOriginal", Boolean.FALSE);
        }
    }

    @Override
    protected void extractOutOfScopeDMRSlicerMembers(V5DetailFilter detailFilter)
    {
        // The custom value path keeps slicer members as they are. Otherwise the projected measures
        // decide which slicer members are out of scope.
        if (this.bIsFactDrivenCustomValue) {
            return;
        }
        List<Measure> projectedMeas = new ArrayList<Measure>();
        projectedMeas.addAll(this.projectedMeasures);
        V5QueryOverTabularStream.extractOutOfScopeDMRSlicerMembers(detailFilter, projectedMeas, this.ownerCube);
    }

    /**
     * Overridden with an empty body, so calls from the builders have no effect.
     */
    @Override
    protected void setDefaultMeasure(DMRMeasure measure) {
        // The fact driven query does not set a default measure.
    }

    /**
     * A member counts as complete when its level is a leaf, or when it is not the last member
     * loaded. The last member of a non-leaf level stays open, so its children can still be
     * fetched.
     */
    @Override
    protected void setGotAllChildren(DMRMember member, boolean bLastMember) {
        DMRLevel lvl = (DMRLevel)member.getLevel();
        if (lvl.isLeafLevel() || bLastMember == false) {
            member.setGotAllChildren();
        }
    }

    /**
     * Logs the report name and the load request, only when the info logger is on.
     */
    @Override
    protected void logFactDrivenLoadingStart() {
        if( INFO_LOGGER.isOn()) {
            INFO_LOGGER.log( "Start to load cube with a fact driven sub-query for report: " +
                QueryStrategy.getReportName() + " loadInfo: " + loadingInfo.toString() );
        }
    }

    /**
     * For every combination of loaded levels, records no-value cells for each projected measure,
     * then stores the cubelet. nonMeasureSelections has one slot per hierarchy, and hierarchies
     * with no loaded level keep only their current member. maps turns the compact index j into the
     * hierarchy position i. For example, lowestLevelHier [L1, null, L2] gives {0->0, 1->2}, and
     * slot 1 holds currentMembers[1].
     */
    public void fillMissingCellsWithNULLs() {
        IMember[][] nonMeasureSelections = new IMember[lowestLevelHier.size()][];
        TreeMap<Integer, Integer> maps = new TreeMap<Integer, Integer>();
        ArrayList<ILevel> realLevels = new ArrayList<ILevel>();
        int i = 0;
        int j = 0;
        for (i = 0; i < lowestLevelHier.size(); i ++) {
            // only care about the real lowestLevel
            if (lowestLevelHier.get(i) == null) {
                nonMeasureSelections[i] = new IMember[1];
                nonMeasureSelections[i][0] = currentMembers[i];
            } else {
                realLevels.add(lowestLevelHier.get(i));
                maps.put(j, i);
                j ++;
            }
        }

        // handle the members down to the lowest level
        ArrayList<ArrayList<DMRLevel>> tempLevels = null;
        // tempLevels becomes the cross product of getLevels for each real level. With no real
        // level it stays null and only storage happens.
        for (i = 0; i < realLevels.size(); i ++) {
            if (i == 0) {
                tempLevels = this.getLevels((DMRLevel)realLevels.get(0));
            } else {
                tempLevels = this.crossProduct(tempLevels, this.getLevels((DMRLevel)realLevels.get(i)));
            }
        }

        if (tempLevels != null) {
            for (ArrayList<DMRLevel> combination : tempLevels) {
                boolean bEmptyLevel = false;
                for (j = 0; j < combination.size(); j ++) {
                    List<IMember> members = combination.get(j).getMembers();
                    // A combination is skipped when any of its levels has no members. The break
                    // can leave earlier slots filled from this combination, but they are rewritten
                    // before the next use.
                    if (members.isEmpty()) {
                        // current level has no members.
                        bEmptyLevel = true;
                        break;
                    }
                    i = maps.get(j).intValue();
                    nonMeasureSelections[i] = members.toArray(new IMember[members.size()]);
                }

                if (! bEmptyLevel) {
                    for (DMRMeasure m : this.projectedMeasures) {
                        // The tuple holds the first member of each hierarchy slot with the measure
                        // last. This assumes currentMembers has one entry per lowestLevelHier
                        // position.
                        IMember[] firstTuple = new IMember[currentMembers.length + 1];
                        firstTuple[currentMembers.length] = m;
                        for (i = 0; i < nonMeasureSelections.length; i++ ) {
                            firstTuple[i] = nonMeasureSelections[i][0];
                        }

                        this.paramCubelet.updateValueMapNoValue( firstTuple, nonMeasureSelections, false );
                    }
                }
            }
        }
        putInStorage();
    }

    /**
     * Copies the cubelet's tuple values into the cube's local cubelet. An InterpreterException is
     * rethrown unchecked as XQERuntimeException.
     */
    private void putInStorage() {
        try {
            this.ownerCube.getLocalCubelet().putTupleValues( this.paramCubelet );
        } catch ( InterpreterException e ) {
            throw new XQERuntimeException( e );
        }
    }

    /**
     * Builds a chain of nRules + 2 queries. Query 0 reads the cube source and holds every column.
     * Query i + 1 applies rule i's aggregation to the measures over query i. The last query is
     * renamed singleTabularQuery and gets the group body. Example with two rules:
     * aggregateRuleQuery_0 and aggregateRuleQuery_1 come first, and aggregateRuleQuery_2 becomes
     * singleTabularQuery.
     */
    protected boolean buildCubeStreamV5QuerySetAggregateRules(
            PlanningEnvironment planningEnv,
            com.norbevia.xqe.transformation.dmr.DMRUtilities.SubqueryType type) {
        List<DMRMeasure> measures = this.getProjectedMeasure();
        // Only the first projected measure is checked. Without measures, or without rules on that
        // measure, the inherited build runs instead.
        if (measures.isEmpty() || measures.get(0).getAggregateRules().length == 0) {
            return false;
        }
        // Created before any column work, because the level and measure helpers read and write its
        // lists.
        aggregateRulesV5Queries = new AggregateRuleQueryGeneration();
        planningEnv.setMetdataConnection(ownerCube.getConnection());

        XQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        CubeWrapper cubeWrapper = this.ownerCube.getModelCube();
        RQPPrePlan prePlan = cubeWrapper.getRQPPrePlanQuery();
        boolean bridgeQuery = false;

        if ( prePlan != null ) {
            // bridgeQuery is passed to the measure helpers and is false when the cube has no
            // pre-plan.
            bridgeQuery = PrePlanUtilities.isBridgeQuery(prePlan);
        }

        // create the query set
        createV5QuerySet(planningEnv, nodeFactory);

        aggregateRulesV5Queries.aggTypes = new HashMap<DMRMeasure, AggregateTypeEnum[]>();
        // for each measure, collect the aggregate types of its rules.
        // Any First/Last aggregate type needs a sort in relational.
        for (DMRMeasure aMeasure : measures) {
            IAggregateRule[] rules = aMeasure.getAggregateRules();

            // The rule count, the dimension references and the sort flags come from the first
            // measure. Every later measure is read at the same rule positions, so each needs at
            // least nRules rules.
            if (aggregateRulesV5Queries.nRules == -1) {
                aggregateRulesV5Queries.nRules = rules.length;
                aggregateRulesV5Queries.dimRefs = new String[aggregateRulesV5Queries.nRules];
                aggregateRulesV5Queries.needSorts = new boolean[aggregateRulesV5Queries.nRules];
                for (int n = 0; n < aggregateRulesV5Queries.nRules; n ++) {
                    aggregateRulesV5Queries.dimRefs[n] = rules[n].getDimensionRef();
                    aggregateRulesV5Queries.needSorts[n] = false;
                }
            }
            AggregateTypeEnum[] aggrs = new AggregateTypeEnum[aggregateRulesV5Queries.nRules];
            for (int n = 0; n < aggregateRulesV5Queries.nRules; n ++) {
                aggrs[n] = rules[n].getAggregate();
                // A rule needs sorted input if any measure uses FIRST or LAST at that rule
                // position.
                if (aggrs[n] == AggregateTypeEnum.FIRST || aggrs[n] == AggregateTypeEnum.LAST) {
                    // set the isSort for First/Last
                    aggregateRulesV5Queries.needSorts[n] = true;
                }
            }
            aggregateRulesV5Queries.aggTypes.put(aMeasure, aggrs);
        }

        // prepare and add data items
        aggregateRulesV5Queries.v5Queries = new ArrayList<V5Query>(aggregateRulesV5Queries.nRules + 1);
        // The first query which refers to the DMR cube directly
        IXQEQueryNode theQuery = createV5Query(planningEnv, nodeFactory, type);
        theQuery.setPropertyValue("name", AGGREGATERULEQUERYNAME + 0);
        aggregateRulesV5Queries.v5Queries.add((V5Query)theQuery);
        // the source
        createV5Source(nodeFactory, theQuery);
        // the group body
        theQuery.addChild(nodeFactory.createNode(V5NodeTypeEnum.SELECTION));

        // sub query for aggregate Rules
        int i = 0;
        // Rule query i + 1 is a relational subquery whose source is the query named with index i.
        // This links each query to the one below it.
        for (i = 0; i < aggregateRulesV5Queries.nRules; i ++) {
            theQuery = nodeFactory.createNode(V5NodeTypeEnum.QUERY);
            this.querySet.addChild(theQuery);
            aggregateRulesV5Queries.v5Queries.add((V5Query)theQuery);
            theQuery.setPropertyValue("name", AGGREGATERULEQUERYNAME + (i + 1));
            theQuery.setPropertyValue("relationalSubquery", true);

            V5Source source = (V5Source) nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
            source.setPropertyValue("relational", true);
            theQuery.addChild(source);
            source.setQueryRef(AGGREGATERULEQUERYNAME + i);
            theQuery.addChild(nodeFactory.createNode(V5NodeTypeEnum.SELECTION));

            // Set up the lowest level and dimension and their data items for the aggregation rule
            String dimName = aggregateRulesV5Queries.dimRefs[i];
            // Only the first dimension found for the rule's reference is used. Its deepest level,
            // limited by the first measure's scope, is the rule's lowest level.
            IDimension[] dims = DMRUtilities.getDMRDimensionsFromMFWDimensionUniqueName(dimName,
                                                    this.ownerCube);

            int nLevels = dims[0].getLevelCount();
            DMRLevel lowestLevel = V5QueryOverTabularStream.getLowestLevelFromScope(measures.get(0), dims[0].getLevel(nLevels-1));

            // Each per-rule list gets one entry in rule order, so rule index n addresses
            // lowestLevels, extraLevels, aggrRuleSorts and the item lists alike.
            aggregateRulesV5Queries.lowestLevels.add(lowestLevel);
            aggregateRulesV5Queries.extraLevels.add(new ArrayList<DMRLevel>());
            aggregateRulesV5Queries.aggrRuleSorts.add(new ArrayList<Pair>());
            aggregateRulesV5Queries.unPorjectedAggrDimKeyItems.add(new ArrayList<String>());
            aggregateRulesV5Queries.allExtraItems.add(new TreeSet<String>());
        }
        // the last query
        theQuery.setPropertyValue("name", "singleTabularQuery");
        // the group body
        createGroupBody(nodeFactory, theQuery);

        // create the data items for all levels from each dimension
        int columnIdx = 0;
        // hierarchy roots
        ArrayList<IMember> rootMembers = new ArrayList<IMember>();
        // For MUN, there may be more than 1 MUN for a dimension
        ArrayList<List<Pair>> restrictionMembers = new ArrayList<List<Pair>>();
       ArrayList<IDimension> includedDimensions = new ArrayList<IDimension>();
        List<IDimension> dims = this.ownerCube.getDimensions();
        for (int dimPos = 0; dimPos < dims.size(); dimPos++)
        {
            IDimension dimension = dims.get(dimPos);
            // for v5 query, there is no need to do the query for the measure dimension.
            if (!dimension.isMeasuresDimension())
            {
                boolean includeDimensionFlag = false;

                // Hierarchy
                for (IHierarchy hierarchy : dimension.getHierarchies())
                {
                  if ( !bNeedToSortmembers )
                      this.paramCubelet.addNonMeasureHierarchy(hierarchy);
                    nonMeasureHierarchies.add(hierarchy);
                    // Level
                    DMRLevel loadLevel = getLowestLevelToLoad(hierarchy, dimPos);
                    // The dimension counts as included when any of its hierarchies has a load
                    // level, the root level included.
                    if (loadLevel != null)  {
                        includeDimensionFlag = true;
                    }
                    addlowestLevelHier(loadLevel, dimPos);
                    IMember rootMember = getHierarchyRootMember(hierarchy, dimPos);
                    ((DMRMember)rootMember).setGotAllChildren();
                    rootMembers.add(rootMember);

                    if (loadLevel != null && loadLevel.getIndex() != 0)  {
                        List<DMRLevel> levels = loadLevel.getParentLevelToQueryWith();
                        Collections.reverse(levels);
                        // The current rule must be set before creating columns, because
                        // needSortItems and the sort lists are read through currentAggrRule. It
                        // becomes -1 when the dimension has no rule.
                        aggregateRulesV5Queries.setCurrentAggrRule(dimension);
                        for (DMRLevel level : levels) {
                            // A null extraCols means these are regular columns: named "c", present
                            // in every query and referenced in the group body.
                            columnIdx = createDataItemsForLevelAggrRules(planningEnv, nodeFactory, level, columnIdx, null);
                        }
                        // Finds the rule dimension's levels below the loaded one. For example, a
                        // rule lowest level at index 3 with level 1 loaded adds levels 2 and 3 as
                        // extra levels.
                        aggregateRulesV5Queries.addExtraLevels(loadLevel.getIndex());
                        getMUNRestriction(hierarchy, dimPos, restrictionMembers);
                    } else { // no level below the root is loaded for this hierarchy
                      aggregateRulesV5Queries.setCurrentAggrRule(dimension);
                      // With nothing loaded below the root, every level of the rule dimension
                      // above index 0 down to its lowest level becomes an extra level.
                      aggregateRulesV5Queries.addExtraLevels(0);
                    }
                }
                if (includeDimensionFlag) {
                    includedDimensions.add(dimension);
                }
            }
        }

        this.paramCubelet.initialLevelIndex();
        // add the extra levels into the v5Queries
        addExtraLevelsIntoV5Queries(planningEnv, nodeFactory);

        currentMembers = rootMembers.toArray(new IMember[rootMembers.size()]);
        scopeMembers      = new IMember[currentMembers.length];
        System.arraycopy(currentMembers, 0, scopeMembers, 0, currentMembers.length);

        // all measures
        this.projectedMeasures = getProjectedMeasure();
        projectedMeasuresColPos = new ArrayList<>();
        // add the measures into the queries
        for ( DMRMeasure measure : this.projectedMeasures ){
            setDefaultMeasure(measure);
            columnIdx = createDataItemsForMeasureAggrRules( planningEnv, bridgeQuery, nodeFactory,
                                    measure, columnIdx );
        }

        // mark all data items as projected and referenced.
        IXQEQueryNode[] dataItems = this.querySet.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
        for (IXQEQueryNode di : dataItems) {
            V5DataItem dataItem = (V5DataItem) di;
            dataItem.setIsProjected();
            dataItem.setIsReferenced();
            dataItem.setReferencesWalked();
        }

        // for all queries except the last one, mark the data items as original.
        for (i = 0; i < aggregateRulesV5Queries.v5Queries.size() - 1; i++) {
            dataItems = aggregateRulesV5Queries.v5Queries.get(i).getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
            for (IXQEQueryNode di : dataItems) {
                V5DataItem dataItem = (V5DataItem) di;
                dataItem.setIsOriginal();
            }
        }

        // Apply all filters.
        for (CogMDXDetailFilter astDetailFilter : this.ownerCube.getDetailFilters())
        {
            IDimension dimension = astDetailFilter.getDimensionFromModel();
            IMetadata filterOwner = astDetailFilter.getFilterOwner();

            if (dimension != null && filterOwner != null && dimension != filterOwner)
            {
                continue;
            }

            // Unlike the custom value path, this path also applies isFilterRequired, which needs
            // projectedMeasures as set above.
            if (!isFilterRequired(astDetailFilter))
            {
                continue;
            }

            if (!isDimensionEmbeddedFilterRequired(astDetailFilter, dimension))
            {
                continue;
            }

            // Filters go only into query 0, which reads the cube source directly. Later queries
            // see the already filtered rows.
            this.createDetailFilter(nodeFactory, aggregateRulesV5Queries.v5Queries.get(0), astDetailFilter);
        }

        // Previous Selections
        for (List<Pair> e : restrictionMembers)
        {
            // Restrictions likewise filter only query 0.
            this.createDetailFilterForRestrictMember(nodeFactory, aggregateRulesV5Queries.v5Queries.get(0), e);
        }

        planningEnv.setRoot(querySet);
        querySet.setUnreferencedQueriesRemoved();
        querySet.addToIndex();
        return true;
    }

    @Override
    protected IMember getHierarchyRootMember( IHierarchy hierarchy, int dimPos )
    {
        // The result of this first call is discarded.
        hierarchy.getDefaultMember();
        boolean bDefaultMemberIgnoreEmbeddedFilter = isDefaultMemberIgnoreEmbeddedFilter( dimPos);

        // A dimension restricted to its default member is added to the skip set and rooted at that
        // default member. Any other hierarchy is rooted at the first member of level 0.
        if ( bDefaultMemberIgnoreEmbeddedFilter ) {
            if (this.skipEmbeddedFilterForDim == null) {
                this.skipEmbeddedFilterForDim = new HashSet<String>();
            }
            this.skipEmbeddedFilterForDim.add(hierarchy.getDimension().getV5UniqueName());
            return hierarchy.getDefaultMember();
        } else {
            return ((DMRLevel)hierarchy.getLevel(0)).getMember(0);
        }
    }

    /**
     * True only when all of these hold: exactly one level is restricted, that level is index 0,
     * and its only name is the literal Hierarchy_Default_Member.
     */
    @Override
    protected boolean isDefaultMemberIgnoreEmbeddedFilter( int dimPos ) {
        Map<Integer, TreeSet<String>> restrictions = loadingInfo.getLevelRestrictions(dimPos);
        if (restrictions != null && restrictions.size() == 1) {
            Integer levelId = restrictions.keySet().iterator().next();
            if (levelId.intValue() != 0) {
                return false;
            }
            TreeSet<String> s = restrictions.get(levelId);
            return (s.size() == 1 && "Hierarchy_Default_Member".equals(s.iterator().next()));
        }
        return false;
    }

    /**
     * Adds one level's columns to the aggregate-rule chain. With extraCols null the columns are
     * regular "c" items present in every query. Otherwise they are "ec" items placed only in query
     * 0, recorded against the current rule and collected into extraCols. Existing identical
     * expressions are reused by position. Returns the next free column index.
     */
    protected int createDataItemsForLevelAggrRules( PlanningEnvironment planningEnv, XQENodeFactory nodeFactory,
                                            DMRLevel level, int columnIdx, Set<String> extraCols ) {
        // create a structure to keep track of which dataItem is which property
        LevelInfo info = new LevelInfo();

        String colName = "c";
        if (extraCols != null) {
            colName = EXTRA_COLNAME;
        }

        boolean bNeedSortItems = this.aggregateRulesV5Queries.needSortItems();
        String keyName = null;
        // the key is added without an aggregation type
        IXQEQueryNode expression = getExpressionForLevelProp( planningEnv, nodeFactory, level, "key");
        // The key is always looked up with the aggregate none. A position of -1 means no identical
        // item exists yet.
        info.keyPosition = getExistingExpression( expression, "none" );
        // extraCols == null: the column goes into every query; otherwise only into the first query as an extra column
        if ( info.keyPosition == -1 ) {
            info.keyPosition = columnIdx;
            if ( extraCols == null ) {
                keyName = addDataItemAggrRule( nodeFactory, "none", info.keyPosition, expression );
            } else {
                keyName = addDataItemAggrRuleInBase( nodeFactory, "none", info.keyPosition, expression, colName );
            }
            ++columnIdx;
        } else {
            // A reused column's name is rebuilt from the position, on the assumption that it used
            // the same prefix.
            keyName = colName + info.keyPosition;
        }

        // Every key, regular or extra, goes into keyItems. These keys later form the break clause
        // for the measures in query 0.
        this.aggregateRulesV5Queries.keyItems.add(keyName);
        if (extraCols != null) {
            // Extra keys are listed as unprojected for the current rule. The measure for clauses
            // of later queries drop them, so rule n's finer levels are aggregated away at query n
            // + 1.
            List<String> unProjected = this.aggregateRulesV5Queries.unPorjectedAggrDimKeyItems.get(this.aggregateRulesV5Queries.currentAggrRule);
            unProjected.add(keyName);
            Set<String> allExtra = this.aggregateRulesV5Queries.allExtraItems.get(this.aggregateRulesV5Queries.currentAggrRule);
            allExtra.add(keyName);
            extraCols.add(keyName);
        }

        // The caption and properties use the level-attribute aggregate chosen with the current
        // governors. The key always uses none.
        String aggrTypeLevelAttr = getAggregateForLevelAttributes( level, getGovernors() );

        info.captionPosition = info.keyPosition;
        String capName = null;
        // the caption is added for the regular columns, or for an extra level that is sorted naturally
        if ((extraCols == null || ( bNeedSortItems && level.getSortItems().length == 0)) && level.needCaptionWhenLoadMembers()) {
            expression = getExpressionForLevelProp( planningEnv, nodeFactory, level, "caption");
            info.captionPosition = getExistingExpression( expression, aggrTypeLevelAttr  );
            if ( info.captionPosition == -1 ) {
                info.captionPosition = columnIdx;
                if ( extraCols == null ) {
                    capName = addDataItemAggrRule( nodeFactory, aggrTypeLevelAttr, info.captionPosition, expression );
                } else {
                    capName = addDataItemAggrRuleInBase( nodeFactory, aggrTypeLevelAttr, info.captionPosition, expression, colName );
                }
                ++columnIdx;
            } else {
                capName = colName + info.captionPosition;
            }
            if (extraCols != null) {
                Set<String> allExtra = this.aggregateRulesV5Queries.allExtraItems.get(this.aggregateRulesV5Queries.currentAggrRule);
                allExtra.add(capName);
                extraCols.add(capName);
            }
        }

        // Regular levels always load their properties. Extra levels load them only when the
        // current rule needs sorting.
        if ((extraCols == null) || (bNeedSortItems)) {
            List<String> props = this.ownerCube.getProjectedLevelProperties(level);
          HashMap<String, DMRProperty> allProps = new HashMap<String, DMRProperty>();
          for (IProperty property : level.getMemberProperties())
            {
              allProps.put(property.getName(), (DMRProperty) property);
          }

          for (ISortItem sortItem : level.getSortItems())
          {
              String refObj = sortItem.getRefObject();
              String[] nameParts = UniqueNameParser.parseNoThrow(refObj);
            if (nameParts != null && nameParts.length > 0)
              {
                String n = nameParts[nameParts.length - 1];
                  DMRProperty p = allProps.get(n);
                // no need sorting on Caption and BK
                  if (p != null && !p.isBusinessKey() && !p.isMemberCaption())
                  {
                    if (props == null)
                      {
                          props = new ArrayList<String>();
                          props.add(n);
                    }
                      else if (!props.contains(n))
                      {
                          props.add(n);
                    }
                }
            }
          }
          if (props != null) {
              for (String prop : props) {
                  DMRProperty propMeta = (DMRProperty) level.getMemberProperty(prop);

                  if (propMeta != null && !propMeta.isDynamicProperty()) {
                      expression = getExpressionForLevelProp( planningEnv, nodeFactory, level, propMeta);

                          int propPos = getExistingExpression( expression, aggrTypeLevelAttr);
                          // A new property column takes the next index. Extra property names are
                          // added to the rule's extra items so addExtraLevelsIntoV5Queries can
                          // carry or drop them.
                          if (propPos == -1) {
                              propPos = columnIdx;
                              String propName = null;
                              if ( extraCols == null ) {
                                  propName = addDataItemAggrRule( nodeFactory, aggrTypeLevelAttr, propPos, expression );
                              } else {
                                  propName = addDataItemAggrRuleInBase( nodeFactory, aggrTypeLevelAttr, propPos, expression, colName );
                                  Set<String> allExtra = this.aggregateRulesV5Queries.allExtraItems.get(this.aggregateRulesV5Queries.currentAggrRule);
                                  allExtra.add(propName);
                                  extraCols.add(propName);
                              }
                              ++columnIdx;
                          }
                        if (info.properties == null) {
                            info.properties = new HashMap<Integer, ArrayList<DMRProperty>>();
                        }
                        ArrayList<DMRProperty> list = info.properties.get(XQEIntegerPool.getInteger(propPos));
                          if (list == null) {
                              list = new ArrayList<DMRProperty>();
                              info.properties.put(XQEIntegerPool.getInteger(propPos), list);
                        }
                        list.add(propMeta);
                    }
                }
            }
        }

        // only the regular levels are mapped
        if ( extraCols == null ) {
            this.mapping.put(level, info);
        }

        // Sort pairs are recorded only when the current rule has FIRST or LAST aggregates, and
        // always after the columns exist.
        if (bNeedSortItems) {
            addSortInfo(level, info, capName, keyName, colName);
        }

        return columnIdx;
    }

    /**
     * Appends (column name, direction) pairs to the current rule's sort list. A level without sort
     * items sorts by caption, when it has its own column, then by key, both ascending. Otherwise
     * each sort item is resolved to the key, caption or property column, and items with no column
     * are ignored. Directions use 1 for ascending and 2 for descending.
     */
    protected void addSortInfo(DMRLevel level, LevelInfo info, String cap, String key, String colName) {
        List<Pair> s = this.aggregateRulesV5Queries.aggrRuleSorts.get(this.aggregateRulesV5Queries.currentAggrRule);

        ISortItem[] levelSortItems = level.getSortItems();
        if (levelSortItems.length == 0) {
            if (cap != null && ! cap.equals(key)) {
                // natural sorting
                Pair p = new Pair(cap, new Integer(1));
                s.add(p);
            }
            Pair p = new Pair(key, new Integer(1));
            s.add(p);
        } else {
          HashMap<String, DMRProperty> allProps = new HashMap<String, DMRProperty>();
          for (IProperty property : level.getMemberProperties())
            {
              allProps.put(property.getName(), (DMRProperty) property);
          }

          // The label lets the inner search move on to the next sort item when no property column
          // matches.
          nextSortItem:
          for (ISortItem sortItem : levelSortItems)
          {
              String refObj = sortItem.getRefObject();
              String[] nameParts = UniqueNameParser.parseNoThrow(refObj);
            if (nameParts != null && nameParts.length > 0)
              {
                String n = nameParts[nameParts.length - 1];
                  DMRProperty prop = allProps.get(n);

                if (prop != null) {
                      int pos = 0;
                    if (prop.isBusinessKey()) {
                        pos = info.keyPosition;
                    } else if (prop.isMemberCaption()) {
                        pos = info.captionPosition;
                    } else {
                          // Scans info.properties for the column that holds this property. The
                          // loop ends by finding a match or by running out of entries.
                          Iterator iterator = info.properties.entrySet().iterator();
                            do {
                                if (! iterator.hasNext() ) {
                                  // no column for this property, so it is not sorted on
                                  continue nextSortItem;
                                }
                                Map.Entry<Integer, ArrayList<DMRProperty>> e = (Map.Entry<Integer, ArrayList<DMRProperty>>)iterator.next();
                                int propColumnNum = e.getKey().intValue();
                                ArrayList<DMRProperty> createdProps = e.getValue();

                                if (createdProps.contains(prop)) {
                                    pos = propColumnNum;
                                    break;
                                }

                            } while ( true );
                        }

                        ISortItem.SortType st = sortItem.getSort();
                        // The sort column name is built with the caller's prefix, so extra levels
                        // sort on their "ec" names.
                        String sItem = colName + pos;
                        // ASC 1, DEC 2
                        int sd = 1;
                        if (st == ISortItem.SortType.DESCENDING) {
                            sd = 2;
                        }
                        Pair p = new Pair(sItem, new Integer(sd));
                        s.add(p);
                    }
                }
            }
        }
    }

    /**
     * Add a data item to the selection of the first v5Query, a reference to it in the
     * selection of each following v5Query and a reference in the group body.
     */
    protected String addDataItemAggrRule( XQENodeFactory nodeFactory, String aggr,
                             int pos, IXQEQueryNode expression ){
        // first query
        this.selection = this.aggregateRulesV5Queries.v5Queries.get(0).getV5Selection();
        V5DataItem dataItem = (V5DataItem)nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
        dataItem.setPropertyValue("aggregate", aggr);
        String dataItemName = "c" + pos;
        dataItem.setPropertyValue("name", dataItemName);
        this.selection.addChild(dataItem);
        dataItem.addChild(expression);

        // so the next levels of query
        for (int i = 1; i < this.aggregateRulesV5Queries.v5Queries.size(); i ++) {
            String preQName = this.aggregateRulesV5Queries.v5Queries.get(i - 1).getV5QueryName();
            this.selection = this.aggregateRulesV5Queries.v5Queries.get(i).getV5Selection();
            dataItem = (V5DataItem)nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            dataItem.setPropertyValue("aggregate", aggr);
            dataItem.setPropertyValue("name", dataItemName);
            this.selection.addChild(dataItem);
            V5MultiPartIdentifier dataItemIdentifier = (V5MultiPartIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
            dataItemIdentifier.setIdentifier(UniqueNameGenerator.createUniqueName(preQName, dataItemName));
            dataItem.addChild(dataItemIdentifier);
        }

        // The top query's group body references the name, so the column is grouped on in the final
        // result.
        IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
        dataItemRef.setPropertyValue("refDataItem", dataItemName);
        this.groupBody.addChild(dataItemRef);
        return dataItemName;
    }

    /**
     * First creates every rule's extra-level columns in query 0, continuing the shared extraColId
     * counter and gathering all names into one sorted set. It then passes them up through the
     * intermediate queries: query i drops rule i - 1's extras for good. Example: extras {ec500}
     * for rule 0 and {ec501} for rule 1 give query 1 only ec501, and the top query gets none.
     */
    protected void addExtraLevelsIntoV5Queries(PlanningEnvironment planningEnv, XQENodeFactory nodeFactory) {
        Set<String> extraCols = new TreeSet<String>();
        int i = 0;
        for (i = 0; i < this.aggregateRulesV5Queries.extraLevels.size(); i ++) {
            // currentAggrRule is set per rule so the level helper files names and sort pairs under
            // that rule.
            this.aggregateRulesV5Queries.currentAggrRule = i;
            for (DMRLevel level : this.aggregateRulesV5Queries.extraLevels.get(i)) {
                this.aggregateRulesV5Queries.extraColId = createDataItemsForLevelAggrRules(planningEnv, nodeFactory, level, this.aggregateRulesV5Queries.extraColId, extraCols);
            }
        }

        // for all query, except the main query on top, add the extra cols from previous query (level)
        for (i = 1; i < this.aggregateRulesV5Queries.v5Queries.size() - 1; i ++) {
            Set<String> s = getExtraColumnsInRule(i - 1);
            // extraCols is changed in place, so the removals add up from query to query.
            extraCols.removeAll(s);
            String preQName = this.aggregateRulesV5Queries.v5Queries.get(i - 1).getV5QueryName();
            this.selection = this.aggregateRulesV5Queries.v5Queries.get(i).getV5Selection();
            for (String nm : extraCols) {
                V5DataItem dataItem = (V5DataItem)nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                dataItem.setPropertyValue("aggregate", "none");
                dataItem.setPropertyValue("name", nm);
                this.selection.addChild(dataItem);
                V5MultiPartIdentifier dataItemIdentifier = (V5MultiPartIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
                dataItemIdentifier.setIdentifier(UniqueNameGenerator.createUniqueName(preQName, nm));
                dataItem.addChild(dataItemIdentifier);
            }
        }
    }

    /**
     * Returns a copy, so callers can remove from it without touching the rule's own set.
     */
    protected Set<String> getExtraColumnsInRule(int pos) {
        TreeSet<String> rt = new TreeSet<String>(this.aggregateRulesV5Queries.allExtraItems.get(pos));
        return rt;
    }

    /**
     * Adds an item only to query 0's selection, named with the given prefix and position. It adds
     * no reference in later queries or in the group body.
     */
    protected String addDataItemAggrRuleInBase(XQENodeFactory nodeFactory, String aggr,
                                int pos, IXQEQueryNode expression, String colName ) {
        // first query
        this.selection = this.aggregateRulesV5Queries.v5Queries.get(0).getV5Selection();
        V5DataItem dataItem = (V5DataItem)nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
        dataItem.setPropertyValue("aggregate", aggr);
        String dataItemName = colName + pos;
        dataItem.setPropertyValue("name", dataItemName);
        this.selection.addChild(dataItem);
        dataItem.addChild(expression);

        return dataItemName;
    }

    /**
     * Adds the measure to query 0 through the base helper, then adds an aggregating item to each
     * later query. Each item reads the previous query's measure column and applies rule i - 1's
     * aggregate over the key items still present. The top query's group body references the
     * result.
     */
    protected int createDataItemsForMeasureAggrRules( PlanningEnvironment planningEnv, boolean bridgeQuery, XQENodeFactory nodeFactory,
                            DMRMeasure measure, int columnIdx ) {
        // The name is fixed before the base call, because that call advances columnIdx.
        String measureColName = "c" + columnIdx;
        columnIdx = createDataItemsForMeasureAggrRulesInBase(planningEnv, bridgeQuery, nodeFactory, measure, columnIdx);
        TreeSet<String> allKeyItems = new TreeSet<String>(this.aggregateRulesV5Queries.keyItems);
        for (int i = 1; i < this.aggregateRulesV5Queries.v5Queries.size(); i++) {
            // The removals add up from query to query. Example: keys {c0, c1, ec500, ec501}, with
            // rule 0 extras {ec500} and rule 1 extras {ec501}, give break keys {c0, c1, ec501} at
            // query 1 and {c0, c1} at query 2.
            allKeyItems.removeAll(this.aggregateRulesV5Queries.unPorjectedAggrDimKeyItems.get(i - 1));
            String preQName = this.aggregateRulesV5Queries.v5Queries.get(i - 1).getV5QueryName();
            this.selection = this.aggregateRulesV5Queries.v5Queries.get(i).getV5Selection();

            // create the dataItem
            V5DataItem dataItem = (V5DataItem)nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            dataItem.setPropertyValue("aggregate", "calculated");
            dataItem.setPropertyValue("name", measureColName);
            this.selection.addChild(dataItem);

            // create the reference to the primary expression PRIMARY_EXPRESSION
            V5MultiPartIdentifier dataItemIdentifier = (V5MultiPartIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
            dataItemIdentifier.setIdentifier(UniqueNameGenerator.createUniqueName(preQName, measureColName));
            // add the function (which is sum, avg, ...)
            V5AggregateFunction aggrFunc = null;
            AggregateTypeEnum aggrType = aggregateRulesV5Queries.aggTypes.get(measure)[i - 1];
            // FIRST and LAST become analytic functions. MIN, MAX and AVG map to summary subtypes,
            // and any other aggregate becomes TOTAL.
            if (aggrType == AggregateTypeEnum.FIRST || aggrType == AggregateTypeEnum.LAST) {
                aggrFunc = (V5AggregateFunction) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN);
                if (aggrType == AggregateTypeEnum.FIRST) {
                    aggrFunc.setSubType(V5AggregateFunctionSubtype.SUBTYPE_FIRST);
                } else {
                    aggrFunc.setSubType(V5AggregateFunctionSubtype.SUBTYPE_LAST);
                }
            } else {
                aggrFunc = (V5AggregateFunction) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
                if (aggrType == AggregateTypeEnum.MIN) {
                    aggrFunc.setSubType(V5AggregateFunctionSubtype.SUBTYPE_MINIMUM);
                } else if (aggrType == AggregateTypeEnum.MAX) {
                    aggrFunc.setSubType(V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM);
                } else if (aggrType == AggregateTypeEnum.AVG) {
                    aggrFunc.setSubType(V5AggregateFunctionSubtype.SUBTYPE_AVERAGE);
                } else {
                    aggrFunc.setSubType(V5AggregateFunctionSubtype.SUBTYPE_TOTAL);
                }
            }
            dataItem.addChild(aggrFunc);
            // add the for clause
            aggrFunc.addChild( dataItemIdentifier );
            V5AggregateBreakClause forClause = (V5AggregateBreakClause) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
            aggrFunc.addChild( forClause );
            // With no keys left, the function is computed over the whole report instead of per
            // group.
            if (allKeyItems.isEmpty()){ // use the subtype 0 to indicate that it's empty group by instead of for clause with a sort
                forClause.setSubType(V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT);
            } else {
                for (String kCol : allKeyItems) {
                    IXQEQueryNode item = DMRUtilities.createColumnMeasureRef(nodeFactory, kCol);
                    forClause.addChild(item);
                }
            }
            // FIRST and LAST need an order. The remaining keys that are not extra columns of this
            // rule come first, ascending. The rule's recorded sort pairs follow, read from the
            // previous query.
            if (aggrType == AggregateTypeEnum.FIRST || aggrType == AggregateTypeEnum.LAST) {
                // don't duplicated the keys. Remove all the extra dims
                TreeSet<String> keyItems = new TreeSet<String>(allKeyItems);
                Set<String> s = getExtraColumnsInRule(i - 1);
                keyItems.removeAll(s);

                // add the order of keys.
                for (String k : keyItems) {
                    V5OrderedValueExpression orderedValueExpr = (V5OrderedValueExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP);
                    orderedValueExpr.setSubType(V5OrderedValueExpression.SUBTYPE_ORDER_ASC);
                    IXQEQueryNode item = DMRUtilities.createColumnMeasureRef(nodeFactory, k);
                    orderedValueExpr.addChild(item);
                    aggrFunc.addChild(orderedValueExpr);
                }

                List<Pair> dimSort = this.aggregateRulesV5Queries.aggrRuleSorts.get(i - 1);
                for (Pair p : dimSort) {
                    V5OrderedValueExpression orderedValueExpr = (V5OrderedValueExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP);
                    int st = ((Integer)p.getSecond()).intValue();
                    orderedValueExpr.setSubType(st);
                    V5MultiPartIdentifier item = (V5MultiPartIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
                    item.setIdentifier(UniqueNameGenerator.createUniqueName(preQName, (String)p.getFirst()));
                    orderedValueExpr.addChild(item);
                    aggrFunc.addChild(orderedValueExpr);
                }
            }
        }

        // add this to main query groupBody
        IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
        dataItemRef.setPropertyValue("refDataItem", measureColName);
        this.groupBody.addChild(dataItemRef);

        return columnIdx;
    }


    /**
     * Puts the measure into query 0 as two items. A raw item named RefMeasure plus the index
     * carries the expression with the measure's aggregate. A calculated item named c plus the
     * index applies the summary function over the raw item, per all key items. The measure
     * position is recorded in projectedMeasuresColPos whether the item is new or reused.
     */
    protected int createDataItemsForMeasureAggrRulesInBase( PlanningEnvironment planningEnv, boolean bridgeQuery, XQENodeFactory nodeFactory,
                                DMRMeasure measure, int columnIdx ) {
        // aggregate name will override the one on model when user change it in the
        // layout aggregation property, especially solveOrder, so need to check it here
        String aggregateAttribute = measure.getV5AggregateAttribute();
        // A none, calculated or automatic aggregate on the measure falls back to the model's
        // aggregate.
        if (AggregationUtils.isNoneCalculatedOrAutomaticAggregate(aggregateAttribute)) {
            // take aggregate from model
            aggregateAttribute = measure.getV5AggregateForModelAggregate();
        }

        IXQEQueryNode measureExpr = null;
        IXQEQueryNode expression = measure.getBinaryExpression();
        if (expression != null) {
            // copy the binary expression
            expression = nodeFactory.deepCopyNode( expression );
            if ( this.clonedSrc != null ) {
                MixedDMRRelUtil.reBindReferences( nodeFactory, expression, this.clonedSrc, this.querySet );
            }
            unwindWrapObjects( planningEnv, nodeFactory, expression );
        } else {
            // no binary expression: build it from the query item expression
            String measureExprStr = measure.getQueryItemExpression(planningEnv);
            expression = DMRUtilities.createExpression(nodeFactory, measureExprStr);
            // The value expression is kept only for the native-function check further down.
            measureExpr = RQPUtilities.createV5ValueExpressionMetadata(
                measureExprStr,
                planningEnv,
                null,
                V5QueryOverTabularStream.getMeasureModel(measure)
            );
        }

        String measureAggrType = aggregateAttribute;
        if (measureAggrType == null ||
            measureAggrType.equals(AggregateTypeEnum.UNSUPPORTED.toV5Type()) ||
            measureAggrType.equals(AggregateTypeEnum.UNKNOWN.toV5Type()) ||
            measureAggrType.equals("notApplicable")) {
            // Missing, unsupported, unknown or notApplicable aggregates fall back to the default
            // for the measure's data type.
            int subtype = RQPUtilities.getDefaultAggregateBasedOnDataType(measure.getDataType());
            measureAggrType = V5AggregateFunctionSubtype.getName(subtype);
        }

        int measurePos = getExistingExpression( expression, measureAggrType );
        String measureReferenceName = "c";
        // When no identical item already exists, a new pair of items is added at columnIdx.
        // Otherwise the existing position is reused and nothing is added.
        if ( measurePos == -1 ) {
            // the measure goes into the first query
            this.selection = this.aggregateRulesV5Queries.v5Queries.get(0).getV5Selection();
            measurePos = columnIdx;
            measureReferenceName = "RefMeasure";

            // add the dataItem first
            IXQEQueryNode dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            dataItem.setPropertyValue("aggregate", measureAggrType);
            dataItem.setPropertyValue("name", measureReferenceName + columnIdx);
            dataItem.addChild(expression);
            this.selection.addChild(dataItem);

            // create the reference to the primary expression PRIMARY_EXPRESSION
            IXQEQueryNode dataItemIdentifier = DMRUtilities.createColumnMeasureRef(nodeFactory, measureReferenceName + columnIdx);

            expression = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
            // for native function custom value, don't try to work out the aggregate name, to keep the element information
            if (measureExpr != null && measureExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN
                && ((V5ValueSummaryFunction)measureExpr).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_UDF) {
                ((V5ValueSummaryFunction)expression).setSubType(V5AggregateFunctionSubtype.SUBTYPE_UDF);
                ((V5ValueSummaryFunction)expression).setNativeName(((V5ValueSummaryFunction)measureExpr).getNativeName());
            } else {
                AggregationUtils.convertAggregateNameToV5AggregateFunctionSubtype(planningEnv,
                                                                                  measure.getUniqueName(),
                                                                                  aggregateAttribute,
                                                                                  (V5ValueSummaryFunction)expression,
                                                                                  measure.getDataType(),
                                                                                  this.ownerCube.getDecomposeCalculatedMeasure());
            }
            expression.addChild( dataItemIdentifier );
            V5AggregateBreakClause forClause = (V5AggregateBreakClause) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
            expression.addChild( forClause );

            // key items could be empty when no dims are projected.
            if (! this.aggregateRulesV5Queries.keyItems.isEmpty() && ! measure.getName().equals("TBDummyMeasureName")) {
                for (String kCol : this.aggregateRulesV5Queries.keyItems) {
                    dataItemIdentifier = DMRUtilities.createColumnMeasureRef(nodeFactory, kCol);
                    forClause.addChild(dataItemIdentifier);
                }
            } else {
                forClause.setSubType(V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT);
            }
            // dont sort for aggr in relational at this stage
            addDataItemAggrRuleInBase( nodeFactory, AggregateTypeEnum.CALCULATED.toV5Type(), measurePos, expression, "c" );
            ++columnIdx;
        }

        // Each measure records one position, the calculated column's index, even when that column
        // was reused.
        ArrayList<Integer> range = new ArrayList<Integer>();
        range.add(XQEIntegerPool.getInteger(measurePos));
        this.projectedMeasuresColPos.add(range);

        return columnIdx;
    }

    /**
     * this class and it's members are used to hold information about relational query
     * for the cube loading with the aggregation rules query generation.
     */
    private final class AggregateRuleQueryGeneration {
        // The extra column naming start number
        private int extraColId = FIVE_HUNDRED;
        /**
         * -1 means the rule count is not set yet. It is taken from the first measure processed.
         */
        private int nRules = -1;
        /**
         * The dimension reference of each rule, indexed like the other per-rule lists.
         */
        private String[] dimRefs;
        /**
         * True at index n when any measure uses FIRST or LAST for rule n.
         */
        private boolean[] needSorts;
        // the aggregate types of the measure_dim combination
        private HashMap<DMRMeasure, AggregateTypeEnum[]> aggTypes;
        // keys in current query based on current aggregation rule
        private List<String> keyItems;
        // v5query list
        private List<V5Query> v5Queries;
        // lowest levels on rule dims
        private List<DMRLevel> lowestLevels;
        // extra levels on rule dims
        private List<List<DMRLevel>> extraLevels;
        // rule sort
        private List<List<Pair>> aggrRuleSorts; // '1' means ASC, '2' means DEC
        // unprojected key items on rule dims
        private List<List<String>> unPorjectedAggrDimKeyItems;
        // all extra items on rule dims
        private List<Set<String>> allExtraItems;
        // current rule index
        private int currentAggrRule;

        /**
         * The per-rule lists start empty and get one entry per rule while the chain queries are
         * built. currentAggrRule starts at -1, meaning no rule.
         */
        private AggregateRuleQueryGeneration() {
            keyItems = new ArrayList<String>();
            lowestLevels = new ArrayList<DMRLevel>();
            extraLevels = new ArrayList<List<DMRLevel>>();
            aggrRuleSorts = new ArrayList<List<Pair>>();
            unPorjectedAggrDimKeyItems = new ArrayList<List<String>>();
            allExtraItems = new ArrayList<Set<String>>();
            this.currentAggrRule = -1;
        }

        /**
         * Selects the first rule whose lowest level belongs to the dimension, comparing with
         * equals. Stays -1 when the dimension has no rule.
         */
        private void setCurrentAggrRule(IDimension dimension) {
            this.currentAggrRule = -1;
            for (int i = 0; i < this.lowestLevels.size(); i ++) {
                if (lowestLevels.get(i).getDimension().equals(dimension)) {
                    this.currentAggrRule = i;
                    break;
                }
            }
        }

        // collect the levels of the current rule dimension below the given level index
        private void addExtraLevels(int pre) {
            // Nothing is added without a current rule, or when pre is negative.
            if (this.currentAggrRule == -1 || pre < 0) {
                return;
            }

            List<DMRLevel> rt = this.extraLevels.get(this.currentAggrRule);
            int lowest = this.lowestLevels.get(this.currentAggrRule).getIndex();
            if (lowest > pre) {
                DMRLevel currentLevel = this.lowestLevels.get(this.currentAggrRule);
                // Walks up from the rule's lowest level while the index is above pre, then
                // reverses the list. For example, lowest 3 and pre 1 collect 3 and 2, which end up
                // as 2 then 3.
                while (currentLevel != null && currentLevel.getIndex() > pre) {
                    rt.add(currentLevel);
                    currentLevel = (DMRLevel)currentLevel.getPreviousLevel();
                }
            }

            Collections.reverse(rt);
        }

        /**
         * Without a current rule no sorting is needed. Otherwise the rule's FIRST or LAST flag
         * decides.
         */
        private boolean needSortItems() {
            if (this.currentAggrRule == -1) {
                return false;
            }
            return this.needSorts[this.currentAggrRule];
        }
    }

}
