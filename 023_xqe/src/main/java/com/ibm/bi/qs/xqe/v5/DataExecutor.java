/*
 * Turns a query spec into a V5 query set, plans and runs it through the base executor, and wraps
 * the raw results in an EndorResultSet. The constructor indexes column metadata and fills paging
 * defaults. It also decides once whether a base query (feeding the primary) and a secondary query
 * (reading the primary) are needed. generateV5QuerySet then builds the queries, projections,
 * filters, optional binning or ranking queries and sort items in that order, because later steps
 * look up data items and source references that earlier ones made. Action handlers receive this
 * executor itself, and the top/bottom lists it reads are filled only through its public add
 * methods.
 */
package com.ibm.bi.qs.xqe.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5EdgeSuppression;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.ibm.bi.platform.moser.expressions.v5.bin.EqualDistributionBinsExpression;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.ColumnMetadata;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.DataSetType;
import com.ibm.bi.qs.model.api.FieldOrdering;
import com.ibm.bi.qs.model.api.NullPlacement;
import com.ibm.bi.qs.model.api.SortOrder;
import com.ibm.bi.qs.model.api.data.common.generated.AndFilter;
import com.ibm.bi.qs.model.api.data.common.generated.DataFilter;
import com.ibm.bi.qs.model.api.data.common.generated.Filter;
import com.ibm.bi.qs.model.api.data.common.generated.FilterExpression;
import com.ibm.bi.qs.model.api.data.common.generated.NotFilter;
import com.ibm.bi.qs.model.api.data.common.generated.OrFilter;
import com.ibm.bi.qs.model.api.data.common.generated.SuppressionType;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Action;
import com.ibm.bi.qs.model.api.data.queryspec.generated.AggregateType;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Argument;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Binning;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Calculation;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Context;
import com.ibm.bi.qs.model.api.data.queryspec.generated.DataItem;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Function;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Operand;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QueryHints;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QuerySpec;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Sampling;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Sort;
import com.ibm.bi.qs.model.api.data.queryspec.generated.TopBottom;
import com.ibm.bi.qs.service.IQSResultSet;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.qs.xqe.results.EndorResultSet;
import com.ibm.bi.qs.xqe.service.actions.ActionContext;
import com.ibm.bi.qs.xqe.service.actions.ActionFactory;
import com.ibm.bi.qs.xqe.service.actions.BaseActionHandler;
import com.ibm.bi.qs.xqe.service.actions.IActionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class converts a QuerySpec object into a query plan, executes the plan
 * against the data source and returns the results.
 */
public class DataExecutor extends BaseExecutor
{
	/**
	 * Suffixes added to a data item name for the two items a MINMAX spec builds per projection; a
	 * data item "Sales" yields "Sales_MIN" and "Sales_MAX".
	 */
	@SuppressWarnings("unused")
	private static final String _MAX = "_MAX"; //$NON-NLS-1$

	@SuppressWarnings("unused")
	private static final String _MIN = "_MIN"; //$NON-NLS-1$

	private static final String BLANK_SPACE = " "; //$NON-NLS-1$

	/**
	 * Spec versions below this still carry projection and suppression lists. getProjections,
	 * setProjections and getSuppress treat a version of 2 or above as having none, so "1.1" uses
	 * its projections while "2.0" yields an empty list.
	 */
	private static final Double CURRENT_VERSION = 2.;

	/**
	 * Name prefix for the data items appendNonProjDataItemToQuery builds for named sets; the last
	 * part of the set's unique name follows it.
	 */
	private static final String QS_NAMEDSET_PREFIX = "QS_NS_"; //$NON-NLS-1$

	// multiple quries 
	private static final String BASE_QUERY_NAME = "baseQuery"; //$NON-NLS-1$

	/**
	 * Name of the query that reads from the primary query and feeds the result definition when
	 * needSecondaryQuery holds.
	 */
	private static final String SECONDARY_QUERY_NAME = "secondaryQuery"; //$NON-NLS-1$

	private static final String BINNING_QUERY = "binningQuery";

	/**
	 * Opening of a qualified reference into the binning query; buildSecondaryQueryForFilteringBins
	 * appends the item name and a closing bracket, giving for example "[binningQuery].[Price]".
	 */
	private static final String BINNING_QUERY_QN = "[" + BINNING_QUERY + "].[";

	/**
	 * Suffix for the hidden item that holds each row's bin number; see buildNumericBinName.
	 */
	private static final String NUM_BINS = "NumericBins"; //$NON-NLS-1$

	/**
	 * Decimal places handed to the bin label builder when the auto binning spec gives none.
	 */
	private static final int DEFAULT_MAX_DECIMAL_PLACES = 2;

