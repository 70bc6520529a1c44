/*
 * Joins data source properties, connection and signon name resolution, and encrypted credential
 * access into one API element type that declares no members of its own.
 */
package com.ibm.cognos.relmd.metadata.source;

import com.ibm.norbevia.relmd.metadata._schema.properties.CmDataSource;
import com.ibm.cognos.relmd.metadata.source._schema.CmDataSourceAmbiguousConnectionResolution;
import com.ibm.cognos.relmd.metadata.source._schema.CmDataSourceAmbiguousSignonResolution;
import com.ibm.cognos.relmd.metadata.source._schema.CmDataSourceMissingSignonResolution;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface MetadataSource 
    extends 
        CmDataSource, 
        CmDataSourceAmbiguousConnectionResolution,
        CmDataSourceAmbiguousSignonResolution,
        CmDataSourceMissingSignonResolution,
        ApiElement
{
}
