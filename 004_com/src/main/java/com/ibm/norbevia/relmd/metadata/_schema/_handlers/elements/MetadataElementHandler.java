/*
 * Combines the top-level object callbacks with those for nested elements (indexes, columns, table
 * parameters, unique and foreign keys, routine arguments) and the String parent-reference
 * callbacks. One implementation therefore receives objects, their parts and references to their
 * parents, and this interface declares no methods of its own.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema._handlers.MetadataObjectHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentRoutineHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentTableHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentTableViewHandler;

public interface  MetadataElementHandler
    extends MetadataObjectHandler, IndexHandler, ColumnHandler,
    TableParameterHandler, UniqueKeyHandler, ForeignKeyHandler,
    RoutineArgumentHandler, ParentCatalogSchemaHandler, ParentTableViewHandler,
    ParentTableHandler, ParentRoutineHandler {

}
