package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryItemRef;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RMQueryOperation;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSubqueryList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.binding.BindIdentifierNotFoundException;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * For each RMQuery of an RMQueryOperation, create an RQPQuery as 
 * defined in the RMQuery and as a subquery of the SQLSetOperator
 * below the RMQuery.
 * <p>
 * In addition to create the query defined in RMQuery, need to 
 * put all projected columns as the derived columns of the 
 * SQLSetOperator's SQLRangeVar.
 */
public class CreateRQPQueriesForSetOperation extends RQPTransformation
{
	/**
	 * Construct the transformation object.
	 */
    public CreateRQPQueriesForSetOperation()
    {
    	mName = "Create RQPQueries for the setOperation";
    	mPassNumbers = new int[]{19}; 
    	mTypes = new int[]{RQPNodeTypeEnum.RMQUERYOPERATION};
    	
    	mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    	mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }
	
	@Override
	public void apply(IXQEQueryNode pNode, PlanningEnvironment pPlanningEnvironment)
		throws BindIdentifierNotFoundException
	{
		// The operator is located before any participant query is added, so this is the
		// SQLSetOperator that passesNodeCondition found with fewer than two children.
		SQLSetOperator operator = (SQLSetOperator)pNode.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLSETOPERATOR, false);
		RMQueryOperation rmQueryOperation = (RMQueryOperation)pNode;
		RMQueryList rmQueryList = (RMQueryList)rmQueryOperation.getParent();
		
		// Get the list of derived column's name
		List<String> derivedColumnNames = getNameList(pPlanningEnvironment, rmQueryOperation);
		
		// Set the derived column's name
		SQLRangeVar sqlRangeVar = (SQLRangeVar)operator.getAncestorOfType(SQLNodeTypeEnum.SQLRANGEVAR);
		// The derived column list is set before the participant queries are built, so it only
		// reflects RMQueryItems of the operation that have no children.
		sqlRangeVar.setDerivedColumnList(derivedColumnNames);
		
