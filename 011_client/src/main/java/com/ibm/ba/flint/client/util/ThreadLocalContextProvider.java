/*
 * Supplies per-thread context: callers put entries into the map from getContextMap, and each
 * thread starts with its own empty map, which keeps its entries.
 */
package com.ibm.ba.flint.client.util;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalContextProvider implements TContextualClientProtocol.ContextProvider {
    private final static ThreadLocal<Map<String, String>> LOCAL_CONTEXT = ThreadLocal.withInitial(HashMap::new);

    public static Map<String, String> getContextMap() {
        return LOCAL_CONTEXT.get();
    }

    @Override
    public Map<String, String> context() {
        return getContextMap();
    }
}
