/*
 * A referenceable catalog entry that also names its default schema.
 */
package com.ibm.cognos.relmd.session._schema;

import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;

public interface AccessibleCatalogRef
	extends 
		Referenceable
{
	public String defaultSchemaRef();
}
