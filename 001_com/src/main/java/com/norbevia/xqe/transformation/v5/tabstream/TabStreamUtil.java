/*
 * Rewrites V5 query trees so that a query over a relational source can be planned against a
 * CubeWrapper. Calculated expressions are split at decomposition points, their fact operands
 * become measure wrappers backed by new columns in a tabular sub-query, and non-fact items map to
 * level or level-property wrappers. A WrapCommonObjects instance, built by one of the
 * createCommonObjectsWrapper overloads, carries the state every helper shares: planning
 * environment, node factory, main query and selection, cube, and the tabular query, selection and
 * group body that receive new columns. Column positions are stored on wrappers as the string
 * property "expression" and resolved back to tabular item names with getDataItemNameByPos. The
 * propagate and transform methods insert value summaries and break clauses so that copied
 * expressions aggregate at the intended grouping.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.V5ScalarFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.provider.Hierarchy;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.DummyRelationalDataSource;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelAttributeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.transformation.decomposition.DecomposeScalarFunction;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.rsapi.RSAPIUtilities;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds only static helpers plus the inner WrapCommonObjects; the class is instantiated only
 * inside the createCommonObjectsWrapper overloads, because that inner class is non-static and
 * needs an enclosing instance.
 */
public final class TabStreamUtil {    
    /**
     * Name and caption of the integer measure that getOrCreateDummyMeasure creates once per
     * measures level and finds again by comparing member names with this value.
     */
    public static final String DUMMY_MEASURE_NAME = "TBDummyMeasureName";
    /**
     * Property key under which getOrCreateDummyMeasure stores the caller's flag, as an Integer, on
     * the dummy measure when it is first created.
     */
    public static final String STITCH_TYPE = "stitchingType";
    public static final String SUPPRESS_NULLS_SIBLINGS = "suppressNullsForSiblings";
    /**
     * Property on a measure wrapper holding the name of the data item it stands for;
     * getOriginalMeasureV5DataItem uses it to find that item in the main selection.
     */
    public static final String DATA_ITEM_NAME_PROPERTY = "dataItemName";
    /**
     * Property of the V5Source that holds the CubeWrapper; both createCommonObjectsWrapper
     * overloads read the cube from it and then find the tabular query through the cube.
     */
    public static final String NEED_TABSTREAM = "needTabularStream";
    public static final String TABQUERY_DEFINITION = "tabstreamDefinition";
    public static final String SUBTTABQUERY_POSTFIX = "_subTabularResult";
    public static final String WRAPTO = "wrapTo";
    /**
     * Name prefixes for generated dimensions, hierarchies, levels, properties and measures;
     * measure and property names get a running number or position appended.
     */
    public static final String DIM_PREFIX = "TBdimension_";
    public static final String HIER_PREFIX = "TBhierarchy_";
    public static final String LEVEL_PREFIX = "TBlevel_";
    public static final String PROPERTY_PREFIX = "TBproperty_";
    public static final String MEASURE_PREFIX = "TBmeasure_";
    /**
     * Prefix that getV5DataItem strips from its extra argument to get a value set name, so
     * "TBAggregate_vs1" names the value set "vs1".
     */
    public static final String AGGREGATE_PREFIX = "TBAggregate_";
    /**
     * Prefix of data items created by createMeasureWrapperForExpr, followed by the current child
     * count of the tabular selection.
     */
    public static final String FACT_PREFIX = "FACTITEM_";
    /**
     * Prefix of rollup columns created by addExternalRollUp, followed by the column index the new
     * item takes in the tabular selection.
     */
    public static final String ROLLUP_PREFIX = "ROLLUP_";
    /**
     * Key used on several node kinds: on a query result definition it holds a list of
     * value-set-name sets, on a selection a list of scope item names, on a value set its Level,
     * and on a data item a deep copy of the item taken before its expression is replaced by a
     * wrapper.
     */
    public static final String SCOPE = "scope";
    /**
     * Key for the list of scope names projected in the relational crosstab when read from a
     * selection; on a query result definition only its presence matters, as getReferencedQRD skips
     * definitions without it.
     */
    public static final String RELXTAB = "relationalCrossTab";
    public static final String LEVELKEY = "LEVELKEY";
    public static final String NEED_DECOMPOSE = "needDecompose";
    /**
     * Bit flags for the sepRules argument of checkDecomposePoint and the decomposition walkers;
     * they combine with bitwise or, so 5 means numeric and boolean split points.
     */
    public static final int FLAG_NUMERIC_OP = 0x1;
    public static final int FLAG_BOOLANDOLAP_OP = 0x2;
    public static final int FLAG_BOOL_OP = 0x4;
    /**
     * Fallback CM data source name for the placeholder relational source when no candidate source
     * had a non-macro name.
     */
    public static final String DUMMY_CMDS = "aDummyCMDataSourceNameForRelXTab";
    /**
     * Boolean property marking tabular data items that getMDOptimizaeItems returns; deep copies of
     * those items are appended to existing break clauses.
     */
    public static final String DATAITEM_MD_OPTIMIZE = "itemMDOptimize";
    public static final String SAME_LEVEL_VALUESTS = "sameLevelValueSets";
    /**
     * Property on a data item inside an expression naming the main-selection item it stands for;
     * decomposeExpression adds a renamed copy when that item is missing.
     */
    public static final String FROM_CALCULATION = "fromModelCalculation";
    /**
     * Property on a rollup column listing the tabular data items of its for clause; it is set only
     * when the query governor asks to treat external aggregates as list footers.
     */
    public static final String ROLLUP_GROUPING_ITEMS = "rollupGroupingItems";
    
    /**
     * Checks if given <code>V5DataItem</code> is a 'fact' or not.
     * 
     * @param dataItem the given <code>V5DataItem</code>.
     */
    public static boolean isFactItem(V5DataItem dataItem) {
    	// A factItem property equal to Boolean.TRUE makes the item a fact regardless of its rollup
    	// setting; null or any other value falls through to the rollup test.
    	Boolean b = (Boolean)dataItem.getPropertyValue("factItem");
		if (b != null && b == Boolean.TRUE) {
			return true;
		}
		// Otherwise the rollup aggregate decides: 'automatic' defers to the original item when one
		// exists, and every other value except 'none' counts as a fact, including null. Example:
		// rollup 'total' gives true, 'none' gives false, 'automatic' without an original item
		// gives true.
		String rollAggr = dataItem.getRollupAggregateProperty();
		if ("automatic".equals(rollAggr)) {
			V5DataItem orgDI = dataItem.getOriginalV5DataItem();
			if (orgDI != null) {
				return isFactItem(orgDI);
			}
		}
		return !"none".equals(rollAggr);
    }
    
    /**
     * Adds to the sorted set every data item named by a group body reference or sort item of the
     * value set, except the value set's own item. When the value set has no own item reference
     * (null), nothing is added, because each add is guarded by the null check; duplicates collapse
     * in the TreeSet.
     */
    public static void collectItemsInGroupBodySort(IXQEQueryNode valueSet, TreeSet<String> itemsInBodySort) {
    	String refDataItemName = ((V5ValueSet)valueSet).getRefDataItemProperty();
        IXQEQueryNode[] groupBodys = valueSet.getChildrenOfType(V5NodeTypeEnum.GROUPBODY);
        for( IXQEQueryNode aBody : groupBodys)
        {
        	V5GroupBody groupBody = (V5GroupBody)aBody;
        	IXQEQueryNode[] refItems = groupBody.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);
        	for (IXQEQueryNode aItem : refItems)
        	{
        		V5DataItemRef ref = (V5DataItemRef)aItem;
        		String refName = ref.getDataItemRefProperty();
        		if (refDataItemName != null && !refDataItemName.equals(refName)) {
        		    itemsInBodySort.add(refName);
        		}
        	}
        }
        
