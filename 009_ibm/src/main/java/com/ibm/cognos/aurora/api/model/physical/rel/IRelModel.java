/*
 * Adds relational content to a physical model: its tables, table lookup by catalog, schema and
 * object name (as a list or a single match), and its primary keys and cross references.
 */
package com.ibm.cognos.aurora.api.model.physical.rel;

import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;

import java.util.List;

/**
 * Metadata about the top-level relational object in a model.
 */
public interface IRelModel extends IPhysicalModel
{
	List<IRelTable> getTables();

	List<IRelTable> findTables(String cCatalogName, String cSchemaName, String cObjectName);

	IRelTable findTable(String cCatalogName, String cSchemaName, String cObjectName);

	List<IRelPrimaryKey> getPrimaryKeys();

	List<IRelCrossReference> getCrossReferences();

}
