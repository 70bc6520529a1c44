package com.norbevia.xqe.data.providers.olap.tm1rest.restclient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;

/**
 * <b>FutureTaskResponseHandler</b> is a holder for RESTClientResponse object.
 */
final class FutureTaskResponseHandler implements ResponseHandler<Boolean> {
    /**
     * Client side Rest object
     */
    private RESTClientResponse clientResponse = null;

    /*
     * (non-Javadoc)
     * @see org.apache.http.client.ResponseHandler#handleResponse(org.apache.http.HttpResponse)
     */
    @Override
    public Boolean handleResponse(final HttpResponse response) throws IOException {
        // Only 200 and 201 count as success; every other status is still wrapped so the caller can
        // inspect it.
        int statusCode = response.getStatusLine().getStatusCode();
        boolean successful = (HttpStatus.SC_OK == statusCode || HttpStatus.SC_CREATED == statusCode);
        // Overwritten on every call, so this holds only the most recent response.
        clientResponse = new RESTClientResponse(response);
        return Boolean.valueOf(successful);
    }

    /**
     * Returns client side rest object
     * 
     * @return the response of the last handled request, or null
     */
    public RESTClientResponse getClientResponse() {
        return clientResponse;
    }
}
