/*
 * Query path for a schema object, also an XmlElement, with flags for missing catalog or schema.
 */
package com.ibm.cognos.relmd.metadata.objectPaths;

import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;

public interface SqlObjectQueryPath extends SchemaObjectPath, XmlElement {

  boolean catalogMissing();

  boolean schemaMissing();

}
