package com.ibm.cognos.relmd.vendor.access.functions.sql;

import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;

public interface ObjectSelectionsInclusionEvaluation extends Sql
{
	// Evaluation variables and tokens have been replaced by the proper strings.
	public ObjectSelectionsInclusion objectSelectionsInclusion();
}
