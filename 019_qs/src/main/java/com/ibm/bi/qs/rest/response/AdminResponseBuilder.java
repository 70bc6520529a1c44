/*
 * Runs one cache administration action, chosen by the request type, when build is called, and
 * turns its outcome into an HTTP response. Dump actions yield a file path, which is returned in a
 * JSON body with status 200. Flush actions yield no path and produce 204 No Content. The filter
 * ids must either be null or have the exact count the action takes. Every other builder method
 * throws UnsupportedOperationException, so status, headers and entity cannot be set from outside,
 * and build alone produces the response.
 */
package com.ibm.bi.qs.rest.response;

import com.norbevia.xqebifw.management.XqeCacheOperations;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Variant;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Response Builder for building a response for Admin tasks including Flush Cache and Dump Cache
 *
 */
public class AdminResponseBuilder extends Response.ResponseBuilder {

	/**
	 * Selects which branch of the switch in build runs. A null value makes the switch itself throw
	 * NullPointerException.
	 */
	final private RequestType requestType;
	/**
	 * Positional filter values passed straight to XqeCacheOperations. Null and a list of the
	 * required size are the only accepted forms. An empty list is rejected like any other wrong
	 * size.
	 */
	final private List<String> filterIds;
	
	/**
	 * Passed for each of the three filter positions when no filters are given.
	 */
	private final static String ASTERISK = "*";
	
	public AdminResponseBuilder(RequestType requestType, List<String> filterIds) {
		this.requestType = requestType;
		this.filterIds = filterIds;
	}

	@Override
	public Response build() {
		
		// Stays null in the flush branches, which is what routes them to the 204 response below.
		String dumpFilePath = null;
		
		switch(requestType) {

			case DUMP_CACHE :
				// Null means no filters, so all three positions get the asterisk. For example, ids
				// ["x","y","z"] call dump("x","y","z"), while ["x","y"] throw before any cache
				// call is made.
				if(filterIds == null) {
					dumpFilePath = XqeCacheOperations.dump(ASTERISK, ASTERISK, ASTERISK);
				} else if(filterIds.size() != 3) {
					throw new QueryServiceException(QueryServiceMessageKeys.INTERNAL_ERROR, "Dump cache requires 3 parameters");
				} else {
					dumpFilePath = XqeCacheOperations.dump(filterIds.get(0),filterIds.get(1),filterIds.get(2)); 
				}
				break;
				
			// The DMR variants take two filters, not three. With no filters they call the
			// no-argument overload instead of passing asterisks.
			case DUMP_DMR_CACHE :
				if(filterIds == null) {
					dumpFilePath = XqeCacheOperations.dumpDMRCache();
				}else if(filterIds.size() != 2) {
					throw new QueryServiceException(QueryServiceMessageKeys.INTERNAL_ERROR, "Dump DMR cache requires 2 parameters");
				} else {
					dumpFilePath = XqeCacheOperations.dumpDMRCache(filterIds.get(0),filterIds.get(1));
				}
							
				break;
				
			case FLUSH_CACHE :
				if(filterIds == null) {
					XqeCacheOperations.flush(ASTERISK, ASTERISK, ASTERISK);
				} else if(filterIds.size() != 3) {
					throw new QueryServiceException(QueryServiceMessageKeys.INTERNAL_ERROR, "Flush cache requires 3 parameters");
				} else {
					XqeCacheOperations.flush(filterIds.get(0),filterIds.get(1),filterIds.get(2)); 
				}
				
				break;
			case FLUSH_DMR_CACHE :
				if(filterIds == null) {
					XqeCacheOperations.flushDMRCache();
				}else if(filterIds.size() != 2) {
					throw new QueryServiceException(QueryServiceMessageKeys.INTERNAL_ERROR, "Flush DMR cache requires 2 parameters");
				} else {
					XqeCacheOperations.flushDMRCache(filterIds.get(0),filterIds.get(1));
				}
				
				break;
				
			// Reached for any request type not handled by the cases above.
			default :
				throw new UnsupportedOperationException();
						
		}
		
		// A null path covers the flush branches, and also a dump call that itself returns null.
		if(dumpFilePath == null) {
			return Response.noContent().build();
		} else {
	        JSONObject queryContextJson = new JSONObject();
	        try {
	        	// JSONException is checked, so a failure here is wrapped as an internal-error
	        	// QueryServiceException with its cause kept.
	        	queryContextJson.put("dumpFilePath", dumpFilePath);
	        } catch (JSONException e) {
	        	throw new QueryServiceException(e, QueryServiceMessageKeys.INTERNAL_ERROR, "Unable to construct Admin response");
	        }
	        
	        // The JSON object itself is the entity, marked as application/json; the JAX-RS runtime
	        // writes it out.
	        return Response.ok(queryContextJson).type(MediaType.APPLICATION_JSON).build();
		}
		
	}
	
	@Override
	public javax.ws.rs.core.Response.ResponseBuilder clone() {
		// Like every builder mutator below, cloning throws, so the response can only be shaped by
		// build.
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder status(int status) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder status(int status, String reasonPhrase) {
		throw new UnsupportedOperationException();
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder entity(Object entity) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder type(MediaType type) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder type(String type) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder variant(Variant variant) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder variants(
			List<Variant> variants) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder language(String language) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder language(Locale language) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder location(URI location) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder contentLocation(URI location) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder tag(EntityTag tag) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder tag(String tag) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder lastModified(Date lastModified) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder cacheControl(CacheControl cacheControl) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder expires(Date expires) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder header(String name, Object value) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder cookie(NewCookie... cookies) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder entity(Object entity,
			Annotation[] annotations) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder allow(String... methods) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder allow(Set<String> methods) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder encoding(String encoding) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder replaceAll(
			MultivaluedMap<String, Object> headers) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder variants(Variant... variants) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder links(Link... links) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder link(URI uri, String rel) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder link(String uri, String rel) {
		throw new UnsupportedOperationException();
		
	}

	
	
}
