package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSortItem;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAggregate.SubType;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLPartition;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MovingAndRunningSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.FloatType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.PutForClauseItemsInMinOrGroupByForAnalyticFunctions;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation replaces a V5 summary function with an SQLAggregate node. It generates the local and overall
 * partition and order by clauses of that aggregate if applicable.
 */
public final class ReplaceV5SummaryFunction extends RQPTransformation
{
	private static final String MEDIAN_PERCENTILE = "0.5";
	private static final String DISTINCT = "DISTINCT";

	/**
	 * Constructor payload
	 */
	public ReplaceV5SummaryFunction()
	{
		mName = "Replace V5ValueSummaryFunction node with a SQLAggregate node."; //$NON-NLS-1$
		mPassNumbers = new int[] { 15 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
				V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
				V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN };

		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
		//Some v5 aggregates may get extracted from the tree, and we may miss some
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}

	/**
	 * This method is the core of the transformation : gets the associated SQL aggregate and puts the local window
	 * clause.
	 * 
	 * @param selectedNode
	 *            The node to be tested when iterating through the AST.
	 * @param environment
	 *            The planning environment.
	 */
	public void apply(IXQEQueryNode selectedNode, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		int v5AggregateFunctionSubtype = getV5AggregateFunctionSubType(selectedNode);

		SQLAggregate sqlNode = createSqlAggregateNode(environment, selectedNode, v5AggregateFunctionSubtype);
		// The SQL node replaces the V5 node in the tree. selectedNode is still read afterwards for
		// its type and properties.
		selectedNode.exchange(sqlNode, true);

		// user defined aggregate
		if (v5AggregateFunctionSubtype == V5AggregateFunctionSubtype.SUBTYPE_UDF)
		{
			DisableQueryReuseForUDF.disableQueryReuseForUDF(sqlNode);
		}

		// Generate the percentile_cont on the median percentile
		if (sqlNode.getSubType() == SubType.PERCENTILE_CONT)
		{
			convertToPercentileCont(nodeFactory, sqlNode);
			// A median needs only the percentile form and its partition, so no other window
			// handling applies.
			return;
		}

		if (selectedNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN)
		{
			if (selectedNode.getPropertyValue("orderBy") != null) //$NON-NLS-1$
				sqlNode.setPropertyValue("orderBy", selectedNode.getPropertyValue("orderBy")); //$NON-NLS-1$ //$NON-NLS-2$
			buildMovingAndRunningWindow((V5MovingAndRunningSummaryFunction) selectedNode, sqlNode, environment);
			return;
		}

		// Convert the Quartile to ntile here
		if (selectedNode.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN
				&& v5AggregateFunctionSubtype == V5AggregateFunctionSubtype.SUBTYPE_QUARTILE)
		{
			buildLiteralForQuartile(sqlNode, nodeFactory);
			// redefining the n-tile function
			((V5ValueAnalyticFunction) selectedNode).setSubType(V5AggregateFunctionSubtype.SUBTYPE_QUANTILE);
		}
		generatePartitionByClause(sqlNode, nodeFactory);

		if (v5AggregateFunctionSubtype == V5AggregateFunctionSubtype.SUBTYPE_FIRST
				|| v5AggregateFunctionSubtype == V5AggregateFunctionSubtype.SUBTYPE_LAST)
		{
			//first_value, last_value = global window, no orderBy; use the default rows between unbound preceding and
			//current (1), and set the upper bound for rows between clause to unlimited (2)
			SQLWindow window = sqlNode.createOrGetWindow(nodeFactory);
			// (1)
			setWindowProperties(window, false);
			// (2)
			window.setWindowFrameUpperBound(Integer.MAX_VALUE);
		}
	}

	/**
	 * Creates a SQLAggregate node to be used as a substitute for the V5 aggregate function being transformed.
	 * 
	 * @param environment
	 *            The planning environment
	 * @param selectedNode
	 *            The node to be transformed.
	 * @param v5AggregateFunctionSubtype
	 *            The V5 aggregate function subtype - used to determine the proper SqlAggregate subtype.
	 */
	public static SQLAggregate createSqlAggregateNode(PlanningEnvironment environment, IXQEQueryNode selectedNode,
			int v5AggregateFunctionSubtype)
	{
		boolean isDistinct = ((V5AggregateFunction) selectedNode).getDistinct();

		SubType sqlAggregateSubtype = convertV5AggregateFunctionSubTypeToSqlAggregateSubtype(
				v5AggregateFunctionSubtype, isDistinct);

		// If this is a "count(n)" parameters, make it a count(*)
		if (sqlAggregateSubtype == SubType.COUNT)
		{
			// A count with no argument, or whose argument is of type 201025, becomes COUNT(*), and
			// that argument is dropped.
			if (0 == selectedNode.getNumberChildren())
			{
				sqlAggregateSubtype = SubType.COUNT_STAR;
			}
			else
			{
				IXQEQueryNode child = selectedNode.getChild(0);
				if (V5ExpNodeTypeEnum.V5_EXP_LITERAL_SPECIAL == child.getType())
				{
					sqlAggregateSubtype = SubType.COUNT_STAR;
					child.extract();
				}
			}
		}

		// Unmapped subtypes abort the transformation with an error.
		if (sqlAggregateSubtype == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidV5SummaryFunctionSubType,
					Integer.toString(v5AggregateFunctionSubtype));
		}

