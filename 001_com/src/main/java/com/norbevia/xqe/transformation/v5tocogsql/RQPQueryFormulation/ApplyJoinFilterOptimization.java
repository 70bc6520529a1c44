/*
 * Implements filter join optimization for SQL join nodes. For a join whose join filter type is IN,
 * BETWEEN or table constructor, it runs a separate subquery on the 1-side of the relationship,
 * adding the query's detail filters that touch only that side. It turns the returned key values
 * into an IN list, a table value constructor or one BETWEEN range per key, and adds that filter to
 * the many side. passesNodeCondition admits only equi-joins combined with AND. apply then reads
 * the join keys from the T marker nodes placed by markJoinKeysForFilterJoinOptimization, builds
 * the filter or takes it from the FJO cache, removes the markers, and may replace an inner join by
 * its many side when nothing else uses the 1-side. Limits from the join's advanced properties or
 * from configuration decide whether the filter is applied, cut short, or replaced by an error.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLBetween;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLRowValueConstructor;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.sql.SQLTableValueConstructor;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.NagFilterJoinOptimizationSubquery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.executor.QueryExecutor;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.v5.binding.BindV5MultiPartIdentifierToModel;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.FJOCache;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Holds no fields of its own besides constants. All per-join state lives in properties on the join
 * node, on its T nodes and on detail filters, so one instance can process any number of joins.
 */
public class ApplyJoinFilterOptimization extends RQPTransformation {

	/**
	 * Property keys on the SQL join and its T nodes. JOIN_FILTER_TYPE holds an
	 * IRelationship.JoinFilterType. The one-side and many-side keys are set on T nodes to mark
	 * which side a join key belongs to. PROP_MANY_SIDE_RQP_QUERY is put on copied many-side keys
	 * and points at the RQPQuery that owns the referenced data item.
	 */
	public static final String JOIN_FILTER_TYPE = "joinFilterType";
	public static final String PROP_ONE_SIDE_JOIN_KEY = "oneSideJoinKey";
	public static final String PROP_MANY_SIDE_JOIN_KEY = "manySideJoinKey";
	public static final String PROP_MANY_SIDE_RQP_QUERY = "manySideRQPQuery";
	
	/**
	 * Names used inside the generated 1-side subqueries. Key data items are named joinKey1,
	 * joinKey2, ... or joinKeyMin1/joinKeyMax1, ..., where the suffix is the key's 1-based
	 * position in the one-side key list. JOINKEYQUERY also names the range variable of the table
	 * value constructor filter.
	 */
	protected static final String JOINKEYQUERY = "joinKeyQuery";
	protected static final String QRDNAME = "qrd1";
	protected static final String EDGENAME = "e";
	protected static final String VALUESETNAME = "vs";
	protected static final String GROUPBODYNAME = "gb";
	private static final String JOINKEYMINNAME = "joinKeyMin";
	private static final String JOINKEYMAXNAME = "joinKeyMax";
	protected static final String JOINKEYNAME = "joinKey";
	/**
	 * Set on 1-side T nodes. PROP_ONE_SIDE_JOIN_KEY_VALUE holds the identifier that getJoinKeys
	 * deep-copies as the 1-side key.
	 */
	private static final String PROP_ORIGINAL_ONESIDE_QS = "originalOneSideQS";
	private static final String PROP_ONE_SIDE_JOIN_KEY_VALUE = "oneSideJoinKeyValue";
	/**
	 * Boolean configuration switches. Trimming of the 1-side is read with a default of true.
	 * Putting the filter into the ON clause of an inner join is read with a default of false.
	 */
	private static final String CONFIG_FJOTRIMONESIDE = "general.FJOTrimOneSide[@enabled]";
	private static final String CONFIG_FJOGENERATEINONCLAUSE = "general.FJOGenerateInONClause[@enabled]";
	public static final String PROP_JOIN_PROP_RELATIONSHIP = "joinRelationship";
	/**
	 * When the optimization is skipped, one of these reason texts is stored on the join under
	 * PROP_FJO_NOT_APPLIED_REASON.
	 */
	private static final String PROP_FJO_NOT_APPLIED_REASON = "fjoNotAppliedReason";
	private static final String REASON_NO_APPLICABLE_FILTERS = 
		"Filter join optimization is not applied because no query filters could be applied to the 1-side.";
	private static final String REASON_ABSOLUTE_LIMIT = 
		"Filter join optimization is not applied because absolute limit reached.";
	private static final String REASON_PERCENTAGE_LIMIT = 
		"Filter join optimization is not applied because percentage limit reached.";
	/**
	 * Divisor for the percentage limit: limit percent times the 1-side row count, divided by 100.
	 */
	private static final int HUNDRED = 100;
	private static final String COUNTSTAR = "countStar";
	private static final String COUNTSTARQUERY = "countStarQuery";
	private static final String TRUE = "true";
    /**
     * Advanced-property keys. setJoinFilterProperties upper-cases the whole advanced string before
     * parsing, so it looks values up by the _UPPERCASE names and stores them on the join under the
     * mixed-case names.
     */
    public static final String PROP_ABSOLUTE_LIMIT = "absoluteLimit";
    public static final String PROP_PERCENTAGE_LIMIT = "percentageLimit";
    public static final String PROP_FILTER_REQUIRED = "filterRequired";
    public static final String PROP_ABSOLUTE_LIMIT_UPPERCASE = "ABSOLUTELIMIT";
    public static final String PROP_PERCENTAGE_LIMIT_UPPERCASE = "PERCENTAGELIMIT";
    public static final String JOIN_FILTER_TYPE_UPPERCASE = "JOINFILTERTYPE";
    public static final String PROP_FILTER_REQUIRED_UPPERCASE = "FILTERREQUIRED";
    private static final int VALIDATION_LIMIT = 100;
    private static final String CONFIG_VALIDATION_LIMIT = "general.FJOAdvanced[@validationLimit]";
	/**
	 * Marker put on an original detail filter by getApplicableFilters. Its value is the 1-side
	 * object the filter was copied for; detachFiltersFlaggedForRemoval detaches filters whose
	 * marker is that same object.
	 */
	private static final String FJODETACHFILTERFORTRIMMING = "fjoDetachFilterForTrimming";

	/**
	 * Registers the transformation for pass 41 on SQL join nodes only. It runs bottom-up, so a
	 * nested join is visited before the join above it.
	 */
	public ApplyJoinFilterOptimization() {
		this.mName = "ApplyJoinFilterOptimization";
		this.mPassNumbers = new int[] { 41 };
		this.mTypes = new int[] { SQLNodeTypeEnum.SQLJOIN };
		this.mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
	}

	/**
	 * Handles one join that passed passesNodeCondition. It collects the join keys, picks the
	 * RQPQuery that receives the filter, and builds the filter for the join filter type. It then
	 * removes the T markers and optionally trims the 1-side. Sub-queries run in a fresh planning
	 * environment derived from the request, so they do not disturb the planning state of the outer
	 * query.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		// Filled by getJoinKeys in predicate order. The n-th 1-side key supplies the values that
		// are matched against the n-th many-side key.
		List<IXQEQueryNode> joinKeysForOneSideQS = new ArrayList<IXQEQueryNode>();
		List<IXQEQueryNode> joinKeysForManySideQS = new ArrayList<IXQEQueryNode>();
		getJoinKeys(node, nodeFactory, joinKeysForOneSideQS,
				joinKeysForManySideQS, environment);

		// A separate planning environment for the 1-side subqueries; request validation is
		// switched off for them.
		PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(environment
				.getRequestEnvironment());
		PlanningEnvironment subPlanEnv = V5SubQueryBuilder
				.createPlanningEnvironment(environment.getExecutionEnvironment(), planEnv);
		subPlanEnv.getRequestEnvironment().setValidateRequest(false);
		// Chosen before the filter is built because the filter is attached to this query. Needs at
		// least one many-side key.
		RQPQuery rqpQuery = getRQPQueryToApplyFilter( node, joinKeysForManySideQS);
		
		//Generate the join filter and apply to the N-side so that it is selective aggregation
		boolean filterAdded = false;
		// Only IN, BETWEEN and TABLE build a filter. Any other type leaves filterAdded false, and
		// the join is left as it was apart from removing the markers.
		IRelationship.JoinFilterType jft =  
			(IRelationship.JoinFilterType)node.getPropertyValue(JOIN_FILTER_TYPE);
		
		if( jft ==  IRelationship.JoinFilterType.FILTER_TYPE_IN ) {
			filterAdded = addInFilter(node, environment, subPlanEnv, joinKeysForOneSideQS,
					joinKeysForManySideQS, rqpQuery);
		} else if(  jft == IRelationship.JoinFilterType.FILTER_TYPE_BETWEEN ) {
			filterAdded = addBetweenFilter(node, environment, subPlanEnv, joinKeysForOneSideQS,
					joinKeysForManySideQS, rqpQuery);
		} else if(  jft == IRelationship.JoinFilterType.FILTER_TYPE_TABLE ) {
			filterAdded = addInFilterTableConstructorValues(node, environment, subPlanEnv, joinKeysForOneSideQS,
					joinKeysForManySideQS, rqpQuery);
		} 
		
		// Even without a filter the T markers must be removed, or they would stay in the join
		// predicate.
		if( filterAdded == false )  {
			extractTNodesFromTree(node);
			return;
		}
		// Both 1-side lookups read the T nodes (getJoinOpSide uses the T children of the join, the
		// unwound lookup uses the T nodes in the predicate), so they must run before
		// extractTNodesFromTree.
		Object oneSideQS = getOneSideQS(node, joinKeysForOneSideQS, environment);
		Object oneSideUnwoundQS = getOneSideQSUnwound(node);
		extractTNodesFromTree(node);
		// Trimming is on unless general.FJOTrimOneSide is configured as disabled.
		if( environment.getMultiRequestContext().
				fetchBooleanConfiguration(CONFIG_FJOTRIMONESIDE, true) ) {
			removeOneSideIfPossible(node, oneSideQS, oneSideUnwoundQS,environment);
		} 
	}

	
    /**
     * Replaces the join by its many side when the 1-side is no longer needed. The IN or table
     * filter already limits the many side to keys found on the filtered 1-side. The 1-side must be
     * unused elsewhere: in detail filters not flagged for removal, in the projection or summary
     * filter lists, or in predicates of enclosing or nested joins.
     */
    private void removeOneSideIfPossible(IXQEQueryNode node, 
			Object oneSideQS, Object oneSideUnwoundQS, PlanningEnvironment env) {
    	
    	// The 1-side can only be removed if it is not referenced in the detail filters,
    	// the query's lists, or the predicates of higher or lower joins.

    	SQLJoin.SubType joinType = ((SQLJoin)node).getJoinType();
		// Dropping a side of an outer join would change which rows are preserved.
		if( joinType != SQLJoin.SubType.INNER ) {
			return;		// if the join is an outer join, cannot remove the one side  
		}
		IRelationship.JoinFilterType jft =  
			(IRelationship.JoinFilterType)node.getPropertyValue(JOIN_FILTER_TYPE);
		// A BETWEEN filter only bounds the key range, so keys inside the range that are missing on
		// the 1-side still need the join to remove them.
		if( jft ==  IRelationship.JoinFilterType.FILTER_TYPE_BETWEEN ) {
			return;
		}
		
		// Without an enclosing RQPQuery its lists cannot be checked, so the join is kept.
		RQPQuery rqpQuery = (RQPQuery) node.getAncestorOfCategory(RQPNodeTypeEnum.RQPQUERY);
		if( rqpQuery == null ) {
			 return;
		}

		
		//Is OneSide used in a detail filters, the query lists or higher or lower joins? 
		final boolean isReferenced =
			oneSideReferencedInDetailFilters(node, oneSideQS, oneSideUnwoundQS, env) || 
    		oneSideReferencedInQueryLists(rqpQuery, oneSideQS, oneSideUnwoundQS, env)  ||
    		oneSideReferencedInHigherJoins(node, oneSideQS, oneSideUnwoundQS, env) ||
    		oneSideReferencedInLowerJoinPredicates(node, oneSideQS, oneSideUnwoundQS, env);
    	// The checks short-circuit in order; the first one that finds a reference keeps the join.
    	if (isReferenced) return;
    	
    	// OneSide is ok to remove, so detach filter nodes flagged for removal
    	// by getApplicableFilters() before replacing the join node with its many side.
    	detachFiltersFlaggedForRemoval(node, oneSideQS);
    	
    	// Detach the 1 side and replace join node with the many side
    	SQLJoin relationship = (SQLJoin) node;
    	IXQEQueryNode manySide;
    	// Same cardinality rule as markJoinKeysForFilterJoinOptimization: when the left side is
    	// the 1-side, the many side is the second child (index 1); otherwise it is the first
    	// (index 0).
    	if( relationship.getLeftCardinality() == IRelationship.Cardinality.ZERO_ONE ||
    		relationship.getLeftCardinality() == IRelationship.Cardinality.ONE_ONE ||
    		relationship.getRightCardinality() == IRelationship.Cardinality.ZERO_MANY ||
    		relationship.getRightCardinality() == IRelationship.Cardinality.ONE_MANY ) {
    		manySide = node.detachChild(1);
    	} else {
    		manySide = node.detachChild(0);
    	}
    	// The detached many-side subtree takes the join's place in the tree.
    	node.exchange(manySide);
    	return;
    }

	/**
	 * Detach the one side filter nodes that were flagged in 
	 * method 'getApplicableFilters()'
	 * @param node
	 * @param oneSideQS 
	 */
	private void detachFiltersFlaggedForRemoval(IXQEQueryNode node, Object oneSideQS) {
		
		// Assumes the join sits inside an RQPQuery; removeOneSideIfPossible has already checked
		// that.
		RQPQuery rqpQuery = (RQPQuery) node.getAncestorOfCategory(RQPNodeTypeEnum.RQPQUERY);
    	RQPDetailFilterList filters = rqpQuery.getDetailFilterList();
    	
    	if (filters == null) {
    		return;
    	}
    	
    	for (IXQEQueryNode filter : filters.getChildren()) {
    		Object qs = filter.getPropertyValue(FJODETACHFILTERFORTRIMMING);
    		
    		// Identity comparison, so filters flagged for the 1-side of a different join stay in
    		// place.
    		if (qs != null && qs == oneSideQS) {
    			filter.detach();
    		}
    	}
    	
    	// An empty filter list is removed rather than left without children.
    	if (filters.getNumberChildren() == 0) {
    		filters.detach();
    	}
	}

