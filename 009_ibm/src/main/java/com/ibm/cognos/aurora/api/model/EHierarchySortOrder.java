package com.ibm.cognos.aurora.api.model;

/**
 * The order of members in their hierarchy, or its reverse.
 */
public enum EHierarchySortOrder
{
    HierarchyOrder,
    ReverseHierarchyOrder
}
