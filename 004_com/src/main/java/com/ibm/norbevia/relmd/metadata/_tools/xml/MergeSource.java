/*
 * Marks a MetadataLoader as the source that the toolkit's merge and mergeFiltered take; it adds no
 * members.
 */
package com.ibm.norbevia.relmd.metadata._tools.xml;

public interface MergeSource extends MetadataLoader {}
