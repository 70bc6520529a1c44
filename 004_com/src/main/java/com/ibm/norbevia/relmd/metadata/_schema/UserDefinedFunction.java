package com.ibm.norbevia.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.Aliasable;
import com.ibm.norbevia.relmd.metadata._schema.properties.DatabaseObject;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.norbevia.relmd.metadata._schema.properties.Routine;

/**
 * Class that represents the "userDefinedFunction" element within the
 * Metadata Definition Model
 */
public interface  UserDefinedFunction
    extends DatabaseObject, Routine, Referenceable, MetadataElement, Aliasable {
}
