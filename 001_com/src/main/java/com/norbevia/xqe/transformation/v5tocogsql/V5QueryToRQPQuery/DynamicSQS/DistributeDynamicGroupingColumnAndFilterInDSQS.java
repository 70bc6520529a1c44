package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5JoinOperand;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5CoalesceFunction;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.InitializeFactManager;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.SummaryQuerySubjectUtilities;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This transformation is to produce expression for dynamic grouping columns so that they can be pushed into
 * leaf dynamic querysubject query  
 *
 */
public class DistributeDynamicGroupingColumnAndFilterInDSQS extends Transformation {
	private static final String PROP_USED_QS = "usedQuerySubjects"; 
	private static final String PROP_APPLICABLE_DYNAMIC_QS = "applicableDynamicQS";
	public static final String PROP_STR_HIGHER_SCOPE_QUERY_NAME = "higherScopeQueryName";
	public static final String PROP_GROUPING_COLUMNS_IN_HIGHER_SCOPE_QUERY = "gcInHigherScopeQuery";   // grouping columns in higher scope query
	public static final String PROP_LOWEST_GROUPING_LEVEL_COLUMNS = "lowestGroupingLevelColumns";   // grouping columns in lowest grouping level query if there is no scopable query
	public static final String PROP_BOOL_STATIC_COLUMN_PROJECTED = "staticColumnProjectedInReport";
	public static final String PROP_BOOL_POTENTIAL_DUPLICATE_COLUMN = "potentialDuplicateColumn";
	public static final String PROP_BOOL_STATIC_COLUMN_SAME_EXPR_AS_DYNAMIC = "staticColumnSameExprAsDynamic";
	private static final String STR_COMMA = ",";  // comma delimiter
	private static final String PROP_LEAF_DSQS_QUERIES = "leafDSQSQueries";
	private static final String PROP_ALL_SUB_QUERIES = "allSubQueries";
	
	public DistributeDynamicGroupingColumnAndFilterInDSQS(){
		mName = "DistributeDynamicGroupingColumnAndFilterInDSQS";
		mPassNumbers = new int[]{2};
		mTypes = new int[]{V5NodeTypeEnum.QUERY};
	}
	@Override
	public void apply (IXQEQueryNode node, PlanningEnvironment environment){
		V5Query rootQuery = (V5Query) node;
		
		// Store the leaf queries and all sub queries on the root query
		Set<V5Query> leafSQSQueries = getLeafSQSQueries(environment, rootQuery);
		List<V5Query> allSubQueries = getAllSubQueries(environment, rootQuery);		
		rootQuery.setPropertyValue(PROP_LEAF_DSQS_QUERIES, leafSQSQueries);
		rootQuery.setPropertyValue(PROP_ALL_SUB_QUERIES, allSubQueries);

		//computing the non-dynamic query subject referenced by each leaf dynamic querysubject query (v5 querySet)
		computeFactStreams(environment, rootQuery);		
		computeApplicableQuerySubjectsForDSQS(environment, rootQuery);  
		distributeDynamicFiltersToLeafDSQS(environment, rootQuery);

		//push dynamic grouping columns into the sub queries
		V5QuerySet querySet = (V5QuerySet) environment.getRoot();
		distributeDynamicGroupingColumnsInDSQS(environment, querySet, rootQuery);

		// The temporary RQP query holding the fact manager is needed only by computeFactStreams
		// and computeApplicableQuerySubjectsForDSQS; it is detached and removed from the index
		// before the double-counting pass so it does not remain in the tree.
		RQPQuery tempRQPQuery = (RQPQuery)rootQuery.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
		tempRQPQuery.detach();
		tempRQPQuery.removeFromIndex();

		detectDoubleCountingInJoinQueries(environment, rootQuery);
	}
	

	
	/*
	 * This method is to detect potential double counting between the two operand queries joined in each join query.
	 * Stitch queries are skipped.
	 */
	private void detectDoubleCountingInJoinQueries(PlanningEnvironment environment, V5Query rootQuery) {
		@SuppressWarnings("unchecked")
		List<V5Query> subQueries = (List<V5Query>)rootQuery.getPropertyValue(PROP_ALL_SUB_QUERIES);
		// The list is the one stored by apply, so adding the root here also makes the root part of
		// that stored property from this point on.
		subQueries.add(rootQuery);
		
		for(V5Query query: subQueries){
			if(CreateV5QueryForDynamicSQS.isStitchQuery(query)) continue; 

			List<V5Query> operandQueries = this.getSubQueries(environment, query);	
			// Only queries with exactly two operand queries and a single source child are treated
			// as joins; the operands are reordered so the first argument is always the query named
			// by the left join operand.
			if(operandQueries.size() == 2 && 
				query.getV5Source().getNumberChildren() == 1 ){  // join queries
				IXQEQueryNode joinOperation = query.getV5Source().getChild(0);
				if(joinOperation.getType() == V5NodeTypeEnum.JOINOPERATION){
					String leftQueryName = ((V5JoinOperand)joinOperation.getChild(0)).getQueryRef();
					if(operandQueries.get(0).getV5QueryName().equals(leftQueryName)){
						detectDoubleCountingInJoinQuery(environment, query, operandQueries.get(0), operandQueries.get(1));
					}else{
						detectDoubleCountingInJoinQuery(environment, query, operandQueries.get(1), operandQueries.get(0));
					}
				}
			}
		}
	}
	
	/**
	 * @param currentQuery
	 * 
	 * To push grouping columns into leaf dynamic querySubject query
	 *
	 */
	private void distributeDynamicGroupingColumnsInDSQS(PlanningEnvironment environment, V5QuerySet querySet, V5Query currentQuery){
		List<V5Query> subQueries = this.getSubQueries(environment, currentQuery);
		if (subQueries.size() == 0) return;
		
		if(subQueries.size() == 1){
			pushReportProjectionsInSQS(environment, currentQuery, subQueries.get(0));
		}else{  // join operation
			distributeProjectionsInJoinOperandQueries(environment, currentQuery, this.getLeftQuery(currentQuery, querySet), this.getRightQuery(currentQuery, querySet));
		}
		
		for(V5Query subQuery : subQueries){
			distributeDynamicGroupingColumnsInDSQS(environment, querySet, subQuery);
		}
	}	
	
