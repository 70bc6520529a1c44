/*
 * Callback run before each proxied call; it may store a value in the context for after advice.
 */
package com.ibm.ba.flint.client.aop;

import org.apache.commons.lang3.mutable.MutableObject;

@FunctionalInterface
public interface BeforeAdvice {
    void apply(MethodCallJoinPoint joinPoint, MutableObject<Object> adviceContext) throws Exception;
}
