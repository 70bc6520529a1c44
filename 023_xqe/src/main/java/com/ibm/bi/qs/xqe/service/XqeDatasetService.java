/*
 * Implements the query service by turning each kind of spec into an executor and then running an
 * executor to pull out a result of the expected shape. Query specs are routed by their validate
 * flag and version string, while function, key driver, predict explore and stats specs each map
 * straight to one executor class. Query context operations are passed to static methods of
 * XQEServiceImpl, and setUp obtains that class's singleton instance.
 */
package com.ibm.bi.qs.xqe.service;

import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.data.predict.generated.ExploreSpec;
import com.ibm.bi.qs.model.api.data.predict.generated.KeyDriverSpec;
import com.ibm.bi.qs.model.api.data.queryspec.generated.FunctionSpec;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QuerySpec;
import com.ibm.bi.qs.model.api.data.stats.generated.StatsSpec;
import com.ibm.bi.qs.service.IQSExecutor;
import com.ibm.bi.qs.service.IQSResultSet;
import com.ibm.bi.qs.service.IResultPage;
import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.qs.xqe.moserfunction.FunctionSpecExecutor;
import com.ibm.bi.qs.xqe.predict.KeyDriverExecutor;
import com.ibm.bi.qs.xqe.predict.PredictExploreExecutor;
import com.ibm.bi.qs.xqe.stats.StatsExecutor;
import com.ibm.bi.qs.xqe.v5.DataExecutor;
import com.ibm.bi.qs.xqe.v5.V5DataExecutor;
import com.ibm.bi.qs.xqe.v5.ValidateExecutor;

import java.util.concurrent.TimeoutException;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

public class XqeDatasetService implements QueryService {
	/**
	 * Accepted version range: a version equal to CURRENT_VERSION selects the V5 executor, and any
	 * other version inside the range selects the older DataExecutor.
	 */
	private static final double MIN_VERSION = 1.0;
	private static final double CURRENT_VERSION = 2.0;

	public void setUp() {
		// Start up the XQE singleton instance.
		XQEServiceImpl.getInstance();
	}

	@Override
	public IQSExecutor createQueryExecutor(final QuerySpec query,
			DataSet dataSet, ServletRequestContext servletRequestContext) {
		// getValidate returns a Boolean, so the null check avoids an unboxing exception;
		// validation takes precedence over any version check.
		if (query.getValidate() != null && query.getValidate()) {
			return new ValidateExecutor(query, dataSet, servletRequestContext);
		}

		String version = query.getVersion();
		try {
			// throws exception if version is null or not properly formatted
			double versionNumber = Double.valueOf(version);

			// Example: "0.9" or "2.1" parses but falls outside the range and is reported as
			// unsupported, while "1.5" passes and reaches DataExecutor.
			if (versionNumber < MIN_VERSION || versionNumber > CURRENT_VERSION) {
				throw new IllegalStateException();
			}

			// Both "2" and "2.0" parse to 2.0 and select V5DataExecutor.
			if (CURRENT_VERSION == versionNumber) {
				return new V5DataExecutor(query, dataSet, servletRequestContext);
			}

			return new DataExecutor(query, dataSet, servletRequestContext);
		} catch (IllegalStateException ise) {
			// Maps an out-of-range version to a 400 error naming that version; an
			// IllegalStateException thrown by an executor constructor lands here too.
			throw new QueryServiceException(
					400,
					QueryServiceMessageKeys.INTERNAL_ERROR,
					"Query specification version '" + version + "' is not supported.");
		} catch (Exception e) {
			// A null or malformed version string makes Double.valueOf throw, so it reaches this
			// generic error rather than the 400 above.
			throw new QueryServiceException(e,
					QueryServiceMessageKeys.REST_INTERNAL_ERROR);
		}
	}

	@Override
	public IResultPage executeQueries(IQSExecutor sourceDataExecutor) throws TimeoutException {
		// The cast assumes this executor returns an IQSResultSet; the result set passes itself to
		// its own read method.
		IQSResultSet resultSet = (IQSResultSet) sourceDataExecutor.execute();
		return resultSet.read(resultSet);
	}

	@Override
	public OrderedJSONObject executeJSONResult(IQSExecutor executor) throws TimeoutException {
		Object result = executor.execute();
		// Only two result shapes are accepted: a result set is read into a page and its final JSON
		// is returned, while ready-made JSON is returned unchanged.
		if (result instanceof IQSResultSet) {
			IQSResultSet resultSet = (IQSResultSet) result;
			return resultSet.read(resultSet).getFinalResult();
		} else if (result instanceof OrderedJSONObject) {
			return (OrderedJSONObject) result;
		} else {
			throw new IllegalArgumentException("Expected IQSResultSet or OrderedJSONObject, executor return unhandled class: " + result.getClass().getName());
		}
	}

	@Override
	public String executeStringResult(IQSExecutor executor) throws TimeoutException {
		Object result = executor.execute();
		if (result instanceof String) {
			return (String) result;
		} else {
			throw new IllegalArgumentException("Expected String, executor return unhandled class: " + result.getClass().getName());
		}
	}

	@Override
	public IQSExecutor createFunctionExecutor(FunctionSpec functionSpec, ServletRequestContext servletRequestContext) {
		return new FunctionSpecExecutor(functionSpec, servletRequestContext);
	}

	@Override
	public IQSExecutor createKeyDriverExecutor(KeyDriverSpec keyDriverSpec, DataSet dataSet, ServletRequestContext servletRequestContext) {
		return new KeyDriverExecutor(keyDriverSpec, dataSet, servletRequestContext);
	}

	@Override
	public IQSExecutor createPredictExploreExecutor(ExploreSpec exploreSpec, DataSet dataSet, ServletRequestContext servletRequestContext) {
		return new PredictExploreExecutor(exploreSpec, dataSet, servletRequestContext);
	}

	@Override
	public IQSExecutor createStatsExecutor(StatsSpec querySpec, DataSet dataSet, ServletRequestContext servletRequestContext) {
		return new StatsExecutor(querySpec, dataSet, servletRequestContext);
	}

	@Override
	public String createQueryContext(ServletRequestContext servletRequestContext) {
		// XQEServiceImpl returns a new random UUID here and keeps no record of it.
		return XQEServiceImpl.createQueryContext(servletRequestContext);
	}

	@Override
	public void deleteQueryContext(String queryContextId, ServletRequestContext servletRequestContext) {
		XQEServiceImpl.deleteQueryContext(queryContextId, servletRequestContext);
	}
	
	@Override
	public boolean cancelRequest(String queryContextId, String requestId, ServletRequestContext servletRequestContext) {
		return XQEServiceImpl.cancelRequest(queryContextId, requestId, servletRequestContext);
	}
	
	@Override
	public JSONObject getQueryContextRequests(String queryContextId, ServletRequestContext servletRequestContext) throws JSONException {
		// XQEServiceImpl returns a JSON object holding only the queryContextId it was given.
		return XQEServiceImpl.getQueryContextRequests(queryContextId, servletRequestContext);
	}
}
