/*
 * Extends a schema path with deprecated accessors for the parent catalog and schema as plain
 * reference strings.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;

public interface ParentCatalogSchema extends SchemaPath
{

    // Getters
    @Deprecated
    public Boolean hasParentCatalogRef();
    @Deprecated
    public String parentCatalogRef();
    @Deprecated
    public String parentSchemaRef();
}
