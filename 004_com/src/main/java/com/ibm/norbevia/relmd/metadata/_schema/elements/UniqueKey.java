/*
 * Describes a unique key as a named, described metadata element. It lists the column references
 * that make up the key, and each reference carries a column name.
 */
package com.ibm.norbevia.relmd.metadata._schema.elements;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.DatabaseObject;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.norbevia.relmd.metadata._schema.properties.UniqueKeyColumnRef;

import java.util.Collection;

public interface UniqueKey extends DatabaseObject, Referenceable, MetadataElement
{

    // Getters
    public Collection<UniqueKeyColumnRef> uniqueKeyColumnRefsCollection();
}
