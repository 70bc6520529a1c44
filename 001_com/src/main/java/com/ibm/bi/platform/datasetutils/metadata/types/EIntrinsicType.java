package com.ibm.bi.platform.datasetutils.metadata.types;

/**
 * The value kinds a dataset column can hold.
 */
public enum EIntrinsicType
{
    /**
     * Only DECIMAL, TIME and TIMESTAMP take parameters in TypeFactory.getType.
     */
    BOOLEAN, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, DECIMAL, STRING, BINARY, DATE, TIME, TIMESTAMP
}
