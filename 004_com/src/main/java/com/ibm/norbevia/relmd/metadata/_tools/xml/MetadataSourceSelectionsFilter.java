/*
 * Holds the chosen import sources and finds the selection that belongs to a given Database, for
 * the toolkit's filter, mergeFiltered and delete.
 */
package com.ibm.norbevia.relmd.metadata._tools.xml;

import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.MetadataSourceSelections;

import java.util.Collection;

public interface MetadataSourceSelectionsFilter {
	Collection<MetadataSourceSelections> getImportSourceCollection();
	MetadataSourceSelections findImportSource (Database database);
}
