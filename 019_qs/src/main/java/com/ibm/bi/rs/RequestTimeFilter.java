/*
 * Measures how long the server takes for each request. The request filter stores a nanoTime start
 * as a request property, and the response filter reads it back to set the X-Response-Time header
 * and log a debug line.
 */
package com.ibm.bi.rs;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times each request: the milliseconds from the request filter to the response filter go into
 * the X-Response-Time header and the debug log.
 */
@Provider
public class RequestTimeFilter implements ContainerRequestFilter, ContainerResponseFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(RequestTimeFilter.class);
    /**
     * Prefixed with the class name so that it doesn't clash with other request properties.
     */
    private static final String START_PROPERTY = RequestTimeFilter.class.getName() + ".start";

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        requestContext.setProperty(START_PROPERTY, System.nanoTime());
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
            throws IOException {
        Object start = requestContext.getProperty(START_PROPERTY);
        // Without a stored start, no time is reported; the check also guards the cast.
        if (start instanceof Long) {
            // For example, a start of 1,000,000 ns and an end of 3,500,000 ns give 2,500,000 ns,
            // which integer division turns into 2 ms.
            long millis = (System.nanoTime() - (Long) start) / 1_000_000L;
            responseContext.getHeaders().putSingle("X-Response-Time", millis);
            LOGGER.debug("{} {}: {} in {} ms", requestContext.getMethod(),
                    requestContext.getUriInfo().getPath(), responseContext.getStatus(), millis);
        }
    }
}
