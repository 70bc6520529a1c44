/*
 * Groups three typed Handler accessors, for ParentCatalogSchema, ColumnContainerObjectRef and
 * Column values, behind one interface that an implementer supplies as a unit.
 */
package com.ibm.norbevia.relmd.metadata.import_.results;

import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainerObjectRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.ParentCatalogSchema;
import com.ibm.cognos.relmd.xmlapi.Handler;

public interface ColumnsResults
{
    Handler<ParentCatalogSchema> parentCatalogSchemaHandler();
    Handler<ColumnContainerObjectRef> columnContainerObjectRefHandler();    
    Handler<Column> columnHandler();
}