		// Generate a new query for each participant of the operation
		List<IQuerySubject> participants = rmQueryOperation.getParticipants();
		// An operation with no participants cannot produce a set operation, so it fails here
		// instead of leaving the operator without children; with no enclosing RQPQuery the message
		// gets an empty query name.
		if (participants.isEmpty())
		{
			// No query defined for the query operation.
			RQPQuery rqpParentQuery = RQPNode.getRQPQuery(pNode);
			String parentQueryName = "";
			if (rqpParentQuery != null)
				parentQueryName = rqpParentQuery.getName();
			throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidQueryOperationOperand, parentQueryName);
		}
		for (IQuerySubject participant:participants)
		{
			// Each participant must have a matching RMQuery in the parent RMQueryList, and the
			// operator's children keep the order of the participants.
			RMQuery rmQuery = rmQueryList.getRMQuery(participant);
			RQPQuery rqpQuery = createRQPQuery(pPlanningEnvironment, rmQuery, rmQuery.getName());
			operator.addChild(rqpQuery);
		}

		// If set operation has a sqsOwner, copy it over
		if ( rmQueryOperation.getPropertyValue("sqsOwner") != null ) {
		     operator.setPropertyValue("sqsOwner", rmQueryOperation.getPropertyValue("sqsOwner"));
		}
	}
	
	/**
	 * This transformation should only be applied to a RMQueryOperation with
	 * an empty SQLSetOperator (a SQLSetOperator with less than two children).
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode pNode, PlanningEnvironment pPlanningEnvironment)
	{
		if (!super.passesNodeCondition(pNode, pPlanningEnvironment))
			return false;
		
		XQETrace trace = pPlanningEnvironment.getTrace();
		
		IXQEQueryNode operator = pNode.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLSETOPERATOR, false);
		// Two or more children means the participant queries were already attached; this stops the
		// unlimited, bottom-up iterations from adding them again.
		if (operator.getChildren().length >= 2)
		{
			// The query operation is complete.
			traceNodeCondition(false, "The RMQueryOperation is complete", trace);
			return false;
		}
		
		traceNodeCondition(true, "The RMQueryOperation is not completed.", trace);
		return true;
	}
	
	/**
	 * Get the names for the derived columns
	 * 
	 * @param pPlanningEnvironment The planning environment
	 * @param rmQueryOperation The RMQueryOperation
	 * @return The list of column names
	 */
	private List<String> getNameList(PlanningEnvironment pPlanningEnvironment, RMQueryOperation rmQueryOperation)
	{
		// Only RMQueryItems with no children become derived columns, so the result can be shorter
		// than the number of items found.
		List<IXQEQueryNode> children = rmQueryOperation.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RMQUERYITEM, false);
		int size = children.size();
		
		List<String> columnNames = new ArrayList<String>(size);
		for (IXQEQueryNode child:children)
		{
			RMQueryItem rmQueryItem = (RMQueryItem)child;
			IXQEQueryNode[] grandChildren = rmQueryItem.getChildren();
			if (grandChildren.length == 0)
			{
				// No YLX expression has been attached to the taking of this
				// RMQueryItem, i.e., it is a column just taken from
				// source query.
				String columnName = rmQueryItem.getCaption();
				// For a Moser query item, use the name of the RMQueryItem instead of the caption.
				if ( rmQueryItem.getQueryItem() instanceof MoserQueryItem ) {
					columnName = rmQueryItem.getName();
				}
				columnNames.add( columnName );
			}
		}
		return columnNames;
	}
	
	/**
	 * Create the RQPQuery with a RQPSubqueryList as the first child and
	 * all RMQueryItems as its column definitions
	 * 
	 * @param pPlanningEnvironment The planning environment
	 * @param pRMQuery The RMQuery whose sql query link to is to be created.
	 * @param pNewQueryName name of the new query to be created
	 *  
	 * @return The RQPQuery
	 */
	private RQPQuery createRQPQuery(PlanningEnvironment pPlanningEnvironment, RMQuery pRMQuery, String pNewQueryName)
	{
		IXQENodeFactory pNodeFactory = pPlanningEnvironment.getNodeFactory();
		
		// Create the query for the RMQuery
		RQPQuery rqpQuery = (RQPQuery)pNodeFactory.createNode(RQPNodeTypeEnum.RQPQUERY);
		
		// The new name is stored as the name, as "refQuery" and as "QSNAME", and the RMQuery id is
		// recorded under "RmOperationQuery".
		rqpQuery.setPropertyValue("refQuery", pNewQueryName);
		rqpQuery.setName(pNewQueryName);
		rqpQuery.setPropertyValue("QSNAME", pNewQueryName);
		rqpQuery.setPropertyValue("RmOperationQuery", pRMQuery.getId());
	  	
		RQPSubqueryList rqpSubqueryList = (RQPSubqueryList)pNodeFactory.createNode(RQPNodeTypeEnum.RQPSUBQUERYLIST);
		// The subquery list is added before any projected item, so it stays the first child of the
		// query.
		rqpQuery.addChild(rqpSubqueryList);
		
		String[] rmQueryPrefix = pRMQuery.getNameParts();
		
		IXQEQueryNode rmQueryItemList = pRMQuery.getFirstChildByType(RQPNodeTypeEnum.RMQUERYITEMLIST);
		// Every RMQueryItem is projected here, including those that getNameList skips because they
		// have children.
		List<IXQEQueryNode> children = rmQueryItemList.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RMQUERYITEM, false);
		for (IXQEQueryNode child:children)
		{
			RMQueryItem rmQueryItem = (RMQueryItem)child;
			String entityNameForRQPQueryColumn = rmQueryItem.getCaption();
			if ( rmQueryItem.getQueryItem() instanceof MoserQueryItem ) {
				entityNameForRQPQueryColumn = rmQueryItem.getName();
			}
			RQPDataItem rqpDataItem = RQPDataItem.create(pPlanningEnvironment, entityNameForRQPQueryColumn);
			rqpQuery.addToProjectionList(pPlanningEnvironment, rqpDataItem);

			// Add a child ref to the original query here
			RMQueryItemRef queryItemRef = (RMQueryItemRef)pNodeFactory.createNode(RQPNodeTypeEnum.RMQUERYITEMREF);
			rqpDataItem.addChild(queryItemRef);

			// Each reference points back to the RMQuery by its name parts and to the column by the
			// same name used for the projected data item.
			queryItemRef.setQueryNameParts(rmQueryPrefix);
			queryItemRef.setName(entityNameForRQPQueryColumn);
		}
		
		return rqpQuery;
	}
}
