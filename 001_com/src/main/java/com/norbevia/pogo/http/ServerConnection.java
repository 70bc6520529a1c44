package com.norbevia.pogo.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;

/**
 * An HTTP connection to a server of the bus (a dispatcher, a report server): one POST request at a
 * time, its headers, content type and body, and the response stream. The connection is used again
 * after {@link #release()}; a pooled connection then goes back to its owner.
 */
public abstract class ServerConnection {

    private final String mHost;
    private final int mPort;
    private final boolean mSecure;
    /**
     * One client per connection, so each connection keeps its own cookies.
     */
    private final HttpClient mHttpClient = new HttpClient();
    private final Map<String, String> mRequestHeaders = new LinkedHashMap<String, String>();
    /**
     * The content type, like the timeouts, is kept across release(); headers and body source are
     * not.
     */
    private String mContentType = "text/xml; charset=UTF-8";
    private MsgBodyGenerator mBodySource;
    private PostMethod mMethod;
    private ConnectionOwner mOwner;

    protected ServerConnection(String host, int port, boolean secure) {
        mHost = host;
        mPort = port;
        mSecure = secure;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public boolean isSecure() {
        return mSecure;
    }

    /** The HTTP client underneath: its state holds the cookies of the connection. */
    public HttpClient getHttpClient() {
        return mHttpClient;
    }

    /** The pool the connection goes back to when it is released. */
    protected void setConnectionOwner(ConnectionOwner owner) {
        mOwner = owner;
    }

    public void setConnectionTimeout(int timeoutMillis) {
        // A negative value becomes 0, which HttpClient takes as no timeout.
        mHttpClient.getHttpConnectionManager().getParams().setConnectionTimeout(Math.max(timeoutMillis, 0));
    }

    public void setSocketTimeout(int timeoutMillis) {
        mHttpClient.getHttpConnectionManager().getParams().setSoTimeout(Math.max(timeoutMillis, 0));
    }

    public void setRequestHeader(String name, String value) {
        mRequestHeaders.put(name, value);
    }

    public void setRequestContentType(String contentType) {
        mContentType = contentType;
    }

    public void setRequestBodySource(MsgBodyGenerator bodySource) {
        mBodySource = bodySource;
    }

    /** Posts the request to the given path of the server; returns the HTTP status of the reply. */
    public int sendRequest(String path) throws IOException {
        // The previous response is released first, so its stream can no longer be read.
        closeMethod();
        String url = (mSecure ? "https://" : "http://") + mHost + ":" + mPort
                + (path == null || path.startsWith("/") ? (path == null ? "/" : path) : "/" + path);
        PostMethod method = new PostMethod(url);
        for (Map.Entry<String, String> header : mRequestHeaders.entrySet()) {
            method.setRequestHeader(header.getKey(), header.getValue());
        }
        if (mBodySource != null) {
            // With no body source, the POST is sent without a body.
            method.setRequestEntity(new BodyEntity(mBodySource, mContentType));
        }
        mMethod = method;
        // Headers set earlier are sent again on every request until release() clears them.
        return mHttpClient.executeMethod(method);
    }

    /** The status code of the last response, or -1 before a request was sent. */
    public int getStatusCode() {
        return mMethod == null ? -1 : mMethod.getStatusCode();
    }

    /** The body of the last response, or null before a request was sent. */
    public InputStream getInputStream() throws IOException {
        return mMethod == null ? null : mMethod.getResponseBodyAsStream();
    }

    /** A header of the last response (its Content-Type, say), or null when it has none. */
    public String getResponseHeader(String name) {
        Header header = mMethod == null ? null : mMethod.getResponseHeader(name);
        return header == null ? null : header.getValue();
    }

    /** Ends the current request and hands the connection back to its owner, if any. */
    public void release() {
        // The response is released before the owner gets the connection back, so the next user
        // never finds an open response.
        closeMethod();
        mRequestHeaders.clear();
        mBodySource = null;
        if (mOwner != null) {
            mOwner.releaseConnection(this);
        }
    }

    private void closeMethod() {
        if (mMethod != null) {
            mMethod.releaseConnection();
            mMethod = null;
        }
    }

    /** A request body written by the generator, buffered so that its length is known. */
    private static final class BodyEntity implements RequestEntity {

        private final MsgBodyGenerator mSource;
        private final String mContentType;
        private byte[] mBytes;

        BodyEntity(MsgBodyGenerator source, String contentType) {
            mSource = source;
            mContentType = contentType;
        }

        /**
         * The body is written once and kept, so the length, the write and any resend all use the
         * same bytes. The generator is called once unless writing fails.
         */
        private byte[] bytes() throws IOException {
            if (mBytes == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                mSource.writeBody(out);
                mBytes = out.toByteArray();
            }
            return mBytes;
        }

        public boolean isRepeatable() {
            return true;
        }

        public void writeRequest(OutputStream out) throws IOException {
            out.write(bytes());
        }

        public long getContentLength() {
            try {
                return bytes().length;
            } catch (IOException e) {
                // -1 tells HttpClient the length is unknown. mBytes stays null, so writeRequest
                // calls the generator again and its error shows there.
                return -1;
            }
        }

        public String getContentType() {
            return mContentType;
        }
    }
}
