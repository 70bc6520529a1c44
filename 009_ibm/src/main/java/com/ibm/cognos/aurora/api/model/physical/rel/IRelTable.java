package com.ibm.cognos.aurora.api.model.physical.rel;

import java.util.List;

/**
 * A table (or view): its columns, primary key columns and the foreign keys to and from it.
 */
public interface IRelTable extends IRelMetadata
{
    String getCatalogName();

    String getSchemaName();

    String getTableName();

    /**
     * This is the type text as the database reports it, such as TABLE or VIEW.
     */
    String getTableType();

    String getRemarks();

    List<IRelColumn> getColumns();

    IRelColumn findColumn(String columnName);

    /**
     * There is one entry per key column, and each carries its position in the key.
     */
    List<IRelPrimaryKey> getPrimaryKeys();

    /**
     * @return the foreign keys whose primary key is in this table.
     */
    List<IRelCrossReference> getPKCrossReferences();

    /**
     * @return the foreign keys of this table.
     */
    List<IRelCrossReference> getFKCrossReferences();
}
