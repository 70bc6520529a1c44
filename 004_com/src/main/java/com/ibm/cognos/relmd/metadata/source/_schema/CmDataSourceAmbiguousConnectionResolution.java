/*
 * Exposes an optional connection name, with a check to call before reading it.
 */
package com.ibm.cognos.relmd.metadata.source._schema;

public interface CmDataSourceAmbiguousConnectionResolution
{
    public Boolean hasDataSourceConnectionName();
    public String dataSourceConnectionName();
}