		SQLAggregate sqlNode = (SQLAggregate) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLAGGREGATE);
		sqlNode.setSubType(sqlAggregateSubtype);
		if (sqlAggregateSubtype == SubType.UDF)
		{
			String udfName = ((V5AggregateFunction) selectedNode).getNativeName();
			sqlNode.setFunctionName(udfName);
		}
		//... Nag if necessary
		ExecutionEnvironment ee = environment.getExecutionEnvironment();
		// DISTINCT is kept only for avg, count and sum. Max, min and rank ignore it, since rank
		// already became dense_rank. Running count gets a nag pointing at rank distinct, and every
		// other subtype gets an unsupported-distinct nag.
		if (isDistinct)
		{
			switch (v5AggregateFunctionSubtype)
			{
				case V5AggregateFunctionSubtype.SUBTYPE_AVERAGE:
				case V5AggregateFunctionSubtype.SUBTYPE_COUNT:
				case V5AggregateFunctionSubtype.SUBTYPE_TOTAL:
					sqlNode.setDistinct(true);
					break;
				case V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM:
				case V5AggregateFunctionSubtype.SUBTYPE_MINIMUM:
				case V5AggregateFunctionSubtype.SUBTYPE_RANK:
					// Nothing to do for DISTINCT here
					break;
				case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_COUNT:
					String msg = XQEMessages.getMessage(XQEMessageKeys.PLN_ConsiderRankDistinctForRunningCountDistinct, XQEMessages
							.getCurrProductLocale(), DISTINCT, ((V5AggregateFunction) selectedNode).getNativeName(),
							V5AggregateFunctionSubtype.getName(V5AggregateFunctionSubtype.SUBTYPE_RANK), DISTINCT);
					ee.addNag(msg);
					break;
				default:
					String nagMsg = XQEMessages.getMessage(XQEMessageKeys.PLN_UnsupportedDistinct, XQEMessages
							.getCurrProductLocale(), ((V5AggregateFunction) selectedNode).getNativeName());
					ee.addNag(nagMsg);
			}
		}

		return sqlNode;
	}

	/**
	 * generates a literal "4" for the quartile, to be used as a parameter with NTILE.
	 */
	private void buildLiteralForQuartile(IXQEQueryNode aggregateNode, IXQENodeFactory nodeFactory)
	{
		SQLLiteral literal = ((SQLLiteral) nodeFactory.createNode(SQLNodeTypeEnum.SQLLITERAL));
		literal.setDataType(DataTypeFactory.getSmallintType());
		literal.setValue("4");
		aggregateNode.addChild(literal);
	}

	/**
	 * returns a 100 literal for "@order by" property
	 */
	private SQLLiteral buildLiteralForOrderBy(IXQENodeFactory nodeFactory)
	{
		SQLLiteral literal = ((SQLLiteral) nodeFactory.createNode(SQLNodeTypeEnum.SQLLITERAL));
		literal.setDataType(DataTypeFactory.getSmallintType());
		literal.setValue("100");
		return literal;
	}

	/**
	 * Build the Local partition and order by for the moving and Running functions
	 * 
	 * @param v5Function
	 *            - moving and running function
	 * @param aggregate
	 *            - Aggregate function which is being replaced
	 * @param environment
	 */
	private void buildMovingAndRunningWindow(V5MovingAndRunningSummaryFunction v5Function, SQLAggregate aggregate,
			PlanningEnvironment environment)
	{
		IXQENodeFactory factory = environment.getNodeFactory();
		SQLWindow window = aggregate.createOrGetWindow(factory);
		setWindowProperties(window, v5Function.isMovingFunction());
		//add local partition by
		generatePartitionByClause(aggregate, factory);
		// Put the determinantKeyProjections in aggregate's property.
		Object obj = v5Function.getPropertyValue("determinantKeyProjections"); //$NON-NLS-1$
		if (obj != null)
		{
			aggregate.setPropertyValue("determinantKeyProjections", obj);
		}

		// add order by on the @ clause items and/or overall order by items from the query
		generateOrderByAndATClause(aggregate, environment, (obj != null));
		putWindowItemsInMinFunction(environment.getNodeFactory(), aggregate, window);

	}

	/**
	 * Following function loops through the window items and put it in a min function if it should be.
	 */
	private void putWindowItemsInMinFunction(XQENodeFactory factory, SQLAggregate aggregate, SQLWindow window)
	{
		// Window items are wrapped in MIN only for grouped, non-RM queries of a type other than
		// 801025. Otherwise they are left as they are.
		if (RQPNode.isUnderRMQuery(aggregate))
		{
			return;
		}
		RQPQuery rqpQuery = RQPNode.getRQPQuery(aggregate);

		if (rqpQuery.getType() == RQPNodeTypeEnum.RQPTABULARQUERY)
		{
			return;
		}

		IXQEQueryNode[] groupingItems = rqpQuery.getGroupingItems();
		if (groupingItems == null || groupingItems.length == 0)
		{
			return;
		}

		RQPDataItem rqpDI = (RQPDataItem) aggregate.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
		boolean olapAggInGroupingColumn = rqpDI != null && rqpDI.isGroupingItem();
		if (olapAggInGroupingColumn)
		{
			// An aggregate in a grouping column keeps its window items as they are
			return;
		}
		IXQEQueryNode[] children = window.getChildren();
		for (IXQEQueryNode child : children)
		{
			if (child.getType() == SQLNodeTypeEnum.SQLSORTKEYLIST)
			{
				putOrderByItemInMinFunction(factory, rqpQuery, aggregate, child);
			}
		}

	}

	/**
	 * This function loops through the order by and add the window item in the min function
	 */
	private void putOrderByItemInMinFunction(XQENodeFactory factory, RQPQuery rqpQuery, SQLAggregate aggregate,
			IXQEQueryNode sortKeyList)
	{

		IXQEQueryNode[] children = sortKeyList.getChildren();
		for (IXQEQueryNode child : children)
		{
			IXQEQueryNode item = child.getChild(0);
			// Items that already aggregate, or that are in the group by, are valid in a grouped
			// select as they are. Only the remaining items get a MIN wrapper.
			if (RQPUtilities.hasAggregateInExpression(item)
					|| PutForClauseItemsInMinOrGroupByForAnalyticFunctions.forClauseItemfoundInGroupBy(rqpQuery, item))
			{
				continue;
			}
			SQLAggregate minFunction = (SQLAggregate) factory.createNode(SQLNodeTypeEnum.SQLAGGREGATE);
			minFunction.setSubType(SubType.MIN);
			item.insertParent(minFunction);
		}
	}

	/**
	 * Generates the local partition by clause for the specified aggregate window. Note that even if there are no
	 * partition by items in the break clause, we still create the window so as to house the frame clause or the @
	 * clause items, if any.
	 * 
	 * @param aggregate
	 *            The aggregate function we are inspecting.
	 * @param nodeFactory
	 *            The node factory
	 */
	private static void generatePartitionByClause(SQLAggregate aggregate, IXQENodeFactory nodeFactory)
	{
		// With no break clause, no window is created here.
		IXQEQueryNode forClause = getV5AggregateBreakClause(aggregate);
		if (forClause == null)
		{
			return;
		}

		IXQEQueryNode[] forClauseItems = null;

		forClauseItems = forClause.getChildren();
		SQLWindow window = aggregate.createOrGetWindow(nodeFactory);
		if (forClauseItems != null && forClauseItems.length > 0)
		{
			SQLPartition partition = window.createOrGetPartition(nodeFactory);
			for (int i = 0; i < forClauseItems.length; i++)
			{
				// Copies are added to the partition because the break clause itself is detached
				// below.
				partition.addChild(nodeFactory.deepCopyNode(forClauseItems[i]));
			}
		}

		// The break clause is detached so it does not stay as an argument of the SQL aggregate.
		forClause.detach();
	}

	/**
	 * Following function generate the order by on window items and also necessary item from the query
	 * 
	 * @param aggregate
	 *            - SQL aggregat node
	 * @param environment
	 * @param isDistinct
	 */
	private void generateOrderByAndATClause(SQLAggregate aggregate, PlanningEnvironment environment, boolean isDistinct)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		IXQEQueryNode overallSort = getOverallSort(aggregate, environment, isDistinct);

		IXQEQueryNode[] partitionByItems = getPartitionByItems(aggregate, nodeFactory);

		// The longer of the partition items and the @ items becomes the local sort; on a tie, the
		// partition items win. Items that are already in the overall sort are skipped.
		IXQEQueryNode[] selectedItems = getMax(partitionByItems, getAtClauseItems(aggregate));

		boolean ascending = true;

		if (selectedItems != null)
		{
			for (int i = 0; i < selectedItems.length; i++)
			{
				// check if already exists
				if (alreadyInSort(selectedItems[i], overallSort))
					continue;

				IXQEQueryNode cloneOfOrderByItem = nodeFactory.deepCopyNode(selectedItems[i]);
				aggregate.addSortKey(cloneOfOrderByItem, ascending, nodeFactory);
			}
		}

		SQLSortKeyList sortKeyList = aggregate.getSortKeyList(nodeFactory);

		/*
		 * After that, check to see if we need to generate a dummy OrderBy for moving functions over an aggregate where
		 * we have no window information (and no OrderBy). This would happen if your query was a sum(x) moving_sum(y)
		 * (notice that sum does not have a "for <group-by>" clause).
		 */
		if (sortKeyList.getNumberChildren() == 0)
		{
			aggregate.addSortKey(buildLiteralForOrderBy(nodeFactory), ascending, nodeFactory);
		}

	}

	/**
	 * Returns the longer of the for clause items and the @ clause items, preferring the for clause items.
	 */
	private IXQEQueryNode[] getMax(IXQEQueryNode[] forClauseItems, IXQEQueryNode[] atClauseItems)
	{
		IXQEQueryNode[] selectedItems = null;

		// With no partition items, the @ items are used if present. If they are absent, the result
		// is the null or empty partition array.
		if (forClauseItems == null || forClauseItems.length == 0)
		{
			if (atClauseItems == null)
			{
				selectedItems = forClauseItems;
			}
			else
			{
				selectedItems = atClauseItems;
			}
		}
		else if (atClauseItems == null)
		{
			selectedItems = forClauseItems;
		}
		else if (forClauseItems.length >= atClauseItems.length)
		{
			selectedItems = forClauseItems;
		}
		else
		{
			selectedItems = atClauseItems;
		}

		return selectedItems;
	}

	/**
	 * Returns true if there's an equivalent item in sortNode.
	 */
	private boolean alreadyInSort(IXQEQueryNode node, IXQEQueryNode sortNode)
	{
		if (sortNode.getNumberChildren() == 0)
			return false;
		for (IXQEQueryNode child : sortNode.getChildren())
		{
			// Only the expression of each sort key is compared, without matching aliases.
			if (child.getChild(0).isSameExpression(node, false /* matchAliases */))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns an array of the @ items specified on you aggregate function.
	 */
	private IXQEQueryNode[] getAtClauseItems(SQLAggregate aggregate)
	{
		IXQEQueryNode atClause = getV5AggregateATClause(aggregate);
		if (atClause == null)
			return null;
		return atClause.getChildren();
	}

	/**
	 * Returns an array of IXQEQueryNodes specified in the partition by list of the window.
	 */
	private IXQEQueryNode[] getPartitionByItems(SQLAggregate aggregate, IXQENodeFactory nodeFactory)
	{
		SQLWindow window = aggregate.createOrGetWindow(nodeFactory);
		IXQEQueryNode partition = window.getFirstChildByType(SQLNodeTypeEnum.SQLPARTITION);
		if (partition == null)
		{
			return null;
		}
		return partition.getChildren();
	}

	/**
	 * Turns the aggregate into a percentile_cont on the median percentile, ordered by its first argument.
	 */
	public static void convertToPercentileCont(IXQENodeFactory nodeFactory, SQLAggregate sqlNode)
	{
		// The children are captured before the literal is inserted, so children[0] is still the
		// original first argument.
		IXQEQueryNode[] children = sqlNode.getChildren();

		// insert the new distribution percentile
		SQLLiteral sqlLiteral = (SQLLiteral) nodeFactory.createNode(SQLNodeTypeEnum.SQLLITERAL);
		sqlLiteral.setDataType(FloatType.FLOATTYPE);
		sqlLiteral.setValue(MEDIAN_PERCENTILE);
		// Child order becomes percentile literal 0.5, then the sort key list, then any remaining
		// original children.
		sqlNode.addChild(sqlLiteral, 0);

		SQLSortKeyList sqlSortKeyList = (SQLSortKeyList) nodeFactory.createNode(SQLNodeTypeEnum.SQLSORTKEYLIST);
		populateSortKeyList(nodeFactory, sqlSortKeyList, children);
		sqlNode.addChild(sqlSortKeyList, 1);

		generatePartitionByClause(sqlNode, nodeFactory);
	}

	/**
	 * Moves the first of the given items into a descending sort key of the sort key list.
	 */
	private static void populateSortKeyList(IXQENodeFactory nodeFactory, SQLSortKeyList sqlSortKeyList, IXQEQueryNode[] sortKeyItems)
	{
		SQLSortKey sqlSortKey = (SQLSortKey) nodeFactory.createNode(SQLNodeTypeEnum.SQLSORTKEY);
		sqlSortKey.setAscending(false);
		// The argument is moved, not copied, into a descending sort key. Throws if the aggregate
		// has no children.
		sortKeyItems[0].move(sqlSortKey, 0);
		sqlSortKeyList.addChild(sqlSortKey);
	}

	/**
	 * Converts the specified V5AggregateFunction subtype to the corresponding SQLAggregate function subtype. If we
	 * don't have a corresponding SQL equivalent, or the sub type is bogus, then we will return null and the
	 * processing of this function will be abandoned.
	 * 
	 * @param v5AggregateFunctionSubtype
	 *            - the V5 function subtype as an int.
	 */
	public static SubType convertV5AggregateFunctionSubTypeToSqlAggregateSubtype(int v5AggregateFunctionSubtype,
			boolean isDistinct)
	{
		switch (v5AggregateFunctionSubtype)
		{
			case V5AggregateFunctionSubtype.SUBTYPE_AVERAGE:
				return SubType.AVG;
			case V5AggregateFunctionSubtype.SUBTYPE_COUNT:
				return SubType.COUNT;
			case V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM:
				return SubType.MAX;
			case V5AggregateFunctionSubtype.SUBTYPE_MEDIAN:
				return SubType.PERCENTILE_CONT;
			case V5AggregateFunctionSubtype.SUBTYPE_MINIMUM:
				return SubType.MIN;
			case V5AggregateFunctionSubtype.SUBTYPE_STDDEV:
				return SubType.STDDEV_SAMP;
			case V5AggregateFunctionSubtype.SUBTYPE_STDDEVPOP:
				return SubType.STDDEV_POP;
			case V5AggregateFunctionSubtype.SUBTYPE_TOTAL:
				return SubType.SUM;
			case V5AggregateFunctionSubtype.SUBTYPE_VARIANCE:
				return SubType.VAR_SAMP;
			case V5AggregateFunctionSubtype.SUBTYPE_VARIANCEPOP:
				return SubType.VAR_POP;
			case V5AggregateFunctionSubtype.SUBTYPE_FIRST:
				return SubType.FIRST_VALUE;
			case V5AggregateFunctionSubtype.SUBTYPE_LAST:
				return SubType.LAST_VALUE;
			case V5AggregateFunctionSubtype.SUBTYPE_RANK:
				/**
				 * Just because the AST sub-type is rank, if the query is DISTINCT then we have to use the SQL
				 * "Dense_Rank".
				 */
				if (isDistinct)
				{
					return SubType.DENSE_RANK;
				}
				return SubType.RANK;
			case V5AggregateFunctionSubtype.SUBTYPE_PERCENTAGE:
				return SubType.RATIO_TO_REPORT;
			case V5AggregateFunctionSubtype.SUBTYPE_PERCENTILE:
				return SubType.CUME_DIST;
			case V5AggregateFunctionSubtype.SUBTYPE_QUANTILE:
				return SubType.NTILE;
			case V5AggregateFunctionSubtype.SUBTYPE_QUARTILE:
				return SubType.NTILE;
			case V5AggregateFunctionSubtype.SUBTYPE_TERTILE:
				return SubType.TERTILE;
			case V5AggregateFunctionSubtype.SUBTYPE_MOVING_AVERAGE:
			case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_AVERAGE:
				return SubType.AVG;
			case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_MAX:
				return SubType.MAX;
			case V5AggregateFunctionSubtype.SUBTYPE_MOVING_TOTAL:
			case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_TOTAL:
				return SubType.SUM;
			case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_COUNT:
				return SubType.COUNT;
			case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_DIFFERENCE:
				return SubType.DIFFERENCE;
			case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_MIN:
				return SubType.MIN;
			//OLAP aggs
			case V5AggregateFunctionSubtype.SUBTYPE_CORR:
				return SubType.CORR;
			case V5AggregateFunctionSubtype.SUBTYPE_COVARIANCE_POP:
				return SubType.COVAR_POP;
			case V5AggregateFunctionSubtype.SUBTYPE_COVARIANCE_SAMP:
				return SubType.COVAR_SAMP;
			case V5AggregateFunctionSubtype.SUBTYPE_REGR_AVGX:
				return SubType.REGR_AVGX;
			case V5AggregateFunctionSubtype.SUBTYPE_REGR_AVGY:
				return SubType.REGR_AVGY;
			case V5AggregateFunctionSubtype.SUBTYPE_REGR_COUNT:
				return SubType.REGR_COUNT;
			case V5AggregateFunctionSubtype.SUBTYPE_REGR_INTERCEPT:
				return SubType.REGR_INTERCEPT;
			case V5AggregateFunctionSubtype.SUBTYPE_REGR_R2:
				return SubType.REGR_R2;
			case V5AggregateFunctionSubtype.SUBTYPE_REGR_SLOPE:
				return SubType.REGR_SLOPE;
			case V5AggregateFunctionSubtype.SUBTYPE_REGR_SXX:
				return SubType.REGR_SXX;
			case V5AggregateFunctionSubtype.SUBTYPE_REGR_SXY:
				return SubType.REGR_SXY;
			case V5AggregateFunctionSubtype.SUBTYPE_REGR_SYY:
				return SubType.REGR_SYY;
			case V5AggregateFunctionSubtype.SUBTYPE_STDDEVSAMP:
				return SubType.STDDEV_SAMP;
			case V5AggregateFunctionSubtype.SUBTYPE_VARIANCESAMP:
				return SubType.VAR_SAMP;
			case V5AggregateFunctionSubtype.SUBTYPE_UDF:
				return SubType.UDF;
			case V5AggregateFunctionSubtype.SUBTYPE_APPROX_COUNT_DISTINCT:
				return SubType.APPROX_COUNT_DISTINCT;
			default:
				// We don't have an SQL version.
				return null;
		}
	}

	/**
	 * Helper routine to fetch out the V5 aggregate function subtype from a V5 summary, analytic or moving and running
	 * function node.
	 */
	public static int getV5AggregateFunctionSubType(IXQEQueryNode node)
	{
		switch (node.getType())
		{
			case V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN:
				return ((V5ValueSummaryFunction) node).getSubType();
			case V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN:
				return ((V5ValueAnalyticFunction) node).getSubType();
			case V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN:
				return ((V5MovingAndRunningSummaryFunction) node).getSubType();
	
			default:
				// -1 maps to no SQL subtype, so createSqlAggregateNode then throws.
				return -1;
		}
	}

	/**
	 * Fetches the V5AggregateBreakClause for the supplied aggregate.
	 */
	private static IXQEQueryNode getV5AggregateBreakClause(IXQEQueryNode aggregate)
	{
		return aggregate.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);

	}

	/**
	 * Fetches the V5AggregateATClause for the supplied aggregate.
	 */
	private IXQEQueryNode getV5AggregateATClause(IXQEQueryNode aggregate)
	{
		return aggregate.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE);
	}

	/**
	 * Builds the overall sort list of the aggregate's window, from the user specified order by, the sort list of the
	 * root query, or the projections of the query containing the aggregate.
	 */
	private IXQEQueryNode getOverallSort(SQLAggregate aggregate, PlanningEnvironment env, boolean isDistinct)
	{
		IXQENodeFactory factory = env.getNodeFactory();
		SQLWindow window = aggregate.createOrGetWindow(factory);
		IXQEQueryNode sqlSortList = window.createOrGetSortKeyList(factory);

		// Aggregates under an RM query keep only the window's existing sort list.
		if (RQPNode.isUnderRMQuery(aggregate))
		{
			return sqlSortList;
		}
		RQPQuery rqpQuery = RQPNode.getRQPQuery(aggregate);
		RQPQuery rootQuery = rqpQuery.getRootRQPQuery();

		// For DSQS, the root RQP query saves the DSQS in property "rootDSQSQuery".
		if (rootQuery.getPropertyValue("rootDSQSQuery") != null)
		{

			// If user specified OrderBy in aggregate function, use it
			if (generateOrderByFromUserSpecification(factory, aggregate, rqpQuery, sqlSortList))
				return sqlSortList;
			// If DSQS RM aggregation, add overall sort filters from the outer query
			addOverallSortInDSQSRMAggregate(env, aggregate, rqpQuery, rootQuery, sqlSortList);

		}
		IXQEQueryNode rqpSortList = rootQuery.getFirstChildByType(RQPNodeTypeEnum.RQPSORTLIST);
		// use the sort list of the root query, if any
		if (rqpSortList != null && rqpSortList.getChildren().length != 0)
		{
			for (IXQEQueryNode sortKey : rqpSortList.getChildren())
			{
				RQPDataItemSelfRef projRef = (RQPDataItemSelfRef) sortKey.getChild(0);
				IXQEQueryNode sortItemExpr = projRef.getExpression();

				// Only root sort items that have an equivalent projection in the aggregate's own
				// query can become sort keys.
				RQPDataItem projInSubquery = rqpQuery.getProjectionWithSameExprAsTheGroupingExpression(sortItemExpr);
				if (projInSubquery != null)
				{
					addProjectionItemToSortList(factory, projInSubquery, sortKey, sqlSortList);
				}
			}
			if (isDistinct)
			{
				String tabQueryName = rootQuery.getDefaultTabularQuery().getName();
				addCaseRowNumberExprInOrderByClause(env, aggregate, sqlSortList, tabQueryName);
			}
			return sqlSortList;
		}

		// If user does not specify the overall sort keys, the 3 rules are applied by the priority in the following code:
		// 1. Projection items with explicit sort order specified in RM,
		// 2. Projection items with sorting items,
		// 3. Projection items with grouping items.

		//1. Projection items with explicit sort order specified in RM
		addProjsWithExplicitSortInOrderBy(factory, aggregate, sqlSortList, rqpQuery);

		//2. Projection items with sorting items
		addSortingItemsInOrderBy(factory, aggregate, sqlSortList, rqpQuery);

		//3. Projection items with grouping items
		addGroupingColumnsInOrderBy(factory, aggregate, sqlSortList, rqpQuery, null);

		// If this aggregate is referenced in the filter of referencing query, we should
		// first attempt to add sort keys for the projections in referencing query.
		if (0 == sqlSortList.getChildren().length && isRunningAggregateUsedInFilterOfReferencingQuery(aggregate))
		{
			addProjectionsToSortList(aggregate, sqlSortList, factory);
			return sqlSortList;
		}

		// As a last resort, the sort items of the outermost query are matched by projection name.
		// Projections that contain an aggregate are skipped.
		if (0 == sqlSortList.getChildren().length)
		{
			//			sortList item pointing to column expression in select in main query, we should
			//			traverse up tree to get the rqpsort node pointing to corresponding select out of the
			//			query
			rqpSortList = getSortListOfOutermostQuery(env);
			if (null != rqpSortList && rqpSortList.getChildren().length > 0)
			{
				for (IXQEQueryNode sortKey : rqpSortList.getChildren())
				{
					RQPDataItemSelfRef projRef = (RQPDataItemSelfRef) sortKey.getChild(0);
					RQPDataItem matchingProj = rqpQuery.findProjection(projRef.getName());
					if (null != matchingProj)
					{
						IXQEQueryNode aggregateInMatchingProj = matchingProj.getFirstDescendantOfTypeOrdered(
								SQLNodeTypeEnum.SQLAGGREGATE, false);
						//only consider non-aggregate projections
						if (null == aggregateInMatchingProj)
						{
							addProjectionItemToSortList(factory, matchingProj, sortKey, sqlSortList);
						}
					}
				}
			}
		}

		// Here isDistinct actually means determinant key projections exist. Their keys are
		// appended last so the ordering stays deterministic.
		if (isDistinct)
		{
			String tabQueryName = rootQuery.getDefaultTabularQuery().getName();
			addCaseRowNumberExprInOrderByClause(env, aggregate, sqlSortList, tabQueryName);
		}
		return sqlSortList;
	}

	/**
	 * Find a sortlist of the outermost RQPQuery to access the sort list that points to
	 * the datatime item in the select
	 */
	private IXQEQueryNode getSortListOfOutermostQuery(PlanningEnvironment env)
	{
		V5QuerySet querySet = (V5QuerySet) env.getRoot();
		IXQEQueryNode dataset = querySet.getFirstChildByType(RSAPINodeTypeEnum.DATASET);

		return dataset.getFirstDescendantOfTypeOrdered(RQPNodeTypeEnum.RQPSORTLIST, false);
	}

	/**
	 * Add the projection item in the order by
	 */
	private void addProjectionItemToSortList(IXQENodeFactory factory, RQPDataItem projection, IXQEQueryNode sortKey,
			IXQEQueryNode sqlSortList)
	{
		IXQEQueryNode newSortKey = factory.deepCopyNode(sortKey);
		newSortKey.getChild(0).exchange(factory.deepCopyNode(projection.getExpression()));
		sqlSortList.addChild(newSortKey);
	}

	/**
	 * If the aggregate is olap and is in a non-grouping items, then we will sort the final details using the grouping
	 * columns, if any For example: select a, sum(b), sum(b) over () from T order by 2
	 */
	private void addGroupingColumnsInOrderBy(IXQENodeFactory factory, SQLAggregate aggregate, IXQEQueryNode sqlSortList,
			RQPQuery rqpQuery, String sortDirection)
	{
		RQPDataItem parentItem = (RQPDataItem) aggregate.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);

		IXQEQueryNode[] children = rqpQuery.getProjectionList().getChildren();

		for (IXQEQueryNode child : children)
		{
			RQPDataItem dataItem = (RQPDataItem) child;

			if (dataItem != parentItem && dataItem.isGroupingItem() && !hasMovingRunningInExpression(dataItem.getExpression()))
			{
				if (alreadyInSort(dataItem.getExpression(), sqlSortList))
				{
					continue;
				}

				SQLSortKey sortKey = (SQLSortKey) factory.createNode(SQLNodeTypeEnum.SQLSORTKEY);

				if (sortDirection != null)
				{
					if (sortDirection.equals("ASC"))
						sortKey.setAscending(true);
					else
						sortKey.setAscending(false);
				}
				else
					sortKey.setAscending(dataItem.isAscending());

				sortKey.addChild(factory.deepCopyNode(dataItem.getExpression()));
				sqlSortList.addChild(sortKey);
			}
		}
	}

	/**
	 * Add the sorting item in the order by
	 */
	private void addSortingItemsInOrderBy(IXQENodeFactory factory, SQLAggregate aggregate, IXQEQueryNode sqlSortList,
			RQPQuery rqpQuery)
	{
		RQPDataItem parentItem = (RQPDataItem) aggregate.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);

		IXQEQueryNode[] children = rqpQuery.getProjectionList().getChildren();

		for (IXQEQueryNode child : children)
		{
			RQPDataItem dataItem = (RQPDataItem) child;
			if (dataItem != parentItem && !dataItem.isGroupingItem() && rqpQuery.getRefV5Query() != null)
			{
				if (hasMovingRunningInExpression(dataItem.getExpression()))
				{
					continue;
				}
				if (alreadyInSort(dataItem.getExpression(), sqlSortList))
				{
					continue;
				}

				String sort = getV5DISort(dataItem);
				if (sort != null)
				{
					SQLSortKey sortKey = (SQLSortKey) factory.createNode(SQLNodeTypeEnum.SQLSORTKEY);

					sortKey.setAscending(sort.equals("ascending"));

					sortKey.addChild(factory.deepCopyNode(dataItem.getExpression()));
					sqlSortList.addChild(sortKey);
				}
			}
		}
	}

	/**
	 * Add the projections with explicit sort
	 */
	private void addProjsWithExplicitSortInOrderBy(IXQENodeFactory factory, SQLAggregate aggregate,
			IXQEQueryNode sqlSortList, RQPQuery rqpQuery)
	{
		RQPDataItem parentItem = (RQPDataItem) aggregate.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);

		IXQEQueryNode[] children = rqpQuery.getProjectionList().getChildren();

		for (IXQEQueryNode child : children)
		{
			RQPDataItem dataItem = (RQPDataItem) child;
			if (!dataItem.isAscending() && dataItem != parentItem)
			{
				if (alreadyInSort(dataItem.getExpression(), sqlSortList))
				{
					continue;
				}

				SQLSortKey sortKey = (SQLSortKey) factory.createNode(SQLNodeTypeEnum.SQLSORTKEY);

				sortKey.setAscending(false);

				sortKey.addChild(factory.deepCopyNode(dataItem.getExpression()));
				sqlSortList.addChild(sortKey);
			}
		}
	}

	/**
	 * Returns the sort property of the V5 data item behind the rqp data item, if any
	 */
	private String getV5DISort(RQPDataItem proj)
	{
		V5DataItem di = RQPUtilities.getV5DataItemInSelection(proj, proj.getOriginalName());

		if (di == null)
		{
			return null;
		}
		return (String) di.getPropertyValue("sort");
	}

	/**
	 * If there is user specified ORDERBY using ORDER BY or OLAP functions, use the ORDERBY specified by user.
	 * 
	 * @param aggregateRQPQuery
	 *            - RQPQuery that contains SQLAggregateNode
	 */
	private boolean generateOrderByFromUserSpecification(IXQENodeFactory factory, SQLAggregate aggregate,
			RQPQuery aggregateRQPQuery, IXQEQueryNode sqlSortList)
	{

		@SuppressWarnings("unchecked")
		List<Pair> obItemList = (List<Pair>) aggregate.getPropertyValue("orderBy");
		if (obItemList == null)
		{
			return false;
		}

		for (Pair p : obItemList)
		{
			String qiName = (String) p.getFirst();
			String sortOrder = (String) p.getSecond();
			// The "AUTO " entry, trailing space included, sorts by every grouping column in the
			// given direction instead of naming a single item.
			if (qiName.equals("AUTO "))
			{
				addGroupingColumnsInOrderBy(factory, aggregate, sqlSortList, aggregateRQPQuery, sortOrder);
			}
			else
			{
				RQPDataItem rqpDi = aggregateRQPQuery.getRQPDataItemByName(qiName);
				IXQEQueryNode operand = null;
				if (rqpDi != null)
				{
					operand = rqpDi.getExpression();
					if (!alreadyInSort(operand, sqlSortList))
						addSortKey(sqlSortList, operand, factory, 0, sortOrder.equals("ASC"));
				}
			}
		}
		// Returning true means the user order by was used, even if none of its items could be
		// resolved.
		return true;
	}

	private void addOverallSortInDSQSRMAggregate(PlanningEnvironment env, SQLAggregate aggregate, RQPQuery aggregateRQPQuery,
			RQPQuery rootQuery, IXQEQueryNode sqlSortList)
	{
		// find out overall sort from RQPQuery referenced by layout
		RQPQuery rqpQueryReferencedByLayout = findRQPQueryReferencedByLayout(env, rootQuery);
		// findRQPQueryReferencedByLayout can return null, and then no overall sort is added.
		if (rqpQueryReferencedByLayout == null)
			return;
		IXQEQueryNode rqpSortList = rqpQueryReferencedByLayout.getFirstChildByType(RQPNodeTypeEnum.RQPSORTLIST);
		IXQENodeFactory factory = env.getNodeFactory();
		if (rqpSortList != null)
		{
			for (IXQEQueryNode sortKey : rqpSortList.getChildren())
			{
				RQPSortItem sortItem = (RQPSortItem) sortKey;
				String sortOrder = sortItem.getSortOrder();
				// A missing sort order counts as ascending.
				boolean isAscending = (sortOrder == null || sortOrder.equals("ascending"));
				RQPDataItemSelfRef projRef = (RQPDataItemSelfRef) sortKey.getChild(0);
				IXQEQueryNode sortItemExpr = projRef.getExpression();
				// Only the first bound data item reference in the sort expression is considered.
				IXQEQueryNode[] refs = sortItemExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, true);
				if (refs.length > 0)
				{
					V5BoundDataItemReference ref = (V5BoundDataItemReference) refs[0];
					if (ref.isQueryRefItem())
					{
						RQPDataItem rqpDi = findProjectionMatchingSortItem(env, ref, aggregateRQPQuery, rootQuery);
						if (rqpDi != null)
						{
							IXQEQueryNode expr = rqpDi.getExpression();
							if (!alreadyInSort(expr, sqlSortList) && !hasMovingRunningInExpression(expr))
								addSortKey(sqlSortList, rqpDi.getExpression(), factory, -1, isAscending);
						}
					}
				}
			}
		}
	}

	/**
	 * for a sort item it finds the data item that is directly of indirectly referenced by it
	 * 
	 * @param env
	 * @param sortItemExpr
	 * @param aggregateRQPQuery
	 *            - the RQPQuery from which we refer to
	 * @param contextQuery
	 *            - the top RQPQuery that the sortItem can bind with
	 * @return RQPDataItem
	 */
	public RQPDataItem findProjectionMatchingSortItem(PlanningEnvironment env, V5BoundDataItemReference sortItemExpr,
			RQPQuery aggregateRQPQuery, RQPQuery contextQuery)
	{
		IXQEQueryNode expr = sortItemExpr;
		V5QuerySet querySet = (V5QuerySet) env.getRoot();
		V5Query rootV5Query = contextQuery.getRefV5Query();
		boolean unwindSortItemExpr = true;
		// The reference chain is followed across queries until it reaches a data item of the root
		// V5 query. The loop stops when a non-reference expression is reached or when the root
		// query's chain has been walked.
		while (unwindSortItemExpr && expr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
		{
			V5BoundDataItemReference ref = (V5BoundDataItemReference) expr;

			String queryName = ref.getNameParts()[0];
			V5Query query = querySet.getV5Query(queryName);
			if (query == rootV5Query)
			{
				RQPQuery rqpQuery = (RQPQuery) rootV5Query.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
				RQPDataItem rqpDi = rqpQuery.getRQPDataItemByName(ref.getNameParts()[1]);
				if (rqpQuery == aggregateRQPQuery)
				{
					return rqpDi;
				}
				else
				{
					expr = rqpDi.getExpression();
					// The chain of RQP data item references is walked until it lands in the
					// aggregate's query. If it leaves the chain first, the result is null.
					while (expr.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
					{
						RQPDataItemRef rqpDiRef = (RQPDataItemRef) expr;
						rqpDi = rqpDiRef.getNextReferencedItem();
						rqpQuery = (RQPQuery) rqpDi.getAncestorOfTypes(new int[] { RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPSUMMARYQUERY });
						if (rqpQuery == aggregateRQPQuery)
						{
							return rqpDi;
						}
						expr = rqpDi.getExpression();
					}
					unwindSortItemExpr = false;
				}
			}
			else
			{
				// A query with a dynamic SQS ends the walk.
				if (query.getDynamicSQS() == null)
				{
					// follow the data item expression of the referenced query
					RQPQuery rqpQuery = (RQPQuery) query.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
					// The item name is taken from the current ref.
					RQPDataItem rqpDi = rqpQuery.getRQPDataItemByName(ref.getNameParts()[1]);
					expr = rqpDi.getExpression();
				}
				else
				{
					unwindSortItemExpr = false;
				}
			}
		}
		return null;
	}

	/**
	 * Find RQPQuery which is refered from Layout
	 * 
	 * @param env
	 * @param aDsqsRQPQuery
	 *            - DSQS query entry
	 */
	private RQPQuery findRQPQueryReferencedByLayout(PlanningEnvironment env, RQPQuery aDsqsRQPQuery)
	{
		V5Query rootDSQS = (V5Query) aDsqsRQPQuery.getPropertyValue("rootDSQSQuery");
		RQPQuery rootDSQSQuery = findRQPQueryByV5Query(env, rootDSQS);

		// A DSQS query that the layout references directly is its own source of sort order.
		// Otherwise the V5 root query named by the DSQS is used, and null is returned when it
		// cannot be found.
		if (rootDSQSQuery.getPropertyValue("isReferencedByQRD") != null)
		{
			return rootDSQSQuery;
		}
		else
		{
			String rootQueryName = rootDSQS.getRootQueryName();
			V5QuerySet querySet = (V5QuerySet) env.getRoot();

			if (rootQueryName != null)
			{
				V5Query query = querySet.getV5Query(rootQueryName);
				if (query != null)
				{
					return findRQPQueryByV5Query(env, query);
				}
			}

			return null;
		}
	}

	private RQPQuery findRQPQueryByV5Query(PlanningEnvironment env, V5Query rootDSQS)
	{
		V5QuerySet querySet = (V5QuerySet) env.getRoot();
		IXQEQueryNode[] rqpQueries = querySet.getDescendantsOfType(RQPNodeTypeEnum.RQPQUERY, false);
		for (IXQEQueryNode rqpQuery : rqpQueries)
		{
			V5Query query = ((RQPQuery) rqpQuery).getRefV5Query();
			if (query == rootDSQS)
				return (RQPQuery) rqpQuery;
		}
		return null;
	}

	private void addCaseRowNumberExprInOrderByClause(PlanningEnvironment env, SQLAggregate aggregate,
			IXQEQueryNode sqlSortList, String tabQueryName)
	{
		IXQENodeFactory factory = env.getNodeFactory();
		@SuppressWarnings("unchecked")
		List<IXQEQueryNode> detKeyProjs = (List<IXQEQueryNode>) aggregate.getPropertyValue("determinantKeyProjections");

		RQPQuery aggrQuery = RQPNode.getRQPQuery(aggregate);

		//also add the determinant key columns that were not found
		for (IXQEQueryNode proj : detKeyProjs)
		{
			String projName = ((RQPDataItem) proj).getName();

			// Only determinant keys that are not already in the sort list are appended, as
			// ascending keys at the end.
			if (findSortItemInSortList(projName, sqlSortList) == -1)
			{
				if (aggrQuery.getType() == RQPNodeTypeEnum.RQPTABULARQUERY)
				{
					RQPDataItem di = aggrQuery.getRQPDataItemByName(projName);
					addSortKey(sqlSortList, di.getExpression(), factory, sqlSortList.getNumberChildren(), true);
				}
				else
				{
					RQPDataItemRef diRef = RQPDataItemRef.create(env, tabQueryName, projName);
					addSortKey(sqlSortList, diRef, factory, sqlSortList.getNumberChildren(), true);
				}
			}
		}

		//add the determinant key column in the order by
		@SuppressWarnings("unchecked")
		List<IXQEQueryNode> refs = aggregate.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF,
				false, SQLNodeTypeEnum.SQLWINDOW);

		if (refs.size() > 0)
		{
			RQPDataItemRef detAttr = (RQPDataItemRef) refs.get(0);
			// The determinant attribute reference name is taken as the projection name followed by
			// two more characters, which are cut off here. A name shorter than two characters
			// would make substring throw.
			String detAttProjName = detAttr.getName().substring(0, detAttr.getName().length() - 2);

			int pos = findSortItemInSortList(detAttProjName, sqlSortList);
			if (pos != -1)
			{
				// The determinant attribute key is placed right after its projection's key, and
				// nulls sort last there.
				pos++;
				SQLSortKey sortKey = addSortKey(sqlSortList, detAttr, factory, pos, true);
				sortKey.setNullOrder(SQLSortKey.NullOrdering.NULLS_LAST);
			}
		}
	}

	private SQLSortKey addSortKey(IXQEQueryNode sqlSortList, IXQEQueryNode sortItemExpr, IXQENodeFactory factory, int pos,
			boolean isAscending)
	{
		SQLSortKey sortKey = (SQLSortKey) factory.createNode(SQLNodeTypeEnum.SQLSORTKEY);

		sortKey.setAscending(isAscending);

		sortKey.addChild(factory.deepCopyNode(sortItemExpr));

		// A position of -1 appends to the end; any other value inserts at that index.
		if (pos != -1)
			sqlSortList.addChild(sortKey, pos);
		else
			sqlSortList.addChild(sortKey);

		return sortKey;
	}

	private int findSortItemInSortList(String sortItemName, IXQEQueryNode sqlSortList)
	{
		int n = sqlSortList.getNumberChildren();
		String sortName = null;
		for (int i = 0; i < n; i++)
		{
			IXQEQueryNode sortItemExpr = sqlSortList.getChild(i).getChild(0);

			if (sortItemExpr.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
			{
				sortName = ((RQPDataItemRef) sortItemExpr).getName();
			}
			else if (sortItemExpr.getType() == RQPNodeTypeEnum.RQPDATAITEM)
			{
				sortName = ((RQPDataItem) sortItemExpr).getName();
			}
			else if (sortItemExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
			{
				sortName = ((V5BoundModelIdentifier) sortItemExpr).getColumnName();
			}
			// sortName keeps its previous value when a key's type is not recognised, so an earlier
			// name can still match.
			if (sortItemName.equals(sortName))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets the rows frame of the window, bounded by the moving function's argument or unbounded preceding
	 * 
	 * @param window
	 * @param isMovingFunction
	 */
	private void setWindowProperties(SQLWindow window, boolean isMovingFunction)
	{
		window.setWindowFrameUnits("ROWS");
		// An upper bound of 0 ends the frame at the current row.
		window.setWindowFrameUpperBound(0);

		if (isMovingFunction)
		{
			V5LiteralValue valueNode = getMovingFunctionLowerBoundValue(window);
			int lowerBoundPreceding = valueNode.getValue().getInteger();
			// A moving function of N rows spans the current row and N-1 preceding rows, so the
			// lower bound is -(N-1); for example N = 3 gives -2, a frame of rows -2 through 0. N =
			// 1 gives 0, only the current row.
			lowerBoundPreceding = -(lowerBoundPreceding - 1);
			window.setWindowFrameLowerBound(lowerBoundPreceding);
			// The literal is detached once it has been read, so it does not remain as an argument
			// of the SQL aggregate.
			valueNode.detach();
		}
		else
		{
			// Integer.MIN_VALUE is used as the marker for an unbounded preceding lower bound.
			window.setWindowFrameLowerBound(Integer.MIN_VALUE);
		}
	}

	/**
	 * Get the lower bound value node from the moving aggregate
	 */
	private V5LiteralValue getMovingFunctionLowerBoundValue(SQLWindow window)
	{
		SQLAggregate aggregate = (SQLAggregate) window.getParent();
		IXQEQueryNode[] literals = aggregate.getChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
		if (literals.length > 0)
			return (V5LiteralValue) literals[0];
		else
			throw new XQERuntimeException(XQEMessageKeys.PLN_MissingArgumentForMovingFunc);
	}

	public static boolean hasMovingRunningInExpression(IXQEQueryNode expressionNode)
	{
		// Type 301041 is checked alongside moving and running functions.
		if (expressionNode.hasDescendantOfType(V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, true)
				|| expressionNode.hasDescendantOfType(SQLNodeTypeEnum.SQLWINDOW, true))
			return true;
		else
			return false;
	}

	/**
	 * This method tells whether the aggregate is used in filter of a referencing query. If it is, return true;
	 * otherwise, return false
	 * 
	 * @param aggregate
	 */
	private static boolean isRunningAggregateUsedInFilterOfReferencingQuery(IXQEQueryNode aggregate)
	{
		// Only an aggregate that is the whole expression of a data item directly in a projection
		// list can qualify.
		if (aggregate.getParent().getType() == RQPNodeTypeEnum.RQPDATAITEM
				&& aggregate.getParent().getParent().getType() == RQPNodeTypeEnum.RQPPROJECTIONLIST)
		{
			// the aggregate node must be directly in a RQPDataItem of the inner query
			IXQEQueryNode aggrItem = aggregate.getParent();
			IXQEQueryNode parentQuery = aggrItem.getParent().getParent();
			RQPQuery referencingQuery = (RQPQuery) parentQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
			if (referencingQuery != null && referencingQuery.getDetailFilterList() != null)
			{
				RQPDetailFilterList filterList = referencingQuery.getDetailFilterList();
				IXQEQueryNode[] itemRefList = filterList.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
				for (IXQEQueryNode itemRef : itemRefList)
				{
					if (((RQPDataItemRef) itemRef).getReferencedItem() == aggrItem)
						return true;
				}
			}
		}
		return false;
	}

	/*
	 * This method adds to the sort list the attributes and measures specified in projection list. These are the items
	 * that are in the projection list of the referencing query (outer query) whose name is the same as an inner query
	 * item that is neither an aggregate nor a constant grouping item. Items with an explicit sort come first.
	 */
	private static void addProjectionsToSortList(IXQEQueryNode aggregate, IXQEQueryNode sqlSortList, IXQENodeFactory factory)
	{
		IXQEQueryNode aggrItem = aggregate.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
		IXQEQueryNode parentQuery = aggrItem.getAncestorOfType(RQPNodeTypeEnum.RQPPROJECTIONLIST).getParent();
		RQPQuery referencingQuery = (RQPQuery) parentQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
		IXQEQueryNode[] projsInOuterQuery = referencingQuery.getProjectionList().getChildren();
		IXQEQueryNode[] projsInInnerQuery = aggrItem.getAncestorOfType(RQPNodeTypeEnum.RQPPROJECTIONLIST).getChildren();
		List<IXQEQueryNode> outDataItems = new ArrayList<IXQEQueryNode>();
		List<IXQEQueryNode> inExpressions = new ArrayList<IXQEQueryNode>();
		for (IXQEQueryNode projInOuterQuery : projsInOuterQuery)
		{
			RQPDataItem outerProj = (RQPDataItem) projInOuterQuery;
			for (IXQEQueryNode projInInnerQuery : projsInInnerQuery)
			{
				RQPDataItem innerProj = (RQPDataItem) projInInnerQuery;
				if (outerProj.getName().equals(innerProj.getName()))
				{
					IXQEQueryNode firstAggrInProj = innerProj.getFirstDescendantOfTypeOrdered(
							SQLNodeTypeEnum.SQLAGGREGATE, false);
					// Aggregate projections and constant grouping items are not usable as sort
					// keys.
					if (firstAggrInProj == null && !(RQPUtilities.isConstantGroupingItem(projInInnerQuery)))
					{
						outDataItems.add(outerProj);
						inExpressions.add(innerProj.getExpression());
					}
				}
			}
		}
		// Explicitly sorted outer items are added first, then the others. Both lists share an
		// index with inExpressions, which keeps each key paired with its inner expression.
		int index = 0;
		for (IXQEQueryNode di : outDataItems)
		{
			RQPDataItem dataItem = (RQPDataItem) di;
			if (dataItem.hasExplicitSort())
			{
				SQLSortKey sortKey = (SQLSortKey) factory.createNode(SQLNodeTypeEnum.SQLSORTKEY);
				sqlSortList.addChild(sortKey);
				sortKey.addChild(factory.deepCopyNode(inExpressions.get(index)));
				sortKey.setAscending(dataItem.isAscending());
			}
			index++;
		}
		index = 0;
		for (IXQEQueryNode di : outDataItems)
		{
			RQPDataItem dataItem = (RQPDataItem) di;
			if (!dataItem.hasExplicitSort())
			{
				SQLSortKey sortKey = (SQLSortKey) factory.createNode(SQLNodeTypeEnum.SQLSORTKEY);
				sqlSortList.addChild(sortKey);
				sortKey.addChild(factory.deepCopyNode(inExpressions.get(index)));
				sortKey.setAscending(dataItem.isAscending());
			}
			index++;
		}
	}

}
