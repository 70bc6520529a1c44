/*
 * Catalog support mode plus parent catalog and schema name indexes, which QueryObjectChildIndexes
 * builds on for schema children.
 */
package com.ibm.cognos.relmd.metadata.import_.rules.resultset;

import com.ibm.norbevia.relmd.metadata._schema.Database;

public interface SchemaChildIndexes {

  Database.ECatalogSupport catalogSupport();

  int parentCatalogNameRecordIndex();

  int parentSchemaNameRecordIndex();

}
