package com.ibm.ba.gemini.commons.rs;

/**
 * Translation of the {@link javax.ws.rs.core.CacheControl} API to extended Jax-RS interfaces.
 */
public enum CacheControlDirective {
	/**
	 * A private (non-shared) cache may store the response.
	 */
	PRIVATE, 
	/**
	 * A cache MUST NOT use the response to a subsequent request without successful revalidation with a server.
	 */
	NO_CACHE,
	/**
	 * A cache MUST NOT store any part of the response or the request that elicited it.
	 */
	NO_STORE,
	/**
	 * A cache or proxy MAY transform the payload.
	 */
	ALLOW_TRANSFORM,
	/**
	 * A cache MUST revalidate its cache entry with the origin on every use.
	 */
	MUST_REVALIDATE,
	/**
	 * A proxy that has been configured to ignore server freshness information MUST revalidate its cache entry with the origin on every use.
	 */
	PROXY_REVALIDATE;
}
