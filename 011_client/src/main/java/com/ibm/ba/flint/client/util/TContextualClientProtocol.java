/*
 * Decorates a Thrift protocol so that each outgoing CALL or ONEWAY message header is followed by a
 * map of string context entries gathered from registered providers. The map is written as an i32
 * count, then a key string and a value string for each entry, ahead of the call's arguments. Reply
 * and exception messages carry no context.
 */
package com.ibm.ba.flint.client.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolDecorator;

public class TContextualClientProtocol extends TProtocolDecorator {

    @FunctionalInterface
    public interface ContextProvider {
        Map<String, String> context();
    }

    private final List<ContextProvider> providers = new ArrayList<>();

    public TContextualClientProtocol(TProtocol protocol) {
        super(protocol);
    }

    public void addProvider(ContextProvider provider) {
        providers.add(provider);
    }

    public void removeProvider(ContextProvider provider) {
        providers.remove(provider);
    }

    @Override
    public void writeMessageBegin(TMessage tMessage) throws TException {
        super.writeMessageBegin(tMessage);

        switch (tMessage.type) {
            case TMessageType.CALL:
            case TMessageType.ONEWAY:
                //write the context info right after the message header.
                writeContextMap();
        }
    }

    private void writeContextMap() throws TException {
        Map<String, String> context = getContext();
        writeI32(context.size());
        for (Map.Entry<String, String> e : context.entrySet()) {
            writeString(e.getKey());
            writeString(e.getValue());
        }
    }

    /**
     * Providers are merged in registration order, so for a duplicate key the later provider wins,
     * and the TreeMap writes keys in sorted order.
     */
    private Map<String, String> getContext() {
        Map<String, String> context = new TreeMap<>();
        for (ContextProvider p : providers) {
            context.putAll(p.context());
        }
        return context;
    }
}
