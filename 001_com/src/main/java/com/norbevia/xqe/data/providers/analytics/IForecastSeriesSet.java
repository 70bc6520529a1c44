package com.norbevia.xqe.data.providers.analytics;

import java.util.Vector;

/**
 * Models All Forecast output series.
 * 
 */
public interface IForecastSeriesSet
{
    /**
     * Returns the vector of fitting (or forecast) times to the fitted (or
     * forecast) values.
     * 
     * @return Vector<Double> representing fitting (or forecast) times to the
     *         fitted (or forecast) values.
     */
    Vector<Double> getLogicalTimes();

    /**
     * Returns the fitted (or forecast) values.
     * 
     * @return Vector
     */
    Vector getTimeSeriesData( String algorithim );

    /**
     * Returns Vector<Double> of Standard Errors or Failure.
     * 
     * @return Vector<Double> representing standard errors or failure occurance.
     */
    Vector<Double> getStandardErrors( String algorithim );

    /**
     * returns the number of samples.
     * 
     * @return int
     */
    int getSize();

}
