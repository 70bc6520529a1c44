package com.ibm.cognos.aurora.api.model;

/**
 * The kinds of node of an associative model.
 */
public enum ENodeType
{
    CATEGORY,
    METRIC,
    ATTRIBUTE,
    VALUE
}
