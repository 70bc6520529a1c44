package com.ibm.ba.flint.client.aop;

import java.lang.reflect.Method;

/**
 * One call caught by an {@link AdviceHandler}: the method called, the object it is called on and
 * its arguments, as handed to before and after advice.
 */
public class MethodCallJoinPoint {
    private final Method method;
    private final Object target;
    private final Object[] args;

    public MethodCallJoinPoint(Method method, Object target, Object[] args) {
        this.method = method;
        this.target = target;
        this.args = args;
    }

    public Method getMethod() {
        return method;
    }

    public Object getTarget() {
        return target;
    }

    /**
     * The arguments as passed; null for a method without parameters.
     */
    public Object[] getArgs() {
        // The array given to the constructor, not a copy, so changing its items changes what every
        // holder sees.
        return args;
    }

    @Override
    public String toString() {
        // Names only the declaring class and method, so overloads and different targets print
        // alike.
        return method.getDeclaringClass().getSimpleName() + "." + method.getName();
    }
}
