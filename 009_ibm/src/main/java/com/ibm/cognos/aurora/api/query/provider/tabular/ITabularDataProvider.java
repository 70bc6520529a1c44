/*
 * Extends the data provider contract with table-shaped operations on an IDataSource. Metadata
 * discovery covers catalogs, schemas, tables, columns, primary keys and cross references, each
 * returned as a list of records. The contract also covers column value iteration, and statement
 * queries that return a row cursor. Updates come as a batch form and a single form.
 */
package com.ibm.cognos.aurora.api.query.provider.tabular;

import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.data.IValueIterator;
import com.ibm.cognos.aurora.api.query.provider.IDataProvider;

import java.util.List;

public interface ITabularDataProvider extends IDataProvider {
	List<ICatalogRecord> discoverCatalogs(IDataSource dsDef);

	List<ISchemaRecord> discoverSchemas(IDataSource dsDef);

	List<ITableRecord> discoverTables(IDataSource dsDef, String catalog, String schema, String table, String[] types);

	List<IColumnRecord> discoverColumns(IDataSource dsDef, String catalog, String schema, String table, String column);

	List<IPrimaryKeyRecord> discoverPrimaryKeys(IDataSource dsDef, String catalog, String schema, String table);

	/**
	 * The primary and the foreign catalog, schema and table are given as two separate triples.
	 */
	List<ICrossReferenceRecord> discoverCrossReferences(IDataSource dsDef, String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable);

	IValueIterator queryColumnValues(IDataSource dsDef, String column, String catalog, String schema, boolean valueCount,  long bucketCount);

	ITabularResultSet query(IDataSource dsDef, String statement, IQueryContext queryContext);

	/**
	 * The batch form pairs the statement with a list of value lists and returns an int array. The
	 * plain form below returns a single int.
	 */
	int[] update(IDataSource dsDef, String statement, List<List<Object>> values, IQueryContext queryContext);

	int update(IDataSource dsDef, String statement, IQueryContext queryContext);
}
