/*
 * Wraps a servlet request so that headers set here override the wrapped request's headers of the
 * same name, with names compared ignoring case.
 */
package com.norbevia.pogo.http.inprocess;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request passed to another servlet of the same process: the caller's request, with headers the
 * caller sets for the callee on top of it.
 */
public class LocalServletRequest extends HttpServletRequestWrapper {

    /**
     * Keys are lower-cased, so setting "X-A" and then "x-a" keeps only the second value.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

    public LocalServletRequest(HttpServletRequest request) {
        super(request);
    }

    public void setHeader(String name, String value) {
        mHeaders.put(name.toLowerCase(), value);
    }

    @Override
    public String getHeader(String name) {
        String value = mHeaders.get(name.toLowerCase());
        return value != null ? value : super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        String value = mHeaders.get(name.toLowerCase());
        // An overriding header yields only its one value, which hides the wrapped request's values
        // for that name.
        return value != null ? Collections.enumeration(Collections.singletonList(value)) : super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        // Own names come first, lower-cased as stored. A wrapped name is added only when no own
        // name matches it: own "accept" hides wrapped "Accept".
        Vector<String> names = new Vector<String>(mHeaders.keySet());
        Enumeration<String> own = super.getHeaderNames();
        while (own != null && own.hasMoreElements()) {
            String n = own.nextElement();
            if (!mHeaders.containsKey(n.toLowerCase())) {
                names.add(n);
            }
        }
        return names.elements();
    }
}
