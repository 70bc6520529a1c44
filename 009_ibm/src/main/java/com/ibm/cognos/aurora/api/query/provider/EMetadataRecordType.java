package com.ibm.cognos.aurora.api.query.provider;

/**
 * The kinds of metadata record a provider discovers.
 */
public enum EMetadataRecordType
{
    /**
     * The MD_ kinds describe cubes and their parts; the REL_ kinds describe schemas, tables,
     * columns and keys.
     */
    MD_CATALOG,
    MD_CUBE,
    MD_DIMENSION,
    MD_HIERARCHY,
    MD_LEVEL,
    MD_MEASURE,
    MD_MEMBER,
    MD_PROPERTY,
    REL_SCHEMA,
    REL_TABLE,
    REL_COLUMN,
    REL_PRIMARY_KEY,
    REL_CROSS_REFERENCE
}
