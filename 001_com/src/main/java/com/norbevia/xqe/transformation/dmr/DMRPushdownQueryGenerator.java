package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueFunction;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.CogMDXScalarFunction;
import com.norbevia.xqe.ast.olap.MDXAnd;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXChildren;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXExcept;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXIsEmpty;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXNot;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXNumericOperator;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.MDXParameterBooleanValue;
import com.norbevia.xqe.ast.olap.MDXParameterDateTimeValue;
import com.norbevia.xqe.ast.olap.MDXParameterNumericValue;
import com.norbevia.xqe.ast.olap.MDXParameterStringValue;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXTopBottomFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodePushdownAsCustomValue;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5OrderedValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5ValueAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.DMRMemberLoadQuery;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.AggregateExpressionBuilder;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.V5SpecificationGeneration;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;
import com.norbevia.xqe.util.pushdownQuery.DMRCustomValueRefiner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DMRPushdownQueryGenerator {
	/**
	 * Key under which ProviderCapabilites is asked whether aggregated measures should be wrapped
	 * in a coalesce data item, and how nulls compare.
	 */
	private static final String PROVIDER_KEY = "DMR";
	private static final String STR_REQUIRED = "required";
	private static final String STR_EXPRESSION = "expression";
	private static final String COLUMN = "column";
	/**
	 * REF_MEASURE and STR_COALESCE_REF are appended to generated column names, so a raw measure
	 * column becomes, for example, "column3" followed by REF_MEASURE.
	 */
	private static final String REF_MEASURE = "RefMeasure";
	private static final String STR_COALESCE_REF = "coalesced1RefMeasure";
	private static final String STR_COALESCE = "coalesce";
	private static final String SINGLE_QUOTE = "'";
	/**
	 * Default count for Head and Tail when no count child is given, and the argument summed by
	 * Count when empty members are included.
	 */
	private static final String ONE = "1";

	public static final String PUSHDOWNQUERYNAME_PREFIX = "XQE_PUSHDOWNQUERY";
	public static final String PUSHDOWNQUERY_V5QUERY_NAME = "PushdownQuery";
	/**
	 * Two-part data item names that point into a pushdown query begin with this text, which lets
	 * callers tell a data item reference apart from a raw expression before parsing it.
	 */
	public static final String PUSHDOWNQUERY_2PARTS_DI_NAME = "[" + PUSHDOWNQUERY_V5QUERY_NAME;
	private static final String UTF8 = "UTF-8";

	/**
	 * Property set on level key data items and read back by measureAggregateSameAggrName to see
	 * whether a hierarchy is already in the query's context.
	 */
	private static final String HIERARCHY_UNAME = "hierarchyUniqueName";

	/**
	 * Chooses between indexed and non-indexed child insertion in addChildToParent; set once by the
	 * constructor.
	 */
	protected boolean factDriven = false;
	protected XQENodeFactory nodeFactory;
	protected PlanningEnvironment environment;
	/**
	 * Set to true the first time a measure member is visited and never reset by this class; read
	 * through useMeasure.
	 */
	protected boolean hUseMeasure = false;

	/**
	 * The node factory is taken from the planning environment once, so every node built here comes
	 * from that factory; b becomes factDriven.
	 */
	public DMRPushdownQueryGenerator(PlanningEnvironment env, boolean b) {
		environment = env;
		nodeFactory = environment.getNodeFactory();
		factDriven = b;
	}

	/**
	 * Central child insertion used by most builders here: without factDriven the child is added
	 * without updating the node index, with it the indexed addChild is used.
	 */
	protected  void addChildToParent(IXQEQueryNode parent,IXQEQueryNode child) {
		if (!factDriven) {
			parent.addChildNonIndexed(child);
		} else {
			parent.addChild(child);
		}
	}

	/**
	 * Dispatches one MDX node to its visitor. Structural node types are walked child by child into
	 * the same buffer, so their children's output is concatenated; reference nodes are replaced by
	 * their definitions; any node type not listed throws UnsupportedOperationException, which
	 * several visitors also throw to reject shapes they cannot push down.
	 */
	public void visit(AbstractMDXNode node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		switch (node.getNodeType()) {
		case OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION:
		case OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION:
		case OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION:
		case OLAPNodeTypeEnum.COGMDX_PROPERTIES:
		case OLAPNodeTypeEnum.MDX_MEMBERS:
		case OLAPNodeTypeEnum.MDX_DESCENDANTS:
		case OLAPNodeTypeEnum.MDX_VALUE:
		case OLAPNodeTypeEnum.MDX_TUPLE:
		case OLAPNodeTypeEnum.MDX_BASE_HIERARCHY:
		case OLAPNodeTypeEnum.MDX_CURRENTMEMBER:
		case OLAPNodeTypeEnum.MDX_DEFAULTMEMBER:
			for (int i = 0; i < node.getNumberChildren(); i++) {
				IXQEQueryNode child = node.getChild(i);
				if (child instanceof AbstractMDXNode) {
					visit((AbstractMDXNode) child, querySet,
							contextDataItemNames, ancestortDataItemNames, buffer);
				}
			}
			// After all members of a tuple are visited, the measure info recorded for a measure
			// inside it is removed from the refiner, so it does not apply to expressions visited
			// afterwards.
			if (node.getType() == OLAPNodeTypeEnum.MDX_TUPLE) {
				removeMeasureInfoFromStack(querySet);
			}
			break;
		case OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE:
			visitMDXCalculatedMemberReference(
					(MDXCalculatedMemberReference) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE:
			visitMDXNamedSetReference((MDXNamedSetReference) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE:
			visitMDXSetAliasReference((MDXSetAliasReference) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_BASE_PROPERTY:
			visitBaseProperty((BaseProperty) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_CROSSJOIN:
			visitMDXCrossjoin((MDXCrossjoin) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_EXCEPT:
			visitMDXExcept((MDXExcept) node, querySet, contextDataItemNames,
					ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_SET:
			visitMDXSet((MDXSet) node, querySet, contextDataItemNames,
					ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION:
			visitMDXTopBottomFunction((MDXTopBottomFunction) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION:
			visitMDXHeadTailFunction((MDXHeadTailFunction) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_CHILDREN:
			visitMDXChildren((MDXChildren) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_FILTER:
			visitMDXFilter((MDXFilter) node, querySet, contextDataItemNames,
					ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION:
		case OLAPNodeTypeEnum.MDX_COUNT:
			visitAbstractMDXNumericValueFunction(
					(AbstractMDXNumericValueFunction) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT:
			visitMDXNumericConstant((MDXNumericConstant) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_BASE_LEVEL:
			visitBaseLevel((BaseLevel) node, querySet, contextDataItemNames,
					ancestortDataItemNames, buffer);
			break;
		// Levels(hierarchy, n): the first child is the hierarchy and the second a numeric constant
		// whose value must be an Integer; the n-th level is then handled exactly as a base level.
		case OLAPNodeTypeEnum.MDX_LEVELS: {
			// Both casts are preconditions: a Levels node with other child types fails with
			// ClassCastException.
			BaseHierarchy hier = (BaseHierarchy) node.getChild(0);
			MDXNumericConstant c = (MDXNumericConstant) node.getChild(1);
			int levelIndex = ((Integer) c.getConstantValue()).intValue();
			ILevel level = hier.getHierarchy().getLevel(levelIndex);
			visitILevel(level, querySet, contextDataItemNames,
						ancestortDataItemNames, buffer,
						(PlanningEnvironment) node.getPlanningEnvironment());
		}
			break;
		case OLAPNodeTypeEnum.MDX_BASE_MEMBER:
			visitBaseMember((BaseMember) node, querySet, contextDataItemNames,
					ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR:
			visitMDXComparisonOperator((MDXComparisonOperator) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR:
			visitMDXNumericOperator((MDXNumericOperator) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_NUMERIC_IIF:
			visitMDXNumericIIF((MDXNumericIIF) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_IS_EMPTY:
			visitMDXIsEmpty((MDXIsEmpty) node, querySet, contextDataItemNames,
					ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_NOT:
			visitMDXNot((MDXNot) node, querySet, contextDataItemNames,
					ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_AND:
			visitMDXAnd((MDXAnd) node, querySet, contextDataItemNames,
					ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_OR:
			visitMDXOr((MDXOr) node, querySet, contextDataItemNames,
					ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_STRING_CONSTANT:
			visitMDXStringConstant((MDXStringConstant) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.COGMDX_SCALAR_FUNCTION:
			visitCogMDXScalarFunction((CogMDXScalarFunction) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		case OLAPNodeTypeEnum.MDX_PARAMETER_STRING_VALUE:
			visitMDXParameterStringValue((MDXParameterStringValue) node,
					querySet, contextDataItemNames, ancestortDataItemNames,
					buffer);
			break;
		case OLAPNodeTypeEnum.MDX_PARAMETER_NUMERIC_VALUE:
			visitMDXParameterNumericValue((MDXParameterNumericValue) node,
					querySet, contextDataItemNames, ancestortDataItemNames,
					buffer);
			break;
		case OLAPNodeTypeEnum.MDX_PARAMETER_DATE_TIME_VALUE:
			visitMDXParameterDateTimeValue((MDXParameterDateTimeValue) node,
					querySet, contextDataItemNames, ancestortDataItemNames,
					buffer);
			break;
		case OLAPNodeTypeEnum.MDX_PARAMETER_BOOLEAN_VALUE:
			visitMDXParameterBooleanValue((MDXParameterBooleanValue) node,
					querySet, contextDataItemNames, ancestortDataItemNames,
					buffer);
			break;
		case OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMVALUE:
			visitTNodePushdownAsCustomValue(
					(TNodePushdownAsCustomValue) node, querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Constants and parameter values produce literal text rather than a data item, so a summary
	 * over them is stored as its own data item instead of being aggregated over a level. Boolean
	 * parameters are not treated as constants here.
	 */
	private static boolean isConstant(AbstractMDXNode valueExpr) {
		int type = valueExpr.getType();
		return (
			type == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT ||
			type == OLAPNodeTypeEnum.MDX_STRING_CONSTANT ||
			type == OLAPNodeTypeEnum.MDX_PARAMETER_DATE_TIME_VALUE ||
			type == OLAPNodeTypeEnum.MDX_PARAMETER_NUMERIC_VALUE ||
			type == OLAPNodeTypeEnum.MDX_PARAMETER_STRING_VALUE );
	}

	/**
	 * Writes the scalar function as name(arg1, arg2, ...), visiting each child into the same
	 * buffer; for two children a and b the buffer gains "op(a, b)".
	 */
	private void visitCogMDXScalarFunction(CogMDXScalarFunction node,
			V5QuerySet querySet, List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {

		buffer.append(node.getOperatorTypeString());
		buffer.append("(");
		for (int i = 0; i < node.getNumberChildren(); i++) {
			visit((AbstractMDXNode) node.getChild(i), querySet,
					contextDataItemNames, ancestortDataItemNames, buffer);
			if (i != node.getNumberChildren() - 1) {
				buffer.append(", ");
			}
		}
		buffer.append(")");
	}
	
	/**
	 * No-op when the query set has no customValueRefiner property.
	 */
	private static void removeMeasureInfoFromStack(V5QuerySet querySet) {
		DMRCustomValueRefiner cvRefiner = getCustomValueRefiner(querySet);
		if (cvRefiner != null) {
			cvRefiner.removeMeasureInfoFromStack();
		}
	}

	/**
	 * Projects the named data item by adding a data item reference to the result definition's
	 * group body. The name is made local to the first query returned by getChildrenOfTypeOrdered,
	 * which is the query it is resolved against.
	 */
	private void addCustomValueColumnInPushdownQuery(V5QuerySet querySet, String dataItemName) {        
        IXQEQueryNode[] pushdownQueries = querySet.getChildrenOfTypeOrdered(V5NodeTypeEnum.QUERY);
		V5Query pushdownQuery = (V5Query)pushdownQueries[0];
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)querySet.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.QUERYRESULTDEFINITION, false);
        IXQEQueryNode groupBody = qrd.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.GROUPBODY, false);
        
		V5DataItemRef dataItemRef = (V5DataItemRef)nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);        
        dataItemRef.setPropertyValue("refDataItem", getLocalDataItemName(dataItemName, pushdownQuery, querySet));
		addChildToParent(groupBody, dataItemRef);	
	}


	/**
	 * TopCount, BottomSum and related functions: child 0 is the set, child 1 the count and child 2
	 * the value to rank by. The set is visited only for its side effects on the queries; a new
	 * outer query is then added so the rank and its filter are computed on top of the already
	 * aggregated inner rows, and the rank's data item is sorted into the value set.
	 */
	private void visitMDXTopBottomFunction(MDXTopBottomFunction node,
			V5QuerySet querySet, List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		StringBuilder aggregateSetDataItemName = new StringBuilder();
		visit((AbstractMDXNode) node.getChild(0), querySet,
				contextDataItemNames, ancestortDataItemNames,
				aggregateSetDataItemName);
		StringBuilder constantExpression = new StringBuilder();
		visit((AbstractMDXNode) node.getChild(1), querySet,
				contextDataItemNames, ancestortDataItemNames,
				constantExpression);
		StringBuilder valueExpr = new StringBuilder();
		visit((AbstractMDXNode) node.getChild(2), querySet,
				contextDataItemNames, ancestortDataItemNames,
				valueExpr);

		// Adding the new outer query before the value data item is placed means the value can be
		// passed through from its inner query into this new one.
		V5Query query = addPushdownQuery(querySet, PUSHDOWNQUERY_V5QUERY_NAME);
		
		List<V5Query> allQueries = getOrderedQueryList(querySet);
		List<V5Query> queryList = new ArrayList<V5Query>();
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("aggregate", "none");
		properties.put("rollupAggregate", "none");
		String valueExprStr = valueExpr.toString();
		// When the value is already a data item of a pushdown query, only the queries after that
		// one receive a pass-through item. For example, with queries PushdownQuery0 and
		// PushdownQuery1 and a value in PushdownQuery0, the list holds only PushdownQuery1; an
		// unparseable name puts all queries in the list.
		if (valueExprStr.startsWith(PUSHDOWNQUERY_2PARTS_DI_NAME)) {
			try {
				String[] parts = UniqueNameParser.parse(valueExprStr);
				int i = 0;
				for (; i < allQueries.size(); i++) {
					if (allQueries.get(i).getRootQueryName().equals(parts[0])) {
						break;
					}
				}
				i++;
				for (; i < allQueries.size(); i++) {
					queryList.add(allQueries.get(i));
				}
			} catch (UniqueNameParserException e) {
				queryList.addAll(allQueries);
			}
		}
		// Aggregate and rollup are "none" so the pass-through item repeats the inner value per row
		// instead of aggregating it again.
		String valueExprDataItemName = addDataItemToPushdownQueries(valueExprStr, null, properties, queryList, null);
		valueExprDataItemName = UniqueNameGenerator.createSingleNamePart(getLocalDataItemName(valueExprDataItemName, query, querySet));

		// 2 = descending, 1 = ascending
		int order = V5OrderedValueExpression.SUBTYPE_ORDER_DESC;
		// Top functions rank in descending order and bottom functions in ascending order; any
		// other operator keeps the descending default.
		switch (node.getOperatorType()) {
		case MDXTopBottomFunction.TOPCOUNT:
		case MDXTopBottomFunction.TOPSUM:
		case MDXTopBottomFunction.TOPPERCENT:
			order = V5OrderedValueExpression.SUBTYPE_ORDER_DESC;
			break;
		case MDXTopBottomFunction.BOTTOMCOUNT:
		case MDXTopBottomFunction.BOTTOMSUM:
		case MDXTopBottomFunction.BOTTOMPERCENT:
			order = V5OrderedValueExpression.SUBTYPE_ORDER_ASC;
			break;
		default:
			break;
		}
		
		V5OrderedValueExpression orderedValueExpr = (V5OrderedValueExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP);
		orderedValueExpr.setSubType(order);
        IXQEQueryNode dataItemIdentifier = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
        ((V5MultiPartIdentifier)dataItemIdentifier).setIdentifier(valueExprDataItemName);
		addChildToParent(orderedValueExpr, dataItemIdentifier);

		// Builds the rank data item and its "required" filter on the new outer query and returns
		// the rank's local name, which becomes a sort key below.
		String dataItemName = addTopBottomDetailFilter(orderedValueExpr, constantExpression.toString(), contextDataItemNames, ancestortDataItemNames, query, querySet);
		        
		// The rank is sorted ascending so rows come out in rank order within their group.
		IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.SORTITEM);
		dataItemRef.setPropertyValue("refDataItem", dataItemName);
		dataItemRef.setPropertyValue("sortOrder", "ascending");
		List<IXQEQueryNode> sortList = new ArrayList<IXQEQueryNode>();
		// With no context the rank is the first sort key; otherwise it is inserted right after the
		// existing sort item on the innermost context level. For example, sorts [year, month] with
		// month as the last context item become [year, month, rank].
		if (contextDataItemNames.isEmpty()) {
			sortList.add(dataItemRef);
		}
		V5QueryResultDefinition qrd = (V5QueryResultDefinition)querySet.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.QUERYRESULTDEFINITION, false);
		IXQEQueryNode groupBody = qrd.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.GROUPBODY, false);
		IXQEQueryNode valueSet = groupBody.getParent();
		for (int i=0; i<valueSet.getNumberChildren(); i++ ) {
			IXQEQueryNode child = valueSet.getChild(i);
			if (child.getType() == V5NodeTypeEnum.SORTITEM) {
				sortList.add(child);
				String sortItemName = (String)child.getPropertyValue("refDataItem");
				if (!contextDataItemNames.isEmpty() && sortItemName.equals(getLocalDataItemName(contextDataItemNames.get(contextDataItemNames.size() -1).getContextItem(), query, querySet))) { 					
					sortList.add(dataItemRef);
				}
			}
		}		
		// All existing sort items are removed and then re-added from sortList, which is how the
		// new order is applied; any sort item appears only once because the old ones are gone
		// first.
		Iterator<IXQEQueryNode> itChildren = valueSet.getChildrenIterator();
		while(itChildren.hasNext()) {
			IXQEQueryNode child = itChildren.next();
			if (child.getType() == V5NodeTypeEnum.SORTITEM) {
				itChildren.remove();
			}
		}
		for (IXQEQueryNode sortItem: sortList) {
			addChildToParent(valueSet, sortItem);
		}
	}

	/**
	 * Renders a V5 comparison of two identifiers as text using the given comparison subtype; used
	 * to compare a rank data item with the requested count.
	 */
	private String buildFilterExpressionString(final int operatorType, final String lhs, final String rhs) {
		StringBuilder buffer = new StringBuilder();
		IXQEQueryNode comparisonExpr = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
		((V5ComparisonExpression)comparisonExpr).setSubType(operatorType);
		IXQEQueryNode dataItemIdentifier = null;
		
        dataItemIdentifier = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
        ((V5MultiPartIdentifier)dataItemIdentifier).setIdentifier(lhs);
        addChildToParent(comparisonExpr, dataItemIdentifier);

        dataItemIdentifier = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
        ((V5MultiPartIdentifier)dataItemIdentifier).setIdentifier(rhs);
        addChildToParent(comparisonExpr, dataItemIdentifier);
		
		comparisonExpr.writeFormattedText(buffer);
		return buffer.toString();
	}

	/**
	 * Writes the operand followed by "=NULL", so IsEmpty(x) becomes a null test on the expression
	 * written for x.
	 */
	private void visitMDXIsEmpty(MDXIsEmpty node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		visit((AbstractMDXNode) node.getChild(0), querySet,
				contextDataItemNames, ancestortDataItemNames, buffer);
		buffer.append("=");
		buffer.append("NULL");
	}

	/**
	 * Writes "if (c) then (a) else (b)" from the three children in that order.
	 */
	private void visitMDXNumericIIF(MDXNumericIIF node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		buffer.append("if (");
		visit((AbstractMDXNode) node.getChild(0), querySet,
				contextDataItemNames, ancestortDataItemNames, buffer);
		buffer.append(") then (");
		visit((AbstractMDXNode) node.getChild(1), querySet,
				contextDataItemNames, ancestortDataItemNames, buffer);
		buffer.append(") else (");
		visit((AbstractMDXNode) node.getChild(2), querySet,
				contextDataItemNames, ancestortDataItemNames, buffer);
		buffer.append(")");
	}

	/**
	 * Writes NOT(x) around the single operand.
	 */
	private void visitMDXNot(MDXNot node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		buffer.append("NOT");
		buffer.append("(");
		visit((AbstractMDXNode) node.getChild(0), querySet,
				contextDataItemNames, ancestortDataItemNames, buffer);
		buffer.append(")");
	}

	/**
	 * Joins the MDX children with " AND " without surrounding parentheses; children that are not
	 * MDX nodes are skipped.
	 */
	private void visitMDXAnd(MDXAnd node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		for (int i = 0; i < node.getNumberChildren(); i++) {
			IXQEQueryNode child = node.getChild(i);
			if (child instanceof AbstractMDXNode) {
				visit((AbstractMDXNode) child, querySet, contextDataItemNames,
						ancestortDataItemNames, buffer);
				if (i != node.getNumberChildren() - 1) {
					buffer.append(" AND ");
				}
			}
		}
	}

	/**
	 * Joins MDX children with " OR " inside one pair of parentheses, so an OR nested in an AND
	 * keeps its grouping.
	 */
	private void visitMDXOr(MDXOr node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		buffer.append("(");
		for (int i = 0; i < node.getNumberChildren(); i++) {
			IXQEQueryNode child = node.getChild(i);
			if (child instanceof AbstractMDXNode) {
				visit((AbstractMDXNode) child, querySet, contextDataItemNames,
						ancestortDataItemNames, buffer);
				if (i != node.getNumberChildren() - 1) {
					buffer.append(" OR ");
				}
			}
		}
		buffer.append(")");
	}

	/**
	 * Filter(set, condition): the condition must be a boolean expression or
	 * UnsupportedOperationException is thrown. The set's level names stay in the caller's buffer,
	 * while the condition is rendered into its own buffer and becomes a required filter applied
	 * after aggregation.
	 */
	private void visitMDXFilter(MDXFilter node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		IXQEQueryNode booleanExpr = node.getChild(1);
		if (!booleanExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION)) {
			throw new UnsupportedOperationException();
		}
		
		// need to resolve the members in the set, store in the buffer
		visit((AbstractMDXNode)node.getChild(0),querySet, contextDataItemNames, ancestortDataItemNames, buffer);

		// The condition is evaluated in the context of the filtered set, so measures inside it are
		// aggregated at the set's levels rather than only at the caller's context.
		List<ContextDataItem> contextDataItemForValue = rebuildContextDataItemNameList(contextDataItemNames, ancestortDataItemNames, buffer);
		StringBuilder filterExpression = new StringBuilder();
		visit((AbstractMDXNode)booleanExpr, querySet, contextDataItemForValue, ancestortDataItemNames, filterExpression);

		V5DetailFilter detailFilter = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
		detailFilter.setPostAutoAggregation(true);
		detailFilter.setStringPropertyValue("use", STR_REQUIRED);
		IXQEQueryNode filterExpressionNode = nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
		filterExpressionNode.setPropertyValue(STR_EXPRESSION, filterExpression.toString());
		detailFilter.addChild(filterExpressionNode);		
		V5QueryResultDefinition qrd = (V5QueryResultDefinition)querySet.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.QUERYRESULTDEFINITION, false);
		IXQEQueryNode query = querySet.getV5Query(qrd.getRefQueryProperty());
		// If the result definition's query already has a detail filter, a new outer query is
		// created and the filter goes there, so each Filter gets its own query level.
		if (query.getDescendantsOfType(V5NodeTypeEnum.DETAILFILTER, false).length != 0) {
			query = addPushdownQuery(querySet, PUSHDOWNQUERY_V5QUERY_NAME);
		}
		addChildToParent(query, detailFilter);
	}

	/**
	 * Delegates to visitILevel with the node's planning environment.
	 */
	private void visitBaseLevel(BaseLevel node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		ILevel level = node.getLevel();
		visitILevel(level, querySet, contextDataItemNames,
				ancestortDataItemNames, buffer, (PlanningEnvironment)node.getPlanningEnvironment());
	}

	/**
	 * Adds the key of the given level and of every ancestor level below the root to the innermost
	 * query, without projecting them, and prepends each name that is not already in context to the
	 * buffer. Walking upward while prepending leaves the buffer ordered top down; for Year,
	 * Quarter, Month visited from Month on an empty buffer, the result is "year; quarter; month".
	 */
	private void visitILevel(ILevel level, V5QuerySet querySet, 
			List<ContextDataItem> contextDataItemNames, List<ContextDataItem> ancestorDataItemNames,
			StringBuilder buffer, PlanningEnvironment env) 
	{

		if (level instanceof MDXLevelInfo.LevelInfo) {
			level = ((MDXLevelInfo.LevelInfo) level).getLevel();
		}

		// Each level is added to the query before the duplicate check, so levels already in
		// context still get their key data item.
		for (; !level.isRootLevel(); level = level.getPreviousLevel()) {
			ContextDataItem di = addLevelToV5QuerySet(
					(LevelWrapper) level, false, querySet);
			boolean isNewContext = true;
			// remove duplicate levels from context
			List<ContextDataItem> totalContext = new ArrayList<ContextDataItem>();
			totalContext.addAll(contextDataItemNames);
			// Names already present in either context list are not written again, so a set nested
			// under its ancestor does not repeat the ancestor's levels.
			addIfNotExist(ancestorDataItemNames, totalContext);
			for (ContextDataItem existingContext:totalContext) {
				if (existingContext.getContextItem().equals(di.getContextItem())) {
					isNewContext = false;
					break;
				}
			}
			if (isNewContext) {
				if (buffer.length() != 0) {
					buffer.insert(0, "; ");
				}
				buffer.insert(0, di.getContextItem());
			}
		}
	}

	/**
	 * Measures become an aggregated data item whose name is appended to the buffer, computed over
	 * the current context plus any ancestors not already listed; other members only add a member
	 * filter and write nothing.
	 */
	private void visitBaseMember(BaseMember node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestorDataItemNames,
			StringBuilder buffer) {
		List<ContextDataItem> totalContext = new ArrayList<ContextDataItem>();
		totalContext.addAll(contextDataItemNames);
		addIfNotExist(ancestorDataItemNames, totalContext);

		if (node.isMeasure()) {
			String aggrgatedMeasureDataItemRef = addAggregatedMeasureToV5QuerySet(
					node, totalContext, querySet, null);
			buffer.append(aggrgatedMeasureDataItemRef);
			hUseMeasure = true;
		} else {// at the leaf node, add filters to push down
			addMemberDetailFilter(node, querySet);
		}
	}

	/**
	 * Properties become a pass-through data item carried through every query, with its qualified
	 * name appended to the buffer. The expression comes from the property metadata, then from
	 * supplementary metadata, and otherwise, for a caption role on a set with exactly one
	 * projected hierarchy and one projected level, from that level's caption expression.
	 */
	private void visitBaseProperty(BaseProperty node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		List<V5Query> queryList = getOrderedQueryList(querySet);
		IQueryItem metadata = node.getPropertyMetadata();
		if (metadata == null) {
			metadata = node.getSupplementaryMetadata();
		}

		String expr = null;
		
		if (metadata == null) { 
			// Only handle the caption of a single projected level of a single
			// projected hierarchy, otherwise leave the expression unset.
			MDXLevelInfo levelInfo = ((AbstractMDXNode)node.getParent()).getLevelInfo();
			if (levelInfo.getHierarchyInfo().getNumProjectedHierarchies() == 1) { 
				IHierarchy hierarchy = levelInfo.getHierarchyInfo().getProjectedHierarchy(0);
				if (levelInfo.getNumProjectedLevels(hierarchy) == 1) { 
					RoleTypeEnum roleType = (RoleTypeEnum)node.getPropertyValue("propertyRoleType");
					if (roleType != null && roleType == RoleTypeEnum.MEMBER_CAPTION) { 
						ILevel level = levelInfo.getProjectedLevels(hierarchy).get(0);
						level = ((MDXLevelInfo.LevelInfo) level).getLevel();
						expr = ((LevelWrapper)level).getQueryItemExpressionForCaption();
					}
				}
			}
		} else {
			expr = metadata.getExpression();
			if (expr == null) {
				expr = (String) metadata.getProperty("ID");
			}
			// The model string is converted to a query expression through the node's planning
			// environment, whether it came from the expression or from the "ID" property.
			expr = MetadataUtil.extractExpressionFromModelString(expr, (PlanningEnvironment)node.getPlanningEnvironment());
			
		}
		
		HashMap<String, Object> properties = new HashMap<String, Object>();	
		properties.put("aggregate", "none");
		properties.put("rollupAggregate", "none");
		String valueExprDataItemName = addDataItemToPushdownQueries(expr, null, properties, queryList, null);		
        buffer.append(valueExprDataItemName);
	}

	/**
	 * Reference nodes are translated by visiting their definitions in place, so a definition used
	 * twice is translated twice with the context of each use.
	 */
	private void visitMDXCalculatedMemberReference(
			MDXCalculatedMemberReference node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		MDXCalculatedMemberDefinition definition = node.getDefinition();
		visit(definition, querySet, contextDataItemNames, ancestortDataItemNames, buffer);
	}

	private void visitMDXNamedSetReference(
			MDXNamedSetReference node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		MDXNamedSetDefinition definition = node.getDefinition();
		visit(definition, querySet, contextDataItemNames, ancestortDataItemNames, buffer);
	}

	private void visitMDXSetAliasReference(
			MDXSetAliasReference node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		MDXSetAliasDefinition definition = node.getDefinition();
		visit(definition, querySet, contextDataItemNames, ancestortDataItemNames, buffer);
	}

	/**
	 * Writes "lhs op rhs"; starts-with and ends-with are spelled out as V5 keywords, while other
	 * operators use their MDX text.
	 */
	private void visitMDXComparisonOperator(
			MDXComparisonOperator node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		visit((AbstractMDXNode) node.getChild(0), querySet,
				contextDataItemNames, ancestortDataItemNames, buffer);
		buffer.append(' ');
		if (node.getOperatorType() == MDXComparisonOperator.COMP_OP_STARTSWITH) {
			buffer.append("starts with");
		} else if (node.getOperatorType() == MDXComparisonOperator.COMP_OP_ENDSWITH) {
			buffer.append("ends with");
		} else {
			buffer.append(node.getMDXString());			
		}
		buffer.append(' ');
		visit((AbstractMDXNode) node.getChild(1), querySet,
				contextDataItemNames, ancestortDataItemNames, buffer);
	}

	/**
	 * Numeric constants are written with their own formatted text.
	 */
	private void visitMDXNumericConstant(MDXNumericConstant node,
			V5QuerySet querySet, List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		node.writeFormattedText(buffer);
	}

	/**
	 * String constants are quoted with embedded single quotes doubled, so O'Neil becomes
	 * 'O''Neil'.
	 */
	private void visitMDXStringConstant(MDXStringConstant node,
			V5QuerySet querySet, List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		buffer.append(SINGLE_QUOTE);
		buffer.append(escapeSingleQuotes(node.getConstantValue()));
		buffer.append(SINGLE_QUOTE);
	}

	/**
	 * Writes each external value in single quotes, separated by "; ". At least one value is
	 * required, since the first is read without checking hasNext.
	 */
	private void visitMDXParameterStringValue(MDXParameterStringValue node,
			V5QuerySet querySet, List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		List<String> extNames = node.getExternalValues();
		Iterator<String> it = extNames.iterator();
		buffer.append(SINGLE_QUOTE);
		buffer.append(it.next());
		buffer.append(SINGLE_QUOTE);
		while (it.hasNext()) {
			buffer.append("; ");
			buffer.append(SINGLE_QUOTE);
			buffer.append(it.next());
			buffer.append(SINGLE_QUOTE);
		}
	}

	/**
	 * Writes the external values unquoted, separated by "; "; at least one value is required.
	 */
	private void visitMDXParameterNumericValue(MDXParameterNumericValue node,
			V5QuerySet querySet, List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		List<String> extNames = node.getExternalValues();
		Iterator<String> it = extNames.iterator();
		buffer.append(it.next());
		while (it.hasNext()) {
			buffer.append("; ");
			buffer.append(it.next());
		}
	}

	/**
	 * Date-time values are written unquoted like numeric ones, separated by "; ", and at least one
	 * value is required.
	 */
	private void visitMDXParameterDateTimeValue(MDXParameterDateTimeValue node,
			V5QuerySet querySet, List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		List<String> extNames = node.getExternalValues();
		Iterator<String> it = extNames.iterator();
		buffer.append(it.next());
		while (it.hasNext()) {
			buffer.append("; ");
			buffer.append(it.next());
		}
	}

	/**
	 * Boolean values are written as given, separated by "; "; at least one value is required.
	 */
	private void visitMDXParameterBooleanValue(MDXParameterBooleanValue node,
			V5QuerySet querySet, List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		List<String> extNames = node.getExternalValues();
		Iterator<String> it = extNames.iterator();
		buffer.append(it.next());
		while (it.hasNext()) {
			buffer.append("; ");
			buffer.append(it.next());
		}
	}

	/**
	 * Writes "lhs op rhs" with the MDX operator name and no added parentheses.
	 */
	private void visitMDXNumericOperator(MDXNumericOperator node,
			V5QuerySet querySet, List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		visit((AbstractMDXNode) node.getChild(0), querySet,
				contextDataItemNames, ancestortDataItemNames, buffer);
		buffer.append(' ');
		buffer.append(node.getMDXOperatorName());
		buffer.append(' ');
		visit((AbstractMDXNode) node.getChild(1), querySet,
				contextDataItemNames, ancestortDataItemNames, buffer);
	}

	/**
	 * The first pass accepts only current members, default members, Members and measure members as
	 * operands, unwrapping single-element sets, and throws otherwise. The second pass visits the
	 * non-measure operands into the buffer; if a measure is present, its aggregate is computed
	 * over those levels and appended after "; ".
	 */
	private void visitMDXCrossjoin(MDXCrossjoin node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestorDataItemNames, StringBuilder buffer) {
		for (int i = 0; i < node.getNumberChildren(); i++) {
			IXQEQueryNode child = node.getChild(i);
			while (child.getType() == OLAPNodeTypeEnum.MDX_SET
					&& child.getNumberChildren() == 1) {
				child = child.getChild(0);
			}
			if (child.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER
					|| child.getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) {
				// supported as is
			} else if (child.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
				if (((BaseMember) child).getMember() == null
						|| !((BaseMember) child).getMember().isMeasure()) {
					throw new UnsupportedOperationException();
				}
			} else if (child.getType() != OLAPNodeTypeEnum.MDX_MEMBERS) {
				throw new UnsupportedOperationException();
			}
		}
		// If several measure operands appear, only the last one is kept and visited.
		AbstractMDXNode measure = null;
		for (int i = 0; i < node.getNumberChildren(); i++) {
			IXQEQueryNode child = node.getChild(i);
			while (child.getType() == OLAPNodeTypeEnum.MDX_SET
					&& child.getNumberChildren() == 1) {
				child = child.getChild(0);
			}
			if (child.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER
					&& ((BaseMember) child).getMember() != null
					&& ((BaseMember) child).getMember().isMeasure()) {
				measure = (AbstractMDXNode) child;
			} else {
				visit((AbstractMDXNode) child, querySet, contextDataItemNames,
						ancestorDataItemNames, buffer);
			}
		}
		if (measure == null) {
			return;
		}
		
		// get full context
		List<ContextDataItem> totalContext = new ArrayList<ContextDataItem>();	
		totalContext.addAll(contextDataItemNames);
		addIfNotExist(ancestorDataItemNames, totalContext);

		// The buffer now holds the level names written by the operands. For example, Members of
		// Product crossed with a Sales measure on an empty context gives context [product], and
		// the buffer ends as "product; <sales aggregate name>".
		String[] dataItemNames = buffer.toString().split("; "); 

		List<ContextDataItem> contextDataItemForValue = new ArrayList<ContextDataItem>();
		contextDataItemForValue.addAll(totalContext);

		for (String di:dataItemNames) {
			if (di.isEmpty()) {
				continue;
			}
			boolean isExisting = false;
			for (ContextDataItem f:contextDataItemForValue) {
				if (f.getContextItem().equals(di)) {
					isExisting = true;
					break;
				}
			}
			if (!isExisting) {
				contextDataItemForValue.add(new ContextDataItem(di));				
			}
		}
		// removeAll uses ContextDataItem.equals, which compares sort items as well as names, so
		// only ancestor entries that are fully equal are dropped.
		contextDataItemForValue.removeAll(ancestorDataItemNames);

		if (buffer.length() > 0) {
			buffer.append("; ");
		}
		visit(measure, querySet, contextDataItemForValue,
				ancestorDataItemNames, buffer);
	}

	/**
	 * Children of a member is handled as the member itself: child 0 must be a BaseMember, and the
	 * member filter it adds restricts the query.
	 */
	private void visitMDXChildren(MDXChildren node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		visitBaseMember(
				(BaseMember) node.getChild(0), querySet,
				contextDataItemNames, ancestortDataItemNames, buffer);

	}

	/**
	 * An explicit set of members becomes one filter combining an IN test per member, placed on the
	 * outermost query before aggregation. Any non-member element throws; members for which no IN
	 * expression is built are skipped, and when none remain no filter is added. Nothing is written
	 * to the buffer.
	 */
	private void visitMDXSet(MDXSet node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		IXQEQueryNode[] muns = node.getChildren();
		IXQEQueryNode filterExpr = null;
		for (IXQEQueryNode m : muns) {
			if (m.getType() != OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
				throw new UnsupportedOperationException();
			}
			BaseMember member = (BaseMember) m;
			ILevel level = member.getLevel();
			String mun = member.getExternalName();
			String logical = (String)member.getPropertyValue("logical");
			IXQEQueryNode in = DMRMemberLoadQuery.createInExpression(
					nodeFactory, level, mun, logical);
			if (in != null) {
				// combine the member filters of the set
				filterExpr = DMRMemberLoadQuery
						.createLogicalExpression(nodeFactory, in, filterExpr,
								1);
			}
		}
		if (filterExpr == null) {
			return;
		}
		List<V5Query> allQueries = getOrderedQueryList(querySet);
		V5Query query = allQueries.get(allQueries.size() - 1);

		V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory
				.createNode(V5NodeTypeEnum.DETAILFILTER);
		detailFilter.setPostAutoAggregation(false);
		detailFilter.addChild(filterExpr);
		query.addChild(detailFilter);

	}

	/**
	 * Head and Tail rank rows by the ancestor sort order alone: the ordered value expression has
	 * no child, so createRankExpression leaves it out. Head keeps the sort directions and Tail
	 * reverses them; the count defaults to 1.
	 */
	private void visitMDXHeadTailFunction(MDXHeadTailFunction node,
			V5QuerySet querySet, List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer)
	{
		StringBuilder aggregateSetDataItemName = new StringBuilder();
		visit((AbstractMDXNode)node.getChild(0), querySet, contextDataItemNames,
					ancestortDataItemNames, aggregateSetDataItemName);
		StringBuilder constantExpression = new StringBuilder();
		if (node.getNumberChildren() > 1) {
			visit((AbstractMDXNode)node.getChild(1), querySet, contextDataItemNames,
						ancestortDataItemNames, constantExpression);
		} else {
			constantExpression.append(ONE);
		}

		int order = V5OrderedValueExpression.SUBTYPE_ORDER_DESC;
		if (node.getOperatorType() == MDXHeadTailFunction.HEAD) {
			order = V5OrderedValueExpression.SUBTYPE_ORDER_DESC;
		} else {
			order = V5OrderedValueExpression.SUBTYPE_ORDER_ASC;
		}
		V5OrderedValueExpression orderedValueExpr = (V5OrderedValueExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP);
		orderedValueExpr.setSubType(order);

		// The rank and its filter go on a newly added outer query, so they apply to the aggregated
		// rows of the set.
		V5Query query = addPushdownQuery(querySet, PUSHDOWNQUERY_V5QUERY_NAME);
		addTopBottomDetailFilter(orderedValueExpr, constantExpression.toString(), contextDataItemNames, ancestortDataItemNames, query, querySet);
	}

	/**
	 * Returns null when the measure has no aggregate name, otherwise whether its converted V5
	 * subtype equals v5Aggr.
	 */
	private Boolean isSameAggr(Integer v5Aggr, String aggr) {
		if (aggr == null) {
			return null;
		}
		Pair v5AggregateFunctionSubtype = AggregationUtils
				.convertAggregateNameToV5AggregateFunctionSubtype(aggr
						.toLowerCase(), null);
		return v5Aggr.equals(v5AggregateFunctionSubtype.getFirst()) ? true
				: false;
	}

	/**
	 * Three-way check: TRUE or FALSE says whether the measure's own aggregate matches the
	 * summary's aggregate, and null means the check does not apply. Null is returned when no
	 * measure is found, when the set does not project exactly one level of one hierarchy, when a
	 * context item has no data item in the query, or when that hierarchy is already in context.
	 */
	private Boolean measureAggregateSameAggrName(AbstractMDXNode valueExpr,
			String aggregateName, AbstractMDXNode setNode, V5QuerySet querySet,
			V5Query query, List<ContextDataItem> contextToCheck, ILevel[] lvl) {
		Boolean rt = null;
		Pair v5AggregateFunctionSubtype = AggregationUtils
				.convertAggregateNameToV5AggregateFunctionSubtype(aggregateName
						.toLowerCase(), null);
		Integer v5Aggr = (Integer) v5AggregateFunctionSubtype.getFirst();
		IXQEQueryNode node = valueExpr;
		int tp = node.getType();
		// A Value wrapper is looked through, and in a tuple the first measure member decides.
		if (tp == OLAPNodeTypeEnum.MDX_VALUE) {
			node = node.getChild(0);
			tp = node.getType();
		}
		if (tp == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
			BaseMember mb = (BaseMember) node;
			if (mb.isMeasure()) {
				rt = isSameAggr(v5Aggr, getMeasureAggrName(mb.getMember()));
			}
		} else if (tp == OLAPNodeTypeEnum.MDX_TUPLE) {
			for (IXQEQueryNode n : node.getChildren()) {
				tp = n.getType();
				if (tp == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
					BaseMember mb = (BaseMember) n;
					if (mb.isMeasure()) {
						rt = isSameAggr(v5Aggr, getMeasureAggrName(mb
								.getMember()));
						break;
					}
				}
			}
		}
		if (rt == null) {
			return rt;
		}
		MDXLevelInfo levelInfo = setNode.getLevelInfo();
		if (levelInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1) {
			return null;
		}
		IHierarchy hierarchy = levelInfo.getHierarchyInfo()
				.getProjectedHierarchy(0);
		if (levelInfo.getNumProjectedLevels(hierarchy) != 1) {
			return null;
		}
		// lvl is an out parameter; it is filled before the context check, so it can hold a level
		// even when null is returned.
		lvl[0] = levelInfo.getProjectedLevels(hierarchy).get(0);

		// check if hierarchy already in query
		V5Selection select = query.getV5Selection();
		for (ContextDataItem c : contextToCheck) {
			String nm = getLocalDataItemName(c.getContextItem(), query,
					querySet);
			V5DataItem di = select.getDataItemByRefName(nm);
			if (di == null) {
				return null;
			}
			String hierUName = (String) di
					.getPropertyValue(HIERARCHY_UNAME);
			if (hierarchy.getUniqueName().equals(hierUName)) {
				return null;
			}
		}

		return rt;
	}

	/**
	 * Sum-like summaries and Count over a set. The set is visited first to learn its levels, the
	 * value is rendered in the context of those levels, and an aggregate is built whose scope
	 * drops the set's levels so it rolls up over the set's members. The result is one calculated
	 * data item on the outermost query, whose name is appended to the buffer.
	 */
	private void visitAbstractMDXNumericValueFunction(
			AbstractMDXNumericValueFunction node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestorDataItemNames, StringBuilder buffer) {
		AbstractMDXNode valueExpr = null;
		String aggregateName = null;
		String valueExprStr = null;
		String[] dataItemNames = null;

		// Ranked sets as the aggregated set are rejected before anything is added to the queries.
		if (node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION
				|| node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION) {
			throw new UnsupportedOperationException();
		}
		// get full context
		List<ContextDataItem> totalContext = new ArrayList<ContextDataItem>();	
		totalContext.addAll(contextDataItemNames);
		addIfNotExist(ancestorDataItemNames, totalContext);

		// need to resolve the members in the set, store in the buffer
		StringBuilder aggregateSetDataItemName = new StringBuilder();
		// The set writes its level names into its own buffer, so they can be split into
		// dataItemNames without mixing with the caller's buffer.
		visit((AbstractMDXNode)node.getChild(0),querySet, contextDataItemNames, ancestorDataItemNames, aggregateSetDataItemName);
		if (aggregateSetDataItemName.length() > 0) {
			dataItemNames = aggregateSetDataItemName.toString().split("; "); 
		}

		List<ContextDataItem> contextDataItemForValue = rebuildContextDataItemNameList(contextDataItemNames, ancestorDataItemNames, aggregateSetDataItemName);

		List<V5Query> allQueries = getOrderedQueryList(querySet);
		V5Query query = allQueries.get(allQueries.size() - 1);

		Boolean bAggregateSameAsMeasureAggr = null;
		if (node.getType() == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION) {
			aggregateName = ((MDXSummaryFunction) node).getMDXSummaryString();
			valueExpr = (AbstractMDXNode) node.getChild(1);
			StringBuilder valueExprDataItemName = new StringBuilder();
			// A constant value is stored once in the innermost query with a minimum aggregate
			// rather than being visited.
			if (isConstant(valueExpr)) {
				valueExprStr = addConstantMeasureToV5QuerySet(valueExpr,
						querySet);
			} else {
				List<ContextDataItem> contextDIs = contextDataItemForValue;
				ILevel[] lvl = { null };
				// The aggregate comparison is only attempted without a custom value refiner;
				// otherwise it stays null and neither special case applies.
				if (getCustomValueRefiner(querySet) == null) {
					List<ContextDataItem> contextToCheck = new ArrayList<ContextDataItem>(
							contextDataItemForValue);
					contextToCheck.addAll(ancestorDataItemNames);
					bAggregateSameAsMeasureAggr = measureAggregateSameAggrName(
							valueExpr, aggregateName, (AbstractMDXNode) node
									.getChild(0), querySet, query,
							contextToCheck, lvl);
				}
				// When the aggregates differ, the set's level chain is added again and its names
				// join the value's context, so the measure is first computed per member of the set
				// and then rolled up by the summary's own aggregate.
				if (Boolean.FALSE.equals(bAggregateSameAsMeasureAggr)) {
					StringBuilder feedBack = new StringBuilder();
					visitILevel(lvl[0], querySet, contextDataItemNames,
							ancestorDataItemNames, feedBack,
							(PlanningEnvironment) node.getPlanningEnvironment());
					contextDIs = new ArrayList<ContextDataItem>(
							contextDataItemForValue);
					String[] newDataItemNames = feedBack.toString()
							.split("; ");
					for (String newDI : newDataItemNames) {
						if (!newDI.isEmpty()) {
							contextDIs.add(new ContextDataItem(newDI));
						}
					}
				}
				visit(valueExpr, querySet, contextDIs, ancestorDataItemNames,
						valueExprDataItemName);
				valueExprStr = valueExprDataItemName.toString();
			}
		} else if (node.getType() == OLAPNodeTypeEnum.MDX_COUNT) {
			MDXCount nodeAsMdxCount = (MDXCount) node;
			// Count including empty members is a total of 1 over the set's context and ancestors,
			// in other words a row count.
			if (nodeAsMdxCount.includeEmpty()) {
				aggregateName = "total";
				List<ContextDataItem> scope = new ArrayList<ContextDataItem>();
				scope.addAll(contextDataItemForValue);
				scope.addAll(ancestorDataItemNames);
				V5ValueSummaryFunction rowCount = createValueSummaryExpression(
						aggregateName, ONE, scope, query, querySet);
				StringBuilder rowCountString = new StringBuilder();
				rowCount.writeFormattedText(rowCountString);
				valueExprStr = rowCountString.toString();
			} else {
				aggregateName = "COUNT";
				// Otherwise Count counts the set's innermost level key, the last name the set
				// wrote; this requires the set to have written at least one name.
				valueExprStr = dataItemNames[dataItemNames.length - 1];
			}
		} else {
			throw new UnsupportedOperationException();
		}
		
		// A qualified pushdown name is shortened to its local single-part name in the outermost
		// query, so the aggregate refers to a column of that query; unparseable text is left as it
		// is.
		if (valueExprStr.startsWith(PUSHDOWNQUERY_2PARTS_DI_NAME)) {
			try {
				UniqueNameParser.parse(valueExprStr);
				valueExprStr = UniqueNameGenerator.createSingleNamePart(
						getLocalDataItemName(valueExprStr, query, querySet));
			} catch (UniqueNameParserException e) {
				//ok to ignore
			}
		}

		// When the set wrote levels, the scope is the full context minus those levels. For
		// example, context [year] with a set over [month] gives scope [year], one value per year
		// summed over its months. Without set levels the scope is the current context, plus
		// ancestors when the aggregates differ.
		List<ContextDataItem> scope = new ArrayList<ContextDataItem>();		
		if (dataItemNames != null && dataItemNames.length > 0) { //means it's using set as operands
			List<String> setDataItemNames = Arrays.asList(dataItemNames);
			for (ContextDataItem aContext:totalContext) {
				if (!setDataItemNames.contains(aContext.getContextItem())) {
					scope.add(aContext);
				}
			}
		}else {
			scope.addAll(contextDataItemNames);
			if (Boolean.FALSE.equals(bAggregateSameAsMeasureAggr)) {
				scope.addAll(ancestorDataItemNames);
			}
		}
		String exprStr = null;
		String suff = null;
		// When the measure already aggregates the same way, its data item is reused as is and only
		// the suffix records the aggregate name.
		if (Boolean.TRUE.equals(bAggregateSameAsMeasureAggr)) {
			exprStr = valueExprStr;
			suff = aggregateName;
		} else {
			V5ValueSummaryFunction aggrExpression = createValueSummaryExpression(
					aggregateName, valueExprStr, scope, query, querySet);
			StringBuilder summaryFunctionExpressionString = new StringBuilder();
			aggrExpression.writeFormattedText(summaryFunctionExpressionString);
			exprStr = summaryFunctionExpressionString.toString();
			suff = aggrExpression.getNativeName();
		}
		
		// query is the last element of allQueries, so this list holds only that outermost query.
		List<V5Query> queryList = new ArrayList<V5Query>();
		int i = 0;
		for (; i < allQueries.size(); i++) {
			if (query == allQueries.get(i)) {
				break;
			}
		}
		for (; i < allQueries.size(); i++) {
			queryList.add(allQueries.get(i));
		}
		
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("aggregate", "calculated");
		String dataItemName = addDataItemToPushdownQueries(exprStr,suff, properties, queryList, null);
		buffer.append(dataItemName);
	}

	/**
	 * Appends ancestor items whose names are not yet in totalContext, comparing by name only, so
	 * the first occurrence of a name wins and the order is kept.
	 */
	private static void addIfNotExist(
			List<ContextDataItem> ancestorDataItemNames,
			List<ContextDataItem> totalContext) {
		for(ContextDataItem itemX: ancestorDataItemNames) {
			boolean found = false;
			for(ContextDataItem itemY: totalContext) {
				if (itemX.getContextItem().equals(itemY.getContextItem())) {
					found = true;
					break;
				}
			}
			if (!found) {
				totalContext.add(itemX);
			}
		}
	}
	/**
	 * Except(set1, set2): set1 is built in the main query set and set2 in a deep copy taken before
	 * either is visited, so set2 starts from the same state. The copy's queries are renamed and
	 * moved into the main set, and set1's outermost query gets a NOT IN filter over the rows of
	 * the two sides' sort columns.
	 */
	private void visitMDXExcept(MDXExcept node, V5QuerySet querySet,
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		V5QuerySet exceptQuerySet = (V5QuerySet)nodeFactory.deepCopyNode(querySet);
		
		visit((AbstractMDXNode) node.getChild(0), querySet, contextDataItemNames, ancestortDataItemNames, buffer);
		
		// Both operands write into the same buffer, so the caller sees the level names of both
		// sides.
		visit((AbstractMDXNode) node.getChild(1), exceptQuerySet, contextDataItemNames, ancestortDataItemNames, buffer);

		// The new name prefix uses the combined query count; with two queries on each side,
		// PushdownQuery0 in the copy becomes EXCEPT4PushdownQuery0.
		int index = exceptQuerySet.getChildrenOfType(V5NodeTypeEnum.QUERY).length + querySet.getChildrenOfType(V5NodeTypeEnum.QUERY).length;
		String newName = "EXCEPT" + index + PUSHDOWNQUERY_V5QUERY_NAME; 
		
		//Generating Query with new Names
		V5SpecificationGeneration visitor = new V5SpecificationGeneration();
		visitor.visit(exceptQuerySet);
		String queryString = visitor.dumpToString();
		// The copy is renamed by text replacement on its serialised specification, which renames
		// queries and every reference to them in one step.
		queryString = queryString.replaceAll(PUSHDOWNQUERY_V5QUERY_NAME, newName);
		
		Document customSetQueryDocument;
		try {
			// The reader is borrowed from a pool and returned in finally even when parsing fails;
			// any failure is reported as UnsupportedOperationException.
			SAXReader xmlReader = XQESAXReaderPool.getInstance().borrowReader();
			try {
				customSetQueryDocument = xmlReader.read(new ByteArrayInputStream(queryString.getBytes(UTF8)));
			} finally {
				if (xmlReader != null) {
					XQESAXReaderPool.getInstance().returnReader(xmlReader);
				}
			}
		} catch (Exception e) {
			throw new UnsupportedOperationException();
		}
		Element rootElement = customSetQueryDocument.getRootElement();
		Element querySetElement = rootElement.element("querySet");

		V5QuerySet v5SubSetQuerySet = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
		v5SubSetQuerySet.capture(environment, querySetElement);		
		
		// The captured query set is indexed before its queries are looked up below.
		v5SubSetQuerySet.addToIndex();
	
		List<V5Query> queriesOp1 = getOrderedQueryList(querySet);
		V5Query queryOp1 = queriesOp1.get(queriesOp1.size() -1);
		
		List<V5Query> queriesOp2 = getOrderedQueryList(v5SubSetQuerySet);
		V5Query queryOp2 = queriesOp2.get(queriesOp2.size() -1);
		
		ArrayList<String> op1DIs = new ArrayList<String>();
		ArrayList<String> op2DIs = new ArrayList<String>();
		
		// Each sort item of every ancestor and context level yields a pair of fully qualified
		// names, one in set1's outermost query and one, with the renamed expression, in set2's
		// outermost query, so the two lists line up position by position.
		for (DMRPushdownQueryGenerator.ContextDataItem cDI:ancestortDataItemNames) {
			for (Pair sortExpr:cDI.getSortItems()) {
				String expr = (String)sortExpr.getFirst();
				String op1DiName = getLocalDataItemName(expr, queryOp1, querySet);
				op1DiName = UniqueNameGenerator.appendUniqueName(UniqueNameGenerator.createSingleNamePart(queryOp1.getRootQueryName()), op1DiName);					
				String op2DiName = getLocalDataItemName(expr.replaceAll(PUSHDOWNQUERY_V5QUERY_NAME, newName), queryOp2, v5SubSetQuerySet);
				op2DiName = UniqueNameGenerator.appendUniqueName(UniqueNameGenerator.createSingleNamePart(queryOp2.getRootQueryName()), op2DiName);					
				op1DIs.add(op1DiName);
				op2DIs.add(op2DiName);
			}
		}
				
		for (DMRPushdownQueryGenerator.ContextDataItem cDI:contextDataItemNames) {
			for (Pair sortExpr:cDI.getSortItems()) {
				String expr = (String)sortExpr.getFirst();
				String op1DiName = getLocalDataItemName(expr, queryOp1, querySet);
				op1DiName = UniqueNameGenerator.appendUniqueName(UniqueNameGenerator.createSingleNamePart(queryOp1.getRootQueryName()), op1DiName);					
				String op2DiName = getLocalDataItemName(expr.replaceAll(PUSHDOWNQUERY_V5QUERY_NAME, newName), queryOp2, v5SubSetQuerySet);
				op2DiName = UniqueNameGenerator.appendUniqueName(UniqueNameGenerator.createSingleNamePart(queryOp2.getRootQueryName()), op2DiName);					
				op1DIs.add(op1DiName);
				op2DIs.add(op2DiName);
			}
		}
		// Produces ROW(a1, a2) NOT IN (b1, b2), which keeps the rows of set1 whose sort columns do
		// not appear in set2.
		StringBuilder joinExpr = new StringBuilder();
		joinExpr.append("ROW(");
		for (int i = 0 ; i<op1DIs.size(); i++) {
			String diName = op1DIs.get(i);
			joinExpr.append(diName);
			if (i<op1DIs.size() -1) {
				joinExpr.append(", ");
			}
		}
		joinExpr.append(") NOT IN (");
		for (int i = 0 ; i<op2DIs.size(); i++) {
			String diName = op2DIs.get(i);
			joinExpr.append(diName);
			if (i<op2DIs.size() -1) {
				joinExpr.append(", ");
			}
		}
		joinExpr.append(")");
		
		V5DetailFilter detailFilter = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
		IXQEQueryNode filterExpressionNode = nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
		filterExpressionNode.setPropertyValue(STR_EXPRESSION, joinExpr.toString());		
		detailFilter.addChild(filterExpressionNode);
		detailFilter.setPostAutoAggregation(false);
		queryOp1.addChild(detailFilter);
				
		// Each query of set2 is inserted at position 0, so they end up ahead of the existing
		// queries in reverse of this loop's order.
		for(IXQEQueryNode aExceptQuery: v5SubSetQuerySet.getChildrenOfType(V5NodeTypeEnum.QUERY)) {			
			querySet.addChild(aExceptQuery.detach(), 0);
		}		
	}
	
	/**
	 * A level's key data item name, usually the two-part name, together with its sort keys as
	 * pairs of data item name and sort order text. equals and hashCode use both fields and require
	 * a non-null name; getSortItems returns the live list.
	 */
	public static class ContextDataItem {
		private String contextItem = null;
		private List<Pair> sortItems = new ArrayList<Pair>(); // name, sort value

		public ContextDataItem(String dataItemName) {
			contextItem = dataItemName;
		}

		public String getContextItem() {
			return contextItem;
		}

		public void setContextItem(String name) {
			contextItem = name;
		}

		public List<Pair> getSortItems() {
			return sortItems;
		}

		public void addSortItem(Pair sortItem) {
			sortItems.add(sortItem);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ContextDataItem) {
				ContextDataItem other = (ContextDataItem)obj;
				return getContextItem().equals(other.getContextItem()) &&
					getSortItems().equals(other.getSortItems());
			}
			return false;
		}

		@Override
		public int hashCode() {
			return getContextItem().hashCode() + getSortItems().hashCode();
		}
	}

	/**
	 * Uses the V5 aggregate attribute of a MeasureWrapper, falling back to the measure's regular
	 * aggregate in V5 form whenever AggregationUtils.isNoneCalculatedOrAutomaticAggregate returns
	 * true for that attribute.
	 */
	private String getMeasureAggrName(IMember measure) {
		String aggregateName = null;
		if (measure instanceof MeasureWrapper) {
			aggregateName = ((MeasureWrapper) measure)
					.getV5AggregateAttribute();
		}
		if (AggregationUtils
				.isNoneCalculatedOrAutomaticAggregate(aggregateName)) {
			aggregateName = measure.getRegularAggregate().toV5Type();
		}
		return aggregateName;
	}

	/**
	 * Turns a measure into an aggregated data item. The raw measure expression goes into the
	 * innermost query, optionally wrapped in coalesce with 0, then an aggregate over the given
	 * context is added to every query under the measure's unique name as identifier. The aggregate
	 * is projected only when it is not yet projected and all context items are. Returns the
	 * qualified name of the aggregate in the outermost query.
	 */
	public String addAggregatedMeasureToV5QuerySet(BaseMember measureMember,
			List<ContextDataItem> contextDataItems, V5QuerySet querySet,
			V5QueryOverTabularStream.ParameterContainer hdl) {
		List<V5Query> queryList = getOrderedQueryList(querySet);
		V5Query query = queryList.get(0);

		IMember measure = measureMember.getMember();

		// Measure info is registered before the data item is created, so
		// assignMeasureInfoToDataItem and the reuse check in addDataItemToPushdownQueries can use
		// it.
		addMeasureInfo(measureMember, querySet, contextDataItems);

		String expr = (String) measure
				.getProperty("expression");
		// The measure's expression property is preferred; its unique ID is used when there is
		// none.
		if (expr == null) {
			expr = measure.getUniqueID();
		}
		expr = MetadataUtil.extractExpressionFromModelString(
				expr, environment);

		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("aggregate", "calculated");
		String dataItemName = addDataItemToPushdownQueries(expr, REF_MEASURE,
				properties, queryList.subList(0, 1), null);
		dataItemName = getLocalDataItemName(dataItemName, query, querySet);
		assignMeasureInfoToDataItem(dataItemName, query);

		IDataSourceCapabilities providerCapabilities = ProviderCapabilites
				.getInstance().getOrAddProviderCapabilities(PROVIDER_KEY);
		boolean useCoalesce = providerCapabilities
				.isSupported("enableCoalesceRankInPushDownMode")
				|| providerCapabilities
						.isSupported("enableCoalesceFilterInPushDownMode");

		// Coalescing requires one of the two provider capabilities and is turned off when the
		// provider reports "null" as its null comparison operator.
		String nullComparison = providerCapabilities.getStringValue(
				"null.comparison.operator", null);
		if (useCoalesce && nullComparison != null
				&& nullComparison.equals("null")) {
			useCoalesce = false;
		}

		if (useCoalesce) {
			dataItemName = addCoalesceDataItem(UniqueNameGenerator
					.createSingleNamePart(dataItemName), queryList.subList(0, 1));
			dataItemName = getLocalDataItemName(dataItemName, query, querySet);
		}

		String aggregateName = getMeasureAggrName(measure);
		IXQEQueryNode aggrExpression = ((MeasureWrapper) measure)
				.getBinaryExpression();
		// Without a binary expression the aggregate summarises the raw column over the context;
		// with one, AggregateExpressionBuilder builds it, and the cast that follows requires a
		// V5ValueSummaryFunction result.
		if (aggrExpression == null) {
			String valueExprString = UniqueNameGenerator
					.createSingleNamePart(dataItemName);
			aggrExpression = createValueSummaryExpression(aggregateName,
					valueExprString, contextDataItems, query, querySet);
		} else {
			AggregateExpressionBuilder builder = new AggregateExpressionBuilder(
					environment);
			aggrExpression = builder.generateAggregateExpression(
					aggregateName, aggrExpression);
		}

		StringBuilder buffer = new StringBuilder();
		aggrExpression.writeFormattedText(buffer);
		expr = buffer.toString();
		properties.clear();
		properties.put("aggregate", "calculated");
		properties.put("identifier", measure
				.getUniqueName());
		
		dataItemName = addDataItemToPushdownQueries(expr,
				((V5ValueSummaryFunction) aggrExpression).getNativeName(),
				properties, queryList, null);

		V5QueryResultDefinition qrd = (V5QueryResultDefinition) querySet
				.getFirstDescendantOfTypeOrdered(
						V5NodeTypeEnum.QUERYRESULTDEFINITION, false);
		V5Query qrdQuery = qrd.getV5Query();

		IXQEQueryNode dataItemRef = null;
		IXQEQueryNode groupBody = qrd.getFirstDescendantOfTypeOrdered(
				V5NodeTypeEnum.GROUPBODY, false);
		
		boolean isProjected = false;
		IXQEQueryNode[] projectedDataItems = groupBody.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, false);
		String refDataItemName = getLocalDataItemName(dataItemName, qrdQuery, querySet);
		for (IXQEQueryNode projectedDataItem : projectedDataItems) {
			if (refDataItemName.equals(((V5DataItemRef)projectedDataItem).getDataItemRefProperty())) {
				isProjected = true;
				break;
			}
		}
		
		// A measure whose context includes a level that is not projected is still computed but not
		// projected; both branches return the same name.
		if (!isProjected) {
			boolean allContextDataItemsAreProjected = true;
			for (ContextDataItem cntxt : contextDataItems) {
				isProjected = false;
				String contextDataItemName = getLocalDataItemName(cntxt.contextItem, qrdQuery, querySet);
				for (IXQEQueryNode projectedDataItem : projectedDataItems) {
					if (contextDataItemName.equals(((V5DataItemRef)projectedDataItem).getDataItemRefProperty())) {
						isProjected = true;
						break;
					}
				}
				if (!isProjected) {
					allContextDataItemsAreProjected = false;
					break;
				}
			}
			if (allContextDataItemsAreProjected) {
				dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
				dataItemRef.setPropertyValue("refDataItem", getLocalDataItemName(dataItemName, qrdQuery, querySet));
				addChildToParent(groupBody, dataItemRef);
			}
			return dataItemName;			
		} else {
			return dataItemName;
		}
	}

	/**
	 * Writes the constant into the innermost query only, with aggregate "minimum", and returns its
	 * qualified name.
	 */
	public String addConstantMeasureToV5QuerySet(
			AbstractMDXNode constantMeasure, V5QuerySet querySet) {
		List<V5Query> queryList = getOrderedQueryList(querySet);
		V5Query query = queryList.get(0);

		StringBuilder buffer = new StringBuilder();
		constantMeasure.writeFormattedText(buffer);

		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("aggregate", "minimum");
		String dataItemName = addDataItemToPushdownQueries(buffer.toString(),
				REF_MEASURE, properties, queryList.subList(0, 1), null);
		return dataItemName;
	}

	/**
	 * Tags the data item with the refiner's current measure info unless it already has some, so
	 * the first measure to create an item keeps it; the item must exist in the query's selection.
	 */
	private static void assignMeasureInfoToDataItem(String dataItemName,
			V5Query query) {
		DMRCustomValueRefiner cvRefiner = getCustomValueRefiner((V5QuerySet) query
				.getParent());
		if (cvRefiner != null) {
			V5DataItem di = query.getV5Selection().getDataItemByRefName(
					dataItemName);
			if (di.getPropertyValue("measureInfo") == null) {
				di.setPropertyValue("measureInfo",
						cvRefiner.getMeasureInfoFromStack());
			}
		}
	}

	/**
	 * Passes the measure and the names of its context items to the refiner; no-op without one.
	 */
	private static void addMeasureInfo(BaseMember measureMember,
			V5QuerySet querySet, List<ContextDataItem> contextDataItems) {
		DMRCustomValueRefiner cvRefiner = getCustomValueRefiner(querySet);
		if (cvRefiner != null) {
			List<String> contextDataItemNames = new ArrayList<String>();
			for (ContextDataItem ct : contextDataItems) {
				contextDataItemNames.add(ct.getContextItem());
			}
			cvRefiner.addMeasureInfo(measureMember, contextDataItemNames);
		}
	}

	/**
	 * Makes a data item name local to the given query. Unparseable names and names without exactly
	 * two parts are returned unchanged; a name qualified with this query returns its second part.
	 * Otherwise a query whose data item has the name as expression is found and the search
	 * continues from that item. For example, asking for PushdownQuery0's column3 in
	 * PushdownQuery1, where column2's expression is that name, returns column2.
	 */
	public static String getLocalDataItemName(String diName, V5Query query,
			V5QuerySet querySet) {
		try {
			String[] parts = UniqueNameParser.parse(diName);
			if (parts.length != 2) {
				return diName;
			}
			if (parts[0].equals(query.getV5QueryName())) {
				return parts[1];
			}

			List<V5Query> queries = getOrderedQueryList(querySet);
			for (int i = 0; i < queries.size(); i++) {
				String resultName = queries.get(i)
						.getV5Selection().getDataItemNameByExpressionStr(
								diName);
				if (resultName != null) {
					String queryName = queries.get(i).getRootQueryName();
					if (queryName.equals(query.getRootQueryName())) {
						return resultName;
					}
					// The match lies in another query, so the search restarts with that query's
					// qualified item name and follows pass-through items outward until it reaches
					// the target query.
					diName = UniqueNameGenerator.appendUniqueName(UniqueNameGenerator.createSingleNamePart(queryName), resultName);
					return getLocalDataItemName(diName, query, querySet);
				}
			}
			return diName;
		} catch (UniqueNameParserException e) {
			return diName;
		}
	}

	/**
	 * Adds a level from explicit key, caption and property expressions to every query and projects
	 * all of them, setting the level's unique name as identifier on the innermost key item. Unlike
	 * addLevelToV5QuerySet, it adds no sort items and no hierarchy name, and the caption is
	 * skipped only when null.
	 */
	public ContextDataItem addLevelToV5QuerySetExplicit(
			LevelWrapper metadata, V5QuerySet querySet,
			String keyExpressionStr, String captionExpressionStr,
			List<String> levelPros) {
		V5QueryResultDefinition qrd = (V5QueryResultDefinition) querySet
				.getFirstDescendantOfTypeOrdered(
						V5NodeTypeEnum.QUERYRESULTDEFINITION, false);
		List<V5Query> queryList = getOrderedQueryList(querySet);

		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("aggregate", "none");
		properties.put("rollupAggregate", "none");

		// 1. add key
		String levelKeyDataItem = addDataItemToPushdownQueries(
				keyExpressionStr, null, properties, queryList, metadata);
		String localLevelKeyDataItem = getLocalDataItemName(levelKeyDataItem, queryList.get(0), querySet);
		IXQEQueryNode selection = queryList.get(0)
				.getFirstDescendantOfTypeOrdered(
						V5NodeTypeEnum.SELECTION, false);
		IXQEQueryNode dataItem = ((V5Selection) selection)
				.getDataItemByRefName(localLevelKeyDataItem);
		dataItem.setPropertyValue("identifier",
				metadata.getUniqueName());
		ContextDataItem levelDataItem = new ContextDataItem(levelKeyDataItem);

		// 2. project
		V5Query query = qrd.getV5Query();
		IXQEQueryNode dataItemRef = null;
		IXQEQueryNode groupBody = qrd
				.getFirstDescendantOfTypeOrdered(
						V5NodeTypeEnum.GROUPBODY, false);
		dataItemRef = nodeFactory
				.createNode(V5NodeTypeEnum.DATAITEMREF);
		dataItemRef.setPropertyValue("refDataItem",
				getLocalDataItemName(levelKeyDataItem, query, querySet));
		addChildToParent(groupBody, dataItemRef);

		// add caption
		if (captionExpressionStr != null) {
			String captionKeyDataItem = addDataItemToPushdownQueries(
					captionExpressionStr, null, properties, queryList, metadata);
			dataItemRef = nodeFactory
					.createNode(V5NodeTypeEnum.DATAITEMREF);
			dataItemRef
					.setPropertyValue("refDataItem",
							getLocalDataItemName(captionKeyDataItem, query, querySet));
			addChildToParent(groupBody, dataItemRef);
		}

		// add property
		for (int i = 0; i < levelPros.size(); i++) {
			String propItemExpr = levelPros.get(i);
			String propDataItem = addDataItemToPushdownQueries(propItemExpr, null, properties,
					queryList, metadata);
			dataItemRef = nodeFactory
					.createNode(V5NodeTypeEnum.DATAITEMREF);
			dataItemRef.setPropertyValue("refDataItem",
					getLocalDataItemName(propDataItem, query, querySet));
			addChildToParent(groupBody, dataItemRef);
		}
		return levelDataItem;
	}

	/**
	 * Adds a level's key to the queries and returns it as a context item; other metadata types
	 * return null. Without bProject, only the innermost query gets the key. With bProject, every
	 * query gets it, it is projected, and unless the query set has a customValuePushDown property
	 * the caption and sort items are added and recorded on the returned item.
	 */
	public ContextDataItem addLevelToV5QuerySet(
			LevelWrapper metadata, boolean bProject, V5QuerySet querySet) {
		ContextDataItem levelDataItem = null;
		String levelKeyDataItem = null;
		String captionKeyDataItem = null;
		if (metadata.getObjectType() == MetadataType.LEVEL) {
			V5QueryResultDefinition qrd = (V5QueryResultDefinition) querySet
					.getFirstDescendantOfTypeOrdered(
							V5NodeTypeEnum.QUERYRESULTDEFINITION, false);
			List<V5Query> queryList = getOrderedQueryList(querySet);

			String keyExpressionStr = metadata.getQueryItemExpressionForKey();
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("aggregate", "none");
			properties.put("rollupAggregate", "none");
			if (!bProject) {
				// add key
				levelKeyDataItem = addDataItemToPushdownQueries(keyExpressionStr,null, properties, queryList.subList(0, 1), metadata);
				String localLevelKeyDataItem = getLocalDataItemName(levelKeyDataItem, queryList.get(0), querySet);
				IXQEQueryNode selection = queryList.get(0).getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.SELECTION, false);
				IXQEQueryNode dataItem = ((V5Selection) selection).getDataItemByRefName(localLevelKeyDataItem);
				// The identifier and hierarchy name tag the key item so
				// measureAggregateSameAggrName can find which hierarchy a context item belongs to.
				dataItem.setPropertyValue("identifier", metadata.getUniqueName());
				dataItem.setPropertyValue(HIERARCHY_UNAME, metadata.getHierarchy().getUniqueName());

				return new ContextDataItem(levelKeyDataItem);
			} 

			// 1. add key
			levelKeyDataItem = addDataItemToPushdownQueries(keyExpressionStr, null, properties, queryList, metadata);
			String localLevelKeyDataItem = getLocalDataItemName(levelKeyDataItem, queryList.get(0),	querySet);
			IXQEQueryNode selection = queryList.get(0).getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.SELECTION, false);
			IXQEQueryNode dataItem = ((V5Selection) selection).getDataItemByRefName(localLevelKeyDataItem);
			dataItem.setPropertyValue("identifier", metadata.getUniqueName());
			dataItem.setPropertyValue(HIERARCHY_UNAME, metadata.getHierarchy().getUniqueName());

			levelDataItem = new ContextDataItem(levelKeyDataItem);

			// 2. project
			V5Query query = qrd.getV5Query();
			IXQEQueryNode dataItemRef = null;
			IXQEQueryNode groupBody = qrd.getFirstDescendantOfTypeOrdered(
					V5NodeTypeEnum.GROUPBODY, false);
			dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
			dataItemRef.setPropertyValue("refDataItem", getLocalDataItemName(levelKeyDataItem, query, querySet));
			addChildToParent(groupBody, dataItemRef);
			
			// add caption
			Object bFlag = querySet
					.getPropertyValue("customValuePushDown");
			if (bFlag == null) {
				String captionExpressionStr = metadata
						.getQueryItemExpressionForCaption();
				// The caption is only added when its expression differs from the key's, so a level
				// whose caption is its key gets one data item.
				if (!captionExpressionStr.equals(keyExpressionStr)) {
					captionKeyDataItem = addDataItemToPushdownQueries(
							captionExpressionStr, null, properties, queryList,
							metadata);
					dataItemRef = nodeFactory
							.createNode(V5NodeTypeEnum.DATAITEMREF);
					dataItemRef
							.setPropertyValue("refDataItem",
									getLocalDataItemName(captionKeyDataItem, query, querySet));
					addChildToParent(groupBody, dataItemRef);
				}

				// Sort keys come from getSort; a key given as an ISortItem gets its own data item,
				// while names are used directly. Each becomes a sort item on the value set and is
				// stored on the context item for later rank and except expressions.
				List<Pair> sortItems = getSort(environment, metadata,
						levelKeyDataItem, captionKeyDataItem);
				for (Pair sort : sortItems) {
					String sortDataItem = null;
					if (sort.getFirst() instanceof ISortItem) {
						ISortItem sortItem = (ISortItem) sort.getFirst();
						String sortItemExpr = getSortItemExpression(
								environment, metadata.getConnection(),
								sortItem);
						sortDataItem = addDataItemToPushdownQueries(
								sortItemExpr, null, properties, queryList,
								metadata);
					} else {
						sortDataItem = (String) sort.getFirst();
					}

					dataItemRef = nodeFactory
							.createNode(V5NodeTypeEnum.SORTITEM);
					dataItemRef.setPropertyValue("refDataItem", getLocalDataItemName(sortDataItem, query, querySet));
					dataItemRef.setPropertyValue("sortOrder", sort.getSecond());
					addChildToParent(groupBody.getParent(), dataItemRef);
					Pair aSortItem = new Pair();
					aSortItem.setFirst(sortDataItem);
					aSortItem.setSecond(sort.getSecond());
					levelDataItem.addSortItem(aSortItem);
				}
			}
		}
		return levelDataItem;
	}

	/**
	 * With a result definition, starts at its referenced query and follows each query's first
	 * referenced source query inward, prepending, so the list runs innermost first and ends with
	 * the result definition's query.
	 */
	public static List<V5Query> getOrderedQueryList(V5QuerySet querySet) {
		List<V5Query> queryList = new ArrayList<V5Query>();
		V5QueryResultDefinition qrd = (V5QueryResultDefinition) querySet
				.getFirstChildByType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		if (qrd == null) {
			// without a result definition, rebuild the order from the query references
			IXQEQueryNode[] queries = querySet
					.getDescendantsOfType(V5NodeTypeEnum.QUERY, false);
			// Without a result definition, a query that references another is inserted at the
			// position of the query it references, or at the end if that one is not listed yet; a
			// query without references goes to the front.
			for (IXQEQueryNode query : queries) {
				Set<String> queryRefs = ((V5Query) query).getV5Source()
						.getReferencedQueries();
				if (queryRefs != null) {
					// find where to put this inside the list
					int i = 0;
					for (; i < queryList.size(); i++) {
						String queryName = queryList.get(i).getRootQueryName();
						queryName = UniqueNameGenerator
								.createSingleNamePart(queryName);
						if (queryName.equals(queryRefs.iterator().next())) {
							break;
						}
					}
					queryList.add(i, (V5Query) query);
				} else {
					queryList.add(0, (V5Query) query);
				}
			}
			return queryList;
		}

		String queryName = qrd.getRefQueryProperty();
		V5Query query = querySet.getV5Query(queryName);
		queryList.add(query);
		Set<String> queryRefs = query.getV5Source().getReferencedQueries();
		while (queryRefs != null) {
			queryName = queryRefs.iterator().next();
			query = querySet.getV5Query(queryName);
			queryList.add(0, query);
			queryRefs = query.getV5Source().getReferencedQueries();
		}
		return queryList;
	}

	/**
	 * Places an expression in each listed query in order and returns the qualified name in the
	 * last one, or null for an empty list. In each query an item with that expression is reused,
	 * or a new item named "column" plus the selection size plus the suffix is made; the next query
	 * then looks for the qualified name of this item. For example, with three items in
	 * PushdownQuery0, a new expression becomes column3 there and PushdownQuery1 gets an item whose
	 * expression is that name.
	 */
	public String addDataItemToPushdownQueries(String strExpression,
			String suffix, HashMap<String, Object> properties,
			List<V5Query> queryList, LevelWrapper metadata) {
		String dataItemName = null;
		V5QuerySet querySet = (V5QuerySet) queryList.get(0).getParent();

		for (int i = 0; i < queryList.size(); i++) {
			V5Query query = queryList.get(i);
		
			IXQEQueryNode selection = query
					.getFirstDescendantOfTypeOrdered(
							V5NodeTypeEnum.SELECTION, false);
			V5DataItem di = ((V5Selection) selection)
					.getDataItemByExpressionStr(strExpression);
			if (di != null) {
				// Under a refiner, an item with a different measure info than the current one is
				// not reused, so the same expression under two measure contexts gets two columns.
				DMRCustomValueRefiner cvRefiner = (DMRCustomValueRefiner) querySet
						.getPropertyValue("customValueRefiner");
				if (cvRefiner != null) {
					DMRCustomValueRefiner.MeasureInfo mi = (DMRCustomValueRefiner.MeasureInfo)di.getPropertyValue("measureInfo");
					if (mi != null) {
						DMRCustomValueRefiner.MeasureInfo miFromStack = cvRefiner.getMeasureInfoFromStack();
						if (miFromStack != null && !miFromStack.equals(mi)) {
							di = null;
						}
					}
				}
			} 
			if (di != null) {
				dataItemName = di.getNameProperty();
				dataItemName = UniqueNameGenerator.appendUniqueName(UniqueNameGenerator.createSingleNamePart(query.getRootQueryName()), dataItemName);					
				strExpression = dataItemName;
			} else {
				int columnIdx = selection.getNumberChildren();
				dataItemName = COLUMN + columnIdx;
				if (suffix != null) {
					dataItemName = dataItemName + suffix;
				}
				IXQEQueryNode dataItem = nodeFactory
						.createNode(V5NodeTypeEnum.DATAITEM);
				dataItem.setPropertyValue("name",
						dataItemName);
				if (properties != null) {
					((V5QueryNode) dataItem).setProperties(properties);
				}
				IXQEQueryNode expression = nodeFactory
						.createNode(V5NodeTypeEnum.EXPRESSION);
				expression.setPropertyValue(STR_EXPRESSION, strExpression);
				addChildToParent(dataItem, expression);
				addChildToParent(selection, dataItem);
				dataItemName = UniqueNameGenerator.appendUniqueName(UniqueNameGenerator.createSingleNamePart(query.getRootQueryName()), dataItemName);					
				strExpression = dataItemName;
				// Items for dynamic level metadata record the metadata context name on their
				// expression when one is found.
				if (metadata != null) {
					MetadataContext c = MetadataContext
							.getMetadataContextForDynamicMetadata(metadata);
					if (c != null) {
						expression.setPropertyValue(
								"metadataContextName",
								c.getName());
					}
				}
			}
		}
		return dataItemName;
	}

	/**
	 * Adds an IN filter for the member to the outermost query before aggregation; root members add
	 * nothing. A filter with the same expression is reused, so visiting a member twice leaves one
	 * filter, and the filter is registered with the refiner in both cases.
	 */
	private void addMemberDetailFilter(BaseMember node, V5QuerySet querySet) {
		if (node.isRootMember()) {
			return;
		}
		List<V5Query> allQueries = getOrderedQueryList(querySet);
		V5Query query = allQueries.get(allQueries.size() - 1);

		ILevel level = node.getLevel();
		String mun = node.getExternalName(); 
		String logical = (String)node.getPropertyValue("logical");
		IXQEQueryNode in = DMRMemberLoadQuery.createInExpression(
				nodeFactory, level, mun, logical);
		V5DetailFilter detailFilter = null;
		IXQEQueryNode[] detailFilters = query
				.getChildrenOfType(V5NodeTypeEnum.DETAILFILTER);
		for (IXQEQueryNode df : detailFilters) {
			if (df.getChild(0).isSameExpression(in, false)) {
				// reuse the existing detail filter with the same predicate
				detailFilter = (V5DetailFilter) df;
				break;
			}
		}
		if (detailFilter == null) {
			detailFilter = (V5DetailFilter) nodeFactory
					.createNode(V5NodeTypeEnum.DETAILFILTER);
			detailFilter.setPostAutoAggregation(false);
			detailFilter.addChild(in);
			query.addChild(detailFilter);
		}
		addMemberFilterInCustomValueRefiner(querySet, detailFilter);
	}

	private static void addMemberFilterInCustomValueRefiner(V5QuerySet querySet,
			V5DetailFilter detailFilter) {
		DMRCustomValueRefiner cvRefiner = getCustomValueRefiner(querySet);
		if (cvRefiner != null) {
			cvRefiner.addMemberFilterInCustomValueRefiner(detailFilter);
		}
	}
	
	/**
	 * Returns the query set's customValueRefiner property, or null when it is not set; callers
	 * treat null as having no refiner.
	 */
	public static DMRCustomValueRefiner getCustomValueRefiner(V5QuerySet querySet) {
		return (DMRCustomValueRefiner) querySet
				.getPropertyValue("customValueRefiner");
	}

	/**
	 * Adds a rank data item to the given query only, then a required filter, applied after
	 * aggregation, that compares the rank with the count text. Returns the rank's local name; an
	 * ascending value expression reverses the ancestor sort directions.
	 */
	private String addTopBottomDetailFilter(V5OrderedValueExpression valueExpr, String count, List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, V5Query query, V5QuerySet querySet)
	{
		boolean reverseOrder = valueExpr.isASCsort();

		V5ValueAnalyticFunction rankExpression = createRankExpression(
			valueExpr, reverseOrder, contextDataItemNames, ancestortDataItemNames, query, querySet);
		
		StringBuilder rankFunctionExpressionString = new StringBuilder();
		rankExpression.writeFormattedText(rankFunctionExpressionString);

		List<V5Query> outerQuery = new ArrayList<V5Query>();
		outerQuery.add(query);
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("aggregate", "calculated");
		String dataItemName = addDataItemToPushdownQueries(rankFunctionExpressionString.toString(), rankExpression.getNativeName(), properties, outerQuery, null);
		dataItemName = getLocalDataItemName(dataItemName, query, querySet);
		
		String filterExpression = buildFilterExpressionString(1, UniqueNameGenerator.createSingleNamePart(dataItemName), count);
		V5DetailFilter detailFilter = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
		detailFilter.setPostAutoAggregation(true);
		detailFilter.setStringPropertyValue("use", STR_REQUIRED);

		addChildToParent(query, detailFilter);
		IXQEQueryNode filterExpressionNode = nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
		filterExpressionNode.setPropertyValue(STR_EXPRESSION, filterExpression);
		detailFilter.addChild(filterExpressionNode);
		return dataItemName;
	}
	

	/**
	 * Builds an aggregate of the given column over a break clause: the aggregate name is
	 * lowercased and converted to a subtype and distinct flag. An empty scope aggregates for the
	 * whole report; otherwise each scope item becomes a local single-part identifier, so for
	 * example scope [year] gives one result per year.
	 */
	private V5ValueSummaryFunction createValueSummaryExpression(String aggregateName,
			String valueExprStr, List<ContextDataItem> scope, V5Query query, V5QuerySet querySet) {
		IXQEQueryNode dataItemIdentifier = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
		((V5MultiPartIdentifier)dataItemIdentifier).setIdentifier(valueExprStr);
		V5ValueSummaryFunction aggrExpression = null;

		Pair v5AggregateFunctionSubtype = AggregationUtils.convertAggregateNameToV5AggregateFunctionSubtype(aggregateName.toLowerCase(), null);
		
		aggrExpression = (V5ValueSummaryFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
		aggrExpression.setSubType(((Integer)v5AggregateFunctionSubtype.getFirst()).intValue());
		aggrExpression.setDistinct(((Boolean)v5AggregateFunctionSubtype.getSecond()).booleanValue());						
		addChildToParent(aggrExpression, dataItemIdentifier);
		V5AggregateBreakClause forClause = (V5AggregateBreakClause)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
		addChildToParent(aggrExpression, forClause);
		
		if( scope.isEmpty()) {
			forClause.setSubType(V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT);
		} else {
			for (ContextDataItem f: scope) {
				dataItemIdentifier = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
				((V5MultiPartIdentifier)dataItemIdentifier).setIdentifier(UniqueNameGenerator.createSingleNamePart(getLocalDataItemName(f.getContextItem(), query, querySet)));
				addChildToParent(forClause, dataItemIdentifier);
			}
		}
		
		return aggrExpression;
	}	
	

	/**
	 * Builds a rank whose ordering is the optional value expression followed by every ancestor
	 * level's sort keys, partitioned by the context items or over the whole report when there are
	 * none. With reverseOrder each direction is flipped, so "ascending" becomes descending.
	 */
	private V5ValueAnalyticFunction createRankExpression(V5OrderedValueExpression valueExpr, boolean reverseOrder,
		List<ContextDataItem> contextDataItemNames, List<ContextDataItem> ancestortDataItemNames, V5Query query,
		V5QuerySet querySet) {
		
		V5ValueAnalyticFunction rankExpression = (V5ValueAnalyticFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN);
		rankExpression.setSubType(V5AggregateFunctionSubtype.SUBTYPE_RANK);
		
		if (valueExpr != null && valueExpr.getNumberChildren()>0) {
			addChildToParent(rankExpression, valueExpr);
		}
		
		V5OrderedValueExpression orderedValueExpr = null;
		IXQEQueryNode dataItemIdentifier = null;
		for (int i = 0; i<ancestortDataItemNames.size(); i++) {
			ContextDataItem di = ancestortDataItemNames.get(i);
			List<Pair> sortItems = di.getSortItems();
			for (int j = 0; j < sortItems.size(); j++) {
				String sortItemName = (String) sortItems.get(j).getFirst();
				sortItemName = getLocalDataItemName(sortItemName, query, querySet);
				// Names that stay two-part pushdown names after localising are kept as they are;
				// other names are wrapped as single name parts.
				if (!sortItemName.startsWith(PUSHDOWNQUERY_2PARTS_DI_NAME)) {
					sortItemName = UniqueNameGenerator.createSingleNamePart(sortItemName);
				}
				String orderName = (String) sortItems.get(j).getSecond();
				
				orderedValueExpr = (V5OrderedValueExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP);
				if (reverseOrder) {
					if (orderName.equals("ascending")) {
						orderedValueExpr.setSubType(V5OrderedValueExpression.SUBTYPE_ORDER_DESC);
					} else {
						orderedValueExpr.setSubType(V5OrderedValueExpression.SUBTYPE_ORDER_ASC);
					}
				} else {
					if (orderName.equals("ascending")) {
						orderedValueExpr.setSubType(V5OrderedValueExpression.SUBTYPE_ORDER_ASC);
					} else {
						orderedValueExpr.setSubType(V5OrderedValueExpression.SUBTYPE_ORDER_DESC);
					}			
				}
				dataItemIdentifier = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
				((V5MultiPartIdentifier)dataItemIdentifier).setIdentifier(sortItemName);
				addChildToParent(orderedValueExpr, dataItemIdentifier);
				addChildToParent(rankExpression, orderedValueExpr);
			}
		}
		V5AggregateBreakClause forClause = (V5AggregateBreakClause)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
		addChildToParent(rankExpression, forClause);
		
		if( contextDataItemNames.isEmpty()) {
			forClause.setSubType(V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT);
		} else {
			for (ContextDataItem f: contextDataItemNames) {
				dataItemIdentifier = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
				((V5MultiPartIdentifier)dataItemIdentifier).setIdentifier(UniqueNameGenerator.createSingleNamePart(getLocalDataItemName(f.getContextItem(), query, querySet)));
				addChildToParent(forClause, dataItemIdentifier);
			}
		}
		
		return rankExpression;
	}

	/**
	 * Returns the context for a value computed inside a set: the current items, then ancestors not
	 * already present, then the buffer's level names not already present, minus entries equal to
	 * an ancestor. For example, context [year], no ancestors and buffer "year; month" give [year,
	 * month].
	 */
	private static List<ContextDataItem> rebuildContextDataItemNameList(
			List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestorDataItemNames,
			StringBuilder buffer) {
		List<ContextDataItem> totalContext = new ArrayList<ContextDataItem>();	
		totalContext.addAll(contextDataItemNames);
		addIfNotExist(ancestorDataItemNames, totalContext);

		String[] dataItemNames = buffer.toString().split("; "); 
		List<ContextDataItem> contextDataItemForValue = new ArrayList<ContextDataItem>();
		contextDataItemForValue.addAll(totalContext);

		for (String di:dataItemNames) {
			if (!di.isEmpty()) {
				boolean isExisting = false;
				for (ContextDataItem f:contextDataItemForValue) {
					if (f.getContextItem().equals(di)) {
						isExisting = true;
						break;
					}
				}
				if (!isExisting) {
					contextDataItemForValue.add(new ContextDataItem(di));				
				}
			}
		}
		contextDataItemForValue.removeAll(ancestorDataItemNames);
		return contextDataItemForValue;
	}
	
	/**
	 * Adds coalesce(name, 0) to the given queries with aggregate "notApplicable" and returns its
	 * qualified name, so missing measure values read as 0.
	 */
	public String addCoalesceDataItem(String dataItemName, List<V5Query> queryList) {
		
		String expr = new StringBuilder().append(STR_COALESCE).append("(")
			.append(dataItemName).append(", ").append("0").append(")").toString();
		
		HashMap<String, Object> properties = new HashMap<String, Object>();	
		properties.put("aggregate", "notApplicable");
		dataItemName = addDataItemToPushdownQueries(expr, STR_COALESCE_REF, properties, queryList, null);
		return dataItemName;
	}
	
	/**
	 * Doubles every single quote. Splitting with limit -1 keeps trailing empty tokens, so a
	 * trailing quote is doubled as well; "a'" becomes "a''".
	 */
	public static String escapeSingleQuotes(String name) {
		if (name.contains(SINGLE_QUOTE)) {
			StringBuilder buffer = new StringBuilder();
			String[] tokens = name.split(SINGLE_QUOTE, -1);
			for (int idx=0; idx < tokens.length; idx++) {
				buffer.append(tokens[idx]);
				if (idx < tokens.length - 1) {
					buffer.append(SINGLE_QUOTE);
					buffer.append(SINGLE_QUOTE);
				}
			}
			return buffer.toString();
		}
		return name;
	}

	/**
	 * Returns the sort keys of a level as pairs of key and sort order text. Without level sort
	 * items, it sorts on caption (when given) then key, both ascending; otherwise each sort item
	 * maps to the key or caption name when its expression matches, else it stays an ISortItem.
	 * Caption and key are then added as ascending tie-breakers if not already used.
	 */
	public static List<Pair> getSort(PlanningEnvironment planningEnv, LevelWrapper metadata,
			String keyItem, String capItem) {
		MetadataConnection metadataConnection = metadata.getConnection();
		List<Pair> sortItems = new ArrayList<Pair>();
		ISortItem[] levelSortItems = metadata.getSortItems();

		if (levelSortItems.length == 0) {
			if (capItem != null) {
				sortItems.add(new Pair(capItem, "ascending"));
			}
			sortItems.add(new Pair(keyItem, "ascending"));
		} else {
			boolean bSortedOnKey = false;
			boolean bSortedOnCaption = false;

			for (ISortItem sortItem: levelSortItems) {
				String exprStr = getSortItemExpression(planningEnv, metadataConnection, sortItem);

				if (exprStr.equals(metadata.getQueryItemExpressionForKey())) {
					sortItems.add(new Pair(keyItem, sortItem.getSort().toString()));
					bSortedOnKey = true;
				} else if (capItem != null && exprStr.equals(metadata.getQueryItemExpressionForCaption())) {
					sortItems.add(new Pair(capItem, sortItem.getSort().toString()));
					bSortedOnCaption = true;
				} else {
					sortItems.add(new Pair(sortItem, sortItem.getSort().toString()));
				}
			}
			if (!bSortedOnCaption && capItem != null) {
				sortItems.add(new Pair(capItem, "ascending"));
			}
			if (!bSortedOnKey) {
				sortItems.add(new Pair(keyItem, "ascending"));
			}
		}

		return sortItems;
	}
	
	/**
	 * Sort items on a query subject are referenced by their V5 unique name; others by their model
	 * expression. The reference must bind to a query item, since getQueryItem returns null
	 * otherwise.
	 */
	public static String getSortItemExpression(PlanningEnvironment planningEnv, MetadataConnection metadataConnection, ISortItem sortItem) {
		IQueryItem sortQueryItem = getQueryItem(sortItem.getRefObject(), metadataConnection);

		String expression = null;
		if (sortQueryItem.getQuerySubject() != null) {
			expression = sortQueryItem.getV5UniqueName();
		} else {
			expression = MetadataUtil.extractExpressionFromModelString(sortQueryItem.getExpression(), planningEnv) ;
		}

		return expression;
	}
	
	/**
	 * Returns the bound metadata only when it is a query item, and null otherwise.
	 */
	public static IQueryItem getQueryItem(String refObjName, MetadataConnection metadataConnection) {
		IMetadata refObj = metadataConnection.bindMetadataReference(refObjName);

		if (refObj != null && refObj.getObjectType() == MetadataType.QUERY_ITEM) {
			IQueryItem queryItem = (IQueryItem)refObj;
			return queryItem;
		} else {
			return null;
		}
	}

	/**
	 * Creates a query set with the expression locale (defaulting to the connection's default), the
	 * model path, one query named queryName plus "0", and a result definition that references it.
	 */
	public V5QuerySet buildEmptyQuerySet(String queryName, Locale expressionLc) {
		V5QuerySet querySet = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
		if (expressionLc == null) {
			expressionLc = environment.getMetadataConnection().getDefaultLocale(null);
		}
		querySet.setPropertyValue("expressionLocale", LocaleConverter.localeToStr(expressionLc));
		querySet.setPropertyValue("modelPath", environment.getMetadataConnection().getModelName());
		
		addPushdownQuery(querySet, queryName);
		createPushdownQRD(querySet);

		return querySet;
	}

	/**
	 * Appends a query named base name plus the current query count, so the second query is
	 * PushdownQuery1. If queries already exist, the new one reads from the current outer query,
	 * becomes the result definition's query, and every old outer item used by a projection or sort
	 * gets a pass-through item in it, with the references re-pointed to that item.
	 */
	private V5Query  addPushdownQuery(V5QuerySet querySet, String queryName) {
		List<V5Query> queries =getOrderedQueryList(querySet);
		V5Query newQuery = createPushdownQuery(querySet, queryName + queries.size());
		querySet.addChild(newQuery, queries.size());
		if(!queries.isEmpty()) {
			// flush out data item to the upper most existing query
			// 1. register new pushdownquery
			List<V5Query> queryAsList = new ArrayList<V5Query>();
			queryAsList.add(newQuery);
			// 2. change the query ref to the new query
			V5QueryResultDefinition qrd = (V5QueryResultDefinition) querySet.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.QUERYRESULTDEFINITION, false);
			V5Query currentOuterQuery = qrd.getV5Query();
			newQuery.getV5Source().setQueryRef(currentOuterQuery.getRootQueryName());
			qrd.setRefQueryProperty(newQuery.getRootQueryName());
			// 3. move all data item to the new query (projection and sort)
			String currentOuterQueryName = UniqueNameGenerator.createSingleNamePart(currentOuterQuery.getRootQueryName());
			IXQEQueryNode[] dataItemRefs = qrd.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, false);
			IXQEQueryNode[] sortItems = qrd.getDescendantsOfType(V5NodeTypeEnum.SORTITEM, false);
			// 3.1 copy the query items to the new query
			IXQEQueryNode[] dataItems = currentOuterQuery.getV5Selection().getChildrenOfType(V5NodeTypeEnum.DATAITEM);
			// this is a copy as we will modify the children in the loop 
			for(IXQEQueryNode dataItem: dataItems) {
				String currentDataItemName = ((V5DataItem)dataItem).getNameProperty();
				List<V5DataItemRef> projection = new ArrayList<V5DataItemRef>();
				for(IXQEQueryNode aRef: dataItemRefs) {
					if(currentDataItemName.equals(((V5DataItemRef)aRef).getDataItemRefProperty())) {
						projection.add((V5DataItemRef)aRef);
					}
				}
				List<V5SortItem> sorting = new ArrayList<V5SortItem>();				
				for(IXQEQueryNode aRef: sortItems) {
					if(currentDataItemName.equals(((V5SortItem)aRef).getRefDataItem())) {
						sorting.add((V5SortItem)aRef);
					}
				}	
				// Only items that are projected or sorted are passed through; other items of the
				// old outer query stay there.
				if(!projection.isEmpty() || !sorting.isEmpty()) {
					// process the item, since we might need the new item in the new query
					String newDataItemExpr = UniqueNameGenerator.appendUniqueName(currentOuterQueryName, currentDataItemName);
					HashMap<String, Object> properties = new HashMap<String, Object>();
					for(String key: dataItem.getProperties().keySet()){
						if(key.equals("name")) {
							continue;
						}
						properties.put(key, dataItem.getPropertyValue(key));
					}
					// Properties other than the name are copied, but aggregate and rollup are
					// forced to "none" so the pass-through item does not aggregate again.
					properties.put("aggregate", "none");
					properties.put("rollupAggregate", "none");
					String newDataItemName = addDataItemToPushdownQueries(newDataItemExpr, null, properties, queryAsList, null);
					newDataItemName = getLocalDataItemName(newDataItemName, newQuery, querySet);			
					for(V5DataItemRef aRef: projection) {
						if(currentDataItemName.equals(aRef.getDataItemRefProperty())) {
							aRef.setPropertyValue("refDataItem", newDataItemName);
						}
					}
					for(V5SortItem aRef: sorting) {
						if(currentDataItemName.equals(aRef.getRefDataItem())) {
							aRef.setPropertyValue("refDataItem", newDataItemName);
						}
					}
				}
			}
		}
		return newQuery;		
	}

	/**
	 * Creates an unattached query with an empty source and selection; the caller inserts it into
	 * the query set.
	 */
	public V5Query createPushdownQuery(V5QuerySet querySet, String queryName) {
		V5Query query = (V5Query) nodeFactory.createNode(V5NodeTypeEnum.QUERY);
		IXQEQueryNode source = nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
		IXQEQueryNode select = nodeFactory.createNode(V5NodeTypeEnum.SELECTION);
		addChildToParent(query, source);
		addChildToParent(query, select);
		query.setPropertyValue("name", queryName);
		return query;
	}

	/**
	 * Builds the result definition chain of edge, edge group, value set and group body, named
	 * after the outermost query and referencing it. Projections are later added to the group body
	 * and sort items to its parent value set.
	 */
	private IXQEQueryNode createPushdownQRD(V5QuerySet querySet) {
        List<V5Query> queries = getOrderedQueryList(querySet);
        String queryName = queries.get(queries.size() - 1).getRootQueryName();
        IXQEQueryNode qrd = nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        addChildToParent(querySet, qrd);
        
        qrd.setPropertyValue("name", queryName + qrd.getNodeTypeName());
        qrd.setPropertyValue("refQuery", queryName);
        
        IXQEQueryNode edge = nodeFactory.createNode(V5NodeTypeEnum.EDGE);
        edge.setPropertyValue("name", queryName + edge.getNodeTypeName());
        addChildToParent(qrd, edge);

        IXQEQueryNode edgeGroup = nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        addChildToParent(edge, edgeGroup);
        
        V5ValueSet valueSet = (V5ValueSet)nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
        valueSet.setNameProperty(queryName);
        addChildToParent(edgeGroup, valueSet);

        IXQEQueryNode groupBody = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
        groupBody.setPropertyValue("name", queryName + groupBody.getNodeTypeName());        
        addChildToParent(valueSet, groupBody);
        
		return qrd;		
	}

	/**
	 * Custom value: the child expression is visited, its measure info is removed, and unless the
	 * child is a summary function the whole buffer becomes a calculated data item in every query.
	 * The last data item of the innermost query is then projected, and a new outer query is added
	 * on top.
	 */
	private void visitTNodePushdownAsCustomValue(
			TNodePushdownAsCustomValue node, V5QuerySet querySet,List<ContextDataItem> contextDataItemNames,
			List<ContextDataItem> ancestortDataItemNames, StringBuilder buffer) {
		
		visit((AbstractMDXNode) node.getChild(0), querySet,contextDataItemNames, ancestortDataItemNames, buffer);

		List<V5Query> queryList = getOrderedQueryList(querySet);

		DMRCustomValueRefiner cvRefiner = (DMRCustomValueRefiner) querySet
				.getPropertyValue("customValueRefiner");
		if (cvRefiner != null) {
			cvRefiner.removeMeasureInfoFromStack();
		}

		// Summary functions already create their own data item, so only other expressions are
		// added here, taken from the entire buffer.
		if (node.getChild(0).getType() != OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION) {
			String expr = buffer.toString();
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("aggregate", "calculated");
			properties.put("rollupAggregate", "calculated");
			addDataItemToPushdownQueries(expr, null, properties, queryList, null);
		} 
		
		V5Selection selection = queryList.get(0).getV5Selection();
		// Takes the last data item of the innermost selection as the custom value column; that
		// child must be a V5DataItem.
		V5DataItem customValueColumn = (V5DataItem)selection.getChild(selection.getNumberChildren() - 1);
		addCustomValueColumnInPushdownQuery(querySet, customValueColumn.getNameProperty());
		addPushdownQuery(querySet, PUSHDOWNQUERY_V5QUERY_NAME);
	}

	/**
	 * Reports whether any measure member has been visited by this generator.
	 */
	public boolean useMeasure() {
		return hUseMeasure;
	}

}