	/** 
	 * @param environment
	 * @param rootQuery
	 * 
	 * Pushes the dynamic filters into applicable SQS queries
	 */
	private void distributeDynamicFiltersToLeafDSQS(PlanningEnvironment environment, V5Query rootQuery){
		@SuppressWarnings("unchecked")
		Set<V5Query> leafSQSQueries = (Set<V5Query>)rootQuery.getPropertyValue(PROP_LEAF_DSQS_QUERIES);
		IXQENodeFactory factory = environment.getNodeFactory();  
		List<IXQEQueryNode> filters = rootQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.DETAILFILTER, false);
		for(IXQEQueryNode filter : filters){
			// Filters applied after auto aggregation stay in the root query.
			if(((V5DetailFilter)filter).getPostAutoAggregation()) continue;   // auto aggregation
			validateApplyToInformation(environment, rootQuery, filter);
			// Data item references are inlined first so that the query subjects collected below
			// include those behind referenced columns.
			expandDataItemReferences(environment.getNodeFactory(), filter, rootQuery.getV5Selection());   // external [Query].[Column] --> inline the expression
			
			Set<String> qsInFilter = collectQuerySubjects(filter);  // consider [Fact].[qsName].[Column]
			IXQEQueryNode[]  boundIds = filter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
			Set<IQuerySubject> referencedQs = new HashSet<IQuerySubject>();
			for(IXQEQueryNode id: boundIds){
				IQuerySubject qs = ((V5BoundModelIdentifier)id).getQuerySubject();   // might contains non-dynamic query subject
				if (qs != null && SummaryQuerySubjectUtilities.isDynamicSQS(qs)){
					referencedQs.add(qs);
				}
			}
			

			// A filter that names exactly one dynamic query subject is moved, not copied, into the
			// first sub query built on that subject; if none matches, the filter stays where it
			// is.
			if(referencedQs.size() == 1){
				@SuppressWarnings("unchecked")
				List<V5Query> subQueries = (List<V5Query>)rootQuery.getPropertyValue(PROP_ALL_SUB_QUERIES);
				String qsname =  referencedQs.iterator().next().getID();
				
				for(V5Query subQ : subQueries){
					IQuerySubject subQueryDSQS = subQ.getDynamicSQS();
					
					if(subQueryDSQS != null && subQueryDSQS.getID().equals(qsname)){
						SummaryQuerySubjectUtilities.unwindSelfReferencesInExpr(filter, subQueryDSQS, subQ.getV5Selection(), factory);
						subQ.addChild(filter.detach());
						break;
					}
				}
			}else if(referencedQs.size() > 1){ // throw error for filter that has DSQS nested in an expression
				throw new XQERuntimeException(XQEMessageKeys.PLN_ExpressionCanNotSplitAcrossDSQS, ((V5DetailFilter)filter).getOriginalExpression());
			}else{  //referencedQs.size() == 0				
				// A filter with no dynamic query subject is copied into every leaf query it
				// applies to, then removed from the root even if no leaf accepted it.
				for(V5Query query: leafSQSQueries){
					if(isApplicableToDSQS(environment, query, filter, qsInFilter)){
						IXQEQueryNode clonedFilter = factory.deepCopyNode(filter);
						query.addChild(clonedFilter);
						SummaryQuerySubjectUtilities.unwindSelfReferencesInExpr(clonedFilter, query.getDynamicSQS(), query.getV5Selection(), factory);
					}
				}
				filter.detach();
			}
		}
	}
	/**
	 * @param environment
	 * @param rootQuery
	 * 
	 * For each leaf SQS query, it will get the applicable query subjects.
	 */
	private void computeApplicableQuerySubjectsForDSQS(PlanningEnvironment environment, V5Query rootQuery){
		RQPQuery tempRQPQuery = (RQPQuery)rootQuery.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
		RQPFactManager rqpFactManager = tempRQPQuery.getFactManager();
		TreeMap<String,TreeSet<String>> factStreamToQS = rqpFactManager.getFactStreamToQS(); 
		//For each leaf sqs query, assign the  query subjects as the applicable query subjects
		@SuppressWarnings("unchecked")
		Set<V5Query> leafSQSQueries = (Set<V5Query>)rootQuery.getPropertyValue(PROP_LEAF_DSQS_QUERIES);
		for(V5Query query: leafSQSQueries){
			@SuppressWarnings("unchecked")
			Set<String> qsInQuery = (Set<String>)query.getPropertyValue(PROP_USED_QS);
			for(Map.Entry<String,TreeSet<String>> stream : factStreamToQS.entrySet()){
				TreeSet<String> qsInFactStream = stream.getValue();
				Set<String> intersection = new HashSet<String>(qsInFactStream);
				intersection.retainAll(qsInQuery);
				
				// The stream is applicable when it contains every non-dynamic query subject the
				// leaf query uses; the first such stream in key order wins. For example, a query
				// using {A,B} matches stream {A,B,C} but not {A,D}.
				if(intersection.size() == qsInQuery.size()){
					query.setPropertyValue(PROP_APPLICABLE_DYNAMIC_QS, qsInFactStream);
					break;
				}
			}
			
			// if cross-join, [q1].[a1] = [q4].[a4]
			if(query.getPropertyValue(PROP_APPLICABLE_DYNAMIC_QS) == null){
				TreeSet<String> qsNames = new TreeSet<String>();
				qsNames.addAll(qsInQuery);
				handleCrossJoin(environment, rootQuery, qsNames);
				query.setPropertyValue(PROP_APPLICABLE_DYNAMIC_QS, qsNames);
			}
		}
		
		//for parent query of leaf sqs query, the applicable query subjects will be the query subjects from all its leaf sqs queries
		@SuppressWarnings("unchecked")
		List<V5Query> queries = (List<V5Query>)rootQuery.getPropertyValue(PROP_ALL_SUB_QUERIES);
		// Leaf queries were assigned above, so any query still without a value is a parent; its
		// applicable set is the union of the sets of its leaf queries.
		for(V5Query subQuery : queries){
			if(subQuery.getPropertyValue(PROP_APPLICABLE_DYNAMIC_QS) != null) continue; // already visited
			
			Set<V5Query> subLeafQueries = getLeafSQSQueries(environment, subQuery);
			Set<String> myApplicableQs = new HashSet<String>();
			for(V5Query subQ: subLeafQueries){
				@SuppressWarnings("unchecked")
				Set<String> applicableQS = (TreeSet<String>)subQ.getPropertyValue(PROP_APPLICABLE_DYNAMIC_QS);
				myApplicableQs.addAll(applicableQS);
			}
			subQuery.setPropertyValue(PROP_APPLICABLE_DYNAMIC_QS, myApplicableQs);
		}
	}
	

	/**
	 * @param rootQuery
	 * @param qsNames
	 * 
	 * To check whether cross-join is allowed.
	 */
	private void handleCrossJoin(PlanningEnvironment environment, V5Query rootQuery, TreeSet<String> qsNames){		
		V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(rootQuery);
		// An explicit allow hint on the root query set takes precedence over the governors.
		if( rootQuerySet.getPropertyValue(V5Query.QueryHint.CROSS_PRODUCT_ALLOWED.getPropertyName()) == Governors.GovernorPermission.ALLOW){
			return;
		}
		
		Governors governors = rootQuery.getGovernors();
		// A missing governors object is treated the same as deny.
		if(governors == null || governors.getCrossProdAllowed()== Governors.GovernorPermission.DENY){
			throw new XQERuntimeException(XQEMessageKeys.PLN_CrossJoinsNotPermitted, RQPUtilities.getNameListFromSetOfString(qsNames));
		}else if(governors.getCrossProdAllowed() == Governors.GovernorPermission.WARN){
			ExecutionEnvironment ee = environment.getExecutionEnvironment();
			String nagMsg = XQEMessages.getMessage(XQEMessageKeys.PLN_CrossJoinsDetected, XQEMessages.getCurrProductLocale());
			ee.addNag(nagMsg); 
		}
	}
	
	/**
	 * @param environment
	 * @param rootQuery
	 * 
	 * This method populates the RQPFactManager node in RQPQuery node and used to compute
	 * applicable query subjects for each leaf SQS query.
	 */
	private void computeFactStreams(PlanningEnvironment environment, V5Query rootQuery){
		IXQENodeFactory factory = environment.getNodeFactory();
		
		RQPQuery tempRQPQuery = (RQPQuery)factory.createNode(RQPNodeTypeEnum.RQPQUERY);
		RQPFactManager rqpFactManager = (RQPFactManager)factory.createNode(RQPNodeTypeEnum.RQPFACTMANAGER);
		rqpFactManager.create(environment);
		tempRQPQuery.addChild(rqpFactManager);
		rootQuery.addChild(tempRQPQuery);
		
		Map<Integer, IXQEQueryNode> detailFiltersToBeAnalyzed = new HashMap<Integer, IXQEQueryNode>();
		Map<Integer, Set<Integer>> inputNodeToDetailFilters = new HashMap<Integer, Set<Integer>>();
		HashMap<String, IMetadata> idToJoin = null;
		InitializeFactManager transformationIFM = new InitializeFactManager();
		populateInputNode(rqpFactManager, rootQuery, environment);  // input for queries except those using DSQS
		
		@SuppressWarnings("unchecked")
		Set<V5Query> leafSQSQueries = (Set<V5Query>)rootQuery.getPropertyValue(PROP_LEAF_DSQS_QUERIES);
		for(V5Query query: leafSQSQueries){  // input for dynamic query subject
			populateInputNode(rqpFactManager, query, environment);
		}
		
		List<IMetadata> qsSetToJoin = transformationIFM.collectQuerySubjects(rqpFactManager, false);
		// With zero or one query subject there is nothing to join, so a single stream named FS1 is
		// recorded; this reads element 0 and so expects at least one query subject.
		if (qsSetToJoin.size() <= 1){   // no join
			TreeMap<String, TreeSet<String>> map = new TreeMap<String, TreeSet<String>>();
			TreeSet<String> qsSet = new TreeSet<String>();
			IQuerySubject qs = (IQuerySubject) qsSetToJoin.get(0);
			qsSet.add(qs.getID());
			map.put("FS1", qsSet);
			rqpFactManager.setPropertyValue("FactStreamsToQSNames", map);
			return;
		}
		
		boolean rowStitch = false;     // rowStitch
		// When the fact finder cannot be created, no streams are computed and the property is left
		// unset.
		if(!transformationIFM.createFactFinder(rqpFactManager, environment, null, idToJoin, qsSetToJoin, rowStitch, null)){
			return;
		}
		
		boolean qualifyStreamName = false;     // qualifyStreamName
		transformationIFM.computeStreams(rqpFactManager, qualifyStreamName, rootQuery.getV5QueryName(), environment);
		transformationIFM.computeInput(rqpFactManager, environment, true);
		transformationIFM.removeFactStreamsNotAccessedFromInput(rqpFactManager);
		transformationIFM.removeFactStreamGeneratedForFilter(rqpFactManager, detailFiltersToBeAnalyzed, inputNodeToDetailFilters);
		rqpFactManager.computeFinalFactStreamToQS();
	}
	
	/**
	 * @param factManager
	 * @param query
	 * 
	 * It will add V5 bound model identifier into the input of RQPFactManager node
	 */
	public void populateInputNode(RQPFactManager factManager, V5Query query, PlanningEnvironment environment){
		List<IXQEQueryNode> v5Identifiers = query.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		
		Set<String> usedQs = new HashSet<String>();
		for(IXQEQueryNode v5Identifier: v5Identifiers){
			IQuerySubject qs = ((V5BoundModelIdentifier)v5Identifier).getQuerySubject();
			// Only non-dynamic query subjects feed the fact manager; the set of their IDs is
			// stored on the query for computeApplicableQuerySubjectsForDSQS.
			if(qs != null && !SummaryQuerySubjectUtilities.isDynamicSQS(qs)){
				factManager.addInputChild((V5BoundModelIdentifier)v5Identifier, environment);
				usedQs.add(qs.getID());
			}
		}
		
		query.setPropertyValue(PROP_USED_QS, usedQs);
	}

	/**
	 * @param expression
	 * To store the query subject used in the expression
	 * Note: dynamic query subject is not verified.
	 */
	public Set<String> collectQuerySubjects(IXQEQueryNode expression){
		List<IXQEQueryNode> v5Identifiers = expression.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		
		Set<String> usedQs = new HashSet<String>();
		for(IXQEQueryNode v5Identifier: v5Identifiers){
			IQuerySubject qs = ((V5BoundModelIdentifier)v5Identifier).getQuerySubject();
			// Unlike populateInputNode, dynamic query subjects are included here.
			if(qs != null){  // dynamic or non-dynamic query subject
				usedQs.add(qs.getID());
			}
		}
		
		return usedQs;
	}
	
	/**
	 * @param factory
	 * @param filter
	 * @param selection
	 * 
	 * Expand external query references into the actual expressions.
	 */
	private void expandDataItemReferences(IXQENodeFactory factory, IXQEQueryNode filter, V5Selection selection){
		IXQEQueryNode[] refs = filter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, true);
		for(IXQEQueryNode ref: refs){
			// Only references that are not query reference items are replaced, using a deep copy
			// of the selection's data item with the same name.
			if(!((V5BoundDataItemReference)ref).isQueryRefItem()){
				V5DataItem di = CreateV5QueryForDynamicSQS.getDataItemByRefName(selection, ((V5BoundDataItemReference)ref).getColumnName()); 
				ref.exchange(factory.deepCopyNode(di));
			}
		}
	}
	
	
	/**
	 * Push the grouping column into the dynamic sqs query
	 * 
	 * @param factory
	 * @param expr
	 * @param dynamicSQSQuerySelection
	 * @param dataItem
	 * @return
	 */
	private V5DataItem addGroupingColumn(IXQENodeFactory factory, IXQEQueryNode expr, V5Selection dynamicSQSQuerySelection, V5DataItem dataItem){
		V5DataItem newDi = (V5DataItem)factory.copyNode(dataItem);
		newDi.addChild(factory.deepCopyNode(expr));
		newDi.setNameProperty(dataItem.getNameProperty());
		// Aggregate none keeps the pushed column from being auto aggregated in the dynamic query.
		newDi.setAggregateProperty("none");   // assume it is by default and put property value 'none' to avoid autoAggregation
		newDi.setIsOriginal();
		// The new column is inserted at position 0 of the selection.
		dynamicSQSQuerySelection.addChild(newDi, 0);
		return newDi;
	}

	private void pushReportProjectionsInSQS(PlanningEnvironment environment, V5Query currentQuery, V5Query dynamicSQSQuery){
		V5Selection dynamicSQSQuerySelection = dynamicSQSQuery.getV5Selection();
		String dynamicSQSQueryName = dynamicSQSQuery.getV5QueryName();
		IXQENodeFactory factory = environment.getNodeFactory();

		IXQEQueryNode[] dataItems = currentQuery.getV5Selection().getChildren();
		for(IXQEQueryNode di: dataItems){
			V5DataItem dataItem = (V5DataItem)di;
			// Static grouping columns are not pushed; in the root query only projected items are
			// considered.
			if( CreateV5QueryForDynamicSQS.isGroupingItem(dataItem) && !CreateV5QueryForDynamicSQS.isStaticGroupingColumn(dataItem)){   
				if(CreateV5QueryForDynamicSQS.isRootDSQSQuery(currentQuery)){
					if (!dataItem.getIsProjected()) continue;
					validateApplyToInformation(environment, currentQuery, di);
				}
				
				Set<String> qsInExpression = collectQuerySubjects(dataItem);
				if(isApplicableToDSQS(environment, dynamicSQSQuery, dataItem, qsInExpression)){
					pushGroupingItem(dynamicSQSQuerySelection, dynamicSQSQueryName, factory, dataItem);
					// Once the column is pushed down, the report item stops aggregating unless it
					// had an explicit aggregate other than automatic.
					if(dataItem.getAggregateProperty() == null || dataItem.getAggregateProperty().equals("automatic")){   
						dataItem.setAggregateProperty("none");
					}		
				}
			}
		}
		
		// Inline the expression of the referenced report column in place of bound identifiers inside data item references
	    IXQEQueryNode[] boundIds = currentQuery.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
	    for(IXQEQueryNode b: boundIds){
	    	V5BoundModelIdentifier v5BoundId = (V5BoundModelIdentifier)b;
	    	V5DataItem diRef = (V5DataItem)v5BoundId.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
	    	
	    	// Identifiers inside items directly under a 101009 parent are left alone; others are
	    	// replaced by a copy of the expression of the selection item with the same name.
	    	if(diRef != null && diRef.getParent().getType() != V5NodeTypeEnum.SELECTION){
	    		V5DataItem di1 = currentQuery.getV5Selection().getDataItemByRefName(diRef.getNameProperty());
	    		if(di1 != null){   
	    			v5BoundId.exchange(factory.deepCopyNode(di1.getExpression(true)));
	    		}
	    	}
	    }	
	}	
	
	/**
	 * Reports a warning when the applyTo information of the expression matches no dynamic query subject
	 * of the queries under the root query.
	 */
	private void validateApplyToInformation(PlanningEnvironment environment, V5Query rootQuery, IXQEQueryNode expr){
		String applyToValue = (String)expr.getPropertyValue("applyToDSQS");
		@SuppressWarnings("unchecked")
		List<V5Query> allQueries = (List<V5Query>)rootQuery.getPropertyValue(PROP_ALL_SUB_QUERIES);
		
		// Without applyTo information there is nothing to validate.
		if(applyToValue == null) return;
		
		// report query contains the applyto information
		for(V5Query query: allQueries){
			IQuerySubject qs = query.getDynamicSQS();
			// applyTo is matched by substring, so an ID contained inside a longer name in the
			// value also counts as a match.
			if(qs != null && applyToValue.contains(qs.getID())){
				return;
			}
		}
		
		// For a relational subquery the warning is skipped because the queries to match against do
		// not exist yet.
		if(rootQuery.isRelationalSubquery()){  // RS query is not created yet and can not be checked.
			return;
		}
		
		int aSeverity = 1;   
		if(expr.getType() == V5NodeTypeEnum.DETAILFILTER){
			environment.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(
				aSeverity,
				ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
				XQEMessageKeys.WRN_NoDSQSMatchingApplyTo2, 
				buildErrorContext(expr, rootQuery),
				applyToValue));
		}else{
			environment.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(
				aSeverity, 
				ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
				XQEMessageKeys.WRN_NoDSQSMatchingApplyTo, 
				buildErrorContext(expr, rootQuery),
				applyToValue));
		}
	}

	
	/**
	 * @param dynamicSQSQuery
	 * 
	 * To remove aggregate items that are not referenced by dynamic filters and grouping columns
	 */
	private void removeUnreferencedFacts(V5Query dynamicSQSQuery){
		V5Selection selection = dynamicSQSQuery.getV5Selection();
		IXQEQueryNode[] children = selection.getChildren();
		for(IXQEQueryNode di : children ){
			V5DataItem v5Di = (V5DataItem)di;
			// Only aggregate items, meaning any aggregate other than none, are removed, and only
			// when updateV5BoundModelIdInExpr did not mark them as referenced.
			if(!(v5Di.getAggregateProperty().equals("none")) && !v5Di.isReferenced()){
				di.detach();
			}
		}
	}
	
	/**
	 * @param currentQuery
	 * @param expr
	 * @param qsInExpression
	 * @return
	 * 
	 * This method first checks to see if any query subjects that the expression is referencing is applicable to current query
	 * Then it checks the applytoDSQS property of the expression to see whether it can be pushed in current query
	 * 
	 */
	@SuppressWarnings("unchecked")
	private boolean isApplicableToDSQS(PlanningEnvironment environment, V5Query currentQuery, IXQEQueryNode expr, Set<String> qsInExpression){
		String qsName = (currentQuery.getDynamicSQS() != null ) ? currentQuery.getDynamicSQS().getID() : null;
		
		// An expression that uses only this query's own dynamic query subject always applies,
		// whatever its applyTo value.
		if(qsName != null && qsInExpression.size() == 1 && qsInExpression.iterator().next().equals(qsName))
			return true; //  it is an expression referencing the query subject inside dynamic query subject
		
		// Check 'applicableDynamicQS' information to determine whether node expression is applicable for partial scoping
		Set<String> supportedQS = (Set<String>) currentQuery.getPropertyValue(PROP_APPLICABLE_DYNAMIC_QS);
		Set<String> intersection = new HashSet<String>(supportedQS);
		intersection.retainAll(qsInExpression);
		boolean isSupportedByFactStream = true;
		// The expression is supported when every query subject it uses is in the query's
		// applicable set; an empty expression set always passes.
		if(intersection.size() != qsInExpression.size()){
			isSupportedByFactStream = false;
		}
		
		// Check 'applyTo' property to make sure expression can be pushed in the specific DSQS query or not.
		String applyToValue = (String)expr.getPropertyValue("applyToDSQS");
		if(applyToValue == null) return isSupportedByFactStream;

		if(isSupportedByFactStream){
			if(isPartOfApplyTo(environment, currentQuery, applyToValue)){
				return true;
			}
		}else{  // scoping is not needed for this expression, but needs to check whether filters with applyTo information can apply to current query.
			// The applyTo names this query but the fact streams cannot support the expression, so
			// this is an error rather than a silent skip.
			if(isPartOfApplyTo(environment, currentQuery, applyToValue)){
				throwErrorDynamicExpressionCanNotApply(expr, currentQuery);  // error
			}			
		}

		return false;
	}
	
	/**
	 * @param environment
	 * @param currentQuery
	 * @param applyToValue
	 * @return
	 * 
	 * To check whether the dynamic query subject of the current query or of one of its leaf queries is part of applyTo
	 */
	private boolean isPartOfApplyTo(PlanningEnvironment environment, V5Query currentQuery, String applyToValue){
		IQuerySubject qs = currentQuery.getDynamicSQS();
		if(qs != null && applyToValue.contains(qs.getID())){   //if the dynamic query subject is referenced in applyTo, just return true;
			return true;
		}
		
		if(hasLeafDSQSApplicable(environment, currentQuery, applyToValue)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * @param environment
	 * @param currentQuery
	 * @param applyToValue
	 * @return
	 * 
	 * To determine whether the current query has leaf dynamic query subject that is applicable (its ancestors not processed yet) or not.
	 */
	private boolean hasLeafDSQSApplicable(PlanningEnvironment environment, V5Query currentQuery, String applyToValue){
		Set<V5Query> leafQueries = getLeafSQSQueries(environment, currentQuery);
		
		for(V5Query leafQ: leafQueries){
			IQuerySubject qs = leafQ.getDynamicSQS();
			if(qs != null && applyToValue.contains(qs.getID())){
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * @param expr
	 * @param dsqsQuery
	 */
	@SuppressWarnings("unchecked")
	private void throwErrorDynamicExpressionCanNotApply(IXQEQueryNode expr, V5Query dsqsQuery){
		Set<String> supportedQS = (Set<String>) dsqsQuery.getPropertyValue(PROP_APPLICABLE_DYNAMIC_QS);
		Iterator<String> it = supportedQS.iterator();
		StringBuilder arg = new StringBuilder();
		int i=0;
		while(it.hasNext()){
			arg.append(it.next());
			// Builds a comma-separated list with no trailing comma, for example "A,B,C".
			if(i < supportedQS.size()-1){
				arg.append(STR_COMMA);
			}
			i++;
		}
		if(expr.getType() == V5NodeTypeEnum.DETAILFILTER){
			throw new XQERuntimeException(XQEMessageKeys.PLN_DynamicExpressionCanNotApplyToDSQS2, buildErrorContext(expr, dsqsQuery), dsqsQuery.getDynamicSQS().getID(), arg.toString());
		}else{
			throw new XQERuntimeException(XQEMessageKeys.PLN_DynamicExpressionCanNotApplyToDSQS, buildErrorContext(expr, dsqsQuery), dsqsQuery.getDynamicSQS().getID(), arg.toString());
		}
	}
	
	/**
	 * To build the error context for warning/error that is related to dynamic expression
	 * 
	 * @param expr
	 * @param query
	 * @return
	 */
	private String buildErrorContext(IXQEQueryNode expr, V5Query query){
		if(expr.getType() == V5NodeTypeEnum.DETAILFILTER){
			return ((V5DetailFilter)expr).getOriginalExpression();
		}
	
		String rootQueryName = null;
		StringBuilder arg1 = new StringBuilder();
		if(CreateV5QueryForDynamicSQS.isRootDSQSQuery(query)){
			rootQueryName = query.getV5QueryName();
		}else{
			rootQueryName = query.getRootQueryName();
		}
		arg1.append("[");
		arg1.append(rootQueryName);
		arg1.append("].[");
		arg1.append(((V5DataItem)expr).getNameProperty());
		arg1.append("]");
		
		return arg1.toString();
	}
	

	
	/**
	 * @param dynamicSQSQuerySelection
	 * @param factory
	 * @param dataItem
	 * @return
	 * 
	 * To push grouping items into dynamic sqs query, and create the replacement for grouping items in current query 
	 */
	private V5DataItem pushGroupingItem(V5Selection dynamicSQSQuerySelection, String dynamicSQSQueryName, IXQENodeFactory factory, V5DataItem dataItem){
		IXQEQueryNode expr = dataItem.getExpression(true);
		
		// Dummy expressions of type 201026 are not pushed and return null, which callers treat as
		// nothing to join on.
		if(expr.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) return null;  // dummy expressions are not pushed
		
		V5DataItem di = findProjectionWithSameExpr(dataItem, dynamicSQSQuerySelection);
		if(di == null){
			di = addGroupingColumn(factory, expr, dynamicSQSQuerySelection, dataItem);  // column push-down
			// New columns are flagged as potential duplicates on both the item and its query so
			// later passes can remove them.
			di.setPropertyValue(PROP_BOOL_POTENTIAL_DUPLICATE_COLUMN, true);  // mark it potential so that it can be removed if its parent position is duplicate column 
			dynamicSQSQuerySelection.getParent().setPropertyValue(PROP_BOOL_POTENTIAL_DUPLICATE_COLUMN, true);  // mark the query as having a potential duplicate column
		}
		// With a null query name the column is pushed but the source expression is not rewritten;
		// this lets the same expression be pushed to a second operand while only one side is
		// referenced.
		if(dynamicSQSQueryName != null){
			CreateV5QueryForDynamicSQS.replaceSimpleNodeWithDataItemRef(factory, expr, di, dynamicSQSQueryName);  // reference the pushed column
		}
		
		
		return di;
	}
	
	/**
	 * @param environment
	 * @param joinQuery
	 * Pushes the grouping columns of the join query into its operand queries and references them from the join query
	 */
	private void distributeProjectionsInJoinOperandQueries(PlanningEnvironment environment, V5Query joinQuery, V5Query leftSQSQuery, V5Query rightSQSQuery){
		IXQENodeFactory factory = environment.getNodeFactory();
		
		IXQEQueryNode[] dataItems = joinQuery.getV5Selection().getChildren();  // data items in the join query
		for(IXQEQueryNode di: dataItems){
			V5DataItem v5Di = (V5DataItem)di;
			if(CreateV5QueryForDynamicSQS.isGroupingItem(v5Di)){  // grouping item
				if(CreateV5QueryForDynamicSQS.isRootDSQSQuery(joinQuery)){
					if (!v5Di.getIsProjected()) continue;
					validateApplyToInformation(environment, joinQuery, di);
				}
				
				distributeDynamicGroupingColumn(environment, v5Di, joinQuery, leftSQSQuery, rightSQSQuery);
			}else{ //aggregate item
				updateV5BoundModelIdInExpr(factory, v5Di, leftSQSQuery, rightSQSQuery);
			}
		}

		// Child 2 of the join operation is the join condition; it is rewritten to reference pushed
		// columns before unreferenced facts are removed.
		IXQEQueryNode joinExpr = joinQuery.getV5Source().getChild(0).getChild(2);
		updateV5BoundModelIdInExpr(factory, joinExpr, leftSQSQuery, rightSQSQuery);

		// Unreferenced facts are removed only after all items and the join condition are
		// rewritten, because that rewrite sets the referenced flags.
		if(joinQuery.getDynamicSQS() != null){
			removeUnreferencedFacts(joinQuery);
		}
		removeUnreferencedFacts(leftSQSQuery);
		removeUnreferencedFacts(rightSQSQuery);
	}
	
	/**
	 * @param environmnent
	 * @param v5Di
	 * @param joinQuery
	 * @param leftSQSQuery
	 * @param rightSQSQuery
	 * 
	 * To push grouping items into applicable query refs of join query and add new expression to existing join condition
	 */
	private void distributeDynamicGroupingColumn(PlanningEnvironment environmnent, V5DataItem v5Di, V5Query joinQuery, V5Query leftSQSQuery, V5Query rightSQSQuery){
		IXQENodeFactory factory = environmnent.getNodeFactory();
		
		List<V5Query> applicableSQSs = getApplicableSQSQueries(environmnent, v5Di, leftSQSQuery, rightSQSQuery);
		//in general case, the grouping item should be applicable to both sqs queries
		if(applicableSQSs.size() == 2){
			V5DataItem leftDi = null;
			V5DataItem rightDi = null;
			
			Set<V5Query> queryRefs = determineQueryReference(joinQuery, leftSQSQuery, rightSQSQuery);
			// The clone is pushed into the second operand so that rewriting the first expression
			// does not change the one being copied.
			V5DataItem cloneDynamicColumn = (V5DataItem)factory.deepCopyNode(v5Di);
			// Inner and left outer joins reference the left copy, right outer the right copy; a
			// join type that matches neither yields both sides and the result becomes
			// coalesce(left, right).
			if(queryRefs != null && queryRefs.size() == 1){   
				if(queryRefs.iterator().next() == leftSQSQuery){
					leftDi = pushGroupingItem(leftSQSQuery.getV5Selection(), leftSQSQuery.getV5QueryName(), factory, v5Di);
					rightDi = pushGroupingItem(rightSQSQuery.getV5Selection(), null, factory, cloneDynamicColumn);
				}else{
					rightDi = pushGroupingItem(rightSQSQuery.getV5Selection(), rightSQSQuery.getV5QueryName(), factory, v5Di);
					leftDi = pushGroupingItem(leftSQSQuery.getV5Selection(), null, factory, cloneDynamicColumn);
				}
			}else{
				leftDi = pushGroupingItem(leftSQSQuery.getV5Selection(), leftSQSQuery.getV5QueryName(), factory, v5Di);
				IXQEQueryNode diExpr = v5Di.getExpression(true);
				rightDi = pushGroupingItem(rightSQSQuery.getV5Selection(), null, factory, cloneDynamicColumn);
				
				V5CoalesceFunction coalesceF = (V5CoalesceFunction) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN);
				coalesceF.setNativeName("coalesce");
				diExpr.insertParent(coalesceF);
				V5BoundDataItemReference dataItemRef = createV5QueryRefItem(factory, rightDi, rightSQSQuery.getV5QueryName());
				coalesceF.addChild(dataItemRef);
			}
			//add join column refs into join comparison
			if(leftDi != null && rightDi != null){
				V5BoundDataItemReference leftJoinExpr = createV5QueryRefItem(factory, leftDi, leftSQSQuery.getV5QueryName());
				V5BoundDataItemReference rightJoinExpr = createV5QueryRefItem(factory, rightDi, rightSQSQuery.getV5QueryName());
				
				addInJoinExpr(factory, joinQuery, leftJoinExpr, rightJoinExpr);
				
			}
		}else if(applicableSQSs.size() == 1){  // only one side SQS can be applicable
			if(leftSQSQuery == applicableSQSs.get(0)){
				pushGroupingItem(leftSQSQuery.getV5Selection(), leftSQSQuery.getV5QueryName(), factory, v5Di);
			}else{
				pushGroupingItem(rightSQSQuery.getV5Selection(), rightSQSQuery.getV5QueryName(), factory, v5Di);
			}
		} 
	}
	
	private void addInJoinExpr(IXQENodeFactory factory, V5Query joinQuery, IXQEQueryNode leftJoinExpr, IXQEQueryNode rightJoinExpr){
		V5JoinOperation joinOperation = (V5JoinOperation)joinQuery.getV5Source().getChild(0);
		IXQEQueryNode existingJoinExpr = null;
		if(joinOperation.getNumberChildren() > 2){  // existing join condition
			existingJoinExpr = joinOperation.getChild(2);  // join expr
			IXQEQueryNode[] equalNodes = existingJoinExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP, true);
			if(leftJoinExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE && rightJoinExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE){
				String leftJoinColName = ((V5BoundDataItemReference)leftJoinExpr).getNameParts()[1];
				String rightJoinColName = ((V5BoundDataItemReference)rightJoinExpr).getNameParts()[1];
				
				IXQEQueryNode dummyJoin = null;
				for(IXQEQueryNode eq : equalNodes){
					if(((V5ComparisonExpression)eq).getSubType() == V5ComparisonExpression.SUBTYPE_EQUAL){
						if(isDummyJoin(eq)){
							dummyJoin = eq;
							continue;
						}else if(equivalentJoin(eq, leftJoinColName, rightJoinColName)){ //to already exist
							// An equivalent condition already exists, so no new one is added; a
							// dummy condition seen before it is still removed.
							if(dummyJoin != null){
								dummyJoin.detach();
							} 
							return;
						}
					}
				}
				
				// A dummy condition is dropped because a real equality condition is about to
				// replace it.
				if(dummyJoin != null){
					dummyJoin.detach();
				}
			}
		}
		
		V5ComparisonExpression equalNode = (V5ComparisonExpression) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
		equalNode.setSubType(V5ComparisonExpression.SUBTYPE_EQUAL);
		equalNode.addChild(leftJoinExpr);   // left operand column reference
		equalNode.addChild(rightJoinExpr);  // right operand column reference
		
		
		// An existing condition is wrapped as existing AND new; otherwise the equality becomes the
		// only join condition.
		if(joinOperation.getNumberChildren() > 2){  // existing join condition, need to  add AndExpression join more than one condition
			V5LogicalExpression andNode = (V5LogicalExpression) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
			andNode.setSubType(V5LogicalExpression.SUBTYPE_AND);
			existingJoinExpr.insertParent(andNode);
			andNode.addChild(equalNode);
		}else{  //brand new join condition
			joinOperation.addChild(equalNode);
		}
	}
	
	private boolean isDummyJoin(IXQEQueryNode eq){
		return (eq.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE && eq.getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
	}
	
	private boolean equivalentJoin(IXQEQueryNode existingEqualNode, String dynLeftJoinCol, String dynRightJoinCol){
		IXQEQueryNode existingLeftExpr = existingEqualNode.getChild(0);
		IXQEQueryNode existingRightExpr = existingEqualNode.getChild(1);
		
		String existingLeftColumnName = null;
		String existingRightColumnName = null;
		if(existingLeftExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER){
			// Name part 2 of a bound identifier is the column name, compared with name part 1 of
			// the pushed data item references; either orientation counts as equivalent.
			existingLeftColumnName = ((V5BoundMultiPartIdentifier)existingLeftExpr).getNameParts()[2];
		}
		if(existingRightExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER){
			existingRightColumnName = ((V5BoundMultiPartIdentifier)existingRightExpr).getNameParts()[2];
		}
		
		if( (dynLeftJoinCol.equals(existingLeftColumnName) && dynRightJoinCol.equals(existingRightColumnName))   // column name equality
			||  
			(dynRightJoinCol.equals(existingLeftColumnName) && dynLeftJoinCol.equals(existingRightColumnName))){
			return true;
		}
		
		return false;
	}

	/**
	 * @param expr
	 * @param leftSQSQuery
	 * @param rightSQSQuery
	 * 
	 * To collect the operand queries the expression is applicable to
	 */
	private List<V5Query> getApplicableSQSQueries(PlanningEnvironment environment, IXQEQueryNode expr, V5Query leftSQSQuery, V5Query rightSQSQuery){
		List<V5Query> applicableSQSs = new ArrayList<V5Query>();
		Set<String> qsInExpression = collectQuerySubjects(expr);
		if(isApplicable(environment, leftSQSQuery, expr, qsInExpression)) applicableSQSs.add(leftSQSQuery);
		// When the left side accepts an expression that uses only the left query's own dynamic
		// query subject, the right side is not checked.
		if(applicableSQSs.size() == 1 && qsInExpression.size() == 1 && leftSQSQuery.getDynamicSQS() != null && qsInExpression.iterator().next().equals(leftSQSQuery.getDynamicSQS().getID())) return applicableSQSs;
		if(isApplicable(environment, rightSQSQuery, expr, qsInExpression)) applicableSQSs.add(rightSQSQuery);

		return applicableSQSs;
	}
	
	private boolean isApplicable(PlanningEnvironment environment, V5Query query, IXQEQueryNode expr, Set<String> qsInExpression){
		IQuerySubject dSQS = query.getDynamicSQS();
		// A stitch query with no dynamic query subject applies when any of its sub queries
		// applies, checked recursively.
		if(dSQS != null || query.getPropertyValue("queryForNonDSQSItems") != null){
			return isApplicableToDSQS(environment, query, expr, qsInExpression);
		}else if (CreateV5QueryForDynamicSQS.isStitchQuery(query) && containsApplicableDescendant(environment, query, expr, qsInExpression)){
			return true;
		}else{ 
			return false;
		}
	}	
	
	private boolean containsApplicableDescendant(PlanningEnvironment environment, V5Query stitchQuery, IXQEQueryNode expr, Set<String> qsInExpression){
		List<V5Query> subQueries = this.getSubQueries(environment, stitchQuery);
		for(V5Query subQuery : subQueries){
			if(isApplicable(environment, subQuery, expr, qsInExpression)){
				return true;
			}
		}
		
		return false;
	}
	
	
	private Set<V5Query> determineQueryReference(V5Query currentQuery, V5Query leftQuery, V5Query rightQuery){
		V5JoinOperation joinOperation = (V5JoinOperation)currentQuery.getV5Source().getChild(0);
		SQLJoin.SubType joinType = joinOperation.getJoinType();
		
		// A null join type yields null, which the caller handles like an unmatched join type.
		if(joinType == null) return null;
		
		Set<V5Query> applicableQSs = new HashSet<V5Query>();
		if(joinType == SQLJoin.SubType.INNER || joinType == SQLJoin.SubType.LEFT_OUTER){
			applicableQSs.add(leftQuery);
		}else if(joinType == SQLJoin.SubType.RIGHT_OUTER){
			applicableQSs.add(rightQuery);
		}else{
			applicableQSs.add(leftQuery);
			applicableQSs.add(rightQuery);
		}
		
		return applicableQSs;
	}
	
	
	/**
	 * @param factory
	 * @param expr
	 * @param leftSQSQuery
	 * @param rightSQSQuery
	 * 
	 * To create Bound data items reference to reference the dynamic grouping columns that push into SQS queries 
	 */
	private void updateV5BoundModelIdInExpr(IXQENodeFactory factory, IXQEQueryNode expr, V5Query leftSQSQuery, V5Query rightSQSQuery){
		IXQEQueryNode[] boundIds = expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		for(IXQEQueryNode b: boundIds){
			V5BoundModelIdentifier v5BoundId = (V5BoundModelIdentifier)b;
			String queryName = null;
			// The left operand is searched first, so a column found in both is referenced from the
			// left.
			V5DataItem di = CreateV5QueryForDynamicSQS.findProjection(factory, v5BoundId, leftSQSQuery);  // check whether in the left
			if(di != null){
				queryName = leftSQSQuery.getV5QueryName();
			}else{
				di = CreateV5QueryForDynamicSQS.findProjection(factory, v5BoundId, rightSQSQuery);   // check whether in right
				if(di != null){
					queryName = rightSQSQuery.getV5QueryName();
				}
			}
			
			if(di != null){
				CreateV5QueryForDynamicSQS.replaceSimpleNodeWithDataItemRef(factory, v5BoundId, di, queryName);  // add column reference in the join expression
				di.setIsReferenced();  // mark it is referenced so that it will not be removed
			}
		}
	}

	private Set<V5Query> getLeafSQSQueries(PlanningEnvironment environment, V5Query subQuery){
		V5QuerySet querySet = V5QuerySet.getRootQuerySet(subQuery);
		Set<String> subQueryNames = new HashSet<String>();
		Set<V5Query> leafSQSQueries = new HashSet<V5Query>();
		
		subQuery.getAllSubQueryNames(subQueryNames, querySet, environment );
		for (String subQueryName: subQueryNames){
			V5Query query = querySet.getV5Query(subQueryName);
			// Leaf queries are sub queries that reference no dynamic query subject and are not
			// stitch queries.
			if( query != null 
				&& query.getReferencedDynamicSQS() == null 
				&& !CreateV5QueryForDynamicSQS.isStitchQuery(query)
			){
				leafSQSQueries.add(query);
			}
		}
		
		return leafSQSQueries;
	}
	
	/**
	 * @param dataItem
	 * @param dynamicSQSQuerySelection
	 * @return
	 */
	private V5DataItem findProjectionWithSameExpr(V5DataItem dataItem, V5Selection dynamicSQSQuerySelection){
		IXQEQueryNode expr = dataItem.getExpression(true);
		V5DataItem gpItemInDynamicSQS = null;
		if(expr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER){
			V5BoundModelIdentifier v5BoundId = (V5BoundModelIdentifier)expr;
			// A bound identifier on the same dynamic query subject as the nested query maps by
			// column name to the existing item instead of adding a duplicate.
			if(referenceNestedSQS(v5BoundId, (V5Query)dynamicSQSQuerySelection.getParent())){  // compare reference
				gpItemInDynamicSQS = CreateV5QueryForDynamicSQS.getDataItemByRefName(dynamicSQSQuerySelection, v5BoundId.getColumnName());
				
				V5Query query = (V5Query)dataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);  
				if(CreateV5QueryForDynamicSQS.isRootDSQSQuery(query)){
					dataItem.setPropertyValue(PROP_BOOL_STATIC_COLUMN_PROJECTED, true);
					gpItemInDynamicSQS.setPropertyValue(PROP_BOOL_STATIC_COLUMN_PROJECTED, true);
				}else if(dataItem.getPropertyValue(PROP_BOOL_STATIC_COLUMN_PROJECTED) != null){
					gpItemInDynamicSQS.setPropertyValue(PROP_BOOL_STATIC_COLUMN_PROJECTED, true);
				} 
				
				return gpItemInDynamicSQS;
			}
		}
	
		gpItemInDynamicSQS = dynamicSQSQuerySelection.getDataItemByExpression(expr);  // equality
		if(gpItemInDynamicSQS != null){
			// A matching expression is reused only when both items have the same applyTo value,
			// both null counting as equal.
			if(!sameApplyTo(dataItem, gpItemInDynamicSQS)) return null;
			gpItemInDynamicSQS.setPropertyValue(PROP_BOOL_STATIC_COLUMN_SAME_EXPR_AS_DYNAMIC, true); 
		}
		
		return gpItemInDynamicSQS;
	}
	
	private boolean sameApplyTo(V5DataItem dynamicDataItem, V5DataItem dataItemInNestedQuery){
		String applyTo1 = (String)dynamicDataItem.getPropertyValue("applyToDSQS");
		String applyTo2 = (String)dataItemInNestedQuery.getPropertyValue("applyToDSQS");
		
		if(applyTo1 == null){
			if(applyTo2 == null){
				return true;
			}
		}else if(applyTo2 != null && applyTo1.equals(applyTo2)){
			return true;
		}
		
		return false;
	}
	
	private boolean referenceNestedSQS(V5BoundModelIdentifier v5BoundId, V5Query query){
		IQuerySubject querySubject = v5BoundId.getQuerySubject();
		if (querySubject != null) {
	   		IQuerySubject dynamicSQS = (IQuerySubject)query.getPropertyValue("dynamicSQSQuery");
	   		if(dynamicSQS != null && querySubject == dynamicSQS){   // for dynamicSQS 'querySubject' will be the same between root and nested query
	   			return true;
	   		}
		}
		
		return false;
	}
	
	/**
	 * @param factory
	 * @param refDataItem
	 * @param refQueryName
	 * @return
	 */
	private V5BoundDataItemReference createV5QueryRefItem(IXQENodeFactory factory, V5DataItem refDataItem, String refQueryName){
		V5BoundDataItemReference queryItemRef = (V5BoundDataItemReference)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
		queryItemRef.setRefDataItem(refDataItem);
		queryItemRef.setIsQueryRefItem();  // internal use
		queryItemRef.setIdentifier(UniqueNameGenerator.createUniqueName(refQueryName, refDataItem.getNameProperty()));
		return queryItemRef;
	}

	/**
	 * 
	 * @param joinQuery
	 * @param leftSQSQuery
	 * @param rightSQSQuery
	 */
	private void detectDoubleCountingInJoinQuery(PlanningEnvironment environment, V5Query joinQuery, V5Query leftSQSQuery, V5Query rightSQSQuery){
		if(CreateV5QueryForDynamicSQS.isStitchQuery(leftSQSQuery)){
			Set<V5Query> leafSQSQueries = getLeafSQSQueries(environment, leftSQSQuery);
			leafSQSQueries.add(rightSQSQuery);
			
			Set<V5Query> lowestGroupingLevelQuery = new HashSet<V5Query>();
			List<V5BoundDataItemReference> lowestGroupingLevel = new ArrayList<V5BoundDataItemReference>();
			getLowestGroupingLevelQuery(environment.getNodeFactory(), leafSQSQueries, lowestGroupingLevelQuery, lowestGroupingLevel);
			
			// When some leaf queries share the lowest grouping level, those queries are skipped
			// and the others are marked without a combined level.
			if(lowestGroupingLevelQuery.size() > 0){   // lowestGroupingLevel is shared by all leaf query scope
				for(V5Query query: leafSQSQueries){
					if(lowestGroupingLevelQuery.contains(query)) continue;
					
					markPotentialDoubleCountingFactItems(environment, joinQuery, query, getGroupingColumns(query), null);
				}
			}else{   // lowestGroupingLevel will be an array
				for(V5Query query: leafSQSQueries){
					markPotentialDoubleCountingFactItems(environment, joinQuery, query, getGroupingColumns(query), lowestGroupingLevel);
				}
			}
			
			return;
		}
		
		List<V5DataItem> gcLeftQuery = getGroupingColumns(leftSQSQuery);
		List<V5DataItem> gcRightQuery = getGroupingColumns(rightSQSQuery);
		// Result 0 means same granularity, 1 left higher, 2 right higher, -1 unknown, in which
		// case both sides are marked.
		int compareGranularity = compareGranularity(gcLeftQuery, gcRightQuery, joinQuery);
		switch(compareGranularity){
			case 0:  // no potential duplicate
				return;
			case 1:  // leftSQSQuery has higher granularity
				markPotentialDoubleCountingFactItems(environment, joinQuery, leftSQSQuery, gcLeftQuery, null); 
				return;
			case 2:  // rightSQSQuery has higher granularity
				markPotentialDoubleCountingFactItems(environment, joinQuery, rightSQSQuery, gcRightQuery, null);
				return;
			default:  //-1   // cannot determine the relationship, one to one
				markPotentialDoubleCountingFactItems(environment, joinQuery, leftSQSQuery, gcLeftQuery, null); 
				markPotentialDoubleCountingFactItems(environment, joinQuery, rightSQSQuery, gcRightQuery, null);
				return;		
		}
	}
	

	/**
	 * 
	 * @param environment
	 * @param joinQuery
	 * @param queryWithHigherScope
	 * @param groupingColumnsInHigherScopeQuery
	 * @param lowestGroupingLevel
	 */
	private void markPotentialDoubleCountingFactItems(PlanningEnvironment environment, V5Query joinQuery, V5Query queryWithHigherScope, List<V5DataItem> groupingColumnsInHigherScopeQuery, List<V5BoundDataItemReference> lowestGroupingLevel){
		String queryWithHigherScopeName = queryWithHigherScope.getV5QueryName();
		boolean useLowestGroupingLevel = false;
		// With no grouping columns in the higher-scope query, marking uses the combined lowest
		// grouping level, or nothing is marked if that is empty too.
		if(groupingColumnsInHigherScopeQuery.size() == 0){
			if(lowestGroupingLevel != null && lowestGroupingLevel.size() > 0){ 
				useLowestGroupingLevel = true;
			}else{
				return;
			}
		}
		
		IXQEQueryNode[] dis = joinQuery.getV5Selection().getChildren();
		V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(joinQuery);
		for(IXQEQueryNode child: dis){
			V5DataItem di = (V5DataItem)child;
			if(CreateV5QueryForDynamicSQS.isGroupingItem(di)) continue; // skip grouping item
			
			IXQEQueryNode[] diRefs = di.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false); // external reference
			for(IXQEQueryNode ref: diRefs){
				V5BoundDataItemReference boundRef = ((V5BoundDataItemReference)ref);
				if(boundRef.isQueryRefItem()){
					if(boundRef.getNameParts()[0].equals(queryWithHigherScopeName)){
						if(useLowestGroupingLevel){
							boundRef.setPropertyValue(PROP_LOWEST_GROUPING_LEVEL_COLUMNS, lowestGroupingLevel);
						}else{
							boundRef.setPropertyValue(PROP_GROUPING_COLUMNS_IN_HIGHER_SCOPE_QUERY, groupingColumnsInHigherScopeQuery);
						}
						boundRef.setPropertyValue(PROP_STR_HIGHER_SCOPE_QUERY_NAME, queryWithHigherScopeName);
					}else{
						String queryName = boundRef.getNameParts()[0];
						V5Query query = rootQuerySet.getV5Query(queryName);
						V5BoundDataItemReference tempRef = boundRef;
						// A reference through stitch queries is followed down each referenced data
						// item until a query with a dynamic query subject is reached; it is marked
						// only if that query is the higher-scope query.
						while(query != null && CreateV5QueryForDynamicSQS.isStitchQuery(query) && tempRef != null){
							V5DataItem di1 = tempRef.getRefDataItem();
							V5Query parentQuery = (V5Query)di1.getAncestorOfType(V5NodeTypeEnum.QUERY);
							if(parentQuery.getDynamicSQS() != null){
								if(parentQuery.getV5QueryName().equals(queryWithHigherScopeName)){
									if(useLowestGroupingLevel){
										boundRef.setPropertyValue(PROP_LOWEST_GROUPING_LEVEL_COLUMNS, lowestGroupingLevel);
									}else{
										boundRef.setPropertyValue(PROP_GROUPING_COLUMNS_IN_HIGHER_SCOPE_QUERY, groupingColumnsInHigherScopeQuery);
									}
									boundRef.setPropertyValue(PROP_STR_HIGHER_SCOPE_QUERY_NAME, queryWithHigherScopeName);
								}
								
								query = null;
							}else{
								query = parentQuery;
								if(di1.getExpression(true).getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE){
									tempRef = (V5BoundDataItemReference)di1.getExpression(true);
								}else{
									tempRef = null;
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * @param factory
	 * @param leafSQSQueries
	 * @param lowestScopeQuery
	 * @param lowestGroupingLevel
	 */
	private void getLowestGroupingLevelQuery(IXQENodeFactory factory, Set<V5Query> leafSQSQueries, Set<V5Query> lowestScopeQuery, List<V5BoundDataItemReference> lowestGroupingLevel){
		int longestGroupingColumn = -1;
		List<V5Query> lowestGroupingLevelQuery = new ArrayList<V5Query>();
		for(V5Query query: leafSQSQueries){
			List<V5DataItem> groupingColumns = getGroupingColumns(query);
			// Picks the leaf queries with the most grouping columns; ties are all kept and the
			// first becomes the start query.
			if(groupingColumns.size() > longestGroupingColumn){
				lowestGroupingLevelQuery.clear();
				lowestGroupingLevelQuery.add(query);
				longestGroupingColumn = groupingColumns.size();
			}else if(groupingColumns.size() == longestGroupingColumn){
				lowestGroupingLevelQuery.add(query);
			}
		}
		
		V5Query startQuery = lowestGroupingLevelQuery.get(0);
		lowestScopeQuery.add(startQuery);
		List<V5DataItem> longestGroupingColumns = getGroupingColumns(startQuery);
		String lowestGroupingLevelQueryName = startQuery.getV5QueryName();
		for(V5DataItem di: longestGroupingColumns){
			V5BoundDataItemReference ref = createV5QueryRefItem(factory, di, lowestGroupingLevelQueryName);
			lowestGroupingLevel.add(ref);
		}
		
		boolean needToCombineGroupingColumns = false;
		for(V5Query query: leafSQSQueries){
			if(query == startQuery) continue;
			
			List<V5DataItem> groupingColumns = getGroupingColumns(query);
			for(V5DataItem gc: groupingColumns){
				boolean found = false;
				for(V5DataItem gc1: longestGroupingColumns){
					if(gc.getExpression(true).isSameExpression(gc1.getExpression(true), false)){
						found = true;
						break;
					}
				}
				// A grouping column not found in the start query is appended to the combined
				// level, and then no single query represents the lowest level.
				if(!found){
					needToCombineGroupingColumns = true;
					longestGroupingColumns.add(gc);
					V5BoundDataItemReference ref = createV5QueryRefItem(factory, gc, query.getV5QueryName());
					lowestGroupingLevel.add(ref);
				}
			}
			
			// Tied queries count as the lowest level only while every column so far has matched
			// the start query.
			if(!needToCombineGroupingColumns && lowestGroupingLevelQuery.size() > 1){ 
				for(int i = 1; i < lowestGroupingLevelQuery.size(); i++){
					if(lowestGroupingLevelQuery.get(i) == query) lowestScopeQuery.add(query);
				}
			}
		}
		
		if(needToCombineGroupingColumns){
			lowestScopeQuery.clear();
		}
	}
	
	/**
	 * 
	 * @param leftGrColumns
	 * @param rightGrColumns
	 * @param joinQuery
	 * @return
	 */
	private int compareGranularity(List<V5DataItem> leftGrColumns, List<V5DataItem> rightGrColumns, V5Query joinQuery){
		if(leftGrColumns.size() == 0 && rightGrColumns.size() == 0) return 0; // no potential double counting
		// An operand with no grouping columns is the coarser one, so the other side has higher
		// granularity; for example left {a} against right {} returns 2.
		if(leftGrColumns.size() > 0 && rightGrColumns.size() == 0) return 2;   // right query has higher granularity
		if(leftGrColumns.size() == 0 && rightGrColumns.size() > 0) return 1;   // left query has higher granularity
		
		List<V5DataItem> shorterGrColumns = new ArrayList<V5DataItem>();
		List<V5DataItem> longerGrColumns = new ArrayList<V5DataItem>();
		int higherGranularity = 0;
		// On equal sizes the left counts as higher granularity; if every column also matches, 0 is
		// returned instead.
		if(leftGrColumns.size() <= rightGrColumns.size()){
			shorterGrColumns.addAll(leftGrColumns);
			longerGrColumns.addAll(rightGrColumns);
			higherGranularity = 1;   //left query has higher granularity
		}else{
			shorterGrColumns.addAll(rightGrColumns);
			longerGrColumns.addAll(leftGrColumns);
			higherGranularity = 2;   // right query has higher granularity
		}
		int foundItem = 0;
		List<V5DataItem> notMatchedColumns = new ArrayList<V5DataItem>();
		for(V5DataItem groupingColumn1: shorterGrColumns){
			boolean found = false;
			for(V5DataItem groupingColumn2: longerGrColumns){
				if(groupingColumn1.getExpression(true).isSameExpression(groupingColumn2.getExpression(true), false)){
					found = true;
					foundItem ++;
					break;
				}
			}
			
			if(!found){
				notMatchedColumns.add(groupingColumn1);
			}
		}
		
		// Example: left {a} against right {a,b} matches one of one, two on the longer side, so 1
		// is returned.
		if(foundItem == shorterGrColumns.size()){
			if(foundItem == longerGrColumns.size()){  //same granularity
				return 0;
			}else{ 
				return higherGranularity;
			}
		}else{   // not matched columns
			// Unmatched shorter-side columns still count as matched when an equality in the join
			// condition ties them to a column of the other operand query.
			V5Query query = (V5Query)notMatchedColumns.get(0).getAncestorOfType(V5NodeTypeEnum.QUERY);
			String thisQueryName = query.getV5QueryName();
			String otherQueryName = null;
			V5JoinOperation joinOperation = (V5JoinOperation)joinQuery.getV5Source().getChild(0);
			
			// Identify the operand query
			String leftQueryName = ((V5JoinOperand)joinOperation.getChild(0)).getQueryRef();
			if(leftQueryName.equals(thisQueryName)){
				otherQueryName = ((V5JoinOperand)joinOperation.getChild(1)).getQueryRef();
			}else{
				otherQueryName = leftQueryName;
			}
			
			// Get join expression to check out whether non-matched columns are in an equality join condition with the other operand query
			IXQEQueryNode joinExpr = joinOperation.getChild(2);
			IXQEQueryNode[] diRefs = joinExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, true);
			for(V5DataItem col: notMatchedColumns){
				if(belongsToJoinExpression(col, diRefs, thisQueryName, otherQueryName)) foundItem ++;
			}
			
			if(foundItem == shorterGrColumns.size()){
				if(foundItem == longerGrColumns.size()){  //same granularity
					return 0;
				}else{ 
					return higherGranularity;
				}
			}
			
			return -1;
		}
	}
	
	
	/**
	 * 
	 * @param di
	 * @param diRefs
	 * @param thisQueryName
	 * @param otherQueryName
	 * @return
	 */
	private boolean belongsToJoinExpression(V5DataItem di, IXQEQueryNode[] diRefs, String thisQueryName, String otherQueryName){
		String diName = di.getNameProperty();
		for(IXQEQueryNode ref: diRefs){
			V5BoundDataItemReference diRef = (V5BoundDataItemReference)ref;
			// Name part 0 is the query name and part 1 the column name of the reference.
			if(diRef.getNameParts()[0].equals(thisQueryName) && diRef.getNameParts()[1].equals(diName)){
				IXQEQueryNode parent = diRef.getParent();
				if(parent.getType() == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP && ((V5ComparisonExpression)parent).getSubType() == V5ComparisonExpression.SUBTYPE_EQUAL){
					IXQEQueryNode otherNode = null;
					if(diRef == parent.getChild(0)){
						otherNode = parent.getChild(1);
					}else{
						otherNode = parent.getChild(0);
					}
					if(otherNode.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE){
						if(((V5BoundDataItemReference)otherNode).getNameParts()[0].equals(otherQueryName)) return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 
	 * @param query
	 * @return
	 */
	private List<V5DataItem> getGroupingColumns(V5Query query){
		IXQEQueryNode[] dis = query.getV5Selection().getChildren();
		List<V5DataItem> gcs = new ArrayList<V5DataItem>();
		for(IXQEQueryNode di: dis){
			if(CreateV5QueryForDynamicSQS.isGroupingItem((V5DataItem)di)) gcs.add((V5DataItem)di);
		}
		
		return gcs;
	}
	
	private V5Query getLeftQuery(V5Query joinQuery, V5QuerySet querySet){
		V5JoinOperation joinOperation = (V5JoinOperation)joinQuery.getV5Source().getChild(0);
		V5JoinOperand leftOperand = (V5JoinOperand)joinOperation.getChild(0);
		
		return querySet.getV5Query(leftOperand.getQueryRef());
	}
	
	private V5Query getRightQuery(V5Query joinQuery, V5QuerySet querySet){
		V5JoinOperation joinOperation = (V5JoinOperation)joinQuery.getV5Source().getChild(0);
		V5JoinOperand rightOperand = (V5JoinOperand)joinOperation.getChild(1);
		return querySet.getV5Query(rightOperand.getQueryRef());
	}
	
	/**
	 * 
	 * @param environment
	 * @param query
	 * @return
	 */
	public static List<V5Query> getSubQueries(PlanningEnvironment environment, V5Query query){
		V5QuerySet querySet = V5QuerySet.getRootQuerySet(query);
		List<V5Query> subQueries = new ArrayList<V5Query>();
		
		Set<String> subQueryNames = query.getSubQueryNames(environment);
		if(subQueryNames.size() > 0){
			for(String subQueryName: subQueryNames){
				subQueries.add(querySet.getV5Query(subQueryName));
			}
		}
		
		return subQueries;
	}
	

	public List<V5Query> getAllSubQueries(PlanningEnvironment environment, V5Query query){
		V5QuerySet querySet = V5QuerySet.getRootQuerySet(query);
		List<V5Query> subQueries = new ArrayList<V5Query>();
		
		Set<String> subQueryNames = new HashSet<String>();
		query.getAllSubQueryNames(subQueryNames, querySet, environment );
		if(subQueryNames.size() > 0){
			for(String subQueryName: subQueryNames){
				subQueries.add(querySet.getV5Query(subQueryName));
			}
		}
		
		return subQueries;
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
	    XQETrace xqeTrace = environment.getTrace();
		if(node.getPropertyValue("generateDynamicSQSQuery") == null){
			traceNodeCondition( false , "Query doesn't involve DSQS.", xqeTrace);
			return false;
		}
		
		V5Query query = (V5Query)node;
		if(!CreateV5QueryForDynamicSQS.isRootDSQSQuery(query)){
			traceNodeCondition( false , "This query is not the report query that references DSQS.", xqeTrace);
			return false;
		}

		return true;
	}
}
