/*
 * Wraps a service client in a proxy for its interface that sets key-value pairs in the map
 * ThreadLocalContextProvider exposes, for the length of each call. The priority, timeout and
 * collator helpers all reduce to withContextualProps with fixed keys.
 */
package com.ibm.ba.flint.client;

import com.ibm.ba.flint.client.aop.AdviceProxyBuilder;
import com.ibm.ba.flint.client.util.ThreadLocalContextProvider;
import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Utility for decorating Flint services.
 */
public abstract class ServiceDecorations {

    public static final String PROP_REQUEST_PRIORITY = "request.priority";
    public static final String PROP_REQUEST_TIMEOUT_SECONDS = "request.timeoutSeconds"; // seconds
    public static final String PROP_COLLATOR_LOCALE = "collator.locale";
    public static final String PROP_COLLATOR_STENGTH = "collator.strength";
    public static final String PROP_COLLATOR_DECOMPOSITION = "collator.decomposition";

    private ServiceDecorations() {
    }

    public static <T> T lowPriority(T service, Class<T> iface) {
        return withContextualProp(service, iface, PROP_REQUEST_PRIORITY, "low");
    }

    public static <T> T highPriority(T service, Class<T> iface) {
        return withContextualProp(service, iface, PROP_REQUEST_PRIORITY, "high");
    }

    /**
     * The value is sent as a decimal string, so 30 becomes "30"; no range check is made.
     */
    public static <T> T timeoutSeconds(T service, Class<T> iface, int timeoutSeconds) {
        return withContextualProp(service, iface, PROP_REQUEST_TIMEOUT_SECONDS,
                Integer.toString(timeoutSeconds));
    }

    public static <T> T collator(T service, Class<T> iface, Collator collator) {
        Objects.requireNonNull(collator, "collator must not be null");
        Map<String, String> props = new HashMap<>();
        // Uses the locale the collator actually resolved to, and sends strength and decomposition
        // as their integer constants in decimal.
        props.put(PROP_COLLATOR_LOCALE, collator.getLocale(ULocale.ACTUAL_LOCALE).toString());
        props.put(PROP_COLLATOR_STENGTH, Integer.toString(collator.getStrength()));
        props.put(PROP_COLLATOR_DECOMPOSITION, Integer.toString(collator.getDecomposition()));
        return withContextualProps(service, iface, props);
    }

    public static <T> T withContextualProp(T service, Class<T> iface, String key, String value) {
        Map<String, String> props = new HashMap<>(1);
        props.put(key, value);
        return withContextualProps(service, iface, props);
    }

    public static <T> T withContextualProps(T service, Class<T> iface, Map<String, String> props) {
        return new AdviceProxyBuilder(service)
                .setInterfaces(iface)
                .setBeforeAdvice((jp, adviceContext) -> {
                    // Copies the current map before merging, so the keys this call overwrites can
                    // be restored afterwards.
                    Map<String, String> backupContextMap = new HashMap<>(ThreadLocalContextProvider.getContextMap());
                    adviceContext.setValue(backupContextMap);
                    ThreadLocalContextProvider.getContextMap().putAll(props);
                })
                .setAfterAdvice((jp, returned, thrown, adviceContext) -> {
                    Map<String, String> backupContextMap = (Map<String, String>) adviceContext.getValue();
                    // Clearing and refilling restores the exact earlier state: with {a=1} before
                    // and props {a=2, b=3}, the call sees {a=2, b=3} and the thread is left with
                    // {a=1}, so nested decorations unwind in order.
                    ThreadLocalContextProvider.getContextMap().clear();
                    ThreadLocalContextProvider.getContextMap().putAll(backupContextMap);
                })
                .build(iface);
    }
}
