package com.ibm.bi.rest;

import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * A client for the JSON REST services of the BI server: each call sends the configured headers
 * (plus those set on this client) and keeps the last response's status, headers and body for the
 * getters. Relative URLs are resolved against the config's base URL.
 */
public class RESTClient implements Closeable {
    private final HttpClient httpClient;
    private final RESTClientConfig config;
    /**
     * Keeps insertion order. Null values are kept so they can override config headers.
     */
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    /**
     * Status, headers and body start out empty, so the getters work before any call.
     */
    private int status;
    private Header[] responseHeaders = new Header[0];
    private byte[] responseBody = new byte[0];

    /**
     * Package-private, so instances can only be made in this package.
     */
    RESTClient(HttpClient httpClient, RESTClientConfig config) {
        this.httpClient = httpClient;
        this.config = config;
    }

    /**
     * Sets a header for the next requests of this client; a null value removes it (also one the
     * config sets).
     */
    public void setRequestHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    /**
     * Marks the calls as made by a trusted server-side caller, named in the User-Agent.
     */
    public void makeTrusted(String callerName) {
        // Overrides any User-Agent from the config headers or the config's client name.
        setRequestHeader("User-Agent", callerName);
    }

    /**
     * GETs the resource.
     *
     * @return the HTTP status
     */
    public int getResource(String url) throws IOException {
        return execute(new GetMethod(resolve(url)));
    }

    /**
     * GETs the resource as JSON.
     *
     * @return the JSON object answered, or null when the status isn't 2xx
     */
    public JsonObject getResource(String url, String accept) throws IOException {
        GetMethod get = new GetMethod(resolve(url));
        get.setRequestHeader("Accept", accept);
        int code = execute(get);
        // The status and body are still kept, so a non-2xx body can be read through
        // getErrorResponseString.
        return code >= 200 && code < 300 ? getResponseAsJsonObject() : null;
    }

    /**
     * POSTs the body as the given content type.
     *
     * @return the HTTP status
     */
    public int createResource(String url, String contentType, Object body) throws IOException {
        PostMethod post = new PostMethod(resolve(url));
        // String.valueOf means a null body is sent as the text "null".
        post.setRequestEntity(new StringRequestEntity(String.valueOf(body), contentType, "UTF-8"));
        return execute(post);
    }

    public int getStatus() {
        return status;
    }

    public String getResponseHeader(String name) {
        for (Header header : responseHeaders) {
            // Header names are compared case-insensitively, as HTTP defines them, and the first
            // match wins.
            if (header.getName().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    public InputStream getResponseStream() {
        return new ByteArrayInputStream(responseBody);
    }

    /**
     * @return the last response's body read as a JSON object, or null when it holds no object
     */
    public JsonObject getResponseAsJsonObject() throws IOException {
        // An empty body gives null rather than a parse error.
        if (responseBody.length == 0) {
            return null;
        }
        Object value = new JsonParser(DefaultJsonFactory.instance)
                .parse(new InputStreamReader(getResponseStream(), StandardCharsets.UTF_8));
        return value instanceof JsonObject ? (JsonObject) value : null;
    }

    /**
     * @return the last response's body as text (an error page or message)
     */
    public String getErrorResponseString() {
        return new String(responseBody, StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        // Only drops the kept response. The HttpClient is not touched, and status keeps its value.
        responseBody = new byte[0];
        responseHeaders = new Header[0];
    }

    private int execute(HttpMethod method) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>(config.getRequestHeaders());
        // Headers set on the client override config headers of the same name. A null value leaves
        // that header unsent.
        headers.putAll(requestHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (null != header.getValue()) {
                method.setRequestHeader(header.getKey(), header.getValue());
            }
        }
        // A User-Agent key, even with a null value, stops the client name from being sent.
        if (!headers.containsKey("User-Agent") && null != config.getClientName()) {
            method.setRequestHeader("User-Agent", config.getClientName());
        }
        try {
            status = httpClient.executeMethod(method);
            responseHeaders = method.getResponseHeaders();
            // The body is read here, before finally releases the connection, because after that it
            // can't be read.
            byte[] body = method.getResponseBody();
            responseBody = null == body ? new byte[0] : body;
            return status;
        } finally {
            method.releaseConnection();
        }
    }

    private String resolve(String url) {
        if (url.matches("[A-Za-z][A-Za-z0-9+.-]*://.*") || null == config.getBaseUrl()) {
            return url;
        }
        return config.getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
    }
}
