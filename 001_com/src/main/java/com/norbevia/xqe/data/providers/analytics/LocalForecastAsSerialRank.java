package com.norbevia.xqe.data.providers.analytics;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Analytics plugin for forecasting trend.
 * 
 * Selected with the model parameter ".LocalForecastAsSerialRank".
 * 
 * This algorithm returns rank of the value we are predicting. So, it always
 * returns only rank, not the value..
 * Each forecast time without a historical value gets its own next rank.
 *
 */
public class LocalForecastAsSerialRank extends LocalForecastAsRank {

	/**
	 * Only switches the rank type, so later unmatched forecast times get ranks 5, 6, and so on
	 * instead of all getting 5.
	 */
	public LocalForecastAsSerialRank() {
		rankType = RankType.Serial;
	}
	
	@Override
	public boolean prepare(String modelParameters) {
		// Overridden so that only this class's own names are accepted, not the parent's.
		if (	(modelParameters.compareToIgnoreCase(".LocalForecastAsSerialRank") == 0) ||
				(modelParameters.compareToIgnoreCase("com.norbevia.xqe.data.providers.analytics.LocalForecastAsSerialRank") == 0)) {
			return true;
		}
		throw new XQERuntimeException(XQEMessageKeys.PRE_UnsupportedAlgorithm);
	}
}
