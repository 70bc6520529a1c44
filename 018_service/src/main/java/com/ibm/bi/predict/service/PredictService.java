package com.ibm.bi.predict.service;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.explore.ExploreService;
import com.ibm.bi.predict.explore.result.ExploreResult;
import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.fastpattern.FastPatternContextFactory;
import com.ibm.bi.predict.fastpattern.FastPatternService;
import com.ibm.bi.predict.fastpattern.result.FastPatternResult;
import com.ibm.bi.predict.fastpattern.util.ParamsConverter;

import org.apache.commons.json.JSONObject;

/**
 * PredictService: used to provide service API so calling services can
 * run FastPattern and/or Explore analyses and get the results back.
 *
 */
public class PredictService {
	
	private PredictService() {
		// instances are obtained through getService()
	}
	
	/**
	 * Returns a new instance on every call; no state is shared between callers.
	 */
	public static PredictService getService() {
		return  new PredictService();
	}
	
	public FastPatternResult runPatterns(DataAccessProvider dataProvider, JSONObject fastPatternDetectionParamsJSON) {
		// adapt the pattern detection params to the provider's metadata
		JSONObject convertedParams = ParamsConverter.shimFPDParams(dataProvider.getMetaData(), fastPatternDetectionParamsJSON);
		// The context is built from the converted params, not the raw JSON, so provider metadata
		// adjustments reach both the service selection and the run.
		FastPatternContext context = new FastPatternContextFactory().make(convertedParams);
		FastPatternService runner = FastPatternService.getService(context);
		// The same context chooses the service and drives the run, so the two cannot disagree.
		return runner.runAlgorithms(dataProvider, context);
	}
	
	/**
	 * Unlike runPatterns, the params are passed through unconverted and no context is built here.
	 */
	public ExploreResult runExplorations(DataAccessProvider data, JSONObject contextParamsJSON) {
		ExploreService runner = ExploreService.getService();
		return runner.runAlgorithms(data, contextParamsJSON);
	}

}
