package com.norbevia.xqe.data.providers.analytics;

import java.util.Collection;

public interface IForecastProvider
{

    /**
     * Terminate the forecast calculation gracefully. This method should only be
     * called on a different thread than that used by a concurrently running
     * execute() method invocation.
     */
    public void cancel();

    /**
     * Passes through the model parameters as is to the provider.
     * 
     * @param modelParameters
     * @return boolean
     */
    public boolean prepare( String modelParameters );

    /**
     * Sets parameters and performs the computation.
     * 
     * @param historicalTimePeriods
     * @param historicalValues
     * @param forecastTimePeriods
     * @return Collection (of Double objects)
     */
    public Collection execute( Collection<Double> historicalTimePeriods, Collection<Double> historicalValues, Collection<Double> forecastTimePeriods );

}
