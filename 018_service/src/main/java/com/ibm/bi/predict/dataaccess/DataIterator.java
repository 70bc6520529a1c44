package com.ibm.bi.predict.dataaccess;

/**
 * Reads the rows of a {@link DataAccessProvider}; reset starts over from the first row.
 */
public interface DataIterator {
    boolean hasNext();

    DataRow next();

    /**
     * ExploreService calls this before reading, so rows read earlier are read again.
     */
    void reset();
}
