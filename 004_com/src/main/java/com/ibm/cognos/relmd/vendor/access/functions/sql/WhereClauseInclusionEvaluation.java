/*
 * Pairs an ObjectSelectionsInclusion rule with the SQL fragment evaluated from it for a WHERE
 * clause.
 */
package com.ibm.cognos.relmd.vendor.access.functions.sql;

import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;

public interface WhereClauseInclusionEvaluation extends SqlFragment
{
	public ObjectSelectionsInclusion objectSelectionsInclusion();
}
