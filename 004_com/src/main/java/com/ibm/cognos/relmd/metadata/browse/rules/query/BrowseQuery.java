package com.ibm.cognos.relmd.metadata.browse.rules.query;

/**
 * This is a placeholder interface used to identify
 * Metadata queries that are associated with metadata
 * browse or listings functions.
 */
public interface BrowseQuery {

}
