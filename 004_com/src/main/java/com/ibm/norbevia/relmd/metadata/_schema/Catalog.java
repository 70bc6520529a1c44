package com.ibm.norbevia.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.norbevia.relmd.metadata._schema.properties.SchemaParent;

/**
 * Class that represents the "catalog" element within the Metadata Definition
 * Model
 */
public interface  Catalog extends SchemaParent, Referenceable, MetadataElement {
}
