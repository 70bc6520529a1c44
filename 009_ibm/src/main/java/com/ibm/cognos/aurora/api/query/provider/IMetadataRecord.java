/*
 * Exposes one discovered metadata row, whose kind comes from getType, as fields looked up either
 * by name or by position, each with a data type and a value.
 */
package com.ibm.cognos.aurora.api.query.provider;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;

/**
 * A row of discovered metadata: named, typed fields.
 */
public interface IMetadataRecord
{
    EMetadataRecordType getType();

    int getFieldCount();

    boolean containsField(String name);

    String[] getFieldNames();

    int indexOfField(String name);

    IDataType getFieldType(String name);

    IDataType getFieldType(int index);

    IValue getFieldValue(String name);

    IValue getFieldValue(int index);
}
