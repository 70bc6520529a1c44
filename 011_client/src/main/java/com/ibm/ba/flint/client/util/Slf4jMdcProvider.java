/*
 * Supplies the current thread's SLF4J MDC as call context, prefixing each key, so an MDC key
 * requestId is sent as mdc.requestId.
 */
package com.ibm.ba.flint.client.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

public class Slf4jMdcProvider implements TContextualClientProtocol.ContextProvider {
    @Override
    public Map<String, String> context() {
        Map<String, String> mdc = MDC.getCopyOfContextMap();
        // An absent or empty MDC yields an empty map, so this provider adds no entries.
        if (null == mdc || mdc.isEmpty()) return Collections.emptyMap();
        else {
            Map<String, String> context = new HashMap<>(mdc.size());
            for (Map.Entry<String, String> e : mdc.entrySet()) {
                context.put("mdc." + e.getKey(), e.getValue());
            }
            return context;
        }
    }
}
