package com.norbevia.xqe.data.providers.analytics;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogInvocationHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 *
 * Analytics plugin for forecasting.
 * <p>
 * Class wraps the time series library loaded from TimeSeriesModel.jar.
 * Public IForecastProvider contract is used as the external interface.
 * <p>
 *
 */
public class LibForecast implements IForecastProvider{
	
	
	/**
	 * Type of timeseries algorithm used for forecast.
	 * AUTOMATICALLY_PICKED is not a real algorithm. It actually calls for automatic algorithm selection.
	 * UNKNOWN is a dummy value which cannot be used to define an algorithm for the library.
	 */
	public enum TSAlgorithmType {
		ARIMA("ARIMA"),
		EXP_GROWTH("Growth", "EXPONENTIAL_GROWTH"),
		EXPSMOOTHING("ExponentialSmoothing", "EXPONENTIAL_SMOOTHING"),
		LINEAR_REGRESSION("LinearRegression", "LINEAR_REGRESSION"),
		SEASONAL_TREND_DECOMPOSITION("SeasonalTrend", "SEASONAL_TREND_DECOMPOSITION"),
		/* Not a real algorithm which maps with a timeseriesLib algorithm enum */
		AUTOMATICALLY_PICKED("Automatic", ""),
		/* Something unknown was used */
		UNKNOWN("", "");

		private String name;
		/* Name of the library's TimeSeriesModel$Algorithm constant for this type */
		private String libName;
		/* The enum value that will be used to define the algorithm */
		private Enum libraryEnum = null;
		
		TSAlgorithmType(String name) { this.name = name; libName = name; }
		TSAlgorithmType(String name, String libName) { this.name = name; this.libName = libName; }
		public String getName() { return name; }

		/**
		 * Resolved lazily through the library's Algorithm.valueOf, so prepareClassAccess must have
		 * run first; otherwise algorithmEnumValueOf is still null and the call fails with
		 * PRE_UnsupportedAlgorithm. The result is cached per constant after the first success.
		 */
		public synchronized Enum getLibraryEnum()
		{
			if (libraryEnum == null) {
				try {
					// Static invoke with a null target; libName must match a library constant
					// exactly. AUTOMATICALLY_PICKED and UNKNOWN pass "" and always fail here, so
					// they must never reach this call.
					libraryEnum = (Enum) algorithmEnumValueOf.invoke(null, libName);
				} catch (Exception e) {
					throw new XQERuntimeException(XQEMessageKeys.PRE_UnsupportedAlgorithm, e);
				}
			}
			return libraryEnum;
		}
		/**
		 * Matching is case-insensitive on the display name, not on libName. A null name means
		 * automatic selection, and any unmatched name gives UNKNOWN.
		 */
		public static TSAlgorithmType get(String name)
		{
			if(name == null)
				return AUTOMATICALLY_PICKED;
			else if(name.equalsIgnoreCase(ARIMA.getName()))
				return ARIMA;
			else if(name.equalsIgnoreCase(EXP_GROWTH.getName()))
				return EXP_GROWTH;
			else if(name.equalsIgnoreCase(EXPSMOOTHING.getName()))
				return EXPSMOOTHING;
			else if(name.equalsIgnoreCase(LINEAR_REGRESSION.getName()))
				return LINEAR_REGRESSION;
			else if(name.equalsIgnoreCase(SEASONAL_TREND_DECOMPOSITION.getName()))
				return SEASONAL_TREND_DECOMPOSITION;
			else if(name.equalsIgnoreCase(AUTOMATICALLY_PICKED.getName()))
				return AUTOMATICALLY_PICKED;
			else return UNKNOWN;
		}
	};
	
	private static final String DOT = ".";
	
	private static final String TIME_SERIES_PACKAGE = "com.ibm.infosphere.timeseries";
	private static final String HISTORY_SERIES_CLASS = "HistorySeriesSet";
	private static final String FORECAST_SERIES_CLASS = "ForecastSeriesSet";
	private static final String TIME_SERIES_MODEL_CLASS = "TimeSeriesModel";
	private static final String TIME_SERIES_ALGORITHM_ENUM_CLASS = TIME_SERIES_MODEL_CLASS + "$Algorithm";
	/**
	 * Passed for any ARIMA order or seasonal order not given by the user, so the library chooses
	 * that value itself.
	 */
	private static final int SYSTEMDETERMINED_PDQ_VALUE = -1;
	
