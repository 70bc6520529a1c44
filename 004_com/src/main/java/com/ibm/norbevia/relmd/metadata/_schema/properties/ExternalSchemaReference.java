/*
 * Gives optional external server, catalog and schema names, each paired with a method that reports
 * whether it is present.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

public interface ExternalSchemaReference
{

    // Getters
    public Boolean hasExternalServerRef();
    public String externalServerRef();
    public Boolean hasExternalCatalogRef();
    public String externalCatalogRef();
    public Boolean hasExternalSchemaRef();
    public String externalSchemaRef();
}
