/*
 * Holds the state of one request: named properties, a response name, a fault and a stack of
 * handlers. The property and handler methods synchronize on the context, but the response name and
 * fault accessors do not.
 */
package com.norbevia.pogo.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;

/**
 * The message context of one request.
 */
public class MessageContextImpl implements MessageContext {

    private final Map<String, Object> mProperties = new HashMap<String, Object>();
    private final List<Handler> mHandlers = new ArrayList<Handler>();
    private String mResponseName;
    private Fault mFault;

    public MessageContextImpl() {
    }

    public synchronized Object getProperty(String name) {
        return mProperties.get(name);
    }

    public synchronized void setProperty(String name, Object value) {
        // A null value removes the name, so the map never holds null and getProperty returns null
        // either way.
        if (value == null) {
            mProperties.remove(name);
        } else {
            mProperties.put(name, value);
        }
    }

    public synchronized void removeProperty(String name) {
        mProperties.remove(name);
    }

    public String getResponseName() {
        return mResponseName;
    }

    public void setResponseName(String name) {
        mResponseName = name;
    }

    public Fault getFault() {
        return mFault;
    }

    public void setFault(Fault fault) {
        mFault = fault;
    }

    public synchronized void pushHandler(Handler handler) {
        // The most recently pushed handler sits at the end of the list.
        mHandlers.add(handler);
    }

    public synchronized void popHandler() {
        // Popping an empty stack does nothing.
        if (!mHandlers.isEmpty()) {
            mHandlers.remove(mHandlers.size() - 1);
        }
    }

    public synchronized List<Handler> getHandlerTraceBackSnapShot() {
        // Returns a copy, so the caller can walk it while other threads push or pop.
        return new ArrayList<Handler>(mHandlers);
    }
}
