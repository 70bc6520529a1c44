/*
 * Fetches data set metadata and a data set's search path over REST with conditional GETs, so a
 * caller's cached value can be reused. Each method sends the cached ETag in If-None-Match, returns
 * the cached object on 304, builds a new one from the body and ETag on 200, and turns 403, 404 and
 * other error codes into results or exceptions. Neither method keeps what it returns; callers hold
 * the cache and pass it back in.
 */
package com.ibm.bi.qs.utils;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.rest.service.MoserMetadata;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;

public class BIDatasetHttpClient {
	/**
	 * Every client is built from this request by RESTClientFactory, so each outgoing call is made
	 * on its behalf.
	 */
	private HttpServletRequest request;
	/**
	 * Read from a 200 response and passed to MoserMetadata along with the ETag.
	 */
	public static final String CA_ROUTING = "X-CA-Routing";

	/**
	 * @param request
	 */
	public BIDatasetHttpClient(HttpServletRequest request) {
		super();
		this.request = request;
	}

	/**
	 * On 403 it returns an empty MoserMetadata carrying the server's error text instead of
	 * throwing, so callers must check for a sign-on error. A 404 throws with status 404, any other
	 * code of 400 or more throws a RuntimeException such as "[500] <error text>", and a code below
	 * 400 other than 200 or 304 returns null.
	 */
	public MoserMetadata getMoserMetadataFromUrl(String url, MoserMetadata moserMetadataCachedValue, String datasetID) {

		MoserMetadata moserMetadata = null;
		// The try-with-resources block closes the client on every path, including the early 304
		// return and thrown exceptions.
		try (RESTClient client = RESTClientFactory.getInstance().getClient(request);) {

			if (moserMetadataCachedValue != null) {
				client.setRequestHeader("If-None-Match", moserMetadataCachedValue.getETag());
			} else {
				// With nothing cached there is no ETag to offer; if a 304 still came back, null
				// would be returned.
				client.setRequestHeader("If-None-Match", null);
			}
			int responseCode = client.getResource(url);
			if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				// there was no change so return the cached value
				return moserMetadataCachedValue;
			} else if (HttpURLConnection.HTTP_OK == responseCode) {
				String eTag = client.getResponseHeader("ETag");
				String caRouting = client.getResponseHeader(CA_ROUTING);

				JsonObject jsonResponse = client.getResponseAsJsonObject();
				moserMetadata = new MoserMetadata(jsonResponse, eTag, caRouting);
			} else if (HttpURLConnection.HTTP_FORBIDDEN == responseCode) {
				// All three constructor arguments are null; the object exists only to carry the
				// sign-on error.
				moserMetadata = new MoserMetadata(null, null, null);
				moserMetadata.setSignonErrorMessage(client.getErrorResponseString());
			} else if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
				throw new QueryServiceException(404,
						QueryServiceMessageKeys.REST_RESOURCE_NOT_FOUND, "data set", datasetID);
			} else if (responseCode >= 400) {
				throw new RuntimeException(String.format("[%d] %s", responseCode,
						client.getErrorResponseString()));
			}
			return moserMetadata;
		} catch (IOException e) {
			throw QueryServiceException.wrap(e);
		}
	}
	/**
	 * Example response:
	 * * {
     *          "data": [
     *                 {
     *                         searchPath      : "/Employees (string)",
     *                         numOfViews      : 1,
     *                         name            : "Employees",
     *                         searchPathHash  : "ZEVjTtVRkqc7z26jDw_rsg",
     *                         numOfMetadata   : 0,
     *                         id              : "cid.i629807e3_4b0d_4836_9d20_aa40ea414ee7l0l1388372185569"
     *                 }
     *          ],
     *          "links": [
     *                 {
     *                         rel : "self",
     *                         href: "https://server.example:9305/bi_data_services/model?id=cid.i629807e3_4b0d_4836_9d20_aa40ea414ee7l0l1388372185569"
     *                 }
     *         ]
     * }
	 * @param url
	 * @param searchPathCacheValuePair
	 * @param datasetID
	 * @return
	 */
	public Pair getSearchPathForModuleId(String url, Pair searchPathCacheValuePair, String datasetID) {
		// Only a 200 response fills this, so any other code below 400 except 304 returns null.
		Pair searchPathETagPair = null;
		try (RESTClient client = RESTClientFactory.getInstance().getClient(this.request);) {

			if (searchPathCacheValuePair != null) {
				// A cached pair without an ETag sends a null header, so the search path is
				// fetched again.
				client.setRequestHeader("If-None-Match", searchPathCacheValuePair.getSecond() == null
						? null : searchPathCacheValuePair.getSecond().toString());
			} else {
				client.setRequestHeader("If-None-Match", null);
			}
			int responseCode = client.getResource(url);
			if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				// return the cached searchPath as if there was no change
				return searchPathCacheValuePair;
			} else if (HttpURLConnection.HTTP_OK == responseCode) {
				String eTag = client.getResponseHeader("ETag");
				Object jsonObj = client.getResponseAsJsonObject();
				// Only the first element of the "data" array is read, and a missing or empty array
				// or a missing "searchPath" throws an internal error.
				JsonObject jsonResponse = (JsonObject)jsonObj;
				JsonArray data = jsonResponse.getArray("data");
				if (null == data || data.isEmpty()) {
					throw new QueryServiceException(QueryServiceMessageKeys.INTERNAL_ERROR,
							String.format("Malformed CM response extracting 'data' array for data set with id: '%s'",datasetID));
				}
				JsonObject dataObj = (JsonObject)data.get(0);
				Object searchPathValue = dataObj.get("searchPath");
				if (null == searchPathValue) {
					throw new QueryServiceException(QueryServiceMessageKeys.INTERNAL_ERROR,
							String.format("Malformed CM response extracting 'searchPath' value for data set with id: '%s'",datasetID));
				}
				// The search path is first and the ETag second; the second is what the next call
				// sends back in If-None-Match.
				searchPathETagPair = new Pair(searchPathValue.toString(), eTag);
			} else if (HttpURLConnection.HTTP_FORBIDDEN == responseCode) {
				// Unlike getMoserMetadataFromUrl, a 403 here throws rather than returning an
				// object.
				throw new QueryServiceException(403, QueryServiceMessageKeys.REST_RESOURCE_FORBIDDEN,
						"data set from CM",datasetID);
			} else if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
				throw new QueryServiceException(404, QueryServiceMessageKeys.REST_RESOURCE_NOT_FOUND,
						"data set", datasetID);
			} else if (responseCode >= 400) {
				throw new RuntimeException(String.format("[%d] %s", responseCode, client.getErrorResponseString()));
			}
		}catch (IOException e) {
			throw QueryServiceException.wrap(e);
		}
		return searchPathETagPair;
	}

}
