/*
 * Collects where-clause inclusion condition evaluations and renders them as one OR condition. Each
 * evaluation passed to handle goes to a SqlFragmentOrCondition, so value returns a lone condition
 * as it is and two or more as parenthesized alternatives. The ObjectSelectionsInclusion given at
 * construction is only stored and handed back.
 */
package com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.fragments;

import com.ibm.cognos.relmd.vendor.access.functions.sql.WhereClauseInclusionConditionEvaluation;
import com.ibm.cognos.relmd.vendor.access.functions.sql.WhereClauseInclusionEvaluation;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;
import com.ibm.cognos.relmd.xmlapi.Handler;

public class ObjectInclusionConditionCollectionEvaluation implements WhereClauseInclusionEvaluation, Handler <WhereClauseInclusionConditionEvaluation> {

	/**
	 * Accumulates every handled condition and drops empty ones, so value is empty until a
	 * non-empty condition arrives.
	 */
	private SqlFragmentOrCondition orCondition = new SqlFragmentOrCondition();
	private	ObjectSelectionsInclusion m_objectSelectionsInclusion;
	
	public ObjectInclusionConditionCollectionEvaluation(ObjectSelectionsInclusion objectSelectionsInclusion) {
		m_objectSelectionsInclusion = objectSelectionsInclusion;
	}
	
	public String value() {
		String returned = orCondition.value();
		return returned;
	}
	
	@Override
	public  ObjectSelectionsInclusion objectSelectionsInclusion() {
		return m_objectSelectionsInclusion;
	}

	@Override
	public void handle(WhereClauseInclusionConditionEvaluation objectSelectionsConditionEvaluation) {
		orCondition.handle(objectSelectionsConditionEvaluation);
	}

}
