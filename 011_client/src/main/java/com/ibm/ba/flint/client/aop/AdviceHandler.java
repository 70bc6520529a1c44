/*
 * Wraps a target so that each call through a dynamic proxy runs the optional before advice, then
 * the target method by reflection, then the optional after advice. It then returns the result or
 * rethrows what the target threw. Both advices get the same join point and the same context holder
 * for that call, so before advice can leave a value for after advice to read.
 */
package com.ibm.ba.flint.client.aop;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.mutable.MutableObject;

public class AdviceHandler implements InvocationHandler {
    private final Object target;
    private BeforeAdvice before;
    private AfterAdvice after;

    public AdviceHandler(Object target) {
        this.target = target;
    }

    public AdviceHandler setBefore(BeforeAdvice before) {
        this.before = before;
        return this;
    }

    public AdviceHandler setAfter(AfterAdvice after) {
        this.after = after;
        return this;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        MethodCallJoinPoint joinPoint = new MethodCallJoinPoint(method, target, args);
        MutableObject<Object> adviceContext = new MutableObject<>();
        if (null != before) {
            before.apply(joinPoint, adviceContext);
        }
        Object returned = null;
        Throwable thrown = null;
        try {
            returned = method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            thrown = ex.getTargetException();
        }
        if (null != after) {
            after.apply(joinPoint, returned, thrown, adviceContext);
        }

        if (null != thrown) {
            throw thrown;
        } else {
            return returned;
        }
    }
}
