package com.norbevia.xqe.config;

/**
 * What URL to query for searchable files.
 */
public enum SearchableURLEnumeration
{
    /** Do not search for files */
    NONE,
    /** Search all available files */
    ALL,
    /** Search the last file available */
    LAST
}
