/*
 * Builds and queries one node of a relational query plan tree. Its children are typed lists
 * (projections, group-by, sort, detail and summary filters, subqueries, joins, a fact manager);
 * getOrCreateList and getFirstChildByType create them lazily and find them, and most flags are
 * stored as string-keyed entries in the node's property map. Subqueries get generated names and
 * are inserted into a single subquery list. getSubquery finds them by name in that list, in nested
 * plain queries, and in range variables of an SQL from clause. Sibling subqueries share state
 * through their parent query, which stores the lowest-level summary query and the double-counting
 * summary query by name, not by reference. findProjection builds a name cache once a projection
 * list is large, and addToProjectionList keeps that cache current after it exists.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.IOutputList;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLFromClause;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueAnalyticFunction;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Plan node for a query. Typed variants are created through the node factory with their own type
 * codes, and the predicates below such as isSummarizedQuery branch on getType.
 */
public class RQPQuery extends RQPNode 
{
	/**
	 * Keys into the node's property map. Several setters below store Boolean true, and their
	 * getters only test whether the key is present.
	 */
	public static final String PROP_STRING_NAME = "name";
	public static final String DEFAULT_TABULAR_QUERY_NAME = "TQ0";
	public static final String PROP_COMPUTEDJOINPLAN = "computedJoinPlan";
	public static final String PROP_ASVIEW_SUBQUERY_GENERATION = "asViewSubqueryGeneration";

	public static final String PROP_STRING_NUM_TIMES_REFERENCED = "numTimesReferenced";

	// The name of this property is misleading. It should really be PROP_STRING_IS_FOR_MODEL_QUERY_WITH_DETERMINANTS,
	// because it's for any model query: as_view or auto_index with determinants.
	public static final String PROP_STRING_IS_FOR_ASVIEW_MODELQUERY = "isForAsViewModelQueryWithDeterminants";

	/**
	 * Stored on the parent query and holds the name of the chosen summary query, so every read
	 * resolves it again through getSubquery.
	 */
	private static final String PROP_LOWEST_LEVEL_SUMMARYQUERY = "lowestLevelSummaryQuery";
	/**
	 * Also stored on the parent query as a name; isSummaryQueryToAvoidDoubleCounting compares what
	 * it resolves to with this node.
	 */
	private static final String PROP_AVOID_DOUBLECOUNTING_SUMMARYQUERY = "avoidDoubleCountingSummaryQuery";
	private static final String PROP_CANREWRITEASWINDOWEDAGGREGATES = "canRewriteAsWindowedAggregates";

	public static final String PROP_QUERY_SUBJECTS = "querySubjects";
	
	private static final String PROP_SUBQUERY_FOR_SUMMARYFILTERS = "isSubqueryForSummaryFilters";
	
	private static final String PROP_SUBQUERY_TO_AVOID_DOUBLE_COUNTING = "isSubqueryToAvoidDoubleCounting";
	
	// The rqp query for determinant query subject takes the model query name from IDataSource instead of V5Query 
	// to make sure the real query name is used on the generated SQL by SQL2SQL
	public static final String PROP_STRING_IS_FOR_DETERMINANT_QUERYSUBJECT = "ISFORDETQS";  
	
	public static final String PROP_STRING_QUERYSUBJECT_NAME = "QSNAME";  
	
	// A query project a DI with same name from two folders or tables. 
	// Example: select CUSTOMER_GROC."CUST_INST_ID" as CUSTINSID, CUSTMER_DEPT."CUST_INST_ID" as CUSTINSID from ...
	// CUSTINSID is the name of the two DIs
	// For the second folder or table, we need to check if this duplicate DI name is used as filter or order column
    // Example 1: select CUSTOMER_GROC."CUST_INST_ID" as CUSTINSID, CUSTMER_DEPT."CUST_INST_ID" as CUSTINSID, ... from ...
	//            join CUSTOMER_DEPT on ... and  CUSTMER_DEPT."CUST_INST_ID" = 10;
	// Example 2: select CUSTOMER_GROC."CUST_INST_ID" as CUSTINSID, CUSTMER_DEPT."CUST_INST_ID" as CUSTINSID, ... from ...
	//            join CUSTOMER_DEPT on ... and  CUSTMER_DEPT.CUSTINSID = 10;
	// Example 3: select CUSTOMER_GROC."CUST_INST_ID" as CUSTINSID, CUSTMER_DEPT."CUST_INST_ID" as CUSTINSID, ... from ...
	//            join CUSTOMER_DEPT on ... and  CUSTINSID = 10;
	// When referenced this way the qualifier is dropped so we cannot find them through the default referral.
	// So I assume that this inter-querysubject reference with different data item names are referenced
	// by this prop since they just want the reference of IDataItem of another query subject, this is the first default 
	// referral workaround. But referral is not enought in that CQE will not find these references 
	// because it relies on query's property, 
	// so I set this map in the RQPquery and pass it to the V5Query in the process of locating the DI 
	public static final String PROP_FILTER_ON_UNPROJECTEDITEM = "filterOnUnProjectedItem";

	/**
	 * These markers are set to Boolean true. isFactQuery only tests presence, while the bridge
	 * getters compare the stored value with Boolean.TRUE by identity, which the autoboxed true
	 * from the setters satisfies.
	 */
	public static final String PROP_ISFACTQUERY = "isFactQuery";
	public static final String PROP_ISBRIDGEQUERY = "isBridgeQuery";
	public static final String PROP_ISBRIDGEDATASTREAM = "isBridgeDataStream";
	public static final String PROP_ISBRIDGETABULARQUERY = "isBridgeTabularQuery";
	public static final String PROP_ISBRIDGESUMMARYFILTERQUERY = "isBridgeSummaryFilterQuery";

	public static final String PROP_BOOL_HASSUMMARYFILTER_AFTER_STITCH = "hasSummaryFilterAfterStitch";
	public static final String				PROP_FOR_IN_EXPRESSION							= "forINExpression";
	public static final String				PROP_QUERY_REF_IN_IN_EXPRESSION									= "queryRefInINExpression";

	public static final String PROP_OBJECT_REF_RMOPERATIONQUERY = "RmOperationQuery";
	

	public static final String PROP_OBJECT_REF_V5QUERY = "v5ref";

	public static final String PROP_JOINSELECTIONISCONTEXTSENSITIVE = "joinSelectionIsContextSensitive";
	/**
	 * Property set to (boolean)true if it's the as_view model query.
	 */
	public static final String PROP_ASVIEW_MODEL_QUERY = "asViewModelQuery";
	
	public static final String PROP_MERGED_QUERY = "mergedQuery";
	
	public static final String PROP_BOOL_IS_LEAF_SUBQUERY = "leafSubQuery";
	
	public static final String PROP_BOOL_HAS_UDF_FUNCTION = "hasUDFFunction";
	public static final String PROP_BOOL_FROM_SPLIT = "createdFromSplit";
	
	public static final String PROP_JOINS_FOR_FACT_STREAM = "joinsForFactStream";
	public static final String PROP_JOINS_FOR_BRIDGE = "joinsForBridge";
	
	/**
	 * Null until addToOriginalFolders adds the first folder, and getOriginalFolders returns null
	 * until then. It lives in a field, not in the property map.
	 */
	private Set<IMetadata> originalFolders = null;
	
	/**
	 * Holds whatever list the setter receives; the setter stores the caller's list as is and the
	 * getter returns that same reference.
	 */
	private List<IMetadata> allJoinsForOuterMostQuery = null;

	public static final String STR_NEW_PROJECTION_NAME = "dataItem";

	// query, summary query, footer query, tabular query
	private static final int[] QUERY_TYPES = 
		{ 
			RQPNodeTypeEnum.RQPQUERY, 
			RQPNodeTypeEnum.RQPSUMMARYQUERY, 
			RQPNodeTypeEnum.RQPFOOTERQUERY, 
			RQPNodeTypeEnum.RQPTABULARQUERY
		};

	//Property to denote if this is for a QRDReportSpec
	public static final String PROP_IS_REFERENCED_BY_QRD = "isReferencedByQRD";


	//Property to denote that this is the query subject. This is only added to the query subject. 
	//The query that represent a query subject for fqd will have this property
	public static final String PROP_SQS_OWNER = "sqsOwner";
	
	// Property to denote that we didn't create this as an sqs, but gather all details because we couldn't
	// create pure SQS.
	 public static final String PROP_BOOL_COMPLEX_SQS = "complexSQS";
	 
	//Property to denote if the lowest level SQ needs to be recrated
	private static final String RECREATE_LLSQ="recreateLLSQ";
	
	/**
	 * Read as true when the key was never set.
	 */
	private static final String CANREWRITEFROMLLSQ="canRewriteInTermsOfLLSQ";
	
	/**
	 * Maps a queried node to the string "isTrue" or "isFalse", so hasReferencesToQuery can tell a
	 * cached answer from an absent entry.
	 */
	private static final String REFERENCED_QUERIES = "referencedQueries";

	/**
	 * Name-to-projection cache that findProjection creates only for projection lists longer than
	 * MAXPROJ.
	 */
	private static final String PROJECTIONS = "projections";
	
	 /**
     * Property set to true for the query that evaluates a module local cache. 
     * It's to make sure we don't re-evaluate it.
     */
    public static final String PROP_EVALUATE_MODULE_LOCAL_CACHE = "evaluateModuleLocalCache";

	public static final String PROP_ANALYTIC_SUBQUERY = "analyticSubquery";

	private static final String PROP_BOOL_ISSUBQUERY_FOR_CALCS = "subqueryForCalcs";

	private static final String PROP_BOOL_ISSUBQUERY_FOR_CALCS_QS = "subqueryForCalcsQS";

	@Override
	public int getType() {
		return RQPNodeTypeEnum.RQPQUERY;
	}

	public void setComputedJoinPlan(boolean b) 
	{
		setPropertyValue(PROP_COMPUTEDJOINPLAN, b);
	}

	/**
	 * An unset property reads as false.
	 */
	public boolean getComputedJoinPlan() 
	{
		Boolean b = (Boolean) getPropertyValue(PROP_COMPUTEDJOINPLAN);
		return (b == null) ? false : b;
	}

	public void setAsViewSubqueryGeneration(boolean b) 
	{
		setPropertyValue(PROP_ASVIEW_SUBQUERY_GENERATION, b);
	}
	
