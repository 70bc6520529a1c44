package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.utils.V5Version;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.shell.ShellDimension;
import com.norbevia.xqe.metadata.shell.ShellManager;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.MultiRequestContext.RequestProcessing;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.XMdxProperty;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRQueryOptimizationInfo;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.ragged_unbalanced.AbstractRaggedUnbalancedTransformation;
import com.norbevia.xqe.transformation.olap.util.CollectTreeNodesForCondition;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.SetOfTables;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.StringBuilderWriter;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MDXQuery extends AbstractMDXNode {

	// Property set when the query contains a RefQuery of a list
	public static final String PROP_STRING_REF_QUERY = "refQuery";

	// Property set when the query contains a Name of a list
	public static final String PROP_STRING_V5_NAME = "v5Name";

	// Property set when the query represents a list (which has no usesets)
	public final static String PROP_IS_LIST_REPORT = "isListReport";

	// Property set when the query consists of one or more empty pages/queries,
	// or calculations with no measures and no pages
	public static final String PROP_IS_CONSTANT_QUERY = "isConstantQuery";

	// Property set when a default measure is applied
	private static final String PROP_BOOLEAN_DEFAULT_MEASURE_APPLIED = "defaultMeasureApplied";

	// Property set when the query includes calculated members (calc members in
	// the WITH, but NOT calc members in detail filters)
	public static final String PROP_STRING_INC_CALC_MEMBERS = "includeCalculatedMembers";

	// Property reflecting the V5 Query hint value if one has been specified
	public static final String PROP_STRING_NULL_SUPPR_QUERY_HINT = "nullSuppressionAcrossEdges";

	// Prefix used for generated MDX identifiers
	public static final String XQE_PREFIX = "XQE";

	// Property set when the solve orders have been normalized, and property
	// reflecting that the query (typically a sub query) has filters
	// (details filter(s), top filter(s) etc)
	public static final String PROP_BOOLEAN_SOLVE_ORDERS_NORMALIZED = "solveOrdersNormalized";
	public static final String PROP_BOOLEAN_QUERY_WITH_FILTERS = "filters";

	// Default name used when transforming V5 functions to MDX and emitting
	// arguments
	public static final String V5_FUNCTION_DEFAULT_NAME = "V5C";

	// Property set when query has been processed to convert from pseudo-yukon
	// Level-Child relationships to MDX standard Parent-Child
	public static final String PROP_BOOLEAN_YUKON_HIER_RELATIONSHIP_APPLIED = "yukonHierRelationshipApplied";

	// Maximum identifier length is 98
	public static final int MDX_IDENTIFIER_MAXIMUM_LENGTH = 98;

	// Holds the information about member set references
	public static final String HAS_MEMBER_SET_REFERENCE = "hasMemberSetReference";

	// Property holding the null suppression setting of the query
	public static final String PROP_BOOLEAN_SUPPRESS_NULLS = "suppressNulls";

	// Holds the information to check if queryhint value is set or not
	public static final String PROP_STRING_SUPPRESS_NULLS_QUERYHINT = "suppressNullsQueryHint";

	// Property set to indicate that PXJ is enabled
	public static final String PROP_PXJ_ENABLED = "PXJEnabled";

	// Property to check wether query needs to be processed by local or remote
	// processing
	public static final String PROP_STRING_QUERY_PROCESSING = "queryProcessing";

	// Property that indicates the intent of the query
	public static final String PROP_STRING_QUERY_INTENT = "queryIntent";

	// Property that indicates wether local or remote processing
	public static final String PROP_BOOLEAN_USE_LOCAL_QUERY_PROCESSING = "useLocalQueryProcessing";

	// Property to store wether summary measure is used on a query or not
	public static final String PROP_STRING_SUMMARY_QUERY = "summaryQuery";

	// Property to indicate that this query shall be processed locally
	public static final String PROP_BOOLEAN_FORCE_LOCAL_QUERY_PROCESSING = "forceLocalQueryProcessing";

	// A holding variable for the MDX string that is the result of the query
	// after staged transformations on the query have been completed. This is
	// only used when useLocalQueryProcessing flag is set as we do not want to
	// reprocess the query and rebuild the MDX string if we need to modify the
	// query such as travesal of the tree.
	protected String stringMdx = null;
	// Information required to determine if execution of the query should be
	// attempted on the database or not.
	// If set, then the XQE runtime should throw an exception stating that the
	// query is not supported.

	public static final String PROP_STRING_EXECUTION_NOT_SUPPORTED = "isXQEExecutionNotSupported";

	// Information required to determine if member type functions are used in
	// the query or not
	public static final String PROP_STRING_MEMBER_TYPE_REQUESTED = "isMemberTypeRequested";

	public static final String CALC_MEMBER_NAMED_SET_ORDERED = "isCalcMemberNamedSetOrdered";
	// This is information required if yukon simulated relations are used and a
	// filter refers to a pseudo member. In this case, in order to ensure a
	// member can be extracted from the set defined by the filter, we will need
	// a simplified subquery that produces MDX that can be processed by XQE.
	// This is the property that will indicate this require.
	public static final String PROP_STRING_REQUIRES_LOCAL_SUB_MDX_QUERY = "requireLocalSubMDXQuery";

	public static final String PROP_BOOLEAN_IS_RELATIONAL_STYLE_QUERY = "isRelationalStyleQuery";

	// Stores broken hierarchies level orders for ragged balanced HL groups
	private static final String PROP_HIER_LEVEL_ORDER_IS_BROKEN_FOR_RAGGED = "hierarchyLevelOrderIsBrokenForRaggedGroups";

	// Stores broken hierarchies level orders for unbalanced HL groups
	private static final String PROP_HIER_LEVEL_ORDER_IS_BROKEN_FOR_UNBALANCED = "hierarchyLevelOrderIsBrokenForUnbalancedGroups";

	// Stores CogMDXGroup set of groups that don't require compensations for
	// ragged balanced HL groups
	private static final String PROP_GROUPS_NOT_REQUIRING_RAGGED_COMP = "CogMDXGroupsNotRequiringRaggedCompensation";

	// Stores CogMDXGroup set of groups that don't require compensations for
	// unbalanced HL groups
	private static final String PROP_GROUPS_NOT_REQUIRING_UNBAL_COMP = "CogMDXGroupsNotRequiringUnbalCompensation";

	// List<IAliasEntry> that is used to suggest variable/operand alias names
	// when generating an MDX string from the parse tree
	private static final String PROP_ALIAS_TABLE = "aliasTable";

	public static final String PROP_VARIABLE_VALUES_SET = "variableValuesSet";

	// Prefixes and suffixes used for generating shell hierarchies
	private static final String EDGE = "Edge";
	private static final String DEPTH = "Depth";

	public static final String PROP_STRING_PLANNED_PRIMING_QUERY = "plannedPrimingQuery";

	// These are all generators for object ids
	private int latestCalculatedMemberId = -1;
	private int latestNamedSetId = -1;
	private int latestSetAliasId = -1;
	// CachingId is used for caching by MDX mirage
	private int latestCachingId = 0;
	private int latestPushdownQueryId = -1;

	// This property holds the V5 Query NULL Expression Behaviour Query Hint
	public static final String NULL_EXPRESSION_BEHAVIOR = "nullExpressionBehavior";
	// This property reflects whether all measures (incl. pre-auto and
	// post-auto) present have simple/pre-allowed aggregation rules.
	public static final String PROP_BOOLEAN_HAS_SUPORTED_ROLLUPAGGREGATE_ONLY = "hasSupportedRollupAggregatOnly";
	// This property tells if the new ND decoration rules (apply decoration by
	// default after line, and only in some cases before line decoration) are
	// used for this query

	private static final String PROP_BOOLEAN_USE_NL_DECORATION = "useNLDecorationRules";

	// Property added during transformation to prevent duplication of the query
	// hints during successive application of that same transformation
	private static final String PROPERTY_V5_QUERY_HINT_PROPAGATED = "V5QueryHintPropagated";

	// Property added to track total number of hierarchies that have at aleast
	// one MDF or Slicer
	private static final String PROPERTY_COUNT_MDF_AND_SLICER_BY_HIER = "countOfMDFandSlicerByHierarchy";

	// Property stores all the parameter expressions which participate in the
	// MDX query
	private static final String PROP_MDX_PARAMETERS = "MDXParameters";

	public static final String PROP_BOOLEAN_DMR_CUBE_REUSE_ENABLED = "DMRCubeReuseEnabled";
	public static final String PROP_BOOLEAN_IS_SAP_REPLACEMENTVARIABLE_SET = "isSAPReplacementVariableSet";

	// Optimization level for DMR aggregate summaries
	public static final String PROP_INT_DMR_AGG_SUMMARY_OPTIM_LEVEL = "DMRAggSummaryOptimLevel";

	// Stores the aggregation level info at each segment while refactoring
	// report summaries
	public static final String PROP_REPORT_SUMMARY_AGGREGATION_LEVEL_INFO = "ReportSummaryAggregationLevelInfo";

	// Stores optimizations applied to the dmr query
	public static final String PROP_QUERY_OPTIMIZATION_INFO = "QueryOptimizationInfo";

	// Stores information about set of properties which are required for the
	// LOLAP. Currently this is happening in case of sorting on Measure over
	// non-aggregate of MultiLevel BW members.
	public static final String PROP_STRING_REQUIRED_PROPERTIES = "requiredPropertiesForLOLAP";

	public static final String PROP_EDGES_WITH_CROSSTAB_SPACERS = "edgesProjectingCrosstabSpacers";

	private static final String DMR = "DMR";

	// Enum to register the null expression query hint which can be applied
	// globally to a whole query or by the extension of a calculation definition
	public static enum NullExpressionBehavior {
		PPYBEHAVIOR("PPYBehavior"), MDXBEHAVIOR("MDXBehavior"), SQLBEHAVIOR(
				"SQLBehavior"), UNSPECIFIED("UNSPECIFIED"), UNKNOWN("UNKNOWN");
		private final String behavior;

		private NullExpressionBehavior(String nullBehavior) {
			this.behavior = nullBehavior;
		}

		public String getName() {
			return behavior;
		}

		/**
		 * Unknown, null and empty names all map to UNKNOWN, so this never returns null.
		 */
		public static NullExpressionBehavior valueOfV5String(String name) {
			if (name != null && !"".equals(name)) {
				for (NullExpressionBehavior e : values()) {
					if (e.getName().equals(name)) {
						return e;
					}
				}
				return UNKNOWN;
			} else {
				return UNKNOWN;
			}
		}

		@Override
		public String toString() {
			return behavior;
		}
	}

	public MDXQuery() {
		super();
		this.setHaveVariableValuesBeenSet(false);
		setPropertyValue("cellProperties", new MDXCellProperties());
		setPropertyValue("sapVariables", new MDXSAPVariables());
		// Initialize requestProcessing to default
		requestProcessing = MultiRequestContext.RequestProcessing.DEFAULT;
	}

	/**
	 * 
	 * @return the parameter list
	 */
	public List<IXQEQueryNode> getMDXParameters() {
		// Returns a read-only view, or an empty list if no parameter was ever added. Use
		// addMDXParameter to change it.
		List<IXQEQueryNode> mdxParameters = CollectionCast
				.uncheckedCast((List<?>) getPropertyValue(PROP_MDX_PARAMETERS));
		if (null == mdxParameters) {
			return CollectionCast.uncheckedCast(Collections.emptyList());
		}

		return CollectionCast.uncheckedCast(Collections
				.unmodifiableList(mdxParameters));
	}

	/**
	 * Adds a parameter to the parameter list
	 */
	public void addMDXParameter(IXQEQueryNode parameter) {
		List<IXQEQueryNode> mdxParameters = CollectionCast
				.uncheckedCast((List<?>) getPropertyValue(PROP_MDX_PARAMETERS));
		// The list is created and stored on the first add, so all later adds go into the same
		// stored list.
		if (null == mdxParameters) {
			mdxParameters = new ArrayList<IXQEQueryNode>();
			setPropertyValue(PROP_MDX_PARAMETERS, mdxParameters);
		}
		mdxParameters.add(parameter);
	}

	public MDXCellProperties getCellProperties() {
		return (MDXCellProperties) getPropertyValue("cellProperties");
	}

	/**
	 * Every cell property change marks the planning tree as modified before it is applied.
	 */
	public void addCellProperty(String cellProperty) {
		getPlanningEnvironment().setTreeHasBeenModified();

		getCellProperties().addCellProperty(cellProperty);
	}

	public void removeCellProperty(String cellProperty) {
		getPlanningEnvironment().setTreeHasBeenModified();

		getCellProperties().removeCellProperty(cellProperty);
	}

	public void clearCellProperties() {
		getPlanningEnvironment().setTreeHasBeenModified();

		getCellProperties().clearCellProperties();
	}

	public void setAliasTable(List<IAliasEntry> aliasTable) {
		setPropertyValue(PROP_ALIAS_TABLE, aliasTable);
	}

	@SuppressWarnings("unchecked")
	public List<IAliasEntry> getAliasTable() {
		return (List<IAliasEntry>) getPropertyValue(PROP_ALIAS_TABLE);
	}

	public MDXSAPVariables getSAPVariables() {
		return (MDXSAPVariables) getPropertyValue("sapVariables");
	}

	public void addSAPVariable(String sapVariable) {
		getPlanningEnvironment().setTreeHasBeenModified();
		getSAPVariables().addSAPVariable(sapVariable);
	}

	// ID generator for new Calculated Members
	public int getNextCalculatedMemberId() {
		return ++latestCalculatedMemberId;
	}

	// ID generator for new Named Sets
	public int getNextNamedSetId() {
		return ++latestNamedSetId;
	}

	// ID generator for new Set Aliases
	public int getNextSetAliasId() {
		return ++latestSetAliasId;
	}

	// ID generator for caching with mirage
	public int getNextCachingId() {
		return ++latestCachingId;
	}

	// ID generator for new Pushdown Queries
	public int getNextPushdownQueryId() {
		return ++latestPushdownQueryId;
	}

	/**
	 * Other node types could generate a new ref query on the query property
	 */
	public void setRefQueryProperty(String refQuery) {
		setPropertyValue(PROP_STRING_REF_QUERY, refQuery);
	}

	/**
	 * Getting the property value of the refQuery
	 * <p>
	 * the property value is set if there is a refQuery that corresspond to the
	 * v5 query that comes for planning. This Query is always a subquery.
	 */
	public String getRefQueryProperty() {
		return (String) getPropertyValue(PROP_STRING_REF_QUERY);
	}

	public void setV5NameProperty(String v5Name) {
		setPropertyValue(PROP_STRING_V5_NAME, v5Name);
	}

	public String getV5NameProperty() {
		return (String) getPropertyValue(PROP_STRING_V5_NAME);
	}

	public void setExecutionNotSupported() {
		setPropertyValue(PROP_STRING_EXECUTION_NOT_SUPPORTED, Boolean.TRUE);
	}

	public boolean isExecutionNotSupported() {
		boolean bool = false;
		Boolean propValue = (Boolean) getPropertyValue(PROP_STRING_EXECUTION_NOT_SUPPORTED);
		if (propValue != null) {
			bool = propValue.booleanValue();
		}

		return bool;
	}

	public void setMemberTypeRequested() {
		setPropertyValue(PROP_STRING_MEMBER_TYPE_REQUESTED, Boolean.TRUE);
	}

	public void resetMemberTypeRequested() {
		setPropertyValue(PROP_STRING_MEMBER_TYPE_REQUESTED, Boolean.FALSE);
	}

	public boolean isMemberTypeRequested() {
		boolean bool = false;
		Boolean propValue = (Boolean) getPropertyValue(PROP_STRING_MEMBER_TYPE_REQUESTED);
		if (propValue != null) {
			bool = propValue.booleanValue();
		}

		return bool;
	}

	public int getNumberOfEdges() {
		return getEdges().length;
	}

	public int getNumberOfEdgesWithChildren() {
		int edgeWithChildrenCount = 0;
		for (MDXEdge currEdge : getEdges()) {
			if (currEdge.getNumberChildren() != 0) {
				edgeWithChildrenCount++;
			}
		}
		return edgeWithChildrenCount;
	}

	/**
	 * Edges are the children whose type code is the MDXEdge type, in child order. This order
	 * defines the edge ordinals.
	 */
	public MDXEdge[] getEdges() {
		List<MDXEdge> edges = new ArrayList<MDXEdge>();

		for (Iterator<IXQEQueryNode> childIterator = getChildrenIterator(); childIterator
				.hasNext();) {
			IXQEQueryNode child = childIterator.next();

			if (child.getType() == OLAPNodeTypeEnum.MDX_EDGE) {
				edges.add((MDXEdge) child);
			}
		}

		return edges.toArray(new MDXEdge[edges.size()]);
	}

	/**
	 * Compares edges by identity. An edge that is not a child of this query makes planning fail,
	 * rather than returning -1.
	 */
	public int getEdgeOrdinal(MDXEdge edge) {
		int edgeIndex = 0;
		MDXEdge[] edges = getEdges();

		for (edgeIndex = 0; edgeIndex < edges.length; edgeIndex++) {
			if (edges[edgeIndex] == edge) {
				break;
			}
		}

		if (edgeIndex == edges.length) {
			throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
		}

		return edgeIndex;
	}

	public MDXCalculatedMemberDefinition[] getCalcMemberDefinitions() {
		List<MDXCalculatedMemberDefinition> calcs = new ArrayList<MDXCalculatedMemberDefinition>();

		for (Iterator<IXQEQueryNode> childIterator = getChildrenIterator(); childIterator
				.hasNext();) {
			IXQEQueryNode child = childIterator.next();

			if (child.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION) {
				calcs.add((MDXCalculatedMemberDefinition) child);
			}
		}

		return calcs
				.toArray(new MDXCalculatedMemberDefinition[calcs.size()]);
	}

	/**
	 * At most one dimension line may exist anywhere below the query; a second one is an internal
	 * error. Returns null when there is none.
	 */
	public MDXDimensionLine getDimensionLine() {
		MDXDimensionLine mdxDimLine = null;
		IXQEQueryNode[] dimLineNodes = getDescendantsOfType(OLAPNodeTypeEnum.MDX_DIMENSIONLINE, false);
		if (dimLineNodes.length > 1) {
			throwInternalError("An MDXQuery node cannot have multiple MDXDimensionLine node descendants.");
		}
		if (dimLineNodes.length == 1) {
			mdxDimLine = ((MDXDimensionLine) dimLineNodes[0]);
		}

		return mdxDimLine;
	}

	/**
	 * Only the first detail filter child is used, and its children are returned. With no detail
	 * filter an empty array comes back.
	 */
	public IXQEQueryNode[] getDetailFilters() {
		IXQEQueryNode[] detailFilters = getChildrenOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
		// Return the children of the first detail filter node, if any
		if (detailFilters.length != 0) {
			CogMDXDetailFilter detailFilter = (CogMDXDetailFilter) detailFilters[0];
			return detailFilter.getChildren();

		} else {
			return detailFilters;
		}
	}

	@Override
	public int getType() {
		return OLAPNodeTypeEnum.MDX_QUERY;
	}

	@Override
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_QUERY) {
			return true;
		}

		return super.isOfCategory(category);
	}

	/**
	 * This expects the query to sit under a V5QuerySet ancestor and to have a ref query name set.
	 */
	public V5Query getRefV5Query() {
		String refquery = this.getRefQueryProperty();
		V5QuerySet v5QuerySet = (V5QuerySet) this.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		V5Query v5query = v5QuerySet.getV5Query(refquery);
		return v5query;
	}

	public ICube getReferencedCube() {
		return getMDXFrom().getCube();
	}

	public MDXFromCube getMDXFrom() {
		IXQEQueryNode fromCube = getFirstChildByType(OLAPNodeTypeEnum.MDX_FROM_CUBE);

		if (fromCube == null) {
			throwInternalError("Unable to find the child MDXFromCube node.");
		}

		return (MDXFromCube) fromCube;
	}

	public String getReferencedModel() {
		return getMDXFrom().getModel();
	}

	/**
	 * Setting the property to state that we do not allow producing a simplified
	 * subquery with the purpose to match the result type of a pseudo-member
	 * input for a set extract.
	 */
	public void disableLocalSubMDXQueryRequest() {
		setPropertyValue(PROP_STRING_REQUIRES_LOCAL_SUB_MDX_QUERY,
				Boolean.FALSE);
	}

	/**
	 * This defaults to true. Only an explicit FALSE from disableLocalSubMDXQueryRequest turns it
	 * off.
	 */
	public boolean requiresLocalSubMDXQuery() {
		boolean bool = true;
		Boolean propValue = (Boolean) getPropertyValue(PROP_STRING_REQUIRES_LOCAL_SUB_MDX_QUERY);
		if (propValue != null) {
			bool = propValue.booleanValue();
		}

		return bool;
	}

	@Override
	public void writeFormattedText(StringBuilder buffer) {
		writeFormattedText(buffer, false);
	}

	/**
	 * Emits the query text in a fixed order: WITH (calculated member, named set and one further
	 * child type), SELECT with the edges, FROM, then dimension line, detail filter and slicer
	 * children, then cell properties and SAP variables. Children are picked by type code in child
	 * order, so reordering children within one type changes the text, while reordering across
	 * types does not.
	 */
	public void writeFormattedText(StringBuilder buffer,
			boolean forMasterComparison) {
		boolean withClauseDone = false;
		int nChildren = this.getNumberChildren();
		int idx = 0;

		for (idx = 0; idx < nChildren; idx++) {
			IXQEQueryNode child = getChild(idx);

			if ((child.getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION)
					|| (child.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION)
					|| (child.getType() == OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_DEFINITION)) {
				// Only the first WITH-clause child writes the WITH keyword. Later ones are only
				// indented onto a new line, so the keyword appears exactly once.
				if (withClauseDone) {
					buffer.append("\n"); //$NON-NLS-1$
					buffer.append("  ");
					child.writeFormattedText(buffer);
				} else {
					withClauseDone = true;
					buffer.append("WITH"); //$NON-NLS-1$
					buffer.append("\n"); //$NON-NLS-1$
					buffer.append("  ");

					child.writeFormattedText(buffer);
				}
			}
		}
		if (withClauseDone) {
			buffer.append("\n"); //$NON-NLS-1$
		}
		buffer.append("SELECT"); //$NON-NLS-1$
		buffer.append(" ");
		idx = 0;
		int i = 0;
		for (idx = 0; idx < nChildren; idx++) {
			IXQEQueryNode child = getChild(idx);

			if (child.getType() == OLAPNodeTypeEnum.MDX_EDGE) {
				// Edges are separated by ", " plus a newline. The first edge gets only the
				// newline, so there is no leading comma.
				if (i++ > 0) {
					buffer.append(", "); //$NON-NLS-1$
					buffer.append("\n"); //$NON-NLS-1$
					buffer.append("  ");
				} else {
					buffer.append("\n"); //$NON-NLS-1$
					buffer.append("  ");
				}

				child.writeFormattedText(buffer);
			}
		}

		this.getMDXFrom().writeFormattedText(buffer);
		idx = 0;
		i = 0;
		for (idx = 0; idx < nChildren; idx++) {
			IXQEQueryNode child = getChild(idx);

			if (child.getType() == OLAPNodeTypeEnum.MDX_DIMENSIONLINE) {
				if (i++ == 0) {
					buffer.append("\n"); //$NON-NLS-1$
				}

				child.writeFormattedText(buffer);
			}
		}

		idx = 0;
		i = 0;
		for (idx = 0; idx < nChildren; idx++) {
			IXQEQueryNode child = getChild(idx);

			if (child.getType() == OLAPNodeTypeEnum.COGMDX_DETAILFILTER) {
				if (i++ == 0) {
					buffer.append("\n"); //$NON-NLS-1$
				}

				child.writeFormattedText(buffer);
			}
		}
		idx = 0;
		i = 0;
		for (idx = 0; idx < nChildren; idx++) {
			IXQEQueryNode child = getChild(idx);

			if (child.getType() == OLAPNodeTypeEnum.COGMDX_SLICER) {
				if (i++ == 0) {
					buffer.append("\n"); //$NON-NLS-1$
				}

				child.writeFormattedText(buffer);
			}
		}

		MDXCellProperties cellProperties = (MDXCellProperties) getPropertyValue("cellProperties");

		// LANGUAGE is added to the stored cell properties on every call for Yukon sources. This
		// changes the node's state, not just the output text. Whether a repeat call duplicates it
		// depends on MDXCellProperties.
		if (isYukonProvider()) {
			cellProperties.addCellProperty("LANGUAGE");
		}

		cellProperties.writeFormattedText(buffer);

		MDXSAPVariables sapVariables = (MDXSAPVariables) getPropertyValue("sapVariables");
		// SAP variables may be absent, unlike the cell properties, which the constructor always
		// installs and which are used here without a null check.
		if (sapVariables != null) {
			sapVariables.writeFormattedText(buffer, forMasterComparison);
		}
	}

	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {
		trace.beginElement("md:MDQuerySpec", -1);
		trace.attribute("xmlns:md",
				"http://developer.norbevia.com/schemas/mds/1/");
		trace.attribute("xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");

		for (Iterator<IXQEQueryNode> childIterator = getChildrenIterator(); childIterator
				.hasNext();) {
			IXQEQueryNode child = childIterator.next();

			if (child.getType() != OLAPNodeTypeEnum.MDX_FROM_CUBE) {
				child.dumpFormattedXMLQuery(trace);
			}
		}

		getCellProperties().dumpFormattedXMLQuery(trace);

		getMDXFrom().dumpFormattedXMLQuery(trace);

		trace.endElement();
	}

	public boolean isDefinitionReferenced(
			MDXCalculatedMemberDefinition mDXCalculatedMemberDefinition) {
		return !(mDXCalculatedMemberDefinition.getCalcMemberRefs().isEmpty());
	}

	/**
	 * A named set counts as referenced when any named set reference below the query points to this
	 * exact definition object.
	 */
	public boolean isSetSpecificationReferenced(
			MDXNamedSetDefinition mDXNamedSetDefinition) {
		boolean setSpecificationIsReferenced = false;
		IXQEQueryNode[] calcMembersOnQuery = this.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE,
				false);

		for (int idx = 0; (setSpecificationIsReferenced == false)
				&& (idx < calcMembersOnQuery.length); idx++) {
			if (((MDXNamedSetReference) calcMembersOnQuery[idx])
					.getDefinition() == mDXNamedSetDefinition) {
				setSpecificationIsReferenced = true;
			}
		}

		return setSpecificationIsReferenced;
	}

	@Override
	public MDXHierInfo getHierarchyInfo() {
		MDXHierInfo hierInfo = new MDXHierInfo();
		IXQEQueryNode[] edges = getEdges();
		for (int edgeIndex = 0; edgeIndex < edges.length; ++edgeIndex) {
			MDXHierInfo edgeMetadata = ((MDXEdge) edges[edgeIndex])
					.getHierarchyInfo();
			hierInfo.appendProjectedHierarchies(edgeMetadata);
		}
		return hierInfo;
	}

	@Override
	public MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
		MDXLevelInfo levelInfo = new MDXLevelInfo();
		IXQEQueryNode[] edges = getEdges();
		for (int edgeIndex = 0; edgeIndex < edges.length; ++edgeIndex) {
			MDXLevelInfo edgeLevelInfo = ((MDXEdge) edges[edgeIndex])
					.getLevelInfo(hierarchy);
			levelInfo.appendProjectedHierarchies(edgeLevelInfo);
		}
		return levelInfo;
	}

	/**
	 * Builds an identifier as prefix + name + suffix, then turns every '[' and ']' into '_' so the
	 * result can be used without delimiters. The name is kept whole only while the three lengths
	 * add up to less than MDX_IDENTIFIER_MAXIMUM_LENGTH. Example: prefix "XQE" (3) and suffix
	 * "_CM4" (4) with a 100-character name give 107, so the name is cut to 98 - 3 - 4 - 1 = 90
	 * characters and the result is 97 long. A prefix plus suffix near 98 characters would make the
	 * substring bound negative and throw.
	 */
	public String createMDXIdentifier(String prefix, String name, String suffix) {
		int iMaxNameLength;
		StringBuilder strBuf = new StringBuilder(prefix);

		// The MDX Identifier name is built like this :
		// XQE + name + NumberedSuffix
		// where name is the name of the referenced object (measure, hierarchy,
		// etc.)
		// and NumberedSuffix is the sufix with an ascending number that
		// identifies an ascending list of identifiers.

		if (prefix.length() + name.length() + suffix.length() < MDX_IDENTIFIER_MAXIMUM_LENGTH) {
			strBuf.append(name);
		} else {

			// The extra "- 1" in the substring bound means a truncated identifier always ends up
			// at least one character below the maximum.
			iMaxNameLength = MDX_IDENTIFIER_MAXIMUM_LENGTH - prefix.length()
					- suffix.length();
			strBuf.append(name.substring(0, iMaxNameLength - 1));
		}

		// The MDX identifiers do not add a [ ] Delimiters for the
		// unique name.

		strBuf.append(suffix);

		return strBuf.toString().replace('[', '_').replace(']', '_');
	}

	public String createCalculatedMemberUniqueName(IHierarchy hierarchy,
			String name) {
		// Example: with name "Sales" and the fifth calculated member ID (4), the identifier passed
		// to the hierarchy is "XQESales_CM4".
		return hierarchy.createCalculatedMemberUniqueName(createMDXIdentifier(
				XQE_PREFIX, name, "_CM" + getNextCalculatedMemberId()));
	}

	/**
	 * Example: suffix "Top" and first set ID give "XQETop_NS0". Unlike createMDXIdentifier, these
	 * names are neither truncated nor stripped of brackets.
	 */
	public String createNamedSetUniqueName(String suffix) {
		StringBuilder strBuf = new StringBuilder(XQE_PREFIX);

		strBuf.append(suffix).append("_NS").append(getNextNamedSetId());

		return strBuf.toString();
	}

	/**
	 * Set aliases are bracketed, for example "[XQETop_SA0]".
	 */
	public String createSetAliasUniqueName(String suffix) {
		StringBuilder strBuf = new StringBuilder("[");

		strBuf.append(XQE_PREFIX).append(suffix).append("_SA")
				.append(getNextSetAliasId()).append("]");

		return strBuf.toString();
	}

	public List<BaseMember> collectBaseMeasures() {
		List<BaseMember> baseMeasures = new ArrayList<BaseMember>();
		List<IXQEQueryNode> baseMembers = this.getDescendantsOfTypeOrdered(
				OLAPNodeTypeEnum.MDX_BASE_MEMBER, false);

		for (IXQEQueryNode baseMember2 : baseMembers) {
			BaseMember baseMember = (BaseMember) baseMember2;

			if (baseMember.isMeasure()) {
				baseMeasures.add(baseMember);
			}
		}

		return baseMeasures;
	}

	public List<AbstractMDXMember> collectMeasures() {
		List<AbstractMDXMember> allMeasures = new ArrayList<AbstractMDXMember>();

		List<IXQEQueryNode> baseMembers = this.getDescendantsOfTypeOrdered(
				OLAPNodeTypeEnum.MDX_BASE_MEMBER, false);

		for (IXQEQueryNode baseMember : baseMembers) {
			if (((BaseMember) baseMember).isMeasure()) {
				allMeasures.add((BaseMember) baseMember);
			}
		}

		baseMembers = this.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);

		for (IXQEQueryNode baseMember : baseMembers) {
			if (((MDXCalculatedMemberReference) baseMember).getDefinition()
					.getHierarchy().getDimension().isMeasuresDimension()) {
				allMeasures.add((AbstractMDXMember) baseMember);
			}
		}

		return allMeasures;
	}

	public String getMDX() {
		return getMDX(false);
	}

	/**
	 * With local processing the first generated string is cached in stringMdx and returned from
	 * then on. Tree changes made after that point are not reflected. The forMasterComparison
	 * argument is also ignored on a cache hit, so the first caller decides which form gets cached.
	 */
	public String getMDX(boolean forMasterComparison) {
		// Reuse the cached MDX string when local processing is used

		if (getUseLocalQueryProcessing() == true) {
			if (stringMdx == null) {
				stringMdx = generateMDX(forMasterComparison);
			}
			return stringMdx;
		} else {

			return generateMDX(forMasterComparison);
		}
	}

	public String generateMDX() {
		return generateMDX(false);
	}

	/**
	 * This also refreshes the cache when local processing is on, so calling it directly is how a
	 * caller rebuilds stringMdx after the tree has changed.
	 */
	public String generateMDX(boolean forMasterComparison) {
		StringBuilder mdxQueryStrBuf = new StringBuilder();
		writeFormattedText(mdxQueryStrBuf, forMasterComparison);
		if (getUseLocalQueryProcessing() == true) {
			stringMdx = mdxQueryStrBuf.toString();
			return stringMdx;
		} else {
			return mdxQueryStrBuf.toString();
		}
	}

	public String getMDQuery() {
		StringBuilderWriter aWriter = new StringBuilderWriter(
				new StringBuilder());

		XQETrace trace = new XQETrace();
		trace.setTraceLevelAll();
		trace.addStream(aWriter);
		this.dumpFormattedXMLQuery(trace);

		return aWriter.toString();
	}

	public Set<IHierarchy> getReferencedHierarchiesOnEdges() {
		throwOnInvalidChildCategories();
		Set<IHierarchy> referencedHierarchies = new LinkedHashSet<IHierarchy>();
		MDXEdge[] edges = getEdges();

		for (int i = 0; i < edges.length; i++) {
			referencedHierarchies
					.addAll(edges[i].getReferencedHierarchies());
		}
		return referencedHierarchies;
	}

	public Set<IHierarchy> getReferencedHierarchiesOnEdgesAndDimLine() {
		throwOnInvalidChildCategories();
		Set<IHierarchy> referencedHierarchies = new LinkedHashSet<IHierarchy>();
		referencedHierarchies.addAll(getReferencedHierarchiesOnEdges());
		MDXDimensionLine dimLine = getDimensionLine();

		if (dimLine != null) {
			referencedHierarchies.addAll(dimLine.getReferencedHierarchies());
		}
		return referencedHierarchies;
	}

	public Set<IDimension> getReferencedDimensionsOnEdges() {
		Set<IDimension> referencedDimensions = new HashSet<IDimension>();
		MDXEdge[] edges = getEdges();
		for (int i = 0; i < edges.length; i++) {
			referencedDimensions.addAll(edges[i].getReferencedDimensions());
		}
		return referencedDimensions;
	}

	public Set<IDimension> getReferencedDimensionsOnEdgesAndDimLine() {
		Set<IDimension> referencedDimensions = new HashSet<IDimension>();

		referencedDimensions.addAll(getReferencedDimensionsOnEdges());

		MDXDimensionLine dimLine = getDimensionLine();

		if (dimLine != null) {
			referencedDimensions.addAll(dimLine.getReferencedDimensions());
		}
		return referencedDimensions;
	}

	/**
	 * Returns the first cube dimension, in cube order, that is neither referenced by the query nor
	 * named by any aggregate rule of a base measure. Returns null when every dimension is covered.
	 */
	public IDimension getUnreferencedDimension() {
		List<BaseMember> measures = collectBaseMeasures();
		Set<String> ruleRefDimNames = new HashSet<String>();

		/*
		 * Instance rules can link to DSs, non quantities, hiers, etc
		 */
		for (BaseMember aMeasure : measures) {
			IAggregateRule[] rules = aMeasure.getMember().getAggregateRules();
			for (IAggregateRule rule : rules) {
				ruleRefDimNames.add(rule.getDimensionRef());
			}
		}

		Set<IDimension> referencedDimensions = getReferencedDimensions();
		List<IDimension> cubeDimensions = getReferencedCube().getDimensions();

		// The size check is only a shortcut. When the query references as many dimensions as the
		// cube has, none can be left over.
		if (referencedDimensions.size() < cubeDimensions.size()) {
			for (int i = 0; i < cubeDimensions.size(); i++) {
				if (!referencedDimensions.contains(cubeDimensions.get(i))
						&& !ruleRefDimNames.contains(cubeDimensions.get(i)
								.getName())) {
					return cubeDimensions.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Retrieves the default hierarchy of the first unreferenced dimension or,
	 * for PowerCubes, an unreferenced hierarchy of a referenced dimension.
	 * 
	 */
	public IHierarchy getUnreferencedHierarchy() {
		IDimension unreferencedDimension = getUnreferencedDimension();

		if (unreferencedDimension != null) {
			return unreferencedDimension.getDefaultHierarchy();
		}

		// The PowerCube fallback returns the first hierarchy not in use within a dimension the
		// query already references, in reference order. Other sources get null.
		if (DataSourceTypeEnum
				.isPowerCube(getDataSourceType())) {
			Set<IHierarchy> referencedHierarchies = getReferencedHierarchies();

			for (Iterator<IHierarchy> refHierIt = referencedHierarchies
					.iterator(); refHierIt.hasNext();) {
				IDimension dimension = refHierIt.next().getDimension();

				for (Iterator<IHierarchy> hierIt = dimension.getHierarchies()
						.iterator(); hierIt.hasNext();) {
					IHierarchy hierarchy = hierIt.next();

					if (!referencedHierarchies.contains(hierarchy)) {
						return hierarchy;
					}
				}
			}
		}
		return null;
	}

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_NODE };
	}

	@Override
	public int getMinimumNumberChildren() {
		return 1;
	}

	/**
	 * Example: an edge named "rows" at depth 2 gives "EdgerowsDepth2". The edge must have a "name"
	 * property, or "null" ends up in the text.
	 */
	public static String getShellHierarchyName(V5Edge v5Edge, Integer iDepth) {
		return EDGE
				+ (String) v5Edge
						.getPropertyValue("name")
				+ DEPTH + iDepth.toString();
	}

	protected ShellManager shellManager;

	/**
	 * Shell hierarchies come from a ShellManager created on first use and kept for the life of
	 * this query. The result is null when there is no referenced cube. getReferencedCube throws if
	 * there is no from-cube child at all.
	 */
	public IHierarchy getShellHierarchy(String hierarchyName, int hierarchyDepth) {
		IHierarchy shellHierarchy = null;

		if (shellManager == null) {
			shellManager = new ShellManager();
		}

		// getReferencedCube is called twice here, and each call looks up the from-cube child
		// again.
		if (getReferencedCube() != null) {
			ShellDimension shellDimension = (ShellDimension) shellManager
					.getCube(getReferencedCube().getName()).getDimension(
							hierarchyName);
			shellHierarchy = shellDimension.getHierarchy(hierarchyName,
					hierarchyDepth);
		}

		return shellHierarchy;
	}

	public void setDefaultMeasureApplied() {
		setPropertyValue(PROP_BOOLEAN_DEFAULT_MEASURE_APPLIED, Boolean.TRUE);
	}

	public boolean isDefaultMeasureApplied() {
		// These boolean getters compare by identity with Boolean.TRUE. They rely on Boolean.TRUE
		// being stored, which the setters here do; a newly boxed true would read as false.
		return getPropertyValue(PROP_BOOLEAN_DEFAULT_MEASURE_APPLIED) == Boolean.TRUE;
	}

	public boolean getFiltering() {
		Boolean propValue = (Boolean) getPropertyValue(PROP_BOOLEAN_QUERY_WITH_FILTERS);
		if (propValue != null) {
			return propValue.booleanValue();
		} else {
			return false;
		}
	}

	public void setFiltering() {
		setPropertyValue(PROP_BOOLEAN_QUERY_WITH_FILTERS, Boolean.TRUE);
	}

	public boolean isListReport() {
		return Boolean.TRUE.equals(getPropertyValue(PROP_IS_LIST_REPORT));
	}

	public void setSolveOrdersNormalized() {
		setPropertyValue(PROP_BOOLEAN_SOLVE_ORDERS_NORMALIZED, Boolean.TRUE);
	}

	public boolean isSolveOrdersNormalized() {
		return getPropertyValue(PROP_BOOLEAN_SOLVE_ORDERS_NORMALIZED) == Boolean.TRUE;
	}

	public String getDataSourceType() {
		return getMDXFrom().getDataSourceType();
	}

	public IDataSourceCapabilities getCapabilities() {
		return getMDXFrom().getCMDataSource().getCapabilities();
	}

	public IHierarchy getMeasuresHierarchy() {
		return getReferencedCube().getMeasuresHierarchy();
	}

	@Override
	public boolean isProjectedDescendant(AbstractMDXNode node) {
		throwOnInvalidChildCategories();

		MDXEdge[] edges = getEdges();
		for (int i = 0; i < edges.length; i++) {
			if (edges[i].isProjectedDescendant(node)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void isProjectedDescendant(Collection<IXQEQueryNode> nodes,
			Collection<IXQEQueryNode> returnNodes) {
		throwOnInvalidChildCategories();
		for (MDXEdge edge : getEdges()) {
			// Edges are skipped once the nodes collection is empty, presumably drained by earlier
			// edges.
			if (!nodes.isEmpty()) {
				edge.isProjectedDescendant(nodes, returnNodes);
			}
		}
	}

	public List<IXQEQueryNode> getCalcMemberRefForDefinition(
			MDXCalculatedMemberDefinition cmDefinition) {
		return CollectionCast.upcast(cmDefinition.getCalcMemberRefs(),
				IXQEQueryNode.class);
	}

	/**
	 * The default measure node must exist and pass its own child-category check. Its first child
	 * is the measure.
	 */
	public AbstractMDXMember getQueryDefaultMeasure() {
		CogMDXDefaultMeasure cogDefaultMeasure = (CogMDXDefaultMeasure) getFirstChildByType(OLAPNodeTypeEnum.COGMDX_DEFAULT_MEASURE);
		if (cogDefaultMeasure == null) {
			throwInternalError("CogMDXDefaultMeasure not found.");
		}
		cogDefaultMeasure.throwOnInvalidChildCategories();

		return (AbstractMDXMember) cogDefaultMeasure.getChild(0);
	}

	public void setYukonHierarchyRelationshipCompensationApplied() {
		setPropertyValue(PROP_BOOLEAN_YUKON_HIER_RELATIONSHIP_APPLIED,
				Boolean.TRUE);
	}

	public boolean isYukonHierarchyRelationshipCompensationApplied() {
		return getPropertyValue(PROP_BOOLEAN_YUKON_HIER_RELATIONSHIP_APPLIED) == Boolean.TRUE;
	}

	/**
	 * Returns the references found on the first edge that projects the definition. Later edges are
	 * not searched, and an empty set means no edge projects it.
	 */
	public Set<IXQEQueryNode> getProjectedReferences(
			MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition) {
		Set<IXQEQueryNode> projectedReferences;
		MDXEdge[] edges = getEdges();
		for (int i = 0; i < edges.length; i++) {
			projectedReferences = new HashSet<IXQEQueryNode>();
			edges[i].getProjectedReference(projectedReferences,
					mdxCalculatedMemberDefinition);
			if (!projectedReferences.isEmpty()) {
				return projectedReferences;
			}
		}
		return new HashSet<IXQEQueryNode>();
	}

	public void setIncludeCalculatedMembers() {
		setPropertyValue(PROP_STRING_INC_CALC_MEMBERS, Boolean.TRUE);
	}

	/**
	 * 
	 * @return true if the query has been marked as including calculated
	 *         members
	 */
	public boolean getIncludeCalculatedMembers() {
		Boolean propValue = (Boolean) getPropertyValue(PROP_STRING_INC_CALC_MEMBERS);
		if (propValue != null) {
			return propValue.booleanValue();
		} else {
			return false;
		}
	}

	public Boolean getNullSuppressionQueryHint() {
		return (Boolean) getPropertyValue(PROP_STRING_NULL_SUPPR_QUERY_HINT);
	}

	@Override
	protected MDXHierInfo getContextHierarchyInfoForCalculatedMemberDefinition(
			AbstractMDXNode child, MDXCalculatedMemberReference calcRef) {
		if (!validateChildCategories() || !isParentOf(child)) {
			throwInternalError("Query could not be planned.");
		}

		return this.getHierarchyInfo();
	}

	/**
	 * Gathers level info for a calculation from the edges. A projected calculated member reference
	 * on an edge contributes its value-expression level info when calcRef is null, or when it
	 * solves after calcRef on the same hierarchy. Tag references never contribute.
	 */
	@Override
	protected MDXLevelInfo getContextLevelInfoForCalculatedMemberDefinition(
			AbstractMDXNode child, MDXCalculatedMemberReference calcRef,
			IHierarchy hierarchy) {
		// A null child is accepted here, which is the slicer path used by
		// getSlicerContextLevelInfo. A non-null child must be a direct child of this query.
		if (!validateChildCategories()
				|| ((child != null) && !isParentOf(child))) {
			throwInternalError("Query could not be planned.");
		}

		MDXLevelInfo levelInfo = this.getLevelInfo(hierarchy);
		MDXEdge[] edges = getEdges();

		for (int edgeIndex = 0; edgeIndex < edges.length; ++edgeIndex) {
			MDXEdge edge = edges[edgeIndex];
			IXQEQueryNode[] calcReferences = edge.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE,
					false);

			for (int i = 0; i < calcReferences.length; i++) {
				MDXCalculatedMemberReference descendantCalcRef = (MDXCalculatedMemberReference) calcReferences[i];
				boolean validSolveOrder = false, giveup = false;

				if (null != calcRef) {
					validSolveOrder = (descendantCalcRef.getSolveOrder() > calcRef
							.getSolveOrder())
							&& descendantCalcRef.getHierarchy().equals(
									calcRef.getHierarchy());
					// Fallback for a reference on a different hierarchy: it still counts if it
					// solves after some nested calculation and all three hierarchies (reference,
					// nested, calcRef) are pairwise different. In that case the level info is
					// reset instead of computed, to avoid recursing one more nesting level.
					if (!validSolveOrder) {
						Set<MDXCalculatedMemberDefinition> nestedCalcs = getLevelInfoCache()
								.getNestedCalculation();
						for (MDXCalculatedMemberDefinition nestedCalc : nestedCalcs) {
							if ((descendantCalcRef.getSolveOrder() > nestedCalc
									.getSolveOrder())
									&& (!nestedCalc.getHierarchy().equals(
											calcRef.getHierarchy()))
									&& (!descendantCalcRef.getHierarchy()
											.equals(nestedCalc.getHierarchy()))
									&& (!descendantCalcRef.getHierarchy()
											.equals(calcRef.getHierarchy()))) {
								validSolveOrder = true;
								// in this case, we have two levels of nested
								// calculation, each of which may have its own
								// level info. Therefore, we give up to
								// calculate the level info for this calculation
								// for additional level of nested calculation.
								giveup = true;
								break;
							}
						}
					}
				}

				if (((calcRef == null) || validSolveOrder)
						&& !descendantCalcRef.isTag()
						&& edge.isProjectedDescendant(descendantCalcRef)) {
					PlanningEnvironment planEnv = (PlanningEnvironment) getPlanningEnvironment();
					MDXLevelInfo eachLevelInfo;
					MDXCalculatedMemberDefinition calcDef = descendantCalcRef
							.getDefinition();
					Set<MDXLevelInfo> calcDefVELevelInfo;
					// After giving up, the cache entry for this definition and hierarchy is
					// overwritten with a level info holding only the hierarchy, or an empty one
					// when the hierarchy is null. Later non-giveup lookups will then see this
					// reduced entry.
					if (giveup) {
						MDXLevelInfo resetLevelInfo = new MDXLevelInfo();
						if (hierarchy != null) {
							resetLevelInfo.addProjectedHierarchy(hierarchy);
						}
						calcDefVELevelInfo = new LinkedHashSet<MDXLevelInfo>();
						calcDefVELevelInfo.add(resetLevelInfo);
						getLevelInfoCache().addVELevelInfoCache(calcDef,
								hierarchy, calcDefVELevelInfo);
					} else {
						calcDefVELevelInfo = getLevelInfoCache()
								.getVELevelInfoCache(calcDef, hierarchy);
						// Level info is computed only on a cache miss and then stored, so each
						// definition and hierarchy pair is evaluated at most once per planning
						// environment.
						if (calcDefVELevelInfo == null) {
							calcDefVELevelInfo = calcDef
									.getContextDependentValueExpressionLevelInfo(
											null, hierarchy);
							planEnv.getLevelInfoCache()
									.addVELevelInfoCache(calcDef, hierarchy,
											calcDefVELevelInfo);

						}
					}
					for (Iterator<MDXLevelInfo> levelIt = calcDefVELevelInfo
							.iterator(); levelIt.hasNext();) {
						eachLevelInfo = levelIt.next();
						levelInfo.unionProjectedHierarchies(eachLevelInfo);

					}

				}
			}
		}
		return levelInfo;
	}

	/**
	 * Slicer context is the calculation context with no child and no calcRef, unioned with every
	 * edge's value-expression level info for the hierarchy.
	 */
	public MDXLevelInfo getSlicerContextLevelInfo(IHierarchy hierarchy) {
		MDXLevelInfo levelInfo = getContextLevelInfoForCalculatedMemberDefinition(
				null, null, hierarchy);
		MDXEdge[] edges = getEdges();

		for (int edgeIndex = 0; edgeIndex < edges.length; ++edgeIndex) {
			MDXEdge edge = edges[edgeIndex];
			Set<MDXLevelInfo> veLevelInfo = edge
					.getContextDependentValueExpressionLevelInfo(edge, hierarchy);
			for (Iterator<MDXLevelInfo> it = veLevelInfo.iterator(); it
					.hasNext();) {
				levelInfo.unionProjectedHierarchies(it.next());
			}
		}

		// A hierarchy that is not projected but has projected levels gets its
		// default member level added
		if (hierarchy != null && !getHierarchyInfo().projectsHierarchy(hierarchy)) {
			if (levelInfo.getNumProjectedLevels(hierarchy) > 0) {
				MDXLevelInfo newLevelInfo = new MDXLevelInfo();
				newLevelInfo.addProjectedHierarchy(hierarchy.getDefaultMember().getLevel());
				levelInfo.unionProjectedLevels(newLevelInfo, hierarchy);
			}
		}

		return levelInfo;
	}


	public boolean isSuppressNulls() {
		return getPropertyValue(PROP_BOOLEAN_SUPPRESS_NULLS) == Boolean.TRUE;
	}

	public Boolean getSuppressNulls() {
		return (Boolean) getPropertyValue(PROP_BOOLEAN_SUPPRESS_NULLS);
	}

	// default value returned by provider if no nonEmpty prop is specified
	// for mdx queries
	public boolean getSuppressNullsProviderDefault() {
		// Null suppression applies by default when any one of these holds: DMR with the provider
		// default on; a relational-style query that is not a relational crosstab; a list report on
		// a "BW" source; or a source that declares it always applies non-empty.
		return
		// if it is DMR and if nlj strategy is used
		(isDMR() && getDMRDefaultNullSuppression()) ||
		// if query is not a relational crosstab and query is xqe optimized
		// (i.e. non MDX)
				(!isRelationaCrosstab() &&
				// query is xqe optimized
				isRelationalStyleQuery()) ||
				// if it is a list
				(isListReport() &&
				// if there is BW on edge list
				"BW".equals(getDataSourceType())) ||
				// if the data source always applies nonEmpty
				getCapabilities().isSupported(
						"mdx.suppression.DatasourceAppliesImplicitNonEmpty");
	}

	public void setSuppressNulls(Boolean doSuppressNulls) {
		setPropertyValue(PROP_BOOLEAN_SUPPRESS_NULLS, doSuppressNulls);
	}

	public String getSuppressNullsQueryHint() {
		return (String) getPropertyValue(PROP_STRING_SUPPRESS_NULLS_QUERYHINT);
	}

	// Set query hint
	public void setSuppressNullsQueryHint(String suppressNullQueryHint) {
		setPropertyValue(PROP_STRING_SUPPRESS_NULLS_QUERYHINT,
				suppressNullQueryHint);
	}

	/**
	 * Cube reuse is on unless explicitly set to false. A missing property counts as enabled.
	 */
	public boolean isDMRCubeReuseEnabled() {
		if (Boolean.FALSE.equals(getPropertyValue(PROP_BOOLEAN_DMR_CUBE_REUSE_ENABLED))) {
			return false;
		}
		return true;
	}

	public void setDMRCubeReuseEnabled(boolean enabled) {
		setPropertyValue(PROP_BOOLEAN_DMR_CUBE_REUSE_ENABLED, enabled);
	}

	public boolean isSummaryMeasureInQuery() {
		if (Boolean.TRUE.equals(getPropertyValue(PROP_STRING_SUMMARY_QUERY))) {
			return true;
		}
		return false;
	}

	public void setDMRAggregateSummaryOptimizationLevel(int level) {
		setPropertyValue(PROP_INT_DMR_AGG_SUMMARY_OPTIM_LEVEL, level);
	}

	/**
	 * When no level has been set, the optimization level defaults to 2.
	 */
	public int getDMRAggregateSummaryOptimizationLevel() {
		Integer value = (Integer) getPropertyValue(PROP_INT_DMR_AGG_SUMMARY_OPTIM_LEVEL);
		if (value == null) {
			return 2;
		}
		return value;
	}

	public void setSummaryMeasureInQuery(boolean enabled) {
		setPropertyValue(PROP_STRING_SUMMARY_QUERY, enabled);
	}

	public boolean isNullSuppressionOnAllEdges() {
		IXQEQueryNode[] mdxEdges = this.getEdges();

		for (int idx = 0; idx < mdxEdges.length; idx++) {
			MDXEdge mdxEdge = (MDXEdge) mdxEdges[idx];

			if (mdxEdge.getMDXNonEmptyProperty() == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Resolves local versus database processing. The force flag always wins when present, even
	 * over a DATABASEONLY request. Without it, local processing needs the use-local flag to be
	 * TRUE and the request processing to be anything other than DATABASEONLY. If neither flag is
	 * set, the result is false.
	 */
	public boolean getUseLocalQueryProcessing() {

		// Since local processing flag is set in two different places
		// we check for the more granular flag first and then go for the other

		// Check to see if the tree walker has set the more granular flag
		Boolean forceLocalProcessing = (Boolean) getPropertyValue(PROP_BOOLEAN_FORCE_LOCAL_QUERY_PROCESSING);

		if (null != forceLocalProcessing) {
			return forceLocalProcessing.equals(Boolean.TRUE);
		} else {
			// Else we default back to PROP_BOOLEAN_USE_LOCAL_QUERY_PROCESSING

			Boolean useLocalProcessing = (Boolean) getPropertyValue(PROP_BOOLEAN_USE_LOCAL_QUERY_PROCESSING);
			// RequestProcessing of DATABASEONLY should override
			// PROP_BOOLEAN_USE_LOCAL_QUERY_PROCESSING, thus
			// database should be used right away.
			boolean databaseOnly = getRequestProcessing() == MultiRequestContext.RequestProcessing.DATABASEONLY;
			// Once request processing has been switched to DATABASEONLY, this returns false even
			// if use-local is TRUE. Setting the force flag is the only way to still get local
			// processing.
			return useLocalProcessing != null && useLocalProcessing.equals(Boolean.TRUE) && !databaseOnly;
		}
	}

	public boolean getForceLocalQueryProcessing() {

		// Check to see if the more granular flag is being used
		Boolean forceLocalProcessing = (Boolean) getPropertyValue(PROP_BOOLEAN_FORCE_LOCAL_QUERY_PROCESSING);

		if (null != forceLocalProcessing) {
			return forceLocalProcessing.equals(Boolean.TRUE);
		}

		return false;
	}

	public boolean getForceRemoteQueryProcessing() {

		// Check to see if the more granular flag is being used
		Boolean forceLocalProcessing = (Boolean) getPropertyValue(PROP_BOOLEAN_FORCE_LOCAL_QUERY_PROCESSING);

		if (null != forceLocalProcessing) {
			return forceLocalProcessing.equals(Boolean.FALSE);
		}

		return false;
	}

	public void setUseLocalQueryProcessing(Boolean value) {
		setPropertyValue(PROP_BOOLEAN_USE_LOCAL_QUERY_PROCESSING, value);
		getPlanningEnvironment().setUseLocalQueryProcessing(value);
	}

	public void setforceLocalQueryProcessing(Boolean value) {
		setPropertyValue(PROP_BOOLEAN_FORCE_LOCAL_QUERY_PROCESSING, value);
		getPlanningEnvironment().setUseLocalQueryProcessing(value);
	}

	public void setUseMetadataCallOnly(Boolean value) {
		setPropertyValue("useMetadataCallOnly", value);
	}

	public boolean useLocalProcessForSetAlias() {
		return getCapabilities().isSupported("v5.useLOLAPForSetAlias");
	}

	public void setQueryIntentProperty(String queryIntent) {
		setPropertyValue(PROP_STRING_QUERY_INTENT, queryIntent);
	}

	public String getQueryIntentProperty() {
		return (String) getPropertyValue(PROP_STRING_QUERY_INTENT);
	}

	public boolean isQueryIntentMetadata() {
		boolean bool = false;
		String propValue = (String) getPropertyValue(PROP_STRING_QUERY_INTENT);
		if (propValue != null && propValue.equals("metadata")) {
			bool = true;
		}

		return bool;
	}

	public boolean isAtLeastOneEdgeSuppressed() {

		MDXEdge[] mdxEdges = this.getEdges();
		for (int i = 0; i < mdxEdges.length; i++) {
			MDXEdge mdxEdge = mdxEdges[i];
			if (mdxEdge.getMDXNonEmptyProperty()) {
				return true;
			}

		}
		return false;
	}

	public boolean setAliasSupported() {
		return getCapabilities().isSupported("mdx.support.setalias"); //$NON-NLS-1$
	}

	public boolean olympicRankSupported() {
		return getCapabilities().isSupported("mdx.support.olympicRank"); //$NON-NLS-1$
	}

	public boolean olympicRankSortSupported() {
		return getCapabilities().isSupported("mdx.support.olympicRankSort"); //$NON-NLS-1$
	}

	public boolean isCalcMemberNamedSetOrdered() {
		boolean bool = false;
		Boolean propValue = (Boolean) getPropertyValue(CALC_MEMBER_NAMED_SET_ORDERED);
		if (propValue != null) {
			bool = propValue.booleanValue();
		}

		return bool;
	}

	public void setCalcMemberNamedSetOrdered() {
		setPropertyValue(CALC_MEMBER_NAMED_SET_ORDERED, Boolean.TRUE);
	}

	public List<MDXEdge> getEdgesWithTags() {
		MDXEdge[] mdxEdges = this.getEdges();
		List<MDXEdge> edgesWithTags = new ArrayList<MDXEdge>();
		for (int i = 0; i < mdxEdges.length; i++) {
			MDXEdge mdxEdge = mdxEdges[i];
			List<IXQEQueryNode> tagCollection = new ArrayList<IXQEQueryNode>();
			CollectTreeNodesForCondition.getDescendantTags(tagCollection,
					mdxEdge);
			if (!tagCollection.isEmpty()) {
				edgesWithTags.add(mdxEdge);
			}
		}
		return edgesWithTags;
	}

	public boolean isV5SuppressionRequired() {
		return !this.getEdgesWithTags().isEmpty();
	}

	/**
	 * Whether the query is planned for version ONE V5 expressions (compatibility mode).
	 */
	public boolean isCompatibilityMode() {
		V5QuerySet v5QuerySet = (V5QuerySet) getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		return v5QuerySet != null && v5QuerySet.getV5Version(null) == V5Version.ONE;
	}

	public void setUseNLDecorationRules(boolean useNLDecorationRules) {
		setPropertyValue(PROP_BOOLEAN_USE_NL_DECORATION, Boolean.valueOf(useNLDecorationRules));
	}

	public boolean isYukonProvider() {
		return DataSourceTypeEnum.isYukon(getDataSourceType());
	}

	// Check if the queried data source belongs to newly added PowerCube
	// provider.
	public boolean isPowerCubeProvider() {
		return DataSourceTypeEnum.isPowerCube(getDataSourceType());
	}

	public boolean supportFetchingDataWithQueryContext() {
		return getCapabilities().isSupported(
				"mdx.pushQueryContextForDataFetching");
	}

	public V5Edge[] getV5Edges() {
		List<V5Edge> edges = new ArrayList<V5Edge>();

		for (Iterator<IXQEQueryNode> childIterator = getChildrenIterator(); childIterator
				.hasNext();) {
			IXQEQueryNode child = childIterator.next();

			if (child.getType() == V5NodeTypeEnum.EDGE) {
				edges.add((V5Edge) child);
			}
		}

		return edges.toArray(new V5Edge[edges.size()]);
	}

	public void setIsRelationalStyleQuery() {
		// set the property
		setPropertyValue(PROP_BOOLEAN_IS_RELATIONAL_STYLE_QUERY, Boolean.TRUE);
	}

	public boolean isRelationalStyleQuery() {
		boolean ret = false;
		if (getPropertyValue(PROP_BOOLEAN_IS_RELATIONAL_STYLE_QUERY) == Boolean.TRUE) {
			ret = true;
		}
		return (ret);
	}

	/*
	 * Tells if the MDXQuery is a Tabular query. Tabular queries do not have
	 * hierarchies and there are no levels in the data source.
	 */
	public boolean isRelationaCrosstab() {
		MDXFromCube fromCube = getMDXFrom();
		ICube cube = fromCube.getCube();
		if (!(cube instanceof CubeWrapper)) {
			return false;
		}

		if (!(isDMR())
				&& ((CubeWrapper) cube)
						.getTabularResultSetName() != null) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * If there is specific measure filter to suppress nulls in MDX similar to
	 * what XQE can do. Applying this rule only for DMR for now. When multiple
	 * filters involving different tables, it is not straightforward to apply
	 * suppression using measure filters. SQL subqueries can do it but not flat
	 * joins decisions. Need to do more checks but for the time being rule is
	 * that all measure expressions have to use exactly one measure (same
	 * measures, e.g. Revenue, Revenue are allowed) which is used by this measure
	 * expression exclusively - there are no multiple measures on the
	 * expressions, everything belongs to exactly one table.
	 * Example:
	 * PRODUCT, TIME, [REVENUE_TARGET] is fine. PRODUCT, TIME, [REVENUE_AMOUNT],
	 * [REVENUE_AMOUNT] * 2 is fine, [REVENUE_TARGET]-[REVENUE_AMOUNT] should
	 * fail
	 */
	private boolean isSuppressNullsWithAutoAggregationMeasureFilter() {
		if (isDMR()) {
			IDataSourceCapabilities capabilities = ProviderCapabilites
					.getInstance().getOrAddProviderCapabilities(DMR);
			return capabilities.getBooleanValue(
					"v5.suppress.nulls.usePreAutoAggregationMeasureDetailFilter",
					false);
		}
		return false;
	}

	/**
	 * True only when the DMR capability is on, no collected base measure has aggregate rules, and
	 * the distinct measure expressions all map to the same set of tables. Repeated expressions
	 * such as REVENUE and REVENUE count once.
	 */
	public boolean isSuppressNullsWithPreAutoAggregationMeasureDetailFiler() {
		if (isSuppressNullsWithAutoAggregationMeasureFilter()) {
			CubeWrapper cube = (CubeWrapper) getMDXFrom()
					.getCube();
			List<BaseMember> measures = new ArrayList<BaseMember>();
			List<BaseMember> members = collectBaseMeasures();
			for (BaseMember aMeasure : members) {
				IAggregateRule[] aggRules = aMeasure.getMember()
						.getAggregateRules();
				// Any measure with aggregate rules rules out the filter, even if the other
				// measures qualify.
				if (aggRules != null && aggRules.length > 0) {
					return false; // there are rules on measure
				}
				boolean isDuplicate = false;
				for (IXQEQueryNode measure : measures) {
					if (aMeasure.isSameExpression(measure, false)) {
						isDuplicate = true; // same expression, e.g (REVENUE,
											// REVENUE, REVENUE*2)
						break; // accepted
					}
				}
				if (!isDuplicate) {
					measures.add(aMeasure);
				}
			}
			// ensure all measures from same table
			if (!allFromSameTable(measures, cube)) {
				return false;
			}
			return true;
		}
		return false;
	}

	// Applying a filter on null measure causes rows to be supressed when using
	// SQL where clause,and will produce the expected results when suppression
	// is turned on.
	// If there are no measures at all, SQL filter will suppress everything (as
	// only no measure is null), which may not be the expected result as set
	// suppresion would not suppress anything.
	public boolean isSuppressNullsWithNoMeasure() {
		// With the filter capability on and no measures at all, a SQL measure filter would drop
		// every row. This case is therefore reported separately from the one above.
		if (isSuppressNullsWithAutoAggregationMeasureFilter()) {
			if (collectMeasures().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Check whether all measures come from the same table. If the prePlanQuery
	 * is null, it does not matter - therefore true is returned
	 */
	private boolean allFromSameTable(List<BaseMember> measures, CubeWrapper cube) {
		// A single distinct measure, or a cube with no pre-plan query, counts as same-table
		// without looking at any tables.
		if (measures == null || measures.size() == 1
				|| cube.getRQPPrePlanQuery() == null) {
			return true;
		}
		SetOfTables previousSetOfTables = null;
		for (BaseMember measure : measures) {
			IMember m = measure.getMember();
			List<IMetadata> queryItems = new ArrayList<IMetadata>();
			queryItems.add(m);
			SetOfTables currentSetOfTables = PrePlanUtilities
					.getInvolvedTables(cube.getRQPPrePlanQuery(), queryItems,
							false);
			if (previousSetOfTables == null) {
				previousSetOfTables = currentSetOfTables;
			} else {
				// Table sets are compared with equals against the first measure only. Each later
				// measure must involve exactly the same tables.
				if (!previousSetOfTables.equals(currentSetOfTables)) {
					return false; // one measure is different from the other
				}
			}
		}
		return true;
	}

	/**
	 * Records a group, and recursively all enclosing groups, as having a broken level order.
	 * warningType 1 selects the ragged sets; any other value selects the unbalanced ones. It
	 * returns false if the group was already recorded, and that check is also what stops the
	 * recursion repeating work. It also returns false for groups derived from an unbalanced/ragged
	 * original, so no warning is raised for them.
	 */
	public boolean addRUCogMDXGroupWithBrokenHierarchyLevelOrder(
			CogMDXGroup group, int warningType) {
		Set<CogMDXGroup> groups;
		String property;
		if (warningType == 1) {
			groups = this.getRaggedGroupsWithBrokenHierarchyLevelOrder();
			property = PROP_HIER_LEVEL_ORDER_IS_BROKEN_FOR_RAGGED;
		} else {
			groups = this.getUnbalancedGroupsWithBrokenHierarchyLevelOrder();
			property = PROP_HIER_LEVEL_ORDER_IS_BROKEN_FOR_UNBALANCED;
		}

		if (groups.contains(group)) {
			return false;
		}
		// adding this group to set of groups which don't require compensation
		if (warningType == 1) {
			this.addCogMDXGroupNotRequiringRaggedCompensation(group);
		} else {
			this.addCogMDXGroupNotRequiringUnbalCompensation(group);
		}
		groups.add(group);
		// Ancestors are added whatever their hierarchy, unlike the compensation sets, which only
		// climb while the hierarchy matches.
		IXQEQueryNode[] ancestorGroups = group.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
		for (IXQEQueryNode ancestorGroup2 : ancestorGroups) {
			CogMDXGroup ancestorGroup = (CogMDXGroup) ancestorGroup2;
			// Recursively go up to enclosing groups and add them
			this.addRUCogMDXGroupWithBrokenHierarchyLevelOrder(ancestorGroup,
					warningType);
		}
		this.setPropertyValue(property, groups);

		// For the Unbalanced Group do not want to produce a warning about
		// Broken hierarchy level order
		if (group.getUnbalancedRaggedOriginalGroup() != null) {
			return false;
		}

		return true;
	}

	/**
	 * The four group-set getters create and store an empty set on first use. Callers may add to
	 * the returned set directly and the change is kept.
	 */
	@SuppressWarnings("unchecked")
	public Set<CogMDXGroup> getRaggedGroupsWithBrokenHierarchyLevelOrder() {
		Set<CogMDXGroup> groups = (Set<CogMDXGroup>) this
				.getPropertyValue(PROP_HIER_LEVEL_ORDER_IS_BROKEN_FOR_RAGGED);
		if (groups == null) {
			groups = new HashSet<CogMDXGroup>();
			this.setPropertyValue(PROP_HIER_LEVEL_ORDER_IS_BROKEN_FOR_RAGGED,
					groups);
		}
		return groups;
	}

	@SuppressWarnings("unchecked")
	public Set<CogMDXGroup> getUnbalancedGroupsWithBrokenHierarchyLevelOrder() {
		Set<CogMDXGroup> groups = (Set<CogMDXGroup>) this
				.getPropertyValue(PROP_HIER_LEVEL_ORDER_IS_BROKEN_FOR_UNBALANCED);
		if (groups == null) {
			groups = new HashSet<CogMDXGroup>();
			this.setPropertyValue(
					PROP_HIER_LEVEL_ORDER_IS_BROKEN_FOR_UNBALANCED, groups);
		}
		return groups;
	}

	/**
	 * Marks the group and every enclosing group on the same hierarchy as not needing ragged
	 * compensation. Each such ancestor is also tagged "compensationNAForRaggedNested". An ancestor
	 * on another hierarchy is skipped, but the loop goes on past it, so same-hierarchy groups
	 * further out are still reached. A group already in the set returns false and is not walked
	 * again.
	 */
	public boolean addCogMDXGroupNotRequiringRaggedCompensation(
			CogMDXGroup group) {
		Set<CogMDXGroup> groups = this
				.getCogMDXGroupsNotRequiringRaggedCompensation();
		if (groups.contains(group)) {
			return false;
		}

		groups.add(group);
		IXQEQueryNode[] ancestorGroups = group.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
		IHierarchy groupHierarchy = AbstractRaggedUnbalancedTransformation
				.getHierarchy(group);
		for (IXQEQueryNode currGroup : ancestorGroups) {
			CogMDXGroup ancestorGroup = (CogMDXGroup) currGroup;

			// get hierarchy for which grouping is
			IHierarchy ancestorHierarchy = AbstractRaggedUnbalancedTransformation
					.getHierarchy(ancestorGroup);
			// if it is the same hierarchy, then no compensations would be
			// required
			if (ancestorHierarchy.equals(groupHierarchy)) {
				ancestorGroup.setRaggedNLevelProperty("compensationNAForRaggedNested");
				// Recursively go up to groups for the same data item and add
				// them
				this.addCogMDXGroupNotRequiringRaggedCompensation(ancestorGroup);
			}
		}

		this.setPropertyValue(PROP_GROUPS_NOT_REQUIRING_RAGGED_COMP, groups);

		// For the Unbalanced Group do not want to produce a warning about
		// Broken hierarchy level order
		if (group.getUnbalancedRaggedOriginalGroup() != null) {
			return false;
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	public Set<CogMDXGroup> getCogMDXGroupsNotRequiringRaggedCompensation() {
		Set<CogMDXGroup> groups = (Set<CogMDXGroup>) this
				.getPropertyValue(PROP_GROUPS_NOT_REQUIRING_RAGGED_COMP);
		if (groups == null) {
			groups = new HashSet<CogMDXGroup>();
			this.setPropertyValue(PROP_GROUPS_NOT_REQUIRING_RAGGED_COMP,
					groups);
		}
		return groups;
	}

	/**
	 * Same walk as the ragged variant, for unbalanced compensation, but without tagging ancestors.
	 */
	public boolean addCogMDXGroupNotRequiringUnbalCompensation(CogMDXGroup group) {
		Set<CogMDXGroup> groups = this
				.getCogMDXGroupsNotRequiringUnbalCompensation();
		if (groups.contains(group)) {
			return false;
		}

		groups.add(group);
		IXQEQueryNode[] ancestorGroups = group.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
		IHierarchy groupHierarchy = AbstractRaggedUnbalancedTransformation
				.getHierarchy(group);
		for (IXQEQueryNode ancestorGroup2 : ancestorGroups) {
			CogMDXGroup ancestorGroup = (CogMDXGroup) ancestorGroup2;
			IHierarchy ancestorHierarchy = AbstractRaggedUnbalancedTransformation
					.getHierarchy(ancestorGroup);
			if (ancestorHierarchy.equals(groupHierarchy)) {
				this.addCogMDXGroupNotRequiringUnbalCompensation(ancestorGroup);
			}
		}

		this.setPropertyValue(PROP_GROUPS_NOT_REQUIRING_UNBAL_COMP, groups);

		// For the Unbalanced Group do not want to produce a warning about
		// Broken hierarchy level order
		if (group.getUnbalancedRaggedOriginalGroup() != null) {
			return false;
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	public Set<CogMDXGroup> getCogMDXGroupsNotRequiringUnbalCompensation() {
		Set<CogMDXGroup> groups = (Set<CogMDXGroup>) this
				.getPropertyValue(PROP_GROUPS_NOT_REQUIRING_UNBAL_COMP);
		if (groups == null) {
			groups = new HashSet<CogMDXGroup>();
			this.setPropertyValue(PROP_GROUPS_NOT_REQUIRING_UNBAL_COMP, groups);
		}
		return groups;
	}

	public boolean isSingleQueryMasterDetail() {
		Object obj = getPropertyValue("singleQueryMasterDetail");
		return obj == Boolean.TRUE;
	}

	public void setSingleQueryMasterDetail(boolean isSingleQueryMasterDetail) {
		Boolean prop = Boolean.FALSE;
		if (isSingleQueryMasterDetail)
			prop = Boolean.TRUE;
		this.setPropertyValue("singleQueryMasterDetail", prop);
	}

	public void setHaveVariableValuesBeenSet(boolean haveVariablesBeenRead) {
		setPropertyValue(PROP_VARIABLE_VALUES_SET, haveVariablesBeenRead);
	}

	/**
	 * The constructor stores false here, so the unboxing cannot hit null unless the property is
	 * removed later.
	 */
	public boolean getHaveVariableValuesBeenSet() {
		return (Boolean) getPropertyValue(PROP_VARIABLE_VALUES_SET);
	}

	public void setNullExpressionBehavior(NullExpressionBehavior behavior) {
		setPropertyValue(NULL_EXPRESSION_BEHAVIOR, behavior);
	}

	public NullExpressionBehavior getNullExpressionBehavior() {
		return (NullExpressionBehavior) getPropertyValue(NULL_EXPRESSION_BEHAVIOR);
	}

	public Boolean hasSupportedRollupTypeOnly() {
		return getBooleanPropertyValue(PROP_BOOLEAN_HAS_SUPORTED_ROLLUPAGGREGATE_ONLY);
	}

	public void setSupportedRollupTypeOnly(boolean bool) {
		setPropertyValue(PROP_BOOLEAN_HAS_SUPORTED_ROLLUPAGGREGATE_ONLY, bool);
	}

	/**
	 * Only an explicit TRUE in "isDMR" marks the query as DMR.
	 */
	public boolean isDMR() {
		if (this.getPropertyValue("isDMR") == null) {
			return false;
		}
		return this.getPropertyValue("isDMR").equals(Boolean.TRUE);
	}

	// Returns the data source capability value, "never" by default.
	public String datasourceAppliesFilterBeforeMDX() {
		return getCapabilities().getStringValue(
				"datasource.appliesFilterBeforeMDX", "never");
	}

	public void setV5QueryHintPropagated() {
		setPropertyValue(PROPERTY_V5_QUERY_HINT_PROPAGATED, Boolean.TRUE);
	}

	public boolean isV5QueryHintPropagated() {
		return getPropertyValue(PROPERTY_V5_QUERY_HINT_PROPAGATED) == Boolean.TRUE;
	}

	public void setIsConstantQuery() {
		setPropertyValue(PROP_IS_CONSTANT_QUERY, Boolean.TRUE);
	}

	public boolean isConstantQuery() {
		return getPropertyValue(PROP_IS_CONSTANT_QUERY) == Boolean.TRUE;
	}

	/**
	 * With nothing stored, this returns an immutable empty map, so callers must add through
	 * addReportSummaryAggregationLevelInfo.
	 */
	@SuppressWarnings("unchecked")
	public Map<IXQEQueryNode, MDXLevelInfo> getReportSummaryAggregationLevelInfo() {
		Object result = this.getPropertyValue(PROP_REPORT_SUMMARY_AGGREGATION_LEVEL_INFO);
		if (result != null) {
			return (Map<IXQEQueryNode, MDXLevelInfo>) result;
		} else {
			return Collections.emptyMap();
		}
	}

	@SuppressWarnings("unchecked")
	public void addReportSummaryAggregationLevelInfo(IXQEQueryNode tuple, MDXLevelInfo contextLevel) {
		Map<IXQEQueryNode, MDXLevelInfo> aggregationLevelInfo;
		Object result = this.getPropertyValue(PROP_REPORT_SUMMARY_AGGREGATION_LEVEL_INFO);
		if (result != null) {
			aggregationLevelInfo = (Map<IXQEQueryNode, MDXLevelInfo>) result;
		} else {
			aggregationLevelInfo = new HashMap<IXQEQueryNode, MDXLevelInfo>();
		}
		// A context level whose projected levels match any already stored entry is skipped. Only
		// the first tuple for a given level combination is kept.
		for (MDXLevelInfo l : aggregationLevelInfo.values()) {
			if (l.compareProjectedLevels(contextLevel)) {
				return;
			}
		}
		aggregationLevelInfo.put(tuple, contextLevel);
		this.setPropertyValue(PROP_REPORT_SUMMARY_AGGREGATION_LEVEL_INFO, aggregationLevelInfo);
	}

	/**
	 * A missing optimization info yields a new, unstored object. Changes to it are lost unless
	 * setOptimizationInfo is called.
	 */
	public DMRQueryOptimizationInfo getOptimizationInfo() {
		Object result = this.getPropertyValue(PROP_QUERY_OPTIMIZATION_INFO);
		if (result == null) {
			result = new DMRQueryOptimizationInfo();
		}
		return (DMRQueryOptimizationInfo) result;
	}

	public void setOptimizationInfo(DMRQueryOptimizationInfo value) {
		setPropertyValue(PROP_QUERY_OPTIMIZATION_INFO, value);
	}

	/**
	 * Each measure object is kept once, in the order first seen.
	 */
	public List<IMeasure> getInvolvedMeasures() {
		List<BaseMember> baseMembers = this.collectBaseMeasures();
		// collect each distinct measure once
		List<IMeasure> measures = new ArrayList<IMeasure>();
		for (BaseMember baseMember : baseMembers) {
			IMeasure measure = (IMeasure) baseMember.getMember();
			if (measures.indexOf(measure) == -1) {
				measures.add(measure);
			}
		}
		return measures;
	}

	/**
	 * Same as getInvolvedMeasures but it also returns measures for which
	 * custom/heuristic values are used.
	 */
	public List<IMeasure> getInvolvedMeasuresAndMeasuresFactDrivenCustomValue() {
		// This appends to the fresh list from getInvolvedMeasures, so custom-value measures may
		// repeat ones already listed.
		List<IMeasure> rt = getInvolvedMeasures();
		ICube cube = getReferencedCube();
		if (cube instanceof CubeWrapper) {
			rt.addAll(((CubeWrapper) cube).getMeasuresForCustomValues());
		}
		return rt;
	}

	/**
	 * Collects distinct custom member properties from every edge, then the metadata of sort-by
	 * properties in tree order, skipping nulls and duplicates.
	 */
	public List<IQueryItem> getInvolvedLevelPropertyQueryItems() {
		ArrayList<IQueryItem> rtList = new ArrayList<IQueryItem>();
		MDXEdge[] edges = getEdges();
		for (MDXEdge edge : edges) {
			MDXDimensionProperties props = edge.getDimensionProperties();
			List<IQueryItem> items = props.getCustomMemberProperties();
			for (IQueryItem item : items) {
				if (!rtList.contains(item)) {
					rtList.add(item);
				}
			}
		}

		//process the sortby properties objects
		List<IXQEQueryNode> baseProperties = this.getDescendantsOfTypeOrdered(
				OLAPNodeTypeEnum.MDX_BASE_PROPERTY, false);

		for (IXQEQueryNode baseProp2 : baseProperties) {
			IQueryItem propItem = ((BaseProperty)baseProp2).getPropertyMetadata();
			if (propItem != null && !rtList.contains(propItem))
				rtList.add(propItem);
		}
		return rtList;
	}

	public static boolean restrictMultiLevelOverlap(MDXQuery mdxQuery) {
		if (!mdxQuery.getCapabilities().isSupported(
				"restrictMultiLevelOverlap")) { //$NON-NLS-1$
			return false;
		}
		return true;
	}

	/**
	 * Logs whether the query executed remotely or locally, together with the
	 * query and report names.
	 *
	 * @param logger
	 *            the XQE logger to use when logging the query or report names.
	 */
	public void logQueryProcessingType(XQELogger logger) {
		String queryName = this.getV5NameProperty();

		if (queryName == null) {
			queryName = "";
		}

		// This assumes a planning environment with a request environment. A missing query name is
		// logged as empty text.
		String theReportName = getPlanningEnvironment().getRequestEnvironment()
				.getReportName();
		String queryAndReportNames = "In report " + theReportName + ": "
				+ queryName;

		if (this.getUseLocalQueryProcessing()) {
			logger.log(queryAndReportNames + " executed by LOLAP.");
		} else {
			logger.log(queryAndReportNames + " executed by database.");
		}
	}

	public void addPlannedPrimingQuery(XMdxLocal primingQuery) {
		setPropertyValue(PROP_STRING_PLANNED_PRIMING_QUERY, primingQuery);
	}

	public XMdxLocal getPlannedPrimingQuery() {
		Object primingQuery = getPropertyValue(PROP_STRING_PLANNED_PRIMING_QUERY);
		if (primingQuery != null) {
			return (XMdxLocal) primingQuery;
		} else {
			return null;
		}
	}

	/**
	 * Multidimensional sources that are not ROLAP count as remote OLAP. A null cube gives false.
	 */
	public boolean isRemoteDatasourceOLAP() {
		MDXFromCube fromCube = getMDXFrom();
		ICube cube = fromCube.getCube();
		boolean isRemoteOLAP = false;

		if (cube != null) {
			IModelDataSource modelDataSource = cube.getModelDataSource();
			isRemoteOLAP = modelDataSource.isMultidimensional() && !DataSourceTypeEnum.isROLAP(modelDataSource.getInterface());
		}
		return isRemoteOLAP;
	}

	@Override
	public String[] getSyntaxProperties() {
		return new String[] { PROP_STRING_NULL_SUPPR_QUERY_HINT };
	}

	public void setSAPReplacementVariableIsSet() {
		setPropertyValue(PROP_BOOLEAN_IS_SAP_REPLACEMENTVARIABLE_SET, Boolean.TRUE);
	}

	public boolean isSAPReplacementVariableSet() {
		Boolean isSAPReplacementVariableSet = (Boolean) getPropertyValue(PROP_BOOLEAN_IS_SAP_REPLACEMENTVARIABLE_SET);
		return isSAPReplacementVariableSet != null && isSAPReplacementVariableSet.equals(Boolean.TRUE);
	}

	public boolean dataSourceRequiresNoMemberDefaultMember() {
		return getCapabilities().getBooleanValue("mdx.useNoMemberDefaultMember",
				false);
	}

	/**
	 * The query is the root context boundary, so a child gets no hierarchy context from it.
	 */
	@Override
	protected MDXHierInfo getContextHierarchyInfoForChild(
			AbstractMDXNode child, AbstractMDXNode contextBoundary) {
		/*
		 * This MDXQuery is the origin for the getContextHierarchyInfoForChild
		 * requests. Since it is the root contextBoundary, it should return empty
		 * MDXHierInfo
		 */
		return new MDXHierInfo();
	}

	@SuppressWarnings("unchecked")
	public List<XMdxProperty> getRequiredProperties() {
		Object properties = getPropertyValue(PROP_STRING_REQUIRED_PROPERTIES);
		if (properties != null) {
			return (List<XMdxProperty>) properties;
		} else {
			return null;
		}
	}

	public void setRequiredProperties(List<XMdxProperty> propertyList) {
		setPropertyValue(PROP_STRING_REQUIRED_PROPERTIES, propertyList);
	}

	/**
	 * Only references to other definitions with a strictly higher solve order count, and only if
	 * their edge projects them.
	 */
	public boolean hasProjectedCalcsWithHigherSolveOrder(
			MDXCalculatedMemberReference calc) {
		MDXCalculatedMemberDefinition definition = calc.getDefinition();
		int solveOrder = definition.getSolveOrder();

		MDXEdge[] edges = getEdges();

		for (MDXEdge edge : edges) {
			IXQEQueryNode[] edgeCalcs = edge.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);

			for (IXQEQueryNode edgeCalcNode : edgeCalcs) {
				MDXCalculatedMemberReference edgeCalc = (MDXCalculatedMemberReference) edgeCalcNode;
				if (edgeCalc.getDefinition() != definition
						&& edgeCalc.getSolveOrder() > solveOrder) {
					if (edge.isProjectedDescendant(edgeCalc)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * The result starts from an unknown OOM and is crossjoined with each edge in turn. A query
	 * with no edges stays unknown.
	 */
	@Override
	public MDXOOMInfo computeOOM(MDXOOMContext context) {
		MDXOOMInfo ret = MDXOOMInfo.unkownOOM();
		IXQEQueryNode[] edges = this.getChildrenOfType(OLAPNodeTypeEnum.MDX_EDGE);
		for (IXQEQueryNode e : edges) {
			MDXOOMInfo r = ((AbstractMDXNode) e).computeOOM(context);
			ret = MDXOOMInfo.crossjoinSet(ret, r, false);
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public Map<IHierarchy, Integer> getCountOfMDFandSlicerByHierarchy() {
		Map<IHierarchy, Integer> countOfMDFandSlicerByHierarchy =  (Map<IHierarchy, Integer>) this
				.getPropertyValue(PROPERTY_COUNT_MDF_AND_SLICER_BY_HIER);
			if (countOfMDFandSlicerByHierarchy == null) {
				countOfMDFandSlicerByHierarchy = new HashMap<IHierarchy, Integer>();
				this.setPropertyValue(PROPERTY_COUNT_MDF_AND_SLICER_BY_HIER,
						countOfMDFandSlicerByHierarchy);
			}
		return countOfMDFandSlicerByHierarchy;
	}

	/**
	 * Increments the count for the hierarchy, starting from 0. The first call stores 1.
	 */
	public void updateCountOfMDFandSlicerByHierarchy(IHierarchy hieararchy){
		Map<IHierarchy, Integer> countOfMDFandSlicerByHierarchy = this.getCountOfMDFandSlicerByHierarchy();
		Integer count = countOfMDFandSlicerByHierarchy.get(hieararchy);
		if(count == null)
			count = XQEIntegerPool.getInteger(0);
		countOfMDFandSlicerByHierarchy.put(hieararchy, ++count);
	}

	// Map of calculation names to their priming mode
	private Map<String, Integer> calcToPrimingModeMap;

	public void setCalcToPrimingModeMap(Map<String, Integer> map){
		this.calcToPrimingModeMap = map;
	}

	public Map<String, Integer> getCalcToPrimingModeMap(){
		return this.calcToPrimingModeMap;
	}

	/**
	 * Edge IDs are stored once each. Pooled Integers are used so contains() finds them by value.
	 */
	@SuppressWarnings("unchecked")
	public void addEdgeWithCrosstabSpacers(int edgeID) {
		List<Integer> edgeIDs = (List<Integer>) getPropertyValue(PROP_EDGES_WITH_CROSSTAB_SPACERS);
		if (edgeIDs == null) {
			edgeIDs = new ArrayList<Integer>();
		}
		Integer eID = XQEIntegerPool.getInteger(edgeID);
		if (!edgeIDs.contains(eID)) {
			edgeIDs.add(eID);
		}
		setPropertyValue(PROP_EDGES_WITH_CROSSTAB_SPACERS, edgeIDs);
	}

	@SuppressWarnings("unchecked")
	public boolean containsCrosstabSpacersOnEdge(int edgeID) {
		List<Integer> edgeIDs = (List<Integer>) getPropertyValue(PROP_EDGES_WITH_CROSSTAB_SPACERS);
		if (edgeIDs == null) {
			return false;
		}
		Integer eID = XQEIntegerPool.getInteger(edgeID);

		return edgeIDs.contains(eID);
	}

	public boolean getDMRDefaultNullSuppression() {
		IDataSourceCapabilities providerCapabilities = ProviderCapabilites
				.getInstance().getOrAddProviderCapabilities(DMR);
		return providerCapabilities.getBooleanValue(
				"mdx.suppression.default", true);
	}

	/**
	 * Dumps the children in index order up to the first calculated member definition. Then all
	 * definitions follow, sorted by unique name, and then the remaining children. This keeps the
	 * trace stable when definitions are inserted in a different order.
	 */
	@Override
	public void dump(XQETrace trace, boolean includeRuntimeSpecifics) {
		Integer nodeID = -1;

		// Only include the actual node ID when runtime specifics are
		// requested. Otherwise, use the default (-1).
		if (includeRuntimeSpecifics) {
			nodeID = getId();
		}

		trace.beginElement(this.getNodeTypeName(), nodeID);
		this.dumpNodeLineage(trace);
		this.dumpProperties(trace);
		this.dumpExtraInfo(trace, includeRuntimeSpecifics);

		// Sort the calculated member definitions by their unique names.

		List<String> calcMUNs = new ArrayList<String>();
		IXQEQueryNode[] calcDefs = getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);

		if ((calcDefs != null) && (calcDefs.length > 0)) {
			for (IXQEQueryNode calcDef2 : calcDefs) {
				MDXCalculatedMemberDefinition calcDef = (MDXCalculatedMemberDefinition) calcDef2;

				calcMUNs.add(calcDef.getUniqueName());
			}

			Collections.sort(calcMUNs);
		}

		// Children that are "before" the calculated member definitions in the
		// list of children are
		// dumped in index order.
		int numberChildren = getNumberChildren();
		int i;

		for (i = 0; i < numberChildren; ++i) {
			// The first calculated member definition in the list of children
			// indicates what the
			// "before" children were.
			if (getChild(i).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION) {
				break;
			}

			getChild(i).dump(trace, includeRuntimeSpecifics);
		}

		if ((calcDefs != null) && (calcDefs.length > 0)) {
			for (String calcMUN : calcMUNs) {
				for (IXQEQueryNode calcDef2 : calcDefs) {
					MDXCalculatedMemberDefinition calcDef = (MDXCalculatedMemberDefinition) calcDef2;

					if (calcDef.getUniqueName().equals(calcMUN)) {
						calcDef.dump(trace, includeRuntimeSpecifics);

						// i is advanced once per definition dumped, so the trailing loop starts
						// right after them. This matches the child index only when all definitions
						// are contiguous and their unique names are distinct.
						++i;
					}
				}
			}

			// Now, dump all the children that are "after" the calculated member
			// definitions. Order them
			// by index to ensure consistency.
			for (; i < numberChildren; ++i) {
				getChild(i).dump(trace, includeRuntimeSpecifics);
			}
		}

		trace.endElement();
	}

	private RequestProcessing requestProcessing;

	public RequestProcessing getRequestProcessing() {
		return requestProcessing;
	}

	public void setRequestProcessing(RequestProcessing processing) {
		requestProcessing = processing;
	}

	public RequestProcessing getQueryProcessingProperty() {
		RequestProcessing propValue = (RequestProcessing) getPropertyValue(PROP_STRING_QUERY_PROCESSING);
		if ( propValue == null ) {
			return RequestProcessing.DEFAULT;
		}
		return propValue;
	}

	/**
	 * Matched case-insensitively against DATABASEONLY, LIMITEDLOCAL and MINIMIZELOCAL. Null or any
	 * other value removes the property, so the getter then returns DEFAULT.
	 */
	public void setQueryProcessingProperty(String value) {
		if(value == null){
			this.removeProperty(PROP_STRING_QUERY_PROCESSING);
			return;
		}
		String valueUpper = value.toUpperCase();
		if(RequestProcessing.DATABASEONLY.toString().equals(valueUpper)){
			this.setPropertyValue(PROP_STRING_QUERY_PROCESSING, RequestProcessing.DATABASEONLY);
		}else if(RequestProcessing.LIMITEDLOCAL.toString().equals(valueUpper)){
			this.setPropertyValue(PROP_STRING_QUERY_PROCESSING, RequestProcessing.LIMITEDLOCAL);
		}else if(RequestProcessing.MINIMIZELOCAL.toString().equals(valueUpper)){
			this.setPropertyValue(PROP_STRING_QUERY_PROCESSING, RequestProcessing.MINIMIZELOCAL);
		}else{
			this.removeProperty(PROP_STRING_QUERY_PROCESSING);
		}
	}

}
