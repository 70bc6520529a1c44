/*
 * Percent-encodes one URI component at a time by building a java.net.URI from that component alone
 * and reading back its raw form. A URISyntaxException is rethrown as a GeminiServiceException
 * naming the input.
 */
package com.ibm.ba.gemini.commons.net;

import com.ibm.ba.gemini.commons.api.GeminiServiceException;

import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils {

	private UriUtils(){
	}

	public static String encodePath(final String path) {
		try {
			// The multi-argument constructor quotes characters that are illegal in the component
			// while legal delimiters stay, e.g. "a b/c" becomes "a%20b/c".
			final URI uri = new URI(null, null, path, null, null);
			return uri.getRawPath();
		} catch (URISyntaxException e) {
			throw new GeminiServiceException("Error encoding path: " + path, e);
		}
	}

	public static String encodeQuery(final String query) {
		try {
			final URI uri = new URI(null, null, null, query, null);
			return uri.getRawQuery();
		} catch (URISyntaxException e) {
			throw new GeminiServiceException("Error encoding query: " + query, e);
		}
	}

	public static String encodeFragment(final String fragment) {
		try {
			final URI uri = new URI(null, null, null, null, fragment);
			return uri.getRawFragment();
		} catch (URISyntaxException e) {
			throw new GeminiServiceException("Error encoding fragment: " + fragment, e);
		}
	}
}
