/*
 * Builds the SQL tree for a set-operation query subject: a range variable holding a set operator,
 * whose subtype and ALL flag come from the subject's "setOperation" and "duplicates" properties.
 * Each query subject it references is recorded as a participant and given an RMQuery in the parent
 * RMQueryList, which reuses one already there. Every query item under that RMQuery then has its
 * count bumped.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.List;

public class RMQueryOperation extends RMQuery {
	public static final String PROP_OBJECT_PARTICIPANTS = "participants";

	RMQueryOperation() {
		// The participant list is created here, before any participant can be added, so
		// addParticipant and getParticipants can cast and use it directly.
		setPropertyValue(PROP_OBJECT_PARTICIPANTS, new ArrayList<IQuerySubject>());
	}
	
	public void addParticipant(
		IQuerySubject querySubject) {
		((List<IQuerySubject>)getPropertyValue(PROP_OBJECT_PARTICIPANTS)).add(querySubject);
	}
	
	public List<IQuerySubject> getParticipants() {
		return (List<IQuerySubject>)getPropertyValue(PROP_OBJECT_PARTICIPANTS);
	}
		
	/**
	 * @see com.norbevia.xqe.ast.rqp.RMQuery#populateSQLAST(PlanningEnvironment)
	 */
	@Override
	public void populateSQLAST(PlanningEnvironment environment) {

		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		IQuerySubject qs = getQuerySubject();
		String setOperation = (String) qs.getProperty("setOperation");
		String duplicates = (String) qs.getProperty("duplicates");
		//
		// Build the SQL structure to represent this set operation
		// 
		SQLRangeVar sqlRangeVar = (SQLRangeVar) nodeFactory.createNode(SQLNodeTypeEnum.SQLRANGEVAR);
		sqlRangeVar.setPropertyValue("fullQSName", getName());
		sqlRangeVar.setName(qs.getName());
		addChild(sqlRangeVar);

		SQLSetOperator sqlSetOperator = (SQLSetOperator) nodeFactory.createNode(SQLNodeTypeEnum.SQLSETOPERATOR);
		sqlSetOperator.setSubType(RQPUtilities.getSQLSubType(setOperation));
		// ALL is set only when duplicates is exactly "preserve"; a null or any other value gives
		// the duplicate-removing form.
		sqlSetOperator.setAll(duplicates != null &&  duplicates.equals("preserve"));
		sqlRangeVar.addChild(sqlSetOperator);

		//
		// Get a RMQuery for each of the participants
		// 
		IQuerySubject [] querySubjects = qs.getQuerySubjectRefs();
		// With fewer than two referenced subjects, the range variable and set operator stay in
		// place, but no participants or RMQueries are added.
		if (querySubjects.length < 2){
			return;
		}
		for (int i=0; i < querySubjects.length; i++) {
			addParticipant(querySubjects[i]);
			createRMQueryForQuerySubject(environment, querySubjects[i]);
			
		}
		
	}
	
	/**
	 * create  RMQuery for a query subject if we dont already have one.
	 * @param environment
	 * @param querySubject
	 */
	private void createRMQueryForQuerySubject(
	PlanningEnvironment environment,
	IQuerySubject querySubject) {
		
		// The parent must be the RMQueryList. Its lookup tries the subject's resolved name first,
		// then the same wrapper instance.
		RMQueryList rmQueryList = (RMQueryList) getParent();
		RMQuery rmQuery = rmQueryList.getRMQuery(querySubject);
		if (rmQuery == null) {
			// The identifier passed is null, so the resolved name is cached on no identifier; the
			// new RMQuery is added under the list and populated there.
			rmQuery = rmQueryList.createRMQuery(null, querySubject, environment);										
		}		
		
		//
		// Bump the count of each RMQueryItem
		// 
		IXQEQueryNode [] rmQueryItems = rmQuery.getDescendantsOfType(RQPNodeTypeEnum.RMQUERYITEM, false);
		// Counts rise for reused RMQueries too. A subject referenced twice in this operation has
		// each of its items incremented twice.
		for (IXQEQueryNode i : rmQueryItems) {
			RMQueryItem queryItem = (RMQueryItem) i;
			queryItem.incrementCount();
		}
	}

	/**
	 * @see com.norbevia.xqe.ast.rqp.RQPNode#getType()
	 */
	@Override
	public int getType() {
		return RQPNodeTypeEnum.RMQUERYOPERATION;
	}

}
