/*
 * Hands out metadata import functions in two forms: accessors that take no arguments, and factory
 * methods that bind a session, a query path or selection choice, a rule set, and a result holder
 * or handlers into one function. It also builds model objects from the current result-set values.
 * These are schema paths, external schema references, synonyms, synonym targets and SQL objects.
 * In each case an index interface supplies the record positions to read from
 * VendorAccessResultSetValues. The rule types taken by the factories are the same ones returned by
 * MetadataImportRules.
 */
package com.ibm.cognos.relmd.metadata.import_;

import com.ibm.norbevia.internal.relmd.metadata.import_.functions._chains.MetadataImportFunctionChain;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata._schema.elements.SynonymTarget;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainerObjectRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.ExternalSchemaReference;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlObject;
import com.ibm.norbevia.relmd.metadata.import_.functions.ColumnsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.DatabaseImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.DefaultSchemaImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ForeignKeysImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.FunctionRoutineArgumentsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.FunctionsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.IndexesImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.norbevia.relmd.metadata.import_.functions.ProcedureRoutineArgumentsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ProceduresImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.RoutineArgumentsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.RoutinesImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.SqlObjectColumnsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.SqlObjectImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.SynonymsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.TableParametersImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.TablesImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.UniqueKeysImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ViewsImport;
import com.ibm.norbevia.relmd.metadata.import_.results.SqlObjectColumnsResults;
import com.ibm.norbevia.relmd.metadata.import_.results.SqlObjectResults;
import com.ibm.norbevia.relmd.metadata.import_.rules.ColumnsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectColumnsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SynonymsImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefExternalSchemaIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefSchemaIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefSynonymTargetIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SqlObjectIndexes;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.sql.DatabaseMetaData;

/**
 * Factory for the metadata import functions and for metadata
 * model objects built from result sets.
 * 
 */
public interface MetadataImportToolkit {

	/**
	 * Entry-level import for the whole database, with databaseImportChain as the matching function
	 * chain.
	 */
	DatabaseImport databaseImport();

	/**
	 * One accessor per import kind; each lines up with a rule set accessor in MetadataImportRules.
	 */
	TablesImport tablesImport();
	ViewsImport viewsImport();
	ColumnsImport columnsImport();
	SynonymsImport synonymsImport();
	RoutinesImport routinesImport();
	ProceduresImport proceduresImport();
	FunctionsImport functionsImport();
	UniqueKeysImport uniqueKeysImport();
	ForeignKeysImport foreignKeysImport();
	IndexesImport indexesImport();
	
	/**
	 * The four argument imports mirror the four argument rule accessors in MetadataImportRules.
	 */
	RoutineArgumentsImport routineArgumentsImport();
	ProcedureRoutineArgumentsImport procedureRoutineArgumentsImport();
	FunctionRoutineArgumentsImport functionRoutineArgumentsImport();
	TableParametersImport tableParametersImport();
	
	/**
	 * Default schema import, paired with defaultSchemaImportRules.
	 */
	DefaultSchemaImport defaultSchemaImport();
	
	/**
	 * Returns the same chain type that ImportMetadataRequest.metadataImportFunctionChain exposes.
	 */
	MetadataImportFunctionChain databaseImportChain(); 
	
	//generic functions for obtaining SQL object metadata
	SqlObjectImport sqlObjectImport(
			SessionAccess sessionAccess, 
			SqlObjectQueryPath queryPath, 
			SqlObjectImportRules importRules, 
			SqlObjectResults importResults);
	/**
	 * Column-level counterpart of sqlObjectImport, taking a SqlObjectColumnsResults holder instead
	 * of SqlObjectResults.
	 */
	SqlObjectColumnsImport sqlObjectColumnsImport(
			SessionAccess sessionAccess, 
			SqlObjectQueryPath queryPath, 
			SqlObjectColumnsImportRules importRules, 
			SqlObjectColumnsResults importResults);
	
	//additional variants of table object metadata
	ImportFunction<Synonym, SchemaPath> synonymsImport(
			SessionAccess sessionAccess, 
			MetadataImportSelectionsChoice selectionsChoice, 
			SynonymsImportRules synRules,
			Handler<Catalog> handler, 
			Handler<Schema> handler2, 
			Handler<Synonym> handler3);
	/**
	 * Overload of columnsImport() that binds its inputs up front. It takes one handler per level
	 * of the hierarchy: catalog, schema, column container reference, then column.
	 */
	ColumnsImport columnsImport(
			SessionAccess sessionAccess, 
			MetadataImportSelectionsChoice selectionsChoice, 
			ColumnsImportRules columnRules,
			Handler<Catalog> handler, 
			Handler<Schema> handler2,
			Handler<ColumnContainerObjectRef> handler3, 
			Handler<Column> handler4);

	//common approaches to constructing
	//metadata model objects from result sets
	SchemaPath schemaPath(
			SchemaChildIndexes indexes,
			VendorAccessResultSetValues values);	
	/**
	 * Java picks this overload or the previous one by the static type of the indexes argument.
	 * That type is RefSchemaIndexes here versus SchemaChildIndexes above, so the same row values
	 * can be read through different column positions.
	 */
	SchemaPath schemaPath(
			RefSchemaIndexes indexes,
			VendorAccessResultSetValues values);	
	/**
	 * Builds a reference to a schema outside the current one, located through
	 * RefExternalSchemaIndexes.
	 */
	ExternalSchemaReference externalSchemaReference(
			RefExternalSchemaIndexes indexes,
			VendorAccessResultSetValues values);	
	/**
	 * A single row holds both the synonym itself (DatabaseObjectIndexes) and what it points to
	 * (RefSynonymTargetIndexes), so both index sets are needed.
	 */
	Synonym synonym(
			DatabaseObjectIndexes objectContentIndexes, 
			RefSynonymTargetIndexes targetContentIndexes, 
			VendorAccessResultSetValues values);
	/**
	 * Reads only the target part of the row, using the same target indexes that synonym takes.
	 */
	SynonymTarget synonymTarget(
			RefSynonymTargetIndexes targetContentIndexes, 
			VendorAccessResultSetValues values);
	/**
	 * Builds the SQL object purely from the result-set values located by the indexes.
	 */
	SqlObject sqlObject(
			SqlObjectIndexes indexes, 
			VendorAccessResultSetValues values);
	/**
	 * Same as the previous overload but also receives JDBC DatabaseMetaData, so information about
	 * the connected database is available while building the object.
	 */
	SqlObject sqlObject(			
			SqlObjectIndexes indexes, 
			VendorAccessResultSetValues resultSetValues, 
			DatabaseMetaData databaseMetaData );
	/**
	 * Takes an already built SchemaPath, for example one returned by schemaPath, so the schema
	 * does not have to be read from the row again.
	 */
	Synonym synonym(
			SchemaPath relationshipElements,			
			DatabaseObjectIndexes indexes, 
			RefSynonymTargetIndexes targetContentIndexes, 
			VendorAccessResultSetValues values);
}
