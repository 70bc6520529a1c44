package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5CoalesceFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.MoveGroupingItemsToSubQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.OData.ODataUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.itemNormalization.ItemNormalization;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.FactFinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Planning node with three fixed children: INPUT at index 0, STREAMS at index 1 and BRIDGES at
 * index 2. The accessors below depend on that order, so create must run before any method that
 * reads those nodes.
 */
public class RQPFactManager extends RQPNode {
	
	/**
	 * Tells needToStayInOuterQuery whether the expression is a projection or a filter. Only FILTER
	 * adds extra rules.
	 */
	public enum Context {PROJECTION, FILTER};
	
	public static final String PROP_STRING_FACT_FINDER   = "FACT_FINDER";
	public static final String PROP_STRING_DATAITEM_DEPENDENCY = "DATAITEM_DEPENDENCY";
	public static final String PROP_MAP_FACTSTREAMS_TO_QSNAMES = "FactStreamsToQSNames";
	public static final String PROP_MAP_FACTSTREAMS_TO_QSITEMS = "FactStreamsToQSITEMS";
	public static final String PROP_BOOL_USE_MIN_IN_FACT_QUERY = "useMinInFactQuery";	
	public static final String PROP_COMPUTED_SINGLE_FACT_JOIN_PATHS = "computedSingleFactJoinPaths";
	
	private String commaSpace = ", ";
	
	private boolean mUsingOData                   = false;
	private boolean mUsingJSON                    = false;
	private boolean bItemNormalization            = false;
	
	RQPFactManager() {
	}
	
	/**
	 * Adds the INPUT, STREAMS and BRIDGES children in that order, at positions 0, 1 and 2.
	 * getInputNode, getStreamsNode and getBridgesNode read them back by position, so the order
	 * here must not change. The OData and JSON flags are also fixed here. Until create runs,
	 * isUsingOData and isUsingJSON return false.
	 */
	public void create(PlanningEnvironment environment) {
		RQPTNode tNodeInput = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
		tNodeInput.setName("INPUT");
		addChild(tNodeInput, 0);
		//create streams node
		RQPTNode tNodeStreams = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
		tNodeStreams.setName("STREAMS");
		addChild(tNodeStreams, 1);
		//create bridges node
		RQPTNode tNodeBridges = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
		tNodeBridges.setName("BRIDGES");
		addChild(tNodeBridges, 2);
		mUsingOData   = ODataUtilities.isUsingOData(environment);
		mUsingJSON    = ODataUtilities.isUsingJSON(environment);
	}
	
	/**
	 * Returns null until create has added the first child. Most callers dereference the result
	 * without checking, so they must only run after create.
	 */
	public RQPTNode getInputNode() {
		if (getNumberChildren() > 0) {
			return (RQPTNode) getChild(0);
		}
		return null;
	}
	
	/**
	 * Returns null while fewer than two children exist.
	 */
	public RQPTNode getStreamsNode() {
		if (getNumberChildren() > 1) {
			return (RQPTNode) getChild(1);
		}
		return null;
	}
	
	/**
	 * Returns null while fewer than three children exist. isUsingBridge tolerates this, but
	 * computeFinalFactStreamToQS does not.
	 */
	public RQPTNode getBridgesNode() {
		if (getNumberChildren() > 2) {
			return (RQPTNode) getChild(2);
		}
		return null;
	}
	
	//---------------------------------------------------------------------------------------------
	//             METHOD TO RETRIEVE THE TYPE OF THIS OBJECT
	//---------------------------------------------------------------------------------------------
	
	
	@Override
	public int getType() {
		return RQPNodeTypeEnum.RQPFACTMANAGER;
	}
	
	//---------------------------------------------------------------------------------------------
	//                      METHODS TO ACCESS FACT FINDER INFORMATION
	//---------------------------------------------------------------------------------------------
	
	public void setFactFinder(FactFinder ff) {
		setPropertyValue(PROP_STRING_FACT_FINDER, ff);
	}
	
	public FactFinder getFactFinder() {
		return  (FactFinder) getPropertyValue(PROP_STRING_FACT_FINDER);
	}
	
	public void setDataItemDependency(Map<IMetadata, Set<IMetadata>> dependency) {
		setPropertyValue(PROP_STRING_DATAITEM_DEPENDENCY, dependency);
	}
	
	public Map<IMetadata, Set<IMetadata>> getDataItemDependency() {
		return (Map<IMetadata, Set<IMetadata>>) getPropertyValue(PROP_STRING_DATAITEM_DEPENDENCY);
	}
	
	//---------------------------------------------------------------------------------------------
	//         METHODS TO ADD CHILDREN TO INPUT NODE AND CHECK IF A STRING IS IN INPUT CHILDREN
	//---------------------------------------------------------------------------------------------
	
	public RQPTNode addInputChild(V5BoundModelIdentifier v5Identifier, PlanningEnvironment environment) {
 		RQPTNode inputNode = getInputNode();
 		return inputNode.addInputChild(v5Identifier, environment, mUsingOData);
 	}
 	
 	//this method assumes that we have created the input node, i.e., that we have input for all fact streams 
	public boolean isQuerySubjectAnInputNode(String identifier) {
 		RQPTNode inputNode = getInputNode();
 		IXQEQueryNode[] allInput = inputNode.getChildren();
		for (IXQEQueryNode i : allInput) {
			RQPTNode qsNode = (RQPTNode) i;
			if (qsNode.getName().equals(identifier)) {
				return true;
			}		
		}
    	return false;
    }
	
	/**
	 * Checks only the first child of each stream, which is taken to be the stream's fact query
	 * subject. Any name that is not such a root counts as a dimension, including names that appear
	 * nowhere. With no streams, every name is a dimension.
	 */
	public boolean isDimension(String identifier) {
 		RQPTNode streamsNode = getStreamsNode();
 		IXQEQueryNode[] allStreams = streamsNode.getChildren();
		for (IXQEQueryNode s : allStreams) {
			RQPTNode streamNode = (RQPTNode) s;
			RQPTNode factQS = (RQPTNode) streamNode.getChild(0);
			if (factQS.getName().equals(identifier)) {
				return false;
			}		
		}
    	return true;
    }
	
