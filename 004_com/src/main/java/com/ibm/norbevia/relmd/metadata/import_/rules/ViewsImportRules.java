/*
 * Has the same three parents as the table rules, but its one accessor returns ImportRules typed on
 * View. ViewsImport.run takes this type as its rules argument.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;

public interface ViewsImportRules extends 
	SchemaChildIndexes, ImportRule, DatabaseObjectIndexes
{
	ImportRules<View> viewsImportRules();	
}