	/*
	 * Following class objects are retrieved once and shared by all instances.
	 * classesInitialized is a flag variable for avoiding the synchronization block in prepareClassAccess when not needed.
     */
	static Class timeSeriesModelClass = null;
	static Class historySeriesClass = null;
	static Class forecastSeriesClass = null;
	static Class forecastAlgorithEnumClass = null;
	static Method algorithmEnumValueOf = null;
	/**
	 * Written last inside the synchronized block, so a thread that reads true also sees all the
	 * class fields set before it.
	 */
	static volatile Boolean classesInitialized = false;
	
	Vector<Double> historicalValues;
	Vector<Double> historicalTimes;
	Vector<Double> forecastTimes;
	
	TSAlgorithmType algorithm = TSAlgorithmType.AUTOMATICALLY_PICKED;
	Collection<Object> algorithmProperties = null;
	/**
	 * Stops the computation. There is nothing to stop here.
	 */
	public void cancel() {
	}

	/**
	 * Every key of the parsed parameters is tried; when several name known algorithms, the last
	 * one iterated wins. Unknown keys are ignored, and with no match the algorithm stays
	 * AUTOMATICALLY_PICKED. Always returns true.
	 */
	public boolean prepare(String modelParameters) {
		Map<String,Collection<Object>> parsedType = ForecastTypeParser.parse(modelParameters);
		for(String propertyName : parsedType.keySet()) {
			TSAlgorithmType algorithmValue = TSAlgorithmType.get(propertyName);
			if(algorithmValue != TSAlgorithmType.UNKNOWN) {
				algorithm = algorithmValue;
				algorithmProperties = parsedType.get(propertyName);
			}
		}
		return true;
	}
	
	public Collection execute(
			Collection<Double> fHistoricalTimePeriods,
			Collection<Double> fHistoricalValues,
			Collection<Double> fForecastTimePeriods) {

		// The vectors may be the caller's own collections and are not copied (see extractVector).
		historicalValues = LibForecast.extractVector(fHistoricalValues);
		historicalTimes = LibForecast.extractVector(fHistoricalTimePeriods);
		forecastTimes = LibForecast.extractVector(fForecastTimePeriods);
		Collection outputVector = null;
    	// Library objects are reached only through interface proxies, because the classes come
    	// from a separate class loader.
    	try {
	    	// Step 1 initialize and configure forecasting model
    		prepareClassAccess();

   			IHistorySeriesSet historySeries = (IHistorySeriesSet) LogInvocationHandler.createObjectWithProxy(historySeriesClass, new Object[] {historicalTimes});
   			// we insert only one series, therefore the name may stay undefined
   			historySeries.addTimeSeriesData("", historicalValues);
   			ITimeSeriesModel tsModel = (ITimeSeriesModel) LogInvocationHandler.createObjectWithProxy(timeSeriesModelClass, new Object[] {historySeries});
    		// determine "forecastTimePeriods" for which the value of a series will be predicted
    		// (only the times beyond the historical ones)
    		Vector<Double> futureTimes = new Vector<Double>(forecastTimes);
    		// Only times not already in the history are forecast. Example: history {1,2,3} with
    		// forecast {2,3,4,5} gives {4,5}.
    		futureTimes.removeAll(historicalTimes);
			tsModel.setForecastTimes(futureTimes);
			
			// set the "fittingTimes" for which the model statistics will be calculated (fitted)
			Vector<Double> fittedTimes = new Vector<Double>(historicalTimes);
   			tsModel.setFittingTimes(fittedTimes);

   			// For any algorithm other than automatic, all other algorithms are switched off so the
   			// library can only pick the requested one. UNKNOWN cannot get here, because prepare
   			// never assigns it.
   			if(algorithm != TSAlgorithmType.AUTOMATICALLY_PICKED) {
   				/* User wants an algorithm defined algorithm to be used. */
   				/*disable all algorithms */
   				tsModel.disableAllAlgorithms();
   				/* enable the user defined algorithm */
   				tsModel.enableAlgorithm(algorithm.getLibraryEnum());
   				if(algorithm == TSAlgorithmType.ARIMA && algorithmProperties != null) {
   					setARIMAProperties(tsModel);
   				}
   			}

   			// call forecasting algorithm of the time series library
   			tsModel.forecast();

   			// convert the results of the best algorithm to output rows
   			outputVector = convertToOutputVector(tsModel);
    	} catch (RuntimeException e) {
    		// Only failures raised inside proxied library calls are translated. If the target is
    		// not a library exception, the original exception is rethrown.
    		if (!(e instanceof LogInvocationHandler.InvocationException)) {
    			throw e;
    		}
    		LogInvocationHandler.InvocationException invocationError = (LogInvocationHandler.InvocationException)e;
		    if (invocationError.getTarget() instanceof ITimeseriesException) {
		    	ITimeseriesException tsError = (ITimeseriesException)invocationError.getTarget();
		    	throwTimeseriesError(tsError);
		    }
		    throw e;
    	}
     	return outputVector;
	}

