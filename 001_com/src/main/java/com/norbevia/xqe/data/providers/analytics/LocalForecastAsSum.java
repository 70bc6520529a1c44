package com.norbevia.xqe.data.providers.analytics;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Analytics plugin for forecasting. Returns, for every forecast time, the sum of all non-null historical values.
 * 
 * Selected with the model parameter ".LocalForecastAsSum".
 * 
 *
 */
public class LocalForecastAsSum implements IForecastProvider {

	
	/**
	 * Stops the computation. There is nothing to stop here.
	 */
	public void cancel() {
	}

	public boolean prepare(String modelParameters) {
		if (	(modelParameters.compareToIgnoreCase(".LocalForecastAsSum") == 0) ||
				(modelParameters.compareToIgnoreCase("com.norbevia.xqe.data.providers.analytics.LocalForecastAsSum") == 0)) {
			return true;
		}
		throw new XQERuntimeException(XQEMessageKeys.PRE_UnsupportedAlgorithm);
	}	

	public Collection execute(
			Collection<Double> fHistoricalTimePeriods,
			Collection<Double> fHistoricalValues,
			Collection<Double> fForecastTimePeriods) {
		// Null values are skipped, so an empty or all-null history gives 0.
		Double sumValue = new Double(0);
		Iterator<Double> valueIt = fHistoricalValues.iterator();
		while (valueIt.hasNext()) {
			Double thisValue = valueIt.next();
			if (thisValue == null) {
				continue;
			}
			sumValue += thisValue;
		}

		Vector<Double> forecastResultRows = new Vector<Double>(fForecastTimePeriods.size());
		// Every forecast time gets the same total, whatever its time value.
		for(int i=0;i<fForecastTimePeriods.size();i++){
			forecastResultRows.add(sumValue);
		}
		return forecastResultRows;
	}
}
