/*
 * Handles a POST that creates a query context. createResource asks the query service for a new
 * context id and stores it, and wrapResponse later puts that id into a JSON body on the given
 * response builder. No entity tag or last-modified date is produced.
 */
package com.ibm.bi.qs.rest.response;

import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.rs.POSTEntityBuilder;

import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONObject;

/**
 * Creates a query context and returns its id.
 */
public class CreateQueryContextEntityBuilder implements POSTEntityBuilder {	
	private QueryService datasetService;
	private ServletRequestContext servletRequestContext;
	/**
	 * Null until createResource runs, so createResource must be called before wrapResponse, which
	 * reads this field.
	 */
	private String contextId;
	
	public CreateQueryContextEntityBuilder(final QueryService datasetService,
			final ServletRequestContext servletRequestContext ) {
		this.datasetService = datasetService;
		this.servletRequestContext = servletRequestContext;
		
		this.contextId = null;
	}

	@Override
	public void createResource() throws Exception {
		contextId = datasetService.createQueryContext(servletRequestContext);
		
	}

	@Override
	public void createEtag() throws Exception {
		// No eTag

	}

	@Override
	public void createLastModified() throws Exception {
		// No Last Modified date

	}

	@Override
	public Response.ResponseBuilder wrapResponse(Response.ResponseBuilder builder)
			throws Exception {
		
        JSONObject queryContextJson = new JSONObject();
        queryContextJson.put("queryContextId", contextId);
        
        // The caller's builder is returned with entity and type set, leaving its status untouched.
        return builder.entity(queryContextJson).type("application/json");
	}

}
