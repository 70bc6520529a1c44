/*
 * Callback run after each proxied call with its return value or thrown exception and that call's
 * context holder.
 */
package com.ibm.ba.flint.client.aop;

import org.apache.commons.lang3.mutable.MutableObject;

@FunctionalInterface
public interface AfterAdvice {
    void apply(MethodCallJoinPoint joinPoint, Object returned, Throwable thrown, MutableObject<Object> adviceContext) throws Exception;
}
