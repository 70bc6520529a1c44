package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.utilities.QualifierList;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.DatabaseAccessExecution;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

import java.util.ArrayList;

/**
 * Common contract for every import function: a type tag, a run entry point, and the vendor and
 * qualifier state set before run.
 */
public interface ImportMetadataFunction extends DatabaseAccessExecution, ApiElement {

	/**
	 * Identifies which concrete import this is; one of EImportFunctionType.
	 */
	public EImportFunctionType importFunctionType();

	/**
	 * Generic entry point; typed subinterfaces add overloads with their own rules and handler
	 * types.
	 */
	public ImportSummary run(VendorAccessConnection dbAccessCon, MetadataImportRules importRules, MetadataObjectSelections selections, MetadataElementHandler metadataElementHandler);

	/**
	 * The EVendorType of this concrete vendor class.
	 * @param vendorType The vendor type value
	 */
	public void setVendorType(Database.EVendorType vendorType);

	/**
	 * The raw EVendorType of this concrete vendor class.
	 * @param rawVendorType The raw vendor type value
	 */
	void setRawVendorType(Database.EVendorType rawVendorType);

	/**
	 * Catalog/schema paths the request is limited to; compared against requested objects when
	 * resolving qualified names.
	 */
	public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList();

	public void setQualifierList(ArrayList<QualifierList.CatalogSchemaPath> qualifierList);

	public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema();

	/**
	 * The CatalogSchemaPath representing the current catalog.schema user is qualifying its request with.
	 * @param qualifiedCatalogSchema representing the current catalog.schema user is qualifying its request with.
	 */
	public void setQualifiedCatalogSchema(QualifierList.CatalogSchemaPath qualifiedCatalogSchema);

	/**
	 * One constant per import function; objectQuery and defaultSchema cover the non-element
	 * imports. The constant names are the function names reported in summaries, so renaming them
	 * changes output.
	 */
	public enum EImportFunctionType {
		importDatabase,
		importTableViews,
		importTables,
		importViews,
		importColumns,
		importUniqueKeys,
		importForeignKeys,
		importIndexes,
		importSynonyms,
		importRoutines,
		importFunctions,
		importProcedures,
		importRoutineArguments,
		importProcedureRoutineArguments,
		importFunctionRoutineArguments,
		importTableParameters,
		defaultSchema,
		objectQuery
	}

}