	/**
	 * Matches the fact root of each stream (child 0) and that root's direct children, which are
	 * the dimensions. Deeper descendants are not searched.
	 */
	public boolean isInvolvedInFactStream(String identifier) {
 		RQPTNode streamsNode = getStreamsNode();
 		IXQEQueryNode[] allStreams = streamsNode.getChildren();
		for (IXQEQueryNode s : allStreams) {
			RQPTNode streamNode = (RQPTNode) s;
			RQPTNode factQS = (RQPTNode) streamNode.getChild(0);
			if (factQS.getName().equals(identifier)) {
				return true;
			}
			for (IXQEQueryNode dim : factQS.getChildren()) {
				RQPTNode dimQS = (RQPTNode) dim;
				if (dimQS.getName().equals(identifier)) {
					return true;
				}
			}
		}
    	return false;
    }
	
	//for the set of fact streams passed, returns the shared dimensions
	//we are checking only if a dimension is shared between all the streams
	//otherwise, we need a better algorithm
	public Set<String> getSharedDimensions(Set<String> factNames) {
		TreeMap<String, TreeSet<String>> factSreamsToQS = getFactStreamToQS();
		Iterator<Map.Entry<String, TreeSet<String>>> it = factSreamsToQS.entrySet().iterator();
		Set<String> intersection = null;
		Set<String> unwanted = new HashSet<String>();
		
		//add to unwanted set all refernece only dimensions
		for (IXQEQueryNode inputNode : getInputNode().getChildren()) {
			// Dimensions referred to only by filters are dropped from the result even when every
			// selected stream shares them.
			if (((RQPTNode) inputNode).getReferredFromFilterOnly()) {
				unwanted.add(((RQPTNode) inputNode).getName());
			}
		}
		
		while (it.hasNext()) {
			Map.Entry<String,TreeSet<String>> entry = it.next();
			String factStreamName = entry.getKey();
			if (factNames.contains(factStreamName)) {
				TreeSet<String> qsInFactStream = entry.getValue();
				// The first matching stream seeds the set. Later streams narrow it with retainAll.
				// The copy protects the stored TreeSet from being changed.
				if (intersection == null) {
					intersection = new HashSet<String>(qsInFactStream);
				} else {
					intersection.retainAll(qsInFactStream);		
				}
			}

		}
		if (intersection != null) {
			intersection.removeAll(unwanted); //remove all unwanted dimensions
		} else {
			intersection = new HashSet<String>();
		}
		return intersection;
	}
	
	//---------------------------------------------------------------------------------------------
	//                                 NUMBER OF FACTS METHODS
	//---------------------------------------------------------------------------------------------
	
	public int getNumberOfFactStreams() {
		return getStreamsNode().getNumberChildren();
	}
	
	//---------------------------------------------------------------------------------------------
	//               SET FACT STREAM TO INVOLVED QUERY SUBJECTS
	//---------------------------------------------------------------------------------------------
	
 	public void setFactStreamToQS(TreeMap<String, TreeSet<String>> factStreams) {
		setPropertyValue(PROP_MAP_FACTSTREAMS_TO_QSNAMES, factStreams);
	}
	
 	//---------------------------------------------------------------------------------------------
 	//               GET FACT STREAM TO INVOLVED QUERY SUBJECTS MAPPING
 	//---------------------------------------------------------------------------------------------
 	
 	public TreeMap<String, TreeSet<String>> getFactStreamToQS() {
 		return (TreeMap<String, TreeSet<String>>) getPropertyValue(PROP_MAP_FACTSTREAMS_TO_QSNAMES);
 	}
	
	//---------------------------------------------------------------------------------------------
 	//                      GET ALL FACT QUERIES FOR A FACTLIST TNODE
 	//---------------------------------------------------------------------------------------------
 	
