/*
 * Exposes one typed Handler accessor for each of Catalog, Schema, Table, View, Synonym and
 * SqlObjectConflict.
 */
package com.ibm.norbevia.relmd.metadata.import_.results;

import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.cognos.relmd.session._schema.SqlObjectConflict;
import com.ibm.cognos.relmd.xmlapi.Handler;

public interface SqlObjectResults
{
    Handler<Catalog> catalogHandler();
    Handler<Schema> schemaHandler();
    Handler<Table> tableHandler();
    Handler<View> viewHandler();
    Handler<Synonym> synonymHandler();    
    /**
     * The conflict handler is typed on SqlObjectConflict from the session schema package, while
     * the other five take their types from the metadata schema package.
     */
    Handler<SqlObjectConflict> sqlObjectConflictHandler();
}
