/*
 * Gathers the callbacks for top-level metadata objects into one interface: handleMetadata and
 * handleDatabase for the outer nodes, inherited handle methods for catalogs, schemas, tables,
 * views, synonyms and routines, and a no-argument done. RoutineHandler, FunctionHandler and
 * ProcedureHandler declare identical signatures, so an implementation writes each routine method
 * once.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers;

import com.ibm.cognos.relmd.metadata.Metadata;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.CatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.FunctionHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.ProcedureHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.RoutineHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.SynonymHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.TableHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.TableViewHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.ViewHandler;

/**
 * Handler for the top-level metadata objects.
 */
public interface  MetadataObjectHandler
    extends CatalogSchemaHandler, TableViewHandler, TableHandler, ViewHandler,
    SynonymHandler, RoutineHandler, FunctionHandler,
    ProcedureHandler {

  public void handleMetadata(Metadata metadata);
  public void handleDatabase(Database databaseType);
  public abstract void done();
}