 	public List<RQPQuery> getFactQueries() {
 		// Searches the whole enclosing RQPQuery, not only this node, and keeps document order.
 		// Every node of this type is cast to RQPFactQuery.
 		List<IXQEQueryNode> factQueryNodes = RQPNode.getRQPQuery(this).
 						getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPFACTQUERY, false);
		List<RQPQuery> factQueries = new ArrayList<RQPQuery>();
		for (IXQEQueryNode factQueryNode : factQueryNodes) {
			factQueries.add((RQPFactQuery) factQueryNode);
		}
 		return factQueries;
 	}

 	public List<RQPQuery> getRQPQueriesOriginatedFromRQPFactQueries() {
 		RQPQuery parentQuery = RQPNode.getRQPQuery(this);
 		List<RQPQuery> rqpQueriesOriginatedFromFactQueries = new ArrayList<RQPQuery>();
 		// Unlike getFactQueries, this selects general query nodes by the isFactQuery flag. It
 		// therefore also catches queries marked as fact queries that are not fact-query nodes.
 		List<IXQEQueryNode> rqpQueries = parentQuery.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPQUERY, false);
 		for (IXQEQueryNode node : rqpQueries) {
 			RQPQuery rqpQuery = (RQPQuery)node;
 			if (rqpQuery.isFactQuery()) {
 				rqpQueriesOriginatedFromFactQueries.add(rqpQuery);
 			}
 		}
 		return rqpQueriesOriginatedFromFactQueries;
 	}
 	
 	//---------------------------------------------------------------------------------------------
 	//                        METHODS TO INITIALIZE FACT QUERIES
 	//---------------------------------------------------------------------------------------------
 	
 	public void initializeFactQueries(PlanningEnvironment environment) {
 		List<RQPQuery> factQueries = getFactQueries();
 		for (RQPQuery factQuery : factQueries) {
 			factQuery.getOrCreateProjectionList(environment);
 			factQuery.createDefaultTabularQuery(environment);
 		}
 	}
 	
 	//---------------------------------------------------------------------------------------------
 	//         GENERATING COALESCE EXPRESSION FOR A DIMENSIONAL PROJECTED ITEM IN THE MAIN QUERY
 	//---------------------------------------------------------------------------------------------
	
 	public void generateCoalesceExpressionForSharedDimensionItem(PlanningEnvironment environment,
 															    RQPDataItem sharedDimensionItem,
																List<RQPFactQuery>   supportingFactQueries){
 		V5CoalesceFunction coalesce = 
 				(V5CoalesceFunction) environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN); 		
 		//set originalV5Name because we want to project the qualifier when we translate this coalesce,
 		//at least until we perform the coalesce removal transformation
 		coalesce.setPropertyValue("originalV5Name", true);
 		//create refs for the dimension in supporting queries
 		for (int i = 0; i < supportingFactQueries.size(); i++) {
 			RQPDataItemRef diRef = RQPDataItemRef.create(environment, 
 												   	   supportingFactQueries.get(i).getName(),
 												   	   sharedDimensionItem.getName());
 			coalesce.addChild(diRef);
 		}
 		//to this coalesce, we substitute the expression of the grouping item in main query
 		sharedDimensionItem.getChild(0).detach();
 		sharedDimensionItem.addChild(coalesce);
 	}	
 	
	//---------------------------------------------------------------------------------------------
 	//                        METHODS TO RETURN SUPPORTING FACT QUERIES
 	//---------------------------------------------------------------------------------------------

 	public List<RQPQuery> getSupportingQueries(IXQEQueryNode mainProjectionItem) {
 		return getSupportingQueries(mainProjectionItem, null);
 	}
 	
 	/**
 	 * Returns a stream name only when exactly one stream qualifies. Zero streams, or an ambiguous
 	 * result with several, both give null. resolveBridgeExpressionEnds relies on that null.
 	 */
 	public String getSupportingStream(IXQEQueryNode mainProjectionItem) {
 		List<String> supportedStreams = getSupportingStreams(mainProjectionItem, null);
 		if (supportedStreams.size() == 1) {
 			return supportedStreams.get(0);
 		} else {
 			return null;
 		}
 	}
 	
 	/**
 	 * For an item reached through a shortcut that is flagged as used, the shortcut's unique name
 	 * becomes the key. Two shortcuts to the same subject therefore give two different keys.
 	 */
 	private String getQsName(IMetadata qs) {
 		String qsName = qs.getV5UniqueName();
		//if we have a shortcut, use the name of the query subject
		//behind the shortcut, instead of the query subject itself
		if (qs instanceof IAccessedViaShortcut) {
			IAccessedViaShortcut asc = (IAccessedViaShortcut) qs;
			if (asc.isAccessedViaShortcut()) {
				IShortcut sc = asc.getShortcut();
				qsName = sc.getV5UniqueName();
			}
		}
		return qsName;
 	}
 	
 	/**
 	 * Returns, in the map's key order, every stream whose query subjects cover all the subjects
 	 * referenced by the item, or that checkStream accepts. When involvedQSs is not null, each
 	 * subject name is also added to it as a side effect. An item that references no query subject
 	 * returns an empty list before the stream map is read.
 	 */
 	public List<String> getSupportingStreams(IXQEQueryNode mainProjectionItem, TreeSet<String> involvedQSs) {
		//the projection object can only refer to one qs in the case of an item, but
 		//could refer to more than one, in the case of an expression
 		List<String> supportingFactStreams = new ArrayList<String>();
 		IXQEQueryNode[] v5Identifiers = mainProjectionItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
 		//this TreeMap is used to store the QS name of the item contained in
 		//the main query as key, and the list of items identifying this qs as value
 		TreeMap<String, TreeSet<IMetadata>> qsInMainItem = new TreeMap<String, TreeSet<IMetadata>>();
 		TreeMap<String, String> shortcutToQSName = new TreeMap<String, String>();
 		for (IXQEQueryNode node : v5Identifiers) {
 			V5BoundModelIdentifier v5Identifier = (V5BoundModelIdentifier) node;
 			IMetadata qs = null;
 			// Outside OData the owner comes from the identifier. With OData, the owning folder or
 			// entity is used, and it may be null, in which case the identifier is skipped.
 			if (!mUsingOData) {
 				qs = v5Identifier.getQuerySubject();
 			} else {
 				//In OData, we use the Media or Complex folder or entity that contains the leaf model item
 				qs = ODataUtilities.getOwnerQuerySubjectOrMultiSetFolder(v5Identifier.getMetadata());
 			}	
 			if (qs != null) {
 				String qsName = getQsName(qs);
 				if (involvedQSs != null) {
 					involvedQSs.add(qsName);
 				}
	 			if (qsInMainItem.get(qsName) == null) {
	 				TreeSet<IMetadata> items = new TreeSet<IMetadata>();
	 				items.add(((V5BoundModelIdentifier) node).getMetadata());
	 				qsInMainItem.put(qsName, items);
	 				//shortcut name, qualified qs name + Query = cql query name
	 				shortcutToQSName.put(qsName, qs.getV5UniqueName());
	 			} else {
	 				qsInMainItem.get(qsName).add(((V5BoundModelIdentifier) node).getMetadata());
	 			}
 			}
 		}
 		if (qsInMainItem.size() == 0) {
 			return supportingFactStreams;
 		}
 		TreeMap<String, TreeSet<String>> factSreamsToQS = getFactStreamToQS();//methods that follow need the fact -> involved QS mapping
		Iterator<Map.Entry<String, TreeSet<String>>> it = factSreamsToQS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,TreeSet<String>> entry = it.next();
			String factStreamName = entry.getKey();
			TreeSet<String> qsInFactStream = entry.getValue();
			
			// This checks the following:
			//
			// 1. We are looking at the right fact stream, i.e. the right subset of objects
			// 
			// 2. The fact stream qs has the objects of the main query which is under constraint
			//
			// 3. Given a fact check if it is possible that this fact qs could supply that values
			//    that are requested by the projection item. Important if there are more then 
			//    fact queries which are fed from a single stream (i.e. a dimension query is used
			//    to "split" some fact qs (like happens in 1-1 and other trapping situations))
			//
			Set<String> intersection = new HashSet<String>(qsInFactStream);
			Set<String> qsInProj = qsInMainItem.keySet();
			intersection.retainAll(qsInProj);
			
			boolean equal = false;
			// Coverage check: the stream must contain every subject key of the item. Example: item
			// keys {X,Y} and stream {X,Y,Z} give an intersection of size 2, so the stream
			// qualifies. Stream {X} gives size 1 and fails.
			equal = intersection.size() == qsInMainItem.size();
			
			if (equal || checkStream(factStreamName, qsInMainItem)) {
				boolean canBeSupported = true;
				// When a fact has determinant subjects, each projected subject that the stream
				// holds as a determinant must have all its items supported by that stream.
				// Otherwise the stream is dropped.
				if (getFactFinder().hasFactWithDetQS()){
					//CHECK FOR BACKPRESSURE
					for (String qs : qsInProj) {
						//If a qs in projection is in the detQS
						if( getDetQuerySubjects(factStreamName).contains(shortcutToQSName.get(qs)) ) {
							TreeSet<IMetadata> itemsInProj = qsInMainItem.get(qs);

							if (! canBeSupportedByFact(itemsInProj, factStreamName)) {
								/************************************************************************
								/NOTE: Cannot always say that is not supported. If we
								/      are in a constant query then we can just use either one. We
								/      just choose the first one, but should be improved by choosing
								/      assuming that everything is later merged over suitably dimensionalized
								/      with some stitching constraint where those are tightened to include
								/      values from both.
								/************************************************************************/  
								if (V5NodeTypeEnum.DETAILFILTER == mainProjectionItem.getType() && 1 == qsInProj.size()) {
									// This is a query but to what fact? We do not know since
									// both may be equally right, just choose first fact and add
									// all other through the aggregate fact query PE phase
									RQPQuery factQuery = getSupportingQuery(factStreamName);
									factQuery.getFilterOnUnProjectedItem().add(mainProjectionItem);
								} else {
									//putting this item in the right node
									canBeSupported = false;
									break;								
								}
							}
						}
					}
				}
				if (canBeSupported) {
					supportingFactStreams.add(factStreamName);
				}
			}
		}
		return supportingFactStreams;
 	}
 	
 	/**
 	 * Always false unless item normalization was switched on through setItemNormalization. It is
 	 * also false for a stream name that is not found.
 	 */
 	protected boolean checkStream(String streamName, TreeMap<String, TreeSet<IMetadata>> qsInMainItem) {
		if (!bItemNormalization) return false;
		
		RQPTNode streamNode = getStream(streamName);
		
		if (streamNode == null) {
			return false;
		} else {
			return ItemNormalization.checkStream(streamNode, qsInMainItem);
		}
 	}
 	
 	/**
 	 * Streams without a matching subquery are dropped silently, so the result can be shorter than
 	 * the stream list.
 	 */
 	private List<RQPQuery> getSupportingQueries(IXQEQueryNode mainProjectionItem, TreeSet<String> involvedQSs) {
 		List<RQPQuery> supportingFactQueries = new ArrayList<RQPQuery>();
 		List<String> supportingFactStreams = getSupportingStreams(mainProjectionItem, involvedQSs);
 		for (int i = 0; i < supportingFactStreams.size(); i++) {
 			RQPQuery factQuery = getSupportingQuery(supportingFactStreams.get(i));
 			if (factQuery != null) { //only check supporting qs
 				supportingFactQueries.add(factQuery);
 			}
 		}
 		return supportingFactQueries;
 	}

	//---------------------------------------------------------------------------------------------
	//        PUSHING EXPRESSIONS INTO DIFFERENT QUERY AND CREATING REFS IN BASE QUERY FOR THEM
	//---------------------------------------------------------------------------------------------

	public void pushExpressionInQueriesAndCreateRefInOuterQuery(PlanningEnvironment environment,
 																List<RQPQuery> supportingQueries,
 																IXQEQueryNode expression,
 																String preferredName,
																boolean avoidDuplicate) {
 		if (supportingQueries.size() == 1) {
 			MoveGroupingItemsToSubQuery.
 				createRQPDataItemInSubQueryAndRefInParentQuery(environment,
 															   supportingQueries.get(0),
 															   expression,
 															   preferredName,
															   avoidDuplicate);		
 			return;
 		}
 		V5CoalesceFunction coalesce = (V5CoalesceFunction) 
	 									environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN);
 		boolean createNewRQPDataItem = false;
 		// No enclosing data item means the expression sits in a filter. In that case a new fact
 		// item is always created, and no original name is set on the coalesce.
 		RQPDataItem rqpDataItemOfExpression = (RQPDataItem) expression.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
 		boolean rqpDataItemOfExpressionIsGroupingItem = false;
 		boolean isFilterContext = false;
 		if (rqpDataItemOfExpression != null) {
 			rqpDataItemOfExpressionIsGroupingItem = rqpDataItemOfExpression.isGroupingItem();
 			coalesce.setPropertyValue("originalV5Name", rqpDataItemOfExpression.getOriginalName());
 		} else {
 			isFilterContext = true;
 		}
 		RQPDataItem rqpDataItemInFactQuery = null;
 		for (RQPQuery query : supportingQueries) {
 			rqpDataItemInFactQuery = query.getRQPDataItemWithSameExpression(expression);
 			if (rqpDataItemInFactQuery == null ||
 				//don't reuse the same data item for grouping items
 				//don't reuse the same data item if we are in the filter context
 				//Valueset used to distinguish between fact items projected in outer queries for
 				//agregates having the same expression in the inner queries.
 				//
 				//aggr([ns].[quantity@header]) and aggr([ns].[quantity])
 				//each of them will be fed from its own fact item.
 				(!rqpDataItemOfExpressionIsGroupingItem &&
 				 !isFilterContext &&
 				  rqpDataItemOfExpression.getValueSet() != rqpDataItemInFactQuery.getValueSet())) {
 				createNewRQPDataItem = true; 
 			} else {
 				createNewRQPDataItem = false;
 			}
 			if (createNewRQPDataItem) { //we need to create a projection in the query
 				rqpDataItemInFactQuery = query.createRQPDataItem(environment, preferredName);
 				//When requested, min is pushed into the fact queries. We represent this by putting an
 				//aggregate function in the data item expression to be located during adjustment for the remote query
 				rqpDataItemInFactQuery.copyPropertiesFrom(expression);
 				// Only whether the property is present is checked, not its value.
 				// isAggrOnSharedDimToBeAppliedAfterStitch sets it to true.
 				if (expression.getBooleanPropertyValue(PROP_BOOL_USE_MIN_IN_FACT_QUERY) != null){
 					V5ValueSummaryFunction minFunc = ExpressionAnalyzer.createV5SummaryFunctionMin(environment);
 					// The expression is deep-copied so that the fact query owns its own tree. The
 					// original is then exchanged for the coalesce.
 					minFunc.addChild(environment.getNodeFactory().deepCopyNode(expression));
 					rqpDataItemInFactQuery.addChild(minFunc);
 				} else {
 					rqpDataItemInFactQuery.addChild(environment.getNodeFactory().deepCopyNode(expression));
 				}
 			} else {
 				//TO STORE SOME INFORMATION ABOUT THE REQUIREMENTS OF THIS ITEM AS WELL
 				rqpDataItemInFactQuery.copyPropertiesFrom(expression);
 			}
 			RQPDataItemRef diRef = RQPDataItemRef.create(environment,
 														 query.getName(),
 														 rqpDataItemInFactQuery.getName());
 			coalesce.addChild(diRef);
 		}
 		expression.exchange(coalesce);
 	}

	/**
	 * Assumes the stream is a key in the supported-items map. An absent key gives null, and
	 * containsAll then fails. An empty set of items is always supported.
	 */
	private boolean canBeSupportedByFact(Set<IMetadata> items, String factStreamName) {
		TreeMap<String, List<IMetadata>> fact2SupportedItems = 
			(TreeMap<String, List<IMetadata>>) getPropertyValue(PROP_MAP_FACTSTREAMS_TO_QSITEMS);
		List<IMetadata> itemsSupported = fact2SupportedItems.get(factStreamName);
		return itemsSupported.containsAll(items);
	}
	
	/**
	 * Real unique names of the subjects that own the stream's supported items. The result is empty
	 * when the stream has no entry. Every listed item must be an IQueryItem.
	 */
	public Set<String> getDetQuerySubjects(String fStream) {
		TreeMap<String, List<IMetadata>> fact2SupportedItems = 
			(TreeMap<String, List<IMetadata>>) getPropertyValue(PROP_MAP_FACTSTREAMS_TO_QSITEMS);
		List<IMetadata> supportedQueryItems = fact2SupportedItems.get(fStream);
		
		Set<String> detQuerySubjects = new HashSet<String>();
		if (supportedQueryItems != null) {
			for (IMetadata qi : supportedQueryItems) {
				detQuerySubjects.add( ((IQueryItem) qi).getQuerySubject().getV5UniqueName() );
			}			
		}
		
		return detQuerySubjects;
	}
 	
	//---------------------------------------------------------------------------------------------
 	//               CHECK FOR QUERY ITEMS THAT CARRY PROJECTION REQUIREMENTS
 	//---------------------------------------------------------------------------------------------

 	public boolean hasGroupingItemsInFactQueries(){
 		List<RQPQuery> factQueries = getFactQueries();
 		for (RQPQuery factQuery : factQueries) {
 			RQPProjectionList projectionList = factQuery.getProjectionList();
 			for (IXQEQueryNode projection : projectionList.getChildren()) {
 				RQPDataItem rqpDataItem = (RQPDataItem) projection;
 				if (rqpDataItem.isGroupingItem()) {
 					return true;
 				}
 			}
 		}
 		return false;
 	}
	
 	/**
 	 * Joins per-stream groups with ", " in key order, for example "(A, B), (C)". Bridge entries
 	 * are included once computeFinalFactStreamToQS has run.
 	 */
 	public String getFactStreamToQSPrettyPrint() {
		TreeMap<String, TreeSet<String>> factSreamsToQS = getFactStreamToQS();
		Iterator<String> it = factSreamsToQS.keySet().iterator();
		StringBuilder output = new StringBuilder();
		boolean firstTimeSet = true;
		while (it.hasNext()) {
			if (!firstTimeSet) {
				output.append(commaSpace);
			}
			firstTimeSet = false;
			output.append(getFactStreamToQSPrettyPrint(it.next()));
		}
		return output.toString();
	}
	
	public String getFactStreamToQSPrettyPrint(String factStreamName) {
		TreeMap<String, TreeSet<String>> factSreamsToQS = getFactStreamToQS();
		StringBuilder output = new StringBuilder();
		output.append("(");
		TreeSet<String> qsInFactStream = factSreamsToQS.get(factStreamName);
		boolean firstTimeQS = true;
		for (String qs : qsInFactStream) {
			if (!firstTimeQS) {
				output.append(commaSpace);
			}
			firstTimeQS = false;
			// Takes the text after the first "].[" and before the last "]". Example:
			// "[ns].[Sales]" gives "Sales". A name without "].[" gives start -1, so the output
			// begins at index 2.
			int start = qs.indexOf("].[");
			int finish = qs.lastIndexOf("]");
			output.append(qs.substring(start+3, finish));
		}
		output.append(")");
		return output.toString();
	}

	/**
	 * Shared means the dimension node has at least two children whose names differ next to each
	 * other. Two children with the same name do not count. Because only neighbours are compared,
	 * A,A,B counts as shared.
	 */
	public boolean isQuerySubjectASharedDimension(String qsName) {
 		RQPTNode inputNode = getInputNode();
 		for (IXQEQueryNode rqpTNodeInput : inputNode.getChildren()) {
 			RQPTNode tNode = (RQPTNode) rqpTNodeInput;
 			//if name matches, then search all facts in child nodeds
 			if (tNode.getName().equals(qsName)) {
 				//if the name of at least one fact root node differes from its
 				//parent name, return true. Otherwise we return false
 				IXQEQueryNode[] fsNodes = tNode.getChildren();
 				//sharing can exist only if there at least 2 facts coming from this qs
 				if (fsNodes.length > 1) {
 					for (int i = 1; i < fsNodes.length; i++) {
 						String iprev = ((RQPTNode) fsNodes[i-1]).getName();
 						if (!iprev.equals(((RQPTNode) fsNodes[i]).getName())) {
 							return true;
 						}
 					}
 				}
 			}
 		}
 		return false;
 	}

 	/**
 	 * Checks every child of every stream, not just the fact root at index 0.
 	 */
 	public boolean isQuerySubjectAFact(String qsName) {
 		RQPTNode streamsNode = getStreamsNode();
 		for (IXQEQueryNode stream : streamsNode.getChildren()) {
 			for (IXQEQueryNode streamchild : stream.getChildren()) {
 				RQPTNode tNode = (RQPTNode) streamchild;
 				if (tNode.getName().equals(qsName)) {
 					return true;
 				}
 			}
 		}
 		return false;
 	}

 	//---------------------------------------------------------------------------------------------
 	//                                  RESOLVING FILTER CONTEXT
 	//---------------------------------------------------------------------------------------------
 	
	private boolean isProjectedItem(V5BoundModelIdentifier v5Identifier) {
		RQPQuery rqpQuery = (RQPQuery) v5Identifier.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
		RQPQuery rootQuery = rqpQuery.getRootRQPQuery();
		return findProjectionMatchingQueryItem(v5Identifier, rootQuery);
	}
	
	private boolean isProjectedExpression(IXQEQueryNode expression) {
		RQPQuery rqpQuery = (RQPQuery) expression.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
		RQPQuery rootQuery = rqpQuery.getRootRQPQuery();
		return findProjectionMatchingExpression(expression, rootQuery);
	}
	
	/**
	 * Matches only data items that are projected and detail-only. Under auto summary, the
	 * aggregate must also be "none".
	 */
	private boolean findProjectionMatchingExpression(IXQEQueryNode expression, RQPQuery rootQuery) {
		IXQEQueryNode[] v5DataItems = rootQuery.getRefV5Query().getV5Selection().getChildren();
		for (IXQEQueryNode v5DataItemNode : v5DataItems) {
			V5DataItem v5DataItem = (V5DataItem) v5DataItemNode;
			if (!v5DataItem.getIsProjected()) {
				// We are only interested in projected items
			} else if (!(v5DataItem.getDetailExpression() instanceof V5BoundModelIdentifier)) {
				// We are only interested in items that project detail items. 
			} else if (rootQuery.isAutoSummaryTRUE() && !v5DataItem.getAggregateProperty().equals("none")) {
				// With auto summary, only items whose aggregate is none are simple references.
			} else {
				RQPDataItem rqpItem = rootQuery.findDetailProjection(v5DataItem.getNameProperty());
				if (rqpItem != null) {
					IXQEQueryNode expr = rqpItem.getExpression();
					// skip wrapping nodes and coalesces over shared dimension items
					while (expr.getType() == V5NodeTypeEnum.DATAITEM ||
							(expr.getType() == V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN
							 && expr.getPropertyValue("originalV5Name") != null)) {
						expr = expr.getChild(0);
					}
					if (expr.isSameExpression(expression, true)) {
						return true;
					}
				}				
			}
		}
		return false;
	}
	
	private boolean findProjectionMatchingQueryItem(V5BoundModelIdentifier v5Identifier, RQPQuery rootQuery) {
		IXQEQueryNode[] v5DataItems = rootQuery.getRefV5Query().getV5Selection().getChildren();
		for (IXQEQueryNode v5DataItemNode : v5DataItems) {
			V5DataItem v5DataItem = (V5DataItem) v5DataItemNode;
			if (!v5DataItem.getIsProjected()) {
				// We are only interested in projected items
			} else if (!(v5DataItem.getDetailExpression() instanceof V5BoundModelIdentifier)) {
				// We are only interested in items that project detail items. 
			} else if (rootQuery.isAutoSummaryTRUE() && !v5DataItem.getAggregateProperty().equals("none")) {
				// With auto summary, only items whose aggregate is none are simple references.
			} else {
				String identifier = ((V5BoundModelIdentifier) v5DataItem.getDetailExpression()).getIdentifier();
				if (identifier.equals(v5Identifier.getIdentifier())) {
					return true;
				}
			}
		}
		// When no identifier text matches, falls back to a structural match against the projected
		// expressions.
		return findProjectionMatchingExpression(v5Identifier, rootQuery);
	}
	
	/**
	 * The order of the checks matters. Running or moving aggregates stay outer before anything
	 * else. A non-SQL99 function then allows pushing down even when later rules would have kept it
	 * outer.
	 */
	public boolean needToStayInOuterQuery(IXQEQueryNode expression, Context context) {
		//when we find running aggregate expression, we can't push them in any subquery
		//because it always needs to be computed on the result set obtained from join fact queries
		if (RQPUtilities.hasMovingRunningInExpression(expression)) {
			return true;
		}
		//if expression contains a function that we can not solve in sql 99 (e.g. regular expressions)
		//the expression does not need to stay in the outer query
		if (ExpressionAnalyzer.containsNonSQL99Function(expression)) {
			return false;
		}
		//if the expression contains calculations in which a non mergeable shared dimensional item
		//is aggregated, then we need to have the aggregate function applied after stitch query, so
		//we can't push them in the subquery
		if (exprContainsAggrOnSharedDimItemToBeAppliedAfterStitch(expression)) {
			return true;
		}
		
		//in the filter context, a filter without fact items stays in the main query
		if (context == Context.FILTER) {
			if (!containsFacts(expression)) {
				return true;
			}			
			
			//if a filter contains an IS NOT NULL or IS NULL over a fact item, we
			//always apply it in the outer query
			if (containsFactNullCheck(expression)) {
				return true;
			}	
		}
		
		return false;
	}
		
	/**
	 * True only with two or more streams. A missing STREAMS node counts as not multi-fact.
	 */
	public boolean isMultiFact() {
		RQPTNode streams = getStreamsNode();
		if (streams != null && streams.getNumberChildren() > 1) {
			return true;
		}
		return false;
	}

	public boolean isUsingBridge() {
		RQPTNode bridges = getBridgesNode();
		if (bridges != null && bridges.getNumberChildren() > 0) {
			return true;
		}
		return false;
	}

	//check if an expression contains the IS NULL or IS NOT NULL check over a
	//fact item (@isnull, @isnotnull)
	public boolean containsFactNullCheck(IXQEQueryNode expression) {
		IXQEQueryNode[] isNullNodes = expression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP, true);
		if (isNullNodes.length == 0) {
			return false;
		}
		for(IXQEQueryNode isNull: isNullNodes) {
			if (containsFacts(isNull)) {
				return true;
			}
		}
		return false;
	}
	
	//seeks a RQPTNode in INPUT branch corresponding to a specific dimension.
	public RQPTNode getDimensionFromInputNode(String dimensionName) {
		RQPTNode inputNode = getInputNode();
		for (IXQEQueryNode node : inputNode.getChildren()) {
			RQPTNode dimensionNode = (RQPTNode) node;
			if (dimensionNode.getName().equals(dimensionName)) {
				return dimensionNode;
			}
		}
		return null;
	}
	
	//removes from input shared dimensions a specific fact stream. This really comes handy
	//when we are propagating dimensional filters towards fact queries and the shared dimensional 
	//filter has an exclusive value set on the side of a particular shared dimension, so we exclude
	//a fact stream from the shared dimension
	public void removeFactFromInputSharedDimensions(String factStreamName) {
		RQPTNode inputNode = getInputNode();
		IXQEQueryNode[] allInput = inputNode.getChildren();
		for (IXQEQueryNode qsNode : allInput) {
			IXQEQueryNode[] facts = qsNode.getChildren();
			if (facts.length > 1) {
				//the number of children has to be >1 only if we have a shared dimension
				for (IXQEQueryNode f : facts) {
					RQPTNode fNode = (RQPTNode) f;
					if (fNode.getName().equals(factStreamName)) {
						fNode.detach();
					}
				}
			}
		}
	}
	
 	//---------------------------------------------------------------------------------------------
 	//                  RECOMPUTE FACT STREAM TO QS BEFORE CREATING THE DIMENSIONAL FORESTS
 	//---------------------------------------------------------------------------------------------
	
 	public void computeFinalFactStreamToQS() {
 		RQPTNode inputNode = getInputNode();
 		RQPTNode streamsNode = getStreamsNode();
 		RQPTNode bridgesNode = getBridgesNode();
 		//new tree map to store fact to QS relationship
 		TreeMap<String,TreeSet<String>> factStreamToQS = new TreeMap<String,TreeSet<String>>();
 		IXQEQueryNode[] factStreams = streamsNode.getChildren();
 		for (IXQEQueryNode factStream : factStreams) {
 			RQPTNode factStreamTNode = (RQPTNode) factStream;
 			String factStreamName = factStreamTNode.getName();
 			TreeSet<String> qsInFactStream = new TreeSet<String>();
			IXQEQueryNode[] allInput = inputNode.getChildren();
			for (IXQEQueryNode i : allInput) {
				RQPTNode qsNode = (RQPTNode) i;
				IXQEQueryNode[] facts = qsNode.getChildren();
				for (IXQEQueryNode f : facts) {
					RQPTNode fNode = (RQPTNode) f;
					if (fNode.getName().equals(factStreamName)) {
						qsInFactStream.add(qsNode.getName());
					}
				}
			}
 			factStreamToQS.put(factStreamName, qsInFactStream);
 		}
 		// process bridges
  		IXQEQueryNode[] bridges = bridgesNode.getChildren();
 		for (IXQEQueryNode bridge : bridges) {
 			RQPTNode bridgeTNode = (RQPTNode) bridge;
 			String bridgeName = bridgeTNode.getName();
 			TreeSet<String> qsInBridge = new TreeSet<String>();
			IXQEQueryNode[] allInput = inputNode.getChildren();
			for (IXQEQueryNode i : allInput) {
				RQPTNode qsNode = (RQPTNode) i;
				IXQEQueryNode[] facts = qsNode.getChildren();
				for (IXQEQueryNode f : facts) {
					RQPTNode fNode = (RQPTNode) f;
					if (fNode.getName().equals(bridgeName)) {
						qsInBridge.add(qsNode.getName());
					}
				}
			}
 			factStreamToQS.put(bridgeName, qsInBridge);
 		}
 		setFactStreamToQS(factStreamToQS);
 	}

 	
	public boolean containsFacts(IXQEQueryNode expression) {
		List<IXQEQueryNode> v5Identifiers = 
		expression.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		for (IXQEQueryNode node : v5Identifiers) {
			V5BoundModelIdentifier v5Identifier = (V5BoundModelIdentifier) node;
			if (v5Identifier.isFactQueryItem()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Recursion stops at the first aggregate on each path. Aggregates nested inside another
	 * aggregate are not examined.
	 */
	public boolean exprContainsAggrOnSharedDimItemToBeAppliedAfterStitch(IXQEQueryNode expression) {
		if (ExpressionAnalyzer.isAggregateFunction(expression)) {
			return isAggrOnSharedDimToBeAppliedAfterStitch(expression);
		} else {
			for (IXQEQueryNode childExpr : expression.getChildren()) {
				if (exprContainsAggrOnSharedDimItemToBeAppliedAfterStitch(childExpr)) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Returns true only when every subject under the aggregate comes from a shared dimension.
	 * Subjects in for/at clauses are excluded. Side effect: for a rollup aggregate over an
	 * unprojected shared item, the argument is marked with useMinInFactQuery.
	 */
	public boolean isAggrOnSharedDimToBeAppliedAfterStitch(IXQEQueryNode expression) {
		if (ExpressionAnalyzer.isAggregateFunction(expression)) {
			//first let's get all the entities involved under the aggregate function
			TreeMap<String, V5BoundModelIdentifier> entities = null;
			entities = getEntitiesExcludeForAtClauses(expression);
			if (entities.size() == 0) {
				return false;
			}
			Set<String> sharedDimEntities = null;
			sharedDimEntities = getEntitiesFromSharedDimensions();
			if (sharedDimEntities.size() > 0) {
				//check if we are aggregating only on entities coming from shared dimensions
				for (String qsName : entities.keySet()) {
					if (!sharedDimEntities.contains(qsName)) {
						return false;
					}
				}
				//now we need to understand if the shared dimensions aggregate item
				//is a projected item in the final result and if so, we don't apply
				//it after stitch. If not, then we know the expression is to be applied after stitch
				for (V5BoundModelIdentifier v5Identifier : entities.values()) {
					if (!isProjectedItem(v5Identifier)) {
						//if not rollup aggregate node, then we need to check more information
						if (!((V5AggregateFunction) expression).getRollupAggregateNode()) {
							//when the aggregate argument is not just the entity, check if the
							//expression contained inside the aggregate is projected in main query
							if (v5Identifier.getParent() != expression) {
								IXQEQueryNode aggregateArgument = expression.getChild(0);
								if (isProjectedExpression(aggregateArgument)) {
									return true;
								}
							}
							return false;
						} else {
							//let's set the useMinInFactQuery property
							expression.getChild(0).setPropertyValue(PROP_BOOL_USE_MIN_IN_FACT_QUERY, true);
						}
					}
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	//this method gets a set of all names of shared dimensions querysubjects
	public Set<String> getEntitiesFromSharedDimensions() {
		Set<String> sharedDimEntities = new HashSet<String>();
		RQPTNode inputNode = getInputNode();
		for (IXQEQueryNode rqpTNodeInput : inputNode.getChildren()) {
			RQPTNode tNode = (RQPTNode) rqpTNodeInput;
			//check if current dimension is shared
			IXQEQueryNode[] fsNodes = tNode.getChildren();
			//sharing can exist only if there at least 2 facts coming from this qs
			if (fsNodes.length > 1) {
				for (int i = 1; i < fsNodes.length; i++) {
					String iprev = ((RQPTNode) fsNodes[i-1]).getName();
					if (!iprev.equals(((RQPTNode) fsNodes[i]).getName())) {
						sharedDimEntities.add(tNode.getName());
						//if we find at least 2 facts pointing to the same shared
						//dimension, the dimension is shared
						break;
					}
				}
			}
		}
		return sharedDimEntities;
	}
	
	//get the entities from an expression: for the moment, we exclude for...at clause
	//which is used in AW. The reason for this is that otherwise we are not able to
	//understand in which query do we need to push surething functions like aggregates
	private TreeMap<String, V5BoundModelIdentifier> getEntitiesExcludeForAtClauses(IXQEQueryNode expression) {
		TreeMap<String, V5BoundModelIdentifier> entities = new TreeMap<String, V5BoundModelIdentifier>();
		IXQEQueryNode[] v5Identifiers = expression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		for (IXQEQueryNode v5Node : v5Identifiers) {
			V5BoundModelIdentifier v5Identifier = (V5BoundModelIdentifier) v5Node;
			// Skips identifiers inside the two clause types and identifiers without a subject,
			// such as folders. Only the last identifier found for each subject key is kept.
			if (v5Identifier.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) == null &&
				v5Identifier.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE) == null &&
				v5Identifier.getQuerySubject() != null) { //when QS is null, it's a folder
				String qsName = getQsName(v5Identifier.getQuerySubject());
				entities.put(qsName, v5Identifier);
			}
		}
		return entities;
	}
	
	//---------------------------------------------------------------------------------------------
	//       METHODS TO INITIALIZE BRIDGE QUERIES - BRIDGE QUERIES METHODS ARE TO BE CALLED ONLY
	//       AFTER PERFORMING SOME TRANSFORMATIONS AND ONLY INSIDE MultiForestPhase
	//---------------------------------------------------------------------------------------------

	public boolean containsAggregatesWithSameScope (RQPDataItem di1, RQPDataItem di2) {
		if (di1.isFooterHeaderItem() == di2.isFooterHeaderItem() && 
			di1.getValueSet() == di2.getValueSet()) {
			return true;
		}
		return false;
	}

 	public void initializeBridgeQueries(PlanningEnvironment environment) {
 		List<RQPBridgeQuery> bridgeQueries = getBridgeQueries();
 		for (RQPBridgeQuery bridgeQuery : bridgeQueries) {
 			bridgeQuery.getOrCreateProjectionList(environment);
 			bridgeQuery.createDefaultTabularQuery(environment);
 		}
 	}
	
	//---------------------------------------------------------------------------------------------
 	//        GET SINGLE SUBQUERY (SUPPORTING FACT QUERY) GIVEN ITS NAME
 	//---------------------------------------------------------------------------------------------
 	
 	public RQPQuery getSupportingQuery(String queryName) {
 		RQPQuery parentQuery = RQPNode.getRQPQuery(this);
 		RQPQuery subQuery = parentQuery.getSubquery(queryName);
 		return subQuery;
 	}
 	
 	public List<RQPQuery> getRQPQueries(List<String> queryNames) {
 		RQPQuery parentQuery = RQPNode.getRQPQuery(this);
 		List<RQPQuery>rqpQueries = new ArrayList<RQPQuery>();
 		for (String queryName : queryNames) {
 			RQPQuery subQuery = parentQuery.getSubquery(queryName);
 			if (subQuery != null) {
 				rqpQueries.add(subQuery);
 			}
 		}
 		return rqpQueries;
 	}
 	
 	private List<RQPBridgeQuery> getBridgeQueries(){
 		List<IXQEQueryNode> bridgeQueryNodes = RQPNode.getRQPQuery(this).
 								getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPBRIDGEQUERY, false);
		List<RQPBridgeQuery> bridgeQueries = new ArrayList<RQPBridgeQuery>();
		for (IXQEQueryNode bridgeQueryNode : bridgeQueryNodes) {
			bridgeQueries.add((RQPBridgeQuery) bridgeQueryNode);
		}
		return bridgeQueries;
 	}

 	/**
 	 * Expects a binary expression. The end that sits in a bridge query is returned first. Returns
 	 * null when the left end has zero or several supporting streams. The subquery for the stream
 	 * must exist.
 	 */
 	public IXQEQueryNode[] resolveBridgeExpressionEnds(IXQEQueryNode expression, RQPQuery parentQuery){
 		IXQEQueryNode leftEndOfExpression = expression.getChild(0);
 		IXQEQueryNode rightEndOfExpression = expression.getChild(1);
 		// Not all ends will be in bridge query
 		String streamName = getSupportingStream(leftEndOfExpression);
 		if (streamName != null) {
 			IXQEQueryNode[] values = new IXQEQueryNode[2];
 			if (parentQuery.getSubquery(streamName).isBridgeQuery()) {
 				values[0] = leftEndOfExpression;
 				values[1] = rightEndOfExpression;
 			} else {
 				values[0] = rightEndOfExpression;
 				values[1] = leftEndOfExpression;
 			}
 			return values;
 		} else {
 			return null;
 		}
 	}

	public boolean isUsingOData() {
		return mUsingOData;
	}

	public boolean isUsingJSON() {
		return mUsingJSON;
	}
	
	//two streams are siblings if share a common dimension
	public boolean areStreamsSiblings(String s1, String s2) {
		RQPTNode stream1 = getStream(s1);
		RQPTNode stream2 = getStream(s2);
		if (stream1 == null || stream2 == null) {
 			return false;
		}
		RQPTNode factQS1 = (RQPTNode) stream1.getChild(0);
		RQPTNode factQS2 = (RQPTNode) stream2.getChild(0);
		for (IXQEQueryNode dim1 : factQS1.getChildren()) {
			RQPTNode dimQS1 = (RQPTNode) dim1;
			for (IXQEQueryNode dim2: factQS2.getChildren()) {
				RQPTNode dimQS2 = (RQPTNode) dim2;
 				if (dimQS1.getName().equals(dimQS2.getName())) {
 					return true;
 				}
			}
		}
 		return false;
	}
	
	private RQPTNode getStream(String name) {
		RQPTNode streamsNode = getStreamsNode();
		IXQEQueryNode[] allStreams = streamsNode.getChildren();
		for (IXQEQueryNode s : allStreams) {
			RQPTNode streamNode = (RQPTNode) s;
			if (streamNode.getName().equals(name)) {
				return  streamNode;
			}
		}
		return null;
	}

	public void setItemNormalization(boolean b) {
		bItemNormalization = b;
	}
	
	public boolean getItemNormalization() {
		return bItemNormalization;
	}
}
