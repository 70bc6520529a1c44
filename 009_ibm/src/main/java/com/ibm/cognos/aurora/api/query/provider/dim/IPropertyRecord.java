/*
 * One member property as discoverProperties returns it, placed by dimension, hierarchy and level
 * unique names. Its role separates a caption property (MEMBER_CAPTION) from any other
 * (CUSTOM_PROPERTY).
 */
package com.ibm.cognos.aurora.api.query.provider.dim;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;

/**
 * A discovered member property.
 */
public interface IPropertyRecord extends IMetadataRecord
{
    String getCatalogName();

    String getCubeName();

    String getDimensionUniqueName();

    String getHierarchyUniqueName();

    String getLevelUniqueName();

    String getName();

    String getUniqueName();

    String getCaption();

    IDataType getDataType();

    EPropertyRole getRoleType();
}
