package com.ibm.cognos.internal.relmd.metadata._schema;

/**
 * Marker interface for metadata elements.
 */
public interface I_MetadataElement
{
}
