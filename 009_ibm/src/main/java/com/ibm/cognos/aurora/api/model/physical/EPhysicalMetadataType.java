package com.ibm.cognos.aurora.api.model.physical;

/**
 * The kinds of object a physical model holds.
 */
public enum EPhysicalMetadataType
{
    /**
     * The OLAP_ kinds go with an OLAP model, and the REL_ kinds with a RELATIONAL one.
     */
    OLAP_CUBE,
    OLAP_DIMENSION,
    OLAP_HIERARCHY,
    OLAP_LEVEL,
    OLAP_MEMBER,
    OLAP_MEASURE,
    OLAP_MEMBER_PROPERTY,
    REL_TABLE,
    REL_COLUMN,
    REL_PRIMARY_KEY,
    REL_CROSS_REFERENCE
}
