/*
 * Supplies three Handler accessors, for ParentCatalogSchema, Table and View values, so that one
 * implementer serves tables and views together.
 */
package com.ibm.norbevia.relmd.metadata.import_.results;

import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema.properties.ParentCatalogSchema;
import com.ibm.cognos.relmd.xmlapi.Handler;

public interface TablesViewsResults
{
    Handler<ParentCatalogSchema> parentCatalogSchemaHandler();
    Handler<Table> tableHandler();
    Handler<View> viewHandler();
}
