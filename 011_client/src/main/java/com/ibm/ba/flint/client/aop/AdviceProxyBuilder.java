/*
 * Collects a target, the interfaces to expose and optional before and after advice, then builds a
 * JDK dynamic proxy whose calls go through an AdviceHandler. The setters return the builder so
 * calls can be chained. At least one interface must be set before build.
 */
package com.ibm.ba.flint.client.aop;

import java.lang.reflect.Proxy;

public class AdviceProxyBuilder {
    private final Object target;
    private Class<?>[] interfaces = new Class[0];
    private BeforeAdvice before;
    private AfterAdvice after;

    public AdviceProxyBuilder(Object target) {
        if (null == target) {
            throw new NullPointerException("target was null");
        }
        this.target = target;
    }

    public AdviceProxyBuilder setInterfaces(Class<?>... interfaces) {
        if (null == interfaces) {
            throw new NullPointerException("interfaces was null");
        }
        this.interfaces = interfaces;
        return this;
    }

    public AdviceProxyBuilder setBeforeAdvice(BeforeAdvice before) {
        this.before = before;
        return this;
    }

    public AdviceProxyBuilder setAfterAdvice(AfterAdvice after) {
        this.after = after;
        return this;
    }

    public <T> T build(Class<T> type) {
        if (interfaces.length == 0) {
            throw new IllegalStateException("there must be at least one interface defined");
        }
        AdviceHandler handler = new AdviceHandler(target).setBefore(before).setAfter(after);
        // The proxy uses the requested type's class loader and is cast to that type, so a type not
        // among the interfaces fails with ClassCastException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), interfaces, handler));
    }
}
