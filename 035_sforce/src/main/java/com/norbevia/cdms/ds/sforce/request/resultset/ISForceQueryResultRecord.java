package com.norbevia.cdms.ds.sforce.request.resultset;

import com.norbevia.cdms.ds.sforce.request.session.SForceAPIException;

/**
 * One record of a query result; column values are read by position, converted to the class
 * asked for (a value that can't be converted is an SForceAPIException).
 */
public interface ISForceQueryResultRecord {
    /**
     * Read apart from the positional column values of getColumnValue.
     */
    String getId();

    <T> T getColumnValue(int index, Class<T> type) throws SForceAPIException;
}
