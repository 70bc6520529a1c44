/*
 * Ties an ObjectSelectionsCondition to the SQL fragment evaluated from it, so the condition and
 * its text stay together.
 */
package com.ibm.cognos.relmd.vendor.access.functions.sql;

import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsCondition;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;

public interface ObjectSelectionsConditionEvaluation extends SqlFragment
{
	public ObjectSelectionsCondition objectSelectionsCondition();
}
