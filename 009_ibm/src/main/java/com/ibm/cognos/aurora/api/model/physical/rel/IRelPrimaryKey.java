package com.ibm.cognos.aurora.api.model.physical.rel;

/**
 * One column of a table's primary key.
 */
public interface IRelPrimaryKey extends IRelMetadata
{
    IRelTable getTable();

    IRelColumn getColumn();

    /**
     * This is the position of this column within a multi-column primary key.
     */
    short getKeySequenceNumber();

    String getPKName();
}
