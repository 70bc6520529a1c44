/*
 * A schema path that names a session's default catalog and schema.
 */
package com.ibm.cognos.relmd.session._schema;

import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;

public interface DefaultCatalogSchema
	extends
		SchemaPath
{
}