	public boolean getAsViewSubqueryGeneration() 
	{
		Boolean b = (Boolean) getPropertyValue(PROP_ASVIEW_SUBQUERY_GENERATION);
		return (b == null) ? false : b;
	}
	
	/**
	 * Sets a value that determines if this is the as_view model query or not.
	 * @param b the property value
	 */
	public void setAsViewModelQuery(boolean b) 
	{
		setPropertyValue(PROP_ASVIEW_MODEL_QUERY, b);
	}
	
	/**
	 * Gets the property value that determines if this is the as_view model query or not.
	 */
	public boolean isAsViewModelQuery() 
	{
		Boolean modelQuery = (Boolean) getPropertyValue(PROP_ASVIEW_MODEL_QUERY);
		return (modelQuery == null) ? false : modelQuery;
	}

	/**
	 * Appends to the projection list, creating the list if needed. The name cache exists only
	 * after a large-list lookup in findProjection has built it, so most calls skip the cache
	 * update.
	 */
	public void addToProjectionList(PlanningEnvironment env, RQPDataItem proj) 
	{
		addToListOfType(env, RQPNodeTypeEnum.RQPPROJECTIONLIST, proj);
		// keep the name lookup cache in sync, if one exists
		Map<String, RQPDataItem> projections = (Map<String, RQPDataItem>)getPropertyValue(PROJECTIONS);
		if (projections != null) {
			// A later item with an existing name replaces the earlier cache entry, so cached
			// lookups return the newest item of that name.
			projections.put(proj.getName(), proj);
		}
	}

	public void addToGroupByList(PlanningEnvironment proj, IXQEQueryNode n) 
	{
		addToListOfType(proj, RQPNodeTypeEnum.RQPGROUPBYLIST, n);
	}

	/**
	 * Adds a given node as a sort specification. If the node has an explicit
	 * sort property, it is handed to the sort list as an explicit sort.
	 * @param env Parsing environment
	 * @param sortNode Node to add to the sort list
	 */
	public void addToSortList(PlanningEnvironment env, IXQEQueryNode sortNode) 
	{
		if ( null == sortNode.getPropertyValue( "explicitSort" )){
			addToListOfType(env, RQPNodeTypeEnum.RQPSORTLIST, sortNode);
		}
		else {
			IXQEQueryNode sortList = getOrCreateList(env, RQPNodeTypeEnum.RQPSORTLIST);
			((RQPSortList) sortList).addChildOfExplicitSort(sortNode);
		}
	}

	private void addToListOfType(PlanningEnvironment env,
	                             int listID,
	                             IXQEQueryNode node) {
		IXQEQueryNode childList = getOrCreateList(env, listID);
		childList.addChild(node);
	}

	/**
	 * Only the first child of the given type is reused; a newly created list is appended after the
	 * existing children.
	 */
	public IXQEQueryNode getOrCreateList(PlanningEnvironment env, int listType) {
		IXQEQueryNode list = getFirstChildByType(listType);
		if (list == null) {
			list = env.getNodeFactory().createNode(listType);
			addChild(list);
		}
		return list;
	}
	
	/**
	 * The "refQuery" property names a V5 query, which is resolved through the nearest query-set
	 * ancestor. The result is null when the name is missing or empty, or when there is no such
	 * ancestor.
	 */
	public V5Query getRefV5Query()
	{
		String refquery = (String)getPropertyValue("refQuery");
		if (refquery != null && !refquery.equals("")){
			V5QuerySet v5QuerySet = (V5QuerySet)getAncestorOfType(V5NodeTypeEnum.QUERYSET);
			if (v5QuerySet != null)
				return v5QuerySet.getV5Query(refquery);
		}
		return null;
	}

	
	public boolean isAutoSummaryTRUE ()
	{
		// A query without the property counts as auto-summarized.
		Boolean autoSummary = (Boolean) getPropertyValue("autoSummary");
		if (autoSummary == null)
		{
			return true; //default.
		}
		return autoSummary.booleanValue();
	}
	
	public boolean isAutoSummaryFALSE ()
	{
		return !isAutoSummaryTRUE();
	}


	/**
	 * The three default creators insert at position 0, so the new query comes before any earlier
	 * subquery of its type and the matching getDefault method returns it.
	 */
	public RQPTabularQuery createDefaultTabularQuery(PlanningEnvironment env) {
		return (RQPTabularQuery)
			createQueryAndAddToSubqueryList(env, RQPNodeTypeEnum.RQPTABULARQUERY, true);
	}

	public RQPSummaryQuery createDefaultSummaryQuery(PlanningEnvironment env) {
		return (RQPSummaryQuery)
			createQueryAndAddToSubqueryList(env, RQPNodeTypeEnum.RQPSUMMARYQUERY, true);
	}

	public RQPBridgeTabularQuery createDefaultBridgeTabularQuery(PlanningEnvironment env) {
		return (RQPBridgeTabularQuery)
			createQueryAndAddToSubqueryList(env, RQPNodeTypeEnum.RQPBRIDGETABULARQUERY, true);
	}

	/**
	 * The name is generated before the new node is inserted, so the per-type count in
	 * generateQueryName does not include it.
	 */
	public IXQEQueryNode createQueryAndAddToSubqueryList(PlanningEnvironment env, int type, boolean addAtBeginning) {
		IXQEQueryNode query = env.getNodeFactory().createNode(type);
		((RQPQuery) query).setName(generateQueryName(query.getType()));
		addToSubqueryList(env, query, addAtBeginning);
		return query;
	}
	
	/**
	 * The subquery list is created on first use. addAtBeginning decides between insertion at index
	 * 0 and appending.
	 */
	public void addToSubqueryList(PlanningEnvironment env, IXQEQueryNode query, boolean addAtBeginning)
	{
		RQPSubqueryList subQueries =
			(RQPSubqueryList) getFirstChildByType(RQPNodeTypeEnum.RQPSUBQUERYLIST);
				
		if (subQueries == null)
		{
			subQueries = (RQPSubqueryList) env.getNodeFactory().createNode(RQPNodeTypeEnum.RQPSUBQUERYLIST);
			addChild(subQueries);
		}

		if (addAtBeginning)
			subQueries.addChild(query, 0);
		else
			subQueries.addChild(query);
	}	

	/**
	 * The suggested name is made unique among the current subqueries and replaces any name the
	 * query already has.
	 */
	public void addToSubqueryList(PlanningEnvironment env, IXQEQueryNode query, boolean addAtBeginning, String suggestedName)
	{
		String name = generateUniqueQueryName(suggestedName);
		((RQPQuery) query).setName(name);
		addToSubqueryList(env, query, addAtBeginning);
	}
	
	/**
	 * With no subquery list, or an empty one, the suggestion is returned unchanged. Otherwise a
	 * number is appended to the original suggestion, not to the previous attempt. Example: with
	 * "X" and "X1" taken, "X" tries "X1" and then returns "X2".
	 */
	private String generateUniqueQueryName(String suggestedName)
	{
		RQPSubqueryList subQueries = (RQPSubqueryList)getFirstChildByType(RQPNodeTypeEnum.RQPSUBQUERYLIST);
		if(subQueries == null || subQueries.getNumberChildren() == 0)
			return suggestedName;
		
		Set<String> names = new HashSet<String>();
		for(IXQEQueryNode sq : subQueries.getChildren())
		{
			// Each subquery must be an RQPQuery, and its name is compared exactly, including case.
			RQPQuery queryNode = (RQPQuery)sq;
			names.add(queryNode.getName());
		}

		// numbered suffixes start at 1
		String name = suggestedName;
		for(int i = 1; names.contains(name); ++i)
			name = suggestedName + i;
		
		return name;
	}

	public void setNeedToRecreateLLSQ(boolean b)
	{
		setPropertyValue(RECREATE_LLSQ, b);
	}
	
	public boolean getNeedToRecreateLLSQ()
	{
		Boolean b = (Boolean)getPropertyValue(RECREATE_LLSQ);
		return (b== null)? false : b;
	}

	/**
	 * Builds prefix + number + "_" + this query's name; the prefix comes from the subquery type,
	 * and unknown types get "NOQUERYNAME". Example: this query "Q1" already holds one tabular
	 * subquery named "TQ0_Q1", so the count is 1, "TQ1" is not contained in any subquery name, and
	 * the result is "TQ1_Q1".
	 */
	public String generateQueryName(int queryType) 
	{
		// TODO : this could use a hash table.
		String name=null;
		switch(queryType) 
		{
		case RQPNodeTypeEnum.RQPQUERY:
			name = "RQ";
			break;
		case RQPNodeTypeEnum.RQPSUMMARYQUERY:
			name = "SQ";
			break;
		case RQPNodeTypeEnum.RQPFOOTERQUERY:
			name = "FQ";
			break;
		case RQPNodeTypeEnum.RQPTABULARQUERY:
			name = "TQ";
			break;
		case RQPNodeTypeEnum.RQPBRIDGETABULARQUERY:
			name = "BQ";
			break;
		default:
			name = "NOQUERYNAME";
			}
		
		// The count covers only subqueries of the requested type, but getGeneratedName checks for
		// collisions against subqueries of every type.
		int queryCountByType = 0;  
		if (getSubqueryList() != null) 
		{
			queryCountByType = getSubqueryList().getNumberChildrenOfType(queryType);	
		}
		
		StringBuilder sb = new StringBuilder(getGeneratedName(getSubqueryList(), name, queryCountByType));

		sb.append("_"); 
		sb.append(getName()); 
                
		return sb.toString();
	}
	
	public IXQEQueryNode getSubqueryList()
	{
		return getFirstChildByType(RQPNodeTypeEnum.RQPSUBQUERYLIST);
	}

	public RQPTabularQuery getDefaultTabularQuery() 
	{
		return (RQPTabularQuery)
			getFirstSubqueryByType(RQPNodeTypeEnum.RQPTABULARQUERY);
	}

	public RQPSummaryQuery getDefaultSummaryQuery() 
	{
		return (RQPSummaryQuery)
			getFirstSubqueryByType(RQPNodeTypeEnum.RQPSUMMARYQUERY);
	}
	
	public RQPBridgeTabularQuery getDefaultBridgeTabularQuery() {
		return (RQPBridgeTabularQuery)getFirstSubqueryByType(RQPNodeTypeEnum.RQPBRIDGETABULARQUERY);
	}

	public RQPFactManager getFactManager()
	{
		return (RQPFactManager)getFirstChildByType(RQPNodeTypeEnum.RQPFACTMANAGER);  
	}
	
