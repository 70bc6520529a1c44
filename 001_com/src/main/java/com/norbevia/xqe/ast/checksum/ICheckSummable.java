package com.norbevia.xqe.ast.checksum;

import java.util.SortedMap;

/**
 * Generic interface of an object that can be checksummed
 *
 */
public interface ICheckSummable {

    /**
     * The interface operation to execute the checksum calculation
     *
     * @param checkSum the checksum object to be filled
     */
    void computeCheckSum(ICheckSum checkSum);

    /**
     * Return the checksum of this object
     * @return
     */
    ICheckSum getCheckSum();

    /**
     * Return the type of the Expression
     *
     * @return the type
     */
    int getType();

    /**
     * Return the checksum properties
     * @return
     */
    SortedMap<String, String> getCheckSumPropertiesMap();
}
