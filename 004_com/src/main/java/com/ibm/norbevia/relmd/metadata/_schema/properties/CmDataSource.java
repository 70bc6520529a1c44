/*
 * Supplies the data source name of an object as a string.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

public interface CmDataSource
{

    // Getters
    public String dataSourceName();
}
