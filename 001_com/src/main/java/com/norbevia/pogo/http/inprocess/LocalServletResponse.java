package com.norbevia.pogo.http.inprocess;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response of a servlet called in the same process: the headers the callee set are kept so
 * that the caller can read them.
 */
public class LocalServletResponse extends HttpServletResponseWrapper {

    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

    public LocalServletResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void setHeader(String name, String value) {
        // Recorded here as well as passed on, so the caller can read it back from this wrapper.
        mHeaders.put(name.toLowerCase(), value);
        super.setHeader(name, value);
    }

    @Override
    public void addHeader(String name, String value) {
        // Only the first value of a repeated header is kept here; the wrapped response gets every
        // value.
        mHeaders.putIfAbsent(name.toLowerCase(), value);
        super.addHeader(name, value);
    }

    @Override
    public String getHeader(String name) {
        String value = mHeaders.get(name.toLowerCase());
        // A header not recorded here is asked of the wrapped response.
        return value != null ? value : super.getHeader(name);
    }
}
