package com.norbevia.xqe.data.providers.analytics;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Analytics plugin for forecasting.
 *
 * Selected with the model parameter ".LocalForecast".
 * 
 * This is very simple algorithm for forecasting. We are using simple linear
 * regression which works in most of the cases when data move in more or less
 * linear way. 
 */
public class LocalForecast implements IForecastProvider {

	/**
	 * The inputs are kept by reference; execute does not copy them.
	 */
	Collection<Double> historicalValues;
	Collection<Double> historicalTimes;
	Collection<Double> forecastTimes;
	
	double timesMean = 0;
	double timesSquareMean = 0;
	double valuesMean = 0;
	double valuesSquareMean = 0;
	double standardYError = 0;
	double standardXError = 0;
	
	
	/**
	 * Stops the computation. There is nothing to stop here.
	 */
	public void cancel() {
	}


	public boolean prepare(String modelParameters) {
		// only simple linear regression is supported
		if (	(modelParameters.compareToIgnoreCase(".LocalForecast") == 0) ||
				(modelParameters.compareToIgnoreCase("com.norbevia.xqe.data.providers.analytics.LocalForecast") == 0)) {
			return true;
		}
		throw new XQERuntimeException(XQEMessageKeys.PRE_UnsupportedAlgorithm);
	}	

	public Collection execute(
			Collection<Double> fHistoricalTimePeriods,
			Collection<Double> fHistoricalValues,
			Collection<Double> fForecastTimePeriods) {

		historicalValues = fHistoricalValues;
		historicalTimes = fHistoricalTimePeriods;
		forecastTimes = fForecastTimePeriods;

		return predictForForecastTimes();
	}
	
	public Collection<Double[]> predictForForecastTimes() throws XQERuntimeException {
		Vector<Double[]> forecastResultRows = new Vector<Double[]>(forecastTimes.size());

		timesMean = computeMean(historicalTimes, 1);
		timesSquareMean = computeMean(historicalTimes, 2);
		valuesMean = computeMean(historicalValues, 1);
		valuesSquareMean = computeMean(historicalValues, 2);
		// n counts the history points; the degrees of freedom and the standard error depend on it.
		int n = historicalValues.size();

		// n-2 below 1 gives null, so no error is produced when n is 2 or less.
		Double tDistributionValue = getTDistributionValue97p5(n-2);
		
		// Residual sum of squares of the regression: n times the variance of the values less
		// slope*slope*standardXError.
		standardXError = n*timesSquareMean - n*timesMean*timesMean;
		double fitSlope = computeSlope();
		standardYError = Math.max(0, n*valuesSquareMean - n*valuesMean*valuesMean - fitSlope*fitSlope*standardXError);
		Double errorVariance = null;
		if (n > 2) {
			errorVariance = Math.sqrt(standardYError / (n-2));
		}
		
		double slope = computeSlope();
		double intersept = computeIntercept();
		
		// compute forecast value and error for each forecast time
		Iterator<Double> forecastTimesIt = forecastTimes.iterator();
		while (forecastTimesIt.hasNext()) {
			Double timeOrdinal = forecastTimesIt.next();
			Double forecastValue = null;
			Double forecastError = null;
			// A null forecast time gives a {null, null} row. Fewer than 2 history values give a
			// null value.
			if (timeOrdinal != null) {
				if (historicalValues.size() >= 2) {
					forecastValue = (slope * timeOrdinal) + intersept;
				}
				if (tDistributionValue != null && errorVariance != null) {
					// error = t * Se * sqrt(1 + 1/n + (x-xMean)*(x-xMean)/standardXError)
					double confidenceAt95 = tDistributionValue * errorVariance * Math.sqrt(1 + 1/(double)n + ((timeOrdinal - timesMean)*(timeOrdinal - timesMean)/standardXError));
					// Half of the 95% interval width is returned as the error.
					forecastError = confidenceAt95;
				}
			}
			forecastResultRows.add(new Double[] {forecastValue, forecastError});
		}
		
		return forecastResultRows;
	}

