/*
 * Supplies the rule set that a browse function's run receives.
 */
package com.ibm.norbevia.relmd.metadata.browse;

import com.ibm.cognos.relmd.metadata.browse.rules.CatalogsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.ColumnsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.FunctionsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.ProceduresBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.SchemasBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.SynonymColumnsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.SynonymsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.TablesBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.ViewsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.systemObjects.SystemObjectsLookup;

/*
 * Provides the browse rules for each browse function type, plus the system objects lookup.
 */
public interface MetadataBrowseRules {
	/**
	 * The nine rules accessors match the nine EBrowseFunctionType constants one to one, so a new
	 * function type needs a new accessor here to get its rules.
	 */
	CatalogsBrowseRules catalogsBrowseRules();
	SchemasBrowseRules schemasBrowseRules();
	
	TablesBrowseRules tablesBrowseRules();
	ViewsBrowseRules viewsBrowseRules();
	ColumnsBrowseRules columnsBrowseRules();

	SynonymsBrowseRules synonymsBrowseRules();
	
	ProceduresBrowseRules proceduresBrowseRules();
	FunctionsBrowseRules functionsBrowseRules();
	
	SynonymColumnsBrowseRules synonymColumnsBrowseRules();
	
	/**
	 * The system objects lookup stands apart from the nine per-function accessors and belongs to
	 * no single function type.
	 */
	SystemObjectsLookup systemObjectsLookup();
}
