package com.ibm.norbevia.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.elements.SynonymTarget;
import com.ibm.norbevia.relmd.metadata._schema.properties.Aliasable;
import com.ibm.norbevia.relmd.metadata._schema.properties.DatabaseObject;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;

/**
 * Class that represents the "synonym" element within the Metadata Definition
 * Model
 */
public interface  Synonym
    extends Referenceable, DatabaseObject, SynonymTarget, MetadataElement,
    Aliasable {

}
