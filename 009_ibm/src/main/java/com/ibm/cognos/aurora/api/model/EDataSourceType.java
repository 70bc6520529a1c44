package com.ibm.cognos.aurora.api.model;

/**
 * Whether a data source is read through SQL (tables) or MDX (cubes).
 */
public enum EDataSourceType
{
    RELATIONAL,
    DIMENSIONAL
}
