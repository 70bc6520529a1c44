/*
 * CDI producers expose the current servlet request's locale, content media type and user principal
 * for injection. When no request is present, each producer falls back: the JVM default locale, or
 * null for the media type and the principal.
 */
package com.ibm.ba.gemini.commons.rs.binding;

import java.io.Serializable;
import java.security.Principal;
import java.util.Locale;

import javax.enterprise.inject.Produces;
import javax.enterprise.util.Nonbinding;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

class RequestContextProvider implements Serializable {

	private static final long serialVersionUID = 8257768013586249568L;
	
	/**
	 * Marked transient so serialization skips it; after deserialization it is null and the
	 * producers use their fallbacks.
	 */
	@Context
	private transient HttpServletRequest request;
	
	RequestContextProvider() {
	}
	
	RequestContextProvider(HttpServletRequest request) {
		this.request = request;
	}
	
	@Produces
	Locale getLocale() {
		if (request != null) {
			return request.getLocale();
		} else {
			return Locale.getDefault();
		}
	}
	
	@Produces
	@Nonbinding
	MediaType getMediaType() {
		if (request != null) {
			String mediaType = request.getContentType();
			// A request without a Content-Type header, such as a typical GET, yields null instead
			// of being parsed.
			if (mediaType != null) {
				return MediaType.valueOf(mediaType);
			}
		}
		return null;
	}
	
	@Produces
	@Nonbinding
	Principal getUserPrincipal() {
		if (request != null) {
			return request.getUserPrincipal();
		}
		return null;
	}
	
}
