/*
 * Adds a Column handler to the six handlers inherited from SqlObjectResults, for seven accessors
 * in all.
 */
package com.ibm.norbevia.relmd.metadata.import_.results;

import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.cognos.relmd.xmlapi.Handler;

public interface SqlObjectColumnsResults extends SqlObjectResults
{    
    Handler<Column> columnHandler();
}