	/* Sets the ARIMA parameters of TimeSeriesModel defined by user. */
	private void setARIMAProperties(ITimeSeriesModel tsModel) {
		int p = SYSTEMDETERMINED_PDQ_VALUE;
		int d = SYSTEMDETERMINED_PDQ_VALUE;
		int q = SYSTEMDETERMINED_PDQ_VALUE;
		int vP= SYSTEMDETERMINED_PDQ_VALUE;
		int vD= SYSTEMDETERMINED_PDQ_VALUE;
		int vQ= SYSTEMDETERMINED_PDQ_VALUE;
		Collection<Object> pdqCollection = null;
		Collection<Object> vPDQCollection = null;
		
		// Properties come in two forms: a flat list read as p,d,q, such as (1,1,0), or nested
		// lists, such as ((1,1,0),(0,1,1)), where the second list gives the seasonal P,D,Q. In the
		// nested form the second element must also be a collection.
		Iterator<Object> propIt = algorithmProperties.iterator();
		if(propIt.hasNext()) {
			Object arg = propIt.next();
			/*
			 * If first argument which corresponds to (p, d, q) is not a collection,
			 * the properties themselves are read as (p, d, q).
			 * Arguments later in the list must be exact.
			 */
			if(arg instanceof Collection) {
				pdqCollection = (Collection<Object>)arg;
				if(propIt.hasNext()) {
					vPDQCollection = (Collection<Object>)propIt.next();
				}
			} else {
				/* This will read rest of the args */
				pdqCollection = algorithmProperties;
			}
		}
		/* pdq values come before seasonal pdq values */
		if(pdqCollection != null) {
			Iterator<Object> pdqIt = pdqCollection.iterator(); 
			p = readARIMASubmodelIndex(pdqIt);
			d = readARIMASubmodelIndex(pdqIt);
			q = readARIMASubmodelIndex(pdqIt);
		}
		if(vPDQCollection != null) {
			Iterator<Object> vPDQIt = vPDQCollection.iterator();
			vP = readARIMASubmodelIndex(vPDQIt);
			vD = readARIMASubmodelIndex(vPDQIt);
			vQ = readARIMASubmodelIndex(vPDQIt);
		}
		// An empty name addresses the single unnamed series added in execute.
		tsModel.setARIMAParameters("", p, d, q, vP, vD, vQ);
	}
	/*
	 * if no more values should return SYSTEMDETERMINED_PDQ_VALUE, if not integer then error,
	 * else return the integer
	 */
	private int readARIMASubmodelIndex(Iterator<Object> pdqIt) {
		// A missing value means that order is left to the library; extra values are ignored.
		int submodelIndexValue;
		if(!pdqIt.hasNext())
			return SYSTEMDETERMINED_PDQ_VALUE;
		Object indexValue = pdqIt.next();
		if(!(indexValue instanceof Integer))
			throw new XQERuntimeException(XQEMessageKeys.PRE_NonIntegerARIMAIndex);
		submodelIndexValue = (Integer)indexValue;
		return submodelIndexValue;
	}
	/*
	 * Rethrows an error of the time series library with its message id and parameters.
	 */
	private void throwTimeseriesError(ITimeseriesException tsError) {
		/* Prefix marks the message as coming from the time series library */
		String tsMessage = "TimeSeriesLibrary message id: " + tsError.getMessageID();
		if(tsError.getMessageParameters() != null && tsError.getMessageParameters().size() > 0) {
			tsMessage = tsMessage + (" parameters {");
			for(int iParam = 0; iParam < tsError.getMessageParameters().size(); iParam ++) {
				if(iParam != 0) {
					tsMessage = tsMessage + ",";
				}
				// Each pass appends the whole parameter collection, not one element. With 2
				// parameters, the collection text is added twice, separated by a comma.
				tsMessage = tsMessage + tsError.getMessageParameters();
			}
			tsMessage = tsMessage + "}";
		}
		throw new RuntimeException(tsMessage);
	}
	/*
	 * Returns the collection as a Vector, copying it only if it is not a Vector already.
	 */
	static Vector<Double> extractVector(Collection<Double> collection) {
		if (collection instanceof Vector) {
			return (Vector<Double>)collection;
		} else {
			return new Vector<Double>(collection);
		}
	}
	/*
	 * Used only if Timeseries lib wont provide us with any forecast result. 
	 */
	private Vector<Double> createEmptyForecastResult() {
		// One null entry per requested time, including times inside the history.
		Vector<Double> forecastResultRows = new Vector<Double>(forecastTimes.size());
		for(int i=0;i<forecastTimes.size();i++){
			/* currently a way to indicate forecast for specific entry could not be computed is null */
			forecastResultRows.add(null);
		}
		return forecastResultRows;
	}
	/*
     * Creates the rows of {value, standard error} that should be returned by the forecast algorithm
     */
	private Vector convertToOutputVector(ITimeSeriesModel tsModel) {
		Vector<Double[]> forecastResultRows;
		Enum bestAlgorithm = tsModel.getBestAlgorithm("");
		IForecastSeriesSet horizonForecastSeries = tsModel.getOutputseries(bestAlgorithm);
		IForecastSeriesSet fittedForecastSeries = tsModel.getFittedseries(bestAlgorithm);
		// If only one of the two series is null, addModelValuesToResult fails on it.
		if(horizonForecastSeries == null && fittedForecastSeries == null)
			return createEmptyForecastResult();
		forecastResultRows = new Vector<Double[]>(forecastTimes.size());
		/* Add both fitted and horizon results, fitted first */
		addModelValuesToResult(fittedForecastSeries, forecastResultRows);
		addModelValuesToResult(horizonForecastSeries, forecastResultRows);
    	return forecastResultRows;
	}
	private void addModelValuesToResult(IForecastSeriesSet outputForecastSeries, Vector<Double[]> forecastResultRows){
        Vector<Double> outputForecastValues = outputForecastSeries.getTimeSeriesData("");
        Vector<Double> outputForecastErrors = outputForecastSeries.getStandardErrors("");

        for (int vectorResultIndex = 0; vectorResultIndex < outputForecastValues.size(); vectorResultIndex++) {
            Double forecastValue = outputForecastValues.get(vectorResultIndex);
            // Assumes the error vector is at least as long as the value vector.
            Double forecastError = outputForecastErrors.get(vectorResultIndex);
            forecastResultRows.add(new Double[] {forecastValue, forecastError});
        }
	}
	/*
	 * Synchronize access to the class retrieval method.
	 * Access the timeseries classes with an instance of url classloader.
	 * The URL is hardcoded with the assumption everything is located in same place.
	 * The URLClassLoader is created once, when the classes are first loaded.
	 */
	private void prepareClassAccess() throws XQERuntimeException {
		/*
		 * If all classes are initialized, skip synchronized block.
		 */
		if(classesInitialized) return;
		try {
			synchronized(LibForecast.class) {
				if(!classesInitialized) {
					// The path is relative to the process working directory, not to this class or
					// to the web application.
					URL timeSeriesModelJarPath = (new File(".." + File.separator + "webapps" + File.separator +"p2pd" + File.separator+"WEB-INF" + File.separator+"lib" + File.separator + "TimeSeriesModel.jar")).toURL();
					URL[] urls = {timeSeriesModelJarPath};
					// The loader is never closed. It stays referenced by the loaded classes, which
					// are shared by every instance.
					URLClassLoader timeSeriesModelLoader = new URLClassLoader(urls);
					timeSeriesModelClass = Class.forName(TIME_SERIES_PACKAGE + DOT + TIME_SERIES_MODEL_CLASS, true, timeSeriesModelLoader);
					historySeriesClass = Class.forName(TIME_SERIES_PACKAGE + DOT + HISTORY_SERIES_CLASS, true, timeSeriesModelLoader);
					forecastSeriesClass = Class.forName(TIME_SERIES_PACKAGE + DOT + FORECAST_SERIES_CLASS, true, timeSeriesModelLoader);
					forecastAlgorithEnumClass = Class.forName(TIME_SERIES_PACKAGE + DOT + TIME_SERIES_ALGORITHM_ENUM_CLASS, true, timeSeriesModelLoader);
					// Must run before any proxy over forecast series is created, such as those
					// returned by getOutputseries.
					LogInvocationHandler.initProxyInterfaces(forecastSeriesClass);
					algorithmEnumValueOf = forecastAlgorithEnumClass.getMethod("valueOf", String.class);
					classesInitialized = true;
				}
			}
		}catch(MalformedURLException e) {
			throw new XQERuntimeException(XQEMessageKeys.PRE_NoTimeSeriesModelJar, e);
		} catch(ClassNotFoundException e) {
			throw new XQERuntimeException(XQEMessageKeys.PRE_CannotLoadTSClasses, e);
		} catch (NoSuchMethodException e) {
			throw new XQERuntimeException(XQEMessageKeys.PRE_CannotLoadTSClasses, e);
		}
	}
}