	public IXQEQueryNode getFirstSubqueryByType(int type) 
	{
		RQPSubqueryList subqueries = 
			(RQPSubqueryList)getFirstChildByType(
				RQPNodeTypeEnum.RQPSUBQUERYLIST);
		if (subqueries == null) 
		{
			return null;
		}
		return subqueries.getFirstChildByType(type);
	}
	
	/**
	 * Searches in three stages: direct subqueries by exact name, then recursively inside direct
	 * children whose node type is the plain query type, then range variables under this query's
	 * SQL from clause. A matching range variable yields its first child of one of QUERY_TYPES. The
	 * result is null if nothing matches.
	 */
	public RQPQuery getSubquery(String name)
	{
		RQPSubqueryList subqList = (RQPSubqueryList) getSubqueryList();
		if ( subqList != null )
		{
			//search shallowly first
			int num = subqList.getNumberChildren();
			for ( int i = 0; i < num; i++ )
			{
				RQPQuery query = (RQPQuery)subqList.getChild(i);
				// Every direct subquery must have a non-null name, because the comparison is
				// called on it.
				if (query.getName().equals(name) )
				{
					return query;
				}
			}
			
			for ( int i = 0; i < num; i++ )
			{
				RQPQuery query = (RQPQuery)subqList.getChild(i);
				// Only plain query children are searched recursively, so names nested inside
				// summary, footer or tabular subqueries are not found at this stage.
				if ( query.getNodeType() == RQPNodeTypeEnum.RQPQUERY)
				{
					query = query.getSubquery(name);
					if ( query != null )
						return query;
				}
			}
		}
		
		//testing are we looking at a SQLRangeVar?
		SQLFromClause fromClause = (SQLFromClause) getFirstChildByType( SQLNodeTypeEnum.SQLFROMCLAUSE );
		if ( fromClause != null )
		{
			List<IXQEQueryNode> rangeVarList = fromClause.getDescendantsOfTypeOrdered(
					SQLNodeTypeEnum.SQLRANGEVAR, false, SQLNodeTypeEnum.SQLSUBQUERY);
			for ( IXQEQueryNode r : rangeVarList )
			{
				SQLRangeVar rv = (SQLRangeVar) r;
				if ( rv.getName().equals(name) ){
					// A range variable with a matching name but no query child is skipped, and the
					// scan continues.
					IXQEQueryNode[] query = rv.getChildrenOfTypes(QUERY_TYPES);
					if ( query.length != 0 )
						return (RQPQuery)query[0];
				}			
			}
		}
		return null;
	}

	public RQPSortList getOrCreateRQPSortList(PlanningEnvironment environment) {
		RQPSortList sortList = (RQPSortList) getFirstChildByType(RQPNodeTypeEnum.RQPSORTLIST);
		if (sortList == null) {
			sortList = RQPSortList.create(environment);
			addChild(sortList);
		}
		return sortList;
	}

	public RQPSummaryQuery getOrCreateDefaultSummaryQuery(PlanningEnvironment environment) {
		RQPSummaryQuery sum = getDefaultSummaryQuery();
		if ( sum == null)
			sum = createDefaultSummaryQuery(environment);
		
		return sum;
	}


	/**
	 * Needs an existing subquery list, because getChildren is called on it directly. Any Boolean
	 * value of the analytic marker, even false, counts as present. Without one, a summary query is
	 * appended at the end of the list and marked.
	 */
	public RQPQuery getOrCreateAnalyticSubquery(PlanningEnvironment environment) {
		IXQEQueryNode[] subQueries = getSubqueryList().getChildren();
		
		for (IXQEQueryNode subQueryNode : subQueries) {
			RQPQuery subQuery = (RQPQuery) subQueryNode;
			
			// Returns the first marked subquery, so at most one is created per query when callers
			// go through this method.
			if (subQuery.getBooleanPropertyValue(RQPQuery.PROP_ANALYTIC_SUBQUERY) != null) {
				return subQuery;
			}
		}
		
		RQPQuery subquery = createSummaryQuery(environment);
		subquery.setPropertyValue(RQPQuery.PROP_ANALYTIC_SUBQUERY, true);
		return subquery;
	}

	public boolean isAnalyticSubquery() {
		return getBooleanPropertyValue(RQPQuery.PROP_ANALYTIC_SUBQUERY) != null;
	}

	public RQPBridgeTabularQuery getOrCreateDefaultBridgeTabularQuery(PlanningEnvironment environment) {
		RQPBridgeTabularQuery biQuery = getDefaultBridgeTabularQuery();
		if (biQuery == null) {
			biQuery = createDefaultBridgeTabularQuery(environment);
		}
		return biQuery;
	}

	/**
	 * Starts from 0 when the count was never set.
	 */
	public void incrementNumReferences()
	{
		int numReferences = getNumReferences();		
		numReferences++;
		setNumReferences(numReferences);
	}
	
	public void setNumReferences(int numReferences)
	{
		setPropertyValue(PROP_STRING_NUM_TIMES_REFERENCED, numReferences);
	}

	public int getNumReferences()
	{
		Integer propVal = getIntegerPropertyValue(PROP_STRING_NUM_TIMES_REFERENCED);
		return propVal == null ? 0 : propVal;
	}

	/**
	 * Detaches the first subquery list; callers should check that one exists.
	 */
	public void removeSubqueryList() 
	{
		detachChild(getSubqueryList());		
	}
	
	/**
	 * Lists longer than this are cached by name in findProjection; lists at or below it are always
	 * scanned linearly.
	 */
	private static final int MAXPROJ = 50;
	
	/**
	 * Looks up a projection by its current name, and returns null if there is no projection list.
	 * A cached entry counts only while its parent is still the projection list, so items wrapped
	 * in an SQLAlias never hit the cache and fall through to the scan. The scan unwraps aliases.
	 * For at most MAXPROJ items it returns the first match; above that it walks every item, fills
	 * the cache and returns the last match.
	 */
	public RQPDataItem findProjection(String name)
	{
		IXQEQueryNode projList = getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
		if ( projList == null )
		{
			return null;
		}
		
		Map<String, RQPDataItem> projections = (Map<String, RQPDataItem>)getPropertyValue(PROJECTIONS);
		if (projections != null) {
			RQPDataItem proj = projections.get(name);
			if (proj != null) {
				if (proj.getParent() == projList) {
					return proj;
				} else {
					// The entry is stale because the item was moved or is wrapped by an alias, so
					// it is dropped and the scan decides.
					projections.remove(name);
				}
			}	
		}
		
		int numProj = projList.getNumberChildren();
		
		RQPDataItem foundProjection = null;
		for ( int i = 0; i < numProj; i++ )
		{
			IXQEQueryNode child = projList.getChild(i);
			
			if ( child.getType() == SQLNodeTypeEnum.SQLALIAS )
			{
				child = child.getChild(0);
			}

			if ( child.getType() == RQPNodeTypeEnum.RQPDATAITEM )
			{

				RQPDataItem proj = (RQPDataItem) child;
				// Example: with 60 projections the first lookup scans all 60 and caches each name.
				// A later lookup of a direct, unwrapped item is then answered from the map.
				if (numProj > MAXPROJ) {
					// for projection lists with more than MAXPROJ items, cache the items by name
					// so later lookups don't have to scan the whole list.
					if (projections == null) {
						projections = new HashMap<String, RQPDataItem>();
						setPropertyValue(PROJECTIONS, projections);
						projections.put(proj.getName(), proj);
					} else {
						projections.put(proj.getName(), proj);
					}
				}
				
				if ( proj.getName().equals(name) )
				{
					foundProjection = proj;
					if (numProj <= MAXPROJ) {
						return foundProjection;
					}
				}
			}
		}
		return foundProjection;
	}

	
	/**
	 * Matches on the original name, not the current unique name, skips footer and header items,
	 * and returns the first match.
	 */
	public RQPDataItem findDetailProjection(String name) {
		IXQEQueryNode projList = getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
		if (projList == null) {
			return null;
		}
		
		for ( int i = 0; i < projList.getNumberChildren(); i++ ) {
			IXQEQueryNode child = projList.getChild(i);
			
			if ( child.getType() == SQLNodeTypeEnum.SQLALIAS ) {
				child = child.getChild(0);
			}

			if ( child.getType() == RQPNodeTypeEnum.RQPDATAITEM ) {
				RQPDataItem proj = (RQPDataItem) child;			
				if (proj.isFooterHeaderItem()) {
					continue;
				}					
				if ( proj.getOriginalName().equals(name) ) {
					return proj;
				}
			}
		}

		return null;
	}

	/**
	 * Returns null when there is no group-by list and an empty array when the list has no
	 * children; hasSameGroupByList treats the two the same.
	 */
	public IXQEQueryNode[] getGroupingItems()
	{
		IXQEQueryNode groupByList = getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
		if ( groupByList == null )
		{
			return null;
		}
		
		return groupByList.getChildren();
	}
	
	public boolean isSummarizedQuery(){
		return (getType() == RQPNodeTypeEnum.RQPSUMMARYQUERY)
		|| ( getType() == RQPNodeTypeEnum.RQPFOOTERQUERY);
	}
	
	public boolean isTabularQuery() {
		return getType() == RQPNodeTypeEnum.RQPTABULARQUERY;
	}

	/**
	 * A join list with no children counts as having no joins.
	 */
	public boolean containsJoins(){
		IXQEQueryNode joins = getFirstChildByType(RQPNodeTypeEnum.RQPJOINLIST);
		return (joins != null && joins.getNumberChildren() > 0);
	}

	
	/**
	 * Unlike createDefaultSummaryQuery, this appends at the end, so an existing default summary
	 * query keeps its first position.
	 */
	public RQPSummaryQuery createSummaryQuery(PlanningEnvironment env){
		return (RQPSummaryQuery)
		createQueryAndAddToSubqueryList(env, RQPNodeTypeEnum.RQPSUMMARYQUERY, false);
	}

