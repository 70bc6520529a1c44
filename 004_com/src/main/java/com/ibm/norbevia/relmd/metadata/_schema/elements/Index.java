/*
 * Describes an index with a name, a description and an optional external location. It adds
 * uniqueness, a storage type that may be unknown, and the column references it covers.
 */
package com.ibm.norbevia.relmd.metadata._schema.elements;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.DatabaseObject;
import com.ibm.norbevia.relmd.metadata._schema.properties.ExternalSchemaReference;
import com.ibm.norbevia.relmd.metadata._schema.properties.IndexedColumnRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.Labeled;

import java.util.Collection;

public interface Index extends Labeled, DatabaseObject, ExternalSchemaReference, MetadataElement
{

    public static enum EStorageType
    {
        regular,
        hash,
        clustered,
        unknown
    }

    // Getters
    public Boolean hasIsUnique();
    public Boolean isUnique();
    public Boolean hasStorageType();
    public EStorageType storageType();
    public Collection<IndexedColumnRef> indexedColumnRefsCollection();
}