	/**
	 * Finds intercept of best linear function which will fit data.
	 * y = a+bx
	 * intercept of this function is calculated as:
	 * yMean - b*xMean
	 */
	private double computeIntercept() {
		double slope = computeSlope();
		return (valuesMean - (timesMean * slope));
	}
	
	/**
	 * Finds slope of best linear function which will fit data.
	 * y = a+bx
	 * slope is calculated as:
	 * b = SUM( (x-xMean)*(y-yMean) ) / SUM( (x-xMean)^2 )
	 */
	private double computeSlope() {
		double slopeNominator = 0;
		double slopeDenominator = 0;
		Iterator<Double> historicalTimesIt = historicalTimes.iterator();
		Iterator<Double> historicalValuesIt = historicalValues.iterator(); 
		while (historicalTimesIt.hasNext() && historicalValuesIt.hasNext()) {
			Double oTime = historicalTimesIt.next();
			Double oValue = historicalValuesIt.next();
			if (oTime == null || oValue == null) {
				continue;
			}
			double timeOrdinal = oTime.doubleValue();
			double value = oValue.doubleValue();
			slopeNominator = slopeNominator + ( (timeOrdinal-timesMean)*(value-valuesMean) );
			slopeDenominator = slopeDenominator + ( (timeOrdinal-timesMean)*(timeOrdinal-timesMean));
		}

		// all times are equal, so there is no slope
		if (slopeDenominator == 0) {
			// Prevents division by zero, which also covers an empty or single-point history. The
			// fitted line is then flat at the mean.
			return 0;
		}
		
		return slopeNominator/ slopeDenominator;
	}
	
	/**
	 * Computes mean of power values.
	 * For instance computeMean(x, 1) computes mean of all x values, computeMean(x, 2) computes mean of all x*x values.
	 * Null values are skipped.
	 */
	private double computeMean(Collection<Double> values, int power) {
		double sum = 0;
		double count = 0;
		Iterator<Double> valueIt = values.iterator();
		while (valueIt.hasNext()) {
			Double oValue = valueIt.next();
			if (oValue == null) {
				continue;
			}
			double value = oValue.doubleValue();
			if (power == 2) {
				value = value * value;
			} else if (power != 1) {
				value = Math.pow(value, power);
			}
			sum += value;
			count++;
		}
		// An empty or all-null input gives mean 0, not NaN.
		if (count == 0) {
			return 0;
		}
		return sum/count;
	}

	// Student's t distribution, 97.5% quantile: {degrees of freedom, t value}
	static double[][] tDistributionValues = {
			{1,    12.71},
			{2,    4.303},
			{3,    3.182},
			{4,    2.776},
			{5,    2.571},
			{6,    2.447},
			{7,    2.365},
			{8,    2.306},
			{9,    2.262},
			{10,   2.228},
			{11,   2.201},
			{12,	2.179},
			{13,	2.16},
			{14,	2.145},
			{15,	2.131},
			{16,	2.12},
			{17,	2.11},
			{18,	2.101},
			{19,	2.093},
			{20,	2.086},
			{21,	2.08},
			{22,	2.074},
			{23,	2.069},
			{24,	2.064},
			{25,	2.06},
			{26,	2.056},
			{27,	2.052},
			{28,	2.048},
			{29,	2.045},
			{30,	2.042},
			{40,	2.021},
			{50,	2.009},
			{60,	2.000},
			{80,	1.990},
			{100,	1.984},
			{120,	1.980}};
	
	/**
	 * Picks the first row whose degrees of freedom are at least nDegrees, rounding up. For
	 * example, 35 uses the 40 row (2.021), and anything above 120 uses 1.980.
	 */
	private static Double getTDistributionValue97p5(int nDegrees) {
		if (nDegrees < 1) {
			return null;
		}
		// first entry with at least nDegrees degrees of freedom
		for (int i=0;i<tDistributionValues.length;i++) {
			if (nDegrees <= tDistributionValues[i][0]) {
				return tDistributionValues[i][1];
			}
		}
		// last value
		return tDistributionValues[tDistributionValues.length-1][1];
	}
}