	/** looks for a projection item with the same expression and possibly the same valueSet */
	public RQPDataItem getRQPDataItemWithSameExpression(IXQEQueryNode expr, V5ValueSet vs)
	{
		IXQEQueryNode projList = getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
		if ( projList == null )
		{
			return null;
		}
		
		IXQEQueryNode[] children = projList.getChildren();
		
		RQPDataItem rqpDataItem;
		
		for ( int i = 0; i < children.length; i++ )
		{
			if ( children[i].getType() == SQLNodeTypeEnum.SQLALIAS )
			{
				rqpDataItem = (RQPDataItem) children[i].getChild(0);
			}
			else
			{
				rqpDataItem = (RQPDataItem) children[i];
			}
			IXQEQueryNode rqpDataItemExpr = rqpDataItem.getChild(0);
			if ( rqpDataItemExpr.isSameExpression(expr,false) )
			{
				if ( vs == null )
				{
					return rqpDataItem;
				}
				else
				{
					V5ValueSet diValueSet = rqpDataItem.getValueSet(); 
					if ( vs == diValueSet )
					{
						return rqpDataItem;
					}
				}
			}
		}
		
		return null;
	}

	/** looks for a projection item with the same expression */
	public RQPDataItem getRQPDataItemWithSameExpression(IXQEQueryNode expr)
	{
		V5ValueSet vs = null;
		return getRQPDataItemWithSameExpression(expr, vs);
	}

	public RQPProjectionList getProjectionList(){
		return (RQPProjectionList)getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
	}
	
	public RQPSummaryFilterList getRQPSummaryFilterList(){
		return (RQPSummaryFilterList)getFirstChildByType(RQPNodeTypeEnum.RQPSUMMARYFILTERLIST);
	}	
	
	/**
	 * Reuses a projection with an equal expression regardless of its value set. Otherwise it
	 * creates a uniquely named projection, so repeated calls with the same expression add only one
	 * item.
	 */
	public RQPDataItem getRQPDataItem(PlanningEnvironment env, IXQEQueryNode dataItemExpr, String namePrefix) 
	{
		RQPDataItem dataItem = 
			getRQPDataItemWithSameExpression(dataItemExpr);
		if(dataItem == null) 
		{
			dataItem = createProjectionWithUniqueName(env, dataItemExpr, namePrefix);
		}
		return dataItem;
	}
	
