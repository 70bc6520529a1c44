/*
 * Exposes an optional signon name, with a check to call before reading it.
 */
package com.ibm.cognos.relmd.metadata.source._schema;

public interface CmDataSourceAmbiguousSignonResolution
{
    public Boolean hasDataSourceSignonName();
    public String dataSourceSignonName();
}
