package com.ibm.cognos.aurora.api.query.provider.dim;

import com.ibm.cognos.aurora.api.model.value.IValue;

/**
 * Reads and writes single cells of a cube, each named by one member unique name per dimension.
 * Writes are kept until saveChanges; reserve and release bracket a use by one caller.
 */
public interface ICellAccessor
{
    String getCatalogName();

    String getCubeName();

    boolean isWriteEnabled();

    IValue getCell(String[] cellMembers);

    /**
     * Held until saveChanges; the members name one cell, as in getCell.
     */
    void updateCell(String[] cellMembers, double dValue);

    void updateCell(String[] cellMembers, String sValue);

    /**
     * Call reserve before and release after one caller's reads and writes.
     */
    void reserve();

    void release();

    void saveChanges();

    void dispose();
}