	/**
	 * The base name is the bound metadata's name for a model identifier; otherwise it is
	 * namePrefix or, if that is null, "dataItem". The generator then makes it unique within this
	 * query. Properties are copied from the expression node, and a deep copy of the expression is
	 * attached, so the caller's node stays where it is.
	 */
	public RQPDataItem createProjectionWithUniqueName(PlanningEnvironment env, IXQEQueryNode projExpr, String namePrefix)
	{
		String rqpDataItemName;
		if ( projExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
		{
			rqpDataItemName = ((V5BoundModelIdentifier)projExpr).getMetadata().getName();
		}
		else
		{
			if ( namePrefix != null )
			{
				rqpDataItemName = namePrefix;
			}
			else
			{
				rqpDataItemName = STR_NEW_PROJECTION_NAME;
			}
		}


		// find an unused name
		RQPDataItem rqpDataItem = 
			RQPDataItem.create(env, RQPNameGenerator.generateUniqueRQPDataItemName(this, rqpDataItemName));

		rqpDataItem.copyPropertiesFrom(projExpr);
		
		IXQEQueryNode dataItemExprCloned = env.getNodeFactory().deepCopyNode(projExpr);
	    rqpDataItem.addChild(dataItemExprCloned);
		addToProjectionList(env, rqpDataItem);
		return rqpDataItem;
	}
	
	
	/**
	 * On a miss, the new item is named from the template, takes the template's properties and gets
	 * a deep copy of the expression. createRQPDataItem has already added it to the projection
	 * list.
	 */
	public RQPDataItem getRQPDataItem(PlanningEnvironment env, IXQEQueryNode dataItemExpr, RQPDataItem template) {
		RQPDataItem dataItem = 
				getRQPDataItemWithSameExpression(dataItemExpr);
			if(dataItem == null) 
			{
				dataItem = createRQPDataItem(env, template.getName());
				dataItem.copyPropertiesFrom(template);
				dataItem.addChild(env.getNodeFactory().deepCopyNode(dataItemExpr));
			}
			return dataItem;
	}

	
	public RQPProjectionList getOrCreateProjectionList(PlanningEnvironment env){
		return (RQPProjectionList)getOrCreateList(env, RQPNodeTypeEnum.RQPPROJECTIONLIST);
	}
	
	/**
	 * The shortcut-processing flag is refreshed from the environment on every call, even when the
	 * list already existed.
	 */
	public RMQueryList createRMQueryList(PlanningEnvironment env){
		RMQueryList queryList = (RMQueryList)getFirstChildByType(RQPNodeTypeEnum.RMQUERYLIST);
		if (queryList == null){
			queryList = (RMQueryList)env.getNodeFactory().createNode(RQPNodeTypeEnum.RMQUERYLIST);
			addChild(queryList);
		}
		boolean explicitShortcutProcessing = RQPUtilities.getShortcutProcessing(env);
		queryList.setExplicitShortcutProcessing(explicitShortcutProcessing);
		return queryList;
	}
	
	/**
	 * Creates the manager at most once. create(env) runs before the manager is attached, and a
	 * second call does nothing.
	 */
	public void createFactManager(PlanningEnvironment env)
	{
		RQPFactManager manager = (RQPFactManager) getFirstChildByType(RQPNodeTypeEnum.RQPFACTMANAGER); 
		if (manager == null) {
			manager = (RQPFactManager)env.getNodeFactory().createNode(RQPNodeTypeEnum.RQPFACTMANAGER);
			manager.create(env);
			addChild(manager);
		}
	}
	
	public RMQueryList getRMQueryList() {
		RMQueryList queryList = (RMQueryList)getFirstChildByType(RQPNodeTypeEnum.RMQUERYLIST);
		return queryList;
	}
	
	public RQPGroupByList getOrCreateGroupbyList(PlanningEnvironment env){
		return (RQPGroupByList)getOrCreateList(env, RQPNodeTypeEnum.RQPGROUPBYLIST);
	}

	/**
	 * Needs a parent query. The name stored on the parent wins; otherwise the parent's subqueries
	 * are searched. The result of that search is not written back to the property.
	 */
	public RQPQuery getLowestLevelSummaryQuery() {

		//start at the query envelope which has the key backlink
		RQPQuery lowestLevelSQ = getParentRQPQuery().getLowestLevelSummaryQueryProperty();
		if(lowestLevelSQ != null)
			return lowestLevelSQ;
		
		return findExistingLowestLevelSummaryQuery();
		
	}

	/**
	 * Returns the first summarized subquery of the parent that has a non-empty projection list and
	 * passes allOtherSummaryQueriesGroupByListSubsetOf. Because the first passing candidate wins,
	 * subquery order decides between two equally qualified candidates.
	 */
	private RQPSummaryQuery findExistingLowestLevelSummaryQuery() {
		IXQEQueryNode subqueryList = getParentRQPQuery().getSubqueryList();
		
		for( int i = 0; i < subqueryList.getNumberChildren(); ++i) 
		{
			RQPQuery q = (RQPQuery)subqueryList.getChild(i);	
			if ( q.isSummarizedQuery())
			{
				RQPProjectionList projList = q.getProjectionList();
				// the following statement avoids treating a Summary query with no projections as a
				// lowest level summary query
				if (projList != null && projList.getNumberChildren() != 0)
				{
					if(allOtherSummaryQueriesGroupByListSubsetOf((RQPSummaryQuery)q))
							return (RQPSummaryQuery)q;								
				}			
			}
		}

		return null;
	}

	/**
	 * Collects all of the candidate's sibling subqueries, including non-summarized ones, which the
	 * static overload skips.
	 */
	private boolean allOtherSummaryQueriesGroupByListSubsetOf(RQPSummaryQuery summaryQuery)
	{
		RQPQuery rootQuery = summaryQuery.getParentRQPQuery(); //get the root query
		IXQEQueryNode subqueryList = rootQuery.getSubqueryList();
		
		List<RQPQuery> subQueries = new ArrayList<RQPQuery>();
		for( int i = 0; i < subqueryList.getNumberChildren(); ++i) 
		{
			RQPQuery q = (RQPQuery)subqueryList.getChild(i);	
			subQueries.add(q);
		}

		return allOtherSummaryQueriesGroupByListSubsetOf(
				summaryQuery, subQueries);
	}
	
	/**
	 * Returns true only if groupingColumnsAreSubsetOf(summaryQuery) holds for every other
	 * summarized query in the list. The candidate itself is skipped by identity, and an empty
	 * list, or one without other summarized queries, returns true.
	 */
	public static boolean allOtherSummaryQueriesGroupByListSubsetOf(
			RQPSummaryQuery summaryQuery,List<RQPQuery> subQueriesToJoin) {

		for( RQPQuery query: subQueriesToJoin)
		{
			if(query.isSummarizedQuery() && query != summaryQuery)
			{			
				RQPSummaryQuery sq = (RQPSummaryQuery)query;
											
				if(!sq.groupingColumnsAreSubsetOf(summaryQuery))
					return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Reads the name from the parent and resolves it there. If the summary query is renamed after
	 * this is set, the stored name no longer leads to it.
	 */
	public RQPQuery getLowestLevelSummaryQueryProperty(){
		String lowestSQName = (String)getParentRQPQuery().getPropertyValue(PROP_LOWEST_LEVEL_SUMMARYQUERY); 
		if(lowestSQName != null) 
		{		
			return getParentRQPQuery().getSubquery(lowestSQName); 
		}
			
		return null;

	}
	
	/**
	 * Passing null clears the property instead of storing null.
	 */
	public void setLowestLevelSummaryQueryProperty(RQPQuery lowestSQ){
		if(lowestSQ == null)
		{
			getParentRQPQuery().removeProperty(PROP_LOWEST_LEVEL_SUMMARYQUERY);
			return;
		}
		getParentRQPQuery().setPropertyValue(PROP_LOWEST_LEVEL_SUMMARYQUERY, lowestSQ.getName()); 
	}
	
	
	/**
	 * Returns the list, creating it if needed, so the caller can work on the filter's new
	 * container.
	 */
	public IXQEQueryNode addToDetailFilterList(PlanningEnvironment env, IXQEQueryNode filter)
	{
		IXQEQueryNode detailFilterList = getOrCreateList(env, RQPNodeTypeEnum.RQPDETAILFILTERLIST);
		detailFilterList.addChild(filter);
		return detailFilterList;
	}
	
	
	public void addToSummaryFilterList(PlanningEnvironment env, IXQEQueryNode filter){
		IXQEQueryNode summaryFilterList = getOrCreateList(env, RQPNodeTypeEnum.RQPSUMMARYFILTERLIST);

		summaryFilterList.addChild(filter);

	}
	
	/**
	 * * get the list of subqueries of this query that will be joined together into the SQLFromClause
	 * @return list of subqueries
	 */
	public List<RQPQuery> getSubqueriesToJoin()
	{

		List<RQPQuery> subquerySources = getSubquerySources();
		List<RQPQuery> subqueriesToJoin = new ArrayList<RQPQuery>();

		for ( RQPQuery rqpQuery : subquerySources )
		{
			if( rqpQuery.getType() != RQPNodeTypeEnum.RQPSUMMARYQUERY &&
			    rqpQuery.getType() != RQPNodeTypeEnum.RQPFOOTERQUERY	)
			{
				subqueriesToJoin.add(rqpQuery);		
				continue;
			}
			RQPSummaryQuery summaryQuery = (RQPSummaryQuery)rqpQuery;
			boolean hasGroupBy = summaryQuery.hasGroupBy();
			
			if(hasGroupBy || summaryQuery.isAnalyticSubquery())
				subqueriesToJoin.add(rqpQuery);
		}

		return subqueriesToJoin;
	}

	/**
	 * Returns an list of subquery referenced in the filter and projection list plus the subquerylist for calculations
	 * @return list of subqueries
	 */
	public List<RQPQuery> getSubquerySources() {		
		// projection list, detail filter list, summary filter list
		int[] listsToCheck = new int[] {
				RQPNodeTypeEnum.RQPPROJECTIONLIST,
				RQPNodeTypeEnum.RQPDETAILFILTERLIST,
				RQPNodeTypeEnum.RQPSUMMARYFILTERLIST };

		TreeSet<String> queryNames = new TreeSet<String>();

		for (int i = 0; i < listsToCheck.length; i++) {
			IXQEQueryNode listChild = getFirstChildByType(listsToCheck[i]);
			if (listChild != null) {
				@SuppressWarnings("unchecked")
				List<IXQEQueryNode> dataItemRefs = listChild.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, RQPNodeTypeEnum.RQPQUERY);

				for (int j = 0; j < dataItemRefs.size(); j++) {
					RQPDataItemRef dataItemRef = (RQPDataItemRef) dataItemRefs.get(j);
					queryNames.add(dataItemRef.getQueryName());
				}
			}
		}
		
		RQPQuery rootQuery = getParentRQPQuery();
		List<RQPQuery> subquerySources = new ArrayList<RQPQuery>();
		for(String name: queryNames)
			subquerySources.add(rootQuery.getSubquery(name));
		
		IXQEQueryNode subqList = getSubqueryList();
		if(subqList != null) {
			
			// footer and summary queries
			int[] querylists = new int[] {RQPNodeTypeEnum.RQPFOOTERQUERY, RQPNodeTypeEnum.RQPSUMMARYQUERY};
			IXQEQueryNode[] subqs = subqList.getChildrenOfTypes(querylists);
			for(IXQEQueryNode sub: subqs) {
				// contains relies on the list element's equals, and the list may already hold the
				// same subquery found through a reference.
				if(!subquerySources.contains(sub)) {
					IXQEQueryNode summaryFilterList = sub.getFirstChildByType(RQPNodeTypeEnum.RQPSUMMARYFILTERLIST);
					if(summaryFilterList != null) {
						//Summary subquery needs to be merged with parent summary query
						//If no group by, then it's a relational query
						if(null != sub.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST))  {
							subquerySources.add((RQPQuery)sub);							
						}
					}						
				}
			}
		}
		return subquerySources;
 	}
		
	
	/**
	 * The projection gets a unique name generated from preferredName, while preferredName itself
	 * is kept as the original name, which findDetailProjection matches on.
	 */
	public RQPDataItem createRQPDataItem(PlanningEnvironment env, String preferredName) 
	{ 	
		// since query names may change when adding complex data item 
		// this method should not cache tables
		RQPDataItem dataItem =
			RQPDataItem.create(env, RQPNameGenerator.generateUniqueRQPDataItemName(this, preferredName));
		dataItem.setOriginalName(preferredName);
		addToProjectionList(env, dataItem);
		
		return dataItem;
		
	}

	/**
	 * Same pattern as createRQPDataItem, but the name comes from the V5 item's name property, and
	 * the V5 item is passed on to the data item factory.
	 */
	public RQPDataItem createRQPDataItemFromV5DataItem(PlanningEnvironment env, V5DataItem v5DataItem)
	{
		RQPDataItem dataItem = RQPDataItem.create(env, RQPNameGenerator.generateUniqueRQPDataItemName(this, v5DataItem.getNameProperty()), v5DataItem);
		dataItem.setOriginalName(v5DataItem.getNameProperty());
		addToProjectionList(env, dataItem);
		
		return dataItem;
	}

	

	/**
	 * Appended at the end of the subquery list, after any existing subqueries.
	 */
	public RQPFooterQuery createFooterQuery(PlanningEnvironment env)
	{
		return (RQPFooterQuery)
		createQueryAndAddToSubqueryList(env, RQPNodeTypeEnum.RQPFOOTERQUERY, false);
	}
	
	
	/**
	 * Resolves the name stored on the parent and compares the result with this node by identity.
	 * The cast requires that the named subquery be a summary query.
	 */
	public boolean isSummaryQueryToAvoidDoubleCounting()
	{
		//start at the query envelope

		String avoidDoubleCountingSQName = (String)getParentRQPQuery().getPropertyValue(PROP_AVOID_DOUBLECOUNTING_SUMMARYQUERY); 
		if(avoidDoubleCountingSQName != null) 
		{		
			RQPQuery q = (RQPSummaryQuery)getParentRQPQuery().getSubquery(avoidDoubleCountingSQName); 
			return (q == this);
		}
		return false;
	}
	
	
	public void setCanRewriteAsWindowedAggregates(boolean value)
	{
		setPropertyValue(PROP_CANREWRITEASWINDOWEDAGGREGATES, value);
	}
	
	/**
	 * An unset property reads as false; use hasPropertyCanRewriteAsWindowedAggregates to tell
	 * unset from false.
	 */
	public boolean getCanRewriteAsWindowedAggregates()
	{
		Boolean propValue = getBooleanPropertyValue(PROP_CANREWRITEASWINDOWEDAGGREGATES); 
		
		return propValue != null && propValue;
	}

	public boolean hasPropertyCanRewriteAsWindowedAggregates()
	{
		Boolean propValue = getBooleanPropertyValue(PROP_CANREWRITEASWINDOWEDAGGREGATES); 
		
		if(propValue != null) return true;
		else return false;
	}
	
	/** 
	 * Get the querySubject if the query wraps a single querySubject and nothing else
	 * @return the only subquery referenced, or null
	 */
	public RQPQuery getOnlySubquerySourceOfParentQuery() {

		// projection list, detail filter list, summary filter list
		int[] listsToCheck = new int[] {
				RQPNodeTypeEnum.RQPPROJECTIONLIST,
				RQPNodeTypeEnum.RQPDETAILFILTERLIST,
				RQPNodeTypeEnum.RQPSUMMARYFILTERLIST
		};
		RQPQuery rootQuery = getParentRQPQuery();
		RQPQuery subquery =  null;

		for (int i = 0; i < listsToCheck.length; i++) {
			IXQEQueryNode listChild = getFirstChildByType(listsToCheck[i]);
			if (listChild != null) {
				
				// A query cannot be a pure query subject if its filter has a converted join
				// or references query subject other than the one being unwrapped 
				// (auto summary generated group by has a converted joined and doesn't anything else). 
				// i.e.,  joins will cause errors during SQL generation
				IXQEQueryNode filter = (IXQEQueryNode)listChild.getPropertyValue("convertedFromJoinExpr");
				IXQEQueryNode[] modelIds = listChild.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
				if (modelIds.length > 0) {
						// Model identifiers are tolerated only in the detail filter list, and only
						// when each of them sits under the filter recorded in
						// "convertedFromJoinExpr".
						if (filter != null && listsToCheck[i] == RQPNodeTypeEnum.RQPDETAILFILTERLIST) {
								for (IXQEQueryNode modelId : modelIds) {
									if (!modelId.isAncestor(filter)) {
										return null; // Not a pure query subject because R_Q['QSName']has other references
									}
								}
						} else {
							return null; // Not a pure query subject because of model references outside a converted join
						}
				}
				
				IXQEQueryNode[] dataItemRefs = listChild.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
				for (int j = 0; j < dataItemRefs.length; j++) {
					RQPDataItemRef dataItemRef = (RQPDataItemRef) dataItemRefs[j];
					if (subquery == null) {
						subquery = rootQuery.getSubquery(dataItemRef.getQueryName()); 
					} else {
						if (!dataItemRef.getQueryName().equals(subquery.getName())) {
							return null;
						}  	
					}
				}
			}
		}

		return subquery;
	}

	/**
	 * Registers against the last index of the projection list, so it must be called right after
	 * the matching projection is added. On an empty list the index is -1.
	 */
	public void registerRowsetNameAndColumnName(PlanningEnvironment env, String rowsetName, String columnName) {
		RQPProjectionList rootQueryProjectionList = (RQPProjectionList)getOrCreateList(env, RQPNodeTypeEnum.RQPPROJECTIONLIST);
		rootQueryProjectionList.registerRowsetNameAndColumnName(rootQueryProjectionList.getNumberChildren() - 1, rowsetName, columnName);
	}
	
	/**
	 * For each entry it follows the chain of first children, through wrappers such as aliases,
	 * down to the first data item, and compares that item's current name exactly. Entries with no
	 * data item in the chain are skipped.
	 */
	public RQPDataItem getRQPDataItemByName(String qsName) {
		RQPProjectionList projectionList=getProjectionList();
		if(projectionList==null) {
			return null;
		}
		for (IXQEQueryNode rqpdiAlias : projectionList.getChildren()) {
			IXQEQueryNode rqpDi =rqpdiAlias;
			while (rqpDi!=null && rqpDi.getType()!=RQPNodeTypeEnum.RQPDATAITEM) {
				if (rqpDi.getNumberChildren()>0) {
					rqpDi=rqpDi.getChild(0);
				} else {
					rqpDi=null;
				}
			}
			if (rqpDi!=null && (((RQPDataItem)rqpDi).getName()).equals(qsName)) {
				return (RQPDataItem)rqpDi;
			}
		}
		return null;
	}
	
	/**
	 * The preferred name is used as given, without making it unique, and projExpr is attached
	 * directly, without a copy.
	 */
	public RQPDataItem createProjection(PlanningEnvironment env, String preferredName, IXQEQueryNode projExpr) {
		RQPDataItem projRQPDataItem=RQPDataItem.create(env, preferredName);
		projRQPDataItem.addChild(projExpr);
		addToProjectionList(env, projRQPDataItem);
		return projRQPDataItem;
	}

	/**
	 * The answer is stored on the projection list on the first call and returned from there
	 * afterwards, so projections changed later are not checked again. A projection list must
	 * exist.
	 */
	public boolean v5ProjectionHasMovingOrRunning()
	{
		RQPProjectionList projList = getProjectionList();
		Boolean hasMRProp = projList.getHasMovingRunningProperty();
		
		if (hasMRProp != null)
			return hasMRProp.booleanValue();
		
		HashSet<V5DataItem> v5DataItems = RQPUtilities.getV5ProjectionItems(this);

		for(V5DataItem projection: v5DataItems)
		{
			if(RQPUtilities.hasMovingRunningInExpression(projection))
			{
				projList.setHasMovingRunningProperty(Boolean.valueOf(true));
				return true;
			}
		}
		
		projList.setHasMovingRunningProperty(Boolean.valueOf(false));
		return false;
	}
	
	
	/**
	 * Test if this query (or its subquery lists) reference any item in "query"
	 * @param queryOfAggregate 
	 * @return true if this query references this summary query
	 */
	public boolean hasReferencesToQuery(RQPQuery queryOfAggregate) 
	{

		Map<IXQEQueryNode, String> refQueries = (Map<IXQEQueryNode, String>)getPropertyValue(REFERENCED_QUERIES);  
		
		if(refQueries == null)
		{
			refQueries = new HashMap<IXQEQueryNode, String>();
			setPropertyValue(REFERENCED_QUERIES, refQueries);
		}
		
		
		String referenced = "isTrue";
		String value =refQueries.get(queryOfAggregate);
		//the return value can be one of three things : true, false or null (unset)
		if (value == null)  //not set
		{
			if(hasReferencesToQuery(queryOfAggregate, new HashSet<RQPQuery>()))
			{
				refQueries.put(queryOfAggregate, referenced);
				return true;
			}
			refQueries.put(queryOfAggregate,  "isFalse");  //we need a non-null string
			return false;
		}
		
		if (referenced.equals(value))
			return true;

		return false;
		
	}

	/**
	 * Depth-first walk. The seen set stops cycles and repeat visits. Refs in this query's
	 * projection, detail filter and summary filter lists are checked for a direct hit first, and
	 * only then does the walk recurse into every query they reference. A projection list must
	 * exist here, because it is passed on without a null check.
	 */
	private boolean hasReferencesToQuery(RQPQuery queryOfAggregate, Set<RQPQuery> seenQueries) {

		if(seenQueries.contains(this))
			return false;
		
		seenQueries.add(this);
		
		Set<RQPQuery> queries = new HashSet<RQPQuery>();		
		RQPProjectionList projection = getProjectionList();
		
		if(hasReferencesToQuery(queryOfAggregate, queries,projection))
			return true;
		
		RQPDetailFilterList detailFilter = getDetailFilterList();
		if(detailFilter != null && hasReferencesToQuery(queryOfAggregate, queries,detailFilter))
			return true;
		
		RQPSummaryFilterList summaryFilter = getSummaryFilterList();		
		if(summaryFilter != null && hasReferencesToQuery(queryOfAggregate, queries,summaryFilter))
			return true;
		
		for(RQPQuery query : queries){
		if(query.hasReferencesToQuery(queryOfAggregate, seenQueries))
			return true;
		}
		
		return false;
	}

	//will return true if there is a reference to this query in the parent 
	private boolean hasReferencesToQuery(RQPQuery queryOfAggregate,Set<RQPQuery> queries, RQPNode parent)
	{
		
		IXQEQueryNode[] nodes = parent.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
		
		for (IXQEQueryNode node : nodes) {
			RQPQuery refQuery = ((RQPDataItemRef) node).getQuery();
			
			if ( refQuery == queryOfAggregate ){
				return true;
			}
			queries.add(refQuery);
		}
		
		return false;
	}


	/**
	 * Appends a new join info on every call; it does not look for one already present.
	 */
	public void createJoinInfo(PlanningEnvironment env) 
	{
		RQPJoinInfo joinInfo = 
			(RQPJoinInfo)env.getNodeFactory().createNode(
				RQPNodeTypeEnum.RQPJOININFO);
		addChild(joinInfo);		
		joinInfo.createRepositoryInfo(env.getMetadataConnection());		
	}
	
	/**
	 * Without a fact manager the query counts as single-fact and not using a bridge.
	 */
	public boolean isMultiFactQuery()
	{
		RQPFactManager manager = getFactManager();
		if (manager == null)
			return false;
		return manager.isMultiFact();
	}
	
	public boolean isUsingBridge()
	{
		RQPFactManager manager = getFactManager();
		if (manager == null)
			return false;
		return manager.isUsingBridge();
	
	}
	
	
	
	
	
	
	/**
	 * Presence test, so the marker cannot be cleared through setIsSubqueryForSummaryFilters.
	 */
	public boolean isSubqueryForSummaryFilters()
	{
		return getPropertyValue(PROP_SUBQUERY_FOR_SUMMARYFILTERS) != null;
	}
	
	public void setIsSubqueryForSummaryFilters()
	{
		setPropertyValue(PROP_SUBQUERY_FOR_SUMMARYFILTERS,  true);
	}

	/**
	 * Includes the subquery list, so refs nested inside subqueries are returned as well. Order
	 * follows the lists in the order checked.
	 */
	public List<IXQEQueryNode> getDataItemRefs(){
		
		// projection list, detail filter list, summary filter list, subquery list
		int[] listsToCheck = new int[] {
				RQPNodeTypeEnum.RQPPROJECTIONLIST,
				RQPNodeTypeEnum.RQPDETAILFILTERLIST,
				RQPNodeTypeEnum.RQPSUMMARYFILTERLIST,
				RQPNodeTypeEnum.RQPSUBQUERYLIST
		};
		
		List<IXQEQueryNode> refs = new ArrayList<IXQEQueryNode>();
		for (int i = 0; i < listsToCheck.length; i++) {
			IXQEQueryNode listChild = getFirstChildByType(listsToCheck[i]);
			if (listChild != null) {

				IXQEQueryNode[] dataItemRefs = listChild.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
				refs.addAll(Arrays.asList(dataItemRefs));				
			}
		}

		return refs;
		
	}


	/**
	 * Same four lists as getDataItemRefs, filtered by isReferenceTo. The method returns null, not
	 * an empty array, when there is no match.
	 */
	public RQPDataItemRef[] getDataItemRefsTo(RQPDataItem projection)
	{
		// projection list, detail filter list, summary filter list, subquery list
		int[] listsToCheck = new int[] { RQPNodeTypeEnum.RQPPROJECTIONLIST,
				RQPNodeTypeEnum.RQPDETAILFILTERLIST,
				RQPNodeTypeEnum.RQPSUMMARYFILTERLIST,
				RQPNodeTypeEnum.RQPSUBQUERYLIST };
		
		List<RQPDataItemRef> refs = new ArrayList<RQPDataItemRef>();		
		for ( int i = 0; i < listsToCheck.length; i++ ){
			IXQEQueryNode listChild = getFirstChildByType(listsToCheck[i]);
			if ( listChild != null ){
				
				IXQEQueryNode[] dataItemRefs =  listChild.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
				for(IXQEQueryNode r : dataItemRefs )
				{
					RQPDataItemRef ref = (RQPDataItemRef)r;
					if ( ref.isReferenceTo( projection) )
						refs.add( ref );
				}
			}			
		}
		if ( refs.size() > 0 ){
			return refs.toArray(new RQPDataItemRef[refs.size()]);
		}
		else{
			return null;
		}		
	}
	
	/**
	 * Needs a subquery list, and returns the first subquery that carries the summary-filter
	 * marker.
	 */
	public RQPQuery getSubqueryForSummaryFilters()
	{
		RQPSubqueryList subqueryList = (RQPSubqueryList)getSubqueryList();
		for ( int i = 0; i < subqueryList.getNumberChildren(); i++ )
		{
			RQPQuery subq = (RQPQuery)subqueryList.getChild(i);
			if ( subq.isSubqueryForSummaryFilters() )
				return subq;
		}
		return  null;
	}
	
	
	/**
	 * Puts this query inside a new plain query, which takes over this query's name while this one
	 * is renamed to subQueryName and moved under a new range variable in the wrapper's from
	 * clause. Each projection of this query must be an SQLAlias over an RQPDataItem. Example: this
	 * query "Q" with alias "Rev" over data item "Revenue", wrapped as "Q_in", becomes "Q_in"; the
	 * returned wrapper "Q" projects alias "Rev" over data item "Revenue", whose column is
	 * Q_in.Rev.
	 */
	public RQPQuery createQueryWrapper(PlanningEnvironment env, String subQueryName) 
	{
		RQPQuery rqpQuery = (RQPQuery)env.getNodeFactory().createNode(RQPNodeTypeEnum.RQPQUERY);
		rqpQuery.setName(getName());
		
		IXQEQueryNode rqpProjectionList = env.getNodeFactory().createNode(RQPNodeTypeEnum.RQPPROJECTIONLIST);
		IXQEQueryNode sqlFromClause = env.getNodeFactory().createNode(SQLNodeTypeEnum.SQLFROMCLAUSE);
		rqpQuery.addChild(rqpProjectionList);
		rqpQuery.addChild(sqlFromClause);
		
		SQLRangeVar rangeVar = (SQLRangeVar)env.getNodeFactory().createNode(SQLNodeTypeEnum.SQLRANGEVAR);
		rangeVar.setName(subQueryName);
		sqlFromClause.addChild(rangeVar);
		
		// Renamed before move so that the moved query already carries the range variable's name.
		setName(subQueryName);
		
		move(rangeVar);
		
		// Read after move, so it still lists this query's own projections, which the wrapper
		// mirrors one by one.
		IXQEQueryNode [] alias = getProjectionList().getChildren();
		
		for(IXQEQueryNode a : alias)
		{
			SQLAlias sqlAlias = (SQLAlias)a;
			
			String aliasName = sqlAlias.getName();
			
			SQLAlias aliasCopy = (SQLAlias)env.getNodeFactory().createNode(SQLNodeTypeEnum.SQLALIAS);
			RQPDataItem srcDI = (RQPDataItem)sqlAlias.getChild(0);
			RQPDataItem di = RQPDataItem.create(env, srcDI.getName());
			
			SQLColumn columnCopy = (SQLColumn)env.getNodeFactory().createNode(SQLNodeTypeEnum.SQLCOLUMN);
			di.addChild(columnCopy);
			aliasCopy.addChild(di);
			
			rqpProjectionList.addChild(aliasCopy);
			aliasCopy.setName(aliasName);
			
			columnCopy.setName(aliasName);
			columnCopy.setTableName(subQueryName);			
		}
		
		return rqpQuery;	
	}
	
	/**
	 * Creates and stores an empty list on first access, then returns the stored list itself, so
	 * callers add filters to it in place.
	 */
	public List<IXQEQueryNode> getFilterOnUnProjectedItem()
	{
		List<IXQEQueryNode> filters = (List<IXQEQueryNode>)getPropertyValue(PROP_FILTER_ON_UNPROJECTEDITEM);
		if (filters == null)
		{
			filters = new ArrayList<IXQEQueryNode>();
			setPropertyValue(PROP_FILTER_ON_UNPROJECTEDITEM, filters);
		}		
		return filters;
	}
	
	public void setIsFactQuery()
	{
		setPropertyValue(PROP_ISFACTQUERY,  true);
	}

	public boolean isFactQuery()
	{
		if(getPropertyValue(PROP_ISFACTQUERY) != null) return true;
		else return false;	
	}
	
	public void setIsBridgeQuery()
	{
		setPropertyValue(PROP_ISBRIDGEQUERY, true);
	}

	public boolean isBridgeQuery() {
		return getPropertyValue(PROP_ISBRIDGEQUERY) == Boolean.TRUE ? true : false;
	}
	
	public void setIsBridgeDataStream() {
		setPropertyValue(PROP_ISBRIDGEDATASTREAM, true);
	}

	public boolean isBridgeDataStream() {
		return getPropertyValue(PROP_ISBRIDGEDATASTREAM) == Boolean.TRUE ? true : false;
	}

	public void setIsBridgeTabularQuery() {
		setPropertyValue(PROP_ISBRIDGETABULARQUERY, true);
	}

	public boolean isBridgeTabularQuery() {
		return getPropertyValue(PROP_ISBRIDGETABULARQUERY) == Boolean.TRUE ? true : false;
	}

	public void setIsBridgeSummaryFilterQuery() {
		setPropertyValue(PROP_ISBRIDGESUMMARYFILTERQUERY, true);
	}

	public boolean isBridgeSummaryFilterQuery() {
		return getPropertyValue(PROP_ISBRIDGESUMMARYFILTERQUERY) == Boolean.TRUE ? true : false;
	}
	
	/**
	 * A bridge summary filter query is never a wrapper. Otherwise it is one if any subquery has
	 * the bridge tabular type or is marked as a bridge tabular query.
	 */
	public boolean isBridgeWrapperQuery() {
		if (isBridgeSummaryFilterQuery()) {
			return false;
		}
		
		IXQEQueryNode subQueryList = getSubqueryList();
		if (subQueryList == null) {
			return false;
		}
		
		IXQEQueryNode bridgeTabularQuery =subQueryList.getFirstChildByType(RQPNodeTypeEnum.RQPBRIDGETABULARQUERY); 
		if (bridgeTabularQuery != null) {
			return true;
		}

		for (IXQEQueryNode subQuery : subQueryList.getChildren()) {
			RQPQuery query = (RQPQuery) subQuery;
			if (query.isBridgeTabularQuery()) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Runs only when the parent names a lowest-level summary query and both queries have
	 * projection lists; otherwise it returns without doing anything. Each summary projection with
	 * no expression match here gets a new projection holding a ref to that summary query and item.
	 * Projections added during the loop are compared against the later summary items too, because
	 * the inner bound is read again on each pass.
	 */
	public void addNonProjectedDataItemsFromLowestLevelSQ(PlanningEnvironment env) {
		RQPQuery lowestLevelSQ = getLowestLevelSummaryQueryProperty();
		if (lowestLevelSQ == null) return;
		
		IXQEQueryNode projListLLSQ = lowestLevelSQ.getProjectionList();
		if (projListLLSQ == null) return;
		
		IXQEQueryNode projListNewRQPQuery = getProjectionList();
		if (projListNewRQPQuery == null) return;
		
		for (int i = 0; i < projListLLSQ.getNumberChildren(); i++) {
			boolean found = false;
			// The summary query's projections must be direct data items, not aliases, for this
			// cast to hold.
			RQPDataItem projLLSQ = (RQPDataItem)projListLLSQ.getChild(i);
			for (int j = 0; j < projListNewRQPQuery.getNumberChildren(); j++) {
				if (projLLSQ.isSameExpression(projListNewRQPQuery.getChild(j), false)) {
					found = true;
					break;
				}
			}
			if (!found) {
				RQPDataItem newProj = createRQPDataItem(env, projLLSQ.getName());
				RQPDataItemRef rqpDataItemRef = RQPDataItemRef.create(env, lowestLevelSQ.getName(), projLLSQ.getName());
				newProj.addChild(rqpDataItemRef);
			}
		}
	}

	/**
	 * Requires a projection list whose children are all direct RQPDataItem nodes. Items are
	 * returned in projection order.
	 */
	public List<RQPDataItem> getProjectionsMarkedAsGroupingColumns() {
		List<RQPDataItem> groupingItems = new ArrayList<RQPDataItem>();
		
		RQPProjectionList projectionList = getProjectionList();
		for (IXQEQueryNode projection : projectionList.getChildren()) {
			RQPDataItem rqpDataItem = (RQPDataItem) projection;
			if (rqpDataItem.isGroupingItem()) {
				groupingItems.add(rqpDataItem);
			}
		}
		
		return groupingItems;
	}
	
	/**
	 * Identity comparison with what the parent's stored name resolves to; a query without a parent
	 * is never the lowest level.
	 */
	public boolean isLowestLevelSummaryQuery() {
		RQPQuery parentRQPQuery = getParentRQPQuery();
		return (parentRQPQuery != null && parentRQPQuery.getLowestLevelSummaryQueryProperty() == this); 
	}
	
	public RQPJoinPath getJoinPath()
	{
		return (RQPJoinPath) getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
	}

	public RQPDetailFilterList getDetailFilterList()
	{
		return (RQPDetailFilterList) getFirstChildByType(RQPNodeTypeEnum.RQPDETAILFILTERLIST);
	}

	public RQPSummaryFilterList getSummaryFilterList()
	{
		return (RQPSummaryFilterList) getFirstChildByType(RQPNodeTypeEnum.RQPSUMMARYFILTERLIST);
	}
	
	public RQPGroupByList getGroupByList() {
		return (RQPGroupByList) getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
	}

	/**
	 * Needs a projection list of direct data items, and returns the first whose expression matches
	 * by RQPSummaryQuery.isSameGroupingColumnExpression.
	 */
	public RQPDataItem getProjectionWithSameExprAsTheGroupingExpression(IXQEQueryNode groupingExpression) {

		IXQEQueryNode projList = getProjectionList();
		
		for (int i = 0; i < projList.getNumberChildren(); i++) {
			RQPDataItem projItem = (RQPDataItem)projList.getChild(i);
			if (RQPSummaryQuery.isSameGroupingColumnExpression(groupingExpression, projItem.getExpression())) {
				return projItem;
			}
		}
		
		return null;
	}

	public boolean hasNoProjections() {
		RQPProjectionList projectionList = getProjectionList();
		if (projectionList == null) return true;
		if (projectionList.getNumberChildren() == 0) return true;
		return false;
	}

	/**
	 * The new summary query is appended to the same parent as the original. Each grouping column
	 * is copied with its properties and a deep copy of its expression. The group-by self-reference
	 * uses the new item's generated name, which can differ from the original name.
	 */
	public static RQPSummaryQuery createSummaryQueryWithSameScope(PlanningEnvironment env, RQPQuery origSumQuery) {
		RQPQuery parentRQPQuery = origSumQuery.getParentRQPQuery();
		RQPSummaryQuery newSumQuery = parentRQPQuery.createSummaryQuery(env);
		
		List<RQPDataItem> groupingColumns = origSumQuery.getProjectionsMarkedAsGroupingColumns();
		for (RQPDataItem item : groupingColumns) {
			RQPDataItem newItem = newSumQuery.createRQPDataItem(env, item.getName());
			newItem.copyPropertiesFrom(item);
			newItem.addChild(env.getNodeFactory().deepCopyNode(item.getExpression()));
			RQPDataItemSelfRef selfRef = RQPDataItemSelfRef.create(env, newItem.getName());
			newSumQuery.addToGroupByList(env, selfRef);
		}

		return newSumQuery;
	}

	public boolean isSubqueryToAvoidDoubleCounting() {
		return getPropertyValue(PROP_SUBQUERY_TO_AVOID_DOUBLE_COUNTING) != null;
	}
	public void setIsSubqueryToAvoidDoubleCounting() {
		setPropertyValue(PROP_SUBQUERY_TO_AVOID_DOUBLE_COUNTING, true);
	}

	/**
	 * Starts at the parent query, so this query's own marker is not checked, and walks up through
	 * query ancestors until none is left.
	 */
	public boolean hasAncestorRQPQueryToAvoidDoubleCounting() {
		RQPQuery parentRQPQuery = getParentRQPQuery();
		while (parentRQPQuery != null) {
			if (parentRQPQuery.isSubqueryToAvoidDoubleCounting()) {
				return true;
			}
			parentRQPQuery = (RQPQuery)parentRQPQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
		}
		
		return false;
	}

	public void setDistinct(boolean distinct) {
		setPropertyValue("distinct", distinct);
	}

	public boolean getDistinct() {
		Boolean bool = (Boolean)getPropertyValue("distinct");
		return  (bool != null)? bool : false;
	}

	public RQPDetailFilterList getOrCreateDetailFilters(PlanningEnvironment env) {
		return (RQPDetailFilterList)getOrCreateList(env, RQPNodeTypeEnum.RQPDETAILFILTERLIST);
	}

	public void setJoinSelectionIsContextSensitive(boolean b) {
		setPropertyValue(PROP_JOINSELECTIONISCONTEXTSENSITIVE, b);
	}
	
	/**
	 * An unset property reads as true, unlike most flags here.
	 */
	public boolean getJoinSelectionIsContextSensitive() {
		Boolean b = (Boolean) getPropertyValue(PROP_JOINSELECTIONISCONTEXTSENSITIVE);
		return (b == null) ? true : b;
	}

	
	// Folders are maintained as part of the import qsrs operation.
	public void addToOriginalFolders(IMetadata folder) {
		if (originalFolders == null) {
			originalFolders = new HashSet<IMetadata>();
		}
		originalFolders.add(folder);
	}

	
	// Joins are maintained as part of the import qsrs operation.
	public void setAllJoinsForOuterMostQuery(List<IMetadata> allJoins) {
		this.allJoinsForOuterMostQuery = allJoins;
	}
	
	// Joins are maintained as part of the import qsrs operation.
	public List<IMetadata> getAllJoinsForOuterMostQuery() {
		return allJoinsForOuterMostQuery;
	}
	
	public void setJoinsForFactStream(List<IMetadata> joins) {
		setPropertyValue(PROP_JOINS_FOR_FACT_STREAM, joins);
	}

	public List<IMetadata> getJoinsForFactStream() {
		return (List<IMetadata>) getPropertyValue(PROP_JOINS_FOR_FACT_STREAM);
	}

	public void setJoinsForBridge(List<IMetadata> joins) {
		setPropertyValue(PROP_JOINS_FOR_BRIDGE, joins);
	}

	public List<IMetadata> getJoinsForBridge() {
		return (List<IMetadata>) getPropertyValue(PROP_JOINS_FOR_BRIDGE);
	}

	public Set<IMetadata> getOriginalFolders() {
		return originalFolders;
	}
	
	/**
	 * Identity test against getSubquerySources, so a query reached only through the nested
	 * subquery search still counts.
	 */
	public boolean getsDataFromSubquery(RQPQuery query) {
		List<RQPQuery> subqueries = getSubquerySources();
		for (RQPQuery sq : subqueries) {
			if (sq == query) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A missing group-by list and an empty one count as equal. Otherwise the lists must have equal
	 * length and pass groupingItemsAreSubsetOf. Example: [A,B] against [B,A] is true, while [A]
	 * against a missing list is false.
	 */
	public boolean hasSameGroupByList(RQPQuery query) {
	
		IXQEQueryNode[] groupingItems1 = getGroupingItems();
		IXQEQueryNode[] groupingItems2 = query.getGroupingItems();
		
		if(groupingItems1 == null && groupingItems2 == null)
			return true;
		
		if((groupingItems1 == null && groupingItems2.length==0)||
		   (groupingItems2 == null && groupingItems1.length==0))
			return true;
		
		if(groupingItems1 != null && groupingItems2 != null
			&& groupingItems1.length == groupingItems2.length)
		{
			if(RQPSummaryQuery.groupingItemsAreSubsetOf(groupingItems1, groupingItems2))
				return true;
		}
		
		return false;
	}
	


	/**
	 * Sets a marker for a merged query
	 */
	public void setIsMergedQuery()
	{		
		// The value is the string "true"; only its presence matters to getIsMergedQuery.
		setPropertyValue(PROP_MERGED_QUERY,"true");
	}
	
	/**
	 * Gets a marker for if this is a merged query
	 * @return the merged query marker
	 */
	public boolean getIsMergedQuery()
	{
		return (null != getPropertyValue(PROP_MERGED_QUERY));
	}	
	/**
	 * property for subquery generated for IN expression
	 * 
	 * @return true if it is a subquery generated for IN expression
	 */
	public boolean isSubQueryForInExpression()
	{
		return (null != getPropertyValue( PROP_FOR_IN_EXPRESSION ));
	}

	/**
	 * property for the query reference in the IN expression (subquery filter)
	 * 
	 * @return The query reference
	 */
	public String getQueryRefInINExpression()
	{
		return (String)getPropertyValue( PROP_QUERY_REF_IN_IN_EXPRESSION );
	}
	
	/**
	 * Bridge tabular queries are not among the four types searched.
	 */
	public static IXQEQueryNode[] getAllDescendantsOfTypeRQPQueryAndItsSubTypes(IXQEQueryNode start, boolean includeSelf) {
		// query, tabular query, summary query, footer query
		int types[] = new int[4];
		types[0] = RQPNodeTypeEnum.RQPQUERY;
		types[1] = RQPNodeTypeEnum.RQPTABULARQUERY;
		types[2] = RQPNodeTypeEnum.RQPSUMMARYQUERY;
		types[3] = RQPNodeTypeEnum.RQPFOOTERQUERY;
		return start.getDescendantsOfTypes(types, includeSelf);
	}

	/**
	 * Needs a parent with a subquery list. Returns the first other sibling that carries the
	 * from-split marker and has the same group-by as this query, cast to a summary query.
	 */
	public RQPSummaryQuery findSumQueryCreatedFromSplitAndWithSameScope() {
		RQPQuery parentQuery = getParentRQPQuery();
		RQPSubqueryList subQueryList = (RQPSubqueryList)parentQuery.getSubqueryList();
		int numChildren = subQueryList.getNumberChildren();
		for (int i = 0; i < numChildren; i++) {
			RQPQuery query = (RQPQuery)subQueryList.getChild(i);
			if (query == this) {
				continue;
			}
			
			if (query.getPropertyValue(PROP_BOOL_FROM_SPLIT) != null && hasSameGroupByList(query)) {
				return (RQPSummaryQuery)query;
			}
		}
		
		return null;
		
	}
	
	/**
	 * The first child must implement IOutputList, and a query without children has no output list.
	 */
	@Override
	public SQLValueList getOutputList() {
		if (getNumberChildren()==0)
			return null;
		IOutputList tl = (IOutputList)getChild(0);
		return tl.getOutputList();

	}
	
	public boolean isSQSQuery()
	{
		return getPropertyValue(PROP_SQS_OWNER) != null;
	}
	
	public IQuerySubject getSQSOwner(){
	    return (IQuerySubject)getPropertyValue(PROP_SQS_OWNER);
	}

	/**
	 * Every query node counts as being in the plain query category, whatever its own type code;
	 * other types are left to the superclass.
	 */
	@Override
	public boolean isOfCategory(int type) {
		if (type == RQPNodeTypeEnum.RQPQUERY) {
			return true;
		}

		return super.isOfCategory(type);
	}

	public void setCanRewriteInTermsOfLLSQ(boolean b) {
		setPropertyValue(CANREWRITEFROMLLSQ, b);
	}

	public boolean getCanRewriteInTermsOfLLSQ() {
		Boolean b = (Boolean)getPropertyValue(CANREWRITEFROMLLSQ);
		return (b == null) ? true : b;
	}

	/**
	 * Only direct data item children are checked, so items wrapped in an alias are ignored. A
	 * projection list must exist.
	 */
	public boolean isFooterHeaderInProjectionList(){
		RQPProjectionList projList = (RQPProjectionList)getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
		IXQEQueryNode[] projs = projList.getChildrenOfType(RQPNodeTypeEnum.RQPDATAITEM);
		for(IXQEQueryNode proj : projs){
			if(((RQPDataItem)proj).isFooterHeaderItem()){
				return true;
			}	
		}
		return false;
	}

	/**
	 * True only for a relational subquery with a direct data item whose first child is a value
	 * analytic function of the FIRST or LAST subtype.
	 */
	public boolean isRelalionalSubqueryForFirstAndLast()
	{
		V5Query query = getRefV5Query();
		if (query !=null && query.isRelationalSubquery()){
			RQPProjectionList projectionList = getProjectionList();
			if (projectionList == null){
				return false;
			}
			for (IXQEQueryNode child : projectionList.getChildren()){
				if (child.getType() == RQPNodeTypeEnum.RQPDATAITEM && child.getChild(0) != null 
				 && child.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN){
					V5ValueAnalyticFunction af = (V5ValueAnalyticFunction)child.getChild(0);
					// subtypes of the first and last analytic functions
					if (af != null && (af.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_FIRST 
							        || af.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_LAST)){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * An unset property reads as false.
	 */
	public boolean isSubqueryForSelfRefCalcs() {
		Boolean bVal = getBooleanPropertyValue(PROP_BOOL_ISSUBQUERY_FOR_CALCS);
		if (bVal == null) {
			return false;
		}

		return bVal;		
	}
	
	public void setIsSubqueryForCalcs(boolean b) {
		setPropertyValue(PROP_BOOL_ISSUBQUERY_FOR_CALCS, b);
	}

	public boolean isSubqueryForCalcsInQS() {
		return isSubqueryForCalcsInQS(this);
	}

	public void setSubqueryForCalcsInQS(boolean b) {
		setPropertyValue(PROP_BOOL_ISSUBQUERY_FOR_CALCS_QS, b);
	}

	public static void setSubqueryForCalcsInQS(IXQEQueryNode node, boolean b) {
		node.setPropertyValue(PROP_BOOL_ISSUBQUERY_FOR_CALCS_QS, b);
	}

	public static boolean isSubqueryForCalcsInQS(IXQEQueryNode node) {
		Boolean bVal = node.getBooleanPropertyValue(PROP_BOOL_ISSUBQUERY_FOR_CALCS_QS);
		if (bVal == null) {
			return false;
		}

		return bVal;
	}

	/**
	 * Raises the number until no subquery name contains the candidate as a substring. Example:
	 * "TQ1" collides with "TQ10_Q", so a count of 1 moves on to "TQ2". The check uses only prefix
	 * and number; the "_" suffix is added later by generateQueryName.
	 */
	private String getGeneratedName(IXQEQueryNode subqueryList, String name, int queryCountByType) 
	{
		String uniqueName = name+queryCountByType;
		if (subqueryList != null)
		{
			for ( int i = 0; i < subqueryList.getNumberChildren(); i++ ){
				RQPQuery subQuery = (RQPQuery)subqueryList.getChild(i);
				if (subQuery.getName().indexOf(uniqueName) != -1){
					return getGeneratedName(subqueryList, name, ++queryCountByType);
				} 
			}
		}
		return uniqueName;
	}

}
