package com.norbevia.cdms.ds.sforce.request.resultset;

/**
 * One record of a query result; column values are read by position, converted to the class
 * asked for.
 */
public interface ISForceQueryResultRecord {
    String getId();

    <T> T getColumnValue(int index, Class<T> type);
}
