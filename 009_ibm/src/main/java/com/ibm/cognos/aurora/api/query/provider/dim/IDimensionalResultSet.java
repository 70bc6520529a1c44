package com.ibm.cognos.aurora.api.query.provider.dim;

import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.data.IDataPointIterator;

/**
 * The result of a multidimensional query: its axes (the dimensions on each and their tuples),
 * the slicer members and the cells.
 */
public interface IDimensionalResultSet
{
    IDimensionalDataProvider getProvider();

    String getCatalogName();

    String getCubeName();

    IQueryContext getQueryContext();

    int getAxisCount();

    IDimensionRecord[] getDimensions(int axisNumber);

    /**
     * This is a long because the tuple count of an axis may pass the int range.
     */
    long getAxisCardinality(int axisNumber);

    IAxisIterator getAxisIterator(int axisNumber);

    IMemberRecord[] getSlicer();

    IDataPointIterator getCellIterator();

    /**
     * Ends the use of the result and of what it handed out.
     */
    void close();
}
