/*
 * Planning pass over V5 queries whose source holds join or set (query) operations.
 * `passesNodeCondition` decides whether a query is ready: not yet resolved, with its referenced
 * relational queries resolved first, and relational itself or referenced by a relational query.
 * `apply` then handles each direct source child. A join must have two operands and a filter that
 * names both of them, and it gets a join type from their cardinalities. A set operation's legs
 * must project the same number of original data items. The query is then marked resolved, which
 * stops later iterations from reprocessing it; a query not referenced by the root QRD also gets
 * its own `_subQueryQrd` child listing its selected data items.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class DecomposeQRD extends Transformation
{
    /**
     * Node types searched for inside a data item to find set functions.
     */
    private static int[] setTypes  = {V5ExpNodeTypeEnum.V5_EXP_SET_FCN};
    /**
     * Prefixes that mark a cardinality's lower bound as zero, that is an optional operand, such as
     * "0..m" or "zero..many".
     */
    public static final String ZERO_NUMBER = "0";
	public static final String ZERO_STRING = "zero";
    /**
     * Fixed name given to every generated subquery QRD and written into the query's detail filters
     * that already carry a qrdName.
     */
    public static final String SUBQUERY_QRD_NAME = "_subQueryQrd";

	
    public DecomposeQRD()
    {
        mName = "DecomposeQRD";
        mPassNumbers = new int[] { 19 };
        // Only QUERY nodes are visited. Because iterations are unlimited, the isResolved property
        // checked in passesNodeCondition is what keeps a query from being processed twice.
        mTypes = new int[] { V5NodeTypeEnum.QUERY };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }
    
    
    /**
	 * rewrite the join/set operation tree.
	 */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	V5Query v5Query = (V5Query) node;
		v5Query.initializeCount();
                
        V5Source source = (V5Source) v5Query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
        // Children other than join and query operations are left untouched here.
        for (int i = 0;  i < source.getNumberChildren(); i++) {
        	if (source.getChild(i).getType() == V5NodeTypeEnum.JOINOPERATION) {
            	resolveJoinNode(v5Query, (V5JoinOperation) source.getChild(i), environment);
        	}
			else if (source.getChild(i).getType() == V5NodeTypeEnum.QUERYOPERATION) {
				resolveQueryOperationNode(v5Query, source.getChild(i), environment);
			}
        }

        // Records the query as resolved in the root query set and on the node itself.
        // passesNodeCondition checks the node property first and also waits on referenced queries
        // until it is set.
        V5QuerySet rootV5QuerySet = (V5QuerySet) environment.getRoot();
        rootV5QuerySet.addResolvedQuery(v5Query.getV5QueryName());
        v5Query.setPropertyValue("isResolved", true);
        
        //subquery with join/setoperation, generate subquery QRD
        if (v5Query.getPropertyValue("referencedByRootQRD") == null) {
        	V5QueryResultDefinition qrd = generateQRDForSubQuery(v5Query, environment);
        	v5Query.addChild(qrd);
        }
    }

    /**
     * Validate the join expression of a join node and set its join type.
     *
     * @param v5Query
     * @param v5JoinNode
     **/
    private void resolveJoinNode(V5Query v5Query, V5JoinOperation v5JoinNode, PlanningEnvironment environment)
    {
        // Ordered children, so index 0 is the left operand and index 1 the right; setJoinType
        // relies on this.
        IXQEQueryNode[] joinOperands = v5JoinNode.getChildrenOfTypeOrdered(V5NodeTypeEnum.JOIN_OPERAND);
        if (joinOperands.length != 2)
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Invalid queryspec: join operation requires 2 join operands.");

        //join operands may or may not involve query references
        String[] queryRefs = new String[joinOperands.length];
        for (int i = 0; i < joinOperands.length; i++) {
            // Null when the operand is not a query reference.
            queryRefs[i] = (String) joinOperands[i].getPropertyValue("queryRef");
        }
        
        // The filter check runs before setJoinType, which may swap the operands' order under the
        // join node; the queryRefs array keeps the original left/right order for messages.
        checkJoinExpression(v5JoinNode, queryRefs, v5Query, environment);
        
        setJoinType(joinOperands);
    }

    private void checkJoinExpression(V5JoinOperation v5JoinNode, String[] queryRefs, V5Query v5Query, PlanningEnvironment environment)
    {
        IXQEQueryNode filterExpression = v5JoinNode.getFirstChildByType(V5NodeTypeEnum.FILTEREXPRESSION);
        // A join without a filter expression skips validation and only gets its join type.
        if (filterExpression == null) {
            return;
        }
        IXQEQueryNode[] boundDataItemRefs = filterExpression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
        
        // A filter with no bound data item references (a constant condition) only yields a
        // planning warning naming both operands, not an error.
        if (boundDataItemRefs.length == 0) {
            //warning message
            ResponseMessage msg = new ResponseMessage(1, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, XQEMessageKeys.WRN_ConstantJoinFilterExpressioin, queryRefs[0], queryRefs[1]);
            environment.getResponseMessageFolder().appendPlanningResponseMessage(msg);
        }
        else {
            // Each operand's query must be referenced by at least one query-ref bound item whose
            // first name part equals that query name; if either side is missing, planning fails
            // with a query-not-found error.
            for (String queryRef : queryRefs) {
                boolean expressionHasBoundDataItem = false;
                for (int i = 0; i < boundDataItemRefs.length; i++) {
                    V5BoundDataItemReference boundDIRef = (V5BoundDataItemReference) boundDataItemRefs[i];
                    if (boundDIRef.isQueryRefItem() && boundDIRef.getNameParts()[0].equals(queryRef)) {
                        expressionHasBoundDataItem = true;
                        break;
                    }
                }
                if (!expressionHasBoundDataItem) {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_QueryNotFound, v5Query.getV5QueryName(), queryRefs[0], queryRefs[1]);
                }
            }
        }
    }
    
    private void setJoinType(IXQEQueryNode[] joinOperands)
    {
        // Cardinality strings may be null; both null yields INNER.
        String leftCard = (String) joinOperands[0].getPropertyValue("cardinality");
        String rightCard = (String) joinOperands[1].getPropertyValue("cardinality");
        SQLJoin.SubType joinType = determineJoinTypeBasedOnCardinality(leftCard, rightCard);
        V5JoinOperation joinOperation = (V5JoinOperation) joinOperands[0].getParent();

        //place the right operand first for right outer join
        if (leftCard != null && cardinalityStartsWithZero(leftCard)) {
            joinOperation.detachChild(joinOperands[1]);
            joinOperation.addChild(joinOperands[1], 0);
        }
        
        joinOperation.setJoinType(joinType);
    }
    
    /**
     * Checks run in order, and LEFT_OUTER is reached only when one side starts with zero and the
     * other is non-zero or null. Examples: ("0..m","0..1") gives FULL_OUTER, ("1..1","1..m") gives
     * INNER, (null,"0..m") gives LEFT_OUTER, ("1..m",null) gives INNER.
     */
    public static SQLJoin.SubType determineJoinTypeBasedOnCardinality(String leftCard, String rightCard)
    {
        /*
         * For 2 operands, the joinType is dependent on the operands' cardinality.
            0..m 0..m : full outer join
            1..m 1..m : inner join
            0..m 1..m : left outer join
            null,0..m : left outer join
         */
        if (leftCard != null && cardinalityStartsWithZero(leftCard) && rightCard != null && cardinalityStartsWithZero(rightCard))
            return SQLJoin.SubType.FULL_OUTER;
        if (leftCard != null && !cardinalityStartsWithZero(leftCard) && rightCard != null && !cardinalityStartsWithZero(rightCard))
            return SQLJoin.SubType.INNER;
        if (leftCard == null && (rightCard == null || !cardinalityStartsWithZero(rightCard)))
            return SQLJoin.SubType.INNER;
        // leftCard cannot be null here: a null left with a null or non-zero right already
        // returned, and a zero right fails the rightCard == null test first.
        if (rightCard == null && !cardinalityStartsWithZero(leftCard))
            return SQLJoin.SubType.INNER;

        return SQLJoin.SubType.LEFT_OUTER;
    }
    
    /**
     * Does not accept null; every caller tests for null before calling.
     */
    public static boolean cardinalityStartsWithZero(String cardinality)
    {
        //accept both the digit and the word "zero", case-insensitively
        return cardinality.startsWith(ZERO_NUMBER) || cardinality.toLowerCase().startsWith(ZERO_STRING);       
    }

    /**
     * Resolve all references of set operations.
     *
     * @param v5Query
     * @param queryOperation
     **/
    private void resolveQueryOperationNode(V5Query v5Query, IXQEQueryNode queryOperation, PlanningEnvironment environment)
    {
        // Unordered children are enough because only the count of projections per leg is compared.
        IXQEQueryNode[] queryRefs = queryOperation.getChildrenOfType(V5NodeTypeEnum.QUERYREF);
        String [] queryRefNames = new String[queryRefs.length];
        for (int i = 0; i < queryRefs.length; i++) {
            String queryName = (String) queryRefs[i].getPropertyValue("refQuery");
            queryRefNames[i] = queryName;
        }
        
        // Root query set holding every named query, used to look up each leg by name.
        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(environment, v5Query);
        
        //check the number of data items in each query is the same.
        throwExceptionForInvalidSetOperation(queryRefNames, rootQuerySet);
    }


    /**
     * The first leg sets the expected count, with -1 meaning not yet set. Only original data items
     * count, so items added during planning do not affect the check. Example: legs with 3, 3 and 2
     * original items throw at the third leg. An unknown leg name throws at once, and an empty list
     * checks nothing.
     */
    private void throwExceptionForInvalidSetOperation(String[] queryRefs, V5QuerySet rootQuerySet)
    {
        V5Query refQuery;
        IXQEQueryNode[] v5DataItemsList;
        IXQEQueryNode nodeSelection;
        int numProjections = -1;

        // find out the number of projections in the queries of the set operation
        for (String queryRefName : queryRefs) {
            // Each leg name is looked up in the root query set; a null result means the operation
            // names a query that is not defined.
            refQuery = rootQuerySet.getV5Query(queryRefName);
            if (refQuery == null)
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "SetOperation references unknown query: " + queryRefName);
            int numProjectionsInLeg = 0;
            nodeSelection = refQuery.getFirstChildByType(V5NodeTypeEnum.SELECTION);
            v5DataItemsList = nodeSelection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
            for (IXQEQueryNode v5DataItem : v5DataItemsList) {
                if (((V5DataItem) v5DataItem).isOriginal()) {
                    numProjectionsInLeg++;
                }
            }
            if (numProjections == -1)
                numProjections = numProjectionsInLeg;
            if (numProjectionsInLeg != numProjections)
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "The number of columns of set operation children are not equal.");
        }
    }
    
    public static V5QueryResultDefinition generateQRDForSubQuery(V5Query v5Query, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

		
        // Builds the fixed chain QRD > edge "_edge" > edge group > value set "_vs" > group body
        // "_gb". The group body is then filled with one dataItemRef per eligible selected item.
        V5QueryResultDefinition qrdForSubQuery = (V5QueryResultDefinition) nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        
        IXQEQueryNode nodeEdge = nodeFactory.createNode(V5NodeTypeEnum.EDGE);
        qrdForSubQuery.addChild(nodeEdge);
        //EdgeGroup
        IXQEQueryNode nodeEdgeGroup = nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        nodeEdge.addChild(nodeEdgeGroup);
        //ValueSet
        V5ValueSet nodeValueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
        nodeEdgeGroup.addChild(nodeValueSet);
        //GroupBody
        IXQEQueryNode nodeGroupBody = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
        nodeValueSet.addChild(nodeGroupBody);
        
        nodeEdge.setPropertyValue("name", "_edge");
        nodeValueSet.setNameProperty("_vs");
        nodeGroupBody.setPropertyValue("name", "_gb");
        qrdForSubQuery.setPropertyValue("name", SUBQUERY_QRD_NAME);
        
        // loop through detail filters of the query being planned and link them to the _subQueryQrd created
        IXQEQueryNode[] v5DetailFilters = v5Query.getV5DetailFilters();
        //need to assign qrd name prop
        for (IXQEQueryNode filter : v5DetailFilters) {
            // Only filters already bound to some QRD are rebound to the subquery QRD; unbound
            // filters keep no qrdName.
            if (filter.getPropertyValue("qrdName") != null)
                filter.setPropertyValue("qrdName", SUBQUERY_QRD_NAME);
        }
        
        String queryName = v5Query.getV5QueryName();
        // Links the new QRD back to the query it describes by that query's name.
        qrdForSubQuery.setRefQueryProperty(queryName);
        
        //build dataItemRef
        V5Selection selection = v5Query.getV5Selection();
        buildDataItemRefsInGroupBodyForSubQuery(nodeFactory, nodeGroupBody, selection);
        
        return qrdForSubQuery;
    }
    

    /**
     * Append the dataItemRef to the groupBody
     *
     * @param nodeGroupBody
     **/
    public static void buildDataItemRefsInGroupBodyForSubQuery(IXQENodeFactory nodeFactory, IXQEQueryNode nodeGroupBody, V5Selection selection) {
        boolean addChild;
        // Ordered, so the dataItemRefs follow the selection's column order.
        IXQEQueryNode[] v5DataItems = selection.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEM);
        // Every data item that is original and has no aggregate within detail ends with addChild
        // still true, so each one gets a dataItemRef.
        for (int i = 0; i < v5DataItems.length; i++) {
			addChild = true;
            List<Integer> idRefs = new ArrayList<Integer>();
            //skip data items that are not original or have an aggregate inside the expression
            if (!((V5DataItem)v5DataItems[i]).isOriginal() || V5SubQueryBuilder.containsAggregateWithinDetail(v5DataItems[i])) {
                continue;
            }
            // get a list of set functions under this expression
            IXQEQueryNode[] setFunctions = v5DataItems[i].getDescendantsOfTypes(setTypes, false);
           
	    	if(setFunctions.length <= 0){
		    	for (int j = 0; j < idRefs.size(); j ++){
		    		if (v5DataItems[i].getId().equals(idRefs.get(j))){
		    			   addChild = false;
		    			   break;
		    		}
		    	}
	    	}else {
		    	IXQEQueryNode[] multiPartIdentifiers = v5DataItems[i].getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
		    	// get a list of contributed data items under this expression 	
		    	for (int j = 0; j < multiPartIdentifiers.length; j ++){
		    		IXQEQueryNode setItemRef = ((V5BoundDataItemReference)multiPartIdentifiers[j]).getRefDataItem();   		
		    		if (setItemRef != null) {
		    			idRefs.add(setItemRef.getId());
		    		}
		    	}
	    	} 
	      	if (addChild){
	      		IXQEQueryNode nodeDataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                nodeGroupBody.addChild(nodeDataItemRef);
                // The reference is by the data item's name property, not by its node id.
                String dataItemName = (String) v5DataItems[i].getPropertyValue("name");
                nodeDataItemRef.setPropertyValue("refDataItem", dataItemName);
	        }
        }
    }
    
    
    /**
     * Special condition for subquery case.
     *
     * @return
     **/
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	XQETrace trace = environment.getTrace();
    	V5Query v5Query = (V5Query) node;
    	
        // if already resolved, don't execute
        if (v5Query.getPropertyValue("isResolved") != null) {
        	traceQueryCondition(true, "V5 Query is already resolved.", trace);
            return false;
        }
        
        //if referenced by any filter, return true only for a tabular query
        if (v5Query.getPropertyValue("queryReferencedFromFilter") != null) {
            if (v5Query.isTabular()) {
                traceQueryCondition(true, "relational V5 Query referenced by a filter of another query.", trace);
                return true;
            }
            
        	traceQueryCondition(true, "DMR V5 Query referenced by a filter of another query.", trace);
        	return false;
        }
                
        //if a referenced relational query is not yet resolved, return false;
        //if a referenced V5Query object is not found, the join expression still needs checking, return true
		V5Source source = (V5Source) v5Query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
        // Referenced queries are checked before this query runs. A name with no V5Query lets the
        // pass run so the join expression can still be validated, while a referenced relational
        // query that is not resolved makes this one wait for a later iteration.
        Set<String> queryRefs = source.getReferencedQueries();
        if (queryRefs != null) {
            V5QuerySet rootQS = (V5QuerySet) environment.getRoot();
            Iterator<String> it = queryRefs.iterator();
            // The index loop only bounds the iterator, whose next() supplies each name; the set is
            // not modified inside the loop.
            for (int i=0; i < queryRefs.size(); i++) {
                String queryName = it.next();
                V5Query queryRef = rootQS.getV5Query(queryName);
                if (queryRef == null) {
                	traceQueryCondition(true, "V5 Query has join expression that needs to be verified.", trace);
                	return true;
                }
                if (queryRef.getPropertyValue("isResolved") == null &&
                		(queryRef.isTabular() || queryRef.isRelStyle() || queryRef.getForcedDMRToRelational())) {
                	traceQueryCondition(false, "V5 Query has query ref not resolved.", trace);
                	return false; //quit.
                }
            }
        }
                 
        //only handling cases of join/setOp under source
        if (v5Query.getPropertyValue("referencedByRootQRD") != null && !hasJoinOrQueryOperationUnderSource(v5Query)) {
            traceQueryCondition(false, "V5 Query is referenced by root QRD and does not have join/queryOperation.", trace);
            return false;
        }
        
        //if the table style is tabular/relstyle, always return true, because the table style of 
        //the referencing query is not important
        boolean bRelational = v5Query.isTabular() || v5Query.isRelStyle() || v5Query.getForcedDMRToRelational();
        if (!bRelational) {
        	V5QuerySet rootQS = (V5QuerySet) environment.getRoot();
        	List<V5Query> queries = rootQS.getReferencingQueries(v5Query.getV5QueryName(), environment);
        	for (IXQEQueryNode current : queries) {
        		V5Query query = (V5Query) current;
        		if (query.isTabular() || query.isRelStyle() ||
            		query.getForcedDMRToRelational()) {
        			traceQueryCondition(true, "V5 Query is referenced by relational query.", trace);
        			return true;
        		}
        	}
        	traceQueryCondition(false, "V5 Query is not referenced by relational query.", trace);
        	return false;
        }

        traceQueryCondition(true, "The V5 Query Result Definition will be expanded.", trace);
        return true; 
    }
    
    /**
     * Same child-type test that apply uses to choose what to resolve.
     */
    private boolean hasJoinOrQueryOperationUnderSource(V5Query v5Query) {
        V5Source source = (V5Source)v5Query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
        for (int i = 0; i < source.getNumberChildren(); i++) {
        	int childType = source.getChild(i).getType();
        	if (childType == V5NodeTypeEnum.JOINOPERATION || childType == V5NodeTypeEnum.QUERYOPERATION) {
        		return true;
        	}
        }
        return false;
    }
}
