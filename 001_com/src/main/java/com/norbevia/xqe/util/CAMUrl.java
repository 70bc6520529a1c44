/*
 * Fetches a link with an HTTP GET through the HttpClient created by CAMFactory and returns the
 * whole response body as an in-memory stream. IOException and CAMCryptoException are rethrown as
 * XQERuntimeException.
 */
package com.norbevia.xqe.util;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class CAMUrl {
    private static final int TIMEOUT_IN_MILLISECONDS = 30000;

    /**
     * Creates the input stream.
     * 
     * @param theLink
     *          the link to fetch
     * 
     * @return the input stream
     */
    public static InputStream createInputStream(String theLink) {
        GetMethod method = new GetMethod(theLink);
        InputStream input = null;
        try {
            byte[] response;
            CAMFactory factory = new CAMFactory("EXDATA");
            HttpClient httpClient = factory.createHttpClient();
            // Set connection timeout
            httpClient.setConnectionTimeout(TIMEOUT_IN_MILLISECONDS);
            // Both the connect timeout and the read timeout are 30 seconds.
            httpClient.setTimeout(TIMEOUT_IN_MILLISECONDS);
            httpClient.executeMethod(method);
            response = method.getResponseBody();
            // The body is fully buffered before the connection is released, so the returned stream
            // does not depend on the connection.
            input = new ByteArrayInputStream(response);
        } catch (IOException e) {
            throw new XQERuntimeException(e);
        } catch (CAMCryptoException e) {
            throw new XQERuntimeException(e);
        } finally {
            // Runs on success and on failure, so the connection goes back to the client either
            // way.
            method.releaseConnection();
        }
        return input;
    }
}
