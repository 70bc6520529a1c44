/*
 * Turns an ObjectSelectionsCondition into a WhereClauseInclusionConditionEvaluation, the condition
 * together with its fragment text.
 */
package com.ibm.cognos.relmd.vendor.access.functions.sql;

import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsCondition;

public interface WhereClauseInclusionConditionEvaluationAgent
{
	public WhereClauseInclusionConditionEvaluation objectSelectionsConditionEvaluation
	(
			ObjectSelectionsCondition objectSelectionsCondition
	);
}
