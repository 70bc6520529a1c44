/*
 * Base of the referenced-object index chain: the catalog support mode plus int indexes for
 * referenced catalog and schema names.
 */
package com.ibm.cognos.relmd.metadata.import_.rules.resultset;

import com.ibm.norbevia.relmd.metadata._schema.Database;

public interface RefSchemaIndexes {

  Database.ECatalogSupport catalogSupport();

  int refCatalogNameRecordIndex();

  int refSchemaNameRecordIndex();

}
