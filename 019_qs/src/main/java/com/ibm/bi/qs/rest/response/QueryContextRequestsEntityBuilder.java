/*
 * Returns, as a GET entity, whatever the query service reports as the requests of one query
 * context, passing the servlet request context along. No last-modified date, entity tag or cache
 * control is supplied, so each of those three methods returns null.
 */
package com.ibm.bi.qs.rest.response;

import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.rs.GETEntityBuilder;

import java.util.Date;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;

/**
 * Builder to return the response of a request to get the requests associated with a query context
 *
 */
public class QueryContextRequestsEntityBuilder implements GETEntityBuilder {
	private QueryService datasetService;
	private ServletRequestContext servletRequestContext;
	/**
	 * Fixed at construction and used by every build call.
	 */
	private final String queryContextId;
	
	public QueryContextRequestsEntityBuilder(final String queryContextId,
			final QueryService datasetService, final ServletRequestContext servletRequestContext) {
		this.datasetService = datasetService;
		this.servletRequestContext = servletRequestContext;
		this.queryContextId = queryContextId;
	}
	
	
	public Object build() throws Exception {

		// The service's result is returned unchanged as the entity; build does no conversion or
		// filtering of its own.
		return datasetService.getQueryContextRequests(queryContextId, servletRequestContext);
		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.rs.GETEntityBuilder#getLastModifiedFromResource()
	 */
	@Override
	public Date getLastModifiedFromResource() throws Exception {
		return null;
	}



	/* (non-Javadoc)
	 * @see com.ibm.bi.rs.GETEntityBuilder#getEtagFromResource()
	 */
	@Override
	public EntityTag getEtagFromResource() throws Exception {
		return null;
	}


	/* (non-Javadoc)
	 * @see com.ibm.bi.rs.GETEntityBuilder#getCacheControl()
	 */
	@Override
	public CacheControl getCacheControl() {
		return null;
	}
	
}
