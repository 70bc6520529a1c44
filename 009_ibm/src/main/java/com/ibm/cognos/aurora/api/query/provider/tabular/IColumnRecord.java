package com.ibm.cognos.aurora.api.query.provider.tabular;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;

/**
 * A discovered column of a table; getNullable gives the JDBC value (0 no nulls, 1 nullable, 2 unknown).
 */
public interface IColumnRecord extends IMetadataRecord
{
    String getCatalogName();

    String getSchemaName();

    String getTableName();

    String getColumnName();

    IDataType getDataType();

    /**
     * The SQL type code, kept beside getDataType, which is the provider's own type.
     */
    int getSQLDataType();

    String getTypeName();

    int getDecimalDigits();

    int getNullable();

    String getRemarks();
}