	// bins
	private static final String[] BINNING_AUTOMATIC_LABELS = { "less than", "and above", "<blank>", "to <" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static final String SPACE_OPEN_PARENTHESIS_SPACE = " ( "; //$NON-NLS-1$

	private static final String SPACE_CLOSE_PARENTHESIS = " )"; //$NON-NLS-1$

	// parsing and string manipulation
	private static final String COMMA = ","; //$NON-NLS-1$

	private static final String APOSTROPHE = "'"; //$NON-NLS-1$

	/**
	 * Serves both as the single edge's id and name and as the default operand index when a defined
	 * calculation has no operand order.
	 */
	private static final String ZERO = "0"; //$NON-NLS-1$

	// 'expression lite' placeholders
	private static final String OPERAND_PLACE_HOLDER = "@s"; //$NON-NLS-1$

	private static final String AT_OPERAND_ORDER = ".[@operandOrder]"; //$NON-NLS-1$

	private static final String AT_EXPRESSION = ".[@expression]"; //$NON-NLS-1$

	private static final String QUERY_PLANNING_DEFINED_CALCULATIONS = "queryPlanning.definedCalculations."; //$NON-NLS-1$

	private static final String CLOSE_BRACKET = "]"; //$NON-NLS-1$

	private static final String OPEN_BRACKET = "["; //$NON-NLS-1$

	/**
	 * Passed to the base executor as the request type; it is the simple class name.
	 */
	public static final String REQUEST_TYPE = DataExecutor.class.getSimpleName();

	/**
	 * Template for a context sort item's expression, the measure first and then the bracketed data
	 * item, for example "aggregate(Revenue for [Product])".
	 */
	private static final String ACTION_CONTEXT_AGGREGATE_FORMAT = "aggregate(%s for %s)";

	/**
	 * Appended to the context measure's column name to name the item built from that template, for
	 * example "Revenue_qsActionContextAggregate".
	 */
	private static final String QS_ACTION_CONTEXT_AGGREGATE = "_qsActionContextAggregate";

	/**
	 * Joins the per-dimension entries of the within set and for lists in
	 * generateAgregationForExpression.
	 */
	private static final String SEPARATOR = "; "; //$NON-NLS-1$

	// our primary ivars
	private QuerySpec querySpec;
	
	/**
	 * Set only by generateV5QuerySet and only when needBaseQuery holds; it sits before the primary
	 * query, whose source names it.
	 */
	private V5Query baseQuery;

	/**
	 * Rebuilt on each generateV5QuerySet call; every projection, filter and sort item starts from
	 * it, and the binning and ranking queries are deep copies of it.
	 */
	private V5Query primaryQuery;

	/**
	 * Null until addTopBottomQuery is first called; generateV5QuerySet copies each applicable
	 * filter into every query in this list.
	 */
	private List<V5Query> topBottomCountQueries;

	/**
	 * Data items passed to addNonProjTopBottomCountInFilterDIs. Filters that refer to them are not
	 * copied into the top/bottom count queries, and sort building skips them.
	 */
	private List<DataItem> nonProjTopBottomCountInFilterDIs;

	// we have a Top Bottom count DI 'x,x'
	// and have not found a 'x,x' filter expression
	private boolean hasNonContextualTopBottomCount = false;

	/**
	 * Set by buildSecondaryQueryForNonContextualTopBottom; makes buildV5SortGroup build context
	 * aggregates in the query the primary reads from and reference them from the primary.
	 */
	private boolean useSecondaryForNonContextualTopBottomCount = false;


	// init in generateV5QuerySet() when a secondary query is needed
	private V5Query secondaryQuery;

	// init in constructor...
	private Map<String, ColumnMetadata> columns;

	// init in constructor
	private Map<String, ProjectionType> projectionsTypes;

	// init in constructor
	private List<DataItem> dimensions;

	// set in constructor iff query spans a dimensional (OLAP) model
	private boolean isDimensional = false;

	/**
	 * Set while deciding on the secondary query when a top/bottom action needs it: a percent type,
	 * or an item that is not first in a projection's nest. While set, calculation data items are
	 * rejected.
	 */
	private boolean isDMRTriggeredForRelational = false;

	/**
	 * Name of the top/bottom type that set the flag above, quoted in that rejection.
	 */
	private String stringOpForDMRTriggeredForRelational;

	// init from querySpec in constructor
	private boolean multiEdgeSort = false;

	// init from querySpec in constructor, also known as RowLimit 
	private Integer rowLimit = 3000;

	// init from querySpec in constructor
	private Integer startRow = 0;

	// set in constructor
	private boolean queryIncludesAutoBinningDataItems = false;

	/**
	 * Only set through its setter; when true, a spec with auto-binned projections is rejected in
	 * generateV5QuerySet.
	 */
	private boolean queryIncludesTopBottomPercentDataItems = false;

	/**
	 * Recorded per data item in projectionsTypes as items are built: aggregated items and
	 * calculations are METRIC, all others CATEGORY.
	 */
	public enum ProjectionType
	{
		CATEGORY, METRIC
	}

	/**
	 * Computed in the constructor right after needSecondaryQuery, because the calculated-context
	 * case returns that value.
	 */
	private boolean needBaseQuery;

	// set in constructor
	private boolean needSecondaryQuery;

	/**
	 * Counter behind getNextSubQueryId; the first id handed out is 1.
	 */
	public int subQueryId = 0;

	/**
	 * Everything decided here feeds generateV5QuerySet. Column metadata is indexed before the data
	 * item scan because getColumnMetadata throws for unknown ids. The dimensional and auto-binning
	 * flags are set before needSecondaryQuery and needBaseQuery read them.
	 */
	public DataExecutor(QuerySpec querySpec, DataSet dataset, ServletRequestContext servletRequestContext)
	{
		super(servletRequestContext, REQUEST_TYPE, dataset);

		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		
		// Read before needSecondaryQuery runs, since setDMRValuesForForNewRelTopBottomCount checks
		// it first.
		isNewRelTopBottomCountEnabled = configuration.getBooleanProperty(NEW_REL_TOPBORROMCOUNT_KEY, false);

		this.querySpec = querySpec;
		this.multiEdgeSort = TransformationUtils.getMultiEdgeSortQueryHint(querySpec);
		columns = new Hashtable<String, ColumnMetadata>();

		List<ColumnMetadata> columnList = dataset.getColumnMetadata();
		addColumns(columnList);

		projectionsTypes = new HashMap<String, ProjectionType>();

		// A missing offset or limit is written back into the spec, so the spec later given to
		// EndorResultSet carries 0 and 3000 rather than nulls.
		if (querySpec.getOffset() != null)
		{
			startRow = querySpec.getOffset();
		}
		else
		{
			querySpec.setOffset(startRow);
		}

		if (querySpec.getLimit() != null)
		{
			rowLimit = querySpec.getLimit();
		}
		else
		{
			querySpec.setLimit(rowLimit);
		}
		timeLimit = querySpec.getTimeLimit();

		setRequestAndGlobalParameterValues(querySpec);
		setConnections(querySpec.getConnections());

		if (querySpec.getSampling() != null)
		{
			Sampling sampling = querySpec.getSampling();
			setSamplingSettings(sampling.getRowCount(), sampling.getPercentage(), sampling.getSeed(), sampling.getResultLimit(), false);
		}

		this.dimensions = new ArrayList<DataItem>();
		List<DataItem> dataItems = this.querySpec.getDataItems();
		// One pass does three things. Items with no aggregate become dimensions. The first item
		// whose column is dimensional sets isDimensional. The auto-binning flag, once true, stays
		// true. Items with no item id skip the column check.
		for (DataItem field : dataItems)
		{
			if (null == field.getAggregate())
				this.dimensions.add(field);

			if (field.getItemId() != null)
			{
				ColumnMetadata column = getColumnMetadata(field.getItemId());
				if (false == isDimensional && isDimensional(column))
					isDimensional = true;
			}

			if (false == queryIncludesAutoBinningDataItems)
			{
				queryIncludesAutoBinningDataItems = (field.getBinning() != null && field.getBinning().getAuto() != null);
			}
		}
		// Order matters: needBaseQuery returns needSecondaryQuery's result in one case, so the
		// secondary decision must already be stored.
		this.needSecondaryQuery = needSecondaryQuery();
		this.needBaseQuery = needBaseQuery();

		String qfbValue = null;
		String qfbLevel = null;
		String qfbMode = null;
		// Query feedback settings come from the request parameters qfb, qfbLevel and qfbMode;
		// without a request they are all null.
		if (null != servletRequestContext && null != servletRequestContext.getHttpServletRequest())
		{
			qfbValue = servletRequestContext.getHttpServletRequest().getParameter("qfb"); //$NON-NLS-1$
			qfbLevel = servletRequestContext.getHttpServletRequest().getParameter("qfbLevel"); //$NON-NLS-1$
			qfbMode = servletRequestContext.getHttpServletRequest().getParameter("qfbMode"); //$NON-NLS-1$
		}
		qfbWrapper = new QueryFeedbackWrapper(qfbValue);
		qfbWrapper.setSeverityLevel(qfbLevel);
		qfbWrapper.setQueryFeedbackMode(qfbMode);

		if (null != servletRequestContext)
			qfbWrapper.setMetadataRetrievalTime(servletRequestContext.getMetadataRetrievalTime());
	}

	/**
	 * Flattens the metadata tree into columns by id, depth first, so child columns such as levels
	 * under a hierarchy can be found by their own ids. A later column with the same id replaces an
	 * earlier one.
	 */
	private void addColumns(List<ColumnMetadata> columnList)
	{
		if (null == columnList || columnList.isEmpty())
			return;
		for (ColumnMetadata col : columnList)
		{
			this.columns.put(col.getColumnId(), col);
			List<ColumnMetadata> children = col.getChildColumns();
			addColumns(children);
		}
	}

	// set on construction, accessed in generateV5QuerySet
	private boolean needSecondaryQuery()
	{
		// A relational MINMAX spec needs the secondary query as soon as one item's column is a
		// model calculation; buildV5DataItemsForMinMaxForCalculatedItem then takes the minimum and
		// maximum over the primary query's values there.
		if (QuerySpec.Type.MINMAX.equals(this.querySpec.getType()) && !this.isDimensional())
		{
			for (DataItem item : this.querySpec.getDataItems())
			{
				ColumnMetadata itemMeta = this.getColumnMetadata(item.getItemId());
				if (null != itemMeta && ColumnMetadata.SourceCategory.CALCULATION.equals(itemMeta.getSourceCategory()))
					return true;
			}
		}

		// With the new relational top/bottom count flag on, that method returns true, so no
		// secondary query is used; it may also switch on DMR mode.
		if (this.setDMRValuesForForNewRelTopBottomCount())
			return false;

		// Past this point only relational SUMMARY specs can need a secondary query.
		if (!this.querySpec.getType().equals(QuerySpec.Type.SUMMARY))
			return false;

		if (this.isDimensional())
			return false;

		// Each top/bottom action must belong to a projected item, either directly or as the first
		// entry of a projection's nest. A percent type, a later nest position, or no projection at
		// all sets DMR mode and answers false. Example: projection P nests [A, B]; a top count on
		// A qualifies, one on B does not.
		boolean onlyFoundProjTopCount = false;
		for (DataItem item : this.querySpec.getDataItems())
		{
			if (null == item.getItemId())
				continue;
			List<Action> actions = item.getSelection();
			for (Action action : actions)
			{
				if (null == action.getTopBottom())
					continue;

				if (action.getTopBottom().getType().equals(TopBottom.Type.TOPPERCENT) || action.getTopBottom().getType().equals(TopBottom.Type.BOTTOMPERCENT))
				{
					isDMRTriggeredForRelational = true;
					stringOpForDMRTriggeredForRelational = action.getTopBottom().getType().toString();
					return false;
				}

				boolean foundProjTopCount = false;
				for (String projDataItemName : getProjections(querySpec))
				{
					DataItem projDataItem = this.findDataItem(projDataItemName);

					List<String> nestedDataItemNames = projDataItem.getNest();

					// Projected DataItem with no nested DataItems
					if (null == nestedDataItemNames || nestedDataItemNames.isEmpty())
					{
						if (projDataItemName.equals(item.getId()))
						{
							foundProjTopCount = true;
							break;
						}
					}
					else
					{
						for (int i = 0; i < nestedDataItemNames.size(); i++)
						{
							String nestedDataItemName = nestedDataItemNames.get(i);
							if (nestedDataItemName.equals(item.getId()))
							{
								if (i == 0)
								{
									foundProjTopCount = true;
									break;
								}

								else
								{
									isDMRTriggeredForRelational = true;
									stringOpForDMRTriggeredForRelational = action.getTopBottom().getType().toString();
									return false;
								}
							}
						}

						if (foundProjTopCount)
							break;
					}
				}
				if (!foundProjTopCount)
				{
					isDMRTriggeredForRelational = true;
					stringOpForDMRTriggeredForRelational = action.getTopBottom().getType().toString();
					return false;
				}
				// Reached only when this action qualified; at least one qualifying action and no
				// disqualifying one make the answer true.
				onlyFoundProjTopCount = true;
			}
		}

		if (onlyFoundProjTopCount)
			return true;

		return false;
	}

	/**
	 * Configuration key of the boolean read into isNewRelTopBottomCountEnabled; it defaults to
	 * false when the key is absent.
	 */
	public static final String NEW_REL_TOPBORROMCOUNT_KEY = "queryPlanning.newRelTopBottomCount[@enabled]";

	public boolean isNewRelTopBottomCountEnabled = false;

	/**
	 * With the flag off, returns false and changes nothing. With it on, it sets DMR mode for the
	 * first top/bottom percent action, or the first top/bottom item at nest position 1 or later of
	 * some projection. It then returns true whether or not any item matched.
	 */
	public boolean setDMRValuesForForNewRelTopBottomCount()
	{
		if (!this.isNewRelTopBottomCountEnabled)
			return false;

		for (DataItem item : this.querySpec.getDataItems())
		{
			if (null == item.getItemId())
				continue;

			List<Action> actions = item.getSelection();
			for (Action action : actions)
			{
				if (null == action.getTopBottom())
					continue;

				if (action.getTopBottom().getType().equals(TopBottom.Type.TOPPERCENT) || action.getTopBottom().getType().equals(TopBottom.Type.BOTTOMPERCENT))
				{
					isDMRTriggeredForRelational = true;
					stringOpForDMRTriggeredForRelational = action.getTopBottom().getType().toString();
					return true;
				}

				for (String projDataItemName : getProjections(querySpec))
				{
					DataItem projDataItem = this.findDataItem(projDataItemName);

					List<String> nestedDataItemNames = projDataItem.getNest();

					// Projected DataItem with no nested DataItems
					if (null == nestedDataItemNames || nestedDataItemNames.isEmpty())
						continue;
					else if (nestedDataItemNames.size() >= 2)
					{
						for (int i = 1; i < nestedDataItemNames.size(); i++)
						{
							String nestedDataItemName = nestedDataItemNames.get(i);

							if (nestedDataItemName.equals(item.getId()))
							{
								isDMRTriggeredForRelational = true;
								stringOpForDMRTriggeredForRelational = action.getTopBottom().getType().toString();
								return true;
							}
						}
					}
				}

			}
		}

		return true;
	}

	// set on construction, accessed in generateV5QuerySet
	private boolean needBaseQuery()
	{
		// Only the first top/bottom action with a non-empty context decides, by its first
		// context's aggregate. CALCULATED gives needSecondaryQuery's answer. No aggregate
		// (autoSum) needs auto-binned items and a type that
		// BaseActionHandler.useNewRelationalTopBottomCount accepts. Other aggregates are passed
		// over. Dimensional sources never use a base query.
		if (this.isDimensional())
			return false;
		for (DataItem dataItem : this.querySpec.getDataItems())
		{
			List<Action> actions = dataItem.getSelection();
			for (Action action : actions)
			{
				if (null == action.getTopBottom())
					continue;
				if (null == action.getContext() || action.getContext().isEmpty())
					continue;
				if (action.getContext().get(0).getAggregate() == AggregateType.CALCULATED)
					return this.needSecondaryQuery;
				if (action.getContext().get(0).getAggregate() == null) // autoSum
				{
					return (this.queryIncludesAutoBinningDataItems && BaseActionHandler.useNewRelationalTopBottomCount(action.getTopBottom().getType(), this));
				}
			}
		}
		return false;
	}

	@Override
	public IQSResultSet executeImpl()
	{
		// plannedQuery must have been set by planExecution before this runs.
		RequestEnvironment reqEnv = this.envHelper.getRequestEnvironment();

		ParameterAccessCoordinator reqPAC = reqEnv.getRequestPAC();
		// The executor's own parameter coordinator is installed only when the request environment
		// has none, so an existing one is kept.
		if (null == reqPAC)
		{
			reqEnv.setRequestPAC(this.requestPAC);
		}
		IV5ResultSet[] v5ResultSets = null;
		RSAPIDataset rsDataset = null;
		try
		{
			// if not just validating our query, execute it, otherwise return empty results
			if (!this.qfbWrapper.isValidateMode())
			{
				// Parameter binding and connection setup come first; executeV5Request then runs
				// the planned query set.
				bindParameterValues(reqEnv);

				createDataSourceConnections(reqEnv);

				v5ResultSets = executeV5Request(reqEnv, this.plannedQuery);
				// The first dataset node of the plan, found in document order, is handed to
				// EndorResultSet along with the raw result sets.
				rsDataset = (RSAPIDataset) this.plannedQuery.getFirstDescendantOfTypeOrdered(RSAPINodeTypeEnum.DATASET, false);
			}

			// In validate mode the result set array and the dataset both stay null, and
			// EndorResultSet is built with null for both.
			return new EndorResultSet(columns, querySpec, v5ResultSets, rsDataset, this.rowLimit, qfbWrapper);
		}
		finally
		{
			// Every result set is released, after the EndorResultSet has been built from the first;
			// a skipped dataset leaves a null entry.
			if (null != v5ResultSets)
			{
				for (IV5ResultSet v5ResultSet : v5ResultSets)
				{
					if (null != v5ResultSet)
					{
						v5ResultSet.release();
					}
				}
			}
		}
	}

	/**
	 * Passes an empty, not null, sampling method, so setupSampling still runs; getExecutionPlan
	 * passes "BERNOULLI" instead.
	 */
	public V5QuerySet generateV5QuerySet(PlanningEnvironment planEnv)
	{
		return generateV5QuerySet(planEnv, ""); //$NON-NLS-1$
	}

	@Override
	protected V5QuerySet generateV5QuerySet(PlanningEnvironment planEnv, String sampleMethod)
	{
		// Query feedback times the build from here to endRequestMarshalling, just before the
		// return.
		qfbWrapper.startRequestMarshalling();
		// Duplicate projections or data item ids throw before any node is created.
		isValidQuerySpec();
		XQENodeFactory nodeFactory = planEnv.getNodeFactory();

		V5QuerySet v5QuerySetNode = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
		v5QuerySetNode.addToIndex();

		Boolean isModule = isModuleDataset();
		primaryQuery = TransformationUtils.buildV5QueryNode(nodeFactory, null, null, isModule, this.querySpec.getQueryHints());
		V5Selection v5Selection = (V5Selection) this.primaryQuery.getFirstChildByType(V5NodeTypeEnum.SELECTION);
		// Null edge suppression defaults to "true" only for a non-DETAIL dimensional spec; DETAIL
		// and relational specs get "false". An explicit suppress list in the spec overrides this
		// below.
		String nullEdgeSuppression = "true"; //$NON-NLS-1$
		if (this.querySpec.getType().equals(QuerySpec.Type.DETAIL))
		{
			v5Selection.setAutoSummary(false);
			nullEdgeSuppression = "false"; //$NON-NLS-1$
		}
		else
			v5Selection.setAutoSummary(true);
		if (!isDimensional)
			nullEdgeSuppression = "false"; //$NON-NLS-1$
		v5QuerySetNode.addChild(primaryQuery);

		V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);

		// The base query goes before the primary query and becomes its source, so the primary
		// reads from it by name.
		if (needBaseQuery)
		{
			baseQuery = TransformationUtils.buildV5QueryNode(nodeFactory, BASE_QUERY_NAME, null, Boolean.FALSE, this.querySpec.getQueryHints());
			v5QuerySetNode.addChildBeforeNode(this.baseQuery, this.primaryQuery);
			this.baseQuery.setPropertyValue("sourceModule", Boolean.FALSE); //$NON-NLS-1$
			String refName = (String) this.baseQuery.getPropertyValue("name"); //$NON-NLS-1$
			V5Source v5Source = (V5Source) this.primaryQuery.getFirstChildByType(V5NodeTypeEnum.SOURCE);
			v5Source.setQueryRef(refName);
		}
		if (needSecondaryQuery)
		{
			// The secondary query is built over the primary, with auto summary off except for
			// MINMAX. The result definition then points at the secondary query, so its items are
			// the ones the results show.
			secondaryQuery = TransformationUtils.buildV5QueryNode(nodeFactory, SECONDARY_QUERY_NAME, this.primaryQuery, Boolean.FALSE, this.querySpec.getQueryHints());
			if (false == QuerySpec.Type.MINMAX.equals(this.querySpec.getType()))
			{
				v5Selection = (V5Selection) this.secondaryQuery.getFirstChildByType(V5NodeTypeEnum.SELECTION);
				v5Selection.setAutoSummary(false);
			}

			v5QuerySetNode.addChild(secondaryQuery);
			v5QuerySetNode.setUnreferencedQueriesRemoved();
			v5QuerySetNode.setUnreferencedQRDsRemoved();
			// The result definition's name is the referenced query's name plus ".0", for example
			// "secondaryQuery.0".
			v5QRD.setStringPropertyValue("name", ((String) this.secondaryQuery.getPropertyValue("name")) + ".0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			v5QRD.setStringPropertyValue("refQuery", (String) this.secondaryQuery.getPropertyValue("name")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			v5QRD.setStringPropertyValue("name", ((String) this.primaryQuery.getPropertyValue("name")) + ".0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			v5QRD.setStringPropertyValue("refQuery", (String) this.primaryQuery.getPropertyValue("name")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// topNRows covers the skipped rows plus one row beyond the page: offset 20 and limit 100
		// give "121". A limit of 0 or less sets no cap.
		if (rowLimit > 0)
		{
			Integer maxRows = startRow + rowLimit + 1;
			v5QRD.setStringPropertyValue("topNRows", maxRows.toString()); //$NON-NLS-1$
		}
		// Both callers in this class pass a non-null method, so setupSampling runs for them.
		if (null != sampleMethod)
			setupSampling(sampleMethod, primaryQuery, v5QuerySetNode, v5QRD);

		QueryHints hints = this.querySpec.getQueryHints();
		if (null != hints)
		{
			// Every hint goes onto the result definition. All but the execution optimization and
			// local cache hints also go onto the primary query and, when present, the secondary
			// query. The base query keeps only what buildV5QueryNode gave it.
			Iterator<String> hintIterator = hints.getAdditionalProperties().keySet().iterator();
			while (hintIterator.hasNext())
			{
				String hint = hintIterator.next();
				Object queryHintValue = hints.getAdditionalProperties().get(hint);
				v5QRD.setPropertyValue(hint, queryHintValue);

				if (!hint.equals(V5Query.QueryHint.EXECUTION_OPTIMIZATION.getPropertyName()) && !hint.equals(V5Query.QueryHint.LOCAL_CACHE.getPropertyName()))
				{
					primaryQuery.setPropertyValue(hint, queryHintValue);
					if (null != secondaryQuery)
						secondaryQuery.setPropertyValue(hint, queryHintValue);
				}
			}
		}

		v5QuerySetNode.addChild(v5QRD);

		// Null when no nested item has a top/bottom action; every consumer checks for null.
		HashMap<String, ArrayList<String>> contextDependentMap = determineContextDependentMap();

		V5GroupBody v5GroupBody = null;
		V5ValueSet v5ValueSet = null;

		V5Edge v5Edge = (V5Edge) nodeFactory.createNode(V5NodeTypeEnum.EDGE, v5QRD);

		V5EdgeSuppression v5EdgeSuppression = (V5EdgeSuppression) nodeFactory.createNode(V5NodeTypeEnum.EDGESUPPRESSION);

		// All four suppressions start off. The spec's list switches on the named ones, and only an
		// empty list falls back to the null default above. A list holding only ZERO leaves nulls
		// unsuppressed even for a dimensional summary.
		v5EdgeSuppression.setBooleanPropertyValue("nulls", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		v5EdgeSuppression.setBooleanPropertyValue("zero", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		v5EdgeSuppression.setBooleanPropertyValue("divByZero", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		v5EdgeSuppression.setBooleanPropertyValue("overflow", "false"); //$NON-NLS-1$ //$NON-NLS-2$

		List<SuppressionType> suppressionTypes = getSuppress(querySpec);
		if (suppressionTypes.isEmpty())
		{
			v5EdgeSuppression.setBooleanPropertyValue("nulls", nullEdgeSuppression); //$NON-NLS-1$
		}
		else
		{
			for (SuppressionType suppressionType : suppressionTypes)
			{
				switch (suppressionType)
				{
				case NULL:
					v5EdgeSuppression.setBooleanPropertyValue("nulls", "true"); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				case ZERO:
					v5EdgeSuppression.setBooleanPropertyValue("zero", "true"); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				case DIV_BY_ZERO:
					v5EdgeSuppression.setBooleanPropertyValue("divByZero", "true"); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				case OVERFLOW:
					v5EdgeSuppression.setBooleanPropertyValue("overflow", "true"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		v5Edge.addChild(v5EdgeSuppression);
		// The result has a single edge with id and name "0", one edge group, one value set "VS"
		// and one group body that each projected item is referenced from.
		v5Edge.setIntegerPropertyValue("edgeID", ZERO); //$NON-NLS-1$
		v5Edge.setStringPropertyValue("name", ZERO); //$NON-NLS-1$
		v5QRD.addChild(v5Edge);

		V5EdgeGroup v5EdgeGroup = (V5EdgeGroup) nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
		v5Edge.addChild(v5EdgeGroup);

		v5ValueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
		v5ValueSet.setNameProperty("VS"); //$NON-NLS-1$
		v5EdgeGroup.addChild(v5ValueSet);

		v5GroupBody = (V5GroupBody) nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
		v5ValueSet.addChild(v5GroupBody);

		// Auto-binned projections are held back until all others are built, then checked and built
		// last.
		List<DataItem> autoBinnedDataItems = new ArrayList<DataItem>();

		int numAutoBinWithContext = 0;

		// build DataItem queries/refs for non-nest projections
		for (String dataItemId : this.getProjections(this.querySpec))
		{
			// Projection ids with no matching spec data item are skipped silently.
			DataItem resultDataItem = findDataItem(dataItemId);
			if (null == resultDataItem)
				continue;

			if (null != resultDataItem.getBinning() && null != resultDataItem.getBinning().getAuto())
			{
				if (null != resultDataItem.getBinning().getContext() && !resultDataItem.getBinning().getContext().isEmpty())
				{
					numAutoBinWithContext++;
				}

				autoBinnedDataItems.add(resultDataItem);
			}
			else
			{
				processProjection(nodeFactory, contextDependentMap, v5GroupBody, resultDataItem);
			}
		}

		if (!autoBinnedDataItems.isEmpty())
		{
			// Auto groups cannot be combined with top/bottom percent items.
			if (queryIncludesTopBottomPercentDataItems())
				throw new QueryServiceException(QueryServiceMessageKeys.REST_ERROR_TOPBOTTOM_PERCENT_AUTOGROUP_INVALID_SPEC);

			// At most one auto-binned item may have contexts, and then it must be the only
			// auto-binned item. One with context plus one without gives 1 and 2, which throws; two
			// without context pass.
			if (numAutoBinWithContext > 1 || (numAutoBinWithContext > 0 && autoBinnedDataItems.size() > 1))
			{
				throw new IllegalStateException("Only a single auto-binned data item is supported when it has contexts.");//$NON-NLS-1$
			}
			else
			{
				for (DataItem dataItem : autoBinnedDataItems)
				{
					processProjection(nodeFactory, contextDependentMap, v5GroupBody, dataItem);
				}
			}
		}

		List<Filter> filters = this.querySpec.getFilters();

		if (null != filters && !filters.isEmpty())
		{
			Locale expressionLocale = planEnv.getRequestEnvironment().getExpressionLocale();

			boolean foundFilterForBins = false;

			// Filters go to the primary query, except pre filters, which go to the base query when
			// one exists.
			V5Query targetQuery = this.primaryQuery;

			IXQEQueryNode[] topBottomFilters = null;

			// Detail filters already on the primary query from top/bottom handling are taken off
			// here and put back after the loop, so the user filters come first among its children.
			if (null != this.getTopBottomCountQueries() && !this.getTopBottomCountQueries().isEmpty())
			{
				topBottomFilters = targetQuery.getChildrenOfType(V5NodeTypeEnum.DETAILFILTER);
				for (IXQEQueryNode topBottomFilter : topBottomFilters)
					targetQuery.detachChild(topBottomFilter);
			}

			for (Filter currFilter : filters)
			{
				FilterExpression currFilterExpr = currFilter.getExpression();

				List<DataItem> dataItemList = new ArrayList<DataItem>();

				// Data items a filter mentions but no projection built are added to the target
				// query first, so they exist when the filter is generated. The returned list is
				// not used here.
				processNonProjectedDataItemsInFilters(nodeFactory, currFilterExpr, targetQuery, dataItemList);

				IXQEQueryNode currDetailFilter = FilterGenerator.generateFilter(this, nodeFactory, targetQuery, currFilter, expressionLocale);
				boolean currFilterForBins = FilterGenerator.isForBins(currDetailFilter);
				// Once any filter works on bins the flag stays set, so every later pre filter also
				// goes to the primary query instead of the base query.
				if (false == foundFilterForBins && currFilterForBins)
				{
					foundFilterForBins = currFilterForBins;
				}

				if (!foundFilterForBins && currFilter.getType() == Filter.Type.PRE && needBaseQuery)
				{
					// A pre filter moved to the base query still refers to primary query items.
					// Each bound reference is re-pointed to the base item of the same name;
					// references without such an item are left unchanged.
					this.baseQuery.addChild(currDetailFilter);
					IXQEQueryNode[] dataItemRefs = currDetailFilter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
					for (IXQEQueryNode ref : dataItemRefs)
					{
						V5BoundDataItemReference boundRef = (V5BoundDataItemReference) ref;
						V5DataItem referredDataItem = boundRef.getRefDataItem();
						if (null != referredDataItem)
						{
							String name = referredDataItem.getNameProperty();
							if (null != name)
							{
								V5DataItem changeToRef = this.baseQuery.getDataItemByName(name);
								if (null != changeToRef)
								{
									boundRef.setRefDataItem(changeToRef);
								}
							}
						}
					}
				}
				else
				{
					targetQuery.addChild(currDetailFilter);

					if (null != this.getTopBottomCountQueries() && !this.getTopBottomCountQueries().isEmpty())
					{
						// Each filter is also deep-copied into every top/bottom count query,
						// unless it references one of the non-projected top/bottom items. For a
						// data filter whose item the ranking query lacks, a copy of the primary
						// item is first added to that query's selection.
						boolean applyFilter = true;
						if (null != this.getNonProjTopBottomCountInFilterDIs() && !this.getNonProjTopBottomCountInFilterDIs().isEmpty())
						{
							for (DataItem aTopbottomDI : this.getNonProjTopBottomCountInFilterDIs())
							{
								if (BaseActionHandler.isDataItemReferencedByFilterExpression(currFilterExpr, aTopbottomDI.getId()))
								{
									applyFilter = false;
									break;
								}
							}
						}

						if (applyFilter)
						{
							for (V5Query aQuery : this.getTopBottomCountQueries())
							{
								if (currFilterExpr instanceof DataFilter)
								{
									String targetDataItem = ((DataFilter) currFilterExpr).getDataItem();
									if (null != targetDataItem && null == aQuery.getV5Selection().getDataItemByRefName(targetDataItem))
									{
										V5DataItem dataItem = targetQuery.getDataItemByName(targetDataItem);
										aQuery.getV5Selection().addChild(nodeFactory.deepCopyNode(dataItem));
									}
								}
								aQuery.addChild(nodeFactory.deepCopyNode(currDetailFilter));
							}
						}
					}
				}
			}
			if (null != topBottomFilters)
			{
				for (IXQEQueryNode topBottomFilter : topBottomFilters)
					targetQuery.addChild(topBottomFilter);
			}

			// Both hints are set only when the spec has filters.
			this.primaryQuery.setBooleanPropertyValue("containsQueryHint", Boolean.TRUE.toString()); //$NON-NLS-1$
			this.primaryQuery.setBooleanPropertyValue(V5Query.QueryHint.IGNORE_FILTERS_NOT_APPLICABLE.getPropertyName(), Boolean.TRUE.toString());

			// The binning split must come first: the non-contextual top/bottom step looks up the
			// binning query by name and, if it exists, edits it instead of adding a ranking query.
			if (foundFilterForBins)
				buildSecondaryQueryForFilteringBins(nodeFactory);

			buildSecondaryQueryForNonContextualTopBottom(nodeFactory);
		}
		// Sorting comes after the filters because it reads the primary query's source reference
		// and the flag those steps may set.
		buildV5SortGroup(this.primaryQuery, v5ValueSet, nodeFactory, v5GroupBody);

		RequestEnvironment reqEnv = planEnv.getRequestEnvironment();

		String path = getDataSet().getModuleConnectionPath();
		v5QuerySetNode.setStringPropertyValue("modelPath", path); //$NON-NLS-1$

		// Report datasets are marked "report", packages get no model type, and every other type
		// gets "module".
		DataSetType dataSetType = getDataSet().getType();
		if (DataSetType.REPORT.equals(dataSetType))
			v5QuerySetNode.setStringPropertyValue("modelType", "report"); //$NON-NLS-1$ //$NON-NLS-2$

		else if (!DataSetType.PACKAGE.equals(dataSetType))
			v5QuerySetNode.setStringPropertyValue("modelType", "module"); //$NON-NLS-1$ //$NON-NLS-2$

		v5QuerySetNode.setPropertyValue("expressionLocale", LocaleConverter.localeToStr(reqEnv.getExpressionLocale())); //$NON-NLS-1$

		// Metadata intent becomes a query hint; join-data intent marks the primary query as a test
		// join.
		if (QuerySpec.Intent.METADATA.equals(this.querySpec.getIntent()))
			this.primaryQuery.setStringPropertyValue(V5Query.QueryHint.QUERY_INTENT.getPropertyName(), "metadata"); //$NON-NLS-1$
		else if (QuerySpec.Intent.JOINDATA.equals(this.querySpec.getIntent()))
		{
			this.primaryQuery.setPropertyValue("queryForTestJoin", true); //$NON-NLS-1$
		}
		setPromptHandling(v5QuerySetNode);

		// The request environment takes the model path and type from the finished query set, and
		// expressions are parsed with the design locale.
		reqEnv.setModelPath(v5QuerySetNode.getModelPath());
		reqEnv.setModelType(v5QuerySetNode.getModelType());
		reqEnv.setUseDesignLocaleForExpressions(true);

		qfbWrapper.augmentV5Request(reqEnv, v5QuerySetNode);

		qfbWrapper.endRequestMarshalling();

		return v5QuerySetNode;
	}

	/**
	 * Packages are the only non-module dataset type; every other type, reports included, counts as
	 * a module here.
	 */
	public Boolean isModuleDataset()
	{
		Boolean isModule = Boolean.TRUE;
		if (this.getDataset().getType().equals(DataSetType.PACKAGE))
		{
			isModule = Boolean.FALSE;
		}
		return isModule;
	}

	/**
	 * Only a non-empty promptHandling hint is passed to the query set.
	 */
	private void setPromptHandling(V5QuerySet v5QuerySetNode)
	{
		if (null != this.querySpec.getQueryHints() && null != this.querySpec.getQueryHints().getAdditionalProperties())
		{
			String promptHandling = (String) this.querySpec.getQueryHints().getAdditionalProperties().get("promptHandling"); //$NON-NLS-1$
			if (null != promptHandling && !promptHandling.isEmpty())
			{
				v5QuerySetNode.setPromptHandling(promptHandling);
			}
		}

	}

	/**
	 * Walks a filter tree, adds each referenced item missing from the target query, and collects
	 * the spec data items seen into the given list. A leaf that is not NOT, OR or AND is cast to
	 * DataFilter. AND(A, B) where A has any binning throws; a single filter on A does not.
	 */
	private List<DataItem> processNonProjectedDataItemsInFilters(XQENodeFactory nodeFactory, FilterExpression currFilterExpr, V5Query targetQuery,
			List<DataItem> dataItemList)
	{
		DataFilter dataFilter;
		if (currFilterExpr instanceof NotFilter)
		{
			FilterExpression notFilter = ((NotFilter) currFilterExpr).getNot();
			dataItemList = processNonProjectedDataItemsInFilters(nodeFactory, notFilter, targetQuery, dataItemList);
		}
		else if (currFilterExpr instanceof OrFilter)
		{
			List<FilterExpression> orFilters = ((OrFilter) currFilterExpr).getOr();
			for (FilterExpression currFilterExp : orFilters)
			{
				dataItemList = processNonProjectedDataItemsInFilters(nodeFactory, currFilterExp, targetQuery, dataItemList);
			}
			// The list holds every item collected so far for this filter, including items from
			// enclosing branches, so a binned item anywhere inside an OR fails.
			for (DataItem currDataItem : dataItemList)
			{
				if (null != currDataItem.getBinning())
					throw new IllegalStateException("The use of an auto-group in an OR or AND filter is not supported.");
			}
		}
		else if (currFilterExpr instanceof AndFilter)
		{
			List<FilterExpression> andFilters = ((AndFilter) currFilterExpr).getAnd();
			for (FilterExpression currFilterExp : andFilters)
			{
				dataItemList = processNonProjectedDataItemsInFilters(nodeFactory, currFilterExp, targetQuery, dataItemList);
			}
			for (DataItem currDataItem : dataItemList)
			{
				if (null != currDataItem.getBinning())
					throw new IllegalStateException("The use of an auto-group in an OR or AND filter is not supported.");
			}
		}
		else
		{
			// The item on the filter's left side is added if missing. When the filter compares
			// against another item instead of literal values, that item is added too.
			dataFilter = (DataFilter) currFilterExpr;
			if (null != dataFilter.getDataItem())
			{
				// Append the data item if needed
				String v5DataItemId = ((DataFilter) currFilterExpr).getDataItem();
				appendNonProjDataItemToQuery(nodeFactory, v5DataItemId, targetQuery);

				DataItem dataItem = FilterGenerator.findDataItem(this.getQuerySpec().getDataItems(), v5DataItemId);
				dataItemList.add(dataItem);

			}
			else if (dataFilter.getValues().isEmpty() && null != dataFilter.getValueDataItem())
			{
				V5DataItem v5DataItem = targetQuery.getDataItemByName(dataFilter.getValueDataItem());
				if (null == v5DataItem)
				{
					appendNonProjDataItemToQuery(nodeFactory, dataFilter.getValueDataItem(), targetQuery);
				}

				DataItem dataItem = FilterGenerator.findDataItem(this.getQuerySpec().getDataItems(), dataFilter.getValueDataItem());
				dataItemList.add(dataItem);

			}
		}
		return dataItemList;
	}

	private void processProjection(XQENodeFactory nodeFactory, HashMap<String, ArrayList<String>> contextDependentMap, V5GroupBody v5GroupBody, DataItem projectedDataItem)
	{
		// A nested DI can only refer to a single projectedDI so we do not
		// need an id value for this local collection
		// e.g. (1) DI: {a,b,c} projectedDI:{b} (DI a should be ignored as it does not
		// contribute to meaning) (2) DI: {a,b,c} projectionDIs: {b,c} (in this
		// case we will build two dataItems 'b' and 'c' for X edge
		List<String> nest = projectedDataItem.getNest();
		List<DataItem> dataItems = new ArrayList<DataItem>();
		// Nest entries are built in nest order; ids with no spec data item are skipped.
		if (null != nest && nest.size() > 0)
		{
			for (String nestDataItemsId : nest)
			{
				DataItem nestDataItem = findDataItem(nestDataItemsId);
				if (null == nestDataItem)
					continue;

				dataItems.add(nestDataItem);

			}
		}
		else
		{
			// It would seem that adding a projected dataItem that
			// is never referenced within the top-level <nest> is logically
			// mapped to attribute
			dataItems.add(projectedDataItem);
		}

		for (DataItem dataItem : dataItems)
		{
			processDataItem(nodeFactory, contextDependentMap, v5GroupBody, dataItem);
		}
	}

	private void processDataItem(XQENodeFactory nodeFactory, HashMap<String, ArrayList<String>> contextDependentMap, V5GroupBody v5GroupBody, DataItem dataItem)
	{
		// Adding a hierarchy DataItem implicitly sets the properties on the
		// dataItem's group body to be level aware if any
		// of the selected DataItems lie in the same hierarchy
		boolean containsColumnHierarchy = false;
		List<DataItem> hierarchyFilters = new ArrayList<DataItem>();
		AggregateType aggType = null;

		String dataItemName = dataItem.getItemId();
		ColumnMetadata column = null;
		if (null != dataItemName)
		{
			column = getColumnMetadata(dataItemName);
			aggType = dataItem.getAggregate();
		}

		// Only a non-aggregated, non-MINMAX item whose column is a dimensional level triggers the
		// hierarchy scan. Other items in the same hierarchy are collected when their column, or a
		// property's parent column, is a level and they carry filter selections. Each matching
		// action adds the item once more, so two filter actions add it twice.
		if (aggType == null && !this.querySpec.getType().equals(QuerySpec.Type.MINMAX) && null != column && isDimensional(column) && isColumnAHierarchy(column))
		{
			// Don't describe a level as not simply hidden
			containsColumnHierarchy = true;

			// examine the other DataItems to see whether they ultimately
			// reference levels within the sameHierarchy
			for (DataItem dItem : this.querySpec.getDataItems())
			{
				if (dItem.equals(dataItem))
					continue;
				ColumnMetadata otherColumn = null;
				if (null != dItem.getItemId())
				{
					otherColumn = getColumnMetadata(dItem.getItemId());
				}
				// A nested Property might not be a level ie. if not set
				if (null == otherColumn || null == otherColumn.getHierarchy())
					continue;

				ColumnMetadata.SourceCategory sourceCategory = otherColumn.getSourceCategory();

				if (null == sourceCategory)
					continue;

				// When category is property we need to access the parent
				// to determine its sourceCategory
				if (otherColumn.getHierarchy().equals(column.getHierarchy()))
				{
					if (sourceCategory.equals(ColumnMetadata.SourceCategory.PROPERTY))
					{
						// A property column takes its parent column's category, so a property of a
						// level counts as that level.
						sourceCategory = otherColumn.getParentColumn().getSourceCategory();
					}

					if (null != sourceCategory)
					{
						if (sourceCategory.equals(ColumnMetadata.SourceCategory.HIERARCHY_LEVEL) || sourceCategory.equals(ColumnMetadata.SourceCategory.HIERARCHY_PARENT_CHILD))
						{
							// Store the filter AND add it into the group body if
							// necessary
							List<Action> dataItemActions = dItem.getSelection();

							if (null == dataItemActions)
								continue;

							for (Action diAction : dataItemActions)
							{
								if (isHierarchyFilterSelection(diAction))
								{

									hierarchyFilters.add(dItem);
								}
							}
						}
					}
				}
			}
		}
		// Without a base query the item is built in the primary query. With one, the real item is
		// built in the base query, and the primary gets a same-named item whose expression is the
		// inter-query reference to it.
		if (!this.needBaseQuery)
		{
			// setup primary data item because no nesting is required
			// passing primary query and also as the targetQuery
			buildV5DataItemsForAttributes(dataItem, nodeFactory, v5GroupBody, hierarchyFilters, containsColumnHierarchy, contextDependentMap, this.primaryQuery);
		}
		else
		{
			String refDataItem = TransformationUtils.createInterQueryRefName(this.baseQuery, dataItem.getId());

			// put a ref in the primary query that refers to the baseQuery
			V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
			v5Expression.setExpression(refDataItem);
			TransformationUtils.buildDataItem(this.primaryQuery, dataItem.getId(), null, v5Expression, nodeFactory);

			// build the data item itself in the base query
			buildV5DataItemsForAttributes(dataItem, nodeFactory, v5GroupBody, hierarchyFilters, containsColumnHierarchy, contextDependentMap, this.baseQuery);
		}

	}

	/*
	 * Appends non-projected dataItems  
	 */
	public V5DataItem appendNonProjDataItemToQuery(XQENodeFactory nodeFactory, String dataItem_id, V5Query targetQuery)
	{
		// Returns the target query's item when one of that name exists; otherwise builds it and
		// returns the target's item of that name.
		V5DataItem v5DataItem = targetQuery.getDataItemByName(dataItem_id);
		if (null == v5DataItem)
		{
			DataItem dataItem = FilterGenerator.findDataItem(this.getQuerySpec().getDataItems(), dataItem_id);
			if (null != dataItem)
			{
				ColumnMetadata column = getColumnMetadata(dataItem.getItemId());

				boolean containsColumnHierarchy = false;

				// Same level test as processDataItem, but no hierarchy filters are collected and
				// no group body refs are made.
				if (null == dataItem.getAggregate() && !this.getQuerySpec().getType().equals(QuerySpec.Type.MINMAX) && null != column && isDimensional(column)
						&& isColumnAHierarchy(column))
				{
					// Don't describe a level as not simply hidden
					containsColumnHierarchy = true;
				}
				// Built directly in the target when the target is the secondary query or a primary
				// query standing alone. Otherwise the item is built in the innermost query and
				// chained outward. With base, primary and secondary queries it lands in base, and
				// primary and secondary each get a bound reference to the query before them.
				if (targetQuery == this.secondaryQuery || (targetQuery == this.primaryQuery && !needBaseQuery && !needSecondaryQuery))
				{
					buildV5DataItemsForAttributes(dataItem, nodeFactory, null, null, containsColumnHierarchy, null, targetQuery);
				}
				else
				{
					V5Query query1;
					V5Query query2;
					V5Query query3 = null;
					/*				 
					 * The data item for the column is built in query1; query2 (and query3,
					 * when present) get a reference to it in the query before them.
					 */
					if (needBaseQuery && needSecondaryQuery)
					{
						query1 = this.baseQuery;
						query2 = this.primaryQuery;
						query3 = this.secondaryQuery;
					}
					else if (needSecondaryQuery) // When secondary query exist 
					{
						query1 = this.primaryQuery;
						query2 = this.secondaryQuery;
					}
					else
					{
						query1 = this.baseQuery;
						query2 = this.primaryQuery;
					}
					buildV5DataItemsForAttributes(dataItem, nodeFactory, null, null, containsColumnHierarchy, null, query1);

					V5BoundDataItemReference ref = TransformationUtils.createBoundDataItemReference(query1, dataItem_id, nodeFactory, true);
					TransformationUtils.buildDataItem(query2, dataItem_id, null, ref, nodeFactory);
					if (query3 != null)
					{
						ref = TransformationUtils.createBoundDataItemReference(query2, dataItem_id, nodeFactory, true);
						TransformationUtils.buildDataItem(query3, dataItem_id, null, ref, nodeFactory);
					}
				}
				v5DataItem = targetQuery.getDataItemByName(dataItem_id);
			}
			else if (ColumnMetadata.SourceCategory.NAMED_SET == getColumnMetadata(dataItem_id).getSourceCategory())
			{
				// Adding Named set to be used in filter
				dataItem = FilterGenerator.findDataItemByItemId(this.getQuerySpec().getDataItems(), dataItem_id);
				// An id that is not a spec data item but names a named set column is looked up by
				// item id. With no matching item, a QS_NS_ item is built, named from the last part
				// of the unique name and holding the set's identifier with no aggregate.
				if (null == dataItem)
				{
					ColumnMetadata namedSetMetadata = getColumnMetadata(dataItem_id);
					com.ibm.bi.qs.model.api.AggregateType aggType = com.ibm.bi.qs.model.api.AggregateType.NONE;
					IXQEQueryNode multiPartIdentifier = TransformationUtils.createMultiPartIdentifier(namedSetMetadata, nodeFactory);
					String[] nameParts = UniqueNameParser.parseNoThrow(dataItem_id);
					StringBuilder dataItem_name = new StringBuilder(QS_NAMEDSET_PREFIX);
					dataItem_name.append(nameParts[nameParts.length - 1]);
					TransformationUtils.buildDataItem(targetQuery, dataItem_name.toString(), aggType, multiPartIdentifier, nodeFactory);
					v5DataItem = targetQuery.getDataItemByName(dataItem_name.toString());
				}
				else
				{
					v5DataItem = targetQuery.getDataItemByName(dataItem_id);
				}
			}
			// Reached when the id is neither a spec data item nor a named set item.
			if (null == dataItem && null == v5DataItem)
			{
				throw new QueryServiceException(QueryServiceMessageKeys.MISSING_QUERY_DATAITEM, dataItem_id, "dataset"); //$NON-NLS-1$
			}

		}

		return v5DataItem;
	}

	/**
	 * Splits the primary query in two. A deep copy named binningQuery keeps every filter except
	 * the bin filters and goes before the primary. The primary keeps only bin filters, reads from
	 * the copy, and has each data item replaced by a reference to the copy's same-named item. Bins
	 * are thus computed over data narrowed by the other filters, then filtered.
	 */
	public void buildSecondaryQueryForFilteringBins(XQENodeFactory nodeFactory)
	{
		/**
		 * secondary queries one for filtering the auto binning by results from
		 * first query and one for first query
		 */
		V5Query binningQuery = (V5Query) nodeFactory.deepCopyNode(this.primaryQuery);

		// Create binning base query from the primary query by removing
		// the filters for bins
		IXQEQueryNode[] detailFiltersFromBinningQuery = binningQuery.getDescendantsOfType(V5NodeTypeEnum.DETAILFILTER, false);
		List<IXQEQueryNode> toRemoveFromBinningQuery = new ArrayList<IXQEQueryNode>();
		for (IXQEQueryNode detailFilter : detailFiltersFromBinningQuery)
		{
			if (FilterGenerator.isForBins(detailFilter))
				toRemoveFromBinningQuery.add(detailFilter);
		}
		for (IXQEQueryNode detailFilter : toRemoveFromBinningQuery)
			detailFilter.detach();

		toRemoveFromBinningQuery.clear();
		// Create the query with only filters for bins for primary query
		List<IXQEQueryNode> toRemoveFromPrimaryQuery = new ArrayList<IXQEQueryNode>();
		IXQEQueryNode[] detailFiltersFromPrimaryQuery = primaryQuery.getDescendantsOfType(V5NodeTypeEnum.DETAILFILTER, false);
		for (IXQEQueryNode detailFilter : detailFiltersFromPrimaryQuery)
		{
			if (!FilterGenerator.isForBins(detailFilter))
				toRemoveFromPrimaryQuery.add(detailFilter);
		}
		for (IXQEQueryNode detailFilter : toRemoveFromPrimaryQuery)
			detailFilter.detach();
		toRemoveFromPrimaryQuery.clear();

		binningQuery.setStringPropertyValue("name", BINNING_QUERY); //$NON-NLS-1$
		this.primaryQuery.getParent().addChildBeforeNode(binningQuery, this.primaryQuery);

		// Set the baseQuery as the source for binning query
		V5Source v5Source = null;
		// With a base query, the copy's source is set to the base query's name.
		if (this.needBaseQuery)
		{
			v5Source = (V5Source) binningQuery.getFirstChildByType(V5NodeTypeEnum.SOURCE);
			v5Source.setQueryRef(BASE_QUERY_NAME);
		}

		// Set the binningQuery as the source for the primary query
		v5Source = (V5Source) this.primaryQuery.getFirstChildByType(V5NodeTypeEnum.SOURCE);
		v5Source.setQueryRef(BINNING_QUERY);

		// Find all data items to consider converting to dummy data items from
		// the secondary query.
		List<IXQEQueryNode> dataItems = this.primaryQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.DATAITEM, false);
		for (IXQEQueryNode dataItem : dataItems)
		{
			// Create the dummy data item which references the non-filtered
			// binning data item in the binning query.
			dataItem.detachChildren();
			V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
			StringBuilder dataItemNameFromBiningQuery = new StringBuilder(BINNING_QUERY_QN);
			dataItemNameFromBiningQuery.append(((V5DataItem) dataItem).getNameProperty());
			dataItemNameFromBiningQuery.append(CLOSE_BRACKET);
			v5Expression.setExpression(dataItemNameFromBiningQuery.toString());
			dataItem.addChild(v5Expression);
		}
	}

	/**
	 * Does nothing without filters or without the non-contextual flag. When it proceeds it always
	 * sets useSecondaryForNonContextualTopBottomCount, even on the binning branch.
	 */
	private void buildSecondaryQueryForNonContextualTopBottom(XQENodeFactory nodeFactory)
	{
		if (null == querySpec.getFilters() || querySpec.getFilters().isEmpty() || !this.hasNonContextualTopBottomCount)
			return;

		this.setUseSecondaryForNonContextualTopBottomCount(true);

		V5QuerySet querySet = (V5QuerySet) this.primaryQuery.getParent();

		V5Query binningQuery = querySet.getV5Query(BINNING_QUERY);

		// with a binning query, only drop its non contextual top/bottom filters
		if (null != binningQuery)
		{
			// With a binning query present, its filters marked non-contextual are removed and no
			// ranking query is added; the primary keeps reading from the binning query.
			List<IXQEQueryNode> toRemoveFromBinningQuery = new ArrayList<IXQEQueryNode>();
			IXQEQueryNode[] detailFiltersFromTopBottomCount = binningQuery.getDescendantsOfType(V5NodeTypeEnum.DETAILFILTER, false);
			for (IXQEQueryNode detailFilter : detailFiltersFromTopBottomCount)
			{
				if (detailFilter.getPropertyValue("isTopBottomCountContextual") == Boolean.FALSE) //$NON-NLS-1$
					toRemoveFromBinningQuery.add(detailFilter);
			}

			for (IXQEQueryNode detailFilter : toRemoveFromBinningQuery)
				detailFilter.detach();

			toRemoveFromBinningQuery.clear();
			return;
		}

		StringBuilder rankingQueryName = null;

		// Otherwise a deep copy of the primary, named topBottomCountQuery plus the next id
		// (topBottomCountQuery1 for the first), goes before the primary and becomes its source.
		V5Query rankBaseQuery = (V5Query) nodeFactory.deepCopyNode(this.primaryQuery);

		rankingQueryName = new StringBuilder("topBottomCountQuery"); //$NON-NLS-1$
		rankingQueryName.append(this.getNextSubQueryId());

		rankBaseQuery.setStringPropertyValue("name", rankingQueryName.toString()); //$NON-NLS-1$
		this.primaryQuery.getParent().addChildBeforeNode(rankBaseQuery, this.primaryQuery);

		V5Source v5Source = (V5Source) this.primaryQuery.getFirstChildByType(V5NodeTypeEnum.SOURCE);
		v5Source.setQueryRef(rankingQueryName.toString());

		List<IXQEQueryNode> detailFiltersToRemove = new ArrayList<IXQEQueryNode>();
		/**
		 * Work on ranking query -- remove non contextual topbottom filters
		 */
		IXQEQueryNode[] detailFiltersFromTopBottomCount = rankBaseQuery.getDescendantsOfType(V5NodeTypeEnum.DETAILFILTER, false);
		// The ranking copy drops filters whose isTopBottomCountContextual property is FALSE and
		// keeps all others, user filters included.
		for (IXQEQueryNode detailFilter : detailFiltersFromTopBottomCount)
		{
			if (detailFilter.getPropertyValue("isTopBottomCountContextual") == Boolean.FALSE) //$NON-NLS-1$
				detailFiltersToRemove.add(detailFilter);
		}
		for (IXQEQueryNode detailFilter : detailFiltersToRemove)
			detailFilter.detach();

		detailFiltersToRemove.clear();

		/**
		 * Work on primary query -- remove contextual topbottom filters
		 */
		detailFiltersFromTopBottomCount = this.primaryQuery.getDescendantsOfType(V5NodeTypeEnum.DETAILFILTER, false);
		// The primary query keeps only the filters marked FALSE; any other value, including none,
		// removes a filter, so ordinary filters apply only in the ranking copy.
		for (IXQEQueryNode detailFilter : detailFiltersFromTopBottomCount)
		{
			if (detailFilter.getPropertyValue("isTopBottomCountContextual") != Boolean.FALSE) //$NON-NLS-1$
				detailFiltersToRemove.add(detailFilter);
		}
		for (IXQEQueryNode detailFilter : detailFiltersToRemove)
			detailFilter.detach();

		detailFiltersToRemove.clear();

		// Find all data items to consider converting to dummy data items
		List<IXQEQueryNode> dataItems = this.primaryQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.DATAITEM, false);
		// Each primary item becomes a reference to the ranking copy's same-named item.
		for (IXQEQueryNode dataItem : dataItems)
		{
			// Create the dummy data item which references data item in the
			// ranking query.
			dataItem.detachChildren();
			V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);

			String rankBaseQueryDIName = BaseActionHandler.createInterQueryRefName(rankBaseQuery, ((V5DataItem) dataItem).getNameProperty());

			v5Expression.setExpression(rankBaseQueryDIName);
			dataItem.addChild(v5Expression);
		}
	}

	/**
	 * Linear search by data item id; returns the first match or null.
	 */
	public DataItem findDataItem(String dataItemId)
	{
		DataItem dataItem = null;
		for (DataItem aDataItem : this.querySpec.getDataItems())
		{
			String id = aDataItem.getId();
			if (id.compareTo(dataItemId) == 0)
			{
				dataItem = aDataItem;
				break;
			}
		}
		return dataItem;
	}

	public static enum NullSuppressionState
	{
		NoSuppression, AllSuppression, SomeSuppression;
	}

	public static enum ZeroSuppressionState
	{
		NoSuppression, AllSuppression, SomeSuppression;
	}

	/**
	 * Builds one spec item into targetV5Query and, when a group body is given, references it
	 * there. Calculations and functions return early. Column items pass through actions, hierarchy
	 * filters, binning, null counting or the MINMAX builders. Callers building non-projected items
	 * pass a null group body, null filters and a null context map.
	 */
	private void buildV5DataItemsForAttributes(DataItem dataItem, XQENodeFactory nodeFactory, V5GroupBody v5GroupBody, List<DataItem> hierarchyFilters, boolean containsHierarchy,
			HashMap<String, ArrayList<String>> contextDependentMap, V5Query targetV5Query)
	{
		String expression = null;
		V5DataItem v5DataItem = null;
		com.ibm.bi.qs.model.api.AggregateType convertedAggType = null; // XML schema and V5 expects null as default aggregate type (not an enumeration default)
		String dataItemName = dataItem.getId();

		// Items with no column but with a function or calculation get their expression from it.
		// They are marked as QS-defined calculations, take the contexts recorded for their id, and
		// skip actions and aggregates.
		if (null == dataItem.getItemId() && (null != dataItem.getFunction() || null != dataItem.getCalculation()))
		{
			V5Expression v5Expression = null;
			if (null != dataItem.getFunction())
				v5Expression = convertFunctionObjectToV5Expression(dataItem, nodeFactory);
			else
			// calculation
			{
				v5Expression = convertCalculationObjectToV5Expression(dataItem, nodeFactory);
			}

			v5DataItem = TransformationUtils.buildDataItem(targetV5Query, dataItemName, convertedAggType, v5Expression, nodeFactory);

			v5DataItem.setPropertyValue("isQSDefinedCalculation", Boolean.TRUE); //$NON-NLS-1$

			if (null != contextDependentMap && !contextDependentMap.isEmpty())
			{
				ArrayList<String> contextArray = contextDependentMap.get(dataItemName);
				if (null != contextArray && !contextArray.isEmpty())
				{
					String[] nestedContextArray = contextArray.toArray(new String[0]);
					v5DataItem.setContextProperty(nestedContextArray);
				}
			}

			if (null != v5GroupBody)
			{
				buildV5DataItemRef(v5GroupBody, nodeFactory, dataItemName);
				buildGroupBodyProperties(v5GroupBody, nodeFactory, containsHierarchy);
			}
			return;
		}

		ColumnMetadata column = getColumnMetadata(dataItem.getItemId());
		V5MultiPartIdentifier identifier = TransformationUtils.createMultiPartIdentifier(column, nodeFactory);

		// Non-binned items run their actions and hierarchy filters now, starting from a null
		// expression; binned items run them later, on a reference to the binned item.
		boolean applyAutoBinning = (dataItem.getBinning() != null && dataItem.getBinning().getAuto() != null);

		// names of the rank calculations added by the actions; they are
		// projected against the groupBody as well
		ArrayList<String> rankCalcItemNames = new ArrayList<String>();

		if (!applyAutoBinning)
		{
			expression = applyActions(dataItem, nodeFactory, expression, identifier, applyAutoBinning, rankCalcItemNames);

			expression = applyHierarchyFilters(nodeFactory, hierarchyFilters, expression);
		}

		// The aggregate decides the recorded projection type: any aggregate is METRIC, none is
		// CATEGORY.
		AggregateType aggType = dataItem.getAggregate();

		if (null != aggType)
		{
			convertedAggType = com.ibm.bi.qs.model.api.AggregateType.fromValue(aggType.toString());
			this.projectionsTypes.put(dataItemName, ProjectionType.METRIC);
		}
		else
			this.projectionsTypes.put(dataItemName, ProjectionType.CATEGORY);

		// An aggregated property, or any property in a MINMAX spec, is measured on its parent
		// column.
		if (column.getSourceCategory().equals(ColumnMetadata.SourceCategory.PROPERTY) && (null != convertedAggType || this.querySpec.getType().equals(QuerySpec.Type.MINMAX)))
			column = column.getParentColumn();

		if (this.querySpec.getType().equals(QuerySpec.Type.MINMAX))
		{
			// With the secondary query, the calculated MINMAX builder adds its own group body refs
			// and the method returns, skipping show-all, the calculation flag and the group body
			// step below.
			if (this.needSecondaryQuery)
			{
				buildV5DataItemsForMinMaxForCalculatedItem(dataItem, column, v5GroupBody, dataItemName, aggType, identifier, nodeFactory);
				return;
			}

			// The returned name is the _MAX item, which gets its group body ref at the end; the
			// _MIN ref is added inside.
			dataItemName = buildV5DataItemsForMinMax(dataItem, column, v5GroupBody, dataItemName, aggType, identifier, nodeFactory);
		}
		else
		{
			if (null == expression)
			{
				IXQEQueryNode exp = identifier;
				// Auto-binned: the bin number item is built and the label expression returned.
				// Actions then run on "[name]"; if they change it, their result replaces the label
				// expression. With no actions the item is the plain label.
				if (null != dataItem.getBinning() && null != dataItem.getBinning().getAuto())
				{
					exp = buildAutoBinExpressions(targetV5Query, dataItem, nodeFactory, v5GroupBody, dataItemName);

					StringBuilder binnedDataItemRef = new StringBuilder(OPEN_BRACKET).append(dataItemName).append(CLOSE_BRACKET);
					expression = binnedDataItemRef.toString();

					expression = applyActions(dataItem, nodeFactory, expression, identifier, applyAutoBinning, rankCalcItemNames);
					expression = applyHierarchyFilters(nodeFactory, hierarchyFilters, expression);

					if (!binnedDataItemRef.toString().equals(expression))
						((V5Expression) exp).setExpression(expression);
					v5DataItem = TransformationUtils.buildDataItem(targetV5Query, dataItemName, convertedAggType, exp, nodeFactory);
				}
				else
				{
					// NULL_COUNT: a hidden "<name>_NullCountTarget" item holds the raw column with
					// no aggregate. The visible item counts its nulls through
					// createNullCountAsString, also with aggregate NONE.
					if (convertedAggType == com.ibm.bi.qs.model.api.AggregateType.NULL_COUNT)
					{
						convertedAggType = com.ibm.bi.qs.model.api.AggregateType.NONE;
						StringBuilder nullCountTargetName = new StringBuilder(dataItemName).append("_NullCountTarget");
						v5DataItem = TransformationUtils.buildDataItem(targetV5Query, nullCountTargetName.toString(), convertedAggType, exp, nodeFactory);
						exp = createNullCountAsString(nodeFactory, nullCountTargetName.toString(), column);
					}

					v5DataItem = TransformationUtils.buildDataItem(targetV5Query, dataItemName, convertedAggType, exp, nodeFactory);
				}
			}
			else
			{
				// When the actions produced an expression string, it becomes the item's
				// expression, and nested top/bottom items get their context list from the map.
				V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
				v5Expression.setExpression(expression);

				v5DataItem = TransformationUtils.buildDataItem(targetV5Query, dataItemName, convertedAggType, v5Expression, nodeFactory);

				if (null != contextDependentMap && !contextDependentMap.isEmpty())
				{
					ArrayList<String> contextArray = contextDependentMap.get(dataItemName);
					if (null != contextArray && !contextArray.isEmpty())
					{
						String[] nestedContextArray = contextArray.toArray(new String[0]);

						v5DataItem.setContextProperty(nestedContextArray);
					}
				}
			}

			String dataItemLabel = dataItem.getItemLabel();
			if (null != dataItemLabel)
				v5DataItem.setStringPropertyValue("label", dataItemLabel); //$NON-NLS-1$

			// For an aggregated column in a hierarchy, the item is rebuilt as a members aggregate,
			// and the group body refers to the returned name.
			if (null != aggType && null != column && null != column.getHierarchy())
				dataItemName = TransformationUtils.createMembersAggregateNEW(targetV5Query, column, dataItemName, this.dimensions, this.getDataset(), nodeFactory);
		}

		if (null != v5DataItem && dataItem.getShowAll())
		{
			v5DataItem.setPropertyValue("showall", true); //$NON-NLS-1$
		}

		// Marks the item as a module calculation, distinct from the isQSDefinedCalculation flag
		// set for spec calculations.
		if (null != v5DataItem && column.isCalculation())
		{
			// Set the property to mark this DI as being from a relational
			// calculation (i.e. model defined not QS)
			v5DataItem.setModuleCalculation(true);
		}

		// Group body refs are added in order: the item, then the property expressions once per
		// group body, then any rank calculation items the actions added.
		if (null != v5GroupBody)
		{
			buildV5DataItemRef(v5GroupBody, nodeFactory, dataItemName);

			buildGroupBodyProperties(v5GroupBody, nodeFactory, containsHierarchy);

			if (!rankCalcItemNames.isEmpty())
			{
				for (String rankCalcItemName : rankCalcItemNames)
				{
					buildV5DataItemRef(v5GroupBody, nodeFactory, rankCalcItemName);
				}
			}
		}
	}

	/**
	 * Rejected on dimensional sources and in DMR mode. Otherwise the expression template comes
	 * from the XQE configuration under queryPlanning.definedCalculations.<operation>; a missing
	 * template throws.
	 */
	private V5Expression convertCalculationObjectToV5Expression(DataItem dataItem, XQENodeFactory nodeFactory)
	{
		if (isDimensional)
			throw new QueryServiceException(QueryServiceMessageKeys.PLN_UNSUPPORTED_CALC_OLAP, dataItem.getCalculation().getOperation());

		if (isDMRTriggeredForRelational)
			throw new QueryServiceException(QueryServiceMessageKeys.PLN_UNSUPPORTED_CALC_DMR_TRIGGERED, dataItem.getCalculation().getOperation(),
					this.stringOpForDMRTriggeredForRelational);

		this.projectionsTypes.put(dataItem.getId(), ProjectionType.METRIC);

		String expression = null;
		Calculation calculation = dataItem.getCalculation();
		String operation = calculation.getOperation();
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

		String searchString = QUERY_PLANNING_DEFINED_CALCULATIONS + operation;

		List<Operand> calcOperands = calculation.getOperands();
		// choose calculation for attribute according sumSqr changes
		if ("sumSqr".equals(operation) && (null != calcOperands && !calcOperands.isEmpty()))
		{
			// sumSqr whose first operand is not a fact uses the sumSqrOnAttribute template when
			// one is configured, otherwise the plain template.
			String referencedDataItem = calcOperands.get(0).getDataItem();
			DataItem refDataItem = this.findDataItem(referencedDataItem);
			ColumnMetadata metadata = getColumnMetadata(refDataItem.getItemId());

			if (metadata.getType() != ColumnMetadata.Type.FACT)
			{
				searchString = QUERY_PLANNING_DEFINED_CALCULATIONS + operation + "OnAttribute";

				if (configuration.getPropertyValue(searchString + AT_EXPRESSION, null) == null)
				{
					searchString = QUERY_PLANNING_DEFINED_CALCULATIONS + operation;
				}
			}
		}

		if (null != configuration.getPropertyValue(searchString + AT_EXPRESSION, null))
		{
			V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
			expression = (String) configuration.getPropertyValue(searchString + AT_EXPRESSION, "");
			// Each @s in the template takes one operand as "[dataItem]", picked by the configured
			// operand order, which defaults to just operand 0. Template "sum(@s * @s)" with order
			// ["0","0"] and operand A splits into "sum(", " * ", ")" and yields "sum([A] * [A])".
			// More placeholders than operands throw.
			if (expression.contains(OPERAND_PLACE_HOLDER))
			{

				List<Operand> operands = calculation.getOperands();
				String[] operandOrder = null;

				operandOrder = configuration.getStringArrayProperty(searchString + AT_OPERAND_ORDER, null);
				if (null == operandOrder || 0 == operandOrder.length || null == operandOrder[0])
				{
					operandOrder = new String[1];
					operandOrder[0] = ZERO;
				}
				String[] formatOp = new String[operandOrder.length];
				int pos = 0;
				for (String currOperand : operandOrder)
				{
					StringBuilder op = new StringBuilder(OPEN_BRACKET);
					String currDataItem = operands.get(Integer.valueOf(currOperand)).getDataItem();
					op.append(currDataItem);
					op.append(CLOSE_BRACKET);
					formatOp[pos++] = op.toString();
				}
				String[] exprParts = expression.split(OPERAND_PLACE_HOLDER);
				if (exprParts.length > formatOp.length + 1)
				{
					throw new IllegalStateException("!exprParts.length > formatArg.length + 1.");
				}

				int part = 0;
				StringBuilder formatedExpr = new StringBuilder(exprParts[part]);
				for (String currOperand : formatOp)
				{
					formatedExpr.append(currOperand);
					part++;
					formatedExpr.append(exprParts[part]);
				}

				v5Expression.setExpression(formatedExpr.toString());
			}
			else
			{

				v5Expression.setExpression(expression);
			}

			return v5Expression;
		}
		else
		{
			throw new IllegalStateException("!definedCalculations."); //$NON-NLS-1$
		}
	}

	// convert a function object to an xqe v5 macro expression
	private V5Expression convertFunctionObjectToV5Expression(DataItem dataItem, XQENodeFactory nodeFactory)
	{
		Function function = dataItem.getFunction();
		String functionName = function.getName();
		List<Argument> args = function.getArguments();

		// Only getLocalizedBinLabel is supported. It is a CATEGORY and needs one argument, the
		// resource id, quoted inside a macro with its apostrophes doubled, so it's becomes
		// 'it''s'. Any other function name throws.
		if ("getLocalizedBinLabel".equals(functionName))
		{
			this.projectionsTypes.put(dataItem.getId(), ProjectionType.CATEGORY);
			if (args.isEmpty())
				throw new IllegalStateException("The function 'getLocalizedBinLabel' requires 1 argument.");

			String resourceId = args.get(0).getArgument();
			StringBuilder sbMacroExpr = new StringBuilder("#sq(substr(getResourceString('");//$NON-NLS-1$
			sbMacroExpr.append(resourceId.replace(APOSTROPHE, APOSTROPHE + APOSTROPHE));
			sbMacroExpr.append("');13))#");//$NON-NLS-1$
			V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
			v5Expression.setExpression(sbMacroExpr.toString());
			return v5Expression;
		}
		else
		{
			//add support for other macros here
			throw new IllegalStateException("Undefined function.");
		}
	}

	/**
	 * Wraps the expression with each filter action of each collected hierarchy filter item, in
	 * order, each handler receiving the previous result. Handled actions are removed from that
	 * item's selection list in the spec, so they are not applied again when that item itself is
	 * built later.
	 */
	private String applyHierarchyFilters(XQENodeFactory nodeFactory, List<DataItem> hierarchyFilters, String expression)
	{
		if (hierarchyFilters != null && !hierarchyFilters.isEmpty())
		{
			for (DataItem filterItem : hierarchyFilters)
			{
				// These are data items that are used to filter hierarchy
				// columns
				ColumnMetadata filterColumn = getColumnMetadata(filterItem.getItemId());
				V5MultiPartIdentifier filterIdentifier = TransformationUtils.createMultiPartIdentifier(filterColumn, nodeFactory);
				List<Action> selections = filterItem.getSelection();
				if (null != selections)
				{
					// Separate member filters out and remove them from the list
					// actions, this is to maintain the expected behavior of
					// other filters
					List<Action> handledActions = new ArrayList<Action>();
					ActionFactory actionFactory = ActionFactory.getInstance();
					for (Action action : selections)
					{
						if (isHierarchyFilterSelection(action))
						{
							handledActions.add(action);
							ActionContext actionContext = new ActionContext();
							actionContext.add(BaseActionHandler.ParamName.EXPRESSION, expression);
							actionContext.add(BaseActionHandler.ParamName.IDENTIFIER, filterIdentifier);
							IActionHandler actionHandler = actionFactory.create(action, this, nodeFactory);
							expression = actionHandler.execute(actionContext, action, filterItem);
						}
					}
					selections.removeAll(handledActions);
				}
			}
		}
		return expression;
	}

	/**
	 * Chains all selection actions: each handler gets the previous expression and the column
	 * identifier, and its rank calculation names are gathered for the group body. With no actions
	 * the expression is returned unchanged.
	 */
	private String applyActions(DataItem dataItem, XQENodeFactory nodeFactory, String expression, V5MultiPartIdentifier identifier, boolean applyAutoBinning,
			ArrayList<String> rankCalcItemNames)
	{
		List<Action> actions = dataItem.getSelection();
		if (null != actions)
		{
			ActionFactory actionFactory = ActionFactory.getInstance();

			for (Action action : actions)
			{
				ActionContext actionContext = new ActionContext();
				actionContext.add(BaseActionHandler.ParamName.EXPRESSION, expression);
				actionContext.add(BaseActionHandler.ParamName.IDENTIFIER, identifier);

				IActionHandler actionHandler = actionFactory.create(action, this, nodeFactory);
				expression = actionHandler.execute(actionContext, action, dataItem);

				if (actionHandler.hasAdditionalCalculations())
				{
					rankCalcItemNames.addAll(actionHandler.getRankCalcIdentifiers());
				}
			}
		}
		return expression;
	}

	/**
	 * Dimensional sources throw; relational ones get equal-distribution bins. Decimal places
	 * default to 2 unless the spec sets them.
	 */
	private IXQEQueryNode buildAutoBinExpressions(V5Query targetV5Query, DataItem dataItem, XQENodeFactory nodeFactory, V5GroupBody v5GroupBody, String dataItemName)
	{
		Binning binning = dataItem.getBinning();

		/**
		 * Binning context ContextList is empty if default context is used i.e
		 * empty context list corresponds to default context
		 */
		List<Context> contextList = binning.getContext();
		List<String> binningContextList = null;
		if (null != contextList && !contextList.isEmpty())
		{
			binningContextList = new ArrayList<String>();
			for (Context currContext : contextList)
			{
				binningContextList.add(currContext.getItemId());
			}
		}

		String binnedDataItemName = dataItem.getItemId();
		String strNumericBinName = buildNumericBinName(dataItemName);
		int maxDecimalPlaces = DEFAULT_MAX_DECIMAL_PLACES;
		IXQEQueryNode exp = null;

		if (null != binning.getAuto().getMaxDecPlaces())
			maxDecimalPlaces = binning.getAuto().getMaxDecPlaces();

		if (isDimensional())
		{
			// OLAP model
			throw new IllegalStateException("Auto-binning is not supported for dimensional data sources.");
		}
		else
		{
			// Relational source
			exp = buildAutoBinExpressionsForRelWithoutContext(targetV5Query, nodeFactory, v5GroupBody, binning, binnedDataItemName, strNumericBinName, maxDecimalPlaces);
		}

		return exp;
	}

	/**
	 * Builds the hidden bin number item, for example "PriceNumericBins", in the target query; when
	 * that is the base query, the primary gets a reference to it. A group body ref is added for
	 * it, and buildV5SortGroup sorts on it. The returned label expression becomes the projected
	 * item.
	 */
	private IXQEQueryNode buildAutoBinExpressionsForRelWithoutContext(V5Query targetV5Query, XQENodeFactory nodeFactory, V5GroupBody v5GroupBody, Binning binning,
			String binnedDataItemName, String strNumericBinName, int maxDecimalPlaces)
	{
		IXQEQueryNode exp = null;
		EqualDistributionBinsExpression binBuilder = new EqualDistributionBinsExpression(binnedDataItemName, strNumericBinName, binning.getAuto().getNumberOfBins(),
				BINNING_AUTOMATIC_LABELS, null, maxDecimalPlaces, this.getDataset().getContentLocale());

		String binNumberExpr = binBuilder.binNumberExpression();
		V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
		v5Expression.setExpression(binNumberExpr);
		TransformationUtils.buildDataItem(targetV5Query, strNumericBinName, null, v5Expression, nodeFactory);
		// note we create the column reference in base query and the (return value) expression in the primary query
		if (null != v5GroupBody)
		{
			if (targetV5Query == this.baseQuery)
			{
				String refDataItem = TransformationUtils.createInterQueryRefName(this.baseQuery, strNumericBinName);
				V5Expression refExpression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
				refExpression.setExpression(refDataItem);
				TransformationUtils.buildDataItem(this.primaryQuery, strNumericBinName, null, refExpression, nodeFactory);
			}
			buildV5DataItemRef(v5GroupBody, nodeFactory, strNumericBinName);
		}
		String binLableExpr = binBuilder.binLabelExpression();
		v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
		v5Expression.setExpression(binLableExpr);
		exp = v5Expression;
		return exp;
	}

	/**
	 * Counts rows whose target is null. For string columns, a value that is in the spec's null
	 * list once trimmed, or is empty, first becomes null. With null values ["N/A"] the inner test
	 * is "if( trim ( both; [T] ) in ( 'N/A','' ) ) then ( null ) else ( [T] )", wrapped as "count(
	 * if( <test> is null ) then ( 1 ) else ( null ) )".
	 */
	private IXQEQueryNode createNullCountAsString(XQENodeFactory nodeFactory, String countTargetName, ColumnMetadata column)
	{

		// create select case expression to select 1 or null
		V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);

		StringBuilder dataItemNameRef = new StringBuilder(OPEN_BRACKET + countTargetName + CLOSE_BRACKET);

		if (ColumnMetadata.DataType.STRING == column.getDataType())
		{
			// if ('' or 'N/A' ...) then (null) else ( #dataItem# )
			StringBuilder if_lower_in_set_then_null = new StringBuilder("if( trim ( both; " + dataItemNameRef + " ) in ( ");

			// throw whatever was specified by the user in as comparison operands
			int i = 0;
			// eliminate possibility of inclusion of multiple empty strings in the in set
			boolean foundEmptyString = false;
			List<String> nullValues = querySpec.getNullValues();
			if (null == querySpec.getNullValues())
				nullValues = new ArrayList<String>();

			for (String nullVal : nullValues)
			{
				foundEmptyString = foundEmptyString || nullVal.equals("");

				if_lower_in_set_then_null.append(APOSTROPHE).append(nullVal.replace(APOSTROPHE, APOSTROPHE + APOSTROPHE)).append(APOSTROPHE);

				if (++i < querySpec.getNullValues().size())
				{
					if_lower_in_set_then_null.append(COMMA);
				}
			}
			// some databases (e.g. oracle) treat <emptystring> as the value NULL
			// and others (e.g. HSQL) treat it as a 'string which is empty'
			if (!foundEmptyString)
			{
				if (!nullValues.isEmpty())
					if_lower_in_set_then_null.append(COMMA);

				if_lower_in_set_then_null.append(APOSTROPHE).append(APOSTROPHE);
			}
			if_lower_in_set_then_null.append(" ) ) then ( null ) else ( ").append(dataItemNameRef).append(" )");

			dataItemNameRef = if_lower_in_set_then_null;
		}

		// add common 'then' and 'else' expressions
		StringBuilder if_null_then_one = new StringBuilder("if( ").append(dataItemNameRef).append(" is null ) then ( 1 ) else ( null )");
		StringBuilder count = new StringBuilder("count( ").append(if_null_then_one).append(" )");
		v5Expression.setExpression(count.toString());

		return v5Expression;
	}

	/**
	 * Maps each nested item that has a top/bottom count or percent action, and is not first in its
	 * nest, to the ids of the items before it in that nest. Nest [Region, Product, Store] with a
	 * top count on Store gives Store → [Region, Product]. An item with no selection list ends the
	 * scan of that nest. Returns null when nothing matched.
	 */
	private HashMap<String, ArrayList<String>> determineContextDependentMap()
	{
		HashMap<String, ArrayList<String>> contextMap = null;

		for (DataItem qsDI : this.querySpec.getDataItems())
		{

			List<String> nestDataItems = qsDI.getNest();
			if (null == nestDataItems || nestDataItems.size() < 2)
				continue;

			for (int idx = 1; idx < nestDataItems.size(); idx++)
			{
				String dataItemId = nestDataItems.get(idx);
				DataItem refDataItem = findDataItem(dataItemId);
				if (null == refDataItem)
					continue;

				List<Action> diActions = refDataItem.getSelection();
				if (null == diActions)
					break;

				ArrayList<String> contextArray = new ArrayList<String>();

				for (Action action : diActions)
				{
					TopBottom topBottom = action.getTopBottom();
					if (null != topBottom)
					{
						if (topBottom.getType().equals(TopBottom.Type.TOPCOUNT) || topBottom.getType().equals(TopBottom.Type.TOPPERCENT)
								|| topBottom.getType().equals(TopBottom.Type.BOTTOMCOUNT) || topBottom.getType().equals(TopBottom.Type.BOTTOMPERCENT))
						{
							for (int n = 0; n < idx; n++)
							{

								String nestDataItemId = nestDataItems.get(n);
								DataItem nestDataItem = findDataItem(nestDataItemId);
								if (null != nestDataItem)
								{
									String contextItemId = nestDataItem.getId();
									contextArray.add(contextItemId);
								}
							}

							if (!contextArray.isEmpty())
							{
								if (null == contextMap)
									contextMap = new HashMap<String, ArrayList<String>>();

								contextMap.put(refDataItem.getId(), contextArray);
								break;
							}
						}
					}
				}

			}
		}
		return contextMap;

	}

	/**
	 * Runs once per group body and returns if any property expression already exists. Hierarchies
	 * get the parent unique name first; allProperties adds six more.
	 */
	private void buildGroupBodyProperties(V5GroupBody v5GroupBody, XQENodeFactory nodeFactory, boolean containsHierarchy)
	{
		if (v5GroupBody.hasChildOfType(V5NodeTypeEnum.PROPERTYEXPRESSION))
			return;
		if (containsHierarchy)
			v5GroupBody.addChild(TransformationUtils.createV5PropertyExpression(nodeFactory, RoleTypeEnum.PARENT_UNIQUE_NAME));
		v5GroupBody.addChild(TransformationUtils.createV5PropertyExpression(nodeFactory, RoleTypeEnum.MEMBER_UNIQUE_NAME));
		v5GroupBody.addChild(TransformationUtils.createV5PropertyExpression(nodeFactory, RoleTypeEnum.MEMBER_CAPTION));
		if (this.querySpec.getAllProperties())
		{

			v5GroupBody.addChild(TransformationUtils.createV5PropertyExpression(nodeFactory, RoleTypeEnum.DIMENSION_UNIQUE_NAME));

			v5GroupBody.addChild(TransformationUtils.createV5PropertyExpression(nodeFactory, RoleTypeEnum.HIERARCHY_UNIQUE_NAME));

			v5GroupBody.addChild(TransformationUtils.createV5PropertyExpression(nodeFactory, RoleTypeEnum.LEVEL_UNIQUE_NAME));

			v5GroupBody.addChild(TransformationUtils.createV5PropertyExpression(nodeFactory, RoleTypeEnum.LEVEL_LABEL));

			v5GroupBody.addChild(TransformationUtils.createV5PropertyExpression(nodeFactory, RoleTypeEnum.LEVEL_NUMBER));

			v5GroupBody.addChild(TransformationUtils.createV5PropertyExpression(nodeFactory, RoleTypeEnum.PARENT_UNIQUE_NAME));
		}
	}

	/**
	 * Aggregated items: a base item is built in the primary query, then _MIN and _MAX items wrap
	 * it in minimum and maximum aggregations. Non-aggregated items: dates, times and datetimes
	 * take MIN and MAX of the column. Everything else, member sets included, gets the literal '--'
	 * for both, so "Name" yields Name_MIN and Name_MAX of '--'.
	 */
	private String buildV5DataItemsForMinMax(DataItem attribute, ColumnMetadata column, V5GroupBody v5GroupBody, String dataItemName, AggregateType aggType,
			IXQEQueryNode identifier, XQENodeFactory nodeFactory)
	{
		if (null != attribute.getAggregate())
		{
			// We need to check to determine that the member captions are being
			// aggregated
			if (TransformationUtils.isMemberSet(column))
			{
				dataItemName = TransformationUtils.createMembersAggregateNEW(this.primaryQuery, column, dataItemName, this.dimensions, this.getDataset(), nodeFactory);
			}
			else if (isDimensional)
			{
				com.ibm.bi.qs.model.api.AggregateType convertedAggType = com.ibm.bi.qs.model.api.AggregateType.fromValue(aggType.toString());
				TransformationUtils.buildDataItem(this.primaryQuery, dataItemName, convertedAggType, identifier, nodeFactory);
			}
			else
				TransformationUtils.buildDataItem(this.primaryQuery, dataItemName, null, identifier, nodeFactory);

			String minDataItemName = (dataItemName + _MIN);
			String maxDataItemName = (dataItemName + _MAX);

			boolean isFact = column.getType() == ColumnMetadata.Type.FACT;

			buildV5Expression(this.primaryQuery, nodeFactory, minDataItemName, AggregateType.AUTOMATIC, generateMinMaxExpression(aggType, dataItemName, nodeFactory, "minimum", isFact));//$NON-NLS-1$
			// Only the _MIN ref is added here; the caller refs the returned _MAX name.
			buildV5DataItemRef(v5GroupBody, nodeFactory, minDataItemName);
			buildV5Expression(this.primaryQuery, nodeFactory, maxDataItemName, AggregateType.AUTOMATIC, generateMinMaxExpression(aggType, dataItemName, nodeFactory, "maximum", isFact));
			return maxDataItemName;
		}
		else
		{
			com.ibm.bi.qs.model.api.AggregateType aggrTypeMin = com.ibm.bi.qs.model.api.AggregateType.MIN;
			com.ibm.bi.qs.model.api.AggregateType aggrTypeMax = com.ibm.bi.qs.model.api.AggregateType.MAX;

			ColumnMetadata.DataType dataType = column.getDataType();
			if (!(ColumnMetadata.DataType.DATE.equals(dataType) || ColumnMetadata.DataType.TIME.equals(dataType) || ColumnMetadata.DataType.DATETIME.equals(dataType))
					|| TransformationUtils.isMemberSet(column))
			{
				V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
				v5Expression.setExpression("'--'"); // yes this includes the apostrphes
				identifier = v5Expression;
				aggrTypeMin = aggrTypeMax = null;
			}

			String minDataItemName = (dataItemName + _MIN);
			String maxDataItemName = (dataItemName + _MAX);

			TransformationUtils.buildDataItem(this.primaryQuery, minDataItemName, aggrTypeMin, identifier, nodeFactory);
			buildV5DataItemRef(v5GroupBody, nodeFactory, minDataItemName);

			// The max item gets a copy of the identifier, so the two items do not share one node.
			TransformationUtils.buildDataItem(this.primaryQuery, maxDataItemName, aggrTypeMax, nodeFactory.copyNode(identifier), nodeFactory);

			return maxDataItemName;
		}
	}

	/**
	 * The primary query gets each dimension item and the calculated item with its aggregate, NONE
	 * when absent. The secondary query, which the results read, gets <name>_MIN and <name>_MAX as
	 * minimum and maximum over a bound reference to it. Both are referenced from the group body
	 * directly.
	 */
	private void buildV5DataItemsForMinMaxForCalculatedItem(DataItem attribute, ColumnMetadata column, V5GroupBody v5GroupBody, String dataItemName, AggregateType aggType,
			IXQEQueryNode identifier, XQENodeFactory nodeFactory)
	{
		for (DataItem dim : this.dimensions)
		{
			ColumnMetadata dimColumnMeta = getColumnMetadata(dim.getItemId());
			V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
			V5MultiPartIdentifier multiPartIdentifier = TransformationUtils.createMultiPartIdentifier(dimColumnMeta, nodeFactory);
			v5Expression.addChild(multiPartIdentifier);

			TransformationUtils.buildDataItem(this.primaryQuery, dim.getId(), null, v5Expression, nodeFactory);
		}

		V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
		v5Expression.addChild(identifier);

		if (null == aggType)
			aggType = AggregateType.NONE;
		com.ibm.bi.qs.model.api.AggregateType convertedAggType = com.ibm.bi.qs.model.api.AggregateType.fromValue(aggType.toString());

		TransformationUtils.buildDataItem(this.primaryQuery, dataItemName, convertedAggType, v5Expression, nodeFactory);
		V5BoundDataItemReference v5BoundItemRef = TransformationUtils.createBoundDataItemReference(this.primaryQuery, dataItemName, nodeFactory, true);

		v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
		v5Expression.setExpression("minimum(" + v5BoundItemRef.getIdentifier() + ")");
		TransformationUtils.buildDataItem(this.secondaryQuery, dataItemName + _MIN, com.ibm.bi.qs.model.api.AggregateType.MIN, v5Expression, nodeFactory);

		v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
		v5Expression.setExpression("maximum(" + v5BoundItemRef.getIdentifier() + ")");
		TransformationUtils.buildDataItem(this.secondaryQuery, dataItemName + _MAX, com.ibm.bi.qs.model.api.AggregateType.MAX, v5Expression, nodeFactory);

		V5DataItemRef v5ItemRefMIN = (V5DataItemRef) nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
		V5DataItemRef v5ItemRefMAX = (V5DataItemRef) nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
		v5ItemRefMIN.setPropertyValue("refDataItem", dataItemName + _MIN); //$NON-NLS-1$
		v5ItemRefMAX.setPropertyValue("refDataItem", dataItemName + _MAX); //$NON-NLS-1$
		v5GroupBody.addChild(v5ItemRefMIN);
		v5GroupBody.addChild(v5ItemRefMAX);
	}

	/**
	 * Mirrors the item into the secondary query first, when needed, so the group body ref resolves
	 * against the query the results read.
	 */
	public void buildV5DataItemRef(V5GroupBody v5GroupBody, XQENodeFactory nodeFactory, String dataItemName)
	{
		buildDataItemForSecondaryQuery(nodeFactory, dataItemName);

		V5DataItemRef v5DataItemRef = (V5DataItemRef) nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
		v5DataItemRef.setPropertyValue("refDataItem", dataItemName); //$NON-NLS-1$
		v5GroupBody.addChild(v5DataItemRef);
	}

	/**
	 * Copies an item only when the primary query has it and the secondary query lacks it, and does
	 * so as a bound reference.
	 */
	private void buildDataItemForSecondaryQuery(XQENodeFactory nodeFactory, String dataItemName)
	{
		V5DataItem dataItem = this.primaryQuery.getDataItemByName(dataItemName);
		if (this.needSecondaryQuery && this.secondaryQuery != null && dataItem != null)
		{
			if (this.secondaryQuery.getDataItemByName(dataItemName) == null)
			{
				V5BoundDataItemReference ref = TransformationUtils.createBoundDataItemReference(this.primaryQuery, dataItemName, nodeFactory, true);
				TransformationUtils.buildDataItem(this.secondaryQuery, dataItemName, null, ref, nodeFactory);
			}
		}
	}

	/**
	 * Brackets the name, escaping any square brackets inside it. A dimensional fact with no
	 * dimensions returns just that reference. Otherwise the function word precedes the
	 * aggregation: "minimum" + " ( f ( [Sales] ) )" for a relational item with no dimensions, f
	 * being TransformationUtils' summary function for the aggregate.
	 */
	private String generateMinMaxExpression(AggregateType aggType, String dataItemName, XQENodeFactory nodeFactory, String functionType, boolean isFact)
	{
		// escape square brackets in the data item name
		String escapedRef = OPEN_BRACKET + UniqueNameParser.escapeSquareBrackets(dataItemName) + CLOSE_BRACKET;

		if (isFact && isDimensional() && this.dimensions.isEmpty())
		{
			return escapedRef;
		}
		return functionType + " " + generateAgregationForExpression(aggType, escapedRef, nodeFactory);//$NON-NLS-1$ 
	}

	/**
	 * Dimensional with dimensions: one entry per distinct hierarchy or measure, either the lowest
	 * projected level or the action expression, giving " ( [X] within set a;  b )". Relational
	 * with dimensions: " ( f ( [X] ) within set ... )" if any dimension has actions, else " ( f (
	 * [X] for c1;  c2 ) )". Without dimensions: dimensional " ( [X] )", relational " ( f ( [X] )
	 * )".
	 */
	private String generateAgregationForExpression(AggregateType aggType, String colId, XQENodeFactory nodeFactory)
	{

		String expression = "";
		if (false == this.dimensions.isEmpty())
		{
			if (this.isDimensional)
			{
				List<ColumnMetadata> hierarchies = new ArrayList<ColumnMetadata>();
				for (DataItem dim : this.dimensions)
				{
					ColumnMetadata columnMeta = getColumnMetadata(dim.getItemId());
					if (null == columnMeta)
						continue;
					boolean isMeasure = ColumnMetadata.SourceCategory.MEASURE.equals(columnMeta.getSourceCategory());

					ColumnMetadata hierarchy = isMeasure ? columnMeta : columnMeta.getHierarchy();

					// Each hierarchy contributes one entry, however many projected items it has.
					if (hierarchies.contains(hierarchy))
						continue;

					hierarchies.add(hierarchy);

					ColumnMetadata level = isMeasure ? columnMeta : TransformationUtils.getLowestProjectedLevel(hierarchy, this.dimensions, this.getDataset());

					String v5expression = null;
					List<Action> actions = dim.getSelection();
					if (null != actions && !actions.isEmpty())
					{
						V5MultiPartIdentifier identifier = TransformationUtils.createMultiPartIdentifier(columnMeta, nodeFactory);

						ActionFactory actionFactory = ActionFactory.getInstance();
						for (Action action : actions)
						{

							ActionContext actionContext = new ActionContext();

							actionContext.add(BaseActionHandler.ParamName.EXPRESSION, v5expression);

							actionContext.add(BaseActionHandler.ParamName.IDENTIFIER, identifier);

							// Handlers here get no node factory and return an expression string.
							IActionHandler actionHandler = actionFactory.create(action, this, null /* no node factory, a non-aggregated selection expression is expected */);
							v5expression = actionHandler.execute(actionContext, action, dim);

						}
					}

					if (expression.length() > 0)
						expression += SEPARATOR;
					if (null != v5expression)
						expression += " " + v5expression;
					else
					{
						expression += " " + level.getColumnId();
					}
				}
				return (" ( " + colId + " within set" + expression + " )");
			}
			else
			{
				boolean withinSet = false;
				for (DataItem dim : this.dimensions)
				{
					ColumnMetadata columnMeta = getColumnMetadata(dim.getItemId());

					String v5expression = null;
					List<Action> actions = dim.getSelection();
					if (null != actions && !actions.isEmpty())
					{
						V5MultiPartIdentifier identifier = TransformationUtils.createMultiPartIdentifier(columnMeta, nodeFactory);

						ActionFactory actionFactory = ActionFactory.getInstance();
						for (Action action : actions)
						{

							ActionContext actionContext = new ActionContext();

							actionContext.add(BaseActionHandler.ParamName.EXPRESSION, v5expression);

							actionContext.add(BaseActionHandler.ParamName.IDENTIFIER, identifier);

							IActionHandler actionHandler = actionFactory.create(action, this, null /* no node factory, a non-aggregated selection expression is expected */);
							v5expression = actionHandler.execute(actionContext, action, dim);

						}
					}
					if (expression.length() > 0)
						expression += SEPARATOR;
					if (null != v5expression)
					{
						expression += " " + v5expression;
						withinSet = true;
					}
					else
					{
						expression += " " + columnMeta.getColumnId();
					}
				}
				com.ibm.bi.qs.model.api.AggregateType convertedAggType = com.ibm.bi.qs.model.api.AggregateType.fromValue(aggType.toString());
				if (withinSet)
					expression = (" ( " + TransformationUtils.getV5SummaryFunction(convertedAggType) + " ( " + colId + " ) within set" + expression + " )");
				else
				{
					String distinct = "";
					if (AggregateType.COUNTDISTINCT.equals(aggType))
						distinct = " distinct ";

					expression = (" ( " + TransformationUtils.getV5SummaryFunction(convertedAggType) + " ( " + distinct + colId + " for" + expression + " ) )");
				}
			}

		}
		else
		{
			// when SUMMARY the nested expressions of subsequent to a
			// topbottom specification require aggregation
			if (isDimensional)
				return (" ( " + colId + " )");
			String distinct = "";
			if (AggregateType.COUNTDISTINCT.equals(aggType))
				distinct = " distinct ";

			com.ibm.bi.qs.model.api.AggregateType convertedAggType = com.ibm.bi.qs.model.api.AggregateType.fromValue(aggType.toString());
			expression = (" ( " + TransformationUtils.getV5SummaryFunction(convertedAggType) + " ( " + distinct + colId + " ) )");
		}
		return expression;
	}

	private void buildV5Expression(V5Query v5Query, XQENodeFactory nodeFactory, String dataItemName, AggregateType aggType, String expression)
	{
		V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);

		v5Expression.setExpression(expression);

		// A null aggregate stays null rather than being converted.
		com.ibm.bi.qs.model.api.AggregateType convertedAggType = (null != aggType ? com.ibm.bi.qs.model.api.AggregateType.fromValue(aggType.toString()) : null);

		TransformationUtils.buildDataItem(v5Query, dataItemName, convertedAggType, v5Expression, nodeFactory);
	}

	// true unless the source category is missing, a column or a calculation
	public static boolean isDimensional(ColumnMetadata column)
	{
		ColumnMetadata.SourceCategory sourceCategory = column.getSourceCategory();

		if (null == sourceCategory)
			return false;

		else
			// The sourceCategory is attribute
			if (sourceCategory.equals(ColumnMetadata.SourceCategory.COLUMN) || sourceCategory.equals(ColumnMetadata.SourceCategory.CALCULATION))
				return false;

		return true;

	}

	/**
	 * True only for level and parent-child hierarchy columns; a null category gives false.
	 */
	static boolean isColumnAHierarchy(ColumnMetadata column)
	{

		ColumnMetadata.SourceCategory sourceCategory = column.getSourceCategory();

		if (null == sourceCategory)
			return false;

		// Determine that the sourceCategory is  level
		if (sourceCategory.equals(ColumnMetadata.SourceCategory.HIERARCHY_LEVEL) || sourceCategory.equals(ColumnMetadata.SourceCategory.HIERARCHY_PARENT_CHILD))
			return true;

		return false;
	}

	/**
	 * True for any comparison, between, null test, case-insensitive contains or non-empty set;
	 * actions carrying only a sort or top/bottom are not filters.
	 */
	public static boolean isHierarchyFilterSelection(Action action)
	{
		if (null == action)
			return false;

		if (null != action.getIsNull() || null != action.getBetween() || null != action.getContainsignorecase() || (null != action.getSet() && !action.getSet().isEmpty())
				|| null != action.getLt() || null != action.getLte())
			return true;

		if (null != action.getGt() || null != action.getGte() || null != action.getEq())
		{
			return true;
		}

		return false;
	}

	/**
	 * Must run before executeImpl, which executes the plan stored here.
	 */
	@Override
	public void planExecution()
	{
		boolean hasSampling = this.querySpec.getSampling() != null;
		this.plannedQuery = planQuery(hasSampling, true);
	}

	/**
	 * Builds a fresh query set with BERNOULLI sampling and returns its text dump. This also
	 * replaces primaryQuery and the other query fields, but not plannedQuery.
	 */
	@Override
	public String getExecutionPlan()
	{
		RequestEnvironment reqEnv = this.envHelper.getRequestEnvironment();
		PlanningEnvironment planEnv = setupPlanningEnvironment(reqEnv);

		V5QuerySet querySet = generateV5QuerySet(planEnv, "BERNOULLI");//$NON-NLS-1$

		return querySet.dumpToString();

	}

	/**
	 * Unknown names throw MISSING_QUERY_COLUMN. The exception is a prompt values query, where a
	 * default string attribute is made up on each call and not stored.
	 */
	public ColumnMetadata getColumnMetadata(String columnName)
	{
		ColumnMetadata metadata = this.columns.get(columnName);
		if (null == metadata && null != this.querySpec.getQueryHints() && "true".equals(this.querySpec.getQueryHints().getAdditionalProperties().get("promptValuesQuery"))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			return createDefaultMetadataObject(columnName);
		}
		else if (null == metadata)
			throw new QueryServiceException(QueryServiceMessageKeys.MISSING_QUERY_COLUMN, columnName, this.getDataset().getName());

		return metadata;
	}

	private ColumnMetadata createDefaultMetadataObject(String columnName)
	{
		ColumnMetadata metadata = new ColumnMetadata();
		metadata.setColumnId(columnName);
		metadata.setColumnName(columnName);
		metadata.setDataType(ColumnMetadata.DataType.STRING);
		metadata.setCalculation(false);

		FieldOrdering ordering = new FieldOrdering();

		ordering.setNullPlacement(NullPlacement.FIRST);
		ordering.setOrder(SortOrder.ASC);

		metadata.setDefaultSort(ordering);
		metadata.setSourceCategory(ColumnMetadata.SourceCategory.COLUMN);
		metadata.setType(ColumnMetadata.Type.ATTRIBUTE);

		return metadata;
	}

	/**
	 * Reads the aggregate from the spec directly, not from projectionsTypes, so it works before
	 * any item is built; unknown ids throw.
	 */
	public ProjectionType getDataItemProjectionType(String dataItemID)
	{

		for (DataItem di : this.querySpec.getDataItems())
		{
			if (di.getId().compareTo(dataItemID) == 0)
				return null != di.getAggregate() ? ProjectionType.METRIC : ProjectionType.CATEGORY;
		}

		throw new QueryServiceException(QueryServiceMessageKeys.MISSING_QUERY_DATAITEM, dataItemID, this.getDataset().getName());
	}

	/**
	 * Sort items come only from top-level, non-nested items, skipping the non-projected top/bottom
	 * filter items; a MINMAX spec gets no sort.
	 */
	private void buildV5SortGroup(V5Query v5Query, V5ValueSet v5ValueSet, XQENodeFactory nodeFactory, V5GroupBody v5GroupBody)
	{

		/*
		 * No sorting is done when Type is MINMAX: there are only max & min
		 * measures and NO category.
		 */
		if (this.querySpec.getType().equals(QuerySpec.Type.MINMAX))
			return;

		// The TreeMap orders sort items by priority. Items without a priority get 0, 1, 2 in spec
		// order from a counter that shares its key space with explicit priorities. A later sort
		// item whose key is already present replaces the stored one.
		Map<Integer, V5SortItem> sortItems = new TreeMap<Integer, V5SortItem>();
		Integer defaultPriority = 0;
		for (DataItem dataItem : this.querySpec.getDataItems())
		{
			// We only need to sort the non-nest list
			List<String> nest = dataItem.getNest();

			// Don't order properties e.g.
			// if DataItem a has property p
			// order By a - not a,p
			if ((null != nest && nest.size() > 0) || findNonProjTopBottomCountInFilter(dataItem.getId()))
				continue;

			for (Action action : dataItem.getSelection())
			{

				Sort sort = action.getSort();
				if (sort == null)
				{
					continue;
				}

				com.ibm.bi.qs.model.api.data.queryspec.generated.SortOrder order = sort.getType();
				// NONE and HIERARCHIZE produce no sort item.
				if ((order == com.ibm.bi.qs.model.api.data.queryspec.generated.SortOrder.NONE)
						|| (order == com.ibm.bi.qs.model.api.data.queryspec.generated.SortOrder.HIERARCHIZE))
					continue;
				String sortByItem = dataItem.getId();

				// A single context means sorting by that measure, which must be a top-level
				// column; child columns are not searched, and a miss skips the action with no sort
				// item. Two or more contexts leave the sort on the item itself.
				if (null != action.getContext())
				{
					List<Context> contexts = action.getContext();
					if (contexts.size() == 1)
					{
						Context context = contexts.get(0);
						// In case of Context Sort, the sortItem should be the context Item Id instead of dataItem id 
						String measureId = context.getItemId();
						List<ColumnMetadata> columnList = this.getDataset().getColumnMetadata();
						ColumnMetadata refColumn = null;
						for (ColumnMetadata col : columnList)
						{
							if (col.getColumnId().equals(measureId))
							{
								refColumn = col;
								break;
							}
						}
						if (null == refColumn) // context is non-aggregated calculation, skip
							continue;
						sortByItem = refColumn.getColumnId();
						V5DataItem v5DataItem = v5Query.getDataItemByName(sortByItem);
						// The measure item is built only if the query lacks one of that name.
						if (null == v5DataItem)
						{
							com.ibm.bi.qs.model.api.AggregateType convertedAggType = null;
							// DETAIL sorts use no aggregate; other types use the context's
							// aggregate or, failing that, the column's default.
							if (false == QuerySpec.Type.DETAIL.equals(this.querySpec.getType()))
							{
								AggregateType ctxAggType = context.getAggregate();
								if (null != ctxAggType)
								{
									convertedAggType = com.ibm.bi.qs.model.api.AggregateType.fromValue(ctxAggType.toString());
								}
								else
								{
									convertedAggType = refColumn.getDefaultAggregation();
								}
							}

							TopBottom topBottom = TransformationUtils.getTopBottomBeforeGiven(action, dataItem);

							ColumnMetadata metadata = getColumnMetadata(dataItem.getItemId());
							IXQEQueryNode expression = null;

							// This case applies after a top/bottom action on a non-metric,
							// non-fact item, when there is a secondary query or the new relational
							// count. The sort is then on "aggregate(measure for [item])", named
							// "<columnName>_qsActionContextAggregate". With a base query, the
							// measure becomes the spec item holding it or, for autoSum,
							// BaseActionHandler's generated name.
							if (null != topBottom && this.getDataItemProjectionType(dataItem.getId()) != ProjectionType.METRIC
									&& metadata.getType() != ColumnMetadata.Type.FACT && (null != this.getSecondaryQuery() || BaseActionHandler.useNewRelationalTopBottomCount(topBottom.getType(), this)))
							{
								V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
								if (this.needBaseQuery)
								{
									// Generate aggregated expression for sorting in primary query
									DataItem sortDataItem = findDataItemByItemId(this.querySpec.getDataItems(), sortByItem);
									if (null != sortDataItem)
									{
										sortByItem = sortDataItem.getId();
									}
									else
									{
										// AutoSum
										sortByItem = BaseActionHandler.generateItemNameReference(sortByItem, convertedAggType);
									}
								}
								String aggregateExpr = ACTION_CONTEXT_AGGREGATE_FORMAT;
								StringBuilder sb = new StringBuilder("[");
								sb = sb.append(dataItem.getId()).append("]");
								v5Expression.setExpression(String.format(aggregateExpr, sortByItem, sb.toString()));
								expression = v5Expression;
								sortByItem = refColumn.getColumnName() + QS_ACTION_CONTEXT_AGGREGATE;

								// With a ranking query, the aggregate is built there and the
								// primary query refers to it; a missing source reference or
								// ranking query throws.
								if (useSecondaryForNonContextualTopBottomCount())
								{
									V5Source v5Source = (V5Source) v5Query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
									String refQuery = v5Source.getQueryRef();

									if (null == refQuery)
										throw new IllegalStateException("refQuery == null");

									V5QuerySet v5QuerySet = (V5QuerySet) v5Query.getParent();
									V5Query topBottomQuery = v5QuerySet.getV5Query(refQuery);

									if (null == topBottomQuery)
										throw new IllegalStateException("topBottomQuery == null");

									TransformationUtils.buildDataItem(topBottomQuery, sortByItem, convertedAggType, expression, nodeFactory);

									V5Expression newV5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);

									String sortByItemRef = BaseActionHandler.createInterQueryRefName(topBottomQuery, sortByItem);
									newV5Expression.setExpression(sortByItemRef);

									TransformationUtils.buildDataItem(v5Query, sortByItem, convertedAggType, newV5Expression, nodeFactory);
								}
								else
								{
									TransformationUtils.buildDataItem(v5Query, sortByItem, convertedAggType, expression, nodeFactory);
								}
								// Unlike the plain measure case below, no group body ref is added
								// for the aggregate.
								buildDataItemForSecondaryQuery(nodeFactory, sortByItem);
							}
							else
							{
								expression = TransformationUtils.createMultiPartIdentifier(refColumn, nodeFactory);
								TransformationUtils.buildDataItem(v5Query, sortByItem, convertedAggType, expression, nodeFactory);
								buildV5DataItemRef(v5GroupBody, nodeFactory, sortByItem);
							}
						}
					}
				}

				V5SortItem sortItem = (V5SortItem) nodeFactory.createNode(V5NodeTypeEnum.SORTITEM);

				String orderString;
				if (order == com.ibm.bi.qs.model.api.data.queryspec.generated.SortOrder.ASC)
				{
					orderString = "ascending";
				}
				else
				{
					orderString = "descending";
				}

				sortItem.setStringPropertyValue("sortOrder", orderString); //$NON-NLS-1$

				// Auto-binned items sort by their bin number item, so bins order numerically
				// rather than by label text.
				if (null != dataItem.getBinning() && null != dataItem.getBinning().getAuto())
				{
					String binnedDataItemName = dataItem.getId();
					String strNumericBinName = buildNumericBinName(binnedDataItemName);
					sortByItem = strNumericBinName;
				}

				sortItem.setStringPropertyValue("refDataItem", sortByItem); //$NON-NLS-1$

				// Null placement comes from the column's default sort; with none, nullPlace is
				// left unset.
				NullPlacement placement = getNullPlacement(dataItem);

				if (placement != null)
				{
					sortItem.setStringPropertyValue("nullPlace", (placement == NullPlacement.FIRST ? "first" : "last")); //$NON-NLS-1$
				}

				// With multi-edge sort, a column whose default sort names another column gets a
				// MIN item over that column and a group body ref for it; the sort item itself is
				// unchanged.
				if (this.multiEdgeSort)
				{
					ColumnMetadata column = getColumnMetadata(dataItem.getItemId());

					FieldOrdering fieldOrder = column.getDefaultSort();
					if (null != fieldOrder && null != fieldOrder.getReferencedIdentifier())
					{
						String deflectedColumn = fieldOrder.getReferencedIdentifier();

						List<ColumnMetadata> columnList = this.getDataset().getColumnMetadata();
						ColumnMetadata refColumn = null;
						for (ColumnMetadata col : columnList)
						{
							if (col.getColumnName().equals(deflectedColumn))
							{
								refColumn = col;
								break;
							}
						}
						if (null != refColumn)
						{
							String deflectedSortItemName = TransformationUtils.getDeflectedDataItemName(deflectedColumn);
							IXQEQueryNode identifier = TransformationUtils.createMultiPartIdentifier(refColumn, nodeFactory);
							com.ibm.bi.qs.model.api.AggregateType aggrTypeMin = com.ibm.bi.qs.model.api.AggregateType.MIN;
							TransformationUtils.buildDataItem(v5Query, deflectedSortItemName, aggrTypeMin, identifier, nodeFactory);
							buildV5DataItemRef(v5GroupBody, nodeFactory, deflectedSortItemName);
						}
					}
				}

				Integer priority = sort.getPriority();

				if (null == priority)
				{
					priority = defaultPriority;
					defaultPriority++;
				}

				if (sortItems.get(priority) != null)
				{
					// TODO: what should happen with duplicate priority?
				}
				sortItems.put(priority, sortItem);
			}
		}

		// Sort items are added in ascending priority. A referenced item missing from the query the
		// results read is first appended through the primary query.
		for (Map.Entry<Integer, V5SortItem> entry : sortItems.entrySet())
		{
			if (!isProjected(entry.getValue().getRefDataItem()))
			{
				appendNonProjDataItemToQuery(nodeFactory, entry.getValue().getRefDataItem(), v5Query);
			}
			v5ValueSet.addChild(entry.getValue());
		}
	}

	/**
	 * True only when top/bottom count queries exist and the id is among the non-projected filter
	 * items.
	 */
	public boolean findNonProjTopBottomCountInFilter(String dataItemId)
	{
		boolean skip = false;
		if (null != this.getTopBottomCountQueries() && !this.getTopBottomCountQueries().isEmpty())
		{
			if (null != this.getNonProjTopBottomCountInFilterDIs() && !this.getNonProjTopBottomCountInFilterDIs().isEmpty())
			{
				for (DataItem currDataItem : this.getNonProjTopBottomCountInFilterDIs())
				{
					if (currDataItem.getId().equals(dataItemId))
					{
						skip = true;
						break;
					}
				}
			}
		}
		return skip;
	}

	/**
	 * Checks the query the result definition reads: the secondary query when needed, otherwise the
	 * primary.
	 */
	private boolean isProjected(String projection)
	{
		V5Query v5Query;
		if (this.needSecondaryQuery)
		{
			v5Query = this.secondaryQuery;
		}
		else
		{
			v5Query = this.primaryQuery;
		}

		return (null != v5Query.getDataItemByName(projection));
	}

	/**
	 * Use the specified item ID to find the data item object that includes all
	 * other data item information.
	 * 
	 * @param dataItems The data items to search.
	 * @param aItemId The ID.
	 * @return The data item object or null.
	 */
	public static DataItem findDataItemByItemId(List<DataItem> dataItems, String aItemId)
	{
		if (null == aItemId || aItemId.isEmpty())
		{
			return null;
		}

		for (DataItem dataItem : dataItems)
		{
			if (dataItem.getItemId() != null)
			{
				if (dataItem.getItemId().equals(aItemId))
				{
					return dataItem;
				}
			}
		}

		return null;
	}

	/**
	 * Whitespace is stripped after the suffix is appended, so "Unit Price" becomes
	 * "UnitPriceNumericBins"; sort building recomputes the same name.
	 */
	public static String buildNumericBinName(String binnedDataItemName)
	{
		StringBuilder numericBinName = new StringBuilder(binnedDataItemName).append(NUM_BINS);
		String strNumericBinName = numericBinName.toString().replaceAll("\\s", "");
		return strNumericBinName;
	}

	private NullPlacement getNullPlacement(DataItem field)
	{
		NullPlacement placement = null;
		ColumnMetadata column = getColumnMetadata(field.getItemId());

		FieldOrdering fieldOrder = column.getDefaultSort();
		if (null != fieldOrder)
		{
			placement = fieldOrder.getNullPlacement();
		}

		return placement;
	}

	public V5Query getBaseQuery()
	{
		return baseQuery;
	}

	public V5Query getPrimaryQuery()
	{
		return primaryQuery;
	}

	public DataSet getDataset()
	{
		return this.dataset;
	}

	public V5Query getSecondaryQuery()
	{
		return secondaryQuery;
	}

	public QuerySpec getQuerySpec()
	{
		return this.querySpec;
	}

	public boolean isDimensional()
	{
		return this.isDimensional;
	}

	/**
	 * Both lists are scanned linearly. Version 2 specs have no projections, so only their data
	 * item ids are checked.
	 */
	private void isValidQuerySpec()
	{
		List<String> projections = new ArrayList<String>();
		for (String projection : this.getProjections(this.querySpec))
		{
			if (projections.indexOf(projection) == -1)
			{
				projections.add(projection);
			}
			else
			{
				throw new QueryServiceException(QueryServiceMessageKeys.PLN_DUPLICATED_PROJECTION, projection);
			}
		}

		List<String> dataItems = new ArrayList<String>();
		for (DataItem dataItem : this.querySpec.getDataItems())
		{
			if (dataItems.indexOf(dataItem.getId()) == -1)
			{
				dataItems.add(dataItem.getId());
			}
			else
			{
				throw new QueryServiceException(QueryServiceMessageKeys.PLN_DUPLICATED_DATAITEM, dataItem.getId());
			}
		}
	}

	/**
	 * Null before planning, or when the plan is another kind.
	 */
	@Override
	protected Date getLastModifiedFromQueryPlan()
	{
		if (this.plannedQuery != null && this.plannedQuery instanceof PlannedV5QuerySet)
		{
			return ((PlannedV5QuerySet) plannedQuery).getLastModified();
		}
		else
		{
			return null;
		}
	}

	public boolean queryIncludesAutoBinningDataItems()
	{
		return this.queryIncludesAutoBinningDataItems;
	}

	public boolean queryIncludesTopBottomPercentDataItems()
	{
		return this.queryIncludesTopBottomPercentDataItems;
	}

	public void setQueryIncludesTopBottomPercentDataItems(boolean value)
	{
		this.queryIncludesTopBottomPercentDataItems = value;
	}

	@Override
	public DataSet getDataSet()
	{
		return this.dataset;
	}

	/**
	 * The version is parsed as a decimal number; non-numeric text makes Double.valueOf throw
	 * NumberFormatException.
	 */
	public static List<String> getProjections(QuerySpec aQuerySpec)
	{
		if (Double.valueOf(aQuerySpec.getVersion()) < CURRENT_VERSION)
			return (aQuerySpec.getProjections());
		return Collections.emptyList();
	}

	/**
	 * Ignored for version 2 or above.
	 */
	public static void setProjections(QuerySpec aQuerySpec, List<String> projections)
	{
		if (Double.valueOf(aQuerySpec.getVersion()) < CURRENT_VERSION)
			aQuerySpec.setProjections(projections);
	}

	private List<SuppressionType> getSuppress(QuerySpec aQuerySpec)
	{
		if (Double.valueOf(aQuerySpec.getVersion()) < CURRENT_VERSION)
			return (aQuerySpec.getSuppress());
		return Collections.emptyList();
	}

	/**
	 * Pre-increments, so the first call returns 1.
	 */
	public int getNextSubQueryId()
	{
		return ++this.subQueryId;
	}

	public List<V5Query> getTopBottomCountQueries()
	{
		return topBottomCountQueries;
	}

	/**
	 * A null query is ignored; the list is created on first use.
	 */
	public void addTopBottomQuery(V5Query aQuery)
	{
		if (null == aQuery)
			return;

		if (null == topBottomCountQueries)
		{
			this.topBottomCountQueries = new ArrayList<V5Query>();
		}

		this.topBottomCountQueries.add(aQuery);
	}

	public List<DataItem> getNonProjTopBottomCountInFilterDIs()
	{
		return nonProjTopBottomCountInFilterDIs;
	}

	/**
	 * A null item is ignored; the list is created on first use.
	 */
	public void addNonProjTopBottomCountInFilterDIs(DataItem aDataItem)
	{
		if (null == aDataItem)
			return;

		if (null == nonProjTopBottomCountInFilterDIs)
		{
			this.nonProjTopBottomCountInFilterDIs = new ArrayList<DataItem>();
		}

		this.nonProjTopBottomCountInFilterDIs.add(aDataItem);
	}

	public boolean isDMRTriggeredForRelational()
	{
		return this.isDMRTriggeredForRelational;
	}

	public boolean hasNonContextualTopBottomCount()
	{
		return hasNonContextualTopBottomCount;
	}

	public void setHasNonContextualTopBottomCount(boolean value)
	{
		this.hasNonContextualTopBottomCount = value;
	}

	public boolean useSecondaryForNonContextualTopBottomCount()
	{
		return useSecondaryForNonContextualTopBottomCount;
	}

	public void setUseSecondaryForNonContextualTopBottomCount(boolean value)
	{
		this.useSecondaryForNonContextualTopBottomCount = value;
	}
}
