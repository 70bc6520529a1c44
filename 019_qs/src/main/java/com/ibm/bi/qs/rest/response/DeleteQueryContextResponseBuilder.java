/*
 * Deletes a query context through the query service when build is called, and answers with 204 No
 * Content and no body. Every other ResponseBuilder method is overridden to throw
 * UnsupportedOperationException, so status, headers, entity and cloning cannot be applied to this
 * builder. The delete happens inside build, so each build call repeats it against the same context
 * id.
 */
package com.ibm.bi.qs.rest.response;

import com.ibm.bi.qs.service.QueryService;
import com.ibm.bi.qs.service.ServletRequestContext;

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

/**
 * Builds the response of the Delete Query Context request.
 *
 */
public class DeleteQueryContextResponseBuilder extends Response.ResponseBuilder {
	private QueryService datasetService;
	private ServletRequestContext servletRequestContext;
	/**
	 * Id handed unchanged to the query service on every build.
	 */
	private String queryContextId;
	

	public DeleteQueryContextResponseBuilder(
			final String queryContextId,
			final QueryService datasetService,
			final ServletRequestContext servletRequestContext) {
		this.queryContextId = queryContextId;
		this.datasetService = datasetService;
		this.servletRequestContext = servletRequestContext;
	}
	
	/* (non-Javadoc)
	 * @see javax.ws.rs.core.Response.ResponseBuilder#build()
	 */
	@Override
	public Response build() {
		// The deletion runs before the response is made. If it throws, no 204 is built and the
		// exception propagates to the caller.
		datasetService.deleteQueryContext(queryContextId, servletRequestContext);
		// A fresh builder from Response produces the result, since this class's own mutators all
		// throw.
		return Response.noContent().build();
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder clone() {
		// Cloning is refused, so this builder cannot be copied and reused with different settings.
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder status(int status) {
		// The status is fixed at 204 by build and cannot be changed here or through the
		// two-argument overload.
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder status(int status, String reasonPhrase) {
		throw new UnsupportedOperationException();
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder entity(Object entity) {
		// No entity can be attached; the delete response never has a body.
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder type(MediaType type) {
		// The media type is not settable, because the response has no entity for it to describe.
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
		// Location and content-location headers are refused as well.
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder contentLocation(URI location) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder tag(EntityTag tag) {
		// Entity tags are not supported on this response, whether given as an object or a string.
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder tag(String tag) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public javax.ws.rs.core.Response.ResponseBuilder lastModified(Date lastModified) {
		// Caching metadata is refused: last-modified, cache control and expiry all throw.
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
		// Arbitrary headers cannot be added; header, cookie and replaceAll all throw.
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
		// Content encoding is refused, since there is no content to encode.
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
		// Link headers are rejected too, in every form.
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
