/*
 * Registers the generic, SQL and OLAP rule libraries, each built with the inherited maximum pass
 * number, and publishes them as a read-only list.
 */
package com.ibm.cognos.aurora.qls.query.planner;

import com.ibm.cognos.aurora.core.expert.inference.AbstractRuleLibraryManager;
import com.ibm.cognos.aurora.qls.query.planner.rules.GenericRuleLibrary;
import com.ibm.cognos.aurora.qls.query.planner.rules.olap.OLAPRuleLibrary;
import com.ibm.cognos.aurora.qls.query.planner.rules.sql.SQLRuleLibrary;

import java.util.Collections;

public class QueryRuleLibraryManager extends AbstractRuleLibraryManager {
	
	
	
	protected void loadTransformationLibraries()
	{
		addTransformationLibraryToList(new GenericRuleLibrary(getMaximumPassNumber()));
		addTransformationLibraryToList(new SQLRuleLibrary(getMaximumPassNumber()));
		addTransformationLibraryToList(new OLAPRuleLibrary(getMaximumPassNumber()));
		// The unmodifiable wrapper is a view over the inherited list, so readers of
		// transformationLibraries cannot add to it and see entries in registration order.
		transformationLibraries = Collections.unmodifiableList(getLibraryList());	
	}

}
