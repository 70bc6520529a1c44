package com.ibm.norbevia.tm1;

/**
 * Cell status Enumeration.
 *
 * 
 */
public enum CellStatus
{
    /**
     * Constant order gives the ordinals.
     */
    Unknown, Data, Null
}
