package com.norbevia.xqe.data.providers.analytics;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Analytics plugin for forecasting trend.
 * 
 * Selected with the model parameter ".LocalForecastAsRank".
 * 
 * This algorithm returns rank of the value we are predicting. So, it always
 * returns only rank, not the value..
 *
 */
public class LocalForecastAsRank implements IForecastProvider {

	/**
	 * Ranks are 1-based and higher values rank first; equal values share a rank, and the next rank
	 * skips by the count of ties.
	 */
	enum RankType {
		Olympic, // forecast times without a value all get the same rank
		Serial   // each forecast time without a value gets the next rank
	}
	
	protected RankType rankType = RankType.Olympic;
	
	/**
	 * Cancelling is not supported.
	 */
	public void cancel() {
		throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL, this.getClass().getName()+".cancel()");
	}

	public boolean prepare(String modelParameters) {
		if (	(modelParameters.compareToIgnoreCase(".LocalForecastAsRank") == 0) ||
				(modelParameters.compareToIgnoreCase("com.norbevia.xqe.data.providers.analytics.LocalForecastAsRank") == 0)) {
			return true;
		}
		throw new XQERuntimeException(XQEMessageKeys.PRE_UnsupportedAlgorithm);
	}

	public Collection execute(
			Collection<Double> fHistoricalTimePeriods,
			Collection<Double> fHistoricalValues,
			Collection<Double> fForecastTimePeriods) {

		Map<Double, Integer> sortedValues2OccuranceNumber = new TreeMap<Double, Integer>();
		Map<Double, Double> time2Value = new TreeMap<Double, Double>();
		Iterator<Double> valueIt = fHistoricalValues.iterator();
		Iterator<Double> timeIt = fHistoricalTimePeriods.iterator();
		// The time iterator is assumed to be at least as long as the value iterator. A repeated
		// time keeps its last value, but every occurrence still counts toward the ties.
		while (valueIt.hasNext()) {
			Double thisValue = valueIt.next();
			Double thisTime = timeIt.next();
			if (thisValue == null || thisTime == null) {
				continue;
			}

			if (sortedValues2OccuranceNumber.get(thisValue) == null) {
				sortedValues2OccuranceNumber.put(thisValue, 1);
			} else {
				sortedValues2OccuranceNumber.put(thisValue, sortedValues2OccuranceNumber.get(thisValue)+1);
			}

			// associate value with time for future retrieval
			time2Value.put(thisTime, thisValue);
		}
		// we should have now a sorted list of values and number of occurrences.
		// now associate rank with value, highest value first
		TreeMap<Double,Double> rankValues = new TreeMap<Double, Double>();
		
		Double[] sortedValues= sortedValues2OccuranceNumber.keySet()
				.toArray(new Double[sortedValues2OccuranceNumber.size()]);
		
		double rank = 1;
		// Example: values {5,3,3,1} give 5→1, 3→2, 1→4, and rank ends at 5.
		for (int i=sortedValues.length-1;i>=0;i--) {
			Double thisValue = sortedValues[i];
			rankValues.put(thisValue, rank);
			rank = rank + sortedValues2OccuranceNumber.get(thisValue);
		}
		
		// now return results
		ArrayList<Double> forecastResultRows = new ArrayList<Double>(fForecastTimePeriods.size());
		Iterator<Double> fTimeIt = fForecastTimePeriods.iterator();
		while (fTimeIt.hasNext()) {
			Double thisTime = fTimeIt.next();
			Double relValue = time2Value.get(thisTime);
			if (relValue == null) {
				// A time with no history value gets the rank after the lowest value, for example 5
				// above; Serial then increments it for each such time.
				forecastResultRows.add(rank);
				if (rankType == RankType.Serial) {
					rank++;
				}
			} else {
				forecastResultRows.add(rankValues.get(relValue));
			}
		}
		return forecastResultRows;
	}
	
}
