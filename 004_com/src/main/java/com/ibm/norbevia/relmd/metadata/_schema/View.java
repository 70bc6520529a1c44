package com.ibm.norbevia.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.Aliasable;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainer;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainerObjectRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.DatabaseObject;

/**
 * Class that represents the "view" element within the Metadata Definition
 * Model
 */
public interface  View
    extends ColumnContainer, ColumnContainerObjectRef, DatabaseObject,
    MetadataElement, Aliasable {

}
