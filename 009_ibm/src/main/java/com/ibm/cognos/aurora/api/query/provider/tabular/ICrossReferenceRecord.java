package com.ibm.cognos.aurora.api.query.provider.tabular;

import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;

/**
 * A discovered column pair of a foreign key: the primary key column and the foreign key column referring to it.
 */
public interface ICrossReferenceRecord extends IMetadataRecord
{
    String getPKCatalogName();

    String getPKSchemaName();

    String getPKTableName();

    String getPKColumnName();

    String getFKCatalogName();

    String getFKSchemaName();

    String getFKTableName();

    String getFKColumnName();

    /**
     * The position of this pair within a key of several columns, so the pairs of one key can be
     * put back in order.
     */
    short getKeySequenceNumber();

    String getFKName();

    String getPKName();
}
