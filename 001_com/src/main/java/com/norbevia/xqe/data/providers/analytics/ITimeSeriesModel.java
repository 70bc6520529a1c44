package com.norbevia.xqe.data.providers.analytics;

import java.util.Vector;

/**
 * The purpose of this type is to provide a common interface through which the
 * XQE engage time-series forecasting. The intent of this interface is also to
 * service as a facade through which the engine may be decoupled from TSE itself.
 * 
 */

public interface ITimeSeriesModel
{

    /**
     * Algorithm codes 0 to 4; the seasonal and trend codes below reuse the same numbers and are
     * distinct only in their own context.
     */
    final int ALGORITHM_ARIMA = 0;
    final int ALGORITHM_EXPONENTIAL_SMOOTHING = 1;
    final int ALGORITHM_SEASONAL_TREND_DECOMPOSITION = 2;
    final int ALGORITHM_LINEAR_REGRESSION = 3;
    final int ALGORITHM_EXPONENTIAL_GROWTH = 4;
    final int SEASONAL_TREND_ADDITIVE_SEASONALITY = 2; // Seasonal Trend
    // Decomposition
    final int SEASONAL_TREND_MULTIPLICATIVE_SEASONALITY = 3; // Seasonal Trend
    // Decomposition
    final int SEASONAL_TREND_NO_SEASONALITY = 1; // Seasonal Trend Decomposition
    final int SEASONAL_TREND_LINEAR_TREND = 1; // Seasonal Trend Decomposition
    final int SEASONAL_TREND_QUADRATIC_TREND = 2; // Seasonal Trend
    // Decomposition
    final int SEASONAL_TREND_CUBIC_TREND = 3; // Seasonal Trend Decomposition
    final int SEASONAL_TREND_LOGARITHMIC_TREND = 4; // Seasonal Trend
    // Decomposition
    final int SEASONAL_TREND_EXPONENTIAL_TREND = 5; // Seasonal Trend
    // Decomposition
    final int SEASONAL_TREND_POWERPLAY_GROWTH = 6; // Seasonal Trend
    // Decomposition
    final int SEASONAL_TREND_HYPERBOLIC_TREND = 7; // Seasonal Trend
    // Decomposition

    final int ARIMA_P_SMALL_INDEX = 0; // ARIMA
    final int ARIMA_D_SMALL_INDEX = 1; // ARIMA
    final int ARIMA_Q_SMALL_INDEX = 2; // ARIMA
    final int ARIMA_P_INDEX = 3; // ARIMA
    final int ARIMA_D_INDEX = 4; // ARIMA
    final int ARIMA_Q_INDEX = 5; // ARIMA

    /**
     * 0 selects system-determined trend or seasonality; for ARIMA orders the system-determined
     * marker is -1.
     */
    final int SYSTEMDETERMINED_SEASONAL_TREND_TREND = 0; // Seasonal Trend
    // Decomposition,System Determined
    final int SYSTEMDETERMINED_SEASONAL_TREND_SEASONALITY = 0; // Seasonal
    // Trend
    // Decomposition,System
    // Determined
    final int SYSTEMDETERMINED_PDQ_VALUE = -1; // ARIMA, System Determined

    /**
     * Clears algorithm results and forces the engine to cancel processing. The
     * engine will stop processing, regardless of naure of work
     * assignment/delegation across multiple threads. ie if there are multiple
     * threads executing, (multiple input series + default forecast/computation
     * method for each series), then the processing will stop()
     * 
     * @return boolean
     */
    public boolean cancel();

    /**
     * Sets forecast times.
     * 
     * @param forecastTimes is a list of forecast times.
     */
    public void setForecastTimes( Vector<Double> forecastTimes );

    /**
     * Sets forecast horizon.
     * 
     * @param forecastHorizon is a the forecast horizon length.
     */
    public void setForecastTimes( double forecastHorizon );

    /**
     * Set Fitting times.
     * 
     * @param fittingTimes is an optional parameter, list of fitting times
     */
    public void setFittingTimes( Vector<Double> fittingTimes );

    /**
     * Generates Historical and time index, fills forecast values and all errors
     * f timeseries values are not defined, it will saved internally If time
     * series values are defined, they must be used in the forecasting
     * algorithim samples data mine data source, that holds calculated forecast
     * related syncs data source, that hold calculated forecast relates metadata
     * info.
     */
    public void forecast();

    /**
     * Disables all forecast algorithims.
     */
    public void disableAllAlgorithms();

    /**
     * Enables a forecast algorithim.
     * 
     * @param what the algorithm to enable
     */
    public void enableAlgorithm( Enum what );

    /**
     * Disables a forecast algorithim.
     * 
     * @param what the algorithm to disable
     */
    public void disableAlgorithm( Enum what );

    /**
     * returns best algorithim for this particular time series.
     * 
     * @param seriesName name of the series.
     */
    public Enum getBestAlgorithm( String seriesName );

    /**
     * Retrive foreCast times
     */
    public Vector<Double> getForecastTimes();

    /**
     * Returns the IForecastSeriesSet object, to query for particular info.
     * 
     * @param what the algorithim (ARIMA,EXP_SMOOTH,STD)
     * @return object of all output series (forecast values, fitted values,
     *         logical times array, standard errors)
     */
    public IForecastSeriesSet getOutputseries( Enum what );

    /**
     * Returns the IForecastSeriesSet object, to query for particular info.
     * 
     * @param what the algorithim (ARIMA,EXP_SMOOTH,STD)
     * @return object of all fitted series (fitted values, logical times
     *         array, standard errors)
     */
    public IForecastSeriesSet getFittedseries( Enum what );

    /**
     * Set user defined algorithm specific parameters.
     * 
     * @param seriesName name of the series.
     * @param p user specified p value
     * @param d user specified d value
     * @param q user specified q value
     * @param P user specified P value
     * @param D user specified D value
     * @param Q user specified Q value
     */
    void setARIMAParameters( String seriesName, int p, int d, int q, int P, int D, int Q );

}
