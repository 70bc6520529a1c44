/*
 * Supplies two Handler accessors, one for ParentCatalogSchema values and one for Synonym values,
 * that an implementer provides together.
 */
package com.ibm.norbevia.relmd.metadata.import_.results;

import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.properties.ParentCatalogSchema;
import com.ibm.cognos.relmd.xmlapi.Handler;

public interface SynonymsResults
{
    Handler<ParentCatalogSchema> parentCatalogSchemaHandler();
    Handler<Synonym> synonymHandler();
}
