/*
 * Lists the base kinds of value and groups them into five numeric kinds and three temporal ones.
 */
package com.ibm.cognos.aurora.api.model.datatype;

/**
 * The kinds of value the aurora model knows.
 */
public enum BaseDataType
{
    UNKNOWN,
    STRING,
    BOOLEAN,
    /**
     * INTEGER, LONG, FLOAT, DOUBLE are in widening order, and DataTypes relies on that order and
     * writes ordinals as binary data.
     */
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    DECIMAL,
    DATE,
    TIME,
    TIMESTAMP,
    OBJECT;

    public boolean isNumeric()
    {
        return this == INTEGER || this == LONG || this == FLOAT || this == DOUBLE || this == DECIMAL;
    }

    public boolean isTemporal()
    {
        return this == DATE || this == TIME || this == TIMESTAMP;
    }
}
