package com.ibm.cognos.aurora.api.model;

/**
 * How members are to be sorted: by the type of attribute named ("caption", say).
 */
public interface IMemberSortSpec
{
    String getSortByAttributeType();
}
