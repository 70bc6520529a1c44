/*
 * Bundles a SqlObjectImportRules and a ColumnsImportRules, and does not itself extend ImportRule.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

public interface SqlObjectColumnsImportRules
{
	SqlObjectImportRules sqlObjectImportRules();
	ColumnsImportRules columnsImportRules();
}
