/*
 * Describes a foreign key with a name and an optional external server, catalog and schema. It
 * gives the referenced table and unique key as strings, plus the column references it exports.
 */
package com.ibm.norbevia.relmd.metadata._schema.elements;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.ExportedColumnRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.ExternalSchemaReference;
import com.ibm.norbevia.relmd.metadata._schema.properties.Labeled;

import java.util.Collection;

public interface ForeignKey extends Labeled, ExternalSchemaReference, MetadataElement
{

    // Getters
    public String importedTableRef();
    public String importedUniqueKeyRef();
    public Collection<ExportedColumnRef> exportedColumnRefsCollection();
}
