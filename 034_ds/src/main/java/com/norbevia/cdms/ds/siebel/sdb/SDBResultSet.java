package com.norbevia.cdms.ds.siebel.sdb;

import java.util.List;

/**
 * This interface defines the API to operate on result set returned by
 * SDBConnection.executeQuery( ).
 *
 */
public interface SDBResultSet {

    /**
     * Move the cursor to the first record.
     * @return true if successful, false otherwise
     */
    public boolean first();

    /**
     * Move the cursor down one row in the result set.
     * @return true if successful, false otherwise
     */
    public boolean next();

    /**
     * Get a given field value from result set.
     * @param fieldName field name whose value to be fetched
     * @return the field's string value
     */
    public String getString(String fieldName);

    /**
     * Close result set session.
     */
    public void close();


    /**
     * Get a list of columns for this result set.
     * @return list of column names
     */
    public List<String> getColumns();
}
