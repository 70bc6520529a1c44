package com.ibm.bi.rs;

import javax.ws.rs.core.Response;

/**
 * Creates the resource a POST asks for, then fills in the response:
 * {@link ResponseBuilderFactory#createPOST} calls createResource, createEtag, createLastModified
 * and wrapResponse in that order.
 */
public interface POSTEntityBuilder {

    void createResource() throws Exception;

    void createEtag() throws Exception;

    void createLastModified() throws Exception;

    /**
     * Receives the 201 builder with cache control already set, and returns the one to send.
     */
    Response.ResponseBuilder wrapResponse(Response.ResponseBuilder builder) throws Exception;
}