	/**
	 * Is one side used in detail filters?
	 * @param outerJoin 
	 * @param oneSideQS 
	 * @param oneSideUnwoundQS 
	 * @param env 
	 * @return
	 */
	private boolean oneSideReferencedInDetailFilters(IXQEQueryNode outerJoin, Object oneSideQS, Object oneSideUnwoundQS, PlanningEnvironment env) {
		// Filters flagged for trimming are skipped: they will be detached together with the
		// 1-side, so they do not block its removal.
		RQPQuery rqpQuery = (RQPQuery) outerJoin.getAncestorOfCategory(RQPNodeTypeEnum.RQPQUERY);
    	RQPDetailFilterList filters = rqpQuery.getDetailFilterList();
    	if (filters == null) {
    		return false;
    	}
		for (IXQEQueryNode filter : filters.getChildren()) {    			

			if (filter.getPropertyValue(FJODETACHFILTERFORTRIMMING) != null) {
				// Skip this detail filter because it is flagged for removal 
				// if the one side can be removed.

				continue;
			}
			
			if (oneSideReferenced(filter, oneSideQS, oneSideUnwoundQS, env)) {
				return true;
			}
		}
		return false;
	}

    /* Is one side referenced in the lists of the query (child types 801016 and 801023)
     * @return true if one side is referenced in one of these lists
     */
    private boolean oneSideReferencedInQueryLists(RQPQuery rqpQuery,
    		Object oneSideQS, Object oneSideUnwoundQS, PlanningEnvironment env) {
    	
    	// Only the projection list and the summary filter list of the query are searched; absent
    	// lists are ignored.
    	int[] listsToCheck = new int[] { RQPNodeTypeEnum.RQPPROJECTIONLIST, RQPNodeTypeEnum.RQPSUMMARYFILTERLIST };
    	for (int i = 0; i < listsToCheck.length; i++) {
    		IXQEQueryNode list = rqpQuery.getFirstChildByType(listsToCheck[i]);
    		if (list != null && oneSideReferenced(list, oneSideQS, oneSideUnwoundQS, env)) {
    			return true;
    		}
    	}
    	return false;
    }

    /** 
     * Is one side transitively referenced higher up the chain of joins
     * @param node is the join node
     * @param oneSideQS is the one side table/query item
     * @param oneSideUnwoundQS is query subject of one side query item if query item was defined using set operations   
     * @param env is the transformation environment
     * @return true if one side is transitively referenced in higher level join predicates
     */
    private boolean oneSideReferencedInHigherJoins(IXQEQueryNode node,
    		Object oneSideQS, Object oneSideUnwoundQS, PlanningEnvironment env) {
    	
		IXQEQueryNode parent = node.getParent();
		// Climbs only while ancestors are joins, so the search stops at the first non-join
		// ancestor.
		while (parent != null && parent.getType() == SQLNodeTypeEnum.SQLJOIN ) {
			SQLJoin parentJoin = ((SQLJoin)parent);
			if (oneSideReferenced( parentJoin.getPredicate(), oneSideQS, oneSideUnwoundQS, env)) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}


    /* Is one side transitively referenced lower in 
     * the chain of joins
     * @return true if one side is referenced in lower joins 
     */
    private boolean oneSideReferencedInLowerJoinPredicates(IXQEQueryNode node,
    		Object oneSideQS, Object oneSideUnwoundQS, PlanningEnvironment env) {
    	
 		// The result can contain node itself, which is skipped so that its own predicate is not
 		// counted.
 		List<IXQEQueryNode> descendantJoins = node.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLJOIN,
				RQPNodeTypeEnum.RQPQUERY);

		for (IXQEQueryNode j : descendantJoins) {
			if (j == node) continue;
			
			SQLJoin join = (SQLJoin)j;
			if (oneSideReferenced( join.getPredicate(), oneSideQS, oneSideUnwoundQS, env)) {
				return true;
			}
		}
		return false;
	}
    /* Check whether oneSide is referenced in the node.
     * @param expr is the expression to examine
     * @param oneSideQS is the query item from the 1-side etc
     * @return
     */
    private boolean oneSideReferenced(IXQEQueryNode expr, Object oneSideQS, Object oneSideUnwoundQS, PlanningEnvironment env) {
    	// getReferences also follows RQP data item references to the expressions they point at, so
    	// indirect uses of the 1-side are found.
    	List<IXQEQueryNode> ids = getReferences(expr);
    	
    	for (IXQEQueryNode id : ids) {
    		if (id.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER ) {
    			V5BoundModelIdentifier modelID = (V5BoundModelIdentifier) id;
    			IQuerySubject qs = modelID.getQuerySubject();
    			
    			// Unwinded: select table1.column as columnA from (table1.col1 UNION table2.col1)
    			if (qs.equals(oneSideQS) ||
    					qs.equals(oneSideUnwoundQS) ||
    					(oneSideQS instanceof IQuerySubject && 
    					((IQuerySubject)oneSideQS).getV5UniqueName().equals(getRQPQueryQSName(id)))) {
					return true;
				}
    			continue;
    		} else if (oneSideQS instanceof SQLRelation) {
    			V5BoundDataItemReference diRef = (V5BoundDataItemReference)id;
    			String[] nameParts = diRef.getNameParts();
    			
    			SQLRelation relation = (SQLRelation)oneSideQS;
    			if (nameParts[0].equals(relation.getName())) {
    				return true;
    			}
    		}
    	}
		return false;
	}

	/**
	 * Removes every T marker below the join, leaving the key expression each one wrapped. Nested
	 * SQL joins are passed as the limit of the search.
	 */
	private void extractTNodesFromTree( IXQEQueryNode node ) {
		IXQEQueryNode[] tnodeList = node.getDescendantsOfType(RQPNodeTypeEnum.RQPTNODE, false, SQLNodeTypeEnum.SQLJOIN);
		for( IXQEQueryNode tnode : tnodeList ) {
			tnode.extract();
		}
	}

    
	/**
	 * The aggregation query for the join is done from the last query feeding into the join
	 * on the many side.  The filter is applied to this subquery to make sure that the aggregation
	 * afterwards is selective.
	 * 
	 * @param node
	 * @param joinKeysForManySideQS 
	 * @return
	 */
	private RQPQuery getRQPQueryToApplyFilter(IXQEQueryNode node, 
			List<IXQEQueryNode> joinKeysForManySideQS) {

		// For a join operation, the filter goes into the query plan of the V5 query named after
		// the many-side relation, when that plan is an RQPQuery.
		if( joinCreatedForJoinOperation(node) ) {
			SQLRelation manySide = getJoinOpSide( node, PROP_MANY_SIDE_JOIN_KEY );
			V5QuerySet rootQuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET );
			V5Query joinOperandQuery = rootQuerySet.getV5Query(manySide.getName());
			IXQEQueryNode queryPlan = joinOperandQuery.getQueryPlan();   
			if( queryPlan.getType() == RQPNodeTypeEnum.RQPQUERY ) { 
				return (RQPQuery)queryPlan;
			}	
		}
		
		// For a relationship join, the first many-side key may carry the inner RQPQuery that owns
		// the referenced data item (set in getJoinKeys). Filtering there keeps the later
		// aggregation selective.
		RQPQuery manySideRqpQuery = (RQPQuery)joinKeysForManySideQS.get(0).getPropertyValue(PROP_MANY_SIDE_RQP_QUERY );
		if( manySideRqpQuery != null ) {
			return manySideRqpQuery;
		}
		
