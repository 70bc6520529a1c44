/*
 * Gives one accessor for each kind of import rule set: tables, views, columns, keys, indexes,
 * synonyms, routines and their arguments, SQL object details and the default schema.
 * ImportMetadataRequest.run receives an instance of this interface next to its callback. Each
 * import kind then draws the rule set that matches it. No shared state or call order is declared
 * here.
 */
package com.ibm.cognos.relmd.metadata.import_;

import com.ibm.norbevia.relmd.metadata.import_.rules.ColumnsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.DefaultSchemaImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ForeignKeysImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.FunctionRoutineArgumentsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.FunctionsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.IndexesImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ProcedureRoutineArgumentsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ProceduresImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.RoutineArgumentsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.RoutinesImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectColumnsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SynonymsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.TableParametersImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.TablesImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.UniqueKeysImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ViewsImportRules;

/**
 * Gives access to the rules for each kind of metadata import.
 */
public interface MetadataImportRules {
	
	//table level rules for tables
	TablesImportRules tablesImportRules();
	/**
	 * Views, columns, unique keys, foreign keys and indexes share the table-level group with
	 * tablesImportRules.
	 */
	ViewsImportRules viewsImportRules();
	ColumnsImportRules columnsImportRules();
	UniqueKeysImportRules uniqueKeysImportRules();
	ForeignKeysImportRules foreignKeysImportRules();
	IndexesImportRules indexesImportRules();
	
	//table level rules for synonyms
	SynonymsImportRules synonymsImportRules();
	
	//function and procedure level rules
	RoutinesImportRules routinesImportRules();
	/**
	 * Functions and procedures each have their own rule set beside the routines rules that cover
	 * both.
	 */
	FunctionsImportRules functionsImportRules();
	ProceduresImportRules proceduresImportRules();
	
	//function or procedure argument rules
	RoutineArgumentsImportRules routineArgumentsImportRules();
	/**
	 * Table parameter rules are grouped with the routine argument rules rather than with the
	 * table-level rules.
	 */
	TableParametersImportRules tableParametersImportRules();
	ProcedureRoutineArgumentsImportRules procedureRoutineArgumentsImportRules();
	FunctionRoutineArgumentsImportRules functionRoutineArgumentsImportRules();
		
	//rules for getting the details of additional properties
	//and children of SQL objects
	SqlObjectImportRules sqlObjectImportRules();
	/**
	 * Column-level counterpart of sqlObjectImportRules; SynonymColumnsBrowseRules reaches the same
	 * SqlObjectImportRules type for synonym column browsing.
	 */
	SqlObjectColumnsImportRules sqlObjectColumnsImportRules();
	
	//default schema rule
	DefaultSchemaImportRules defaultSchemaImportRules();
}
