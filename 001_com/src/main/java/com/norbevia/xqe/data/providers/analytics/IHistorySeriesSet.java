package com.norbevia.xqe.data.providers.analytics;

import java.util.Vector;

/**
 * Models All Forecast input series.
 */
public interface IHistorySeriesSet
{
    /**
     * Returns input time series vector
     * 
     * @return Vector representing the input time series.
     */
    Vector getTimeSeriesData();

    /**
     * Returns Vector<Double> of Standard Errors.
     * 
     * @return Vector<Double> representing standard errors.
     */
    Vector getStandardErrors();

    /**
     * returns the number of samples.
     * 
     * @return the number of samples
     */
    int getSize();

    /**
     * Adds a named input series alongside any already held.
     */
    void addTimeSeriesData( String seriesName, Vector<Double> timeSeriesData );

}
