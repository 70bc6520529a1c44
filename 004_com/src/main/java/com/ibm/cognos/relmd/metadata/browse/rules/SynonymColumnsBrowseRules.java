package com.ibm.cognos.relmd.metadata.browse.rules;

import com.ibm.cognos.relmd.metadata.browse.rules.query.BrowseRule;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectImportRules;

/**
 * Browse rules for the columns of synonyms, combining the SQL object
 * import rules with the columns browse rules.
 */
public interface SynonymColumnsBrowseRules extends BrowseRule {

	//imports/SQL rules
	SqlObjectImportRules sqlObjectImportRules();

	//required for synonym browse
	ColumnsBrowseRules columnsBrowseRules();
	
}