		// Otherwise the filter goes into the query that contains the join.
		return (RQPQuery)node.getAncestorOfCategory(RQPNodeTypeEnum.RQPQUERY );	
	}
	
	/**
	 * TABLE variant: the 1-side key values become rows of a table value constructor inside an IN
	 * subquery. Returns true only when a filter was attached to rqpQuery.
	 */
	private boolean addInFilterTableConstructorValues(IXQEQueryNode node, PlanningEnvironment environment, PlanningEnvironment subPlanEnv,
			List<IXQEQueryNode> joinKeysOneSideQS, List<IXQEQueryNode> joinKeysManySideQS, RQPQuery rqpQuery) {

		// Get the query filters that can be applied to the 1-side query
		List<IXQEQueryNode> applicableFilters = getApplicableFilters(node, 
				subPlanEnv.getNodeFactory(), joinKeysOneSideQS, environment);
	    
		// With filterRequired set, a join whose 1-side has no applicable query filter is skipped.
		// Without such a filter the subquery would fetch every 1-side key.
		if( getFilterRequired( node, environment ) ) {
			if( !filtersExistOnOneSide( node, environment, applicableFilters ) ) {
				nagFJONotApplied(node, environment, 0, XQEMessageKeys.PLN_FJOFilterRequiredOnRelationship);
				node.setPropertyValue(PROP_FJO_NOT_APPLIED_REASON, REASON_NO_APPLICABLE_FILTERS);
				return false;
			}
		}
		
		// Check to see if the join key values have already been queried and cached
		FJOCache joinFilterCache = environment.getExecutionEnvironment().
				getMultiRequestContext().getOrCreateJoinFilterCache();
		IXQEQueryNode df = null;
		// The cache key combines the join, the metadata connection, the applicable filters and the
		// request parameters. null means a miss. An empty list means an earlier run produced no
		// filter.
		List<IXQEQueryNode> dflFromCache = 
			joinFilterCache.getJoinFilter(
					environment.getNodeFactory(), node, environment.getMetadataConnection(), applicableFilters, 
		    		environment.getRequestEnvironment().getRequestParameters());
		
		// On a miss the result is stored even when it is empty, so the same request context does
		// not query the 1-side again for a join that gave no filter.
		if (dflFromCache == null) {
			df = queryDatabaseForTableRowConstructorFilter(node, environment,
					subPlanEnv, joinKeysOneSideQS, joinKeysManySideQS, applicableFilters);
			List<IXQEQueryNode> fl =  new ArrayList<IXQEQueryNode>();
			if( df != null )  {
				fl.add(df);
			}
			joinFilterCache.storeJoinFilter(environment.getNodeFactory(), fl, node,
    				environment.getMetadataConnection(), applicableFilters, environment.getRequestEnvironment().getRequestParameters());
		} else if( dflFromCache.size() > 0 ) {
			df = dflFromCache.get(0);
		}
		
		// The filter expression from the cache is reused as it is.
		if( df != null ) {
			// Create the RQPDetailFilterList if it doesn't already exist
			addFJOFilter( environment, node, rqpQuery, df );
			return true;
		}
		return false;
	}
	
	/**
	 * Reports that the optimization was skipped. It adds a nag only for a validate request at
	 * information level, and logs at INFO when the FJO logger is on. The message text is built at
	 * most once.
	 */
	private void nagFJONotApplied(IXQEQueryNode node, PlanningEnvironment environment,
			int limit, IMessageKey messageId) {
		 
		RequestEnvironment parentReqEnv = environment.getRequestEnvironment();
		String message = null;
		// add a nag when validating at information level
		if ("validate".equals(parentReqEnv.getOperationName())  && 
				 parentReqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT) {
			message = getFJONotAppliedMessage(node, limit, messageId);
			environment.getExecutionEnvironment().addNag(message);
		}
		XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
				"FJO", LogLevel.INFO);
		if (logger.isOn()) {
			if( message == null ) {
				message = getFJONotAppliedMessage(node, limit, messageId);
			}
			logger.log(message);
		}
	}
	
	/**
	 * Two-parameter keys get the left and right names. Every other key is treated as a
	 * three-parameter key with the limit as its third argument.
	 */
	private String getFJONotAppliedMessage(IXQEQueryNode node, int limit,
			IMessageKey messageId) {

		String left, right, message;
		String leftRight[] = getLeftRightNames( node );
		left = leftRight[0];
		right = leftRight[1];
		if( messageId instanceof IMessageKey.Param2 ) {
			message = XQEMessages.getMessage(
					(IMessageKey.Param2) messageId,
					XQEMessages.getCurrProductLocale(), left, right);
		} else {
			message = XQEMessages.getMessage(
					(IMessageKey.Param3) messageId,
					XQEMessages.getCurrProductLocale(), left, right, 
					Integer.toString(limit));
		}
		return message;
	}

	/**
	 * For a join operation, the names are those of the first relation below each child. Otherwise
	 * they come from the model relationship stored on the join. Either name can be null.
	 */
	private String[] getLeftRightNames(IXQEQueryNode node) {
		String left = null;
		String right = null;
		if( joinCreatedForJoinOperation(node)) {
			SQLRelation leftRelation = 
				(SQLRelation)node.getChild(0).getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION, true);
			if( leftRelation != null ) {
				left = leftRelation.getName();
			}
			SQLRelation rightRelation = 
				(SQLRelation)node.getChild(1).getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION, true);
			if( rightRelation != null ) {
				right = rightRelation.getName();
			}			
		} else {
			IRelationship modelRelationship = 
			  (IRelationship)node.getPropertyValue(PROP_JOIN_PROP_RELATIONSHIP);
			IMetadata leftObj = modelRelationship.getLeftRefObject();
			IMetadata rightObj = modelRelationship.getRightRefObject();
			if( leftObj != null ) {
				left = leftObj.getV5UniqueName();
			}
			if( rightObj != null ) {
				right = rightObj.getV5UniqueName();
			}
		}
		return new String[] { left, right };
	}
	
    /**
     * Setting filterRequired in the join's advanced properties overrides the configuration. The
     * configured value defaults to false.
     */
    private boolean getFilterRequired(IXQEQueryNode node, PlanningEnvironment environment) {
    	
    	// The advanced property is set on the node by setJoinFilterProperties(). 
    	Boolean filterRequiredInAdvancedProperty = 
    		(Boolean)node.getPropertyValue(PROP_FILTER_REQUIRED);
    	
    	if( filterRequiredInAdvancedProperty != null ) {
    		return filterRequiredInAdvancedProperty;  //override config property
    	}
    	
    	// Otherwise use the configuration setting
    	
    	boolean filterRequiredInConfig = 
    		environment.getExecutionEnvironment().
				getMultiRequestContext().
				fetchBooleanConfiguration("general.FJOAdvanced[@filterRequired]", false);
    	return filterRequiredInConfig;
	}
    
    /**
     * Zero means no absolute limit. For example, a value of 500 stops the optimization when the
     * 501st non-null key row arrives.
     */
    protected static int getAbsoluteLimit(IXQEQueryNode node, PlanningEnvironment environment) {
    	Integer absoluteLimit =  
    		(Integer)node.getPropertyValue(PROP_ABSOLUTE_LIMIT);
    	
    	if( absoluteLimit != null ) {
    		return absoluteLimit;
    	}
    	
    	return environment.getExecutionEnvironment().
				getMultiRequestContext().
				fetchgetIntConfiguration("general.FJOAdvanced[@absoluteLimit]", 0);	 // if not specified, unlimited
	}
    
	private int getPercentageLimit(IXQEQueryNode node,
			PlanningEnvironment environment) {
		Integer percentageLimit =  
    		(Integer)node.getPropertyValue(PROP_PERCENTAGE_LIMIT);
		
    	if( percentageLimit != null ) {
    		return percentageLimit;
    	}
    	
    	return environment.getExecutionEnvironment().
				getMultiRequestContext().
				fetchgetIntConfiguration("general.FJOAdvanced[@percentageLimit]", 0);	 // if not specified, unlimited
	}

	/**
	 * Multiplies before dividing so that small percentages keep their precision. For example, 10
	 * percent of 5000 rows gives 500, and 33 percent of 10 rows gives 3. A count of 0 gives 0,
	 * which turns the percentage check off.
	 */
	private int calculateNumRowsForPercentageLimit(IXQEQueryNode node,
			PlanningEnvironment environment,
			List<IXQEQueryNode> joinKeysOneSideQS) {
		return (getPercentageLimit(node, environment) * 
			getNumRowsInOneSideTable(node, environment, joinKeysOneSideQS.get(0))) / HUNDRED;
		
	}

	/**
	 * Counts the rows of the whole 1-side with a count(rows key) query on the first 1-side key. No
	 * query filters are added. Every path that cannot read the count returns 0.
	 */
	private int getNumRowsInOneSideTable(IXQEQueryNode node,
			PlanningEnvironment environment, IXQEQueryNode joinKey) {
		
		PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(environment
				.getRequestEnvironment());
		PlanningEnvironment subPlanEnv = V5SubQueryBuilder
				.createPlanningEnvironment(environment.getExecutionEnvironment(), planEnv);
		
		subPlanEnv.getRequestEnvironment().setValidateRequest(false);
		ExecutionEnvironment subExecEnv = subPlanEnv.getExecutionEnvironment();
		RequestEnvironment subReqEnv = subExecEnv.getRequestEnvironment();
		XQENodeFactory nf = subPlanEnv.getNodeFactory();
		if (nf == null) {
			return 0;
		}
		
		V5QuerySet v5QuerySet = (V5QuerySet) nf
				.createNode(V5NodeTypeEnum.QUERYSET);
		v5QuerySet.addToIndex();
		IXQEQueryNode v5Query = nf.createNode(V5NodeTypeEnum.QUERY);
		v5Query.setPropertyValue("name", COUNTSTARQUERY);
		v5QuerySet.addChild(v5Query);
		V5Source v5Source = (V5Source)nf.createNode(V5NodeTypeEnum.SOURCE);
		// A join operation copies the 1-side subquery definitions into the new query set. A
		// relationship join points the source at the model of the current metadata connection.
		if( joinCreatedForJoinOperation(node) ) {
			addJoinOpSubqueryForOneSide(node, environment,
					subPlanEnv, nf, v5QuerySet, v5Source);		
		} else {
			setModelPathAndModelType(environment,
					v5Source);
		}
		
		v5Query.addChild(v5Source);
		IXQEQueryNode v5Selection = nf.createNode(
				V5NodeTypeEnum.SELECTION);
		v5Query.addChild(v5Selection);
		
		IXQEQueryNode v5DataItem = nf.createNode(
				V5NodeTypeEnum.DATAITEM);
		v5DataItem.setPropertyValue("name", COUNTSTAR);
		v5DataItem.setPropertyValue("aggregate","calculated");
		
		IXQEQueryNode v5Expression = nf.createNode(V5NodeTypeEnum.EXPRESSION);
		// The expression text is built from the key's identifier property, for example count( rows
		// <identifier> ).
		v5Expression.setPropertyValue("expression", "count( rows " + joinKey.getPropertyValue("identifier") + " )" );
		v5DataItem.addChild(v5Expression);
	
		v5Selection.addChild(v5DataItem);							
	
		V5QueryResultDefinition v5QueryResultDefiniton = (V5QueryResultDefinition)nf.createNode(
				V5NodeTypeEnum.QUERYRESULTDEFINITION);
		v5QueryResultDefiniton.setPropertyValue("refQuery", COUNTSTARQUERY);
		v5QueryResultDefiniton.setPropertyValue("name", QRDNAME);
		v5QuerySet.addChild(v5QueryResultDefiniton);
	
		IXQEQueryNode v5Edge = nf.createNode( V5NodeTypeEnum.EDGE );
		v5Edge.setPropertyValue("name", EDGENAME);
		v5QueryResultDefiniton.addChild(v5Edge);
		
		IXQEQueryNode v5EdgeGroup = nf.createNode( V5NodeTypeEnum.EDGEGROUP );
		v5Edge.addChild(v5EdgeGroup);

		IXQEQueryNode v5ValueSet = nf.createNode( V5NodeTypeEnum.VALUESET );
		v5ValueSet.setPropertyValue("name", VALUESETNAME);
		v5EdgeGroup.addChild(v5ValueSet);

		IXQEQueryNode v5GroupBody = nf.createNode(V5NodeTypeEnum.GROUPBODY );
		v5GroupBody.setPropertyValue("name", GROUPBODYNAME);
		v5ValueSet.addChild(v5GroupBody);
		
		IXQEQueryNode dataItemRef = nf.createNode( V5NodeTypeEnum.DATAITEMREF );
		dataItemRef.setPropertyValue("refDataItem", COUNTSTAR);
		v5GroupBody.addChild(dataItemRef);
	
		// Cache behaviour of the subquery follows the FJO relational cache governor of the join.
		addGovernors(node, v5Query);
		
		// Running the transformations plans and executes the subquery and leaves its dataset under
		// the query set. Unresolved parameters then raise an exception.
		TransformationEngine.getInstance().applyTransformations(v5QuerySet, subPlanEnv);
		throwErrorForUnresolvedParameters(environment, subReqEnv, v5QuerySet);
		RSAPIDataset dataset = getDataset(v5QuerySet);    
		RSAPIPartialDataset partialDataset = getPartialDataset(dataset, environment, subPlanEnv );
		if( partialDataset == null ) {
			return 0;
		}
		RSAPIEdgeIterator it = partialDataset.edgeIterator(0);
		if( it == null ) {
			return 0;  // perhaps this should be an exception
		}
		try {
			List<IValue> columns = getNextRow(it);
			// A missing or null count returns 0, which disables the percentage limit instead of
			// blocking the filter.
			if( columns == null || hasNullValue(columns)) {
				return 0;   // perhaps this should be an exception
			}
		
			IValue numRows = columns.get(0);
			if( !(numRows instanceof Value )) {
				return 0;   // perhaps this should be an exception
			}
		
			return ((Value)numRows).getInteger();
		} finally {
			it.close();
			partialDataset.release();
			dataset.releaseResultset(subExecEnv);
		}
	}

	/**
	 * Asks for one row more than the hard key limit. With a limit of 1000 the subquery returns at
	 * most 1001 rows, enough for the reading loop to see that the limit was passed.
	 */
	private void addTopNProperty(IXQEQueryNode node,
			V5QueryResultDefinition qrd) {
		qrd.setStringPropertyValue("topNRows", Integer.toString(node.getGovernors().getFJOMaxKeys()+1) );
	}
	
	/**
	 * Only checks whether any applicable filter was found; node and environment are unused.
	 */
	private boolean filtersExistOnOneSide(IXQEQueryNode node, PlanningEnvironment environment, List<IXQEQueryNode> applicableFilters) {

		if( applicableFilters != null && applicableFilters.size() > 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The filter goes into the join's ON clause only when it targets the join's own query and the
	 * join is outer or general.FJOGenerateInONClause is enabled. Otherwise it becomes a detail
	 * filter of rqpQuery. On an outer join a detail filter would also remove the rows the outer
	 * join preserves.
	 */
	private void addFJOFilter(PlanningEnvironment environment, IXQEQueryNode sqlJoin, RQPQuery rqpQuery, IXQEQueryNode fjoFilterExpression ) {
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		
		SQLJoin.SubType joinType = ((SQLJoin)sqlJoin).getJoinType();
		
		// Was the filter created for a query on the 1- side or N- side of the relationship
		// false if filter will be added to the n side
		
		RQPQuery sqlJoinRQPQuery = RQPQuery.getRQPQuery(sqlJoin);
		// Identity comparison: a different RQPQuery means the filter targets an inner many-side
		// query chosen by getRQPQueryToApplyFilter.
		boolean isSubqueryGeneratedForNSide = rqpQuery != sqlJoinRQPQuery;  

		
		if( !isSubqueryGeneratedForNSide && 
				( joinType != SQLJoin.SubType.INNER || 
				environment.getMultiRequestContext().
					fetchBooleanConfiguration(CONFIG_FJOGENERATEINONCLAUSE, false) ) ) {
		
			// The filter is added to the On part of the SQL join 
			// for an outer join or an inner join with the config property enabled
			
			IXQEQueryNode joinPredicate = ((SQLJoin)sqlJoin).getPredicate();
			
			V5LogicalExpression logicalAnd = (V5LogicalExpression) nodeFactory
					.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
			logicalAnd.setSubType(V5LogicalExpression.SUBTYPE_AND);
			
			// Insert an 'And' node above the join predicate and add the filter to it
			//  E.g. join( inner,  and( a = b ), select..... ) 
			//  E.g. join( left,  and( a = b  and c = d), select..... ) 

			joinPredicate.insertParent(logicalAnd);
			logicalAnd.addChild(fjoFilterExpression);
		} else {
			
			// The filter is added as a detail filter of the query
	
			RQPDetailFilterList dfl = 
				rqpQuery.getOrCreateDetailFilters(environment);
		
			// Wraps the expression in a new detail filter appended to the query's filter list,
			// created if needed.
			IXQEQueryNode df = nodeFactory.createNode( V5NodeTypeEnum.DETAILFILTER );
			df.addChild(fjoFilterExpression); 
			dfl.addChild(df);
		}
	}
	/**
	 * Builds key IN (SELECT joinKeyQuery.joinKey1, ... FROM (VALUES (...), ...)
	 * joinKeyQuery(joinKey1, ...)) from the 1-side key values. It applies the same limits as the
	 * plain IN variant and returns null when a limit stops the optimization.
	 */
	public IXQEQueryNode queryDatabaseForTableRowConstructorFilter(IXQEQueryNode node, 
			PlanningEnvironment environment, PlanningEnvironment subPlanEnv, List<IXQEQueryNode> joinKeysOneSideQS, List<IXQEQueryNode> joinKeysManySideQS, List<IXQEQueryNode> applicableFilters) {
	
		ExecutionEnvironment subExecEnv = subPlanEnv.getExecutionEnvironment();
		
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		
		// Create the "IN" filter
		SQLIn in = (SQLIn)nodeFactory.createNode(SQLNodeTypeEnum.SQLIN);
		// With two or more keys, the left side is a row value constructor holding all many-side
		// keys, so (a, b) is compared with rows of the same width.
		boolean useRowValueConstructor = joinKeysManySideQS.size() > 1;  // single key doesn't need row value constructor
		if( useRowValueConstructor ) {
			SQLRowValueConstructor rvc = (SQLRowValueConstructor)nodeFactory.createNode(SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR);
			rvc.setPropertyValue("createdForFilterJoinOptimization", Boolean.TRUE);
			in.addChild(rvc);
			for( IXQEQueryNode key : joinKeysManySideQS ) {
				rvc.addChild(key);
			}
		} else {
			in.addChild(joinKeysManySideQS.get(0));
		}
		
		// Create values
		
		SQLSubQuery inSubquery = (SQLSubQuery)nodeFactory.createNode(SQLNodeTypeEnum.SQLSUBQUERY);
		// The IN's second child is a subquery that projects from a range variable. The range
		// variable wraps the table value constructor filled in the row loop below.
		in.addChild(inSubquery);
				
		SQLProject subqueryProj = (SQLProject)nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
		inSubquery.addChild(subqueryProj);

		SQLRangeVar subqueryRangeVar = (SQLRangeVar)nodeFactory.createNode(SQLNodeTypeEnum.SQLRANGEVAR);
		subqueryRangeVar.setName(JOINKEYQUERY );
		List<String> derivedColumnList = new ArrayList<String>();
		subqueryRangeVar.setDerivedColumnList(derivedColumnList);
		subqueryProj.addChild(subqueryRangeVar);				
				// add table values
		SQLTableValueConstructor tblVCtor = (SQLTableValueConstructor) nodeFactory.createNode( SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR);
		tblVCtor.setPropertyValue("createdForFilterJoinOptimization", Boolean.TRUE);
		subqueryRangeVar.addChild(tblVCtor);
		
		SQLValueList vl = (SQLValueList) nodeFactory.createNode( SQLNodeTypeEnum.SQLVALUELIST );
		subqueryProj.addChild(vl);
		
		// One projected column and one derived column name per 1-side key, numbered from 1, so the
		// column count matches the key count.
		for(int i =1; i <= joinKeysOneSideQS.size(); i++) {		
			SQLColumn col = (SQLColumn) nodeFactory.createNode(
					SQLNodeTypeEnum.SQLCOLUMN);
			col.setName(JOINKEYNAME+i);
			derivedColumnList.add(JOINKEYNAME+i);
			col.setTableName(JOINKEYQUERY);
	        vl.addChild(col);
		}
		
		RSAPIDataset dataset = createOneSideQueryToGetJoinKeyValuesForIN(node,
				joinKeysOneSideQS, environment, subPlanEnv, applicableFilters);
		RSAPIPartialDataset partialDataset = getPartialDataset(dataset, environment, subPlanEnv );
		
		RSAPIEdgeIterator it = partialDataset.edgeIterator(0);
		if( it == null ) {
			return null;
		}
		// Limits are read before the loop. The percentage limit costs an extra count subquery,
		// which is run only when a percentage is set.
		int nRows = 0;
		int absoluteLimit = getAbsoluteLimit(node, environment);
		int percentageLimitNumRows = 0;
		if( getPercentageLimit( node, environment ) > 0 ) {
			percentageLimitNumRows = calculateNumRowsForPercentageLimit(node, environment, joinKeysOneSideQS);
		}
		boolean isValidateCmdAtInfoLevel = false;
		int validationLimit = 0;
		RequestEnvironment reqEnv = environment.getRequestEnvironment();
		if ("validate".equals(reqEnv.getOperationName()) && 
				reqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT) {
			isValidateCmdAtInfoLevel = true;
			validationLimit = environment.getExecutionEnvironment().
				getMultiRequestContext().
				fetchgetIntConfiguration(CONFIG_VALIDATION_LIMIT, VALIDATION_LIMIT);
		}
		// A non-positive maximum from the governors disables the hard limit.
		int fjoInClauseHardLimit = node.getGovernors().getFJOMaxKeys();
		try {
			List<IValue> columns;
			while( ( columns = getNextRow(it) ) != null ) {
				// Rows with any null key are skipped and not counted. A null key cannot satisfy
				// the equality join anyway.
				if( hasNullValue(columns) ) {
					continue;
				}
				nRows++;
				// The hard limit raises an exception instead of quietly dropping the optimization.
				if (fjoInClauseHardLimit > 0 && nRows > fjoInClauseHardLimit) {
					throwExceptionHardLimitExceeded(environment, node,
							joinKeysOneSideQS, fjoInClauseHardLimit);
				}
				// Check Absolute or Percentage limit 
				// If it is exceeded any of the limits => do not apply the In
				if( absoluteLimit > 0 && nRows > absoluteLimit ) {
					// Returning null discards the values gathered so far; the finally block still
					// releases the result.
					nagFJONotApplied(node, environment, absoluteLimit, XQEMessageKeys.PLN_FJOAbsoluteLimitReached);
					node.setPropertyValue(PROP_FJO_NOT_APPLIED_REASON, REASON_ABSOLUTE_LIMIT);
					return null;
				}
				// Here the percentage itself is reported, not the computed row count.
				if(percentageLimitNumRows > 0 && nRows > percentageLimitNumRows ) {
					nagFJONotApplied(node, environment, getPercentageLimit( node, environment ), XQEMessageKeys.PLN_FJOPercentageLimitReached);
					node.setPropertyValue(PROP_FJO_NOT_APPLIED_REASON, REASON_PERCENTAGE_LIMIT);
					return null;
				}
				// When validating at information level, only the first validationLimit keys are
				// kept and the shortened filter is still built.
				if (isValidateCmdAtInfoLevel && validationLimit > 0 &&
						nRows > validationLimit) {
					nagFJONotApplied(node, environment, validationLimit, XQEMessageKeys.PLN_FJOValidationLimitReached);
					break;
				}
				SQLRowValueConstructor rvCtor = (SQLRowValueConstructor) nodeFactory.createNode( SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR );
				// Only the first row constructor is flagged, like the table value constructor
				// itself.
				if (nRows == 1) {
					rvCtor.setPropertyValue("createdForFilterJoinOptimization", Boolean.TRUE);
				}
				tblVCtor.addChild(rvCtor);
				
				// Each value becomes a literal whose text and native name are the value's string
				// form, in the column order of the 1-side key query.
				for( IValue column : columns ) {
					V5LiteralValue value = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
					value.setDataType(column.getDataType());
					value.setValue(column.toString());
					value.setNativeName(column.toString());
					value.setDataType(column.getDataType());
					value.setInclusive(true);
				    rvCtor.addChild(value);	
				}

			}
		} finally {
			it.close();
			partialDataset.release();
			dataset.releaseResultset(subExecEnv);
		}

		// With no key rows, the expression is swapped for one that matches no rows.
		IXQEQueryNode fjoFilterExpr = getFJOFilterExpression(environment, 
				joinKeysManySideQS, nodeFactory, in, nRows);
		return fjoFilterExpr;
	}

	/**
	 * Always throws. The message carries the join's left and right names, the limit formatted for
	 * the product locale, and the name of the 1-side (empty when unknown).
	 */
	private void throwExceptionHardLimitExceeded(
			PlanningEnvironment environment, IXQEQueryNode node,
			List<IXQEQueryNode> joinKeysOneSideQS, int fjoInClauseHardLimit) {
		String[] names = getLeftRightNames(node);
		// NumberFormat instances are not thread-safe, so the shared formatter is used only while
		// holding its lock.
		NumberFormat numberFormatter = NumberFormat.getInstance(
				XQEMessages.getCurrProductLocale());
		String formattedNumber;
		// make sure that we synchronize on the NumberFormat
		synchronized( numberFormatter ) {
			formattedNumber = numberFormatter.format(
					fjoInClauseHardLimit);
		}
		
		Object oneSideObj = getOneSideQS(node, joinKeysOneSideQS, environment);
		String oneSideName;
		if (oneSideObj instanceof IQuerySubject) {
			oneSideName = ((IQuerySubject) oneSideObj).getV5UniqueName();
		} else if (oneSideObj instanceof SQLRelation) {
			oneSideName = ((SQLRelation) oneSideObj).getName();
		} else {
			oneSideName = "";
		}
		throw new XQERuntimeException(
				XQEMessageKeys.PLN_FJOHardLimitReached, names[0], names[1], 
				formattedNumber, oneSideName);
	}

	/**
	 * Returns the values in the next data store row.  Return null
	 * if there are no more rows. 
	 * @param it
	 * @return the column values of the next row
	 */
	protected static List<IValue> getNextRow(RSAPIEdgeIterator it) {
   		// Copies each column value so the returned list does not share the row's value objects.
   		// Returns null once the iterator is exhausted.
   		if( it.hasNext() ) 	{
   			RSAPIRow row = it.next();
		    List<IValue> columns = new ArrayList<IValue>();
		    for( int i = 0; i < row.getNumColumns(); i++ ) {
		    	columns.add((IValue)row.getColumn(i).copy());
		    }
		    return columns;
   		} else {
   			return null;
   		}
	}
	
	/**
	 * BETWEEN variant: each 1-side key produces a range filter built from its minimum and maximum
	 * over the filtered 1-side. Every resulting filter is attached separately.
	 */
	private boolean addBetweenFilter(IXQEQueryNode node, PlanningEnvironment environment,
    		PlanningEnvironment subPlanEnv,List<IXQEQueryNode> joinKeysOneSideQS, List<IXQEQueryNode> joinKeysManySideQS, RQPQuery rqpQuery) {
    	
		List<IXQEQueryNode> applicableFilters = getApplicableFilters(node, 
				subPlanEnv.getNodeFactory(), joinKeysOneSideQS, environment);
	    
		if( getFilterRequired( node, environment ) ) {
			if( !filtersExistOnOneSide( node, environment, applicableFilters ) ) {
				nagFJONotApplied(node, environment, 0, XQEMessageKeys.PLN_FJOFilterRequiredOnRelationship);
				node.setPropertyValue(PROP_FJO_NOT_APPLIED_REASON, REASON_NO_APPLICABLE_FILTERS);
				return false;
			}
		}
		// Same cache use as the IN variant, but the cached value is the whole list of range
		// filters.
		FJOCache joinFilterCache = environment.getExecutionEnvironment().getMultiRequestContext().getOrCreateJoinFilterCache();
		List<IXQEQueryNode> factDetailFilters = joinFilterCache.getJoinFilter(environment.getNodeFactory(), node, environment.getMetadataConnection(), applicableFilters, 
	    		environment.getRequestEnvironment().getRequestParameters());
				
		if (factDetailFilters == null) {  // no cache entry
			factDetailFilters = queryDatabaseForBetweenFilterValues(node, environment,
					subPlanEnv, joinKeysOneSideQS, joinKeysManySideQS, applicableFilters);
			
			joinFilterCache.storeJoinFilter(environment.getNodeFactory(), factDetailFilters, node,
				environment.getMetadataConnection(), applicableFilters, environment.getRequestEnvironment().getRequestParameters());	
		}

		// An empty list means no filter, either from the cache or because the subquery could not
		// be read.
		if( factDetailFilters.size() > 0 ) {
			for (IXQEQueryNode fjoFilterExpr : factDetailFilters) {
				addFJOFilter(environment, node, rqpQuery, fjoFilterExpr);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the single row of minimum and maximum values and builds one BETWEEN per key. It
	 * returns an empty list when the dataset has no single edge or no iterator. With no usable
	 * row, it returns a filter that matches no rows.
	 */
	public List<IXQEQueryNode> queryDatabaseForBetweenFilterValues(IXQEQueryNode node, PlanningEnvironment environment, PlanningEnvironment subPlanEnv, List<IXQEQueryNode> joinKeysOneSideQS, List<IXQEQueryNode> joinKeysManySideQS, List<IXQEQueryNode> applicableFilters ) {
		List<IXQEQueryNode> factDetailFilters = new ArrayList<IXQEQueryNode>();
		ExecutionEnvironment subExecEnv = subPlanEnv.getExecutionEnvironment();
		RSAPIDataset dataset = createOneSideQueryForBETWEEN(node,
				joinKeysOneSideQS, environment, subPlanEnv, applicableFilters);
		RSAPIPartialDataset partialDataset = getPartialDataset(dataset, environment, subPlanEnv );

		if( partialDataset == null ) {
			return factDetailFilters;
		}
		
		RSAPIEdgeIterator it = partialDataset.edgeIterator(0);
		if( it == null ) {
			return factDetailFilters;
		}
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		SQLBetween between = null;
		int nRows = 0;
		try {
			List<IValue> columns; 
			while( ( columns = getNextRow(it) ) != null ) {
				
				if( hasNullValue(columns) ) {
					continue;
				}

				nRows++;
				int i = 0;
				int j = 0;
				// Columns arrive as min1, max1, min2, max2, .... With two keys, min1 opens a
				// BETWEEN on the first many-side key, max1 completes it, and min2 opens a BETWEEN
				// on the second key. j counts within a pair and i selects the key.
				for( IValue column : columns ) {
					if( j == 0 ) {
						between = (SQLBetween)nodeFactory.createNode(SQLNodeTypeEnum.SQLBETWEEN);
						between.addChild(joinKeysManySideQS.get(i));    // between must have only one key to operate on.
						
						IXQEQueryNode fjoFilterExpr = getFJOFilterExpression(environment,
								joinKeysManySideQS, nodeFactory, between, nRows);
						
						factDetailFilters.add(fjoFilterExpr);
						i++;
					}
					V5LiteralValue value = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
					value.setDataType(column.getDataType());
					value.setValue(column.toString());
					value.setNativeName(column.toString());
					value.setDataType(column.getDataType());
					value.setInclusive(true);
					between.addChild(value);	
					if( ++j == 2 ) {
						j = 0;
					}
				}
			}
		} finally {
			it.close();
			partialDataset.release();
			dataset.releaseResultset(subExecEnv);
		}
		// No rows, or only rows with nulls: getFJOFilterExpression ignores the null BETWEEN and
		// returns the never-true comparison.
		if( nRows == 0 ) {
			// No rows: compare the join key with itself instead
			IXQEQueryNode fjoFilterExpr = getFJOFilterExpression(environment,
					joinKeysManySideQS, nodeFactory, between, nRows);
			factDetailFilters.add(fjoFilterExpr);
		}
		return factDetailFilters;
	}

	/**
	 * Builds and runs an ungrouped query that returns minimum and maximum of each 1-side key, with
	 * the applicable filters added. Returns null when there is no node factory.
	 */
	private RSAPIDataset createOneSideQueryForBETWEEN(IXQEQueryNode node,
			List<IXQEQueryNode> joinKeysOneSideQS,
			PlanningEnvironment environment, PlanningEnvironment subPlanEnv, List<IXQEQueryNode> applicableFilters) {
		ExecutionEnvironment subExecEnv = subPlanEnv.getExecutionEnvironment();
		RequestEnvironment subReqEnv = subExecEnv.getRequestEnvironment();
		
		XQENodeFactory nf = subPlanEnv.getNodeFactory();
		if (nf == null) {
			return null;
		}
		
		V5QuerySet v5QuerySet = (V5QuerySet) nf
				.createNode(V5NodeTypeEnum.QUERYSET);
		v5QuerySet.addToIndex();
		IXQEQueryNode v5Query = nf.createNode(V5NodeTypeEnum.QUERY);
		v5Query.setPropertyValue("name", JOINKEYQUERY);
    	// Do not set 'distinct' here
		v5QuerySet.addChild(v5Query);
		
		V5Source v5Source = (V5Source)nf.createNode(V5NodeTypeEnum.SOURCE);
		
		if( joinCreatedForJoinOperation(node) ) {
			addJoinOpSubqueryForOneSide(node, environment,
					subPlanEnv, nf, v5QuerySet, v5Source);		
		} else {
			setModelPathAndModelType(environment,
					v5Source);
		}
	
		v5Query.addChild(v5Source);

		IXQEQueryNode v5Selection = nf.createNode(
				V5NodeTypeEnum.SELECTION);
		v5Query.addChild(v5Selection);
		
		// Add real detail filters from the original query
		applyQueryFiltersToOneSide( (V5Query)v5Query, applicableFilters, environment );
		
		// Each key gets two aggregated data items. The key's metadata context is carried over so
		// the identifier resolves as it did in the join.
		int i =1;
		for (IXQEQueryNode joinKey : joinKeysOneSideQS) {
			IXQEQueryNode v5DataItem = nf.createNode(
					V5NodeTypeEnum.DATAITEM);
			v5DataItem.setPropertyValue("name", JOINKEYMINNAME+i);
			v5DataItem.setPropertyValue("aggregate","minimum");
			
			IXQEQueryNode v5Expression = nf.createNode(V5NodeTypeEnum.EXPRESSION);
			v5Expression.setPropertyValue("expression", "minimum(" + joinKey.getPropertyValue("identifier") + ")" );

			MetadataContext mc = (MetadataContext)joinKey.getPropertyValue("metadataContext");
			if( mc != null ) {
				v5Expression.setPropertyValue("metadataContext", mc);
			}
			v5DataItem.addChild(v5Expression);
		
			v5Selection.addChild(v5DataItem);
			
			v5DataItem = nf.createNode(
					V5NodeTypeEnum.DATAITEM);
			v5DataItem.setPropertyValue("name", JOINKEYMAXNAME+i);
			v5DataItem.setPropertyValue("aggregate","maximum");
			v5Selection.addChild(v5DataItem);
	
			v5Expression = nf.createNode(V5NodeTypeEnum.EXPRESSION);
			v5Expression.setPropertyValue("expression", "maximum(" + joinKey.getPropertyValue("identifier") + ")"  + " " );
			if( mc != null ) {
				v5Expression.setPropertyValue("metadataContext", mc);
			}
			v5DataItem.addChild(v5Expression);				
			i++;
		}
	
		V5QueryResultDefinition v5QueryResultDefiniton = (V5QueryResultDefinition)nf.createNode(
				V5NodeTypeEnum.QUERYRESULTDEFINITION);
		v5QueryResultDefiniton.setPropertyValue("refQuery", JOINKEYQUERY);
		v5QueryResultDefiniton.setPropertyValue("name", QRDNAME);
		v5QuerySet.addChild(v5QueryResultDefiniton);
	
		IXQEQueryNode v5Edge = nf.createNode( V5NodeTypeEnum.EDGE );
		v5Edge.setPropertyValue("name", EDGENAME);
		v5QueryResultDefiniton.addChild(v5Edge);
		
		IXQEQueryNode v5EdgeGroup = nf.createNode( V5NodeTypeEnum.EDGEGROUP );
		v5Edge.addChild(v5EdgeGroup);

		IXQEQueryNode v5ValueSet = nf.createNode( V5NodeTypeEnum.VALUESET );
		v5ValueSet.setPropertyValue("name", VALUESETNAME);
		v5EdgeGroup.addChild(v5ValueSet);

		IXQEQueryNode v5GroupBody = nf.createNode(V5NodeTypeEnum.GROUPBODY );
		v5GroupBody.setPropertyValue("name", GROUPBODYNAME);
		v5ValueSet.addChild(v5GroupBody);
		
		// The group body lists min before max for each key in key order. The pairing loop in
		// queryDatabaseForBetweenFilterValues depends on this column order.
		for( i = 1; i <= joinKeysOneSideQS.size(); i++ ) {
			IXQEQueryNode v5DataItemRefMin = nf.createNode( V5NodeTypeEnum.DATAITEMREF );
			v5DataItemRefMin.setPropertyValue("refDataItem", JOINKEYMINNAME+i);
			v5GroupBody.addChild(v5DataItemRefMin);
	
			IXQEQueryNode v5DataItemRefMax = nf.createNode( V5NodeTypeEnum.DATAITEMREF );
			v5DataItemRefMax.setPropertyValue("refDataItem", JOINKEYMAXNAME+i);
			v5GroupBody.addChild(v5DataItemRefMax);
		}

		addGovernors(node, v5Query);
		
		// Must come before the transformations run, so the command text is returned with the
		// result.
		addSQLFeedbackForValidate( environment, v5QueryResultDefiniton);
		
		TransformationEngine.getInstance().applyTransformations(v5QuerySet, subPlanEnv);
		throwErrorForUnresolvedParameters(environment, subReqEnv, v5QuerySet);
		return getDataset(v5QuerySet);
	}

	/**
	 * For a join operation, returns the 1-side relation. Otherwise it uses the first 1-side key
	 * that is a bound or multipart identifier, binding the latter to the model, and returns its
	 * query subject or the shortcut it was reached through. Returns null when no key qualifies.
	 */
	private static Object getOneSideQS( IXQEQueryNode node, List<IXQEQueryNode> joinKeysOneSideQS, PlanningEnvironment environment ) { 

		if( joinCreatedForJoinOperation(node)) {
			return getJoinOpSide( node,  PROP_ONE_SIDE_JOIN_KEY );
		} else {
			for( IXQEQueryNode id : joinKeysOneSideQS ) {
				if( id.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER ) {
					return getQSOrShortcut(((V5BoundModelIdentifier)id).getQuerySubject());
				} else if( id.getType() == V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER ) {
					V5BoundModelIdentifier bID = 
						BindV5MultiPartIdentifierToModel.bindV5MultiPartIdentifierToModel(environment, (V5MultiPartIdentifier)id);
					return getQSOrShortcut(bID.getQuerySubject());
				}
			}
		}
		return null;
	}
	/**
	 * A query subject reached through a shortcut is represented by the shortcut, so comparisons
	 * against the 1-side use the same object.
	 */
	public static Object getQSOrShortcut( IQuerySubject querySubject ) { 
	
		if (querySubject instanceof IAccessedViaShortcut) {
			if( ((IAccessedViaShortcut)querySubject).isAccessedViaShortcut()) {
				return ((IAccessedViaShortcut) querySubject).getShortcut();
			}
		}
		return querySubject;
	}
	
	/**
	 * IN variant; same flow as the table constructor variant, but the key values are written
	 * directly into an IN value list.
	 */
	private boolean addInFilter(IXQEQueryNode node, PlanningEnvironment environment,
    		PlanningEnvironment subPlanEnv, List<IXQEQueryNode> joinKeysOneSideQS, List<IXQEQueryNode> joinKeysManySideQS, RQPQuery rqpQuery) {
    	
		List<IXQEQueryNode> applicableFilters = getApplicableFilters(node, 
				subPlanEnv.getNodeFactory(), joinKeysOneSideQS, environment);
	    
		if( getFilterRequired( node, environment ) ) {
			if( !filtersExistOnOneSide( node, environment, applicableFilters ) ) {
				nagFJONotApplied(node, environment, 0, XQEMessageKeys.PLN_FJOFilterRequiredOnRelationship);
				node.setPropertyValue(PROP_FJO_NOT_APPLIED_REASON, REASON_NO_APPLICABLE_FILTERS);
				return false;
			}
		}
		
		// Check to see if the join key values have already been queried and cached
		FJOCache joinFilterCache = environment.getExecutionEnvironment().
				getMultiRequestContext().getOrCreateJoinFilterCache();
		IXQEQueryNode df = null;
		List<IXQEQueryNode> dflFromCache = 
			joinFilterCache.getJoinFilter(
					environment.getNodeFactory(), node, environment.getMetadataConnection(), applicableFilters, 
		    		environment.getRequestEnvironment().getRequestParameters());
		
		if (dflFromCache == null) {
			df = queryDatabaseForInFilterValues(node, environment,
					subPlanEnv, joinKeysOneSideQS, joinKeysManySideQS, applicableFilters);
			List<IXQEQueryNode> fl =  new ArrayList<IXQEQueryNode>();
			if( df != null )  {
				fl.add(df);
			}
			joinFilterCache.storeJoinFilter(environment.getNodeFactory(), fl, node,
    				environment.getMetadataConnection(), applicableFilters, environment.getRequestEnvironment().getRequestParameters());
		} else if( dflFromCache.size() > 0 ) {
			df = dflFromCache.get(0);
		}
		
		if( df != null ) {
			// Create the RQPDetailFilterList if it doesn't already exist
			addFJOFilter( environment, node, rqpQuery, df );
			return true;
		}
		return false;
	}
	
	/**
	 * Builds many-side key IN (literals) from the 1-side key values. For a single key with rows 7
	 * and 9 the result is key IN (7, 9). For keys (a, b) with rows (1, x) and (2, y) it is (a, b)
	 * IN ((1, x), (2, y)). Returns null when the result cannot be read or a limit stops the
	 * optimization.
	 */
	public IXQEQueryNode queryDatabaseForInFilterValues(IXQEQueryNode node, 
			PlanningEnvironment environment, PlanningEnvironment subPlanEnv, List<IXQEQueryNode> joinKeysOneSideQS, List<IXQEQueryNode> joinKeysManySideQS, List<IXQEQueryNode> applicableFilters) {
	
		ExecutionEnvironment subExecEnv = subPlanEnv.getExecutionEnvironment();
		RSAPIDataset dataset = createOneSideQueryToGetJoinKeyValuesForIN(node,
				joinKeysOneSideQS, environment, subPlanEnv, applicableFilters);
		RSAPIPartialDataset partialDataset = getPartialDataset(dataset, environment, subPlanEnv );

		if( partialDataset == null ) {
			return null;
		}
		RSAPIEdgeIterator it = partialDataset.edgeIterator(0);
		if( it == null ) {
			return null;
		}
		
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		
		// Create the "IN" filter
		SQLIn in = (SQLIn)nodeFactory.createNode(SQLNodeTypeEnum.SQLIN);
		boolean useRowValueConstructor = joinKeysManySideQS.size() > 1;  // single key doesn't need row value constructor
		if( useRowValueConstructor ) {
			SQLRowValueConstructor rvc = (SQLRowValueConstructor)nodeFactory.createNode(SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR);
			rvc.setPropertyValue("createdForFilterJoinOptimization", Boolean.TRUE);
			in.addChild(rvc);
			for( IXQEQueryNode key : joinKeysManySideQS ) {
				rvc.addChild(key);
			}
		} else {
			in.addChild(joinKeysManySideQS.get(0));
		}
		
		// Now set the values

	    SQLValueList vl = (SQLValueList) nodeFactory.createNode( SQLNodeTypeEnum.SQLVALUELIST );
		// The value list is added before the loop and filled row by row.
		in.addChild(vl);
		
		List<IValue> columns;
   		int nRows = 0;
   		int absoluteLimit = getAbsoluteLimit( node, environment );
		int percentageLimitNumRows = 0;
		if( getPercentageLimit( node, environment ) > 0 ) {
			percentageLimitNumRows = calculateNumRowsForPercentageLimit(node, environment, joinKeysOneSideQS);
		}
		boolean isValidateCmdAtInfoLevel = false;
		int validationLimit = 0;
		RequestEnvironment reqEnv = environment.getRequestEnvironment();
		if ("validate".equals(reqEnv.getOperationName()) && 
				reqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT) {
			isValidateCmdAtInfoLevel = true;
			validationLimit = environment.getExecutionEnvironment().
				getMultiRequestContext().
				fetchgetIntConfiguration(CONFIG_VALIDATION_LIMIT, VALIDATION_LIMIT);
		}
		
		int fjoInClauseHardLimit = node.getGovernors().getFJOMaxKeys();
		try {
			while( ( columns = getNextRow(it) ) != null ) {			
				if( hasNullValue(columns) ) {
					continue;
				}

				nRows++;
				if (fjoInClauseHardLimit > 0 && nRows > fjoInClauseHardLimit) {
					throwExceptionHardLimitExceeded(environment, node,
							joinKeysOneSideQS, fjoInClauseHardLimit);
				}
				// Check Absolute or Percentage limit 
				// If it is exceeded any of the limits => do not apply the In
				if( absoluteLimit > 0 && nRows > absoluteLimit ) {
					nagFJONotApplied(node, environment, absoluteLimit, XQEMessageKeys.PLN_FJOAbsoluteLimitReached);
					node.setPropertyValue(PROP_FJO_NOT_APPLIED_REASON, REASON_ABSOLUTE_LIMIT);
					return null;
				}
				if(percentageLimitNumRows > 0 && nRows > percentageLimitNumRows ) {
					nagFJONotApplied(node, environment, getPercentageLimit( node, environment ), XQEMessageKeys.PLN_FJOPercentageLimitReached);
					node.setPropertyValue(PROP_FJO_NOT_APPLIED_REASON, REASON_PERCENTAGE_LIMIT);
					return null;
				}
				if (isValidateCmdAtInfoLevel && validationLimit > 0 &&
						nRows > validationLimit) {
					nagFJONotApplied(node, environment, validationLimit, XQEMessageKeys.PLN_FJOValidationLimitReached);
					break;
				}
				
				IXQEQueryNode parentOfColumnValue;
				
				// Multi-key rows get their own row value constructor. Single-key values go
				// straight into the value list.
				if( useRowValueConstructor ) {
					parentOfColumnValue = nodeFactory.createNode(SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR);
					vl.addChild( parentOfColumnValue);
				} else {
					parentOfColumnValue = vl;
				}
				
				for( IValue column : columns ) {
 					V5LiteralValue value = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
					value.setDataType(column.getDataType());
					value.setValue(column.toString());
					value.setNativeName(column.toString());
					value.setDataType(column.getDataType());
					value.setInclusive(true);
					parentOfColumnValue.addChild(value);		
				}

			}	
		} finally {
			it.close();
			partialDataset.release();
			dataset.releaseResultset(subExecEnv);
		}

		IXQEQueryNode fjoFilterExpr = getFJOFilterExpression(environment, 
				joinKeysManySideQS, nodeFactory, in, nRows);
		return fjoFilterExpr;

	}


	/**
	 * True when any column of the row is null.
	 */
	private boolean hasNullValue(List<IValue> columns) {
		for( IValue column : columns ) {
			if( column.isNull() ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the built filter when at least one key row was used. Otherwise it returns the first
	 * many-side key compared not-equal to a copy of itself; that condition is never true, so the
	 * many side returns no rows, just as a join with an empty 1-side would.
	 */
	private IXQEQueryNode getFJOFilterExpression(
			PlanningEnvironment environment,
			List<IXQEQueryNode> joinKeysManySideQS, XQENodeFactory nodeFactory,
			IXQEQueryNode filterExpr, int nRows) {
		if( nRows > 0 ) {
			return filterExpr;
		} else { 
			// No key values: compare the first join key with itself.
			V5ComparisonExpression equal = (V5ComparisonExpression)nodeFactory.
				createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
			equal.setSubType(V5ComparisonExpression.SUBTYPE_NOTEQUAL);
			equal.addChild(nodeFactory.deepCopyNode(joinKeysManySideQS.get(0)));
			equal.addChild(nodeFactory.deepCopyNode(joinKeysManySideQS.get(0)));
			return equal;
		}
	}

	/**
	 * Fills the two key lists. For a join operation, keys are bound data item references in the
	 * predicate, split by whether their first name part is the 1-side relation name. For a
	 * relationship join, keys are taken from the T markers in the predicate.
	 */
	private void getJoinKeys(IXQEQueryNode node, XQENodeFactory nodeFactory,
			List<IXQEQueryNode> joinKeysForOneSideQS,
			List<IXQEQueryNode> joinKeysForManySideQS, PlanningEnvironment environment) {
		SQLJoin join = (SQLJoin) node;
		
		if( joinCreatedForJoinOperation(node) ) {
			Object oneSideQS = getJoinOpSide(node, PROP_ONE_SIDE_JOIN_KEY );
			
			List<IXQEQueryNode> ids = 
				join.getPredicate().getDescendantsOfTypeOrdered( V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
			for( IXQEQueryNode id : ids ) { 
				SQLRelation relation = (SQLRelation)oneSideQS;
				V5BoundDataItemReference diRef = (V5BoundDataItemReference)id;
				String[] nameParts = diRef.getNameParts();
				if (nameParts[0].equals(relation.getName())) {						
					joinKeysForOneSideQS.add(nodeFactory.deepCopyNode(diRef));
					continue;
				}

				V5DataItem di = diRef.getRefDataItem();
				// A many-side key of a join operation is replaced by a self reference to the
				// referenced data item, by its name.
				RQPDataItemSelfRef self =  
					RQPDataItemSelfRef.create(environment, 
							di.getNameProperty());
				joinKeysForManySideQS.add(self);
			}
		} else { // createdForRelationship
			// 1-side T nodes carry the original identifier, which is copied. Many-side T nodes are
			// searched below their first child.
			List<IXQEQueryNode> tnodeList = join.getPredicate().getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPTNODE, false);
			int[] types = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, RQPNodeTypeEnum.RQPDATAITEMREF }; 
			for( IXQEQueryNode tnode : tnodeList ) {
				// 1-side
				if( tnode.getPropertyValue( PROP_ONE_SIDE_JOIN_KEY ) != null ) {
					IXQEQueryNode key = (IXQEQueryNode)tnode.getPropertyValue( PROP_ONE_SIDE_JOIN_KEY_VALUE ); 
						joinKeysForOneSideQS.add(nodeFactory.deepCopyNode(key));
				} else {  // many-side
					List<IXQEQueryNode> keys = tnode.getChild(0).getDescendantsOfTypesOrdered(types, true);
					for( IXQEQueryNode key : keys ) {
						if( key.getType() == RQPNodeTypeEnum.RQPDATAITEMREF ) {
							RQPDataItem di = ((RQPDataItemRef) key)
									.getReferencedItem();
							
							// The referenced item's own key expressions are copied. Each copy
							// records the inner RQPQuery that owns the item, which
							// getRQPQueryToApplyFilter then uses as the filter's target.
							RQPQuery manySideRQPQuery = (RQPQuery)di.getAncestorOfType( RQPNodeTypeEnum.RQPQUERY );
							
							// Copy the keys of the referenced data item and record
							// the many side query on each copy.
							
							List<IXQEQueryNode> keys2 = 
								di.getDescendantsOfCategoryOrdered( V5ExpNodeTypeEnum.V5_SIMPLE_NODE, false);
							for( IXQEQueryNode k : keys2 ) {
								IXQEQueryNode manySideKey = nodeFactory.deepCopyNode(k);
								manySideKey.setPropertyValue(PROP_MANY_SIDE_RQP_QUERY, manySideRQPQuery);
								joinKeysForManySideQS.add(manySideKey);
							}
						} else {
							joinKeysForManySideQS.add(nodeFactory.deepCopyNode(key));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Adds a nag with the subquery's name and its command texts for a validate request at
	 * information level. It then fetches the result, which must have exactly one edge with exactly
	 * one rowset; otherwise it returns null.
	 */
	protected static RSAPIPartialDataset getPartialDataset(RSAPIDataset dataset,  PlanningEnvironment environment, PlanningEnvironment subPlanEnv) {
  		RequestEnvironment parentReqEnv = environment.getRequestEnvironment();
		// add a nag with the subquery when validating at information level
		if ("validate".equals(parentReqEnv.getOperationName())  && 
				 parentReqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT) {

			NagFilterJoinOptimizationSubquery nag = new NagFilterJoinOptimizationSubquery();
			nag.setActualQueryName(dataset.getName());
			nag.setNorbeviaSQL(dataset.getNorbeviaSQL());
			List<IXQEQueryNode> xSqlNodes = dataset.getDescendantsOfTypeOrdered( XNodeTypeEnum.XSQL, false);
			for( IXQEQueryNode xSql : xSqlNodes ) {
				nag.addNativeSQL((((XSql)xSql).getSqlText()));
			}
			environment.getExecutionEnvironment().addNag(nag);
		}  	
		
		if( dataset.getNumEdges() != 1 ) {
			return null;
		}
		RSAPIEdge edge = dataset.getEdge(0);
		if( edge.getNumRowsets() != 1 ) {
			return null;
		}
		
		// One-element arrays because the result has a single edge; reading starts at row 1.
		int[] startRowNumbers = new int[1];
		int[] numRows = new int[1];
		startRowNumbers[0] = 1;		   
		numRows[0] = 0; 
		RSAPIPartialDataset partialDataset = null;
		
		boolean includeContext = false;
		boolean includeContextValues = false;
		ExecutionEnvironment subExecEnv = subPlanEnv.getExecutionEnvironment();
		partialDataset = QueryExecutor.getInstance().getPartialDataset(dataset,
				startRowNumbers, numRows, includeContext,
				includeContextValues, subExecEnv);
		subPlanEnv.setPlanningActive(subPlanEnv.getRequestEnvironment());  

		return partialDataset;
	}

	/**
	 * Builds and runs the DISTINCT 1-side query that returns one column per 1-side key, named
	 * joinKey1, joinKey2, .... The applicable filters are added and the row count is capped at the
	 * hard key limit plus one. Returns null when there is no node factory.
	 */
	private RSAPIDataset createOneSideQueryToGetJoinKeyValuesForIN(IXQEQueryNode node,
			List<IXQEQueryNode> joinKeysOneSideQS,
			PlanningEnvironment environment, PlanningEnvironment subPlanEnv, List<IXQEQueryNode> applicableFilters) {
		ExecutionEnvironment subExecEnv = subPlanEnv.getExecutionEnvironment();
		RequestEnvironment subReqEnv = subExecEnv.getRequestEnvironment();
		
		XQENodeFactory nf = subPlanEnv.getNodeFactory();
		if (nf == null) {
			return null;
		}
		
		V5QuerySet v5QuerySet = (V5QuerySet) nf
				.createNode(V5NodeTypeEnum.QUERYSET);
		v5QuerySet.addToIndex();
		V5Query v5Query = (V5Query) nf.createNode(V5NodeTypeEnum.QUERY);
		String joinKeyQuery = JOINKEYQUERY;
		v5Query.setPropertyValue("name", joinKeyQuery);
		// DISTINCT keeps repeated key values out of the IN list and out of the limit counts.
		v5Query.setDistinct(true);
		v5QuerySet.addChild(v5Query);
		
		V5Source v5Source = (V5Source)nf.createNode(V5NodeTypeEnum.SOURCE);
		
		if( joinCreatedForJoinOperation(node) ) {
			addJoinOpSubqueryForOneSide(node, environment, subPlanEnv, nf, v5QuerySet, v5Source);
			
		} else {
			setModelPathAndModelType(environment,
					v5Source);
		}
	
		v5Query.addChild(v5Source);

		V5Selection v5Selection = (V5Selection) nf
				.createNode(V5NodeTypeEnum.SELECTION);
		// Automatic summarizing is off and each key's aggregate is none, so raw key values are
		// returned.
		v5Selection.setAutoSummary(false);
		v5Query.addChild(v5Selection);
		
		// Add real detail filters from the original query
		applyQueryFiltersToOneSide(v5Query, applicableFilters, environment );
		
		int i =1;
		for (IXQEQueryNode joinKey : joinKeysOneSideQS) {
			IXQEQueryNode v5DataItem = nf.createNode(
					V5NodeTypeEnum.DATAITEM);
			v5Selection.addChild(v5DataItem);
			v5DataItem.setPropertyValue("name", JOINKEYNAME+i);
			v5DataItem.setPropertyValue("aggregate","none");
			// Ascending order by key only when general.FJOSortInList is configured true.
			if( environment.getExecutionEnvironment().getMultiRequestContext().
					fetchBooleanConfiguration("general.FJOSortInList[@value]", false)) {
				v5DataItem.setPropertyValue("sort","ascending");
			}
			IXQEQueryNode v5Expression = nf.createNode(V5NodeTypeEnum.EXPRESSION);
			v5Expression.setPropertyValue("expression", joinKey.getPropertyValue("identifier"));
			MetadataContext mc = (MetadataContext)joinKey.getPropertyValue("metadataContext");
			if( mc != null ) {
				v5Expression.setPropertyValue("metadataContext", mc);
			}
			v5DataItem.addChild(v5Expression);			
			i++;			
		}
	
		V5QueryResultDefinition v5QueryResultDefiniton = (V5QueryResultDefinition)nf.createNode(
				V5NodeTypeEnum.QUERYRESULTDEFINITION);
		v5QueryResultDefiniton.setPropertyValue("refQuery", JOINKEYQUERY);
		v5QueryResultDefiniton.setPropertyValue("name", QRDNAME);
		v5QuerySet.addChild(v5QueryResultDefiniton);

		addTopNProperty( node,  v5QueryResultDefiniton);
		
		IXQEQueryNode v5Edge = nf.createNode( V5NodeTypeEnum.EDGE );
		v5Edge.setPropertyValue("name", EDGENAME);
		v5QueryResultDefiniton.addChild(v5Edge);
		
		IXQEQueryNode v5EdgeGroup = nf.createNode( V5NodeTypeEnum.EDGEGROUP );
		v5Edge.addChild(v5EdgeGroup);

		IXQEQueryNode v5ValueSet = nf.createNode( V5NodeTypeEnum.VALUESET );
		v5ValueSet.setPropertyValue("name", VALUESETNAME);
		v5EdgeGroup.addChild(v5ValueSet);

		IXQEQueryNode v5GroupBody = nf.createNode(V5NodeTypeEnum.GROUPBODY );
		v5GroupBody.setPropertyValue("name", GROUPBODYNAME);
		v5ValueSet.addChild(v5GroupBody);
		
		// Data item references follow key order, which fixes the column order of each row read by
		// the IN builders.
		for( i = 1; i <= joinKeysOneSideQS.size(); i++ ) {
			IXQEQueryNode v5DataItemRef = nf.createNode( V5NodeTypeEnum.DATAITEMREF );
			v5DataItemRef.setPropertyValue("refDataItem", JOINKEYNAME+i);
			v5GroupBody.addChild(v5DataItemRef);
		}

		addGovernors(node, v5Query);
		
		addSQLFeedbackForValidate( environment, v5QueryResultDefiniton);
		
		TransformationEngine.getInstance().applyTransformations(v5QuerySet, subPlanEnv);
		throwErrorForUnresolvedParameters(environment, subReqEnv, v5QuerySet);
		return getDataset(v5QuerySet);
	}

	/*
	 * Sets the model path and model type (if defined) on the source.
	 */
	protected static void setModelPathAndModelType(
			PlanningEnvironment environment, V5Source v5Source) {

		// The model type is set only when the metadata connection defines one.
		v5Source.setModel(environment.getMetadataConnection().getModelPath());
		String modelType = environment.getMetadataConnection().getModelType();
		if (modelType != null) {
			v5Source.setModelType(modelType);
		}
	}

	protected static void addGovernors(IXQEQueryNode node, IXQEQueryNode v5Query) {
		// Set the governors of the sub query from the FJO 'useRelationalCache' governor:
		// USE_LOCAL_CACHE keeps the parent governors, ALWAYS turns the local cache on,
		// any other value turns the local cache off.
		
		Governors parentGovernors = node.getGovernors();
		if( parentGovernors.getFJOUseRelationalCache().equals(Governors.FJOUseRelationalCache.USE_LOCAL_CACHE) ) {
			v5Query.setPropertyValue("governors", parentGovernors );
		} else if( parentGovernors.getFJOUseRelationalCache().equals(Governors.FJOUseRelationalCache.ALWAYS) ) {
			Governors subGovernors = parentGovernors.copy();
			subGovernors.setLocalCache("true");
			subGovernors.setLocalCachePolicy(Governors.LocalCachePolicy.QUERY_REFERENCED_BY_LAYOUT.toString());
			v5Query.setPropertyValue("governors", subGovernors );
		} else {
			Governors subGovernors = parentGovernors.copy();
			subGovernors.setLocalCache("false");
			v5Query.setPropertyValue("governors", subGovernors );
		}		
	}

	/**
	 * Returns the query subject actually behind the 1-side key, following RQP data item references
	 * down to a bound model identifier. For a join operation, it returns the same relation as
	 * getOneSideQS. Returns null when no 1-side key is found.
	 */
	private static Object getOneSideQSUnwound(IXQEQueryNode node) {
		if( joinCreatedForJoinOperation(node) ) {
			return getJoinOpSide(node, PROP_ONE_SIDE_JOIN_KEY );
		} else {
			int[] types = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, RQPNodeTypeEnum.RQPDATAITEMREF }; 
			List<IXQEQueryNode> tnodeList = ((SQLJoin) node).getPredicate().getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPTNODE, false);
			for( IXQEQueryNode tnode : tnodeList ) {
				if( tnode.getPropertyValue( PROP_ONE_SIDE_JOIN_KEY ) != null ) {
					List<IXQEQueryNode> keys = tnode.getChild(0).getDescendantsOfTypesOrdered(types, true);
					for( IXQEQueryNode key : keys ) {
						if( key.getType() == RQPNodeTypeEnum.RQPDATAITEMREF ) {
							Object qs = getQueryFromBMI((RQPDataItemRef)key);
							if( qs != null ) {
								return qs;
							}
						} else {
							return ((V5BoundModelIdentifier)key).getQuerySubject();
						}
					}
				}
			}
		}		
		return null;
	}

	/**
	 * Depth-first: the first bound model identifier under the referenced item wins. Without one,
	 * nested references are followed in order until one yields a query subject.
	 */
	private static Object getQueryFromBMI(RQPDataItemRef ref) {
		RQPDataItem di = ref.getReferencedItem();
		List<IXQEQueryNode> keys = 
			di.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
		if( keys.isEmpty() ) {
			keys = di.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, false);				
			for( IXQEQueryNode key : keys ) {
				Object  ret = getQueryFromBMI((RQPDataItemRef) key);
				if ( ret != null ) {
					return ret;
				}
			}
			return null;	
		} else {
			return ((V5BoundModelIdentifier)keys.get(0)).getQuerySubject();
		}		
	}

	/**
	 * Copies into the new query set the initial, unexpanded definition of the 1-side query and of
	 * every subquery it uses. The names of those subqueries are collected from the expanded query
	 * set. The subquery can then be planned on its own. Requires the expanded query set to carry
	 * its initial query set.
	 */
	private void addJoinOpSubqueryForOneSide(IXQEQueryNode node, PlanningEnvironment environment, 
			PlanningEnvironment subPlanEnv,  XQENodeFactory nf, V5QuerySet newV5QuerySet, V5Source v5Source) {
		
		V5QuerySet expandedQuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET );
		V5QuerySet initialQuerySet = (V5QuerySet)expandedQuerySet.
					getPropertyValue("initialQuerySet");
		
		newV5QuerySet.setPropertyValue("initialQuerySet", initialQuerySet);
		newV5QuerySet.setPropertyValue("modelPath", initialQuerySet.
					getPropertyValue("modelPath"));
		newV5QuerySet.setPropertyValue("expressionLocale", initialQuerySet.
					getPropertyValue("expressionLocale"));
		
		// add the one side query from the initial query to this query
		SQLRelation relation = getJoinOpSide(node, PROP_ONE_SIDE_JOIN_KEY );
		
		String relationName = relation.getName();
		V5Query initialOneSideSubquery = initialQuerySet.getV5Query(relationName);
		V5Query expandedOneSideSubquery = expandedQuerySet.getV5Query(relationName);
		
		newV5QuerySet.addChild( nf.deepCopyNode(initialOneSideSubquery) );
		
		// add all the subqueries that get referenced in the onside subquery
		Set<String> allSubQueriesString = new HashSet<String>();
		// Names are collected into a set, so a subquery used several times is copied once.
		expandedOneSideSubquery.getAllSubQueryNames(allSubQueriesString, expandedQuerySet, environment );
		
		for( String subQueryString : allSubQueriesString ) {
			V5Query initialQuery = initialQuerySet.getV5Query(subQueryString);
			V5Query clonedSubQuery = (V5Query)nf.deepCopyNode(initialQuery);
			newV5QuerySet.addChild(clonedSubQuery);
		}
	
		// The sub environment must use the outer metadata connection so that model references in
		// the copied queries bind the same way.
		subPlanEnv.setMetdataConnection(environment.getMetadataConnection());
	}

    /**
     * Add the applicable filters to the 1-side query. A filter with parameters
     * makes the root query set non-reusable.
     * @param environment 
     */
	protected static void applyQueryFiltersToOneSide(V5Query v5Query, List<IXQEQueryNode> applicableFilters, PlanningEnvironment environment) {
		
		// Each applicable filter node is added to v5Query. A filter with SQL or V5 parameters also
		// flags the root query set as non-reusable.
		for( IXQEQueryNode detailFilter : applicableFilters ) {
			if( hasParameters( detailFilter ) ) {
				IXQEQueryNode rootNode = environment.getRoot();
				if( rootNode.getType() == V5NodeTypeEnum.QUERYSET ) {
					((V5QuerySet)rootNode).setNonReusable(true); 
				}
			}

			v5Query.addChild( detailFilter );  
		}
	}

	/**
	 * True when the filter contains any SQL or V5 parameter node.
	 */
	private static boolean hasParameters(IXQEQueryNode filter) {
		
		int[] parmTypes = new int[] { SQLNodeTypeEnum.SQLPARAMETER, V5ExpNodeTypeEnum.V5_EXP_PARAMETER };  
		List<IXQEQueryNode> filterParms = filter.getDescendantsOfTypesOrdered(parmTypes, false);
		
		if( filterParms != null && filterParms.size() > 0 ) {
			return true;
		}	
		return false;
	}

	/**
	 * Copies the query's detail filters that refer only to the 1-side into new detail filters for
	 * the 1-side subquery. Filters with an unresolved master-detail link parameter are skipped.
	 * When trimming is enabled, each original filter is also flagged with the 1-side object.
	 * Returns an empty list when the query has no detail filters.
	 */
	public static List<IXQEQueryNode> getApplicableFilters(IXQEQueryNode node,
			XQENodeFactory nodeFactory, List<IXQEQueryNode> joinKeysOneSideQS, PlanningEnvironment environment) {
		List<IXQEQueryNode> applicableFilters = new ArrayList<IXQEQueryNode>();
		RQPQuery rqpQuery = (RQPQuery) node.getAncestorOfCategory(RQPNodeTypeEnum.RQPQUERY);
    	RQPDetailFilterList filters = rqpQuery.getDetailFilterList();
    	
    	if( filters == null ) {
    		return applicableFilters;
    	}
    	
		Object oneSideQS  = getOneSideQS(node, joinKeysOneSideQS, environment);
		Object oneSideUnwoundQS  = getOneSideQSUnwound(node);  // query subjects from the queryItems that make-up the QS or its Shortcut.

		for (IXQEQueryNode filter : filters.getChildren()) {
			// A filter qualifies only when it has at least one reference and every reference is to
			// the 1-side.
			boolean applyFilter = allModelReferencesFromOneSide(filter,  oneSideQS, oneSideUnwoundQS, environment );
			if (applyFilter) {
				if (hasMasterDetailLinkParameterUnresolved(filter, environment)) {
					continue;
				}
				// create a new detail filter
				V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory
						.createNode(V5NodeTypeEnum.DETAILFILTER);
				IXQEQueryNode fexpr;
				// For a DETAILFILTER only its expression is copied, so the new wrapper does not
				// hold a nested detail filter.
				if( filter.getType() == V5NodeTypeEnum.DETAILFILTER ) {
					fexpr = nodeFactory.deepCopyNode(filter.getChild(0));
				} else {
					fexpr = nodeFactory.deepCopyNode(filter);
				}
				detailFilter.addChild(fexpr);
				applicableFilters.add(detailFilter);
				// Validation is skipped for the copied filters.
				detailFilter.setPropertyValue("doNotValidate", Boolean.TRUE);
				
				replaceRQPDataItemRefsWithReferencedExpression(environment,
						oneSideQS, filter, fexpr);
				
				
				// The filter is copied to the 1-side query. If the one side can be trimmed,
				// removeOneSideIfPossible() uses this property to detach the original filter.
				if( environment.getMultiRequestContext().
						fetchBooleanConfiguration(CONFIG_FJOTRIMONESIDE, true) ) {
					filter.setPropertyValue(FJODETACHFILTERFORTRIMMING, oneSideQS);
				}
			}
		}
		return applicableFilters;
	}

	/**
	 * Replace all RQPDataItemRef under the detail filter node with the referenced 
	 * expression for the specified 1-Side. The replaced nodes will be used in the
	 * filter for 1-Side.
	 */ 
	public static void replaceRQPDataItemRefsWithReferencedExpression(PlanningEnvironment environment,
			Object oneSideQS, IXQEQueryNode filter, IXQEQueryNode fexpr) {
		
		// replace the RQPDataItemRef nodes in the filter based on the queryItem/queryItems that are included on the 1-side
		
		List<IXQEQueryNode> refs1 = fexpr.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, true );
		// refs1 holds the references in the copy and refs2 those in the original. The copy has the
		// same shape, so the j-th entries correspond. Both lists are taken before any node is
		// exchanged.
		List<IXQEQueryNode> refs2 = filter.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, true );
		//check the number of ref nodes before we start manipulate the tree
		if( refs1.size() > 0 ) {
			int j = 0;
			IMetadata qs = (IMetadata)oneSideQS;
			// Query items are listed from the shortcut's target query subject.
			if( MetadataType.isShortcut(qs) ) {
				qs = RQPUtilities.getShortcutTarget((IShortcut)oneSideQS);
			}			

			//check query items in the 1-Side to find which one is referenced by the filter
			List<IMetadata> queryItems = ((IQuerySubject)qs).getQueryItemsAndMeasures();
			for( IXQEQueryNode r : refs1 ) {
				RQPDataItem di = ((RQPDataItemRef)refs2.get(j)).getReferencedItem();
				for (IMetadata qi : queryItems) {
					// Matches the referenced data item to the 1-side query item whose generated
					// unique alias equals its name. A reference with no match is left unchanged.
					if(!RQPNameGenerator.generateUniqueAliasQueryItem(qi).equals(di.getName()) ) {
						continue;
					}
					if (MetadataType.isShortcut((IMetadata)oneSideQS)) {
						IQuerySubject querySubject = ((IQueryItem)qi).getQuerySubject();
						((IAccessedViaShortcut)querySubject).setShortcut((IShortcut)oneSideQS);
				     }
					XQENodeFactory nodeFactory = environment.getNodeFactory();
					IXQEQueryNode expr = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
					((V5BoundModelIdentifier)expr).setMetadata(qi);

					// The reference in the copy is replaced by a bound model identifier for the
					// query item; the original filter is not changed.
					r.exchange(expr);
					break;
				}
				// j advances for every reference, matched or not, to keep the pairing with refs2.
				j++;
			}
		}
	}

    /**
     * Check if the expression is referencing the 1-Side of the relationship.  
     * @param expr the expression
     * @param oneSideQS the 1-side of the relationship
     * @return true if correct, false if not
     */
    protected static boolean allModelReferencesFromOneSide(IXQEQueryNode expr, Object oneSideQS, Object oneSideUnwoundQS, PlanningEnvironment env) {
    	// Returns false when the expression has no references. It returns false as soon as one
    	// reference points elsewhere, and true only when every reference matched. Unlike
    	// oneSideReferenced, the query subject is mapped to its shortcut before comparing.
    	List<IXQEQueryNode> ids = getReferences(expr);
    	
		boolean applyFilter = false;
    	
    	//Check if the expression is referencing a relation or a queryItem (or already resolved dataitem)
    	for (IXQEQueryNode id : ids) {
    		if (id.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER ) {
    			V5BoundModelIdentifier modelID = (V5BoundModelIdentifier) id;
    			Object qs = getQSOrShortcut(modelID.getQuerySubject());
    			
    			// Unwinded: select table1.column as columnA from (table1.col1 UNION table2.col1)
    			if (qs.equals(oneSideQS) ||
    					qs.equals(oneSideUnwoundQS) ||
    					(oneSideQS instanceof IQuerySubject && 
    					((IQuerySubject)oneSideQS).getV5UniqueName().equals(getRQPQueryQSName(id)))) {
	    				//found a reference to the 1-Side
	    				applyFilter = true;
	    				continue;
	    			} else {
	    				applyFilter = false;
	    				break;
	    			}
    		} else {
    			// A bound data item reference matches only a join operation's 1-side relation with
    			// the same first name part.
    			V5BoundDataItemReference diRef = (V5BoundDataItemReference)id;
    			String[] nameParts = diRef.getNameParts();
    			if (oneSideQS instanceof SQLRelation) {
    				SQLRelation relation = (SQLRelation)oneSideQS;
    				if (nameParts[0].equals(relation.getName())) {
    					applyFilter = true;
    					continue;
    				}
    			}
    			applyFilter = false;
    			break;
    		}
    	}
		return applyFilter;
    	
	}

	/**
	 * Reads the QSNAME property of the enclosing RQPQuery. Returns null when there is none, and
	 * comparisons with null never match.
	 */
	private static String getRQPQueryQSName(IXQEQueryNode id) {

		RQPQuery rqpQuery = RQPQuery.getRQPQuery(id);
		if( rqpQuery == null ) {
			return null;
		}
		String qsName = (String) rqpQuery.getPropertyValue("QSNAME");
		return qsName;
	}


	/**
	 * Collects bound model identifiers and bound data item references below parent, adding those
	 * reachable through RQP data item references by recursing into each referenced item. The new
	 * identifiers are appended unless the list already contains all of them.
	 */
	private static List<IXQEQueryNode> getReferences(IXQEQueryNode parent ) {
		int[] types = new int[] { 
				V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, // reference to existing queryItem 
				V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE  // reference to a query in the original query
		};
		
		List<IXQEQueryNode> ids = parent.getDescendantsOfTypesOrdered(types, false);
		List<IXQEQueryNode> refs = parent.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, false );
		for (IXQEQueryNode ref : refs) {
			RQPDataItem di = ((RQPDataItemRef)ref).getReferencedItem();
			// An RQP data item reference that cannot be resolved is an internal error.
			if( di == null ) {
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Can't find expression of the reference " + ((RQPDataItemRef)ref).getQueryName() + "." +((RQPDataItemRef)ref).getName());
			}
			List<IXQEQueryNode> idsFromRefs = getReferences(di);
			if( idsFromRefs != null && !ids.containsAll(idsFromRefs) ) {
				ids.addAll( idsFromRefs );
			}
		}
		return ids;
	}
	
	/**
	 * The dataset is expected as the only DATASET child of the executed query set; otherwise null
	 * is returned.
	 */
	protected static RSAPIDataset getDataset( V5QuerySet v5QuerySet ) {
		IXQEQueryNode[] results = v5QuerySet.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
		if( results != null && results.length == 1 ) {
			RSAPIDataset dataset = (RSAPIDataset) results[0];
			return dataset;
		}
		return null;
	}
	
	/**
	 * Parameters still unresolved after planning the subquery raise UnresolvedParameterException
	 * for the outer request, carrying the subquery's query set.
	 */
	protected static void throwErrorForUnresolvedParameters(PlanningEnvironment environment,
			RequestEnvironment subReqEnv, V5QuerySet v5QuerySet) {
		
		Parameters parameters = subReqEnv.getRequestParameters();
		if (parameters.hasUnresolvedParameters()) {
			throw new UnresolvedParameterException(
					environment.getExecutionEnvironment().getRequestEnvironment(), v5QuerySet, parameters  ); 
		}
	}

	protected static void addSQLFeedbackForValidate(PlanningEnvironment environment,
			V5QueryResultDefinition v5QueryResultDefiniton) {
		
		/*
		 * When validating at information level, request the Norbevia and native command text
		 * of the filter join optimization subquery.
		 */
		RequestEnvironment reqEnv = environment.getExecutionEnvironment().getRequestEnvironment();
		if ("validate".equals(reqEnv.getOperationName()) && 
				reqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT) {
			v5QueryResultDefiniton.addQueryFeedback("NorbeviaCommandText");
			v5QueryResultDefiniton.addQueryFeedback("nativeCommandText");
		}
	}

	/**
	 * Admits a join only when its filter type is set and is neither none nor flexible, every
	 * comparison in its predicate is an equality, and every logical operator is AND. Ranges and
	 * key lists can only stand in for equality matches combined with AND.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		
    	IRelationship.JoinFilterType jft =  
				(IRelationship.JoinFilterType)node.getPropertyValue(JOIN_FILTER_TYPE);
		// Fail if there is no join filter type or it is none or flexible
		if( jft == null || jft == IRelationship.JoinFilterType.FILTER_TYPE_NONE || jft == IRelationship.JoinFilterType.FILTER_TYPE_FLEXIBLE ) {
			return false;
		}
		SQLJoin join = (SQLJoin)node;
		List<IXQEQueryNode> exprs = 
			join.getPredicate().getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP, true);
		// Any other comparison, for example a less-than, rejects the join.
		for( IXQEQueryNode compareExpr : exprs ) {
			int subtype =((V5ComparisonExpression)compareExpr).getSubType();
			if( subtype != V5ComparisonExpression.SUBTYPE_EQUAL ) {
			// apply will not run for this join, so the markers must be removed here.
			extractTNodesFromTree(node); // these nodes will never get extracted
				nagFJONotApplied(node, environment, 0, XQEMessageKeys.PLN_FJONonEquiJoinRelationship);
				return false;
			}
		}
		
		// OR or NOT anywhere in the predicate rejects the join.
		exprs = join.getPredicate().getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP, true);
		for( IXQEQueryNode logicalExpr : exprs ) {
			int subtype =((V5LogicalExpression)logicalExpr).getSubType();
			if( subtype != V5LogicalExpression.SUBTYPE_AND ) {
			extractTNodesFromTree(node); // these nodes will never get extracted
				nagFJONotApplied(node, environment, 0, XQEMessageKeys.PLN_FJONonLogicalAND);
				return false;
			}
		}
		
		return true;
	}
	
	
	/* Was the join created for a Join operation.
	 * 
	 * @param node the join node
	 * @return true if the join was created for a join operation
	 */	
	public static boolean joinCreatedForJoinOperation( IXQEQueryNode node ) {
		
		// Only the presence of the property matters, not its value.
		boolean createdForJoinOperation = 
			(node.getPropertyValue("createdForJoinOperation") != null);
		return createdForJoinOperation;
	}
	
	/**
	 * Insert a T node above each join key of the join expression, marking it as
	 * a key of the 1-side or of the many side of the relationship.
	 * @param environment
	 * @param relationship
	 * @param joinExpr
	 */
	public static void markJoinKeysForFilterJoinOptimization( PlanningEnvironment environment,
			IRelationship relationship, IXQEQueryNode joinExpr ) {
		
		//the filter needs to be applied to the many side. Relationship is used to identify the 1-side
		IMetadata oneSideQS;
		// Picks the 1-side from the cardinalities. With left 1..1 and right 0..n the left object
		// is the 1-side; when neither the left side is 0..1/1..1 nor the right side is 0..n/1..n,
		// the right object is.
		if (  relationship.getLeftCardinality() == IRelationship.Cardinality.ZERO_ONE ||
		      relationship.getLeftCardinality() == IRelationship.Cardinality.ONE_ONE ||
			  relationship.getRightCardinality() == IRelationship.Cardinality.ZERO_MANY ||
			  relationship.getRightCardinality() == IRelationship.Cardinality.ONE_MANY ) {
			oneSideQS = relationship.getLeftRefObject();
		} else {
			oneSideQS = relationship.getRightRefObject();
		}    			 

		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
		// join keys could be on the queryItem or expression
		List<IXQEQueryNode> ids = joinExpr.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);  
		for (IXQEQueryNode id : ids) {
			V5MultiPartIdentifier modelID = (V5MultiPartIdentifier) id;
			Object qs = null;

			// An identifier naming a query item of the 1-side belongs to it directly; otherwise
			// the identifier is bound to find its query subject, or the shortcut it was reached
			// through.
			if( MetadataContext.isQSforQIName(oneSideQS, modelID.getIdentifier() ) ) {
				qs = oneSideQS;
			} else { 					
				qs = getQSOrShortcut(V5BoundModelIdentifier.getQuerySubject( environment, modelID.getIdentifier() ));
			}
			RQPTNode tnode = (RQPTNode)nodeFactory.createNode(RQPNodeTypeEnum.RQPTNODE);
			// Every identifier gets a marker; those whose query subject differs from the 1-side
			// are marked as many-side keys.
			if( qs.equals(oneSideQS) ) {
				tnode.setPropertyValue(PROP_ONE_SIDE_JOIN_KEY, true);
				tnode.setPropertyValue(PROP_ORIGINAL_ONESIDE_QS, oneSideQS);  // original qs of the one side
				tnode.setPropertyValue(PROP_ONE_SIDE_JOIN_KEY_VALUE, modelID);
			} else {
				tnode.setPropertyValue(PROP_MANY_SIDE_JOIN_KEY, true);
			}

			// The T node becomes the identifier's parent. getJoinKeys and getOneSideQSUnwound read
			// the markers later, and extractTNodesFromTree removes them.
			modelID.insertParent(tnode);
		}
	}
	
	/**
	 * Get the relation of the one side or many side of a join
	 * created for a join operation.
	 * @param join 
	 * @param oneOrManyProp the one side or many side property
	 * @return
	 */
	private static SQLRelation getJoinOpSide(IXQEQueryNode join, String oneOrManyProp ) {
		
		// Only T nodes that are direct children of the join are searched. The first one carrying
		// the property supplies its first child as the relation; null when none does.
		IXQEQueryNode[] tnodes = join.getChildrenOfTypeOrdered(RQPNodeTypeEnum.RQPTNODE);
		for( IXQEQueryNode tnode : tnodes ) {
			if( tnode.getPropertyValue( oneOrManyProp ) != null ) {
				return (SQLRelation)tnode.getChild(0);
			}
		}
		return null;
	}
	
	/**
	 * Set properties on join
	 * @param environment
	 * @param sqlJoin 
	 * @param relationship
	 */
	public static void setJoinFilterProperties(PlanningEnvironment environment,
			SQLJoin sqlJoin, IRelationship relationship) {
		
		// Stores the relationship for getLeftRightNames, then applies the relationship's filter
		// type and advanced properties.
		sqlJoin.setPropertyValue("joinRelationship", relationship );

		setJoinFilterProperties(environment, sqlJoin, 
				relationship.getJoinFilterType(), relationship.getFJOAdvancedProperty());
	}
	
	/**
	 * Set filter join optimization properties on join
	 * @param environment
	 * @param join
	 * @param joinFilterType
	 * @param fjoAdvanced
	 */
	public static void setJoinFilterProperties(PlanningEnvironment environment,
			SQLJoin join, IRelationship.JoinFilterType joinFilterType, String fjoAdvanced ) {
		
		// NONE is never stored. passesNodeCondition treats a missing type like NONE.
		if (joinFilterType != IRelationship.JoinFilterType.FILTER_TYPE_NONE) {
			join.setPropertyValue(JOIN_FILTER_TYPE, joinFilterType);
		}

		if( fjoAdvanced != null ) {
			// A macro in the advanced string is expanded before parsing.
			if (MacroExpander.isMacro(fjoAdvanced)) {
				MacroExpander me = new MacroExpander();
				fjoAdvanced = me.expand(null, environment,
						fjoAdvanced);
			}
			
			Properties props = new Properties();
			if (fjoAdvanced != null && !fjoAdvanced.isEmpty()) {
				try {
					String propertyValue = null;			

					// for each pairs, join filter type, filter required, absolute limit, percentage limit
					fjoAdvanced = fjoAdvanced.replaceAll("[,;]", "\n").toUpperCase();
					InputStream inStream = new ByteArrayInputStream(fjoAdvanced.getBytes("UTF-8"));
					props.load(inStream);
					
					// A filter type in the advanced string overrides the one given by the caller.
					propertyValue = props.getProperty(JOIN_FILTER_TYPE_UPPERCASE);
					if( propertyValue != null ) {
						joinFilterType = IRelationship.JoinFilterType.toJoinFilterType(propertyValue);
						join.setPropertyValue(JOIN_FILTER_TYPE, joinFilterType);
					}
				    
					propertyValue = props.getProperty(PROP_FILTER_REQUIRED_UPPERCASE);
				    if( propertyValue != null ) {
				    	// Boolean.valueOf ignores case, so the upper-cased TRUE reads as true and
				    	// any other text as false.
				    	join.setPropertyValue(PROP_FILTER_REQUIRED, Boolean.valueOf(propertyValue));
				    }

					propertyValue = props.getProperty(PROP_ABSOLUTE_LIMIT_UPPERCASE);
					if (propertyValue != null) {
						join.setPropertyValue(PROP_ABSOLUTE_LIMIT, Integer.valueOf(propertyValue));
					}
										 
					propertyValue = props.getProperty(PROP_PERCENTAGE_LIMIT_UPPERCASE);
					if( propertyValue != null ) {
						join.setPropertyValue(PROP_PERCENTAGE_LIMIT, Integer.valueOf(propertyValue));
					}

				} catch (UnsupportedEncodingException e) {
					// Ignore UnsupportedEncodingException
				} catch (IOException e) {
				}
			}
		}
	} 

	/**
	 * Returns the relationship's filter type, overridden by a type in its advanced properties.
	 */
	public static IRelationship.JoinFilterType getJoinFilterType( PlanningEnvironment environment, IRelationship relationship  ) {
		IRelationship.JoinFilterType joinFilterType = relationship.getJoinFilterType();
		String fjoAdvanced = relationship.getFJOAdvancedProperty();
		
		if( fjoAdvanced != null ) {
			// A throwaway join is used only to reuse the advanced-property parsing.
			SQLJoin join = new SQLJoin();
			setJoinFilterProperties(environment, join, joinFilterType, fjoAdvanced) ;
			IRelationship.JoinFilterType jftFromAdvancedProperties =
			    (IRelationship.JoinFilterType)join.getPropertyValue(JOIN_FILTER_TYPE);
			if( jftFromAdvancedProperties != null) {
				joinFilterType = jftFromAdvancedProperties;
			} 
		}
		return joinFilterType;
	}
	
	/**
	 * Check to see if master-detail link parameter is in the filter and if it has been resolved
	 * @param filter
	 * @param environment
	 */	
	protected static boolean hasMasterDetailLinkParameterUnresolved(IXQEQueryNode filter, PlanningEnvironment environment ) {
	
		// Each SQL parameter in the filter is looked up by name among the request parameters. The
		// first master-detail link parameter that is not yet resolved makes the result true.
		boolean hasMasterDetailLinkParameterUnresolved = false;
		Parameters parameters = environment.getExecutionEnvironment().getRequestEnvironment().getRequestParameters();
	    List<IXQEQueryNode> sqlParameters = filter.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLPARAMETER, false);
	    for (IXQEQueryNode p : sqlParameters ) {
	    	Parameter parameter = parameters.getParameter(((SQLParameter)p).getName());
	    	if( parameter.isMasterDetailLinkParameter() && !parameter.isResolved() ) {
	    		hasMasterDetailLinkParameterUnresolved = true;
	    		break;
	    	}
	    }
		return hasMasterDetailLinkParameterUnresolved;
	}

}
