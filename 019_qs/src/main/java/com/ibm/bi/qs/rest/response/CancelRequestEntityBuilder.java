/*
 * Tries to cancel each listed request of one query context through the query service. It returns a
 * JSON object holding the context id and the ids whose cancellation the service reported as
 * successful. Nothing is cacheable: last-modified, entity tag and cache control are all null.
 */
package com.ibm.bi.qs.rest.response;

import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.rs.GETEntityBuilder;

import java.util.Date;
import java.util.List;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

/**
 * Cancels the given requests of a query context and reports the ones that were cancelled.
 */
public class CancelRequestEntityBuilder implements GETEntityBuilder {
	private QueryService datasetService;
	private ServletRequestContext servletRequestContext;
	private final String queryContextId;
	/**
	 * Iterated in order by build. A null list throws NullPointerException, and a duplicate id is
	 * sent for cancellation once per occurrence.
	 */
	private final List<String> requestIds;

	public CancelRequestEntityBuilder(final String queryContextId,
			final List<String> requestIds,
			final QueryService datasetService,
			final ServletRequestContext servletRequestContext) {
		this.queryContextId = queryContextId;
		this.requestIds = requestIds;
		this.datasetService = datasetService;
		this.servletRequestContext = servletRequestContext;
	}

	public Object build() throws Exception {
		JSONArray requestIdsJson = new JSONArray();
		for (String requestId : this.requestIds) {
			// Only ids for which cancelRequest returns true are kept. For example, with ids [r1,
			// r2] where only r2 is cancelled, the result lists just r2. An empty list yields an
			// empty array.
			if (datasetService.cancelRequest(queryContextId, requestId,
					servletRequestContext)) {
				requestIdsJson.add(requestId);
			}
		}

		JSONObject cancelledRequestsJson = new JSONObject();
		cancelledRequestsJson.put("queryContextId", this.queryContextId);
		cancelledRequestsJson.put("cancelledRequestIds", requestIdsJson);

		return cancelledRequestsJson;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.bi.rs.GETEntityBuilder#getLastModifiedFromResource()
	 */
	@Override
	public Date getLastModifiedFromResource() throws Exception {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.bi.rs.GETEntityBuilder#getEtagFromResource()
	 */
	@Override
	public EntityTag getEtagFromResource() throws Exception {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.bi.rs.GETEntityBuilder#getCacheControl()
	 */
	@Override
	public CacheControl getCacheControl() {
		return null;
	}

}