        IXQEQueryNode[] sorts = valueSet.getChildrenOfType(V5NodeTypeEnum.SORTITEM);
        for (IXQEQueryNode aSort : sorts) {
        	String refName = ((V5SortItem)aSort).getRefDataItem();
        	if (refDataItemName != null && !refDataItemName.equals(refName)) {
        		itemsInBodySort.add(refName);
        	}
        }
    }
    
    /**
     * Returns true as soon as any group body data item reference under the value set names
     * itemName; unlike collectItemsInGroupBodySort it also matches the value set's own item and
     * ignores sort items.
     */
    public static boolean itemUsedByGroupBody(IXQEQueryNode valueSet, String itemName)
    {
        IXQEQueryNode[] groupBodys = valueSet.getChildrenOfType(V5NodeTypeEnum.GROUPBODY);
        for( IXQEQueryNode aBody : groupBodys)
        {
        	V5GroupBody groupBody = (V5GroupBody)aBody;
        	IXQEQueryNode[] refItems = groupBody.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);
        	for (IXQEQueryNode aItem : refItems)
        	{
        		V5DataItemRef ref = (V5DataItemRef)aItem;
        		String refName = ref.getDataItemRefProperty();
        		if (refName.equals(itemName)) {
        		    return true;
        		}
        	}
        }
        return false;
    }
    
        
    /**
     * Create a dimension wrapper for the cube.
     *
     * @param cube the cube wrapper.
     */
    public static Dimension createDimensionWrapper(CubeWrapper cube) {
        // The name suffix is the cube's dimension count minus one, read before the new dimension
        // is added; with three existing dimensions the new one is named TBdimension_2 and its
        // hierarchy TBhierarchy_2.
        int dimId = cube.getDimensions().size() -1;    
        return createDimensionWrapper(cube, Integer.toString(dimId));
    }
    /**
     * Builds a manual regular dimension with one hierarchy whose first level holds a single 'all'
     * member, registers the dimension on the cube and makes the all member the hierarchy default,
     * with member rollup turned off.
     */
    public static Dimension createDimensionWrapper(CubeWrapper cube, String name) {
        Dimension dimension = new Dimension(DIM_PREFIX + name);
        dimension.setType(DimensionTypeEnum.REGULAR);
        dimension.setProperty("isManual", "true");
        dimension.setConnection( cube.getConnection() );
        cube.addDimension(dimension);            
        dimension.setMembersRollup(false);
           
        Hierarchy hierarchy = new Hierarchy(HIER_PREFIX + name);
        hierarchy.setDimension(dimension);
        hierarchy.setProperty("isManual", "true");
        dimension.addHierarchy(hierarchy);
            
        dimension.setDefaultHierarchy(hierarchy);
            
        // The level is not created here; the code relies on the new Hierarchy already exposing a
        // level at index 0 and casts it to Level.
        Level level = (Level) hierarchy.getLevel(0);
        level.setProperty("isManual", "true");
        Member allMember = new Member("all");
        // The all member's unique name is the hierarchy unique name extended with "all" through
        // UniqueNameGenerator, so it is distinct per generated hierarchy.
        allMember.setUniqueName(UniqueNameGenerator.appendUniqueName(hierarchy.getUniqueName(), "all"));
            
        // The member is registered both among the level's members and as a child metadata object
        // of the level.
        level.addMember(allMember, allMember);
        level.addChildMetadataObject(allMember);
                 
        hierarchy.setDefaultMember(allMember);
        return dimension;
    }
    /**
     * Returns the zero-based position among DATAITEM children of the first item whose name equals
     * dataItem, as a pooled Integer, or null when none matches.
     */
    public static Integer getDataItemPos(V5Selection selection, String dataItem) {
        IXQEQueryNode[] items = selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        for (int i=0; i< items.length; i++) {
            V5DataItem v5DataItem = (V5DataItem)items[i];
            if (v5DataItem.getNameProperty().equals(dataItem)) {
                return XQEIntegerPool.getInteger(i);
            }
        }
        return null;
    }
    
    
    /**
     *  Checks whether the node is a data item, a bound query item reference
     *  or a bound model identifier, i.e. a node that may need an aggregate.
     */
    protected static boolean isMDOpObject(IXQEQueryNode exprNode) {
        // Bound model identifiers are tested by category rather than exact type, so every node
        // type in that category qualifies.
        int type = exprNode.getType();
        return type == V5NodeTypeEnum.DATAITEM || 
               type == V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE ||
               exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
    }
    
    /**
     * Walks the expression depth first and inserts a value summary above every data item, query
     * item reference and model identifier that needs one, dispatching on the same three kinds
     * isMDOpObject accepts. scopeLevels is only used by the model identifier case, where null
     * turns off the uniqueness check for non-aggregating objects.
     */
    protected static void propagateExprNodeSummaries(WrapCommonObjects env, PlanningEnvironment environment, IXQENodeFactory factory, IXQEQueryNode exprNode, ArrayList<V5DataItemToLevelWrapper> scopeLevels) {
        if (isMDOpObject(exprNode)) {
            if (exprNode.getType() == V5NodeTypeEnum.DATAITEM) {
                propagateDataItemSummaries(environment, factory, (V5DataItem)exprNode);           
            }
            else if (exprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE) {
                propagateQueryItemReferenceSummaries(environment, factory, (V5BoundQueryItemReference)exprNode);           
            }
            else if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)) {
                propagateModelIdentifierSummaries(env, environment, factory, (V5BoundModelIdentifier)exprNode, scopeLevels);
            }
        }

        // Children of a value summary are not visited, so operands that are already aggregated do
        // not receive a second summary.
        if (exprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) {
            return;
        }

        IXQEQueryNode[] children = exprNode.getChildren();
        for(IXQEQueryNode child: children) {
            propagateExprNodeSummaries(env, environment, factory, child, scopeLevels);
        }
    }
    
    /**
     * Only fact items get a summary, built from the item's aggregate property; items whose
     * aggregate is 'calculated' are left as they are.
     */
    protected static void propagateDataItemSummaries(PlanningEnvironment planningEnvironment, IXQENodeFactory factory, V5DataItem dataItem) {
        if (!isFactItem(dataItem)) {
        	return;
        }

        // The first child may be an EXPRESSION wrapper; the summary is then placed above the
        // expression inside it rather than above the wrapper.
        IXQEQueryNode expr = dataItem.getChild(0);
        if (expr.getType() == V5NodeTypeEnum.EXPRESSION) {
            expr = expr.getChild(0);
        }
        
        String aggrType = dataItem.getAggregateProperty();
        if (aggrType.equals("calculated")) {
            return;
        }
        
        // If the expression already is a value summary, it is summarized again only when it has
        // break clauses; those clauses are detached and the new summary is inserted above it.
        // Without break clauses the existing summary is kept and nothing is added.
        if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) {
        	IXQEQueryNode[] forclauses = expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, true);
        	if (forclauses.length == 0) {
        		return;
        	}
        	// detach all for clauses
        	for (IXQEQueryNode forclause: forclauses) {
        		forclause.detach();
        	}
        }
        
        IXQEQueryNode sum = createAggregateFunction(planningEnvironment, factory, dataItem.getNameProperty(), aggrType, dataItem.getDataType());
        expr.insertParent(sum);                
    }
    
    /**
     * Summarizes a reference to a fact data item with that item's aggregate; 'calculated' becomes
     * 'minimum' here, unlike propagateDataItemSummaries, which skips calculated items. References
     * without a resolved data item, or to non-facts, stay unchanged.
     */
    protected static void propagateQueryItemReferenceSummaries(PlanningEnvironment planningEnvironment, IXQENodeFactory factory, V5BoundQueryItemReference queryItemRef) {
        V5DataItem v5DataItem = queryItemRef.getRefDataItem();
        if (v5DataItem == null || !isFactItem(v5DataItem)) {
            return;
        }
        
        String aggrType = v5DataItem.getAggregateProperty();
        if (aggrType.equals("calculated")) {
            aggrType = "minimum";
        }
        IXQEQueryNode sum = createAggregateFunction(planningEnvironment, factory, v5DataItem.getNameProperty(), aggrType, v5DataItem.getDataType());
        queryItemRef.insertParent(sum);        
    }
    
    /**
     * Chooses an aggregate for a bound model identifier from the model through
     * RefineAutomaticXtab.determineModelDrivenAggregation and inserts a value summary above the
     * identifier.
     */
    protected static void propagateModelIdentifierSummaries(WrapCommonObjects env, PlanningEnvironment environment, IXQENodeFactory factory, V5BoundModelIdentifier node, ArrayList<V5DataItemToLevelWrapper> scopeLevels) {
        IXQEQueryNode parent = node.getParent();
        // When the parent is only an EXPRESSION or DATAITEM wrapper, null is passed as the parent
        // context; operator and function parents are passed on.
        int type = parent.getType();
        if(type == V5NodeTypeEnum.EXPRESSION || type == V5NodeTypeEnum.DATAITEM) {
            parent = null;
        }

        RefineAutomaticXtab.AggrTypeEnum aggr = RefineAutomaticXtab.determineModelDrivenAggregation(environment, node, parent);
        String aggrType = aggr.getV5Name();
        // A non-aggregating ('none') object is allowed only when it maps to a level or level
        // property at or above the scope levels; otherwise an XQEOlapUnsupportedQueryException
        // names the object, the enclosing filter's original expression and the query. When the
        // identifier sits directly under a data item, that data item is the node checked.
        if ( aggrType.equals("none") && scopeLevels != null) {
        	// without scope levels the uniqueness check is skipped
        	IXQEQueryNode nonFactToCheck = node;
        	if (node.getParent() != null && node.getParent().getType() == V5NodeTypeEnum.DATAITEM) {
        		nonFactToCheck = node.getParent();
        	}
        	Object wrapper = getExistingLevelOrLevelPropertyWrapper(env, nonFactToCheck);
        	boolean bError = false;
        	if (wrapper == null) {
        		bError = true;
        	}
        	else if (wrapper instanceof V5DataItemToLevelWrapper) {
        		// A level passes when it is one of the scope levels or reachable from one through
        		// previous levels; the method then returns without inserting any summary.
        		if (checkLevelForUniqueValue(scopeLevels, (V5DataItemToLevelWrapper)wrapper)) {
        			// unique is OK
        			return;
        		}
        		else {
        			bError = true;
        		}
        	}
        	else {
        		// A level property passes when its owning level passes the same check; unlike the
        		// level case it falls through and still receives a 'minimum' summary.
        		V5DataItemToLevelAttributeWrapper  attrObj = (V5DataItemToLevelAttributeWrapper)wrapper;
        		if (!checkLevelForUniqueValue(scopeLevels, (V5DataItemToLevelWrapper)attrObj.getLevel())) {
        			bError = true;
        		}
        	}
        	if (bError) {
        		String objname = null;
        		if (nonFactToCheck.getType() == V5NodeTypeEnum.DATAITEM) {
        			objname = '['+((V5DataItem)nonFactToCheck).getNameProperty()+']';
        		}
        		else {
        			objname = node.getIdentifier();
        		}
        		// The checked node must lie under a SUMMARYFILTER, since getOriginalExpression is
        		// called on the ancestor found here.
        		V5SummaryFilter flt = (V5SummaryFilter)nonFactToCheck.getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER);
        		 throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_NonAggrObjectSummaryFilter, 
                         objname, flt.getOriginalExpression(), env.mV5Query.getV5QueryName());
        	}
        }
        // 'none', 'summarize' and 'calculated' all become 'minimum' before the summary node is
        // built; other model-driven names are used as returned.
        if ( aggrType.equals("none") || aggrType.equals("summarize") || aggrType.equals("calculated")) {
            aggrType = "minimum";
        }
        
        IXQEQueryNode sum = createAggregateFunction(environment, factory, node.getIdentifier(), aggrType, node.getDataType());
        node.insertParent(sum);                        
    }
    
    /**
     * Returns true when level is the same object as a scope level or as any level reached by
     * repeatedly following getPreviousLevel from one. Example: scope [L3], where L3's previous
     * level is L2 and L2's is L1, accepts L1, L2 and L3 and nothing else.
     */
    protected static boolean checkLevelForUniqueValue(ArrayList<V5DataItemToLevelWrapper> scopeLevels, V5DataItemToLevelWrapper level) {
		for (V5DataItemToLevelWrapper lvl : scopeLevels) {
			if (lvl == level) {
				return true;
			}
			// Each previous level in the chain is cast to V5DataItemToLevelWrapper, so the chains
			// must consist of such wrappers.
			V5DataItemToLevelWrapper prevLevel = (V5DataItemToLevelWrapper)lvl.getPreviousLevel();
			while (prevLevel != null) {
				if (prevLevel == level) {
					return true;
				}
				prevLevel = (V5DataItemToLevelWrapper)prevLevel.getPreviousLevel();
			}
		}
		return false;
    }
    
    /**
     * Creates an empty value summary node and lets AggregationUtils set its subtype from the V5
     * aggregate name, item name and data type; the caller attaches the node.
     */
    protected static IXQEQueryNode createAggregateFunction(PlanningEnvironment planningEnvironment, IXQENodeFactory factory, String itemName, String aggr, IDataType dataType) {
        IXQEQueryNode aggrFunc = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
        AggregationUtils.convertAggregateNameToV5AggregateFunctionSubtype(planningEnvironment, itemName, aggr, (V5ValueSummaryFunction) aggrFunc, dataType);
        return aggrFunc;
    }

    /**
     * Runs transformExprNodeSummaries and afterwards extracts every DATAITEM node that enclosed an
     * aggregate whose break clause changed. The set gathers those data items during the walk;
     * extraction happens only after the whole walk has finished.
     */
    public static void transformExprNodeSummariesRemoveRefDataItems(WrapCommonObjects env, V5Selection selection, IXQEQueryNode exprNode, List<String> forclause, ArrayList<V5DataItemToLevelWrapper> scopeLevels) {
        LinkedList<IXQEQueryNode> stack = new LinkedList<IXQEQueryNode>();
        HashSet<IXQEQueryNode> modifiedDataItems = new HashSet<IXQEQueryNode>();
        transformExprNodeSummaries(env, selection, exprNode, forclause, stack, modifiedDataItems, scopeLevels);
        for (IXQEQueryNode item : modifiedDataItems) {
            item.extract();
        }
    }
    
    /**
     * Depth-first walk that keeps a stack of the DATAITEM nodes currently enclosing exprNode; each
     * data item is pushed on entry and popped after its children, except when a summary below
     * returns early.
     */
    private static void transformExprNodeSummaries(WrapCommonObjects env, V5Selection selection, IXQEQueryNode exprNode, List<String> forclause, LinkedList<IXQEQueryNode> stack, HashSet<IXQEQueryNode> modifiedDataItems, ArrayList<V5DataItemToLevelWrapper> scopeLevels) {
        if (exprNode.getType() == V5NodeTypeEnum.DATAITEM) {
            stack.addLast(exprNode);
        }
        
        // For data items, query item references and model identifiers, propagateExprNodeSummaries
        // inserts summaries throughout the operand's subtree before this walk descends into it, so
        // the descent below meets the newly inserted summaries.
        if (isMDOpObject(exprNode)) {
        	propagateExprNodeSummaries(env, env.mEnvironment, env.mFactory, exprNode, scopeLevels);        	
        }

        if (exprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) {
            V5ValueSummaryFunction aggr = (V5ValueSummaryFunction)exprNode;
            int subType = aggr.getSubType();
            // handle this aggregate first, then the nested ones
            if (subType>=1 && subType <=20) {
                // Nested summaries are collected before this one is changed and then processed in
                // reverse of their getDescendantsOfTypeOrdered order; bChanged becomes true if
                // this or any nested summary got clause items.
                List<IXQEQueryNode> childAggrs = exprNode.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false);
                boolean bChanged = addForClauseIfRequired(env, selection, aggr, forclause);
                // process in reverse order
                Collections.reverse(childAggrs);
                for (IXQEQueryNode childAggr : childAggrs) {
                    V5ValueSummaryFunction childFunc = (V5ValueSummaryFunction) childAggr;
                    int childSubType = childFunc.getSubType();
                    if (childSubType>=1 && childSubType <=20) {
                    	if (addForClauseIfRequired(env, selection, childFunc, forclause)) {
                    		bChanged = true;
                    	}
                    }
                }
                // When any clause changed, every enclosing DATAITEM on the stack is marked for
                // extraction; the walk does not descend further because the nested summaries were
                // handled above.
                if (bChanged) {
                    modifiedDataItems.addAll(stack);
                }
                // do NOT visit any child anymore
                return;
            }
        }
        IXQEQueryNode[] children = exprNode.getChildren();
        for(IXQEQueryNode child: children) {
            transformExprNodeSummaries(env, selection, child, forclause, stack, modifiedDataItems, scopeLevels);
        }
        if (exprNode.getType() == V5NodeTypeEnum.DATAITEM) {
            stack.removeLast();
        }
    }

    /**
     * Gives an aggregate its break clause. Without one, an empty clause is created and filled
     * below. An existing clause that is report-wide or already has children only receives deep
     * copies of the md-optimized tabular items, with a report subtype switched to 'any' first, and
     * stays unchanged (false) when there are none. An existing empty clause of another subtype is
     * filled like a new one.
     */
    private static boolean addForClauseIfRequired(WrapCommonObjects env, V5Selection selection, V5ValueSummaryFunction aggr, List<String> forclause) {
        IXQEQueryNode forNode = aggr.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
        if ( forNode == null) {
            forNode = env.mFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
            aggr.addChild(forNode);
        }
        else {
            V5AggregateBreakClause breakClause = (V5AggregateBreakClause) forNode;
            if (breakClause.getSubType() == V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT || breakClause.getNumberChildren()>0) {
            	List<IXQEQueryNode> mdOpItems= env.getMDOptimizaeItems();
            	if (mdOpItems.isEmpty()) {
            		return false;
            	}
            	// only add the md-optimized items as for clause
                if (breakClause.getSubType() == V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT) {
                    breakClause.setSubType(V5AggregateBreakClause.SUBTYPE_BREAK_FOR_ANY);
                }    
                for (IXQEQueryNode mdDI : mdOpItems) {
                	breakClause.addChild(env.mFactory.deepCopyNode(mdDI));
                }
                return true;
            }
        }
        // add ancestor data items as for clause,
        // skipping scopes that are projected in the relational crosstab
        List<String> forclauseMDLinks = new ArrayList<String>();
                
        // Scope names stored on the selection come first, minus those the selection also lists as
        // projected in the relational crosstab. Example: scope [A, B, C] and projected [B] give
        // clause items A and C, followed by the caller's forclause names.
        ArrayList<String> seen = (ArrayList<String>)selection.getPropertyValue(SCOPE);
        if (seen != null) {
            ArrayList<String> projed = (ArrayList<String>)selection.getPropertyValue(RELXTAB);
            for(String mdLink : seen) {
                if (projed != null && projed.contains(mdLink)) {
                    continue;
                }
                forclauseMDLinks.add(mdLink);
            }
        }
        
        // With no names at all the clause becomes report-wide; otherwise each name is resolved in
        // the selection and a deep copy of that item is added as a clause child.
        if (forclause.isEmpty() && forclauseMDLinks.isEmpty()) {
            ((V5AggregateBreakClause) forNode).setSubType(V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT);
        }
        else {         
            for( String mdLink : forclauseMDLinks) {
                forNode.addChild(env.mFactory.deepCopyNode(selection.getDataItemByRefName(mdLink)));
            }           
            for(String item  : forclause ) {
                forNode.addChild(env.mFactory.deepCopyNode(selection.getDataItemByRefName(item)));
            }
        }
        // Both fill branches return true, so an aggregate that had no clause always counts as
        // changed.
        return true;
    }

    /**
     * Looks up an item by edge name, then rowset name, then item name; the first edge or rowset
     * whose name matches ends the search, so a later duplicate name is never inspected. Nodes that
     * are not RSAPI datasets give null.
     */
    public static RSAPIDataItem getRSAPIDataItemByName(IXQEQueryNode rsapiNode, String edgeName, 
                                                       String rowsetSetName, String itemName)
    {
        if (rsapiNode.getType() != RSAPINodeTypeEnum.DATASET) return null;

        RSAPIEdge[] rsapiEdges = ((RSAPIDataset) rsapiNode).getEdges();       
        for (RSAPIEdge aEdge : rsapiEdges)
        {
             if (aEdge.getName().equals(edgeName))
             {
                 RSAPIEdgeRowset[] rowsets = aEdge.getRowsets();
                 for (RSAPIEdgeRowset aRowset : rowsets)
                 {
                      if (aRowset.getName().equals(rowsetSetName))
                      {
                          RSAPIDataItem[] items = aRowset.getDataItems();
                          for (RSAPIDataItem item : items) {
                              if (item.getName().equals(itemName)) {
                                  return item;
                              }
                          }

                          return null;
                      }
                 }
                 return null;
             }       
        }

        return null;
    }
 
    /**
     * Builds the shared state starting from a query; the result definition is looked up with
     * getReferencedQRD and may be null, and mRsapiNode stays unset in this overload.
     */
    public static WrapCommonObjects createCommonObjectsWrapper(PlanningEnvironment environment, V5Query v5Query) {
    	TabStreamUtil util = new TabStreamUtil();
    	// WrapCommonObjects is a non-static inner class, so it needs an enclosing TabStreamUtil
    	// instance to be created.
    	WrapCommonObjects env = util.new WrapCommonObjects();
        env.mEnvironment = environment;
        env.mFactory = environment.getNodeFactory();
        env.mV5Query = v5Query;
        env.mQuerySet = (V5QuerySet)env.mV5Query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        env.mQRD = getReferencedQRD(env.mQuerySet, env.mV5Query);        
        env.mSelection = env.mV5Query.getV5Selection();
        // The cube wrapper is read from the source's NEED_TABSTREAM property; the tabular query is
        // the query set member named by the cube's tabular result set name.
        env.mCube = (CubeWrapper) env.mV5Query.getV5Source().getPropertyValue(NEED_TABSTREAM);
        String subName = env.mCube.getTabularResultSetName();
        
        // get tabular result set
        env.mTabQuery = env.mQuerySet.getV5Query(subName);
        env.mTabSelection = env.mTabQuery.getV5Selection();
        
        // group body to add items
        RSAPIDataset rsapiDataset = (RSAPIDataset)env.mTabQuery.getFirstChildByType(RSAPINodeTypeEnum.DATASET);
        // The tabular query must have an RSAPI dataset with at least one GROUPBODY below it; the
        // first one in getDescendantsOfType order receives new columns.
        IXQEQueryNode[] tabGroupBody = rsapiDataset.getDescendantsOfType(V5NodeTypeEnum.GROUPBODY, false);
        env.mTabGroupBody = tabGroupBody[0];
        return env;
    }
    
    /**
     * Returns the first result definition, in document order under the query set, that carries the
     * RELXTAB property and whose query is this very query object; null when none does.
     */
    public static V5QueryResultDefinition getReferencedQRD(V5QuerySet querySet, V5Query v5Query) {
    	List<IXQEQueryNode> qrds = querySet.getDescendantsOfTypeOrdered(V5NodeTypeEnum.QUERYRESULTDEFINITION, false);
    	for (IXQEQueryNode node : qrds) {
    		V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;
    		if (qrd.getPropertyValue(RELXTAB) == null) {
    			continue;
    		}
    		if (qrd.getV5Query() == v5Query) {
    			return qrd;
    		}
    	}
    	return null;
    }
    
    /**
     * Builds the same shared state starting from a result definition; here mRsapiNode is the RSAPI
     * dataset enclosing the definition, which updateRSAPIDataItem needs for its lookups.
     */
    public static WrapCommonObjects createCommonObjectsWrapper(PlanningEnvironment environment, V5QueryResultDefinition qrd) {
    	TabStreamUtil util = new TabStreamUtil();
    	WrapCommonObjects env = util.new WrapCommonObjects();
        env.mEnvironment = environment;
        env.mFactory = environment.getNodeFactory();
        env.mQRD = qrd;       
        env.mRsapiNode = env.mQRD.getAncestorOfType(RSAPINodeTypeEnum.DATASET);        
        env.mV5Query = env.mQRD.getV5Query();        
        env.mQuerySet = (V5QuerySet)env.mQRD.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        env.mSelection = env.mV5Query.getV5Selection();
        env.mCube = (CubeWrapper) env.mV5Query.getV5Source().getPropertyValue(NEED_TABSTREAM);
        String subName = env.mCube.getTabularResultSetName();
        
        // get tabular result set
        env.mTabQuery = env.mQuerySet.getV5Query(subName);
        env.mTabSelection = env.mTabQuery.getV5Selection();
        
        // group body to add items
        RSAPIDataset rsapiDataset = (RSAPIDataset)env.mTabQuery.getFirstChildByType(RSAPINodeTypeEnum.DATASET);
        IXQEQueryNode[] tabGroupBody = rsapiDataset.getDescendantsOfType(V5NodeTypeEnum.GROUPBODY, false);
        env.mTabGroupBody = tabGroupBody[0];
        return env;
    }
    
    public static void addItemToListQuery(WrapCommonObjects env, V5DataItem subItem) {
       	// The RSAPI rowset is read from a property on the group body's parent, so that property
       	// must be set before columns are added.
       	RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)env.mTabGroupBody.getParent().getPropertyValue("RSAPIEdgeRowset");
       	
       	String subItemName = subItem.getNameProperty();
        // Appends a column to the tabular query in three places kept in step: the tabular
        // selection, a new data item reference in the group body, and the RSAPI rowset entry at
        // the same index. The index is the DATAITEM count before the append, so with five items
        // the new column is index 5.
        int colIdx = env.mTabSelection.getChildrenOfType(V5NodeTypeEnum.DATAITEM).length;            
        env.mTabSelection.addChild(subItem);
        
        
        // add sub query item to tabstream environment
        IXQEQueryNode dataItemRef = env.mFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
        dataItemRef.setPropertyValue("refDataItem", subItemName);
        env.mTabGroupBody.addChild(dataItemRef);
          
        // add calculated query item to RSAPI
        rowset.setDataItem(colIdx,
                 RSAPIUtilities.transferV5DataItemToRSAPIDataItem((V5DataItemRef)dataItemRef, 
                                                               env.mTabSelection, 
                                                               true));
    }
    
    /**
     * Only items whose aggregate property maps to CALCULATED can need decomposition; their first
     * child is then checked with numeric operators as split points and CALCULATED as default
     * aggregate.
     */
    public static boolean needDecompose(PlanningEnvironment environment, V5DataItem dataItem) {
        String aggr = dataItem.getAggregateProperty();
        if (RefineAutomaticXtab.AggrTypeEnum.valueOfV5String(aggr) != RefineAutomaticXtab.AggrTypeEnum.CALCULATED)
        {
            return false;
        }
        return needDecomposeExpression(environment, dataItem.getChild(0), false, FLAG_NUMERIC_OP, RefineAutomaticXtab.AggrTypeEnum.CALCULATED);
    }
    
    /**
     * Sorts the operands below the decomposition points of expr into facts and non-facts. A node
     * is a split point when checkDecomposePoint accepts it or when it contains any data item or
     * non-query data item reference; each child of a split point is examined again with
     * bAfterDecompPoint true. Expressions without metadata objects are ignored.
     */
    public static void getNonFactsAndFactsInExpression(PlanningEnvironment environment, IXQEQueryNode expr, boolean bAfterDecompPoint, int sepRules, RefineAutomaticXtab.AggrTypeEnum defaultAggr, ArrayList<IXQEQueryNode> nonFacts, ArrayList<IXQEQueryNode> facts) {
        
        if (expr.getType() == V5NodeTypeEnum.EXPRESSION) {
            expr = expr.getChild(0);
        }
        
        if (!useMetadataObjects(expr, false))
        {
        	return;
        }
        
        boolean bDecompPoint = false;
        if (expr.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
        	V5SimpleNode simpleNode = (V5SimpleNode) expr;
        	bDecompPoint = checkDecomposePoint(simpleNode, sepRules);
        }
        
        if (!bDecompPoint) {        	
        	IXQEQueryNode[] descendants = expr.getDescendantsOfTypes(
                    new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE,
                              V5NodeTypeEnum.DATAITEM}, false);
        	
        	int count = 0;
        	for( IXQEQueryNode descendant : descendants) {
        		int nodeType = descendant.getType();
        		V5BoundDataItemReference ref;
        		// Data item references flagged as query reference items are not counted; the
        		// assignment inside the condition only provides the cast.
        		if (nodeType == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE && (ref = (V5BoundDataItemReference)descendant).isQueryRefItem()) {
        			continue;
        		}
        		++count;
        	}
        
        	if (count > 0) {
        		bDecompPoint = true;
        	}
        }
        if (bDecompPoint) {
        	IXQEQueryNode[] children = expr.getChildren();
        	for(IXQEQueryNode child: children) {
        		getNonFactsAndFactsInExpression(environment, child, true, sepRules, defaultAggr, nonFacts, facts);
        	}
        }
        else if (bAfterDecompPoint) {
        	IXQEQueryNode di = expr;
        	if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
        		di = ((V5BoundDataItemReference)expr).getRefDataItem();
        	}
        	if (di.getType()== V5NodeTypeEnum.DATAITEM) {
        		if (isFactItem((V5DataItem)di)) {
        			facts.add(expr);
        		}
        		else {
        			nonFacts.add(expr);
        		}
        	}
        	else {     		
    	        RefineAutomaticXtab.AggrTypeEnum aggrType = RefineAutomaticXtab.determineAggrType(environment, expr, defaultAggr);
    	        RefineAutomaticXtab.AggrTypeEnum rollType = RefineAutomaticXtab.determineRoolupAggrType(aggrType, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
    	        if (rollType.equals(RefineAutomaticXtab.AggrTypeEnum.NONE)) {
    	        	nonFacts.add(expr);
    	        }
    	        else {
    	        	facts.add(expr);
    	        }        	 
        	}
        }
    }
    
    /**
     * Answers whether some operand below a decomposition point of expr is a fact or has a rollup
     * other than NONE, returning at the first one found. OLAP constructs and expressions without
     * metadata objects never need decomposition.
     */
    public static boolean needDecomposeExpression(PlanningEnvironment environment, IXQEQueryNode expr, boolean bAfterDecompPoint, int sepRules, RefineAutomaticXtab.AggrTypeEnum defaultAggr) {
    	
        if (expr.getType() == V5NodeTypeEnum.EXPRESSION) {
            expr = expr.getChild(0);
        }
        
        // Data items marked as OLAP constructs are unwrapped to their first child repeatedly
        // before the checks below.
        while (expr.getType() == V5NodeTypeEnum.DATAITEM && ((V5DataItem)expr).isOLAPConstruct()) {
        	expr = expr.getChild(0);
        }
        
        if (!useMetadataObjects(expr, false))
        {
        	return false;
        }
        
        if (expr.isOfCategories(MixedDMRRelUtil.V5OLAPCONSTRUCT)) {
            return false; // don't decompose olap query parts
        }
                
	    boolean bDecompPoint = false;
	    if (expr.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {	    	
	    	V5SimpleNode simpleNode = (V5SimpleNode) expr;
	    	bDecompPoint = checkDecomposePoint(simpleNode, sepRules);
	    }
	    
	    if (bDecompPoint) {
	    	// Below the first split point numeric operators always count as split points, whatever
	    	// sepRules the caller passed.
	    	if ((sepRules & FLAG_NUMERIC_OP) != FLAG_NUMERIC_OP) {
	    		sepRules |= FLAG_NUMERIC_OP;
	    	}
        	IXQEQueryNode[] children = expr.getChildren();
        	for(int cPos=0; cPos<children.length; ++cPos) {
        		IXQEQueryNode child = children[cPos];
        		int sepRulesChild  = sepRules;
        		// The condition of an IF expression, its first child, additionally splits at
        		// boolean nodes. Example: with sepRules 1, child 0 of an IF is checked with 1|4 =
        		// 5 and the other children with 1.
        		if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_IF_EXP && cPos == 0 && (sepRulesChild & FLAG_BOOL_OP) != FLAG_BOOL_OP) {
        			sepRulesChild |= FLAG_BOOL_OP;
        		}
        		if (needDecomposeExpression(environment, child, true, sepRulesChild, defaultAggr)) {
        			return true;
        		}
        	}
        	return false;
        }
        else if (bAfterDecompPoint) {
        	// A data item decides directly when it is a fact or when the default aggregate is not
        	// CALCULATED; a non-fact under a CALCULATED default falls through to the rollup test
        	// below.
        	if (expr.getType()== V5NodeTypeEnum.DATAITEM) {
        		boolean isFact = isFactItem((V5DataItem)expr);
        		if (isFact || defaultAggr != RefineAutomaticXtab.AggrTypeEnum.CALCULATED) {
        			return isFact;
        		}
        	}
	        // The rollup derived with AUTOMATIC decides here; any rollup other than NONE makes the
	        // operand count as a fact.
	        RefineAutomaticXtab.AggrTypeEnum aggrType = RefineAutomaticXtab.determineAggrType(environment, expr, defaultAggr);
	        RefineAutomaticXtab.AggrTypeEnum rollType = RefineAutomaticXtab.determineRoolupAggrType(aggrType, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
	        return !rollType.equals(RefineAutomaticXtab.AggrTypeEnum.NONE);
        }
        else { 
            return false;
        }
    }
    
    
    /**
     * True when some value expression inside expr, whose nearest DATAITEM ancestor is expr's
     * parent, has more than one direct DATAITEM child; checkDecomposePoint uses it to make an IF
     * expression a split point.
     */
    protected static boolean exprHasComplexCalc(IXQEQueryNode expr)
    {
    	IXQEQueryNode parentDataitem = expr.getParent();
    	IXQEQueryNode[] calcExprs = expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, false);
    	for (IXQEQueryNode calc : calcExprs) {
       		if (parentDataitem == calc.getAncestorOfType(V5NodeTypeEnum.DATAITEM)) {
       			// the nearest calculation is the expression for current data item
       			// check how many data items under this node
       			if (calc.getNumberChildrenOfType(V5NodeTypeEnum.DATAITEM) > 1) {
       				return true;
       			}
       		}
    	}
    	return false;
    }
    
    /**
     * Tests the flags in a fixed order and stops at the first match: FLAG_BOOLANDOLAP_OP accepts
     * boolean or OLAP-construct nodes, FLAG_BOOL_OP boolean nodes, FLAG_NUMERIC_OP the four
     * arithmetic value expressions, scalar functions other than MOD and IF expressions with a
     * complex calculation. Example: sepRules 0 never yields a split point; sepRules 5 accepts both
     * a boolean comparison and a plus node.
     */
    public static boolean checkDecomposePoint(V5SimpleNode simpleNode, int sepRules) {
    	boolean bDecompPoint = false;
    	if ((sepRules & FLAG_BOOLANDOLAP_OP) == FLAG_BOOLANDOLAP_OP) {
    		bDecompPoint = simpleNode.getDataType() == BooleanType.BOOLEANTYPE || simpleNode.isOLAPConstruct();
    	}
    	if (!bDecompPoint && (sepRules & FLAG_BOOL_OP) == FLAG_BOOL_OP) {
    		bDecompPoint = simpleNode.getDataType() == BooleanType.BOOLEANTYPE;
    	}
    	if (!bDecompPoint && (sepRules & FLAG_NUMERIC_OP) == FLAG_NUMERIC_OP) {	    
    	    bDecompPoint = (simpleNode.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP && 
                                           (simpleNode.getSubType() == V5ValueExpression.SUBTYPE_MINUS ||
                                            simpleNode.getSubType() == V5ValueExpression.SUBTYPE_PLUS ||
                                            simpleNode.getSubType() == V5ValueExpression.SUBTYPE_DIVIDE ||
                                            simpleNode.getSubType() == V5ValueExpression.SUBTYPE_MULTIPLY))
                	|| (simpleNode.getType() == V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN
                           && simpleNode.getSubType() != V5ScalarFunction.SUBTYPE_MOD)
                    || (simpleNode.getType() == V5ExpNodeTypeEnum.V5_EXP_IF_EXP
                           && exprHasComplexCalc(simpleNode));
	    }
    	return bDecompPoint;
    }
    
    /**
     * True when getDescendantsOfType finds a bound model identifier, or a bound data item, query
     * item or SQL query item reference, in expr; with bCheckRelLiteral special literals also
     * count.
     */
    public static boolean useMetadataObjects(IXQEQueryNode expr, boolean bCheckRelLiteral) {
        IXQEQueryNode[] fromModel = expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
        if (fromModel.length > 0)
        {
        	return true;
        }
        int[] types = new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, 
        		                 V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE,
        		                 V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE};
        IXQEQueryNode[] fromRefs = expr.getDescendantsOfTypes(types, true);
        if (fromRefs.length > 0)
        {
        	return true;
        }
        if (bCheckRelLiteral) {
        	IXQEQueryNode[] specials = expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_LITERAL_SPECIAL, true);
        	return specials.length > 0;
        }
        return false;
    }
    
    /**
     * Rewrites expr in place so that fact operands below decomposition points become measure
     * references, returning true when this node was split or replaced. Split points are recursed
     * into with bDecompose true; when bDecompose is true at a node that is not a split point, the
     * whole node is replaced by value(tuple(measure)) built from an existing or new measure
     * wrapper.
     */
    public static boolean decomposeExpression(WrapCommonObjects env, IXQEQueryNode expr, boolean bDecompose, String topItemName, int sepRules, RefineAutomaticXtab.AggrTypeEnum defaultAggr) {
        if (expr.getType() == V5NodeTypeEnum.EXPRESSION) {
            expr = expr.getChild(0);
        }
        
        while (expr.getType() == V5NodeTypeEnum.DATAITEM && ((V5DataItem)expr).isOLAPConstruct()) {
        	expr = expr.getChild(0);
        }
        
        if (expr.isOfCategories(MixedDMRRelUtil.V5OLAPCONSTRUCT)) {
            return false; // don't decompose olap query parts
        }
        
        // Without metadata objects nothing is split, but an expression with scalar functions
        // accepted by DecomposeScalarFunction.checkScalarFunctions is still moved into the tabular
        // query as one measure aggregated by MIN; false is returned in both cases.
        if (!useMetadataObjects(expr, true))
        {
        	List<IXQEQueryNode> fncs = expr.getDescendantsOfTypesOrdered(MixedDMRRelUtil.SCALARTYPES, true);
        	if (!fncs.isEmpty()) {
        		IXQEQueryNode[] fncsArray = fncs.toArray(new IXQEQueryNode[fncs.size()]);
        	    if (DecomposeScalarFunction.checkScalarFunctions(fncsArray, null)) {
        	    	V5DataItemToMeasureWrapper measureWrapper = createMeasureWrapperForExpr(env, topItemName, expr, RefineAutomaticXtab.AggrTypeEnum.MIN, RefineAutomaticXtab.AggrTypeEnum.MIN);
        	    	wrapExprWithMeasure(env, expr, measureWrapper, true);
        	    }
        	}       	
        	return false;
        }
        	    	    
	    boolean bDecompPoint = false;
	    if (expr.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
	    	V5SimpleNode simpleNode = (V5SimpleNode) expr;
	    	bDecompPoint = checkDecomposePoint(simpleNode, sepRules);
	    }
	    if (bDecompPoint) {
	        // A split point is decomposed only when needDecomposeExpression finds a fact operand
	        // below it; otherwise the node stays whole and false is returned.
	        if (!needDecomposeExpression(env.mEnvironment, expr, false, sepRules, defaultAggr)) {
	            return false;
	        }
	        if ((sepRules & FLAG_NUMERIC_OP) != FLAG_NUMERIC_OP) {
	        	sepRules |= FLAG_NUMERIC_OP;
	        }
        	IXQEQueryNode[] children = expr.getChildren();
            // Children get the same flag rules as in needDecomposeExpression, so both walks agree
            // on where the split points are.
            for(int cPos=0; cPos<children.length; ++cPos) {
        		IXQEQueryNode child = children[cPos];
        		int sepRulesChild  = sepRules;
        		if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_IF_EXP && cPos == 0 && (sepRulesChild & FLAG_BOOL_OP) != FLAG_BOOL_OP) {
        			sepRulesChild |= FLAG_BOOL_OP;
        		}
        		decomposeExpression(env, child, true, topItemName, sepRulesChild, defaultAggr);
            }
            return true;
	    }
	    else if (bDecompose) {
	        V5DataItemToMeasureWrapper measureWrapper = null;
	        // A data item operand whose own expression needs decomposing is decomposed instead of
	        // wrapped; with FLAG_BOOLANDOLAP_OP set the check goes straight to its child
	        // expression rather than requiring a 'calculated' aggregate.
	        if (expr.getType() == V5NodeTypeEnum.DATAITEM) {
	            boolean bNeedDecomp = false;
	            if ((sepRules & FLAG_BOOLANDOLAP_OP) != FLAG_BOOLANDOLAP_OP) {
	            	bNeedDecomp = needDecompose(env.mEnvironment, (V5DataItem)expr);
	            }
	            else {
	            	bNeedDecomp = needDecomposeExpression(env.mEnvironment, expr.getChild(0), false, sepRules, defaultAggr);
	            }
	            if (bNeedDecomp) {
	                return decomposeExpression(env, expr.getChild(0), bDecompose, topItemName, sepRules, defaultAggr);
	            }
	            V5DataItem dataItemInExpr = (V5DataItem)expr;
	            V5DataItem itemUnderSelection = null;
	            // The main-selection item is used; a FROM_CALCULATION name not yet in the
	            // selection is added as a deep copy of the operand renamed to that name.
	            String calcV5Name = (String)dataItemInExpr.getPropertyValue(FROM_CALCULATION);
	            if (calcV5Name != null) {
	            	itemUnderSelection = env.mSelection.getDataItemByRefName(calcV5Name);
	            	if  (itemUnderSelection == null) {
	            		itemUnderSelection = (V5DataItem) env.mFactory.deepCopyNode(dataItemInExpr);
	            		itemUnderSelection.setNameProperty(calcV5Name);
	            		env.mSelection.addChild(itemUnderSelection);
	            	}
	            }
	            else {
	            	String name = dataItemInExpr.getNameProperty();
	            	itemUnderSelection = env.mSelection.getDataItemByRefName(name);
	            }
	            // An existing measure wrapper is reused; when the result definition has a scope
	            // and a top item is known, the reused measure still gets rollup columns for that
	            // item's scopes.
	            measureWrapper = getExistingMeasureWrapper(env, itemUnderSelection);
	            if (measureWrapper == null) {
	            	V5DataItem dataItem = itemUnderSelection;
                    // we may already replaced expressions like "TBdimension_0"."TBlevel_0" with formula from the element under V5Selection, 
	            	// we have to check if that expression contains a wrapper object, 
	            	// if it is the case we have to keep original expression to get correct measure object
	            	if (checkIfDataItemIsWrapped(dataItem)) {
	            		dataItem = dataItemInExpr;
	            	}
	            	// A new measure replaces the item's own expression by the bare identifier,
	            	// while expr itself is replaced below by the value form.
	            	measureWrapper = createMeasureWrapper(env, dataItem, topItemName, defaultAggr);
	            	wrapExprWithMeasure(env, dataItem.getChild(0), measureWrapper, false);
	            }	
	            else if (env.mQRD.getPropertyValue(SCOPE) != null && topItemName != null) {	            	
	                V5DataItem orgItem = getOriginalMeasureV5DataItem(env, measureWrapper, itemUnderSelection);                              
	                addMeasureLevelScope(env, measureWrapper, orgItem, topItemName);
	            }
	        }
	        else {
    	        // Other operands, such as model identifiers, become a new FACTITEM_ column through
    	        // createMeasureWrapperForExpr with aggregate and rollup derived from the model.
    	        RefineAutomaticXtab.AggrTypeEnum aggrType = RefineAutomaticXtab.determineAggrType(env.mEnvironment, expr, defaultAggr);
    	        RefineAutomaticXtab.AggrTypeEnum rollType = RefineAutomaticXtab.determineRoolupAggrType(aggrType, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
    	        measureWrapper = createMeasureWrapperForExpr(env, topItemName, expr, aggrType, rollType);
	        }
	    	wrapExprWithMeasure(env, expr, measureWrapper, true);
	    	return true;
	    }
	    else {
	        return false;
	    }
    }

	/**
	 * Creates a projected, referenced data item holding a deep copy of expr and returns the
	 * measure that stands for it, reusing an existing measure when the same expression already has
	 * one.
	 */
	protected static V5DataItemToMeasureWrapper createMeasureWrapperForExpr(WrapCommonObjects env, String topItemName, IXQEQueryNode expr, RefineAutomaticXtab.AggrTypeEnum aggrType, RefineAutomaticXtab.AggrTypeEnum rollType) {
        V5DataItem dataItem = (V5DataItem)env.mFactory.createNode(V5NodeTypeEnum.DATAITEM);
        dataItem.setAggregateProperty(aggrType.getV5Name());
        dataItem.setRollupAggregateProperty(rollType.getV5Name());
        dataItem.setIsProjected();
        dataItem.setIsReferenced();
        dataItem.setReferencesWalked();
            
        // The name uses the tabular selection's current child count; with 7 children the item is
        // FACTITEM_7.
        String dataItemName = FACT_PREFIX + env.mTabSelection.getChildren().length;        
        dataItem.setNameProperty(dataItemName);
        dataItem.addChild(env.mFactory.deepCopyNode(expr));
        // When no main-selection item has this name, getExistingMeasureWrapper compares the
        // expression with the scope copies of existing items, so an identical expression reuses
        // its measure.
        V5DataItemToMeasureWrapper measureWrapper = getExistingMeasureWrapper(env, dataItem);
        if (measureWrapper == null) {
            // Only a new measure adds the item to the main selection and replaces its expression
            // copy with the measure identifier.
            env.mSelection.addChild(dataItem);
            measureWrapper = createMeasureWrapper(env, dataItem, topItemName, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);         
            wrapExprWithMeasure(env, dataItem.getChild(0), measureWrapper, false);
        }
        else if (env.mQRD.getPropertyValue(SCOPE) != null && topItemName != null) {
            V5DataItem orgItem = getOriginalMeasureV5DataItem(env, measureWrapper, dataItem);
        	addMeasureLevelScope(env, measureWrapper, orgItem, topItemName);
        }
        return measureWrapper;
	}
	
	/**
	 * True if any bound model identifier below the item already points at a measure, level or
	 * level attribute wrapper.
	 */
	protected static boolean checkIfDataItemIsWrapped(V5DataItem dataItem) {
		 IXQEQueryNode[] modelObjects = dataItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
		 for(IXQEQueryNode obj : modelObjects) {
			 IMetadata metaData = ((V5BoundModelIdentifier)obj).getMetadata();
			 if (metaData instanceof V5DataItemToMeasureWrapper || metaData instanceof V5DataItemToLevelWrapper || metaData instanceof V5DataItemToLevelAttributeWrapper) {
				 return true;
			 }
		 }
		 return false;
	}

    /**
     * Replaces each DATAITEM node whose name also exists in the tabular selection by a deep copy
     * of the main-selection item, when that item's first model identifier is a level or measure
     * wrapper. Once such a main-selection item is found the method returns, even if nothing was
     * exchanged; otherwise the search continues into the children.
     */
    public static void replaceRefDataItemWithWrapper(WrapCommonObjects env, IXQEQueryNode exprNode, String extra) {
        if (exprNode.getType() == V5NodeTypeEnum.DATAITEM) {
            IXQEQueryNode parent = exprNode.getParent();
            V5DataItem v5DataItem = (V5DataItem)exprNode;
            String name = v5DataItem.getNameProperty();
            if (env.mTabSelection.getDataItemByRefName(name) != null) {
                V5DataItem item = getV5DataItem( env, name, parent, extra);
                if (item != null) {
                    IXQEQueryNode[] objects = item.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
                    // objects[0] is read without a length check, so the found item must contain at
                    // least one bound model identifier.
                    V5BoundModelIdentifier metaObj = (V5BoundModelIdentifier)objects[0];
                    IMetadata meta = metaObj.getMetadata();
                    if (meta instanceof V5DataItemToLevelWrapper) {
                        IXQEQueryNode newNode = env.mFactory.deepCopyNode(item); 
                        exprNode.exchange(newNode);
                    }
                    else if (meta instanceof V5DataItemToMeasureWrapper) {
                        IXQEQueryNode newNode = env.mFactory.deepCopyNode(item); 
                        // Inside an aggregate within clause a measure copy is wrapped in a set
                        // function node before the exchange; level copies are exchanged as they
                        // are.
                        if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE) {
                            V5SimpleNode setExpression = (V5SimpleNode) env.mFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);     
                            setExpression.addChild(newNode);
                            newNode = setExpression;
                        }
                        exprNode.exchange(newNode);                   
                    }
                    return;
                }
            }
        }
        IXQEQueryNode[] children = exprNode.getChildren();
        for (IXQEQueryNode child : children) {
            replaceRefDataItemWithWrapper(env, child, extra);
        }       
    }
    
    /**
     * Returns the main-selection item named name, or null when absent; only the aggregate within
     * case below can return a different, derived item.
     */
    protected static V5DataItem getV5DataItem(WrapCommonObjects env, String name, IXQEQueryNode parent, String extra) {
        V5DataItem item = env.mSelection.getDataItemByRefName(name);
        if (item == null) {
            return null;
        }
        // For an aggregate value set ("TBAggregate_" + value set name) with a 
        // parent of type 201039, look at the sibling groups of that value set:
        // a sibling using an item derived from 'name' (its "orgName") gives that item.
        if (extra != null && extra.startsWith(AGGREGATE_PREFIX)
            && parent != null && parent.getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE && env.mQRD != null)
        {
            // Example: extra "TBAggregate_vs1" yields the value set name "vs1", which is matched
            // against value set names under the result definition.
            String vsName = extra.substring(AGGREGATE_PREFIX.length());
            
            IXQEQueryNode[] valueSets = env.mQRD.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
            for (IXQEQueryNode vs : valueSets)
            {
                if (((V5ValueSet)vs).getNameProperty().equals(vsName))
                {
                    // Sibling groups are the EDGEGROUP children of the value set's grandparent
                    // other than the value set's own parent group.
                    IXQEQueryNode parentGrp = vs.getParent();
                    IXQEQueryNode parentOfParent = parentGrp.getParent();
                    IXQEQueryNode[] grps = parentOfParent.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
                    for (IXQEQueryNode grp : grps)
                    {
                        if (grp != parentGrp)
                        {               
                            V5ValueSet siblingVS = (V5ValueSet)grp.getFirstChildByType(V5NodeTypeEnum.VALUESET);
                            String refItemName = siblingVS.getRefDataItemProperty(); 
                            // The first sibling whose item equals name, or starts with name and
                            // has an orgName property equal to name, decides; a prefix match that
                            // fails the orgName test is skipped.
                            if (refItemName.equals(name))
                            {
                                // the sibling uses the item itself
                                return item;
                            }
                            else if (refItemName.startsWith(name))
                            {
                                // "orgName" is the name of the data item this one was derived from
                                V5DataItem itemA = env.mSelection.getDataItemByRefName(refItemName);        
                                if (itemA != null)
                                {
                                     if (name.equals(itemA.getPropertyValue("orgName")))
                                     {
                                        return itemA;
                                     }
                                }
                            }
                        }                   
                    }                     
                    return item;                   
                }
            }
            return item;
        }
        return item;
    }
    
    /**
     * Finds or adds the tabular column for v5DataItem and returns a new measure wrapper whose
     * column position is that column. A same-named tabular item is reused only if aggregate,
     * rollup and expression all match; otherwise a copy is added whose name gets its column index
     * appended. Example: "Revenue" clashing when there are 4 columns becomes "Revenue4".
     */
    public static V5DataItemToMeasureWrapper createMeasureWrapperForV5DataItem(WrapCommonObjects env, V5DataItem v5DataItem) {
        IXQEQueryNode[] existItems = env.mTabSelection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        Integer columnPos = null;
        boolean reName = false;
        int[] types = new int[] {V5NodeTypeEnum.EXPRESSION, V5NodeTypeEnum.DATAITEM};
        for (int i=0; i< existItems.length; i++) {
            V5DataItem existItem = (V5DataItem)existItems[i];
            if (v5DataItem.getNameProperty().equals(existItem.getNameProperty())) {
                reName = true;
                // compare aggreate properties
                if (v5DataItem.getAggregateProperty().equals(existItem.getAggregateProperty()) &&
                    v5DataItem.getRollupAggregateProperty().equals(existItem.getRollupAggregateProperty()) &&
                    isSameExpression(v5DataItem, existItem, types)) 
                {               
                    columnPos = XQEIntegerPool.getInteger(i);
                }
                // Only the first same-named tabular item is compared; later items with the same
                // name are never looked at.
                break;
            }
        }                    
        if (columnPos == null) {
            columnPos = XQEIntegerPool.getInteger(env.mTabSelection.getChildrenOfType(V5NodeTypeEnum.DATAITEM).length);
            V5DataItem tabDataItem = (V5DataItem)env.mFactory.deepCopyNode(v5DataItem);
            // Before the copy is added, deep copies of the md-optimized tabular items are added to
            // its existing break clauses.
            List<IXQEQueryNode> mdOpItems = env.getMDOptimizaeItems();
            if (!mdOpItems.isEmpty()) {
            	addMDOptimizeItemsInForClause(env, tabDataItem, mdOpItems);
            }
            if (reName) {
                tabDataItem.setNameProperty(tabDataItem.getNameProperty().concat(columnPos.toString()));
            }
            addItemToListQuery(env, tabDataItem);
        }
        // A new measure wrapper is created on every call, also when an existing column is reused.
        V5DataItemToMeasureWrapper measure = createMeasureWrapper(env, v5DataItem.getNameProperty(), getDataItemLabel(v5DataItem), v5DataItem.getDataType(), v5DataItem.getRollupAggregateProperty());    
        measure.setColumnPosition(Integer.toString(columnPos.intValue()));
            
        return measure;
    }
    
    /**
     * Post-order walk that, for each value summary with a report-wide or non-empty break clause,
     * switches a report clause to 'any' and appends deep copies of the md-optimized items.
     * Summaries with no clause, or with an empty clause of another subtype, stay unchanged,
     * matching the existing-clause branch of addForClauseIfRequired.
     */
    protected static void addMDOptimizeItemsInForClause(WrapCommonObjects env, IXQEQueryNode node, List<IXQEQueryNode> mdOpItems) {
    	IXQEQueryNode[] children = node.getChildren();
        for( IXQEQueryNode child : children) {
        	addMDOptimizeItemsInForClause(env, child, mdOpItems);
        }
        if (node.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) {
            return;
        }
        V5ValueSummaryFunction aggr = (V5ValueSummaryFunction) node;
        IXQEQueryNode forNode = aggr.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
        if ( forNode == null) {
        	// do nothing
        }
        else {
            V5AggregateBreakClause breakClause = (V5AggregateBreakClause) forNode;
            if (breakClause.getSubType() == V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT || breakClause.getNumberChildren()>0) {
                if (breakClause.getSubType() == V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT) {
                	breakClause.setSubType(V5AggregateBreakClause.SUBTYPE_BREAK_FOR_ANY);
                }
                for (IXQEQueryNode mdDI : mdOpItems) {
                	breakClause.addChild(env.mFactory.deepCopyNode(mdDI));
                }
            }
         }
    	
    }
 
    /**
     * Adds a measure member to the cube's measures dimension, which
     * createAndReturnMeasuresDimension provides, and tags it with the data item name.
     */
    public static V5DataItemToMeasureWrapper createMeasureWrapper(WrapCommonObjects env, String dataItemName, String caption, IDataType dataType, String rollUp) {
        Dimension measuresDim = env.mCube.createAndReturnMeasuresDimension();

        Hierarchy measuresHier = (Hierarchy) measuresDim.getDefaultHierarchy();
        Level measuresLevel = (Level) measuresHier.getLevels().get(0);
                    
        // The name is MEASURE_PREFIX plus the member count before the add, so the first measure is
        // TBmeasure_0 and the next TBmeasure_1; the dummy measure, when present, is counted too.
        String measureName = MEASURE_PREFIX + measuresLevel.getMembers().size();
        V5DataItemToMeasureWrapper measure = new V5DataItemToMeasureWrapper(null, measuresDim, env.mCube.getConnection(), measureName, caption, dataType, rollUp);
        measure.setParentMetadataObject(measuresDim);
        measuresLevel.addMember(measure, null);
        // Each new measure becomes the hierarchy's default member, so the most recently created
        // measure is the default.
        measuresHier.setDefaultMember(measure);
        measuresDim.addChildMetadataObject(measure);
        measure.setProperty(DATA_ITEM_NAME_PROPERTY, dataItemName);
        return measure;
    }
    
    //RSAPI SUpport
    public static IXQEQueryNode getReportSummaryDetailEdgeGroup(V5ValueSet valueSet, V5DataItem v5DataItem, boolean[] extraInfo) {
        IXQEQueryNode[] children = v5DataItem.getChildren();
        if ( children == null || children.length != 1 ) {
            return null;
        }
        IXQEQueryNode expr = children[0];
        if (expr.getType() == V5NodeTypeEnum.EXPRESSION ) {
            expr = expr.getChild(0);
        }
        if ( expr.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN ) {
            expr = expr.getChild(0);
        }
        if ( expr.getType() != V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN || expr.getNumberChildren() != 2 ) {
            return null;
        }

        if (extraInfo != null) {
            String aggrType = V5AggregateFunctionSubtype.getName( ((V5MemberSummaryFunction)expr).getSubType());   
            if (aggrType.equals("aggregate")) {
                extraInfo[0] = true;
            }    
        }
        IXQEQueryNode child0 = expr.getChild(0);
        // The first argument must reduce through single-child nodes to a current-measure leaf; a
        // node with two or more children rejects the shape.
        IXQEQueryNode[] tmp = child0.getChildren();
        while(tmp.length > 0) {
            if (tmp.length != 1) {
                return null;
            }
            child0 = tmp[0];
            tmp = child0.getChildren();
        }
        if ( child0.getType() != V5ExpNodeTypeEnum.V5_EXP_CURRENTMEASURE_FCN ) {
            return null;
        }
        
        IXQEQueryNode child1 = expr.getChild(1);
        if ( child1.getType() != V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE ) {
            return null;
        }
        
        child1 = child1.getChild(0);
        if (child1.getType() != V5NodeTypeEnum.DATAITEM) {
            return null;
        }
 
        V5DataItem detailItem = (V5DataItem)child1;
        if (extraInfo != null) {
            // we collected information 
            HashSet<IMetadata> metas = new HashSet<IMetadata>();
            getWrapperObject(detailItem, metas);
            if (metas.isEmpty() || metas.iterator().next() instanceof V5DataItemToMeasureWrapper) {
                extraInfo[1] = true;
            }
        }
        String detailName = detailItem.getNameProperty();

        // Siblings are edge groups under the value set's grandparent; the value set's own group is
        // skipped by comparing value sets.
        IXQEQueryNode[] siblings = valueSet.getParent().getParent().getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
        for (IXQEQueryNode sibling : siblings ) {
            V5ValueSet vSet = (V5ValueSet) sibling.getFirstChildByType(V5NodeTypeEnum.VALUESET);
            if (vSet.equals(valueSet)) {
                continue;
            }
            String ref = vSet.getRefDataItemProperty();
            if (ref.equals(detailName)) {
                 return sibling;
            }
        }

        return null;
    }
    
    /**
     * Collects the level or measure wrappers referenced by bound model identifiers below item; as
     * soon as both kinds occur the set is cleared, including anything the caller put in it, so an
     * empty result means none or mixed.
     */
    public static void getWrapperObject(V5DataItem item, HashSet<IMetadata> metas) {
        IXQEQueryNode[] objects = item.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        boolean bSeenLevel = false;
        boolean bSeenMeasure = false;
        for (IXQEQueryNode obj : objects) {
             V5BoundModelIdentifier metaObj = (V5BoundModelIdentifier)obj;
             IMetadata meta = metaObj.getMetadata();
             if (meta instanceof V5DataItemToLevelWrapper) {
                 if (bSeenMeasure) {
                     metas.clear();
                     return;
                 }
                 bSeenLevel = true;
                 metas.add(meta);
             }
             else if (meta instanceof V5DataItemToMeasureWrapper) {
                 if (bSeenLevel) {
                     metas.clear();
                     return;
                 }
                 bSeenMeasure = true;
                 metas.add(meta);
             }                 
        }
    }
    
    /**
     * Builds a new 'calculated' tabular column that re-aggregates orgItem grouped by the scope
     * levels, and returns its column position as a string. For each scope level, the tabular names
     * of the level and its chain of previous levels are listed outermost first. Example: scope
     * [L3], where L3's previous is L2 and L2's is L1, gives clause items for L1, L2, L3.
     */
    public static String addExternalRollUp(WrapCommonObjects env, ArrayList<ILevel> levelScope, V5DataItem orgItem) {
        ArrayList<String> forClauseItems = new ArrayList<String>();
        for( ILevel level : levelScope) {
            ArrayList<String> items = new ArrayList<String>();
            String pos = (String) level.getProperty("expression");
            String itemName = getDataItemNameByPos(env.mTabSelection, pos);
            items.add(itemName);
            ILevel preLevel = level.getPreviousLevel();
            while(preLevel != null && preLevel instanceof V5DataItemToLevelWrapper) {
                pos = (String) ((V5DataItemToLevelWrapper)preLevel).getProperty("expression");
                itemName = getDataItemNameByPos(env.mTabSelection, pos);
                items.add(itemName);
                preLevel = preLevel.getPreviousLevel();
            }
            Collections.reverse(items);
            forClauseItems.addAll(items);
        }
        // The position is read before addItemToListQuery appends the item, so it equals the new
        // column's index, and the name becomes ROLLUP_ plus that index.
        Integer columnPos = XQEIntegerPool.getInteger(env.mTabSelection.getChildrenOfType(V5NodeTypeEnum.DATAITEM).length);
        V5DataItem tabDataItem = (V5DataItem)env.mFactory.createNode(V5NodeTypeEnum.DATAITEM);
        tabDataItem.setAggregateProperty("calculated");
        tabDataItem.setRollupAggregateProperty("calculated");
        tabDataItem.setIsProjected();
        tabDataItem.setIsReferenced();
        tabDataItem.setReferencesWalked();
            
        String tabDataItemName = ROLLUP_PREFIX + columnPos;        
        tabDataItem.setNameProperty(tabDataItemName);
        tabDataItem.addChild(orgItem);    
         
        // Summaries in the copied expression get break clauses over the scope items; null scope
        // levels skip the uniqueness check for non-aggregating model objects.
        transformExprNodeSummariesRemoveRefDataItems(env, env.mTabSelection, tabDataItem.getChild(0), forClauseItems, null);
        addItemToListQuery(env, tabDataItem);

        Governors gv = env.mV5Query.getGovernors();
        if (gv != null && Boolean.TRUE.equals(gv.getTreatRelXTabExtAggrAsListFooter())){
            ArrayList<V5DataItem> scopeGrping = new ArrayList<V5DataItem>();
            for (String tabDIName : forClauseItems){
                V5DataItem tabDI = env.mTabSelection.getDataItemByRefName(tabDIName);
                scopeGrping.add(tabDI);
            }
            tabDataItem.setPropertyValue(ROLLUP_GROUPING_ITEMS, scopeGrping);
        }
        // mark the item as a rollup expression when a query of the query set uses a bridge
        IXQEQueryNode querySet = tabDataItem.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        // tabDataItem was added to the tabular selection by addItemToListQuery before this lookup,
        // so its query set ancestor can be reached here.
        if (querySet != null){
            for (IXQEQueryNode q : querySet.getChildren()){
                if (q.getNodeType() == V5NodeTypeEnum.QUERY && q.getPropertyValue("queryUsesBridge") == Boolean.TRUE){
                    tabDataItem.setPropIsRollupExpression(true);
                    break;
                }
            }
        }
        return Integer.toString(columnPos);
    }
    
    /**
     * Parses pos as an index into the DATAITEM children; an out-of-range index gives null, a
     * non-numeric pos throws NumberFormatException.
     */
    public static String getDataItemNameByPos(V5Selection selection, String pos) {
        IXQEQueryNode[] children = selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        int index = Integer.parseInt(pos);
        if (index >=0 && index <children.length) {
            return ((V5DataItem)children[index]).getNameProperty();
        }
        return null;
    }
    
    /**
     * For every value set referencing scopedItemName, or all value sets when it is null, adds one
     * rollup column per level scope of that value set that the measure does not already contain,
     * and records it on the measure with its column position. Each rollup gets its own deep copy
     * of v5DataItem.
     */
    public static void addMeasureLevelScope(WrapCommonObjects env, V5DataItemToMeasureWrapper measure, V5DataItem v5DataItem, String scopedItemName) {
        IXQEQueryNode[] valueSets = env.mQRD.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
        for (IXQEQueryNode vs : valueSets) {
            if (scopedItemName != null) {
                if(!((V5ValueSet)vs).getRefDataItemProperty().equals(scopedItemName)) {
                    continue;
                }
            }
            ArrayList<ArrayList<ILevel>> levelScope = getMeasureLevelScope(env, ((V5ValueSet)vs).getNameProperty());
            for(ArrayList<ILevel> scope : levelScope) {
                if (measure.containsScope(scope)) {
                    continue; 
                }               
                String colPos = addExternalRollUp(env, scope, (V5DataItem)env.mFactory.deepCopyNode(v5DataItem));
                measure.addScope(scope, colPos);
            }
        }
    }
    
    /**
     * Each scope entry of the result definition is a set of value set names; every set containing
     * vsName is turned into a list of levels by getLevelScope.
     */
    protected static ArrayList<ArrayList<ILevel>> getMeasureLevelScope(WrapCommonObjects env, String vsName) {
        ArrayList<ArrayList<ILevel>> rt =  new ArrayList<ArrayList<ILevel>>();
        ArrayList<HashSet<String>> scope =  getScopeProperty(env.mQRD);
        for( HashSet<String> s : scope) {
            if (s.contains(vsName)) {
                rt.add( getLevelScope(env, s) );
            }
        }
        return rt;
    }    

    /**
     * Unchecked cast of the SCOPE property; callers here use it on the result definition, where
     * the value is a list of name sets.
     */
    protected static ArrayList<HashSet<String>> getScopeProperty(IXQEQueryNode node) {
        return (ArrayList<HashSet<String>>)node.getPropertyValue(SCOPE);
    }
    
    /**
     * For each dimension, keeps the level with the highest index among value sets that are in the
     * scope set and carry a scope Level; the TreeMap orders the result by dimension name. Example:
     * value sets at levels 1 and 2 of dimension D and level 0 of dimension C give [C level 0, D
     * level 2].
     */
    protected static ArrayList<ILevel> getLevelScope(WrapCommonObjects env, HashSet<String> scope) {
        ArrayList<ILevel> scopeLevels = new ArrayList<ILevel>();
        TreeMap<String, Level> lowestLevel = new TreeMap<String, Level>();
        IXQEQueryNode[] vsets = env.mQRD.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
        for( IXQEQueryNode vs : vsets) {
            Level level = (Level)vs.getPropertyValue("scope");
            if ( level == null) {
                continue;
            }
            String name = ((V5ValueSet)vs).getNameProperty();
            if ( ! scope.contains(name)) {
                continue;
            }
            Dimension dim = (Dimension)level.getDimension();
            String dimName = dim.getName();
            if ( !lowestLevel.containsKey(dimName) || lowestLevel.get(dimName).getIndex() < level.getIndex() ) {
                lowestLevel.put(dimName, level);
            }
        }
        for(Map.Entry<String, Level> e : lowestLevel.entrySet()) {
            scopeLevels.add(e.getValue());
        }
        return scopeLevels;
    }
    
    /**
     * Looks up the item by name in the main selection first: if present, a measure is returned
     * only when the item is exactly one bound model identifier pointing at a measure wrapper, and
     * no further search is done.
     */
    public static V5DataItemToMeasureWrapper getExistingMeasureWrapper(WrapCommonObjects env, V5DataItem expr) {
        V5DataItem item = env.mSelection.getDataItemByRefName(expr.getNameProperty());
        if (item != null) {
            if (item.getNumberChildren() == 1 && item.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
                V5BoundModelIdentifier metaObj = (V5BoundModelIdentifier)item.getChild(0);
               
                IMetadata meta = metaObj.getMetadata();
                if (meta instanceof V5DataItemToMeasureWrapper) {
                    return (V5DataItemToMeasureWrapper) meta;
                }
            }
            return null;
        }
        
        // Otherwise expr is compared with the SCOPE copies of selection items, skipping
        // single-child EXPRESSION wrappers, and the first matching item's measure is returned.
        int[] types = new int[] { V5NodeTypeEnum.EXPRESSION };
        IXQEQueryNode[] items =  env.mSelection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        for( IXQEQueryNode child : items) {
            item = (V5DataItem)child; 
            V5DataItem orgItem = (V5DataItem)item.getPropertyValue("scope");
            if ( orgItem != null && isSameExpression(expr, orgItem, types) && item.getNumberChildren() == 1 && item.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
                V5BoundModelIdentifier metaObj = (V5BoundModelIdentifier)item.getChild(0);              
                IMetadata meta = metaObj.getMetadata();
                if (meta instanceof V5DataItemToMeasureWrapper) {
                    return (V5DataItemToMeasureWrapper) meta;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Structural comparison: identical nodes match, single-child nodes of the given types are
     * skipped on both sides, then the nodes must agree by isSameDefinition and their children
     * pairwise in order. isSameDefinition checks that child counts are equal before children are
     * indexed.
     */
    public static boolean isSameExpression(IXQEQueryNode node1, IXQEQueryNode node2, int[] types) {
        if (node1 == node2) {
            return true;
        }
        
        node1 = skipNodes(node1, types);
        node2 = skipNodes(node2, types);
       
        if ( node1 == node2 ) {
            return true;
        }
        
        if (!isSameDefinition(node1, node2)) {
            return false;
        }
        
        boolean bRt = true;
        
        IXQEQueryNode[] children1 = node1.getChildren();
        IXQEQueryNode[] children2 = node2.getChildren();
        int idx = 0;
        while (bRt && idx < children1.length) {
            bRt =  isSameExpression(children1[idx], children2[idx], types);
            idx ++;
        }
        return bRt;        
    }
    
    /**
     * Descends through single-child nodes of the given types; a listed node with zero or several
     * children stops the descent.
     */
    protected static IXQEQueryNode skipNodes(IXQEQueryNode expr, int[] types) {
        IXQEQueryNode realExpr = expr;
        while(realExpr.isOfTypes(types) && realExpr.getNumberChildren() == 1) {
            realExpr = realExpr.getChild(0);
        }
        return realExpr;
    }
    
    /**
     * Compares one node pair without its children: type, child count and syntax properties, then
     * type-specific fields. Types without a case and outside the multipart identifier category
     * match on the generic checks alone.
     */
    protected static boolean isSameDefinition(IXQEQueryNode node1, IXQEQueryNode node2) {
        if ( node1.getType() != node2.getType() ) {
            return false;
        }
        if ( node1.getNumberChildren() != node2.getNumberChildren() ) {
            return false;
        }
        
        if( !((XQEBaseQueryNode)node1).isSameSyntaxProperties(node2) ) {
            return false;
        }
        
        boolean bRt = true;
        
        String s1 = null;
        String s2 = null;
        switch( node1.getType() ) {
            case V5NodeTypeEnum.DATAITEM:
                // Data items match by equal names, or by equal aggregate and rollup properties
                // together.
                bRt = ((V5DataItem)node1).getNameProperty().equals(((V5DataItem)node2).getNameProperty())
                            ||
                     (((V5DataItem)node1).getAggregateProperty().equals(((V5DataItem)node2).getAggregateProperty()))
                        &&((V5DataItem)node1).getRollupAggregateProperty().equals(((V5DataItem)node2).getRollupAggregateProperty());
                break;
            case V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP:
                bRt = ((V5ComparisonExpression)node1).getOption() == ((V5ComparisonExpression)node2).getOption();
                break;
            case V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP:
                s1 = ((V5ValueExpression) node1).getNodeSubTypeName();
                s2 = ((V5ValueExpression) node2).getNodeSubTypeName();
                bRt = ((s1 == null) && (s2 == null)) || ((s1 != null) && (s2 != null) && s1.equals(s2));
                break;
            case V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE:
            case V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN:
                bRt = node1.isSameExpression(node2, false);
                break;
            case V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE:
                // References compare their target items by identity rather than by structure.
                bRt = ((V5BoundDataItemReference)node1).getRefDataItem() == ((V5BoundDataItemReference)node2).getRefDataItem();
                break;
            case V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE:
                bRt = ((V5BoundQueryItemReference)node1).getRefQueryItem() == ((V5BoundQueryItemReference)node2).getRefQueryItem();
                break;
            case V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER:
                s1 = ((V5BoundModelIdentifier)node1).getIdentifier();
                s2 = ((V5BoundModelIdentifier)node2).getIdentifier();
                bRt = (s1 != null) && (s2 != null) && s1.equals(s2);
                break;
            case V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME:
                s1 = ((V5BoundMemberUniqueName)node1).getExternalMemberUniqueName();
                s2 = ((V5BoundMemberUniqueName)node2).getExternalMemberUniqueName();
                bRt = (s1 != null) && (s2 != null) && (s1.equals(s2));
                break;
            case V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION:
                bRt = (((V5AggregateFunction)node1).getPrefilter() == ((V5AggregateFunction)node2).getPrefilter()) &&
                      (((V5AggregateFunction)node1).getDistinct() == ((V5AggregateFunction)node2).getDistinct());
                break;
            default:
                if (node1.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER)) {
                    s1 = ((V5BoundMultiPartIdentifier)node1).getIdentifier();
                    s2 = ((V5BoundMultiPartIdentifier)node2).getIdentifier();
                    bRt = ( s1 != null) && (s2!= null) && s1.equals(s2);
                }
        }
        
        return bRt;
    }
    
    /**
     * Returns the label property if set; otherwise the caption of the bound metadata when the
     * first child is a model identifier not marked as a collapsed case or if-then-else expression;
     * the item name in every other case.
     */
    private static String getDataItemLabel (V5DataItem dataItem)
    {
        String label = (String)dataItem.getPropertyValue("label");
        if ( label != null)
        {
            return label;
        }
        
        IXQEQueryNode firstChild = dataItem.getChild(0);
        if (firstChild != null && firstChild.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
        {
            V5BoundModelIdentifier identifier = (V5BoundModelIdentifier) firstChild;
            IMetadata metadata = identifier.getMetadata();
            if (metadata == null)
            {
                // TODO: check if this is the right thing to do.
                return dataItem.getNameProperty();
            } 
            
            boolean isCollapsedExprNode = (firstChild.getBooleanPropertyValue("isCollapsedCaseExpr") == Boolean.TRUE) || (firstChild.getBooleanPropertyValue("isCollapsedIfThenElseExpr") == Boolean.TRUE);          
            if (isCollapsedExprNode)
            {
                return dataItem.getNameProperty();
            }
            else
            {
                return metadata.getCaption();   
            }            
        }
        else
        {
            // TODO: check if this is the right thing to do.
            return dataItem.getNameProperty();
        }

    }
    
    /**
     * Replaces expr by a model identifier for the measure; with bToValue the identifier is wrapped
     * as value(tuple(identifier)) before the exchange.
     */
    public static void wrapExprWithMeasure(WrapCommonObjects env, IXQEQueryNode expr, V5DataItemToMeasureWrapper measureWrapper, boolean bToValue) {
        V5BoundModelIdentifier newNode = (V5BoundModelIdentifier)env.mFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        newNode.setIdentifier(measureWrapper.getV5UniqueName());
        newNode.setMetadata(measureWrapper);
        if (!bToValue) {
            expr.exchange(newNode);
        }        
        else {
            IXQEQueryNode tuple = env.mFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN);
            tuple.addChild(newNode);
            IXQEQueryNode value = env.mFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN);
            value.addChild(tuple);
            expr.exchange(value);
        }
    }
    
    /**
     * Non-fact items under a CALCULATED default first get aggregate and rollup properties derived
     * from the model, written onto the item itself.
     */
    public static V5DataItemToMeasureWrapper createMeasureWrapper(WrapCommonObjects env, V5DataItem dataItem, String scopeItemName, RefineAutomaticXtab.AggrTypeEnum defaultAggr) {
    	if (!isFactItem(dataItem) && defaultAggr == RefineAutomaticXtab.AggrTypeEnum.CALCULATED) {
	        RefineAutomaticXtab.AggrTypeEnum aggrType = RefineAutomaticXtab.determineAggrType(env.mEnvironment, dataItem, defaultAggr);
	        RefineAutomaticXtab.AggrTypeEnum rollType = RefineAutomaticXtab.determineRoolupAggrType(aggrType, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
	        dataItem.setAggregateProperty(aggrType.getV5Name());
	        dataItem.setRollupAggregateProperty(rollType.getV5Name());
    	}
    	
        // Without a scope on the result definition the measure is backed by a tabular column; with
        // a scope it gets no base column here, only rollup columns per scope, and the item keeps a
        // deep copy of itself in SCOPE for later matching.
        if (env.mQRD.getPropertyValue(SCOPE) == null) {
            return createMeasureWrapperForV5DataItem(env, dataItem);
        }
        
        V5DataItemToMeasureWrapper measureWrapper = createMeasureWrapper(env, dataItem.getNameProperty(), getDataItemLabel(dataItem), dataItem.getDataType(), dataItem.getRollupAggregateProperty());    
        addMeasureLevelScope(env, measureWrapper, dataItem, scopeItemName); 

        // The copy is made only once, so a later call keeps the state of the item from the first
        // call.
        if (dataItem.getPropertyValue(SCOPE) == null) {
            dataItem.setPropertyValue(SCOPE, env.mFactory.deepCopyNode(dataItem));
        }
        
        return measureWrapper;
    }    
    
    /**
     * Resolves the value set's item in the main selection, which must exist there, and returns its
     * first model identifier's metadata when that is a level wrapper; null otherwise.
     */
    public static V5DataItemToLevelWrapper getLevel(WrapCommonObjects env, V5ValueSet valueSet) {        
        String refItemName = valueSet.getRefDataItemProperty();   
        V5DataItem v5DataItem = env.mSelection.getDataItemByRefName(refItemName);
        IXQEQueryNode[] objects = v5DataItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        if (objects.length == 0) {
            return null;
        }
        V5BoundModelIdentifier metaObj = (V5BoundModelIdentifier)objects[0];       
        IMetadata meta = metaObj.getMetadata();
        if (meta instanceof V5DataItemToLevelWrapper) {
            return  (V5DataItemToLevelWrapper) meta;
        }
        return null;
    }
    
    /**
     * Builds the tabular column names for the value set's level and for the levels of enclosing
     * edge groups, outermost first, skipping repeated names and groups without a level. Example:
     * G1 containing G2 containing the value set's group gives [G1 column, G2 column, own column].
     */
    public static List<String> getForClauseItems(WrapCommonObjects env, V5ValueSet valueSet) {
        LinkedList<String> forClause = new LinkedList<String>();
        String itemName = getColumnName(env, valueSet);
        forClause.add(itemName);
        IXQEQueryNode group = valueSet.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        // The value set's own group is skipped by starting from the next enclosing edge group.
        group = group.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        while (group != null) {
            V5ValueSet parentValueSet = (V5ValueSet)(group.getChildrenOfType(V5NodeTypeEnum.VALUESET))[0];
            itemName = getColumnName(env, parentValueSet);
            if (itemName != null && !forClause.contains(itemName)) {
                forClause.addFirst(itemName);
            }
            group = group.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        }
        return forClause;
    }
    
    /**
     * Maps the level's "expression" position to the name of that tabular data item; null when the
     * value set has no level or the position is out of range.
     */
    public static String getColumnName(WrapCommonObjects env, V5ValueSet valueSet) {
        V5DataItemToLevelWrapper level = getLevel(env, valueSet);
        if (level == null) {
            return null;
        }
        String colPosStr = (String)level.getProperty("expression");         
        int colPos = Integer.parseInt(colPosStr);
        IXQEQueryNode[]  items = env.mTabSelection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        if ( colPos >=0 && colPos < items.length) {
            V5DataItem tabItem = (V5DataItem)items[colPos]; 
            return tabItem.getNameProperty();
        }       
        return null;
    }
   
    /**
     * Returns the level's existing TBproperty_LEVELKEY attribute or creates it, pointing at the
     * same tabular column as the level and typed like that column's item; later calls find it
     * among the level's child metadata objects.
     */
    public static V5DataItemToLevelAttributeWrapper getLevelKeyProperty(WrapCommonObjects env, V5DataItemToLevelWrapper level) {
        String propName = PROPERTY_PREFIX + LEVELKEY;
        List<IMetadata> childrenMeta = level.getChildMetadataObjects();
        if ( childrenMeta != null) {
            for (IMetadata meta : childrenMeta) {
                if (meta instanceof V5DataItemToLevelAttributeWrapper) {
                    V5DataItemToLevelAttributeWrapper prop = (V5DataItemToLevelAttributeWrapper)meta;
                    if (prop.getName().equals(propName)) {
                        return prop;
                    }
                }
            }
        }
        String pos = (String)level.getProperty("expression");
        String itemNameInTab = getDataItemNameByPos(env.mTabSelection, pos);        
        V5DataItem orgItem = env.mTabSelection.getDataItemByRefName(itemNameInTab);
        V5DataItemToLevelAttributeWrapper propObj = new  V5DataItemToLevelAttributeWrapper(env.mCube.getConnection(), (Dimension)level.getDimension(), level, propName, orgItem.getDataType()); 
        level.addChildMetadataObject(propObj);
        propObj.setProperty("expression", pos);
        return propObj;
    }
    
    /**
     * Turns the main-selection item prop into a property of level: a new attribute wrapper named
     * TBproperty_ plus pos records the next tabular column index, a summarized copy of the item
     * becomes that column, and the item's expression is replaced by an identifier of the
     * attribute.
     */
    public static V5DataItemToLevelAttributeWrapper createALevelPropertyForDataItem(WrapCommonObjects env, String prop, int pos, V5DataItemToLevelWrapper level, List<String> processedNonFactDataItems) {
        V5DataItem dataItem = env.mSelection.getDataItemByRefName(prop);
        String propName = PROPERTY_PREFIX + pos;
        V5DataItemToLevelAttributeWrapper propObj = new  V5DataItemToLevelAttributeWrapper(env.mCube.getConnection(), (Dimension)level.getDimension(), level, propName, dataItem.getDataType()); 
        level.addChildMetadataObject(propObj);
        // The index is read before addItemToListQuery appends the copy, so it is the copy's own
        // column index.
        Integer colPos = XQEIntegerPool.getInteger(env.mTabSelection.getChildrenOfType(V5NodeTypeEnum.DATAITEM).length);
        propObj.setProperty("expression", Integer.toString(colPos));     
                
        if (env.mQRD.getPropertyValue(SCOPE) != null && dataItem.getPropertyValue(SCOPE) == null) {
            dataItem.setPropertyValue(SCOPE, env.mFactory.deepCopyNode(dataItem));
        }

        V5DataItem tabDataItem = (V5DataItem) env.mFactory.deepCopyNode(dataItem);
        // With 'minimum' instead of 'none', isFactItem accepts the copy and
        // propagateDataItemSummaries wraps its expression in a minimum summary; with 'none' the
        // copy would be skipped.
        if (tabDataItem.getAggregateProperty().equals("none")) {
            tabDataItem.setAggregateProperty("minimum");
        }
        if (tabDataItem.getRollupAggregateProperty().equals("none")) {
            tabDataItem.setRollupAggregateProperty("minimum");
        }
        if (env.mTabSelection.getAutoSummary()) {
            // processedNonFactDataItems serves as the for-clause list, and null scope levels skip
            // the uniqueness check.
            transformExprNodeSummariesRemoveRefDataItems(env, env.mTabSelection, tabDataItem, processedNonFactDataItems, null);
        }
        // The aggregates are set to 'calculated' only after the auto summary transformation above.
        tabDataItem.setAggregateProperty("calculated");
        tabDataItem.setRollupAggregateProperty("calculated");
        addItemToListQuery(env, tabDataItem);
        
        V5BoundModelIdentifier newNode = (V5BoundModelIdentifier)env.mFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        newNode.setIdentifier(propObj.getV5UniqueName());
        newNode.setMetadata(propObj);
        // The main-selection item, not the tabular copy, is rewritten to point at the attribute.
        dataItem.getChild(0).exchange(newNode);   
        
       return propObj;        
    }
    
    /**
     * Points an RSAPI item at the property wrapper unless the item is missing or already points at
     * an attribute wrapper; the usage is replaced only by a concrete value other than
     * NOT_SPECIFIED or UNKNOWN. Relies on mRsapiNode, which only the result-definition overload of
     * createCommonObjectsWrapper sets.
     */
    public static void updateRSAPIDataItem(WrapCommonObjects env, 
                                           V5DataItemToLevelAttributeWrapper propItem, 
                                           String edgeName, String rowsetName, 
                                           String itemName, RSAPIUsage usage) {
        RSAPIDataItem item = getRSAPIDataItemByName(env.mRsapiNode, edgeName, rowsetName, itemName);
        if (item == null) {
            return;
        } 
        
        IMetadata meta = item.getModelReference();
        if ( meta instanceof V5DataItemToLevelAttributeWrapper) {            
            return;                // already done
        }
        
        item.setModelReference(propItem);
        if (usage != null) {
            if (usage != RSAPIUsage.NOT_SPECIFIED && usage != RSAPIUsage.UNKNOWN ) {
                if (usage != item.getUsage()) {
                    item.setUsage(usage);
                }
            }
        }
    }
    
    /**
     * True when parent is an edge group whose first value set references the same data item name.
     */
    public static boolean useSameDataItemAsParent(String refDataItem, IXQEQueryNode parent) {
        if (parent.getType() != V5NodeTypeEnum.EDGEGROUP)
        {
            return false;
        }
        
        V5ValueSet valueSet = (V5ValueSet)parent.getFirstChildByType(V5NodeTypeEnum.VALUESET);
        String parentRefDataItem = valueSet.getRefDataItemProperty();
        return refDataItem.equals(parentRefDataItem);
    }
    
    /**
     * Collects value sets that reference refDataItem, descending only through groups that are
     * nodeSkip's group or themselves match; the nodeSkip value set is passed through but not
     * collected. Example: chain A(skip) > B(same) > C(other) > D(same) collects B only.
     */
    public static void getChildrenValueSetSameRefItem(IXQEQueryNode edgeGroup, IXQEQueryNode nodeSkip, String refDataItem, ArrayList<IXQEQueryNode> childrenSameItem) {
        V5ValueSet valueSet = (V5ValueSet)edgeGroup.getFirstChildByType(V5NodeTypeEnum.VALUESET);
        boolean bGoIntoChildrenGroups = false;
        if (valueSet == nodeSkip) {
            bGoIntoChildrenGroups = true;
        }
        else {
            String itemName = valueSet.getRefDataItemProperty();
            if (itemName.equals(refDataItem)) {
                bGoIntoChildrenGroups = true;
                childrenSameItem.add(valueSet);
            }
        }
        if (! bGoIntoChildrenGroups) {
            return;
        }
        
        IXQEQueryNode[] children = edgeGroup.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);           
        for(IXQEQueryNode aChild : children) {
            getChildrenValueSetSameRefItem(aChild, nodeSkip, refDataItem, childrenSameItem);
        }       
    }
    
    /**
     * An explicit usage property wins; otherwise the usage is derived from the item's first child
     * expression.
     */
    public static RSAPIUsage getUsage(V5DataItem dataItem) {
    	RSAPIUsage usage = null;
    	String usagePropFromDataItem = (String) dataItem.getPropertyValue("usage");
    	if (usagePropFromDataItem != null) {
            usage = RSAPIUtilities.convertUsageStringToRSAPIUsage(usagePropFromDataItem);
        }
        else {
	        IXQEQueryNode node = dataItem.getChild(0);
			usage = RSAPIUtilities.resolveExpressionUsage(node, true);
        }
    	return usage;
    }
        
    /**
     * Maps an aggregate to the rollup for a calculated item: TOTAL and COUNT roll up as TOTAL, MIN
     * and MAX keep themselves, AVG and CALCULATED stay CALCULATED, NONE becomes MIN, AUTOMATIC
     * becomes NONE, and any other value CALCULATED.
     */
    public static RefineAutomaticXtab.AggrTypeEnum determineCalculatedRollupAggrType(RefineAutomaticXtab.AggrTypeEnum aggrType) {
        switch(aggrType) {
            case TOTAL:
                return RefineAutomaticXtab.AggrTypeEnum.TOTAL;
            case MAX:
                return RefineAutomaticXtab.AggrTypeEnum.MAX;
            case MIN:
                return RefineAutomaticXtab.AggrTypeEnum.MIN;
            case CALCULATED:
                return RefineAutomaticXtab.AggrTypeEnum.CALCULATED;
            case COUNT:
                return RefineAutomaticXtab.AggrTypeEnum.TOTAL;
            case AVG:
                return RefineAutomaticXtab.AggrTypeEnum.CALCULATED;
            case NONE:
                return RefineAutomaticXtab.AggrTypeEnum.MIN;
            case AUTOMATIC:
                return RefineAutomaticXtab.AggrTypeEnum.NONE;
            default:
                return RefineAutomaticXtab.AggrTypeEnum.CALCULATED;
        }
    }
    
    /**
     * Finds the item a measure stands for and returns a deep copy: the tabular column at the
     * measure's "expression" position when set, else the item's SCOPE copy, else the SCOPE copy of
     * the main-selection item named by DATA_ITEM_NAME_PROPERTY; null when none is found.
     */
    public static V5DataItem getOriginalMeasureV5DataItem(WrapCommonObjects env, V5DataItemToMeasureWrapper measureObj, V5DataItem item) {
        V5DataItem orgItem = null;
        String measurePos = (String) measureObj.getProperty("expression");
        if (measurePos != null) {
            String measureItem = getDataItemNameByPos(env.mTabSelection, measurePos);
            orgItem = env.mTabSelection.getDataItemByRefName(measureItem);
        }
        else {
            orgItem = (V5DataItem) item.getPropertyValue(SCOPE);
            if (orgItem == null) {
                String dataItemName = (String) measureObj.getProperty(DATA_ITEM_NAME_PROPERTY);
                V5DataItem itemInTopSel = env.mSelection.getDataItemByRefName(dataItemName);
                if (itemInTopSel != null) {            	
                    orgItem = (V5DataItem) itemInTopSel.getPropertyValue(SCOPE); 
                }                
            }        
        }
        if (orgItem != null) {
            return (V5DataItem) env.mFactory.deepCopyNode(orgItem);
        }
        return null;
    }
    
    /**
     * Opens a metadata connection for the model path and type, creates the cube if none was
     * passed, and gives it a relational data source, binding fromCube when given. The connection
     * and binding are timed as the "mfwRequest" metric.
     */
    public static CubeWrapper createCubeWrapperAndSetRelDatasource(PlanningEnvironment env, CubeWrapper cube, MDXFromCube fromCube, V5Source src, V5QuerySet querySet, Governors governors) {
    	String modelPath = null;
    	String modelType = null;
    	if (src != null) {
    		modelPath = src.getModel();
    		modelType = src.getModelType();
    		if (modelPath != null) {
    			modelPath = modelPath.trim();
    			// A blank source path counts as missing and clears the type too, so the query
    			// set's path and type are used as a pair.
    			if (modelPath.length() == 0) {
    				modelPath = null;
    				modelType = null;
    			}
    		}
    	}
    	if (modelPath == null) {
    		modelPath = querySet.getModelPath();
    		modelType = querySet.getModelType();
    		if (modelPath != null) {
    			modelPath = modelPath.trim();
    			if (modelPath.length() == 0) {
    				modelPath = null;
    				modelType = null;
    			}
    		}
    	}

    	ExecutionEnvironment execEnv = env.getExecutionEnvironment();
    	
    	MetricsService.startCollectingMetric(env.getRequestEnvironment(), "mfwRequest");
    	MetadataConnection con = MetadataService.getInstance().getConnection(MetadataService.getProviderTypeFromModelPath(modelType, modelPath), 
            modelPath, execEnv , true);

        if (cube == null) {
            cube = new CubeWrapper(con, governors);
        }
        
        boolean bRelDataSourceSet = false;
        
        List<IModelDataSource> datasources = con.getModelDataSources();
        String cmNameNoMacro = null;  // first CM datasource name that is not a macro
        // Candidates are relational model sources known to the execution environment with a
        // non-macro CM name; the first such name is remembered for the placeholder case.
        for(IModelDataSource ds: datasources) {
            if (! ds.isRelational()) {
                continue;
            }
            IDataSource dsToCheck = execEnv.getDataSourceByModelNameNoThrow(ds.getName());
            if (dsToCheck == null) {
                continue;
            }
            String cmName = dsToCheck.getCMDataSourceName();
            if (cmName == null || MacroExpander.isMacro(cmName)) {
                continue;
            }
            if (cmNameNoMacro == null) {
            	cmNameNoMacro = cmName;
            }
            
            String connString;
            // getType is called only for its exception, and sources that throw are skipped, as are
            // those whose connection string cannot be read.
            try{
                 // Catch exception thrown if connection type is not relational
                 dsToCheck.getType();  
                 connString = null;
            }catch(XQERuntimeException e){                    
               continue;
            }
            
            try{                    
                    connString = dsToCheck.getDataSourceConnection().getConnectionString();
            }catch(XQERuntimeException e){
                    continue;
            }

            // The first candidate whose connection string contains "URL=jdbc:" is bound and ends
            // the loop; bRelDataSourceSet is set only when that source has metadata properties, so
            // otherwise the placeholder below replaces it.
            if (connString.contains("URL=jdbc:")) {
                cube.setDataSource(ds);
                if (dsToCheck.getMetadataProperties() != null) {
                	// Sources whose metadata properties lack a "queryType" entry are marked
                	// relational.
                	if (! dsToCheck.getMetadataProperties().containsKey("queryType")) {
                		dsToCheck.setIsRelational();
                	}
                    bRelDataSourceSet = true;
                }
                if (fromCube != null) {
                    fromCube.bind(cube);
                }
                break;
            }
        }
        // Fallback: a DummyRelationalDataSource named after the cube with the first non-macro CM
        // name, or DUMMY_CMDS when there was none.
        if (!bRelDataSourceSet) {
        	if (cmNameNoMacro == null) {
        		cmNameNoMacro = DUMMY_CMDS;
        	}
            IModelDataSource ds = new DummyRelationalDataSource(cube.getName(), cmNameNoMacro);
            cube.setDataSource(ds);
            if (fromCube != null) {
                fromCube.bind(cube);
            }
        }   
    	MetricsService.endCollectingMetric(env.getRequestEnvironment(), "mfwRequest");
    	 
        return cube;
    }
    
    /**
     * Splits nonFacts by whether a level or level property wrapper already exists for them;
     * projectedNonFacts and projectedLevelsOrProperties stay index-aligned.
     */
    public static void getProjectedAndNonProjectedNonFacts(WrapCommonObjects env, ArrayList<IXQEQueryNode> nonFacts, ArrayList<IXQEQueryNode> projectedNonFacts, ArrayList<Object> projectedLevelsOrProperties, ArrayList<IXQEQueryNode> nonProjectedNonFacts) {
    	for(IXQEQueryNode nonFact : nonFacts) {
    		Object levelOrProp =  getExistingLevelOrLevelPropertyWrapper(env, nonFact);    // level or level property
    		if  (levelOrProp != null)  {
    			projectedNonFacts.add(nonFact);
    			projectedLevelsOrProperties.add(levelOrProp);
    		}
    		else {
    			nonProjectedNonFacts.add(nonFact);
    		}
    	}
    }
    
    /**
     * Returns the metadata of the item's only bound model identifier when it is a level or level
     * attribute wrapper; null for a null item, for zero or several identifiers, or for other
     * metadata.
     */
    protected static Object getLevelOrPropertyWrapper(V5DataItem item) {
    	if (item == null) {
    		return null;
    	}
        IXQEQueryNode[] objects = item.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        if (objects.length != 1) {
        	return null;
        }
        V5BoundModelIdentifier metaObj = (V5BoundModelIdentifier)objects[0];       
        IMetadata meta = metaObj.getMetadata();
        if (! (meta instanceof V5DataItemToLevelWrapper || meta instanceof V5DataItemToLevelAttributeWrapper)) {
            return null;
        }
        return meta;
    }
    
    protected static Object getExistingLevelOrLevelPropertyWrapper(WrapCommonObjects env, IXQEQueryNode nonFact) {
    	// two possibility, here is the name, another is the whole tree
       
        if (nonFact.getType() == V5NodeTypeEnum.DATAITEM) {
             // A data item is first looked up by name in the main selection, and that item's
             // wrapper is used when it has one.
             V5DataItem itemNonFact = (V5DataItem)nonFact;
             V5DataItem item = env.mSelection.getDataItemByRefName(itemNonFact.getNameProperty());
        	 Object wrapper =  getLevelOrPropertyWrapper(item);
        	 if (wrapper != null) {
        		 return wrapper;
        	 }
        }
        
        // Otherwise each selection item with a wrapper is compared structurally with nonFact,
        // skipping single-child DATAITEM and EXPRESSION wrappers: for a level against the tabular
        // column at its position, for a property against the item's SCOPE copy.
        int[] types = new int[] { V5NodeTypeEnum.DATAITEM, V5NodeTypeEnum.EXPRESSION };
        IXQEQueryNode[] items =  env.mSelection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        for( IXQEQueryNode child : items) {
             V5DataItem item = (V5DataItem)child;
             Object wrapper =  getLevelOrPropertyWrapper(item);
             if (wrapper != null) {
            	 if (wrapper instanceof V5DataItemToLevelWrapper) {
            		 V5DataItemToLevelWrapper level = (V5DataItemToLevelWrapper)wrapper;
            		 String pos = (String)level.getProperty("expression");
                     String itemNameInTab = getDataItemNameByPos(env.mTabSelection, pos);
                     if(itemNameInTab == null){
                    	 continue;
                     }
                     V5DataItem orgItem = env.mTabSelection.getDataItemByRefName(itemNameInTab);
                     if (orgItem != null && isSameExpression(nonFact, orgItem, types)) {            		    
                    	 return wrapper; 
                     }
            	 }
            	 else { //property
            		 V5DataItem orgItem = (V5DataItem) item.getPropertyValue(SCOPE);
            		 if (orgItem != null && isSameExpression(nonFact, orgItem, types)) {            		    
                    	 return wrapper; 
            		 }
            	 }
             }
        }
        return null;
    }
    
    /**
     * Returns the measures level's member named DUMMY_MEASURE_NAME, creating it on first use as an
     * integer measure with 'minimum' aggregation whose expression is the literal 1.
     */
    public static IMember getOrCreateDummyMeasure(IXQENodeFactory nodeFactory, CubeWrapper cube, int flag) {
    	Dimension measuresDim = cube.createAndReturnMeasuresDimension();
        Hierarchy measuresHier = (Hierarchy) measuresDim.getDefaultHierarchy();
        Level measuresLevel = (Level) measuresHier.getLevels().get(0);
        List<IMember> measures = measuresLevel.getMembers();
        for( IMember m : measures) {
        	if (DUMMY_MEASURE_NAME.equals(m.getName())) {
        		return m;
        	}
        }
    	V5DataItemToMeasureWrapper measure = new V5DataItemToMeasureWrapper(null, measuresDim, cube.getConnection(), DUMMY_MEASURE_NAME, DUMMY_MEASURE_NAME, IntegerType.INTEGERTYPE, "minimum");
    	measure.setV5AggregateAttribute("minimum");
    	V5LiteralValue valueNode = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
    	valueNode.setDataType(IntegerType.INTEGERTYPE);
    	valueNode.setValue("1");
    	measure.setBinaryExpression(valueNode);
        
    	measure.setParentMetadataObject(measuresDim);
        measuresLevel.addMember(measure, null);
        measuresDim.addChildMetadataObject(measure);
        // The flag is stored only when the measure is created; later calls return the measure with
        // the first caller's flag, and the measure is not made the default member.
        measure.setProperty(STITCH_TYPE, new Integer(flag));
        return measure;
    }
    
    /**
     * Shared state for one transformation; the fields are filled by createCommonObjectsWrapper and
     * read by the helpers above. mRsapiNode is set only by the result-definition overload, and
     * mQRD may be null in the query overload.
     */
    public class WrapCommonObjects {
    	protected PlanningEnvironment mEnvironment;
        protected IXQEQueryNode mRsapiNode;
    	protected IXQENodeFactory mFactory;
    	protected V5QueryResultDefinition mQRD;
    	protected V5Query mV5Query;
    	protected V5QuerySet mQuerySet;
    	protected V5Selection mSelection;
    	protected CubeWrapper mCube;
    	protected V5Query mTabQuery;
    	protected V5Selection mTabSelection;
    	/**
    	 * Group body that addItemToListQuery extends; its parent holds the RSAPI rowset property.
    	 */
    	protected IXQEQueryNode mTabGroupBody;
    	
    	/**
    	 * Returns the tabular selection children marked DATAITEM_MD_OPTIMIZE, in selection order,
    	 * as a new list on each call; empty when there is no tabular selection.
    	 */
    	protected List<IXQEQueryNode> getMDOptimizaeItems() {
    		ArrayList<IXQEQueryNode> rt = new ArrayList<IXQEQueryNode>();
    		if (mTabSelection != null) {
    			for(IXQEQueryNode di : mTabSelection.getChildren()) {
    				if (Boolean.TRUE ==di.getPropertyValue(DATAITEM_MD_OPTIMIZE)) {
    					rt.add(di);
    				}
    			}
    		}
    		return rt;
    	}
    }
}
