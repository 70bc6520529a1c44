package com.ibm.cognos.aurora.api.model.physical.rel;

/**
 * One column pair of a foreign key: the foreign key column and the primary key column it refers
 * to.
 */
public interface IRelCrossReference extends IRelMetadata
{
    IRelTable getPKTable();

    IRelColumn getPKColumn();

    IRelTable getFKTable();

    IRelColumn getFKColumn();

    /**
     * This is the position of this column pair within a multi-column foreign key.
     */
    short getKeySequenceNumber();

    String getFKName();

    String getPKName();
}
