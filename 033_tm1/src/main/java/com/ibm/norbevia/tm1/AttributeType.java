package com.ibm.norbevia.tm1;

/**
 * Enumeration of Attribute Types.
 * 
 * 
 */
public enum AttributeType
{
    /**
     * Constant order gives the ordinals.
     */
    Numeric, String, Alias
}
